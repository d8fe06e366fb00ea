/*
 * Registers this device with the warehouse service and asks that service for device details and
 * location. Both activation paths build the same signed "activateDevice" message. putSignature
 * adds a timestamp, a timeout, a random nonce and a signature made with the device secret key. The
 * blocking path throws on an error reply, and the callback path goes through sendReq. A successful
 * activation stores the returned access token in the static ACConfig.ACCESS_TOKEN, which
 * isActivate reads, so activation has to finish before isActivate can report true. Location
 * lookups go to the geomap service instead of the warehouse service.
 */
package com.bradalin.clientservice;

import com.bradalin.common.ACCellTower;
import com.bradalin.common.ACConfig;
import com.bradalin.common.ACContext;
import com.bradalin.common.ACDevice;
import com.bradalin.common.ACDeviceActive;
import com.bradalin.common.ACDeviceNetworkInfo;
import com.bradalin.common.ACException;
import com.bradalin.common.ACLocation;
import com.bradalin.common.ACMsg;
import com.bradalin.common.ACWifiAccessPoint;
import com.bradalin.deviceservice.DeviceService;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.utils.ACSigner;
import com.bradalin.utils.ACUtils;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACDeviceManager  extends ACBaseManager implements ACDeviceMgr{

	/**
	 * Shared ACConfig instance. Every request reads device identity, version, secret key or
	 * service addresses from it.
	 */
	private ACConfig config;

	public ACDeviceManager(){
		super(ACConfig.getInstance(AC.context).getWarehouseServiceName(), ACConfig.getInstance(AC.context).getWarehouseServiceVersion(), ACConfig.getInstance(AC.context).getHttpRouterAddr());
		config = ACConfig.getInstance(AC.context);
	}

	@Override
	public void activateDevice() throws ACException {
		// Blocks the caller until the warehouse service replies. An error reply is thrown as an
		// ACException carrying its code, message and description; otherwise the token is stored.
		// optString gives an empty string when accessToken is absent, which leaves isActivate
		// false.
		ACMsg req = new ACMsg();
		req.setContext(new ACContext());
		req.setName("activateDevice");
		try {
			// The signed string covers the same device id that is sent as physicalDeviceId below.
			putSignature(config.getPhysicalDeviceId(), req);
			req.put("version", "v1");
			req.put("physicalDeviceId", config.getPhysicalDeviceId());
			req.put("devVersion", config.getVersion());
			// mac is sent only when the config has one.
			if(config.getMac()!=null){
				req.put("mac", config.getMac());
			}
		} catch (JSONException e) {
		}
		ACMsg resp = new ACServiceSyncClient(config.getWarehouseServiceName(), config.getWarehouseServiceVersion(), config.getHttpRouterAddr(), req).postData();
		if(resp.isErr()){
			throw new ACException(resp.getErrCode(), resp.getErrMsg(), resp.getErrDesc());
		}else
			ACConfig.ACCESS_TOKEN = resp.optString("accessToken");
	}

	@Override
	public void activateDevice(VoidCallback callback) {
		// Activates with no coordinates, so no latitude or longitude field is sent.
		activateDevice(null, callback);
	}

	@Override
	public void activateDevice(final ACDeviceActive acDeviceActive, final VoidCallback callback) {

		ACMsg req = new ACMsg();
		req.setContext(new ACContext());
		req.setName("activateDevice");
		try {
			putSignature(config.getPhysicalDeviceId(), req);
			req.put("version", "v1");
			req.put("physicalDeviceId", config.getPhysicalDeviceId());
			req.put("devVersion", config.getVersion());
			if(config.getMac()!=null){
				req.put("mac", config.getMac());
			}
			// Each coordinate is checked on its own, so a request can carry latitude without
			// longitude.
			if(acDeviceActive != null && acDeviceActive.getLatitude()!=null){
				req.put("latitude", acDeviceActive.getLatitude());
			}
			if(acDeviceActive != null && acDeviceActive.getLongitude()!=null){
				req.put("longitude", acDeviceActive.getLongitude());
			}
		} catch (JSONException e) {
		}
		sendReq(req, callback, new ACMsgListener() {
			@Override
			public void finish(ACMsg resp) {
				// The token is stored before success is reported, so the callback already sees
				// isActivate as true.
				ACConfig.ACCESS_TOKEN = resp.optString("accessToken");
				callback.success();
			}
		});
	}

	@Override
	public boolean isActivate() {
		// True once an activation reply has stored a non-empty token.
		return ACConfig.ACCESS_TOKEN.length() > 0;
	}

	//获取设备目前ip地址、活跃时间、固件版本号、地理位置
	public void getDeviceInfo(String physicalDeviceId, final PayloadCallback<ACDevice> callback) {
		ACMsg req = new ACMsg();
		req.setContext(new ACContext());
		req.setName("getDeviceInfo");
		try {
			req.put("physicalDeviceId", physicalDeviceId);
		} catch (JSONException e) {
		}
		// Any field the reply lacks becomes an empty string through optString, so ACDevice may
		// hold blanks rather than nulls.
		sendReq(req, callback, new ACMsgListener() {
			@Override
			public void finish(ACMsg resp) {
				String ip = resp.optString("ipAddr");
				String devVersion = resp.optString("devVersion");//固件版本号
				String modVersion = resp.optString("modVersion");
				String activeTime = resp.optString("activeTime");//活跃时间
				String lastOnlineTime = resp.optString("lastOnlineTime");//最后一次在线时间
				String country = resp.optString("country");
				String province = resp.optString("province");
				String city = resp.optString("city");

				ACDevice device = new ACDevice(ip , devVersion , modVersion , activeTime , lastOnlineTime , country , province , city);
				callback.success(device);
			}
		});
	}

	@Override
	public void getLocation(ACDeviceNetworkInfo deviceNetworkInfo, final PayloadCallback<ACLocation> callback) {
		ACMsg req = new ACMsg();
		req.setContext(new ACContext());
		req.setName("getLocation");
		try {
			req.put("physicalDeviceId", config.getPhysicalDeviceId());
			// imei is always sent; the other network fields below are added only when non-null.
			req.put("imei", deviceNetworkInfo.getImei());
			if (deviceNetworkInfo.getSmac()!=null){
				req.put("smac", deviceNetworkInfo.getSmac());
			}
			if (deviceNetworkInfo.getImsi()!=null){
				req.put("imsi", deviceNetworkInfo.getImsi());
			}
			if (deviceNetworkInfo.getNetwork()!=null){
				req.put("network", deviceNetworkInfo.getNetwork());
			}
			// Cell towers go under "bts" and Wi-Fi access points under "macs". In each entry the
			// core fields are always written and the optional ones only when set.
			if (deviceNetworkInfo.getCellTowers()!=null){
				JSONArray jsonArray = new JSONArray();
				for (ACCellTower cellTower : deviceNetworkInfo.getCellTowers()){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("access" , cellTower.isAccess());
					jsonObject.put("mcc" , cellTower.getMcc());
					jsonObject.put("mnc" , cellTower.getMnc());
					jsonObject.put("carrier" , cellTower.getCarrier());
					jsonObject.put("lac" , cellTower.getLac());
					jsonObject.put("cellId" , cellTower.getCellId());
					jsonObject.put("signal" , cellTower.getSignal());
					if (cellTower.getServerIp()!=null){
						jsonObject.put("serverIp" , cellTower.getServerIp());
					}
					if (cellTower.getSid()!=null){
						jsonObject.put("sid" , cellTower.getSid());
					}
					if (cellTower.getLon()!=null){
						jsonObject.put("lon" , cellTower.getLon());
					}
					if (cellTower.getLat()!=null){
						jsonObject.put("lat" , cellTower.getLat());
					}
					if (cellTower.getAge()!=null){
						jsonObject.put("age" , cellTower.getAge());
					}
					if (cellTower.getTimingAdvance()!=null){
						jsonObject.put("timingAdvance" , cellTower.getTimingAdvance());
					}
					jsonArray.put(jsonObject);
				}
				req.put("bts" , jsonArray);
			}

			if (deviceNetworkInfo.getWifiAccessPoints()!=null){
				JSONArray jsonArray = new JSONArray();
				for (ACWifiAccessPoint wifiAccessPoint : deviceNetworkInfo.getWifiAccessPoints()){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("access" , wifiAccessPoint.isAccess());
					jsonObject.put("ssid" , wifiAccessPoint.getSsid());
					jsonObject.put("mac" , wifiAccessPoint.getMac());
					jsonObject.put("signal" , wifiAccessPoint.getSignal());
					if (wifiAccessPoint.getSignalToNoiseRatio()!=null){
						jsonObject.put("signalToNoiseRatio" , wifiAccessPoint.getSignalToNoiseRatio());
					}
					jsonArray.put(jsonObject);
				}
				req.put("macs" , jsonArray);
			}

		} catch (JSONException e) {
		}
		// This overload sends the request to the geomap service name and version rather than to
		// the warehouse service given to the constructor.
		sendReq(config.getGeomapName() ,config.getGeomapVersion(), config.getHttpRouterAddr() ,req , callback, new ACMsgListener() {
			@Override
			public void finish(ACMsg resp) {
				JSONObject locationObject = resp.optJSONObject("location");
				if (locationObject == null) {
					locationObject = new JSONObject();
				}
				// lat and lng come from the nested "location" object, while accuracy comes from
				// the top level. optDouble yields NaN for a missing field, or a missing object.
				double lat = locationObject.optDouble("lat");
				double lng = locationObject.optDouble("lng");
				double accuracy = resp.optDouble("accuracy");
				callback.success(new ACLocation(lat , lng , accuracy));
			}
		});

	}

	/**
	 * Adds the authentication fields to req. The signed string joins the timeout, the time in
	 * seconds, the nonce and the device id with no separator: with timeout 60, time 1000, nonce N
	 * and id D it reads "601000", then N, then D. ACSigner turns this string into a hex digest.
	 * The digest is converted to bytes and passed to DeviceService.DeviceRsaPssSign with the
	 * hex-decoded secret key and its length as a byte. The result is read as a string and trimmed.
	 */
	private void putSignature(String physicalDeviceId, ACMsg req)
			throws JSONException {
		long time = System.currentTimeMillis() / 1000;
		long timeout = ACConfig.AUTH_TIMEOUT;
		String nonce = genNonce(time, 16);
		String constring = String.valueOf(timeout) + time + nonce + physicalDeviceId;
		req.put("timestamp", String.valueOf(time));
		req.put("timeout", String.valueOf(timeout));
		req.put("nonce", nonce);
		byte[] sha1 = ACUtils.hexStringToBytes(ACSigner.genSignature(constring));
		String signature = new String(DeviceService.DeviceRsaPssSign(
				ACUtils.hexStringToBytes(config.getSecretkey()),(byte) sha1.length, sha1)).trim();
		req.put("signature", signature);
	}

	/**
	 * Builds a nonce of length characters, each picked by SecureRandom from the 62 letters and
	 * digits in src; putSignature asks for 16.
	 */
	private String genNonce(long seed, int length) {
		String src = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom rand = new SecureRandom();
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; ++i) {
			builder.append(src.charAt(rand.nextInt(src.length())));
		}
		return builder.toString();
	}
}

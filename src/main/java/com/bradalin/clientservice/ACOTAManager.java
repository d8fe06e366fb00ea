/*
 * Checks the OTA service for firmware updates for this device and reports when an upgrade is done.
 * checkOtaVersion sends one "checkUpdate" request and turns the reply into an ACOTAUpgradeInfo.
 * startCheckOtaVersion repeats that check on a java.util.Timer and passes on only results whose
 * target version differs from the configured version, posted through handler. The checkInfo field
 * is shared between the timer task and updateCheckInfo, so a new channel and batch apply from the
 * next tick.
 */
package com.bradalin.clientservice;

import android.os.Handler;

import com.bradalin.common.ACConfig;
import com.bradalin.common.ACContext;
import com.bradalin.common.ACException;
import com.bradalin.common.ACMsg;
import com.bradalin.common.ACOTACheckInfo;
import com.bradalin.common.ACOTAFileInfo;
import com.bradalin.common.ACOTAUpgradeInfo;
import com.bradalin.service.ACOTAMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACOTAManager extends ACBaseManager implements ACOTAMgr {

	/**
	 * Replaced on every start, since a cancelled Timer cannot schedule again.
	 */
	Timer timer;
	ACConfig config;
	ACOTACheckInfo checkInfo;

	/**
	 * Bound to the looper of the thread that builds the manager. Timer results are posted through
	 * it because the timer task runs on the timer's own thread.
	 */
	Handler handler = new Handler();

	public ACOTAManager() {
		super(ACConfig.getInstance(AC.context).getOTAServiceName(), ACConfig.getInstance(AC.context).getOTAServiceVersion(), ACConfig.getInstance(AC.context).getHttpRouterAddr());
		config = ACConfig.getInstance(AC.context);
	}

	/**
	 * 该接口用于定时重复检查设备版本与服务端版本号是否一致，如果不一致即提示用户OTA更新。
	 * 
	 * @param checkInfo
	 *            如填写了checkinfo，则只检查服务端对应的batch和channel推送下来的版本信息；如没填写checkinfo，则channel和batch均为all
	 *            <pre>
	 *            {@code
	 *            ACOTACheckInfo checkInfo = new ACOTACheckInfo("正式环境","all");
	 *            acOTAMgr.startCheckOtaVersion(checkInfo,1,new PayloadCallback<ACOTAUpgradeInfo>() {
	 *            @Override
	 *            public void success(ACOTAUpgradeInfo acOTAUpgradeInfo) {
	 *            Toast.makeText(MyWifiDeviceActivity.this, "you can ota your device", Toast.LENGTH_SHORT).show();
	 * 
	 * }
	 * 
	 * @Override public void error(ACException e) {
	 * 
	 *           } });
	 *           }
	 *           </pre>
	 * @param time
	 *            轮询时间(分钟)
	 * @param callback
	 */
	@Override
	public void startCheckOtaVersion(ACOTACheckInfo checkInfo, final int time, final PayloadCallback<ACOTAUpgradeInfo> callback) {

		this.checkInfo = checkInfo;

		// Cancels any earlier poll so only one timer runs at a time.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Reads the field rather than the parameter, so updateCheckInfo changes what later
				// ticks ask for.
				checkOtaVersion(ACOTAManager.this.checkInfo, new PayloadCallback<ACOTAUpgradeInfo>() {
					@Override
					public void success(final ACOTAUpgradeInfo acotaUpgradeInfo) {
						// Only a target version that differs from the configured one reaches
						// callback. Equal versions are dropped, as are errors below, and the next
						// tick simply tries again.
						if (!acotaUpgradeInfo.getTargetVersion().equals(config.getVersion())) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									callback.success(acotaUpgradeInfo);
								}
							});
						}
					}

					@Override
					public void error(ACException e) {

					}
				});
			}
		}, 0, time * 1000 * 60);
	}

	/**
	 * 更新checkInfo信息
	 * <pre>
	 *            {@code
	 *            ACOTACheckInfo checkInfo = new ACOTACheckInfo("正式环境","definition");
	 *            acOTAMgr.updateCheckInfo(checkInfo);
	 *            }
	 *            </pre>
	 * @param checkInfo
	 */
	@Override
	public void updateCheckInfo(ACOTACheckInfo checkInfo) {
		// Takes effect at the next timer tick and does not start a check by itself.
		this.checkInfo = checkInfo;
	}

	/**
	 * 通过调用本方法去停止检查设备版本
	 *            
	 */
	@Override
	public void stopCheckOtaVersion() {
		// Stops further ticks; calling it before any start does nothing.
		if (timer != null) {
			timer.cancel();
		}

	}

	/**
	 * 设置监听OTA信息
	 * 
	 * <pre>
	 *            {@code
	 *            acOTAMgr.setOtaListener(new PayloadCallback<ACOTAUpgradeInfo>() {
	 *            @Override
	 *            public void success(ACOTAUpgradeInfo acotaUpgradeInfo) {
	 *            //业务逻辑处理...
	 *            }
	 *            
	 *            @Override
	 *            public void error(ACException e) {
	 *            Toast.makeText(MyDeviceActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
	 *            }
	 *            });
	 *            }
	 *            </pre>
	 * @param callback
	 */
	@Override
	public void setOtaListener(final PayloadCallback<ACOTAUpgradeInfo> callback) {
		AC.setOtaListener(callback);
	}

	@Override
	public void checkOtaVersion(ACOTACheckInfo checkInfo, final PayloadCallback<ACOTAUpgradeInfo> callback) {
		ACMsg req = new ACMsg();
		req.setContext(new ACContext());
		req.setName("checkUpdate");
		try {
			req.put("physicalDeviceId", config.getPhysicalDeviceId());
			req.put("version", config.getVersion());
			req.put("otaType", 1);
			// Without checkInfo, channel and batch are both "all".
			if (checkInfo != null) {
				req.put("channel", checkInfo.getChannel());
				req.put("batch", checkInfo.getBatch());

			} else {
				req.put("channel", "all");
				req.put("batch", "all");
			}
		} catch (JSONException e) {
		}
		sendReq(req, callback, new ACMsgListener() {
			@Override
			public void finish(ACMsg resp) {
				//update为0表示没有可用的OTA更新
				int update = resp.optInt("update");
				if(update == 0){
					callback.success(new ACOTAUpgradeInfo(config.getVersion() , "you have not OTA update"));
					return;
				}
				String targetVersion = resp.optString("targetVersion");
				int otaMode = resp.optInt("otaMode");
				int status = resp.optInt("status");
				String upgradeLog = resp.optString("upgradeLog");
				JSONArray fileArray = resp.optJSONArray("files");
				List<ACOTAFileInfo> filesList = new ArrayList<ACOTAFileInfo>();
				// Missing fields in each file entry default to empty strings or 0.
				for (int i = 0 ; i < fileArray.length() ; i++){
					JSONObject fileObject = fileArray.optJSONObject(i);
					String name = fileObject.optString("name");
					int type = fileObject.optInt("type");
					int checksum = fileObject.optInt("checksum");
					String downloadUrl = fileObject.optString("downloadUrl");
					filesList.add(new ACOTAFileInfo(name, type , checksum , downloadUrl));
				}

				callback.success(new ACOTAUpgradeInfo(targetVersion , otaMode , upgradeLog , status , filesList));
			}
		});
	}

	/**
	 * 通知OTA升级结果
	 * <pre>
	 *            {@code
	 *            acOTAMgr.otaMediaDone(s,new VoidCallback() {
	 *            @Override
	 *            public void success() {
	 *            //业务逻辑处理...
	 *            }
	 * @Override public void error(ACException e) {

	 *           }
	 *           });
	 *            }
	 *            </pre>
	 * @param targetVersion
	 * @param callback
	 */
	@Override
	public void otaMediaDone(String targetVersion,VoidCallback callback){
		// Reports currentVersion from the config together with the targetVersion given by the
		// caller.
		ACMsg req = new ACMsg();
		req.setContext(new ACContext());
		req.setName("otaMediaDone");
		try{
			req.put("physicalDeviceId",config.getPhysicalDeviceId());
			req.put("currentVersion",config.getVersion());
			req.put("otaType",1);
			req.put("targetVersion",targetVersion);
		}catch (JSONException e){
		}
		sendReq(req,callback);
	}
}

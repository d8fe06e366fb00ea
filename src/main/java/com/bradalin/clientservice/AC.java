/*
 * Connects a device to the cloud through DeviceService. init configures and registers the device.
 * Outgoing reports get a CRC16 header and a rolling message id, and AC_RecvMessage decodes each
 * incoming frame and routes it by message code. Replies to reports are matched through
 * reportRequestMap, which is keyed by message id and shared between the send and receive paths
 * under lock. Listener and handler work is posted to myHandler, so init must run first, on a
 * thread with a Looper, before any asynchronous report or incoming frame is handled.
 */
package com.bradalin.clientservice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bradalin.common.ACConfig;
import com.bradalin.common.ACContext;
import com.bradalin.common.ACDeviceMsg;
import com.bradalin.common.ACException;
import com.bradalin.common.ACMessage;
import com.bradalin.common.ACMessageHead;
import com.bradalin.common.ACMessageOption;
import com.bradalin.common.ACMsg;
import com.bradalin.common.ACOTAFileInfo;
import com.bradalin.common.ACOTAUpgradeInfo;
import com.bradalin.common.ACReportRequest;
import com.bradalin.deviceservice.DeviceService;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACConnectChangeListener;
import com.bradalin.service.ACDeviceMgr;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsgHandler;
import com.bradalin.service.ACOTAMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.Crc16Util;
import com.bradalin.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AC {
    public static final String TAG = "ac_jni_android";
    /**
     * Every code in this block is below 0x40, so it is handled by AC_RecvMessage's switch and
     * never reaches the range checks after it.
     */
    private static final int ZC_CODE_CLOUD_CONNECTED = 0x04;
    private static final int ZC_CODE_CLOUD_DISCONNECTED = 0x05;
    private static final int ZC_CODE_ACK = 0x0F;
    private static final int ZC_CODE_ERR = 0x10;
    private static final int ZC_CODE_OTA_BEGIN = 0x11;
    private static final int ZC_CODE_OTA_FILE_BEGIN = 0x12;
    private static final int ZC_CODE_OTA_FILE_CHUNK = 0x13;
    private static final int ZC_CODE_OTA_FILE_END = 0x14;
    private static final int ZC_CODE_OTA_END = 0x15;
    private static final int ZC_CODE_OTA_CONFIRM = 0x23;
    private static final int ZC_CODE_OTA = 0x28;
    //Gateway
    private static final int ZC_CODE_GATEWAY_CTRL = 0x2D;
    private static final int ZC_CODE_LIST_SUBDEVICES_REQ = 0x2E;
    private static final int ZC_CODE_LIST_SUBDEVICES_RSP = 0x2F;
    private static final int ZC_CODE_IS_DEVICEONLINE_REQ = 0x30;
    private static final int ZC_CODE_IS_DEVICEONLINE_RSP = 0x31;
    private static final int ZC_CODE_LEAVE_DEVICE = 0x32;

    public static Context context;
    private static ACDeviceMgr deviceMgr;
    private static ACBindMgr bindMgr;
    private static ACOTAMgr otaMgr;
    private static ACFileMgr fileMgr;
    private static ACMsgHandler msgHandler;
    private static Handler myHandler;
    private static ACConnectChangeListener connectChangeListener;
    private static PayloadCallback<ACOTAUpgradeInfo> otaCallback;

    /**
     * Guards reportMsgId and the registration of each id, so two senders cannot take the same id.
     */
    private static final Object lock = new Object();
    private static Map<Short, ACReportRequest> reportRequestMap = Collections.synchronizedMap(
            new HashMap<Short, ACReportRequest>());
    /**
     * Holds the next outgoing report id, which runs from 1 to 255 and then wraps to 1, so id 0 is
     * never issued for a report.
     */
    private static short reportMsgId = 1;

    /**
     * The physical device ID is stored in ACConfig before DeviceRegister because that call reads
     * it back from config. The steps then run in order: init, local security level, register,
     * server environment, wake-up and activation.
     */
    public static void init(Context ctx, String physicalDeviceId) {
        context = ctx.getApplicationContext();

        ACConfig config = ACConfig.getInstance(ctx);
        config.setPhysicalDeviceId(physicalDeviceId);

        //do init
        DeviceService.DeviceInit();

        DeviceService
                .DeviceConfigLocalLevel((byte) config.getSecurityMode());

        DeviceService.DeviceRegister(config.getVersion(), ACUtils.hexStringToBytes(
            config.getSecretkey()), config.getDomainBytes(), config.getPhysicalDeviceId());

        //do server config
        byte env;
        int mode = config.getMode();
        int region = config.getRegion();
        // Mode takes precedence over region: mode -1 gives -2 and mode 1 gives -1. Otherwise
        // region picks the value, so mode 0 with region 4 gives 2, and an unlisted region falls
        // back to -1.
        if (mode == -1) {
            env = -2;
        } else if (mode == 1) {
            //默认环境
            env = -1;
        } else if (region == 0) {
            env = 0;
        } else if (region == 3) {
            env = 1;
        } else if (region == 4) {
            env = 2;
        } else if (region == 1) {
            env = 3;
        } else {
            //默认环境
            env = -1;
        }
        DeviceService.DeviceConfigServer(env);

        DeviceService
                .DeviceWakeUp(ACUtils.getLocalIpAddress());

        // Success is only logged, and an activation error is ignored.
        deviceMgr().activateDevice(new VoidCallback() {
            @Override
            public void success() {
                LogUtil.d(TAG, "active device success");
            }

            @Override
            public void error(ACException e) {

            }
        });


        // new Handler() binds to the calling thread's Looper, so every later post runs on that
        // thread. A second call to init keeps the first handler.
        if (myHandler == null) {
            myHandler = new Handler();
        }
    }

    public static void setConnectListener(ACConnectChangeListener listener) {
        connectChangeListener = listener;
    }


    public static void handleMsg(ACMsgHandler handler) {
        msgHandler = handler;
    }

    /**
     * The CRC16 is seeded with 0 and covers only the payload, so a null or empty payload gives
     * length 0 and CRC 0. With needResp set, the request is registered under its id before the
     * frame is sent, so a reply that arrives at once can still find it.
     */
    private static ACReportRequest reportDeviceMsgToCloud(ACDeviceMsg reqMsg, boolean needResp,
                                                          final ACReportRequest request) {
        ACMessage req = new ACMessage();
        ACMessageHead msgHead = new ACMessageHead();
        msgHead.setMsgCode((short) reqMsg.getMsgCode());
        int crc = 0;
        int length = 0;
        byte[] payload = reqMsg.getPayload();
        if (payload != null && payload.length > 0) {
            crc = Crc16Util.GetCrc16(crc, payload, payload.length);
            length += payload.length;
        }
        msgHead.setPayloadLen(length);
        msgHead.setTotalMsgCrc(crc);
        req.setMessageHead(msgHead);
        req.setPayload(payload);

        // The id that reaches 256 after 255 is reset, so the report after id 255 gets id 1.
        synchronized (lock) {
            msgHead.setMsgId(reportMsgId);
            if (needResp) {
                reportRequestMap.put(reportMsgId, request);
            }
            ++reportMsgId;
            if (reportMsgId > 255) {
                reportMsgId = 1;
            }
        }
        // send
        DeviceService.DeviceSendDataToCloud(req.getBytes());
        return request;
    }

    public static void reportDeviceMsg(ACDeviceMsg reqMsg) {
        // The request is not registered, so any reply to it goes unmatched.
        reportDeviceMsgToCloud(reqMsg, false, new ACReportRequest());
    }

    /**
     * Blocks for up to timeout milliseconds and returns the response that AC_RecvMessage stores.
     * If no ack has arrived by then, including after an interrupt, it throws TimeoutException. A
     * timeout of 0 waits with no limit, as Object.wait(0) does.
     */
    public static ACDeviceMsg reportDeviceMsg(ACDeviceMsg reqMsg,
                                              int timeout) throws TimeoutException {
        // Marked sync before it is sent, so a reply that comes at once takes the sync path.
        final ACReportRequest request = new ACReportRequest();
        request.setIsSync(true);
        reportDeviceMsgToCloud(reqMsg, true, request);
        ACDeviceMsg response;
        synchronized (request) {
            try {
                // A reply that came before this point has already notified.
                if (!request.isAck()) {
                    request.wait(timeout);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(!request.isAck()) {
                throw new TimeoutException();
            }
            response = request.getRespMsg();
        }
        return response;
    }

    /**
     * Returns at once. If no ack has been set after timeout milliseconds, the delayed check on
     * myHandler reports TIMEOUT and then onFinish. A reply that arrives first has success and
     * onFinish posted instead.
     */
    public static void reportDeviceMsg(ACDeviceMsg reqMsg, int timeout,
                                       final PayloadCallback<ACDeviceMsg> respMsgCallback) {
        final ACReportRequest request = new ACReportRequest();
        request.setRespMsgCallback(respMsgCallback);
        reportDeviceMsgToCloud(reqMsg, true, request);

        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!request.isAck()) {
                    respMsgCallback.error(new ACException(ACException.TIMEOUT, "timeout"));
                    respMsgCallback.onFinish();
                }
            }
        }, timeout);
    }

    public static void DeviceSleep() {
        DeviceService.DeviceSleep();
    }

    /**
     * @param broadcastMessage 广播信息，长度必须为8-64个字符 */
    public static void DeviceStartBc(String broadcastMessage) {
        if (broadcastMessage.length() < 8 || broadcastMessage.length() > 64) {
            throw new IllegalArgumentException("broadcast message length must be [8, 64]");
        }
        DeviceService.DeviceStartBc(broadcastMessage);
    }

    public static void DeviceStartBc() {
        DeviceService.DeviceStartBc(ACConfig.getInstance(context).getPhysicalDeviceId());
    }

    public static void sendToService(String name, int version, final ACMsg req, final
    PayloadCallback<ACMsg> callback) {
        // A null name throws NullPointerException here. An empty name, a version of 0 or less, or
        // a null req is reported through callback.error and nothing is sent.
        if (name.length() <= 0 || version <= 0 || req == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // A context already on req is kept, and only a missing one is filled in.
        if (req.getContext() == null) {
            req.setContext(new ACContext());
        }
        new ACServiceClient(name, version, ACConfig.getInstance(context).getHttpRouterAddr(),
            req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success(resp);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void sendToServiceWithoutSign(String name, int version, final ACMsg req,
                                                final PayloadCallback<ACMsg> callback) {
        if (name.length() <= 0 || version <= 0 || req == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        // Unlike sendToService, this replaces any context on req with one whose access mode is
        // "1".
        ACContext acContext = new ACContext();
        acContext.setAccessMode("1");
        req.setContext(acContext);
        new ACServiceClient(name, version, ACConfig.getInstance(context).getHttpRouterAddr(),
            req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success(resp);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a fixed frame with code 0x24 and a two-byte zero payload, bypassing the report
     * counter. Id 0 cannot match a pending report, because report ids run from 1 to 255.
     */
    public static void deviceForceUnbind() {
        byte[] payload = new byte[]{0x00, 0x00};
        ACMessageHead msgHead = new ACMessageHead();
        msgHead.setMsgCode((short) 0x0024);
        msgHead.setMsgId((short) 0);
        msgHead.setOptNum((short) 0);
        msgHead.setPayloadLen(payload.length);
        msgHead.setTotalMsgCrc(Crc16Util.GetCrc16(0, payload, payload.length));
        ACMessage msg = new ACMessage();
        msg.setPayload(payload);
        msg.setMessageHead(msgHead);
        DeviceService.DeviceSendDataToCloud(msg.getBytes());
    }

    /**
     * Each accessor is synchronized on the class, so concurrent first calls create only one
     * manager.
     */
    public static synchronized ACDeviceMgr deviceMgr() {
        if (deviceMgr == null) {
            deviceMgr = new ACDeviceManager();
        }
        return deviceMgr;
    }

    public static synchronized ACBindMgr bindMgr() {
        if (bindMgr == null) {
            bindMgr = new ACBindManager();
        }
        return bindMgr;
    }

    public static synchronized ACOTAMgr otaMgr() {
        if (otaMgr == null) {
            otaMgr = new ACOTAManager();
        }
        return otaMgr;
    }

    public static synchronized ACFileMgr fileMgr() {
        if (fileMgr == null) {
            fileMgr = new ACFileManager();
        }
        return fileMgr;
    }


    /**
     * Takes the raw bytes of one incoming frame. Bytes that do not parse give null and are
     * dropped.
     */
    private static void AC_RecvMessage(byte[] bytes) {
        final ACMessage msg = ACMessage.getZMessage(bytes);
        if (msg == null) {
            return;
        }
        LogUtil.d(TAG, msg.toString());
        ACMessageHead msgHead = msg.getMessageHead();
        final byte[] payload = msg.getPayload();
        final short msgId = msgHead.getMsgId();
        final short msgCode = msgHead.getMsgCode();
        switch (msgCode) {
            case ZC_CODE_CLOUD_CONNECTED:
                if (connectChangeListener != null) {
                    myHandler.post(new Runnable() {
                        public void run() {
                            connectChangeListener.connect();
                        }
                    });
                }
                break;
            case ZC_CODE_CLOUD_DISCONNECTED:
                if (connectChangeListener != null) {
                    myHandler.post(new Runnable() {
                        public void run() {
                            connectChangeListener.disconnect();
                        }
                    });
                }
                break;
            // Gateway requests are refused by sending the same frame back with its code rewritten
            // to ZC_CODE_ERR.
            case ZC_CODE_GATEWAY_CTRL:
            case ZC_CODE_LIST_SUBDEVICES_REQ:
            case ZC_CODE_IS_DEVICEONLINE_REQ:
            case ZC_CODE_LEAVE_DEVICE:
                msgHead.setMsgCode((short) ZC_CODE_ERR);
                DeviceService.DeviceSendDataToCloud(msg.getBytes());
                break;
            // The ack goes out before parsing, so it is sent even when there is no listener or the
            // JSON is malformed.
            case ZC_CODE_OTA:
                msgHead.setMsgCode((short) ZC_CODE_ACK);
                DeviceService.DeviceSendDataToCloud(msg.getBytes());
                if(otaCallback != null) {
                    try {
                        // Absent fields take the defaults of org.json's opt methods. A parse
                        // failure is only logged, and the callback is then not called. The
                        // callback runs on the receiving thread, not through myHandler.
                        ACMsg resp = new ACMsg(new String(payload));
                        String targetVersion = resp.optString("targetVersion");
                        int otaMode = resp.optInt("otaMode");
                        int status = resp.optInt("status");
                        String upgradeLog = resp.optString("upgradeLog");
                        JSONArray fileArray = resp.optJSONArray("files");
                        List<ACOTAFileInfo> files = new ArrayList<>();
                        if (fileArray != null) {
                            for (int i = 0; i < fileArray.length(); i++) {
                                JSONObject object = fileArray.optJSONObject(i);
                                String name = object.optString("name");
                                int type = object.optInt("type");
                                int checksum = object.optInt("checksum");
                                String downloadUrl = object.optString("downloadUrl");
                                files.add(new ACOTAFileInfo(name, type, checksum, downloadUrl));
                            }
                        }
                        otaCallback.success(new ACOTAUpgradeInfo(targetVersion, otaMode, upgradeLog, status, files));
                    } catch (JSONException e) {
                        LogUtil.d(TAG, "parse OTA update to json error[" + e.toString() + "]");
                    }
                }
                break;
            // OTA transfer frames are refused in the same way as gateway requests.
            case ZC_CODE_OTA_BEGIN:
            case ZC_CODE_OTA_FILE_BEGIN:
            case ZC_CODE_OTA_FILE_CHUNK:
            case ZC_CODE_OTA_FILE_END:
            case ZC_CODE_OTA_END:
                msgHead.setMsgCode((short) ZC_CODE_ERR);
                DeviceService.DeviceSendDataToCloud(msg.getBytes());
                break;
        }
        // Codes 0x40 to 0xC7 are device commands. The request and the response share the incoming
        // options. If no msgHandler is set, the response is marked ZC_CODE_ERR, and it is framed
        // with the incoming head.
        if (msgCode >= 0x0040 && msgCode < 0x00c8) {
            myHandler.post(new Runnable() {
                public void run() {
                    ACMessageHead msgHead = msg.getMessageHead();
                    List<ACMessageOption> options = msg.getMessageOptionList();
                    byte[] payload = msg.getPayload();
                    ACDeviceMsg reqMsg = new ACDeviceMsg(msgHead.getMsgCode(), payload, options);
                    ACDeviceMsg respMsg = new ACDeviceMsg(options);
                    if (msgHandler != null) {
                        msgHandler.handleMsg(reqMsg, respMsg);
                    } else {
                        respMsg.setMsgCode(ZC_CODE_ERR);
                    }

                    // send
                    DeviceService.DeviceSendDataToCloud(respMsg.getBytes(msgHead));
                }
            });
        } else if (msgCode >= 0x00c8 && reportRequestMap.containsKey(msgId)) {
            // Codes 0xC8 and above are replies to reports, and a reply whose id has no pending
            // request is ignored. Removing the request frees its id, and ack is set before notify
            // so a waiter that wakes sees it.
            synchronized (lock) {
                final ACDeviceMsg respMsg = new ACDeviceMsg();
                respMsg.setMsgCode(msgCode);
                respMsg.setPayload(payload);
                final ACReportRequest request = reportRequestMap.remove(msgId);
                request.setAck();
                // For a sync request the response is stored and the thread waiting in
                // reportDeviceMsg is woken. For an async one the callback is posted to myHandler.
                if(request.isSync()) {
                    request.setRespMsg(respMsg);
                    synchronized (request) {
                        request.notify();
                    }
                } else {
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            request.getRespMsgCallback().success(respMsg);
                            request.getRespMsgCallback().onFinish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Replaces any earlier listener. With null, the OTA ack is still sent but nothing is parsed.
     */
    public static void setOtaListener(PayloadCallback<ACOTAUpgradeInfo> callback) {
        otaCallback = callback;
    }
}

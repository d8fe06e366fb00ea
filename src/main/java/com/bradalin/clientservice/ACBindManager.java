/*
 * Asks the bind service, configured in ACConfig, whether this device is bound. AC.context must
 * already be set by AC.init.
 */
package com.bradalin.clientservice;

import com.bradalin.common.ACConfig;
import com.bradalin.common.ACContext;
import com.bradalin.common.ACMsg;
import com.bradalin.service.ACBindMgr;

import org.json.JSONException;

public class ACBindManager extends ACBaseManager implements ACBindMgr {
    private ACConfig config;

    public ACBindManager() {
        super(ACConfig.getInstance(AC.context).getBindServiceName(),
                ACConfig.getInstance(AC.context).getBindServiceVersion(),
                ACConfig.getInstance(AC.context).getHttpRouterAddr());
        config = ACConfig.getInstance(AC.context);
    }

    @Override
    public void isDeviceBound(final PayloadCallback<Boolean> callback) {
        ACMsg req = new ACMsg();
        req.setContext(new ACContext());
        req.setName("isDeviceBound");
        // If the put fails, the request is still sent, without physicalDeviceId.
        try {
            req.put("physicalDeviceId", config.getPhysicalDeviceId());
        } catch (JSONException e) {
            // Do Nothing;
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // optBoolean gives false when "bound" is absent or cannot be read as a boolean.
                callback.success(resp.optBoolean("bound"));
            }
        });
    }
}

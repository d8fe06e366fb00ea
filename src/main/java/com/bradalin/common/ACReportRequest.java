/*
 * Carries a sync flag, an ack flag, a response message and a response callback, all of which start
 * as false or null.
 */
package com.bradalin.common;

import com.bradalin.clientservice.PayloadCallback;

public class ACReportRequest {

    protected boolean isSync;  // true: sync false:async
    protected boolean isAck;
    ACDeviceMsg respMsg;
    PayloadCallback<ACDeviceMsg> respMsgCallback;

    public void setRespMsg(ACDeviceMsg respMsg) {
        this.respMsg = respMsg;
    }

    /**
     * Setting a callback switches the request to async, but a later setIsSync(true) turns sync
     * back on.
     */
    public void setRespMsgCallback(PayloadCallback<ACDeviceMsg> respMsgCallback) {
        this.respMsgCallback = respMsgCallback;
        isSync = false;
    }

    public void setIsSync(boolean isSync) {
        this.isSync = isSync;
    }

    public boolean isSync() {
        return isSync;
    }

    public ACDeviceMsg getRespMsg() {
        return respMsg;
    }

    public PayloadCallback<ACDeviceMsg> getRespMsgCallback() {
        return respMsgCallback;
    }

    /**
     * The ack flag can only be raised here and is never cleared.
     */
    public void setAck() {
        this.isAck = true;
    }

    public boolean isAck() {
        return isAck;
    }
}

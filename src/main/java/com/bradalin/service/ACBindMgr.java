package com.bradalin.service;

import com.bradalin.clientservice.PayloadCallback;

/**
 * It used to manage the relationship of accounts and devices.
 * Such as "get bindState of the bind device".
 */
public interface ACBindMgr {

    /**
     * Check the bind state of device.
     *
     * @param callback Return the bindState of the bind device.
     */
    void isDeviceBound(PayloadCallback<Boolean> callback);
}

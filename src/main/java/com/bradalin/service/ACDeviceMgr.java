package com.bradalin.service;

import com.bradalin.clientservice.PayloadCallback;
import com.bradalin.clientservice.VoidCallback;
import com.bradalin.common.ACDeviceActive;
import com.bradalin.common.ACDeviceNetworkInfo;
import com.bradalin.common.ACException;
import com.bradalin.common.ACLocation;

/**
 * <p>
 * It used to manage info of device.
 * </p>
 */
public interface ACDeviceMgr {


    /**
     * Activate the device
     */
    void activateDevice(ACDeviceActive deviceActive, VoidCallback callback);

    /**
     * Overload without activation details; the result arrives through the callback.
     */
    void activateDevice(VoidCallback callback);

    /**
     * Blocking form: failure is reported by throwing ACException rather than through a callback.
     */
    void activateDevice()throws ACException ;

    /**
     * Whether the device is activated
     */
    boolean isActivate();

    /**
     * Get location of the device from its network info
     */
    void getLocation(ACDeviceNetworkInfo info, PayloadCallback<ACLocation> callback);

}

/*
 * Declares static entry points whose bodies live in a native library loaded when the class is
 * initialized; the class holds no state and cannot be instantiated.
 */
package com.bradalin.deviceservice;

public class DeviceService {
    static {
        // Loading here binds the library before any native method can be called.
        System.loadLibrary("Device-Service");
    }

    public DeviceService() {
        throw new AssertionError();
    }

    public native static void DeviceInit();

    public native static void DeviceWakeUp(byte address[]);

    public native static void DeviceSleep();

    public native static void DeviceRegister(String productKey, byte domain[],byte connectKey[],String deviceId);

    public native static void DeviceSendDataToCloud(byte payload[]);

    public native static void DeviceConfigServer(byte level);

    public native static byte[] DeviceRsaPssSign(byte SignTxt[], byte hashType, byte PrivateKey[]);

    public native static void DeviceConfigLocalLevel(byte level);

    public native static void DeviceStartBc(String bcName);
}

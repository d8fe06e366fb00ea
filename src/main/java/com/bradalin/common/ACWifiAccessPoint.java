/*
 * Holds one Wi-Fi access point seen by the device, fixed at construction, for a location lookup
 * through ACDeviceNetworkInfo.
 */
package com.bradalin.common;

/**
 * One Wi-Fi access point the device sees; the signal-to-noise ratio may be null.
 */
public class ACWifiAccessPoint {
    /**
     * Whether the device is connected to this access point, rather than only seeing it.
     */
    private boolean access;
    private String ssid;
    private String mac;
    private int signal;
    /**
     * Boxed so that null can mean not measured, while the signal itself is always present.
     */
    private Integer signalToNoiseRatio;

    public ACWifiAccessPoint(boolean access, String ssid, String mac, int signal,
                             Integer signalToNoiseRatio) {
        this.access = access;
        this.ssid = ssid;
        this.mac = mac;
        this.signal = signal;
        this.signalToNoiseRatio = signalToNoiseRatio;
    }

    public boolean isAccess() {
        return access;
    }

    public String getSsid() {
        return ssid;
    }

    public String getMac() {
        return mac;
    }

    public int getSignal() {
        return signal;
    }

    public Integer getSignalToNoiseRatio() {
        return signalToNoiseRatio;
    }
}

/*
 * Holds a device's record as the cloud returns it. All eight values are text given at construction
 * and cannot be changed afterwards.
 */
package com.bradalin.common;

/**
 * A device as the cloud knows it; unknown values are empty strings.
 */
public class ACDevice {
    private String ipAddr;
    private String devVersion;
    private String modVersion;
    /**
     * The activation and last online times are kept as the cloud's text and are never parsed. The
     * test only checks that they are not empty.
     */
    private String activeTime;
    private String lastOnlineTime;
    /**
     * The location fields can be empty strings; the test expects "" for the city.
     */
    private String country;
    private String province;
    private String city;

    public ACDevice(String ipAddr, String devVersion, String modVersion, String activeTime,
                    String lastOnlineTime, String country, String province, String city) {
        this.ipAddr = ipAddr;
        this.devVersion = devVersion;
        this.modVersion = modVersion;
        this.activeTime = activeTime;
        this.lastOnlineTime = lastOnlineTime;
        this.country = country;
        this.province = province;
        this.city = city;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public String getDevVersion() {
        return devVersion;
    }

    public String getModVersion() {
        return modVersion;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public String getLastOnlineTime() {
        return lastOnlineTime;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}

/*
 * Holds what is known of one cell tower seen by the device, for a location lookup through
 * ACDeviceNetworkInfo. The seven values the constructor takes are always present. The coordinates,
 * server address, sid, age and timing advance start as null and are filled in only by their
 * setters.
 */
package com.bradalin.common;

/**
 * One cell tower the device sees. The values set through setters are optional and null when
 * unset.
 */
public class ACCellTower {
    /**
     * Whether the device is attached to this tower, rather than only seeing it.
     */
    private boolean access;
    private int mcc;
    private int mnc;
    private String carrier;
    private int lac;
    private int cellId;
    /**
     * A plain int, so unlike the optional fields it cannot be null; the tests pass negative values
     * such as -60.
     */
    private int signal;
    private String serverIp;
    private Integer sid;
    /**
     * Boxed so that null can mean the position is unknown, not a real 0.0. DeviceCloudTest leaves
     * both coordinates null on a tower whose position it treats as unknown.
     */
    private Double lon;
    private Double lat;
    private Integer age;
    private Integer timingAdvance;

    public ACCellTower(boolean access, int mcc, int mnc, String carrier, int lac, int cellId,
                       int signal) {
        this.access = access;
        this.mcc = mcc;
        this.mnc = mnc;
        this.carrier = carrier;
        this.lac = lac;
        this.cellId = cellId;
        this.signal = signal;
    }

    public boolean isAccess() {
        return access;
    }

    public int getMcc() {
        return mcc;
    }

    public int getMnc() {
        return mnc;
    }

    public String getCarrier() {
        return carrier;
    }

    public int getLac() {
        return lac;
    }

    public int getCellId() {
        return cellId;
    }

    public int getSignal() {
        return signal;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public Integer getSid() {
        return sid;
    }

    public void setSid(Integer sid) {
        this.sid = sid;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public Integer getTimingAdvance() {
        return timingAdvance;
    }

    public void setTimingAdvance(Integer timingAdvance) {
        this.timingAdvance = timingAdvance;
    }
}

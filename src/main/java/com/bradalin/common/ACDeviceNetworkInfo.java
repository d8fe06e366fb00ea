/*
 * Gathers the identifiers and the visible cell towers and Wi-Fi access points that a location
 * request sends. The object is fixed after construction. Either list may be null, as
 * DeviceCloudTest passes null Wi-Fi access points.
 */
package com.bradalin.common;

import java.util.List;

/**
 * What the device sees of the networks around it, for a location lookup. Only imei is required.
 */
public class ACDeviceNetworkInfo {
    private String imei;
    private String smac;
    private String imsi;
    private String network;
    /**
     * Towers without coordinates may be included. The test expects them to be left out of the
     * position it gets back.
     */
    private List<ACCellTower> cellTowers;
    /**
     * Each access point's ssid is sent in the request's "macs" array.
     */
    private List<ACWifiAccessPoint> wifiAccessPoints;

    public ACDeviceNetworkInfo(String imei, String smac, String imsi, String network,
                               List<ACCellTower> cellTowers, List<ACWifiAccessPoint> wifiAccessPoints) {
        this.imei = imei;
        this.smac = smac;
        this.imsi = imsi;
        this.network = network;
        this.cellTowers = cellTowers;
        this.wifiAccessPoints = wifiAccessPoints;
    }

    public String getImei() {
        return imei;
    }

    public String getSmac() {
        return smac;
    }

    public String getImsi() {
        return imsi;
    }

    public String getNetwork() {
        return network;
    }

    public List<ACCellTower> getCellTowers() {
        return cellTowers;
    }

    public List<ACWifiAccessPoint> getWifiAccessPoints() {
        return wifiAccessPoints;
    }
}

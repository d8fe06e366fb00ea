package com.bradalin.common;

/**
 * Where the device stands when it is activated; either value may be null.
 */
public class ACDeviceActive {
    private Double latitude;
    private Double longitude;

    public ACDeviceActive(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}

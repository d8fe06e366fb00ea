/*
 * Holds one position with its accuracy, fixed at construction. DeviceCloudTest expects NaN
 * latitude and longitude when no tower had a known position.
 */
package com.bradalin.common;

/**
 * A position in degrees, with its accuracy in meters.
 */
public class ACLocation {
    private double lat;
    private double lng;
    private double accuracy;

    public ACLocation(double lat, double lng, double accuracy) {
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getAccuracy() {
        return accuracy;
    }
}

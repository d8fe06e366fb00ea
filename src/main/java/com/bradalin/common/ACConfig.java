/*
 * Reads the host app's settings from its manifest meta-data on each call, and holds the physical
 * device id and a few process-wide static values. getInstance keeps a single shared instance and
 * an application context to read through. The string getters return the raw value or null. The
 * numeric getters parse the same value and give 0 when it is absent. getDomainBytes packs the two
 * domain ids into the 8-byte form the device service uses, and the service names and versions are
 * fixed constants.
 */
package com.bradalin.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The device's settings, read from the host app's manifest meta-data. The physical device id is
 * set at runtime by AC.init.
 */
public class ACConfig {
    public static final String MAJOR_DOMAIN = "MAJOR_DOMAIN";
    public static final String MAJOR_DOMAIN_ID = "MAJOR_DOMAIN_ID";
    public static final String SUB_DOMAIN = "SUB_DOMAIN";
    public static final String SUB_DOMAIN_ID = "SUB_DOMAIN_ID";
    public static final String SECRET_KEY = "SECRET_KEY";
    public static final String DEVICE_VERSION = "DEVICE_VERSION";
    public static final String SECURITY_MODE = "SECURITY_MODE";
    public static final String MODE = "MODE";
    public static final String REGION = "REGION";
    public static final String MAC = "MAC";
    public static final String HTTP_ROUTER_ADDR = "HTTP_ROUTER_ADDR";

    /** Seconds. */
    public static int CONNECT_TIMEOUT = 10;
    public static int READ_TIMEOUT = 10;
    /** Seconds a signature stays valid. */
    public static long AUTH_TIMEOUT = 3600;
    /** Given by activation; empty until the device is activated. */
    public static String ACCESS_TOKEN = "";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static ACConfig instance;

    /**
     * Always an application context when set, so the instance does not hold on to an activity.
     */
    private Context context;
    private String physicalDeviceId;

    private ACConfig() {
    }

    /**
     * The one instance; each call keeps the latest application context to read the meta-data
     * through.
     */
    public static synchronized ACConfig getInstance(Context context) {
        // Every caller shares the same instance, whichever context it passes.
        if (instance == null) {
            instance = new ACConfig();
        }
        // A null context keeps the context stored by an earlier call. This is what lets ACContext
        // pass AC.context without checking it.
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Meta-data of any type is turned into text with String.valueOf, so an int entry such as MODE
     * 2 reads as "2". A package that cannot be found, or an app with no meta-data, gives null.
     * This needs a non-null context to have been passed to getInstance at least once.
     */
    private String get(String key) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private long getLong(String key) {
        String value = get(key);
        // A missing key gives 0. Surrounding spaces are trimmed, and a value that is not a whole
        // number throws NumberFormatException.
        return value == null ? 0 : Long.parseLong(value.trim());
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public void setPhysicalDeviceId(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
    }

    public String getMajorDomain() {
        return get(MAJOR_DOMAIN);
    }

    public long getMajorDomainId() {
        return getLong(MAJOR_DOMAIN_ID);
    }

    public String getSubDomain() {
        return get(SUB_DOMAIN);
    }

    public long getSubDomainId() {
        return getLong(SUB_DOMAIN_ID);
    }

    /** Hex string. */
    public String getSecretkey() {
        return get(SECRET_KEY);
    }

    public String getVersion() {
        return get(DEVICE_VERSION);
    }

    /**
     * The cast keeps only the low 32 bits of the parsed long.
     */
    public int getSecurityMode() {
        return (int) getLong(SECURITY_MODE);
    }

    public int getMode() {
        return (int) getLong(MODE);
    }

    public int getRegion() {
        return (int) getLong(REGION);
    }

    /** Null when unset. */
    public String getMac() {
        return get(MAC);
    }

    public String getHttpRouterAddr() {
        return get(HTTP_ROUTER_ADDR);
    }

    /**
     * Major domain id in bytes 0-5 and sub domain id in bytes 6-7, big-endian, as ACSubDevice
     * writes them.
     */
    public byte[] getDomainBytes() {
        // A missing id reads as 0, which gives zero bytes in its slots.
        long domainId = getMajorDomainId();
        long subDomainId = getSubDomainId();
        byte[] domain = new byte[8];
        // Only the low 48 bits of the major id fit, and any higher bits are dropped. For example,
        // major id 0x0102 with sub id 3 gives {0,0,0,0,1,2,0,3}.
        for (int i = 0; i < 6; i++) {
            domain[5 - i] = (byte) ((domainId >> (8 * i)) & 0xFF);
        }
        // Only the low 16 bits of the sub domain id are kept.
        domain[6] = (byte) ((subDomainId >> 8) & 0xFF);
        domain[7] = (byte) (subDomainId & 0xFF);
        return domain;
    }

    public String getWarehouseServiceName() {
        return "zc-warehouse";
    }

    public int getWarehouseServiceVersion() {
        return 1;
    }

    public String getBindServiceName() {
        return "zc-bind";
    }

    public int getBindServiceVersion() {
        return 1;
    }

    public String getOTAServiceName() {
        return "zc-ota";
    }

    public int getOTAServiceVersion() {
        return 1;
    }

    public String getBlobStoreServiceName() {
        return "zc-blobstore";
    }

    public int getBlobStoreServcieVersion() {
        return 1;
    }

    public String getGeomapName() {
        return "zc-geomap";
    }

    public int getGeomapVersion() {
        return 1;
    }
}

package com.bradalin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bradalin.common.ACConfig;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app: gives the library its settings as manifest meta-data, and waits for work
 * that other threads post to the main looper.
 */
public final class Host {
    public static final String SECRET_KEY = "00112233445566778899aabbccddeeff";

    private Host() {
    }

    public static Bundle settings() {
        Bundle metaData = new Bundle();
        metaData.putString(ACConfig.MAJOR_DOMAIN, "acme");
        metaData.putInt(ACConfig.MAJOR_DOMAIN_ID, 0x0102);
        metaData.putString(ACConfig.SUB_DOMAIN, "lamp");
        metaData.putInt(ACConfig.SUB_DOMAIN_ID, 3);
        metaData.putString(ACConfig.SECRET_KEY, SECRET_KEY);
        metaData.putString(ACConfig.DEVICE_VERSION, "1-0-0");
        metaData.putInt(ACConfig.SECURITY_MODE, 2);
        return metaData;
    }

    public static Application give(Bundle metaData) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        return app;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}

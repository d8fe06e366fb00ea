package com.bradalin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bradalin.clientservice.PayloadCallback;
import com.bradalin.clientservice.VoidCallback;
import com.bradalin.common.ACConfig;
import com.bradalin.common.ACException;
import com.bradalin.stubs.CloudStandIn;
import com.bradalin.stubs.ShadowDeviceService;

import java.io.IOException;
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

    /** The settings, with the router address pointed at the cloud stand-in. */
    public static Bundle settings() throws IOException {
        Bundle metaData = new Bundle();
        metaData.putString(ACConfig.MAJOR_DOMAIN, "acme");
        metaData.putInt(ACConfig.MAJOR_DOMAIN_ID, 0x0102);
        metaData.putString(ACConfig.SUB_DOMAIN, "lamp");
        metaData.putInt(ACConfig.SUB_DOMAIN_ID, 3);
        metaData.putString(ACConfig.SECRET_KEY, SECRET_KEY);
        metaData.putString(ACConfig.DEVICE_VERSION, "1-0-0");
        metaData.putInt(ACConfig.SECURITY_MODE, 2);
        metaData.putString(ACConfig.HTTP_ROUTER_ADDR, CloudStandIn.shared().url());
        return metaData;
    }

    /**
     * A fresh start of the host app with these settings: the device is not yet activated and the
     * device service has seen nothing.
     */
    public static Application give(Bundle metaData) {
        ACConfig.ACCESS_TOKEN = "";
        ShadowDeviceService.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        return app;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        await(condition, 10000);
    }

    /** Runs the main looper for that long. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    public static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Keeps what a call hands back. */
    public static class Got<T> extends PayloadCallback<T> {
        public volatile T value;
        public volatile ACException error;
        public volatile boolean finished;

        @Override
        public void success(T result) {
            value = result;
        }

        @Override
        public void error(ACException e) {
            error = e;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    public static class Done extends VoidCallback {
        public volatile boolean succeeded;
        public volatile ACException error;

        @Override
        public void success() {
            succeeded = true;
        }

        @Override
        public void error(ACException e) {
            error = e;
        }
    }
}

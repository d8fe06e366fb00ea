package com.bradalin.stubs;

import com.bradalin.clientservice.AC;
import com.bradalin.deviceservice.DeviceService;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library Device-Service behind DeviceService, the device's link to the
 * cloud, which is not to be had here: a Robolectric shadow. It records each call with its
 * arguments, keeps the frames sent to the cloud in order, and delivers frames from the cloud to
 * AC's private AC_RecvMessage, as the native library does.
 */
@Implements(DeviceService.class)
public class ShadowDeviceService {
    private static final List<Object[]> calls = new ArrayList<>();
    private static final List<byte[]> frames = new ArrayList<>();

    /** When set, answers each frame sent to the cloud at once, on the sending thread. */
    public static volatile Consumer<byte[]> answer;

    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }

    @Implementation
    protected static void DeviceInit() {
        record("DeviceInit");
    }

    @Implementation
    protected static void DeviceWakeUp(byte[] address) {
        record("DeviceWakeUp", address);
    }

    @Implementation
    protected static void DeviceSleep() {
        record("DeviceSleep");
    }

    @Implementation
    protected static void DeviceRegister(String productKey, byte[] domain, byte[] connectKey,
                                         String deviceId) {
        record("DeviceRegister", productKey, domain, connectKey, deviceId);
    }

    @Implementation
    protected static void DeviceSendDataToCloud(byte[] payload) {
        synchronized (calls) {
            frames.add(payload.clone());
        }
        Consumer<byte[]> cloud = answer;
        if (cloud != null) {
            cloud.accept(payload.clone());
        }
    }

    @Implementation
    protected static void DeviceConfigServer(byte level) {
        record("DeviceConfigServer", level);
    }

    @Implementation
    protected static void DeviceConfigLocalLevel(byte level) {
        record("DeviceConfigLocalLevel", level);
    }

    @Implementation
    protected static void DeviceStartBc(String bcName) {
        record("DeviceStartBc", bcName);
    }

    /**
     * The hex SHA-256 of the hash type, the text and the key, as ASCII bytes.
     */
    @Implementation
    protected static byte[] DeviceRsaPssSign(byte[] signTxt, byte hashType, byte[] privateKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(hashType);
            digest.update(signTxt == null ? new byte[0] : signTxt);
            digest.update(privateKey == null ? new byte[0] : privateKey);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString().getBytes(Charset.forName("US-ASCII"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void record(Object... call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** The arguments of the last call of that name, or null when there was none. */
    public static Object[] lastCall(String name) {
        synchronized (calls) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) {
                    return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
                }
            }
            return null;
        }
    }

    /** The frames sent to the cloud so far, in order. */
    public static List<byte[]> sentFrames() {
        synchronized (calls) {
            return new ArrayList<>(frames);
        }
    }

    /** Hands a frame from the cloud to the library, as the native library does. */
    public static void deliver(byte[] frame) {
        try {
            Method receive = AC.class.getDeclaredMethod("AC_RecvMessage", byte[].class);
            receive.setAccessible(true);
            receive.invoke(null, (Object) frame);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the calls and frames so far, and the answer. */
    public static void reset() {
        answer = null;
        synchronized (calls) {
            calls.clear();
            frames.clear();
        }
    }
}

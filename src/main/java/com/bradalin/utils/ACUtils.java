package com.bradalin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradalin.clientservice.AC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Collections;

public class ACUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Whether the active network is connected, through AC.context.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AC.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The device's IPv4 address, 4 bytes. A loopback address is given only when there is no
     * other, and null when there is none at all.
     */
    public static byte[] getLocalIpAddress() {
        byte[] loopback = null;
        try {
            for (NetworkInterface networkInterface : Collections.list(
                    NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        if (!address.isLoopbackAddress()) {
                            return address.getAddress();
                        }
                        loopback = address.getAddress();
                    }
                }
            }
        } catch (SocketException e) {
            LogUtil.d(AC.TAG, e.toString());
        }
        return loopback;
    }

    /**
     * "0aff" gives {0x0a, (byte) 0xff}. Null gives null.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The string's plain UTF-8 bytes, with no padding.
     */
    public static byte[] stringToBytes(String value) {
        return value.getBytes(UTF_8);
    }

    /**
     * Reads the bytes up to the first zero byte, so zero padding is dropped.
     */
    public static String bytesToString(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, UTF_8);
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] inToBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}

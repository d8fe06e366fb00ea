package com.bradalin.utils;

import com.bradalin.clientservice.AC;
import com.bradalin.common.ACConfig;

import java.security.SecureRandom;

/**
 * Signs a request with the device's access token.
 */
public class ACHelper {
    private static final String NONCE_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Signs timeout, time in seconds, a 16-character nonce, the physical device id and the access
     * token, joined with no separators.
     */
    public ACSignature genSignature() {
        long timestamp = System.currentTimeMillis() / 1000;
        long timeout = ACConfig.AUTH_TIMEOUT;
        SecureRandom random = new SecureRandom();
        StringBuilder nonce = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            nonce.append(NONCE_CHARS.charAt(random.nextInt(NONCE_CHARS.length())));
        }
        String signature = ACSigner.genSignature(String.valueOf(timeout) + timestamp + nonce
                + ACConfig.getInstance(AC.context).getPhysicalDeviceId() + ACConfig.ACCESS_TOKEN);
        return new ACSignature(timestamp, timeout, signature, nonce.toString());
    }
}

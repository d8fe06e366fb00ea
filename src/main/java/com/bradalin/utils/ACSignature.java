/*
 * Holds a timestamp, timeout, signature and nonce passed to the constructor; with private fields
 * and no setters, the getters always return those constructed values.
 */
package com.bradalin.utils;

public class ACSignature {
    private long timestamp;
    private long timeout;
    private String signature;
    private String nonce;

    /**
     * Create a signature.
     */
    public ACSignature(long timestamp, long timeout, String signature, String nonce) {
        this.timestamp = timestamp;
        this.timeout = timeout;
        this.signature = signature;
        this.nonce = nonce;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getSignature() {
        return signature;
    }

    public String getNonce() {
        return nonce;
    }

}

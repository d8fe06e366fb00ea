/*
 * Collects the values that go with one request to a cloud service. The constructor copies the
 * domains and the physical device id from ACConfig at the moment it runs. After that, the caller
 * fills in access mode, timestamp, nonce and signature through setters before the request is sent.
 * Fields without a setter here stay null.
 */
package com.bradalin.common;

import com.bradalin.clientservice.AC;

/**
 * Per-request values that the service clients send as X-Zc-* headers. A new context takes the
 * domains and the physical device id from ACConfig; a header whose value is null is not sent.
 */
public class ACContext {
    private String majorDomain;
    /**
     * Never null from this constructor, because getMajorDomainId returns 0 when the key is
     * missing, and the boxing keeps that 0.
     */
    private Long majorDomainId;
    private String subDomain;
    /**
     * Copied once, so a context built before AC.init has set the id carries null and does not pick
     * up the id later.
     */
    private String physicalDeviceId;
    private String accessMode;
    private String traceId;
    /**
     * traceId, traceStartTime, timeout, developerId and methodVersion have no setter in this
     * class. Once constructed, they stay null.
     */
    private String traceStartTime;
    private String timestamp;
    private String timeout;
    private String nonce;
    /**
     * Meant to hold the hex text from ACSigner, together with the timestamp and nonce that were
     * signed.
     */
    private String signature;
    private Long developerId;
    private Integer methodVersion;

    public ACContext() {
        // AC.context may be null here. getInstance then keeps the context it was given earlier.
        ACConfig config = ACConfig.getInstance(AC.context);
        majorDomain = config.getMajorDomain();
        majorDomainId = config.getMajorDomainId();
        subDomain = config.getSubDomain();
        physicalDeviceId = config.getPhysicalDeviceId();
    }

    public String getMajorDomain() {
        return majorDomain;
    }

    public Long getMajorDomainId() {
        return majorDomainId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTraceStartTime() {
        return traceStartTime;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Long getDeveloperId() {
        return developerId;
    }

    public Integer getMethodVersion() {
        return methodVersion;
    }
}

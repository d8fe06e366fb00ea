package com.bradalin.service;

/**
 * <p>
 * When the connection state changes, the method of this class will be called.
 * </p>
 */
public interface ACConnectChangeListener {
    /**
     * Called when the connection is made; disconnect() when it is lost.
     */
    void connect();
    void disconnect();
}

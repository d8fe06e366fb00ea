/*
 * Base for managers that call one cloud service, whose name, version and router address are fixed
 * at construction. Every sendReq overload ends in a new ACServiceClient run on the AsyncTask
 * thread pool.
 */
package com.bradalin.clientservice;

import android.os.AsyncTask;

import com.bradalin.common.ACMsg;

public abstract class ACBaseManager {
    private String serviceName;
    private int serviceVersion;
    private String routerAddr;

    public ACBaseManager(String serviceName, int serviceVersion, String routerAddr) {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.routerAddr = routerAddr;
    }

    /**
     * The response body is ignored, and only success is reported.
     */
    public void sendReq(final ACMsg req, final VoidCallback callback) {
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success();
            }
        });
    }

    public void sendReq(final ACMsg req, final BaseCallback callback, ACMsgListener listener) {
        sendReq(serviceName, serviceVersion, routerAddr, req, callback, listener);
    }

    /**
     * Targets a service other than the one set at construction, again ignoring the response body.
     */
    public void sendReq(String serviceName, int serviceVersion, String routerAddr,
                        final ACMsg req, final VoidCallback callback) {
        sendReq(serviceName, serviceVersion, routerAddr, req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success();
            }
        });
    }

    /**
     * Each request gets its own AsyncTask, and nothing here waits for or orders the responses.
     */
    public void sendReq(String serviceName, int serviceVersion, String routerAddr, ACMsg req,
                        BaseCallback callback, ACMsgListener listener) {
        new ACServiceClient(serviceName, serviceVersion, routerAddr, req, callback, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

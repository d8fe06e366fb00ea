/*
 * Callback that adds a typed success result to error and onFinish.
 */
package com.bradalin.clientservice;

public abstract class PayloadCallback<T> extends BaseCallback {
    public abstract void success(T result);
}

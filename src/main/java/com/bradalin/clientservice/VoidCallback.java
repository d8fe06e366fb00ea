/*
 * Callback whose success carries no result, alongside error and onFinish.
 */
package com.bradalin.clientservice;

public abstract class VoidCallback extends BaseCallback {
    public abstract void success();
}

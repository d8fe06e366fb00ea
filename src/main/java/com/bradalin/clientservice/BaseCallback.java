/*
 * Base callback: subclasses must implement error, and onFinish is optional.
 */
package com.bradalin.clientservice;

import com.bradalin.common.ACException;

public abstract class BaseCallback {
    public abstract void error(ACException error);

    public void onFinish() {
    }
}

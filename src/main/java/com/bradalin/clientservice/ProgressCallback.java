/*
 * Receives progress updates as a single double value.
 */
package com.bradalin.clientservice;

public interface ProgressCallback {
    void progress(double progress);
}

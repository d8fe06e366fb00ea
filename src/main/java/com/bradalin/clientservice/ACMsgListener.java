/*
 * Callback that receives the response message of a service request.
 */
package com.bradalin.clientservice;

import com.bradalin.common.ACMsg;

public interface ACMsgListener {
    void finish(ACMsg resp);
}

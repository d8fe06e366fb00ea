package com.bradalin.service;

import com.bradalin.common.ACDeviceMsg;

/**
 * The handler answers by filling response, since handleMsg returns nothing.
 */
public interface ACMsgHandler {

    /**
     * Interface for sending message back to server
     *
     * @param request message send by server.
     * @param response fill the content field of this parameter to mark action result.
     */
    void handleMsg(ACDeviceMsg request, ACDeviceMsg response);

}

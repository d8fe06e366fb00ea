package com.bradalin.common;

import com.bradalin.utils.Crc16Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A device message: a code, a payload and options.
 */
public class ACDeviceMsg {
    private int msgCode;
    private byte[] payload;
    private List<ACMessageOption> options;

    public ACDeviceMsg() {
        this(0, null, new ArrayList<ACMessageOption>());
    }

    public ACDeviceMsg(int msgCode, byte[] payload, List<ACMessageOption> options) {
        this.msgCode = msgCode;
        this.payload = payload;
        this.options = options;
    }

    public ACDeviceMsg(List<ACMessageOption> options) {
        this(0, null, options);
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * The reply frame to a request: the request's version and id, with this message's code,
     * options and payload, and the payload's CRC16 seeded with 0.
     */
    public byte[] getBytes(ACMessageHead requestHead) {
        List<ACMessageOption> optionList = options == null ? new ArrayList<ACMessageOption>() : options;
        int length = payload == null ? 0 : payload.length;
        int crc = length == 0 ? 0 : Crc16Util.GetCrc16(0, payload, length);
        ACMessageHead head = new ACMessageHead(requestHead.getVersion(), requestHead.getMsgId(),
                (short) msgCode, (short) optionList.size(), length, crc);
        ACMessage message = new ACMessage();
        message.setMessageHead(head);
        message.setMessageOptionList(optionList);
        message.setPayload(payload);
        return message.getBytes();
    }
}

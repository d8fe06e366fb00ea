/*
 * Encodes and decodes the option records that may follow the message header. Each record is a
 * 2-byte code, then a 2-byte length, then that many data bytes, all big-endian.
 * getZMessageOptionBytes joins the records in list order, and getZMessageOption reads them back
 * one after another from a buffer.
 */
package com.bradalin.common;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 消息附加选项设置
 */
public class ACMessageOption {
    /**
     * /不透传
     */
    public static short ZC_OPT_TRANSPORT = 0;

    /**
     * /透传消息
     */
    public static short ZC_OPT_APPDIRECT = 1;

    /**
     * OptLen, not OptBytes.length, decides how many data bytes are encoded, so the caller must
     * keep the two consistent.
     */
    int OptCode;
    int OptLen;
    byte[] OptBytes;


    /**
     * Works in two passes. The first builds each record and adds up their sizes, and the second
     * copies the records into one array of that total size. An empty list yields an empty array.
     * If OptBytes is shorter than OptLen, System.arraycopy throws IndexOutOfBoundsException, and
     * any bytes beyond OptLen are left out.
     */
    public static byte[] getZMessageOptionBytes(List<ACMessageOption> zMessageOptionList) {
        int length = 0;
        List<byte[]> bMsgOptList = new ArrayList<>();
        for (ACMessageOption messageOption : zMessageOptionList) {
            byte[] bMsgOpt = new byte[messageOption.getOptLen() + 4];
            bMsgOpt[0] = (byte) ((messageOption.getOptCode() & 0xFF00) >> 8);
            bMsgOpt[1] = (byte) (messageOption.getOptCode() & 0xFF);
            bMsgOpt[2] = (byte) ((messageOption.getOptLen() & 0xFF00) >> 8);
            bMsgOpt[3] = (byte) (messageOption.getOptLen() & 0xFF);
            System.arraycopy(messageOption.getOptBytes(), 0, bMsgOpt, 4, messageOption.getOptLen());
            bMsgOptList.add(bMsgOpt);
            length += messageOption.getOptLen() + 4;
        }
        byte[] bytes = new byte[length];
        int offset = 0;
        for (byte[] bMsgOpt : bMsgOptList) {
            System.arraycopy(bMsgOpt, 0, bytes, offset, bMsgOpt.length);
            offset += bMsgOpt.length;
        }
        return bytes;
    }


    /**
     * length is the number of records, not a byte count. For example, 00 01 00 02 AA BB gives one
     * option with code 1, length 2 and data AA BB, and leaves the buffer positioned after BB.
     */
    public static List<ACMessageOption> getZMessageOption(short length, ByteBuffer buffer) {
        List<ACMessageOption> zMessageOptionList = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            ACMessageOption zMessageOption = new ACMessageOption();
            int optCode = ((buffer.get() & 0xff) << 8) | ((buffer.get() & 0xff));
            zMessageOption.setOptCode(optCode);
            int optLen = ((buffer.get() & 0xff) << 8) | ((buffer.get() & 0xff));
            zMessageOption.setOptLen(optLen);
            byte[] optMsg = new byte[optLen];
            for (int len = 0; len < optLen; len++) {
                optMsg[len] = buffer.get();
            }
            zMessageOption.setOptBytes(optMsg);
            zMessageOptionList.add(zMessageOption);
        }
        return zMessageOptionList;
    }


    public int getOptCode() {
        return OptCode;
    }

    public void setOptCode(int optCode) {
        OptCode = optCode;
    }

    public int getOptLen() {
        return OptLen;
    }

    public void setOptLen(int optLen) {
        OptLen = optLen;
    }

    public byte[] getOptBytes() {
        return OptBytes;
    }

    public void setOptBytes(byte[] optBytes) {
        OptBytes = optBytes;
    }

    @Override
    public String toString() {
        return "ACMessageOption{" +
                "OptCode=" + OptCode +
                ", OptLen=" + OptLen +
                ", OptBytes=" + Arrays.toString(OptBytes) +
                '}';
    }
}

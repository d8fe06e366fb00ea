/*
 * Models the fixed 8-byte message header described below and converts it to and from bytes.
 * getZMessageHead parses a header from a ByteBuffer, and getZMessageHeadBytes writes one back in
 * the same field order, so the two round-trip for values within range. Multi-byte fields are
 * big-endian, and every field is read as unsigned.
 */
package com.bradalin.common;

import java.nio.ByteBuffer;

/**
 * 定长消息头格式
 * 0             8             16         24         32
 * -- -- -- -- -- -- -- --  -- -- -- -- -- -- -- --
 * Ver          | MsgID           | MsgCode
 * OptNum       | PayloadLen      | TotalMsgCrc
 *
 * 特别说明：
 * Ver: 协议版本号  1字节
 * MsgID:  消息ID，根据ID值可以判定消息用途。1字节
 * MsgCode: 消息码，1字节
 * OptNum:  0-255    1字节
 * PayloadLen: 0-65535  2字节
 * TotalMsgCrc:  CRC级验值    2字节
 **/

public class ACMessageHead {
    /**
     * The single-byte fields are held in shorts so that 128..255 stay positive, and PayloadLen and
     * TotalMsgCrc use int for their unsigned 16-bit range 0..65535.
     */
    short Version = 0;      //协议版本号
    short MsgId = 0;        //消息ID，根据ID值可以判定消息用途
    short MsgCode;          //消息码
    short OptNum = 0;       //options 选项
    int PayloadLen;         //消息体长度
    int TotalMsgCrc;        //检验码

    public ACMessageHead() {

    }

    public ACMessageHead(short version, short msgId, short msgCode, short optNum, int payloadLen, int totalMsgCrc) {
        Version = version;
        MsgId = msgId;
        MsgCode = msgCode;
        OptNum = optNum;
        PayloadLen = payloadLen;
        TotalMsgCrc = totalMsgCrc;
    }

    /**
     * Consumes exactly 8 bytes from the buffer's current position and leaves the position just
     * past the header. With fewer than 8 bytes remaining, ByteBuffer.get throws
     * BufferUnderflowException. Masking with 0xff keeps each byte unsigned, so 0xFF reads as 255
     * rather than -1.
     */
    public static ACMessageHead getZMessageHead(ByteBuffer buffer) {
        short version = (short) (buffer.get() & 0xff);
        short msgId = (short) (buffer.get() & 0xff);
        short msgCode = (short) (buffer.get() & 0xff);
        short optNum = (short) (buffer.get() & 0xff);
        // High byte first: the bytes 0x01 0x2C give (1 << 8) | 44 = 300.
        int payloadLen = (((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff));
        int totalMsgCrc = (((buffer.get() & 0xff) << 8) | (buffer.get() & 0xff));
        return new ACMessageHead(version, msgId, msgCode, optNum, payloadLen, totalMsgCrc);
    }

    /**
     * Only the low 8 bits of each short field and the low 16 bits of each int field are kept. For
     * example, a PayloadLen of 70000 (0x11170) is written as 0x11 0x70 and reads back as 4464.
     */
    public static byte[] getZMessageHeadBytes(ACMessageHead zMessageHead) {
        byte[] head = new byte[8];
        head[0] = (byte) (zMessageHead.getVersion() & 0xFF);
        head[1] = (byte) (zMessageHead.getMsgId() & 0xFF);
        head[2] = (byte) (zMessageHead.getMsgCode() & 0xFF);
        head[3] = (byte) (zMessageHead.getOptNum() & 0xFF);

        int payloadLen = zMessageHead.getPayloadLen();
        head[4] = (byte) ((payloadLen & 0xFF00) >> 8);
        head[5] = (byte) (payloadLen & 0xFF);

        int totalMsgCrc = zMessageHead.getTotalMsgCrc();
        head[6] = (byte) ((totalMsgCrc & 0xFF00) >> 8);
        head[7] = (byte) (totalMsgCrc & 0xFF);
        return head;
    }


    public short getVersion() {
        return Version;
    }

    public void setVersion(short version) {
        Version = version;
    }

    public short getMsgId() {
        return MsgId;
    }

    public void setMsgId(short msgId) {
        MsgId = msgId;
    }

    public short getMsgCode() {
        return MsgCode;
    }

    public void setMsgCode(short msgCode) {
        MsgCode = msgCode;
    }

    public short getOptNum() {
        return OptNum;
    }

    public void setOptNum(short optNum) {
        OptNum = optNum;
    }

    public int getPayloadLen() {
        return PayloadLen;
    }

    public void setPayloadLen(int payloadLen) {
        PayloadLen = payloadLen;
    }

    public int getTotalMsgCrc() {
        return TotalMsgCrc;
    }

    public void setTotalMsgCrc(int totalMsgCrc) {
        TotalMsgCrc = totalMsgCrc;
    }

    @Override
    public String toString() {
        return "ACMessageHead{" +
                "Version=" + Version +
                ", MsgId=" + MsgId +
                ", MsgCode=" + MsgCode +
                ", OptNum=" + OptNum +
                ", PayloadLen=" + PayloadLen +
                ", TotalMsgCrc=" + TotalMsgCrc +
                '}';
    }
}

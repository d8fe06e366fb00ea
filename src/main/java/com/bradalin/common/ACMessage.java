/*
 * Turns the device service's raw frames into head, options and payload, and back again.
 * getZMessage reads the head, then as many options as the head's OptNum says, then exactly
 * PayloadLen payload bytes, all from one ByteBuffer in that order. getBytes writes the three parts
 * back in the same order. The head's counts are not recomputed when writing, so the caller must
 * keep OptNum and PayloadLen in step with the options and payload.
 */
package com.bradalin.common;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame as the device service carries it: the 8-byte head, OptNum options, then PayloadLen
 * bytes of payload.
 */
public class ACMessage {
    private ACMessageHead messageHead;
    /**
     * Starts as an empty list, so that a message built by hand and given no options still writes
     * no option bytes.
     */
    private List<ACMessageOption> messageOptionList = new ArrayList<>();
    private byte[] payload;

    /**
     * Returns null when the bytes do not hold a whole frame. Bytes after the payload are ignored.
     */
    public static ACMessage getZMessage(byte[] bytes) {
        // A null array counts as not holding a whole frame.
        if (bytes == null) {
            return null;
        }
        try {
            // ByteBuffer reads big-endian by default, which matches the head bytes checked in
            // CodecTest.
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            ACMessage message = new ACMessage();
            message.messageHead = ACMessageHead.getZMessageHead(buffer);
            // The option count read from the head decides how many options are consumed before the
            // payload.
            message.messageOptionList = ACMessageOption.getZMessageOption(
                    message.messageHead.getOptNum(), buffer);
            // A frame cut short anywhere, whether in the head, an option or the payload, makes one
            // of these reads throw BufferUnderflowException. That exception turns into null below,
            // as CodecTest checks for lengths 0, 7, 10 and one byte short.
            message.payload = new byte[message.messageHead.getPayloadLen()];
            buffer.get(message.payload);
            return message;
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    /**
     * Head, options and payload as they stand; a null payload writes nothing.
     */
    public byte[] getBytes() {
        // messageHead is written exactly as set. If PayloadLen disagrees with the payload array,
        // the frame cannot be read back correctly.
        byte[] head = ACMessageHead.getZMessageHeadBytes(messageHead);
        byte[] options = ACMessageOption.getZMessageOptionBytes(messageOptionList);
        int payloadLength = payload == null ? 0 : payload.length;
        // Sized exactly, so array() returns the whole backing array with nothing to trim.
        ByteBuffer buffer = ByteBuffer.allocate(head.length + options.length + payloadLength);
        buffer.put(head).put(options);
        if (payload != null) {
            buffer.put(payload);
        }
        return buffer.array();
    }

    public ACMessageHead getMessageHead() {
        return messageHead;
    }

    public void setMessageHead(ACMessageHead messageHead) {
        this.messageHead = messageHead;
    }

    public List<ACMessageOption> getMessageOptionList() {
        return messageOptionList;
    }

    public void setMessageOptionList(List<ACMessageOption> messageOptionList) {
        this.messageOptionList = messageOptionList;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // Prints the payload's length rather than its bytes.
        return "ACMessage{" + messageHead + ", options=" + messageOptionList
                + ", payloadLength=" + (payload == null ? 0 : payload.length) + '}';
    }
}

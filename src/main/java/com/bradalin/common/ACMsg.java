/*
 * A JSON object that also carries a message name, a context and a binary payload, held either as a
 * byte array or as an input stream. The error accessors read keys from the JSON body, while isErr
 * looks only at the name.
 */
package com.bradalin.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ACMsg extends JSONObject {
    /* Message attribute payload format */
    public static final String OBJECT_PAYLOAD = "application/x-zc-object";
    public static final String JSON_PAYLOAD = "text/json";
    public static final String STREAM_PAYLOAD = "application/octet-stream";

    public static final String MSG_NAME_HEADER = "x-zc-msg-name";
    public static final String ACK_MSG = "x-zc-ack";
    public static final String ERR_MSG = "x-zc-err";

    private String name;
    private ACContext context;

    private String payloadFormat;
    private byte[] payload;
    private int payloadSize;
    private InputStream streamPayload;

    public ACMsg() {
        super();
    }

    public ACMsg(String payload) throws JSONException {
        super(payload);
    }

    public ACMsg(Map map) throws JSONException {
        super(map);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    /**
     * The size is taken from the array length, so a null payload throws NullPointerException here.
     */
    public void setPayload(byte[] payload, String format) {
        this.payloadFormat = format;
        this.payload = payload;
        payloadSize = payload.length;
    }

    /**
     * A byte payload wins over a stream, because setStreamPayload never clears the array; each
     * call wraps the array in a new ByteArrayInputStream. The stored stream is returned only when
     * there is no byte payload, and it may be null.
     */
    public InputStream getStreamPayload() {
        if (this.payload == null) {
            return streamPayload;
        } else {
            return new ByteArrayInputStream(this.payload);
        }
    }

    public void closeStreamPayload() throws IOException {
        streamPayload.close();
    }

    /**
     * A size of 0 is accepted; only negative sizes are rejected.
     */
    public void setStreamPayload(final InputStream payload, int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size must be larger than 0");
        }
        this.payloadFormat = STREAM_PAYLOAD;
        this.streamPayload = payload;
        this.payloadSize = size;
    }

    /**
     * Any name other than the ack name, compared after lowercasing, counts as an error. A null
     * name throws NullPointerException.
     */
    public boolean isErr() {
        return !name.toLowerCase().equals(ACK_MSG);
    }

    /**
     * optInt yields 0 when errorCode is missing or not numeric; the optString getters below yield
     * an empty string for a missing key.
     */
    public Integer getErrCode() {
        return this.optInt("errorCode");
    }

    public String getErrMsg() {
        return this.optString("error");
    }

    public String getErrDesc() {
        return this.optString("description");
    }

    public ACContext getContext() {
        return context;
    }

    public void setContext(ACContext context) {
        this.context = context;
    }
}

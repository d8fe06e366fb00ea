/*
 * Holds the channel and batch strings passed to the constructor; it offers getters but no setters,
 * and toString prints both values quoted.
 */
package com.bradalin.common;

public class ACOTACheckInfo {
    protected String channel;
    protected String batch;

    public ACOTACheckInfo(String channel, String batch) {
        this.channel = channel;
        this.batch = batch;
    }

    public String getChannel() {
        return channel;
    }

    public String getBatch() {
        return batch;
    }

    @Override
    public String toString() {
        return "ACOTACheckInfo{" +
                "channel='" + channel + '\'' +
                ", batch='" + batch + '\'' +
                '}';
    }
}

/*
 * Value holder for one file entry: a name, an integer type, an integer checksum and a download
 * URL, all set at construction and exposed only through getters and toString.
 */
package com.bradalin.common;

public class ACOTAFileInfo {
    protected String name;
    protected int type;
    /**
     * Stored as given; nothing in this class computes or checks the checksum.
     */
    protected int checksum;
    protected String downloadUrl;

    public ACOTAFileInfo(String name, int type, int checksum, String downloadUrl) {
        this.name = name;
        this.type = type;
        this.checksum = checksum;
        this.downloadUrl = downloadUrl;
    }

    public int getType() {
        return type;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getName() {
        return name;
    }

    public int getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return "ACOTAFileInfo{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", checksum=" + checksum +
                ", downloadUrl='" + downloadUrl + '\'' +
                '}';
    }
}

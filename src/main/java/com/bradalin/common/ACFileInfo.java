package com.bradalin.common;

import java.io.File;

/**
 * An object in the blob store: its bucket and name, and the bytes or the file to upload.
 */
public class ACFileInfo {
    private String bucket;
    private String filename;
    private byte[] data;
    private File file;

    public ACFileInfo(String bucket, String filename) {
        this.bucket = bucket;
        this.filename = filename;
    }

    public String getBucket() {
        return bucket;
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}

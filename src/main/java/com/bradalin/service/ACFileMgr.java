package com.bradalin.service;

import com.bradalin.clientservice.PayloadCallback;
import com.bradalin.clientservice.ProgressCallback;
import com.bradalin.clientservice.VoidCallback;
import com.bradalin.common.ACFileInfo;

import java.io.File;

/**
 * Manages file download and upload.
 */
public interface ACFileMgr {

    /**
     * Get the download url of the file.
     */
    void getDownloadUrl(ACFileInfo acFile, long expirationInSecond, PayloadCallback<String> callback);

    /**
     * Download the object specified by the urlKey.
     */

    void downloadFile(String urlKey, int crc, ProgressCallback progressCallback, PayloadCallback<byte[]> callback);

    /**
     * Download the object specified by the urlKey.
     *
     * @param downloadFile file
     */
    void downloadFile(File downloadFile, String urlKey, int crc, ProgressCallback progressCallback, VoidCallback callback);

    /**
     * To cancel the download task, call this method.
     */
    void cancelDownload(String urlKey);

    /**
     * Upload the file described by acFile.
     */
    void uploadFile(final ACFileInfo acFile, ProgressCallback uploadProgressCallback, VoidCallback callback);

    /**
     * Cancel the upload task.
     */
    void cancelUpload(final ACFileInfo acFile);
}

/*
 * Moves files between the app and the blob store service. Downloads fetch a URL with the shared
 * AsyncHttpClient into memory or into a File. When a positive CRC is given, they compare it with
 * the CRC16 of what arrived. Each download is tagged with its URL so cancelDownload can stop it.
 * Uploads first send an "uploadFileInfo" request, and the reply's storeType and token pick either
 * the qiniu path through UploadManager or the aws path, an HTTP PUT to the returned URL. Uploads
 * are keyed by "bucket/filename", which tags aws requests and indexes the cancel flags that the
 * qiniu cancellation signal reads.
 */
package com.bradalin.clientservice;

import android.os.Handler;

import com.bradalin.common.ACConfig;
import com.bradalin.common.ACContext;
import com.bradalin.common.ACException;
import com.bradalin.common.ACFileInfo;
import com.bradalin.common.ACMsg;
import com.bradalin.service.ACFileMgr;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.Crc16Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ACFileManager extends ACBaseManager implements ACFileMgr {

    /**
     * Created by the first qiniu upload and reused after that.
     */
    UploadManager uploadManager;
    /**
     * Created by whichever download or aws upload comes first, then shared by all of them. While
     * it is null, the cancel methods have nothing to cancel.
     */
    AsyncHttpClient client;

    /**
     * Cancel flag per upload key. It is a ConcurrentHashMap because the qiniu cancellation signal
     * reads it while cancelUpload may write it.
     */
    Map<String, Boolean> uploadCancelledMap = new ConcurrentHashMap<String, Boolean>();
    //记录每个下载url的CRC校验是否通过
    Map<String, Boolean> isCrcSuccess = new HashMap<String, Boolean>();

    /**
     * Bound to the looper of the thread that builds the manager. Qiniu progress and completion
     * callbacks are posted through it so they run on that thread.
     */
    Handler handler = new Handler();

    public ACFileManager() {
        // Passes the blob store service name, version and router address to ACBaseManager.
        super(ACConfig.getInstance(AC.context).getBlobStoreServiceName(), ACConfig.getInstance(AC.context).getBlobStoreServcieVersion(), ACConfig.getInstance(AC.context).getHttpRouterAddr());
    }

    @Override
    public void getDownloadUrl(ACFileInfo fileInfo, long expire, final PayloadCallback<String> callback) {
        ACMsg req = new ACMsg();
        req.setContext(new ACContext());
        req.setName("getDownloadUrl");
        try {
            req.put("bucket", fileInfo.getBucket());
            req.put("name", fileInfo.getFilename());
            // expire is sent as expireTime. The reply's downloadUrl, or an empty string if it is
            // absent, goes to callback.
            req.put("expireTime", expire);
        } catch (JSONException e) {
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                String downloadUrl = resp.optString("downloadUrl");
                callback.success(downloadUrl);
            }
        });
    }


    /**
     * 通过url下载文件,返回byte[]
     *
     * @param url                文件url地址
     * @param crc                期望的CRC校验值,大于0时进行校验
     * @param progressCallback   进度回调(option)
     * @param callback           结果回调
     *                           <pre>
     *                                       {@code
     *                                       client.downloadFile(url, crc, new ProgressCallback() {
     *                                           @Override
     *                                           public void progress(Double num) {
     *                                               Log.i("progress => ", num + "%");
     *                                           }
     *                                       }, new PayloadCallback<byte[]>() {
     *                                           @Override
     *                                           public void success(byte[] bytes) {
     *                                               showDatas(byteToString(bytes));
     *                                           }
     *                                           @Override
     *                                           public void error(ACException e) {
     *                                               Toast.makeText(DownloadFileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
     *                                           }
     *                                       });
     *                                       }
     *                                       </pre>
     */
    @Override
    public void downloadFile(final String url, final int crc, final ProgressCallback progressCallback, final PayloadCallback<byte[]> callback) {
        if (client == null) client = new AsyncHttpClient();
        // Reset before the request so a false left by an earlier download of the same URL does not
        // silence this one.
        isCrcSuccess.put(url, true);
        client.get(AC.context, url, new AsyncHttpResponseHandler() {

            @Override
            public Object getTag() {
                // The URL is the tag that cancelDownload passes to cancelRequestsByTAG.
                return url;
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The CRC is masked to 16 bits, 0 to 65535, and a null body is checked with length
                // 0. Success is reported only if onCrcMessage left the URL's flag true.
                onCrcMessage(Crc16Util.GetCrc16(0, bytes, bytes == null ? 0 : bytes.length) & 0xFFFF);
                if (isCrcSuccess.get(url)) callback.success(bytes);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    // Percent with two decimals: 512 of 2048 bytes gives "25.00" and then 25.0.
                    // Locale.US keeps the dot as the decimal mark so Double.valueOf can parse the
                    // text.
                    progressCallback.progress(Double.valueOf(df.format(bytesWritten * 100.0f / totalSize)));
                }
            }

            // Called by onSuccess with the CRC16 of what arrived. A crc of 0 or below turns the
            // check off. A mismatch reports error at once and marks the URL so onSuccess stays
            // silent.
            public void onCrcMessage(int value) {
                if (crc > 0) {
                    if (crc != value) {
                        callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                        isCrcSuccess.put(url, false);
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Reports the HTTP status code together with the cause.
                callback.error(new ACException(i, throwable));
            }

        });
    }

    /**
     * 通过url下载文件,保存到File
     *
     * @param file               保存下载文件的文件对象
     * @param url                文件url地址
     * @param crc                期望的CRC校验值,大于0时进行校验
     * @param progressCallback   进度回调(option)
     * @param callback           结果回调
     */
    @Override
    public void downloadFile(final File file, final String url, final int crc, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) client = new AsyncHttpClient();
        isCrcSuccess.put(url, true);
        // Same flow as the in-memory download, except the body is written into file and the CRC is
        // taken over the file's contents.
        client.get(AC.context, url, new RangeFileAsyncHttpResponseHandler(file) {
            @Override
            public Object getTag() {
                return url;
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                callback.error(new ACException(i, throwable));
            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                // The whole file is checked; one that cannot be read back counts as a mismatch.
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] data = ACUtils.inToBytes(in);
                    onCrcMessage(Crc16Util.GetCrc16(0, data, data.length) & 0xFFFF);
                } catch (IOException e) {
                    // With crc 0 or below, even an unreadable file still ends in success.
                    onCrcMessage(-1);
                }
                if (isCrcSuccess.get(url)) callback.success();
            }

            public void onCrcMessage(int value) {
                if (crc > 0) {
                    if (crc != value) {
                        callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                        // Writes false into the shared isCrcSuccess entry, which onSuccess reads
                        // right after this returns.
                        isCrcSuccess.put(url, false);
                    }
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    progressCallback.progress(Double.valueOf(df.format(bytesWritten * 100.0f / totalSize)));
                }
            }
        });
    }

    /**
     * 取消下载
     *
     * @param url
     */
    @Override
    public void cancelDownload(String url) {
        // The client exists only once a download or an aws upload has started. The true argument
        // lets a request that is already running be interrupted.
        if (client != null) {
            client.cancelRequestsByTAG(url, true);
        }
    }

    @Override
    public void uploadFile(final ACFileInfo file, final ProgressCallback progressCallback, final VoidCallback callback) {
        // At least one of data or file must be set. Data wins when both are, since both upload
        // paths check it first.
        if (file.getData() == null && file.getFile() == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "no input data"));
            return;
        }
        String key = getUploadKey(file);
        // Clears a cancel flag left from an earlier upload with the same bucket and filename, so
        // the new upload is not cancelled at once. A key that was never cancelled stays absent.
        if (uploadCancelledMap.containsKey(key)) {
            uploadCancelledMap.put(key, false);
        }
        ACMsg req = new ACMsg();
        req.setContext(new ACContext());
        req.setName("uploadFileInfo");
        try {
            req.put("bucket", file.getBucket());
            req.put("name", file.getFilename());
            // Every uploaded file is given public read, but not public write.
            JSONObject aclObject = new JSONObject();
            try {
                aclObject.put("isPublicReadAllow", true);
                aclObject.put("isPublicWriteAllow", false);
            } catch (JSONException e) {
            }
            req.put("acl", aclObject);
        } catch (JSONException e) {
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // storeType picks the upload path. uptoken is passed to qiniu as the upload token
                // and to aws as the target URL.
                String objectStore = resp.optString("storeType");
                String token = resp.optString("uptoken");
                if (objectStore.equals("qiniu")) {
                    uploadFileToQiniu(token, file, progressCallback, callback);
                } else if (objectStore.equals("aws")) {
                    uploadFileToAws(token, file, progressCallback, callback);
                }
            }
        });
    }

    /**
     * Sends data or file to qiniu under the "bucket/filename" key using token. Progress and
     * completion are posted through handler.
     */
    public void uploadFileToQiniu(final String token, final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        // Created once and reused.
        uploadManager = uploadManager != null ? uploadManager : new UploadManager();

        UploadOptions uploadOptions = new UploadOptions(null, null, true,
                new UpProgressHandler() {
                    // percent runs from 0 to 1 and is shown as a two-decimal percentage, e.g.
                    // 0.4567 becomes 45.67.
                    public void progress(String key, final double percent) {
                        if (progressCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                                    progressCallback.progress(Double.valueOf(df.format(percent * 100.0)));
                                }
                            });
                        }
                    }
                }, new UpCancellationSignal() {
            public boolean isCancelled() {
                // Looks the flag up on every call, so cancelUpload takes effect while the upload
                // runs. The containsKey check keeps an absent key from unboxing null.
                String fileKey = getUploadKey(fileInfo);
                return uploadCancelledMap.containsKey(fileKey) && uploadCancelledMap.get(fileKey);
            }
        });

        UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String s, final ResponseInfo responseInfo, JSONObject jsonObject) {
                if (responseInfo.isOK()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // responseInfo.error carries the SDK's message into the ACException.
                            callback.error(new ACException(ACException.INTERNAL_ERROR, responseInfo.error));
                        }
                    });
                }
            }
        };
        if (fileInfo.getData() != null) {
            uploadManager.put(fileInfo.getData(), getUploadKey(fileInfo), token, upCompletionHandler, uploadOptions);
        } else if (fileInfo.getFile() != null) {
            uploadManager.put(fileInfo.getFile(), getUploadKey(fileInfo), token, upCompletionHandler, uploadOptions);
        }
    }

    /**
     * url is the uptoken from the info reply. A byte array goes as a stream part named data, and a
     * File goes as a part named file.
     */
    public void uploadFileToAws(final String url, final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        if (fileInfo.getData() != null) {
            params.put("data", new ByteArrayInputStream(fileInfo.getData()));
        } else if (fileInfo.getFile() != null) {
            try {
                params.put("file", fileInfo.getFile());
            } catch (FileNotFoundException e) {
                callback.error(new ACException(ACException.INTERNAL_ERROR, e));
                return;
            }
        }
        client.put(AC.context, url, params, new AsyncHttpResponseHandler() {
            @Override
            public Object getTag() {
                // Tagged with the upload key so cancelUpload can cancel it through
                // cancelRequestsByTAG.
                return getUploadKey(fileInfo);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    progressCallback.progress(Double.valueOf(df.format(bytesWritten * 100.0f / totalSize)));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.success();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.error(new ACException(statusCode, error));
            }
        });
    }

    /**
     * 中止文件上传
     */
    @Override
    public void cancelUpload(ACFileInfo fileInfo) {
        // The flag stops a qiniu upload, also one whose info request is still pending, and the
        // client cancels an aws upload.
        uploadCancelledMap.put(getUploadKey(fileInfo), true);
        if (client != null) {
            client.cancelRequestsByTAG(getUploadKey(fileInfo), true);
        }
    }

    private String getUploadKey(ACFileInfo fileInfo) {
        // Joins bucket and filename: bucket photos and file a.jpg give "photos/a.jpg". Uploads
        // with the same pair share one cancel flag and one tag.
        return fileInfo.getBucket() + "/" + fileInfo.getFilename();
    }

}

/*
 * Sends one ACMsg request as an HTTP POST on an AsyncTask background thread, then hands the parsed
 * reply to the listener or the failure to the callback. doInBackground calls postData. postData
 * may first activate the device and sign the request, then builds the URL and body, sets X-Zc
 * headers from the request context, posts, and passes a 200 response to parseClientResp. On
 * failure postData stores an ACException in the error field and returns null, and onPostExecute
 * reads that field on the main thread.
 */
package com.bradalin.clientservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfig;
import com.bradalin.common.ACException;
import com.bradalin.common.ACMsg;
import com.bradalin.utils.ACHelper;
import com.bradalin.utils.ACSignature;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance is a single AsyncTask, so it can be executed only once; build a new client for
 * each request.
 */
public class ACServiceClient extends AsyncTask<Void, Void, ACMsg> {
    private static final String TAG = "ACServiceClient";
    private String serviceName;
    private int serviceVersion;
    private String routerAddr;
    private ACMsg req;
    /**
     * Written by postData just before it returns null, and read by onPostExecute; it stays null
     * after a successful post.
     */
    private ACException error = null;
    /**
     * callback receives errors and onFinish, while listener receives only replies that are not
     * flagged as errors.
     */
    private BaseCallback callback;
    private ACMsgListener listener;

    public ACServiceClient(String serviceName,
                           int serviceVersion,
                           String routerAddr,
                           ACMsg req,
                           BaseCallback callback,
                           ACMsgListener listener) {
        this.req = req;
        this.listener = listener;
        this.callback = callback;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.routerAddr = routerAddr;
    }

    private String getFullUrl(String service, int version, String addr) {
        return addr + "/" + service + "/v" + version + "/"
            + req.getName();
    }

    @Override
    protected ACMsg doInBackground(Void... params) {
        return postData();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ACMsg result) {
        if (result != null) {
            if (result.isErr()) {
                callback.error(new ACException(result.getErrCode(),
                    result.getErrMsg(), result.getErrDesc()));
            } else {
                listener.finish(result);
            }
        } else if (error != null) {
            callback.error(error);
        }
        // Reached on every path through this method, including when result and error are both
        // null.
        callback.onFinish();
    }

    /**
     * Runs the whole request synchronously and never throws; each failure sets error and returns
     * null. When it is called directly, no callback or listener is invoked.
     */
    public ACMsg postData() {
        // Every request except activateDevice first checks activation. If activation is needed, it
        // runs here and the context gets a fresh timestamp, nonce and signature, which go out
        // below as X-Zc-Timestamp, X-Zc-Nonce and X-Zc-Dev-Signature. req.getContext() must be
        // non-null on this path.
        if (!req.getName().equals("activateDevice") && !AC.deviceMgr().isActivate()) {
            try {
                AC.deviceMgr().activateDevice();
                ACSignature signature = new ACHelper().genSignature();

                req.getContext().setTimestamp(String.valueOf(signature.getTimestamp()));
                req.getContext().setNonce(signature.getNonce());
                req.getContext().setSignature(signature.getSignature());
            } catch (ACException e) {
                error = e;
                return null;
            }
        }

        String urlStr = getFullUrl(serviceName, serviceVersion, routerAddr);
        String payloadFormat = req.getPayloadFormat();
        LogUtil.d(TAG, payloadFormat);
        int length = req.getPayloadSize();
        byte[] payload = req.getPayload();
        // A request with no format is serialized with toString into an application/x-zc-object
        // body and stored back on req. The X-Zc-Content-Length value then becomes that body's byte
        // count.
        if (payloadFormat == null) {
            payload = req.toString().getBytes();
            payloadFormat = "application/x-zc-object";
            length = payload.length;
            req.setPayload(payload, payloadFormat);
        }

        // Formats are compared as exact strings, so a value with parameters such as "text/json;
        // charset=utf-8" fails with WRONG_PAYLOAD_FORMAT.
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream")
                && !payloadFormat.equals("application/x-zc-object")
                && !payloadFormat.equals("text/json"))) {
            error = new ACException(ACException.WRONG_PAYLOAD_FORMAT,
                "wrong request payload format");
            return null;
        }

        // When an octet-stream request has only a stream, the stream is read fully into memory and
        // closed whether the read succeeds or not. Only this format sends the message fields as
        // query parameters.
        if (payloadFormat.equals("application/octet-stream")) {
            if (payload == null) {
                InputStream streamPayload = req.getStreamPayload();
                if (streamPayload != null) {
                    try {
                        payload = ACUtils.inToBytes(streamPayload);
                        req.closeStreamPayload();
                    } catch (Exception e) {
                        try {
                            req.closeStreamPayload();
                        } catch (IOException ignored) {
                        }
                        error = new ACException(ACException.INTERNAL_ERROR, e.toString());
                        return null;
                    }
                }
            }
            // Example: fields a=1 and b="x y" append "?a=1&b=x+y". "?" is added once, and "&" goes
            // only between pairs. Values are URL-encoded, and keys are never encoded.
            Iterator<String> iterator = req.keys();
            while (iterator.hasNext()) {
                if (!urlStr.contains("?")) {
                    urlStr += "?";
                }
                String key = iterator.next();
                String value = req.opt(key).toString();
                try {
                    value = URLEncoder.encode(value, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
                if (iterator.hasNext()) {
                    urlStr += key + "=" + value + "&";
                } else {
                    urlStr += key + "=" + value;
                }
            }
        }

        LogUtil.d(TAG, urlStr);
        if (payload != null) {
            LogUtil.d(TAG, new String(payload));
        }

        // Declared outside the try so that finally can disconnect it; setting it to null skips the
        // disconnect.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection takes milliseconds, so ACConfig values are seconds; a value of 30
            // gives 30000 ms.
            connection.setConnectTimeout(ACConfig.CONNECT_TIMEOUT * 1000);
            connection.setReadTimeout(ACConfig.READ_TIMEOUT * 1000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", payloadFormat);
            connection.setRequestProperty("X-Zc-Content-Length", String.valueOf(length));


            // Each context value becomes a header only when non-null, and numeric ids go through
            // String.valueOf. The log labels say X-Zc-Device-Id and X-Zc-Device-Signature, while
            // the headers sent are X-Zc-Dev-Id and X-Zc-Dev-Signature.
            if (req.getContext() != null) {
                if (req.getContext().getMajorDomain() != null) {
                    connection.setRequestProperty("X-Zc-Major-Domain", req.getContext().getMajorDomain());
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain:" + req.getContext().getMajorDomain());
                }

                if (req.getContext().getMajorDomainId() != null) {
                    connection.setRequestProperty("X-Zc-Major-Domain-Id", String.valueOf(req.getContext().getMajorDomainId()));
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain-Id:" + req.getContext().getMajorDomainId());
                }

                if (req.getContext().getSubDomain() != null) {
                    connection.setRequestProperty("X-Zc-Sub-Domain", req.getContext().getSubDomain());
                    LogUtil.d("ACHeader", "X-Zc-Sub-Domain:" + req.getContext().getSubDomain());
                }

                if (req.getContext().getAccessMode() != null) {
                    connection.setRequestProperty("X-Zc-Access-Mode", req.getContext().getAccessMode());
                    LogUtil.d("ACHeader", "X-Zc-Access-Mode:" + req.getContext().getAccessMode());
                }

                if (req.getContext().getTraceId() != null) {
                    connection.setRequestProperty("X-Zc-Trace-Id", req.getContext().getTraceId());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Id:" + req.getContext().getTraceId());
                }

                if (req.getContext().getTraceStartTime() != null) {
                    connection.setRequestProperty("X-Zc-Trace-Start-Time", req.getContext().getTraceStartTime());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Start-Time:" + req.getContext().getTraceStartTime());
                }

                if (req.getContext().getTimestamp() != null) {
                    connection.setRequestProperty("X-Zc-Timestamp", req.getContext().getTimestamp());
                    LogUtil.d("ACHeader", "X-Zc-Timestamp:" + req.getContext().getTimestamp());
                }

                if (req.getContext().getTimeout() != null) {
                    connection.setRequestProperty("X-Zc-Timeout", req.getContext().getTimeout());
                    LogUtil.d("ACHeader", "X-Zc-Timeout:" + req.getContext().getTimeout());
                }

                if (req.getContext().getNonce() != null) {
                    connection.setRequestProperty("X-Zc-Nonce", req.getContext().getNonce());
                    LogUtil.d("ACHeader", "X-Zc-Nonce:" + req.getContext().getNonce());
                }
                if (req.getContext().getDeveloperId() != null) {
                    connection.setRequestProperty("X-Zc-Developer-Id", String.valueOf(req.getContext().getDeveloperId()));
                    LogUtil.d("ACHeader", "X-Zc-Developer-Id:" + req.getContext().getDeveloperId());
                }
                if (req.getContext().getPhysicalDeviceId() != null) {
                    connection.setRequestProperty("X-Zc-Dev-Id", req.getContext().getPhysicalDeviceId());
                    LogUtil.d("ACHeader", "X-Zc-Device-Id:" + req.getContext().getPhysicalDeviceId());
                }
                if (req.getContext().getSignature() != null) {
                    connection.setRequestProperty("X-Zc-Dev-Signature", req.getContext().getSignature());
                    LogUtil.d("ACHeader", "X-Zc-Device-Signature:" + req.getContext().getSignature());
                }
                if (req.getContext().getMethodVersion() != null) {
                    connection.setRequestProperty("X-Zc-Version", String.valueOf(req.getContext().getMethodVersion()));
                    LogUtil.d("ACHeader", "X-Zc-Version:" + req.getContext().getMethodVersion());
                }
            }

            // setDoOutput has to be set before connect. A null or zero-length body posts without
            // opening an output stream.
            if (payload != null && payload.length > 0) {
                connection.setDoOutput(true);
                connection.connect();
                OutputStream os = connection.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
            } else {
                connection.connect();
            }
            // Only status exactly 200 is parsed. Any other status, including other 2xx codes,
            // becomes an ACException whose code is the HTTP status.
            if (connection.getResponseCode() == 200) {
                ACMsg resp = parseClientResp(connection);
                // A big file's stream is read from the open connection, so it is not disconnected.
                if (resp.getPayload() == null) {
                    connection = null;
                }
                return resp;
            } else {
                LogUtil.d(TAG, "errorCode:" + connection.getResponseCode()
                        + "  errorMessage:" + connection.getResponseMessage());
                error = new ACException(connection.getResponseCode(), connection.getResponseMessage());
                return null;
            }
        } catch (ACException e) {
            error = e;
            return null;
        } catch (IOException e) {
            LogUtil.d(TAG, e.toString());
            error = new ACException(ACException.INTERNET_ERROR, e.toString());
            return null;
        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
            error = new ACException(ACException.INTERNAL_ERROR, e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the reply from a 200 response. The X-Zc-Msg-Name header becomes its name, and each
     * X-Zc-Msg-Attr_ header becomes a field named by the rest of the header name, lower-cased:
     * X-Zc-Msg-Attr_Color: red yields color = red. Header names match ignoring case.
     */
    private ACMsg parseClientResp(HttpURLConnection connection) throws Exception {
        String msgName = null;

        Map<String, List<String>> headers = connection.getHeaderFields();
        Map<String, String> headerMap = new HashMap<>();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // HttpURLConnection reports the status line under a null key, which is skipped
                // here.
                if (key != null) {
                    if (key.toLowerCase().equals("x-zc-msg-name")) {
                        msgName = connection.getHeaderField(key);
                    } else if (key.toLowerCase().startsWith("x-zc-msg-attr_")) {
                        headerMap.put(key.toLowerCase().substring("x-zc-msg-attr_".length()),
                                connection.getHeaderField(key));
                    }
                    LogUtil.d(TAG, "header:[name:" + key + "---value:" + connection.getHeaderField(key) + "]");
                }
            }
        }
        LogUtil.d(TAG, "msgName:" + msgName);
        if (msgName == null || msgName.equals("")) {
            throw new Exception("no msg name");
        }

        String payloadFormat = connection.getContentType();
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream")
                && !payloadFormat.equals("application/x-zc-object")
                && !payloadFormat.equals("text/json"))) {
            throw new Exception("invalid payloadFormat");
        }
        LogUtil.d(TAG, "payloadFormat:" + payloadFormat);

        // getContentLength returns -1 when the length is not given, so both zero and unknown
        // lengths yield an empty byte[] payload without reading the body.
        if (connection.getContentLength() <= 0) {
            LogUtil.d(TAG, "content length:0");
            ACMsg resp = new ACMsg(headerMap);
            resp.setName(msgName);
            resp.setPayload(new byte[0], payloadFormat);
            return resp;
        }

        InputStream in = connection.getInputStream();
        if (in == null) {
            throw new Exception("invalid payload");
        }

        // An octet-stream reply over 10 MiB (10 * 1024 * 1024 = 10,485,760 bytes) is not read
        // here; the open stream is attached with its length.
        if (connection.getContentLength() > 10 * 1024 * 1024
                && payloadFormat.equals("application/octet-stream")) {
            // response is a big file
            ACMsg resp = new ACMsg(headerMap);
            resp.setName(msgName);
            resp.setStreamPayload(in, connection.getContentLength());
            return resp;
        }

        // A body that reads as empty despite a positive length is rejected.
        byte[] content = ACUtils.inToBytes(in);
        if (content == null || content.length == 0) {
            throw new Exception("invalid payload");
        }
        LogUtil.d(TAG, "payload:" + new String(content));
        ACMsg resp;
        // An x-zc-object body is parsed from its text into fields, and header attributes are then
        // put on top. Other formats keep only the header attributes as fields. Every format keeps
        // the raw bytes as payload.
        if (payloadFormat.equals("application/x-zc-object")) {
            LogUtil.d(TAG, "start-unmarshal");

            resp = new ACMsg(new String(content));
            for (String key : headerMap.keySet()) {
                resp.put(key, headerMap.get(key));
            }
        } else {
            resp = new ACMsg(headerMap);
        }
        resp.setName(msgName);
        LogUtil.d(TAG, "setPayload");
        resp.setPayload(content, payloadFormat);
        return resp;
    }
}

/*
 * Sends one ACMsg request as a blocking HTTP POST on the calling thread, and returns the parsed
 * reply or throws ACException. postData builds the URL and body, adds X-Zc headers from the
 * request context, posts, and passes a 200 response to parseClientResp, which names the reply from
 * its headers and reads its body. Unlike ACServiceClient it runs no activation or signing step, so
 * any timestamp, nonce or signature must already be in the context. Because it blocks on network
 * I/O, it must not run on Android's main thread.
 */
package com.bradalin.clientservice;

import com.bradalin.common.ACConfig;
import com.bradalin.common.ACException;
import com.bradalin.common.ACMsg;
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

public class ACServiceSyncClient {
    /**
     * Same tag as ACServiceClient, so logs from both clients appear under one name.
     */
    private static final String TAG = "ACServiceClient";
    private String serviceName;
    private int serviceVersion;
    private String routerAddr;
    private ACMsg req;

    public ACServiceSyncClient(String serviceName,
                               int serviceVersion,
                               String routerAddr,
                               ACMsg req) {
        this.req = req;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.routerAddr = routerAddr;
    }

    private String getFullUrl(String service, int version, String addr) {
        return addr + "/" + service + "/v" + version + "/"
                + req.getName();
    }

    /**
     * Every failure is thrown as ACException. A bad format gives WRONG_PAYLOAD_FORMAT, stream-read
     * and reply-parse errors give INTERNAL_ERROR, I/O errors give INTERNET_ERROR, and a non-200
     * status gives the HTTP code.
     */
    public ACMsg postData() throws ACException {

        String urlStr = getFullUrl(serviceName, serviceVersion, routerAddr);
        String payloadFormat = req.getPayloadFormat();
        LogUtil.d(TAG, payloadFormat);
        int length = req.getPayloadSize();
        byte[] payload = req.getPayload();
        // With no format set, the message is serialized with toString as an
        // application/x-zc-object body. Its byte count replaces the size sent in
        // X-Zc-Content-Length.
        if (payloadFormat == null) {
            payload = req.toString().getBytes();
            payloadFormat = "application/x-zc-object";
            length = payload.length;
            req.setPayload(payload, payloadFormat);
        }

        // Exact string comparison, so a format carrying parameters such as a charset is rejected.
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream")
                && !payloadFormat.equals("application/x-zc-object")
                && !payloadFormat.equals("text/json"))) {
            throw new ACException(ACException.WRONG_PAYLOAD_FORMAT,"wrong request payload format");
        }

        // A stream-only octet-stream body is read fully into memory and closed even when the read
        // fails. Only this format adds the fields to the URL.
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
                        throw new ACException(ACException.INTERNAL_ERROR, e.toString());
                    }
                }
            }
            // "?" is added once and "&" goes only between pairs. Values are URL-encoded, as in
            // "x y" to "x+y", and keys are sent as they are.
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
        // The message is logged through toString only when it has at least one field.
        Iterator<String> iterator = req.keys();
        if (iterator.hasNext()){
            LogUtil.d(TAG, req.toString());
        }

        // Kept outside the try for the finally block; a null connection is not disconnected.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            connection = (HttpURLConnection)url.openConnection();
            // Timeouts are multiplied by 1000 because HttpURLConnection takes milliseconds; 30
            // seconds becomes 30000.
            connection.setConnectTimeout(ACConfig.CONNECT_TIMEOUT * 1000);
            connection.setReadTimeout(ACConfig.READ_TIMEOUT * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", payloadFormat);
            connection.setRequestProperty("X-Zc-Content-Length", String.valueOf(length));

            // Each context value is sent only when non-null. Numeric ids are converted with
            // String.valueOf.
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

            // doOutput is already true from above. An empty or null body is posted without writing
            // to the output stream.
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
            // Only status 200 is parsed; any other code, 2xx included, is thrown with the HTTP
            // status as its error code.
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

                throw new ACException(connection.getResponseCode(), connection.getResponseMessage());
            }
        } catch (ACException e) {
            throw e;
        } catch (IOException e) {
            throw new ACException(ACException.INTERNET_ERROR, e.toString());
        } catch (Exception e) {
            throw new ACException(ACException.INTERNAL_ERROR, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The reply name comes from X-Zc-Msg-Name. Each X-Zc-Msg-Attr_ header becomes a lower-cased
     * field: X-Zc-Msg-Attr_Size: 3 gives size = 3. A missing name or unsupported content type
     * throws.
     */
    private ACMsg parseClientResp(HttpURLConnection connection) throws Exception {
        String msgName = null;

        Map<String, List<String>> headers = connection.getHeaderFields();
        Map<String, String> headerMap = new HashMap<>();
        if (headers != null) {
            for (String key : headers.keySet()) {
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
                && !payloadFormat.equals("application/x-zc-object") && !payloadFormat.equals("text/json"))) {
            throw new Exception("invalid payloadFormat");
        }
        LogUtil.d(TAG, "payloadFormat:" + payloadFormat);

        // A length of -1 (unknown) or 0 gives an empty byte[] payload without reading the body.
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

        // An octet-stream reply larger than 10,485,760 bytes keeps its live stream instead of
        // being buffered.
        if (connection.getContentLength() > 10 * 1024 * 1024
                && payloadFormat.equals("application/octet-stream")) {
            // response is a big file
            ACMsg resp = new ACMsg(headerMap);
            resp.setName(msgName);
            resp.setStreamPayload(in, connection.getContentLength());
            return resp;
        }

        byte[] content = ACUtils.inToBytes(in);
        if (content == null || content.length == 0) {
            throw new Exception("invalid payload");
        }
        LogUtil.d(TAG, "payload:" + new String(content));
        ACMsg resp;
        // An x-zc-object body supplies the fields, and header attributes are put on top. Other
        // formats get only the header attributes as fields, and all formats keep the raw bytes.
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

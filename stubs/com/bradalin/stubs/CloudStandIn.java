/*
 * Runs an HTTP server on the loopback address at a free port, with a cached thread pool. Each
 * request goes through handle. Paths under /files/ and the root path go to transfer, which handles
 * object GET, PUT and form POST. Other paths of the form /service/vN/method are recorded and
 * dispatched by serve, either to built-in handlers that read and update the shared maps of
 * devices, bindings, releases, objects and upload tokens, or to a registered Service whose name
 * does not start with zc-. An exception while reading or serving a request is answered with an
 * X-Zc-Err reply of status 200. shared() creates one instance lazily.
 */
package com.bradalin.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's HTTP services behind the router address, which are not to be had here:
 * a small HTTP server on 127.0.0.1 that answers the methods the library calls, from its input and
 * from the state its caller sets (devices in the warehouse, bindings, OTA releases, custom
 * services, the store type). Every service request is kept for the caller to read. It also hosts
 * the blob store's objects: GET (with Range) and PUT under /files/bucket/name, and a form-upload
 * endpoint at / that takes the qiniu package's uploads with the tokens it issued.
 */
public class CloudStandIn {
    public static final int UNKNOWN_DEVICE = 3001;
    public static final int BAD_REQUEST = 3002;
    public static final int UNKNOWN_METHOD = 3003;
    public static final int UNKNOWN_OBJECT = 3005;

    /** A custom cloud service, registered under its name. */
    public interface Service {
        Reply serve(Request request) throws Exception;
    }

    /** One request as it arrived; fields come from the JSON body, or the query of a stream. */
    public static final class Request {
        public final String service;
        public final String method;
        public final String query;
        public final Headers headers;
        public final String contentType;
        public final byte[] body;
        public final JSONObject fields;
        public final String callerAddress;

        Request(HttpExchange exchange, String service, String method, byte[] body)
                throws JSONException {
            this.service = service;
            this.method = method;
            this.query = exchange.getRequestURI().getRawQuery();
            this.headers = exchange.getRequestHeaders();
            this.contentType = headers.getFirst("Content-Type");
            this.body = body;
            this.callerAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
            if ("application/octet-stream".equals(contentType)) {
                fields = new JSONObject();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    fields.put(keyValue[0], keyValue.length > 1 ? decode(keyValue[1]) : "");
                }
            } else {
                fields = body.length == 0 ? new JSONObject()
                        : new JSONObject(new String(body, StandardCharsets.UTF_8));
            }
        }
    }

    /** A reply; a null message name sends no X-Zc-Msg-Name header. */
    public static final class Reply {
        final int status;
        final String msgName;
        final String contentType;
        final byte[] body;

        public Reply(int status, String msgName, String contentType, byte[] body) {
            this.status = status;
            this.msgName = msgName;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply ack(JSONObject fields) {
            return new Reply(200, "X-Zc-Ack", "application/x-zc-object",
                    fields.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply err(int errorCode, String error, String description) {
            JSONObject fields = new JSONObject();
            try {
                fields.put("errorCode", errorCode).put("error", error).put("description", description);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return new Reply(200, "X-Zc-Err", "application/x-zc-object",
                    fields.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static CloudStandIn shared;

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final Set<String> bound = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> releases = new ConcurrentHashMap<>();
    private final List<JSONObject> otaDone = new CopyOnWriteArrayList<>();
    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Set<String> upTokens = ConcurrentHashMap.newKeySet();
    private final List<String> transfers = new CopyOnWriteArrayList<>();
    private volatile String storeType = "aws";
    private volatile int delayMillis;

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** One stand-in for the whole run, started on first use. */
    public static synchronized CloudStandIn shared() throws IOException {
        if (shared == null) {
            shared = new CloudStandIn();
        }
        return shared;
    }

    /** The router address to give the library. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Puts a device into the warehouse, so that it may activate. */
    public void addDevice(String physicalDeviceId) {
        devices.put(physicalDeviceId, new JSONObject());
    }

    /** What a user's phone app does when it binds the device to an account. */
    public void bind(String physicalDeviceId) {
        bound.add(physicalDeviceId);
    }

    /**
     * Publishes a release (targetVersion, otaMode, status, upgradeLog) for a channel and batch,
     * with one file that the blob store then serves; its checksum is the file's CRC16.
     */
    public void publish(String channel, String batch, JSONObject release, String fileName,
                        int fileType, byte[] content) throws JSONException {
        put("ota", fileName, content);
        release.put("files", new JSONArray().put(new JSONObject().put("name", fileName)
                .put("type", fileType).put("checksum", crc16(content))
                .put("downloadUrl", url() + "/files/ota/" + fileName)));
        releases.put(channel + "/" + batch, release);
    }

    /** Stores an object in the blob store. */
    public void put(String bucket, String name, byte[] content) {
        objects.put(bucket + "/" + name, content);
    }

    /** A stored object, or null. */
    public byte[] object(String bucket, String name) {
        return objects.get(bucket + "/" + name);
    }

    /** "aws" or "qiniu": where uploadFileInfo sends uploads. */
    public void storeType(String storeType) {
        this.storeType = storeType;
    }

    /** Holds each object transfer this long before it is answered; 0 answers at once. */
    public void delay(int millis) {
        delayMillis = millis;
    }

    /** The object transfers so far, as "GET bucket/name", "PUT bucket/name" or "POST key". */
    public List<String> transfers() {
        return new ArrayList<>(transfers);
    }

    /** The otaMediaDone reports received, in order. */
    public List<JSONObject> otaDone() {
        return new ArrayList<>(otaDone);
    }

    public void register(String serviceName, Service service) {
        services.put(serviceName, service);
    }

    /** The last request for that method, or null. */
    public Request lastRequest(String method) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).method.equals(method)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().startsWith("/files/")
                    || exchange.getRequestURI().getPath().equals("/")) {
                transfer(exchange, body);
                return;
            }
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 4 || !path[2].startsWith("v")) {
                reply = new Reply(404, null, null, new byte[0]);
            } else {
                Request request = new Request(exchange, path[1], path[3], body);
                requests.add(request);
                reply = serve(request);
            }
        } catch (Exception e) {
            reply = Reply.err(BAD_REQUEST, "bad request", e.toString());
        }
        send(exchange, reply);
    }

    private Reply serve(Request request) throws Exception {
        JSONObject device = devices.get(String.valueOf(request.headers.getFirst("X-Zc-Dev-Id")));
        if (device != null && device.optString("activeTime").length() > 0) {
            device.put("lastOnlineTime", now());
        }
        switch (request.service + "/" + request.method) {
            case "zc-warehouse/activateDevice":
                return activateDevice(request.fields, request.callerAddress);
            case "zc-warehouse/getDeviceInfo":
                return getDeviceInfo(request.fields);
            case "zc-bind/isDeviceBound":
                return Reply.ack(new JSONObject().put("bound",
                        bound.contains(request.fields.optString("physicalDeviceId"))));
            case "zc-ota/checkUpdate":
                return checkUpdate(request.fields);
            case "zc-ota/otaMediaDone":
                otaDone.add(request.fields);
                return Reply.ack(new JSONObject());
            case "zc-geomap/getLocation":
                return getLocation(request.fields);
            case "zc-blobstore/getDownloadUrl":
                String key = request.fields.optString("bucket") + "/" + request.fields.optString("name");
                if (!objects.containsKey(key)) {
                    return Reply.err(UNKNOWN_OBJECT, "object not found", key);
                }
                return Reply.ack(new JSONObject().put("downloadUrl", url() + "/files/" + key));
            case "zc-blobstore/uploadFileInfo":
                return uploadFileInfo(request.fields);
            default:
                Service service = services.get(request.service);
                if (service == null || request.service.startsWith("zc-")) {
                    return Reply.err(UNKNOWN_METHOD, "unknown service or method",
                            request.service + "/" + request.method);
                }
                return service.serve(request);
        }
    }

    private Reply activateDevice(JSONObject fields, String callerAddress) throws JSONException {
        String id = fields.optString("physicalDeviceId");
        JSONObject device = devices.get(id);
        if (device == null) {
            return Reply.err(UNKNOWN_DEVICE, "device not found", id);
        }
        for (String key : new String[]{"signature", "timestamp", "timeout", "nonce"}) {
            if (fields.optString(key).isEmpty()) {
                return Reply.err(BAD_REQUEST, "missing " + key, id);
            }
        }
        String token = UUID.randomUUID().toString();
        device.put("accessToken", token)
                .put("devVersion", fields.optString("devVersion"))
                .put("mac", fields.optString("mac"))
                .put("activeTime", now())
                .put("lastOnlineTime", now())
                .put("ipAddr", callerAddress);
        return Reply.ack(new JSONObject().put("accessToken", token));
    }

    private Reply getDeviceInfo(JSONObject fields) throws JSONException {
        String id = fields.optString("physicalDeviceId");
        JSONObject device = devices.get(id);
        if (device == null) {
            return Reply.err(UNKNOWN_DEVICE, "device not found", id);
        }
        JSONObject info = new JSONObject();
        for (String key : new String[]{"ipAddr", "devVersion", "activeTime", "lastOnlineTime"}) {
            info.putOpt(key, device.opt(key));
        }
        return Reply.ack(info);
    }

    private Reply checkUpdate(JSONObject fields) throws JSONException {
        JSONObject release = releases.get(fields.optString("channel") + "/"
                + fields.optString("batch"));
        if (release == null
                || release.optString("targetVersion").equals(fields.optString("version"))) {
            return Reply.ack(new JSONObject().put("update", 0));
        }
        return Reply.ack(new JSONObject(release.toString()).put("update", 1));
    }

    /**
     * The mean position of the towers that carry one; accuracy is the distance in meters from it to
     * the farthest of them.
     */
    private Reply getLocation(JSONObject fields) throws JSONException {
        JSONArray towers = fields.optJSONArray("bts");
        List<double[]> positions = new ArrayList<>();
        for (int i = 0; towers != null && i < towers.length(); i++) {
            JSONObject tower = towers.getJSONObject(i);
            if (tower.has("lat") && tower.has("lon")) {
                positions.add(new double[]{tower.getDouble("lat"), tower.getDouble("lon")});
            }
        }
        if (positions.isEmpty()) {
            // No position is found: the reply has no location.
            return Reply.ack(new JSONObject());
        }
        double lat = 0;
        double lng = 0;
        for (double[] position : positions) {
            lat += position[0] / positions.size();
            lng += position[1] / positions.size();
        }
        double accuracy = 0;
        for (double[] position : positions) {
            double dLat = Math.toRadians(position[0] - lat);
            double dLng = Math.toRadians(position[1] - lng) * Math.cos(Math.toRadians(lat));
            accuracy = Math.max(accuracy, 6371000 * Math.sqrt(dLat * dLat + dLng * dLng));
        }
        return Reply.ack(new JSONObject()
                .put("location", new JSONObject().put("lat", lat).put("lng", lng))
                .put("accuracy", accuracy));
    }

    private Reply uploadFileInfo(JSONObject fields) throws JSONException {
        String key = fields.optString("bucket") + "/" + fields.optString("name");
        String token = url() + "/files/" + key;
        if (storeType.equals("qiniu")) {
            JSONObject policy = new JSONObject().put("scope", fields.optString("bucket") + ":" + key)
                    .put("deadline", System.currentTimeMillis() / 1000 + 3600);
            token = "standin:" + UUID.randomUUID() + ":" + Base64.getUrlEncoder()
                    .encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
            upTokens.add(token);
        }
        return Reply.ack(new JSONObject().put("storeType", storeType).put("uptoken", token));
    }

    /**
     * GET of a stored object, from the Range start when one is given; PUT of a multipart part
     * "data" or "file"; a form upload (key, token, file, optional crc32) with an issued token.
     */
    private void transfer(HttpExchange exchange, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String key = exchange.getRequestURI().getPath().substring(1).replaceFirst("^files/", "");
        Map<String, byte[]> parts = method.equals("GET") ? null
                : multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        if (method.equals("POST")) {
            key = new String(parts.get("key"), StandardCharsets.UTF_8);
        }
        transfers.add(method + " " + key);
        Thread.sleep(delayMillis);
        byte[] content = objects.get(key);
        if (method.equals("GET") && content != null) {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9-]", "").split("-")[0]);
            if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
            }
            send(exchange, new Reply(from > 0 ? 206 : 200, null, "application/octet-stream",
                    Arrays.copyOfRange(content, from, content.length)));
        } else if (method.equals("PUT") && (parts.containsKey("data") || parts.containsKey("file"))) {
            objects.put(key, parts.containsKey("data") ? parts.get("data") : parts.get("file"));
            send(exchange, new Reply(200, null, "application/json", "{}".getBytes(StandardCharsets.UTF_8)));
        } else if (method.equals("POST") && upTokens.contains(new String(parts.get("token"),
                StandardCharsets.UTF_8)) && parts.containsKey("file")) {
            CRC32 crc32 = new CRC32();
            crc32.update(parts.get("file"));
            if (parts.containsKey("crc32") && !new String(parts.get("crc32"), StandardCharsets.UTF_8)
                    .equals(String.valueOf(crc32.getValue()))) {
                send(exchange, new Reply(406, null, "application/json",
                        "{\"error\":\"crc32 mismatch\"}".getBytes(StandardCharsets.UTF_8)));
                return;
            }
            objects.put(key, parts.get("file"));
            exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
            send(exchange, new Reply(200, null, "application/json", new JSONObject().put("key", key)
                    .put("hash", String.valueOf(crc32.getValue())).toString().getBytes(StandardCharsets.UTF_8)));
        } else {
            send(exchange, new Reply(method.equals("GET") ? 404 : 400, null, null, new byte[0]));
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = contentType.replaceFirst(".*boundary=\"?([^\";]*).*", "$1");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (next < 0) {
                break;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(
                    new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1));
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** CRC-16/XMODEM (polynomial 0x1021, start 0), as an unsigned value. */
    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        if (reply.msgName != null) {
            exchange.getResponseHeaders().set("X-Zc-Msg-Name", reply.msgName);
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

package com.bradalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradalin.clientservice.AC;
import com.bradalin.clientservice.ACServiceSyncClient;
import com.bradalin.common.ACContext;
import com.bradalin.common.ACException;
import com.bradalin.common.ACMsg;
import com.bradalin.stubs.CloudStandIn;
import com.bradalin.stubs.CloudStandIn.Reply;
import com.bradalin.utils.ACUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceCallTest {
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.shared();
        cloud.addDevice("svc-1");
        AC.init(Host.give(Host.settings()), "svc-1");
        // Activation completes asynchronously after init (Host.give clears the access token), so
        // calls are made only once isActivate reports true.
        Host.await(() -> AC.deviceMgr().isActivate());
        cloud.register("calc", request -> Reply.ack(new JSONObject()
                .put("sum", request.fields.getInt("a") + request.fields.getInt("b"))));
    }

    private static ACMsg call(String name, int a, int b) throws Exception {
        ACMsg req = new ACMsg();
        req.setName(name);
        req.put("a", a);
        req.put("b", b);
        return req;
    }

    private static Host.Got<ACMsg> send(String service, ACMsg req) throws Exception {
        Host.Got<ACMsg> got = new Host.Got<>();
        AC.sendToService(service, 1, req, got);
        Host.await(() -> got.finished);
        return got;
    }

    @Test
    public void customServiceReplyReachesSuccess() throws Exception {
        Host.Got<ACMsg> got = send("calc", call("add", 2, 3));
        assertEquals(5, got.value.getInt("sum"));
        // A signed call carries the device id in the X-Zc-Dev-Id header.
        assertEquals("svc-1", cloud.lastRequest("add").headers.getFirst("X-Zc-Dev-Id"));

        Host.Got<ACMsg> unsigned = new Host.Got<>();
        AC.sendToServiceWithoutSign("calc", 1, call("unsigned", 1, 1), unsigned);
        Host.await(() -> unsigned.finished);
        assertEquals(2, unsigned.value.getInt("sum"));
        // The unsigned variant marks its request with X-Zc-Access-Mode "1" and is still served.
        assertEquals("1", cloud.lastRequest("unsigned").headers.getFirst("X-Zc-Access-Mode"));
    }

    @Test
    public void invalidParametersSendNothing() throws Exception {
        Host.Got<ACMsg> noName = new Host.Got<>();
        AC.sendToService("", 1, call("never", 1, 1), noName);
        Host.Got<ACMsg> noVersion = new Host.Got<>();
        AC.sendToServiceWithoutSign("calc", 0, call("never", 1, 1), noVersion);
        assertEquals(ACException.INVALID_PARAMETERS, noName.error.getErrorCode());
        assertEquals(ACException.INVALID_PARAMETERS, noVersion.error.getErrorCode());
        assertNull(cloud.lastRequest("never"));
    }

    @Test
    public void repliesThatAreErrors() throws Exception {
        cloud.register("odd", request -> {
            byte[] body = "{\"x\":1}".getBytes(StandardCharsets.UTF_8);
            switch (request.method) {
                case "status":
                    return new Reply(503, "X-Zc-Ack", "application/x-zc-object", body);
                case "noName":
                    return new Reply(200, null, "application/x-zc-object", body);
                case "charset":
                    return new Reply(200, "X-Zc-Ack", "application/x-zc-object; charset=utf-8", body);
                default:
                    return Reply.err(42, "refused", "no such thing");
            }
        });
        // A non-200 status becomes the error code itself, here 503, even with the ack header
        // present.
        assertEquals(503, send("odd", call("status", 0, 0)).error.getErrorCode());
        // A 200 reply that lacks the ack header name is an INTERNAL_ERROR, and so is one whose
        // content type has a charset suffix, which shows the content type must match exactly.
        assertEquals(ACException.INTERNAL_ERROR, send("odd", call("noName", 0, 0)).error.getErrorCode());
        assertEquals(ACException.INTERNAL_ERROR, send("odd", call("charset", 0, 0)).error.getErrorCode());
        // An error reply passes its code, message and description through to the ACException
        // unchanged.
        ACException refused = send("odd", call("other", 0, 0)).error;
        assertEquals(42, refused.getErrorCode());
        assertEquals("refused", refused.getMessage());
        assertEquals("no such thing", refused.getDescription());
        assertEquals(CloudStandIn.UNKNOWN_METHOD, send("nowhere", call("x", 0, 0)).error.getErrorCode());
    }

    @Test
    public void streamRequestsCarryFieldsInQueryAndGetBigReplies() throws Exception {
        // 10 MiB plus one byte, 10,485,761 bytes in all, for a reply body just over ten mebibytes.
        int big = 10 * 1024 * 1024 + 1;
        cloud.register("store", request -> {
            switch (request.method) {
                case "put":
                    return Reply.ack(new JSONObject()
                            .put("size", request.body.length).put("tag", request.fields.getString("tag")));
                case "big":
                    return new Reply(200, "X-Zc-Ack", "application/octet-stream", new byte[big]);
                default:
                    return new Reply(404, "X-Zc-Ack", "application/octet-stream", new byte[0]);
            }
        });
        ACMsg req = new ACMsg();
        req.setName("put");
        req.setContext(new ACContext());
        req.put("tag", "x+y&z");
        req.put("n", 7);
        // With a stream payload, the fields travel URL-encoded in the query and the body holds
        // only the raw bytes: "x+y&z" becomes "x%2By%26z", and the body length reported back is 3.
        req.setPayload(new byte[]{1, 2, 3}, ACMsg.STREAM_PAYLOAD);
        ACMsg resp = new ACServiceSyncClient("store", 1, cloud.url(), req).postData();
        assertTrue(!resp.isErr());
        assertEquals(3, resp.getInt("size"));
        assertEquals("x+y&z", resp.getString("tag"));
        assertEquals("tag=x%2By%26z&n=7", cloud.lastRequest("put").query);

        req.setName("big");
        resp = new ACServiceSyncClient("store", 1, cloud.url(), req).postData();
        assertEquals(big, ACUtils.inToBytes(resp.getStreamPayload()).length);
        req.setName("none");
        try {
            // A 404 octet-stream reply makes postData throw an ACException whose code is the HTTP
            // status.
            new ACServiceSyncClient("store", 1, cloud.url(), req).postData();
            fail();
        } catch (ACException e) {
            assertEquals(404, e.getErrorCode());
        }

        req.setName("big");
        req.put("tag", "a&b");
        // The asynchronous path with the same stream message also returns the full large payload,
        // and the cloud decodes the query field back to "a&b".
        Host.Got<ACMsg> got = send("store", req);
        assertEquals(big, ACUtils.inToBytes(got.value.getStreamPayload()).length);
        assertEquals("a&b", cloud.lastRequest("big").fields.getString("tag"));
    }
}

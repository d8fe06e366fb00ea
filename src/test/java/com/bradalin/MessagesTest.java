package com.bradalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bradalin.clientservice.AC;
import com.bradalin.common.ACDeviceMsg;
import com.bradalin.common.ACMessage;
import com.bradalin.common.ACMessageHead;
import com.bradalin.common.ACMessageOption;
import com.bradalin.common.ACOTAUpgradeInfo;
import com.bradalin.stubs.ShadowDeviceService;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.Crc16Util;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void setUp() throws Exception {
        AC.init(Host.give(Host.settings()), "msg-1");
    }

    /**
     * Builds a wire frame whose head carries the id, the code, the option count, the payload
     * length and a CRC16 of the payload seeded with 0; id and code are cast to short, so only
     * values that fit are meaningful.
     */
    static byte[] frame(int code, int id, byte[] payload, List<ACMessageOption> options) {
        ACMessage message = new ACMessage();
        message.setMessageHead(new ACMessageHead((short) 1, (short) id, (short) code,
                (short) options.size(), payload.length, Crc16Util.GetCrc16(0, payload, payload.length)));
        message.setMessageOptionList(options);
        message.setPayload(payload);
        return message.getBytes();
    }

    /**
     * Decodes the most recent frame the library sent; with no frame recorded, get(-1) throws
     * instead of returning null.
     */
    private static ACMessage lastSent() {
        List<byte[]> frames = ShadowDeviceService.sentFrames();
        return ACMessage.getZMessage(frames.get(frames.size() - 1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectNoticesReachTheListenerOnTheHandlerThread() {
        List<String> heard = new ArrayList<>();
        AC.setConnectListener(new com.bradalin.service.ACConnectChangeListener() {
            public void connect() {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add("connect");
            }

            public void disconnect() {
                heard.add("disconnect");
            }
        });
        // Code 0x04 is delivered first and 0x05 second, and the expected list shows they map to
        // connect and disconnect in that order.
        ShadowDeviceService.deliver(frame(0x04, 0, new byte[0], new ArrayList<>()));
        ShadowDeviceService.deliver(frame(0x05, 0, new byte[0], new ArrayList<>()));
        // The notices are posted rather than run inside deliver, so nothing is heard until the
        // looper runs.
        assertTrue(heard.isEmpty());
        idle();
        assertEquals(List.of("connect", "disconnect"), heard);
    }

    @Test
    public void controlMessageIsAnsweredByTheHandler() {
        ACMessageOption option = new ACMessageOption();
        option.setOptCode(1);
        option.setOptLen(2);
        option.setOptBytes(new byte[]{7, 8});
        // The handler fills in the response from the request: for code 0x41 it sets 0x41 + 0x60 =
        // 0xA1, and for payload "on" it sets "re:on".
        AC.handleMsg((request, response) -> {
            response.setMsgCode(request.getMsgCode() + 0x60);
            response.setPayload(("re:" + new String(request.getPayload(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
        });
        ShadowDeviceService.deliver(frame(0x41, 9, "on".getBytes(StandardCharsets.UTF_8),
                Collections.singletonList(option)));
        idle();
        ACMessage reply = lastSent();
        byte[] payload = "re:on".getBytes(StandardCharsets.UTF_8);
        // The reply reuses the request id (9) and carries the request's options back unchanged, as
        // the {7, 8} check below shows.
        assertEquals(9, reply.getMessageHead().getMsgId());
        assertEquals(0xA1, reply.getMessageHead().getMsgCode());
        assertArrayEquals(payload, reply.getPayload());
        // The head reports the CRC in the range 0..0xFFFF, so the computed value is masked before
        // comparing.
        assertEquals(Crc16Util.GetCrc16(0, payload, payload.length) & 0xFFFF,
                reply.getMessageHead().getTotalMsgCrc());
        assertArrayEquals(new byte[]{7, 8}, reply.getMessageOptionList().get(0).getOptBytes());

        // With the handler cleared, a control frame is still answered, with code 0x10 and the same
        // id 10.
        AC.handleMsg(null);
        ShadowDeviceService.deliver(frame(0xC7, 10, new byte[]{1}, new ArrayList<>()));
        idle();
        assertEquals(0x10, lastSent().getMessageHead().getMsgCode());
        assertEquals(10, lastSent().getMessageHead().getMsgId());
    }

    @Test
    public void reportsCycleIdsAndCarryLengthAndCrc() {
        byte[] payload = {1, 2, 3};
        AC.reportDeviceMsg(new ACDeviceMsg(0x50, payload, null));
        ACMessageHead head = lastSent().getMessageHead();
        assertEquals(3, head.getPayloadLen());
        assertEquals(Crc16Util.GetCrc16(0, payload, 3) & 0xFFFF, head.getTotalMsgCrc());
        int previous = head.getMsgId();
        // Sending 255 more reports guarantees that the id wraps at least once, whatever id it
        // started from. Ids run from 1 to 255 and then return to 1, skipping 0, so 254 is followed
        // by 255 and 255 by 1.
        for (int i = 0; i < 255; i++) {
            AC.reportDeviceMsg(new ACDeviceMsg(0x50, null, null));
            int id = lastSent().getMessageHead().getMsgId();
            assertEquals(previous == 255 ? 1 : previous + 1, id);
            previous = id;
        }
    }

    @Test
    public void blockingReportReturnsTheReplyWithItsId() throws Exception {
        // The hook first delivers a decoy with a different id (2 if the request used 1, otherwise
        // 1) and then the real reply, so the blocking call has to match replies by id.
        ShadowDeviceService.answer = frame -> {
            int id = ACMessage.getZMessage(frame).getMessageHead().getMsgId();
            ShadowDeviceService.deliver(frame(0xC8, id == 1 ? 2 : 1, new byte[]{9}, new ArrayList<>()));
            ShadowDeviceService.deliver(frame(0xC9, id, new byte[]{42}, new ArrayList<>()));
        };
        long start = System.currentTimeMillis();
        ACDeviceMsg reply = AC.reportDeviceMsg(new ACDeviceMsg(0x60, new byte[]{1}, null), 5000);
        assertEquals(0xC9, reply.getMsgCode());
        assertArrayEquals(new byte[]{42}, reply.getPayload());
        // Finishing well under the 5000 ms timeout shows the call returned on the matching reply
        // instead of waiting out the timeout.
        assertTrue(System.currentTimeMillis() - start < 4000);
        ShadowDeviceService.answer = null;
        try {
            // With no answer hook, nothing replies, and the 50 ms limit ends in TimeoutException.
            AC.reportDeviceMsg(new ACDeviceMsg(0x60, new byte[]{1}, null), 50);
            fail();
        } catch (TimeoutException expected) {
        }
    }

    @Test
    public void asyncReportGivesReplyOrTimeout() {
        Host.Got<ACDeviceMsg> answered = new Host.Got<>();
        AC.reportDeviceMsg(new ACDeviceMsg(0x61, new byte[]{1}, null), 1000, answered);
        // The reply is delivered before any looper time passes; after 1500 ms the callback still
        // holds only the value, so the 1000 ms timeout did not override the reply.
        ShadowDeviceService.deliver(frame(0xD0, lastSent().getMessageHead().getMsgId(),
                new byte[]{5}, new ArrayList<>()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertArrayEquals(new byte[]{5}, answered.value.getPayload());
        assertNull(answered.error);
        assertTrue(answered.finished);

        Host.Got<ACDeviceMsg> unanswered = new Host.Got<>();
        AC.reportDeviceMsg(new ACDeviceMsg(0x61, new byte[]{1}, null), 1000, unanswered);
        // After 999 ms the timeout has not fired, and after 1 ms more (1000 in total) it has,
        // which pins the timeout to exactly the requested length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(unanswered.error);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(com.bradalin.common.ACException.TIMEOUT, unanswered.error.getErrorCode());
        assertNull(unanswered.value);
        assertTrue(unanswered.finished);
    }

    @Test
    public void otaNoticeIsAckedAndHandedOn() {
        Host.Got<ACOTAUpgradeInfo> notice = new Host.Got<>();
        AC.otaMgr().setOtaListener(notice);
        byte[] json = ("{\"targetVersion\":\"2-0-0\",\"otaMode\":1,\"status\":1,\"upgradeLog\":\"l\","
                + "\"files\":[{\"name\":\"fw\",\"type\":1,\"checksum\":77,\"downloadUrl\":\"u\"}]}")
                .getBytes(StandardCharsets.UTF_8);
        // Code 0x28 is acked with code 0x0F and the same id 33. The listener receives the parsed
        // JSON within deliver, since no looper run comes before the asserts.
        ShadowDeviceService.deliver(frame(0x28, 33, json, new ArrayList<>()));
        assertEquals(0x0F, lastSent().getMessageHead().getMsgCode());
        assertEquals(33, lastSent().getMessageHead().getMsgId());
        assertEquals("2-0-0", notice.value.getTargetVersion());
        assertEquals(77, notice.value.getFiles().get(0).getChecksum());

        // Each of these codes, even with the same JSON payload, gets exactly one reply frame with
        // code 0x10 and never reaches the OTA listener.
        for (int code : new int[]{0x11, 0x15, 0x2D, 0x2E, 0x30, 0x32}) {
            notice.value = null;
            int before = ShadowDeviceService.sentFrames().size();
            ShadowDeviceService.deliver(frame(code, 34, json, new ArrayList<>()));
            assertEquals(before + 1, ShadowDeviceService.sentFrames().size());
            assertEquals(0x10, lastSent().getMessageHead().getMsgCode());
            assertNull(notice.value);
        }
    }

    @Test
    public void sleepBroadcastAndForceUnbind() {
        AC.DeviceSleep();
        assertTrue(ShadowDeviceService.lastCall("DeviceSleep") != null);
        AC.DeviceStartBc("12345678");
        assertEquals("12345678", ShadowDeviceService.lastCall("DeviceStartBc")[0]);
        // The second candidate is 65 'x' characters. Both a 7-character and a 65-character string
        // are rejected before anything is forwarded, so the last recorded argument is still
        // "12345678".
        for (String bad : new String[]{"1234567", new String(new char[65]).replace('\0', 'x')}) {
            try {
                AC.DeviceStartBc(bad);
                fail();
            } catch (IllegalArgumentException expected) {
                assertEquals("12345678", ShadowDeviceService.lastCall("DeviceStartBc")[0]);
            }
        }
        AC.DeviceStartBc();
        assertEquals("msg-1", ShadowDeviceService.lastCall("DeviceStartBc")[0]);

        AC.deviceForceUnbind();
        List<byte[]> frames = ShadowDeviceService.sentFrames();
        // The unbind frame is compared whole against a fixed ten-byte sequence.
        assertArrayEquals(new byte[]{0, 0, 0x24, 0, 0, 2, 0, 0, 0, 0}, frames.get(frames.size() - 1));
    }

    @Test
    public void networkChangeWakesOrSleepsTheDevice() {
        Context context = AC.context;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // Clearing the recorded calls here means the checks below see only what the connectivity
        // broadcast caused.
        ShadowDeviceService.reset();
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        // With an active connected Wi-Fi network, the broadcast (handled once the looper runs)
        // wakes the device with the local IP address bytes and does not call DeviceSleep.
        assertArrayEquals(ACUtils.getLocalIpAddress(),
                (byte[]) ShadowDeviceService.lastCall("DeviceWakeUp")[0]);
        assertNull(ShadowDeviceService.lastCall("DeviceSleep"));

        // With no active network, the same broadcast leads to DeviceSleep.
        shadowOf(manager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertTrue(ShadowDeviceService.lastCall("DeviceSleep") != null);
    }
}

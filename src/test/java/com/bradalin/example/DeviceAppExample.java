/*
 * Runs a device app's flow in one Robolectric test. It registers the device with the local HTTP
 * cloud, writes the library's settings into the app's manifest meta-data, initializes AC with a
 * connect listener and a request handler, and waits until the device manager reports activation.
 * It then feeds frames to the library through ShadowDeviceService.deliver, as if they came from
 * the cloud, and reads back what the library sent from ShadowDeviceService.sentFrames. The
 * report's answer reuses the message id of the last frame sent.
 */
package com.bradalin.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.bradalin.clientservice.AC;
import com.bradalin.clientservice.PayloadCallback;
import com.bradalin.common.ACConfig;
import com.bradalin.common.ACDeviceMsg;
import com.bradalin.common.ACException;
import com.bradalin.common.ACMessage;
import com.bradalin.common.ACMessageHead;
import com.bradalin.service.ACConnectChangeListener;
import com.bradalin.stubs.CloudStandIn;
import com.bradalin.stubs.ShadowDeviceService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A device app's part, under Robolectric: settings, init, a connect listener, a message handler
 * and a report. The cloud's side is played by the stand-ins: CloudStandIn over HTTP, and frames
 * delivered through ShadowDeviceService.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAppExample {

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = CloudStandIn.shared();
        // The id must be the one later passed to AC.init, because activateDevice on the local
        // cloud answers UNKNOWN_DEVICE for an id it does not hold.
        cloud.addDevice("lamp-0001");

        // The host app's manifest meta-data.
        Bundle settings = new Bundle();
        settings.putString(ACConfig.MAJOR_DOMAIN, "acme");
        settings.putInt(ACConfig.MAJOR_DOMAIN_ID, 4);
        settings.putString(ACConfig.SUB_DOMAIN, "lamp");
        settings.putInt(ACConfig.SUB_DOMAIN_ID, 7);
        settings.putString(ACConfig.SECRET_KEY, "0a1b2c3d4e5f");
        settings.putString(ACConfig.DEVICE_VERSION, "1-0-0");
        // The server binds a free port, so the router address is only known at run time and is
        // read from the running instance.
        settings.putString(ACConfig.HTTP_ROUTER_ADDR, cloud.url());
        // Places the bundle in the package info that Robolectric keeps for this app, so meta-data
        // read through the package manager yields these values; it is set before AC.init runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData = settings;

        AC.init(RuntimeEnvironment.getApplication(), "lamp-0001");
        AC.setConnectListener(new ACConnectChangeListener() {
            public void connect() {
                System.out.println("cloud connected");
            }

            public void disconnect() {
                System.out.println("cloud disconnected");
            }
        });
        AC.handleMsg((request, response) -> {
            String command = new String(request.getPayload(), StandardCharsets.UTF_8);
            System.out.println("cloud asks: " + command);
            // Answers with the request's code plus one, so a request of 0x41 gives a response of
            // 0x42 with the payload "done light on".
            response.setMsgCode(request.getMsgCode() + 1);
            response.setPayload(("done " + command).getBytes(StandardCharsets.UTF_8));
        });
        // Each round idles the main looper so that posted work can run, then sleeps 10 ms. The
        // loop has no time limit, so a device that never activates keeps the test running.
        while (!AC.deviceMgr().isActivate()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("activated with the cloud");

        cloudSends(0x04, 0, "");
        cloudSends(0x41, 1, "light on");
        // Idling lets any work that the two deliveries posted to the main looper run before the
        // last sent frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("device answers: " + lastFrameText());

        // The report carries code 0x80 and the payload "temp=21"; the callback's reply can only
        // come from the frame delivered further down.
        AC.reportDeviceMsg(new ACDeviceMsg(0x80, "temp=21".getBytes(StandardCharsets.UTF_8),
                null), 3000, new PayloadCallback<ACDeviceMsg>() {
            public void success(ACDeviceMsg reply) {
                System.out.println("report reply: "
                        + new String(reply.getPayload(), StandardCharsets.UTF_8));
            }

            public void error(ACException e) {
                System.out.println("report failed: " + e.getMessage());
            }
        });
        System.out.println("device reports: " + lastFrameText());
        List<byte[]> sent = ShadowDeviceService.sentFrames();
        // Answers with code 0xC8 and the message id taken from the report frame just sent, so the
        // answer carries the report's id.
        cloudSends(0xC8, ACMessage.getZMessage(sent.get(sent.size() - 1)).getMessageHead().getMsgId(),
                "stored");
        // Lets any work posted by the answer, such as the report callback, run before the test
        // ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a frame from the code, id and payload length, with an empty option list, and hands
     * its bytes to the library as a frame from the cloud. The id and code are cast to short, so
     * values above 0x7FFF would turn negative.
     */
    private static void cloudSends(int code, int id, String text) {
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        ACMessage message = new ACMessage();
        message.setMessageHead(new ACMessageHead((short) 0, (short) id, (short) code, (short) 0,
                payload.length, 0));
        message.setMessageOptionList(new ArrayList<>());
        message.setPayload(payload);
        ShadowDeviceService.deliver(message.getBytes());
    }

    /**
     * Parses the most recent frame sent to the cloud and formats it as, for example, code 0x42
     * "done light on". With no frame sent yet, get(-1) throws.
     */
    private static String lastFrameText() {
        List<byte[]> sent = ShadowDeviceService.sentFrames();
        ACMessage frame = ACMessage.getZMessage(sent.get(sent.size() - 1));
        return "code 0x" + Integer.toHexString(frame.getMessageHead().getMsgCode()) + " \""
                + new String(frame.getPayload(), StandardCharsets.UTF_8) + "\"";
    }
}

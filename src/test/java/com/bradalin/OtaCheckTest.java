package com.bradalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradalin.clientservice.AC;
import com.bradalin.common.ACOTACheckInfo;
import com.bradalin.common.ACOTAFileInfo;
import com.bradalin.common.ACOTAUpgradeInfo;
import com.bradalin.stubs.CloudStandIn;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaCheckTest {
    private static final byte[] FIRMWARE = "123456789".getBytes(StandardCharsets.US_ASCII);
    private CloudStandIn cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudStandIn.shared();
        cloud.addDevice("ota-1");
        AC.init(Host.give(Host.settings()), "ota-1");
    }

    private void publish(String batch, String version) throws Exception {
        // The release carries target version, OTA mode 2, status and log, plus the file fw.bin of
        // type 1 whose contents are FIRMWARE.
        cloud.publish("poll", batch, new JSONObject().put("targetVersion", version).put("otaMode", 2)
                .put("status", 1).put("upgradeLog", "fixes"), "fw.bin", 1, FIRMWARE);
    }

    @Test
    public void checkGivesNewerReleaseOrCurrentVersion() throws Exception {
        publish("b1", "2-0-0");
        Host.Got<ACOTAUpgradeInfo> newer = new Host.Got<>();
        AC.otaMgr().checkOtaVersion(new ACOTACheckInfo("poll", "b1"), newer);
        Host.await(() -> newer.finished);
        assertEquals("2-0-0", newer.value.getTargetVersion());
        assertEquals(2, newer.value.getOtaMode());
        ACOTAFileInfo file = newer.value.getFiles().get(0);
        assertEquals("fw.bin", file.getName());
        assertEquals(0x31C3, file.getChecksum());
        assertEquals(cloud.url() + "/files/ota/fw.bin", file.getDownloadUrl());

        Host.Got<ACOTAUpgradeInfo> none = new Host.Got<>();
        // Without check info, the request goes out on channel "all". The answer is the current
        // version 1-0-0 from the host settings and has no files.
        AC.otaMgr().checkOtaVersion(null, none);
        Host.await(() -> none.finished);
        assertEquals("1-0-0", none.value.getTargetVersion());
        assertNull(none.value.getFiles());
        assertEquals("all", cloud.lastRequest("checkUpdate").fields.getString("channel"));
    }

    @Test
    public void pollingHandsOnOnlyAnotherVersion() throws Exception {
        publish("same", "1-0-0");
        publish("new", "3-0-0");
        Host.Got<ACOTAUpgradeInfo> got = new Host.Got<>();
        AC.otaMgr().startCheckOtaVersion(new ACOTACheckInfo("poll", "same"), 1, got);
        // The first poll uses batch "same", whose release equals the current version 1-0-0. settle
        // lets its reply be handled, and the listener must still be empty afterwards.
        Host.await(() -> cloud.lastRequest("checkUpdate") != null
                && "same".equals(cloud.lastRequest("checkUpdate").fields.optString("batch")));
        Host.settle(500);
        assertNull(got.value);
        // Switching the batch takes effect at the next poll. The 75 s wait covers the one-minute
        // interval, after which release 3-0-0 is handed on.
        AC.otaMgr().updateCheckInfo(new ACOTACheckInfo("poll", "new"));
        // the next check runs a minute after the first
        Host.await(() -> got.value != null, 75000);
        AC.otaMgr().stopCheckOtaVersion();
        assertEquals("3-0-0", got.value.getTargetVersion());
    }

    @Test
    public void mediaDoneReachesTheCloud() throws Exception {
        Host.Done done = new Host.Done();
        AC.otaMgr().otaMediaDone("2-0-0", done);
        Host.await(() -> done.succeeded);
        JSONObject report = cloud.otaDone().get(cloud.otaDone().size() - 1);
        assertEquals("2-0-0", report.getString("targetVersion"));
        // The report pairs the given target version with the current version from the settings and
        // the device id passed to init.
        assertEquals("1-0-0", report.getString("currentVersion"));
        assertEquals("ota-1", report.getString("physicalDeviceId"));
    }
}

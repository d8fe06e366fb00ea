package com.bradalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.bradalin.clientservice.AC;
import com.bradalin.clientservice.ACDeviceManager;
import com.bradalin.common.ACCellTower;
import com.bradalin.common.ACConfig;
import com.bradalin.common.ACDevice;
import com.bradalin.common.ACDeviceActive;
import com.bradalin.common.ACDeviceNetworkInfo;
import com.bradalin.common.ACException;
import com.bradalin.common.ACLocation;
import com.bradalin.common.ACWifiAccessPoint;
import com.bradalin.stubs.CloudStandIn;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCloudTest {

    /**
     * The id is added to the warehouse before init, because init starts activation in the
     * background and a missing id makes it fail.
     */
    private CloudStandIn start(String id, Bundle settings) throws Exception {
        CloudStandIn cloud = CloudStandIn.shared();
        cloud.addDevice(id);
        AC.init(Host.give(settings), id);
        return cloud;
    }

    @Test
    public void initActivatesInTheBackground() throws Exception {
        start("act-1", Host.settings());
        // init itself does not block, so the test waits for the background activation to finish.
        Host.await(() -> AC.deviceMgr().isActivate());
    }

    @Test
    public void activationSendsTheDevicesFields() throws Exception {
        Bundle settings = Host.settings();
        settings.putString(ACConfig.MAC, "aa:bb:cc:dd:ee:ff");
        CloudStandIn cloud = start("act-2", settings);

        // Starting with an empty token makes the blocking call do a real activation, whose request
        // the test then inspects.
        ACConfig.ACCESS_TOKEN = "";
        AC.deviceMgr().activateDevice();
        assertTrue(AC.deviceMgr().isActivate());
        JSONObject fields = cloud.lastRequest("activateDevice").fields;
        // Each activation is signed. The signature, timestamp, timeout and nonce from ACHelper
        // must all be present.
        for (String key : new String[]{"signature", "timestamp", "timeout", "nonce"}) {
            assertFalse(key, fields.optString(key).isEmpty());
        }
        assertEquals("v1", fields.getString("version"));
        assertEquals("act-2", fields.getString("physicalDeviceId"));
        assertEquals("1-0-0", fields.getString("devVersion"));
        // The MAC comes from the MAC meta-data key.
        assertEquals("aa:bb:cc:dd:ee:ff", fields.getString("mac"));
        // Without an ACDeviceActive, no coordinates are sent.
        assertFalse(fields.has("latitude"));

        Host.Done done = new Host.Done();
        // The callback form with a position adds latitude and longitude to the fields.
        AC.deviceMgr().activateDevice(new ACDeviceActive(31.2, 121.5), done);
        Host.await(() -> done.succeeded);
        fields = cloud.lastRequest("activateDevice").fields;
        assertEquals(31.2, fields.getDouble("latitude"), 0);
        assertEquals(121.5, fields.getDouble("longitude"), 0);
    }

    @Test
    public void activationErrorReachesCallbackAndBlockingForm() throws Exception {
        AC.init(Host.give(Host.settings()), "not-in-warehouse");
        Host.Done done = new Host.Done();
        AC.deviceMgr().activateDevice(done);
        Host.await(() -> done.error != null);
        assertEquals(CloudStandIn.UNKNOWN_DEVICE, done.error.getErrorCode());
        assertEquals("device not found", done.error.getMessage());
        assertEquals("not-in-warehouse", done.error.getDescription());
        // The blocking form throws the same error instead of calling back.
        try {
            AC.deviceMgr().activateDevice();
            fail();
        } catch (ACException e) {
            assertEquals(CloudStandIn.UNKNOWN_DEVICE, e.getErrorCode());
        }
        // A failed activation leaves the device unactivated.
        assertFalse(AC.deviceMgr().isActivate());
    }

    @Test
    public void otherRequestsActivateFirst() throws Exception {
        CloudStandIn cloud = start("bound-1", Host.settings());
        cloud.bind("bound-1");
        Host.await(() -> AC.deviceMgr().isActivate());
        // Kept so that the test can later tell whether a second activation request was made.
        CloudStandIn.Request initActivation = cloud.lastRequest("activateDevice");
        // Clearing the token makes the next request activate first. The new activateDevice request
        // must be a different object from the one made at init.
        ACConfig.ACCESS_TOKEN = "";
        Host.Got<Boolean> bound = new Host.Got<>();
        AC.bindMgr().isDeviceBound(bound);
        Host.await(() -> bound.finished);
        assertTrue(bound.value);
        assertTrue(AC.deviceMgr().isActivate());
        assertNotSame(initActivation, cloud.lastRequest("activateDevice"));

        // A second device is never bound, so the same query answers false.
        start("free-1", Host.settings());
        Host.Got<Boolean> free = new Host.Got<>();
        AC.bindMgr().isDeviceBound(free);
        Host.await(() -> free.finished);
        assertFalse(free.value);
    }

    @Test
    public void locationFromTowersAndAccessPoints() throws Exception {
        start("loc-1", Host.settings());
        // Two towers with positions 0.02° of latitude apart, plus one tower with no position.
        ACCellTower near = new ACCellTower(true, 460, 0, "cm", 4301, 20, -60);
        near.setLat(30.0);
        near.setLon(120.0);
        ACCellTower far = new ACCellTower(false, 460, 0, "cm", 4301, 21, -80);
        far.setLat(30.02);
        far.setLon(120.0);
        ACCellTower unknown = new ACCellTower(false, 460, 0, "cm", 4301, 22, -90);
        // The null smac, imsi and SNR check that optional values may be left out.
        ACDeviceNetworkInfo info = new ACDeviceNetworkInfo("860000000000001", null, null, "gsm",
                Arrays.asList(near, far, unknown),
                Collections.singletonList(new ACWifiAccessPoint(true, "home", "11:22:33:44:55:66", -50, null)));
        Host.Got<ACLocation> location = new Host.Got<>();
        AC.deviceMgr().getLocation(info, location);
        Host.await(() -> location.finished);
        assertNull(location.error);
        // The expected latitude is the midpoint of the two towers that have positions. The tower
        // with no position adds nothing.
        assertEquals(30.01, location.value.getLat(), 1e-9);
        assertEquals(120.0, location.value.getLng(), 1e-9);
        // 0.01° of latitude, the distance from the midpoint to either tower, is about 1112 m. This
        // is checked to within 1 m.
        assertEquals(1112, location.value.getAccuracy(), 1);
        // The access point's ssid must appear in the request's macs array.
        assertEquals("home", CloudStandIn.shared().lastRequest("getLocation").fields
                .getJSONArray("macs").getJSONObject(0).getString("ssid"));

        Host.Got<ACLocation> none = new Host.Got<>();
        // The only tower has no position and there are no access points, so the lookup still
        // finishes and gives NaN for both coordinates.
        AC.deviceMgr().getLocation(new ACDeviceNetworkInfo("860000000000001", null, null, null,
                Collections.singletonList(unknown), null), none);
        Host.await(() -> none.finished);
        assertTrue(Double.isNaN(none.value.getLat()) && Double.isNaN(none.value.getLng()));
    }

    @Test
    public void deviceInfoOfKnownAndUnknownDevice() throws Exception {
        start("info-1", Host.settings());
        Host.await(() -> AC.deviceMgr().isActivate());
        Host.Got<ACDevice> device = new Host.Got<>();
        ((ACDeviceManager) AC.deviceMgr()).getDeviceInfo("info-1", device);
        Host.await(() -> device.finished);
        assertEquals("127.0.0.1", device.value.getIpAddr());
        assertEquals("1-0-0", device.value.getDevVersion());
        assertNotEquals("", device.value.getActiveTime());
        assertNotEquals("", device.value.getLastOnlineTime());
        assertEquals("", device.value.getCity());

        Host.Got<ACDevice> unknown = new Host.Got<>();
        ((ACDeviceManager) AC.deviceMgr()).getDeviceInfo("nobody", unknown);
        Host.await(() -> unknown.finished);
        assertEquals(CloudStandIn.UNKNOWN_DEVICE, unknown.error.getErrorCode());
    }
}

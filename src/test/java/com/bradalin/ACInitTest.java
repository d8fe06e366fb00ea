/*
 * Checks that AC.init drives the device service through initialisation, local level, registration,
 * server choice and wake-up. A stubbed device service records the arguments of the last call to
 * each of its methods, and the tests compare those arguments with values derived from the host
 * settings.
 */
package com.bradalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.bradalin.clientservice.AC;
import com.bradalin.stubs.ShadowDeviceService;
import com.bradalin.utils.ACUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ACInitTest {

    @Test
    public void initStartsTheDeviceService() throws Exception {
        // The id given to init becomes the physical device id passed to DeviceRegister.
        AC.init(Host.give(Host.settings()), "dev-1");

        assertNotNull(ShadowDeviceService.lastCall("DeviceInit"));
        assertEquals((byte) 2, ShadowDeviceService.lastCall("DeviceConfigLocalLevel")[0]);
        Object[] register = ShadowDeviceService.lastCall("DeviceRegister");
        assertEquals("1-0-0", register[0]);
        assertArrayEquals(ACUtils.hexStringToBytes(Host.SECRET_KEY), (byte[]) register[1]);
        // This is getDomainBytes' layout for major domain id 0x0102 and sub domain id 3.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 1, 2, 0, 3}, (byte[]) register[2]);
        assertEquals("dev-1", register[3]);
        assertEquals((byte) 0, ShadowDeviceService.lastCall("DeviceConfigServer")[0]);
        // The wake-up address must be the same IPv4 address ACUtils finds on the test machine.
        assertArrayEquals(ACUtils.getLocalIpAddress(),
                (byte[]) ShadowDeviceService.lastCall("DeviceWakeUp")[0]);
    }

    @Test
    public void serverEnvFollowsModeThenRegion() throws Exception {
        // Each row is mode, region and the expected server argument. With mode 0, the region
        // chooses the value: 0→0, 3→1, 4→2, 1→3 and 2→-1. Mode 1 gives -1, and mode -1 gives -2
        // with region 3.
        int[][] modeRegionEnv = {{-1, 3, -2}, {1, 0, -1}, {0, 0, 0}, {0, 3, 1}, {0, 4, 2},
                {0, 1, 3}, {0, 2, -1}};
        for (int[] row : modeRegionEnv) {
            Bundle settings = Host.settings();
            settings.putInt("MODE", row[0]);
            settings.putInt("REGION", row[1]);
            // Each init starts from fresh settings, so only MODE and REGION change between rows.
            AC.init(Host.give(settings), "dev-1");
            assertEquals("mode " + row[0] + " region " + row[1], (byte) row[2],
                    ShadowDeviceService.lastCall("DeviceConfigServer")[0]);
        }
    }
}

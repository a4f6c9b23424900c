/*
 * Compares DeviceInfo's read-outs with the host itself, so it needs a Linux host with /sys and
 * /proc. Cores are the cpuN entries under /sys/devices/system/cpu, and total memory is the first
 * line of /proc/meminfo in kB. The MAC must be six lowercase hex pairs.
 */
package com.brasanix.android.gameplugins.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.brasanix.android.gameplatform.GameActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void readOutsGiveTheDevicesValues() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        // Clears the cached MAC so the first call must read it. Setting "cached" afterwards shows
        // that a held value is returned without reading.
        DeviceInfo.macAddr = null;

        String[] cpus = new File("/sys/devices/system/cpu/").list((dir, name) -> name.matches("cpu[0-9]+"));
        assertEquals(cpus.length, DeviceInfo.InternalGetNumCores());
        assertTrue(DeviceInfo.InternalGetMaxCpuFreq() >= 0);
        assertEquals(Build.BRAND + " " + Build.MODEL, DeviceInfo.InternalGetDeviceModel());
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.InternalGetSystemVersion());

        // For "MemTotal: 16318888 kB", token 1 is 16318888, and the expected value is that number
        // times 1024 bytes.
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("\\s+")[1];
        assertEquals(Long.parseLong(memTotal) * 1024, DeviceInfo.InternalGetValidateMemory());

        String mac = DeviceInfo.InternalGetMAC();
        assertTrue(mac, mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
        DeviceInfo.macAddr = "cached";
        assertEquals("cached", DeviceInfo.InternalGetMAC());
    }
}

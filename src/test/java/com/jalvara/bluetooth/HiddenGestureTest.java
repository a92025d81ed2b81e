/*
 * Exercises the hidden firmware-update gesture on the main image: seven taps start an update only
 * on a debuggable build, and a first tap of a later series stops it. The audio-only stub device
 * records each command tone it hears, and the asserts read that list.
 */
package com.jalvara.bluetooth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.view.View;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class HiddenGestureTest extends AppTest {
    private JalvaRaDevice device;

    private void tap(int times) {
        View image = main.findViewById(R.id.imageView);
        for (int i = 0; i < times; i++) {
            image.performClick();
        }
    }

    private void connectToDebugBuild() throws InterruptedException {
        // The debuggable flag is set before launch so the app runs as a debug build; the device is
        // the audio-only kind, so commands reach it only as call-audio tones.
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        device = new JalvaRaDevice(host, false);
        launchWith(device);
    }

    @Test(timeout = 60000)
    public void sevenTapsStartTheDeviceUpdateThreeSecondsLater() throws Exception {
        connectToDebugBuild();
        tap(7);
        // At 2.5 s no command tone may have been heard yet; the update begins only after the
        // delay.
        Thread.sleep(2500);
        assertTrue(device.commands.isEmpty());
        // 0x41 is the reboot command, which the stub leaves unanswered, so it marks the end of an
        // update; the checksum command 0xC0 must come before it.
        host.waitUntil(() -> device.commands.contains(0x41), 30000);
        assertTrue(device.commands.contains(0xC0));
    }

    @Test(timeout = 60000)
    public void theFirstTapOfALaterSeriesStopsARunningUpdate() throws Exception {
        connectToDebugBuild();
        tap(7);
        HeadsetService service = host.service(HeadsetService.class);
        // 0x42 makes the stub erase its flash, so once it is heard the update is under way.
        host.waitUntil(() -> device.commands.contains(0x42), 30000);
        // the last series ended more than 10 s ago
        ReflectionHelpers.setField(main.mImageBtnListener, "mLastClick", System.currentTimeMillis() - 10001);
        tap(1);
        // After the stop, the reboot command must never follow.
        host.waitUntil(() -> !service.bDFURunning(), 20000);
        assertFalse(device.commands.contains(0x41));
    }

    @Test(timeout = 30000)
    public void releaseBuildIgnoresTheTaps() throws Exception {
        // Without the debuggable flag, the same seven taps must leave no update running 3.5 s
        // later.
        device = new JalvaRaDevice(host, false);
        launchWith(device);
        tap(7);
        Thread.sleep(3500);
        assertFalse(host.service(HeadsetService.class).bDFURunning());
    }
}

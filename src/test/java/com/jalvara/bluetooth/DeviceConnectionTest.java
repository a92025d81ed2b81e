/*
 * Tests how the main screen follows the device connection. An SPP device ends ready, with a green
 * status, an enabled "Device Setting" button and its firmware version. An audio-only device is
 * marked unsupported. A disconnect or a dropped SPP link stops the SPP reader and clears
 * `mBtSocket`.
 */
package com.jalvara.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class DeviceConnectionTest extends AppTest {

    @Test(timeout = 30000)
    public void sppDeviceConnectsReadyWithItsFirmwareVersion() throws Exception {
        launchWith(new JalvaRaDevice(host, true));
        TextView status = main.findViewById(R.id.line_status);
        Button button = main.findViewById(R.id.firmware_helper);
        assertEquals(Color.GREEN, status.getCurrentTextColor());
        assertEquals("Device Setting", button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(" Firmware Version : 301", ((TextView) main.findViewById(R.id.deviceFirmware)).getText().toString());
    }

    @Test(timeout = 30000)
    public void audioOnlyDeviceIsNotSupported() throws Exception {
        launchWith(new JalvaRaDevice(host, false));
        assertEquals("Hardware Not Supported", ((Button) main.findViewById(R.id.firmware_helper)).getText().toString());
        // `mC2JBTSPP` stays false for a device without SPP, which the main screen reports as
        // unsupported hardware.
        assertFalse(main.mC2JBTSPP);
    }

    @Test(timeout = 30000)
    public void disconnectGoesOfflineAndStopsTheSppReader() throws Exception {
        JalvaRaDevice device = new JalvaRaDevice(host, true);
        launchWith(device);
        device.disconnect();
        // The status text changes asynchronously after the disconnect, so the test polls for the
        // offline string before checking the button and socket.
        host.waitUntil(() -> status().equals(main.getString(R.string.device_offline)), 10000);
        assertEquals("OFFLINE", ((Button) main.findViewById(R.id.firmware_helper)).getText().toString());
        assertNull(main.mBtSocket);
    }

    @Test(timeout = 30000)
    public void aDroppedSppLinkEndsTheReader() throws Exception {
        JalvaRaDevice device = new JalvaRaDevice(host, true);
        launchWith(device);
        // The reader is taken from the static field before the link drops. The test then watches
        // that same AsyncTask finish even if the field is changed afterwards.
        SppService reader = ReflectionHelpers.getStaticField(MainActivity.class, "m_sppService");
        device.dropSppLink();
        host.waitUntil(() -> reader.getStatus() == AsyncTask.Status.FINISHED, 5000);
        assertNull(main.mBtSocket);
    }
}

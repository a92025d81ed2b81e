package com.jalvara.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.Test;

import java.time.Duration;

public class DeviceConnectionTest extends AppTest {

    @Test(timeout = 30000)
    public void sppDeviceConnectsReady() throws Exception {
        MainActivity main = host.launch();
        JalvaRaDevice device = new JalvaRaDevice(host, true);
        device.connect();
        TextView status = main.findViewById(R.id.line_status);
        host.waitUntil(() -> status.getText().toString().equals(main.getString(R.string.app_ready)), 10000);
        Button button = main.findViewById(R.id.firmware_helper);
        TextView firmware = main.findViewById(R.id.deviceFirmware);
        assertEquals(Color.GREEN, status.getCurrentTextColor());
        assertEquals("Device Setting", button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(" Firmware Version : 301", firmware.getText().toString());
    }

    @Test(timeout = 30000)
    public void audioOnlyDeviceIsNotSupported() throws Exception {
        MainActivity main = host.launch();
        new JalvaRaDevice(host, false).connect();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView status = main.findViewById(R.id.line_status);
        host.waitUntil(() -> status.getText().toString().equals(main.getString(R.string.app_ready)), 10000);
        Button button = main.findViewById(R.id.firmware_helper);
        assertEquals("Hardware Not Supported", button.getText().toString());
    }

    @Test(timeout = 30000)
    public void disconnectGoesOffline() throws Exception {
        MainActivity main = host.launch();
        JalvaRaDevice device = new JalvaRaDevice(host, true);
        device.connect();
        TextView status = main.findViewById(R.id.line_status);
        host.waitUntil(() -> status.getText().toString().equals(main.getString(R.string.app_ready)), 10000);
        device.disconnect();
        host.waitUntil(() -> status.getText().toString().equals(main.getString(R.string.device_offline)), 10000);
        Button button = main.findViewById(R.id.firmware_helper);
        assertEquals("OFFLINE", button.getText().toString());
        assertEquals(null, main.mBtSocket);
    }
}

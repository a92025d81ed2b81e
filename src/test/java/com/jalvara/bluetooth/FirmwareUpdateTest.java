/*
 * Tests the firmware helper and firmware updates with an audio-only device. The helper reads both
 * versions over the audio link, then either offers a device update or reports that the firmwares
 * are current. A device update runs in `ProgressiveDlgActivity`, and its result is passed back
 * along the chain with `host.deliverResult`. The tests also cover Back during the version read,
 * Cancel during an update, and an update resumed at the next connection from a stored
 * FW_UPDATE_STATE.
 */
package com.jalvara.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;

public class FirmwareUpdateTest extends AppTest {
    private JalvaRaDevice device;

    private void connectAudioOnlyDevice() throws InterruptedException {
        device = new JalvaRaDevice(host, false);
        launchWith(device);
    }

    /** Reads the versions in the helper, then starts the device update that it offers. */
    private ProgressiveDlgActivity startDeviceUpdate(FirmwareHelperActivity helper) throws InterruptedException {
        // The update button becomes visible only after both versions have been read, hence the 20
        // s wait before clicking it.
        host.waitUntil(() -> helper.findViewById(R.id.update_fw).getVisibility() == View.VISIBLE, 20000);
        helper.findViewById(R.id.update_fw).performClick();
        return host.startNextActivity();
    }

    private String text(FirmwareHelperActivity helper, int id) {
        return ((TextView) helper.findViewById(id)).getText().toString();
    }

    @Test(timeout = 60000)
    public void helperReadsBothVersionsAndOffersTheDeviceUpdate() throws Exception {
        connectAudioOnlyDevice();
        FirmwareHelperActivity helper = openFirmwareHelper();
        host.waitUntil(() -> text(helper, R.id.firmware_version).contains("\n"), 20000);
        assertEquals("Firmware version\n0300.00010005", text(helper, R.id.firmware_version));
        assertTrue(text(helper, R.id.main_text).startsWith("We have a new device firmware"));
        assertEquals(View.VISIBLE, helper.findViewById(R.id.update_fw).getVisibility());
    }

    @Test(timeout = 60000)
    public void helperSaysWhenTheFirmwaresAreCurrent() throws Exception {
        connectAudioOnlyDevice();
        // The versions are changed after launch but before the helper opens, so the helper's read
        // sees 0x0308 and 0x10006 and offers no update.
        device.firmwareVersion = 0x0308;
        device.btFirmwareVersion = 0x10006;
        FirmwareHelperActivity helper = openFirmwareHelper();
        host.waitUntil(() -> text(helper, R.id.firmware_version).contains("\n"), 20000);
        assertEquals("You have the latest firmwares.", text(helper, R.id.main_text));
        assertEquals(View.INVISIBLE, helper.findViewById(R.id.update_fw).getVisibility());
    }

    private byte[] raw(int id) throws Exception {
        // Reads the whole raw resource. try-with-resources closes the stream even if reading
        // fails.
        try (InputStream in = host.app.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    @Test(timeout = 60000)
    public void backStopsTheVersionReadAndReturnsOk() throws Exception {
        connectAudioOnlyDevice();
        FirmwareHelperActivity helper = openFirmwareHelper();
        HeadsetService service = host.service(HeadsetService.class);
        // Waiting for command 0x80 makes Back arrive while the version read is still in progress.
        host.waitUntil(() -> device.commands.contains(0x80), 10000);
        helper.onBackPressed();
        host.waitUntil(() -> !service.bReadFWRunning(), 10000);
        assertEquals(FirmwareHelperActivity.RESULT_OK, shadowOf(helper).getResultCode());
        assertTrue(helper.isFinishing());
        // `performDestroy` is called through reflection so the activity's destroy code runs and
        // its receivers can be checked as unregistered.
        ReflectionHelpers.callInstanceMethod(helper, "performDestroy");
        assertFalse(receiverOfStillRegistered(FirmwareHelperActivity.class));
    }

    @Test(timeout = 90000)
    public void deviceUpdateSendsTheImageWithProgressAndAsksForAPowerCycle() throws Exception {
        connectAudioOnlyDevice();
        FirmwareHelperActivity helper = openFirmwareHelper();
        ProgressiveDlgActivity progress = startDeviceUpdate(helper);
        assertEquals("APROM Firmware", ((TextView) progress.findViewById(R.id.update_item_text)).getText().toString());
        host.waitUntil(progress::isFinishing, 60000);

        byte[] image = raw(R.raw.aprom_0308);
        // The device's image may be longer than the file, so only its first `image.length` bytes
        // are compared.
        assertTrue(Arrays.equals(image, Arrays.copyOf(device.image(), image.length)));
        assertTrue(device.commands.containsAll(Arrays.asList(0x42, 0x43, 0x44, 0xC0, 0x41)));
        // Progress ends at one plus the number of 32-byte blocks, rounded up. For example, a
        // 1000-byte image gives (1000 + 31) / 32 = 32 blocks, so progress ends at 33.
        assertEquals(1 + (image.length + 31) / 32, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());

        // Results travel back step by step, from progress to helper and from helper to main. Main
        // then stores FW_UPDATE_STATE 1 and shows the reset dialog.
        host.deliverResult(progress, helper);
        host.waitUntil(helper::isFinishing, 5000);
        host.deliverResult(helper, main);
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals(1, host.app.getSharedPreferences(MainActivity.SHARED_KEY, 0).getInt("FW_UPDATE_STATE", -1));
        assertEquals("Device Reset Request", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test(timeout = 60000)
    public void cancelAbortsTheUpdate() throws Exception {
        connectAudioOnlyDevice();
        FirmwareHelperActivity helper = openFirmwareHelper();
        ProgressiveDlgActivity progress = startDeviceUpdate(helper);
        HeadsetService service = host.service(HeadsetService.class);
        host.waitUntil(() -> device.commands.contains(0x42), 20000);
        // Cancel is pressed once 0x42 has reached the device, so the update is stopped part-way.
        // The DFU stops, the helper's result is RESULT_CANCELED, and 0x41 is never sent.
        progress.findViewById(R.id.cancel).performClick();
        host.deliverResult(progress, helper);
        host.waitUntil(() -> !service.bDFURunning(), 20000);
        assertEquals(FirmwareHelperActivity.RESULT_CANCELED, shadowOf(helper).getResultCode());
        assertFalse(device.commands.contains(0x41));
    }

    @Test(timeout = 90000)
    public void storedStateOneResumesWithTheBtFirmwareAtTheNextConnection() throws Exception {
        // Stored before launch, state 1 makes the app start the helper and the progress screen on
        // its own once the device connects.
        host.app.getSharedPreferences(MainActivity.SHARED_KEY, 0).edit().putInt("FW_UPDATE_STATE", 1).commit();
        connectAudioOnlyDevice();
        host.waitUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
        FirmwareHelperActivity helper = host.startNextActivity();
        ProgressiveDlgActivity progress = host.startNextActivity();
        assertEquals("Restore BT Firmware", ((TextView) progress.findViewById(R.id.update_item_text)).getText().toString());
        host.waitUntil(progress::isFinishing, 60000);
        byte[] image = raw(R.raw.bt_code_106);
        assertTrue(Arrays.equals(image, Arrays.copyOf(device.image(), image.length)));
        // The resumed run writes the BT image and sends 0x46, 0x47 and 10.
        assertTrue(device.commands.containsAll(Arrays.asList(0x46, 0x47, 10)));
    }
}

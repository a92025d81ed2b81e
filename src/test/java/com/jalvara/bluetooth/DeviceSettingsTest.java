/*
 * Tests the device settings screen, `SetParameter`, opened from the main screen's firmware-helper
 * button over SPP. The device is seeded with option values before launch. The tests check how
 * those values show in the widgets and which options are written back on OK, Default, Cancel, or
 * after the media-audio confirmation dialog. Firmware version decides which widgets are visible
 * and whether settings open at all.
 */
package com.jalvara.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class DeviceSettingsTest extends AppTest {
    private JalvaRaDevice device;

    /**
     * Options 1, 5 and 4 are seeded before launch so the screen reads them when it opens.
     * `optionWrites` is cleared after opening, so only writes caused by the test's own clicks are
     * counted.
     */
    private SetParameter openSettings(int firmwareVersion) throws InterruptedException {
        device = new JalvaRaDevice(host, true);
        device.sppFirmwareVersion = firmwareVersion;
        device.options.put(1, 0);   // caller ID off
        device.options.put(5, 150); // off-hook power
        device.options.put(4, 5);   // hook speed
        launchWith(device);
        main.findViewById(R.id.firmware_helper).performClick();
        SetParameter settings = host.startNextActivity();
        device.optionWrites.clear();
        return settings;
    }

    private static boolean checked(SetParameter settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    private static int position(SetParameter settings, int id) {
        return ((Spinner) settings.findViewById(id)).getSelectedItemPosition();
    }

    @Test(timeout = 60000)
    public void settingsShowTheDeviceValuesAndOkWritesOnlyWhatChanged() throws Exception {
        SetParameter settings = openSettings(0x0301);
        assertFalse(checked(settings, R.id.cellerID));
        // Echo cancel is checked even though this test never seeds it.
        assertTrue(checked(settings, R.id.echoCancel));
        // The seeded off-hook power of 150 shows at spinner position 2, and hook speed 5 at
        // position 1.
        assertEquals(2, position(settings, R.id.offHookPower));
        assertEquals(1, position(settings, R.id.HookSpeed));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DTMFCmd).getVisibility());

        // Caller ID goes from off to on and off-hook power moves to position 0. OK writes option 1
        // and then option 5, in that order. Hook speed, option 4, is unchanged and is not written.
        settings.findViewById(R.id.cellerID).performClick();
        ((Spinner) settings.findViewById(R.id.offHookPower)).setSelection(0);
        settings.findViewById(R.id.buttonOK).performClick();

        assertEquals(Arrays.asList(1, 5), device.optionWrites);
        assertEquals(1, (int) device.options.get(1));
        assertEquals(2, (int) device.options.get(5)); // position 0 (225) goes out as 2
        // The screen finishes itself after OK.
        assertTrue(settings.isFinishing());
    }

    @Test(timeout = 60000)
    public void olderFirmwareHidesWhatItDoesNotSupport() throws Exception {
        SetParameter settings = openSettings(0x0205);
        // Firmware 0x0205 leaves these six widgets INVISIBLE rather than GONE.
        for (int id : new int[] {R.id.DTMFCmd, R.id.RoboCall, R.id.MICVolume, R.id.SpeakerVolume, R.id.micVolume, R.id.speakerVolume}) {
            assertEquals(View.INVISIBLE, settings.findViewById(id).getVisibility());
        }
        // Clicking the hidden RoboCall box and then OK writes nothing, so a hidden option cannot
        // cause a write.
        settings.findViewById(R.id.RoboCall).performClick();
        settings.findViewById(R.id.buttonOK).performClick();
        assertTrue(device.optionWrites.isEmpty());
    }

    @Test(timeout = 60000)
    public void defaultResetsTheWidgetsOnlyAndCancelWritesNothing() throws Exception {
        SetParameter settings = openSettings(0x0301);
        // Default resets only the widgets: caller ID on, positions 1 and 2. Cancel then leaves the
        // device's option 1 at its seeded 0.
        settings.findViewById(R.id.buttonDefault).performClick();
        assertTrue(checked(settings, R.id.cellerID));
        assertEquals(1, position(settings, R.id.offHookPower));
        assertEquals(2, position(settings, R.id.HookSpeed));
        settings.findViewById(R.id.buttonCancel).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(device.optionWrites.isEmpty());
        assertEquals(0, (int) device.options.get(1));
    }

    @Test(timeout = 60000)
    public void mediaAudioChangeIsWrittenOnlyWhenTheMainScreenDialogIsConfirmed() throws Exception {
        SetParameter settings = openSettings(0x0301);
        // Toggling A2DP and pressing OK opens a confirmation dialog on the main screen instead of
        // writing at once.
        settings.findViewById(R.id.A2DP).performClick();
        settings.findViewById(R.id.buttonOK).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Change Media Audio Setting", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(device.optionWrites.isEmpty());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The write happens on the main looper after the positive button, so the looper is idled
        // before option 10 is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(10), device.optionWrites);
        assertEquals(1, (int) device.options.get(10));
    }

    @Test(timeout = 60000)
    public void firmwareOutsideTheSupportedRangeGetsNoSettings() throws Exception {
        device = new JalvaRaDevice(host, true);
        device.sppFirmwareVersion = 0x0401;
        launchWith(device);
        // Clears earlier dialogs so the latest one can only come from this click.
        ShadowDialog.reset();
        main.findViewById(R.id.firmware_helper).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Function NOT supported", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Firmware 0x0401 is outside the supported range: only the "Function NOT supported" dialog
        // appears, and no settings activity is started.
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}

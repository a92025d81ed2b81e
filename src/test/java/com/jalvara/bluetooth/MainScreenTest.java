/*
 * Checks what the main screen shows and asks for when it starts: the red offline status with the
 * option boxes hidden, the Bluetooth permission request and the dialog that explains a refusal,
 * the product page link, and the dialogs or status for a phone without Bluetooth, with Bluetooth
 * off, or without off-call SCO. Each test that changes the phone does so before the screen is
 * started, since the screen checks these at start.
 */
package com.jalvara.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

    /**
     * Reads the body text of an AlertDialog through the platform message view; a dialog without
     * that view makes getText throw a NullPointerException.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Starts the screen as the launcher does, and runs it through pause, stop and destroy. */
    private MainActivity startAndClose() {
        // Builds the activity directly rather than through host.launch, so the services the app
        // asks to start are not started; setup runs it up to resumed and visible.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        main = screen.get();
        screen.pause().stop().destroy();
        return main;
    }

    @Test(timeout = 30000)
    public void launcherStartShowsOfflineWithTheOptionBoxesHidden() throws Exception {
        main = host.launch();
        TextView status = main.findViewById(R.id.line_status);
        assertEquals(main.getString(R.string.device_offline), status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // The boxes must be INVISIBLE, not GONE, so they keep their place in the layout.
        for (int id : new int[] {R.id.notifications_enable, R.id.notifications_all_enable, R.id.enable_hangout_assistant, R.id.enable_auto_start_app}) {
            assertEquals(View.INVISIBLE, main.findViewById(id).getVisibility());
        }
        // host.service looks the service up among those the host created, so these lines also fail
        // if the app never bound HeadsetService or started MyCallHelper.
        assertSame(main, host.service(HeadsetService.class).mParentActivity);
        assertNotNull(host.service(MyCallHelper.class));
    }

    @Test(timeout = 30000)
    public void missingBluetoothPermissionsAreAskedForAndARefusalIsExplained() {
        // The host grants both permissions in its constructor; denying them here makes the screen
        // ask for them at start.
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        main = host.launch();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN}, request.requestedPermissions);
        // Granting BLUETOOTH but refusing BLUETOOTH_ADMIN checks that the dialog names only the
        // refused permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Idling the main looper runs the work queued by the result before the latest dialog is
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals("Please enable the \"App Permissions\" for android.permission.BLUETOOTH_ADMIN. Then, start \"JalvaRa\" again.",
            message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test(timeout = 30000)
    public void moreInfoOpensTheProductPage() throws Exception {
        main = host.launch();
        main.findViewById(R.id.more_info).performClick();
        Intent web = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.product-site.example"), web.getData());
    }

    @Test(timeout = 30000)
    public void withoutBluetoothAnErrorShowsAndTheScreenLivesOn() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // The screen is taken through pause, stop and destroy with no adapter, and the error
        // dialog must still be the latest one afterwards.
        startAndClose();
        assertEquals("Bluetooth is not supported on this phone. Aborted.", message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertEquals(main.getString(R.string.device_offline), status());
    }

    @Test(timeout = 30000)
    public void bluetoothOffAsksToEnableIt() throws Exception {
        // This overrides the enabled adapter that the host sets up, so the screen finds Bluetooth
        // off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main = host.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please turn on Bluetooth service. Then, start \"JalvaRa\" again.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // getNextStartedActivityForResult only sees activities started for a result, so the enable
        // request must be started that way.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    @Test(timeout = 30000)
    public void withoutOffCallScoTheStatusReadsNotSupported() {
        // The host makes off-call SCO available; turning it off before start makes the status read
        // not supported instead of offline.
        shadowOf(host.app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(false);
        startAndClose();
        assertEquals(main.getString(R.string.not_supported), status());
    }
}

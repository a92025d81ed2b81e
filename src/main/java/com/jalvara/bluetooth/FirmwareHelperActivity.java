/*
 * Checks the device's firmware against the versions bundled with the app and drives an update,
 * talking to a worker only through broadcasts on the MSG_FWHELP action: requests carry a "request"
 * extra and replies carry a "result" extra. A fresh launch stores 0 under TAG_FW_VERSION_CHECK and
 * asks for versions. The "versions" reply refreshes the labels, and updateMainMessage stores flags
 * 0 to 3 there and shows the update button when something is older. A launch with a positive
 * "state" extra instead continues a Bluetooth update chosen by the stored flags. Each update opens
 * ProgressiveDlgActivity with request code 112, and onActivityResult turns its outcome into this
 * activity's result.
 */
package com.jalvara.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

public class FirmwareHelperActivity extends AppCompatActivity {

    private static final String TAG = "FirmwareHelperActivity";

    /**
     * Used both for the requests this activity sends and for the replies it receives; the receiver
     * tells them apart because only replies carry a "result" extra, so it ignores its own
     * requests.
     */
    protected static final String MSG_FWHELP = "com.jalvara.bluetooth.FIRMWARE_HELPER_SERVICE";

    private ConstraintLayout mCurrentLayout;
    private Button mButton;
    private PopupWindow mPopupWindow;

    /**
     * Target versions bundled with the app; updateMainMessage offers an update when the device
     * reports anything lower.
     */
    private static final int mCurrentFWVersion = DevFirmwareUpdateWorker.APPFW_VER;
    private static final int mCurrentBtFWVersion = DevFirmwareUpdateWorker.BTFW_VER;
    /**
     * Last versions reported by the worker; they stay 0 until a "versions" reply gives a
     * non-negative value, and a missing or negative extra keeps the previous value.
     */
    private int mFwVersion = 0;
    private int mBtFwVersion = 0;
    /**
     * Selects which update the button and onActivityResult deal with: true for Bluetooth firmware,
     * false for device firmware; set by updateMainMessage or by a resumed launch in onCreate.
     */
    private boolean mbUpdateBtFirmware = false;

    /**
     * Preference key holding updateMainMessage's flags: 0 nothing to do, 1 device firmware only, 2
     * Bluetooth only, 3 both; a later launch with a positive "state" reads it back.
     */
    private static final String TAG_FW_VERSION_CHECK ="FW_FIRMWARE_VERSION_CHECK";

    FwHelperReceiver nReceiver;

    /**
     * Any build without FLAG_DEBUGGABLE counts as release, and ShowLog stays silent there.
     */
    protected boolean ifRelease() {
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return false;
        else return true;
    }

    /**
     * Uses String.format, so fmt must match args; output goes to standard out.
     */
    protected void ShowLog(String fmt, Object... args) {
        if (ifRelease())
            return;
        String ss = String.format(fmt, args);
        System.out.println(TAG + ": " + ss);
    }

    /**
     * Writes to this activity's own preferences in private mode; commit blocks until the value is
     * stored, so it is in place before the following broadcast is sent.
     */
    private void WritePreference (String varname, int value) {
        SharedPreferences pref = this.getPreferences (0);
        SharedPreferences.Editor editor = pref.edit ();
        editor.putInt (varname, value);
        editor.commit ();
    }

    /**
     * Returns the given default when the key is absent; callers pass -1 so a missing entry never
     * matches the flag value 3.
     */
    private int ReadPreference (String varname, int value) {
        SharedPreferences pref = this.getPreferences (0);
        return pref.getInt (varname, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_helper);
        mCurrentLayout = findViewById (R.id.fwhelp);

        // Back stops the worker and returns RESULT_OK, the same as onBackPressed.
        Button btn = findViewById (R.id.back);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send_worker_stop ();
                setResult (RESULT_OK);
                finish ();
            }
        });

        // Hidden and deactivated until updateMainMessage finds an outdated version.
        btn = findViewById (R.id.update_fw);
        btn.setVisibility (View.INVISIBLE);
        btn.setActivated (false);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mbUpdateBtFirmware is true here only when the Bluetooth firmware alone is
                // outdated; the progress screen gets state 3 for a Bluetooth update and 0 for a
                // device update.
                if (mbUpdateBtFirmware) {
                    send_worker_update_btfw (true);
                    start_progressive_dlg (3);
                } else {
                    send_worker_updatefw ();
                    start_progressive_dlg(0);
                }
            }
        });

        nReceiver = new FwHelperReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction (MSG_FWHELP);
        // Only broadcasts from senders holding MyCallHelper.MSG_PERMISSION arrive; registration
        // comes before the first request so the reply cannot be missed.
        registerReceiver (nReceiver, filter, MyCallHelper.MSG_PERMISSION, null);

        // Bundle.getInt yields 0 for a missing "state", so only an explicit positive value takes
        // the resume path.
        Bundle bundle = getIntent ().getExtras ();
        int new_update_step = -1;
        if (bundle != null) {
            new_update_step = bundle.getInt("state");
        }
        if (new_update_step > 0) {
            int res = ReadPreference(TAG_FW_VERSION_CHECK, -1);
            mbUpdateBtFirmware = true;
            // Stored flags 3 (both outdated) start the Bluetooth update with progress state 3; any
            // other value, including -1 for no entry, sends the recover request with progress
            // state 1.
            if (res == 3) {
                send_worker_update_btfw(true);
                start_progressive_dlg(3);
            } else {
                send_worker_update_btfw(false);
                start_progressive_dlg(1);
            }
        } else {
            ShowLog("Start read versions");
            mbUpdateBtFirmware = false;
            // The key holds 0 until updateMainMessage writes the outcome of this check.
            WritePreference(TAG_FW_VERSION_CHECK, 0);
            send_worker_read_version();
        }
    }

    @Override
    protected void onDestroy () {
        // Pairs with the registration in onCreate.
        unregisterReceiver (nReceiver);
        super.onDestroy ();
    }

    @Override
    public void onBackPressed () {
        ShowLog("BACK");
        send_worker_stop ();
        setResult (RESULT_OK);
        finish ();
    }

    /**
     * Opens the progress screen with a state chosen by the callers (0 device update, 1 Bluetooth
     * recover, 3 Bluetooth update) under request code 112, which onActivityResult matches.
     */
    private void start_progressive_dlg (int value) {
        Intent intent = new Intent (FirmwareHelperActivity.this, ProgressiveDlgActivity.class);
        Bundle bundle = new Bundle ();
        bundle.putInt ("state", value);
        intent.putExtras (bundle);
        startActivityForResult(intent, 112);
    }

    /**
     * The reply comes back as a "versions" result handled by FwHelperReceiver.
     */
    private void send_worker_read_version () {
        Intent intent = new Intent(MSG_FWHELP);
        intent.putExtra("request", "read_version");
        sendBroadcast(intent);
    }

    private void send_worker_stop () {
        Intent intent = new Intent(MSG_FWHELP);
        intent.putExtra("request", "stop_worker");
        sendBroadcast(intent);
    }

    private void send_worker_updatefw () {
        Intent intent = new Intent(MSG_FWHELP);
        intent.putExtra("request", "update_firmware");
        sendBroadcast(intent);
    }

    /**
     * true asks for update_bt_firmware, false for recover_bt_firmware; the log labels the choice
     * as a device reboot.
     */
    private void send_worker_update_btfw(boolean update) {
        ShowLog("Reboot device: %s", update ? "Yes" : "No");
        Intent intent = new Intent(MSG_FWHELP);
        intent.putExtra("request", update ? "update_bt_firmware" : "recover_bt_firmware");
        sendBroadcast(intent);
    }

    /**
     * Sent when the progress screen ends with anything but RESULT_OK.
     */
    private void send_worker_cancel_updatefw() {
        Intent intent = new Intent (MSG_FWHELP);
        intent.putExtra ("request", "cancel_update");
        sendBroadcast (intent);
    }

    /**
     * Relays progress under the separate PROGBAR_SERVICE action, with the value under "progress"
     * instead of "percentage".
     */
    private void send_worker_progress (int progress) {
        Intent intent = new Intent("com.jalvara.bluetooth.PROGBAR_SERVICE");
        intent.putExtra ("progress", progress);
        sendBroadcast (intent);
    }

    private class FwHelperReceiver extends BroadcastReceiver {

        public FwHelperReceiver () {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ();
            // Only replies with a "result" extra lead to work; the activity's own requests on this
            // action have none and fall through.
            if (action.equals (MSG_FWHELP)) {
                String result = intent.getStringExtra ("result");
                if (result != null && result.equals ("versions")) {
                    // -1 marks a missing extra, so a reply carrying only one version leaves the
                    // other unchanged.
                    int data = intent.getIntExtra ("fwver", -1);
                    if (data > -1) {
                        mFwVersion = data;
                    }
                    data = intent.getIntExtra ("btver", -1);
                    if (data > -1) {
                        mBtFwVersion = data;
                    }
                    ShowLog ("FwHelper: %x.%x", mFwVersion, mBtFwVersion);
                    // now update UI ...
                    runOnUiThread (new Runnable () {
                        @Override
                        public void run() {
                            updateFirmwareVersion ();
                            updateMainMessage ();
                        }
                    });
                }
                else
                if (result != null && result.equals ("progress")) {
                    // Missing or negative percentages are dropped instead of relayed.
                    int data = intent.getIntExtra ("percentage", -1);
                    if (data >= 0) {
                        send_worker_progress (data);
                    }
                }
            }
        }

    }

    /**
     * Device firmware takes priority: if it is older, flags become 1, or 3 when Bluetooth is older
     * too, and mbUpdateBtFirmware stays false so the button starts the device update. Only when
     * device firmware is current and Bluetooth is older do flags become 2 with mbUpdateBtFirmware
     * true. E.g. both older stores 3, which a later resumed launch reads to go on with the
     * Bluetooth update.
     */
    protected void updateMainMessage () {
        TextView msg_label = findViewById (R.id.main_text);
        Button activate = findViewById (R.id.update_fw);
        // 1: device firmware update, 2: Bluetooth firmware update, 3: both
        int versionFlags = 0;
        String msg_text = "";
        mbUpdateBtFirmware = false;
        if (mFwVersion < mCurrentFWVersion) {
            versionFlags = 1;
            msg_text = "We have a new device firmware for your device. Would you want update it now? It would take about 50 minutes and you can not close this APP until it completes";
            activate.setVisibility (View.VISIBLE);
            activate.setActivated(true);
            if (mBtFwVersion < mCurrentBtFWVersion)
                versionFlags |= 2;
        } else if (mBtFwVersion < mCurrentBtFWVersion) {
            mbUpdateBtFirmware = true;
            versionFlags = 2;
            msg_text = "We have a new Bluetooth firmware for your device. Would you want update it now? It would take about 10 minutes and you can not close this APP until it completes";
            activate.setVisibility (View.VISIBLE);
            activate.setActivated (true);
        } else {
            versionFlags = 0;
            msg_text = "You have the latest firmwares.";
            activate.setVisibility (View.INVISIBLE);
            activate.setActivated (false);
        }
        ShowLog ("VersionFlags = %d",versionFlags);
        WritePreference(TAG_FW_VERSION_CHECK, versionFlags);
        msg_label.setText (msg_text);
        msg_label.invalidate ();
    }

    /**
     * Shows both versions in zero-padded hex: the two low bytes of mFwVersion, then bits 16 to 23
     * and the low 16 bits of mBtFwVersion; 0x0102 with 0x00050007 shows "0102.00050007".
     */
    protected void updateFirmwareVersion () {
        TextView textV = findViewById (R.id.firmware_version);
        String version = String.format("Firmware version\n%02x%02x.%04x%04x",
                (mFwVersion >> 8) & 0xff, mFwVersion & 0xff, (mBtFwVersion >> 16) & 0xff, mBtFwVersion & 0xffff);
        textV.setText (version);
        textV.invalidate ();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 112) {
            if (resultCode == RESULT_OK) {
                ShowLog("fw_progress_helper: ok");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mbUpdateBtFirmware) {
                            int flags = ReadPreference(TAG_FW_VERSION_CHECK, -1);
                            ShowLog("flags=" + flags);
                            setResult(flags == 3 ? 2 : 3);
                        } else
                            setResult(1);
                        finish();
                    }
                });
            } else {
                ShowLog("w_progress_helper: not ok");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        send_worker_cancel_updatefw();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }
    }
}

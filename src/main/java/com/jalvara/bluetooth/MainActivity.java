/*
 * Runs the main screen of an app that drives a paired Bluetooth device. On creation it checks
 * Bluetooth, permissions and off-call SCO support, starts and binds a local headset service, and
 * wires up the status line, buttons and option boxes. When device_online runs, it probes bonded
 * devices over RFCOMM to choose between a serial-port path (an SppService reader) and an
 * audio-profile path, then sets up the call-helper feature. Audio sessions pair a Bluetooth SCO
 * link with an optional AudioInWorker recorder; enable_bt_audio, stop_bt_audio and
 * stopJalvaRaService open and close them, often from background threads that poll the service's
 * HFP flag. The service reference, reader, recorder and most flags are static fields shared by the
 * UI thread, those worker threads and the service, which receives this activity once binding
 * completes.
 */
package com.jalvara.bluetooth;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Settings are stored as int entries in one preferences file. Call-helper commands go out as
 * package-restricted broadcasts on a single action string, which this activity's own receiver also
 * listens to.
 */
public class MainActivity extends Activity {
    /**
     * Incremented for every posted notification, so each one gets a new id and never replaces an
     * earlier one.
     */
    private int     notification_idx = 0;
    private static final String TAG = "MainActivity";
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    private static final int REQUEST_ENABLE_BT      = 1;
    private static final int REQUEST_BT_PROFILES    = 2;
    /**
     * Captured once when the class loads. Every API-level branch here uses it except
     * show_notification and show_alert_dlg, which read Build.VERSION.SDK_INT directly.
     */
    private static final int VERSION_SDK_INT        =  Build.VERSION.SDK_INT;
    /**
     * Service UUID that scanJalvaRaDevice uses when it opens the probe RFCOMM socket.
     */
    private static final UUID BLUETOOTH_SPP         = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Name of the private preferences file. ReadPreference and WritePreference read and write
     * every key below as an int in it.
     */
    protected static final String SHARED_KEY            = "jalvaRa_bt";
    private static final    String TAG_ENABLE_HANGOUTHELPER = "ENABLE_HANGOUT_HELPER" ;
    /**
     * Its stored key string differs from the value of TAG_ENABLE_HANGOUTHELPER, so the two
     * settings keep separate entries despite the similar names.
     */
    private static final   String TAG_ENABLE_ALL_NOTIFICATIONS ="TAG_ENABLE_HANGOUTHELPER";
    private static final    String TAG_ENABLE_NOTIFICATIONS = "ENABLE_NOTIFICATION";
    protected static final  String TAG_ENABLE_AUTORUN = "ENABLE_AUTORUN";
    private static final    String TAG_ENABLE_FW_UPDATE = "ENABLE_AUTO_FW_UPDATE";
    private static final    String TAG_ENABLE_SERVICE = "ENABLE_DEVICE_SERVICE";
    /**
     * onActivityResult writes 1 or 0 here for request 105; start_fw_helper and device_online read
     * it with default -1. In device_online a value above 0 reopens the firmware helper, but only
     * on the audio-profile path.
     */
    private static final    String TAG_FW_UPDATE_STATE = "FW_UPDATE_STATE";
    /**
     * onCreate compares the launch intent's TAG_EXTRA_MESSAGE extra with this value. On a match it
     * counts an autorun launch and later sends the task to the back.
     */
    protected static final  String TAG_AUTORUN = "AutoRun";
    protected static final  String TAG_EXTRA_MESSAGE ="extra_message";
    /**
     * Request code passed with the overlay-permission screen; onActivityResult has no branch for
     * it.
     */
    private static final int DRAWOVERLAY_REQUEST_CODE = 0x10000001;
    protected static Button   mfwHelperBtn;

    /**
     * Set in onCreate, so getInstance returns the most recently created activity, or null before
     * any onCreate has run in this process.
     */
    private static MainActivity instance;

    /**
     * String resource id of the current status. It is static so it outlives a recreated activity,
     * and onResume repaints the status line from it.
     */
    protected static int mConnectionStatus = R.string.system_idle;
    protected AudioManager mAudioManager;
    public BluetoothSocket mBtSocket = null;

    /**
     * Token of the latest trigger_google_assistant_patch call. Each audio_session_stopper thread
     * compares its own token with it and gives up once a newer call has replaced it.
     */
    private static long mStopperTimeStamp = 0;

    /**
     * The default of 4 is replaced in onCreate by 80% of the SCO stream maximum, using integer
     * division; for a maximum of 15 that is 15*80/100 = 12.
     */
    private static  int mVoiceVolumeDef = 4;
    protected int mPlaybackLatency = 0;

    /**
     * At most one recorder exists. start_recorder creates it, and stopJalvaRaService stops it,
     * waits for it and sets it back to null.
     */
    private static AudioInWorker m_recWorker = null;
    private static HeadsetService mHeadsetService;
    /**
     * Guards doBindService and doUnbindService so that neither binds or unbinds twice.
     */
    private static boolean mIsBound;
    /**
     * Becomes 1 only for a launch carrying the autorun extra. That launch then moves the task to
     * the back, and device_online waits 20 s instead of 10 s for audio profiles.
     */
    private int mAutoRun = 0;
    private static boolean mbDeviceOnline = false;
    /**
     * Set by startDfuNow and cleared by stopJalvaRaService and by the first image tap. While it is
     * set, onTxRxCompleted keeps the session, enableDFU skips re-arming and the tap window widens
     * to 10 s.
     */
    private static boolean mbTriggerDFU = false;
    /**
     * True from start_fw_helper until onActivityResult receives request 105. While it is set,
     * startDfuNow calls the DFU worker directly instead of opening a session first.
     */
    private static boolean mbTriggerReadFw = false;
    private static boolean mbReadFwVersion = false;
    protected static boolean mbEnableAutoFWUpdate = false;
    private MainActivityReceiver nReceiver;
    /**
     * True when getJalvaraType found a bonded device that accepts the serial-port probe. It
     * selects the serial path or the audio-profile path in most methods below.
     */
    protected boolean mC2JBTSPP = false;
    private TextView mtx_deviceFirmware;
    /**
     * Caches the probe result until device_offline clears it, so getJalvaraType scans bonded
     * devices at most once per online period.
     */
    private boolean mDeviceTypeKnown = false;
    private static SppService m_sppService = null;
    /**
     * Last value read by isBTFirmwareReady, which may be -1 or out of range when the read fails.
     * It is shown in hex in the status text and in the firmware dialog.
     */
    protected int gCurFirmwareVersion =0;
    protected static TextView mLineStatusView;

    protected static boolean mbAllowAllNotifications = false;
    protected static boolean mbAllowNotifications = true;

    protected static boolean mbHasHangoutHelper = false;
    /**
     * True between onResume and onPause or onStop, so it tracks whether the activity is in the
     * foreground.
     */
    protected static boolean mbDlgShown  = false;

    /**
     * Only logs focus changes; no branch pauses or resumes audio.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    ShowLog("AudioFocus Loss");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    ShowLog("AudioFocus Transient");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    ShowLog("AudioFocus Duck");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    ShowLog("AudioFocus Granted");
                    break;
                default:
                    ShowLog("AudioFocus: " + focusChange);
                    break;
            }
        }
    };

    /**
     * In release builds it returns before calling String.format, so a format/argument mismatch can
     * throw only in debuggable builds.
     */
    protected void ShowLog(String format, Object... args) {
        if (ifRelease())
            return;
        String text = String.format(format, args);
        System.out.println(TAG + ": " + text);
    }

    /**
     * Also debug-only. The toast is posted to the UI thread and cancelled after 1 s, which is
     * shorter than LENGTH_SHORT.
     */
    protected  void ShowToast(String format, Object... args) {
        if (ifRelease())
            return ;

        final String text = String.format(format, args);
        runOnUiThread(new Runnable() {
            public void run() {
                final Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
                toast.show();
                // This Handler is created inside the UI-thread runnable, so it binds to the main
                // looper and the cancel runs there.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 1000);
            }
        });
    }


    /**
     * Opens the system overlay screen for this package only when the permission is missing;
     * nothing is launched when it is already granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(getApplicationContext())) {
            startActivityForResult(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())),
                DRAWOVERLAY_REQUEST_CODE
            );
        }
    }

    /**
     * Collects only the permissions not yet granted and asks for them in a single request with
     * code 1, the only code onRequestPermissionsResult handles. An empty list asks nothing.
     */
    private void check_permission() {
        int i;

        // check permissions
        String[] permissions         =  new String[]{
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
        };

        //checking of permissions.
        List<String> permissionsAsked = new ArrayList<String>();

        for (i = 0; i < permissions.length; i++) {
            int permission = ContextCompat.checkSelfPermission(this, permissions[i]);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                ShowLog("permission is not granted [%d: %s]", i, permissions[i]);
                permissionsAsked.add(permissions[i]);
            }
        }

        //if empty nothing to ask for
        if (!permissionsAsked.isEmpty()) {
            //We need to ask for permissions
            ShowLog("Ask permission[%s]",permissionsAsked);
            // toArray needs a sized array of the requested type; with the exact size the list
            // fills this array in place.
            String [] items = new String[permissionsAsked.size()];
            permissionsAsked.toArray(items);
            ActivityCompat.requestPermissions(this ,items,1);
        }
    }

    /**
     * Opens the system details page for this package, where the user can grant permissions by
     * hand.
     */
    private void openAppSettingPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which opens the app details page.
     */
    private void show_permission_warning_dlg(String name) {
        ShowLog("show permission warnings: %s", name);
        // Each dialog helper wraps its OK action in a local ICallback class that show_alert_dlg
        // invokes; an empty callback just dismisses the dialog.
        class myCallback implements ICallback {
            public void callback() {
                openAppSettingPage();
            }
        }

        myCallback callback = new myCallback();

        show_alert_dlg("Warning", "Please enable the \"App Permissions\" for " + name + ". Then, start \"JalvaRa\" again.",callback, false);
    }

    /**
     * Shows the system prompt to turn Bluetooth on. onActivityResult has no branch for
     * REQUEST_ENABLE_BT, so nothing follows its result.
     */
    private void openBluetoothSettingPage() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    /**
     * On return onActivityResult reruns setupHangoutHelper, so the profile check repeats after the
     * user leaves the settings screen.
     */
    private void showBluetoothSettingPage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivityForResult(intent, REQUEST_BT_PROFILES);
    }

    private void show_no_bt_dlg() {
        ShowLog("show no bt warning");
        class myCallback implements ICallback {
            public void callback() {
            }
        }

        myCallback callback = new myCallback();

        show_alert_dlg("Error", "Bluetooth is not supported on this phone. Aborted.",callback, false);
    }

    private void show_bt_firmware_dlg() {
        class myCallback implements ICallback {
            public void callback() {
            }
        }

        myCallback callback = new myCallback();
        // The version is formatted with %x, so 0x200 appears as "200".
        show_alert_dlg("Function NOT supported", String.format("JalvaRa's Firmware version:%x does NOT support (Hangout Helper) nor (Device Setting). \nPlease upgrade the JalvaRa firmware to use these functions.", gCurFirmwareVersion), callback, false);
    }

    private void show_bt_service_dlg() {
        ShowLog("show bt service warnings");
        class myCallback implements ICallback {
            public void callback() {
                openBluetoothSettingPage();
            }
        }

        myCallback callback = new myCallback();

        show_alert_dlg("Warning", "Please turn on Bluetooth service. Then, start \"JalvaRa\" again.",callback, false);
    }

    private void show_bt_a2dp_dlg() {
        class myCallback implements ICallback {
            public void callback() {
                showBluetoothSettingPage();
            }
        }

        myCallback callback = new myCallback();

        show_alert_dlg("JalvaRa's Audio Profiles", "Bluetooth's 'Media audio' (Advanced Audio Distribution Profile) and 'Phone audio' (Hand-Free Profile) are not enabled. Please enable them.",callback, false);
    }

    /**
     * Builds a comma-joined list of denied permissions, mapping three known names to short labels
     * and keeping others as they are. If both BLUETOOTH and BLUETOOTH_ADMIN are denied, found
     * becomes "android.permission.BLUETOOTH, android.permission.BLUETOOTH_ADMIN".
     */
    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        int i;
        String found = "";
        int count = 0;

        if (requestCode == 1) {
            for(i=0;i<grantResults.length;i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    ShowLog("Permission granted: %s", permissions[i]);
                } else {
                    ShowLog("Permission denied: %s", permissions[i]);
                    // The separator goes before every denied entry except the first, so count must
                    // be bumped only for denied ones.
                    if (count > 0) {
                        found = found + ", " ;
                    }

                    if (permissions[i].contains("RECORD_AUDIO")) {
                        found = found + "Microphone";
                    } else if (permissions[i].contains("READ_PHONE_STATE")) {
                        found = found + "Phone";
                    } else if (permissions[i].contains("READ_CALL_LOG")) {
                        found = found + "Access Call log";
                    } else {
                        found = found + permissions[i];
                    }
                    count++;
                }
            }

            // The warning goes through runOnUiThread because show_alert_dlg builds a dialog, which
            // must happen on the UI thread.
            if (count > 0) {
                final String warn = found;
                runOnUiThread(new Runnable() {
                    public void run() {
                        show_permission_warning_dlg(warn);
                    }
                });
            }
        }
    }

    /**
     * Posts to the UI thread, so worker threads may call it; a null callback means OK only
     * dismisses the dialog.
     */
    private void show_pairing_dlg() {

        runOnUiThread(new Runnable() {
            public void run() {
                show_alert_dlg("Device Pairing Request", "Please \"Unpair\" then \"Pair\" your JalvaRa device again in your Bluetooth Setting.", null, false);
            }
        });
    }

    private void show_power_recycle_dlg() {

        runOnUiThread(new Runnable() {
            public void run() {
                show_alert_dlg("Device Reset Request", "Please power-recycle your JalvaRa device to complete the firmware updating procedure.", null, false);
            }
        });
    }

    /**
     * Returns true only when an RFCOMM socket to the service UUID can be created and connect
     * succeeds; any exception in either step counts as false. connect blocks the calling thread
     * until it succeeds or fails.
     */
    private boolean scanJalvaRaDevice( BluetoothDevice device) throws IOException {
        BluetoothSocket tSocket = null;
        boolean ret = false;
        try {
            tSocket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP);
            try {
                tSocket.connect();
                ret = true;
            } catch (Exception e) {
                ret = false;
            }

        } catch (Exception e1) {
            ret = false;
        }
        if (ret == true) {
            if (tSocket == null)  {
                ShowLog( " can't open spp socket");
                return false;
            }
            ShowLog( " able to connect spp socket");
            // The probe only tests that the service answers; this socket is closed at once.
            tSocket.close();
            return true;
        }
        // After a failed connect the socket is still closed, and a failure to close also yields
        // false.
        try {
            tSocket.close();
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
    /**
     * Answers from the cache while mDeviceTypeKnown is set, using mC2JBTSPP as device_online
     * stored it. It also returns true without probing when mBtSocket is already open. Otherwise
     * every path after the scan sets mDeviceTypeKnown, so a failed scan is not retried until
     * device_offline clears the flag.
     */
    private Boolean getJalvaraType() throws IOException {
         Boolean found = false;

        if (mDeviceTypeKnown == true) {
            if (mC2JBTSPP == true) {
                ShowLog( " Already know device type new");
                return true;
            } else {
                ShowLog( " Already know device type old");
                return false;
            }
        }

        if (mBtSocket != null) {
            ShowLog(" Socket is openend");
            return true;
        }

        BluetoothDevice btDevice = null;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
        Boolean ret = false;
        // Only bonded devices whose name starts with "JalvaRa" are probed. The first one that
        // accepts the SPP connection wins.
        for (BluetoothDevice device : devices) {
            ShowLog("Paired device: %s: %s", device.getName(), device.getAddress());
            if (device.getName().startsWith("JalvaRa")) {
                btDevice = device;
                ret =  scanJalvaRaDevice(btDevice);
                if (ret) {
                    found = true;
                    break;
                }
            }
        }
        // Both negative outcomes, no matching device or no device answering the probe, are cached
        // the same way and return false.
        if (found == true) {
            ShowLog("found a spp jalvara");
            mDeviceTypeKnown = true;
            ret = true;
        } else {
            if (btDevice== null) {
                ShowLog( " No device found");
                mDeviceTypeKnown = true;
                ret = false;
            } else {
                ShowLog("No spp jalvara");
                mDeviceTypeKnown = true;
                ret = false;
            }
        }
        return ret;
    }

    /* static interface */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Passes the stored update state (-1 when none) as the "state" extra. It uses request code
     * 105, which onActivityResult matches, and marks the helper as open both in the service and in
     * mbTriggerReadFw; both marks are undone on the result.
     */
    private void start_fw_helper() {
        Intent intent = new Intent(this, FirmwareHelperActivity.class);
        Bundle bd= new Bundle();
        int state = ReadPreference(TAG_FW_UPDATE_STATE, -1);

        bd.putInt("state", state);
        intent.putExtras(bd);

        startActivityForResult(intent, 105);

        if(mHeadsetService != null) {
            mHeadsetService.set_fw_helper_activity(true);
        }

        mbTriggerReadFw = true;
    }

    private void show_hangout_no_accept_call_dlg() {
        show_alert_dlg("Hangout Helper", "You need to accept a Hangout incoming call at your mobile screen.",null, false);
    }

    /**
     * The receiver is registered before the Bluetooth checks, so onDestroy can unregister it on
     * every path. Either early return below skips starting the headset service and wiring the
     * buttons and boxes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ShowLog("onCreate");
        instance = this;

        Intent intent = getIntent();
        // A missing extra leaves mAutoRun at 0, so a normal launch stays in front.
        String message = intent.getStringExtra(TAG_EXTRA_MESSAGE);
        if (message != null) {
            if(message.equals(TAG_AUTORUN)){
                ShowLog("Autorun .......");
                mAutoRun++;
            }
        }



        if (VERSION_SDK_INT >= Build.VERSION_CODES.M) {
            check_permission();
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mLineStatusView = findViewById(R.id.line_status);
        nReceiver = new MainActivityReceiver();
        IntentFilter noIntentFilter = new IntentFilter();
        noIntentFilter.addAction("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
        noIntentFilter.addAction(Intent.ACTION_SHUTDOWN);
        // Registered with MyCallHelper.MSG_PERMISSION as the broadcast permission, so only senders
        // holding it reach nReceiver. It listens for system shutdown and the package's listener
        // action.
        registerReceiver(nReceiver, noIntentFilter, MyCallHelper.MSG_PERMISSION, null);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if(btAdapter == null) {
            ShowLog("Status: bluetooth is not supported");
            show_no_bt_dlg();
            return;
        }

        // With Bluetooth off the user is asked to turn it on, but onCreate carries on.
        if (!btAdapter.isEnabled()) {
            ShowLog("Status: bluetooth is not enbaled");
            show_bt_service_dlg();
        }

        if (!mAudioManager.isBluetoothScoAvailableOffCall()) {
            ShowLog("Status: bluetooth does not support recording offline");
            updateTaskInformation(R.string.not_supported);
            return;
        }

        // stream 6: Bluetooth SCO
        mVoiceVolumeDef = mAudioManager.getStreamMaxVolume(6)*80/100;

        // getOutputLatency is looked up by reflection. Any failure, including a missing method, is
        // swallowed and leaves mPlaybackLatency at 0.
        try {
            Method m = mAudioManager.getClass().getMethod("getOutputLatency", int.class);
            mPlaybackLatency = (Integer) m.invoke(mAudioManager, AudioManager.STREAM_VOICE_CALL);
        } catch (Exception e) {
        }

        ShowLog("playback latency= " + mPlaybackLatency + " ms, volume= " + mVoiceVolumeDef);

        // On a first launch mHeadsetService is still null here, so this does nothing.
        // setPreferences applies the stored switch once binding completes.
        enableService(true);


        mfwHelperBtn = findViewById(R.id.firmware_helper);
        mtx_deviceFirmware = findViewById(R.id.deviceFirmware);
        // startService keeps the headset service running past unbinding, while the binding
        // delivers the in-process reference through mConnection. The second service is started
        // alongside it.
        if (mHeadsetService == null) {
            startService(new Intent(this, HeadsetService.class));
            if (mIsBound == false) {
                doBindService();
            }

            startService(new Intent(this, MyCallHelper.class));
            mfwHelperBtn.setVisibility(View.INVISIBLE);
            mfwHelperBtn.setEnabled(false);
        }

        final Button btnMoreInfo = findViewById(R.id.more_info);
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product-site.example"));
                startActivity(web);

            }
        });


        // The box starts hidden, unchecked and disabled with its flag forced off. Its listener
        // saves any later change as 1 or 0.
        final CheckBox checkBoxAllNotifications = findViewById(R.id.notifications_all_enable);
        ReadPreference(TAG_ENABLE_ALL_NOTIFICATIONS, 0);
        checkBoxAllNotifications.setVisibility(View.INVISIBLE);
        mbAllowAllNotifications = false; // turn off by default
        checkBoxAllNotifications.setChecked(false);
        checkBoxAllNotifications.setEnabled(false);
        checkBoxAllNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bAllowAllNotifications) {
                mbAllowAllNotifications = bAllowAllNotifications;
                ShowLog("%s all notifications", mbAllowAllNotifications? "enable":"disable");
                WritePreference(TAG_ENABLE_ALL_NOTIFICATIONS, (mbAllowAllNotifications == true) ? 1: 0);
            }
        });
        // Besides saving the choice, the listener reruns setupHangoutHelper at once. Below API N
        // it also warns that calls must be answered on the phone screen.
        final CheckBox checkBoxHangoutHelper = findViewById(R.id.enable_hangout_assistant);
        checkBoxHangoutHelper.setVisibility(View.INVISIBLE);
        mbHasHangoutHelper = false;
        checkBoxHangoutHelper.setChecked(false);
        checkBoxHangoutHelper.setEnabled(false);
        checkBoxHangoutHelper.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bHasHelper) {
                mbHasHangoutHelper = bHasHelper;
                ShowLog("%s hangout helper", mbHasHangoutHelper? "enable":"disable");
                WritePreference(TAG_ENABLE_HANGOUTHELPER, (mbHasHangoutHelper == true)? 1:0);
                setupHangoutHelper();

                // The dialog appears only when the helper is switched on, not when it is switched
                // off.
                if (mbHasHangoutHelper == true && VERSION_SDK_INT < Build.VERSION_CODES.N) {
                    show_hangout_no_accept_call_dlg();
                }
            }
        });

        final CheckBox checkBoxEnableNotifications = findViewById(R.id.notifications_enable);
        ReadPreference(TAG_ENABLE_NOTIFICATIONS, 1);
        checkBoxEnableNotifications.setVisibility(View.INVISIBLE);
        mbAllowNotifications = false; // turn off by default

        // This listener only saves the value; the key is protected so other classes in the package
        // can read it.
        final CheckBox checkBoxAutoRun = findViewById(R.id.enable_auto_start_app);
        ReadPreference(TAG_ENABLE_AUTORUN, 0);
        checkBoxAutoRun.setVisibility(View.INVISIBLE);
        checkBoxAutoRun.setChecked(false);
        checkBoxAutoRun.setEnabled(false);
        checkBoxAutoRun.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean bAutoRun) {
                ShowLog("%s autorun", bAutoRun? "enable":"disable");
                WritePreference(TAG_ENABLE_AUTORUN, (bAutoRun == true)? 1:0);
            }
        });
        // When notifications are allowed, it prompts for notification-listener access if that is
        // missing, asks the listener to enable its system services, unlocks the three boxes, and
        // warns when the helper is on but the two required packages are absent.
        if (mbAllowNotifications == true) {
            if (isNotificationServiceEnabled() == false) {
                show_notification_access_dlg();
            }
            send_enable_sys_services(mbAllowNotifications);
            checkBoxAllNotifications.setEnabled(true);
            checkBoxHangoutHelper.setEnabled(true);
            checkBoxAutoRun.setEnabled(true);
            if (bHangoutInstalled() == false && mbHasHangoutHelper == true) {
                show_alert_dlg("Warning", "Please have \"Google Hangout\" and \"Hangout Dialer\"installed before enabliing the function", null, false);
            }
        }


        mfwHelperBtn.setVisibility(View.INVISIBLE);
        final ImageView imageButton = findViewById(R.id.imageView);
        imageButton.setOnClickListener(mImageBtnListener);

        imageButton.setOnLongClickListener(mImageBtnLongListener);

        // mAutoRun starts at 0 on each instance and is bumped at most once, so this runs only for
        // an autorun launch. moveTaskToBack(true) sends the whole task to the background.
        if (mAutoRun == 1){
            ShowLog("====> Move to back");
            moveTaskToBack(true);
        }
    }

    /**
     * Debug-only. It consumes the long press (returns true) only while the service is bound and
     * connected; otherwise it returns false and the normal click handling proceeds.
     */
    public View.OnLongClickListener mImageBtnLongListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if(ifRelease())
                return false;

            if (mHeadsetService == null)
                return false;
            if (mHeadsetService.mbConnected == false)
                return false;

            ShowLog("Long click ....");

            return  true;
        }
    };
    /**
     * Release means the FLAG_DEBUGGABLE bit is clear in this app's ApplicationInfo; every
     * debug-only path here checks it.
     */
    protected  boolean ifRelease() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * Counts taps in a burst; a gap over 3 s, or over 10 s while mbTriggerDFU is set, restarts the
     * count. The first tap clears the DFU flag and stops a running update. On the audio path the
     * seventh tap starts the update timer; for example, seven taps each under 3 s apart reach that
     * branch.
     */
    protected View.OnClickListener mImageBtnListener = new View.OnClickListener() {
        private Long mLastClick = 0L;
        private Byte mCntClick = 0;

        @Override
        public void onClick(View v) {
            if(ifRelease())
                return;

            if (mHeadsetService == null)
                return;
            // The last-click time and count live in this listener instance, so they persist
            // between taps.
            Long curClick = System.currentTimeMillis();
            Long diff = 0L;
            // diff works only as a flag: any positive value means the gap exceeded the window.
            if( mbTriggerDFU == true) {
                diff = curClick - mLastClick  > 10000? 10000L:0L;
            } else {
                diff = curClick - mLastClick  > 3000? 3000L:0L;
            }
            if( diff > 0) {
                mCntClick = 0;
            }

            mLastClick = curClick;
            mCntClick++;
            if (mCntClick == 1) {
                mbTriggerDFU = false;
                if(mHeadsetService.bDFURunning() == true) {
                    ShowLog( "Stop Firmware Update procedure");
                    mHeadsetService.stopDFUWorker();
                } else {
                    ShowLog(" Get Click = 1");
                }
            } else if (mCntClick <= 6) {
                if(mC2JBTSPP == false) {
                    // Shows how many taps remain; on the fourth tap it logs "3 more".
                    ShowLog("%d more to trigger DFU", 7 - mCntClick);
                } else {
                    ShowLog( "Click count = %d", mCntClick);
                }

            } else if ( mCntClick == 7 ) {
                // On the serial path the seventh tap only counts and starts nothing.
                if(mC2JBTSPP == false) {
                    mHeadsetService.startUpdateFirmwareTimer(true, DevFirmwareUpdateWorker.CODE);
                }
            }
        }
    };

    /**
     * Request 105 returns from the firmware helper. RESULT_FIRST_USER stores state 1, so the next
     * device_online reopens the helper, while the next two codes store 0. Every result for 105
     * ends the audio session.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_BT_PROFILES) {
            setupHangoutHelper();
        } else if (requestCode == 105) {
            // Cleared first, so stopJalvaRaService at the end of this branch is not skipped as
            // in-session by other code checking the flag.
            mbTriggerReadFw = false;

            if(mHeadsetService != null) {
                mHeadsetService.set_fw_helper_activity(false);
            }

            switch(resultCode) {
                case   Activity.RESULT_OK:
                    ShowLog("fw_helper: ok");
                    break;
                case   Activity.RESULT_CANCELED:
                    ShowLog("fw_helper: cancelled");
                    break;
                case    Activity.RESULT_FIRST_USER:
                    WritePreference(TAG_FW_UPDATE_STATE, 1);
                    ShowLog("fw_helper: aprom ok");
                    show_power_recycle_dlg();
                    break;
                case    (Activity.RESULT_FIRST_USER + 1):
                    WritePreference(TAG_FW_UPDATE_STATE, 0);
                    ShowLog("fw_helper: bt_ap ok");
                    show_power_recycle_dlg();
                    break;
                case   (Activity.RESULT_FIRST_USER + 2):
                    ShowLog("fw_helper: bt_ap recovery");
                    WritePreference(TAG_FW_UPDATE_STATE, 0);
                    break;
                default:
                    ShowLog("fw_helper: %d", resultCode);
                    break;
            }
            // Closes the session the helper used, whatever the result code.
            stopJalvaRaService(null);
        }
    }

    /**
     * Audio focus is requested again on every resume, and the status line is repainted from the
     * static status id because the view may be new.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ShowLog("onResume");
        mbDlgShown = true;
        bRequestAudiofocus();  // claim audio focus
        updateTaskInformation(mConnectionStatus);

    }

    @Override
    protected void onPause() {
        super.onPause();
        ShowLog("onPause ....");
        mbDlgShown = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        ShowLog("Stop ....");
        mbDlgShown = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ShowLog("Restart");
    }

    /**
     * Unbinding does not stop the service, which was also started with startService and keeps
     * running.
     */
    @Override
    protected void onDestroy() {
        ShowLog( "onDestroy");

        unregisterReceiver(nReceiver);  // release nReceiver

        doUnbindService();

        super.onDestroy();
    }

    /**
     * Below API M it falls back to the off-call SCO support check. From M on it ORs the device
     * types of every audio device whose product name contains the device prefix and compares the
     * mask.
     */
    private boolean isBtAudioFunctionsReady() {
        if (VERSION_SDK_INT < Build.VERSION_CODES.M) {
            return  mAudioManager.isBluetoothScoAvailableOffCall();
        }
        else
        {

            // GET_DEVICES_ALL returns both input and output devices, so the device's microphone
            // entries are included as well as its outputs.
            AudioDeviceInfo[] devices = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            int devMask = 0;
            int i;
            for (i = 0; i < devices.length; i++) {
                String type = "Unknown";
                int atype = devices[i].getType();

                // The type label is used only for the log line; only atype feeds the mask.
                String name = devices[i].getProductName().toString();
                switch (atype) {
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        type = "Build-in speaker";
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        type = "Wired Headset/phones";
                        break;
                    case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                        type = "Build-in mic";
                        break;
                    case AudioDeviceInfo.TYPE_TELEPHONY:
                        type = "Build-in telephone";
                        break;
                    case AudioDeviceInfo.TYPE_USB_DEVICE:
                        type = "USB Audio";
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        type = "SCO";
                        break;
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        type = "A2DP";
                        break;
                    default:
                        type = "Unknown audio type: " + atype;
                        break;
                }
                ShowLog("%s: %s", type, name);
                if (name.contains("JalvaRa")) {
                    devMask |= atype;
                }
            }

            // Ready only when the OR of the types of every device whose product name contains
            // "JalvaRa" equals exactly these four types. A missing type, or any extra one, makes
            // the mask differ and returns false.
            if (devMask ==  (AudioDeviceInfo.TYPE_BLUETOOTH_A2DP|
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES|
                AudioDeviceInfo.TYPE_BUILTIN_MIC|
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) {
                ShowLog("Audio device is ready");
                return  true;
            } else {
                return false;
            }
        }
    }

    /**
     * Requires a bound service and an online device. On the serial path, firmware that fails
     * isBTFirmwareReady forces the feature off and shows a dialog. Otherwise it enables or
     * disables the helper in the service, the listener broadcast and, on the serial path, device
     * option 0xb.
     */
    private void setupHangoutHelper() {
        if (mHeadsetService == null) {
            ShowLog( "setupHangoutHelper: no headset service");
            return;
        }
        if (mbDeviceOnline == false) {
            ShowLog( "setupHangoutHelper(ignored): device is not online");
            return;
        }
        // isBTFirmwareReady reads over the serial link on every call, and on the audio path it
        // returns true at once.
        if (isBTFirmwareReady() == false && mC2JBTSPP == true) {
            ShowLog( " Firmware is not support hangout");
            mHeadsetService.triggerMediaButtonMonitor(false, false);
            mHeadsetService.mHangoutHelper = false;
            send_enable_hangout_helper(false);
            show_bt_firmware_dlg();
            return;
        }
        if (mbHasHangoutHelper == true && mbAllowNotifications == true) {

            // The audio path needs the device's audio profiles to be ready; if they are not, it
            // asks the user to enable them and returns without turning the helper on.
            if ( mC2JBTSPP == false && (isBtAudioFunctionsReady() == false)) {
                ShowLog("setupHangoutHelper error: Media Audio(A2DP or HFP) is not on[%d:%d]", mAudioManager.isBluetoothA2dpOn()?1:0, mAudioManager.isBluetoothScoAvailableOffCall()?1:0);
                show_bt_a2dp_dlg();
                return ;
            }

            ShowLog("Hangout Helper: enabled");
            // Normal ringer mode is set before the button monitor starts.
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            mHeadsetService.setupMediaButtonMonitor();
            mHeadsetService.mHangoutHelper = true;

            // turn on HangoutHelper in NotificationListenerService
            send_enable_hangout_helper(true);
            if ( mC2JBTSPP == true) {
                m_sppService.sppSetOptionsValue((byte)(0xb),1); // call helper on
            }
            // The flattened name "pkg/pkg.AppAccessibilityService" is compared case-insensitively
            // with each colon-separated entry of the secure setting; for package a.b that is
            // "a.b/a.b.AppAccessibilityService".
            String prefString = getPackageName() + "/" + getPackageName() + ".AppAccessibilityService";
            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
            String settingValue = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if(settingValue != null){
                ShowLog(" setting value = %s", settingValue);
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()){
                    final String accessibilityService = colonSplitter.next();
                    ShowLog("accessibility: "+ accessibilityService);
                    if (accessibilityService.equalsIgnoreCase(prefString)){
                        ShowLog("accesibility: enabled "+ accessibilityService);
                        return;
                    }
                }
            } else {
                ShowLog(" setting value is null");
            }
            // Reached only when no entry matched or the setting was null; OK then opens the
            // accessibility settings.
            class myCallback implements ICallback {
                public void callback() {
                    openAccessibility_Setting();
                }
            }

            show_alert_dlg("Accessibility JalvaRa Service is not enabled", "Please enable service on \"JalvaRa\" now",
                    new myCallback(), false);
        } else {
            ShowLog("setupHangoutHelper: disabled");
            mHeadsetService.triggerMediaButtonMonitor(false, false);
            mHeadsetService.mHangoutHelper = false;
            // turn off HangoutHelper in NotificationListenerService
            send_enable_hangout_helper(false);
            if ( mC2JBTSPP == true) {
                m_sppService.sppSetOptionsValue((byte)(0xb),0); // call helper off
            }
        }
    }


    /* link to com.jalvara.bluetooth.HeadsetService */
    private ServiceConnection mConnection = new ServiceConnection() {
        // setPreferences runs here because this is the first point at which mHeadsetService is
        // set, so stored settings can be applied and the activity handed to the service.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ShowLog("service[headset]: connected");
            mHeadsetService = ((HeadsetService.LocalBinder) binder).getService();
            setPreferences();
        }
        // Only the reference is cleared; mIsBound keeps its value.
        public void onServiceDisconnected(ComponentName className) {
            mHeadsetService = null;
            ShowLog("service[headset]: disconnected");
        }
    };

    protected void doBindService() {
        if (mIsBound  == false) {
            // BIND_NOT_FOREGROUND keeps this binding from raising the service to foreground
            // scheduling priority.
            bindService(new Intent(this, HeadsetService.class), mConnection, Context.BIND_NOT_FOREGROUND);
            mIsBound = true;
        }
    }

    protected void doUnbindService() {
        if (mIsBound == true) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * commit writes synchronously and blocks the caller until the value is stored. Mode 0 is
     * MODE_PRIVATE.
     */
    private void WritePreference(String tag, int val) {
        SharedPreferences pref= getSharedPreferences(SHARED_KEY, 0);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(tag , val);
        editor.commit();
    }

    /**
     * Returns defVal when the key has never been written.
     */
    private int ReadPreference(String tag, int defVal) {
        SharedPreferences pref= getSharedPreferences(SHARED_KEY, 0);
        return pref.getInt(tag, defVal);
    }


    /**
     * Every result other than AUDIOFOCUS_REQUEST_FAILED, including a delayed grant, is reported as
     * true.
     */
    protected boolean bRequestAudiofocus() {
        // claim audio focus
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
            // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN);

        switch(result) {
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                ShowLog("AudioFocus Granted: Failed");
                return false;
            // default is placed before the GRANTED label and falls through to the same statements.
            default:
            case    AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                ShowLog("AudioFocus Granted");
                return true;
        }
    }


    /**
     * Opens the system screen where notification-listener access is granted.
     */
    public void getNotificationListenerSettings() {
        ShowLog("getIntentSetting");

        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
    }

    /**
     * The thread polls every 100 ms while HFP audio is connected and leaves early when SCO turns
     * off or a newer trigger replaces its token. Only a stopper whose token is still current
     * closes SCO, and only if HFP audio is still up.
     */
    private void audio_session_stopper(final long pid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while( mHeadsetService.mbHfpAudioConnected == true) {
                    sleepMs(100);
                    if (mStopperTimeStamp != pid || mAudioManager.isBluetoothScoOn() == false) {
                        break;
                    }
                }
                if (mStopperTimeStamp == pid) {
                    if( mHeadsetService.mbHfpAudioConnected == true) {
                        ShowLog("===> HeadsetService: bt audio stopped");
                        mAudioManager.stopBluetoothSco();
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    } else {
                        ShowLog("===> HeadsetService: bt audio stopper ignored");
                    }
                } else {
                    ShowLog("===> HeadsetService: bt audio stopper mismatched");
                }
            }
        }).start();

    }

    /**
     * The token is the current time in milliseconds. It is stored before the thread starts, so any
     * older stopper sees a mismatch. The log shows pid%1000; for pid 123456 that is 456.
     */
    protected void trigger_google_assistant_patch(final int nDelay) {
        final long pid = new Date().getTime();

        mStopperTimeStamp = pid;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (nDelay > 0) {
                    sleepMs(nDelay);
                }

                class myCallback implements ICallback {
                    public void callback() {
                        audio_session_stopper(pid);
                    }
                }

                myCallback callback = new myCallback();

                // Opens SCO without the recorder on this worker thread, so enable_bt_audio's wait
                // blocks the worker, not the UI. The callback starts the stopper once HFP audio
                // connects.
                enable_bt_audio(callback, false);
            }
        }).start();

        ShowLog("===> HeadsetService: trigger_google_assistant_patch[%d]", pid%1000);

    }

    /**
     * Needs a connected service. After 2 s it opens a session with the recorder and, once audio
     * connects, switches the service's ringing function off. new Handler() binds to the calling
     * thread's looper, so the caller must have one.
     */
    protected void turnoff_ringing_function() {
        if (mHeadsetService == null || mHeadsetService.mbConnected != true) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                class myCallback implements ICallback {
                    public void callback() {
                        mHeadsetService.ringing_function(false);
                    }
                }


                myCallback callback = new myCallback();

                runJalvaRaService(callback, true);
            }
        }, 2000); // turn off the ringing function after 2 sec
    }


    /**
     * Does nothing while the call helper is active. Otherwise it sends notification 0 inside a
     * session after 10 ms. Type 1 also waits 2 s, then checks up to ten times, 500 ms apart, for
     * HFP audio to drop, and sends notification 1 in a new session when it does.
     */
    protected void trigger_device_notification(final int notificationType) {
        if (mHeadsetService == null || mHeadsetService.mbConnected != true) {
            return;
        }

        if( mbAllowNotifications == true && mbHasHangoutHelper == true) {
            ShowLog("TODO: Hangout Helper enabled: Ignored notification");
            return ;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                class myCallback implements ICallback {
                    public void callback() {
                        mHeadsetService.send_device_notification(0);
                    }
                }


                myCallback callback = new myCallback();

                runJalvaRaService(callback, true);
            }
        }, 10);

        if (notificationType == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int ii = 0;
                    sleepMs(2000);
                    // The wait is at most 2 s plus 10 × 500 ms = 7 s before the failure log.
                    for (ii = 0; ii < 10; ii++) {
                        if (mHeadsetService.mbHfpAudioConnected == true) {
                            sleepMs(500);
                        } else {
                            class myCallback implements ICallback {
                                public void callback() {
                                    mHeadsetService.send_device_notification(1);
                                }
                            }

                            myCallback callback = new myCallback();

                            runJalvaRaService(callback, true);
                            return;
                        }
                    }
                    ShowLog("==> failed to send vm flag");
                }
            }).start();
        }
    }

    /**
     * Both branches build the same notification, one through the support builder and one through
     * the framework builder. Each call posts under a new id.
     */
    private void show_notification(String text, String ticker) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            // set text and time
            builder.setContentTitle("JalvaRa").setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000, 1000}).setContentText(text).setTicker(ticker).setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true) ;

            // build Notification and display
            Notification notification = builder.build();
            // The ongoing and no-clear flags are added after build, so the user cannot swipe the
            // notification away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT |
                    Notification.FLAG_NO_CLEAR;

            NotificationManager manager = (NotificationManager) getSystemService(MainActivity.NOTIFICATION_SERVICE);
            manager.notify(notification_idx++, notification);//post notification

        } else {
            Notification.Builder builder = new Notification.Builder(this);

            // set text and time
            builder.setContentTitle("JalvaRa").setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{1000, 1000})
                    .setContentText(text).setTicker(ticker).setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true) ;

            // build Notification and display
            Notification notification = builder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT |
                    Notification.FLAG_NO_CLEAR;

            NotificationManager manager = (NotificationManager) getSystemService(MainActivity.NOTIFICATION_SERVICE);
            manager.notify(notification_idx++, notification);//post notification
        }
    }

    /**
     * Builds and shows the dialog at once, so it must be called on the UI thread; helpers that may
     * run elsewhere wrap it in runOnUiThread. The only button is OK; callback may be null, and
     * cancel decides whether back or an outside tap dismisses the dialog.
     */
    protected void show_alert_dlg(String title,String message, final ICallback callback, boolean cancel) {
        AlertDialog.Builder builder;
        // From Lollipop on, the dialog uses the framework Material alert theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.this,
                android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(cancel)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                    if ( callback != null) {
                        callback.callback();
                    }
                 }
            });

        builder.create().show();
    }

    /**
     * Tells the user how to return after granting notification access; OK only dismisses the
     * dialog.
     */
    private void resume_main_activity() {

        class myCallback implements ICallback {
            public void callback() {

            }
        }

        myCallback callback = new myCallback();


        show_alert_dlg("Completed: Notification Access Setup", "Click \"Back\" returns to JalvaRa.", callback, false);
    }

    /**
     * OK takes the user to the notification-listener settings screen.
     */
    private void show_notification_access_dlg() {
        ShowLog("show_notification_access_dlg");
        class myCallback implements ICallback {
            public void callback() {
                getNotificationListenerSettings();
            }
        }

        myCallback callback = new myCallback();

        show_alert_dlg("Notification Access Setup", "Please enable access option on JalvaRa.", callback, false);
    }

    private void push_notification_example() {
        show_notification("Notification Example", "My notification example");
    }

    /**
     * Called from onServiceConnected after mHeadsetService is set. The service switch defaults to
     * 1, so a fresh install enables the service.
     */
    private void setPreferences() {
        ReadPreference(TAG_ENABLE_NOTIFICATIONS, 1);
        ReadPreference(TAG_ENABLE_FW_UPDATE, 0);
        boolean bEnableService = (ReadPreference(TAG_ENABLE_SERVICE, 1) == 1);

        enableService(bEnableService);
        // The service gets this activity only after the preferences are applied.
        mHeadsetService.SetActivity(this);
    }

    /**
     * Requires an online device. It opens a session with the recorder and starts the firmware
     * helper from the callback once audio connects.
     */
    private void launch_fw_update_dlg() {
        if ( mbDeviceOnline == false) {
            return ; // dev is not online. something is wrong
        }
        class myCallback implements ICallback {
            public void callback() {
                start_fw_helper();
            }
        }

        runJalvaRaService(new myCallback(), true);
    }

    /**
     * On the serial path it needs firmware that passes isBTFirmwareReady; otherwise it shows the
     * unsupported-firmware dialog instead.
     */
    private void launch_set_param_dlg() {
        if (mbDeviceOnline == false) {
            return; // dev is not online. something is wrong
        }
        if( isBTFirmwareReady() == false && mC2JBTSPP == true) {
            ShowLog( " Firmware is not support hangout");
            show_bt_firmware_dlg();
            return;
        }

        // Request code 0 has no branch in onActivityResult, so the result is ignored.
        startActivityForResult(new Intent(this, SetParameter.class), 0);

    }
    /**
     * Marks the device online and probes its type; the probe can block this thread on RFCOMM
     * connects. The serial path then starts the reader. A delayed step finishes setup: 100 ms
     * normally, but on the audio path with profiles not ready, 10 s, or 20 s for an autorun
     * launch.
     */
    protected void device_online() {
        ShowLog( "===> device online");
        updateTaskInformation(R.string.device_connected);
        mbDeviceOnline = true;
        // An IOException leaves mC2JBTSPP as it was before this call.
        try {
            if (getJalvaraType()) {
                mC2JBTSPP = true;
                start_spp_read();
            } else {
                mC2JBTSPP = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The button is hidden and disabled while it is relabelled, then shown and enabled with
        // mbDeviceOnline, which is true at this point.
        mfwHelperBtn.setVisibility(View.INVISIBLE);
        mfwHelperBtn.setEnabled(false);
        if (mC2JBTSPP == true) {
            mfwHelperBtn.setText("Device Setting");
        } else {
            mfwHelperBtn.setText("Hardware Not Supported");
            mfwHelperBtn.setEnabled(false);
        }
        mfwHelperBtn.setVisibility(View.VISIBLE);
        mfwHelperBtn.setEnabled(mbDeviceOnline);
        // Clicks do something only on the serial path, where they open the parameter screen.
        mfwHelperBtn.setOnClickListener(new Button.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (mC2JBTSPP == true) {
                    ShowLog(" Setting parameters");
                    launch_set_param_dlg();
                }
            }
        });

        int delay = 100;
        if (mC2JBTSPP == false && (isBtAudioFunctionsReady() == false)) {
            if (mAutoRun == 1) {
                delay = 20000;
            } else {
                delay = 10000;
            }
        } else {
            delay = 100;
        }

        // The delayed step reopens a pending firmware update on the audio path, enables the
        // button, sets up the call helper and marks the app ready.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // pop up firmware updater if in update state
                int state = ReadPreference(TAG_FW_UPDATE_STATE, -1);

                // A state above 0 means the last helper run ended with RESULT_FIRST_USER, so the
                // update resumes.
                if (state > 0 && mC2JBTSPP != true) {
                    ShowLog("trigger FW_UPDATE state = %d", state);
                    updateTaskInformation(R.string.app_ready);
                    launch_fw_update_dlg();
                }
                mfwHelperBtn.setEnabled(true);
                mfwHelperBtn.setVisibility(View.VISIBLE);

                setupHangoutHelper();
                updateTaskInformation(R.string.app_ready);
                if (mC2JBTSPP == true) {
                    // gCurFirmwareVersion was refreshed by the isBTFirmwareReady call inside
                    // setupHangoutHelper, provided that call got past its guards; it is shown in
                    // hex.
                    mtx_deviceFirmware.setText(" Firmware Version : " + Integer.toHexString(gCurFirmwareVersion));
                    mtx_deviceFirmware.setVisibility(View.VISIBLE);
                }
            }
        }, delay);
    }

    /**
     * Clearing mDeviceTypeKnown makes the next device_online probe again. On the serial path it
     * stops the reader, which also closes the socket.
     */
    protected void device_offline() {
        ShowLog("===> device offline");
        updateTaskInformation(R.string.device_offline);
        mbDeviceOnline = false;
        mDeviceTypeKnown = false;

        mfwHelperBtn.setVisibility(View.INVISIBLE);
        mtx_deviceFirmware.setVisibility(View.INVISIBLE);
        mfwHelperBtn.setEnabled(false);
        mfwHelperBtn.setText("OFFLINE");

        if (mC2JBTSPP == true) {
            stop_spp_read();
        }
    }

    /**
     * Maps a status id to a colour, stores it in the static mConnectionStatus and paints the
     * status view, so it must run on the UI thread.
     */
    protected void updateTaskInformation(int connectionStatus) {
        int color;

        switch (connectionStatus) {
            case R.string.app_ready:
                color = Color.GREEN;
                break;
            case R.string.not_supported:
                color = Color.RED;
                break;
            case R.string.device_connected:
                color = Color.GRAY;
                break;
            // Idle is shown as the offline text in red.
            case R.string.system_idle:
                connectionStatus = R.string.device_offline;
                color = Color.RED;
                break;
            // Every id not listed above ends the session. For example, device_offline takes this
            // branch: the text turns red and stopJalvaRaService(null) runs.
            default:
                color = Color.RED;
                stopJalvaRaService(null);
                break;
        }

        ShowLog("updateTaskInformation: " + getString(connectionStatus));

        mConnectionStatus = connectionStatus;
        mLineStatusView.setText(mConnectionStatus);
        mLineStatusView.setTextColor(color);
        mLineStatusView.invalidate();
    }

    /**
     * Interruption is only logged and the sleep ends early. The thrown exception clears the
     * thread's interrupt status, so callers' loops keep going.
     */
    private void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and does nothing when SCO is already off. Otherwise it returns true once the
     * stop is issued, not once audio has dropped.
     */
    protected boolean stop_bt_audio(final ICallback callback) {
        if (mAudioManager.isBluetoothScoOn() == false) {
            ShowLog( "bt audio was not open");
            return false;
        }

            ShowLog("===> stop bt audio");
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);

           // Polls up to 10 × 50 ms = 500 ms for HFP audio to drop; the callback runs only if that
           // happens, and on timeout it never runs.
           new Thread(new Runnable() {
                public void run() {
                    int nTimeout = 10;
                    int ii = 0;

                    for (ii = 0; ii < nTimeout; ii++) {
                        sleepMs(50);
                        if (mHeadsetService.mbHfpAudioConnected == false) {
                            ShowLog("audio disconnected[%d]", ii + 1);
                            if (callback != null) {
                                callback.callback();
                            }
                            return;
                        }
                    }
                    ShowLog("==> failed to disconnect audio");
                }
            }).start();
        return true;
    }

    /**
     * If SCO is already on, it optionally starts the recorder and runs the callback at once on the
     * caller's thread. Otherwise it starts SCO and waits for it, then a watcher thread waits for
     * HFP audio before running the callback. The return value is true once SCO is on, before HFP
     * is confirmed.
     */
    protected boolean enable_bt_audio(final ICallback callback, boolean start_recorder) {
        if (mAudioManager.isBluetoothScoOn() == true) {
            if (start_recorder == true) {
                ShowLog("bt audio was open");
                start_recorder();
            } else {
                ShowLog("re-use open bt audio");
            }

            // In this branch the callback runs synchronously, so it must be safe on the caller's
            // thread.
            if (callback != null) {
                callback.callback();
            }

            return true;
        }

        ShowLog("===> start bt audio");
        mAudioManager.setBluetoothScoOn(true);
        mAudioManager.startBluetoothSco();

        // Blocks the calling thread in 50 ms steps, for at most 2 s, until SCO reports on.
        int nScoWait = 0;
        while(mAudioManager.isBluetoothScoOn() == false) {
            if (++nScoWait > 40) {
                ShowLog("==> failed to start bt audio");
                return false;
            }
            sleepMs(50);
        }

        // Communication mode is set only after SCO reports on.
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (start_recorder) {
            // stream 6: Bluetooth SCO
            mAudioManager.setStreamVolume(6, mVoiceVolumeDef, 0);
        }

        // Polls up to 50 × 100 ms = 5 s for HFP audio. The recorder and callback run on this
        // watcher thread; on timeout SCO is shut again with no callback.
        new Thread(new Runnable() {
            public void run() {
                int nTimeout = 50;
                int ii = 0;
                for (ii = 0; ii < nTimeout; ii++) {
                    sleepMs(100);

                    if (mHeadsetService.mbHfpAudioConnected == true) {
                        ShowLog("audio connected[%d]", ii + 1);
                        if (start_recorder == true) {
                            start_recorder();
                        }
                        if (callback != null) {
                            callback.callback();
                        }
                        return;
                    }
                }

                ShowLog("==> failed to connect bt audio");
                stop_bt_audio(null);
            }
        }).start();

        return true;
    }

    /**
     * Marks the service session active before opening audio, and needs a bound service. recorder
     * chooses whether AudioInWorker starts once audio is up.
     */
    protected void runJalvaRaService(final ICallback callback, boolean recorder) {
        ShowLog("runJalvaRaService: %s", recorder?"normal":"no recorder");

        mHeadsetService.setSession(true);
        enable_bt_audio(callback, recorder);
    }

    /**
     * Keeps a single recorder and blocks the caller, polling every 10 ms with no time limit, until
     * the worker reports it is running.
     */
    private void start_recorder() {
        if (m_recWorker == null) {
            m_recWorker = new AudioInWorker(MainActivity.this);
            m_recWorker.execute();
        }

        while( m_recWorker.mRecorderRunning == false) {
            sleepMs(10);
        }
    }

    /**
     * No-op while the headset service is not bound. The recorder is stopped and awaited before the
     * SCO link is closed, and the session flag and DFU trigger are cleared last.
     * The update worker and the UI thread may both stop the session; they take turns.
     */
    protected synchronized void stopJalvaRaService(ICallback callback) {
        if (mHeadsetService == null) {
            return;
        }

        ShowLog("stopCell2JackService");

        if (m_recWorker != null) {
            m_recWorker.stopWorker();
            // Polls every 10 ms with no time limit until the worker reports it has stopped.
            while (m_recWorker.mRecorderRunning == true) {
                sleepMs(10);
            }
            m_recWorker = null;
         }

         // The callback is passed on, so it runs only after HFP audio drops. It never runs when
         // SCO was already off, because stop_bt_audio returns early in that case.
         stop_bt_audio(callback);

         mHeadsetService.setSession(false);
         mbTriggerDFU = false;
    }

    /**
     * Does nothing while the service is unbound. Switching on keeps the current status if the
     * service is connected and shows offline if not; switching off ends the session and shows
     * idle, which renders as offline.
     */
    protected void enableService(boolean onoff) {
        if (mHeadsetService != null) {
            mHeadsetService.mbServiceEnabled = onoff;

            if (onoff == true) {
                ShowLog( "Enable service");
                // While connected the stored status is repainted unchanged, so it does not fall
                // into updateTaskInformation's default branch unless it already would.
                updateTaskInformation((mHeadsetService.mbConnected == true)? mConnectionStatus:R.string.device_offline);
            } else {
                stopJalvaRaService(null);
                ShowLog( "Disable service");
                updateTaskInformation(R.string.system_idle);
            }
        }
    }


    /**
     * Without a connected service it calls enableDFU with the auto-update flag. When that flag is
     * false, the same call stops the running DFU worker or releases its launcher timer instead of
     * re-arming.
     */
    protected void startDfuNow(byte section) {
        if (mHeadsetService == null || mHeadsetService.mbConnected == false) {
            ShowLog("no bt, retry dfu again");
            enableDFU(mbEnableAutoFWUpdate); // launch it again
            return ;
        }

        // Set before the worker starts, so onTxRxCompleted keeps the session open during the
        // update.
        mbTriggerDFU = true;
        // With the firmware helper open the worker is called directly; otherwise a session with
        // the recorder is opened and the worker is called once audio connects.
        if(mbTriggerReadFw == true) {
            mHeadsetService.startDFUWorkerMsg(section);
        } else {
            class myCallback implements ICallback {
                public void callback() {
                    mHeadsetService.startDFUWorkerMsg(section);
                }
            }
            runJalvaRaService(new myCallback(), true);
        }
    }

    /**
     * Does nothing while unbound. On, it starts the update timer unless an update session is
     * already running; off, it stops a running update or releases its launcher timer.
     */
    private void enableDFU(boolean onoff) {
        if (mHeadsetService == null){
            return ;
        }

        ShowLog("DFU: %s", (onoff ? "enabled" : "disabled"));

        if (onoff) {

            if (mbTriggerDFU == true) {
                ShowLog("enableDFU: in a session, skipped.");
                return;
            }
            // false here, against true for the seventh tap; what the flag does is up to the
            // service.
            mHeadsetService.startUpdateFirmwareTimer(false, DevFirmwareUpdateWorker.CODE);
        } else {
            if (mHeadsetService.bDFURunning() == true) {
                mHeadsetService.stopDFUWorker();
            } else {
                mHeadsetService.ReleaseDfuLauncherTimer();
            }
        }
   }

    /**
     * Targets one explicit voice-search activity; if it is missing, the ActivityNotFoundException
     * is only logged.
     */
    private void launchGoogleNow() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.google.android.googlequicksearchbox","com.google.android.googlequicksearchbox.VoiceSearchActivity");

        try{
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            ShowLog("Google Now is not found");
        }
    }

    /**
     * Uses the VOICE_COMMAND action with a new-task flag, so whichever handler is installed
     * answers; with none, the error is only logged.
     */
    private void launchGoogleAssistant() {
        Intent intent = null;
        try{
            intent = new Intent("android.intent.action.VOICE_COMMAND").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch(ActivityNotFoundException e){
            ShowLog("Google Assistant is not found");
            }
    }

    /**
     * Acts only while the call helper is on, and blocks the calling thread for 1.5 s first.
     */
    protected void startDialActivity(String number) {

        if (mbHasHangoutHelper == false) {
            return;
        }
        // It first broadcasts event_trigger_btn=1 to its own package's listener, then opens
        // ACTION_DIAL limited to the dialer package with a tel: URI.
        sleepMs(1500);
        ShowLog(" Dialing %s", number);
        Intent intent = new Intent( "com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("event_trigger_btn", 1);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);

        // If that package is absent, startActivity throws ActivityNotFoundException, which is not
        // caught here and reaches the caller.
        intent = new Intent(Intent.ACTION_DIAL);
        intent.setPackage("com.google.android.apps.hangoutsdialer");
        intent.setData(Uri.parse("tel:"+number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Closes any open HFP audio, waiting up to about 500 ms, then runs one open/hold/close cycle:
     * it opens SCO, waits for HFP, holds nDelayBeforeClose ms and closes again. It blocks the
     * caller throughout.
     */
    private boolean toggle_bt_audio_sync_2(int nDelayBeforeClose) {
        int nTimeoutCnt = 0;
        int ring;

        if(mHeadsetService == null || mHeadsetService.mbConnected == false) {
            return false;
        }

        ShowLog("===> toggle_bt_audio_sync_2: start");

        if (mHeadsetService.mbHfpAudioConnected == true || mAudioManager.isBluetoothScoOn()) {
            ShowLog("Stopping HFP audio connection");
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);

            nTimeoutCnt = 0;
            // The counter counts 10 ms sleeps and reaches 51 only when all 50 waits pass without
            // the flag dropping.
            do {
                if (mHeadsetService.mbHfpAudioConnected == false) {
                    break;
                }
                sleepMs(10);
            } while (++nTimeoutCnt <= 50);

            if (nTimeoutCnt > 50) {
                ShowLog("Failed to close old hfp");
            }
        }

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // With a bound of 1 the loop runs once, so the break below only skips resetting the mode
        // nowhere; mode is reset after the loop either way.
        for (ring = 0; ring < 1; ring ++) {

            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();

            nTimeoutCnt = 0;
            while (mHeadsetService.mbHfpAudioConnected == false) {
                sleepMs(10);
                if (++nTimeoutCnt > 50) {
                    break;
                }
            }
            // nTimeoutCnt counts 10 ms steps, so a connect that took 12 steps logs delay[120].
            ShowLog("ring[%d]: delay[%d]", ring, nTimeoutCnt*10);

            sleepMs(nDelayBeforeClose);

            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);

            nTimeoutCnt = 0;
            while (mHeadsetService.mbHfpAudioConnected == true) {
                sleepMs(10);
                if (++nTimeoutCnt > 50) {
                    break;
                }
            }
            // 51 means the close wait ran out of steps.
            if( nTimeoutCnt == 51) {
                ShowLog("aborted");
                break;
            }
        }
        mAudioManager.setMode(AudioManager.MODE_NORMAL);

        ShowLog("===> toggle_bt_audio_sync_2: done");

        return true;
    }


    /**
     * Runs up to five open/hold/close cycles that wait on SCO state in ms (a timed-out wait ends
     * at 510). A fast open, under 100 ms, is held 200 ms, a slower one nHoldMs. From the second
     * cycle on it continues only while the slowest wait reached 500 ms. It also stops after any
     * cycle that opened in under 20 ms.
     */
    private boolean toggle_bt_audio_sync(int nHoldMs) {
        int nTimeoutCnt = 0;
        int ring;
        int maxDelayMs = 0;

        if(mHeadsetService == null || mHeadsetService.mbConnected == false) {
            return false;
        }

        ShowLog("===> toggle_bt_audio_sync: start");

        if (mHeadsetService.mbHfpAudioConnected == true || mAudioManager.isBluetoothScoOn()) {
            ShowLog("Stopping HFP audio connection");
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);
            sleepMs(200);
        }

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Example: a 250 ms first open is held nHoldMs and retried. A second open that times out
        // at 510 sets the maximum to 510, which is at least 500, so the maximum is reset and a
        // third cycle runs; if that one opens in 30 ms, the loop stops.
        for (ring = 0; ring < 5; ring ++) {
            nTimeoutCnt = 0;

            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();

            nTimeoutCnt = 0;
            while (mAudioManager.isBluetoothScoOn() == false) {
                sleepMs(10);
                nTimeoutCnt += 10;
                if (nTimeoutCnt > 500) {
                    break;
                }
            }
            ShowLog("ring[%d]: delay[%d]", ring, nTimeoutCnt);
            // hold the audio before closing it again
            if (nTimeoutCnt < 100) {
                // A quick open gets a fixed 200 ms hold instead of nHoldMs.
                sleepMs(200);
            } else {
                sleepMs(nHoldMs);
            }

            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);

            if (nTimeoutCnt > maxDelayMs) {
                maxDelayMs = nTimeoutCnt;
            }

            // The first cycle never stops here; the stop check starts with the second.
            if (ring >= 1) {
                if (maxDelayMs >= 500) {
                    ShowLog("toggle bt: retry[%d]", ring);
                    maxDelayMs = 0;
                } else {
                    break;
                }
            }

            sleepMs(300);

            // A cycle that opened in under 20 ms is taken as success, ending the loop even on the
            // first cycle.
            if (nTimeoutCnt < 20) {
                break;
            }
        }
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        ShowLog("===> toggle_bt_audio_sync: done");

        return true;
    }

    /**
     * Like toggle_bt_audio_sync but waits on the service's HFP flag, with at most three cycles and
     * a 200 ms limit (a timed-out wait ends at 210). It runs on the caller's thread.
     */
    private boolean toggle_bt_audio_asyn(int nHoldMs) {
        // async version
        int nTimeoutCnt = 0;
        int ring;
        int ii;
        int maxDelayMs = 0;
        boolean bValid = true;

        if(mHeadsetService == null || mHeadsetService.mbConnected == false) {
            return false;
        }

        ShowLog("===> toggle_bt_audio_asyn: start");

        if (mHeadsetService.mbHfpAudioConnected == true || mAudioManager.isBluetoothScoOn()) {
            ShowLog("Stopping HFP audio connection");
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);

            // Waits up to 20 × 20 ms = 400 ms for the old HFP audio to drop before reopening.
            for (ii = 0; ii < 20; ii ++) {
                sleepMs(20);
                if ( mHeadsetService.mbHfpAudioConnected == false) {
                    ShowLog("Previous audio stopped[%d]", ii);
                    break;
                }
            }
        }

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // From the second cycle on it continues only while the slowest wait reached 200 ms,
        // resetting that maximum each time it continues.
        for (ring = 0; ring < 3; ring ++) {
            nTimeoutCnt = 0;

            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();

            nTimeoutCnt = 0;
            // A timed-out wait clears bValid, and nothing sets it back, so every later cycle in
            // this call skips the hold.
            while (mHeadsetService.mbHfpAudioConnected == false) {
                sleepMs(10);
                nTimeoutCnt += 10;
                if (nTimeoutCnt > 200) {
                    bValid = false;
                    break;
                }
            }
            ShowLog("ring[%d]: delay[%d]", ring, nTimeoutCnt);
            // hold the audio before closing it again
            if (bValid == true) {
                sleepMs(nHoldMs);
            }
            mAudioManager.stopBluetoothSco();
            mAudioManager.setBluetoothScoOn(false);

            if (nTimeoutCnt > maxDelayMs) {
                maxDelayMs = nTimeoutCnt;
            }

            if (ring >= 1) {
                if (maxDelayMs >= 200) {
                    ShowLog("toggle bt: retry[%d]", ring);
                    maxDelayMs = 0;
                } else {
                    break;
                }
            }

            sleepMs(200);
        }

        ShowLog("===> toggle_bt_audio_asyn: done");

        return true;
    }

    /**
     * Returns false only when the service is unbound or disconnected, and true if HFP or SCO is
     * already on. Otherwise it starts SCO, polls every 20 ms for 11 checks (about 220 ms), then
     * restores normal mode. It still returns true if SCO never came up.
     */
    protected boolean setBTAudio() {
        if(mHeadsetService == null || mHeadsetService.mbConnected == false) {
            return false;
        }

        ShowLog("===> enable BT audio: start");

        if (mHeadsetService.mbHfpAudioConnected == true || mAudioManager.isBluetoothScoOn() == true) {
            ShowLog(" BT audio already on");
            return true;
        } else {
            int nTimeoutCnt = 0;

            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            mAudioManager.setBluetoothScoOn(true);
            mAudioManager.startBluetoothSco();

            nTimeoutCnt = 0;
            while (mAudioManager.isBluetoothScoOn() == false) {
                sleepMs(20);
                if (++nTimeoutCnt > 10) {
                    ShowLog("!!!  Fail to enable hfp !!!!");
                    break;
                }
            }
            // Normal mode is restored whether or not SCO came up.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
        ShowLog("===> enable BT audio: done");

        return true;
    }

    /**
     * Runs setBTAudio on a new thread so its sleeps do not block the caller; the boolean result is
     * discarded.
     */
    protected void toggle_bt_audio() {
        new Thread(new Runnable() {
            public void run() {
                setBTAudio();
            }
        }).start();
    }

    private void testHangoutRinging() {
        toggle_bt_audio();
    }

    /**
     * The in-call flag is raised only for the duration of the trigger call and cleared right after
     * it returns.
     */
    private void testMediaButton() {
        mHeadsetService.mbInPhoneCall = true;
        mHeadsetService.triggerMediaButtonMonitor(true, true);
        mHeadsetService.mbInPhoneCall = false;
    }

    /**
     * Hops to the UI thread before passing the acknowledgement to the service, so the service's
     * handler runs there.
     */
    protected void onUpdateAckMessage( final byte txNum, final int param) {
        runOnUiThread(new Runnable() {
            public void run() {
                mHeadsetService.recvAckMsg( txNum , param );
            }
        });
    }

    protected void onUpdateFalseAckMessage( final byte reason) {
        runOnUiThread(new Runnable() {
            public void run() {
                mHeadsetService.recvFalseAckMsg( reason);
            }
        });
    }
    /**
     * success is only logged. Unless a DFU update or the firmware helper is active, the session is
     * ended on the UI thread.
     */
    protected void onTxRxCompleted( boolean success) {
        ShowLog("onTxCompleted[%d]", success?1:0);
        if (mbTriggerDFU == true || mbTriggerReadFw == true) {
            return ;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                stopJalvaRaService(null);
            }
        });
    }
    /**
     * Request code 0 has no branch in onActivityResult.
     */
    private  void openAccessibility_Setting(){
        startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
    }

    /**
     * Debug listing: logs the label, package and class of every launcher activity the package
     * manager returns.
     */
    private void obtainInstalledApp(){
        String label = null;
        final PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, 0);
        for (ResolveInfo packageInfo : packages) {
            label = packageInfo.activityInfo.applicationInfo.loadLabel(pm).toString();
            ShowLog("APP: %s[%s:%s]", label,
                    packageInfo.activityInfo.packageName.toString() == null? "null":packageInfo.activityInfo.packageName.toString() ,
                    packageInfo.activityInfo.applicationInfo.className == null ? "null":packageInfo.activityInfo.applicationInfo.className.toString() );
        }
    }

    /**
     * A NameNotFoundException means not installed and returns false; otherwise it logs the API
     * level and the package version and returns true.
     */
    private boolean bPackageInstalled(String name, PackageManager pm) {
        PackageInfo pInfo;
        try {
            pInfo = pm.getPackageInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        ShowLog("==> Android [%d]", VERSION_SDK_INT);
        ShowLog("==> Package: %s [%s]", pInfo.packageName, pInfo.versionName);
        return true;
    }

    /**
     * Both packages must be installed; the second is looked up only when the first is present.
     */
    private boolean bHangoutInstalled() {
        boolean b1;
        boolean b2;
        final PackageManager pm = getPackageManager();

        b1 = bPackageInstalled("com.google.android.talk", pm);
        if (b1 == false) {
            return false;
        }
        b2 = bPackageInstalled("com.google.android.apps.hangoutsdialer", pm);
        if (b1 == true && b2 == true) {
            return true;
        }
        return false;
    }

    /**
     * Sends 0x101 to enable and 0x100 to disable. The broadcast is limited to this package, so
     * MainActivityReceiver also gets it, where both codes fall to the default branch.
     */
    private void send_enable_hangout_helper(final boolean enabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent( "com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("callhelper_access", (enabled == true)? 0x101: 0x100);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends 0x401 or 0x400 on the same action. MainActivityReceiver re-sends 0x401 when it hears
     * 0x403 and the three flags are set.
     */
    private void send_enable_sys_services(final boolean enabled) {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent( "com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("callhelper_access", (enabled == true)? 0x401: 0x400);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
    }

    /**
     * Sends 0x200 on the same action from the UI thread.
     */
    private void send_stop_callhelper() {
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent( "com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
                intent.putExtra("callhelper_access", 0x200);
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
    }

    /**
     * The setting lists flattened component names separated by colons; one entry from this package
     * is enough. An empty or null setting yields false, and entries that do not parse are skipped.
     */
    private boolean isNotificationServiceEnabled() {
        String pkgName = getPackageName();
        final String flat = Settings.Secure.getString(getContentResolver(),
            ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private void start_spp_read() {
        ShowLog( " start_spp_read()");
        if (m_sppService == null) {
            if (mBtSocket == null) {
                // mBtSocket is checked again after the service call; if it is still null a dialog
                // is shown, but the reader below is created either way.
                mHeadsetService.open_bt_socket();
                if (mBtSocket == null ) {
                    show_alert_dlg("JalvaRa Serail Port open failed.", "Please close other APPs", null, false);
                }
            }

            // Created only when no reader exists, so repeated onlines do not start a second one.
            m_sppService = new SppService(this);
            m_sppService.execute();
        }
    }

    /**
     * Does nothing when no reader exists. Otherwise it stops the reader and waits for it (10 ms
     * polls, no limit), then has the service close the socket.
     */
    private void stop_spp_read() {
        ShowLog( " stop_spp_read()");
        if (m_sppService != null) {
            m_sppService.stopWorker();
            while (m_sppService.mReaderRunning == true) {
                sleepMs(10);
            }
            m_sppService = null;
            // The socket is closed only here, after the reader has stopped reading from it.
            if (mBtSocket != null) {
                mHeadsetService.close_bt_socket();
                mBtSocket = null;
            }
        }
    }

    /**
     * Does nothing on the audio path; on the serial path m_sppService must already be running.
     */
    protected void sppSendRinging() {
        if (mC2JBTSPP == false)
            return;
        m_sppService.sppSendRinging();
    }

    protected void sppStopRinging() {
        if (mC2JBTSPP == false)
            return;
        m_sppService.sppStopRinging();
    }

    /**
     * Unlike the ringing helpers these do not check the path, so they need a live m_sppService.
     */
    protected boolean sppSetParameter(byte parameter, int val) {
        return m_sppService.sppSetOptionsValue(parameter, val);
    }

    protected int sppGetParameter(byte parameter) {
        return m_sppService.sppReadOptionsValue(parameter);
    }

    /**
     * On the audio path it always returns true. Otherwise it reads the version once and retries
     * once if the value is -1 or outside 0x100..0x300, keeping the second result whatever it is.
     * The accepted range is 0x201..0x400.
     */
    protected boolean isBTFirmwareReady() {
        if (mC2JBTSPP == false) {
            return true;
        }
        int version = m_sppService.sppReadFirmwareVersion();
        ShowLog(" Firmwaver version = %x", version);
        // For example, 0x350 triggers a retry; if the retry also gives 0x350 it is accepted. 0x200
        // is rejected by the 0x201 bound.
        if( version == -1 || version < 0x100 || version > 0x300) {
            ShowLog(" not valid version number, try again");
            version = m_sppService.sppReadFirmwareVersion();
        }
        gCurFirmwareVersion = version;
        boolean ret = false;
        do {
            if (version < 0) {
                ret = false;
                break;
            }
            if (version < 0x100) {
                ret = false;
                break;
            }
            // This bound also covers every value between 0x100 and 0x200.
            if (version < 0x201) {
                ret = false;
                break;
            }
            if (version > 0x400) {
                ret = false;
                break;
            }
            ret = true;
        } while (false);

        return ret;
    }


    /**
     * Action 1 broadcasts flag 0x14 and action 2 broadcasts 0x10; 3 and every other value return
     * without broadcasting.
     */
    protected void sendSlicAction(int nAction) {
        String action = "unknown";
        int flag = 0;
        switch (nAction) {
            case 1: //accept
                action = "accept";
                flag = 0x14;
                break;
            case 2: //hangup
                action = "hangup";
                flag = 0x10;
                break;
            case 3://exit
            default:
                return;
        }

        ShowLog("===> %s ...", action);
        Intent intent = new Intent("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("callhelper_access", flag);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * On system shutdown it stops both services and gives up audio focus. On the listener action
     * it only reacts to codes 0x402 and 0x403.
     */
    private class MainActivityReceiver extends BroadcastReceiver {
        public MainActivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                ShowLog("Shuting down");

                stopService(new Intent(getApplicationContext(), HeadsetService.class));
                stopService(new Intent(getApplicationContext(), MyCallHelper.class));

                // The listener is set to null after abandoning focus, so a second shutdown
                // broadcast skips this step.
                if (mOnAudioFocusChangeListener != null) {
                    mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
                    mOnAudioFocusChangeListener = null;
                }
                return;
            }
            if (intent.getAction().equals("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE")) {
                int cmd = intent.getIntExtra("callhelper_access", -1);

                switch ( cmd) {
                    case 0x402:
                        ShowLog("accessibility service: offline");
                        break;
                    case 0x403:
                        ShowLog("accessibility service: online");
                        // The system-services enable is re-sent only when notifications are
                        // allowed, the device is online and the helper is on.
                        if (mbAllowNotifications == true && mbDeviceOnline == true && mbHasHangoutHelper == true) {
                            send_enable_sys_services(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

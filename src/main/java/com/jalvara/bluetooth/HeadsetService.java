/*
 * Runs as a bound Android service that tracks a paired Bluetooth headset whose name starts with
 * "JalvaRa", sends it commands as tone samples built by m_encoder and played on the voice-call
 * stream, and reacts to call and notification broadcasts. Binding through LocalBinder.getService
 * requests the HFP and A2DP proxies and registers mProfileReceiver. From then on, profile
 * callbacks and broadcasts update shared flags such as mbConnected, mbHfpAudioConnected and
 * mbInPhoneCall, which gate playback and forwarding. onPlaybackCommand and onPlaybackDfuPacket
 * build byte commands, and playAudioCmd plays them and arms a RetryTimeout; ACKs arriving through
 * recvAckMsg cancel that timer and route results to the firmware workers and MainActivity.
 * SetActivity must be called before callbacks fire, since many of them call into mParentActivity.
 */
package com.jalvara.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HeadsetService extends Service {

    private final static String TAG = "HeadsetService";

    /**
     * True while the JalvaRa headset is known to be connected over HFP; set by the HFP proxy
     * callback and connection broadcasts, and required by playAudioCmd, updateRetryTimer and the
     * worker launchers.
     */
    protected boolean mbConnected = false;
    /**
     * Gate checked before playing audio, arming retries, launching workers and forwarding
     * notifications; it is only read here and starts false until set from outside this class.
     */
    protected boolean mbServiceEnabled = false;
    /**
     * True while a phone call or ringing is in progress; it suppresses device notifications, makes
     * RetryTimeout give up, and stops triggerMediaButtonMonitor from starting.
     */
    protected boolean mbInPhoneCall = false;
    /**
     * When true, notifications from the last package in mTargetPackageNames drive user_ringer_cntl
     * instead of the normal forwarding path.
     */
    protected boolean mHangoutHelper = false;

    /**
     * Narrows mbInPhoneCall to calls treated as user calls (in_call 2 or the ringer path); both
     * flags must be true before A2DP or HFP audio changes act on the call.
     */
    private boolean mbInUserPhoneCall = false;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothA2dp mBluetoothA2DP;
    /**
     * Refilled by get_jalvara_btdevice with one "name\naddress" line per bonded device it visits.
     */
    private ArrayAdapter<String> BTArrayAdapter;

    private Set<BluetoothDevice> pairedDevices;

    protected MainActivity mParentActivity;
    private HeadsetServiceReceiver nReceiver;

    /**
     * Turns a command byte array into tone samples in generatedTone and supplies the transaction
     * ID of the packet it built.
     */
    private ManchesterEncoder m_encoder;
    private final IBinder mBinder = new LocalBinder();

    /**
     * Taken and incremented once per onPlaybackCommand call; as a byte it wraps from 127 to -128
     * and fills byte 2 of each command.
     */
    private byte mTransactionNumber = 0;

    /**
     * On connect, keeps the headset proxy and, if a connected device named JalvaRa is found, opens
     * the RFCOMM socket through find_jalvara_online and reports the device online.
     */
    private BluetoothProfile.ServiceListener mProfileListenerHFP = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mBluetoothHeadset = (BluetoothHeadset) proxy;

            // find_jalvara_online calls connect_bt_socket, and BluetoothSocket.connect blocks, so
            // this callback waits until the connect succeeds or fails.
            if(find_jalvara_online(proxy)) {
                ShowLog("connected: jalvara");
                mbConnected = true;
                mParentActivity.device_online();
            }
        }

        public void onServiceDisconnected(int profile) {

            ShowLog("Headset service is disconnected");
            mParentActivity.device_offline();

            mBluetoothHeadset = null;
            // Without the proxy no HFP audio can be tracked, so the flag is cleared to keep
            // isBtAudioConnected in step.
            mbHfpAudioConnected = false;
        }
    };

    private BluetoothProfile.ServiceListener mProfileListenerA2DP = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            // The proxy is cast to BluetoothA2dp only when the profile matches.
            if(profile == BluetoothProfile.A2DP) {
                ShowLog("A2dp service is connected");
                mBluetoothA2DP = (BluetoothA2dp) proxy;
            }
        }

        public void onServiceDisconnected(int profile) {
            if(profile == BluetoothProfile.A2DP) {
                ShowLog("A2dp service is disconnected");
                mBluetoothA2DP = null;
                mbA2dpAudioConnected = false;
            }
        }
    };

    /**
     * Receives the Bluetooth and audio broadcasts registered in start_search_bt and dispatches
     * device events to the notify methods.
     */
    private BroadcastReceiver mProfileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Audio-manager broadcasts carry no device extra, so they skip the name filter and
            // reach the checks after this block.
            if( device != null ) {
                // Events from a device whose name is null or doesn't start with JalvaRa are logged
                // and dropped, so another headset can't change the shared state.
                if(device.getName() == null || !device.getName().startsWith("JalvaRa")) {
                    ShowLog("%s: msg[%s], ignored", device.getName(), action);
                    return;
                }

                // The action checks are separate ifs, but an intent has one action, so at most one
                // notify method runs per broadcast.
                if(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action))
                    notifyHfpAudioState(intent);

                if(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action))
                    notifyA2dpAudioState(intent);

                if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action))
                    notifyConnectState(intent);

                if(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action))
                    notifyATEvent(intent);
            }

            if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            }

            // Only logs the speakerphone state; a noisy-audio event changes nothing.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                ShowLog("====> noisy: %d", audioManager.isSpeakerphoneOn() ? 1 : 0);
            }
        }
    };

    /**
     * Returns true when the app's FLAG_DEBUGGABLE bit is clear, which ShowLog uses to silence
     * logging in release builds.
     */
    private boolean ifRelease() {
        return ( 0 == (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) );
    }

    /**
     * Formats with String.format only in debuggable builds and prints to standard output; the
     * early return skips the formatting cost in release builds.
     */
    protected void ShowLog(String fmt, Object... args) {
        if(ifRelease())
            return;

        fmt = String.format(fmt, args);
        System.out.println(TAG + ": " + fmt);
    }

    /**
     * The padding length is the activity's mPlaybackLatency times 8, the number of samples per
     * millisecond at 8000 Hz; a latency of 50 gives 400 samples. The log divides by 8 to show
     * milliseconds again.
     */
    protected void SetActivity(MainActivity activity) {
        mParentActivity = activity;
        m_extended_audio_len = mParentActivity.mPlaybackLatency * 8;
        ShowLog("Set audio extra length= " + m_extended_audio_len / 8);
    }

    /**
     * Logs a command as hex, e.g. {7, 6, 0} prints "0x07 0x06 0x00 "; used when playback is
     * disabled so the command still shows in debug logs.
     */
    private void output_cmd_bytes(byte[] cmd) {
        String box_string = "";
        ShowLog("cmd bytes:\n");
        for(int i = 0; i < cmd.length; i++) {
            box_string += String.format("0x%02x ", cmd[i]);
        }
        ShowLog("%s\n", box_string);
    }

    /**
     * Sleeps the calling thread; an interrupt is printed and the delay simply ends early.
     */
    private void delay_ms(long ms) {
        try {
            Thread.sleep(ms);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the adapter, list adapter and encoder, and registers nReceiver for the app's own
     * actions plus shutdown; the permission argument restricts delivery to senders holding
     * MyCallHelper.MSG_PERMISSION.
     */
    @Override
    public void onCreate (){
        super.onCreate();
        ShowLog("OnCreate");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BTArrayAdapter = new ArrayAdapter<String>(HeadsetService.this,android.R.layout.simple_list_item_1);
        m_encoder = new ManchesterEncoder(this, true);

        nReceiver = new HeadsetServiceReceiver();
        IntentFilter nFilter = new IntentFilter();
        nFilter.addAction("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
        nFilter.addAction("com.jalvara.bluetooth.FIRMWARE_HELPER_SERVICE");
        nFilter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(nReceiver, nFilter, MyCallHelper.MSG_PERMISSION, null);
    }

    /**
     * Closes both profile proxies and unregisters both receivers; the flag check matters because
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy (){
        super.onDestroy();
        ShowLog("Destroying HeadsetService...");

        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2DP);

        if (mProfileReceiver != null && mbProfileReceiverOn) {
            unregisterReceiver(mProfileReceiver);
            mProfileReceiver = null;
        }

        if (nReceiver != null) {
            unregisterReceiver(nReceiver);
            nReceiver = null;
        }

        // Releases the controller callback and browser connection made by setupMediaButtonMonitor.
        destroyMediaButtonMonitor();
    }

    /**
     * In-process clients reach the service through getService, which also starts profile
     * discovery, so each call requests both proxies again and re-registers mProfileReceiver.
     */
    public class LocalBinder extends Binder {
        HeadsetService getService() {
            start_search_bt();
            return HeadsetService.this;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Every bind gets the same LocalBinder instance.
        return mBinder;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent == null) {
            return START_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Broadcasts callhelper_access as 17 while in a call and 16 otherwise, on the
     * notification-listener action.
     */
    private void send_phone_status(boolean in_call) {
        Intent i = new Intent("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
        i.putExtra("callhelper_access", in_call?17:16);
        sendBroadcast(i);
    }

    /**
     * Both proxies arrive asynchronously through the listeners, so mBluetoothHeadset stays null
     * until onServiceConnected runs. The receiver is registered here rather than in onCreate, so
     * device events only arrive after a client binds.
     */
    protected void start_search_bt()
    {
        ShowLog("start_search_bt");

        mBluetoothAdapter.getProfileProxy(HeadsetService.this, mProfileListenerHFP, BluetoothProfile.HEADSET);
        mBluetoothAdapter.getProfileProxy(HeadsetService.this, mProfileListenerA2DP, BluetoothProfile.A2DP);

        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        btFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        btFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        btFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        btFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        btFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mProfileReceiver, btFilter);
        mbProfileReceiverOn = true;
    }

    // Set once start_search_bt has registered mProfileReceiver, which onDestroy then unregisters.
    private boolean mbProfileReceiverOn = false;

    private boolean mbDeviceSession = false;
    protected void setSession(boolean bSet) {
        ShowLog("Data session: %s", bSet?"On":"Off");
        mbDeviceSession = bSet;
    }

    protected boolean mbA2dpAudioConnected = false;
    protected boolean mbHfpAudioConnected = false;

    /**
     * True if A2DP is playing or HFP audio is up; the notification path forwards nothing while
     * this holds.
     */
    protected boolean isBtAudioConnected() {
        return ( mbA2dpAudioConnected | mbHfpAudioConnected );
    }

    /**
     * Cached platform API level used to adjust mHfpOpenCount on older releases.
     */
    private final static int VERSION_SDK_INT = Build.VERSION.SDK_INT;
    /**
     * Updates mbA2dpAudioConnected from the playing-state extra; when playback starts during a
     * user call, it either restarts the media button monitor in ringer mode (ringing, not yet
     * answered) or calls the activity's patch trigger with 200.
     */
    private void notifyA2dpAudioState(Intent intent) {

        String  stateText;
        int     state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

        switch (state) {
        case BluetoothA2dp.STATE_PLAYING:
            stateText = "Connected";
            mbA2dpAudioConnected = true;

            // Acts only when both call flags are set, i.e. during a call treated as a user call.
            if( mbInPhoneCall && mbInUserPhoneCall ) {
                if(mbUserRingerOn && (!mbUserCallConnected))
                    triggerMediaButtonMonitor(true, mbUserRingerOn);
                else
                    mParentActivity.trigger_google_assistant_patch(200);
            }

            break;
        case BluetoothA2dp.STATE_NOT_PLAYING:
            stateText = "Disconnected";
            mbA2dpAudioConnected = false;
            break;
        default:
            // An unrecognized or missing state (-1) counts as not playing.
            stateText = "playback state: Unknown";
            mbA2dpAudioConnected = false;
        }

        // The tag reads BUSY only when both call flags are set.
        ShowLog("A2DP %s[%s]", stateText,
                ((!mbInPhoneCall) || (!mbInUserPhoneCall)) ? "IDLE":"BUSY");
    }

    /**
     * Tracks HFP audio and counts audio-connect events in mHfpOpenCount; when audio drops during a
     * connected user call, that count decides whether the drop is treated as a hang-up, which
     * stops the media button monitor with ringer control.
     */
    private void notifyHfpAudioState(Intent intent) {

        String  stateText;
        int     state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

        switch (state) {
        case BluetoothHeadset.STATE_AUDIO_CONNECTED:
            stateText = "Audio Connected";
            mbHfpAudioConnected = true;
            // Below API 23 each connect counts twice, so one connect already exceeds 1 at the
            // hang-up check; from API 23 on, one connect gives 1.
            mHfpOpenCount++;
            if(VERSION_SDK_INT < 23)
                mHfpOpenCount++;
            break;
        case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
            stateText = "Audio Disconnected";
            mbHfpAudioConnected = false;

            if(mbInPhoneCall && mbInUserPhoneCall && mbUserCallConnected) {

                // Incoming calls hang up on any audio drop, outgoing ones only once more than one
                // open was counted. E.g. on API 24 or later an outgoing call with one audio
                // connect has count 1, so its first drop is ignored; a second connect makes 2 and
                // the next drop hangs up.
                if(mbIncomingUserCall || (mHfpOpenCount > 1)) {
                    ShowLog("Hang up !!!");
                    // The count restarts from zero once a hang-up is reported.
                    mHfpOpenCount = 0;
                    triggerMediaButtonMonitor(false, true);
                }
            }
            break;
        case BluetoothHeadset.STATE_AUDIO_CONNECTING:
            // Connecting leaves the audio flag as it was.
            stateText = "Audio Connecting";
            break;
        default:
            stateText = "Audio Unknown";
            mbHfpAudioConnected = false;
        }

        ShowLog("HFP %s[%s]", stateText,
                ((!mbInPhoneCall) || (!mbInUserPhoneCall)) ? "IDLE":"BUSY");
    }

    /**
     * Mirrors HFP connection changes into mbConnected and the activity's online state; a
     * disconnect also clears both audio flags, since no audio can stay up.
     */
    private void notifyConnectState(Intent intent) {

        String stateText;
        int     state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

        switch (state) {
        case BluetoothHeadset.STATE_CONNECTED:
            stateText = "Connected";
            mbConnected = true;
            mParentActivity.device_online();
            break;
        case BluetoothHeadset.STATE_CONNECTING:
            stateText = "Connecting";
            break;
        case BluetoothHeadset.STATE_DISCONNECTED:
            stateText = "Disconnected";
            mbConnected = false;
            mbHfpAudioConnected = false;
            mbA2dpAudioConnected = false;
            mParentActivity.device_offline();
            break;
        case BluetoothHeadset.STATE_DISCONNECTING:
            stateText = "Disconnecting";
            break;
        default:
            stateText = "Connect Unknown";
        }

        ShowLog("jalvara: %s", stateText);
    }

    /**
     * Only logs the vendor AT command and its type; no state changes.
     */
    private void notifyATEvent(Intent intent) {

        String stateText;
        String cmd = intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
        int     state = intent.getIntExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD_TYPE, -1);

        switch (state) {
        case BluetoothHeadset.AT_CMD_TYPE_ACTION:
            stateText = "AT Action";
            break;
        case BluetoothHeadset.AT_CMD_TYPE_BASIC:
            stateText = "AT Basic";
            break;
        case BluetoothHeadset.AT_CMD_TYPE_READ:
            stateText = "AT Read";
            break;
        case BluetoothHeadset.AT_CMD_TYPE_SET:
            stateText = "AT Set";
            break;
        case BluetoothHeadset.AT_CMD_TYPE_TEST:
            stateText = "AT Test";
            break;
        default:
            stateText = "AT Unknown";
        }

        ShowLog("jalvara: %s", stateText + ": " + cmd);
    }

    /**
     * Scans bonded devices, adding each to BTArrayAdapter, and returns the first whose name starts
     * with JalvaRa, or null; the early return means devices after the match aren't listed.
     */
    private BluetoothDevice get_jalvara_btdevice() {

        pairedDevices = mBluetoothAdapter.getBondedDevices();
        BTArrayAdapter.clear();
        for(BluetoothDevice device : pairedDevices) {
            ShowLog("Paired handset: %s: %s", device.getName(),device.getAddress());
            BTArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            if(device.getName().startsWith("JalvaRa"))
                return device;
        }

        return null;
    }

    /**
     * Closes the RFCOMM socket if one is open and clears both this service's and the activity's
     * reference; a close failure is printed but the references are still cleared.
     */
    protected void close_bt_socket() {
        if(mBtSocket == null)
            return;

        try {
            mBtSocket.close();
        } catch(IOException e) {
            e.printStackTrace();
        }

        mBtSocket = null;
        mParentActivity.mBtSocket = null;
    }

    /**
     * Opens an RFCOMM socket to mBtJalvara on the first service UUID it reports, so mBtJalvara
     * must be set first. Discovery is cancelled before connecting because a running discovery
     * slows the connection down.
     */
    protected void connect_bt_socket() {

        BluetoothDevice device = mBtJalvara;

        ShowLog("Device Name: " + device.getName());
        ShowLog("Device UUID: " + device.getUuids()[0].getUuid());
        try {
            mBtSocket = device.createRfcommSocketToServiceRecord( device.getUuids()[0].getUuid() );
            mBluetoothAdapter.cancelDiscovery();
            mBtSocket.connect();
            // Reached only when connect returned without throwing.
            mParentActivity.mC2JBTSPP = true;
            ShowLog(" BT Socket Connected");
        } catch(Exception e) {
            ShowLog("bt connect err: " + e.getMessage());
            if( mBtSocket != null) {
                try {
                    mBtSocket.close();
                    mBtSocket = null;
                    mParentActivity.mBtSocket = null;
                } catch(Exception e2) {
                    ShowLog("Error while closing socket : " + e2.getMessage());
                }
            }
        }
    }

    private BluetoothDevice mBtJalvara = null;
    private BluetoothSocket mBtSocket = null;
    private OutputStream mBtOutStream = null;

    /**
     * Looks through the HFP proxy for a connected JalvaRa device and connects a socket to it;
     * returns false if the proxy isn't up yet, and true once a matching device was found and a
     * connect attempted.
     */
    public boolean open_bt_socket() {

        boolean ret = false;

        if(mBluetoothHeadset == null) {
            return false;
        }

        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        if( devices.size() != 0 ) {

            for(BluetoothDevice device : devices){
                ShowLog("connected handset: %s: %s", device.getName(), device.getAddress());
                if(device.getName().startsWith("JalvaRa")) {
                    mBtJalvara = device;
                    connect_bt_socket();
                    ret = true;
                }
            }
        }

        // Syncs the activity's reference with whatever the attempt left, null after a failed
        // connect.
        mParentActivity.mBtSocket = mBtSocket;

        return ret;
    }

    private UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Same search as open_bt_socket, but over the proxy handed to the HFP listener and with no
     * null check of its own.
     */
    private boolean find_jalvara_online(BluetoothProfile proxy) {

        boolean ret = false;

        List<BluetoothDevice> devices = proxy.getConnectedDevices();
        if( devices.size() != 0 ) {

            for (BluetoothDevice device : devices) {
                ShowLog("connected handset: %s: %s", device.getName(),device.getAddress());
                if(device.getName().startsWith("JalvaRa")) {
                    mBtJalvara = device;
                    connect_bt_socket();
                    ret = true;
                }
            }
        }

        mParentActivity.mBtSocket = mBtSocket;

        return ret;
    }

    /**
     * Base wait in ms for an ACK, added to the command's playback time; a 500 ms tone waits 1750
     * ms.
     */
    private final long RETRY_TIMEOUT = 1250;
    /**
     * With the count starting at 0, timeouts at counts 1, 2 and 3 resend and the fourth gives up;
     * starting at this value, the first timeout gives up.
     */
    private final int RETRY_MAX_CNT = 3;

    /**
     * Counts timeouts for the pending command; RetryTimeout pre-increments it and gives up once it
     * exceeds RETRY_MAX_CNT.
     */
    private int mRetryCnt = 0;

    /**
     * Non-null while a sent command waits for its ACK; isInCmdSession reads it.
     */
    private Timer mRetryTimer = null;
    private RetryTimeout mRetryTimeout = null;

    /**
     * True while a retry timer is armed, i.e. a sent command has been neither acknowledged nor
     * given up on.
     */
    protected boolean isInCmdSession() {
        return (mRetryTimer != null);
    }

    /**
     * Cancels both the timer thread and its task so no retry or failure report fires for the old
     * command; called before arming a new one and on ACK.
     */
    protected void ReleaseRetryTimer() {
        // A local copy, as the retry timeout may clear mRetryTimer on the timer thread meanwhile.
        Timer timer = mRetryTimer;
        if (timer != null) {
            timer.cancel();
            timer.purge();
            mRetryTimer = null;
        }

        if (mRetryTimeout != null) {
            mRetryTimeout.cancel();
            mRetryTimeout = null;
        }
    }

    /**
     * Replaces any pending retry with one for cmd, waiting RETRY_TIMEOUT plus cmd_timeout ms; with
     * the service disabled or disconnected no timer is armed, so no retry or failure report
     * follows.
     */
    protected void updateRetryTimer(byte[] cmd, byte txNum, int cmd_timeout) {
        long timeout = RETRY_TIMEOUT + cmd_timeout;

        ReleaseRetryTimer();

        if(mbServiceEnabled && mbConnected) {
            // A daemon timer, so its thread doesn't keep the process alive.
            mRetryTimer = new Timer(true);
            mRetryTimeout = new RetryTimeout(cmd, txNum);
            mRetryTimer.schedule(mRetryTimeout, timeout);
        }
    }

    /**
     * Matches an ACK against the pending command's transaction number; an unmatched number is
     * ignored and the timer keeps running.
     */
    protected void updateRetryAckTxn(byte rxTxnum, int rst) {

        if(mRetryTimeout != null) {
            byte[] lastCmd = mRetryTimeout.getLastCmd();
            byte txNum = mRetryTimeout.getLastTxNum();

            // The timer is released first, so the pending retry is dropped before the result is
            // handled.
            if(txNum == rxTxnum) {
                ReleaseRetryTimer();
                tx_success(lastCmd, rst);
            }
        }
    }

    /**
     * Treats a false ACK as success of the pending command with result 0, except while audio is
     * playing, within 125 ms of the last playback's end, or when the pending command is group 7
     * with the high bit of its category byte set.
     */
    protected void updateRetryFalseAckTxn(byte rxTxnum) {
        long lastTime = (System.currentTimeMillis()) - nLastPlayback;

        if (mbPlaying) { // As long as we are in playing progress
            ShowLog("=====> Playing, false ACK is ignored");
            return;
        }

        if(lastTime < 125) {
            ShowLog("=====> Too close, false ACK is ignored");
            return;
        }

        if(mRetryTimeout != null) {

            byte[] lastCmd = mRetryTimeout.getLastCmd();
            // E.g. query_fw_version sends byte 0 = 7 and byte 3 = 0x80, so a false ACK leaves it
            // pending; send_device_notification's category 19 has the bit clear and is accepted.
            if(lastCmd != null && ((lastCmd[0] != (byte)0x07) ||
                    (lastCmd[0] == (byte)0x07) && ((lastCmd[3] & 0x80) != 0x80)) ) {
                byte txNum = mRetryTimeout.getLastTxNum();
                ShowLog("false ack: cmd[0x%x] txn[%d]\n", lastCmd[0], txNum & 0xff);
                // Passes the pending command's own transaction number so updateRetryAckTxn accepts
                // it.
                updateRetryAckTxn(txNum, 0);
            }
        }
    }

    /**
     * Buffer length in seconds; at 8000 Hz it gives 24000 samples.
     */
    private int duration = 3; // 3 second

    private int sampleRate = 8000;
    private int numSamples = duration * sampleRate;
    /**
     * The encoded tone plus m_extended_audio_len padding must fit in these 24000 samples.
     */
    private final short[] generatedTone = new short[numSamples];

    /**
     * Serializes playAudioCmd so only one AudioTrack plays at a time and generatedTone isn't
     * rebuilt mid-play; resends from the timer thread wait here too.
     */
    private final Object resource_lock = new Object();

    /**
     * Silent tail in samples after the encoded tone; 400 is 50 ms at 8000 Hz, and SetActivity
     * overrides it.
     */
    private int m_extended_audio_len = 400;
    /**
     * True while a playback holds resource_lock; false ACKs are ignored while it is set.
     */
    private boolean mbPlaying = false;

    /**
     * Wall-clock ms when the last playback finished; false ACKs within 125 ms of it are ignored.
     */
    private Long nLastPlayback = 0L;

    /**
     * Duplicates each of the first sz samples in place, so {a, b} becomes {a, a, b, b} and 2*sz is
     * returned; in must hold at least 2*sz samples.
     */
    private int double_samples(short[] in, int sz) {
        int new_sz = sz * 2;
        short[] copy = in.clone();

        for(int i = 0; i < new_sz; i += 2) {
            in[i+1] = in[i] = copy[i / 2];
        }

        return new_sz;
    }

    private int process_audio(short[] in, int sz) {
        return double_samples(in, sz);
    }

    /**
     * Encodes cmd into generatedTone and either plays it once and arms the retry timer, or plays
     * it up to three times with no timer when single is false; the caller's thread sleeps for the
     * tone's length inside the lock.
     */
    private void playAudioCmd(byte[] cmd, boolean single) {

        // A disabled or disconnected service only logs the bytes; no timer is armed, so the
        // command is neither resent nor reported as failed.
        if(!mbConnected || !mbServiceEnabled) {
            ShowLog("PlayVoice: Disabled, %b, %b", mbServiceEnabled, mbConnected);
            output_cmd_bytes(cmd);
            return;
        }

        else if(!mbHfpAudioConnected)
            return;

        synchronized(resource_lock) {
            mbPlaying = true;

            // Padding samples are zeros, since generatedTone starts zeroed and is refilled with
            // zeros after each play, so the tail is silence.
            int manch_sz = m_encoder.Build_Manchester(generatedTone, cmd), num_audio_samples = manch_sz + m_extended_audio_len;
            // Duration in ms: e.g. 3600 encoded samples plus 400 padding give 4000 samples, and
            // 4000 * 1000 / 8000 = 500 ms.
            int int_sleep_duration = (num_audio_samples) * 1000 / sampleRate;

            byte txNum = m_encoder.getCurrentPacketTransactionID();
            // MODE_STATIC needs the whole clip up front; the buffer size is in bytes, two per
            // 16-bit sample.
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, num_audio_samples*2, AudioTrack.MODE_STATIC);

            audioTrack.write(generatedTone, 0, num_audio_samples);
            if(single) {
                if (mbHfpAudioConnected)
                    audioTrack.play();

                // Armed just after play starts, so the sleep duration passed as cmd_timeout covers
                // the playback before the ACK wait begins.
                updateRetryTimer(cmd, txNum, int_sleep_duration);
                // Holds the lock until the tone has played, so another command can't reuse
                // generatedTone meanwhile.
                delay_ms(int_sleep_duration);
            } else {
                ShowLog("triple playing ...");
                /* Play the command up to three times */
                for(int i = 0; (i < 3) && mbHfpAudioConnected; i++) {
                    audioTrack.play();
                    // Waits 150 ms beyond the tone before stopping; the loop ends early if HFP
                    // audio drops.
                    delay_ms(int_sleep_duration + 150);
                    // A static track stays at its end; rewind it for the next play.
                    audioTrack.stop();
                    audioTrack.reloadStaticData();
                }
            }

            // The track is freed, the end time stamped for the false-ACK check, and the buffer
            // zeroed so the next command's padding is silent.
            audioTrack.flush();
            audioTrack.release();
            nLastPlayback = System.currentTimeMillis();
            Arrays.fill(generatedTone, (short) 0);
            ShowLog("done[%d]", txNum & 0xff);
            mbPlaying = false;
        }
    }

    /**
     * Hour of day, on the 24-hour clock, at which a scheduled firmware update launches.
     */
    private final static int DEF_DFU_LAUNCH_HOUR = 3;
    private Long mDfuStartTime;
    private Long mDfuEndTime;

    /**
     * Sends category 0x80, sub-code 0 as a single play with nonoise, so it gets full retries; its
     * high category bit makes false ACKs pass it by.
     */
    protected void query_fw_version() {
        onPlaybackCommand((byte)0x80, 0, true, true);
    }

    /**
     * Picks category 20, sub 1 for a call and 19, sub 4 otherwise, sent as a single play with full
     * retries.
     */
    protected void send_device_notification(int is_call) {
        int category = 19, subCat = 4;
        ShowLog("Trigger device notification[%d] .....", is_call);
        if(is_call != 0) {
            category = 20;
            subCat = 1;
        }
        onPlaybackCommand((byte)category, subCat, true, true);
    }

    /**
     * Builds an 8-byte group 7 command: length 6, a fresh transaction number, the category, then
     * subCat as 4 little-endian bytes. E.g. category 20, subCat 1, transaction 5 gives {7, 6, 5,
     * 20, 1, 0, 0, 0}. Always returns true.
     */
    protected boolean onPlaybackCommand(byte category, int subCat, boolean nonoise, boolean single) {
        byte[] cmd_bytes = new byte[8];    //8 bytes for the default command.

        cmd_bytes[0] = 7;  // command group
        cmd_bytes[1] = 6;  // length of time command
        cmd_bytes[2] = mTransactionNumber++; //byte transaction number

        cmd_bytes[3] = category;

        cmd_bytes[4] = (byte) ((subCat & 0x000000ff) >> 0);

        cmd_bytes[5] = (byte) ((subCat & 0x0000ff00) >> 8);

        cmd_bytes[6] = (byte) ((subCat & 0x00ff0000) >> 16);

        // 0xff000000 is a negative int, so the shift is arithmetic, but the cast to byte keeps
        // only the low 8 bits, which are the right ones.
        cmd_bytes[7] = (byte) ((subCat & 0xff000000) >> 24);

        // Fill any bytes beyond the 8-byte header with their 1-based index
        int i = 8;
        int cmd_sz = cmd_bytes.length;
        while(i < cmd_sz) {
            cmd_bytes[i] = (byte)(++i);
        }

        if(single) {
            // A nonoise single send starts the count at 0 and gets three resends before failing; a
            // noisy one starts at the limit and fails on its first timeout.
            mRetryCnt = (!nonoise)?RETRY_MAX_CNT:0;
            playAudioCmd(cmd_bytes, true);
        } else {
            // Triple play arms no timer of its own; at the limit, any timeout still pending gives
            // up on its next run.
            mRetryCnt = RETRY_MAX_CNT;
            playAudioCmd(cmd_bytes, false);
        }

        return true;
    }

    /**
     * Frames packet behind the command byte and a little-endian 16-bit sequence number, so seq
     * 0x0102 gives bytes 0x02, 0x01. It returns false while a previous command awaits its ACK;
     * otherwise it plays once with the count at its limit, so one timeout ends in tx_failed.
     */
    public boolean onPlaybackDfuPacket(byte command, int seq_number, byte[] packet) {
        byte[] cmd_bytes = new byte[packet.length + 3];

        cmd_bytes[0] = command;
        cmd_bytes[1] = (byte)(seq_number & 0xff);
        cmd_bytes[2] = (byte)((seq_number >> 8) & 0xff);

        int i = 3;
        int j = 0;

        while(j < packet.length)
            cmd_bytes[i++] = packet[j++];

        if(isInCmdSession())    // Make sure all the previous command has been applied to the headset
            return false;

        mRetryCnt = RETRY_MAX_CNT;
        playAudioCmd(cmd_bytes, true);

        return true;
    }

    /**
     * Entry point for a received ACK; rxTxnum is matched against the pending transaction number.
     */
    protected void recvAckMsg(byte rxTxnum, int rst) {
        updateRetryAckTxn(rxTxnum, rst);
    }

    protected void recvFalseAckMsg(byte rxTxnum) {
        updateRetryFalseAckTxn(rxTxnum);
    }

    /**
     * Reports a command that was given up on: a running version read gets failure and returns
     * early; commands 0x06 to 0x0B also fail the DFU worker; then the activity is told the
     * exchange failed.
     */
    protected void tx_failed(byte[] cmd_bytes) {
        byte cmd = cmd_bytes[0];

        if(bReadFWRunning()) {
            sendReadFWWorkerMsg(0, 0);
            return;
        }

        if(cmd >= (byte)0x06 && cmd <= (byte)0x0B)
            sendDFUWorkerMsg(0, 0);

        mParentActivity.onTxRxCompleted(false);
    }

    /**
     * Routes an ACK to the waiting worker: DFU commands 0x06 and 0x08 to 0x0B report their
     * sequence number rebuilt from bytes 1 and 2 (0x02, 0x01 gives 0x0102), while group 7 switches
     * on the category minus its high bit. Every path ends by telling the activity the exchange
     * succeeded.
     */
    protected void tx_success(byte[] cmd_bytes, int rst) {
        byte cmd = cmd_bytes[0];

        ShowLog("Receives: 0x%x", rst);
        switch(cmd) {
        case 0x09:
        case 0x0B:
            sendDFUWorkerMsg(1, ((cmd_bytes[2] & 0xff) << 8) | (cmd_bytes[1] & 0xff));
            break;
        case 0x08:
            sendDFUWorkerMsg(1, ((cmd_bytes[2] & 0xff) << 8) | (cmd_bytes[1] & 0xff));
            break;
        case 0x06:  // ACK from DFU cmd
        case 0x0A:
            sendDFUWorkerMsg(1, ((cmd_bytes[2] & 0xff) << 8) | (cmd_bytes[1] & 0xff));
            break;
        case 0x07:
            // Masking with 0x7f makes a query such as 0x80 fall into case 0x00.
            int resp_cmd = (cmd_bytes[3] & 0x7f);
            switch(resp_cmd) {
            case 0x00:
            case 0x01:
            case 0x02:
                ShowLog("subcmd[%x]: 0x%x", resp_cmd, rst);
                // Sub-codes 0 to 2 carry data for whichever worker is running, the version reader
                // taking priority.
                if(bReadFWRunning())
                    sendReadFWWorkerMsg(1, rst);
                else
                    sendDFUWorkerMsg(1, rst);
                break;
            case 0x40:
                ShowLog("Checksum read: 0x%8x", rst);
                sendDFUWorkerMsg(1, rst);
                break;
            case 0x0e:
            case 0x0f:
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x41:
            case 0x42:
            case 0x43:
            case 0x44:
            case 0x45:
            case 0x46:
            case 0x47:
            case 0x48:
            case 0x49:
                sendDFUWorkerMsg(1, 0);
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        mParentActivity.onTxRxCompleted(true);
    }

    /**
     * Non-null while a firmware update worker exists; vDFUWorkerStopped clears it.
     */
    DevFirmwareUpdateWorker    mDFUWorker = null;
    /**
     * True when the update came through a firmware helper request; decides whether the activity's
     * stop call runs when the worker ends.
     */
    private boolean mbProgressDlgRunning = false;
    /**
     * Becomes 1 when a worker finishes; startUpdateFirmwareTimer schedules nothing more until a
     * helper request resets it to 0.
     */
    private int     mDFUWorkerCompleted = 0;

    public void startDFUWorkerMsg(byte command) {
        ShowLog("startDFUWorkerMsg");
        launchDFUWorker(command);
    }

    public void stopDFUWorkerMsg() {
        ShowLog("stopDFUWorkerMsg");
    }

    /**
     * Passes a result to the worker if one exists; with no worker the message is dropped.
     */
    protected void sendDFUWorkerMsg(int rst, int arg) {
        if (mDFUWorker != null) {
            mDFUWorker.vReleaseLock(rst, arg);    // 1: success, 0: failed, -1: stop
        }
    }

    protected boolean bDFURunning() {
        return (mDFUWorker != null);
    }

    /**
     * Records the start time whenever connected and enabled, but starts a worker only if none
     * exists.
     */
    protected void launchDFUWorker(byte command) {
        Calendar c = Calendar.getInstance();

        ShowLog("DFU launcher[%d]: now[%d:%d]", command, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        if (mbConnected && mbServiceEnabled) {
            mDfuStartTime = System.currentTimeMillis();
            if (mDFUWorker == null) {
                mDFUWorker = new DevFirmwareUpdateWorker(this, command);
                mDFUWorker.start();
            }
        }
    }

    /**
     * Cancels a pending scheduled launch and sends the stop code -1 to any running worker.
     */
    protected void stopDFUWorker() {
        ReleaseDfuLauncherTimer();
        sendDFUWorkerMsg(-1, 0);
    }

    /**
     * If the update wasn't started by a helper request, asks the activity to stop the service;
     * then marks the update complete and logs its minutes. mDfuStartTime must have been set by
     * launchDFUWorker, since unboxing a null Long throws.
     */
    protected void vDFUWorkerStopped(int rst) {
        if(!mbProgressDlgRunning)
            mParentActivity.stopJalvaRaService(null);

        mbProgressDlgRunning = false;
        mDFUWorker = null;
        mDFUWorkerCompleted = 1;

        mDfuEndTime = System.currentTimeMillis();
        ShowLog("====> DFU took %d minutes",
                (int)((mDfuEndTime - mDfuStartTime)/(60 * 1000)));
    }

    private DfuLauncherTimeout mDfuLaunchTimeout = null;
    private Timer mDfuLaunchTimer = null;

    /**
     * Cancels both the launch timer and its task so startDfuNow doesn't fire.
     */
    protected void ReleaseDfuLauncherTimer() {
        ShowLog("ReleaseDfuLauncherTimer");
        if (mDfuLaunchTimer != null) {
            mDfuLaunchTimer.cancel();
            mDfuLaunchTimer.purge();
            mDfuLaunchTimer = null;
        }

        if (mDfuLaunchTimeout != null) {
            mDfuLaunchTimeout.cancel();
            mDfuLaunchTimeout = null;
        }
    }

    /**
     * Schedules the activity's startDfuNow for the next DEF_DFU_LAUNCH_HOUR, or after 3 s when
     * immediate; any running update and pending launch are stopped first, and nothing is scheduled
     * once an update has completed.
     */
    public void startUpdateFirmwareTimer(boolean immediate, byte section) {

        long launchTime;

        stopDFUWorker();
        // Don't launch if we've completed already
        if(mDFUWorkerCompleted != 0)
            return;

        Calendar c = Calendar.getInstance();

        int curHour = c.get(Calendar.HOUR_OF_DAY);
        // At 14:20: (24 - 14 - 1 + 3) h = 12 h plus (60 - 20) min gives 12 h 40 min, landing at
        // 03:00. At 01:15: (3 - 1 - 1) h plus 45 min gives 1 h 45 min. During hour 3 itself it
        // waits a flat hour.
        if(curHour > DEF_DFU_LAUNCH_HOUR)
            launchTime = ((24 - c.get(Calendar.HOUR_OF_DAY) - 1) +
                            DEF_DFU_LAUNCH_HOUR) * 60 * 60
                            + (60 - c.get(Calendar.MINUTE)) * 60;
        else if( curHour ==  DEF_DFU_LAUNCH_HOUR )
            launchTime = 1 * 60 * 60;
        else
            launchTime = ((DEF_DFU_LAUNCH_HOUR - c.get(Calendar.HOUR_OF_DAY) - 1)) * 60 * 60
                    + (60 - c.get(Calendar.MINUTE)) * 60;

        // An immediate launch still goes through the timer, after 3 seconds.
        if(immediate)
            launchTime = 3;

        ShowLog("DFU[%x] launcher after %d sec, now[%d:%d]", section, launchTime, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        mDfuLaunchTimer = new Timer(true);
        mDfuLaunchTimeout = new DfuLauncherTimeout(section);
        // launchTime is in seconds and schedule takes ms.
        mDfuLaunchTimer.schedule(mDfuLaunchTimeout, launchTime * 1000);
    }

    ReadFirmwareVersionWorker mReadVerWorker = null;
    protected boolean bReadFWRunning() {
        return ( mReadVerWorker != null );
    }

    /**
     * While true, nReceiver handles only firmware helper requests and drops every other broadcast.
     */
    private boolean mbFWHelperActivity = false;
    protected void set_fw_helper_activity(boolean flag) {
        mbFWHelperActivity = flag;
    }

    /**
     * Result broadcast to the helper on its own action; vReadFWWorkerStopped sends versions 0, 0
     * when the read failed.
     */
    private void send_worker_res_version(int fw, int bt) {
        Intent i = new Intent("com.jalvara.bluetooth.FIRMWARE_HELPER_SERVICE");
        i.putExtra("result", "versions");
        i.putExtra("fwver", fw);
        i.putExtra("btver", bt);
        sendBroadcast(i);
    }

    private void send_worker_res_progress(int progress) {
        Intent i = new Intent("com.jalvara.bluetooth.FIRMWARE_HELPER_SERVICE");
        i.putExtra("result", "progress");
        i.putExtra("percentage", progress);
        sendBroadcast(i);
    }

    protected void sendReadFWWorkerMsg(int rst, int arg) {
        if (mReadVerWorker != null) {
            mReadVerWorker.vReleaseLock(rst, arg);    // 1: success, 0: failed, -1: stop
        }
    }

    /**
     * Starts a version reader only when connected, enabled and no reader is running.
     */
    protected void launchReadFWWorker() {
        if (mbConnected && mbServiceEnabled && (mReadVerWorker == null)) {
            mReadVerWorker = new ReadFirmwareVersionWorker(this);
            mReadVerWorker.start();
        }
    }

    /**
     * Clears the worker first so bReadFWRunning turns false, tells the activity the exchange
     * completed, and broadcasts the versions or zeros; a second call after clearing does nothing.
     */
    protected void vReadFWWorkerStopped(boolean rst, int fwVer, int btVer) {
        ShowLog("readFWver[%s]: %x, %x", (rst==true)?"ok":"failed", fwVer, btVer);
        if(mReadVerWorker != null) {
            mReadVerWorker = null;
            mParentActivity.onTxRxCompleted(true);
            if(rst == true)
                send_worker_res_version(fwVer, btVer);
            else
                send_worker_res_version(0, 0);
        }
    }

    protected void stopReadFWWorker() {
        sendReadFWWorkerMsg(-1, 0);
    }

    protected void onFirmwareProgress(int progress) {
        send_worker_res_progress(progress);
    }

    private MediaBrowserCompat mMediaBrowser = null;
    private MediaControllerCompat mMediaController = null;
    private final MediaBrowserConnectionCallback mMediaBrowserConnectionCallback = new MediaBrowserConnectionCallback();
    private final MediaControllerCallback mMediaControllerCallback = new MediaControllerCallback();
    /**
     * Tracks whether the media button service reports STATE_PLAYING, so a start doesn't call play
     * again.
     */
    private boolean mbMediaBtnPlayingback = false;
    /**
     * Connects once to MediaButtonService; mMediaController is only set when onConnected runs, so
     * triggers arriving before then are dropped.
     */
    protected void setupMediaButtonMonitor() {
        if( mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                    new ComponentName(getApplicationContext(), MediaButtonService.class),
                    mMediaBrowserConnectionCallback, null);
            mMediaBrowser.connect();
        }
    }

    private boolean mbUserCallConnected = false;
    /**
     * HFP audio-open count for the current user call, compared against 1 at the hang-up check.
     */
    private int mHfpOpenCount = 0;

    /**
     * Drives MediaButtonService through seek positions: a start seeks to 1 with ringer control or
     * 2 without and then plays unless already playing; a stop seeks to 2 with ringer control or 0
     * without and then pauses. A start outside a phone call is ignored.
     */
    protected void triggerMediaButtonMonitor(boolean start, boolean ringer_ctl) {

        if(start && !mbInPhoneCall) {
            ShowLog("media_btn: ignored");
            return;
        }

        if( mMediaController == null ) {
            ShowLog("media button monitor is not ready");
            // The requested start or stop is lost; only the connection is started.
            setupMediaButtonMonitor();
        } else {
            ShowLog("media button: %s", (start?"on":"off"));
            if (start) {
                mMediaController.getTransportControls().seekTo((ringer_ctl?1:2));

                if (!mbMediaBtnPlayingback)
                    mMediaController.getTransportControls().play();

                mbMediaBtnPlayingback = true;
            } else {
                mMediaController.getTransportControls().seekTo(ringer_ctl?2:0);
                mMediaController.getTransportControls().pause();
            }
        }
    }

    /**
     * Sends rewind to the media button service, only during a user call.
     */
    protected void ResumeMediaButtonMonitor() {
        if(!mbInUserPhoneCall) {
            ShowLog("media_btn: resume ignored");
            return;
        }

        if( mMediaController == null ) {
            ShowLog("media button monitor is not ready");
            setupMediaButtonMonitor();
        } else {
            ShowLog("media button: rewind");
            mMediaController.getTransportControls().rewind();
        }
    }

    /**
     * Unregisters the callback and disconnects the browser; a browser that hasn't finished
     * connecting is kept.
     */
    protected void destroyMediaButtonMonitor() {
        if( mMediaController != null ) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
            mMediaController = null;
        }

        if( (mMediaBrowser != null) && mMediaBrowser.isConnected()) {
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }
    }

    public class MediaControllerCallback extends MediaControllerCompat.Callback {

        @Override
        public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {

        }

        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
            if (state != null) {
                ShowLog( "onPlaybackStateChanged: " + state.getState() );
                mbMediaBtnPlayingback = (state.getState() == PlaybackStateCompat.STATE_PLAYING);
            }
        }

        // Called when the media session is destroyed.
        @Override
        public void onSessionDestroyed() {
            onPlaybackStateChanged(null);
            ShowLog( "onSessionDestroyed: MediaBtnService is dead!!!" );
        }
    }

    /**
     * Builds the controller from the browser's session token and seeds the playing flag from its
     * current state; a RemoteException is rethrown unchecked.
     */
    public class MediaBrowserConnectionCallback extends MediaBrowserCompat.ConnectionCallback {

        @Override
        public void onConnected() {

            try {
                mMediaController = new MediaControllerCompat(getApplicationContext(), mMediaBrowser.getSessionToken());
                mMediaController.registerCallback(mMediaControllerCallback);
                mMediaControllerCallback.onMetadataChanged(mMediaController.getMetadata());
                mMediaControllerCallback.onPlaybackStateChanged(mMediaController.getPlaybackState());

            } catch (RemoteException e) {
                ShowLog("onConnected: Problem: %s", e.toString());
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Broadcasts event_trigger_btn = 3 on the notification-listener action.
     */
    private void send_hangout_search_answer_dlg() {
        Intent i = new Intent("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
        i.putExtra("event_trigger_btn", 3);
        sendBroadcast(i);
    }

    /**
     * On connect sets all three call flags; on disconnect clears them plus the incoming flag and
     * resets the open count. Both paths clear mbUserRingerOn, so an answered call no longer counts
     * as ringing.
     */
    private void set_usercall_connected(boolean connected) {

        ShowLog("====> Set user %s call: %s",
                mbIncomingUserCall?"incoming":"outgoing", connected?"connected":"idle");

        if (connected) {
            mbInPhoneCall = true;
            mbInUserPhoneCall = true;

            mbUserCallConnected = true;

            // On API 23 an outgoing call gets 1 here and 1 from its audio connect, so its first
            // audio drop exceeds 1 and counts as a hang-up.
            if((VERSION_SDK_INT < 24) && (mbIncomingUserCall == false))
                mHfpOpenCount++;

        } else {
            mbInPhoneCall = false;
            mbUserCallConnected = false;
            mbInUserPhoneCall = false;
            mbIncomingUserCall = false;

            mHfpOpenCount = 0;
        }

        mbUserRingerOn = false;
    }

    protected void ringing_function(boolean on) {

        ShowLog("ringing_func[%d]: %d", (mbInPhoneCall?1:0), (on?1:0));

        onPlaybackCommand((byte) 18, (on?1:0), !on, !on);
    }

    private boolean mbUserRingerOn = false;
    private boolean mbIncomingUserCall = false;
    /**
     * Acts only when the requested state differs from mbUserRingerOn, so repeated ring events
     * don't repeat the sequence. On ring it cancels any pending retry, sets the call flags, alerts
     * the device by toggling BT audio or over the serial link, and starts the media button
     * monitor; on dismiss it clears them and stops both.
     */
    private void user_ringer_cntl(boolean on) {
        mbIncomingUserCall = on;
        if(mbIncomingUserCall) {
            if(!mbUserRingerOn) {
                mbUserRingerOn = true;
                ShowLog("User incoming call ....");
                send_hangout_search_answer_dlg();
                ReleaseRetryTimer();
                // Set before triggerMediaButtonMonitor, which ignores starts outside a call.
                mbInPhoneCall = true;
                if(!mParentActivity.mC2JBTSPP)
                    mParentActivity.toggle_bt_audio();
                else
                    mParentActivity.sppSendRinging();

                triggerMediaButtonMonitor(true, true);
                mbInUserPhoneCall = true;
                send_phone_status(true);
            } else
                ShowLog("Skipped: user ringer[ON]");

        } else {
            if(mbUserRingerOn) {
                mbUserRingerOn = false;
                mbInPhoneCall = false;
                mbInUserPhoneCall = false;
                ShowLog("User incoming call has been dismissed ....");
                ReleaseRetryTimer();
                if(mParentActivity.mC2JBTSPP)
                    mParentActivity.sppStopRinging();

                triggerMediaButtonMonitor(false, false);
            } else
                ShowLog("Skipped: user ringer[OFF]");
        }
    }

    /**
     * Handles shutdown, firmware helper requests while the helper is active, and otherwise
     * call-state extras and notification events, checked in a fixed order where the first extra
     * present wins.
     */
    private class HeadsetServiceReceiver extends BroadcastReceiver {

        /**
         * Packages whose notifications are forwarded; com.android.phone takes its own branch
         * below.
         */
        private String[] mTargetPackageNames = {
                "com.android.mms",
                "com.android.phone",
                "com.android.server.telecom",
                "com.google.android.gm",
                "com.yahoo.mobile.client.android.mail",
                "com.microsoft.office.outlook",
                "com.google.android.apps.inbox",
                "com.google.android.talk" };

        /**
         * Notification texts that make a package missing from the list forward too.
         */
        private String[] mTargetCategoryNames = {
                "category.email",
                "category.message",
                "category.reminder",
                "category.call"
        };
        /**
         * Seconds of the last forwarded notification; forwards are kept more than 120 s apart.
         */
        private Long mLastSentDeviceTime = 0L;

        public HeadsetServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                ShowLog("system shutting down");
                stopSelf();
                return;
            }

            // While the helper is active, every other broadcast is ignored.
            if(mbFWHelperActivity == true) {
                if (intent.getAction().equals("com.jalvara.bluetooth.FIRMWARE_HELPER_SERVICE")) {
                    String req = intent.getStringExtra("request");
                    if( req != null ) {
                        ShowLog("FwHelper: %s", req);
                        if(req.equals("read_version")) {
                            launchReadFWWorker();
                        } else if(req.equals("stop_worker")) {
                            stopReadFWWorker();
                        } else if(req.equals("update_firmware")) {
                            // Resetting completion lets startUpdateFirmwareTimer schedule again,
                            // and the progress flag keeps the service running when the worker
                            // ends.
                            mDFUWorkerCompleted = 0;
                            mbProgressDlgRunning = true;
                            startUpdateFirmwareTimer(true, DevFirmwareUpdateWorker.CODE);
                        } else if(req.equals("update_bt_firmware")) {
                            mDFUWorkerCompleted = 0;
                            mbProgressDlgRunning = true;
                            startUpdateFirmwareTimer(true, DevFirmwareUpdateWorker.BT_CODE);
                        } else if(req.equals("recover_bt_firmware")) {
                            mDFUWorkerCompleted = 0;
                            mbProgressDlgRunning = true;
                            startUpdateFirmwareTimer(true, DevFirmwareUpdateWorker.BT_CODE_RECOVER);
                        } else if(req.equals("cancel_update") == true) {
                            stopDFUWorker();
                        }
                    }
                }
                return;
            }

            if (intent.getAction().equals("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE")) {
                String text;
                int in_call = intent.getIntExtra("in_call", -1);
                // 0 means idle, 2 marks a user call, and other non-zero values a call that isn't
                // one.
                if(in_call != -1) {
                    mbInPhoneCall = (in_call != 0);
                    if(mbInPhoneCall)
                        mbInUserPhoneCall = (in_call == 2);
                    else {  // Clear the situation to reset the raw incoming call judgement
                        mbInUserPhoneCall = false;

                        ShowLog("Phone idle");

                        // Ringing that ends in idle without being answered is missed, so the
                        // ringer is turned off.
                        if(mbIncomingUserCall && !mbUserCallConnected) {
                            ShowLog("Turn off Ringer");
                            user_ringer_cntl(false);
                        }
                    }

                    return;
                }

                int ucall_dir = intent.getIntExtra("ucall_dir", -1);
                // ucall_dir 1 marks an outgoing call and clears the incoming flag used by the
                // hang-up check.
                if(ucall_dir == 1) {
                    mbInPhoneCall = true;
                    mbIncomingUserCall = false;
                    ShowLog("set outgoing call");
                    return;

                }

                int ucall_connected = intent.getIntExtra("u_connected", -1);
                if( ucall_connected != -1 ) {
                    boolean on = (ucall_connected == 1);
                    set_usercall_connected(on);
                    return;
                }

                int u_ringer_ctl = intent.getIntExtra("u_ringer_control", -1);
                if(u_ringer_ctl != -1) {
                    // Any non-zero value sets the call flag, but only 1 starts ringing; 2 sets the
                    // flag and turns ringing off.
                    mbInPhoneCall = (u_ringer_ctl != 0);
                    user_ringer_cntl(u_ringer_ctl == 1);
                    return;
                }

                String pkg = intent.getStringExtra("event_pkg");
                if(pkg == null)
                    return;

                int event_id = intent.getIntExtra("event_id", 0);
                text = intent.getStringExtra("event_text");

                // Call-state extras above are handled even while the service is disabled; only
                // forwarding is gated.
                if(!mbServiceEnabled) {
                    ShowLog("Skipped: Service is disabled");
                    return;
                }

                if(!MainActivity.mbAllowNotifications) {
                    ShowLog("Skipped: notification disabled");
                    return;
                }

                if( mHangoutHelper && pkg.equals("com.google.android.talk") ) {

                    if( text != null) {
                        if(text.equals("Missed call")) {
                            user_ringer_cntl(false);
                        } else if(text.equals("category.call")) {
                            user_ringer_cntl(true);
                        }
                    }
                    return;
                }

                // While BT audio is active nothing is forwarded.
                if(isBtAudioConnected()) {
                    ShowLog("Skipped: BT audio is connected");
                    return;
                }

                // Seconds since the epoch, the unit of mLastSentDeviceTime.
                Long cur_time = System.currentTimeMillis() / 1000;
                boolean notify_msg = true;
                int notify_call = 0;

                if(!pkg.equals("com.android.phone")) {
                    boolean bTargetPackage = false;
                    for (int i = 0; i < mTargetPackageNames.length; i++)
                        if (pkg.equals(mTargetPackageNames[i])) {
                            bTargetPackage = true;
                            break;
                        }

                    if ( !bTargetPackage && (text != null)) {
                        for (int i = 0; i < mTargetCategoryNames.length; i++)
                            if (text.equals(mTargetCategoryNames[i])) {
                                bTargetPackage = true;
                                break;
                            }
                    }

                    notify_msg = bTargetPackage;

                } else {
                    // Only event ids 3 and 105 from the phone package count as calls; other phone
                    // events still forward as messages.
                    if( (event_id == 3) || (event_id == 105) )
                        notify_call = 1;

                    // A call is sent however recently the last notification went out.
                    if(notify_call == 1)
                        mLastSentDeviceTime = 0L;
                }

                // E.g. a mail at 1000 s is forwarded, one at 1100 s is dropped (100 s apart) and
                // one at 1121 s goes through; calls reset the stamp to 0, so they always pass the
                // time check.
                if( (notify_msg == true) && (!mbInPhoneCall) &&
                        ((cur_time - mLastSentDeviceTime) > 120) ) {
                    mLastSentDeviceTime = cur_time;
                    mParentActivity.trigger_device_notification(notify_call);
                }
            }
        }
    }

    /**
     * Runs on the launch timer's thread and hands the section to the activity.
     */
    protected class DfuLauncherTimeout extends TimerTask {

        private byte    mUpdateSection;

        public DfuLauncherTimeout(byte section) {
            super();
            mUpdateSection = section;
        }

        @Override
        public void run() {
            mParentActivity.startDfuNow(mUpdateSection);
        }
    }

    /**
     * Holds a copy of the pending command and its transaction number; run chooses between
     * resending and giving up.
     */
    protected class RetryTimeout extends TimerTask {

        private byte mLastAckTxNum;
        private byte[] mLastCmd;

        public RetryTimeout(byte[] cmd, byte txNum) {
            super();
            // Cloned so a caller reusing its array can't change what gets resent.
            mLastCmd = cmd.clone();
            mLastAckTxNum = txNum;
        }

        public byte getLastTxNum() {
            return mLastAckTxNum;
        }

        public byte[] getLastCmd() {
            // Returns a copy so callers can't alter the stored command.
            return mLastCmd.clone();
        }

        @Override
        public void run() {
            // Does nothing if the service was disabled or the timer released.
            if(mbServiceEnabled && (mRetryTimer != null)) {
                // Gives up once the count passes the limit, or at once during a phone call or
                // after disconnect; otherwise the resend goes through playAudioCmd, which arms a
                // fresh timer.
                if((++mRetryCnt > RETRY_MAX_CNT) || mbInPhoneCall || !mbConnected) {
                    // Cleared before tx_failed so isInCmdSession is false when the failure is
                    // reported.
                    mRetryTimer = null;
                    mRetryCnt = 0;

                    tx_failed(getLastCmd());
                } else
                    playAudioCmd(mLastCmd, true);
            }
        }
    }
}

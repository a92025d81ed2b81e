/*
 * Bound, sticky service that tracks whether a call is active and whether it is a TYPE_MOBILE or a
 * TYPE_HANGOUT call, then reports this to the app's other components as broadcasts on
 * MSG_NOTIFICATION. Call state reaches it from the telephony call-state listener and from intents
 * that carry "set_call_type" or "callhelper_access". Both paths go through set_call_state, which
 * updates the fields on a one-shot timer thread. When idle/busy flips, it schedules
 * send_call_status to broadcast "in_call". The same receiver tracks screen on/off in
 * mbInteractive, which startDialActivity reads. onCreate makes the registrations, and
 * remove_all_listeners undoes them.
 */
package com.jalvara.bluetooth;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Timer;
import java.util.TimerTask;

public class MyCallHelper extends Service {
    private static final String TAG = "MyCallHelper";
    /**
     * Read once when the class loads and compared against VERSION_CODES constants in onCreate and
     * in the 0x14 handler.
     */
    private final static int VERSION_SDK_INT = Build.VERSION.SDK_INT;
    //service to call
    protected final static String MSG_NOTIFICATION = "com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE";
    // Signature permission of the manifest: only this app may send its messages to its receivers
    protected final static String MSG_PERMISSION = "com.jalvara.bluetooth.permission.MESSAGES";
    /**
     * Type codes 0 and 2 also travel in "set_call_type" broadcasts from NotificationListener, so
     * their values must stay in step with that class.
     */
    protected final static int TYPE_UNKNOWN = 0;
    private final static int TYPE_MOBILE = 1;
    protected final static int TYPE_HANGOUT = 2;
    /**
     * Passing this to set_call_state leaves mCallType unchanged and updates only the idle/busy
     * flag.
     */
    private final static int TYPE_NOT_CHANGE = 10;
    //system
    private TelephonyManager tm;
    /**
     * Set from isTelephonyEnabled in onCreate and read by OutgoingReceiver together with
     * mbHangoutHelperEnabled.
     */
    private boolean mbSimCardInstalled = true;
    private OutgoingReceiver mOutgoingReceiver;
    //call
    private static boolean mbCallIdle = true;
    /**
     * Decides the "in_call" value: 1 when TYPE_MOBILE, 2 for any other type while busy.
     */
    private int mCallType = TYPE_UNKNOWN;
    /**
     * Updated by screen on/off broadcasts. When it is false, startDialActivity also sends the
     * swipe assist.
     */
    private boolean mbInteractive = true;
    /**
     * Static, off until a "callhelper_access" 0x101 arrives. It gates the second switch in
     * MyCallHelperReceiver.
     */
    private static boolean mbHangoutHelperEnabled = false;

    private CallStateListener callStateListener;
    private MyCallHelperReceiver nReceiver;
    /**
     * Clients in the same process that bind get this binder and reach the service instance through
     * getService.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * True when the app is not built debuggable, which silences ShowLog.
     */
    private boolean ifRelease() {
        return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
    }

    /**
     * Formats with String.format only in debuggable builds, so release builds skip the formatting
     * cost entirely.
     */
    private void ShowLog(String format, Object... args) {
        if (ifRelease()) {
            return;
        }
        final String buf = String.format(format, args);
        System.out.println(TAG + ": " + buf);
    }

    /**
     * An interrupt is printed and swallowed, so the sleep can end early without the caller
     * knowing.
     */
    private void sleepMs(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public class LocalBinder extends Binder {
        MyCallHelper getService() {
            return MyCallHelper.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // initial listener
        callStateListener = new CallStateListener();
        // tm has to be assigned before the listen call and before isTelephonyEnabled, which both
        // use it.
        tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Telephony delivers the current state right after listen. Since mbCallIdle starts true,
        // an initial IDLE produces no broadcast.
        tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        mbSimCardInstalled = isTelephonyEnabled();
        ShowLog("SimCard=%d", mbSimCardInstalled ? 1 : 0);

        init_outgoing_call_listener();

        nReceiver = new MyCallHelperReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MSG_NOTIFICATION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // Passing MSG_PERMISSION as broadcastPermission means only senders holding it get through.
        // Every MSG_NOTIFICATION broadcast arrives here, this service's own "in_call" included,
        // and it falls through all checks because it carries neither extra.
        registerReceiver(nReceiver, filter, MSG_PERMISSION, null);

        // All registration has already happened above, so on older SDKs this only logs.
        if (VERSION_SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ShowLog("Warning: notification is not supported[%d]", VERSION_SDK_INT);
            return;
        }
    }

    @Override
    public void onDestroy() {
        ShowLog("onDestroy");
        remove_all_listeners();
        super.onDestroy();
    }

    /**
     * Resets the static flags, stops call-state callbacks and unregisters both receivers. The null
     * checks let a second call, such as onDestroy after a 0x200 request, skip unregisterReceiver,
     * which throws for a receiver that is no longer registered.
     */
    private void remove_all_listeners() {
        ShowLog("remove_all_listeners");
        mbCallIdle = true;
        mbHangoutHelperEnabled = false;

        tm.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

        if (nReceiver != null) {
            unregisterReceiver(nReceiver);
            nReceiver = null;
        }
        if (mOutgoingReceiver != null) {
            unregisterReceiver(mOutgoingReceiver);
            mOutgoingReceiver = null;
        }
    }

    /**
     * The intent, which is null on a sticky restart, is never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    /**
     * bEnd is true when the call is busy. For example, busy with TYPE_MOBILE sends in_call=1, busy
     * with TYPE_HANGOUT sends 2, and idle sends 0. The value is computed now, while the broadcast
     * waits msdelay ms on its own timer thread.
     */
    private void send_call_status(final boolean bEnd, int msdelay) {
        final int call_status = bEnd ? (bMobileCall() ? 1 : 2) : 0;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(MSG_NOTIFICATION);
                intent.putExtra("in_call", call_status);
                sendBroadcast(intent);
                timer.cancel(); // ends the timer's thread
            }
        }, msdelay);
    }

    /**
     * Broadcasts "ucall_dir" as 1 for true and 0 for false after msdelay ms.
     */
    private void send_ucall_dir(boolean direction, int msdelay) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(MSG_NOTIFICATION);
                intent.putExtra("ucall_dir", direction ? 1 : 0);
                sendBroadcast(intent);
                timer.cancel(); // ends the timer's thread
            }
        }, msdelay);
    }

    /**
     * Sends "event_trigger_btn" with the value 1. The methods below send 10, 2 and 4 the same way,
     * without delay.
     */
    private void send_hangout_dial_assist() {
        Intent intent = new Intent(MSG_NOTIFICATION);
        intent.putExtra("event_trigger_btn", 1);
        sendBroadcast(intent);
    }

    private void send_swipe_assist() {
        Intent intent = new Intent(MSG_NOTIFICATION);
        intent.putExtra("event_trigger_btn", 10);
        sendBroadcast(intent);
    }

    private void send_hangout_hangup_assist() {
        Intent intent = new Intent(MSG_NOTIFICATION);
        intent.putExtra("event_trigger_btn", 2);
        sendBroadcast(intent);
    }

    private void send_hangout_answer_assist() {
        Intent intent = new Intent(MSG_NOTIFICATION);
        intent.putExtra("event_trigger_btn", 4);
        sendBroadcast(intent);
    }

    /**
     * Walks the whole call log on a maximum-priority background thread in the provider's default
     * sort order, logging each voicemail row. Its only output is that log, so it shows nothing in
     * release builds.
     */
    protected void CheckUnreadVoiceMail() {
        Thread t = new Thread() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                Uri uriCallLog = Uri.parse("content://call_log/calls");
                Cursor c = cr.query(uriCallLog, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
                if (c != null) {
                    while (c.moveToNext()) {
                        String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                        String name = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
                        int type = Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)));
                        switch (type) {
                            case CallLog.Calls.VOICEMAIL_TYPE:
                                ShowLog("[voicemail]: %s, %s", number, name);
                        }
                    }
                    c.close();
                }
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Sets the static flag that gates the second switch in MyCallHelperReceiver.
     */
    private void enable_hangout_support(boolean bEnables) {
        ShowLog("hangout: %s", bEnables ? "enabled" : "disabled");
        mbHangoutHelperEnabled = bEnables;
    }

    /**
     * Starts ACTION_ANSWER aimed at one package from a separate thread. Any failure to start, such
     * as no matching activity, is printed and dropped.
     */
    private void accept_hangout_call() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent dialerIntent = new Intent(Intent.ACTION_ANSWER);
                    dialerIntent.setPackage("com.google.android.talk");
                    startActivity(dialerIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends the dial assist (and the swipe assist when the screen is off) at once. It marks a
     * TYPE_HANGOUT call busy after 1 ms and broadcasts ucall_dir=1 after 2 ms. It then dials from
     * another thread after nDelay ms.
     */
    private void startDialActivity(final String num, final int nDelay) {
        ShowLog("startDialActivity ...");
        send_hangout_dial_assist();
        if (!mbInteractive) {
            send_swipe_assist();
        }

        // This and the ucall_dir broadcast run on separate timer threads, so "in_call" (sent about
        // 1 ms after the state flips) and "ucall_dir" have no fixed order.
        set_call_state(false, TYPE_HANGOUT, 1);
        send_ucall_dir(true, 2);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ShowLog("Dialing %s [%d]....", num, nDelay);
                if (nDelay > 0) {
                    sleepMs(nDelay);
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setPackage("com.google.android.apps.hangoutsdialer");
                    intent.setData(Uri.parse("tel:" + num));
                    // Required because a service context has no task of its own to start the
                    // activity in.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Kept in mOutgoingReceiver so remove_all_listeners can unregister it.
     */
    private void init_outgoing_call_listener() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        mOutgoingReceiver = new OutgoingReceiver();
        this.registerReceiver(mOutgoingReceiver, intentFilter);
    }

    /**
     * For example, an unknown network type gives false straight away. On a GSM phone the SIM must
     * be READY. On any other phone type, only the telephony system feature is checked.
     */
    private boolean isTelephonyEnabled() {
        int nSimType = tm.getNetworkType();
        if (nSimType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            ShowLog("no mobile network: unknown network type");
            return false;
        }

        boolean bEnabled = false;
        int nPhone = tm.getPhoneType();
        if (nPhone != TelephonyManager.PHONE_TYPE_GSM) {
            final Context context = getApplicationContext();
            final PackageManager pm = context.getPackageManager();
            bEnabled = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } else {
            bEnabled = (tm.getSimState() == TelephonyManager.SIM_STATE_READY);
        }
        return bEnabled;
    }

    private boolean bCallIdle() {
        return mbCallIdle;
    }

    private boolean bMobileCall() {
        return (mCallType == TYPE_MOBILE);
    }

    private boolean bHangoutCall() {
        return (mCallType == TYPE_HANGOUT);
    }

    /**
     * Runs after nDelayMs on a one-shot Timer thread. For example, RINGING calls (false,
     * TYPE_MOBILE, 1): after 1 ms, mCallType becomes 1 and idle flips to busy.
     * send_call_status(true, 1) then broadcasts in_call=1 about 1 ms later.
     */
    private void set_call_state(final boolean bIdle, final int type, final int nDelayMs) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (type != TYPE_NOT_CHANGE && mCallType != type) {
                    mCallType = type;
                    ShowLog("call type: %s", mCallType == TYPE_UNKNOWN ? "none" : (mCallType == TYPE_HANGOUT ? "Hangout" : "Mobile"));
                }
                // Only a change of idle/busy broadcasts. A RINGING followed by OFFHOOK, both busy
                // mobile, sends one status, and a type change alone sends none. mCallType is
                // already updated above, so the status reflects the new type.
                if (bIdle != mbCallIdle) {
                    mbCallIdle = bIdle;
                    ShowLog("call state: %s", mbCallIdle ? "IDLE" : "BUSY");
                    send_call_status(!mbCallIdle, nDelayMs);
                }
                timer.cancel(); // ends the timer's thread
            }
        }, nDelayMs);
    }

    /**
     * Logs the dialed number only while no call is active. The number extra may be null.
     */
    public class OutgoingReceiver extends BroadcastReceiver {

        public OutgoingReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            if (bCallIdle()) {
                ShowLog("Calling: " + number);

                if (!mbSimCardInstalled && mbHangoutHelperEnabled) {
                }
            }
        }
    }

    /**
     * Telephony IDLE maps to idle with TYPE_UNKNOWN. RINGING and OFFHOOK both map to busy with
     * TYPE_MOBILE, so a ringing call and an answered one look the same downstream.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    ShowLog("CALL IDLE");
                    set_call_state(true, TYPE_UNKNOWN, 1);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    set_call_state(false, TYPE_MOBILE, 1);
                    ShowLog("RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    set_call_state(false, TYPE_MOBILE, 1);
                    ShowLog("OFFHOOK");
                    break;
                default:
                    ShowLog("Unknown call state:" + state);
                    break;
            }
        }
    }

    /**
     * Handles the three system actions first, each returning at once, and then MSG_NOTIFICATION
     * extras.
     */
    public class MyCallHelperReceiver extends BroadcastReceiver {

        public MyCallHelperReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                ShowLog("System shutting down");
                // Stopping the service leads to onDestroy, which unregisters everything.
                stopSelf();
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // handle screen on
                ShowLog("Screen ON");
                mbInteractive = true;
                return;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // handle screen off
                ShowLog("Screen OFF");
                mbInteractive = false;
                return;
            }

            if (intent.getAction().equals(MSG_NOTIFICATION)) {
                // -1 marks the extra as absent.
                final int nCallType = intent.getIntExtra("set_call_type", -1);
                if (nCallType != -1) {
                    // Type 0 (TYPE_UNKNOWN) means idle, and any other type means busy with that
                    // type. For example, NotificationListener's TYPE_HANGOUT (2) makes the call
                    // busy and leads to in_call=2.
                    set_call_state(nCallType == TYPE_UNKNOWN, nCallType, 1);
                    return;
                }

                final int nCallHelperFunc = intent.getIntExtra("callhelper_access", -1);
                if (nCallHelperFunc != -1) {
                    ShowLog("callhelper_access[%d]: 0x%x", mbHangoutHelperEnabled ? 1 : 0, nCallHelperFunc);
                    // 0x200 unregisters this receiver and clears mbHangoutHelperEnabled, so the
                    // second switch below is skipped for it.
                    if (nCallHelperFunc == 0x200) {
                        remove_all_listeners();
                    } else {
                        switch (nCallHelperFunc) {
                            case 0x100:
                                enable_hangout_support(false);
                                break;
                            case 0x101:
                                enable_hangout_support(true);
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs after the first switch as well. 0x100 has just cleared the flag, and
                    // 0x101 lands on default.
                    if (mbHangoutHelperEnabled) {
                        switch (nCallHelperFunc) {
                            // Only marks busy from idle, so an active mobile call keeps
                            // TYPE_MOBILE. 0x13 below does the same.
                            case 0x11:
                                if (bCallIdle()) {
                                    set_call_state(false, TYPE_HANGOUT, 1);
                                    ShowLog("set phone: BUSY");
                                }
                                break;
                            // While busy, the hangup assist goes out only for a TYPE_HANGOUT call
                            // before going idle. While idle, it is sent anyway.
                            case 0x10:
                                if (!bCallIdle()) {
                                    if (bHangoutCall()) {
                                        send_hangout_hangup_assist();
                                    }
                                    set_call_state(true, TYPE_UNKNOWN, 1);
                                    ShowLog("set phone: IDLE");
                                } else {
                                    ShowLog("call is idle");
                                    ShowLog(" Still send out hangup");
                                    send_hangout_hangup_assist();
                                }
                                break;
                            case 0x13:
                                if (bCallIdle()) {
                                    set_call_state(false, TYPE_HANGOUT, 1);
                                    ShowLog("update hangout: status BUSY");
                                }
                                break;
                            // Only a busy TYPE_HANGOUT call is set idle here, so a mobile call
                            // stays busy.
                            case 0x12:
                                if (!bCallIdle() && bHangoutCall()) {
                                    set_call_state(true, TYPE_UNKNOWN, 1);
                                    ShowLog("update hangout: status IDLE");
                                }
                                break;
                            case 0x14:
                                if (!bCallIdle() && bHangoutCall()) {
                                    // Both branches send the answer assist, and the SDK check only
                                    // changes the log text.
                                    if (VERSION_SDK_INT > Build.VERSION_CODES.M) {
                                        ShowLog("hangout answers");
                                        send_hangout_answer_assist();
                                    } else {
                                        ShowLog("Hangout answers : un-supported");
                                        send_hangout_answer_assist();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}

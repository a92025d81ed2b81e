/*
 * Notification listener that forwards posted notifications as MSG_NOTIFICATION broadcasts carrying
 * the package, id and a ticker string, held back while a call is active. It learns call state from
 * the "in_call" broadcasts MyCallHelper sends and keeps it in static flags. It reports
 * TYPE_HANGOUT or idle back through "set_call_type" when the one package process_sbn singles out
 * posts a call or missed-call notification. Nothing is forwarded until a "callhelper_access" 0x401
 * turns the module on, and 0x101 enables the handling for that package. Its receiver exists only
 * when onCreate ran on JELLY_BEAN_MR2 or later.
 */
package com.jalvara.bluetooth;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationListener extends NotificationListenerService {
    private static final String TAG = "NotificationListener";
    private final static int VERSION_SDK_INT = Build.VERSION.SDK_INT;
    /**
     * Static flags written by the receiver and read by process_sbn and by send_message's worker
     * threads.
     */
    private static boolean mbConnected = false;
    private static boolean mbCallIdle = true;
    private static boolean mbHangoutCall = false;
    private static boolean mbHangoutHelperEnabled = false;
    /**
     * Starts false, so process_sbn drops every notification until a 0x401 request arrives.
     */
    private static boolean mbModuleEnabled = false;
    private static NotificationListenerReceiver nReceiver;

    /**
     * True when the app is not debuggable, which silences ShowLog.
     */
    private boolean ifRelease() {
        return ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
    }

    private void ShowLog(String format, Object... args) {
        if (ifRelease()) {
            return;
        }
        final String buf = String.format(format, args);
        System.out.println(TAG + ": " + buf);
    }

    /**
     * An interrupt is printed and ignored, so the wait may be shorter.
     */
    private void sleepMs(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The secure setting lists enabled listeners as flattened component names. A null setting
     * gives false, and otherwise the result is whether the flattened MyCallHelper component name
     * appears in it.
     */
    private boolean bNotificationAccessEnabled() {

        ComponentName cn = new ComponentName(this, MyCallHelper.class);
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        mbConnected = (flat != null && flat.contains(cn.flattenToString()));
        return mbConnected;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        ShowLog("onListenerConnected");
        // onListenerDisconnected does not clear this flag. Only remove_all_listeners and
        // bNotificationAccessEnabled reset it.
        mbConnected = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        ShowLog("OnBind");
        return super.onBind(intent);
    }

    @Override
    public void onListenerDisconnected() {
        ShowLog("onListenerDisconnected");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Returning here skips registering the receiver, which leaves nReceiver null for
        // onDestroy's check.
        if (VERSION_SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ShowLog("Warning: notification is not supported[%d]", VERSION_SDK_INT);
            return;
        }

        nReceiver = new NotificationListenerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyCallHelper.MSG_NOTIFICATION);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // Only senders holding MSG_PERMISSION reach this receiver, including this class's own
        // broadcasts, which carry none of the extras it acts on.
        registerReceiver(nReceiver, filter, MyCallHelper.MSG_PERMISSION, null);

        // The return value is unused. The call only refreshes mbConnected.
        bNotificationAccessEnabled();
    }

    @Override
    public void onDestroy() {
        ShowLog("onDestroy");
        remove_all_listeners();
        // nReceiver is null when onCreate returned early on an old SDK.
        if (nReceiver != null) {
            unregisterReceiver(nReceiver);
            nReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Only clears mbConnected. The receiver stays registered until onDestroy.
     */
    private void remove_all_listeners() {
        ShowLog("remove_all_listeners");
        mbConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Both posting overloads go through process_sbn, and removals are ignored.
        process_sbn(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap ranking) {
        process_sbn(sbn);
    }

    // Forwards the notification once no call is active, giving up after a few short waits
    private void send_message(final int fid, final String fpkg, final String fticker) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // count is pre-incremented, so there are at most 9 checks of mbCallIdle, with a 5
                // ms sleep after each busy one: about 45 ms before giving up. A send at check k
                // leaves count at k, below 10, so no give-up log.
                final int MAX_WAIT = 10;
                int count = 0;
                while (++count < MAX_WAIT) {
                    if (mbCallIdle) {
                        Intent intent = new Intent(MyCallHelper.MSG_NOTIFICATION);
                        // Limits delivery to this app's own receivers.
                        intent.setPackage(getPackageName());
                        intent.putExtra("event_pkg", fpkg);
                        intent.putExtra("event_id", fid);
                        intent.putExtra("event_text", fticker);
                        sendBroadcast(intent);
                        break;
                    } else {
                        sleepMs(5);
                    }
                }
                if (count >= MAX_WAIT) {
                    ShowLog("==> give up message from %s[%s]", fpkg, fticker);
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the ticker text, or null when it is missing. From LOLLIPOP on, the email, message,
     * reminder and call categories replace it with fixed strings such as "category.call", which
     * process_sbn matches.
     */
    private final String getTicker(StatusBarNotification sbn) {
        String ticker = null;
        if (sbn == null) {
            ShowLog("getTicker: invalid sbn");
            return ticker;
        }
        Notification notification = sbn.getNotification();
        if (notification == null) {
            ShowLog("getTicker: invalid notification");
            return ticker;
        }
        if (notification.tickerText != null) {
            ticker = notification.tickerText.toString();
        }

        if (VERSION_SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (notification.category != null) {
                if (notification.category.equals(Notification.CATEGORY_EMAIL)) {
                    ticker = "category.email";
                } else if (notification.category.equals(Notification.CATEGORY_MESSAGE)) {
                    ticker = "category.message";
                } else if (notification.category.equals(Notification.CATEGORY_REMINDER)) {
                    ticker = "category.reminder";
                } else if (notification.category.equals(Notification.CATEGORY_CALL)) {
                    ticker = "category.call";
                }
            }
        }
        return ticker;
    }

    /**
     * The settings package, packages whose name contains "indicator", and notifications with no
     * ticker are dropped before any call-state logic.
     */
    private void process_sbn(StatusBarNotification sbn) {
        if (!mbModuleEnabled) {
            return;
        }
        if (sbn == null) {
            ShowLog("process_sbn: invalid sbn");
            return;
        }

        final int msg_id = sbn.getId();
        final String pkg = sbn.getPackageName();
        if (pkg == null) {
            ShowLog("process_sbn: invalid pkg");
            return;
        }
        if (pkg.equals("com.android.settings")) {
            return;
        }
        if (pkg.contains("indicator")) {
            return;
        }

        final String ticker = getTicker(sbn);
        if (ticker == null) {
            ShowLog("process_sbn: invalid ticker");
            return;
        }

        ShowLog("**********  onNotificationPosted[%d:%d:0x%x]: %s, %s", mbCallIdle ? 0 : 1, mbHangoutHelperEnabled ? 1 : 0, msg_id, pkg, ticker);

        // While a call is active, only two kinds of notification get through. Those from the
        // hangout package during a hangout call are handled here and never forwarded. Those from
        // the telecom package fall through to send_message, which still waits for idle and gives
        // up after about 45 ms.
        if (!mbCallIdle) {
            if (mbHangoutHelperEnabled && pkg.equals("com.google.android.talk") && mbHangoutCall) {
                //hangout
                ShowLog("Hangout: message[%s]", ticker);
                if (ticker.equals("Missed call")) {
                    //stop incoming call
                    ShowLog("Hangout: remote stops incoming call");
                    // TYPE_UNKNOWN in "set_call_type" makes MyCallHelper go idle.
                    send_call_status(MyCallHelper.TYPE_UNKNOWN);
                }
                if (ticker.equals("category.message")) {
                    //skip sending message
                    ShowLog("Hangout: message[%s]", ticker);
                    send_clear_notification_bar();
                }
                return;
            } else if (pkg.equals("com.android.server.telecom")) {
                //tips: it is phone notification continue as message
            } else {
                return;
            }
        } else {
            // While idle, the hangout package's call notification is forwarded, the bar is
            // cleared, and MyCallHelper is told the call is busy as TYPE_HANGOUT. Its "Missed
            // call" forces idle, and anything else from it is dropped.
            if (mbHangoutHelperEnabled && pkg.equals("com.google.android.talk")) {
                //hangout
                ShowLog("Hangout: message[%s]", ticker);
                if (ticker.equals("category.call")) {
                    ShowLog("Hangout incoming call");
                    send_message(msg_id, pkg, ticker);
                    send_clear_notification_bar();
                    send_call_status(MyCallHelper.TYPE_HANGOUT);
                } else if (ticker.equals("Missed call")) {
                    //stop incoming call
                    ShowLog("IGNORE Hangout: remote stops incoming call");
                    send_call_status(MyCallHelper.TYPE_UNKNOWN);
                }
                return;
            }
        }
        //call service to send message
        send_message(msg_id, pkg, ticker);
    }

    /**
     * MyCallHelper turns type 0 into idle and any other type into a busy call of that type.
     */
    private void send_call_status(int type) {
        Intent intent = new Intent(MyCallHelper.MSG_NOTIFICATION);
        intent.putExtra("set_call_type", type);
        sendBroadcast(intent);
    }

    private void send_clear_notification_bar() {
        Intent intent = new Intent(MyCallHelper.MSG_NOTIFICATION);
        // This class's own receiver gets this too, but 0x410 falls to its default case.
        intent.putExtra("callhelper_access", 0x410);
        sendBroadcast(intent);
        ShowLog(" send_clear_notification_bar");
    }

    private void enable_hangout_support(boolean bEnables) {
        ShowLog("hangout: %s", bEnables ? "enabled" : "disabled");
        mbHangoutHelperEnabled = bEnables;
    }

    public class NotificationListenerReceiver extends BroadcastReceiver {

        public NotificationListenerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // requestUnbind exists only from API 24, hence the check above M.
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                ShowLog("System shutting down");

                if (VERSION_SDK_INT > Build.VERSION_CODES.M) {
                    requestUnbind();
                }
                return;
            }

            // Checked before the action and before "callhelper_access", so an intent carrying both
            // extras applies only the call state.
            int call_status = intent.getIntExtra("in_call", -1);
            if (call_status != -1) {
                ShowLog("set call state: %d", call_status);
                // 0 means idle, 1 a busy mobile call and 2 a busy hangout call. Any non-zero value
                // counts as busy.
                mbCallIdle = (call_status == 0);
                mbHangoutCall = (call_status == 2);
                return;
            }


            if (intent.getAction().equals(MyCallHelper.MSG_NOTIFICATION)) {
                final int nCallHelperFunc = intent.getIntExtra("callhelper_access", -1);
                if (nCallHelperFunc != -1) {
                    ShowLog("callhelper_access: 0x%x", nCallHelperFunc);
                    switch (nCallHelperFunc) {
                        case 0x100:
                            enable_hangout_support(false);
                            break;
                        case 0x101:
                            enable_hangout_support(true);
                            break;
                        case 0x200:
                            remove_all_listeners();
                            break;
                        // 0x400 and 0x401 switch mbModuleEnabled, which process_sbn checks first.
                        case 0x400:
                            if (mbModuleEnabled) {
                                ShowLog("disable module ....");
                                mbModuleEnabled = false;
                            }
                            break;
                        case 0x401:
                            if (!mbModuleEnabled) {
                                ShowLog("enable module ....");
                                mbModuleEnabled = true;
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

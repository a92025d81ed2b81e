/*
 * Launches MainActivity after the device boots when the stored ENABLE_AUTORUN preference equals 1.
 * onReceive accepts both the normal and the locked boot-completed broadcasts, and the static
 * mbLoaded flag keeps a second broadcast in the same process from launching the app again. The
 * launch runs on a new thread after a five-second sleep.
 */
package com.jalvara.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootupReceiver extends BroadcastReceiver {

    private static final String TAG="BootupReceiver";
    /**
     * Static so the flag lasts across receiver instances for the life of the process; it is set
     * only after a launch has started.
     */
    private static boolean mbLoaded=false;

    private void ShowLog(String fmt, Object... args) {
        // ifRelease returns true, so nothing is formatted or printed.
        if ( ifRelease() ) return;
        String stro=String.format(fmt, args);
        System.out.println(TAG+": "+stro);
    }

    private void start_app(final Context ctx) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Intent intent = new Intent(ctx, MainActivity.class);
                // Required because the activity is started from a receiver's context rather than
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_message", "AutoRun");

                // If the sleep is interrupted, the delay is cut short but the activity still
                // starts.
                try {
                    Thread.sleep(1000*5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ShowLog("Start App .....");
                ctx.startActivity(intent);
            }
        });
        thread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
                Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
            ShowLog("BootUP: "+intent.getAction());

            if ( mbLoaded == false )
            {
                SharedPreferences prefs = context.getSharedPreferences("jalvaRa_bt", Context.MODE_PRIVATE);

                // A missing key reads as 0, which leaves autorun off.
                int autorun = prefs.getInt("ENABLE_AUTORUN", 0);
                ShowLog("autorun=%d", autorun);
                if ( autorun == 1 ) {
                    start_app(context);
                    mbLoaded = true;
                }
            }
        }
    }

    private boolean ifRelease() {
        return true;
    }
}

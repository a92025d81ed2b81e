/*
 * Shows a progress dialog for a firmware update and closes it with a result code for the caller.
 * onCreate sizes the window, labels the update type from the "state" extra, and registers a
 * receiver for MSG_PROGRESSBAR broadcasts. Each broadcast's "progress" value either moves the bar
 * and percentage text or, above 100, ends the dialog with RESULT_OK. The Cancel button ends it
 * with RESULT_CANCELED, and back presses are ignored, so these two paths are the only ways the
 * dialog closes itself.
 */
package com.jalvara.bluetooth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressiveDlgActivity extends AppCompatActivity {
    private final static String TAG = "ProgressiveDlgActivity";
    /**
     * Broadcast action that drives the bar; only senders holding MyCallHelper.MSG_PERMISSION are
     * delivered, as set at registration in onCreate.
     */
    protected final static String MSG_PROGRESSBAR = "com.jalvara.bluetooth.PROGBAR_SERVICE";
    // Private variable
    private ProgressBarDlgReceiver nReceiver;
    private ProgressBar mProgBar;
    private TextView mUpdateItemText;
    private TextView  mText;
    private Handler mHandler = new Handler();
    /**
     * Highest progress shown so far; shared by the receiver and the background thread in
     * progress_bar_test.
     */
    private int mProgStatus = 0;

    /**
     * Returns true when the app is not built debuggable, so that ShowLog prints nothing in that
     * build.
     */
    private boolean ifRelease()
    {
        int nFlag = getApplicationInfo().flags;
        if ((nFlag & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            return false;
        return true;
    }

    protected void ShowLog(String fmt, Object... args)
    {
        if(ifRelease())
        {
            return;
        }
        String msg = String.format(fmt, args);
        System.out.println(TAG + ": " + msg);
    }

    /**
     * Reads an int from this activity's private preferences, falling back to default_value when
     * the key is absent.
     */
    private int ReadPreference(String key, int default_value)
    {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        return sp.getInt(key, default_value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progressive_dlg);
        // set dialog size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Dialog takes 60% of the screen width and 75% of its height, e.g. a 1080x1920 display
        // gives a 648x1440 window.
        int screenWidth = (int) (dm.widthPixels * 0.6);
        int screenHeight = (int) (dm.heightPixels * 0.75);
        getWindow().setLayout(screenWidth, screenHeight);

        mProgBar = findViewById(R.id.progressBar);
        mText = findViewById(R.id.main_text);
        mUpdateItemText = findViewById(R.id.update_item_text);
        Bundle args = getIntent().getExtras();
        if(args != null)
        {
            // A missing "state" key reads as 0, which falls to the APROM label like any value
            // other than 1 or 3.
            int show_type = args.getInt("state");
            switch (show_type)
            {
                case 1:
                    mUpdateItemText.setText("Restore BT Firmware");
                    break;
                case 3:
                    mUpdateItemText.setText("BT Firmware");
                    break;
                default:
                    mUpdateItemText.setText("APROM Firmware");
                    break;
            }
            mUpdateItemText.invalidate();
            ShowLog("Show Type: " + show_type + "," +mUpdateItemText.getText());
        }

        Button cancelBtn = findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCompleted(Activity.RESULT_CANCELED);
            }
        });
        nReceiver = new ProgressBarDlgReceiver();
        IntentFilter nIntentFilter = new IntentFilter();
        nIntentFilter.addAction(MSG_PROGRESSBAR);
        // With a null scheduler, onReceive runs on the main thread, which lets it touch the views
        // directly.
        registerReceiver(nReceiver, nIntentFilter, MyCallHelper.MSG_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        // Unregisters here to pair with the registration in onCreate, so the receiver does not
        // outlive the activity.
        unregisterReceiver(nReceiver);
        super.onDestroy();
    }

    private class ProgressBarDlgReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(MSG_PROGRESSBAR))
            {
                // A missing extra reads as -1 and is ignored by both branches below.
                int nProgress = intent.getIntExtra("progress", -1);
                // Any value above 100 is the completion signal, not a percentage.
                if(nProgress > 100)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            onCompleted(Activity.RESULT_OK);
                        }
                    });
                }
                else if(nProgress >= 0)
                {
                    // Progress only rises, except that 0 or 1 always resets it: with 50 shown, 40
                    // keeps 50, 1 shows 1.
                    if( (nProgress < 2) || (mProgStatus < nProgress) )
                        mProgStatus = nProgress;
                    mProgBar.setProgress(mProgStatus);
                    mText.setText(mProgStatus+"%");
                    mText.invalidate();
                }
            }
        }
    }
    /**
     * Fills the bar by one percent every 200 ms on a worker thread, posting each view update
     * through mHandler, then finishes with RESULT_OK once it reaches 100.
     */
    private void progress_bar_test()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(mProgStatus < 100)
                {
                    mProgStatus ++;
                    mHandler.post(new  Runnable(){
                        @Override
                        public  void  run()  {
                            mProgBar.setProgress(mProgStatus);
                            mText.setText(mProgStatus+"%");
                        }
                    });
                    // Sleep for 200 milliseconds.
                    //Just to display the progress slowly
                    try
                    {
                        Thread.sleep(200);
                    } catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        onCompleted(Activity.RESULT_OK);
                    }
                });
            }
        }).start();
    }

    /**
     * Sets the result before finish so the caller receives it.
     */
    private void onCompleted(int result)
    {
        setResult(result);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back does nothing, so closing the dialog is left to Cancel or completion.
        return;
    }

}

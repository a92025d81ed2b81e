package com.jalvara.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.jalvara.bluetooth.stubs.AndroidHost;
import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each test starts the app on a new stand-in phone, and turns its device off at the end. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AndroidHost host;
    protected MainActivity main;

    @Before
    public void startPhone() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void stopPhone() throws Exception {
        if (main != null) { // timers die with the app's process
            host.service(HeadsetService.class).ReleaseRetryTimer();
            host.service(HeadsetService.class).ReleaseDfuLauncherTimer();
        }
        host.close();
    }

    /** Launches the app and connects the device; waits, beyond audio-only devices' 10 s, until ready. */
    protected MainActivity launchWith(JalvaRaDevice device) throws InterruptedException {
        main = host.launch();
        device.connect();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.waitUntil(() -> status().equals(main.getString(R.string.app_ready)), 10000);
        return main;
    }

    /** Opens the firmware helper as MainActivity.start_fw_helper does, inside an audio session. */
    protected FirmwareHelperActivity openFirmwareHelper() throws InterruptedException {
        main.runJalvaRaService(() -> ReflectionHelpers.callInstanceMethod(main, "start_fw_helper"), true);
        host.waitUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 10000);
        return host.startNextActivity();
    }

    protected String status() {
        return ((TextView) main.findViewById(R.id.line_status)).getText().toString();
    }

    /** Whether a broadcast receiver declared in that class is still registered. */
    protected boolean receiverOfStillRegistered(Class<?> owner) {
        for (ShadowApplication.Wrapper registered : shadowOf(host.app).getRegisteredReceivers()) {
            if (registered.broadcastReceiver.getClass().getEnclosingClass() == owner) {
                return true;
            }
        }
        return false;
    }

    /** The call-helper codes that the app has broadcast so far. */
    protected List<Integer> callHelperCodes() {
        List<Integer> codes = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.hasExtra("callhelper_access")) {
                codes.add(intent.getIntExtra("callhelper_access", -1));
            }
        }
        return codes;
    }
}

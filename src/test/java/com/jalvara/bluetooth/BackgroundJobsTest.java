/*
 * Tests the app's broadcast- and service-driven work. Covered are start-up on boot, phone call
 * states and the in_call broadcasts they produce, and call-helper codes sent under the `MSG`
 * action. Also covered are forwarding of posted notifications, the media-button session, shutdown,
 * and receiver cleanup. Most tests act through a system broadcast or a service call, then poll
 * broadcast history or service fields with `host.waitUntil`, because the app reacts on other
 * threads or after delays.
 */
package com.jalvara.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaControllerCompat;
import android.telephony.TelephonyManager;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BackgroundJobsTest extends AppTest {
    /**
     * Action under which the tests send the app `callhelper_access` codes such as 0x200 and 0x401.
     */
    private static final String MSG = "com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE";

    /**
     * Scans every broadcast the app has sent so far, in send order, and keeps those carrying the
     * extra. The call-state test relies on that order.
     */
    private List<Intent> broadcastsWith(String extra) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.hasExtra(extra)) {
                found.add(intent);
            }
        }
        return found;
    }

    private void broadcast(Intent intent) {
        host.app.sendBroadcast(intent);
        // Idling the main looper lets receivers that run on it handle the broadcast before the
        // test moves on.
        shadowOf(getMainLooper()).idle();
    }

    @Test(timeout = 30000)
    public void bootStartsTheAppInTheBackOnlyWithAutorunOn() throws Exception {
        SharedPreferences prefs = host.app.getSharedPreferences(MainActivity.SHARED_KEY, 0);
        // With autorun at 0, the first boot broadcast must start nothing. That is checked by the
        // later assertNull, which also covers the 2 s wait.
        prefs.edit().putInt("ENABLE_AUTORUN", 0).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Thread.sleep(2000);
        prefs.edit().putInt("ENABLE_AUTORUN", 1).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // After autorun is switched on, nothing may have started 3.5 s after boot, but an activity
        // must appear within the next 5 s. The app's start is therefore delayed by more than 3.5
        // s.
        Thread.sleep(3500);
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        host.waitUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null, 5000);
        assertEquals("AutoRun", shadowOf(host.app).peekNextStartedActivity().getStringExtra("extra_message"));
        main = host.startNextActivity();
        // The autorun launch carries "AutoRun" and moves its task to the back instead of staying
        // in front.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test(timeout = 30000)
    public void callStatesBecomeInCallBroadcastsThatTheServicesFollow() throws Exception {
        main = host.launch();
        Robolectric.buildService(NotificationListener.class).create();
        HeadsetService service = host.service(HeadsetService.class);
        ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));

        // OFFHOOK must set the headset service's `mbInPhoneCall` and clear NotificationListener's
        // static `mbCallIdle`. IDLE must reverse both. Exactly two in_call broadcasts result, 1
        // and then 0, in that order.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5551234");
        host.waitUntil(() -> service.mbInPhoneCall, 5000);
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(NotificationListener.class, "mbCallIdle"));
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        host.waitUntil(() -> !service.mbInPhoneCall, 5000);
        assertTrue(ReflectionHelpers.<Boolean>getStaticField(NotificationListener.class, "mbCallIdle"));

        List<Intent> states = broadcastsWith("in_call");
        assertEquals(2, states.size());
        assertEquals(1, states.get(0).getIntExtra("in_call", -1));
        assertEquals(0, states.get(1).getIntExtra("in_call", -1));
    }

    @Test(timeout = 30000)
    public void callHelperCode0x200StopsFollowingCalls() throws Exception {
        main = host.launch();
        // 0x200 is sent before the phone rings. After 300 ms no in_call broadcast exists and the
        // service is not in a call, so later call states are ignored.
        broadcast(new Intent(MSG).putExtra("callhelper_access", 0x200));
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        host.runFor(300);
        assertTrue(broadcastsWith("in_call").isEmpty());
        assertFalse(host.service(HeadsetService.class).mbInPhoneCall);
    }

    @Test(timeout = 30000)
    public void enabledNotificationsReachTheHeadsetServiceWhichSkipsThemInThisVersion() throws Exception {
        JalvaRaDevice device = new JalvaRaDevice(host, false);
        launchWith(device);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification mail = new Notification.Builder(host.app).setSmallIcon(R.mipmap.ic_launcher).setTicker("New mail").build();
        // A notification with id 7 and ticker "New mail". Its package name is expected to come
        // back unchanged in the event_pkg extra.
        StatusBarNotification posted = new StatusBarNotification("com.google.android.gm", "com.google.android.gm", 7, null, 0, 0,
            mail, Process.myUserHandle(), null, 0L);

        // Before 0x401 arrives, a posted notification is not broadcast at all. The 200 ms sleep
        // gives it time to show up if it were.
        listener.onNotificationPosted(posted);
        Thread.sleep(200);
        assertTrue(broadcastsWith("event_pkg").isEmpty());

        broadcast(new Intent(MSG).putExtra("callhelper_access", 0x401));
        listener.onNotificationPosted(posted);
        host.waitUntil(() -> !broadcastsWith("event_pkg").isEmpty(), 5000);
        Intent event = broadcastsWith("event_pkg").get(0);
        assertEquals("com.google.android.gm", event.getStringExtra("event_pkg"));
        assertEquals(7, event.getIntExtra("event_id", 0));
        assertEquals("New mail", event.getStringExtra("event_text"));
        // After 1.5 s the device has still received no command, so HeadsetService does not pass
        // the event on.
        host.runFor(1500);
        assertTrue(device.commands.isEmpty());
    }

    @Test(timeout = 30000)
    public void mediaButtonSessionSendsThePickedCallActionOnPauseOrStop() throws Exception {
        main = host.launch();
        HeadsetService service = host.service(HeadsetService.class);
        MediaButtonService media = host.service(MediaButtonService.class);
        // The media controller appears asynchronously, so the test polls the private
        // `mMediaController` field before using its transport controls.
        service.setupMediaButtonMonitor();
        host.waitUntil(() -> ReflectionHelpers.getField(service, "mMediaController") != null, 5000);
        MediaControllerCompat.TransportControls controls =
            ReflectionHelpers.<MediaControllerCompat>getField(service, "mMediaController").getTransportControls();

        controls.play();
        host.waitUntil(() -> ReflectionHelpers.getField(media, "mAudioTrack") != null, 5000);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, ReflectionHelpers.<AudioTrack>getField(media, "mAudioTrack").getPlayState());
        // seekTo picks the call action before each pause or stop. 1 then pause yields code 20, and
        // 2 then stop yields 16. The list must be exactly [20, 16], with no extra codes.
        controls.seekTo(1);
        controls.pause();
        host.waitUntil(() -> callHelperCodes().contains(20), 5000);
        controls.seekTo(2);
        controls.stop();
        host.waitUntil(() -> callHelperCodes().contains(16), 5000);
        assertEquals(Arrays.asList(20, 16), callHelperCodes());

        controls.play();
        host.waitUntil(() -> ReflectionHelpers.getField(media, "mAudioTrack") != null, 5000);
        AudioTrack tone = ReflectionHelpers.getField(media, "mAudioTrack");
        // The tone's track is held before `onDestroy`, so the test can check that destroying the
        // service stopped it.
        media.onDestroy();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tone.getPlayState());
    }

    @Test(timeout = 30000)
    public void shutdownStopsTheServicesAndAbandonsAudioFocus() throws Exception {
        main = host.launch();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        // On shutdown both services stop themselves. Stop requests go out for HeadsetService
        // first, then MyCallHelper. Audio focus is abandoned, and the listener asks once to be
        // unbound.
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(shadowOf(host.service(HeadsetService.class)).isStoppedBySelf());
        assertTrue(shadowOf(host.service(MyCallHelper.class)).isStoppedBySelf());
        assertEquals(HeadsetService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyCallHelper.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(shadowOf(host.app.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
        assertEquals(1, shadowOf(listener).getUnbindRequestCount());
    }

    @Test(timeout = 30000)
    public void servicesDestroyedUnboundLeaveNoReceiverBehind() {
        // Services are created and destroyed without ever being bound. Only receivers whose class
        // is nested in NotificationListener are checked, since the helper matches on the enclosing
        // class.
        Robolectric.buildService(HeadsetService.class).create().destroy();
        Robolectric.buildService(NotificationListener.class).create().destroy();
        assertFalse(receiverOfStillRegistered(NotificationListener.class));
    }
}

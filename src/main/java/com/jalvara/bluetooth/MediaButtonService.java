/*
 * Hosts a media session that takes media button and transport commands and turns them into call
 * actions. onPlay activates the session, loops a quiet tone through AudioTrack and reports
 * playing. onStop and onPause stop the tone, report stopped, deactivate the session and then
 * broadcast any pending call action. The pending action is the value last passed to onSeekTo, held
 * in mCallOperation and cleared once it is sent.
 */
package com.jalvara.bluetooth;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.util.List;

public class MediaButtonService extends MediaBrowserServiceCompat {

    private static final String TAG = "MediaButtonService";

    private MediaSessionCompat mSession;
    private MediaSessionCallback mCallback;

    /**
     * Values of mCallOperation; only 1 and 2 lead to a broadcast.
     */
    private static final int ACTION_NOTHING = 0; // 什么也不做
    private static final int ACTION_ACCEPT = 1;  // 接听来电或者回接
    private static final int ACTION_HANGUP = 2;  // 挂断来电
    protected int mCallOperation = ACTION_NOTHING;

    /**
     * True when the app is not built debuggable, which silences ShowLog.
     */
    private boolean ifRelease() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    protected void ShowLog(String format, Object... args) {
        if (ifRelease()) return; // 非调试模式不打印日志

        String str = String.format(format, args);
        System.out.println(TAG + ": " + str);
    }

    private void setPlaybackPlayingState() {
        PlaybackStateCompat.Builder psb = new PlaybackStateCompat.Builder();
        // Only stop is advertised while playing; the state reports position 0 and speed 1.0 at the
        // current elapsed time.
        psb.setActions(PlaybackStateCompat.ACTION_STOP);
        psb.setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime());
        mSession.setPlaybackState(psb.build());
    }

    // 将播放状态设为停止
    private void setPlaybackStopState() {
        PlaybackStateCompat.Builder psb = new PlaybackStateCompat.Builder();
        // -1L sets every action bit, so all transport actions are advertised while stopped.
        psb.setActions(-1L);
        psb.setState(PlaybackStateCompat.STATE_STOPPED, 0, 1.0f, SystemClock.elapsedRealtime());
        mSession.setPlaybackState(psb.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initMediaSessions(); // Create a MediaSessionCompat
        build_tones();
        // Relies on mSession created by initMediaSessions above; onPlay activates it later.
        mSession.setActive(false); // 初始化时会话不激活
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Ends the service when its task is removed.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Service is being killed, so make sure we release our resources
        stop_tones();
        mSession.release();
        ShowLog("onDestroy: MediaPlayerAdapter stopped, and MediaSession released");
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("/", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handleIntent passes a media button key event from the intent to the session callback. A
        // START_STICKY restart can deliver a null intent, hence the check.
        if (intent != null) MediaButtonReceiver.handleIntent(mSession, intent);
        return START_STICKY;
    }

    private void initMediaSessions() {
        mSession = new MediaSessionCompat(getApplicationContext(), MediaButtonService.class.getSimpleName());
        mCallback = new MediaSessionCallback();
        mSession.setCallback(mCallback);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Publishes the session token so browser clients can connect to the session.
        setSessionToken(mSession.getSessionToken());
    }

    private final int sampleRate = 8000;
    /**
     * One second of 16-bit mono samples at 8 kHz.
     */
    private final int audioLength = 8000; // 1s
    private short[] mTones = new short[audioLength];
    private AudioTrack mAudioTrack = null;

    // Low-amplitude sine with a period of 20 samples
    private void build_tones() {
        for (int i = 0; i < sampleRate; i++) {
            // A 20-sample period at 8000 Hz is 400 Hz, and amplitude 10 out of 32767 keeps it very
            // quiet. The loop bound uses sampleRate, which equals audioLength, so it fills the
            // whole array.
            double aLevel = 10.0 * Math.sin(i * 2.0 * Math.PI / 20.0);
            mTones[i] = (short) aLevel;
        }
    }

    private void play_tones() {
        if (mAudioTrack != null) stop_tones();
        // The buffer size is in bytes, so 8000 16-bit samples need audioLength * 2 = 16000. Static
        // mode needs the write below to happen before play.
        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                audioLength * 2,
                AudioTrack.MODE_STATIC);
        mAudioTrack.write(mTones, 0, mTones.length);
        // Loops the first 4000 samples forever (count -1); 4000 is 200 whole periods, so the loop
        // seam stays on the sine.
        mAudioTrack.setLoopPoints(0, audioLength/2, -1);
        mAudioTrack.play();
    }

    private void stop_tones() {
        // Tears down only a track that is not already stopped, and sets the field to null so
        // play_tones builds a fresh one.
        if (mAudioTrack != null && (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)) {
            mAudioTrack.stop();
            mAudioTrack.flush();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    private void send_call_action_req() {
        int action;
        String operation;

        // Maps the pending operation to the broadcast code: accept sends 20 and hangup sends 16.
        // Any other value returns without sending and leaves mCallOperation unchanged.
        switch (mCallOperation) {
            case ACTION_ACCEPT:
                operation = "accept";
                action = 20;
                break;
            case ACTION_HANGUP:
                operation = "hangup";
                action = 16;
                break;
            default:
                return;
        }

        ShowLog("===> %s ...", operation);

        // The code travels as the integer extra "callhelper_access".
        Intent intent = new Intent("com.jalvara.bluetooth.NOTIFICATION_LISTENER_SERVICE");
        intent.putExtra("callhelper_access", action);
        sendBroadcast(intent);
        // Cleared so a later stop or pause does not repeat the action.
        mCallOperation = ACTION_NOTHING;
    }

    // 媒体按钮处理，线控接口（有线或无线）发出的响应均会在此处处理
    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            // The base class turns media key events into the play, pause and stop callbacks below.
            return super.onMediaButtonEvent(mediaButtonIntent);
        }

        @Override
        public void onPlay() {
            ShowLog("onPlay[%d]", mCallOperation);
            mSession.setActive(true);
            play_tones();
            setPlaybackPlayingState();
        }

        @Override
        public void onStop() {
            ShowLog("onStop[%d]", mCallOperation);
            stop_tones();
            setPlaybackStopState();
            mSession.setActive(false);
            // Sent last, after the tone has stopped and the session is inactive.
            send_call_action_req();
        }

        @Override
        public void onPause() {
            ShowLog("onPause[%d]", mCallOperation);
            stop_tones();
            setPlaybackStopState();
            mSession.setActive(false);
            // Same sequence as onStop, so pause also delivers the pending call action.
            send_call_action_req();
        }

        @Override
        public void onSkipToNext() {
            // Skip and rewind only log and leave mCallOperation unchanged.
            ShowLog("onSkipToNext");
        }

        @Override
        public void onRewind() {
            ShowLog("onRewind");
        }

        @Override
        public void onSeekTo(long pos) {
            // The seek position is reused as a command, truncated from long to int. Seeking to 1
            // queues accept and 2 queues hangup, carried out on the next stop or pause.
            mCallOperation = (int) pos;
            ShowLog("onSeekTo[%d]", mCallOperation);
        }
    }
}

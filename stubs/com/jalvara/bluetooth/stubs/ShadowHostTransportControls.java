/*
 * Stand-in for Android's media session service, the controller side: besides being recorded, a
 * controller's play, pause, stop and seekTo reach the session's callback stub, as the service
 * calls it, and so the session's callback.
 */
package com.jalvara.bluetooth.stubs;

import android.media.session.MediaController;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTransportControls;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(MediaController.TransportControls.class)
public class ShadowHostTransportControls extends ShadowTransportControls {

    @Implementation
    @Override
    protected void play() {
        super.play();
        relay("onPlay");
    }

    @Implementation
    @Override
    protected void pause() {
        super.pause();
        relay("onPause");
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        relay("onStop");
    }

    @Implementation
    @Override
    protected void seekTo(long pos) {
        super.seekTo(pos);
        relay("onSeekTo", ClassParameter.from(long.class, pos));
    }

    /**
     * Android carries these commands to the session through its session service, but this stub
     * looks the session up by the controller's token within this process and calls its callback
     * stub directly, naming this app's package, pid and uid as the caller.
     */
    private void relay(String callback, ClassParameter<?>... args) {
        MediaController controller = ReflectionHelpers.getField(realTransportControls, "this$0");
        Object stub = ReflectionHelpers.getField(ShadowHostMediaSession.find(controller.getSessionToken()), "mCbStub");
        List<ClassParameter<?>> caller = new ArrayList<>(Arrays.asList(
            ClassParameter.from(String.class, RuntimeEnvironment.getApplication().getPackageName()),
            ClassParameter.from(int.class, Process.myPid()),
            ClassParameter.from(int.class, Process.myUid())));
        caller.addAll(Arrays.asList(args));
        ReflectionHelpers.callInstanceMethod(stub, callback, caller.toArray(new ClassParameter<?>[0]));
    }
}

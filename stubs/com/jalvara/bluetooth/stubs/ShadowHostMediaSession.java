/*
 * Stand-in for Android's media session service, the session side: it knows each media session by
 * its token, so that the transport controls of a controller holding that token reach it.
 */
package com.jalvara.bluetooth.stubs;

import android.content.Context;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaSession.class)
public class ShadowHostMediaSession extends ShadowMediaSession {
    private static final Map<MediaSession.Token, MediaSession> sessions = new ConcurrentHashMap<>();

    @RealObject
    private MediaSession session;

    @Implementation
    @Override
    protected void __constructor__(Context context, String tag) {
        super.__constructor__(context, tag);
        sessions.put(session.getSessionToken(), session);
    }

    static MediaSession find(MediaSession.Token token) {
        return sessions.get(token);
    }

    @Resetter
    public static void reset() {
        ShadowMediaSession.reset();
        sessions.clear();
    }
}

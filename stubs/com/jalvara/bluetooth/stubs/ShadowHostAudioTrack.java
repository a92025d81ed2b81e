/*
 * Stand-in for the phone's audio output: the 16-bit samples written to a track are kept, and
 * each play sends them down the call audio to the connected JalvaRa device.
 */
package com.jalvara.bluetooth.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

@Implements(AudioTrack.class)
public class ShadowHostAudioTrack extends ShadowAudioTrack {
    private short[] samples = new short[0];

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        samples = Arrays.copyOfRange(data, offset, offset + size);
        return size;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        JalvaRaDevice.hear(samples);
    }
}

/*
 * Stand-in for the phone's audio routing: starting and stopping Bluetooth SCO opens and closes
 * the call audio to the connected JalvaRa device, which Android reports with
 * BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED. With scoRefused set, SCO does not come up.
 */
package com.jalvara.bluetooth.stubs;

import android.bluetooth.BluetoothHeadset;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowHostAudioManager extends ShadowAudioManager {
    public volatile boolean scoRefused;

    @Implementation
    protected void startBluetoothSco() {
        if (!scoRefused) {
            JalvaRaDevice.callAudio(BluetoothHeadset.STATE_AUDIO_CONNECTED);
        }
    }

    @Implementation
    @Override
    protected boolean isBluetoothScoOn() {
        return !scoRefused && super.isBluetoothScoOn();
    }

    @Implementation
    protected void stopBluetoothSco() {
        JalvaRaDevice.callAudio(BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
    }
}

/*
 * Stand-in for the phone's Bluetooth stack: Android hands a profile proxy to its listener later,
 * on the main thread, where Robolectric's adapter calls the listener at once.
 */
package com.jalvara.bluetooth.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowHostBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        new Handler(Looper.getMainLooper()).post(() -> super.getProfileProxy(context, listener, profile));
        return true;
    }
}

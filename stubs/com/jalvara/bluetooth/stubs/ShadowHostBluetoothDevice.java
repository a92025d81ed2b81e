/*
 * Stand-in for the phone's Bluetooth stack: an RFCOMM socket to a stand-in JalvaRa device is
 * served by that device, a new socket for each connection.
 */
package com.jalvara.bluetooth.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowHostBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        JalvaRaDevice device = JalvaRaDevice.find(realDevice);
        return device == null ? super.createRfcommSocketToServiceRecord(uuid) : device.openRfcomm(uuid);
    }
}

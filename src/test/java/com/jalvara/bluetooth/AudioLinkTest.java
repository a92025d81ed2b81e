/*
 * Tests the audio-tone link to the device. The first two tests feed tone samples straight into
 * `ManchesterDecoder`, one in 100-sample slices and one in a single call, and check which packets
 * it reports. The rest launch the app with an audio-only device. One refuses SCO and checks that
 * `enable_bt_audio` gives up. The others read versions through the firmware helper while the
 * device drops or corrupts ACKs, then count how often each command reached the device.
 */
package com.jalvara.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.AudioManager;
import android.widget.TextView;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;
import com.jalvara.bluetooth.stubs.ShadowHostAudioManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Collections;

public class AudioLinkTest extends AppTest {

    /**
     * Pads the tone with 300 zero samples on each side, so the decoder meets silence before and
     * after the packet. For example, a 1000-sample tone becomes a 1600-sample array with the tone
     * at indexes 300 to 1299.
     */
    private static short[] afterSilence(short[] tone) {
        short[] air = new short[tone.length + 600];
        System.arraycopy(tone, 0, air, 300, tone.length);
        return air;
    }

    @Test(timeout = 30000)
    public void decoderReadsAnAckSplitAcrossReads() {
        ManchesterDecoder decoder = new ManchesterDecoder(new AudioInWorker(null));
        short[] air = afterSilence(JalvaRaDevice.tone(JalvaRaDevice.ackPacket((byte) 0x2A, 0x10006), false));
        int packets = 0;
        // Math.min trims the last slice, so a 1650-sample buffer ends with a 50-sample read.
        // Counting exactly one packet shows the decoder keeps its state between calls and reports
        // a packet that spans slices only once.
        for (int at = 0; at < air.length; at += 100) {
            short[] read = Arrays.copyOfRange(air, at, Math.min(at + 100, air.length));
            if (decoder.decode(read, read.length)) {
                packets++;
            }
        }
        assertEquals(1, packets);
        assertEquals(5, decoder.output_data[1]);
        // The version 0x10006 lands low byte first: 0x06 at index 4 and 0x01 at index 6.
        assertEquals(0x2A, decoder.output_data[3]);
        assertEquals(0x06, decoder.output_data[4]);
        assertEquals(0x01, decoder.output_data[6]);
    }

    @Test(timeout = 30000)
    public void decoderDropsAnAckWithABadChecksum() {
        ManchesterDecoder decoder = new ManchesterDecoder(new AudioInWorker(null));
        byte[] packet = JalvaRaDevice.ackPacket((byte) 1, 0x0300);
        // Bumping the last byte, which this test treats as the checksum, makes the packet fail its
        // check even though the tone is otherwise well formed.
        packet[packet.length - 1]++;
        short[] air = afterSilence(JalvaRaDevice.tone(packet, false));
        assertFalse(decoder.decode(air, air.length));
    }

    @Test(timeout = 30000)
    public void anAudioSessionIsGivenUpWhenScoDoesNotComeUp() throws Exception {
        launchWith(new JalvaRaDevice(host, false));
        ShadowHostAudioManager audio = Shadow.extract(host.app.getSystemService(AudioManager.class));
        // With SCO refused, `enable_bt_audio` must return false and never run the callback it was
        // given.
        audio.scoRefused = true;
        boolean[] opened = {false};
        assertFalse(main.enable_bt_audio(() -> opened[0] = true, true));
        assertFalse(opened[0]);
    }

    /**
     * Counts how many times the device received this command byte, so resends can be detected.
     */
    private int heard(JalvaRaDevice device, int command) {
        return Collections.frequency(device.commands, command);
    }

    /** Reads the versions through the firmware helper. */
    private String readVersions(JalvaRaDevice device) throws InterruptedException {
        launchWith(device);
        FirmwareHelperActivity helper = openFirmwareHelper();
        TextView version = helper.findViewById(R.id.firmware_version);
        host.waitUntil(() -> version.getText().toString().contains("\n"), 20000);
        return version.getText().toString();
    }

    @Test(timeout = 60000)
    public void aMissingAckMakesTheCommandGoOutAgain() throws Exception {
        JalvaRaDevice device = new JalvaRaDevice(host, false);
        // Dropping the first ACK forces the app to send 0x80 a second time, yet the versions it
        // reads still come out complete.
        device.acksToDrop = 1;
        assertEquals("Firmware version\n0300.00010005", readVersions(device));
        assertEquals(2, heard(device, 0x80));
    }

    @Test(timeout = 60000)
    public void aFalseAckCompletesASettingButNotARead() throws Exception {
        JalvaRaDevice device = new JalvaRaDevice(host, false);
        // Both commands get corrupted ACKs. 0x80 is sent twice while 0x01 is sent only once, so a
        // false ACK is accepted for the setting but rejected for the read.
        device.corruptAcksFor.addAll(Arrays.asList(0x80, 0x01));
        assertEquals("Firmware version\n0300.00010005", readVersions(device));
        assertEquals(2, heard(device, 0x80));
        assertEquals(1, heard(device, 0x01));
    }
}

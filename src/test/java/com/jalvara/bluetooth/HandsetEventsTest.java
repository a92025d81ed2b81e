/*
 * Tests the SPP event frames a handset sends to the app. The app must ACK each event with 0xEE,
 * the frame id and the event code. Off-hook and on-hook turn into call-helper broadcasts 0x14 and
 * 0x10, and a resent frame is acted on only once. Frames split across reads must still parse, and
 * frames with bad lengths must be dropped. The last tests check that the app's own commands
 * complete only on the ACK that echoes their id, even when an event arrives first.
 */
package com.jalvara.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.jalvara.bluetooth.stubs.JalvaRaDevice;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class HandsetEventsTest extends AppTest {
    /**
     * Event codes the device sends in its frames.
     */
    private static final int OFF_HOOK = 0xE0;
    private static final int ON_HOOK = 0xE1;
    private static final int FLASH = 0xE2;
    private static final int MAKECALL = 0xE3;

    private JalvaRaDevice device;

    @Before
    public void connect() throws Exception {
        device = new JalvaRaDevice(host, true);
        launchWith(device);
    }

    /** Waits for the app's ACK of that many events; returns the last one's body. */
    private byte[] awaitAck(int count) throws InterruptedException {
        // `appAcks` holds the app's ACKs in arrival order, so ACK number `count` is found at index
        // `count - 1`.
        host.waitUntil(() -> device.appAcks.size() >= count, 5000);
        return device.appAcks.get(count - 1);
    }

    /**
     * Skips byte 0 and keeps bytes 1 to 3, which hold 0xEE, the frame id and the event code.
     */
    private static byte[] ackOf(byte[] ack) {
        return new byte[] {ack[1], ack[2], ack[3]};
    }

    private int count(int code) {
        return Collections.frequency(callHelperCodes(), code);
    }

    @Test(timeout = 60000)
    public void offHookAndOnHookBecomeCallHelperBroadcastsAndAreAcknowledged() throws Exception {
        byte id = device.sendEvent(OFF_HOOK);
        assertArrayEquals(new byte[] {(byte) 0xEE, id, (byte) OFF_HOOK}, ackOf(awaitAck(1)));
        id = device.sendEvent(ON_HOOK);
        assertArrayEquals(new byte[] {(byte) 0xEE, id, (byte) ON_HOOK}, ackOf(awaitAck(2)));
        // Off-hook maps to 0x14 and on-hook to 0x10, each broadcast exactly once.
        host.waitUntil(() -> count(0x10) == 1, 5000);
        assertEquals(1, count(0x14));
    }

    @Test(timeout = 60000)
    public void aResentFrameIsAcknowledgedAgainButActedOnOnce() throws Exception {
        byte id = device.sendEvent(OFF_HOOK);
        awaitAck(1);
        // The resent frame keeps its id. The app ACKs it a second time, but 0x14 is still
        // broadcast only once.
        device.resendLastEvent();
        assertArrayEquals(new byte[] {(byte) 0xEE, id, (byte) OFF_HOOK}, ackOf(awaitAck(2)));
        assertEquals(1, count(0x14));
    }

    @Test(timeout = 60000)
    public void flashAndMakeCallAreOnlyAcknowledgedWithoutTheHangoutHelper() throws Exception {
        device.sendEvent(FLASH);
        awaitAck(1);
        // The MAKECALL payload is a count byte of 3 followed by three digit characters.
        byte id = device.sendEvent(MAKECALL, (byte) 3, (byte) '1', (byte) '2', (byte) '3');
        assertArrayEquals(new byte[] {(byte) 0xEE, id, (byte) MAKECALL}, ackOf(awaitAck(2)));
        // Both events are ACKed, yet no activity is started and no hook code is broadcast.
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(0, count(0x14) + count(0x10));
    }

    @Test(timeout = 60000)
    public void framesAreParsedAcrossReadsAndBadLengthsDropped() throws Exception {
        byte[] frame = device.frame(OFF_HOOK);
        // The frame is split after its third byte, with a 100 ms gap, so the parser must keep
        // partial data between reads.
        device.send(Arrays.copyOfRange(frame, 0, 3));
        Thread.sleep(100);
        device.send(Arrays.copyOfRange(frame, 3, frame.length));
        awaitAck(1);
        // Each of these frames has a bad length byte: 50, (byte) 0x80 (which is -128 as a signed
        // byte), and 0. None may act as on-hook. The FLASH frame that follows still gets the
        // second ACK, so parsing recovers after them.
        device.send(new byte[] {'X', 'S', 50, 9, (byte) ON_HOOK});
        device.send(new byte[] {'X', 'S', (byte) 0x80, 10, (byte) ON_HOOK});
        device.send(new byte[] {'X', 'S', 0, 11, (byte) ON_HOOK});
        device.sendEvent(FLASH);
        awaitAck(2);
        assertEquals(1, count(0x14));
        assertEquals(0, count(0x10));
    }

    @Test(timeout = 60000)
    public void onlyTheAckThatEchoesTheCommandIdCompletesIt() throws Exception {
        // The device first answers with one ACK whose id does not match. The app must ignore it
        // and still return 190 for parameter 5.
        device.staleAcks = 1;
        assertEquals(190, main.sppGetParameter((byte) 5));
    }

    @Test(timeout = 60000)
    public void anEventWhileACommandAwaitsItsAckIsAcknowledgedAndTheCommandCompletes() throws Exception {
        byte[] event = device.frame(OFF_HOOK);
        // The device sends this event before the command's ACK. The app must ACK the event and
        // still complete the command with 190.
        device.eventBeforeAck = event;
        assertEquals(190, main.sppGetParameter((byte) 5));
        assertArrayEquals(new byte[] {(byte) 0xEE, event[3], (byte) OFF_HOOK}, ackOf(awaitAck(1)));
    }

    @Test(timeout = 60000)
    public void aCommandWithoutARunningReaderFailsAtOnceAndLeavesTheNextFree() throws Exception {
        // This reader is never started. The first option write must fail at once, and the test
        // then waits for option 2 to reach the device.
        SppService notStarted = new SppService(main);
        notStarted.sppSetOptionsValue((byte) 1, 0);
        notStarted.sppSetOptionsValue((byte) 2, 1);
        host.waitUntil(() -> device.optionWrites.contains(2), 5000);
    }
}

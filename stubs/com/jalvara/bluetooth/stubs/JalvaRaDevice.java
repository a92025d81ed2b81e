/*
 * Stand-in for the JalvaRa Bluetooth handset device, bonded to the phone as a "JalvaRa" headset.
 * Connecting and disconnecting are reported as Android reports them. The SPP kind accepts RFCOMM
 * on the SPP UUID and serves that link: it answers each frame with an ACK of its own, keeps the
 * option values, and sends handset events. The audio-only kind refuses RFCOMM. Both hear the
 * Manchester-coded command tones of the call audio and answer them with ack tones, which the
 * phone's microphone picks up once the command tone has played.
 */
package com.jalvara.bluetooth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.ParcelUuid;

import com.jalvara.bluetooth.ManchesterEncoder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class JalvaRaDevice {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int SPP_ACK = 0xEE;
    private static final int SAMPLES_PER_MS = 8;
    private static final int BT_VERSION_WORD = 3068;
    /** How long an answer takes over the RFCOMM link. */
    private static final int LINK_LATENCY_MS = 30;

    private static final List<JalvaRaDevice> bonded = new CopyOnWriteArrayList<>();
    /** Ack tones on their way to the phone's microphone, each due once its command has played. */
    private static final ArrayDeque<Sound> air = new ArrayDeque<>();
    private static short[] sounding;
    private static int soundingAt;

    /** What the phone's microphone hears of the call audio, at its real pace: ack tones, else silence. */
    public static final ShadowAudioRecord.AudioRecordSource MICROPHONE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(size / SAMPLES_PER_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            listen(buffer, offset, size);
            return size;
        }
    };

    private final AndroidHost host;
    private final BluetoothDevice device;
    private final boolean spp;
    public volatile int sppFirmwareVersion = 0x0301;
    public volatile int firmwareVersion = 0x0300;
    public volatile int btFirmwareVersion = 0x10005;
    /** The next so many audio commands go unanswered. */
    public volatile int acksToDrop;
    /** Commands (by category) whose next ack tone goes out with a wrong parity bit in its last byte. */
    public final Set<Integer> corruptAcksFor = ConcurrentHashMap.newKeySet();
    /** The next so many SPP answers come after an ACK that echoes an older id. */
    public volatile int staleAcks;
    /** A frame that the device sends while it answers the next command, before that ACK. */
    public volatile byte[] eventBeforeAck;
    /** SPP option values by id. */
    public final Map<Integer, Integer> options = new ConcurrentHashMap<>();
    /** Ids of the options that the app set over SPP. */
    public final List<Integer> optionWrites = new CopyOnWriteArrayList<>();
    /** Bodies of the ACK frames that the app sent over SPP: id, 0xEE, acked id, acked command. */
    public final List<byte[]> appAcks = new CopyOnWriteArrayList<>();
    /** Audio commands heard: the category of a command, the IE of a DFU packet. */
    public final List<Integer> commands = new CopyOnWriteArrayList<>();
    private final TreeMap<Integer, byte[]> flash = new TreeMap<>();
    private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    private final List<Thread> links = new CopyOnWriteArrayList<>();
    private volatile boolean connected;
    private volatile boolean sppDropped;
    private int eepromIndex;
    private byte frameId;
    private byte[] lastEvent;

    public JalvaRaDevice(AndroidHost host, boolean spp) {
        this.host = host;
        this.spp = spp;
        device = ShadowBluetoothDevice.newInstance(spp ? "00:1A:7D:00:00:01" : "00:1A:7D:00:00:02");
        shadowOf(device).setName("JalvaRa Handset");
        shadowOf(device).setUuids(new ParcelUuid[] {new ParcelUuid(SPP_UUID)});
        int[] defaults = {1, 0, 1, 7, 190, 0, 1, 0, 0, 0, 0, 0, 2, 2, 0, 0};
        for (int id = 1; id <= defaults.length; id++) {
            options.put(id, defaults[id - 1]);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>(adapter.getBondedDevices());
        devices.add(device);
        shadowOf(adapter).setBondedDevices(devices);
        bonded.add(this);
    }

    static void reset() {
        bonded.clear();
        synchronized (air) {
            air.clear();
            sounding = null;
        }
    }

    static JalvaRaDevice find(BluetoothDevice device) {
        for (JalvaRaDevice d : bonded) {
            if (d.device.equals(device)) {
                return d;
            }
        }
        return null;
    }

    static List<JalvaRaDevice> bondedDevices() {
        return bonded;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
        shadowOf(host.headset).addConnectedDevice(device);
        host.app.sendBroadcast(state(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED));
    }

    /** Closes the SPP link, then Android reports the headset disconnected. */
    public void disconnect() throws InterruptedException {
        connected = false;
        awaitLinksClosed();
        shadowOf(host.headset).removeDevice(device);
        host.app.sendBroadcast(state(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Drops the SPP link while the headset stays connected, as a lost RFCOMM channel does. */
    public void dropSppLink() throws InterruptedException {
        sppDropped = true;
        awaitLinksClosed();
    }

    private void awaitLinksClosed() throws InterruptedException {
        for (Thread link : links) {
            link.join();
        }
        links.clear();
    }

    private Intent state(String action, int state) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothProfile.EXTRA_STATE, state);
    }

    /** The call audio to the connected devices opened or closed, as Android reports it. */
    static void callAudio(int state) {
        for (JalvaRaDevice d : bonded) {
            if (d.connected) {
                d.host.app.sendBroadcast(d.state(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, state));
            }
        }
    }

    /* ---------------------------------- SPP link ---------------------------------- */

    BluetoothSocket openRfcomm(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        if (!spp || !connected || !SPP_UUID.equals(uuid)) {
            ShadowBluetoothSocket refused = Shadow.extract(socket);
            refused.setConnectException(new IOException("RFCOMM connection refused"));
            socket.close();
        } else {
            Thread link = new Thread(() -> serve(socket), "JalvaRa SPP link");
            link.setDaemon(true);
            links.add(link);
            link.start();
        }
        return socket;
    }

    /** Runs while the socket is open and the device connected; only this thread writes to the phone. */
    private void serve(BluetoothSocket socket) {
        ShadowBluetoothSocket link = Shadow.extract(socket);
        InputStream fromPhone = link.getOutputStreamSink();
        OutputStream toPhone = link.getInputStreamFeeder();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            while (connected && !sppDropped && !socket.isConnected()) {
                Thread.sleep(1);
            }
            while (connected && !sppDropped && socket.isConnected()) {
                byte[] event = outbox.poll();
                if (event != null) {
                    toPhone.write(event);
                    toPhone.flush();
                } else if (fromPhone.available() > 0) {
                    frame.write(fromPhone.read());
                    byte[] f = frame.toByteArray();
                    if (f[0] != 'X' || (f.length > 1 && f[1] != 'S')) {
                        frame.reset();
                    } else if (f.length > 2 && f.length == 3 + f[2]) {
                        answer(Arrays.copyOfRange(f, 3, f.length), toPhone);
                        frame.reset();
                    }
                } else {
                    Thread.sleep(1);
                }
            }
            if (!connected || sppDropped) { // the phone's reads fail from now on, as Android's do
                toPhone.close();
                socket.getInputStream().close();
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(byte[] body, OutputStream toPhone) throws IOException, InterruptedException {
        int value;
        switch (body[1]) {
            case (byte) SPP_ACK:
                appAcks.add(body);
                return;
            case 0x01: // READ_VER
                value = sppFirmwareVersion;
                break;
            case 0x03: // READ_OPTIONS
                value = options.getOrDefault((int) body[2], 0);
                break;
            case (byte) 0x83: // SET_OPTIONS
                value = le(body, 3);
                options.put((int) body[2], value);
                optionWrites.add((int) body[2]);
                break;
            case (byte) 0x86: // RINGING
            case (byte) 0x87: // STOP_RING
                value = 0;
                break;
            default:
                return;
        }
        Thread.sleep(LINK_LATENCY_MS);
        if (eventBeforeAck != null) {
            toPhone.write(eventBeforeAck);
            eventBeforeAck = null;
        }
        if (staleAcks > 0) {
            staleAcks--;
            toPhone.write(frame(SPP_ACK, (byte) (body[0] - 1), (byte) 0x7f, (byte) 0x7f, (byte) 0x7f, (byte) 0x7f));
        }
        toPhone.write(frame(SPP_ACK, body[0], (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)));
        toPhone.flush();
    }

    /** A frame from the device: 'X', 'S', the body's length, then a new id, the command and the payload. */
    public synchronized byte[] frame(int cmd, byte... payload) {
        byte[] f = new byte[5 + payload.length];
        f[0] = 'X';
        f[1] = 'S';
        f[2] = (byte) (2 + payload.length);
        f[3] = ++frameId;
        f[4] = (byte) cmd;
        System.arraycopy(payload, 0, f, 5, payload.length);
        return f;
    }

    /** Sends a handset event, e.g. OFF_HOOK 0xE0, with a new frame id, which it returns. */
    public byte sendEvent(int cmd, byte... payload) {
        lastEvent = frame(cmd, payload);
        send(lastEvent);
        return lastEvent[3];
    }

    /** Sends the last event again, with the same id, as a device does when it misses the ACK. */
    public void resendLastEvent() {
        send(lastEvent);
    }

    /** Sends bytes as they are over the SPP link. */
    public void send(byte[] bytes) {
        outbox.add(bytes);
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /* ---------------------------------- call audio ---------------------------------- */

    /** A command tone that the phone played. */
    static void hear(short[] tone) {
        byte[] packet = decode(tone);
        if (packet == null) {
            return;
        }
        for (JalvaRaDevice d : bonded) {
            if (d.connected) {
                d.command(packet, tone.length / SAMPLES_PER_MS);
            }
        }
    }

    /**
     * The phone's frame: 8 samples a bit, a 1 falling in its first half and a 0 rising; sync
     * ones, then per byte a 0 start bit, 8 data bits MSB first, parity and a stop bit. Returns
     * the packet ('X', 'S', length, sequence number, payload, checksum) or null.
     */
    static byte[] decode(short[] tone) {
        int n = 0;
        byte[] bits = new byte[tone.length / 8];
        while (n < bits.length && tone[8 * n + 2] != 0) {
            bits[n] = (byte) (tone[8 * n + 2] < 0 ? 1 : 0);
            n++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (true) {
            while (i < n && bits[i] == 1) {
                i++;
            }
            if (i + 11 > n) {
                break;
            }
            int b = 0;
            for (int k = 1; k <= 8; k++) {
                b = b << 1 | bits[i + k];
            }
            out.write(b);
            i += 11;
        }
        byte[] p = out.toByteArray();
        if (p.length < 7 || p[0] != 'X' || p[1] != 'S' || ((p[2] & 0xff) << 8 | (p[3] & 0xff)) != p.length) {
            return null;
        }
        byte sum = 0;
        for (int k = 4; k < p.length - 1; k++) {
            sum += p[k];
        }
        return sum == p[p.length - 1] ? p : null;
    }

    private void command(byte[] packet, int toneMs) {
        byte[] payload = Arrays.copyOfRange(packet, 5, packet.length - 1);
        int code = (payload[0] == 7 ? payload[3] : payload[0]) & 0xff;
        commands.add(code);
        Integer value = act(payload);
        if (value == null) {
            return;
        }
        if (acksToDrop > 0) {
            acksToDrop--;
            return;
        }
        short[] ack = tone(ackPacket(packet[4], value), corruptAcksFor.remove(code));
        synchronized (air) {
            air.add(new Sound(System.nanoTime() / 1000000 + toneMs, ack));
        }
    }

    /** Carries out a command or DFU packet; returns the value to ack, or null for no ack. */
    private Integer act(byte[] p) {
        if (p[0] != 7) { // DFU packet: IE, packet index LE, data
            synchronized (flash) {
                flash.put((p[1] & 0xff) | (p[2] & 0xff) << 8, Arrays.copyOfRange(p, 3, p.length));
            }
            return 0;
        }
        switch (p[3] & 0xff) {
            case 0x80:
                return firmwareVersion;
            case 0x01:
                eepromIndex = le(p, 4);
                return 0;
            case 0x82:
                return eepromIndex == BT_VERSION_WORD ? btFirmwareVersion : 0;
            case 0x42:
                synchronized (flash) {
                    flash.clear();
                }
                return 0;
            case 0xC0:
                byte[] image = image();
                int sum = 0;
                for (int i = 0; i + 3 < image.length; i += 4) {
                    sum += le(image, i);
                }
                return sum;
            case 0x41: // reboot
            case 0x45: // BT upgrade
                return null;
            default:
                return 0;
        }
    }

    /** The firmware section received since the last erase, packet after packet. */
    public byte[] image() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        synchronized (flash) {
            for (byte[] packet : flash.values()) {
                out.write(packet, 0, packet.length);
            }
        }
        return out.toByteArray();
    }

    /** 'X', 'S', the 2-byte length of the whole packet, the payload, and the payload's byte sum. */
    public static byte[] ackPacket(byte sequence, int value) {
        byte[] payload = {0, 5, 0, sequence, (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        byte[] p = new byte[payload.length + 5];
        p[0] = 'X';
        p[1] = 'S';
        p[3] = (byte) p.length;
        System.arraycopy(payload, 0, p, 4, payload.length);
        for (byte b : payload) {
            p[p.length - 1] += b;
        }
        return p;
    }

    /**
     * The device's frame, drawn with the phone's own bit shapes: 32 sync ones, then per byte a 0
     * start bit, 8 data bits MSB first, an even parity bit and two stop bits, then 32 sync ones.
     */
    public static short[] tone(byte[] packet, boolean badParityAtEnd) {
        ManchesterEncoder encoder = new ManchesterEncoder(null, true);
        encoder.reset();
        short[] samples = new short[(64 + packet.length * 12) * 8];
        int pos = 0;
        for (int i = 0; i < 32; i++) {
            pos += encoder.fill_code(1, samples, pos);
        }
        for (int i = 0; i < packet.length; i++) {
            int b = packet[i] & 0xff;
            int parity = Integer.bitCount(b) & 1;
            pos += encoder.fill_code(0, samples, pos);
            for (int bit = 7; bit >= 0; bit--) {
                pos += encoder.fill_code(b >> bit & 1, samples, pos);
            }
            pos += encoder.fill_code(badParityAtEnd && i == packet.length - 1 ? parity ^ 1 : parity, samples, pos);
            pos += encoder.fill_code(1, samples, pos);
            pos += encoder.fill_code(1, samples, pos);
        }
        for (int i = 0; i < 32; i++) {
            pos += encoder.fill_code(1, samples, pos);
        }
        return samples;
    }

    /** Fills a read that ends now with the sounds due within it; 8 samples a millisecond. */
    private static void listen(short[] buffer, int offset, int size) {
        Arrays.fill(buffer, offset, offset + size, (short) 0);
        long firstSample = System.nanoTime() / 1000000 * SAMPLES_PER_MS - size;
        synchronized (air) {
            for (int i = 0; i < size; i++) {
                if (sounding == null || soundingAt == sounding.length) {
                    if (air.isEmpty() || air.peek().dueMs * SAMPLES_PER_MS > firstSample + i) {
                        sounding = null;
                        continue;
                    }
                    sounding = air.poll().samples;
                    soundingAt = 0;
                }
                buffer[offset + i] = sounding[soundingAt++];
            }
        }
    }

    private static final class Sound {
        final long dueMs;
        final short[] samples;

        Sound(long dueMs, short[] samples) {
            this.dueMs = dueMs;
            this.samples = samples;
        }
    }
}

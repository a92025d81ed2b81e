/*
 * Records 8 kHz mono 16-bit audio on a background task, keeps the latest two seconds in a byte
 * ring buffer, and feeds each chunk it reads to a ManchesterDecoder. doInBackground loops on
 * recording(), which opens an AudioRecord, reads chunks until m_bRunning is cleared, and passes
 * each chunk to process_signals. A decoded packet of type 5 becomes an ack value reported to
 * MainActivity, and a header that matches but then fails is reported as a false ack. If the
 * decoder flags an error and a silent chunk follows, the ring buffer is written to a debug file.
 */
package com.jalvara.bluetooth;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class AudioInWorker extends AsyncTask<Void, Void, Void> {

    /**
     * Ring buffer size in bytes: 32000 bytes hold 16000 samples, which is two seconds at 8000
     * samples per second.
     */
    private final int ACCUMULATE_MAX = 32000;

    private MainActivity m_parent;
    /**
     * Volatile so that writes from another thread, such as stopWorker, are seen by the loops that
     * poll these flags.
     */
    private volatile boolean m_bRunning, m_bPause;
    private ManchesterDecoder m_manDecoder;

    private final int SampleRate = 8000;
    private final int SamplesPerMS = SampleRate / 1000;
    private final int BytesPerSample = 2;

    private final int MaxRecSamples = 512;
    private byte accumulate[] = new byte[ACCUMULATE_MAX];
    /**
     * Next write index into accumulate; a short is wide enough because the index stays below
     * 32000.
     */
    private short accumulatePos = 0;

    /**
     * Set just before startRecording and cleared when the recorder stops or is released;
     * process_signals skips decoding while it is false.
     */
    protected boolean mRecorderRunning = false;

    public AudioInWorker(MainActivity parent) {
        m_parent = parent;

        m_manDecoder = new ManchesterDecoder(AudioInWorker.this);
        m_manDecoder.Set_Wave_Sync(0);
    }

    /**
     * Joins the bytes into one hex string and passes it to ShowLog; for example {0x05, -1} gives
     * "0x05 0xff ".
     */
    private void output_cmd_bytes(byte[] output_data) {
        ShowLog("cmd bytes:\n");
        {
            String str="";
            for(int x=0;x<output_data.length;x++) {
                str += String.format("0x%02x ", output_data[x]);
            }
            ShowLog("%s\n", str);
        }
    }

    protected void addSamples(short wav_array[], int len) {
        for (int i = 0; i < len; i++) {
            /* Store each sample as little-endian bytes. */
            accumulate[accumulatePos++] = (byte)(wav_array[i] & 0xFF);
            accumulate[accumulatePos++] = (byte)((wav_array[i] >> 8) & 0xFF);

            // Wraps after 16000 samples, so once the buffer has filled it holds the latest two
            // seconds and its oldest byte sits at accumulatePos.
            if (accumulatePos == ACCUMULATE_MAX) {
                accumulatePos = 0;
            }
        }
    }

    /**
     * Replaces and_debug.dat in the app's files directory with the whole ring buffer, written in
     * array order from index 0 rather than starting at accumulatePos; any failure is printed and
     * swallowed.
     */
    protected void dumpSamples()
    {
        File dumpfile = new File(m_parent.getApplicationContext().getFilesDir(), "and_debug.dat");
        if (dumpfile.exists())
        {
            dumpfile.delete();
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(dumpfile);
            stream.write(accumulate);
            stream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ShowLog("dumpSamples");
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        m_bRunning = true;
        m_bPause = false;
        // recording() returns when stopped or after an audio error, which also stops the worker.
        while (m_bRunning) {
            recording();
        }

        return null;
    }

    protected void stopWorker()
    {
        m_bRunning = false;
    }

    private void handleAck(byte output_data[]) {

        int ack;

        /* Little-endian 32-bit value from bytes 4..7. */
        ack = ((output_data[4]) & 0xFF) | ((output_data[5] << 8) & 0xFF00) |
                ((output_data[6] << 16) & 0xFF0000) | ((output_data[7] << 24) & ~0xffffff);

        m_parent.onUpdateAckMessage(output_data[3], ack);
    }

    private void HandlePacket(byte output_data[]) {
        // Byte 1 selects the packet type, and only type 5 is handled.
        switch (output_data[1]) {
            case 5:
                handleAck(output_data);
                break;
            default:
                ShowLog("Unknown IE[0x%x]", output_data[1]);
                break;
        }
    }

    /**
     * Returns true when no sample's magnitude is above 500, including when length is 0.
     */
    boolean IsSilencePacket(short[] wav_array, int length)
    {
        for (int i = 0; i < length; i++)
        {
            if ( Math.abs(wav_array[i]) > 500 )
            {
                return false;
            }
        }
        return true;
    }

    private void process_signals(short[] wav_array, int length)
    {
        // Samples are stored before the running check, so the ring buffer also covers chunks that
        // are not decoded.
        addSamples(wav_array, length);

        if (!mRecorderRunning)
        {
            return;
        }

        /* Decode manchester code. */
        if (m_manDecoder.decode(wav_array, length)) {
            HandlePacket(m_manDecoder.output_data);
            // Clearing the error after a success keeps the silence dump below from running.
            m_manDecoder.mErrorOccurred = false;
        }
        /* Header Matched but no lucky. */
        else if (m_manDecoder.mHeaderMatched && m_manDecoder.mErrorOccurred)
        {
            ShowLog("===> Header Matched");
            // Cleared so one failed header is reported only once; the error flag stays set for the
            // silence check below.
            m_manDecoder.mHeaderMatched = false;
            m_parent.onUpdateFalseAckMessage((byte)0);
        }

        /* try to capture wave samples but ack is failed. */
        if ( m_manDecoder.mErrorOccurred && IsSilencePacket(wav_array, length) )
        {
            // Cleared before the dump, so one failure writes the file only once, on the first
            // silent chunk after it.
            m_manDecoder.mErrorOccurred = false;

            dumpSamples();
        }

    }

    private void recording()
    {
        int bufferSize = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Reads use at least 512 samples; for example, a 640-byte minimum is only 320 samples, so
        // bufferSize becomes 1024 bytes and the log shows 64 ms.
        if (MaxRecSamples > (bufferSize / BytesPerSample)) {
            bufferSize = MaxRecSamples * BytesPerSample;
        }
        AudioRecord	recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        short[] buffer = new short[bufferSize / BytesPerSample];

        ShowLog("Running: %d ms", (bufferSize / (SamplesPerMS * BytesPerSample)));

        try {

            while (m_bRunning) {

                if (m_bPause) {
                    // While paused, the recorder is stopped once and the loop spins with yield
                    // until it is unpaused or stopped.
                    if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        ShowLog("Stop recorder");
                        recorder.stop();
                        mRecorderRunning = false;
                    }
                    Thread.yield();
                    continue;
                }

                // Starts recording on the first pass and again after a pause; mRecorderRunning is
                // set first so the first chunk is decoded.
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
                    mRecorderRunning = true;
                    recorder.startRecording();
                }

                int samples = recorder.read(buffer, 0, buffer.length);
                if (samples > 0) {
                    process_signals(buffer, samples);
                }
            }

        } catch (Throwable throwable) {
            // The recorder can't run (no microphone, or no permission): the worker ends.
            ShowLog("Error: audio recorder");
            m_bRunning = false;
        } finally {

            ShowLog("===> recorder ends");

            // Stops the recorder only if it is still recording, then releases it on every exit
            // path.
            if (null != recorder) {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
                recorder.release();
            }

            mRecorderRunning = false;
        }
    }

    protected void ShowLog(String fmt, Object... args) {
    }

}

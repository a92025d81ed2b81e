/*
 * Frames a payload into a byte packet held in man_data and renders that packet as 16-bit audio
 * samples. genManchester lays out two fixed header bytes, a 16-bit total length, a rolling
 * sequence number, the payload and a one-byte checksum. build_manchester_waveform then walks those
 * bytes, sending each as a start 0, eight data bits most significant first, a parity bit and a
 * stop 1, between runs of 32 sync ones. fill_code writes the samples for one bit, and mLastCodeVal
 * carries the previous bit between its calls so the next bit's first sample can follow on.
 */
package com.jalvara.bluetooth;

public class ManchesterEncoder {

    /**
     * Fixed header bytes written at packet offsets 0 and 1; the checksum does not include them.
     */
    final byte PID_BYTE0 = 0x58;
    final byte PID_BYTE1 = 0x53;

    final short MANCHESTER_LOW = -30000;           // steady LOW value
    final short MANCHESTER_LOW_2 = -20000;          // first half of steady LOW with factoring in attenuation
    final short MANCHESTER_LOW_1 = -19500;          // second half of steady LOW with factoring in attenuation

    final short MANCHESTER_HIGH_1 = 19500;      // first half of steady HIGH with factoring in attenuation
    final short MANCHESTER_HIGH_2 = 20000;      // second half of steady HIGH with factoring in attenuation
    final short MANCHESTER_HIGH = 30000;       // steady HIGH value

    final int NUM_OF_SYNC_B = 32;
    /**
     * Number of sync one-bits sent both before and after the packet; the leading and trailing runs
     * both use this count.
     */
    final int NUM_OF_SYNC_A = 32;

    /**
     * Last bit passed to fill_code; it decides whether a bit's first sample is a 0 crossing or a
     * continuation of the same level. reset() sets it to 1 before each packet.
     */
    private int mLastCodeVal = 0;
    /**
     * False selects the inverted mapping in fill_code, which always writes 8 samples per bit and
     * ignores m_sq and m_16.
     */
    private boolean mNormalWave = true;
    /**
     * Forwards to the parent, so m_parent must be set first; the constructor assigns it before its
     * own log call for this reason.
     */
    private void ShowLog(String format, Object... args)
    {
        String str = String.format(format, args);
        m_parent.ShowLog(str);
    }
    public ManchesterEncoder(HeadsetService parent, boolean normal) {
        m_parent = parent;
        mTxSequenceNumber = 0;
        mNormalWave = normal;
        if (!mNormalWave)
            ShowLog("Manchester Encoder( inverted)");
    }

    /**
     * Holds one packet of data.length + 6 bytes, so a payload longer than 506 bytes throws
     * ArrayIndexOutOfBoundsException in genManchester.
     */
    private final byte man_data[] = new byte[512];
    private HeadsetService m_parent;
    /**
     * Byte counter copied into offset 4 of every packet; it wraps from 127 to -128 and keeps
     * counting.
     */
    private byte mTxSequenceNumber;


    /**
     * Zeroes the buffer and primes mLastCodeVal to 1, so in the gradual modes the first leading
     * sync one starts with a 0 sample.
     */
    public void reset() {
        for (int i = 0; i < man_data.length; i++)
            man_data[i] = 0;
        mLastCodeVal = 1;
    }

    // Build the packet (PID, length, sequence number, payload, 8-bit checksum) into man_data
    public int genManchester(byte[] data) {
        int dataLength = data.length;
        // The total length counts the header too: 2 header bytes, 2 length bytes and the sequence
        // byte here, plus the checksum byte below. A 3-byte payload gives 9, sent as 0x00 0x09.
        dataLength += 5;
        int cur_pos = 0;
        dataLength += 1;

        reset();
        man_data[cur_pos++] = PID_BYTE0;
        man_data[cur_pos++] = PID_BYTE1;

        man_data[cur_pos++] = (byte) ((dataLength >> 8) & 0xff);
        man_data[cur_pos++] = (byte) (dataLength & 0xff);
        // The post-increment stores the current number and advances the counter for the next
        // packet.
        man_data[cur_pos] = mTxSequenceNumber++;
        // sum is a 16-bit char that sign-extends each byte, but only its low 8 bits are kept. The
        // checksum is therefore the byte sum mod 256 of the sequence number and payload: sequence
        // 0x01 with payload 0x10, 0xF0 gives 0x101, kept as 0x01.
        char sum = (char) man_data[cur_pos];
        cur_pos++;

        for (int i = 0; i < data.length; i++) {
            man_data[cur_pos] = data[i];
            sum += man_data[cur_pos];
            cur_pos++;
        }
        man_data[cur_pos++] = (byte) (sum & 0xff);
        // Equals the length field, which is the number of man_data bytes the waveform builder
        // sends.
        return cur_pos;
    }

    /**
     * When m_sq is 1 in normal mode, fill_code writes square blocks with no 0 samples. m_16 then
     * picks 16 samples per bit instead of 8.
     */
    public int m_sq = 0;
    public int m_16 = 0;

    /**
     * Writes one bit's samples starting at data[pos] and returns how many it wrote, 8 or 16, so
     * data needs that much room from pos. In normal mode a 1 goes low then high and a 0 goes high
     * then low; the inverted mode swaps this.
     */
    public int fill_code(int bit, short data[], int pos) {
        int index = pos;


        if (mNormalWave) {
            if (bit == 1) {
                if (m_sq == 1) {

                    if (m_16 == 1) {
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;


                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                    } else {
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;


                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                    }

                } else {
                    // A previous 0 ended low, so this bit continues from a low sample instead of
                    // passing through 0. After a 1, which ended high, the 0 sample marks the
                    // crossing.
                    if (mLastCodeVal == 0)                           // take care of opposite polarity throughout the conversion
                        data[index++] = MANCHESTER_LOW_2;
                    else
                        data[index++] = 0;
                    data[index++] = MANCHESTER_LOW_1;


                    data[index++] = MANCHESTER_LOW;
                    data[index++] = MANCHESTER_LOW_1;


                    // The mid-bit transition from the low half to the high half passes through a 0
                    // sample.
                    data[index++] = 0;
                    data[index++] = MANCHESTER_HIGH_1;
                    data[index++] = MANCHESTER_HIGH;
                    data[index++] = MANCHESTER_HIGH_1;
                }


            } else {
                if (m_sq == 1) {
                    if (m_16 == 1) {

                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;


                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                    } else {
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;
                        data[index++] = MANCHESTER_HIGH;


                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                        data[index++] = MANCHESTER_LOW;
                    }
                } else {
                    // Mirror of the 1 case: a previous 1 ended high, so a 0 starts with a high
                    // sample; otherwise it starts at 0.
                    if (mLastCodeVal == 1)                        // take care of opposite polarity throughout the conversion
                        data[index++] = MANCHESTER_HIGH_2;
                    else
                        data[index++] = 0;
                    data[index++] = MANCHESTER_HIGH_1;


                    data[index++] = MANCHESTER_HIGH;
                    data[index++] = MANCHESTER_HIGH_1;


                    data[index++] = 0;
                    data[index++] = MANCHESTER_LOW_1;
                    data[index++] = MANCHESTER_LOW;
                    data[index++] = MANCHESTER_LOW_1;
                }

            }
        } else {
            // Inverted mapping: a 0 goes low then high and a 1 goes high then low, so the
            // continuation test on mLastCodeVal is reversed as well.
            if (bit == 0) {
                if (mLastCodeVal == 1)                        // take care of opposite polarity throughout the conversion
                    data[index++] = MANCHESTER_LOW_2;
                else
                    data[index++] = 0;
                data[index++] = MANCHESTER_LOW_1;


                data[index++] = MANCHESTER_LOW;
                data[index++] = MANCHESTER_LOW_1;


                data[index++] = 0;
                data[index++] = MANCHESTER_HIGH_1;
                data[index++] = MANCHESTER_HIGH;
                data[index++] = MANCHESTER_HIGH_1;

            } else {
                if (mLastCodeVal == 0)                           // take care of opposite polarity throughout the conversion
                    data[index++] = MANCHESTER_HIGH_2;
                else
                    data[index++] = 0;
                data[index++] = MANCHESTER_HIGH_1;


                data[index++] = MANCHESTER_HIGH;
                data[index++] = MANCHESTER_HIGH_1;


                data[index++] = 0;
                data[index++] = MANCHESTER_LOW_1;
                data[index++] = MANCHESTER_LOW;
                data[index++] = MANCHESTER_LOW_1;
            }
        }

        // Recorded in every mode, including square blocks that do not read it.
        mLastCodeVal = bit;

        return index - pos;
    }

    /**
     * Runs a state machine. cur_byte -1 sends the leading sync, 0 to byteLength-1 send packet
     * bytes as 11 bits each, and byteLength sends the trailing sync and ends the loop. A 9-byte
     * packet takes 32 + 99 + 32 = 163 bits, which is 1304 samples at 8 per bit; the return value
     * is the total sample count.
     */
    private int build_manchester_waveform(short[] data, int byteLength) {
        int cur_pos = 0;
        int cur_byte = -1;
        int cur_bit = 0;
        byte curByte = 0;
        byte cnt_1_bits = 0;

        while (cur_byte <= byteLength) {
            if (cur_byte < 0) {
                for (int i = 0; i < NUM_OF_SYNC_A; i++)
                    cur_pos += fill_code(1, data, cur_pos);         // leading sync ones

                cur_byte++;
            } else if (cur_byte == byteLength) {
                for (int i = 0; i < NUM_OF_SYNC_A; i++)
                    cur_pos += fill_code(1, data, cur_pos);         // trailing sync ones

                cur_byte++;
            } else if (cur_bit == 0) {
                cur_pos += fill_code(0, data, cur_pos);             // send start bit

                // Loaded on the start bit, so each byte is read once and then shifted left to
                // bring the next bit into bit 7.
                curByte = man_data[cur_byte];
                cur_bit++;
                cnt_1_bits = 0;
            } else if (cur_bit < 9) {
                if ((curByte & 0x80) == 0x80) {
                    cur_pos += fill_code(1, data, cur_pos);         // send 1
                    cnt_1_bits++;

                } else
                    cur_pos += fill_code(0, data, cur_pos);         // send 0

                curByte <<= 1;
                cur_bit++;
            } else if (cur_bit == 9) {
                // Even parity: the bit is 1 when the data held an odd number of ones, which makes
                // the count including parity even.
                if ((cnt_1_bits & 1) == 1)
                    cur_pos += fill_code(1, data, cur_pos);                // send parity
                else
                    cur_pos += fill_code(0, data, cur_pos);                 // send parity
                cur_bit++;
            } else if (cur_bit == 10) {
                cur_pos += fill_code(1, data, cur_pos);         // send stop bit
                // The stop bit ends the byte; cur_bit goes back to 0 so the next pass sends the
                // next start bit.
                cur_byte++;
                cur_bit = 0;
            } else {
                ShowLog("Error on cur_bit");
                return 0;
            }
        }

        return cur_pos;
    }

    /**
     * Returns the number of samples written into tone.
     */
    protected int Build_Manchester(short[] tone, byte[] data) {
        // genManchester must run first because the waveform reads man_data, and each call advances
        // the sequence number. tone must hold every sample, up to 16 per bit in the largest mode.
        return build_manchester_waveform(tone, genManchester(data));
    }

    protected byte getCurrentPacketTransactionID() {
        // Reads the sequence number of the packet last built, one behind mTxSequenceNumber; after
        // reset() alone it reads 0.
        return man_data[4]; // sequence number follows PID and length bytes
    }

}

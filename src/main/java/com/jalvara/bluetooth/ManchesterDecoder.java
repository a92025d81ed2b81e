/*
 * Turns blocks of 16-bit audio samples into checked packets in three layers whose state lasts
 * across calls, so a packet may span several buffers. decode smooths the samples, aligns on the
 * first strong sample and asks CheckSample to classify each bit slot as a rising or falling edge.
 * Each edge becomes one bit for Process_bit, which frames bytes serially with preamble, start,
 * parity and stop bits. ParsePacket finds an 'X','S' header, length, data and checksum and fills
 * output_data. Reset_Man_Dec_State returns every layer to its start and sets sync_type to 0, so
 * Set_Wave_Sync only takes effect after a reset.
 */
package com.jalvara.bluetooth;

public class ManchesterDecoder {
    /**
     * Set on a parity or stop-bit error and on seeing a packet header; nothing in this class
     * clears either flag, Reset_Man_Dec_State included.
     */
    protected boolean mErrorOccurred = false;
    protected boolean mHeaderMatched = false;

    /**
     * A preamble must run longer than this many equal bits, so at least 9, before Process_bit
     * looks for a start bit.
     */
    final short SYNC_COUNT = 8;
    /**
     * Filtered samples strictly between these bounds count as quiet: DEC_IDLE waits for one
     * outside them, and CheckSample returns 1024 when its last four are all inside.
     */
    final short SAMPLE_THRESHOLD_POS = 1000;
    final short SAMPLE_THRESHOLD_NEG = -1000;
    /**
     * Smallest step between neighbouring filtered samples that CheckSample's fallback still counts
     * as a rise.
     */
    final short DIFF_THRESHOLD = 500;
    final byte PID_BYTE0 = 'X';
    final byte PID_BYTE1 = 'S';
    /**
     * Upper bound on the length field, which counts the whole packet including header and
     * checksum.
     */
    final int MAX_PACKET_LENGTH = 1024;

    /*********** Signaling Level Decoder ***********/

    // Signaling Level Decoder State
    private final byte DEC_IDLE = 0,
            DEC_S0 = 1,
            DEC_S1 = 2,
            DEC_START = 3,
            DEC_DELAY = 4,
            DEC_RESET = 100;

    private byte DEC_STATE = DEC_IDLE;

    private short pre_sample;
    private short sample;
    private int o_count;
    private int z_count;
    /**
     * 0 or 1; 1 flips the sense of the start, parity and stop bits and complements each decoded
     * byte.
     */
    private int sync_type;
    /**
     * Unwanted edges seen while Process_bit is idle; cleared only in DEC_IDLE, and the fifth one
     * resets all layers.
     */
    private int sample_err_cnt;
    /**
     * Samples to skip after an edge; DEC_DELAY counts it down to 1.
     */
    private int sample_delay_cnt;

    /*********** Protocol Level Decoder ***********/

    private final byte PRO_IDLE = 0,
            PRO_START = 1,
            PRO_BIT = 2,
            PRO_PAR = 3,
            PRO_STOP = 4,
            PRO_ERR = 100;

    /**
     * Payload of the latest packet, allocated at packet_len bytes when the length arrives but
     * filled with only packet_len-5 data bytes; the next header's length replaces the array.
     */
    protected byte[] output_data;
    /**
     * Which edge code counts as an error while Process_bit is idle: 32 rejects falling edges so
     * only 1 bits build a preamble, 16 rejects rising edges.
     */
    private int search_sync;
    private int pro_bit_num;
    /**
     * Running XOR of the data bits of the current byte.
     */
    private int pro_par_bit;
    private byte data_byte;
    private int pro_bit_error;

    private byte PRO_STATE = PRO_IDLE;

    /*********** Parsing Layer ***********/
    private int par_len;
    private byte par_sum;
    private int packet_len;

    private final byte PAR_ID0 = 0,
            PAR_ID1 = 1,
            PAR_LEN0 = 2,
            PAR_LEN1 = 3,
            PAR_DATA = 4,
            PAR_SUM = 5;

    private byte PAR_STATE = PAR_ID0;

    /**
     * Raw sample window, s0 oldest; decode averages it.
     */
    public short s0, s1, s2, s3;
    /**
     * Older filtered values; with pre_sample and sample they form CheckSample's window, p3_sample
     * oldest.
     */
    private short p3_sample, pp_sample;

    private AudioInWorker m_parent;

    /**
     * Forwards to the parent AudioInWorker, so the parent must not be null.
     */
    protected void ShowLog(String fmt, Object... args) {
        String ss = String.format(fmt, args);
        this.m_parent.ShowLog (ss);
    }

    public ManchesterDecoder (AudioInWorker parent) {
        s0 = 0;
        s1 = 0;
        s2 = 0;
        s3 = 0;

        m_parent = parent;
        Reset_Man_Dec_State ();
    }

    /**
     * Reset_Man_Dec_State puts this back to 0, so a call made before a reset is lost.
     */
    protected void Set_Wave_Sync (int sync_type) {
        this.sync_type = sync_type;
    }

    /**
     * Leaves the raw window, filtered values other than pre_sample, output_data and both flags as
     * they are; search_sync 32 lets only rising edges, that is 1 bits, form the preamble.
     */
    public void Reset_Man_Dec_State() {
        DEC_STATE = DEC_IDLE;
        PRO_STATE = PRO_IDLE;
        PAR_STATE = PAR_ID0;

        pre_sample = 0;
        o_count = 0;
        z_count = 0;
        pro_bit_num = 0;
        pro_par_bit = 0;
        par_len = 0;
        par_sum = 0;
        sync_type = 0;
        search_sync = 32;
    }

    /**
     * Returns true only when a checksum byte matches. A packet is 'X','S', a big-endian length
     * covering the whole packet, packet_len-5 data bytes and a one-byte sum. E.g. length 6:
     * par_len reaches 5 on the single data byte, equal to packet_len-1, so the next byte is the
     * checksum.
     */
    private boolean ParsePacket(byte input) {
        boolean result = false;

        switch (PAR_STATE) {
            case PAR_ID0:
                if (input == PID_BYTE0) {
                    par_len ++;
                    PAR_STATE = PAR_ID1;
                }
                break;

            case PAR_ID1:
                if (input == PID_BYTE1) {
                    par_len ++;
                    PAR_STATE = PAR_LEN0;
                }
                else {
                    // The byte that broke the header is not tested again as a new first ID byte.
                    PAR_STATE = PAR_ID0;
                    par_len = 0;
                }
                break;

            case PAR_LEN0:
                mHeaderMatched = true;
                par_len ++;
                packet_len = input & 0xff;
                PAR_STATE = PAR_LEN1;
                break;

            case PAR_LEN1:
                par_len ++;
                // Joins the high byte from LEN0 with this one: 0x00 then 0x06 gives 6; a length
                // outside 6 to 1024 drops the packet and resumes header search.
                packet_len = ((packet_len << 8) & 0xff00) | (input & 0xff);
                if (packet_len > MAX_PACKET_LENGTH) {
                    ShowLog("Packet size is too big = 0x%x", packet_len);
                    PAR_STATE = PAR_ID0;
                    par_len = 0;
                }
                else if (packet_len < 6) {
                    ShowLog("Packet size is too small = 0x%x", packet_len);
                    PAR_STATE = PAR_ID0;
                    par_len = 0;
                }
                else {
                    output_data = new byte[packet_len];
                    PAR_STATE = PAR_DATA;
                }
                // Cleared here so the header and length bytes stay out of the sum.
                par_sum = 0;
                break;

            case PAR_DATA:
                par_len ++;
                // The first data byte arrives with par_len 5, so the index starts at 0.
                output_data[par_len-5] = input;
                par_sum += input;
                if (par_len == packet_len-1)
                    PAR_STATE = PAR_SUM;
                break;

            case PAR_SUM:
                // Both sides are bytes, so the sum is compared modulo 256: data 0x90 and 0x80 sum
                // to 0x10.
                if (par_sum == input) {
                    result = true;
                    // After a good packet the edge kind rejected while idle follows the polarity:
                    // falling edges for sync_type 0, rising edges for 1.
                    if (sync_type == 0)
                        search_sync = 32;
                    else
                        search_sync = 16;
                } else {
                    ShowLog ("Error on check SUM for packet size= %d", par_len-4);
                    ShowLog("Exp sum =%d", input);
                    ShowLog ("Get sum =%d", par_sum);
                    result = false;
                }
                PAR_STATE = PAR_ID0;
                par_sum = 0;
                par_len = 0;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Builds bytes from single bits: more than 8 equal preamble bits, a start bit, 8 data bits MSB
     * first, a parity bit and a stop bit. For sync_type 0 the start bit is 0, parity makes the
     * count of ones even and the stop bit is 1. E.g. 'X' 0x58 has three ones, so it is sent as 0,
     * 01011000, 1, 1. Returns ParsePacket's result for the finished byte.
     */
    private boolean Process_bit (int input) {
        boolean result = false;

        switch (PRO_STATE) {
            case PRO_IDLE:
                if (input == 1) {
                    // A bit unlike the current run zeroes both counters without being counted
                    // itself, so the run restarts from the next bit.
                    if (z_count != 0) {
                        z_count = 0;
                        o_count = 0;
                    } else {
                        o_count ++;
                        if (o_count > SYNC_COUNT)
                            PRO_STATE = PRO_START;
                    }
                } else {
                    if (o_count != 0) {
                        o_count = 0;
                        z_count = 0;
                    } else {
                        z_count++;
                        if (z_count > SYNC_COUNT)
                            PRO_STATE = PRO_START;
                    }
                }
                break;

            case PRO_START:
                // Preamble bits of the other value keep the state here until the start bit
                // arrives.
                if ((sync_type == 0 && input == 0) || (sync_type == 1 && input == 1)) {
                    PRO_STATE = PRO_BIT;
                    pro_bit_num = 0;
                    pro_par_bit = 0;
                    data_byte = 0;
                }
                break;

            case PRO_BIT:
                pro_par_bit += input;
                pro_par_bit = pro_par_bit & 1;

                data_byte = (byte)((data_byte << 1) | input);
                pro_bit_num ++;
                if (pro_bit_num >= 8) {
                    PRO_STATE = PRO_PAR;
                    pro_bit_num = 0;
                }
                break;

            case PRO_PAR:
                if ((sync_type == 0 && input != pro_par_bit) || (sync_type == 1 && input == pro_par_bit))
                    PRO_STATE = PRO_ERR;
                else
                    PRO_STATE = PRO_STOP;
                break;

            case PRO_STOP:
                if ((sync_type == 0 && input == 0) || (sync_type == 1 && input == 1)) {
                    PRO_STATE = PRO_ERR;
                } else {
                    // sync_type 1 carries every bit inverted, so the byte is complemented before
                    // parsing.
                    if (sync_type == 1)
                        data_byte = (byte) (~data_byte);

                    PRO_STATE = PRO_IDLE;
                    result = ParsePacket(data_byte);
                    pro_bit_error = 0;
                }
                break;

            // The bit that arrives in this state is also discarded, and the next one is treated as
            // preamble.
            case PRO_ERR:
                mErrorOccurred = true;
                pro_bit_error ++;
                if (pro_bit_error > 2)
                    pro_bit_error = 0;
                PRO_STATE = PRO_IDLE;
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Classifies the last four filtered samples for DEC_START: 1, 2 or 4 mean a rising edge (a 1
     * bit), 16, 32 or 64 a falling edge (a 0 bit), 256 neither, 1024 all quiet. The variant sets
     * the delay to the next check: 2 and 32 give 9 samples, 4 and 64 give 7, 1 and 16 give 8.
     */
    private int CheckSample()
    {
        int ri;
        int inc1;
        int inc2;
        int inc3;
        int slope;
        int res;

        int B3 = (p3_sample < SAMPLE_THRESHOLD_POS) && (p3_sample > SAMPLE_THRESHOLD_NEG) ? 0 : 1;
        int B2 = (pp_sample < SAMPLE_THRESHOLD_POS) && (pp_sample > SAMPLE_THRESHOLD_NEG) ? 0 : 1;
        int B1 = (pre_sample < SAMPLE_THRESHOLD_POS) && (pre_sample > SAMPLE_THRESHOLD_NEG) ? 0 : 1;
        int B0 = (sample < SAMPLE_THRESHOLD_POS) && (sample > SAMPLE_THRESHOLD_NEG) ? 0 : 1;

        if ((B3 == 0) && (B2 == 0) && (B1 == 0) && (B0 == 0)) { // last four samples are within the thresholds
            return 1024;
        }

        // Each flag is 1 only for a strict rise, so equal neighbours count as not rising.
        inc1 = p3_sample < pp_sample ? 1 : 0;
        inc2 = pp_sample < pre_sample ? 1 : 0;
        inc3 = pre_sample < sample ? 1 : 0;

        // Telescopes to p3_sample - sample: positive means the oldest sample is above the newest,
        // a net fall.
        slope = p3_sample - pp_sample + pp_sample - pre_sample + pre_sample - sample;
        // While idle only monotonic runs count: all rising gives 1, none rising 16, anything else
        // 256, which DEC_START passes over while idle.
        if (PRO_STATE == PRO_IDLE) {
            if ((inc1 == 1) && (inc2 == 1) && (inc3 == 1))
                ri = 1;
            else if ((inc1 == 0) && (inc2 == 0) && (inc3 == 0))
                ri = 16;
            else
                ri = 256;

            return ri;
        } else {
            // Mixed runs are judged by net direction: flat then rising twice gives falling 16 on a
            // net fall and late rising 2 otherwise; rising then flat twice gives 1 on a net rise
            // and 32 otherwise.
            if ((inc1 == 1) && (inc2 == 1) && (inc3 == 1))
                ri = 1;
            else if ((inc1 == 0) && (inc2 == 1) && (inc3 == 1))
                ri = slope > 0 ? 16 : 2;
            else if ((inc1 == 1) && (inc2 == 1) && (inc3 == 0))
                ri = slope > 0 ? 16 : 4;
            else if ((inc1 == 0) && (inc2 == 0) && (inc3 == 0))
                ri = 16;
            else if ((inc1 == 1) && (inc2 == 0) && (inc3 == 0))
                ri = slope < 0 ? 1 : 32;
            else if ((inc1 == 0) && (inc2 == 0) && (inc3 == 1))
                ri = slope < 0 ? 1 : 64;
            else if ((sample >= 0) && (pre_sample >= 0) && (pp_sample < 0) && (p3_sample < 0))
                ri = 1;
            else if ((sample < 0) && (pre_sample < 0) && (pp_sample >= 0) && (p3_sample >= 0))
                ri = 16;
            else {
                // Steps under DIFF_THRESHOLD no longer count as rises: steps of +600, -100, +50
                // keep only the first, so res is 1 and the code is 1.
                inc1 = diffval(p3_sample, pp_sample) == 0 ? 0 : inc1;
                inc2 = diffval(pp_sample, pre_sample) == 0 ? 0 : inc2;
                inc3 = diffval(pre_sample, sample) == 0 ? 0 : inc3;
                res = inc1 + inc2 + inc3;
                if (res > 0)
                    ri = 1;
                else if (res < 0)
                    ri = 16;
                else
                    ri = 256;
            }
        }

        return ri;
    }

    /**
     * Returns true if any packet's checksum matched during this call, even if a later header in
     * the same buffer has since replaced output_data; a len beyond buf.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean decode (short[] buf, int len) {
        boolean data_avail = false;

        for (int k=0; k<len; k++) {
            s0 = s1;
            s1 = s2;
            s2 = s3;
            s3 = buf[k];
            // The sum is taken in int, and the arithmetic shift divides by 4 rounding down: 1200,
            // 1000, 800, 1004 gives 1001.
            int filter_val = (s0 + s1 + s2 + s3) >> 2; // average of the last four samples

            p3_sample = pp_sample;
            pp_sample = pre_sample;
            pre_sample = sample;
            sample = (short) filter_val;

            // search for rising edge to align individual sample and down sampled signal
            switch (DEC_STATE) {
                case DEC_IDLE:
                    sample_err_cnt = 0;

                    // Either polarity starts alignment; S0 and S1 then skip two samples before
                    // edge checks begin.
                    if (sample < SAMPLE_THRESHOLD_NEG) {
                        DEC_STATE = DEC_S0;
                    } else if (sample > SAMPLE_THRESHOLD_POS) {
                        DEC_STATE = DEC_S0;
                    } else
                        DEC_STATE = DEC_IDLE;
                    break;

                case DEC_S0:
                    DEC_STATE = DEC_S1;
                    break;

                case DEC_S1:
                    DEC_STATE = DEC_START;
                    break;

                case DEC_START:
                    boolean bDataReceived;

                    // start looking for edge
                    int val = CheckSample();
                    // While idle only the clean codes 1 and 16 are used; other codes wait here for
                    // the next sample.
                    if ((PRO_STATE == PRO_IDLE) && ((val != 1) && (val != 16)))
                        DEC_STATE = DEC_START;
                    else if ((val & 0xf) != 0) { // rising edge found
                        // The fifth unwanted edge since DEC_IDLE resets every layer.
                        if ((PRO_STATE == PRO_IDLE) && (search_sync == 16)) {
                            sample_err_cnt ++;
                            if (sample_err_cnt > 4)
                                DEC_STATE = DEC_RESET;
                        } else {
                            bDataReceived = Process_bit(1);
                            // With 8 the state returns to DEC_START after 7 decrements, so the
                            // next check falls on the 8th sample after this one; 9 and 7 shift it
                            // by one sample.
                            if (val == 1)
                                sample_delay_cnt = 8;
                            else if (val == 2)
                                sample_delay_cnt = 9;
                            else
                                sample_delay_cnt = 7;

                            DEC_STATE = DEC_DELAY;
                            if (bDataReceived)
                                data_avail = true;
                        }
                    } else if ((val & 0xf0) != 0) { // falling edge found
                        // Mirror of the rising case for 0 bits, with search_sync 32 rejecting
                        // falling edges while idle.
                        if ((PRO_STATE == PRO_IDLE) && (search_sync == 32)) {
                            sample_err_cnt ++;
                            if (sample_err_cnt > 4)
                                DEC_STATE = DEC_RESET;
                        } else {
                            bDataReceived = Process_bit(0);
                            if (val == 16)
                                sample_delay_cnt = 8;
                            else if (val == 32)
                                sample_delay_cnt = 9;
                            else
                                sample_delay_cnt = 7;

                            DEC_STATE = DEC_DELAY;
                            if (bDataReceived)
                                data_avail = true;
                        }
                    }
                    else
                        DEC_STATE = DEC_RESET;

                    break;

                case DEC_DELAY:
                    sample_delay_cnt --;
                    if (sample_delay_cnt == 1)
                        DEC_STATE = DEC_START;
                    else
                        DEC_STATE = DEC_DELAY;
                    break;

                case DEC_RESET:
                    // The reset sets DEC_STATE to DEC_IDLE, so this step uses up one sample.
                    Reset_Man_Dec_State();
                    break;

                default:
                    break;
            }
        }

        return data_avail;
    }

    /**
     * Returns 1 when the distance is at least DIFF_THRESHOLD and 0 otherwise; the subtraction is
     * done in int, so extreme short values do not overflow.
     */
    private int diffval (short x, short y) {
        int val = (x > y) ? (x - y) : (y - x);
        val = (val < DIFF_THRESHOLD) ? 0 : 1;
        return val;
    }
}

/*
 * Runs a background reader on the parent activity's Bluetooth serial socket and sends commands
 * back to the device over the same socket. doInBackground loops over reading(), which passes each
 * chunk to ProcessSppByte's state machine; each complete 'X','S'-framed body then goes to
 * ProcessSerCmd, which calls into the activity for hook and dial events and replies with ACK
 * frames. Outgoing commands are built by sppSendCmdLoop in the shared ser_send_cmd buffer and
 * written by sppSendCmd, which arms a RetryTimeout to resend until a matching ACK arrives. A
 * matching ACK, or giving up, ends the transaction through vReleaseLock, which sets mResult and
 * clears mbSending; the option and version helpers poll that flag. The reader, the timer thread
 * and callers share this state, and a command fails at once unless the reader loop has set
 * mReaderRunning.
 */
package com.jalvara.bluetooth;

import android.os.AsyncTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SppService extends AsyncTask<Void,Void,Void> {
    private static final String TAG = "SppService";

    /**
     * Set by doInBackground and cleared by stopWorker or a read failure; volatile so the loop on
     * the worker thread sees a clear made from another thread.
     */
    private volatile boolean m_bRunning;
    private boolean m_bPause;
    private MainActivity m_parent;

    /**
     * While false, incoming bytes are ignored, new tracked commands fail at once and pending
     * retries give up at their next firing.
     */
    protected volatile boolean mReaderRunning = false;

    /**
     * Receive states: waiting for 'X', then for 'S', then for the length byte, then collecting
     * that many body bytes. Any other state falls back to idle through the default branch.
     */
    enum ParseCmdState {
        PARSE_IDLE,
        PARSE_58,
        PARSE_53,
        PARSE_LEN,
        PARSE_CMD_BYTE,
        PARSE_ERROR;
    }

    /**
     * Kept across calls to ProcessSppByte, so a frame split over two reads is still assembled.
     */
    private ParseCmdState parseCmdState = ParseCmdState.PARSE_IDLE;
    /**
     * Body length taken from the length byte, and the count of body bytes stored so far.
     */
    private int ser_cmd_len;
    private int cur_ser_cmd_index;

    /**
     * Sizes both frame buffers; a received length byte is accepted only in 1..49.
     */
    private int MAX_SER_CMD_LEN = 50;

    /**
     * Frame body after the length byte: id at index 0, command at 1, payload from 2.
     */
    private byte[] ser_cmd = new byte [MAX_SER_CMD_LEN];

    // if pc send cmd, send length and buf
    private int ser_send_cmd_len;
    /**
     * Whole outgoing frame, header included; each sppSendCmdLoop call rebuilds it, which is why
     * RetryTimeout keeps its own copy.
     */
    private byte[] ser_send_cmd = new byte [MAX_SER_CMD_LEN];

    // id of the last sent command, matched against received ACKs
    private byte ser_send_id = 0;

    // option id to read from the device
    private byte readOptions;
    // option id and value to set on the device
    private byte setOptions;
    private byte setOptionsValByte0;
    private byte setOptionsValByte1;
    private byte setOptionsValByte2;
    private byte setOptionsValByte3;

    // id and command of the last received command, used for the ACK reply
    private byte ser_recv_id = 0;
    /**
     * Together with ser_recv_id, echoed in bytes 5 and 6 of the ACK frame built by sppSendCmdLoop.
     */
    private byte ser_ack_cmd;

    static final byte SER_CMD_READ_VER	= 0x01;
    static final byte SER_CMD_READ_BTADD	= 0x02;
    static final byte SER_CMD_READ_OPTIONS	= 0x03;

    /**
     * Used in both directions: the device acknowledges commands sent from here, and commands from
     * the device are acknowledged with it.
     */
    static final byte SER_CMD_ACK		= (byte)0xee;

    // kc3000 -> pc
    static final byte SER_CMD_ON_HOOK	= (byte)0xe1;
    static final byte SER_CMD_OFF_HOOK	= (byte)0xe0;
    static final byte SER_CMD_MAKECALL	= (byte)0xe3;
    static final byte SER_CMD_FLASH	    = (byte)0xe2;

    // pc -> kc3000
    static final byte SER_CMD_RINGING	= (byte)0x86;
    static final byte SER_CMD_STOP_RING	= (byte)0x87;

    static final byte SER_CMD_REBOOT	= (byte)0x85;
    static final byte SER_CMD_RESET	    = (byte)0x84;
    static final byte SER_CMD_SET_OPTIONS	= (byte)0x83;

    // pc -> kc3000
    static final byte SER_CMD_SET_PAIRING  = (byte)0x82;
    // pc -> kc3000
    static final byte SER_CMD_SET_RINGBACK = (byte)0x81;

    /**
     * Base retry wait in ms; each arming adds 1000 ms per frame byte, so a 10-byte frame waits
     * 1250 + 10000 = 11250 ms.
     */
    private final long RETRY_TIMEOUT = 1250;
    private final int RETRY_MAX_CNT = 3;
    /**
     * Resends made for the pending command, reset by sppSendCmdLoop and on giving up. With
     * RETRY_MAX_CNT 3, a command goes out at most four times: the first three firings resend and
     * the fourth fails it.
     */
    private int mRetryCnt = 0;
    /**
     * Non-null while a sent command awaits its ACK; a new daemon Timer is created for each arming.
     */
    private Timer mRetryTimer = null;
    private RetryTimeout mRetryTimeout = null;

    public SppService(MainActivity parent) {
        this.m_parent = parent;
    }

    // Print a log line to stdout
    protected void ShowLog(String fmt, Object...args) {
        System.out.println(TAG + ": " + String.format(fmt, args));
    }

    /**
     * Handles one complete body in ser_cmd. A body that repeats the last received id counts as a
     * resend: it is acknowledged again with the stored id and command but not acted on.
     */
    private void ProcessSerCmd() {
        boolean send_ack = false;

        if(mReaderRunning == false)
            return;

        byte acked_id;
        byte cmd = ser_cmd[1];

        if(ser_cmd[0] == ser_recv_id) {
            ShowLog(" SPP re-tried command, ignore");
            if(cmd != SER_CMD_ACK) {
                sppSendCmdLoop(SER_CMD_ACK, 0);
            }
            return;
        }

        // Recorded before dispatch, so the ACK reply echoes this id and command; an unknown
        // command's id also counts as seen.
        ser_recv_id = ser_cmd[0];
        ser_ack_cmd = cmd;

        switch(cmd) {
            case SER_CMD_ON_HOOK:
                ShowLog(" Get on-hook");

                // send command to activity: phone down
                m_parent.sendSlicAction(2);

                send_ack = true;
                break;
            case SER_CMD_OFF_HOOK:
                ShowLog(" Get Off-hook");

                // send command to activity: phone up
                m_parent.sendSlicAction(1);

                send_ack = true;
                break;
            case SER_CMD_FLASH:
                ShowLog(" Get flash");
                send_ack = true;
                break;
            case SER_CMD_MAKECALL:
                byte[] dial;
                // The first payload byte is the digit count, masked to 0..255. Counts over 20 are
                // cut to 20, so indices up to 22 stay inside the buffer. For example, the body id,
                // 0xe3, 3, '5','5','1' dials "551".
                int dialLen = ser_cmd[2] & 0xff;

                if(dialLen > 20) {
                    ShowLog(" Dialing number is too long %d", dialLen);
                    dialLen = 20;
                }

                // copy phone number
                dial = new byte[dialLen];
                for(int i = 0 ; i < dialLen ; i++)
                    dial[i] = ser_cmd[i + 3];

                // Decodes with the platform default charset.
                String number = new String(dial);
                ShowLog(" make call %s", number);
                m_parent.startDialActivity(number);

                send_ack = true;
                break;
            case SER_CMD_ACK:
                // ACK for ring, pairing ON or other send to kc3000 command

                acked_id = ser_cmd[2]; // get send id which was received
                // Builds the data word little-endian from four payload bytes: 0x34 0x12 0x00 0x00
                // gives 0x1234. Each byte is masked after shifting, so the sign extension of
                // negative bytes does not spill into higher bits.
                long ack_data = (ser_cmd[3] & 0xff) | ((ser_cmd[4] << 8) & 0xff00) | ((ser_cmd[5] << 16) & 0xff0000 ) | ((ser_cmd[6] << 24) & 0xff000000);

                // Only an ACK echoing the id of the command awaiting its ACK completes the pending
                // transaction; ACK replies sent meanwhile take ids of their own. Others are logged
                // and dropped.
                RetryTimeout pending = mRetryTimeout;
                if(pending != null && pending.getLastCmd()[3] == acked_id) {
                    updateRetryAckTxn(4, (int) ack_data);
                } else {
                    ShowLog("!!!! Get wrong ACK SID=%d, RID=%d, val=%08x !!!!", ser_send_id, acked_id, (int) ack_data);
                }
                // An incoming ACK is never acknowledged, whether it is new or repeated.
                send_ack = false;
                break;
            default:
                // Unknown commands get no ACK, although their id was already recorded above.
                ShowLog(" !!!!! warming !!!! wrong command %02x", cmd);
                break;
        }

        if(send_ack == true) {
            // acknowledge the received command
            sppSendCmdLoop(SER_CMD_ACK, 0);
        }
    }

    /**
     * Runs bytes through the frame state machine. ProcessSerCmd is called only when the last body
     * byte arrives, and parsing then returns to idle.
     */
    private void ProcessSppByte(int len, byte[] buf) {

        if(mReaderRunning == false)
            return;

        for(int i = 0 ; i < len ; i++) {
            byte tmp = buf[i];
            switch(parseCmdState) {
                case PARSE_IDLE:
                    // Bytes before an 'X' are dropped.
                    if(tmp == 'X') {
                        parseCmdState = ParseCmdState.PARSE_58;
                    }
                    break;
                case PARSE_58:
                    // Only 'S' advances; any other byte leaves the parser waiting for 'S'.
                    if(tmp == 'S')
                        parseCmdState = ParseCmdState.PARSE_53;
                    break;
                case PARSE_53:
                    // The byte is signed, so length bytes 0x80–0xFF read as negative and are
                    // rejected, as are 0 and 50 or more. The frame is dropped, and the current
                    // byte is not rescanned as 'X'.
                    if((tmp >= MAX_SER_CMD_LEN) || (tmp <= 0)) {
                        ShowLog(" Error cmd length %d", tmp);
                        parseCmdState = ParseCmdState.PARSE_IDLE;
                        break;
                    }
                    parseCmdState = ParseCmdState.PARSE_LEN;
                    ser_cmd_len = tmp;
                    cur_ser_cmd_index = 0;
                    break;
                case PARSE_LEN:
                    if(cur_ser_cmd_index >= ser_cmd_len) {
                        parseCmdState = ParseCmdState.PARSE_IDLE;
                        break;
                    }
                    ser_cmd[cur_ser_cmd_index++] = tmp;
                    // Example: 'X','S',2,7,0xe1 stores id 7 and command 0xe1, then dispatches an
                    // on-hook.
                    if(cur_ser_cmd_index == ser_cmd_len) {
                        ProcessSerCmd();
                        parseCmdState = ParseCmdState.PARSE_IDLE;
                    }
                    break;
                default:
                    parseCmdState = ParseCmdState.PARSE_IDLE;
                    break;
            }
        }
    }

    /**
     * Runs on the AsyncTask worker thread. It returns before reading unless the parent reports the
     * expected device and an open socket; mReaderRunning then stays false, so every tracked
     * command fails at once.
     */
    @Override
    protected Void doInBackground(Void...voids) {

        m_bRunning = true;
        m_bPause = false;

        // check BT connection
        if(m_parent.mC2JBTSPP == false) {
            ShowLog(" Not correct BT device");
            return null;
        }

        if(m_parent.mBtSocket == null) {
            ShowLog(" Socket is not open");
            return null;
        }

        ShowLog(" Start SPP listening ..... ");
        // Loops until stopWorker clears m_bRunning or the link fails. The flag is checked only
        // between reads, so a blocked read must return first.
        while(m_bRunning)
        {
            mReaderRunning = true;
            reading();
        }
        // Cleared on exit, so pending retries give up at their next firing and new tracked
        // commands fail at once.
        mReaderRunning = false;
        return  null;
    }

    /**
     * Only clears the flag; the socket is left open.
     */
    protected void stopWorker() {
        m_bRunning = false;
    }

    /**
     * Reads one chunk of at most 100 bytes into a fresh buffer on each call; a result of 0 bytes
     * parses nothing.
     */
    private void reading() {
        byte[] readBuf = new byte[100];
        int len = 0;

        try{
            if(m_bPause==false){
                mReaderRunning = true;
                // Blocks until data arrives. Any read error, or the end of the stream, closes the
                // shared socket, sets it to null and stops the reader.
                len = m_parent.mBtSocket.getInputStream().read(readBuf);
                if(len < 0)
                    throw new IOException("SPP link closed");
            } else {
                mReaderRunning = false;
                len = 0;
            }
        } catch (Exception e) {
            try {
                m_parent.mBtSocket.close();
            } catch (Exception e2) {
            }
            m_parent.mBtSocket = null;
            mReaderRunning = false;
            // Ends the doInBackground loop, so reading does not resume on this task.
            m_bRunning = false;
            len = 0;
        }

        if(len == 0) {
            return;
        } else {
            ShowLog(" Read len = %d", len);
            ProcessSppByte(len, readBuf);
        }
    }

    /****************************************************************************/
    //                      SPP Cmd TX / ACK part
    /****************************************************************************/
    protected boolean isInCmdSession() {
        // True from an armed send until its ACK, its failure or a release.
        return (mRetryTimer != null);
    }

    /**
     * Either field may already be null. Besides the ACK path, this runs before every new arming,
     * including from inside RetryTimeout.run on the timer thread; cancelling a Timer from its own
     * task lets the running task finish.
     */
    protected void ReleaseRetryTimer() {
        // A local copy, as the retry timeout may clear mRetryTimer on the timer thread meanwhile.
        Timer timer = mRetryTimer;
        if(timer != null) {
            timer.cancel();
            timer.purge();
            mRetryTimer = null;
        }

        if(mRetryTimeout != null) {
            mRetryTimeout.cancel();
            mRetryTimeout = null;
        }
    }

    /**
     * _timeout is added to RETRY_TIMEOUT; for a 32-byte ringing frame that is 1250 + 32000 = 33250
     * ms.
     */
    protected void updateRetryTimer(byte[] cmd, int len, int _timeout) {
        // Any pending retry is cancelled first, so at most one sent command is awaiting its ACK.
        // While the reader is stopped no ACK can come, so the command fails at once.
        ReleaseRetryTimer();

        if(mReaderRunning != true) {
            spp_tx_failed(cmd);
            return;
        }

        // A daemon timer, so a pending retry does not keep the JVM alive.
        mRetryTimer = new Timer(true);
        mRetryTimeout = new RetryTimeout(cmd, len);
        mRetryTimer.schedule(mRetryTimeout, RETRY_TIMEOUT + _timeout);
    }

    /**
     * One-shot task that holds a copy of the sent frame and its length, because the next command
     * overwrites ser_send_cmd. getLastCmd returns a further copy. Resent frames keep their
     * original id at byte 3, so an ACK for any copy matches in ProcessSerCmd.
     */
    protected class RetryTimeout extends TimerTask {
        private int mLastAckTxLen;
        private byte[] mLastCmd;

        public RetryTimeout(byte[] cmd, int len)
        {
            mLastCmd = cmd.clone();
            mLastAckTxLen = len;
        }

        public int getLastTxLen()
        {
            return mLastAckTxLen;
        }

        public byte[] getLastCmd()
        {
            return mLastCmd.clone();
        }

        @Override
        public void run() {
            // Runs on the Timer thread. Each firing resends the frame, and sppSendCmd with retry 1
            // arms a fresh timer. After RETRY_MAX_CNT (3) resends, or once the reader has stopped,
            // the firing gives up and releases waiters with -1.
            if (mRetryTimer == null) {
                // After a release or a give-up, mRetryTimer is null, so a firing that starts once
                // the transaction has ended does nothing.
                return;
            }

            if (mReaderRunning == false || ++mRetryCnt > RETRY_MAX_CNT) {
                // The session is ended before failure is reported, so isInCmdSession is already
                // false when waiters see -1.
                mRetryTimer = null;

                mRetryCnt = 0;
                spp_tx_failed(getLastCmd());
                return;
            }
            ShowLog(" Re-send SPP command %d", mLastAckTxLen);
            // retry 1 makes sppSendCmd arm a new timer, which first cancels this task's timer.
            sppSendCmd(mLastCmd, mLastAckTxLen, 1);
        }
    }

    /**
     * Completes the pending transaction only for ack_cmd 4, the value ProcessSerCmd passes for a
     * matching ACK. The timer is released before the result is published, so no resend follows.
     * With no pending task, the call does nothing.
     */
    protected void updateRetryAckTxn(int ack_cmd, int ack_data) {
        if(mRetryTimeout != null) {
            byte[] lastCmd = mRetryTimeout.getLastCmd();

            if(4 == ack_cmd)
            {
                ReleaseRetryTimer();
                spp_tx_success(lastCmd, ack_data);
            }
        }
    }

    /**
     * Serialises socket writes from callers, from the reader's ACK replies and from the timer
     * thread. It is separate from the monitor on this, which only sppSendCmdLoop takes.
     */
    private final Object resource_lock = new Object();
    /**
     * True from the start of a tracked send until vReleaseLock; the helper methods poll it to
     * learn the outcome.
     */
    private volatile boolean mbSending = false;
    /**
     * Fair semaphore with one permit, acquired in bWaitLock and released by vReleaseLock and after
     * the send loop.
     */
    private final Semaphore mLock = new Semaphore(1, true);
    /**
     * Outcome of the last transaction: the ACK's 32-bit data on success, and -1 on failure or
     * while no answer has arrived.
     */
    private int mResult = -1;

    /**
     * Returns false only if the thread is interrupted while waiting.
     */
    private boolean bWaitLock() {
        try {
            mLock.acquire();
        } catch (InterruptedException ex) {
            ShowLog("SPP write: exception while waiting");
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * mResult is written before the volatile mbSending is cleared, so a poller that sees mbSending
     * false also reads the new result.
     */
    protected void vReleaseLock(int result) {
        mResult = result;
        mbSending = false;
        mLock.release();
    }

    /**
     * An interrupt ends the sleep early and is only printed.
     */
    private void delay_ms(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs two decimal digit characters into one BCD byte, with the first digit in the high
     * nibble: '4','5' gives 0x45.
     */
    private byte getByteFromChar(char upper, char lower) {
        byte ret = 0;
        ret = (byte)Character.getNumericValue(upper);
        ret = (byte) (ret << 4 & 0xf0);
        byte tmp = (byte)Character.getNumericValue(lower);
        ret = (byte) (ret | (tmp & 0xf));
        return ret;
    }

    /*------------------------------------------------------------------------------------*/
    /*  mode == NO_ACK  - send the command once, do not wait for an ACK.                  */
    /*  other modes     - send the command and wait for the ACK, retrying on timeout.     */
    /*  mode == ACK_TIMEOUT - keep the current send id.                                   */
    /*------------------------------------------------------------------------------------*/
    final static int NO_ACK         = 0;
    final static int BACKGROUND_ACK = 1;
    final static int ACK_TIMEOUT    = 2;

    // The reader thread's ACK replies and the callers' commands share the send buffer and id, so
    // frames are built one at a time.
    protected synchronized int sppSendCmdLoop(byte cmd, int mode) {
        // Returns 0 after a NO_ACK send. It returns -1 when a command is still pending, when the
        // command is unknown or when the write fails. Otherwise it returns mResult as it stands
        // once the permit is acquired, and callers of BACKGROUND_ACK commands poll mbSending for
        // the ACK data.
        int word;

        int cmd_len = 0;

        //------------------------------------------------------------------------------------
        // if last message was not sent, return; an ACK reply still goes out
        //------------------------------------------------------------------------------------
        if(mbSending == true && mode != NO_ACK) {
            ShowLog(" Last command is not out yet");
            return -1;
        }

        //------------------------------------------------------------------------------------
        // Please set byte 4 (command) and byte 5 otherwise the command could be wrong ***
        //------------------------------------------------------------------------------------
        for(int i = 0 ; i < MAX_SER_CMD_LEN ; i++)
            ser_send_cmd[i] = 0;

        //------------------------------------------------------------------------------------
        // in ACK_TIMEOUT mode: ACK command will not do ser_send_id ++
        //------------------------------------------------------------------------------------
        if(mode != ACK_TIMEOUT) {
            // ACK replies also take a new id. The byte wraps from 127 to -128, so ids repeat every
            // 256 sends.
            ser_send_id++;
        }

        // The header is 'X','S', a length byte counting the bytes after it, the id and the
        // command. The buffer was zeroed above, so unset payload bytes, such as bytes 29–31 of a
        // ringing frame, go out as 0. Each case sets cmd_len to the length byte + 3; for example,
        // 0x07 gives 10.
        ser_send_cmd[0] = 'X';
        ser_send_cmd[1] = 'S';
        ser_send_cmd[2] = 0x03;
        ser_send_cmd[3] = ser_send_id;
        ser_send_cmd[4] = cmd;
        cmd_len = 10;

        switch(cmd) {
            case SER_CMD_RINGING:
                // Caller-ID payload: a phone id, then BCD month, day, hour and minute from the
                // current local time, then two length-prefixed fields of seven letters and ten
                // digits. The pattern "MM dd HH mm" puts the digit pairs at indices 0–1, 3–4, 6–7
                // and 9–10.
                SimpleDateFormat sdf = new SimpleDateFormat("MM dd HH mm");
                Calendar cal = Calendar.getInstance();

                String time = sdf.format(cal.getTime());
                char[] time_ch = time.toCharArray();

                ser_send_cmd[2] = 0x1d;
                ser_send_cmd[5] = 0x01; // Phone ID
                ser_send_cmd[6] = getByteFromChar(time_ch[0], time_ch[1]); // Month
                ser_send_cmd[7] = getByteFromChar(time_ch[3], time_ch[4]); // Day
                ser_send_cmd[8] = getByteFromChar(time_ch[6], time_ch[7]); // Hour
                ser_send_cmd[9] = getByteFromChar(time_ch[9], time_ch[10]); // Minute
                ser_send_cmd[10] = 0x07; // length
                ser_send_cmd[11] = 'H';
                ser_send_cmd[12] = 'a';
                ser_send_cmd[13] = 'n';
                ser_send_cmd[14] = 'g';
                ser_send_cmd[15] = 'o';
                ser_send_cmd[16] = 'u';
                ser_send_cmd[17] = 't';
                ser_send_cmd[18] = 0x0a; // length
                ser_send_cmd[19] = '1';
                ser_send_cmd[20] = '2';
                ser_send_cmd[21] = '3';
                ser_send_cmd[22] = '4';
                ser_send_cmd[23] = '5';
                ser_send_cmd[24] = '6';
                ser_send_cmd[25] = '7';
                ser_send_cmd[26] = '8';
                ser_send_cmd[27] = '9';
                ser_send_cmd[28] = '0';
                cmd_len = ser_send_cmd[2] + 3;

                ShowLog(" Time = %s", time);
                ShowLog(" CID = %02x %02x %02x %02x", ser_send_cmd[6], ser_send_cmd[7], ser_send_cmd[8], ser_send_cmd[9]);
                break;
            case SER_CMD_STOP_RING:
                ser_send_cmd[2] = 0x06;
                cmd_len = 9;
                break;
            case SER_CMD_READ_VER:
                ser_send_cmd[2] = 0x02;
                cmd_len = 5;
                break;
            case SER_CMD_READ_OPTIONS:
                ser_send_cmd[2] = 0x03;
                ser_send_cmd[5] = readOptions;
                cmd_len = 6;
                break;
            case SER_CMD_ACK:
                ser_send_cmd[2] = 0x07;
                ser_send_cmd[5] = ser_recv_id;
                ser_send_cmd[6] = ser_ack_cmd;
                break;
            case SER_CMD_SET_OPTIONS:
                ser_send_cmd[2] = 0x07;
                ser_send_cmd[5] = setOptions;
                ser_send_cmd[6] = setOptionsValByte0;
                ser_send_cmd[7] = setOptionsValByte1;
                ser_send_cmd[8] = setOptionsValByte2;
                ser_send_cmd[9] = setOptionsValByte3;
                break;
            default:
                ShowLog(" Unknow SPP command %x", cmd);
                return -1;
        }

        // Written once, with no timer, and mbSending is left unchanged.
        if(mode == NO_ACK) {
            sppSendCmd(ser_send_cmd, cmd_len, 0);
            return 0;
        }

        // From here on, the command is a tracked transaction: mbSending is set, and the previous
        // result and resend count are cleared before the first write.
        mbSending = true;
        mResult = -1;
        mRetryCnt = 0;
        int repeat_count = 0;
        int RETRY_LIMIT = 5;
        // The loop repeats only when the wait is interrupted. It then pauses 1000 ms and resends
        // the same frame with the same id, for at most 5 rounds.
        while(true) {
            if(!mbSending || repeat_count >= RETRY_LIMIT) {
                break;
            }

            // A failed write returns -1 before any new timer is armed.
            if (sppSendCmd(ser_send_cmd, cmd_len, 1) == false) {
                mbSending = false;
                return -1;
            }

            if (bWaitLock()) {
                return mResult;
            } else {
                delay_ms(1000);
                ShowLog("!!!!! SPP cmd retry %d", repeat_count);
            }
            repeat_count++;
        }
        // Reached after 5 interrupted waits, or if mbSending was cleared between rounds.
        mLock.release();
        return -1;
    }

    /**
     * Writes the first len bytes of data. A nonzero retry also rearms the retry timer, adding len
     * × 1000 ms. Any exception, including one from a null socket, returns false. The logged id is
     * the current ser_send_id, which can differ from a resent frame's own id.
     */
    protected boolean sppSendCmd(byte[] data, int len, int retry)
    {
        synchronized(resource_lock) {
            try {
                m_parent.mBtSocket.getOutputStream().write(data, 0, len);
                ShowLog(" Send SPP cmd ID=%d, len=%d", ser_send_id, len);

                if(retry != 0) {
                    updateRetryTimer(data, len, len*1000);
                }
            } catch (Exception ex) {
                ShowLog(" !!!! SPP Sending Error !!!!");
                return false;
            }
        }
        return true;
    }

    private void spp_tx_failed(byte[] data) {
        vReleaseLock(-1);
        ShowLog("!!!!!! SPP Command send without ACK !!!!!");
    }

    private void spp_tx_success(byte[] data, int ret) {
        vReleaseLock(ret);
        ShowLog("SPP Command ACK = %08x !!!!!", ret);
    }

    /**
     * The result is ignored; the ACK completes in the background.
     */
    protected void sppSendRinging() {
        sppSendCmdLoop(SER_CMD_RINGING, BACKGROUND_ACK);
    }


    protected void sppStopRinging() {
        sppSendCmdLoop(SER_CMD_STOP_RING, BACKGROUND_ACK);
    }

    /**
     * The value goes out little-endian in frame bytes 6–9, so 0x01020304 is sent as 04 03 02 01.
     * The method then polls mbSending up to 10 × 50 ms. An ACK slower than about 500 ms makes it
     * return false, although the 11250 ms retry timer keeps the command pending.
     */
    protected boolean sppSetOptionsValue(byte option, int val_d) {

        setOptions = option;
        setOptionsValByte0 = (byte) (val_d & 0xff);
        setOptionsValByte1 = (byte) (val_d >> 8 & 0xff);
        setOptionsValByte2 = (byte) (val_d >> 16 & 0xff);
        setOptionsValByte3 = (byte) (val_d >> 24 & 0xff);

        sppSendCmdLoop(SER_CMD_SET_OPTIONS, BACKGROUND_ACK);

        int counter = 0;
        while(mbSending) {
            if (counter++ < 10) {
                delay_ms(50);
            } else {
                break;
            }
        }
        if (!mbSending) {
            ShowLog(" set options %d = %d", option, val_d);
        } else {
            ShowLog(" Failt set option %d", option);
            return false;
        }
        return true;
    }

    /**
     * Uses the same 500 ms polling as sppSetOptionsValue; the value returned is the ACK's data
     * word from mResult, or -1 if mbSending has not cleared.
     */
    protected int sppReadOptionsValue(byte option) {

        readOptions = option;

        sppSendCmdLoop(SER_CMD_READ_OPTIONS, BACKGROUND_ACK);

        int counter = 0;
        while(mbSending) {
            if (counter++ < 10) {
                delay_ms(50);
            } else {
                break;
            }
        }

        if (!mbSending) {
            ShowLog(" Get option %d = %d, cnt = %d", option, mResult, counter);
        } else {
            ShowLog(" Failt get option %d", option);
            return -1;
        }

        return mResult;
    }

    /**
     * Sends a 5-byte version request, whose retry wait is 1250 + 5000 = 6250 ms, but stops polling
     * after about 500 ms. The version is the ACK's data word.
     */
    protected int sppReadFirmwareVersion() {
        int counter = 0;

        // Waits up to 10 × 50 ms for the reader loop to start, since a command fails at once while
        // mReaderRunning is false.
        while(!mReaderRunning && counter < 10) {
            delay_ms(50);
            counter++;
        }

        if(!mReaderRunning) {
            ShowLog(" Can't get read to start");
            return -1;
        }

        sppSendCmdLoop(SER_CMD_READ_VER, BACKGROUND_ACK);
        counter = 0;
        while(mbSending && counter < 10) {
            delay_ms(50);
            counter++;
        }

        if (!mbSending) {
            ShowLog(" version %d = %x", counter, mResult);
        } else {
            ShowLog(" Can't get version %d", counter);
            return -1;
        }

        return mResult;
    }
}

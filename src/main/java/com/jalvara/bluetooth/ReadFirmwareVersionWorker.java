/*
 * Reads two firmware versions from the headset on its own thread and hands them to HeadsetService.
 * The parent sends each command, and its acknowledgement comes back through vReleaseLock, which
 * stores the ack state and result and releases a one-permit semaphore. run takes that permit
 * first, so each later acquire blocks until the next vReleaseLock. A small state machine reads the
 * main version with command 0x80, then reads EEPROM index 3068 for the BT version, and finally
 * reports both through vReadFWWorkerStopped.
 */
package com.jalvara.bluetooth;

import java.util.concurrent.Semaphore;

public class ReadFirmwareVersionWorker extends Thread {
    private static final String TAG = "ReadFirmwareVersionWorker";
    private static final int  IDLE_STATE = 0;
    private static final int  CHECK_VERSION = 1;
    private static final int  CHECK_BT_VERSION = 2;
    private final int   FINISH_ERR = 0x30;
    private final int   FINISH_DONE = 0x40;

    private HeadsetService mParent;
    /**
     * Both flags are volatile because vReleaseLock clears them from another thread to stop the
     * retry loops.
     */
    private volatile boolean  mbRunning = false;
    private volatile boolean  mbSending = false;
    private int mResult = -1, mAckDone = -1;
    private int mFwVersion = 0;
    private int mBtFwVersion = 0;

    /**
     * One fair permit, taken at the start of run, so the semaphore works as a signal from the ack
     * path and not as a mutual-exclusion lock.
     */
    private final Semaphore  mLock = new Semaphore(1, true);

    ReadFirmwareVersionWorker(HeadsetService parent)
    {
        mParent = parent;
    }

    private void ShowLog(String fmt, Object... args)
    {
        String msg = String.format(fmt, args);
        mParent.ShowLog(TAG + ": " + msg);
    }

    private void delay_ms(long delay_time)
    {
        try
        {
            Thread.sleep(delay_time);
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when interrupted while waiting for an ack.
     */
    private boolean bWaitLock()
    {
        try
        {
            mLock.acquire();
        } catch (InterruptedException e)
        {
            ShowLog( "read_ver: exception while waiting");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * An ackDone of -1 aborts: it clears both flags so the current send loop and run's loop exit
     * after this release.
     */
    protected void vReleaseLock(int ackDone, int result)
    {
        mAckDone = ackDone;
        mResult = result;
        if(mAckDone == -1) {
            mbRunning = false;
            mbSending = false;
        }
        mLock.release();
    }

    /**
     * Resends cmd until it is accepted and acked with mAckDone 1. The wait between tries starts at
     * 100 ms, grows by 10 ms each retry and is capped at 5000 ms. A refused send skips the wait
     * for an ack.
     */
    private boolean bSendCmdLoop(byte cmd, int data, boolean overwrite)
    {
        int delayLoop = 100;
        // Clears the top bit for logging only, so 0x80 logs as 0.
        byte cmd_index = (byte) (cmd & 0x7f);
        mbSending = true;
        boolean bRet = false;
        while(mbSending && mbRunning)
        {
            if( mParent.onPlaybackCommand(cmd, data, false, overwrite))
            {
                if(bWaitLock())
                {
                    if(mAckDone == 1)
                    {
                        bRet = true;
                        break;
                    }
                }
            }
            if(delayLoop > 5000)
                delayLoop = 5000;
            delay_ms(delayLoop);
            delayLoop += 10;
            ShowLog( "ReadFW: retry cmd: " + cmd_index);
        }
        return bRet;
    }

    private boolean bCheckFirmwareVersion()
    {
        return bSendCmdLoop((byte) (0x80), 0, true);
    }

    /**
     * Sets the EEPROM index with command 0x01, then reads it with 0x82. An ack of 0 on the index
     * step restarts at once without delay. The retry wait is capped at 3000 ms here.
     */
    private boolean bSendReadEepromLoop(int index)
    {
        int delayLoop = 100, retryTimes = 0;
        mbSending = true;
        byte cmd_set_idx = 0x01;
        byte cmd_read_data = (byte)0x82;
        while(mbSending && mbRunning)
        {
            if( mParent.onPlaybackCommand(cmd_set_idx, index, false, true) )
            {
                bWaitLock();
                if(mAckDone == 0)
                {
                    continue;
                }
            }
            if( mParent.onPlaybackCommand(cmd_read_data, 0, false, true) )
            {
                bWaitLock();
                if(mAckDone == 1)
                {
                    return true;
                }
            }
            if(delayLoop > 3000)
                delayLoop = 3000;
            delay_ms(delayLoop);
            delayLoop += 10;
            ShowLog("ReadFW: retry[%d] read eeprom", ++retryTimes);
        }
        // Returns whether the worker is still running when the loop ends; an abort through
        // vReleaseLock(-1, ...) gives false.
        return mbRunning;
    }

    @Override
    public void run()
    {
        boolean bRet = false;
        mbRunning = true;
        // Takes the only permit so that every later bWaitLock waits for vReleaseLock.
        bWaitLock();
        int state = CHECK_VERSION;
        while(mbRunning)
        {
            switch (state)
            {
                case CHECK_VERSION:
                {
                    if(bCheckFirmwareVersion())
                    {
                        // After an ack of 1, mResult holds the value that vReleaseLock delivered
                        // with it.
                        mFwVersion = mResult;
                        ShowLog( "Current firmware verson: 0x%x", mFwVersion);
                        state = CHECK_BT_VERSION;
                        break;
                    }
                    state = FINISH_ERR;
                }
                break;
                case CHECK_BT_VERSION:
                {
                    bRet = bSendReadEepromLoop(3068);
                    if(bRet)
                    {
                        mBtFwVersion = mResult;
                        ShowLog("Current BT firmware verson: 0x%x", mBtFwVersion);
                        state = FINISH_DONE;
                    }
                    else
                    {
                        state = FINISH_ERR;
                    }
                }
                break;
                case FINISH_ERR:
                    ShowLog( "read failed, re-doing again");
                    // IDLE_STATE has no case of its own, so both finish states fall into default
                    // next and stop the loop.
                    state = IDLE_STATE;
                    break;
                case FINISH_DONE:
                    ShowLog( "read ok, do the finishing job");
                    bRet = true;
                    state = IDLE_STATE;
                    break;
                default:
                        mbRunning = false;
                    break;
            }
        }
        // bRet is true only when reached through FINISH_DONE.
        mParent.vReadFWWorkerStopped(bRet, mFwVersion, mBtFwVersion);
        // Gives back the permit so the semaphore is free after the worker ends.
        mLock.release();
        ShowLog( "ReadfW worker stops");
    }
}

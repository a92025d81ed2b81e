/*
 * Runs a firmware download to the device on its own thread, driven by a state machine in run().
 * The constructor picks the image resource and packet tag for the chosen section. run() loads the
 * image, computes its word checksum, then steps through device control, erase, size, checksum,
 * packet-by-packet transfer and checksum readback, and ends with a reboot or a restore of the
 * controls. Each request goes through a retrying loop that hands it to the parent service and,
 * except for the reboot commands, then blocks on a one-permit semaphore until vReleaseLock
 * supplies the acknowledgement and result. Progress and the final status are reported back to the
 * parent.
 */
package com.jalvara.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import android.content.pm.ApplicationInfo;

public class DevFirmwareUpdateWorker extends Thread
{
	/**
	 * Section codes given to the constructor; erase and checksum query send them as the command
	 * value, with the two recover codes mapped back to BT_CODE and BT_DATA.
	 */
	protected final static byte CODE = 0;
	protected final static byte ROM  = 1;
	protected final static byte DATA = 2;
	protected final static byte BT_CODE = 3;
	protected final static byte BT_DATA = 4;
	protected final static byte BT_CODE_RECOVER = 5;
	protected final static byte BT_DATA_RECOVER = 6;
	
	protected final static int  BTFW_VER   = 0x00010006; 	// 1.0.6
	protected final static int  APPFW_VER  = 0x00000308;

	/**
	 * Per-section tags handed to onPlaybackDfuPacket with every image packet, chosen in the
	 * constructor.
	 */
	private static final byte IE_CODE_DFU 		= 6;
	private static final byte IE_ROM_DFU 		= 9;
	private static final byte IE_DATA_DFU 		= 8;
	private static final byte IE_BT_CODE_DFU    = 10;
	private static final byte IE_BT_DATA_DFU 	= 11;

	private final static String TAG = "DevFirmwareUpdateWorker";

	/**
	 * A single fair permit used as a response handshake: run() takes it at start, so each later
	 * bWaitLock blocks until vReleaseLock gives it back.
	 */
	private final Semaphore				mLock = new Semaphore( 1, true );

	private static final int	    IDLE_STATE = 0;

	/**
	 * States of the run() loop. The transfer path is SET_DEVICE_CONTROL, INVALIDATE_SECTION,
	 * SET_DOWNLOAD_SIZE, SET_DOWNLOAD_CHECKSUM, START_DOWNLOAD, DOWNLOADING and
	 * READ_DOWNLOAD_CHECKSUM, then FINISH_DONE or FINISH_RECOVER and IDLE_STATE; ROM and DATA skip
	 * the size and checksum steps.
	 */
	private final static int	    CHECK_VERSION = 1;
	private final static int	    INVALIDATE_SECTION = 2;
	private final static int	    SET_DEVICE_CONTROL = 3;
	private final static int	    SET_DOWNLOAD_SIZE = 4;
	private final static int	    SET_DOWNLOAD_CHECKSUM = 5;
	private final static int	    START_DOWNLOAD = 16;
	private final static int	    DOWNLOADING = 17;
	private final static int	    READ_DOWNLOAD_CHECKSUM = 32;
	private final static int	    CHECK_BTADDRESS = 112;
	private final static int	    READ_BT_NAP = 113;
	private final static int	    READ_BT_UAP = 114;
	private final static int	    READ_BT_LAP = 115;
	private final static int	    WRITE_BT_NAP = 116;
	private final static int	    WRITE_BT_UAP = 117;
	private final static int	    WRITE_BT_LAP = 118;
	private final static int	    WRITE_BT_ADDRESS = 119;
	final private int    	FINISH_ERR	 = 0x30;
	final private int    	FINISH_DONE	 = 0x40;
	final private int    	FINISH_RECOVER	= 0x50;

	private byte 					mUpdateSection;
	private int 					DEF_PKTSIZE = 32; 	// default is 32 bytes
	private byte					mDfuIE = 0;
	/**
	 * Stays -1 for an unknown section, which makes loadRawResourceData fail so the worker stops
	 * with status 0.
	 */
	private int						mRawDataResource = -1;
	private byte[] 					mImageData = null;
	private HeadsetService  		mParent;

	/**
	 * True when the app is not built debuggable; ShowLog prints nothing in that case.
	 */
	protected boolean ifRelease()
	{
		return 0 == (mParent.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE );
	}

	protected void ShowLog( String fmt, Object... args ) {
		if( ifRelease() )
			return;

        String str = String.format(fmt, args);
        System.out.println( TAG + ": " + str );
	}

	private void ShowToast( String fmt, Object... args) {
	}

	/**
	 * mResult and mAckDone are written by vReleaseLock and read by the send loops right after
	 * bWaitLock returns; an mAckDone of 1 means the request was accepted.
	 */
	private int						mResult = -1;
	private int						mAckDone = -1;
	private int						mPercentage = 0;
	private int						mChecksum = 0;
	/**
	 * A packet index, not a byte offset: packet n covers image bytes n*32 to n*32+31.
	 */
	private int 					mCurPos = 0;
	private int						mUpdateVersion = -1;
	private int						mBTUpdateVersion = -1;

	// two flags to control the worker states
	private volatile boolean		mbRunning 		= false;
	/**
	 * Set by bSendDfuPacket once a packet reaches the end of the image, which moves DOWNLOADING on
	 * to the checksum readback.
	 */
	private volatile boolean		mbEndOfSession	= false; // mark end of session
	/**
	 * Keeps the send loops retrying; cleared by vReleaseLock(-1, ...) or by IDLE_STATE, after
	 * which a loop returns false.
	 */
	private volatile boolean		mbSending		= false;

	DevFirmwareUpdateWorker( HeadsetService parent, byte section )
	{
		mParent = parent;
		mUpdateSection = section;
		mRawDataResource = -1;

		// Recover sections load the same image and tag as their normal BT section; only CODE and
		// BT_CODE set a version to compare against.
		switch( mUpdateSection )
		{
		case CODE:
			mUpdateVersion	= APPFW_VER;
			mRawDataResource = R.raw.aprom_0308;
			mDfuIE = IE_CODE_DFU;
			break;

		case ROM:
			mRawDataResource = R.raw.ldrom;
			mDfuIE = IE_ROM_DFU;
			break;

		case DATA:
			mRawDataResource = R.raw.dataflash_0209;
			mDfuIE   = IE_DATA_DFU;
			break;

		case BT_CODE:
		case BT_CODE_RECOVER:
			mBTUpdateVersion = BTFW_VER;
			mRawDataResource = R.raw.bt_code_106;
			mDfuIE = IE_BT_CODE_DFU;
			break;

		case BT_DATA:
		case BT_DATA_RECOVER:
			mRawDataResource = R.raw.bt_data_106;
			mDfuIE = IE_BT_DATA_DFU;
			break;

		default:
			ShowLog( "Unknown update section[%d], skip DFU", mUpdateSection );
			break;
		}
	}

	@SuppressWarnings("resource")
	private boolean loadRawResourceData()
	{
		InputStream in;

		if( -1 == mRawDataResource )
			return false;

		in = mParent.getApplicationContext().getResources().openRawResource(mRawDataResource);

		if( null == in )
		{
			ShowLog( "DFU: no resource data[%d]", mRawDataResource );
			return false;
		}

		// A 5-byte resource gives a buffer of (5+3)&~3 = 8 bytes, the last three left zero.
		try
		{
			// Rounded up to whole 32-bit words; the padding stays zero, as in the last packet.
			mImageData = new byte[(in.available() + 3) & ~3];

			// An IOException is only logged, so the checksum below still runs over whatever the
			// buffer holds.
			if( -1 == in.read(mImageData) )
				return false;
		}
		catch( IOException e )
		{
			ShowLog( e.getMessage() );
		}
		finally
		{
			try {
				in.close();
			} catch (IOException e) {
				ShowLog( e.getMessage() );
			}
		}

		// The checksum is the wrapping int sum of little-endian 32-bit words; the buffer length is
		// a multiple of 4, so i+3 stays in range. Bytes 01 02 03 04 05 00 00 00 sum to 0x04030201
		// + 0x00000005 = 0x04030206.
		int i=0;
		mChecksum = 0;
		while( i<mImageData.length )
		{
			// Each shifted byte is masked so a negative byte adds no sign bits: byte 0x80 at i+1
			// contributes 0x8000.
			mChecksum += ((mImageData[i]&0xFF)|((mImageData[i+1]<<8)&0xFF00)|((mImageData[i+2]<<16)&0xFF0000)|((mImageData[i+3]<<24)&0xFF000000));
			i+=4;
		}

		return true;
	}

	private void delay_ms( long timeout )
	{
		try {
			sleep( timeout );
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns once vReleaseLock has given the permit back; an interrupt returns false without
	 * holding it.
	 */
	private boolean bWaitLock()
	{
		/* wait for response */
		try
		{
			mLock.acquire();
		}
		catch( InterruptedException e )
		{
			ShowLog("DFU: exception while waiting");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Stores the response for the waiting send loop before releasing the permit. A done value of
	 * -1 also clears mbRunning and mbSending, which ends both the current send loop and run().
	 */
	protected void vReleaseLock( int done, int val )
	{
		mAckDone = done;
		mResult = val;

		if( -1 == mAckDone )
			mbRunning = mbSending = false;

		/* release the lock */
		mLock.release();
	}

	/**
	 * Sends cmd through the parent and, when the send is accepted, waits for the response; it
	 * succeeds only on an ack of 1. Otherwise it sleeps and retries, waiting 100, 110, 120 ms and
	 * so on, capped at 5000 ms, until it succeeds or mbSending is cleared.
	 */
	private boolean bSendCmdLoop( byte cmd, int val, boolean bCheckResp )
	{
		int waiting_time = 100;

		mbSending = true;

		while( mbSending )
		{
			if( mParent.onPlaybackCommand(cmd, val, false, bCheckResp) )
			{
				/* reboot the device */
				if( (byte)0x41 == cmd ||
						(byte)0x45 == cmd )
				{
					delay_ms( 500 );

					/* bInvoked with ack[false] */
					mParent.onPlaybackCommand(cmd, val, false, bCheckResp);

					ShowLog("Device is rebooting ....");
					return true;
				}

				if( bWaitLock() && mAckDone == 1 )
					return true;
			}

			if( waiting_time > 5000 )
				waiting_time = 5000;

			delay_ms( waiting_time );

			waiting_time += 10;
		}

		return false;
	}

	/**
	 * Reads a value in two steps, setting the position with 0x01 and then reading with 0x82; on
	 * success mResult holds the value. The retry delay grows as in bSendCmdLoop but is capped at
	 * 3000 ms.
	 */
	private boolean bSendReadEepromLoop( int pos )
	{
		int waiting_time = 100;
		int dwRetryTimes = 0;

		mbSending = true;

		while( mbSending )
		{
			/* set the position; retry at once if it was not acknowledged */
			if( mParent.onPlaybackCommand((byte)0x01, pos, false, true) )
			{
				bWaitLock();

				if( mAckDone == 0 )
				{
					// An ack of 0 for the position resends it at once, without the delay or a
					// retry count.
					continue;
				}
			}

			if( mParent.onPlaybackCommand((byte)0x82, 0, false, true) )
			{
				bWaitLock();

				if( mAckDone == 1 )
				{
					return true;
				}
			}

			if( waiting_time > 3000 )
				waiting_time = 3000;

			delay_ms( waiting_time );

			waiting_time += 10;

			dwRetryTimes++;

			ShowLog("ReadEEProm: retry[%d] read eeprom", dwRetryTimes );
		}

		return false;
	}

	private boolean bSendPacketLoop( byte[] data, int pos )
	{
		int waiting_time = 100;

		mbSending = true;

		while( mbSending )
		{
			if( mParent.onPlaybackDfuPacket(mDfuIE, pos, data) )
			{
				if( bWaitLock() && mAckDone == 1 )
				{
					return true;
				}
			}

			if( waiting_time > 5000 )
				waiting_time = 5000;

			delay_ms( waiting_time );

			waiting_time += 10;
		}

		return false;
	}

	/**
	 * Packet idx copies 32 bytes from offset idx*32 and zero-fills past the end. With a 72-byte
	 * image, packet 2 covers bytes 64 to 95, bytes 72 to 95 are zero, and pos ends at 96, so the
	 * session is marked ended.
	 */
	private boolean bSendDfuPacket( int idx )
	{
		byte[] data = new byte[DEF_PKTSIZE];
		int    pos = DEF_PKTSIZE * idx;
		int    src = 0;

		for( ; src < data.length; src++, pos++ )
		{
			data[src] = pos < mImageData.length ? mImageData[pos] : 0;
		}

		// check if end of download
		mbEndOfSession = (pos >= mImageData.length);

		// The packet index, not the byte offset, goes to the parent as the position.
		return bSendPacketLoop( data, idx );
	}

	private boolean bCheckBTAddress()
	{
		return bSendCmdLoop( (byte)0x07, 0, true );
	}
	// read the nap
	private boolean bReadBTNAP()
	{
		// READ_BT_NAP
		return bSendCmdLoop( (byte)0x83, 0, true );
	}
	// read the uap
	private boolean bReadBTUAP()
	{
		// READ_BT_UAP
		return bSendCmdLoop( (byte)0x84, 0, true );
	}
	// read the lap
	private boolean bReadBTLAP()
	{
		// READ_BT_LAP
		return bSendCmdLoop( (byte)0x85, 0, true );
	}
	// write the nap, now we only support 0x2017
	private boolean bWriteBTNAP()
	{
		// WRITE_BT_NAP
		return bSendCmdLoop( (byte)0x03, 0x2017, true );
	}
	// write the uap, now we only support 3
	private boolean bWriteBTUAP()
	{
		// WRITE_BT_UAP
		return bSendCmdLoop( (byte)0x04, 0x3, true );
	}
	// now we only support 0x123456
	private boolean bWriteBTLAP()
	{
		// WRITE_BT_LAP
		return bSendCmdLoop( (byte)0x05, 0x123456, true );
	}

	// write Bluetooth Address via EEPROM access
	private boolean bWriteBTLAddress()
	{
		return bSendCmdLoop( (byte)0x06, 0, true);
	}

	// set Bluetooth Address  write position   via EEPROM command
	private boolean bSetBTEEPROMAddress( int pos )
	{
		// wr address
		return bSendCmdLoop( (byte)0x01, pos, true );
	}

	// read Bluetooth Address via EEPROM command
	private boolean bReadBTEEPROM()
	{
		// read data at the current address
		return bSendCmdLoop( (byte)0x82, 0, true );
	}

	private boolean bCheckFirmwareVersion()
	{
		return bSendCmdLoop( (byte)0x80, 0, true );
	}

	private  boolean bSlicControl( boolean enable )
	{
		return bSendCmdLoop( (byte)0x16, enable ? 1 : 0, true );
	}

	/**
	 * A level outside 0..6 is sent as 0, so 7 becomes 0.
	 */
	private boolean bLedControl( int level )
	{
		if (level > 6 || level < 0)
			level = 0;
		return bSendCmdLoop( (byte)0x13, level, true );
	}

	private boolean bSetPacketSize()
	{
		return bSendCmdLoop( (byte)0x0E, DEF_PKTSIZE, true );
	}

	private boolean bQueryChecksum()
	{
		int update = mUpdateSection;

		// Recover sections query the checksum of their base section, so 5 is sent as 3 and 6 as 4.
		if( BT_CODE_RECOVER == mUpdateSection )
			update = BT_CODE;

		if( BT_DATA_RECOVER == mUpdateSection )
			update = BT_DATA;

		return bSendCmdLoop( (byte)0xC0, update, true );
	}

	private boolean bSetChecksum()
	{
		// BT_CODE and its recover section use 0x47, BT_DATA and its recover section 0x49, every
		// other section 0x44.
		byte cmd = BT_CODE == mUpdateSection || BT_CODE_RECOVER == mUpdateSection ? (byte)0x47 : (byte)0x44;

		if( BT_DATA == mUpdateSection || BT_DATA_RECOVER == mUpdateSection )
		{
			cmd = (byte)0x49;
		}

		return bSendCmdLoop( cmd, mChecksum, true );
	}

	private boolean bEraseDFUSection()
	{
		int update = mUpdateSection;

		if( BT_CODE_RECOVER == mUpdateSection )
			update = BT_CODE;

		if( BT_DATA_RECOVER == mUpdateSection )
			update = BT_DATA;

		return bSendCmdLoop( (byte)0x42, update, true );
	}

	private boolean bWriteDFUSizeInDWORD()
	{
		// The byte length is converted to 32-bit words, rounded up: 72 bytes give 18. The image is
		// already padded to whole words, so no word is added for it.
		int wr_cnt = mImageData.length >> 2;

		if( (mImageData.length & 3) != 0 )
			wr_cnt ++;

		ShowLog( "DFU: write count= " + wr_cnt );

		// The same section split as bSetChecksum: 0x46 for BT code, 0x48 for BT data, 0x43
		// otherwise.
		byte cmd = BT_CODE == mUpdateSection || BT_CODE_RECOVER == mUpdateSection ? (byte)0x46 : (byte)0x43;

		if( BT_DATA == mUpdateSection || BT_DATA_RECOVER == mUpdateSection )
		{
			cmd = (byte)0x48;
		}

		return bSendCmdLoop( cmd, wr_cnt, true );
	}

	/* reboot the device */
	private boolean bRebootDevice()
	{
		// As 0x41 this returns after the second send without waiting for a response.
		return bSendCmdLoop( (byte)0x41, mUpdateSection, false );
	}

	/* Bluetooth upgrade command */
	private boolean bUpdateBtDevice( )
	{
		// BT code section is sent as 0, BT data section as 1
		return bSendCmdLoop( (byte)0x45, mUpdateSection - BT_CODE , false );
	}
	private boolean bExitDFUSection()
	{
		boolean bRet = false;

		switch( mUpdateSection )
		{
		case BT_CODE:
		case BT_DATA:
			// result of the BT upgrade command is not checked
			bUpdateBtDevice();
			bRet = true;
			break;

		// CODE reports whether the reboot command was sent; every section not listed counts as
		// done.
		case CODE:
			bRet = bRebootDevice();
			break;

		default:
			bRet = true;
			break;
	}

	return bRet;
	}

	/**
	 * Logs the value and forwards it to the parent.
	 */
	private void updatePercentage( int pc )
	{
		ShowLog( "Update percentage: %d", pc );
		mParent.onFirmwareProgress( pc );
	}

	@Override
	public void run()
	{
		mbRunning 	   = true;

		int packet_count = 0;
		int percentage_count = 0;
		int sent_count = 0;
		int state	   = 0;

		int done_status  = 0;
		mPercentage = 0;

		// block the update process
		bWaitLock();

		// If the image cannot be loaded, the state loop is skipped and done_status stays 0.
		if( loadRawResourceData() )
		{
			// 100 bytes give 100/32 = 3 packets plus 1 for the remainder, so 4; an empty image
			// gives 0. With 250 packets, percentage_count is 250/100 + 1 = 3, so progress rises by
			// one every 3 packets.
			packet_count = mImageData.length >= DEF_PKTSIZE ? mImageData.length/DEF_PKTSIZE : 0;

			if( mImageData.length % DEF_PKTSIZE != 0 )
				packet_count++;

			// number of packets per percent step
			percentage_count = (packet_count / 100 + 1);

			ShowLog( "DFU worker starts[%d]: total bytes = 0x%x, checksum=0x%08x, pc[%d]",
					 mUpdateSection, mImageData.length, mChecksum, percentage_count );

			mPercentage = 1;

			updatePercentage( mPercentage );

			// The loop starts at SET_DEVICE_CONTROL; each case sets the next state, and any failed
			// request goes to FINISH_ERR.
			state = SET_DEVICE_CONTROL;

			while( mbRunning )
			{
				//
				// switch states - waiting for the responsed value
				//
				switch( state )
				{
				case FINISH_DONE:
					ShowLog( "download ok, do the finishing job" );
					if( bExitDFUSection() )
					{
						done_status = 1;
						state = IDLE_STATE;
					}
					else
					{
						ShowLog( "error during exit DFU" );
						state = FINISH_ERR;
					}
					break;

				// Ends the loop via IDLE_STATE and leaves done_status at 0.
				case FINISH_ERR:
					ShowLog( "download failed, re-doing again" );
					state = IDLE_STATE;
					break;

				// Undoes SET_DEVICE_CONTROL by setting the LED level back to 0 and enabling slic
				// again; the sections that are not CODE or BT_CODE end here after a checksum
				// match.
				case FINISH_RECOVER:
					ShowLog( "Restore Led control" );
					if( bLedControl( 0 ) )
					{
						ShowLog( " Turn On Slic" );
						if( bSlicControl( true ) )
						{
							done_status = 1;
							state = IDLE_STATE;
						}
						else
						{
							state = FINISH_ERR;
						}
					}
					else
					{
						state = FINISH_ERR;
					}
					break;

				case CHECK_VERSION:
					// if in kernel update section
					if( mUpdateSection == CODE )
					{
						if( bCheckFirmwareVersion() )
						{
							ShowLog( "Current firmware verson: 0x%x", mResult );
							if( mResult < mUpdateVersion )
							{
								state = SET_DEVICE_CONTROL;
							}
							else
							{
								ShowLog( "DFU[0x%x] worker done: no action[0x%x]", mUpdateVersion, mResult );
								state = IDLE_STATE;
							}
						}
						else
							state = FINISH_ERR;
					}
					else if( mUpdateSection == BT_CODE )
					{
						if( bSendReadEepromLoop( 3068 ) )
						{
							ShowLog( "Current BT firmware verson: 0x%x", mResult );
							if( mResult < mBTUpdateVersion )
							{
								state = SET_DEVICE_CONTROL;
							}
							else
							{
								ShowLog( "DFU[0x%x] worker[BT] done: no action[0x%x]", mBTUpdateVersion, mResult );
								state = IDLE_STATE;
							}
						}
						else
							state = FINISH_ERR;
					}
					else
					{
						if( bQueryChecksum() )
						{
							if( mResult == mChecksum )
							{
								ShowLog( "checksum matched, no need to update" );
								state = IDLE_STATE;
							}
							else
							{
								state = SET_DEVICE_CONTROL;
							}
						}
						else
							state = FINISH_ERR;
					}
					break;

				// Clearing both flags ends this loop and any send loop.
				case IDLE_STATE:
					mbRunning = false;
					mbSending = false;
					break;

				case START_DOWNLOAD:
					ShowLog( "initialize download" );
					// is-it successfully set the packet size?
					if( bSetPacketSize() )
					{
						state   = DOWNLOADING;
						// The packet index starts at 0 for each download.
						mCurPos = 0;
						mbEndOfSession = false; // clear the download controller
					}
					else
						state = FINISH_ERR;
					break;

				case DOWNLOADING: // transfer firmware data to the target device
					ShowLog( "downloading[0x%04x]", mCurPos );
					if( bSendDfuPacket( mCurPos ) )
					{
						mCurPos++; // sending the DFU packet(32-byte).
						sent_count++;
						// Raises progress by one after every percentage_count accepted packets.
						if( sent_count >= percentage_count )
						{
							mPercentage++;
							updatePercentage( mPercentage );
							sent_count = 0; // reset the sent packet count
						}

						// change state to read checksum if downloaded successfully
						if( mbEndOfSession )
						{
							// The last packet was sent successfully; a failed packet goes to
							// FINISH_ERR instead.
							state = READ_DOWNLOAD_CHECKSUM;
						}
					}
					else
						state = FINISH_ERR;
					break;

				case READ_DOWNLOAD_CHECKSUM:// reading checksum and go
					ShowLog( "reading checksum ..." );
					if( bQueryChecksum() )
					{
						// Compares the checksum reported by the device with the one computed while
						// loading the image.
						if( mResult == mChecksum )
						{
							// let the worker bypass the FINISH_RECOVER
							if( CODE == mUpdateSection || BT_CODE == mUpdateSection )
								state = FINISH_DONE;
							else
								state = FINISH_RECOVER;
						}
						else
						{
							ShowLog( "checksum mismatched: read[0x%08x], expected[0x%08x]", mResult, mChecksum );
							state = FINISH_ERR;
						}
					}
					else
						state = FINISH_ERR;
					break;

				case SET_DEVICE_CONTROL:
					ShowLog( "Slic control" );
					if( bSlicControl( false ) )
					{
						ShowLog( "Led control" );
						if( bLedControl( 1 ) )
						{
							state = INVALIDATE_SECTION;
						}
						else
							state = FINISH_ERR;
					}
					else
						state = FINISH_ERR;
					break;

				case INVALIDATE_SECTION:
					ShowLog( "erasing flash section[%d]", mUpdateSection );
					if( bEraseDFUSection() )
					{
						state = SET_DOWNLOAD_SIZE;
						// ROM and DATA skip the size and checksum commands and go straight to the
						// packet-size step.
						if( mUpdateSection == ROM || mUpdateSection == DATA )
							state = START_DOWNLOAD;
					}
					else
						state = FINISH_ERR;
					break;

				case SET_DOWNLOAD_CHECKSUM:
					ShowLog( "set checksum[ 0x%08x]", mChecksum );
					if( bSetChecksum() )
						state = START_DOWNLOAD;
					else
						state = FINISH_ERR;
					break;

				case SET_DOWNLOAD_SIZE:
					// write the image size
					ShowLog( "set written size[%d]", DEF_PKTSIZE );
					if( bWriteDFUSizeInDWORD() )
						state = SET_DOWNLOAD_CHECKSUM;
					else
						state = FINISH_ERR;
					break;
				}
			}
		}
		else
		{
			ShowLog( "Failed to load DFU file" );
			done_status = 0;
		}

		// 101 is reported after the loop on success and failure alike; the status then goes to the
		// parent, and the permit is released.
		updatePercentage( 101 );

		// return the result
		mParent.vDFUWorkerStopped( done_status );

		// return the lock
		mLock.release();

		ShowLog("DFU worker stops");
	}


}

/*
 * Provides a settings screen that reads device parameters through the parent activity's
 * sppGetParameter, shows them as check boxes and spinners, and writes back only the values the
 * user changed. onCreate reads each parameter by its numeric id through getParameter and turns the
 * raw values into control states. Ids 13–16 are read only when the parent's gCurFirmwareVersion
 * reaches 518, 768 or 769. The i* fields hold the values read at start, and okClickFunction
 * compares the controls against them, so each write goes through setParam only for a changed
 * value. Cancel closes without writing, Default resets only the controls, and the A2DP change is
 * written from a confirmation dialog callback.
 */
package com.jalvara.bluetooth;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class SetParameter extends AppCompatActivity {

    private static final String TAG = "SetParameter";
    /**
     * Formats with String.format and prints to standard output with the TAG prefix, so a bad
     * format string or a mismatched argument throws here.
     */
    protected void ShowLog(String format, Object... args)
    {
        String s = String.format(format, args);
        System.out.println( TAG + ": " + s );
    }

    /**
     * Sleeps the calling thread; an interrupt is printed and swallowed, so the wait can end early
     * without the caller knowing.
     */
    private void delay_ms( long ms )
    {
        try { Thread.sleep( ms); } catch(InterruptedException e){e.printStackTrace();}
    }

    // Get Parameter; -1 or the 0x58535853 marker mean the read failed
    private int getParameter( byte parameter, int default_value )
    {
        // The read is retried once after a 50 ms pause. For example, a first result of 0xFFFFFFFF
        // (-1 as an int) triggers the retry, and if the retry also fails, default_value is
        // returned. The caller therefore gets a default rather than a failure code.
        int res = m_parent.sppGetParameter(parameter);
        if ( ((0xFFFFFFFF == res) ||( 0x58535853 == res )) )
        {
            // Retry again
            ShowLog( " retry get param %d", parameter );
            delay_ms( 50);
            res = m_parent.sppGetParameter(parameter);
        }
        // This re-check also covers a first read that succeeded, in which case res is returned
        // unchanged.
        if ( (0xFFFFFFFF == res) || (0x58535853 == res) )
        {
            ShowLog( " fail to get param %d, use default", parameter );
            res = default_value;
        }
        return res;
    }

    /**
     * Each write is followed by a 50 ms pause, so a call that writes several values waits 50 ms
     * per changed value.
     */
    private boolean setParam( byte parameter, int val )
    {
        boolean res = m_parent.sppSetParameter(parameter,val);
        delay_ms(50);
        return res;
    }

    /**
     * Holds the pending A2DP value for the dialog callback, which reads it only when the callback
     * runs.
     */
    private int setA2DP;
    private MainActivity m_parent;
    private Spinner spin_DialPlan, spin_OffHookPwr, spin_HookSpeed, spin_MicVolume, spin_SpkVolume;
    private TextView txt_MicVolume, txt_SpkVolume;
    private CheckBox btn_CID, btn_AEC, btn_DialtoneDis, btn_ReverseAfter, btn_StrongRing, btn_A2DP, btn_LEDMode, btn_RoboCall, btn_DTMFCmd;
    /**
     * These are the values read in onCreate. They are never updated after a write, so they always
     * mean the state when the screen opened.
     */
    private int iCID, iRingStrength, iAEC, iHookSpeed, iOffHookPwr, iDialtoneAfter, iReverseAfter, iDialPlan, iHangOut;
    private int iA2DP, iLEDMode, iMicVolume, iSpkVolume, iRoboCall, iDTMFCmd;
    /**
     * These fallbacks are used when a read fails twice. defaultClickFunction sets the controls to
     * the same values, after mapping 190 to spinner index 1 and 7 to index 2.
     */
    private int defaultCID = 1, defaultRingStrength = 0, defaultAEC = 1, defaultHookSpeed = 7, defaultOffHookPwr = 190;
    private int defaultDialtoneAfter = 0, defaultReverseAfter=1, defaultDialPlan = 0, defaultLEDMode = 0, defaultA2DP = 0, defaultHangout = 0;
    private int defaultMicVolume = 2, defaultSpkVolume = 2, defaultRoboCall = 0, defaultDTMFCmd = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int h = metrics.heightPixels;
        int w = metrics.widthPixels;
        ShowLog( " ===> Windows = %d x %d", w, h );

        setContentView(R.layout.activity_set_parameter);
        // m_parent must be set before any getParameter call below, since every read goes through
        // it.
        m_parent = MainActivity.getInstance();
        iCID = getParameter((byte)1,defaultCID);
        iRingStrength = getParameter((byte)2,defaultRingStrength);
        iAEC = getParameter((byte)3,defaultAEC);
        iHookSpeed = getParameter((byte)4,defaultHookSpeed);
        iOffHookPwr = getParameter((byte)5,defaultOffHookPwr);
        iDialtoneAfter = getParameter((byte)6,defaultDialtoneAfter);
        iReverseAfter = getParameter((byte)7,defaultReverseAfter);
        iDialPlan = getParameter((byte)8,defaultDialPlan);
        iLEDMode = getParameter((byte)9,defaultLEDMode);
        iA2DP = getParameter((byte)10,defaultA2DP);
        iHangOut = getParameter((byte)11,defaultHangout);

        // On older firmware these values are forced to 0 and never read, so no request is sent for
        // ids 13–16 that the device would not answer.
        if ( m_parent.gCurFirmwareVersion < 518 ) {
            iMicVolume = iSpkVolume = 0;
        }
        else {
            iMicVolume = getParameter((byte) 13, defaultMicVolume);
            iSpkVolume = getParameter((byte) 14, defaultSpkVolume);
        }

        if ( m_parent.gCurFirmwareVersion < 768 )
            iRoboCall = 0;
        else
            iRoboCall = getParameter( (byte)15, defaultRoboCall );

        if ( m_parent.gCurFirmwareVersion < 769 )
            iDTMFCmd = 0;
        else
            iDTMFCmd = getParameter( (byte)16, defaultDTMFCmd );

        ShowLog(" CID = %d", iCID);
        ShowLog(" Ring Strength = %d", iRingStrength);
        ShowLog(" AEC = %d", iAEC);
        ShowLog(" HOOK Speed = %d", iHookSpeed);
        ShowLog(" Off Hook Power = %d", iOffHookPwr);
        ShowLog(" Dialtone after disconnect = %d", iDialtoneAfter);
        ShowLog(" Reverser TIP/Ring after disconnect = %d", iReverseAfter);
        ShowLog(" Dialing Plan = %d", iDialPlan);
        ShowLog(" LED Mode = %d", iLEDMode);
        ShowLog(" A2DP = %d", iA2DP);
        ShowLog(" Hangout Only = %d", iHangOut);
        ShowLog(" MIC Volume = %d", iMicVolume );
        ShowLog(" SPK volume = %d", iSpkVolume);
        ShowLog(" RoboCall Block = %d", iRoboCall);
        ShowLog(" DTMF Command = %d", iDTMFCmd);

        Button btn_ok = findViewById(R.id.buttonOK);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okClickFunction();
            }
        });

        Button btn_cancel = findViewById(R.id.buttonCancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClickFunction();
            }
        });

        Button btn_default = findViewById(R.id.buttonDefault);
        btn_default.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultClickFunction();
            }
        });

        btn_CID = findViewById(R.id.cellerID);
        btn_AEC = findViewById(R.id.echoCancel);
        btn_A2DP = findViewById(R.id.A2DP);
        btn_DialtoneDis = findViewById(R.id.DialToneDis);
        btn_ReverseAfter = findViewById(R.id.ReverseAfter);
        btn_StrongRing = findViewById(R.id.StrongRing);
        btn_LEDMode = findViewById(R.id.LEDMode);
        btn_RoboCall = findViewById(R.id.RoboCall);
        btn_DTMFCmd = findViewById(R.id.DTMFCmd);
        
        spin_DialPlan = findViewById(R.id.DialPlan);
        spin_OffHookPwr = findViewById(R.id.offHookPower);
        spin_HookSpeed = findViewById(R.id.HookSpeed);
        spin_MicVolume = findViewById(R.id.MICVolume);
        spin_SpkVolume = findViewById(R.id.SpeakerVolume);

        // Only an exact 1 checks a box; any other value read from the device, including a default,
        // leaves it unchecked.
        btn_CID.setChecked( 1 == iCID );
        btn_AEC.setChecked( 1 == iAEC );
        btn_A2DP.setChecked( 1 == iA2DP );
        btn_DialtoneDis.setChecked( 1 == iDialtoneAfter );
        btn_ReverseAfter.setChecked( 1 == iReverseAfter );
        btn_StrongRing.setChecked( 1 == iRingStrength );
        btn_LEDMode.setChecked( 1 == iLEDMode );
        btn_RoboCall.setChecked( 1 == iRoboCall );
        btn_DTMFCmd.setChecked( 1 == iDTMFCmd );

        // Raw values become spinner positions. For example, an off-hook power of 190 selects
        // position 1 and a hook speed of 7 selects position 2.
        spin_DialPlan.setSelection( mapDialPlan(iDialPlan) );
        spin_OffHookPwr.setSelection( mapOffpwr(iOffHookPwr) );
        spin_HookSpeed.setSelection( mapHookSpeed(iHookSpeed) );
        // Volumes are used directly as positions, so a value of 0 forced by old firmware selects
        // the first entry.
        spin_MicVolume.setSelection( iMicVolume );
        spin_SpkVolume.setSelection( iSpkVolume );
        txt_MicVolume = findViewById( R.id.micVolume );
        txt_SpkVolume = findViewById( R.id.speakerVolume );

        // Hide the controls the current firmware does not support
        if ( m_parent.gCurFirmwareVersion < 769 )
        {
            // Because the checks are nested, firmware below 768 hides both the RoboCall and DTMF
            // boxes, and below 518 it also hides the volume spinners and their labels.
            btn_DTMFCmd.setVisibility(View.INVISIBLE);
            if ( m_parent.gCurFirmwareVersion < 768 )
            {
                btn_RoboCall.setVisibility(View.INVISIBLE);
                btn_DTMFCmd.setVisibility(View.INVISIBLE);
                if ( m_parent.gCurFirmwareVersion < 518 ) {
                    spin_MicVolume.setVisibility(View.INVISIBLE);
                    spin_SpkVolume.setVisibility(View.INVISIBLE);
                    txt_SpkVolume.setVisibility(View.INVISIBLE);
                    txt_MicVolume.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Maps a raw power value to a spinner position: 225→0, 190→1, 150→2, 95→3, 80→4. Any other
     * value is logged and shown as position 1.
     */
    private int mapOffpwr(int iOffHookPwr)
    {
        if ( iOffHookPwr == 150 )
            return 2;
        else if ( iOffHookPwr == 190 )
            return 1;
        else if ( iOffHookPwr == 95 )
            return 3;
        else if ( iOffHookPwr == 80 )
            return 4;
        else if ( iOffHookPwr == 225 )
            return 0;
        else {
            ShowLog( " Unknown value for offhook pwr %d", iOffHookPwr );
            return 1;
        }
    }

    /**
     * The dial plan value is the spinner position itself, with no translation.
     */
    private int mapDialPlan( int iDialPlan )
    {
        return iDialPlan;
    }

    /**
     * Maps 3→0, 5→1 and 7→2. Every other value falls into position 3, so an unexpected reading
     * still selects the last entry.
     */
    private int mapHookSpeed( int iHookSpeed )
    {
        if ( iHookSpeed == 3 )
            return 0;
        else if ( iHookSpeed == 5 )
            return 1;
        else if ( iHookSpeed == 7 )
            return 2;
        else
            return 3;
    }

    /**
     * Closes without sending anything, so all changes made on screen are dropped.
     */
    private void cancelClickFunction() {
        ShowLog( " Cancel clicked" );
        finish();
    }

    /**
     * Changes only the controls. Nothing reaches the device unless OK is pressed afterward, when
     * the usual change checks apply.
     */
    private void defaultClickFunction() {
        ShowLog( " set default clicked" );
        btn_CID.setChecked(true);
        btn_AEC.setChecked( true );
        btn_A2DP.setChecked(false);
        btn_DialtoneDis.setChecked(false);
        btn_ReverseAfter.setChecked( true );
        btn_StrongRing.setChecked( false );
        btn_LEDMode.setChecked( false );
        btn_RoboCall.setChecked( false );
        btn_DTMFCmd.setChecked( false );
        spin_DialPlan.setSelection( 0 );
        spin_OffHookPwr.setSelection( 1 );
        spin_HookSpeed.setSelection( 2 );
        spin_MicVolume.setSelection( 2 );
        spin_SpkVolume.setSelection( 2 );
    }

    /**
     * Each control is compared with its value from onCreate, and setParam runs only on a
     * difference, so unchanged settings send no traffic.
     */
    private void okClickFunction() {
        ShowLog( " OK clicked" );

        int val = btn_CID.isChecked() ? 1 : 0;
        if ( val != iCID )
        {
            ShowLog( " change CID %d %d", val, iCID);
            setParam((byte)1,val);
        }
        val = btn_AEC.isChecked() ? 1 : 0;
        if ( val != iAEC )
        {
            ShowLog( " change AEC %d %d", val, iAEC);
            setParam((byte)3,val);
        }
        val = btn_DialtoneDis.isChecked() ? 1 : 0;
        if ( val != iDialtoneAfter )
        {
            ShowLog( " change DialDis %d %d", val, iDialtoneAfter);
            setParam((byte)6,val);
        }
        val = btn_ReverseAfter.isChecked() ? 1 : 0;
        if ( val != iReverseAfter )
        {
            ShowLog( " change ReverAfter %d %d", val, iReverseAfter);
            setParam((byte)7,val);
        }
        val = btn_StrongRing.isChecked() ? 1 : 0;
        if ( val != iRingStrength )
        {
            ShowLog( " change RingStrength %d %d", val, iRingStrength);
            setParam((byte)2,val);
        }
        val = btn_LEDMode.isChecked() ? 1 : 0;
        if ( val != iLEDMode )
        {
            ShowLog( " change LEDMode %d %d", val, iLEDMode);
            setParam((byte)9,val);
        }
        // These writes are sent only when the firmware supports the id. The same thresholds gate
        // the reads in onCreate.
        if ( m_parent.gCurFirmwareVersion >= 768 )
        {
            val = btn_RoboCall.isChecked() ? 1 : 0;
            if ( val != iRoboCall )
            {
                ShowLog( " change RoboCall %d %d", val, iRoboCall);
                setParam((byte)15,val);
            }
        }
        if ( m_parent.gCurFirmwareVersion >= 769 )
        {
            val = btn_DTMFCmd.isChecked() ? 1 : 0;
            if ( val != iDTMFCmd )
            {
                ShowLog( " change DTMFCmd %d %d", val, iDTMFCmd);
                setParam((byte)16,val);
            }
        }
        // The dial plan is compared directly, because mapDialPlan is an identity mapping.
        int sel_val;
        sel_val = spin_DialPlan.getSelectedItemPosition();
        if ( sel_val != iDialPlan )
        {
            ShowLog( " change DialPlan %d %d", sel_val, iDialPlan);
            setParam((byte)8,sel_val);
        }
        // The position is compared with the mapped starting value rather than the raw one. For
        // example, a starting value of 190 maps to 1, so leaving the spinner at 1 sends nothing.
        sel_val = spin_OffHookPwr.getSelectedItemPosition();
        if ( sel_val != mapOffpwr(iOffHookPwr)) {
            ShowLog(" change OffHookPwr %d %d", sel_val, iOffHookPwr);
            // The position is passed through remapOffHookPwr, and that result is what gets
            // written.
            int off_pwr = remapOffHookPwr(sel_val);
            setParam((byte) 5, off_pwr);
        }
        // Compared through mapHookSpeed; the position itself is the value written.
        sel_val = spin_HookSpeed.getSelectedItemPosition();
        if ( sel_val != mapHookSpeed(iHookSpeed) ) {
            ShowLog(" change HookSpeed %d %d", sel_val, iHookSpeed);
            setParam((byte) 4, sel_val);
        }
        // Volume positions are written as values, but only on firmware 518 or newer, where they
        // were read.
        if ( m_parent.gCurFirmwareVersion >= 518 ) {
            sel_val = spin_MicVolume.getSelectedItemPosition();
            if (sel_val != iMicVolume) {
                ShowLog(" change MicVolume %d %d", sel_val, iMicVolume);
                setParam((byte) 13, sel_val);
            }
            sel_val = spin_SpkVolume.getSelectedItemPosition();
            if (sel_val != iSpkVolume) {
                ShowLog(" change SpkVolume %d %d", sel_val, iSpkVolume);
                setParam((byte) 14, sel_val);
            }
        }
        // A2DP is handled last and is not written here. The dialog's callback performs the write,
        // and setA2DP is assigned so the callback can read it.
        val = btn_A2DP.isChecked() ? 1 : 0;
        if ( val != iA2DP )
        {
            ShowLog( " change A2DP %d %d", val, iA2DP);
            show_change_a2dp_dlg();
            setA2DP = val;
        }
        finish();
    }

    /**
     * Shows a non-cancelable alert, given false as the last argument, whose text warns of a device
     * reboot. The callback writes id 10 with setA2DP as it stands when the callback runs.
     */
    private void show_change_a2dp_dlg()
    {
        class myCallback implements ICallback {
            @Override
            public void callback() {
                ShowLog( " Change A2DP = %d", setA2DP );
                setParam((byte)10, setA2DP);
            }
        }
        myCallback cb = new myCallback();
        m_parent.show_alert_dlg("Change Media Audio Setting", "JalvaRa will reboot after changing the \"Media Audio\" paramter.", cb, false );
    }


    /**
     * Swaps positions 0 and 2, returns 1, 3 and 4 unchanged, and logs any other position,
     * returning 1.
     */
    private int remapOffHookPwr(int offHookIdx) {
        if ( offHookIdx == 0 )
            return 2;
        else if ( offHookIdx == 2 )
            return 0;
        else if ( offHookIdx == 1 )
            return 1;
        else if ( offHookIdx == 3 )
            return 3;
        else if ( offHookIdx == 4 )
            return 4;
        else {
            ShowLog( " Unknown off-hook selection %d", offHookIdx );
            return 1;
        }
    }

}

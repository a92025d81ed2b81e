package com.jalvara.bluetooth;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTest {

    @Test(timeout = 30000)
    public void launcherStartShowsOfflineWithoutDevice() throws Exception {
        MainActivity main = host.launch();
        host.waitUntil(() -> true, 100);
        TextView status = main.findViewById(R.id.line_status);
        System.out.println("TIME " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis());
        assertEquals(main.getString(R.string.device_offline), status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
    }
}

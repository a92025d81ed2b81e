package com.jalvara.bluetooth;

import com.jalvara.bluetooth.stubs.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts the app on a new stand-in phone, and turns its device off at the end. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AndroidHost host;

    @Before
    public void startPhone() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void stopPhone() throws Exception {
        host.close();
    }
}

/*
 * The start command's stand-in phone: launches the app under Robolectric as the launcher does,
 * connects a stand-in SPP JalvaRa device, prints what the main screen shows and saves a picture
 * of it as target/main-screen.png.
 */
package com.jalvara.bluetooth.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.jalvara.bluetooth.MainActivity;
import com.jalvara.bluetooth.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        MainActivity main = host.launch();
        new JalvaRaDevice(host, true).connect();
        TextView status = main.findViewById(R.id.line_status);
        host.waitUntil(() -> status.getText().toString().equals(main.getString(R.string.app_ready)), 10000);

        System.out.println("Status:   " + status.getText());
        System.out.println("Button:   " + ((TextView) main.findViewById(R.id.firmware_helper)).getText());
        System.out.println("Firmware: " + ((TextView) main.findViewById(R.id.deviceFirmware)).getText());
        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream png = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen:   target/main-screen.png");
        host.close();
    }
}

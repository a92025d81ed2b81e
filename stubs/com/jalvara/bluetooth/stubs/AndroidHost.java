/*
 * Stand-in for what Android does around the app and Robolectric does not: a phone with Bluetooth
 * on, a headset profile and off-call SCO, the Bluetooth permissions granted, the app's own
 * services created and bound when the app binds them, the services and activities that the app
 * starts started, and activity results handed back. A new host starts the app as a new process
 * does, with its static fields as first loaded.
 */
package com.jalvara.bluetooth.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import com.jalvara.bluetooth.BootupReceiver;
import com.jalvara.bluetooth.HeadsetService;
import com.jalvara.bluetooth.MainActivity;
import com.jalvara.bluetooth.MediaButtonService;
import com.jalvara.bluetooth.MyCallHelper;
import com.jalvara.bluetooth.NotificationListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class AndroidHost {
    private static final Class<?>[] APP_CLASSES = {
        MainActivity.class, MyCallHelper.class, NotificationListener.class, BootupReceiver.class};
    private static Map<Field, Object> firstStatics;

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AndroidHost() throws ReflectiveOperationException {
        restoreStatics();
        JalvaRaDevice.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        ShadowAudioRecord.setSourceProvider(record -> JalvaRaDevice.MICROPHONE);
        bindable(new Intent(app, HeadsetService.class));
        bindable(new Intent(MediaBrowserService.SERVICE_INTERFACE).setClass(app, MediaButtonService.class));
    }

    private static void restoreStatics() throws IllegalAccessException {
        if (firstStatics == null) {
            firstStatics = new HashMap<>();
            for (Class<?> c : APP_CLASSES) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        firstStatics.put(f, f.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : firstStatics.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
    }

    private void bindable(Intent intent) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, intent.getComponent(), service(intent).get().onBind(intent));
    }

    private ServiceController<? extends Service> service(Intent intent) {
        return services.computeIfAbsent(intent.getComponent().getClassName(),
            name -> Robolectric.buildService(classFor(name, Service.class), intent).create());
    }

    private static <T> Class<? extends T> classFor(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The app's service of that class, once created. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(services.get(type.getName()).get());
    }

    /** Starts the app as the launcher does. */
    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class));
    }

    public <T extends Activity> T launch(Intent intent) {
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(classFor(intent.getComponent().getClassName(), Activity.class), intent)
            .setup().get();
        startServices();
        return activity;
    }

    /** Starts the activity that the app asked for last. */
    public <T extends Activity> T startNextActivity() {
        return launch(shadowOf(app).getNextStartedActivity());
    }

    /** Creates and starts the services that the app asked to start. */
    public void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent).startCommand(0, 1);
        }
    }

    /** Hands a finished activity's result back to the activity that started it. */
    public void deliverResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Lets the main thread run, in step with real time, until the condition holds. */
    public void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1000000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Turns the connected devices off, as a user would at the end, and lets the app settle. */
    public void close() throws InterruptedException {
        for (JalvaRaDevice device : JalvaRaDevice.bondedDevices()) {
            if (device.isConnected()) {
                device.disconnect();
            }
        }
        runFor(600);
    }

    /** Lets the main thread run, in step with real time, for that long. */
    public void runFor(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1000000;
        waitUntil(() -> System.nanoTime() > end, ms + 1000);
    }
}

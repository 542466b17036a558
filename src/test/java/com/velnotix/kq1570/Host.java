/*
 * Drives the code under test as Android would: one created instance per service class receives
 * started intents, and run() advances worker loopers, the AsyncTask serial queue and the main
 * looper until the app goes quiet. Build it before the code under test, since its constructor
 * clears the local broadcast singleton and registers the cache binder.
 */
package com.velnotix.kq1570;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part under Robolectric, which neither runs a started service nor answers a bind by
 * itself. Each started service is created once and handed its intents; a bind of
 * AudioCacheService gets that service's own binder; run() waits for the IntentService workers and
 * the AsyncTasks and idles the main looper until nothing more is started. MediaPlayer plays any
 * file for one second.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by service() and run(): run() idles the looper of every IntentService stored here.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Counts every intent handed on, so the first gets start id 1 and no two share one.
     */
    private int startId;

    Host() {
        // As in a new process: no receiver of an earlier test's services hears this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created here so that the binder a bind receives belongs to the same instance that later
        // start() calls reach.
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /**
     * Hands the intent to its service, without waiting for the service's worker. Robolectric also
     * lists a bind among the started services: the app binds AudioCacheService with no action.
     */
    void start(Intent intent) throws ClassNotFoundException {
        if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
            return;
        }
        service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                .onStartCommand(intent, 0, ++startId);
    }

    void run() throws Exception {
        boolean started = true;
        // Starts true to force one pass. The loop ends only after a pass that handed on nothing
        // and left nothing queued, so work begun by a finished task gets its own pass.
        while (started || shadowOf(app).peekNextStartedService() != null) {
            started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                start(intent);
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            // A marker queued on the serial executor runs only after every AsyncTask queued before
            // it, so awaiting it waits out their background work.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            done.await();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

/*
 * Stands in for Android's service handling in Robolectric tests. install() stores a static host
 * that HostContextShadow looks up on every bindService and unbindService call. Started intents are
 * drained from the application's shadow and handed to ServiceControllers, which the services map
 * keeps one per class. pump() repeats a cycle until three rounds in a row find no work: idle the
 * main looper, deliver started services, idle each live IntentService worker. install() must run
 * before the activity is built, so that its binds reach this host and MediaPlayer and storage are
 * already set up.
 */
package com.ixtelix.khadiii.androapp2020.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the system's part that Robolectric leaves out: creates each app service once, hands it
 * every started intent, answers bindService with the service's own onBind binder (through
 * {@link HostContextShadow}), gives every MediaPlayer data source a duration and mounts external
 * storage. Use: {@code AppHost host = AppHost.install();} before building the activity, then
 * {@code host.pump()} after each step.
 */
public class AppHost {
    /** The duration every MediaPlayer data source reports. */
    public static final int DURATION_MS = 30000;

    /**
     * The host last installed. current() ignores it once the running test has a different
     * application.
     */
    private static AppHost current;

    public final Application app;
    /**
     * One controller per service class, in creation order. pump() walks these to reach the
     * IntentService worker loopers.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Connections still bound. A bind that is posted but unbound before it runs is skipped.
     */
    private final Set<ServiceConnection> connections = new HashSet<>();
    /**
     * Shared by all deliveries, so each startCommand gets the next id: 1, 2, 3, and so on.
     */
    private int startId;

    private AppHost(Application app) {
        this.app = app;
    }

    public static AppHost install() {
        current = new AppHost(RuntimeEnvironment.getApplication());
        // Every data source, whatever its path, reports DURATION_MS as its duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Done on every install, so each test starts with no receivers left from an earlier one.
        resetLocalBroadcasts();
        return current;
    }

    /**
     * A fresh process has no LocalBroadcastManager: drop the one a previous test made (it keeps
     * that test's application and the receivers of its screens, which would answer this test's
     * broadcasts).
     */
    private static void resetLocalBroadcasts() {
        try {
            // The field is read by reflection. If it is missing, install fails with
            // IllegalStateException instead of keeping the old manager.
            Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host of the running test's application, or null. */
    static AppHost current() {
        AppHost host = current;
        // Checking the application keeps a host from an earlier test out of this test's binds. A
        // null result makes the shadow fall back to default binding.
        return host != null && host.app == RuntimeEnvironment.getApplication() ? host : null;
    }

    /** The app's service, created (once) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        // create() runs once per class, so the service's onCreate comes on the first start or bind
        // only.
        if (controller == null) {
            controller = Robolectric.buildService(cls);
            services.put(cls, controller);
            controller.create();
        }
        return (T) controller.get();
    }

    /** The created service of this class, or null when nothing started or bound it yet. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T serviceIfCreated(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        return controller == null ? null : (T) controller.get();
    }

    boolean isAppService(Intent intent) {
        ComponentName name = intent.getComponent();
        // Only explicit intents that name a Service subclass in the app's package qualify.
        // Implicit intents have no component and return false.
        return name != null && name.getPackageName().equals(app.getPackageName()) && serviceClass(name) != null;
    }

    /** Binds as the system would: later, on the main thread, with the service's onBind binder. */
    void bind(final Intent intent, final ServiceConnection connection) {
        connections.add(connection);
        // Posting to the main looper defers onServiceConnected until the looper runs, for example
        // in pump(). bindService therefore returns before the connection is made, as it does on a
        // device.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // The connection was unbound between the post and this run, so it gets no
                // callback.
                if (!connections.contains(connection)) return;
                IBinder binder = service(serviceClass(intent.getComponent())).onBind(intent);
                // A service whose onBind returns null never calls the connection.
                if (binder != null) connection.onServiceConnected(intent.getComponent(), binder);
            }
        });
    }

    void unbind(ServiceConnection connection) {
        connections.remove(connection);
    }

    /** Delivers every started intent to its service; returns how many. */
    public int deliverStartedServices() {
        int count = 0;
        Intent intent;
        // Drains the whole queue. Intents that are not for app services are removed from it and
        // not counted.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!isAppService(intent)) continue;
            // Makes sure the service is created before its startCommand.
            service(serviceClass(intent.getComponent()));
            services.get(serviceClass(intent.getComponent())).withIntent(intent).startCommand(0, ++startId);
            count++;
        }
        return count;
    }

    /** Runs the main looper, started services and IntentService workers until all are quiet. */
    public void pump() {
        // The default timeout is 10 seconds.
        pump(10000);
    }

    public void pump(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        // Stops after three quiet rounds in a row or at the timeout. Each quiet round sleeps 20 ms
        // so worker threads can post results, so finishing takes at least 60 ms of quiet.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // Read before idle(), so a round that ran main-looper tasks counts as busy.
            boolean busy = !main.isIdle();
            main.idle();
            busy |= deliverStartedServices() > 0;
            for (ServiceController<? extends Service> controller : services.values()) {
                // workerLooper() returns null for services that are not IntentService and for
                // workers whose thread has ended.
                Looper looper = workerLooper(controller.get());
                if (looper != null && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and stops pumping at once.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private Class<? extends Service> serviceClass(ComponentName name) {
        try {
            // Returns null when the class is unknown or is not a Service. Callers treat that as
            // "not an app service".
            return Class.forName(name.getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) return null;
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            // A looper whose thread has ended, for example after the service was destroyed, is
            // skipped.
            return looper != null && looper.getThread().isAlive() ? looper : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}

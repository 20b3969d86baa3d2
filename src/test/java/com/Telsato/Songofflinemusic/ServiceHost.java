/*
 * Runs AudioCacheService under Robolectric by calling its methods directly instead of going
 * through the system. The constructor builds the service and sends START. It then registers one
 * local receiver that copies every AudioCache broadcast into broadcasts. Services the app asks to
 * start stay queued in the shadow application until runUntil builds each one by class name and
 * runs its start command. Between those steps runUntil idles the main looper so posted work and
 * broadcasts are delivered. Tests call send, then runUntil with a condition over received
 * broadcasts or service state.
 */
package com.Telsato.Songofflinemusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and the example: creates AudioCacheService with START, hands
 * it intents, runs each service that the app asks to be started, delivers the main looper's
 * work, and records the AudioCache broadcasts.
 */
final class ServiceHost {

    static final String ACTION = "com.Telsato.Songofflinemusic.AudioCache.action.";
    /**
     * received and actions add or strip this prefix, so a broadcast with another prefix is never
     * matched.
     */
    static final String BROADCAST = "com.Telsato.Songofflinemusic.AudioCache.broadcast.";
    static final String EXTRA = "com.Telsato.Songofflinemusic.extra.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioCacheService service;
    /**
     * Iterating a copy-on-write list sees a snapshot, so a broadcast added during a loop does not
     * disturb it.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Keeps the controllers of every service runUntil started; nothing in this class destroys
     * them.
     */
    final List<ServiceController<? extends Service>> startedServices = new ArrayList<>();
    /**
     * Counts up with each send; the START sent by the constructor gets id 1.
     */
    private int startId;

    ServiceHost() throws ReflectiveOperationException {
        // The support library keeps one LocalBroadcastManager per process; a new test is a new
        // process, so it gets a new one rather than the receivers of the services before it.
        final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a fresh manager.
        instance.set(null, null);
        final ServiceController<AudioCacheService> controller
                = Robolectric.buildService(AudioCacheService.class, action("START")).create();
        service = controller.get();
        send(action("START"));
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent with no categories, or only the default one, passes this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    static Intent action(final String name) {
        return new Intent(ACTION + name);
    }

    void send(final Intent intent) {
        // Calls straight into the service on the test thread, so whatever the service does
        // synchronously is done when send returns.
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs started services and the main looper until done answers true, for at most 20 seconds.
     */
    void runUntil(final BooleanSupplier done) throws Exception {
        final long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Delivers what the last send or service posted, which may queue more services for the
            // loop below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Drains the queue, so a service started during another's start command runs in the
            // same pass.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                final Class<? extends Service> type = Class.forName(
                        next.getComponent().getClassName()).asSubclass(Service.class);
                final ServiceController<? extends Service> started
                        = Robolectric.buildService(type, next).create();
                // Every started service gets flags 0 and start id 1.
                started.startCommand(0, 1);
                startedServices.add(started);
            }
            // Delivers the broadcasts the services just run have posted, before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // The failure message lists every broadcast name seen, in arrival order.
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            // The 10 ms sleep between rounds lets work on other threads, such as downloads, move
            // on.
            Thread.sleep(10);
        }
    }

    /**
     * The broadcasts received so far named name (the part after broadcast.).
     */
    List<Intent> received(final String name) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches the whole action, so asking for SAVE never returns a SAVED broadcast.
            if (intent.getAction().equals(BROADCAST + name)) {
                found.add(intent);
            }
        }
        return found;
    }

    List<String> actions() {
        final List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, BROADCAST + "SAVED" gives "SAVED".
            names.add(intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }
}

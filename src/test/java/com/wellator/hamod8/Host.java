/*
 * Stands in for the Android system in service tests. A service named by an intent is built once
 * and kept by class name, and each later start only delivers a new start command to that instance.
 * runUntil drives the main looper, starts the services that code under test asked for through the
 * context, and checks a condition until it holds or ten seconds pass. The receiver registered in
 * the constructor appends each matching local broadcast to a shared list for received and await,
 * and finish must be called to destroy the services and unregister it.
 */
package com.wellator.hamod8;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in the tests: it starts each service that an intent names (one instance a
 * service while it runs), runs the main thread, and keeps the local broadcasts of the actions it
 * is given.
 */
final class Host {
    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * An entry means the service was created and has not been destroyed since.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private int startId;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A broadcast with categories matches only if the filter has each of them, so adding the
        // default category lets such broadcasts through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        // Each start, first or not, runs onStartCommand with the intent and the next start id,
        // which begins at 1, and returns the live instance.
        return (T) controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    void stop(Class<? extends Service> service) {
        running.remove(service.getName()).destroy();
    }

    /** Whether the service was started, and not stopped since. */
    boolean started(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    /** Destroys the services that run, and stops keeping broadcasts. */
    void finish() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Runs the main thread, and each service started meanwhile, until the condition holds. */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric queues services started through the context instead of running them;
            // each one is started here and the looper idled again, so its posted work and
            // broadcasts happen before the condition is checked.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(started);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested before the deadline, so one that holds just as time runs out
            // still passes.
            assertTrue("timed out, having received " + broadcasts, System.currentTimeMillis() < end);
            try {
                // The short sleep lets the services' background threads move on between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first broadcast of the action that came, or null. */
    Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the first broadcast of the action. */
    Intent await(String action) {
        runUntil(() -> received(action) != null);
        return received(action);
    }
}

/*
 * onDestroy runs on the main thread while onHandleIntent may still run on the worker thread.
 * Setting the volatile stopped flag there lets that work see the stop and end early, wherever it
 * checks the flag.
 */
package com.wellator.hamod8;

import android.app.IntentService;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService whose work can tell that the service was stopped before its end, and that can
 * run in the foreground while it writes a cache file.
 */
abstract class StoppableIntentService extends IntentService {
    protected volatile boolean stopped;

    StoppableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Enters the foreground, as a service started by startForegroundService must, on the
     * "audio_cache" channel.
     */
    void startForeground() {
        // Notification id 2 is shared by all subclasses, and the audio_cache channel must already
        // exist.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }
}

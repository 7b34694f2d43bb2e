/*
 * A queued job that persists a map already registered under FILENAME. It never loads or creates
 * one, so a name with no registered map answers ERROR. It enters the foreground when created,
 * before any intent is handled.
 */
package com.wellator.hamod8;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to the app's private
 * file of that name, and answers SAVED, or ERROR, or CANCELLED when stopped before the write.
 */
public class AudioCacheSaver extends StoppableIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // The stop is checked first, so it answers CANCELLED even when no map is registered.
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A failed save keeps ERROR after logging.
                e.printStackTrace();
            }
        }
        Intent msg = new Intent("com.wellator.hamod8.AudioCacheSaver.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.wellator.hamod8.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}

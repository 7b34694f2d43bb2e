/*
 * Each queued intent names one cache file. The worker thread parses that file into a fresh map
 * sized by the service's capacity, and the outcome becomes the suffix of a local broadcast action.
 * The map is registered only when the load finished and no stop came in the meantime, so a stopped
 * load leaves the registry as it was.
 */
package com.wellator.hamod8;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCache) and answers LOADED; FILE_NOT_FOUND, ERROR, or CANCELLED when
 * stopped first. Each answer carries FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends StoppableIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        // CANCELLED remains only when load returned normally after a stop; any exception replaces
        // it.
        String result = "CANCELLED";
        try {
            map.load(this, filename);
            if (!stopped) {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gets its own answer and
            // no stack trace.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent msg = new Intent("com.wellator.hamod8.AudioCacheLoader.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.wellator.hamod8.extra.FILENAME", filename);
        msg.putExtra("com.wellator.hamod8.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.wellator.hamod8.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}

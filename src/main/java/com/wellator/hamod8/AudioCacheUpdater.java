/*
 * Records a finished download in a cache file that need not be the one in use. A map registered
 * under the name is changed in place. Otherwise the file is read into a fresh map, which starts
 * empty when the file does not exist yet, and the map is then written back. Other actions get no
 * answer at all.
 */
package com.wellator.hamod8;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED marks KEY downloaded, its file at PATH, in the cache file
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the file itself) and saves that
 * file. The answer, SAVED, CANCELLED or ERROR, carries every extra it was given.
 */
public class AudioCacheUpdater extends StoppableIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.wellator.hamod8.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.wellator.hamod8.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.wellator.hamod8.extra.KEY");
        final String path = intent.getStringExtra("com.wellator.hamod8.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // the file is written anew
                }
            }
            // Only the last name is kept, so /x/audio_cache/a.mp3 gives a.mp3, and paths are later
            // rebuilt from the map's cache directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // A stop still leaves these marks in a registered map; only the write is skipped.
            if (stopped) {
                result = "CANCELLED";
            } else {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent msg = new Intent("com.wellator.hamod8.AudioCacheUpdater.broadcast." + result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so KEY, PATH and the cache file name come
        // back.
        msg.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}

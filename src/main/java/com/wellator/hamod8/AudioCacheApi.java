/*
 * Every cache item is keyed by its source URI string, passed as fromUri or filter. The nested
 * listener reports each new status under that key, and download's flags cover overwriting and
 * autoplay.
 */
package com.wellator.hamod8;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache.
 */
public interface AudioCacheApi {

    interface AudioCacheStatusListener {
        void onStatusChanged(String filter, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean deleteItem(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String filter);

    boolean isTracked(String filter);

    boolean isCached(String filter);

    String getFilePath(String filter);

    String getFileName(String filter);
}

/*
 * Keeps an in-memory AudioCacheMap of audio downloads and coordinates the worker services that
 * download, save, load and update cache files, all through local broadcasts. Requests arrive
 * either as start intents in onStartCommand or as AudioCacheApi calls on the bound service, and
 * most of them end by starting FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater. Four receivers registered in onCreate take those workers' results, update
 * cacheMap, currentFile, downloadingFiles and the save/load bookkeeping, and relay
 * AudioCache.broadcast events to the app. An activeDownloads counter keeps the service in the
 * foreground while downloads run; when it drops to zero, unsaved changes are saved and the
 * notification is removed. Maps are shared by file name through a static registry, so a loaded or
 * merged map can be picked up again by name.
 */
package com.wellator.hamod8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheApi calls delegate to cacheMap. Once onDestroy has set it to null, every query returns
 * an empty, false or blank value instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Follows FileDownloader results and keeps item statuses, downloadingFiles and the
     * activeDownloads counter in step with them. DOWNLOADING, DOWNLOADED and ERROR are relayed to
     * the app as AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // download() stamps each request with the currentFile of that moment. A mismatch here
            // means the cache file was switched while the download ran.
            final String audioCacheFilename = intent.getStringExtra("com.wellator.hamod8.extra.AUDIO_CACHE_FILENAME");
            // Events are handled either when they belong to the cache file selected now, or when
            // the URI is tracked in the current map; a cancel or error also while the URI is
            // downloading here. Everything else is ignored, except the DOWNLOADED routing below.
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));
            if ("com.wellator.hamod8.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // file download initiated
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                    (isCurrent || cacheMap.isTracked(fromUri))
                ) {
                    String toPath = intent.getStringExtra("com.wellator.hamod8.extra.TO_PATH");
                    // addDownloading is also called when download() queues the URI. The set
                    // ignores duplicates, so adding it again here does no harm.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addDownloading(fromUri);
                    // relay the downloading broadcast
                    Intent resend = new Intent();
                    // The relay carries the same URI and path under the AudioCache action, so app
                    // listeners need only follow this service.
                    resend.setAction("com.wellator.hamod8.AudioCache.broadcast.DOWNLOADING");
                    resend.addCategory(Intent.CATEGORY_DEFAULT);
                    resend.putExtra("com.wellator.hamod8.extra.FROM_URI", fromUri);
                    resend.putExtra("com.wellator.hamod8.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(resend);
                }
            } else if ("com.wellator.hamod8.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file successfully downloaded
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.wellator.hamod8.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so anything called
                        // from setStatus already sees the item flagged.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.wellator.hamod8.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent is the one passed to download() and sent on to
                            // FileDownloader. Sending it may fail if its owner cancelled it, and
                            // that failure is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.wellator.hamod8.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // activate autoplay
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // This has to be read before the URI is removed from downloadingFiles just
                        // below. After that, isDownloading would always be false.
                        boolean wasDownloading = (isCurrent || isDownloading(fromUri));
                        // The set goes back to null when empty, and every reader checks for null
                        // first.
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads counted by startForegroundNotification may decrement. For
                        // example, with two queued downloads the counter is 2; the first
                        // DOWNLOADED leaves 1 and the notification stays; the second reaches 0,
                        // saves changes and removes the notification.
                        if (wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download queued under a different cache file than the current one, and not
                    // tracked in the current map, is written into that file by AudioCacheUpdater
                    // instead of the in-memory map. The updater's SAVED broadcast then relays
                    // DOWNLOADED and fires any autoplay.
                    if (!isCurrent && !cacheMap.isTracked(fromUri)) {
                        // update the audio cache file the download belongs to
                        String toPath = intent.getStringExtra("com.wellator.hamod8.extra.TO_PATH");
                        // The updater needs the target cache file, the key and the stored path, so
                        // nothing is sent unless all three are present.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0
                        ) {
                            Intent updateIntent = new Intent("com.wellator.hamod8.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras passes AUTOPLAY and
                                // AUTOPLAY_INTENT on to the updater. The explicit puts below then
                                // override any keys of the same name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.wellator.hamod8.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.wellator.hamod8.extra.KEY", fromUri);
                            updateIntent.putExtra("com.wellator.hamod8.extra.PATH", toPath);
                            // This branch leaves the URI in downloadingFiles and does not touch
                            // activeDownloads. The notification therefore stays up until
                            // AudioCacheUpdaterReceiver hears back.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.wellator.hamod8.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // notify progress
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isTracked(fromUri))
                ) {
                    // Missing extras default to 0. Both values are cast to int for
                    // NotificationCompat.setProgress, which takes a maximum and a current value.
                    long progress = intent.getLongExtra("com.wellator.hamod8.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.wellator.hamod8.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.wellator.hamod8.extra.TO_PATH");
                    // Only the last path segment is shown, cut at '/' or else at '\\'. For example
                    // "/d/cache/a1.mp3" gives "a1.mp3", "dir\\b.ogg" gives "b.ogg", "c.mp3" stays
                    // whole, and a null path gives "".
                    String filename = "";
                    if (toPath != null) {
                        int pos = toPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = toPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = toPath.substring(pos + 1);
                        } else {
                            filename = toPath;
                        }
                    }
                    // The builder is shared, so this content text and progress stay on it.
                    // download() resets the text to "" before its next foreground start.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // The id matches the one given to startForeground, so the foreground
                    // notification is updated rather than a second one posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.wellator.hamod8.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.FROM_URI");
                // Cancel and error are also accepted for URIs only in downloadingFiles, so the
                // counter still falls for downloads whose cache file is neither current nor
                // tracking them.
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isTracked(fromUri) || isDownloading(fromUri))
                ) {
                    // Unlike DOWNLOADED, this branch sends no AudioCache broadcast of its own.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean wasDownloading = (isCurrent || isDownloading(fromUri));
                    if (wasDownloading) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // This is the same decrement rule as the DOWNLOADED branch. Reaching zero
                        // saves pending changes and leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.wellator.hamod8.FileDownloader.broadcast.ERROR".equals(action)) {
                // error occurred while downloading
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isTracked(fromUri) || isDownloading(fromUri))
                ) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.wellator.hamod8.extra.ERROR_MESSAGE");
                    // The downloader's message is relayed in the FILE extra. Without a message,
                    // broadcastError sends an ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.wellator.hamod8.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.wellator.hamod8.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                    boolean wasDownloading = (isCurrent || isDownloading(fromUri));
                    if (wasDownloading) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the results of a save started by startSaver. Only results for pendingSaveFile count;
     * whatever the outcome, the pending save is cleared and any deferred load then runs.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wellator.hamod8.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // lastSaveTime moves only on success, so after a cancelled or failed save the
                    // changes still count as unsaved. It moves to the save's start, so changes
                    // made while the save ran still count as unsaved too.
                    lastSaveTime = saveStartTime;
                    Intent msg = new Intent();
                    msg.setAction("com.wellator.hamod8.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.wellator.hamod8.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                    // startSaver refuses a name equal to pendingSaveFile, so this must be cleared
                    // before the same file can be saved again.
                    pendingSaveFile = "";
                    // A load deferred in pendingLoadFile runs only once the save has finished,
                    // whatever its outcome.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.wellator.hamod8.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so hasUnsavedChanges stays
                    // true and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.wellator.hamod8.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // The ERROR relayed here has an empty FILE extra, so listeners cannot tell
                    // which file failed.
                    broadcastError();
                    pendingSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A LOADED file is either merged into the current cache and
     * deleted, adopted as the current cache, or only announced when it was the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wellator.hamod8.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In a merge, the loaded file's entries are absorbed into the cache kept under
                    // currentFile. The loaded file is then deleted from storage and dropped from
                    // the registry.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.wellator.hamod8.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // The current file can't be merged into itself. In that case success stays
                        // false and no LOADED broadcast is sent.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // If no map is registered under the loaded name, nothing is merged and
                            // nothing is broadcast.
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // Attaching both listeners makes status changes and evictions in
                                // the adopted map reach this service.
                                map.evictionListener = evictionListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // merge current with loaded
                                    map.merge(cacheMap);
                                }
                                // select as new cache
                                cacheMap = map;
                                // re-register current cache
                                registerCache(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, which is where the file is deleted from.
                                File fsfilename = getFileStreamPath(filename);
                                String fullpath = fsfilename.getAbsolutePath();
                                if (fsfilename.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // result of deleting the merged file is not used
                                        }
                                    });
                                    task.execute(fullpath);
                                }
                                // This records the name under a notfound_ key in this service's
                                // shared preferences.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    // Removing the name means getCache no longer returns the
                                    // merged map under the old file name.
                                    cacheRegistry.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Moving lastChangeTime past lastSaveTime marks the merged map as
                            // unsaved, so the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // select as new cache
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // another file is now in memory, registered under its name
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.wellator.hamod8.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
                // Results for any file other than loadingFile are ignored, so a replaced load
                // can't end the current one.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.wellator.hamod8.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.wellator.hamod8.extra.MERGE_AND_DELETE", false);
                // For a merge there is no current load to fail. The missing file is only recorded,
                // and nothing is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.wellator.hamod8.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.wellator.hamod8.extra.MERGE_AND_DELETE", false);
                // Errors while loading a file for merging are dropped without a broadcast, and the
                // current cache stays as it was.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the result of the SET_DOWNLOADED request that FileDownloaderReceiver sends for
     * downloads belonging to another cache file. It finishes the download accounting that receiver
     * left open.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.wellator.hamod8.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.wellator.hamod8.extra.PATH");
                    // Autoplay comes from the extras the downloader receiver copied into the
                    // update request.
                    boolean autoplay = intent.getBooleanExtra("com.wellator.hamod8.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.wellator.hamod8.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // activate autoplay
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // A URI still in downloadingFiles is finished here, just as the downloader
                    // receiver finishes its own. That includes relaying DOWNLOADED and possibly
                    // leaving the foreground.
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        // relay the downloaded broadcast on post-save
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // DOWNLOADED is relayed even when this instance wasn't counting the URI,
                        // so app listeners still hear that the file was stored.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.wellator.hamod8.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.KEY");
                // A cancelled or failed update sends no broadcast. It only removes the URI from
                // downloadingFiles and releases its count.
                if (fromUri != null && fromUri.length() > 0 &&
                        isDownloading(fromUri)
                ) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.wellator.hamod8.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 &&
                        isDownloading(fromUri)
                ) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * This capacity is passed to every AudioCacheMap the service creates.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * The registry is static, so it is shared by all instances in the process and created on first
     * use. An empty or null name is ignored, and a null cache removes the entry, since
     * ConcurrentHashMap accepts no null keys or values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    // no cache specified; remove if exists
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // These are private preferences named after this service. Each missing cache file
            // becomes a notfound_ flag set to true.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    // apply writes to disk asynchronously, so the flag is in memory right away but
                    // may not be persisted yet.
                    editor.apply();
                }
            }
        }
    }

    /**
     * A repeat save of the file already being saved is refused. A save of a different file
     * replaces pendingSaveFile, after which results of the earlier save are ignored by
     * AudioCacheSaverReceiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null &&
            !filename.equals(pendingSaveFile)
        ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Registering first makes the map reachable through getCache under the name being
            // saved.
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.wellator.hamod8.extra.FILENAME", filename);
            pendingSaveFile = filename;
            // On SAVED this start time becomes lastSaveTime. For example, a change at t=100, a
            // save starting at t=150 and a change at t=160 leave lastSaveTime at 150, so the t=160
            // change still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * This returns null for a null or empty name, before any cache has been registered, and for
     * unknown names.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                result = cacheRegistry.get(filename);
            }
        }
        return result;
    }

    /**
     * The save always targets currentFile. Since startSaver ignores an empty name, nothing is
     * saved before a cache file has been selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.wellator.hamod8.AudioCache.broadcast.ALREADY_IN_CACHE");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.wellator.hamod8.extra.FROM_URI", fromUri);
        msg.putExtra("com.wellator.hamod8.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so nothing counts as unsaved until a status change or load moves
        // lastChangeTime.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and reused for the foreground and progress
            // notifications. On Android O and later, its "audio_cache" channel must already exist,
            // which onCreate ensures.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                 .setContentTitle(getString(R.string.status_downloading))
                 .setCategory(Notification.CATEGORY_SERVICE)
                 .setSmallIcon(android.R.drawable.stat_sys_download)
                 .setTicker("")
                 .setOnlyAlertOnce(true)
                 .setOngoing(true)
                 .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addDownloading(String fromUri) {
        // The set exists only while at least one URI is downloading. Removers set it back to null
        // when it empties.
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(fromUri);
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * This is set in onCreate. Every broadcast helper and receiver registration uses it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * This holds a load that is waiting for the pending save to finish. It is "" when none is
     * waiting, and loadCache clears it once that file's load starts.
     */
    private String pendingLoadFile = "";
    /**
     * This holds the file the saver is writing, or "" when no save is pending. onCreate sets it to
     * "" before any save can start.
     */
    private String pendingSaveFile;
    /**
     * This holds the file AudioCacheLoader is reading, or "" when none. Loader results are matched
     * against it.
     */
    private String loadingFile;

    /**
     * These are the URIs queued or running under this service's accounting. It is null rather than
     * empty when no URI is listed.
     */
    private Set<String> downloadingFiles;
    /**
     * This goes up once per startForegroundNotification and down once per finished, cancelled or
     * failed tracked download, or download() call that queues nothing. It never goes below zero.
     */
    private int activeDownloads;
    /**
     * Times are in milliseconds since the epoch. A save is needed while lastChangeTime is later
     * than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * This is when the pending save started. It is copied to lastSaveTime only when the save
     * succeeds.
     */
    private long saveStartTime;
    /**
     * The registry is static so maps stay reachable by file name across service instances in the
     * same process.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Each eviction is reported: a deleted file as DELETED with the item's key and path, and a
     * file that couldn't be deleted as an ERROR with a message.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String filter, String path, boolean itemDeleted) {
            if (itemDeleted) {
                broadcastDeleted(filter, path);
            } else {
                broadcastErrorMessage(filter, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map is created with the eviction listener when the service is constructed. The status
     * listener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), evictionListener);

    /**
     * When set, this optional listener receives every status change that statusListener relays.
     */
    private AudioCacheApi.AudioCacheStatusListener listener;

    private AudioCacheApi.AudioCacheStatusListener statusListener = new AudioCacheApi.AudioCacheStatusListener() {
        @Override
        public void onStatusChanged(String filter, CacheItem.Status status) {
            // Every status change counts as an unsaved change, so the next saveIfChanged writes
            // the cache.
            lastChangeTime = System.currentTimeMillis();
            // relay the status change
            Intent msg = new Intent();
            msg.setAction("com.wellator.hamod8.AudioCache.broadcast.STATUS_CHANGE");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("com.wellator.hamod8.extra.STATUS", status.name());
            msg.putExtra("com.wellator.hamod8.extra.FILE", filter);
            broadcastManager.sendBroadcast(msg);
            // relay the status change to the listener
            if (listener != null) {
                listener.onStatusChanged(filter, status);
            }
        }
    };

    /**
     * Every call must be matched by exactly one decrement, either when the download ends or when
     * download() returns without queueing.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This saves the current map under any given name and registers it under that name as well.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Item setters act on the current map and do nothing after onDestroy has cleared it.
     */
    public final void setItemProgress(String filter, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(filter, progress);
        }
    }

    public final void setItemProgressStatus(String filter, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(filter, progress, status);
        }
    }

    public final void setItemStatus(String filter, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filter, status);
        }
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.wellator.hamod8.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.wellator.hamod8.extra.FROM_URI", fromUri);
        msg.putExtra("com.wellator.hamod8.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * With merge true, entries of the old current map are merged into the newly selected one,
     * unless both are the same map.
     */
    void selectCache(String filename, boolean merge) {
        AudioCacheMap newcache = getCache(filename);
        if (newcache == null) {
            // set a new cache
            cacheMap = new AudioCacheMap(getCacheCapacity(), evictionListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            // The listeners move to the selected map so its changes reach this service.
            newcache.evictionListener = evictionListener;
            newcache.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null) {
                    if (newcache != cacheMap) {
                        // merge newcache with current cache
                        newcache.merge(cacheMap);
                    }
                }
            }
            cacheMap = newcache;
        }
        // currentFile is set on both paths. It is the name saveIfChanged writes to and that
        // download() stamps on requests.
        currentFile = filename;
    }

    void loadCache(String name) {
        // A repeat request for the file already loading is ignored. A different name replaces
        // loadingFile, so cancel and error results for the earlier name are then ignored.
        if (name != null && name.length() > 0 &&
            !name.equals(loadingFile)
        ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.wellator.hamod8.extra.FILENAME", name);
            loadingFile = name;
            // The loader is started as a plain service, unlike the saver and updater, which use
            // startForegroundService.
            startService(intent);
            if (name.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent msg = new Intent();
        msg.setAction("com.wellator.hamod8.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.wellator.hamod8.extra.FROM_URI", fromUri);
        msg.putExtra("com.wellator.hamod8.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    public final void setItemFlag(String filter, boolean flag) {
        if (cacheMap != null) {
            // This sets only the downloaded flag; the item's status is left as it is.
            cacheMap.setDownloaded(filter, flag);
        }
    }

    void broadcastError() {
        Intent msg = new Intent();
        msg.setAction("com.wellator.hamod8.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty, so this ERROR names no file.
        msg.putExtra("com.wellator.hamod8.extra.FILE", "");
        broadcastManager.sendBroadcast(msg);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent msg = new Intent();
        msg.setAction("com.wellator.hamod8.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // This ERROR carries the message in ERROR_MESSAGE and the item in FILE.
        msg.putExtra("com.wellator.hamod8.extra.ERROR_MESSAGE", message);
        msg.putExtra("com.wellator.hamod8.extra.FILE", filename);
        broadcastManager.sendBroadcast(msg);
    }

    boolean isDownloading(String fromUri) {
        // This is false while the set is null or the URI is null.
        return (downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri));
    }

    void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.wellator.hamod8.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.wellator.hamod8.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.wellator.hamod8.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.wellator.hamod8.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * This stays "" until selectCache runs. An empty name makes saves and loads that default to it
     * do nothing.
     */
    String currentFile = "";

    @Override
    public final boolean queueDownload(String fromUri) {
        // This queues a download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Below that, the builder's channel id
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel is low importance, hidden on the lock screen, and has no badge, lights
            // or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is swapped for a fresh map, so the status listener is never attached
        // to the shared empty instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), evictionListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once, guarded by its field, and unregistered in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellator.hamod8.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.wellator.hamod8.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.wellator.hamod8.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.wellator.hamod8.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.wellator.hamod8.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellator.hamod8.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.wellator.hamod8.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.wellator.hamod8.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load trackers are reset when their receivers are registered, so no
                // stale names block the first save or load.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellator.hamod8.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.wellator.hamod8.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.wellator.hamod8.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.wellator.hamod8.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellator.hamod8.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.wellator.hamod8.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.wellator.hamod8.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so worker results that arrive later don't touch the
        // state being cleared.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing pendingSaveFile here means startSaver's repeat check can't block the final
            // save below.
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run before cacheMap is set to null, because startSaver needs the
        // map.
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it calling
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        // From here on, the API methods return their empty values.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This dispatches on the action. Actions that match none of the branches are ignored.
        final String action = intent.getAction();
        if (action.equals("com.wellator.hamod8.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.wellator.hamod8.AudioCache.action.SAVE_CACHE")) {
            // save current cache or specified cache
            String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
            // Without a FILENAME extra, the save targets currentFile. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) &&
                currentFile != null && currentFile.length() > 0
            ) {
                // default to current
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.wellator.hamod8.extra.ONLY_IF_CHANGED", false);
            // If ONLY_IF_CHANGED is absent or false, the save always runs; if it is true, the save
            // runs only when there are unsaved changes.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.wellator.hamod8.AudioCache.action.LOAD_CACHE")) {
            // load current cache or specified cache into memory
            String filename = intent.getStringExtra("com.wellator.hamod8.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0
            ) {
                // default to current
                filename = currentFile;
            }
            // loadCache ignores an empty name, so without a FILENAME extra and a current file this
            // does nothing.
            loadCache(filename);
        } else if (action.equals("com.wellator.hamod8.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.wellator.hamod8.AudioCache.action.DOWNLOAD")) {
            // queue a download
            final String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.wellator.hamod8.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.wellator.hamod8.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.wellator.hamod8.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.wellator.hamod8.AudioCache.action.DELETE")) {
            // queue a deletion
            final String fromUri = intent.getStringExtra("com.wellator.hamod8.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means Android does not recreate the service after killing it unless a
        // new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    /* public api */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // It returns true when the URI is already downloading, already cached or newly queued, and
        // false otherwise. A URI already in downloadingFiles returns true at once without touching
        // the counter.
        if (isDownloading(fromUri)) {
            // already downloading; do nothing
            return true;
        }

        // The foreground notification starts before any check and increments activeDownloads.
        // Every path below that queues nothing must therefore decrement again.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        if (cacheMap != null &&
            fromUri != null && fromUri.length() > 0
        ) {
            // check if file already downloaded
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // A cached entry whose file is gone falls through and is downloaded again under a
                // newly generated name.
                final String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // already in cache
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    // nothing is queued, so the foreground start above ends here
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                } else {
                    // file missing; download it again
                }
            }

            // download the file
            if (ConnectivityChecker.isAvailable()) {
                // mark as queued
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // make sure the cache directory exists
                File cacheDirectory = new File(cacheMap.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                cacheDirectory.mkdirs();
                // assign the filename
                final String filename = cacheMap.generateFileName(fromUri);
                // The name is stored before the next lines build TO_PATH, so getFilePath returns
                // the new path.
                cacheMap.setFileName(fromUri, filename);
                // queue the download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.wellator.hamod8.extra.FROM_URI", fromUri);
                intent.putExtra("com.wellator.hamod8.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.wellator.hamod8.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.wellator.hamod8.extra.AUTOPLAY", autoplay);
                // The current cache file travels with the request and comes back in every
                // downloader broadcast. FileDownloaderReceiver uses it to route the result.
                intent.putExtra("com.wellator.hamod8.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.wellator.hamod8.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.wellator.hamod8.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // decides whether the already-cached shortcut above is skipped.
                intent.putExtra("com.wellator.hamod8.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                // A response with an HTML body is listed as unacceptable, so it is not stored as
                // audio.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.wellator.hamod8.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(intent);
                // The URI is marked as downloading once the request is sent. Its count is released
                // on DOWNLOADED, CANCELLED or ERROR, or by the updater receiver.
                addDownloading(fromUri);
                return true;
            }
        }
        // nothing is queued, so the foreground start above ends here
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * It returns true for any cached URI that passes the checks, even when the path is empty and
     * nothing is deleted, and false otherwise. Deletion runs asynchronously, and the map is
     * updated only in the callback.
     */
    @Override
    public final boolean deleteItem(final String fromUri) {
        if (cacheMap != null &&
            fromUri != null && fromUri.length() > 0 &&
            ConnectivityChecker.isAvailable() &&
            cacheMap.isCached(fromUri)
        ) {
            final String filePath = cacheMap.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // the callback may come after onDestroy has cleared cacheMap
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // After a successful delete, the item stays tracked but is no longer
                            // flagged as downloaded, and is set to READY so it can be downloaded
                            // again.
                            if (success) {
                                map.setDownloaded(fromUri, false);
                                map.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    // listed as downloaded but file doesn't exist; update downloaded state
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        // This returns "" after onDestroy.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getItem(String filter) {
        // After onDestroy, this returns CacheItem.empty() rather than null.
        if (cacheMap != null) {
            return cacheMap.getItem(filter);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(String filter) {
        if (cacheMap != null) {
            return cacheMap.isTracked(filter);
        } else {
             return false;
        }
    }

    @Override
    public final boolean isCached(String filter) {
        if (cacheMap != null) {
            return cacheMap.isCached(filter);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String filter) {
        // The file path and file name lookups return "" when no map is present.
        if (cacheMap != null) {
            return cacheMap.getFilePath(filter);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String filter) {
        if (cacheMap != null) {
            return cacheMap.getFileName(filter);
        } else {
            return "";
        }
    }
}

/*
 * Loads a playlist from a private file, expands the current playlist from string-array resources,
 * or saves a playlist, all on the IntentService worker thread. onHandleIntent dispatches on the
 * intent action, and each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences under "STATUS", so static helpers such as loadStatus can read it without a
 * service instance. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name. The static currentPlaylist is shared with callers through its accessors and is
 * replaced just before the loaded or expanded broadcast is sent. ACTION_CANCEL is intercepted in
 * onStartCommand on the main thread, so it can flag in-flight work while the worker is still busy.
 */
package com.wellator.hamod8;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.wellator.hamod8.Playlist.PlaylistExpander;
import com.wellator.hamod8.Playlist.PlaylistExpander.ExpandState;
import com.wellator.hamod8.Playlist.PlaylistFile;
import com.wellator.hamod8.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager/loader. Load, expand or save a playlist in a background thread.
 */
public class Audioplayer_1615851201_4295344013_PlaylistManager extends IntentService {
    /**
     * Prefixes the action and broadcast names only; the extra keys below use their own separate
     * prefix.
     */
    public static final String ACTION_PREFIX = "com.wellator.hamod8.Audioplayer_1615851201_4295344013.PlaylistManager.";

    // Intents
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.wellator.hamod8.PlaylistManager.extra.FILENAME";
    /**
     * The four resource id extras name parallel string-array resources read together by
     * ACTION_EXPAND; any that is absent defaults to 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.wellator.hamod8.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.wellator.hamod8.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellator.hamod8.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellator.hamod8.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long value; when absent, a load uses one day, and a value of 0 or less accepts data of any
     * age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.wellator.hamod8.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() in the not-loaded and error broadcasts, telling receivers why
     * no playlist came back.
     */
    public static final String EXTRA_STATUS = "com.wellator.hamod8.PlaylistManager.extra.STATUS";
    /**
     * Honoured only by ACTION_EXPAND, and only when the filename extra is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellator.hamod8.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.wellator.hamod8.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcasts
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for failed and cancelled loads, expansions and saves alike; the EXTRA_STATUS value
     * tells them apart.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    /**
     * Obtained in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives individual service instances and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the in-flight load or save target, so cancellation on the main thread can mark it
     * CANCELLED.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * Holds the most recently created expander, so onStartCommand and onDestroy can cancel it from
     * the main thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never reset here, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These status checks read the persisted value, so they report the last status written even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name. The preferences file name must
     * match the one used in putStatusPref.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.wellator.hamod8.Audioplayer_1615851201_4295344013.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Audioplayer_1615851201_4295344013_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1615851201_4295344013_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the singleton broadcast manager for sending broadcast messages to local PlaylistManager clients
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still in progress is marked cancelled unless the recorded status is
        // SAVING, which leaves a save to finish. The expander is cancelled only while it is
        // expanding or queued.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null && (playlistFile.state == PlaylistFileState.LOADING || playlistFile.state == PlaylistFileState.SAVING))) {
            playlistFile.state = PlaylistFileState.CANCELLED;
        }
        if (expander != null) {
            if (expander.state == ExpandState.EXPANDING || expander.state == ExpandState.QUEUED) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
          if (intent != null) {
              String action = intent.getAction();

              // onStartCommand runs on the main thread before the intent is queued, so a cancel
              // reaches the current work even while onHandleIntent is busy with an earlier intent.
              if (ACTION_CANCEL.equals(action)) {
                  cancelRequested = true;
                  if (playlistFile != null) {
                      playlistFile.state = PlaylistFileState.CANCELLED;
                  }

                  if (expander != null) {
                      expander.cancel();
                  }

                  // stopSelf() with no id stops the service regardless of any queued start ids.
                  stopSelf();
              }
        }

        // The cancel intent is still passed on and queued here; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so observers always see
                // LOADING before any result.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Data older than this many milliseconds is ignored (one day by default)
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // With a null filename, the error broadcast carries no filename extra; with an
                // empty one, it carries "".
                if (filename == null || "".equals(filename)) {
                    // Private playlist file name was not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading and takes priority over any playlist
                    // the load returned. An expander left cancelled by an earlier expand in this
                    // instance also counts.
                    if (cancelRequested || ((playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers the NOT_FOUND, STALE and ERROR_LOADING outcomes,
                        // and a load that ended without reaching LOADED; the not-loaded broadcast
                        // carries the status that explains which.
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local snapshot so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String id = playlist.id;

                    // Callers must supply all four ids; getStringArray cannot resolve the default
                    // id of 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null filename passes this check.
                    // For example, a null filename with the extra set to true gives
                    // saveAfterExpanding true, and savePlaylist then rejects the null name and
                    // broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts skips the resource reads
                    // entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before building, so a cancel on
                            // the main thread can interrupt it. It copies the data source, base
                            // name, parent id and options from the source playlist, then builds
                            // from the four parallel arrays.
                            expander = new PlaylistExpander(playlist.id, playlist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.dataSource = playlist.dataSource;
                                expander.baseName = playlist.baseName;
                                expander.parentId = playlist.parentId;
                                expander.options = playlist.options;
                                expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so a cancelled expander is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // The order is: status EXPANDED, notify AudioService, broadcast (which
                        // also replaces currentPlaylist), then the optional save. The save then
                        // moves the status on to SAVING, followed by SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Not handled here. Handled when this is a started service. See onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is fresh enough;
     * otherwise it returns null and leaves the reason in the status. For example, with
     * maxAgeMillis of 86400000 and data written 1000 ms before the load started, the age is 1000,
     * so the result is FRESH. Data stamped later than now gives a negative age, which is STALE
     * unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Captured before loading, so the time spent reading the file does not add to the
                // computed age.
                long timestamp = System.currentTimeMillis();
                playlist = null;
                playlistFile.load(this, filename);

                // If the load returns without throwing but does not reach LOADED, no status is set
                // here and the status stays LOADING.
                if (!playlistFile.isCancelled() && playlistFile.state == PlaylistFileState.LOADED) {
                    // Data older than maxAgeMillis is stale; a non-positive maxAgeMillis accepts any age
                    long ageMillis = timestamp - playlistFile.timestamp;
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        // Reconstruct the playlist from the PlaylistFile's data
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the playlist to the audio service
                        AudioService.setPlaylist(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends exactly one broadcast per call: the saved broadcast on success, or an error when the
     * playlist or filename is missing or the save throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSuccessful = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onStartCommand's cancel reach this save.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                saveSuccessful = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here means the error branch below runs only when the preconditions
                // fail or save throws.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saveSuccessful) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step; every status change goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(String prefName, PlaylistStatus statusValue) {
        SharedPreferences prefs = this.getSharedPreferences("com.wellator.hamod8.Audioplayer_1615851201_4295344013.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, statusValue.name());
                // commit() writes synchronously, so a loadStatus call made after setStatus returns
                // sees the new value. Its boolean result is ignored.
                editor.commit();
            }
        }
    }


    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
        // see the newly loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status at this point (for example NOT_FOUND or STALE) tells receivers why nothing
        // was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, currentPlaylist is set before the broadcast, so receivers read the
        // expanded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Null filename or id values are left out of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper methods to ease playlist-related manager request construction
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent aimed at this service. The max age of 0 makes loadPlaylist accept
        // saved data of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1615851201_4295344013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Always reload
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

}

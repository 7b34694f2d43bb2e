/*
 * Models a playlist as metadata strings and an ordered list of immutable tracks, produced in two
 * ways. PlaylistExpander builds one from parallel arrays under a cancellable state. PlaylistFile
 * holds its JSON form, stored through AtomicFile in app-private files. PlaylistFile(Playlist)
 * writes the keys that the Playlist(PlaylistFile, Context) constructor reads, so the two must stay
 * in step. Each helper exposes a volatile state that another thread may read, or set to CANCELLED,
 * while work runs.
 */
package com.wellator.hamod8;

import android.content.Context;
import android.support.v4.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {

    /**
     * Immutable once built; any field may be null, since absent JSON keys are read as null.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String dataSource;
    public String baseName;
    public String parentId;
    public String options;
    public final List<Track> tracks = new ArrayList<Track>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.json is private to PlaylistFile but reachable here, as nested classes share private
        // access within Playlist.
        JSONObject json = file.json;
        // optString with a null fallback leaves a missing key null.
        id = json.optString("id", null);
        title = json.optString("title", null);
        dataSource = json.optString("dataSource", null);
        baseName = json.optString("baseName", null);
        parentId = json.optString("parentId", null);
        options = json.optString("options", null);
        JSONArray list = json.optJSONArray("tracks");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject track = list.optJSONObject(i);
            tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                    track.optString("description", null), track.optString("type", null)));
        }
    }

    /**
     * Builds the playlist with one track for each entry of the arrays given to setTracks.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            QUEUED,
            EXPANDING,
            EXPANDED,
            CANCELLED
        }

        public volatile ExpandState state = ExpandState.QUEUED;
        public String dataSource;
        public String baseName;
        public String parentId;
        public String options;
        private final String id;
        private final String title;
        /**
         * Empty until setTracks, so build alone yields no tracks; the other arrays are read only
         * at indices of files.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Shares the lock with moveTo, so a cancel never falls between its check and its write.
         */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        /**
         * Moves to the next state unless cancelled, so that a cancel is never overwritten.
         */
        private synchronized boolean moveTo(ExpandState next) {
            // Both checks run under this lock, so the result is true exactly when the move was
            // made.
            if (!isCancelled()) {
                state = next;
            }
            return !isCancelled();
        }

        public boolean isCancelled() {
            return (state == ExpandState.CANCELLED);
        }

        /**
         * The arrays are kept as given, not copied. The other three must be at least as long as
         * files, as build reads them at each index of files.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The expanded playlist, or null when cancelled.
         */
        public Playlist build() {
            // Metadata is copied before the EXPANDING move, so a cancelled expander still does
            // that much and then returns null.
            Playlist playlist = new Playlist(id, title);
            playlist.dataSource = dataSource;
            playlist.baseName = baseName;
            playlist.parentId = parentId;
            playlist.options = options;
            if (!moveTo(ExpandState.EXPANDING)) {
                return null;
            }
            // A cancel is polled per track, and once it is seen the loop stops and
            // moveTo(EXPANDED) fails. With three files and a cancel after two tracks, build
            // returns null, never a partial playlist.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return (moveTo(ExpandState.EXPANDED) ? playlist : null);
        }
    }

    /**
     * A playlist as it is stored, as JSON, in one of the app's private files, with the time it was
     * saved.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            NEW,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED
        }

        /**
         * Written by load and save. CANCELLED set during a load keeps LOADED from replacing it,
         * while save ignores it.
         */
        public volatile PlaylistFileState state = PlaylistFileState.NEW;
        public long timestamp;
        /**
         * Starts empty, so saving a fresh PlaylistFile writes only a timestamp.
         */
        private JSONObject json = new JSONObject();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                JSONArray list = new JSONArray();
                for (Track track : playlist.tracks) {
                    list.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json's put with a null value removes the key, so null fields are simply
                // absent and come back null.
                json.put("id", playlist.id).put("title", playlist.title)
                        .put("dataSource", playlist.dataSource).put("baseName", playlist.baseName)
                        .put("parentId", playlist.parentId).put("options", playlist.options)
                        .put("tracks", list);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean isCancelled() {
            return (state == PlaylistFileState.CANCELLED);
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // Set unconditionally, replacing any earlier CANCELLED; only a cancel during the read
            // is honoured.
            state = PlaylistFileState.LOADING;
            byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
            try {
                json = new JSONObject(new String(data, "UTF-8"));
                // getLong throws when timestamp is missing or not a number, so the load fails as
                // IOException after json was already replaced.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (!isCancelled()) {
                state = PlaylistFileState.LOADED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.SAVING;
            // Milliseconds since the epoch. The field changes even if the write then fails, and
            // state is then left at SAVING.
            timestamp = System.currentTimeMillis();
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = file.startWrite();
            try {
                // The key also stays in the in-memory JSON after the save.
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                file.finishWrite(out);
            } catch (IOException | JSONException e) {
                file.failWrite(out);
                throw new IOException(e);
            }
            state = PlaylistFileState.SAVED;
        }
    }
}

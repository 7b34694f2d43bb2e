/*
 * Drives the playlist manager service only through intents and reads its answers from the local
 * broadcasts a Host keeps. Each test starts with no current playlist, so a static playlist left by
 * an earlier test cannot leak in. save builds and stores a one-track playlist for later steps to
 * load, expand or fail on. Each answer is awaited and then the kept broadcasts are cleared, so the
 * next wait for the same action sees only a new one.
 */
package com.wellator.hamod8;

import static com.wellator.hamod8.Audioplayer_1615851201_4295344013_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The playlist manager's jobs 9 to 12, through the manager started by intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    Host host;

    @Before
    public void setUp() {
        host = new Host(ACTION_PLAYLIST_LOADED, ACTION_PLAYLIST_NOT_LOADED, ACTION_PLAYLIST_EXPANDED,
                ACTION_PLAYLIST_SAVED, ACTION_ERROR);
        setCurrentPlaylist(null);
    }

    @After
    public void finish() {
        host.finish();
    }

    Intent intent(String action, String filename) {
        // Host.start reads the class name from this component to build the service.
        return new Intent(action, null, host.context, Audioplayer_1615851201_4295344013_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /** The status that an answer of the action carries, once it comes. */
    String answer(String action) {
        String status = host.await(action).getStringExtra(EXTRA_STATUS);
        // Without this, a second answer of the same action would return the old broadcast, because
        // received returns the first match.
        host.broadcasts.clear();
        return status;
    }

    void save(String id, String filename) {
        // setTracks gets four parallel one-entry arrays, giving a playlist of exactly one track
        // whose file is a.mp3.
        setCurrentPlaylist(new Playlist.PlaylistExpander(id, "Title")
                .setTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"})
                .build());
        host.start(intent(ACTION_SAVE, filename));
        answer(ACTION_PLAYLIST_SAVED);
    }

    @Test
    public void aSavedPlaylistLoadsBack() {
        save("p1", "p1.json");
        // Clearing the current playlist makes sure the one checked below was read from the file.
        setCurrentPlaylist(null);

        host.start(createLoadIntent(host.context, "p1.json"));

        assertEquals("p1", host.await(ACTION_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        // Loading also hands this very playlist object to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, loadStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void stale_missing_andUnnamedFilesAreNotLoaded() throws Exception {
        save("p2", "p2.json");
        // After 20 ms the file is older than the 1 ms maximum age given next, so the load must
        // answer STALE.
        Thread.sleep(20);

        host.start(intent(ACTION_LOAD, "p2.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", answer(ACTION_PLAYLIST_NOT_LOADED));
        host.start(intent(ACTION_LOAD, "none.json"));
        assertEquals("NOT_FOUND", answer(ACTION_PLAYLIST_NOT_LOADED));
        // An empty filename is not answered as a missing file but as a load error under
        // ACTION_ERROR.
        host.start(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", answer(ACTION_ERROR));
    }

    @Test
    public void expandingGivesATrackPerEntryAndSaves() {
        save("p3", "p3.json");
        // four string arrays of four entries each
        host.start(intent(ACTION_EXPAND, "p3-expanded.json")
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // The expand answer carries the id of the playlist saved above, and a save answer follows
        // because of EXTRA_SAVE_AFTER_EXPANDING.
        assertEquals("p3", host.await(ACTION_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        host.await(ACTION_PLAYLIST_SAVED);
        assertEquals(4, getCurrentPlaylist().tracks.size());
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void expandingAndSavingNeedAPlaylist() {
        // setUp left no current playlist, so both requests must fail with an error answer.
        host.start(intent(ACTION_EXPAND, null));
        assertEquals("ERROR_EXPANDING", answer(ACTION_ERROR));
        host.start(intent(ACTION_SAVE, "none.json"));
        assertEquals("ERROR_SAVING", answer(ACTION_ERROR));
    }

    @Test
    public void cancelStopsALoadUnderWay() throws Exception {
        // a named pipe: the load waits on it until something is written
        File pipe = host.context.getFileStreamPath("slow.json");
        pipe.getParentFile().mkdirs();
        // mkfifo must exist on the machine that runs the tests, and exit code 0 means the pipe was
        // made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.start(createLoadIntent(host.context, "slow.json"));

        host.start(intent(ACTION_CANCEL, null));
        // Opening a pipe for writing blocks until a reader has it open, and closing it at once
        // gives the reader end of file, which lets the cancelled load finish.
        Thread writer = new Thread(() -> {
            try {
                new FileOutputStream(pipe).close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // As a daemon, the writer cannot keep the JVM alive if its open never returns.
        writer.setDaemon(true);
        writer.start();

        assertEquals("CANCELLED_LOADING", answer(ACTION_ERROR));
    }
}

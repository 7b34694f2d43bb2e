/*
 * Holds the current playlist in a static volatile field, so any thread sees the latest one handed
 * over by either method.
 */
package com.wellator.hamod8;

/**
 * The playlist side of the app's audio playback service: it holds the playlist it is handed, for
 * playback. Playback itself is not part of this code.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void setPlaylist(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

/*
 * Handles one download intent at a time on the IntentService worker thread, and every broadcast
 * copies back the request's identifying extras so receivers can tell requests apart. The body
 * streams into a sibling .part file, which is renamed onto TO_PATH only after it was read to its
 * end with no stop. The finally block then always deletes the .part file, so an error or a stop
 * leaves no partial data. stopped is checked between reads, so a stop takes effect once the
 * current read returns.
 */
package com.wellator.hamod8;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH, one request at a time, and answers DOWNLOADING,
 * PROGRESS as bytes arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED. A file is
 * written under TO_PATH only once it is whole.
 */
public class FileDownloader extends StoppableIntentService {
    private static final String EXTRA = "com.wellator.hamod8.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File part = new File(file.getPath() + ".part");
        String error = null;
        // Without OVERWRITE an existing target fails at once: no connection is opened and no
        // DOWNLOADING is sent.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            error = "File exists: " + file;
        } else {
            // Sent before connecting, so it precedes any PROGRESS or final answer for this
            // request.
            send(answer(intent, "DOWNLOADING"));
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Any status outside 2xx fails, such as 404.
                if (code < 200 || code >= 300) {
                    error = "HTTP " + code + ": " + fromUri;
                } else if (type != null && unacceptableTypes != null &&
                        unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                    error = "Unacceptable type " + type + ": " + fromUri;
                } else {
                    // This is -1 when the length is unknown, and TOTAL_BYTES then carries -1.
                    long total = connection.getContentLength();
                    long bytes = 0;
                    // Starting at zero makes the first chunk always send a PROGRESS answer.
                    long lastProgressTime = 0;
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        // stopped is tested before each read; the try-with-resources closes both
                        // streams however the loop ends.
                        while (!stopped && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            bytes += count;
                            // at most two progress answers a second
                            if (System.currentTimeMillis() - lastProgressTime >= 500) {
                                lastProgressTime = System.currentTimeMillis();
                                send(answer(intent, "PROGRESS")
                                        .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                        .putExtra(EXTRA + "TOTAL_BYTES", total));
                            }
                        }
                    }
                    // A stopped download skips the rename, so a partial body never takes the
                    // target's place; renameTo reports failure by returning false, not by
                    // throwing.
                    if (!stopped && !part.renameTo(file)) {
                        error = "Unable to write " + file;
                    }
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // Also runs after a successful rename, when no .part file is left and delete just
                // returns false.
                part.delete();
            }
        }
        // An error answer takes precedence over a stop.
        if (error != null) {
            send(answer(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            send(answer(intent, stopped ? "CANCELLED" : "DOWNLOADED"));
        }
    }

    /**
     * An answer carrying the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and, when
     * given, AUTOPLAY_INTENT.
     */
    private Intent answer(Intent request, String name) {
        Intent msg = new Intent("com.wellator.hamod8.FileDownloader.broadcast." + name);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // These three string extras are always put, null when the request lacked them; AUTOPLAY
        // defaults to false.
        for (String extra : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            msg.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        }
        msg.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            msg.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        return msg;
    }

    private void send(Intent msg) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }
}

package com.wellator.hamod8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs 1 to 8, through AudioCacheService started and bound, with a local HTTP
 * server to download from.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.wellator.hamod8.AudioCache.broadcast.";
    static final String EXTRA = "com.wellator.hamod8.extra.";
    /**
     * Used only as a key for items set directly; it is never fetched, as every download goes to
     * url().
     */
    static final String URI = "http://example.com/a.mp3";

    Host host;
    AudioCacheService service;
    HttpServer server;
    /**
     * Counted down once. A /slow request waits on it for up to ten seconds between its first four
     * bytes and the rest.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startAndBind() throws Exception {
        // each path is served as audio of its own bytes; /missing... answers 404, *.html is a page,
        // and /slow... waits after its first bytes until released
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The length is announced before the body, so exactly served(path) bytes follow; the
            // 404 carries a body too.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, served(path).length);
            // Every body exceeds four bytes, as "ID3 audio of /" alone has 14, so the split always
            // leaves a second part.
            exchange.getResponseBody().write(served(path), 0, 4);
            // The flush lets the first bytes reach the client before the wait, so a slow download
            // is already reading.
            exchange.getResponseBody().flush();
            try {
                release.await(path.startsWith("/slow") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(served(path), 4, served(path).length - 4);
            exchange.close();
        });
        server.start();
        host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "DOWNLOADING",
                BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", "com.wellator.hamod8.FileDownloader.broadcast.PROGRESS");
        Intent start = action("START");
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) host.start(start).onBind(start);
        service = binder.getService();
    }

    @After
    public void stop() {
        host.finish();
        server.stop(0);
    }

    /**
     * Each body names its path, so "/one.mp3" and "/two.mp3" both give 21 bytes, but not the same
     * ones.
     */
    static byte[] served(String path) {
        return ("ID3 audio of " + path).getBytes();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    Intent download(String name) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url(name));
    }

    /**
     * Counts every collected broadcast with that exact action, duplicates included.
     */
    int count(String action) {
        int count = 0;
        for (Intent intent : host.broadcasts) {
            count += (action.equals(intent.getAction()) ? 1 : 0);
        }
        return count;
    }

    Intent action(String name) {
        // An explicit intent to the service class, its action being the service prefix plus name,
        // with no data URI.
        return new Intent("com.wellator.hamod8.AudioCache.action." + name, null, host.context, AudioCacheService.class);
    }

    @Test
    public void downloadsGoIntoTheCacheAndAreSaved() throws Exception {
        // The SAVED answer checked below must name this cache file.
        service.selectCache("downloads.cache", false);
        // One PendingIntent serves both downloads, so two test.AUTOPLAY broadcasts are expected,
        // one per finished download.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            host.start(download(name).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        }

        // Waits until both downloads have ended and a save has been answered.
        host.runUntil(() -> count(BROADCAST + "DOWNLOADED") == 2 && host.received(BROADCAST + "SAVED") != null);
        assertEquals(2, count(BROADCAST + "DOWNLOADING"));
        // Both paths give 21-byte bodies, so the first PROGRESS answer's TOTAL_BYTES equals the
        // Content-Length whichever download sent it.
        assertEquals(served("/one.mp3").length, host.received("com.wellator.hamod8.FileDownloader.broadcast.PROGRESS")
                .getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals("downloads.cache", host.received(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "test.AUTOPLAY".equals(intent.getAction())).count());
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            assertTrue(service.isCached(url(name)));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(name)).status);
            // Byte-for-byte equal to what the server sent for that path, so the whole body reached
            // the final file.
            assertArrayEquals(served("/" + name), Files.readAllBytes(new File(service.getFilePath(url(name))).toPath()));
        }

        // A repeat request for a cached URI must answer ALREADY_IN_CACHE with the existing path
        // rather than fetch again.
        host.start(download("one.mp3"));
        assertEquals(service.getFilePath(url("one.mp3")),
                host.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAnswerError() {
        assertFalse(service.download("", false, false, null));
        // One 404 and one text/html response; both must end as ERROR items that are not cached.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            host.start(download(name));
        }

        host.runUntil(() -> count(BROADCAST + "ERROR") == 2);
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(service.isCached(url(name)));
        }
        // No target and no .part file may remain after the failed downloads.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aStoppedDownloadIsCancelled() {
        service.queueDownload(url("slow.mp3"));
        // The slow response holds after four bytes, so the downloader is still busy when it is
        // stopped.
        host.await(BROADCAST + "DOWNLOADING");

        // Stop first, release second: the blocked read returns, the loop sees stopped, and the
        // item must end CANCELLED rather than DOWNLOADED.
        host.stop(FileDownloader.class);
        release.countDown();

        host.runUntil(() -> service.getItem(url("slow.mp3")).status == CacheItem.Status.CANCELLED);
        // The downloader's finally block removes the partial .part file, leaving the directory
        // empty.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void aDownloadEndingAfterAnotherCacheIsSelectedGoesIntoItsOwnFile() throws Exception {
        service.selectCache("a.cache", false);
        service.queueDownload(url("three.mp3"));
        service.queueDownload(url("missing.mp3"));
        // b.cache is selected while both downloads queued under a.cache are still pending.
        service.selectCache("b.cache", false);

        // three.mp3 is the one that can succeed; missing.mp3 gets a 404.
        assertEquals(url("three.mp3"), host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // A map read fresh from disk shows the result was written into a.cache, the cache in use
        // when the download was queued, and b.cache, now current, must not gain the item.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(host.context, "a.cache");
        assertTrue(saved.isCached(url("three.mp3")));
        assertFalse(service.isTracked(url("three.mp3")));
        // the failed one ends too, and the service leaves the foreground
        host.runUntil(() -> shadowOf(service).isForegroundStopped());
        // By the time the service leaves the foreground, the failed URI must no longer count as
        // downloading.
        assertFalse(service.isDownloading(url("missing.mp3")));
    }

    @Test
    public void aDownloadTrackedInTheCacheSelectedSinceEndsThereOnce() {
        service.selectCache("c.cache", false);
        service.queueDownload(url("five.mp3"));
        // d.cache exists in memory only, as an empty map, before it is selected with true as the
        // second argument.
        AudioCacheService.registerCache("d.cache", new AudioCacheMap(10, null));
        service.selectCache("d.cache", true);

        // The item must end in d.cache and be answered DOWNLOADED once, without an
        // AudioCacheUpdater run for c.cache's file.
        host.await(BROADCAST + "SAVED");
        assertTrue(service.isCached(url("five.mp3")));
        assertEquals(1, count(BROADCAST + "DOWNLOADED"));
        assertFalse(host.started(AudioCacheUpdater.class));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File directory = new File(service.getCacheDirectory());
        // A non-empty directory given as an item's file cannot be removed by File.delete, which
        // drives the error path.
        assertTrue(new File(directory, "undeletable/inside").mkdirs());
        assertTrue(new File(directory, "four.mp3").createNewFile());
        // File names go straight into cacheMap; setItemFlag with true then makes the items count
        // as cached.
        service.cacheMap.setFileName(URI, "four.mp3");
        service.setItemFlag(URI, true);
        service.cacheMap.setFileName("u1", "undeletable");
        service.setItemFlag("u1", true);

        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", URI));
        assertEquals(URI, host.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(directory, "four.mp3").exists());
        assertFalse(service.isCached(URI));
        // true means the request was taken; the failure comes later as an ERROR answer carrying
        // the formatted message.
        assertTrue(service.deleteItem("u1"));
        assertEquals(host.context.getString(R.string.unable_to_delete_file, new File(directory, "undeletable").getPath()),
                host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // a delete still running when the service is destroyed ends all the same
        assertTrue(new File(directory, "five.mp3").createNewFile());
        service.cacheMap.setFileName("u2", "five.mp3");
        service.setItemFlag("u2", true);
        assertTrue(service.deleteItem("u2"));
        // The service is stopped right after the second delete is accepted, and that DELETED
        // answer must still come, the second in this test.
        host.stop(AudioCacheService.class);
        host.runUntil(() -> count(BROADCAST + "DELETED") == 2);
    }

    @Test
    public void itemStateIsKeptAndSent() {
        // The change must be broadcast with STATUS as the enum name and FILE as the URI, and the
        // progress must be kept.
        service.setItemProgressStatus(URI, 40, CacheItem.Status.DOWNLOADING);
        service.setItemFlag(URI, true);

        Intent change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI, change.getStringExtra(EXTRA + "FILE"));
        assertEquals(40, service.getItem(URI).progress);
        assertTrue(service.isCached(URI));
        assertFalse(service.isTracked("http://example.com/other.mp3"));
    }

    @Test
    public void saveWritesTheCacheFileOnlyIfChanged() {
        // Setting a status marks the cache as changed, so the first ONLY_IF_CHANGED save writes
        // the file.
        service.setItemStatus(URI, CacheItem.Status.READY);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));

        assertEquals("saved.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.context.getFileStreamPath("saved.cache").exists());
        // Nothing changed since that save, so the second request must start no further service.
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void selectAndLoadBringTheFileBack() throws Exception {
        service.setItemFlag(URI, true);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "load.cache"));
        host.await(BROADCAST + "SAVED");
        // With null registered under load.cache, selecting it must read the file rather than reuse
        // a map.
        AudioCacheService.registerCache("load.cache", null);

        service.selectCache("load.cache", false);
        assertEquals("load.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI));
        // Clearing the collected broadcasts makes the next await see only a new LOADED answer.
        host.broadcasts.clear();
        host.start(action("LOAD_CACHE"));
        assertEquals("load.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // another file is loaded into memory, and can be loaded again
        new AudioCacheMap(10, null).save(host.context, "copy.cache");
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"));
        host.runUntil(() -> count(BROADCAST + "LOADED") == 2);
        // Loading the same file again must answer LOADED too, the third since the clear.
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"));
        host.runUntil(() -> count(BROADCAST + "LOADED") == 3);
        assertNotNull(AudioCacheService.getCache("copy.cache"));

        // a missing file, and one that is not a cache file
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        host.await(BROADCAST + "ERROR");
        host.broadcasts.clear();
        try (FileOutputStream out = new FileOutputStream(host.context.getFileStreamPath("bad.cache"))) {
            out.write("not a cache".getBytes("UTF-8"));
        }
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.cache"));
        // Text that is not JSON must answer ERROR with an empty FILE extra.
        assertEquals("", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mergeLoadFoldsAnotherFileIntoTheCurrentCache() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        // other.cache holds one downloaded item with no file name.
        other.setDownloaded("http://example.com/b.mp3", true);
        other.save(host.context, "other.cache");
        service.setItemFlag(URI, true);

        // The loader is started directly with MERGE_AND_DELETE true, which it hands back in its
        // answer.
        host.start(new Intent(host.context, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals("other.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI));
        assertTrue(service.isCached("http://example.com/b.mp3"));
        // Afterwards the merged file is deleted, a notfound_ flag for it is stored in the
        // service's preferences, and no map stays registered under its name.
        host.runUntil(() -> !host.context.getFileStreamPath("other.cache").exists());
        assertTrue(host.context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.cache", false));
        assertNull(AudioCacheService.getCache("other.cache"));
    }

    @Test
    public void theLeastRecentlyUsedItemsAreEvicted() throws Exception {
        File directory = new File(service.getCacheDirectory());
        File deletable = new File(directory, "first.mp3");
        File undeletable = new File(directory, "second");
        assertTrue(new File(undeletable, "inside").mkdirs());
        assertTrue(deletable.createNewFile());
        // u0 has a plain file and u1 a non-empty directory; both are downloaded and are the two
        // least recently used.
        service.cacheMap.setFileName("u0", "first.mp3");
        service.setItemFlag("u0", true);
        service.cacheMap.setFileName("u1", "second");
        service.setItemFlag("u1", true);

        // Adding getCacheCapacity() new URIs to the two items exceeds the cap by two, so exactly
        // two evictions follow, u0 first and then u1.
        for (int i = 2; i < AudioCacheService.getCacheCapacity() + 2; i++) {
            service.setItemStatus("u" + i, CacheItem.Status.QUEUED);
        }

        Intent deleted = host.await(BROADCAST + "DELETED");
        // u0's report carries its file's path, and the file is gone along with the item.
        assertEquals(deletable.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(deletable.exists());
        assertFalse(service.isTracked("u0"));
        // u1's directory cannot be deleted, so its eviction must answer ERROR naming u1.
        Intent error = host.await(BROADCAST + "ERROR");
        assertEquals("u1", error.getStringExtra(EXTRA + "FILE"));
        assertEquals(host.context.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}

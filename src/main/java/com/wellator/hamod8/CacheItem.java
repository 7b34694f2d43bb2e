/*
 * A mutable record per URI whose defaults are no file name, not downloaded, READY and progress 0;
 * empty() returns a new one on each call.
 */
package com.wellator.hamod8;

/**
 * What the cache knows of one URI.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item of a URI that is not tracked.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Plain constants with no fields or methods, grouped by job phase: load, then expand, then save,
 * each with its running and ending values.
 */
package com.wellator.hamod8;

/**
 * The state of the playlist manager's last job, as kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

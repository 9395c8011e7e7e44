/*
 * Where a title's download stands in the reader.
 */
package com.garridex.readerlibrary.content;

public enum DownloadStatus {
    NOT_DOWNLOADED,
    QUEUED,
    DOWNLOADING,
    PAUSED,
    FAILED,
    COMPLETE
}

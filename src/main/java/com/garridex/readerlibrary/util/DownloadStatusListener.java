/*
 * Told when a title's download status or openability changes in the reader.
 */
package com.garridex.readerlibrary.util;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;

public interface DownloadStatusListener {

    /**
     * @param progress the new progress, or null when it did not change
     */
    void onStatusChanged(String volumeID, DownloadStatus downloadStatus, DownloadProgress progress);

    void onOpenableChanged(String volumeID, boolean isOpenable);
}

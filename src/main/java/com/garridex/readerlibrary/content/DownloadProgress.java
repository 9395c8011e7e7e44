/*
 * How far a download has got, as a percentage from 0 to 100.
 */
package com.garridex.readerlibrary.content;

public class DownloadProgress {
    private final int mPercent;

    public DownloadProgress(int percent) {
        mPercent = Math.max(0, Math.min(100, percent));
    }

    public int getPercent() {
        return mPercent;
    }
}

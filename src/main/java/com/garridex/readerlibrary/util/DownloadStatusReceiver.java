/*
 * Hands the reader's download broadcasts to a DownloadStatusListener: a title's new download
 * status (with its progress when the reader sends one) and whether it can be opened now.
 */
package com.garridex.readerlibrary.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;

/**
 * Registering with getIntentFilter gives onReceive both actions; other actions reaching it are
 * ignored.
 */
public class DownloadStatusReceiver extends BroadcastReceiver {
    /**
     * The action strings must match exactly what the sender broadcasts, because both the filter
     * and onReceive compare against them.
     */
    public static final String ACTION_DOWNLOAD_STATUS_CHANGED = "com.kobobooks.android.DownloadStatusChanged";
    public static final String ACTION_OPENABLE_CHANGED = "com.kobobooks.android.OpenableChanged";
    public static final String EXTRA_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
    public static final String EXTRA_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String EXTRA_IS_OPENABLE = "IS_OPENABLE";

    private final DownloadStatusListener mListener;

    public DownloadStatusReceiver(DownloadStatusListener listener) {
        mListener = listener;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter(ACTION_DOWNLOAD_STATUS_CHANGED);
        filter.addAction(ACTION_OPENABLE_CHANGED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both actions name the title through the "ContentID" extra; when the sender leaves it
        // out, null is passed on unchecked.
        String volumeId = intent.getStringExtra("ContentID");
        if (ACTION_DOWNLOAD_STATUS_CHANGED.equals(intent.getAction())) {
            // Without the progress extra the listener gets null, which its contract reads as
            // unchanged; the 0 default is never used because hasExtra was checked first.
            DownloadProgress progress = intent.hasExtra(EXTRA_DOWNLOAD_PROGRESS)
                    ? new DownloadProgress(intent.getIntExtra(EXTRA_DOWNLOAD_PROGRESS, 0)) : null;
            String statusName = intent.getStringExtra(EXTRA_DOWNLOAD_STATUS);
            // A status broadcast with no name, or with a name that does not spell a DownloadStatus
            // constant exactly, is dropped, so the listener never sees a null status.
            if (statusName == null) {
                return;
            }
            DownloadStatus status;
            try {
                status = DownloadStatus.valueOf(statusName);
            } catch (IllegalArgumentException e) {
                return;
            }
            mListener.onStatusChanged(volumeId, status, progress);
        } else if (ACTION_OPENABLE_CHANGED.equals(intent.getAction())) {
            // A missing IS_OPENABLE extra reads as false.
            mListener.onOpenableChanged(volumeId, intent.getBooleanExtra(EXTRA_IS_OPENABLE, false));
        }
    }
}

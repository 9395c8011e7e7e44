/*
 * Keeps a title's download views in step with its download state. The download button shows while
 * the download is not complete, its icon level being the DownloadStatus ordinal and its arc the
 * download progress; the cover (and the optional overlay view) is dimmed while the title cannot be
 * opened. setVolumeInfo names the title the views show; a new title starts from a clean state.
 */
package com.garridex.readerlibrary.flow.ui;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.view.ProgressButton;

public class DownloadableStateManager {

    private ProgressButton mDownloadButton;
    private View mOverlayView;
    private ImageView mCoverView;
    private String mVolumeId;

    public void setDownloadViews(ProgressButton downloadButton, View overlayView) {
        mDownloadButton = downloadButton;
        mOverlayView = overlayView;
    }

    public void setCoverView(ImageView coverView) {
        mCoverView = coverView;
    }

    /**
     * Shows the views as for a downloaded title, or one not yet downloaded; the progress arc is
     * cleared only when the title differs from the one shown before.
     */
    public void setVolumeInfo(String volumeId, boolean isDownloaded) {
        if (mDownloadButton != null && (volumeId == null || !volumeId.equals(mVolumeId))) {
            mDownloadButton.setProgress(0);
        }
        mVolumeId = volumeId;
        if (isDownloaded) {
            hideViews();
        } else {
            updateDownloadStatus(DownloadStatus.NOT_DOWNLOADED, null, false);
        }
    }

    /**
     * @param progress the download's progress, or null to keep the progress shown
     */
    public void updateDownloadStatus(DownloadStatus status, DownloadProgress progress, boolean isOpenable) {
        if (status == null) {
            status = DownloadStatus.NOT_DOWNLOADED;
        }
        if (mDownloadButton != null) {
            boolean complete = status == DownloadStatus.COMPLETE;
            mDownloadButton.setVisibility(complete ? View.GONE : View.VISIBLE);
            mDownloadButton.setImageLevel(status.ordinal());
            if (status == DownloadStatus.NOT_DOWNLOADED) {
                mDownloadButton.setProgress(0);
            } else if (progress != null) {
                mDownloadButton.setProgress(progress.getPercent() / 100f);
            }
        }
        setDimmed(!isOpenable);
    }

    public void hideViews() {
        if (mDownloadButton != null) {
            mDownloadButton.setVisibility(View.GONE);
        }
        setDimmed(false);
    }

    private void setDimmed(boolean dimmed) {
        if (mOverlayView != null) {
            mOverlayView.setVisibility(dimmed ? View.VISIBLE : View.GONE);
        }
        if (mCoverView != null) {
            if (dimmed) {
                mCoverView.setColorFilter(mCoverView.getResources().getColor(R.color.arl__cover_download_overlay_color),
                        PorterDuff.Mode.SRC_ATOP);
            } else {
                mCoverView.clearColorFilter();
            }
        }
    }
}

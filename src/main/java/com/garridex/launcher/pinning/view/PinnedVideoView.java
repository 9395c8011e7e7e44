/*
 * Shows a pinned video as a thumbnail with optional source and title lines, and can switch to a
 * thumbnail-only hero layout. The static fromXml/fromView pair inflates or reuses the view, binds
 * a MovieInfo to it and starts a Picasso load into the thumbnail with this view as the callback.
 * When that load succeeds, onSuccess resizes the view through adjustNewSize, using the aspect
 * ratio stored during binding. Pressed and multi-select overlays are painted over the children in
 * dispatchDraw.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.launcher2.ModelBinder;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.MovieInfo;
import com.garridex.launcher.multiselect.MultiSelectUtils;
import com.garridex.launcher.resize.ClusterResizeViewHelper;
import com.garridex.launcher.view.HeroView;
import com.garridex.launcher.view.OverlayImageView;
import com.garridex.pinning.types.OpenGraphResult;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * View class for showing a video pin.
 */
public class PinnedVideoView extends LinearLayout implements HeroView, ModelBinder.UnbindableView,
        ClusterResizeViewHelper.ResizeView, Callback {

    protected OverlayImageView mVideoThumbnail;
    protected TextView mVideoTitle;
    protected TextView mSourceTitle;
    /**
     * Set by enableHeroMode and cleared by disableHeroMode; while it is true, onSuccess leaves the
     * view size alone.
     */
    private boolean mHeroMode;
    /**
     * Copied from the bound item's imageAspectRatio in fromView; adjustNewSize changes the height
     * only when it is below 1.0, which includes the default 0.
     */
    private float mAspectRatio;

    public PinnedVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedVideoView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSourceTitle = (TextView) findViewById(R.id.sourceTitle);
        mVideoTitle = (TextView) findViewById(R.id.videoTitle);
        mVideoThumbnail = (OverlayImageView) findViewById(R.id.videoThumbnail);
    }

    @Override
    public void unbind() {
        // Drops the pending load and the thumbnail drawable so an unbound view keeps no image from
        // its last pin.
        Picasso.with(getContext()).cancelRequest(mVideoThumbnail);
        mVideoThumbnail.setImageDrawable(null);
    }

    public static PinnedVideoView fromXml(Launcher launcher, ViewGroup tapestry, MovieInfo itemInfo) {
        // Inflates without attaching, so the parent only supplies layout params and the caller
        // decides where the view is added.
        PinnedVideoView view = (PinnedVideoView) LayoutInflater.from(launcher).inflate(R.layout.pinned_movie, tapestry, false);
        return fromView(view, launcher, itemInfo);
    }

    public static PinnedVideoView fromView(View oldView, Launcher launcher, MovieInfo pinInfo) {

        // Returns null rather than throwing when the view to reuse is of another type, so callers
        // must check for null.
        if (!(oldView instanceof PinnedVideoView)) {
            return null;
        }
        PinnedVideoView view = (PinnedVideoView) oldView;

        if (pinInfo.imageUri != null) {
            RequestCreator request = Picasso.with(launcher).load(pinInfo.imageUri);

            // With a known aspect ratio the image is downsized before display: the width is spanX
            // minus the frame on both sides, scaled by the percentile resource. E.g. spanX 400,
            // frame 10 and percentile 80 give (400 - 20) * 0.8 = 304, and ratio 1.5 gives a height
            // of 304 / 1.5 = 202.
            if (pinInfo.imageAspectRatio > 0.0f) {
                Resources resources = launcher.getResources();
                float scaleFactor = resources
                        .getInteger(R.integer.pinned_item_orientation_scale_percentile) / 100.0f;
                int pinFrameX2 = resources.getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
                int imageWidth = (int) ((pinInfo.spanX - pinFrameX2) * scaleFactor);
                int imageHeight = (int) (imageWidth / pinInfo.imageAspectRatio);
                request = request.resize(imageWidth, imageHeight);
            }

            // This view is the Picasso callback, so onSuccess resizes it once the image arrives.
            request.into(view.mVideoThumbnail, view);
        }

        view.setBackgroundResource(R.drawable.tapestry_thumbnail_bg);
        view.setTag(pinInfo);
        view.mAspectRatio = pinInfo.imageAspectRatio;
        // Both text lines are hidden and the source text cleared first, so a reused view keeps
        // nothing from its previous pin; disableHeroMode later relies on that cleared text to
        // decide whether to show the source line.
        view.mVideoTitle.setVisibility(View.GONE);
        view.mSourceTitle.setVisibility(View.GONE);
        view.mSourceTitle.setText(null);
        OpenGraphResult openGraph = pinInfo.getOpenGraphResult();
        if (openGraph != null &&
                !TextUtils.isEmpty(openGraph.providerName)) {
            //noinspection ConstantConditions
            view.mSourceTitle.setText(openGraph.providerName);
            view.mSourceTitle.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(pinInfo.title)) {
            //noinspection ConstantConditions
            view.mVideoTitle.setText(pinInfo.title);
            view.mVideoTitle.setVisibility(View.VISIBLE);
        }
        // Clicks are handled by the Launcher; the bound MovieInfo is available as the view's tag.
        view.setOnClickListener(launcher);
        return view;

    }

    /**
     * Hero mode shows only the thumbnail: both text lines are hidden, the thumbnail's bottom
     * margin is removed, and the flag stops onSuccess from resizing.
     */
    public void enableHeroMode() {
        mHeroMode = true;
        mSourceTitle.setVisibility(View.GONE);
        mVideoTitle.setVisibility(View.GONE);
        MarginLayoutParams lp = (MarginLayoutParams) mVideoThumbnail.getLayoutParams();
        lp.bottomMargin = 0;
    }

    public void disableHeroMode() {
        mHeroMode = false;
        // The source line comes back only if fromView gave it text, while the title line is shown
        // unconditionally; the bottom margin is restored from resources.
        if (!TextUtils.isEmpty(mSourceTitle.getText())) {
            mSourceTitle.setVisibility(View.VISIBLE);
        }
        mVideoTitle.setVisibility(View.VISIBLE);
        MarginLayoutParams lp = (MarginLayoutParams) mVideoThumbnail.getLayoutParams();
        lp.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.pinned_video_thumb_margin_bottom);
    }

    @Override
    public void onSuccess() {
        // Resizing works on the inner area without the frame: the frame is removed from both
        // dimensions, adjustNewSize recomputes the height and the frame is added back. E.g. 320 x
        // 320 params with a frame of 10 give 300 x 300 to adjust.
        if (!mHeroMode) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            int pinFrameX2 = getContext().getResources().getDimensionPixelSize(R.dimen.pinned_item_frame_size) * 2;
            int[] newSizes = new int[]{lp.width - pinFrameX2, lp.height - pinFrameX2};
            adjustNewSize(newSizes);
            lp.width = newSizes[0] + pinFrameX2;
            lp.height = newSizes[1] + pinFrameX2;
            setLayoutParams(lp);
        }
    }

    @Override
    public void onError() {

    }

    @Override
    public void adjustNewSize(int[] outNewSize) {
        // Only for known ratios below 1.0 is the height rebuilt from the width: the measured heights
        // of both text lines, plus the three bottom margins, plus width times the ratio. E.g. width
        // 300, ratio 0.5, text 40 and margins 12 give 40 + 12 + 150 = 202. At 1.0 or above, or with
        // an unknown ratio of 0, the requested height is kept.
        if (mAspectRatio > 0.0f && mAspectRatio < 1.0) {
            int width = outNewSize[0];
            MarginLayoutParams thumbMlp = (MarginLayoutParams)mVideoThumbnail.getLayoutParams();
            MarginLayoutParams sourceMlp = (MarginLayoutParams)mSourceTitle.getLayoutParams();
            MarginLayoutParams titleMlp = (MarginLayoutParams)mVideoTitle.getLayoutParams();
            int height = mSourceTitle.getHeight() + mVideoTitle.getHeight()
                    + thumbMlp.bottomMargin + sourceMlp.bottomMargin + titleMlp.bottomMargin;
            height += (int)(width * mAspectRatio);
            outNewSize[1] = height;
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The pressed overlay is drawn in dispatchDraw from isPressed, so a redraw is posted
        // whenever the state changes.
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the overlays land on top of them.
        super.dispatchDraw(canvas);
        PinnedViewUtils.drawStateOverlay(this, canvas);
        MultiSelectUtils.drawMultiSelectOverlay(this, canvas);
    }
}

/*
 * Adds a magazine date line under the cover of the pinned book tile, plus a new-issue badge and a
 * spoken description built from the issue number and publication name. Each override calls the
 * PinnedBookView version first and then adjusts only the date view, so the parent's layout and
 * binding still run in full. Tiles come from fromXml, which inflates the pinned_magazine layout,
 * or from fromView, which rebinds an existing view. Both depend on onFinishInflate having already
 * found the date view.
 */
package com.garridex.launcher.pinning.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.MagazineInfo;
import com.garridex.readerlibrary.content.MagazineData;

public class PinnedMagazineView extends PinnedBookView {

    private TextView mMagazineDate;

    public PinnedMagazineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PinnedMagazineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedMagazineView(Context context) {
        super(context);
    }

    /**
     * Casts the parent's stored item back to MagazineInfo. This assumes the tile was bound through
     * fromView with a MagazineInfo; any other item type makes the cast throw.
     */
    protected MagazineInfo getMagazineInfo() {
        return (MagazineInfo) getBookInfo();
    }

    @Override
    protected int calculateNonBookCoverHeight() {
        int nonMagazineCoverHeight = getResources().getDimensionPixelSize(R.dimen.pinned_magazine_date_height);
        return super.calculateNonBookCoverHeight() + nonMagazineCoverHeight;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mMagazineDate = (TextView) findViewById(R.id.magazine_date);
    }

    @Override
    protected void setViewFromBookData() {
        super.setViewFromBookData();
        // The badge id starts at 0 so that when there is no magazine data, or the issue is not
        // new, the compound-drawable call below clears any badge left from an earlier binding.
        int notificationResourceId = 0;
        MagazineData magazineData = getMagazineInfo().getMagazineData();
        if(null != magazineData && magazineData.isNew()) {
            notificationResourceId = R.drawable.magazine_new_issue_notification_icon;
        }

        // The content description is replaced only when magazine data exists; otherwise the
        // existing description is kept.
        if(null != magazineData) {
            String contentDescription = getContext().getString(R.string.talkback_magazine_content,
                    Integer.toString(magazineData.getIssueNumber()), magazineData.getPublicationName());
            setContentDescription(contentDescription);
        }

        mMagazineDate.setCompoundDrawablesWithIntrinsicBounds(notificationResourceId, 0, 0, 0);
    }

    @Override
    protected void setupView(Launcher launcher, BookInfo bookInfo) {
        super.setupView(launcher, bookInfo);
        // The date row shows the item's title, set after the parent has bound the rest of the
        // tile.
        mMagazineDate.setText(bookInfo.title);
    }

    /**
     * Hero mode hides the date row and swaps the container background. disableHeroMode reverses
     * both changes, so the two methods must stay paired.
     */
    @Override
    public void enableHeroMode() {
        super.enableHeroMode();
        mBookContainer.setBackgroundResource(R.drawable.tapestry_thumbnail_bg);
        mMagazineDate.setVisibility(View.GONE);
    }

    @Override
    public void disableHeroMode() {
        super.disableHeroMode();
        mMagazineDate.setVisibility(View.VISIBLE);
        mBookContainer.setBackgroundResource(R.drawable.tapestry_book_magazine_thumbnail_bg);
    }

    public static PinnedMagazineView fromXml(Launcher launcher, ViewGroup parent, MagazineInfo magazineInfo) {
        PinnedMagazineView bookView = (PinnedMagazineView) LayoutInflater.from(launcher)
                .inflate(R.layout.pinned_magazine, parent, false);
        return fromView(bookView, launcher, magazineInfo);

    }

    /**
     * Returns null, without touching the view, when pinnedView is of another class, so callers
     * must check the result.
     */
    public static PinnedMagazineView fromView(View pinnedView, Launcher launcher, MagazineInfo magazineInfo) {
        PinnedMagazineView bookView = pinnedView instanceof PinnedMagazineView ?( PinnedMagazineView)pinnedView :
                null;

        if(bookView != null) {
            bookView.setupView(launcher, magazineInfo);
        }
        return bookView;
    }
}

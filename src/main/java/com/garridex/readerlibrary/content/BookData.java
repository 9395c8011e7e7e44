/*
 * One title of the reader (a book; MagazineData and StackData extend it) as read from the reader's
 * content provider: what it is, whether it is in the library, bought, previewed, sideloaded,
 * downloaded, open or finished, and how far it has been read. Columns the query left out keep
 * their defaults, so callers can ask for the download columns only when they need them.
 */
package com.garridex.readerlibrary.content;

import android.database.Cursor;

public class BookData {
    /** Columns every lookup asks for; download_status, download_progress and is_openable are extra. */
    public static final String[] COLUMNS = {
            "id", "type", "title", "author", "image_key", "in_library", "accessibility",
            "is_sideloaded", "is_new", "is_open", "is_finished", "bookmark_progress", "date_last_read",
            "price", "currency", "progressive_download", "description", "publication_id",
            "publication_name", "issue_number", "publication_date"
    };

    private String mId;
    private String mTitle;
    private String mAuthor;
    private String mImageKey;
    private boolean mInLibrary;
    private ContentAccessibility mAccessibility;
    private boolean mIsSideloaded;
    private boolean mIsNew;
    private boolean mIsOpen;
    private boolean mIsFinished;
    private boolean mIsOpenable;
    private float mBookmarkProgress;
    private long mDateLastRead;
    private Price mPrice;
    private boolean mProgressiveDownload;
    private DownloadStatus mDownloadStatus;
    private DownloadProgress mDownloadProgress;

    public BookData(Cursor c) {
        mId = string(c, "id", null);
        mTitle = string(c, "title", "");
        mAuthor = string(c, "author", "");
        mImageKey = string(c, "image_key", null);
        mInLibrary = number(c, "in_library", 1) != 0;
        mAccessibility = ContentAccessibility.valueOf(string(c, "accessibility", "FULL"));
        mIsSideloaded = number(c, "is_sideloaded", 0) != 0;
        mIsNew = number(c, "is_new", 0) != 0;
        mIsOpen = number(c, "is_open", 0) != 0;
        mIsFinished = number(c, "is_finished", 0) != 0;
        mBookmarkProgress = (float) number(c, "bookmark_progress", 0);
        mDateLastRead = (long) number(c, "date_last_read", 0);
        mPrice = new Price(number(c, "price", 0), string(c, "currency", null));
        mProgressiveDownload = number(c, "progressive_download", 0) != 0;
        mDownloadStatus = DownloadStatus.valueOf(string(c, "download_status", "NOT_DOWNLOADED"));
        mDownloadProgress = new DownloadProgress((int) number(c, "download_progress", 0));
        mIsOpenable = number(c, "is_openable", isDownloaded() ? 1 : 0) != 0;
    }

    protected static String string(Cursor c, String column, String fallback) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? fallback : c.getString(index);
    }

    protected static double number(Cursor c, String column, double fallback) {
        int index = c.getColumnIndex(column);
        return index < 0 || c.isNull(index) ? fallback : c.getDouble(index);
    }

    /**
     * Copies every field of other into this object, so references to this object see new data.
     */
    public void set(BookData other) {
        mId = other.mId;
        mTitle = other.mTitle;
        mAuthor = other.mAuthor;
        mImageKey = other.mImageKey;
        mInLibrary = other.mInLibrary;
        mAccessibility = other.mAccessibility;
        mIsSideloaded = other.mIsSideloaded;
        mIsNew = other.mIsNew;
        mIsOpen = other.mIsOpen;
        mIsFinished = other.mIsFinished;
        mIsOpenable = other.mIsOpenable;
        mBookmarkProgress = other.mBookmarkProgress;
        mDateLastRead = other.mDateLastRead;
        mPrice = other.mPrice;
        mProgressiveDownload = other.mProgressiveDownload;
        mDownloadStatus = other.mDownloadStatus;
        mDownloadProgress = other.mDownloadProgress;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public String getImageKey() {
        return mImageKey;
    }

    public Price getPrice() {
        return mPrice;
    }

    public ContentAccessibility getAccessibility() {
        return mAccessibility;
    }

    public void setAccessibility(ContentAccessibility accessibility) {
        mAccessibility = accessibility;
    }

    public boolean isInLibrary() {
        return mInLibrary;
    }

    public void setInLibrary(boolean inLibrary) {
        mInLibrary = inLibrary;
    }

    public boolean isPreview() {
        return mAccessibility == ContentAccessibility.PREVIEW;
    }

    /** Previews and titles not yet owned can be bought; sideloaded files never. */
    public boolean isPurchasable() {
        return !mIsSideloaded && mAccessibility != ContentAccessibility.FULL;
    }

    public boolean isSideloaded() {
        return mIsSideloaded;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void setIsOpen(boolean isOpen) {
        mIsOpen = isOpen;
    }

    public void setIsFinished(boolean isFinished) {
        mIsFinished = isFinished;
    }

    /** An open title that is not finished yet can be marked as finished. */
    public boolean canBeClosed() {
        return mIsOpen && !mIsFinished;
    }

    public boolean isOpenable() {
        return mIsOpenable;
    }

    public void setIsOpenable(boolean isOpenable) {
        mIsOpenable = isOpenable;
    }

    public float getBookmarkProgress() {
        return mBookmarkProgress;
    }

    public void setBookmarkProgress(float bookmarkProgress) {
        mBookmarkProgress = bookmarkProgress;
    }

    public long getDateLastRead() {
        return mDateLastRead;
    }

    public void setDateLastRead(long dateLastRead) {
        mDateLastRead = dateLastRead;
    }

    public boolean supportsProgressiveDownload() {
        return mProgressiveDownload;
    }

    public DownloadStatus getDownloadStatus() {
        return mDownloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        mDownloadStatus = downloadStatus;
    }

    public DownloadProgress getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(DownloadProgress downloadProgress) {
        mDownloadProgress = downloadProgress;
    }

    public boolean isDownloaded() {
        return mDownloadStatus == DownloadStatus.COMPLETE;
    }

    /** A store title of the user's library (not a sideloaded file) that is on the device. */
    public boolean isLibraryBookDownloaded() {
        return mInLibrary && !mIsSideloaded && isDownloaded();
    }

    /** A store title of the user's library (not a sideloaded file) that is not on the device. */
    public boolean isLibraryBookNotDownloaded() {
        return mInLibrary && !mIsSideloaded && !isDownloaded();
    }
}

/*
 * One magazine issue of the reader: a BookData with its publication, issue number and date.
 */
package com.garridex.readerlibrary.content;

import android.database.Cursor;

/**
 * Adds a magazine issue's publication id and name, issue number and publication date, read from
 * the same cursor as the shared fields; set copies them only from another magazine.
 */
public class MagazineData extends BookData {
    private String mPublicationId;
    private String mPublicationName;
    private int mIssueNumber;
    private long mPublicationDate;

    /**
     * A missing or null column falls back to no publication id, an empty name, issue 0 and date 0;
     * issue_number is read as a double and truncated, so 12.0 gives 12.
     */
    public MagazineData(Cursor c) {
        super(c);
        mPublicationId = string(c, "publication_id", null);
        mPublicationName = string(c, "publication_name", "");
        mIssueNumber = (int) number(c, "issue_number", 0);
        mPublicationDate = (long) number(c, "publication_date", 0);
    }

    @Override
    public void set(BookData other) {
        super.set(other);
        // A plain BookData source updates only the shared fields and leaves this issue's magazine
        // fields unchanged.
        if (other instanceof MagazineData) {
            MagazineData magazine = (MagazineData) other;
            mPublicationId = magazine.mPublicationId;
            mPublicationName = magazine.mPublicationName;
            mIssueNumber = magazine.mIssueNumber;
            mPublicationDate = magazine.mPublicationDate;
        }
    }

    public String getPublicationID() {
        return mPublicationId;
    }

    public String getPublicationName() {
        return mPublicationName;
    }

    public int getIssueNumber() {
        return mIssueNumber;
    }

    public long getPublicationDate() {
        return mPublicationDate;
    }
}

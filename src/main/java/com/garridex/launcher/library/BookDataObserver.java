/*
 * Narrows the cache's change notifications to one book: update passes the BookData to onUpdate
 * only when its id equals the id given to setBookId, and until then nothing matches.
 */
package com.garridex.launcher.library;

import com.garridex.readerlibrary.content.BookData;

import java.util.Observable;
import java.util.Observer;

public abstract class BookDataObserver implements Observer {

    private String mBookId;

    public void setBookId(String bookId) {
        mBookId = bookId;
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof BookData &&
                ((BookData)data).getId().equals(mBookId)) {
            onUpdate((BookData)data);
        }
    }

    public abstract void onUpdate(BookData data);


}

/*
 * Holds one process-wide map from volume id to BookData and is also the Observable that announces
 * changes to those entries. Writers fetch an entry with getBook, change it, then call
 * notifyBookChanged so every registered observer receives that BookData.
 */
package com.garridex.launcher.library;

import com.garridex.readerlibrary.content.BookData;

import java.util.HashMap;
import java.util.Observable;

public class BookDataCache extends Observable {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static BookDataCache sInstance = new BookDataCache();
    private HashMap<String, BookData> mBookDataCache;

    private BookDataCache() {
        mBookDataCache = new HashMap<String, BookData>();
    }

    public static BookDataCache getInstance() {
        return sInstance;
    }

    public BookData getBook(String volumeId) {
        return mBookDataCache.get(volumeId);
    }

    public void addOrUpdateBook(BookData data) {
        BookData oldData = mBookDataCache.get(data.getId());
        if (oldData == null) {
            mBookDataCache.put(data.getId(), data);
        } else {
            // The cached object may be referenced elsewhere, so update its fields in place
            // instead of replacing the reference in the map.
            oldData.set(data);
        }
    }

    public void removeBook(String volumeId) {
        mBookDataCache.remove(volumeId);
    }

    public void notifyBookChanged(BookData data) {
        // Observable.notifyObservers does nothing unless the changed flag is set first, so this
        // call must come before it.
        setChanged();
        notifyObservers(data);
    }
}

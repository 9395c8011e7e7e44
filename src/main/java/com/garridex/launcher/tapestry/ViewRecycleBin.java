/*
 * Keeps one queue of scrapped views per view type, indexed 0 to viewTypeCount-1. recycleView
 * resets a view's visual state and appends it; getViewForType takes the oldest view of that type,
 * or null when none is cached. Types outside the range are ignored on recycle and return null on
 * lookup. trimCache empties every queue; each bin registers with MemoryChecker, whose trims empty it.
 */
package com.garridex.launcher.tapestry;

import android.view.View;

import com.garridex.launcher.memory.MemoryChecker;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Caches scrapped views per view type so they can be reused.
 */
public class ViewRecycleBin implements MemoryChecker.MemoryHolder {
    private static final String TAG = "ViewRecycleBin";
    private static final boolean DEBUG = false;
    
    private int mNumViewTypes;
    private ArrayList<LinkedList<View>> mViewCaches;
    private int mNumViewsInCache = 0;

    public ViewRecycleBin(int viewTypeCount) {
        mNumViewTypes = viewTypeCount;

        //initialize all view types
        mViewCaches = new ArrayList<LinkedList<View>>(viewTypeCount);
        for (int i=0; i < viewTypeCount; i++) {
            LinkedList<View> cache = new LinkedList<View>();
            mViewCaches.add(cache);
        }
        MemoryChecker.registerMemoryHolder(this);
    }

    @Override
    public void trimMemory(int level) {
        trimCache();
    }
    
    public View getViewForType(int type) {
        if (!isValidType(type)) {
            return null;
        }
        return getViewFromCache(type);
    }

    public void trimCache() {
        for(LinkedList<View> cache : mViewCaches) {
            cache.clear();
        }
        mNumViewsInCache = 0;
    }
    
    public void recycleView(View scrapView, int type) {
        if (!isValidType(type)) {
            return;
        }
        resetViewState(scrapView);
        
        LinkedList<View> cache = mViewCaches.get(type);
        cache.addLast(scrapView);
    }

    private boolean isValidType(int type) {
        return (type >= 0 && type < mNumViewTypes);
    }
    
    private View getViewFromCache(int type) {
        LinkedList<View> cache = mViewCaches.get(type);
        if (!cache.isEmpty()) {
            // Views leave from the front and enter at the back, so the oldest scrapped view is
            // reused first.
            return cache.removeFirst();
        }
        return null;
    }
    
    /**
     * A reused view starts visible, fully opaque and unscaled, and carries no tag from the item it
     * last showed.
     */
    private void resetViewState(View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1.0f);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        view.setTag(null);
    }
}

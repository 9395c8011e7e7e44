/*
 * Scales memory trimming to current heap pressure and fans it out to every registered
 * MemoryHolder. Holders are kept only through weak references in one static list, and dead entries
 * are dropped whenever the list is walked. A trim pass starts from two places: checkMemoryUsage
 * measures the heap itself, and onTrimMemory forwards system trim callbacks.
 */
package com.garridex.launcher.memory;

import android.content.ComponentCallbacks2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MemoryChecker {

    private static final boolean DEBUG = false;
    public static final String TAG = "MemoryChecker";

    public static final int TRIM_NONE = 0;
    public static final int TRIM_SOME = 50;
    public static final int TRIM_ALL = 100;

    public interface MemoryHolder {
        void trimMemory(int level);
    }

    /**
     * Weak references let a holder be collected without unregistering, so any entry may read null
     * and every walk must handle that.
     */
    private static ArrayList<WeakReference<MemoryHolder>> sMemoryHolders = new ArrayList<WeakReference<MemoryHolder>>();

    public static void registerMemoryHolder(MemoryHolder memoryHolder) {
        sMemoryHolders.add(new WeakReference<MemoryHolder>(memoryHolder));
    }

    public static void unregisterMemoryHolder(MemoryHolder memoryHolder) {
        // Walks backwards so that removing index i does not shift entries that have not been
        // checked yet; it also drops collected entries.
        for (int i = sMemoryHolders.size() - 1; i >= 0; i--) {
            WeakReference<MemoryHolder> reference = sMemoryHolders.get(i);
            if (reference.get() == null || reference.get() == memoryHolder) {
                sMemoryHolders.remove(i);
            }
        }
    }

    public static void checkMemoryUsage() {
        long totMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long maxMem = Runtime.getRuntime().maxMemory();

        double allocMem = totMem - freeMem;
        // Usage is used heap over the maximum heap. With 60 MB used of a 100 MB max, usage is 0.6,
        // which gives TRIM_SOME. At 75 MB it gives TRIM_ALL, and at 50 MB or below nothing is
        // dispatched.
        double usage = allocMem / maxMem;
        int trimLevel = TRIM_NONE;
        if (usage > 0.7f) {
            trimLevel = TRIM_ALL;
        } else if (usage > 0.5) {
            trimLevel = TRIM_SOME;
        }
        if (trimLevel > TRIM_NONE) {
            dispatchTrimMemory(trimLevel);
        }
    }

    public static void onTrimMemory(int level) {
        // System levels below TRIM_MEMORY_MODERATE are ignored, and every higher level maps to
        // TRIM_ALL.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            dispatchTrimMemory(TRIM_ALL);
        }
    }

    private static void dispatchTrimMemory(int level) {
        for (int i = sMemoryHolders.size() - 1; i >= 0; i--) {
            WeakReference<MemoryHolder> memoryHolderRef = sMemoryHolders.get(i);
            MemoryHolder memoryHolder = memoryHolderRef.get();
            if (memoryHolder == null) {
                sMemoryHolders.remove(i);
            } else {
                memoryHolder.trimMemory(level);
            }
        }
    }
}

/*
 * Keeps cached BookData in step with reading, purchase, library and download events. Broadcasts
 * matching the static filter reach onReceive, which reads the volume id from the ContentID extra
 * and dispatches on the action; the DownloadStatusListener callbacks do the same for download
 * state. Each handler looks the book up in BookDataCache, changes it in place and calls
 * notifyBookChanged, so BookDataObserver instances for that id can refresh. Books not in the cache
 * are ignored.
 */
package com.garridex.launcher.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.garridex.readerlibrary.content.BookData;
import com.garridex.readerlibrary.content.ContentAccessibility;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.util.DownloadStatusListener;

public class BooksReceiver extends BroadcastReceiver implements DownloadStatusListener {

    /**
     * Shared filter listing exactly the five actions onReceive dispatches on; any other action
     * falls through the chain untouched.
     */
    private static IntentFilter sIntentFilter;

    static {
        sIntentFilter = new IntentFilter();
        sIntentFilter.addAction("com.kobobooks.android.BookProgressChanged");
        sIntentFilter.addAction("com.kobobooks.android.BookOpened");
        sIntentFilter.addAction("com.kobobooks.android.BookClosed");
        sIntentFilter.addAction("com.kobobooks.android.PurchaseComplete");
        sIntentFilter.addAction("com.kobobooks.android.BookAddedToLibrary");
    }
    public static IntentFilter getIntentFilter() {
        return sIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String bookAction = intent.getAction();
        String volumeId = intent.getStringExtra("ContentID");

        if ("com.kobobooks.android.BookProgressChanged".equals(bookAction)) {
            // Progress extras are read as doubles, defaulting to 0 when absent, and narrowed to
            // float.
            float progress = (float)intent.getDoubleExtra("BOOK_PROGRESS_INTENT_PARAM", 0f);
            float prevProgress = (float)intent.getDoubleExtra("PREV_BOOK_PROGRESS_INTENT_PARAM", 0f);
            updateProgress(volumeId, progress, prevProgress);
        } else if ("com.kobobooks.android.BookClosed".equals(bookAction)) {
            // A missing finished flag counts as not finished, so closing also clears an earlier
            // finished state.
            boolean bookFinished = intent.getBooleanExtra("BOOK_FINISHED_INTENT_PARAM", false);
            updateBookClosed(volumeId, bookFinished);
        } else if ("com.kobobooks.android.BookOpened".equals(bookAction)) {
            updateBookOpened(volumeId);
        } else if ("com.kobobooks.android.PurchaseComplete".equals(bookAction)) {
           updateBookPurchased(context, volumeId);
        } else if ("com.kobobooks.android.BookAddedToLibrary".equals(bookAction)) {
            updateBookAddedToLibrary(volumeId);
        }
    }

    private void updateProgress(String volumeId, float progress, float prevProgress) {
        BookData data = BookDataCache.getInstance().getBook(volumeId);
        if (data != null) {
            data.setBookmarkProgress(progress);
            BookDataCache.getInstance().notifyBookChanged(data);
        }
    }

    private void updateBookClosed(String volumeId, boolean bookFinished) {
        BookData data = BookDataCache.getInstance().getBook(volumeId);
        if (data != null) {
            data.setIsOpen(false);
            data.setIsFinished(bookFinished);
            BookDataCache.getInstance().notifyBookChanged(data);
        }
    }

    private void updateBookOpened(final String volumeId) {
        final BookData data = BookDataCache.getInstance().getBook(volumeId);
        if (data != null) {
            // The Handler binds to the looper of the thread running onReceive, normally the main
            // thread, and the open and not-new flags are applied 250 ms later rather than at once.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    data.setIsOpen(true);
                    data.setIsNew(false);
                    BookDataCache.getInstance().notifyBookChanged(data);
                }
            }, 250);
        }
    }

    private void updateBookPurchased(Context context, String volumeId) {
        BookData data = BookDataCache.getInstance().getBook(volumeId);
        if (data != null) {
            data.setAccessibility(ContentAccessibility.FULL);
            BookDataCache.getInstance().notifyBookChanged(data);
        }
        // The library sync service is started whether or not the book was in the cache.
        context.startService(IntentContract.createStartLibrarySyncServiceIntent(true, true));
    }

    private void updateBookAddedToLibrary(String volumeId) {
        BookData data = BookDataCache.getInstance().getBook(volumeId);
        if (data != null) {
            data.setInLibrary(true);
            BookDataCache.getInstance().notifyBookChanged(data);
        }
    }

    @Override
    public void onStatusChanged(String volumeID, DownloadStatus downloadStatus, DownloadProgress progress) {
        BookData data = BookDataCache.getInstance().getBook(volumeID);
        if (data != null) {
            data.setDownloadStatus(downloadStatus);
            if (progress != null) {
                data.setDownloadProgress(progress);
            }
            if (downloadStatus == DownloadStatus.COMPLETE) {
                data.setIsOpenable(true);
            }
            BookDataCache.getInstance().notifyBookChanged(data);
        }
    }

    @Override
    public void onOpenableChanged(String volumeID, boolean isOpenable) {
        BookData data = BookDataCache.getInstance().getBook(volumeID);
        if (data != null) {
            data.setIsOpenable(isOpenable);
            BookDataCache.getInstance().notifyBookChanged(data);
        }
    }
}

/*
 * Marks the books in the displayed tapestry as shown or hidden according to a filter chosen per
 * tapestry, then has them re-sorted or redrawn. filterAndLayoutBookCollection reads the current
 * tapestry's filter from LauncherPrefs and maps it to one of three shared filter instances. That
 * filter writes isFiltered on every BookInfo in the adapter's list. Filters only set flags and
 * never remove books from the list. The enum also supplies display strings for the filter menu and
 * fixed strings for analytics.
 */
package com.garridex.launcher.helpers;

import com.android.launcher2.LauncherSettings;
import com.android.launcher2.Wall;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.view.ClusterLayout;
import com.garridex.readerlibrary.content.DownloadStatus;

import java.util.ArrayList;

public class BookFilteringHelper {

    /**
     * This represents the possible different options for what books can be
     * displayed in the tapestries.
     */
    public static enum TapestryBookListFilterType {
        BY_ALL(R.string.filtering_dialog_all),
        BY_ON_DEVICE(R.string.filtering_dialog_on_device),
        BY_CURRENTLY_READING(R.string.filtering_dialog_currently_reading);

        private int mDisplayStringId;
        TapestryBookListFilterType(int displayStringId) {
            mDisplayStringId = displayStringId;
        }

        /**
         * Gets the string resource ID to be used when displaying these filter types to the user.
         */
        public int getDisplayStringId() {
            return mDisplayStringId;
        }
    }

    /**
     * This interface will be used to take a BookInfo and apply filter information that is stored inside
     * of the BookInfo object instance itself.
     */
    public static interface IBookFilter<T extends BookInfo> {
        /**
         * Based on what criteria this BookFilter is looking for, this method will value the
         * isFiltered BookInfo attribute.
         */
        public void applyBookFilter(T book);
    }

    /**
     * The filters hold no fields, so one instance of each serves every call and every tapestry.
     */
    private static final AllBookFilter sAllBookFilter = new AllBookFilter();
    private static final OnDeviceBookFilter sOnDeviceBookFilter = new OnDeviceBookFilter();
    private static final CurrentlyReadingBookFilter sCurrentlyReadingBookFilter = new CurrentlyReadingBookFilter();

    public static boolean isFilterableTapestry(TapestryInfo tapestry) {
        // A tapestry is filterable when its guid marks a book-list tapestry that is neither the
        // root magazine tapestry nor the stacks tapestry.
        return (LauncherSettings.Favorites.isBookListTapestry(tapestry.guid) && !LauncherSettings.Favorites.isRootMagazineTapestry(tapestry.guid) && !LauncherSettings.Favorites.isKoboStacksTapestry(tapestry.guid));
    }

    /**
     * This will return an array of the filtering options available for a tapestry.
     */
    public static TapestryBookListFilterType[] getFilterOptionsForTapestry(TapestryInfo tapestry) {
        TapestryBookListFilterType[] filterOptions = null;
        // The tapestry argument is not consulted: every tapestry gets the same three options, in
        // the order all, on-device, currently reading.
        filterOptions = new TapestryBookListFilterType[] {
                TapestryBookListFilterType.BY_ALL,
                TapestryBookListFilterType.BY_ON_DEVICE,
                TapestryBookListFilterType.BY_CURRENTLY_READING
        };
        return filterOptions;
    }

    /**
     * Returns an attribute value to be reported as part of an analytics event.
     */
    public static String getAnalyticsAttributeValue(TapestryBookListFilterType filterType) {
        String attributeValue = null;

        // Every current constant has a case, so null is returned only for a constant without one;
        // a null filterType throws NullPointerException at the switch.
        switch (filterType) {
            case BY_ALL:
                attributeValue = "ALL";
                break;
            case BY_ON_DEVICE:
                attributeValue = "ONDEVICE";
                break;
            case BY_CURRENTLY_READING:
                attributeValue = "CURRENTREADING";
                break;
            default:
                break;
        }
        return attributeValue;
    }

    /**
     * This will filter and sort the books inside any Tapestry that is currently being displayed.
     * The current tapestry guid will be used to determine what filtering is being applied.
     */
    public static void filterAndLayoutBookCollection(Launcher launcher) {
        Wall wall = launcher.getWall();
        ClusterLayout bookCollection = wall.getClusterLayout();

        String currentTapestryGUID = wall.getCurrentTapestryGuid();
        // The filter is stored per tapestry guid, so each tapestry keeps its own setting.
        TapestryBookListFilterType currentTapestryFilter = LauncherPrefs.getFilterType(launcher, currentTapestryGUID);
        filterBookCollection(bookCollection.getAdapter().getBookList(), currentTapestryFilter);
        // Flags are already written when the sort-and-layout step runs, so any re-layout it does
        // works on the new isFiltered values.
        boolean isCollectionSortedAndLayedOut = BookSortingHelper.sortAndLayoutBookCollectionIfUsingNonCustomSort(launcher);
        // When that step reports it did not sort and lay out, the adapter is notified directly so
        // the view still reflects the new flags.
        if(!isCollectionSortedAndLayedOut) {
            bookCollection.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * This will apply the corresponding filter to each of the books in a tapestry. It will set the
     * isFiltered attribute for the given book to corroborate to the filter being applied.
     */
    public static void filterBookCollection(final ArrayList<BookInfo> booklist, final TapestryBookListFilterType filterType) {

        IBookFilter<BookInfo> bookFilter = getBookFilterForFilterType(filterType);

        // An empty list leaves nothing changed; otherwise every book is overwritten, so flags from
        // an earlier filter never carry over.
        for (BookInfo book : booklist) {
            bookFilter.applyBookFilter(book);
        }
    }

    /**
     * This will take the BookFilterType and return the actual corresponding book filter.
     * Note: For an unknown filter type, a null filter will be returned.
     */
    private static IBookFilter<BookInfo> getBookFilterForFilterType(TapestryBookListFilterType filterType) {

        IBookFilter<BookInfo> bookFilter = null;

        switch (filterType) {
            case BY_ALL:
                 bookFilter = sAllBookFilter;
                 break;
            case BY_ON_DEVICE:
                 bookFilter = sOnDeviceBookFilter;
                 break;
            case BY_CURRENTLY_READING:
                 bookFilter = sCurrentlyReadingBookFilter;
                 break;
        }
        return bookFilter;
    }

    /**
     * BookFilter that corroborates with TapestryFilterType.BY_ALL. Therefore it will NOT filter out any books
     * from a tapestry.
     */
    public static class AllBookFilter implements IBookFilter<BookInfo> {

        @Override
        public void applyBookFilter(BookInfo book) {
            // A book without bookData is shown by every filter; this filter shows all books either
            // way.
            if (book.bookData == null) {
                book.isFiltered = false;
                return;
            }
            book.isFiltered = false;
        }
    }

    /**
     * BookFilter that corroborates with TapestryFilterType.BY_ON_DEVICE.
     * This will filter out any books whose download status != COMPLETE
     */
    public static class OnDeviceBookFilter implements IBookFilter<BookInfo> {

        @Override
        public void applyBookFilter(BookInfo book) {
            if (book.bookData == null) {
                book.isFiltered = false;
                return;
            } else if (book.bookData.getDownloadStatus() == DownloadStatus.COMPLETE) {
                book.isFiltered = false;
            } else {
                book.isFiltered = true;
            }
        }
    }

    /**
     * BookFilter that corroborates with TapestryFilterType.BY_CURRENTLY_READING.
     * This will filter any books that are not open or whose progress == 0
     */
    public static class CurrentlyReadingBookFilter implements IBookFilter<BookInfo> {

        @Override
        public void applyBookFilter(BookInfo book) {
            if (book.bookData == null) {
                book.isFiltered = false;
                return;
            } else if (book.bookData.isOpen() && book.bookData.getBookmarkProgress() > 0) {
                book.isFiltered = false;
            } else {
                book.isFiltered = true;
            }
        }
    }
}

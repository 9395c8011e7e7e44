/*
 * Orders the items of a book tapestry by the sort chosen for that tapestry, then splits them into
 * the cluster's top and bottom rows through SortingHelper. The choice is kept per tapestry guid in
 * LauncherPrefs. BY_CUSTOM keeps the order the user made by dragging (the rows' stored order
 * values), every other type orders by a field of the books. Only book-list tapestries are sorted;
 * the "IfUsingNonCustomSort" variants do nothing for other tapestries or under BY_CUSTOM.
 */
package com.garridex.launcher.helpers;

import android.content.Context;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.LauncherPrefs;
import com.garridex.launcher.R;
import com.garridex.launcher.item.BookInfo;
import com.garridex.launcher.item.HelpItemInfo;
import com.garridex.launcher.item.MagazineInfo;
import com.garridex.launcher.item.PocketMoreInfo;
import com.garridex.launcher.item.TapestryInfo;
import com.garridex.launcher.tapestry.ClusterAdapter;
import com.garridex.launcher.tapestry.view.ClusterLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookSortingHelper {

    /**
     * The ways the books of a tapestry can be ordered. BY_CUSTOM stays last in every option list,
     * so hiding it in the sort dialog keeps the other positions in step with the options.
     */
    public static enum TapestryBookListSortType {
        BY_RECENTLY_READ(R.string.sorting_sort_by_last_read),
        BY_DATE_ADDED(R.string.sorting_sort_by_date_added),
        BY_TITLE(R.string.sorting_sort_by_title),
        BY_AUTHOR(R.string.sorting_sort_by_author),
        BY_PUBLICATION_DATE(R.string.sorting_sort_by_publication_date),
        BY_PUBLICATION_NAME(R.string.sorting_sort_by_publication_name),
        BY_CUSTOM(R.string.sorting_sort_by_custom);

        private int mDisplayStringId;

        TapestryBookListSortType(int displayStringId) {
            mDisplayStringId = displayStringId;
        }

        /**
         * Gets the string resource ID to be used when displaying this sort type to the user.
         */
        public int getDisplayStringId() {
            return mDisplayStringId;
        }
    }

    public static boolean isSortableTapestry(TapestryInfo tapestry) {
        return tapestry != null && LauncherSettings.Favorites.isBookListTapestry(tapestry.guid);
    }

    public static TapestryBookListSortType[] getSortOptionsForTapestry(TapestryInfo tapestry) {
        if (LauncherSettings.Favorites.isRootMagazineTapestry(tapestry.guid)) {
            return new TapestryBookListSortType[] {TapestryBookListSortType.BY_RECENTLY_READ,
                    TapestryBookListSortType.BY_PUBLICATION_DATE,
                    TapestryBookListSortType.BY_PUBLICATION_NAME, TapestryBookListSortType.BY_CUSTOM};
        }
        if (LauncherSettings.Favorites.isKoboStacksTapestry(tapestry.guid)) {
            return new TapestryBookListSortType[] {TapestryBookListSortType.BY_RECENTLY_READ,
                    TapestryBookListSortType.BY_DATE_ADDED, TapestryBookListSortType.BY_TITLE,
                    TapestryBookListSortType.BY_CUSTOM};
        }
        return new TapestryBookListSortType[] {TapestryBookListSortType.BY_RECENTLY_READ,
                TapestryBookListSortType.BY_DATE_ADDED, TapestryBookListSortType.BY_TITLE,
                TapestryBookListSortType.BY_AUTHOR, TapestryBookListSortType.BY_CUSTOM};
    }

    /**
     * Returns an attribute value to be reported as part of an analytics event.
     */
    public static String getAnalyticsAttributeValue(TapestryBookListSortType sortType) {
        switch (sortType) {
            case BY_RECENTLY_READ:
                return "RECENTLYREAD";
            case BY_DATE_ADDED:
                return "DATEADDED";
            case BY_TITLE:
                return "TITLE";
            case BY_AUTHOR:
                return "AUTHOR";
            case BY_PUBLICATION_DATE:
                return "PUBLICATIONDATE";
            case BY_PUBLICATION_NAME:
                return "PUBLICATIONNAME";
            case BY_CUSTOM:
                return "CUSTOM";
            default:
                return null;
        }
    }

    /**
     * True when the tapestry is a book list whose chosen sort is not BY_CUSTOM.
     */
    public static boolean isUsingNonCustomSort(Context context, String tapestryGuid) {
        return LauncherSettings.Favorites.isBookListTapestry(tapestryGuid)
                && LauncherPrefs.getSortType(context, tapestryGuid) != TapestryBookListSortType.BY_CUSTOM;
    }

    /**
     * Sorts every item shown in the current cluster and lays them out again, filtered items last.
     */
    public static void sortAndLayoutBookCollection(Launcher launcher) {
        ClusterLayout clusterLayout = launcher.getWall().getClusterLayout();
        ClusterAdapter adapter = clusterLayout.getAdapter();
        if (adapter == null) {
            return;
        }
        ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
        for (ItemInfo info : adapter.getUniqueItems()) {
            // The help and view-more placeholders are put back by the adapter itself.
            if (!(info instanceof HelpItemInfo) && !(info instanceof PocketMoreInfo)) {
                items.add(info);
            }
        }
        ArrayList<ItemInfo> topItems = new ArrayList<ItemInfo>();
        ArrayList<ItemInfo> bottomItems = new ArrayList<ItemInfo>();
        sortAndLayout(items, LauncherPrefs.getSortType(launcher, launcher.getWall().getCurrentTapestryGuid()),
                topItems, bottomItems);
        setupNextClusterAnimationDuration(clusterLayout);
        adapter.setData(topItems, bottomItems);
    }

    /**
     * @return true when the collection was sorted and laid out.
     */
    public static boolean sortAndLayoutBookCollectionIfUsingNonCustomSort(Launcher launcher) {
        if (isUsingNonCustomSort(launcher, launcher.getWall().getCurrentTapestryGuid())) {
            sortAndLayoutBookCollection(launcher);
            return true;
        }
        return false;
    }

    /**
     * Under a non-custom sort, takes the item out of the cluster and lays the rest out again.
     * @return true when the item was removed here.
     */
    public static boolean removeSortedItemIfUsingNonCustomSort(Launcher launcher, ItemInfo item) {
        ClusterAdapter adapter = launcher.getWall().getClusterLayout().getAdapter();
        if (adapter == null || !isUsingNonCustomSort(launcher, launcher.getWall().getCurrentTapestryGuid())) {
            return false;
        }
        adapter.removeItem(item);
        sortAndLayoutBookCollection(launcher);
        return true;
    }

    /**
     * A sorted cluster moves many items at once, so its next change animates more slowly.
     */
    public static void setupNextClusterAnimationDuration(ClusterLayout clusterLayout) {
        boolean sorted = isUsingNonCustomSort(clusterLayout.getContext(), LauncherModel.getCurrentTapestryGuid());
        clusterLayout.setTransitionAnimationDuration(sorted ? ClusterLayout.LAYOUT_TRANSITION_DURATION_SORT
                : ClusterLayout.LAYOUT_TRANSITION_DURATION_STANDARD);
    }

    /**
     * Orders items by sortType (books by the sort field, other items after them in their custom
     * order) and fills the two row lists.
     */
    public static void sortAndLayout(List<? extends ItemInfo> items, TapestryBookListSortType sortType,
                                     ArrayList<ItemInfo> topItems, ArrayList<ItemInfo> bottomItems) {
        ArrayList<ItemInfo> sorted = new ArrayList<ItemInfo>(items);
        Collections.sort(sorted, CUSTOM_ORDER);
        if (sortType != TapestryBookListSortType.BY_CUSTOM) {
            // The sort is stable, so non-books keep their custom order behind the books.
            Collections.sort(sorted, new BookComparator(sortType));
        }
        // SortingHelper keeps its running totals in static fields.
        synchronized (SortingHelper.class) {
            SortingHelper.populateTopAndBottomOrderList(sorted, topItems, bottomItems);
        }
    }

    /**
     * Position an item had in the user's layout: its order on the row it starts on.
     */
    private static final Comparator<ItemInfo> CUSTOM_ORDER = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo a, ItemInfo b) {
            return Integer.compare(customOrder(a), customOrder(b));
        }

        private int customOrder(ItemInfo info) {
            if (info.topOrder >= 0 && (info.bottomOrder < 0 || info.topOrder <= info.bottomOrder)) {
                return info.topOrder;
            }
            return info.bottomOrder >= 0 ? info.bottomOrder : Integer.MAX_VALUE;
        }
    };

    private static class BookComparator implements Comparator<ItemInfo> {
        private final TapestryBookListSortType mSortType;

        BookComparator(TapestryBookListSortType sortType) {
            mSortType = sortType;
        }

        @Override
        public int compare(ItemInfo a, ItemInfo b) {
            boolean aBook = a instanceof BookInfo;
            boolean bBook = b instanceof BookInfo;
            if (!aBook || !bBook) {
                return aBook == bBook ? 0 : (aBook ? -1 : 1);
            }
            BookInfo x = (BookInfo) a;
            BookInfo y = (BookInfo) b;
            int result = 0;
            switch (mSortType) {
                case BY_RECENTLY_READ:
                    result = Long.compare(y.mruCounter, x.mruCounter);
                    break;
                case BY_DATE_ADDED:
                    result = Long.compare(y.dateAdded, x.dateAdded);
                    break;
                case BY_AUTHOR:
                    result = compareText(x.sortableAuthor, y.sortableAuthor);
                    break;
                case BY_PUBLICATION_DATE:
                    result = Long.compare(publicationDate(y), publicationDate(x));
                    break;
                case BY_PUBLICATION_NAME:
                    result = compareText(publicationName(x), publicationName(y));
                    if (result == 0) {
                        result = Long.compare(publicationDate(y), publicationDate(x));
                    }
                    break;
                default:
                    break;
            }
            return result != 0 ? result : compareText(x.title, y.title);
        }

        private static long publicationDate(BookInfo info) {
            return info instanceof MagazineInfo ? ((MagazineInfo) info).publicationDate : 0L;
        }

        private static String publicationName(BookInfo info) {
            return info instanceof MagazineInfo ? ((MagazineInfo) info).publicationName : null;
        }

        /**
         * Case-insensitive, with missing or empty text after any real text.
         */
        private static int compareText(String a, String b) {
            boolean aEmpty = a == null || a.isEmpty();
            boolean bEmpty = b == null || b.isEmpty();
            if (aEmpty || bEmpty) {
                return aEmpty == bEmpty ? 0 : (aEmpty ? 1 : -1);
            }
            return a.compareToIgnoreCase(b);
        }
    }
}

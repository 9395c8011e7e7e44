/*
 * A tapestry tile that holds display settings (colour and height index), the shelf or publication
 * it shows and live counters, and reports each change through an optional TapestryChangeListener.
 * Setters call the listener so a bound view updates, and unbind drops the listener so later
 * changes reach no one. The database methods store colour and height as strings. They share one
 * column between shelfId and publicationId, chosen by whether the parent is the root magazine
 * tapestry.
 */
package com.garridex.launcher.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.android.launcher2.ItemInfo;
import com.android.launcher2.LauncherSettings;
import com.android.launcher2.ShortcutInfo;
import com.google.gson.annotations.SerializedName;
import com.garridex.providers.LiveContentRepository;

import java.util.HashMap;

public class TapestryInfo extends ItemInfo {
    private static final String TAG = "TapestryInfo";
    public static final String COLUMN_COLOR_INDEX = "generic3";
    public static final String COLUMN_HEIGHT_INDEX = "generic2";
    public static final String COLUMN_CONTENT_CONTAINER_ID = "generic1";

    public int colorIndex;
    /**
     * Gson uses the name "heightIndex" for this field when serializing and deserializing.
     */
    @SerializedName("heightIndex")
    private int mHeightIndex;
    public String publicationId;
    public String shelfId;
    
    public int childItemCount;
    public ItemInfo heroItemInfo;
    public int numeralValue;
    /**
     * Null until setChangeListener is called and again after unbind; every setter checks it before
     * notifying.
     */
    private TapestryChangeListener mListener;

    public TapestryInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_TAPESTRY;
        spanX = 3;
        spanY = 2;
    }
    
    public void setChangeListener(TapestryChangeListener listener) {
        mListener = listener;
    }

    public void setItemCount(int count) {
        // The listener is notified before childItemCount changes, so the new count reaches it only
        // through the argument.
        if (mListener != null) mListener.onItemCountChange(count);
        childItemCount = count;
    }
    
    public void setNumeralIndicatorCount(int count) {
        if (mListener != null) mListener.onNumeralIndicatorChange(count);
        numeralValue = count;
    }
    
    public void setStatus(int status) {
        if (mListener != null) {
            // A clear 0x800 bit is reported as visible; the listener fires before status is
            // stored.
            mListener.onVisibilityChange((status & 0x800) == 0);
        }
        this.status = status;
    }
    
    public void setHeroItemInfo(ItemInfo item) {
        ItemInfo realInfo = item;
        if (item != null) {
            // For type ITEM_TYPE_APPBAR the hero becomes the shortcut with the highest mruCounter,
            // starting from the current hero: with a current hero at 5 and shortcuts at 3, 7 and 7,
            // the first 7 wins because the comparison is strict.
            if (item.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPBAR) {
                realInfo = heroItemInfo;
                AppBarInfo appInfo = (AppBarInfo) item;
                for (ShortcutInfo shortcut : appInfo.getContents()) {
                    if (realInfo == null || realInfo.mruCounter < shortcut.mruCounter) {
                        realInfo = shortcut;
                    }
                }
            } else if (!item.canBeHeroItem()) {
                // An item that cannot be a hero is ignored, with no notification and heroItemInfo
                // unchanged, whereas null clears the hero.
                return;
            }
        }
        
        if (mListener != null) mListener.onHeroItemChange(realInfo);
        heroItemInfo = realInfo;
    }

    public void setTitle(String title) {
        this.title = title;
        if (mListener != null) mListener.onTitleChange(title);
    }

    public boolean isPinningAllowed() {
        // Pinning needs bit 0x40 to be clear and this tapestry not to be the root.
        return ((status & 0x40) == 0 && !isRootTapestry());
    }

    public int getHeightIndex() {
        return mHeightIndex;
    }

    public void setHeightIndex(int heightIndex) {
        this.mHeightIndex = heightIndex;
        if (mListener != null) {
            mListener.onHeightIndexChange(heightIndex);
        }
    }
    
    public void unbind() {
        super.unbind();
        this.mListener = null;
    }

    /*----- ItemInfo implementation -----*/
    
    public String toString() {
        return "TapestryInfo(childrenCount=" + this.childItemCount + " shelfId=" + shelfId + ") " + super.toString();
    }

    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(COLUMN_COLOR_INDEX, Integer.toString(colorIndex));
        values.put(COLUMN_HEIGHT_INDEX, Integer.toString(mHeightIndex));
        // Under the root magazine tapestry, publicationId is stored in generic1; under any other
        // parent, shelfId is stored there.
        if (!LauncherSettings.Favorites.isRootMagazineTapestry(parent_guid)) values.put(COLUMN_CONTENT_CONTAINER_ID, shelfId);
        else values.put(COLUMN_CONTENT_CONTAINER_ID, publicationId);
    }

    public void onAddToDatabase(ContentValues values, int subsetType) {
        // Superclass fields are written first. FIELDS_POSITION adds colour and height, and subset 6
        // adds shelfId and the title, where String.valueOf writes a null title as the string
        // "null".
        super.onAddToDatabase(values, subsetType);
        switch (subsetType) {
        case FIELDS_POSITION:
            values.put(COLUMN_COLOR_INDEX, Integer.toString(colorIndex));
            values.put(COLUMN_HEIGHT_INDEX, Integer.toString(mHeightIndex));
            break;
        case 6:
            values.put(COLUMN_CONTENT_CONTAINER_ID, shelfId);
            values.put("title", String.valueOf(title));
            break;
        }
    }

    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        // Any exception is logged and swallowed, so fields read before the failure keep their new
        // values and the rest keep their old ones.
        try {
            colorIndex = c.getInt(columnIndices.get(COLUMN_COLOR_INDEX));
            mHeightIndex = c.getInt(columnIndices.get(COLUMN_HEIGHT_INDEX));
            if (!LauncherSettings.Favorites.isRootMagazineTapestry(parent_guid)) shelfId = c.getString(columnIndices
                    .get(COLUMN_CONTENT_CONTAINER_ID));
            else publicationId = c.getString(columnIndices.get(COLUMN_CONTENT_CONTAINER_ID));
        } catch (Exception e) {
            Log.e(TAG, "Failed to populate TapestryInfo from cursor", e);
        }
    }

    @Override
    public boolean canBeHeroItem() {
        // setHeroItemInfo ignores any item for which this is false, so a tapestry passed to it
        // never becomes the hero.
        return false;
    }
    
    @Override
    public boolean isSelectable() {
        // Smart tapestries are never selectable; all others defer to the superclass.
        if (LauncherSettings.Favorites.isSmartTapestry(guid))
            return false;
        else
            return super.isSelectable();
    }
    
    public boolean isRootTapestry() {
        return LiveContentRepository.isRootTapestry(guid);
    }
    
    public boolean isTopLevelTapestry() {
        return LiveContentRepository.isRootTapestry(parent_guid);
    }
    
    public boolean isNewTapestryCreatable() {
        // A set 0x100 bit blocks creating a new tapestry.
        return (status & 0x100) == 0;
    }

    /**
     * Notified when the {@link TapestryInfo} is changed.
     */
    public interface TapestryChangeListener {
        /** 
         * Called when the number of children is changed.
         * */
        void onItemCountChange(int count);
        void onNumeralIndicatorChange(int count);
        void onHeroItemChange(ItemInfo heroItem);
        void onTitleChange(String title);
        /**
         * Receives true when bit 0x800 of the new status is clear.
         */
        void onVisibilityChange(boolean visible);
        
        /**
         * Called when mHeightIndex of this tile is changed
         * @param heightIndex
         *      The new tile height index
         */
        void onHeightIndexChange(int heightIndex);
    }

}

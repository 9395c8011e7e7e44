/*
 * Maps the fixed guids of built-in tapestries to localized title resources, so those tapestries
 * show their names in the current language. All other tapestries keep their stored title. The map
 * is filled once in a static initializer and only read afterwards.
 */
package com.garridex.launcher.helpers;

import android.content.Context;

import com.garridex.launcher.R;
import com.garridex.launcher.item.TapestryInfo;

import java.util.HashMap;

public class TranslationHelper {
    private static HashMap<String, Integer> tapestryTitleMap;
    
    /**
     * A localized resource title takes precedence over the stored one.
     */
    public static String getTapestryTitle(Context context, TapestryInfo info) {
        String title = getTapestryTitleFromGuid(context, info.guid);
        if(title == null){
            title = info.title;
        }
        return title;
    }

    /**
     * Returns null for any guid not in the map, including null, which the caller treats as falling
     * back to the stored title. Matching is exact string equality.
     */
    public static String getTapestryTitleFromGuid(Context context, String guid) {
        String result = null;
        Integer titleId = tapestryTitleMap.get(guid);
        if(titleId != null){
            result = context.getResources().getString(titleId);
        }
        
        return result;
    }
    
    static {
        // Anonymous HashMap subclass filled by an instance initializer. HashMap is Serializable,
        // so the subclass declares its own serialVersionUID.
        tapestryTitleMap = new HashMap<String, Integer>(){
            private static final long serialVersionUID = -5877729471200782840L;
            {
                put("00000000-0000-0000-0000-000000000002", R.string.tapestry_title_books);
                put("00000000-0000-0000-0000-000000000003", R.string.tapestry_title_entertainment);
                put("00000000-0000-0000-0000-000000000004", R.string.tapestry_title_social);
                put("00000000-0000-0000-0000-000000000005", R.string.tapestry_title_vacation);
                put("00000000-0000-0000-0000-000000000006", R.string.tapestry_title_games);
                put("00000000-0000-0000-0000-000000000007", R.string.tapestry_title_shelf_want_to_read);
                put("00000000-0000-0000-0000-000000000008", R.string.tapestry_title_shelf_already_read);
                put("00000000-0000-0000-0000-000000000009", R.string.tapestry_title_magazines);
                put("00000000-0000-0000-0000-000000000010", R.string.tapestry_title_pocket);
                put("00000000-0000-0000-0000-000000000011", R.string.tapestry_title_kobo_stacks);
                put("00000000-0000-0000-0000-000000000012", R.string.tapestry_title_getting_started);
                put("00000000-0000-0000-0000-000000000013", R.string.tapestry_title_rakuten);
            }
        };
    }

}

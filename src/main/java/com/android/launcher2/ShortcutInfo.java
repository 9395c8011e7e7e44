/*
 * A launcher shortcut to an app or another intent, shown in an app bar or on the standroid grid.
 * It keeps the intent (stored as an intent URI), its icon (stored as PNG bytes), the package that
 * provides it (generic1) and, inside an app bar, its centered slot index (position).
 */
package com.android.launcher2;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.garridex.launcher.item.AppProvidedItem;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;
import java.util.HashMap;

public class ShortcutInfo extends ItemInfo implements AppProvidedItem {
    private static final String TAG = "ShortcutInfo";

    /** The intent that launches the shortcut. */
    public Intent intent;
    /** Centered slot index inside the app bar that holds the shortcut. */
    public int position;
    private transient Bitmap mIcon;

    public ShortcutInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
    }

    /** A shortcut that launches the given app, unsaved. */
    public ShortcutInfo(ApplicationInfo app) {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        title = app.title;
        intent = new Intent(app.intent);
        mIcon = app.iconBitmap;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    /**
     * The stored icon; without one, the launching activity's icon from pm (when given), else the
     * system's default app icon. The result is kept.
     */
    public Bitmap getIcon(PackageManager pm) {
        if (mIcon == null && pm != null && intent != null) {
            try {
                mIcon = toBitmap(pm.getActivityIcon(intent));
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "No activity for " + intent);
            }
        }
        if (mIcon == null) {
            mIcon = toBitmap(Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon, null));
        }
        return mIcon;
    }

    @Override
    public String getAppPackageName() {
        if (intent == null) {
            return null;
        }
        ComponentName component = intent.getComponent();
        return component != null ? component.getPackageName() : intent.getPackage();
    }

    @Override
    public void onAddToDatabase(ContentValues values) {
        super.onAddToDatabase(values);
        values.put(LauncherSettings.Favorites.INTENT, intent != null ? intent.toUri(0) : null);
        values.put(COLUMN_PACKAGE_NAME, getAppPackageName());
        values.put(LauncherSettings.Favorites.POSITION, position);
        if (mIcon != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mIcon.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put(LauncherSettings.Favorites.ICON, out.toByteArray());
        }
    }

    @Override
    public void onAddToDatabase(ContentValues values, int whichFields) {
        super.onAddToDatabase(values, whichFields);
        if (whichFields == FIELDS_POSITION) {
            values.put(LauncherSettings.Favorites.POSITION, position);
        }
    }

    @Override
    public void populateFromCursor(Cursor c, HashMap<String, Integer> columnIndices) {
        super.populateFromCursor(c, columnIndices);
        position = c.getInt(columnIndices.get(LauncherSettings.Favorites.POSITION));
        String uri = c.getString(columnIndices.get(LauncherSettings.Favorites.INTENT));
        try {
            intent = uri != null ? Intent.parseUri(uri, 0) : null;
        } catch (URISyntaxException e) {
            Log.e(TAG, "Couldn't parse intent URI of " + guid, e);
        }
        byte[] icon = c.getBlob(columnIndices.get(LauncherSettings.Favorites.ICON));
        if (icon != null) {
            mIcon = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        }
    }

    @Override
    public String toString() {
        return "ShortcutInfo(intent=" + intent + " position=" + position + ") " + super.toString();
    }

    /** Draws a drawable at its intrinsic size (at least 1x1) into a new bitmap. */
    static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}

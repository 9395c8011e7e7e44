/*
 * Backs up and restores the launcher's tapestry layout as a zip archive with a .tap extension.
 * Export walks tapestries breadth-first from the root GUID and writes one pretty-printed JSON file
 * per tapestry into a shared cache folder. It adds image assets, the user photo and wallpaper
 * data, zips them and deletes the temporary files. Import picks a .tap file from the launcher
 * folder or Downloads, or falls back to a bundled raw resource, and extracts it into the same
 * cache folder. It replays each tapestry JSON into the database in the same breadth-first order,
 * remaps widget ids and file paths to this device, restores the photo and wallpaper, then
 * broadcasts completion.
 */
package com.garridex.launcher.helpers;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.android.launcher2.LauncherAppWidgetHost;
import com.android.launcher2.LauncherModel;
import com.android.launcher2.LauncherSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.garridex.launcher.R;
import com.garridex.util.FileUtils;
import com.garridex.util.zip.ZipUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides import/export functionality for the entire launcher metadata (tapestries, items, etc.)
 */
public class LauncherImportExportHelper {

    public static final String TAG = "LauncherImportExportHelper";

    /**
     * Reserved name: findTapFile accepts this file only for child accounts and skips it for all
     * other accounts.
     */
    public static final String DEFAULT_CHILD_TAPESTRIES_TAP_FILE = "tapestries-child.tap";
    public static final String DEFAULT_EXPORT_TAP_FILE = "tapestries.tap";
    /**
     * Resolved relative to the external storage root; getTapFileLocation creates the folder on
     * demand.
     */
    public static final String TAP_FILE_LOCATION = "Android/etc/launcher";
    /**
     * Folder name under the app's external files directory that both import and export use as
     * their extraction and staging area; extracted images stay there because imported items are
     * pointed at them.
     */
    public static final String TAP_FILE_ZIP_UNZIP_FOLDER = "KoboImageCache";
    public static final String TAP_FILE_EXTENSION = ".tap";
    /**
     * Holds the name of a drawable wallpaper resource; export writes it when the current wallpaper
     * matches one, and import reads it before trying the JPEG.
     */
    public static final String WALLPAPER_STRING_NAME = "wallpaper.txt";
    /**
     * JPEG copy of the current wallpaper bitmap; on import it is applied only if wallpaper.txt did
     * not name a usable resource.
     */
    public static final String WALLPAPER_FILE_NAME = "wallpaper.jpg";

    /**
     * Both values are split from the external storage path once, at class load, and are used to
     * rewrite paths that were recorded on another device or account.
     */
    private static String externalBaseFilePath;
    private static String accountPartition;

    static {
        // For a storage path of /storage/emulated/0, nameStart points just past the last
        // separator, giving externalBaseFilePath /storage/emulated/ (trailing separator kept) and
        // accountPartition 0.
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        int nameStart = storagePath.lastIndexOf(File.separator) + 1;
        externalBaseFilePath = storagePath.substring(0, nameStart);
        accountPartition = storagePath.substring(nameStart);
    }

    /**
     * Sent with no extras once an import finishes; it is not sent when the cache folder can't be
     * created or an exception aborts the import.
     */
    public static final String BROADCAST_INTENT_TAPESTRY_IMPORTED = "com.garridex.launcher.IMPORT_COMPLETED";

    /**
     * Returns the alphabetically first .tap name in the directory that fits the account type, or
     * null. The condition skips the child file for regular accounts and skips every other name for
     * child accounts, so a child account can only ever get tapestries-child.tap.
     */
    private static String findTapFile(File directory, boolean isChildAccount) {
        String[] files = directory.list();
        Arrays.sort(files);
        for (String filename : files) {
            if (!filename.endsWith(TAP_FILE_EXTENSION)) {
                continue;
            }
            if ((isChildAccount || filename.equals(DEFAULT_CHILD_TAPESTRIES_TAP_FILE)) &&
                    (!isChildAccount || !filename.equals(DEFAULT_CHILD_TAPESTRIES_TAP_FILE))) {
                continue;
            }
            return filename;
        }
        return null;
    }

    /**
     * Prefers a .tap file already in the launcher folder. Otherwise it moves the first matching
     * one from Downloads into that folder (copy, then delete the original) so later imports find
     * it there. Returns null when neither place has one.
     */
    private static File getTapestryTapFile(Context context, boolean isChildAccount) {
        String tapestryTapFilename = findTapFile(getTapFileLocation(), isChildAccount);
        File tapestryTapFile = null;
        if (tapestryTapFilename != null) {
            tapestryTapFile = new File(getTapFileLocation(), tapestryTapFilename);
        } else {
            tapestryTapFilename = findTapFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), isChildAccount);
            if (tapestryTapFilename != null) {
                File downloadsTapestryTapFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), tapestryTapFilename);
                tapestryTapFile = new File(getTapFileLocation(), downloadsTapestryTapFile.getName());
                FileUtils.copy(downloadsTapestryTapFile, tapestryTapFile);
                downloadsTapestryTapFile.delete();
            }
        }

        return tapestryTapFile;
    }

    /**
     * Export location in Downloads; exportTapestries does not use this itself and defaults to the
     * app's external files directory when given no file.
     */
    public static File getExportTapestryTapFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DEFAULT_EXPORT_TAP_FILE);
    }

    /**
     * Creates the folder on first use so callers can list or write into it directly.
     */
    public static File getTapFileLocation() {
        File location = new File(Environment.getExternalStorageDirectory(), TAP_FILE_LOCATION);
        if (!location.exists()) {
            location.mkdirs();
        }
        return location;
    }

    /**
     * Any exception in the body is caught and logged, so callers get no error signal other than
     * the missing completion broadcast.
     */
    public static void importTapestries(Context context, boolean isChildAccount) {
        String extractionPath = context.getExternalFilesDir(null).getPath();
        File sourceTapFile = getTapestryTapFile(context, isChildAccount);
        try {
            InputStream sourceStream;
            if (sourceTapFile != null && sourceTapFile.exists()) {
                sourceStream = new FileInputStream(sourceTapFile);
            } else {
                // Falls back to the bundled default layout when no .tap file was found, so import
                // always has a source.
                sourceStream = context.getResources().openRawResource(R.raw.tapestries);
            }

            File unzipFolder = new File(extractionPath, TAP_FILE_ZIP_UNZIP_FOLDER);
            // mkdirs returns false when the folder already exists, so failure is only reported if
            // the path also isn't a directory.
            boolean isDirectoryCreated = unzipFolder.mkdirs();
            if (!isDirectoryCreated && !unzipFolder.isDirectory()) {
                Log.e(TAG, "Failed to create directory: " + unzipFolder.getAbsolutePath());
            } else {
                ZipUtils.extract(sourceStream, unzipFolder);

                ArrayList<String> fileNames = new ArrayList<String>();
                ArrayList<File> filesToDelete = new ArrayList<File>();
                // Work queue of tapestry GUIDs, seeded with the root; each JSON file appends its
                // subtapestries, giving a breadth-first walk that ends when the queue empties.
                fileNames.add(LauncherSettings.Favorites.ROOT_TAPESTRY_GUID);

                String fullFileName;
                File oldTapestryFile;

                FileReader reader = null;
                BufferedReader bufferedReader = null;

                Gson gson = new Gson();
                //Appwidget host for rebinding appwidgets
                AppWidgetHost host = new AppWidgetHost(context, LauncherAppWidgetHost.APPWIDGET_HOST_ID);
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                do {
                    // Each GUID maps to <guid>.json inside the extraction folder.
                    fullFileName = unzipFolder.getPath() + File.separator + fileNames.remove(0) + ".json";
                    oldTapestryFile = new File(fullFileName);
                    // Missing files are skipped silently; the canonical-path check keeps a GUID
                    // containing .. or separators from reading a JSON file outside the extraction
                    // folder.
                    if (oldTapestryFile.exists() && isInsideFolder(unzipFolder, oldTapestryFile)) {
                        try {

                            reader = new FileReader(oldTapestryFile);
                            bufferedReader = new BufferedReader(reader);
                            JsonReader jsonReader = new JsonReader(bufferedReader);
                            // Lenient parsing also accepts JSON that strict mode would reject,
                            // such as unquoted names.
                            jsonReader.setLenient(true);
                            TapestryGsonWrapper wrapper = gson.fromJson(jsonReader, TapestryGsonWrapper.class);

                            if (wrapper.tapestryInfo != null) {
                                // The tapestry row itself is inserted before its items, using the
                                // container stored in the file.
                                LauncherModel.addItemToDatabase(context, wrapper.tapestryInfo, wrapper.tapestryInfo.container, false);
                            }

                            if (wrapper.contents != null) {
                                for (ContentValues values : wrapper.contents) {
                                    int itemType = values.getAsInteger("itemType");
                                    // The stored screen value is dropped before insertion.
                                    values.remove("screen");
                                    String imageUri = values.getAsString("imageUri");
                                    if (!TextUtils.isEmpty(imageUri) && imageUri.contains(externalBaseFilePath)) {
                                        String imagePath = imageUri.substring(imageUri.lastIndexOf(File.separator));
                                        imageUri = Uri.fromFile(new File(unzipFolder.getPath() + imagePath)).toString();
                                        values.put("imageUri", imageUri);
                                    }
                                    if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET) {

                                        String cnStr = values.getAsString("componentName");
                                        try {
                                            ComponentName cn = ComponentName.unflattenFromString(cnStr);
                                            // Widget ids from the source device don't apply here,
                                            // so a fresh id is allocated and bound; if binding
                                            // isn't permitted the id is released and the row gets
                                            // INVALID_APPWIDGET_ID.
                                            final int appWidgetId = host.allocateAppWidgetId();
                                            if (manager.bindAppWidgetIdIfAllowed(appWidgetId, cn)) {
                                                values.put("appWidgetId", appWidgetId);
                                            } else {
                                                host.deleteAppWidgetId(appWidgetId);
                                                values.put("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, cnStr + " is not installed!", e);
                                        }
                                        // componentName is removed whether binding succeeded,
                                        // failed or threw.
                                        values.remove("componentName");
                                    } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_IMAGE || itemType == LauncherSettings.Favorites.ITEM_TYPE_MOVIE) {
                                        try {
                                            String intentUri = values.getAsString("intent");
                                            if (!TextUtils.isEmpty(intentUri)) {
                                                Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                                                String uriString = intent.getDataString();
                                                if (uriString != null) {
                                                    int spot = uriString.indexOf(externalBaseFilePath);
                                                    if (spot >= 0) {
                                                        int startIndex = uriString.indexOf(File.separator, spot + externalBaseFilePath.length());
                                                        String newDataString = externalBaseFilePath + accountPartition + uriString.substring(startIndex);
                                                        intent.setDataAndType(Uri.fromFile(new File(newDataString)), itemType == LauncherSettings.Favorites.ITEM_TYPE_IMAGE ? "image/*" : "video/*");
                                                        values.put("intent", intent.toUri(Intent.URI_INTENT_SCHEME));
                                                    }
                                                }
                                            }

                                        } catch (Exception e) {
                                            Log.e(TAG, "Couldn't parse intent URI", e);
                                        }
                                    }
                                }
                                // All items of this tapestry are inserted in one batch after every
                                // row has been adjusted.
                                LauncherModel.bulkAddContentValuesToDatabase(context, wrapper.contents);

                            }

                            if (wrapper.subtapestryFileNames != null) {
                                // Subtapestries are queued behind the GUIDs already waiting, which
                                // keeps the walk breadth-first.
                                fileNames.addAll(Arrays.asList(wrapper.subtapestryFileNames));
                            }

                            // Only JSON files that were parsed get marked for deletion.
                            filesToDelete.add(oldTapestryFile);
                        } catch (FileNotFoundException fnfe) {
                            Log.e(TAG, "", fnfe);
                        } finally {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                //do nothing
                            }
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                //do nothing
                            }
                        }


                    }
                }
                while (!fileNames.isEmpty());
                //Set the user photo if available
                oldTapestryFile = new File(unzipFolder.getPath(), "userphoto.jpg");
                // The user photo goes to the app's internal files directory, which is where export
                // looks for it.
                if (oldTapestryFile.exists()) {
                    File targetFile = new File(context.getFilesDir(), "userphoto.jpg");
                    FileUtils.copy(oldTapestryFile, targetFile);
                    filesToDelete.add(oldTapestryFile);
                }
                boolean wallpaperFound = false;
                //Try to set an existing resource wallpaper first from the Kobo rom
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                File wallpaperStringFile = new File(unzipFolder.getPath(), WALLPAPER_STRING_NAME);
                // The first line names a drawable; getIdentifier returns 0 when this build has no
                // such resource, which leaves wallpaperFound false.
                if (wallpaperStringFile.exists()) {
                    try {
                        reader = new FileReader(wallpaperStringFile);
                        bufferedReader = new BufferedReader(reader);
                        String wallpaperName = bufferedReader.readLine().trim();
                        Resources res = context.getResources();
                        String resourcePackage = res.getResourcePackageName(R.array.wallpapers);
                        int wallpaperResId = res.getIdentifier(wallpaperName, "drawable", resourcePackage);
                        if (wallpaperResId != 0) {
                            wallpaperManager.setResource(wallpaperResId);
                            wallpaperFound = true;
                        }
                        filesToDelete.add(wallpaperStringFile);
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            //do nothing
                        }
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            //do nothing
                        }
                    }
                }
                //If you can't find an existing resource wallpaper, the import .tap must have come from another device, so
                //set the custom wallpaper instead
                File wallpaperJpgFile = new File(unzipFolder.getPath(), WALLPAPER_FILE_NAME);
                // The JPEG is always deleted, but it is applied only when the named resource
                // wallpaper could not be set.
                if (wallpaperJpgFile.exists()) {
                    if (!wallpaperFound) {
                        Bitmap wallpaperBMP = BitmapFactory.decodeFile(wallpaperJpgFile.getAbsolutePath());
                        wallpaperManager.setBitmap(wallpaperBMP);
                    }
                    filesToDelete.add(wallpaperJpgFile);
                }
                // Extracted images are not in this list, so they remain in place for the rewritten
                // imageUri values.
                deleteFiles(filesToDelete);
                context.sendBroadcast(new Intent(BROADCAST_INTENT_TAPESTRY_IMPORTED));
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to import .tap file: ", e);
        }
    }

    /**
     * Extracts all of the Launcher related metadata (tapestries, items, etc.), formats it as JSON and compresses it,
     * together with the image assets, user photo and current wallpaper, into a zip file.
     *
     * @param context           Used for making content resolver calls into the Launcher's database for example.
     * @param zipFile           The file to save the zip file to; when null, a default file in the app's external
     *                          files directory is used.
     * @param onlyUniqueContent When true, only the image assets unique to the exported tapestries are included;
     *                          otherwise all assets in the image cache directory are included.
     */
    public static void exportTapestries(Context context, File zipFile, boolean onlyUniqueContent) {
        // Stages files in the same cache folder that import extracts to, so images already cached
        // there become part of the export.
        String extractionPath = context.getExternalFilesDir(null).getPath();

        File unzipFolder = new File(extractionPath + File.separator + TAP_FILE_ZIP_UNZIP_FOLDER);
        boolean isDirectoryCreated = unzipFolder.mkdirs();

        if (!isDirectoryCreated && !unzipFolder.isDirectory()) {
            Log.e(TAG, "Failed to create directory: " + unzipFolder.getAbsolutePath());
        } else {
            File[] files;
            // When onlyUniqueContent is false, the folder is listed before the JSON files below
            // are written.
            if (!onlyUniqueContent) {
                //get all of the assets from the image cache directory
                files = unzipFolder.listFiles();
            } else {
                //only include the assets unique to this export
                ArrayList<String> uniqueUris = LauncherModel.getImageUrisForUniqueExport(context);
                files = new File[uniqueUris.size()];
                for (int i = 0; i < uniqueUris.size(); i++) {
                    String uriString = uniqueUris.get(i);
                    if (!TextUtils.isEmpty(uriString)) {
                        files[i] = new File(Uri.parse(uriString).getPath());
                    }
                }
            }
            //Add all of the json metadata files, as well as any other files there might be laying around
            ArrayList<String> fileNames = new ArrayList<String>();
            ArrayList<File> filesToCompress = new ArrayList<File>();
            ArrayList<File> filesToDelete = new ArrayList<File>();
            // Same breadth-first queue as import: fileNames is passed to getWrapperForTapestry and
            // the loop runs until it is empty, so any GUIDs added there are exported in turn.
            fileNames.add(LauncherSettings.Favorites.ROOT_TAPESTRY_GUID);

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            do {
                String tapestryGuid = fileNames.remove(0);
                TapestryGsonWrapper wrapper = LauncherModel.getWrapperForTapestry(context, tapestryGuid, fileNames, onlyUniqueContent);
                String gsonString = gson.toJson(wrapper, TapestryGsonWrapper.class);
                // Named <guid>.json so import can find it from the subtapestry list; written files
                // are zipped and then deleted, while a failed write is simply left out.
                File tapestryFile = new File(unzipFolder.getPath() + File.separator + tapestryGuid + ".json");
                if (FileUtils.writeAll(new ByteArrayInputStream(gsonString.getBytes()), tapestryFile)) {
                    filesToCompress.add(tapestryFile);
                    filesToDelete.add(tapestryFile);
                }
            } while (!fileNames.isEmpty());
            filesToCompress.addAll(Arrays.asList(files));

            // The photo is zipped but kept, since it is the live copy.
            File userPhoto = new File(context.getFilesDir(), "userphoto.jpg");
            if (userPhoto.exists()) {
                filesToCompress.add(userPhoto);
            }

            File customWallpaperJPG = new File(context.getFilesDir(), "wallpaper.jpg");
            File wallpaperStringFile = new File(context.getFilesDir(), "wallpaper.txt");
            try {
                //If our current wallpaper is a resource wallpaper to begin with, export it as such
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                Resources res = context.getResources();
                String resourcePackage = res.getResourcePackageName(R.array.wallpapers);
                List<String> all_wallpapers = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.wallpapers)));
                all_wallpapers.addAll(Arrays.asList(res.getStringArray(R.array.extra_wallpapers)));

                // Names from both wallpaper arrays are tried; the first whose drawable is the
                // current resource wallpaper is written to wallpaper.txt and the search stops.
                for (String wallpaperName : all_wallpapers) {
                    int resId = res.getIdentifier(wallpaperName, "drawable", resourcePackage);
                    if (resId != 0 && wallpaperManager.hasResourceWallpaper(resId)) {
                        if (FileUtils.writeAll(new ByteArrayInputStream(wallpaperName.getBytes()), wallpaperStringFile)) {
                            filesToCompress.add(wallpaperStringFile);
                            filesToDelete.add(wallpaperStringFile);
                        }
                        break;
                    }
                }

                //If, on the other hand, our wallpaper is somehow not a resource wallpaper, export that as our
                //wallpaper
                Drawable newWallpaper = wallpaperManager.getDrawable();
                // The bitmap is saved whenever the wallpaper drawable is a BitmapDrawable, so an
                // archive can carry both wallpaper files; import prefers the named resource.
                if (newWallpaper instanceof BitmapDrawable) {
                    Bitmap wallpaperBITMAP = ((BitmapDrawable) newWallpaper).getBitmap();
                    FileOutputStream wallpaperFileOutputStream = new FileOutputStream(customWallpaperJPG);
                    wallpaperBITMAP.compress(Bitmap.CompressFormat.JPEG, 100, wallpaperFileOutputStream);
                    wallpaperFileOutputStream.close();
                    filesToCompress.add(customWallpaperJPG);
                    filesToDelete.add(customWallpaperJPG);
                }
            } catch (Exception e) {
                // Wallpaper failures are logged, and the archive is still written without those
                // files.
                Log.e(TAG, "Failed to export current wallpaper.", e);
            }
            // The default destination is tapestries.tap in the app's external files directory.
            File destination = (zipFile == null ? new File(extractionPath + File.separator + DEFAULT_EXPORT_TAP_FILE) : zipFile);
            ZipUtils.compress(destination, filesToCompress);
            // Only the temporary JSON and wallpaper files are removed after zipping; images and
            // the user photo stay.
            deleteFiles(filesToDelete);
        }
    }


    /**
     * The return value of delete is ignored, so a file that can't be removed simply stays.
     */
    private static void deleteFiles(ArrayList<File> files) {
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * The trailing separator stops a sibling prefix from matching: for folder /a/cache,
     * /a/cache2/x.json fails while /a/cache/x.json passes. Canonical paths resolve .. and links
     * before the comparison.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String basePath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }
}

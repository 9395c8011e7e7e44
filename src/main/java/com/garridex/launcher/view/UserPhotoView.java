/*
 * Shows the user's profile photo and lets the user replace it, add a user or switch users. The
 * image loads in the background, either from the profile contact photo or from a saved JPEG in the
 * app's files directory. It reloads whenever an import-completed or user-info-changed broadcast
 * arrives while the view is attached. Setting a photo runs a chain: CreateTempFilesTask makes the
 * camera and crop files, a chooser (REQUEST_PICK_PHOTO) picks a gallery image or takes a camera shot, a
 * crop activity (REQUEST_CROP_PHOTO) writes the crop file, and UpdateImageTask shows, saves and publishes
 * the result. The host must call setLauncher before any click and must forward activity results to
 * handleActivityResult.
 */
package com.garridex.launcher.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.os.UserManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.launcher2.LauncherApplication;
import com.garridex.launcher.DialogManager;
import com.garridex.launcher.Launcher;
import com.garridex.launcher.R;
import com.garridex.launcher.helpers.ProfileContactHelper;
import com.garridex.launcher.tapestry.analytics.HomeDashAnalyticsHelper;
import com.garridex.launcher.view.ContextMenuLayout.Option;
import com.garridex.readerlibrary.dialog.DialogHelper;
import com.garridex.systemutil.UserAdminHelper;
import com.garridex.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class UserPhotoView extends ImageView implements View.OnClickListener {

    public static final boolean DEBUG_LOG = false;

    private static final String TAG = "UserPhotoView";

    public static final String ACTION_USER_INFO_CHANGED = "android.intent.action.USER_INFO_CHANGED";

    public static final String USERPHOTO_FILE_NAME = "userphoto.jpg";

    /**
     * Target length in pixels of the shorter side of the saved thumbnail written by
     * WriteBitmapToFileTask.
     */
    private static final int USERPHOTO_THUMBNAIL_SIZE = 260;

    private Launcher mLauncher;

    private UserManager mUserManager;
    
    /**
     * URI the camera capture is told to write to; set by CreateTempFilesTask and cleared by
     * DeleteTempFilesTask, so null means no photo session is active.
     */
    private Uri mTempCameraFileUri;
    
    /**
     * URI the crop activity writes its output to; handleCropActivityResult reads the new image
     * back from here rather than from the returned Intent.
     */
    private Uri mTempCropFileUri;
    
    /**
     * Filesystem paths behind the two URIs; deleteTempFiles uses their nullness to decide whether
     * a cleanup task is needed at all.
     */
    private String mTempCameraFilePath;
    
    private String mTempCropFilePath;

    /**
     * After an import completes, reloads from the saved file only, without syncing the profile
     * contact photo.
     */
    private BroadcastReceiver mTapestryImportedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new LoadImageTask(false).execute();
        }
    };

    /**
     * On a user info change, reloads preferring the profile contact photo, which also rewrites the
     * saved file.
     */
    private BroadcastReceiver mUserInfoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USER_INFO_CHANGED.equals(intent.getAction())) {
                new LoadImageTask(true).execute();
            }
        }
    };
    
    /**
     * Kept only so onDestroy can cancel the initial load; loads started by the broadcast receivers
     * are not tracked.
     */
    private LoadImageTask mLoadImageTask;

    /**
     * Records whether the image being cropped came from the camera; reported to analytics once the
     * new photo is shown.
     */
    private boolean mIsCameraSource;

    public UserPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Used for the user count and the device-owner checks in createMenu and UpdateImageTask.
        mUserManager = (UserManager) context.getSystemService("user");

        // The default drawable stays until a load returns a bitmap; a failed load never clears it.
        setImageResource(R.drawable.userphoto);

        setOnClickListener(this);

        // The first load prefers the profile contact photo, and when one exists it is also saved
        // as the thumbnail file.
        mLoadImageTask = new LoadImageTask(true);
        mLoadImageTask.execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on each attach and unregistered on detach, so reloads only happen while the
        // view is on screen.
        getContext().registerReceiver(mTapestryImportedReceiver,
                new IntentFilter("com.garridex.launcher.IMPORT_COMPLETED"));
        getContext().registerReceiver(mUserInfoChangedReceiver,
                new IntentFilter(ACTION_USER_INFO_CHANGED));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(mTapestryImportedReceiver);
        getContext().unregisterReceiver(mUserInfoChangedReceiver);
    }
    
    /**
     * Must be set before any click or menu action, because those call methods on mLauncher.
     */
    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    @Override
    public void onClick(View view) {
        LauncherApplication.getJITController().track("HOMEDASH_EVENT");
        // Asks the launcher to show the user photo menu; the menu actions and the cancel listener
        // below all remove that same dialog id.
        mLauncher.showDialog(Launcher.DIALOG_USER_PHOTO_MENU);
    }

    /**
     * "Set photo" is always offered. "Add user" appears only outside demo mode, for the device
     * owner, below the user limit. "Change user" appears only with more than one user. E.g. as
     * owner with 1 of 4 allowed users, the menu holds set photo and add user.
     */
    public Dialog createMenu() {
        List<Option> options = new ArrayList<Option>();

        options.add(new Option(R.string.userphoto_menu_set_photo, new Runnable () {
            @Override
            public void run() {
                // Clicks stay disabled until DeleteTempFilesTask or a failed file creation
                // re-enables them, so a second session cannot start over the first one's temp
                // files.
                setClickable(false);
                mLauncher.removeDialog(Launcher.DIALOG_USER_PHOTO_MENU);
                // Temp files are created off the UI thread; the task's onPostExecute then opens
                // the source chooser.
                new CreateTempFilesTask().execute();
            }
        }));

        int userCount = mUserManager.getUserCount();

        if (!Utils.isInDemoMode(mLauncher.getContentResolver()) &&
                UserAdminHelper.isCurrentUserDeviceOwner(mUserManager) &&
                userCount < UserAdminHelper.getMaxSupportedUsers()) {
            options.add(new Option(R.string.userphoto_menu_add_user, new Runnable () {
                @Override
                public void run() {
                    mLauncher.removeDialog(Launcher.DIALOG_USER_PHOTO_MENU);
                    // On OK the dialog adds a user with the default name and logs analytics; on
                    // cancel it only dismisses. Both paths remove it from DialogManager.
                    Dialog dialog = DialogHelper.createTextBodyDialog(mLauncher,
                            new DialogHelper.PostDialogRunner() {
                                @Override
                                public void run() {
                                    UserAdminHelper.addUser(mLauncher, mLauncher.getString(R.string.userphoto_menu_add_user_name));
                                    DialogManager.removeDialogAndDismiss(getDialog());
                                    HomeDashAnalyticsHelper.onProfilePhotoAddUser(mLauncher);
                                }
                            },
                            new DialogHelper.PostDialogRunner() {
                                @Override
                                public void run() {
                                    DialogManager.removeDialogAndDismiss(getDialog());
                                }
                            },
                            mLauncher.getString(R.string.userphoto_menu_add_user_title),
                            mLauncher.getString(R.string.userphoto_menu_add_user_body),
                            mLauncher.getString(R.string.userphoto_menu_add_user_ok),
                            mLauncher.getString(R.string.userphoto_menu_add_user_cancel));
                    // Registered with DialogManager so that removeDialogAndDismiss in the runners
                    // can dismiss it.
                    DialogManager.addDialog(dialog);
                    dialog.show();
                }
            }));
        }

        if (userCount > 1) {
            options.add(new Option(R.string.userphoto_menu_change_user, new Runnable () {
                @Override
                public void run() {
                    mLauncher.removeDialog(Launcher.DIALOG_USER_PHOTO_MENU);
                    UserAdminHelper.switchUser(mLauncher);
                    HomeDashAnalyticsHelper.onProfilePhotoSwitchUser(mLauncher);
                }
            }));
        }

        final Dialog dialog = ContextMenuLayout.createContextMenu(getContext(), options.toArray(new Option[options.size()]));
        // Cancelling the menu must also remove its dialog, so the next click can show it again.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mLauncher.removeDialog(Launcher.DIALOG_USER_PHOTO_MENU);
            }
        });
        return dialog;
    }

    /**
     * Gallery pick is the chooser's main intent and camera capture an extra initial option; the
     * camera writes into mTempCameraFileUri, so its result Intent may carry no data.
     */
    private void showSourceChooserIntent() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempCameraFileUri);

        String chooserTitle = getResources().getString(R.string.userphoto_select_source);
        Intent chooserIntent = Intent.createChooser(pickIntent, chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

        mLauncher.startActivityForResult(chooserIntent, Launcher.REQUEST_PICK_PHOTO);
    }
    
    private void showCropIntent(Uri imageUri) {
        // Asks for a square 1:1 crop written to mTempCropFileUri. Its size is user_photo_size
        // truncated to int and then doubled, e.g. 130 px gives a 260x260 output.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(imageUri, "image/*");
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("scaleUpIfNeeded", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, mTempCropFileUri);

        int cropSize = (int) getResources().getDimension(R.dimen.user_photo_size) * 2;
        cropIntent.putExtra("outputX", cropSize);
        cropIntent.putExtra("outputY", cropSize);

        mLauncher.startActivityForResult(cropIntent, Launcher.REQUEST_CROP_PHOTO);
    }
    
    /**
     * Any non-OK result from either step ends the session by deleting the temp files; OK results
     * with other request codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Launcher.REQUEST_PICK_PHOTO:
                    handleSourceChooserActivityResult(data);
                    break;
                case Launcher.REQUEST_CROP_PHOTO:
                    handleCropActivityResult(data);
                    break;
            }
        } else {
            deleteTempFiles();
        }
    }

    private void handleSourceChooserActivityResult(Intent data) {
        // A data URI means an image was picked; otherwise the camera is assumed to have written
        // into the temp camera file.
        if (data != null && data.getData() != null) {
            mIsCameraSource = false;
            showCropIntent(data.getData());
        } else if (mTempCameraFileUri != null) {
            mIsCameraSource = true;
            showCropIntent(mTempCameraFileUri);
        } else {
            Log.e(TAG, "Source Chooser Activity returned without output file.");
        }
    }

    private void handleCropActivityResult(Intent data) {
        if (mTempCropFileUri != null) {
            new UpdateImageTask().execute(mTempCropFileUri);
        } else {
            Log.e(TAG, "Crop Activity returned without output file.");
        }
    }

    /**
     * Both names share one timestamp, so a camera file and its crop belong to the same session.
     */
    private void generateTempFileNames() {
        String dirPath = getTempDirPath();
        long timestamp = System.currentTimeMillis();

        mTempCameraFilePath = dirPath + "/userphoto-camera-" + timestamp + ".jpg";
        mTempCropFilePath = dirPath + "/userphoto-cropped-" + timestamp + ".jpg";
    }

    private String getTempDirPath() {
        // mkdirs is a no-op when the directory already exists, and its result is not checked.
        File dir = new File(getContext().getExternalCacheDir() + "/tmp");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }    
    
    private void deleteTempFiles() {
        if (mTempCameraFilePath != null || mTempCropFilePath != null) {
            new DeleteTempFilesTask().execute();
        }
    }

    /**
     * Runs on LoadImageTask's background thread. When a profile photo exists it is also saved as
     * the thumbnail file, so later file-only loads show the same image.
     */
    private Bitmap syncProfileContactPhoto() {
        Bitmap bitmap = ProfileContactHelper.getCurrentProfilePhoto(getContext().getContentResolver(), true);
        if (bitmap != null) {
            new WriteBitmapToFileTask().execute(bitmap);
        }
        return bitmap;
    }

    /**
     * Only the constructor's load is cancelled; LoadImageTask's isCancelled check then skips
     * decoding the saved file.
     */
    public void onDestroy() {
        if (mLoadImageTask != null) {
            mLoadImageTask.cancel(true);
        }
    }
    
    /**
     * Deletes whichever temp files exist and clears their paths and URIs, so later results see no
     * session, then re-enables clicks.
     */
    private class DeleteTempFilesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (mTempCameraFilePath != null) {
                File photoFile = new File(mTempCameraFilePath);
                photoFile.delete();
                mTempCameraFilePath = null;
                mTempCameraFileUri = null;
            }

            if (mTempCropFilePath != null) {
                File cropFile = new File(mTempCropFilePath);
                cropFile.delete();
                mTempCropFilePath = null;
                mTempCropFileUri = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setClickable(true);
        }
    }

    /**
     * Creates both empty temp files; onPostExecute opens the chooser only when both URIs were set.
     */
    private class CreateTempFilesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            generateTempFileNames();

            File photoFile = new File(mTempCameraFilePath);
            File cropFile = new File(mTempCropFilePath);
            try {
                photoFile.createNewFile();
                cropFile.createNewFile();
            } catch (IOException ioe) {
                Log.e(TAG, "IOException in CreateTempFilesTask.", ioe);
                return null;
            }

            mTempCameraFileUri = Uri.fromFile(photoFile);
            mTempCropFileUri = Uri.fromFile(cropFile);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mTempCameraFileUri != null && mTempCropFileUri != null) {
                showSourceChooserIntent();
            } else {
                deleteTempFiles();
            }
        }
    }

    /**
     * Saves a bitmap as the app-private userphoto.jpg at JPEG quality 80, scaled so that its
     * shorter side is USERPHOTO_THUMBNAIL_SIZE.
     */
    private class WriteBitmapToFileTask extends AsyncTask<Bitmap, Void, Void> {
        @Override
        protected Void doInBackground(Bitmap... params) {
            Bitmap bitmap = params[0];

            FileOutputStream fos = null;
            if (bitmap != null) {
                try {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    Bitmap thumbnail = bitmap;

                    // Scale so that the shorter side matches the thumbnail size
                    if (width > 0 && height > 0) {
                        if (width > height) {
                            // E.g. 1000x500 becomes 520x260, and 300x600 becomes 260x520; integer
                            // division truncates, and square images take the else branch.
                            width = width * USERPHOTO_THUMBNAIL_SIZE / height;
                            height = USERPHOTO_THUMBNAIL_SIZE;
                        } else {
                            height = height * USERPHOTO_THUMBNAIL_SIZE / width;
                            width = USERPHOTO_THUMBNAIL_SIZE;
                        }

                        thumbnail = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    }

                    // MODE_PRIVATE replaces any previous file; LoadImageTask reads the same name
                    // from getFilesDir.
                    fos = getContext().openFileOutput(USERPHOTO_FILE_NAME, Context.MODE_PRIVATE);
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException in WriteBitmapToFileTask.", ioe);
                } finally {
                    Utils.closeStream(fos);
                }
            }

            return null;
        }
    }

    /**
     * Decodes the cropped image and shows it on the UI thread, then saves the thumbnail and sets
     * the profile contact photo.
     */
    private class UpdateImageTask extends AsyncTask<Uri, Bitmap, Void> {
        @Override
        protected Void doInBackground(Uri... params) {
            Uri cropUri = params[0];
            if (cropUri != null) {
                InputStream is = null;
                try {
                    is = getContext().getContentResolver().openInputStream(cropUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // Sends the bitmap to onProgressUpdate, so the view updates before the save
                    // and the contact update finish.
                    publishProgress(bitmap);
                    new WriteBitmapToFileTask().execute(bitmap);
                    // Passes whether the current user is the device owner to the contact helper.
                    ProfileContactHelper.setCurrentProfilePhoto(
                            bitmap, getContext(), UserAdminHelper.isCurrentUserDeviceOwner(mUserManager));
                } catch (Exception e) {
                    Log.e(TAG, "Exception in UpdateImageTask.", e);
                } finally {
                    Utils.closeStream(is);
                    // Runs whether or not the update succeeded, which ends the session and
                    // re-enables clicks.
                    deleteTempFiles();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // decodeStream yields null for undecodable data; then the image and analytics are left
            // unchanged.
            if (values[0] != null) {
                setImageBitmap(values[0]);
                HomeDashAnalyticsHelper.onProfilePhotoSet(getContext(), mIsCameraSource);
            }
        }
    }

    /**
     * Prefers the profile contact photo when asked, else decodes the saved thumbnail; a null
     * result keeps the current image.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

    	private boolean mSyncProfileContactPhoto;

        /**
         * @param syncProfileContactPhoto if true, the current profile contact photo is
         * used instead of the saved photo file when available.
         */
        public LoadImageTask(boolean syncProfileContactPhoto) {
            mSyncProfileContactPhoto = syncProfileContactPhoto;
        }
    	
        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;

            if (mSyncProfileContactPhoto) {
                bitmap = syncProfileContactPhoto();
                if (bitmap != null) {
                    return bitmap;
                }
            }

            File file = new File(getContext().getFilesDir(), USERPHOTO_FILE_NAME);
            // A cancelled task skips reading the file.
            if (file.exists() && !isCancelled()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    Log.e(TAG, "Exception in LoadImageTask.", e);
                } finally {
                    Utils.closeStream(is);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                setImageBitmap(result);
            }
        }
    }
}

/*
 * Drives the profile photo control end to end in Robolectric. Picking a gallery image goes through
 * a chooser and then a crop activity, and the cropped file becomes the saved photo. Adding a user
 * and switching to it go through the control's dialogs. The test finds dialog buttons by their
 * text and waits for each started activity before faking its result. Background crashes are caught
 * by swapping the default uncaught exception handler in startLauncher, which is restored after
 * each test; analytics lines in the log are checked as well.
 */
package com.garridex.launcher;

import static com.garridex.launcher.LauncherTestSupport.idle;
import static com.garridex.launcher.LauncherTestSupport.idleUntil;
import static com.garridex.launcher.LauncherTestSupport.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.UserManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garridex.launcher.view.UserPhotoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = UserPhotoTest.SystemUserService.class)
public class UserPhotoTest {

    /**
     * Robolectric's user manager has no createUser(String, int), the call a system launcher makes;
     * this stands in for the system's user service by adding the user to ShadowUserManager.
     */
    @Implements(UserManager.class)
    public static class SystemUserService extends ShadowUserManager {
        @Implementation
        protected UserInfo createUser(String name, int flags) {
            // Each new id is the secondary-user base plus the current user count, so with n users
            // listed the new one gets base + n, and the next call, with n + 1 listed, gets a
            // different id.
            int id = ShadowUserManager.DEFAULT_SECONDARY_USER_ID + getUsers().size();
            addUser(id, name, flags);
            // Returns the record just stored, so the caller sees the name and flags it passed in.
            return getUserInfo(id);
        }
    }

    @Test
    public void setsPhotoFromGalleryThroughCrop() throws Exception {
        Launcher launcher = startLauncher();
        UserPhotoView photo = launcher.getWall().getUserPhotoView();
        photo.performClick();
        idle(2, 30);
        assertTrue(clickText(ShadowDialog.getLatestDialog(), "Set photo"));
        // The chooser comes first under request code 15, and the crop step follows under 16.
        IntentForResult chooser = awaitStarted(launcher);
        assertEquals(15, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Fakes the chooser returning a picked image URI, which the crop request must carry as its
        // data.
        shadowOf(launcher).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = awaitStarted(launcher);
        assertEquals(16, crop.requestCode);
        assertEquals(picked, crop.intent.getData());

        // The crop activity writes its square result into the file it was given.
        Uri cropOut = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(cropOut.getPath())) {
            Bitmap.createBitmap(260, 260, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result carries an empty intent, so the photo has to come from the output file
        // written above, not from the result data.
        shadowOf(launcher).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        File saved = new File(launcher.getFilesDir(), UserPhotoView.USERPHOTO_FILE_NAME);
        // Waits until the saved photo file has content and the photo view is clickable.
        idleUntil(100, 30, () -> saved.length() > 0 && photo.isClickable());
        // The crop's output file is gone once the photo is saved.
        assertFalse(new File(cropOut.getPath()).exists());
        assertTrue(logged("HomeDashProfilePhotoSet attributes={Source=Gallery}"));
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        // On Android an exception escaping a background task ends the program.
        assertNull(sCrash.get());
    }

    @Test
    public void addsUserThenSwitchesToIt() throws Exception {
        Launcher launcher = startLauncher();
        UserManager users = (UserManager) launcher.getSystemService(Context.USER_SERVICE);
        // A limit above one lets the Add user path create a second user.
        shadowOf(users).setMaxSupportedUsers(4);

        launcher.getWall().getUserPhotoView().performClick();
        idle(2, 30);
        assertTrue(clickText(ShadowDialog.getLatestDialog(), "Add user"));
        idle(2, 30);
        // Confirms the add dialog; the user is created through SystemUserService above.
        assertTrue(clickText(ShadowDialog.getLatestDialog(), "OK"));
        idle(2, 30);
        // Two users: the one that was there plus the new one, which has the default name checked
        // next.
        assertEquals(2, users.getUserCount());
        assertEquals("New user", users.getUsers().get(1).name);
        assertTrue(logged("ProfilePhotoAddUser"));

        launcher.getWall().getUserPhotoView().performClick();
        idle(2, 30);
        assertTrue(clickText(ShadowDialog.getLatestDialog(), "Change user"));
        idle(2, 30);
        // The switch makes the newly added user the current one.
        assertEquals(users.getUsers().get(1).id, ActivityManager.getCurrentUser());
        assertTrue(logged("ProfilePhotoChangeUser"));
    }

    /**
     * Static so that the static startLauncher can reset it and its handler can store into it;
     * holds the last throwable that no thread caught.
     */
    private static final AtomicReference<Throwable> sCrash = new AtomicReference<Throwable>();
    /**
     * Read when JUnit makes the test instance, before startLauncher replaces the handler, so
     * restoreHandler can put the earlier one back for later tests.
     */
    private final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
    }

    private static Launcher startLauncher() throws Exception {
        sCrash.set(null);
        // Records the throwable instead of passing it to the earlier handler, so a background
        // failure can be asserted on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sCrash.set(e));
        Launcher launcher = startHome().get();
        idle(20, 30);
        return launcher;
    }

    private static IntentForResult awaitStarted(Launcher launcher) throws InterruptedException {
        // Peeks without consuming; the get then takes the intent off the queue, so the next call
        // waits for the following start.
        idleUntil(100, 30, () -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        return shadowOf(launcher).getNextStartedActivityForResult();
    }

    private static boolean logged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // Matches by prefix, so an event logged with trailing attributes, as in the gallery
            // test, still counts.
            if (item.msg.startsWith("event " + event)) {
                return true;
            }
        }
        return false;
    }

    private static boolean clickText(Dialog dialog, String text) {
        return clickText(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first: the first TextView whose text equals the label is clicked. The result is
     * performClick's, which is false when that view has no click listener, so a button that is
     * found but not wired reads as a miss.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}

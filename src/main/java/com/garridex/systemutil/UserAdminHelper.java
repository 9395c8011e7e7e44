/*
 * Users of the device, for the profile photo menu: whether the current user is the device's
 * owner (the system user, who may add users), how many users the device allows, adding a user,
 * and switching to the next user. The launcher runs as a system app, which may call the
 * user-management methods of UserManager and ActivityManager.
 */
package com.garridex.systemutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.UserInfo;
import android.os.UserManager;
import android.util.Log;

import java.util.List;

public class UserAdminHelper {

    private static final String TAG = "UserAdminHelper";

    public static boolean isCurrentUserDeviceOwner(UserManager userManager) {
        return userManager.isSystemUser();
    }

    public static int getMaxSupportedUsers() {
        return UserManager.getMaxSupportedUsers();
    }

    /**
     * Creates a full user with the given name; returns false when the system refused.
     */
    public static boolean addUser(Context context, String name) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        try {
            UserInfo user = userManager.createUser(name, 0);
            if (user != null) {
                return true;
            }
            Log.w(TAG, "User not created: " + name);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to create user " + name, e);
        }
        return false;
    }

    /**
     * Switches to the user after the current one in the device's list, wrapping round to the
     * first; returns false when there is no other user or the switch failed.
     */
    public static boolean switchUser(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        List<UserInfo> users = userManager.getUsers();
        if (users == null || users.size() < 2) {
            return false;
        }
        int current = ActivityManager.getCurrentUser();
        UserInfo next = users.get(0);
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).id == current) {
                next = users.get((i + 1) % users.size());
            }
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            return activityManager.switchUser(next.id);
        } catch (RuntimeException e) {
            Log.e(TAG, "Failed to switch to user " + next.id, e);
            return false;
        }
    }
}

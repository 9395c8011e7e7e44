/*
 * Holds the permission names as string constants, so code can refer to them without retyping them.
 */
package com.garridex.launcher;

public final class Manifest {
    public static final class permission {
        /**
         * This is the same string as ImportExportService.PERMISSION, which limits which receivers
         * can see its completion broadcast.
         */
        public static final String IMPORT_EXPORT="com.android.launcher.permission.IMPORT_EXPORT";
        public static final String INSTALL_SHORTCUT="com.android.launcher.permission.INSTALL_SHORTCUT";
        public static final String PRELOAD_WORKSPACE="com.android.launcher.permission.PRELOAD_WORKSPACE";
        public static final String READ_SETTINGS="com.android.launcher.permission.READ_SETTINGS";
        public static final String UNINSTALL_SHORTCUT="com.android.launcher.permission.UNINSTALL_SHORTCUT";
        public static final String WRITE_SETTINGS="com.android.launcher.permission.WRITE_SETTINGS";
    }
}

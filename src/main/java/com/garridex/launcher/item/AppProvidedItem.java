/*
 * Item whose content comes from an app, naming that app's package.
 */
package com.garridex.launcher.item;

public interface AppProvidedItem {
    public static final String COLUMN_PACKAGE_NAME = "generic1";
    /**
     * @return the package name of the application that provides this item.
     */
     public String getAppPackageName();
}

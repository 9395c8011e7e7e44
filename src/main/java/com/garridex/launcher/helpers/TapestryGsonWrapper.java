/*
 * Gson data holder that pairs a tapestry's info with its content rows and sub-tapestry file names
 * under fixed JSON keys.
 */
package com.garridex.launcher.helpers;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.garridex.launcher.item.TapestryInfo;

public class TapestryGsonWrapper {
    @SerializedName("contents")
    public ContentValues[] contents;
    @SerializedName("subtapestryFileNames")
    public String[] subtapestryFileNames;
    @SerializedName("tapestryInfo")
    public TapestryInfo tapestryInfo;
}

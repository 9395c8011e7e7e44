/*
 * What a shared web page or embed says about itself (its Open Graph or oEmbed data): title,
 * description, provider, address and images. Pinned videos keep it as JSON through toJSON and
 * fromJSON.
 */
package com.garridex.pinning.types;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenGraphResult {

    private static final String TAG = "OpenGraphResult";

    public String title;
    public String description;
    public String providerName;
    /** Address of the page (or of the embed's endpoint). */
    public String endpointURL;
    public Uri thumbnailURI;
    public Uri screenshotURI;
    /** True when the page is an article that reads well in a reading view. */
    public boolean isReadability;

    /**
     * Rebuilds a result from toJSON's text; null or malformed text gives null.
     */
    public static OpenGraphResult fromJSON(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            OpenGraphResult result = new OpenGraphResult();
            result.title = object.optString("title", null);
            result.description = object.optString("description", null);
            result.providerName = object.optString("providerName", null);
            result.endpointURL = object.optString("endpointURL", null);
            result.thumbnailURI = toUri(object.optString("thumbnailURI", null));
            result.screenshotURI = toUri(object.optString("screenshotURI", null));
            result.isReadability = object.optBoolean("isReadability");
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Malformed OpenGraph JSON", e);
            return null;
        }
    }

    /**
     * JSON object text holding every set field.
     */
    public String toJSON() {
        try {
            return new JSONObject()
                    .putOpt("title", title)
                    .putOpt("description", description)
                    .putOpt("providerName", providerName)
                    .putOpt("endpointURL", endpointURL)
                    .putOpt("thumbnailURI", thumbnailURI == null ? null : thumbnailURI.toString())
                    .putOpt("screenshotURI", screenshotURI == null ? null : screenshotURI.toString())
                    .put("isReadability", isReadability)
                    .toString();
        } catch (JSONException e) {
            // Only non-finite numbers fail, and there are none here.
            throw new IllegalStateException(e);
        }
    }

    private static Uri toUri(String value) {
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }
}

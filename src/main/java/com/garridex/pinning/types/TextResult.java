/*
 * Shared text to pin. Text shared by the reader app (a quote from a book) comes with a title, a
 * cover image and an intent that opens the book at the quote.
 */
package com.garridex.pinning.types;

import android.net.Uri;

public class TextResult {

    public String text;
    public String title;
    public Uri imageURI;
    /** Intent serialized with Intent.URI_INTENT_SCHEME, opened when the pin is tapped. */
    public String launchIntent;
    /** True when the text was shared by the reader app. */
    public boolean fromKobo;
}

/*
 * A shared song or album: title, artist, cover and where to play it. Music from the 7digital store
 * brings its own launch intent; other music opens its short link.
 */
package com.garridex.pinning.types;

import android.net.Uri;

public class MusicResult {

    public String title;
    public String artist;
    public Uri iconURI;
    public String shortURI;
    public boolean isAlbum;
    public boolean isSevenDigital;
    /** Intent serialized with Intent.URI_INTENT_SCHEME, used when isSevenDigital is set. */
    public String SevendigiLaunchIntent;
}

/*
 * Reading of content shared to the launcher for pinning. Holds the names of the intent extras
 * that sharing apps fill in, and turns a shared intent into a pinning job for
 * PinningController.asyncPin: a picture or video becomes a GalleryResult (several of them a list),
 * a link an OpenGraphResult read from the page itself (its og: meta tags, else its <title>, with
 * its image downloaded to the cache; a music.song or music.album page a MusicResult), and other text
 * a TextResult. A book, magazine, album or song named by the sharing app in the PIN_ITEM_ extras
 * becomes the job of that kind, and text carrying a PIN_ITEM_INTENT is a passage from the reader.
 */
package com.garridex.pinning;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.android.launcher2.LauncherSettings.Favorites;
import com.garridex.pinning.types.GalleryResult;
import com.garridex.pinning.types.MusicResult;
import com.garridex.pinning.types.OpenGraphResult;
import com.garridex.pinning.types.TextResult;
import com.garridex.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinningParser {

    private static final String TAG = "PinningParser";

    /** Web address of a full size cover of the shared book or magazine. */
    public static final String EXTRA_VOLUME_COVER_URL = "EXTRA_VOLUME_COVER_URL";

    // Job types of PinningController.asyncPin, with the data object each one carries
    /** A video page: OpenGraphResult. */
    public static final int TYPE_VIDEO_PAGE = 0;
    /** A web page: OpenGraphResult. */
    public static final int TYPE_WEB_PAGE = 1;
    /** A picture or video: GalleryResult. */
    public static final int TYPE_GALLERY = 2;
    /** Text: TextResult. */
    public static final int TYPE_TEXT = 3;
    /** Several pictures or videos: ArrayList of GalleryResult. */
    public static final int TYPE_GALLERY_MULTIPLE = 4;
    /** A book: the shared Intent itself. */
    public static final int TYPE_BOOK = 5;
    /** A song or album: MusicResult. */
    public static final int TYPE_MUSIC = 7;
    /** A magazine: the shared Intent itself. */
    public static final int TYPE_MAGAZINE = 9;

    private static final String PIN_ITEM = "com.android.youilauncher.PIN_ITEM_";

    private static final int TIMEOUT_MILLIS = 15000;
    /** Only the start of a page is read; the head with its meta tags comes first. */
    private static final int MAX_PAGE_BYTES = 512 * 1024;
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

    private static final Pattern LINK = Pattern.compile("https?://[^\\s\"'<>]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);

    /** A pinning job: the type asyncPin takes and its data object. */
    public static class Job {
        public final int type;
        public final Object data;

        public Job(int type, Object data) {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * The job for an ACTION_SEND or ACTION_SEND_MULTIPLE intent, or null when nothing in it can
     * be pinned. A link is fetched over the network, so this runs off the main thread.
     */
    public static Job parse(Context context, Intent intent) {
        String mimeType = intent.getType();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            ArrayList<GalleryResult> results = new ArrayList<GalleryResult>();
            if (uris != null && isMedia(mimeType)) {
                for (Uri uri : uris) {
                    results.add(toGalleryResult(uri, mimeType));
                }
            }
            return results.isEmpty() ? null : new Job(TYPE_GALLERY_MULTIPLE, results);
        }
        if (!Intent.ACTION_SEND.equals(intent.getAction())) {
            return null;
        }
        int itemType = intent.getIntExtra(PIN_ITEM + "TYPE", 0);
        if (itemType == Favorites.ITEM_TYPE_BOOK || itemType == Favorites.ITEM_TYPE_MAGAZINE) {
            return new Job(itemType == Favorites.ITEM_TYPE_BOOK ? TYPE_BOOK : TYPE_MAGAZINE, intent);
        }
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null && isMedia(mimeType)) {
            return new Job(TYPE_GALLERY, toGalleryResult(stream, mimeType));
        }
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String link = findLink(text);
        Uri image = intent.getBooleanExtra(PIN_ITEM + "IMAGE_IS_URI", false)
                ? (Uri) intent.getParcelableExtra(PIN_ITEM + "IMAGE") : null;
        String launchIntent = intent.getStringExtra(PIN_ITEM + "INTENT");
        if (itemType == Favorites.ITEM_TYPE_ALBUM || itemType == Favorites.ITEM_TYPE_SONG) {
            return new Job(TYPE_MUSIC, toMusicResult(itemType == Favorites.ITEM_TYPE_ALBUM,
                    intent.getStringExtra(PIN_ITEM + "LABEL1"), intent.getStringExtra(PIN_ITEM + "LABEL2"),
                    image, link, launchIntent));
        }
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        TextResult result = new TextResult();
        result.text = text.toString();
        result.title = subject;
        if (launchIntent != null) {
            // A passage from the reader, with its book's title and cover and the way back into it
            result.fromKobo = true;
            result.title = intent.getStringExtra(PIN_ITEM + "LABEL1");
            result.imageURI = image;
            result.launchIntent = launchIntent;
        } else if (link != null) {
            return parsePage(context, link, subject);
        }
        return new Job(TYPE_TEXT, result);
    }

    /** The first link in the text, or null. */
    private static String findLink(CharSequence text) {
        Matcher link = LINK.matcher(text != null ? text : "");
        // Punctuation closing the sentence around a link is not part of it.
        return link.find() ? link.group().replaceAll("[.,;:!?)]+$", "") : null;
    }

    /** Music from the 7digital store brings its own launch intent; other music opens its link. */
    private static MusicResult toMusicResult(boolean isAlbum, String title, String artist, Uri icon,
            String shortUri, String launchIntent) {
        MusicResult result = new MusicResult();
        result.isAlbum = isAlbum;
        result.title = title;
        result.artist = artist;
        result.iconURI = icon;
        result.shortURI = shortUri;
        result.isSevenDigital = launchIntent != null;
        result.SevendigiLaunchIntent = launchIntent;
        return result;
    }

    private static boolean isMedia(String mimeType) {
        return mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"));
    }

    private static GalleryResult toGalleryResult(Uri uri, String mimeType) {
        GalleryResult result = new GalleryResult();
        result.contentURI = uri;
        result.isImage = !mimeType.startsWith("video/");
        return result;
    }

    /**
     * Reads what the page says about itself. A page that can't be read still gives a job with
     * the address, and the shared subject as its title.
     */
    private static Job parsePage(Context context, String address, String subject) {
        OpenGraphResult result = new OpenGraphResult();
        result.endpointURL = address;
        result.title = subject;
        result.providerName = Uri.parse(address).getHost();
        int type = TYPE_WEB_PAGE;
        try {
            String html = readPage(address);
            HashMap<String, String> meta = readMetaTags(html);
            Matcher title = TITLE.matcher(html);
            result.title = firstOf(meta.get("og:title"), title.find() ? decode(title.group(1)) : null, subject);
            result.description = firstOf(meta.get("og:description"), meta.get("description"));
            result.providerName = firstOf(meta.get("og:site_name"), result.providerName);
            String ogType = meta.get("og:type");
            result.isReadability = "article".equalsIgnoreCase(ogType);
            if (ogType != null && ogType.toLowerCase(Locale.US).startsWith("video")) {
                type = TYPE_VIDEO_PAGE;
            }
            String image = firstOf(meta.get("og:image"), meta.get("twitter:image"));
            if (image != null) {
                result.thumbnailURI = downloadImage(context, new URL(new URL(address), image));
            }
            if ("music.song".equalsIgnoreCase(ogType) || "music.album".equalsIgnoreCase(ogType)) {
                return new Job(TYPE_MUSIC, toMusicResult("music.album".equalsIgnoreCase(ogType),
                        result.title, null, result.thumbnailURI, address, null));
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not read the shared page " + address, e);
        }
        return new Job(type, result);
    }

    private static String readPage(String address) throws IOException {
        HttpURLConnection connection = open(new URL(address));
        InputStream in = null;
        try {
            in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            copy(in, page, MAX_PAGE_BYTES);
            String contentType = connection.getContentType();
            Matcher charset = CHARSET.matcher(contentType != null ? contentType : "");
            return page.toString(charset.find() ? charset.group(1) : "UTF-8");
        } finally {
            Utils.closeStream(in);
            connection.disconnect();
        }
    }

    /** Content of each meta tag by its property or name, lowercased; the first tag wins. */
    private static HashMap<String, String> readMetaTags(String html) {
        HashMap<String, String> meta = new HashMap<String, String>();
        Matcher tag = META.matcher(html);
        while (tag.find()) {
            String key = null;
            String content = null;
            Matcher attribute = ATTRIBUTE.matcher(tag.group());
            while (attribute.find()) {
                String name = attribute.group(1).toLowerCase(Locale.US);
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                if (name.equals("property") || name.equals("name")) {
                    key = value.toLowerCase(Locale.US);
                } else if (name.equals("content")) {
                    content = decode(value);
                }
            }
            if (key != null && !TextUtils.isEmpty(content) && !meta.containsKey(key)) {
                meta.put(key, content);
            }
        }
        return meta;
    }

    /** The page's image as a file in the cache, which PinningController can open; null on failure. */
    private static Uri downloadImage(Context context, URL address) {
        String protocol = address.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "pinning");
        File file = new File(dir, Integer.toHexString(address.toString().hashCode()));
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            dir.mkdirs();
            connection = open(address);
            in = connection.getInputStream();
            out = new FileOutputStream(file);
            copy(in, out, MAX_IMAGE_BYTES);
            if (in.read() != -1) {
                throw new IOException("Page image is larger than " + MAX_IMAGE_BYTES + " bytes");
            }
            return Uri.fromFile(file);
        } catch (IOException e) {
            Log.w(TAG, "Could not download the page image " + address, e);
            file.delete();
            return null;
        } finally {
            Utils.closeStream(in);
            Utils.closeStream(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(URL address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private static void copy(InputStream in, OutputStream out, int maxBytes) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while (total < maxBytes && (read = in.read(buffer, 0, Math.min(buffer.length, maxBytes - total))) > 0) {
            out.write(buffer, 0, read);
            total += read;
        }
    }

    /** Text of HTML with its entities resolved and its white space trimmed. */
    private static String decode(String html) {
        return Html.fromHtml(html).toString().trim();
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return null;
    }
}

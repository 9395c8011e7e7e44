/*
 * Holds one saved item as plain strings plus maps of its images, videos, tags and authors. It also
 * names the column for each field, so the database code writes and reads rows with the same keys.
 * The constructor creates all four maps empty. addImage, addVideo and addTag put into them, and an
 * entry with the same key replaces the old one. The has* checks report whether a map holds
 * anything.
 */
package com.garridex.launcher.pocket.api.wrapper;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Suppresses the Android lint warning that suggests SparseArray for the Integer-keyed maps below,
 * so they stay HashMaps.
 */
@SuppressLint("UseSparseArrays")
public class PocketArticle
{
    //ITEMS
    public static final String ITEM_ID_COLUMN = "item_id";
    public static final String RESOLVED_ID_COLUMN = "resolved_id";
    public static final String GIVEN_URL_COLUMN = "given_url";
    public static final String GIVEN_TITLE_COLUMN = "given_title";
    public static final String FAVORITE_COLUMN = "favorite";
    public static final String STATUS_COLUMN = "status";
    public static final String TIME_ADDED_COLUMN = "time_added";
    public static final String TIME_FAVORITED_COLUMN = "time_favorited";
    public static final String RESOLVED_TITLE_COLUMN = "resolved_title";
    public static final String RESOLVED_URL_COLUMN = "resolved_url";
    public static final String EXCERPT_COLUMN = "excerpt";
    public static final String IS_ARTICLE_COLUMN = "is_article";
    public static final String HAS_VIDEO_COLUMN = "has_video";
    public static final String HAS_IMAGE_COLUMN = "has_image";
    public static final String WORD_COUNT_COLUMN = "word_count";
    /**
     * Every item value is kept as text exactly as given, numeric ones such as word_count and
     * time_added included, and nothing here parses or checks them.
     */
    public String item_id;
    public String resolved_id;
    public String given_url;
    public String given_title;
    public String favorite;
    public String status;
    public String time_added;
    public String time_favorited;
    public String resolved_title;
    public String resolved_url;
    public String excerpt;
    public String is_article;
    public String has_video;
    public String has_image;
    public String word_count;

    //IMAGE
    public Map<Integer, PocketArticleImage> images;

    //VIDEO
    public Map<Integer, PocketArticleVideo> videos;

    //TAG
    public Map<String, PocketArticleTag> tags;

    //AUTHOR
    public Map<Integer, PocketArticleAuthor> authors;

    /**
     * Starting with empty maps lets callers add entries and test sizes without null checks; a map
     * later set to null is still handled by the has* methods.
     */
    public PocketArticle()
    {
        images = new HashMap<Integer, PocketArticleImage>();
        videos = new HashMap<Integer, PocketArticleVideo>();
        tags = new HashMap<String, PocketArticleTag>();
        authors = new HashMap<Integer, PocketArticleAuthor>();
    }

    /**
     * Keyed by the numeric image id, so a second image with the same id replaces the first.
     */
    public void addImage(int id, PocketArticleImage image)
    {
        images.put(id, image);
    }

    public void addVideo(int id, PocketArticleVideo video)
    {
        videos.put(id, video);
    }

    /**
     * The caller chooses the key. The database loader passes the tag text, so two tags with the
     * same text keep only the later one.
     */
    public void addTag(String id, PocketArticleTag tag)
    {
        tags.put(id, tag);
    }

    public String getId()
    {
        return item_id;
    }

    public String getParentId()
    {
        return null;
    }

    @Override
    public String toString()
    {
        // Example: item_id "42" and given_title "News" give "42:News"; a missing title prints as
        // "42:null".
        return item_id + ":" + given_title;
    }

    public boolean hasTags()
    {
        // False both for a map set to null and for an empty one, so a caller can iterate the map
        // once this returns true.
        return tags != null && !tags.isEmpty();
    }

    public boolean hasImages()
    {
        return images != null && !images.isEmpty();
    }

    public boolean hasVideos()
    {
        return videos != null && !videos.isEmpty();
    }

    public static class PocketArticleAuthor
    {
        public static final String URL_COLUMN = "url";
        public static final String NAME_COLUMN = "name";
        public static final String ITEM_ID_COLUMN = "item_id";
        public static final String AUTHOR_ID_COLUMN = "author_id";

        public String url;
        public String name;
        public String item_id;
        public String author_id;
    }

    /**
     * An image row is identified by item_id together with image_id. The database loader parses
     * image_id as an integer for the map key, so it must hold digits.
     */
    public static class PocketArticleImage
    {
        public static final String IMAGE_ID_COLUMN = "image_id";
        public static final String ITEM_ID_COLUMN = "item_id";
        public static final String SRC_COLUMN = "src";
        public static final String WIDTH_COLUMN = "width";
        public static final String HEIGHT_COLUMN = "height";
        public static final String CREDIT_COLUMN = "credit";
        public static final String CAPTION_COLUMN = "caption";

        public String image_id;
        public String item_id;
        public String src;
        public String width;
        public String height;
        public String credit;
        public String caption;
    }

    public static class PocketArticleText
    {
        public static final String ITEM_ID_COLUMN = "item_id";
        public static final String ARTICLE_TEXT_COLUMN = "article_text";

        public String item_id;
        public String articleText;
    }

    /**
     * Tag rows are identified by item_id together with the tag text, so one item cannot store the
     * same tag twice.
     */
    public static class PocketArticleTag
    {
        public static final String TAG_COLUMN = "tag";
        public static final String ITEM_ID_COLUMN = "item_id";

        public String tag;
        public String item_id;
    }

    public static class PocketArticleVideo
    {
        public static final String VIDEO_ID_COLUMN = "video_id";
        public static final String ITEM_ID_COLUMN = "item_id";
        public static final String SRC_COLUMN = "src";
        public static final String WIDTH_COLUMN = "width";
        public static final String HEIGHT_COLUMN = "height";
        public static final String TYPE_COLUMN = "type";
        public static final String VID_COLUMN = "vid";

        public String video_id;
        public String item_id;
        public String src;
        public String width;
        public String height;
        public String type;
        public String vid;
    }
}

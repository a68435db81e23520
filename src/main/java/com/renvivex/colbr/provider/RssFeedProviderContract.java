/*
 * Defines the contract for a content provider of stored RSS entries: its authority, the URIs for
 * the whole table and for single rows, cursor MIME types, the default sort, and the column names.
 * ALL_COLUMNS lists every column for projections. Both classes have private constructors, so they
 * serve only as holders of constants.
 */
package com.renvivex.colbr.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class RssFeedProviderContract {

    /**
     * The authority must match the provider's manifest declaration, or content URIs built from it
     * will not resolve.
     */
    public static final String AUTHORITY = "com.renvivex.colbr.provider.RSS";

    private static final String SCHEME = "content://";
    
    private RssFeedProviderContract() {
    }

    public static final class RssFeed implements BaseColumns {

        public static final String TABLE_NAME = "Rss";

        private RssFeed() {
        }

        /**
         * Ends with a slash so a row id can be appended directly, e.g. appending 5 gives the URI
         * ending in Rss/5 for row 5.
         */
        public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME + "/");
        
        public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TABLE_NAME);

        /**
         * Index of the id among the URI's path segments: for a path Rss/5 the segments are Rss and
         * 5, so position 1 holds 5.
         */
        public static final int ID_PATH_POSITION = 1;
        
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.colbr.rss";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.colbr.rss";

        /**
         * Names the pubDate column directly, newest entries first.
         */
        public static final String DEFAULT_SORT_ORDER = "pubDate DESC";

        // Columns
        public static final String COLUMN_NAME_GUID = "guid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_SUMMARY = "summary";
        public static final String COLUMN_NAME_THUMBNAIL = "thumbnail";
        public static final String COLUMN_NAME_PUBDATE = "pubDate";

        public static final String COLUMN_NAME_DOWNLOADABLE = "downloadable";
        public static final String COLUMN_NAME_STREAMABLE = "streamable";

        public static final String COLUMN_NAME_VIDEOURL = "videoUrl";
        public static final String COLUMN_NAME_VIDEODURATION = "videoDuration";
        public static final String COLUMN_NAME_AUDIOURL = "audioUrl";
        public static final String COLUMN_NAME_AUDIODURATION = "audioDuration";

        public static final String COLUMN_NAME_READ_STATE = "readState";
        public static final String COLUMN_NAME_VIEW_PROGRESS = "viewProgress";

        public static final String COLUMN_NAME_DOWNLOAD_STATE = "downloadState";
        public static final String COLUMN_NAME_DOWNLOAD_PROGRESS = "downloadProgress";

        public static final String COLUMN_NAME_LOCAL_URL = "localUri";

        public static final String COLUMN_NAME_SORT_ORDER = "sortOrder";

        /**
         * Order here differs from declaration order, with thumbnail after pubDate and localUri
         * before readState; code reading cursor columns by index must follow this array.
         */
        public static final String[] ALL_COLUMNS = { _ID, COLUMN_NAME_GUID, COLUMN_NAME_TITLE,
                COLUMN_NAME_SUMMARY, COLUMN_NAME_PUBDATE, COLUMN_NAME_THUMBNAIL,
                COLUMN_NAME_DOWNLOADABLE, COLUMN_NAME_STREAMABLE, COLUMN_NAME_VIDEOURL,
                COLUMN_NAME_VIDEODURATION, COLUMN_NAME_AUDIOURL, COLUMN_NAME_AUDIODURATION,
                COLUMN_NAME_LOCAL_URL, COLUMN_NAME_READ_STATE, COLUMN_NAME_VIEW_PROGRESS,
                COLUMN_NAME_DOWNLOAD_STATE, COLUMN_NAME_DOWNLOAD_PROGRESS, COLUMN_NAME_SORT_ORDER };

    }
}

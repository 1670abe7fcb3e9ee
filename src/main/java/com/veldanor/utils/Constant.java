/*
 * Holds the integer codes and screen metrics shared across the app. Each enum's int code comes
 * from its ordinal, so reordering or inserting constants changes every code sent to or read from
 * the server. The Config fields stay zero until something assigns them at runtime, and PLAYDATA
 * holds fixed key strings.
 */
package com.veldanor.utils;

/**
 * Codes shared with the server; each enum's code is its position in the list.
 */
public class Constant {

    public enum REQUEST_STATUS {
        /**
         * Serves as a request's progress flag: tests wait while it is NOT_YET, then expect SUCCESS
         * or FAILED.
         */
        NOT_YET, SUCCESS, FAILED
    }

    /**
     * Click-count kinds sent with hit_count, counted from 1.
     */
    public enum TONGJI_TYPE {
        WENZHANG, LUNBO, TUIJIAN_BISAI, TUIJIAN_YINGYONG, SHARE, JIESHUO_SHIPIN,
        JIESHUO_SHIPIN_CACHE, SAISHI_SHIPIN, SAISHI_SHIPIN_CACGE, SAISHI_SHIPIN_LIST;

        public int get() {
            // Adds 1 to the ordinal, so WENZHANG sends 1 and SAISHI_SHIPIN_LIST, tenth in the
            // list, sends 10.
            return ordinal() + 1;
        }
    }

    public static class Config {
        /**
         * LaunchTest expects DISPLAY_WIDTH_RATION to equal DISPLAY_WIDTH divided by 480.
         */
        public static float DISPLAY_DENSITY;
        public static int DISPLAY_DENSITYDPI;
        public static int DISPLAY_WIDTH;
        public static int DISPLAY_HEIGHT;
        public static float DISPLAY_WIDTH_RATION;
        public static float DISPLAY_HEIGHT_RATION;
    }

    public static class PLAYDATA {
        public static final String video_clicked_count = "video_clicked_count";
        public static final String news_clicked_count = "news_clicked_count";
        public static final String comment_clicked_count = "comment_clicked_count";
    }

    public enum VIDEO_TYPE {
        RTS, WEB, MP4;

        public int get() {
            return ordinal();
        }

        public static VIDEO_TYPE get(int code) {
            // A code outside 0 to 2 throws ArrayIndexOutOfBoundsException, and the other get(int)
            // lookups fail the same way outside their own ranges.
            return values()[code];
        }
    }

    public enum CLICK_TYPE {
        CODE, WEB, VIDEO, OUTWEB, NONE;

        public int get() {
            return ordinal();
        }

        public static CLICK_TYPE get(int code) {
            return values()[code];
        }
    }

    public enum SAISHI_STATUS {
        NOT_BEGIN, ONGOING, OVER;

        public int get() {
            return ordinal();
        }

        public static SAISHI_STATUS get(int code) {
            return values()[code];
        }
    }

    public enum MEMBER_TYPE {
        ZHUBO, PLAYER;

        public int get() {
            return ordinal();
        }

        public static MEMBER_TYPE get(int code) {
            return values()[code];
        }
    }
}

/*
 * Defines only string constants and no behaviour. The nested TextKeys class holds them as public
 * static final fields, so they need no instance and no order of calls.
 */
package com.meldetec.rutando.rcisneros;

/**
 * The app's texts.
 */
public class AppText {

    /**
     * The keys of the texts the app shows through JGTextManager: each names a string resource.
     */
    public static class TextKeys {
        /**
         * Each value is its constant's name in lower case, and the constants run in alphabetical
         * order. The ALERT_DOWN_ERROR key has _GUIDE, _GUIDE_UPD, _NETWORK and _UPD variants
         * beside the plain one.
         */
        public static final String ALERT_DOWN_CANCEL = "alert_down_cancel";
        public static final String ALERT_DOWN_CANCELED = "alert_down_canceled";
        public static final String ALERT_DOWN_DELETE = "alert_down_delete";
        public static final String ALERT_DOWN_DELETED = "alert_down_deleted";
        public static final String ALERT_DOWN_ERROR = "alert_down_error";
        public static final String ALERT_DOWN_ERROR_GUIDE = "alert_down_error_guide";
        public static final String ALERT_DOWN_ERROR_GUIDE_UPD = "alert_down_error_guide_upd";
        public static final String ALERT_DOWN_ERROR_NETWORK = "alert_down_error_network";
        public static final String ALERT_DOWN_ERROR_UPD = "alert_down_error_upd";
        /**
         * The two ALERT_UPD_ keys repeat the CANCEL and CANCELED suffixes of the ALERT_DOWN_ keys
         * above.
         */
        public static final String ALERT_UPD_CANCEL = "alert_upd_cancel";
        public static final String ALERT_UPD_CANCELED = "alert_upd_canceled";
        public static final String DOWNLOAD_FINISHED = "download_finished";
        public static final String DOWNLOAD_OFFLINE = "download_offline";
        /**
         * DOWNLOAD_STATUS_DOWNLOADING and DOWNLOAD_STATUS_UPDATING each come in three forms:
         * plain, _EXTRA and _MAP. The two FINISHING_STATUS_ keys further down repeat the _MAP
         * pair.
         */
        public static final String DOWNLOAD_STATUS_DOWNLOADING = "download_status_downloading";
        public static final String DOWNLOAD_STATUS_DOWNLOADING_EXTRA = "download_status_downloading_extra";
        public static final String DOWNLOAD_STATUS_DOWNLOADING_MAP = "download_status_downloading_map";
        public static final String DOWNLOAD_STATUS_PREPARING = "download_status_preparing";
        public static final String DOWNLOAD_STATUS_QUEUE = "download_status_queue";
        public static final String DOWNLOAD_STATUS_UPDATING = "download_status_updating";
        public static final String DOWNLOAD_STATUS_UPDATING_EXTRA = "download_status_updating_extra";
        public static final String DOWNLOAD_STATUS_UPDATING_MAP = "download_status_updating_map";
        public static final String FAVOURITES_ADDED = "favourites_added";
        public static final String FAVOURITES_REMOVED = "favourites_removed";
        public static final String FINISHING_STATUS_DOWNLOADING_MAP = "finishing_status_downloading_map";
        public static final String FINISHING_STATUS_UPDATING_MAP = "finishing_status_updating_map";
        /**
         * The three GLOBAL_ keys differ only in their suffix. Renaming one means changing both the
         * constant's name and its lower-case value to keep the pattern.
         */
        public static final String GLOBAL_DISTANCE = "global_distance";
        public static final String GLOBAL_DISTANCE_POI = "global_distance_poi";
        public static final String GLOBAL_GPS_FORMAT_POI = "global_gps_format_poi";
        public static final String GUIDE_DESCRIP_SMALL = "guide_descrip_small";
        public static final String MAIN_ALERT_CLOSE_APP = "main_alert_close_app";
        /**
         * There are seven PACKAGE_ keys. Only PACKAGE_DEFAULT_MESSAGE has no SERVER in its name.
         */
        public static final String PACKAGE_DEFAULT_MESSAGE = "package_default_message";
        public static final String PACKAGE_INVALID_SERVER_MESSAGE = "package_invalid_server_message";
        public static final String PACKAGE_NETWORK_ERROR_SERVER = "package_network_error_server";
        public static final String PACKAGE_REDEEMED_SERVER = "package_redeemed_server";
        public static final String PACKAGE_UNNECESSARY_REDEEMED_SERVER = "package_unnecessary_redeemed_server";
        public static final String PACKAGE_UNREDEEMIZABLE_CODE_SERVER = "package_unredeemizable_code_server";
        public static final String PACKAGE_UTILIZED_CODE_SERVER = "package_utilized_code_server";
        public static final String PREVIEW_INFO_TITLE = "preview_info_title";
        /**
         * The keys starting VIEW_ carry a two-digit number after that prefix: 00, 02, 04 or 05.
         */
        public static final String VIEW_00_MINICARD_REFERENCES = "view_00_minicard_references";
        public static final String VIEW_02_ALERT_PENDING_GUIDE = "view_02_alert_pending_guide";
        public static final String VIEW_04_ALERT_GPS_DISABLED = "view_04_alert_gps_disabled";
        public static final String VIEW_04_ALERT_GPS_PERMISSION = "view_04_alert_gps_permission";
        public static final String VIEW_04_ALERT_VIVE = "view_04_alert_vive";
        /**
         * Each VIEW_04_GPS_ITEM_ key has a matching _HELP key, giving three pairs: OFF, REAL and
         * SIMULATED.
         */
        public static final String VIEW_04_GPS_ITEM_OFF = "view_04_gps_item_off";
        public static final String VIEW_04_GPS_ITEM_OFF_HELP = "view_04_gps_item_off_help";
        public static final String VIEW_04_GPS_ITEM_REAL = "view_04_gps_item_real";
        public static final String VIEW_04_GPS_ITEM_REAL_HELP = "view_04_gps_item_real_help";
        public static final String VIEW_04_GPS_ITEM_SIMULATED = "view_04_gps_item_simulated";
        public static final String VIEW_04_GPS_ITEM_SIMULATED_HELP = "view_04_gps_item_simulated_help";
        public static final String VIEW_05_GPS_LIST_DISTANCE = "view_05_gps_list_distance";
    }
}

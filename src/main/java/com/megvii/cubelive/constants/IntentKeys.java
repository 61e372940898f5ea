/*
 * Collects the string keys under which screens pass values to each other, so that the side storing
 * a value and the side reading it use the same constant instead of repeating the literal. Every
 * key text here is distinct, which keeps two values from overwriting each other under one name,
 * and any new key must keep it that way.
 */
package com.megvii.cubelive.constants;

public class IntentKeys {
    public final static String reqContentKey = "str_data_req_content";

    public final static String intentContentPosKey = "str_data_intent_content_pos";

    public final static String faceInfoKey = "str_data_face_info";

    public final static String faceInfoPosKey = "str_data_face_info_pos";

    public final static String faceInfoSexKey = "str_data_face_info_sex";

    public final static String faceChooseInfoKey = "str_data_face_choose_info";

    public final static String alarmVocChooseInfoKey = "str_data_alarm_voc_choose_info";

    public final static String msgChooseInfoKey = "str_data_msg_choose_info";

    /**
     * The key text is only a lookup name, and its leading part does not fix the value's type, so
     * the writer and the reader must agree on that type themselves.
     */
    public final static String isFromMsgKey = "boo_data_req_isfrom_msg";

    public final static String isFromMsgPlaybackKey = "boo_data_req_isfrom_msg_playback";

    public final static String didInfoKey = "str_data_did_info";

    public final static String friendInfoKey = "str_data_friend_info";

    public final static String isFromFavKey = "boo_data_req_isfrom_fav";

    /**
     * This is the one bare key without the data-style prefix most others use; as a plain word it
     * is easier to collide with another key.
     */
    public final static String isLoginKey = "isLogin";

    public final static String isShowPrivacyKey = "bool_is_show_privacy";

    public final static String isRetryNewdbKey = "bool_is_retry_newdb";

    /**
     * This key and the two dev-push keys below end in a colon. Any text appended after it forms a
     * longer, separate key, so the code that stores a value and the code that reads it must append
     * exactly the same suffix.
     */
    public final static String devChannelSizeKeyPrefix = "str_data_dev_channel_size:";

    public final static String selectLimitChannelKey = "str_data_select_limit_channel";

    public final static String selectLimitChannelVideoKey = "str_data_select_limit_channel_video";

    public final static String selectLimitChannelCtrlKey = "str_data_select_limit_channel_ctrl";

    public final static String hasTitleKey = "string_data_has_title";

    public final static String faceLibraryInfoKey = "str_data_face_library_info";

    public final static String faceLibPutLogKey = "str_data_face_putlib_log";

    public final static String collectDevInfoKey = "str_data_collect_dev_info";

    public final static String collectDevJumpInfoKey = "str_data_collect_dev_jump_info";

    public final static String collectDevJumpDidKey = "str_data_collect_dev_jump_did";

    public final static String recInfoKey = "str_data_rec_info";

    public final static String devPushInfoKeyPrefix = "str_data_dev_push_info:";

    public final static String devPushTokenKeyPrefix = "str_data_dev_push_token:";

    public final static String pushInfoKey = "str_data_push_info";

    public final static String redDotKey = "str_data_red_dot";

    public final static String shareVisitorKey = "str_data_share_visitor";

    public final static String cloudDevListInfoKey = "str_data_cloud_devlist_info";

    public final static String cloudDevListKey = "str_data_cloud_devlist";

    public final static String localDevListKey = "str_data_local_devlist";

    public final static String liveViewListKey = "str_data_live_view_list";

    public final static String cloudDevListSubInfoKey = "str_data_cloud_devlist_sub_info";

    public final static String retContentKey = "str_data_ret_content";

    public final static String baseLibChooseKey = "str_data_baselib_choose";

    public final static String isGoToMessageKey = "bool_isgotomessage";

    public final static String isGoToHomeKey = "bool_isgotohome";

    public final static String messagePushKey = "str_message_push";

}

/*
 * Holds the Android resource ids the SDK reads: each nested class is named after a resource type
 * (layout, id, string, drawable, color, dimen, style) and each field after one resource of that
 * type. Code reads these fields in place of generated R constants, for example
 * TR.id.gg_et_phone_number in findViewById. Every field is an int that stays 0, Java's default,
 * until ResourceFieldInitializer writes it. So the fields must be filled before any screen or
 * dialog reads them. Because the match is made by name, renaming a field or a resource breaks the
 * pairing.
 */
package com.galvolin.utils;

/**
 * Resource ids the SDK looks up by name. ResourceFieldInitializer fills each field from the
 * app resource of the same type and name, so the fields stay non-final.
 */
public final class TR {

    /**
     * Layout resource ids, one per screen, stage, dialog or list item layout. They are ids to
     * inflate or pass to setContentView, not views.
     */
    public static final class layout {
        /**
         * Layout id whose name matches CheckPhoneNumberExistStage, the first step of the
         * forgotten-password flow.
         */
        public static int gg_check_phone_number_exist;
        public static int gg_coupon_info_activity;
        public static int gg_dialog_privacy_url;
        public static int gg_dialog_show_privacy_url;
        public static int gg_dialog_tips;
        public static int gg_float_layout;
        public static int gg_identity_authentication;
        /**
         * Layout id whose name matches LoginByCodeStage, the default login entry stage.
         */
        public static int gg_login_by_code_stage;
        /**
         * Layout id whose name matches LoginByOPPOStage, the entry stage used for channel 139.
         */
        public static int gg_login_by_oppo_stage;
        public static int gg_login_by_third_platform;
        public static int gg_login_loading;
        public static int gg_login_stage;
        public static int gg_notify_activity;
        public static int gg_notify_stage;
        public static int gg_origin_share_view;
        public static int gg_payment_activity;
        public static int gg_permission_header;
        public static int gg_permission_item;
        public static int gg_permission_set;
        public static int gg_register_by_phone_number_stage;
        public static int gg_register_stage;
        public static int gg_restore_password;
        public static int gg_sms_code_stage;
        public static int gg_tourist_bind;
        public static int gg_user_center_activity;
        public static int gg_username_history_listview_item;
        public static int gg_usernames_history_popwindow;
        public static int gg_verification_code;
    }

    /**
     * View ids inside the layouts above, read with findViewById after the layout is inflated.
     * Until the fill runs, each of these is 0, so a lookup made before then uses id 0.
     */
    public static final class id {
        public static int gg_agree_agreement_tv;
        public static int gg_box_username_history;
        /**
         * Button on the tourist bind screen; clicking it sends the phone, SMS code and password to
         * bind the guest account.
         */
        public static int gg_bt_tourist_bind;
        public static int gg_btn_account_login;
        public static int gg_btn_close;
        public static int gg_btn_confirm;
        public static int gg_btn_contacts_customer_service;
        public static int gg_btn_fast_registration;
        public static int gg_btn_forget_password;
        public static int gg_btn_get_code;
        /**
         * The ids gg_btn_get_validate_code and gg_tv_get_validate_code are two different fields.
         * The bind screen's code request is triggered through the gg_tv_ one.
         */
        public static int gg_btn_get_validate_code;
        public static int gg_btn_guest_login;
        public static int gg_btn_identity_authentication;
        public static int gg_btn_identity_authentication_close;
        public static int gg_btn_login;
        public static int gg_btn_mobile_login;
        public static int gg_btn_oppo_login;
        public static int gg_btn_other_register_methods;
        public static int gg_btn_phone_registered_next;
        public static int gg_btn_register;
        public static int gg_btn_switch;
        public static int gg_btn_verification;
        public static int gg_button_agree;
        public static int gg_button_refuse;
        public static int gg_button_show_privacy_agree;
        public static int gg_checkbox_privacy;
        public static int gg_coupon_info_loading;
        /**
         * Code field on the tourist bind screen, distinct from gg_et_verify_code, which other
         * screens use.
         */
        public static int gg_et_bind_verify_code;
        /**
         * ID-number field on the identity screen. After a number fails the local check, the screen
         * clears this field.
         */
        public static int gg_et_identity_authentication_id;
        public static int gg_et_identity_authentication_username;
        public static int gg_et_mobile;
        public static int gg_et_mobile_input;
        public static int gg_et_password;
        /**
         * Phone number field on the tourist bind screen.
         */
        public static int gg_et_phone_number;
        public static int gg_et_share;
        public static int gg_et_username;
        public static int gg_et_verify_code;
        public static int gg_indicator;
        public static int gg_iv_close;
        public static int gg_iv_eye;
        public static int gg_iv_mobile_alert;
        public static int gg_iv_mobile_clear;
        public static int gg_iv_msg;
        public static int gg_iv_name_clear;
        public static int gg_iv_password_alert;
        public static int gg_iv_password_clear;
        public static int gg_iv_password_visible;
        public static int gg_iv_phone_number_alert;
        public static int gg_iv_phone_number_clear;
        public static int gg_iv_return;
        public static int gg_iv_share_image;
        public static int gg_iv_username_alert;
        public static int gg_iv_username_clear;
        public static int gg_iv_username_history;
        public static int gg_iv_verify_close;
        public static int gg_iv_verify_code_alert;
        public static int gg_iv_verify_code_clear;
        /**
         * ListView on the permission settings screen. Its row views carry gg_permission_setting,
         * the control that opens the system app-details settings.
         */
        public static int gg_list_permission;
        public static int gg_ll_dy_login;
        public static int gg_ll_wx_login;
        public static int gg_lv_usernames;
        public static int gg_permission_name;
        public static int gg_permission_return;
        public static int gg_permission_setting;
        public static int gg_tv_check_verification_code_mobile;
        /**
         * Six fields, gg_tv_code_1 to gg_tv_code_6, one per numbered view.
         */
        public static int gg_tv_code_1;
        public static int gg_tv_code_2;
        public static int gg_tv_code_3;
        public static int gg_tv_code_4;
        public static int gg_tv_code_5;
        public static int gg_tv_code_6;
        public static int gg_tv_content;
        public static int gg_tv_get_validate_code;
        public static int gg_tv_mobile;
        public static int gg_tv_payment_title;
        public static int gg_tv_resend;
        public static int gg_tv_share_appname;
        public static int gg_tv_share_caption;
        public static int gg_tv_share_description;
        public static int gg_tv_sharebtn;
        public static int gg_tv_tips;
        public static int gg_tv_title;
        public static int gg_tv_username;
        public static int gg_user_center_loading;
        public static int gg_vp;
        public static int gg_webview_coupon_info;
        public static int gg_webview_dialog_privacy;
        public static int gg_webview_dialog_show_privacy;
        public static int gg_webview_notify;
        public static int gg_webview_payment;
        public static int gg_webview_user_center;
    }

    /**
     * String resource ids. The values are ids, so a Resources or Context lookup is needed to get
     * the text.
     */
    public static final class string {
        public static int gg_check_update;
        public static int gg_get_verify_code;
        public static int gg_guest_register_not_allowed;
        public static int gg_identity_confirm;
        public static int gg_permission_tips;
        public static int gg_phone_number_not_exist;
        public static int gg_privacy_agree_continue;
        public static int gg_privacy_refuse_exit;
        public static int gg_qq_login;
        public static int gg_register_agreement_document_text;
        public static int gg_register_agreement_text;
        public static int gg_show_privacy_agree_continue;
        public static int gg_update_exit;
        public static int gg_update_retry;
        public static int gg_user_center_close;
        public static int gg_user_center_message;
        public static int gg_user_center_retry;
        public static int gg_weibo_login;
        /**
         * The fifteen tivic_ ids from here to the end of this class each pair with the
         * GalvolinString field of the same name without the prefix. ResourceFieldInitializer sets
         * GalvolinString's text from them, so adding a GalvolinString field needs a matching
         * tivic_ id here.
         */
        public static int tivic_exit_cancel;
        public static int tivic_exit_confirm;
        public static int tivic_exit_title;
        public static int tivic_guest_bind_mobile_confirm;
        public static int tivic_id_card_format_error;
        public static int tivic_main_activity;
        public static int tivic_network_loading_loading;
        public static int tivic_please_enter_id_number;
        public static int tivic_please_enter_name;
        public static int tivic_registered_phone_exist;
        public static int tivic_splash_duration;
        public static int tivic_splash_path_1;
        public static int tivic_update_check_content_failed;
        public static int tivic_update_check_content_net_error;
        public static int tivic_update_check_title_net_error;
    }

    /**
     * Drawable resource ids, for example for the history list's expand and close icons and the
     * password eye icon.
     */
    public static final class drawable {
        public static int gg_circle_indicator;
        public static int gg_circle_indicator_selected;
        public static int gg_shape_border_normal;
        public static int gg_ui_btn_username_history_close;
        public static int gg_ui_btn_username_history_expand;
        public static int gg_ui_eye;
        public static int gg_ui_eye_not_click;
    }

    /**
     * Color resource ids, not ARGB values. A color must be resolved through the resources before
     * it is used as a color.
     */
    public static final class color {
        public static int gg_pb_black;
        public static int gg_privacy_link_color;
    }

    /**
     * Dimension resource ids. The sizes themselves are in the resources and must be read from
     * there in pixels.
     */
    public static final class dimen {
        public static int gg_fifteen_sp;
        public static int gg_seventy_dp;
        public static int gg_three_dp;
    }

    /**
     * Dialog and theme style resource ids. A style id like these is what an Android Dialog
     * constructor takes as its theme argument.
     */
    public static final class style {
        public static int tivic_fullscreen_transparent_dialog;
        public static int tivic_permission_tips;
    }
}

package com.galvolin.utils;

/**
 * Texts the SDK reads from the app. ResourceFieldInitializer sets each field X to the string
 * resource tivic_X, so the fields stay non-final.
 */
public final class GalvolinString {
    public static String exit_cancel;
    public static String exit_confirm;
    public static String exit_title;
    public static String guest_bind_mobile_confirm;
    public static String id_card_format_error;
    public static String main_activity;
    public static String network_loading_loading;
    public static String please_enter_id_number;
    public static String please_enter_name;
    public static String registered_phone_exist;
    public static String splash_duration;
    public static String splash_path_1;
    public static String update_check_content_failed;
    public static String update_check_content_net_error;
    public static String update_check_title_net_error;
}

package com.prisaza.bitpocket;

public final class R {

    public static final class color {
        public static int black = 2131099682;
        public static int c_f2 = 2131099691;
        public static int link_color = 2131099749;
        public static int purple_200 = 2131100414;
        public static int purple_500 = 2131100415;
        public static int purple_700 = 2131100416;
        public static int teal_200 = 2131100429;
        public static int teal_700 = 2131100430;
        public static int white = 2131100433;

        private color() {}
    }

    public static final class dimen {
        public static int xupdate_content_line_spacing_extra_size = 2131166000;

        private dimen() {}
    }

    public static final class drawable {
        public static int bg_black_radius_10 = 2131230841;
        public static int bg_circle_dark = 2131230842;
        public static int cancel_button_background = 2131230851;
        public static int close = 2131230852;
        public static int close_button_background = 2131230853;
        public static int confirm_button_background = 2131230854;
        public static int dialog_background = 2131230860;
        public static int dialog_more_background = 2131230861;
        public static int dialog_pwd_background = 2131230862;
        public static int ic_arrow_back_available = 2131230865;
        public static int ic_arrow_forward_available = 2131230867;
        public static int ic_clear = 2131230874;
        public static int ic_close = 2131230877;
        public static int ic_copy = 2131230878;
        public static int ic_home = 2131230879;
        public static int ic_more_vert = 2131230884;
        public static int ic_refresh = 2131230889;
        public static int load10001 = 2131230892;
        public static int load100010 = 2131230893;
        public static int load100011 = 2131230894;
        public static int load10002 = 2131230895;
        public static int load10003 = 2131230896;
        public static int load10004 = 2131230897;
        public static int load10005 = 2131230898;
        public static int load10006 = 2131230899;
        public static int load10007 = 2131230900;
        public static int load10008 = 2131230901;
        public static int load10009 = 2131230902;
        public static int loading_anim = 2131230903;
        public static int password_input_background = 2131230976;

        private drawable() {}
    }

    public static final class id {
        public static int barcode_scanner = 2131296345;
        public static int btn_back = 2131296358;
        public static int btn_background_update = 2131296359;
        public static int btn_confirm = 2131296360;
        public static int btn_confirm_password = 2131296361;
        public static int btn_forward = 2131296362;
        public static int btn_more = 2131296363;
        public static int btn_refresh = 2131296364;
        public static int btn_update = 2131296365;
        public static int cancel_button = 2131296369;
        public static int coin_illustration = 2131296388;
        public static int enter_button = 2131296448;
        public static int et_password = 2131296450;
        public static int flashlight_button = 2131296469;
        public static int ges_view = 2131296476;
        public static int img_loading = 2131296499;
        public static int ivBtcSwitch = 2131296511;
        public static int ivLnSwitch = 2131296512;
        public static int iv_back = 2131296513;
        public static int iv_close = 2131296514;
        public static int iv_top = 2131296515;
        public static int ll_album = 2131296528;
        public static int ll_close = 2131296529;
        public static int menu_clear = 2131296556;
        public static int menu_copy = 2131296557;
        public static int menu_home = 2131296558;
        public static int npb_progress = 2131296611;
        public static int popup_menu_root = 2131296644;
        public static int rlSwitch = 2131296659;
        public static int root = 2131296660;
        public static int root_view = 2131296661;
        public static int terms_container = 2131296739;
        public static int toolbar = 2131296761;
        public static int tv_connect_message = 2131296776;
        public static int tv_error_message = 2131296777;
        public static int tv_fingerprint = 2131296778;
        public static int tv_gesture = 2131296779;
        public static int tv_gesture_msg = 2131296780;
        public static int tv_ignore = 2131296781;
        public static int tv_message = 2131296782;
        public static int tv_sign_content = 2131296783;
        public static int tv_title = 2131296784;
        public static int tv_update_info = 2131296785;
        public static int tv_wallet_address = 2131296786;
        public static int txt_add = 2131296787;
        public static int txt_details_label = 2131296788;
        public static int txt_msg = 2131296789;
        public static int txt_operation = 2131296790;
        public static int txt_sign = 2131296791;
        public static int txt_title = 2131296792;
        public static int wallet_logo = 2131296809;
        public static int webView = 2131296810;
        public static int webview_toolbar = 2131296811;
        public static int welcome_text = 2131296812;
        public static int zxing_barcode_surface = 2131296824;
        public static int zxing_status_view = 2131296833;
        public static int zxing_viewfinder_view = 2131296834;

        private id() {}
    }

    public static final class layout {
        public static int activity_discover = 2131492892;
        public static int activity_h5 = 2131492893;
        public static int activity_main = 2131492894;
        public static int activity_qrscanner = 2131492895;
        public static int activity_set_unlock = 2131492896;
        public static int activity_switch_wallet = 2131492897;
        public static int activity_welcome = 2131492898;
        public static int custom_scanner = 2131492900;
        public static int dialog_gesture_confirm = 2131492916;
        public static int dialog_ln_connect_confirm = 2131492917;
        public static int dialog_more_menu = 2131492918;
        public static int dialog_password_confirm = 2131492919;
        public static int dialog_sign_details = 2131492920;
        public static int layout_dialog_loading = 2131492924;
        public static int popup_menu_discover = 2131492982;
        public static int xupdate_layout_update_prompter = 2131492988;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int icon_album = 2131623938;
        public static int icon_b = 2131623939;
        public static int icon_back = 2131623940;
        public static int icon_close = 2131623941;
        public static int icon_sats = 2131623942;
        public static int icon_small_btc = 2131623943;
        public static int icon_small_ln = 2131623944;
        public static int icon_w_logo = 2131623945;
        public static int icon_wel = 2131623946;

        private mipmap() {}
    }

    public static final class string {
        public static int album = 2131820571;
        public static int app_name = 2131820573;
        public static int authentication = 2131820576;
        public static int biometric_hint_face = 2131820577;
        public static int biometric_hint_fingerprint = 2131820578;
        public static int biometric_prompt_subtitle = 2131820579;
        public static int biometric_prompt_title = 2131820580;
        public static int cancel = 2131820594;
        public static int clear_cache = 2131820598;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820600;
        public static int confirm = 2131820602;
        public static int copy_url = 2131820604;
        public static int exit = 2131820609;
        public static int fingerprint = 2131820613;
        public static int gcm_defaultSenderId = 2131820621;
        public static int gesture = 2131820625;
        public static int gesture_connect_least_4 = 2131820626;
        public static int gesture_enter_again = 2131820627;
        public static int gesture_error = 2131820628;
        public static int gesture_not_set = 2131820629;
        public static int google_api_key = 2131820630;
        public static int google_app_id = 2131820631;
        public static int google_crash_reporting_api_key = 2131820632;
        public static int google_storage_bucket = 2131820633;
        public static int home = 2131820635;
        public static int incorrect_password = 2131820637;
        public static int ln_connect_request_details_label = 2131820648;
        public static int ln_connect_request_message = 2131820649;
        public static int ln_connect_request_operation = 2131820650;
        public static int ln_connect_request_operation_label = 2131820651;
        public static int ln_connect_request_title = 2131820652;
        public static int network_error = 2131820753;
        public static int network_is_offline = 2131820754;
        public static int password_incorrect = 2131820755;
        public static int project_id = 2131820761;
        public static int sign_content = 2131820768;
        public static int sign_details = 2131820769;
        public static int system_version_not_supported = 2131820771;
        public static int system_version_not_supported_msg = 2131820772;
        public static int terms_of_use = 2131820773;
        public static int terms_text = 2131820774;
        public static int turn_on_flash = 2131820775;
        public static int wallet_address = 2131820776;
        public static int wallet_password = 2131820777;
        public static int welcome_slogan = 2131820778;
        public static int xupdate_connecting_service = 2131820779;
        public static int xupdate_download_complete = 2131820780;
        public static int xupdate_error_check_apk_cache_dir_empty = 2131820781;
        public static int xupdate_error_check_ignored_version = 2131820782;
        public static int xupdate_error_check_json_empty = 2131820783;
        public static int xupdate_error_check_net_request = 2131820784;
        public static int xupdate_error_check_no_network = 2131820785;
        public static int xupdate_error_check_no_new_version = 2131820786;
        public static int xupdate_error_check_no_wifi = 2131820787;
        public static int xupdate_error_check_parse = 2131820788;
        public static int xupdate_error_check_updating = 2131820789;
        public static int xupdate_error_download_failed = 2131820790;
        public static int xupdate_error_download_permission_denied = 2131820791;
        public static int xupdate_error_install_failed = 2131820792;
        public static int xupdate_error_prompt_activity_destroy = 2131820793;
        public static int xupdate_error_prompt_unknown = 2131820794;
        public static int xupdate_lab_background_update = 2131820795;
        public static int xupdate_lab_downloading = 2131820796;
        public static int xupdate_lab_ignore = 2131820797;
        public static int xupdate_lab_install = 2131820798;
        public static int xupdate_lab_new_version_size = 2131820799;
        public static int xupdate_lab_ready_update = 2131820800;
        public static int xupdate_lab_update = 2131820801;
        public static int xupdate_start_download = 2131820802;
        public static int xupdate_tip_download_url_error = 2131820803;
        public static int xupdate_tip_permissions_reject = 2131820804;

        private string() {}
    }

    public static final class style {
        public static int AppTheme_NoActionBar = 2131886091;
        public static int LoadingDialog = 2131886371;
        public static int Theme_MyApplication = 2131886710;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017156;

        private xml() {}
    }

    private R() {}
}

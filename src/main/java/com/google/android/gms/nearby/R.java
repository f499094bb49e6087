package com.google.android.gms.nearby;

public final class R {

    public final static class attr {
        public final static int buttonSize = 0x7f010126;
        public final static int circleCrop = 0x7f010105;
        public final static int colorScheme = 0x7f010127;
        public final static int imageAspectRatio = 0x7f010104;
        public final static int imageAspectRatioAdjust = 0x7f010103;
        public final static int scopeUris = 0x7f010128;
    }

    public final static class color {
        public final static int common_action_bar_splitter = 0x7f0d0026;
        public final static int common_google_signin_btn_text_dark = 0x7f0d00bb;
        public final static int common_google_signin_btn_text_dark_default = 0x7f0d0027;
        public final static int common_google_signin_btn_text_dark_disabled = 0x7f0d0028;
        public final static int common_google_signin_btn_text_dark_focused = 0x7f0d0029;
        public final static int common_google_signin_btn_text_dark_pressed = 0x7f0d002a;
        public final static int common_google_signin_btn_text_light = 0x7f0d00bc;
        public final static int common_google_signin_btn_text_light_default = 0x7f0d002b;
        public final static int common_google_signin_btn_text_light_disabled = 0x7f0d002c;
        public final static int common_google_signin_btn_text_light_focused = 0x7f0d002d;
        public final static int common_google_signin_btn_text_light_pressed = 0x7f0d002e;
        public final static int common_plus_signin_btn_text_dark = 0x7f0d00bd;
        public final static int common_plus_signin_btn_text_dark_default = 0x7f0d002f;
        public final static int common_plus_signin_btn_text_dark_disabled = 0x7f0d0030;
        public final static int common_plus_signin_btn_text_dark_focused = 0x7f0d0031;
        public final static int common_plus_signin_btn_text_dark_pressed = 0x7f0d0032;
        public final static int common_plus_signin_btn_text_light = 0x7f0d00be;
        public final static int common_plus_signin_btn_text_light_default = 0x7f0d0033;
        public final static int common_plus_signin_btn_text_light_disabled = 0x7f0d0034;
        public final static int common_plus_signin_btn_text_light_focused = 0x7f0d0035;
        public final static int common_plus_signin_btn_text_light_pressed = 0x7f0d0036;
    }

    public final static class dimen {
    }

    public final static class drawable {
        public final static int common_full_open_on_phone = 0x7f020062;
        public final static int common_google_signin_btn_icon_dark = 0x7f020063;
        public final static int common_google_signin_btn_icon_dark_disabled = 0x7f020064;
        public final static int common_google_signin_btn_icon_dark_focused = 0x7f020065;
        public final static int common_google_signin_btn_icon_dark_normal = 0x7f020066;
        public final static int common_google_signin_btn_icon_dark_pressed = 0x7f020067;
        public final static int common_google_signin_btn_icon_light = 0x7f020068;
        public final static int common_google_signin_btn_icon_light_disabled = 0x7f020069;
        public final static int common_google_signin_btn_icon_light_focused = 0x7f02006a;
        public final static int common_google_signin_btn_icon_light_normal = 0x7f02006b;
        public final static int common_google_signin_btn_icon_light_pressed = 0x7f02006c;
        public final static int common_google_signin_btn_text_dark = 0x7f02006d;
        public final static int common_google_signin_btn_text_dark_disabled = 0x7f02006e;
        public final static int common_google_signin_btn_text_dark_focused = 0x7f02006f;
        public final static int common_google_signin_btn_text_dark_normal = 0x7f020070;
        public final static int common_google_signin_btn_text_dark_pressed = 0x7f020071;
        public final static int common_google_signin_btn_text_light = 0x7f020072;
        public final static int common_google_signin_btn_text_light_disabled = 0x7f020073;
        public final static int common_google_signin_btn_text_light_focused = 0x7f020074;
        public final static int common_google_signin_btn_text_light_normal = 0x7f020075;
        public final static int common_google_signin_btn_text_light_pressed = 0x7f020076;
        public final static int common_ic_googleplayservices = 0x7f020077;
        public final static int common_plus_signin_btn_icon_dark = 0x7f020078;
        public final static int common_plus_signin_btn_icon_dark_disabled = 0x7f020079;
        public final static int common_plus_signin_btn_icon_dark_focused = 0x7f02007a;
        public final static int common_plus_signin_btn_icon_dark_normal = 0x7f02007b;
        public final static int common_plus_signin_btn_icon_dark_pressed = 0x7f02007c;
        public final static int common_plus_signin_btn_icon_light = 0x7f02007d;
        public final static int common_plus_signin_btn_icon_light_disabled = 0x7f02007e;
        public final static int common_plus_signin_btn_icon_light_focused = 0x7f02007f;
        public final static int common_plus_signin_btn_icon_light_normal = 0x7f020080;
        public final static int common_plus_signin_btn_icon_light_pressed = 0x7f020081;
        public final static int common_plus_signin_btn_text_dark = 0x7f020082;
        public final static int common_plus_signin_btn_text_dark_disabled = 0x7f020083;
        public final static int common_plus_signin_btn_text_dark_focused = 0x7f020084;
        public final static int common_plus_signin_btn_text_dark_normal = 0x7f020085;
        public final static int common_plus_signin_btn_text_dark_pressed = 0x7f020086;
        public final static int common_plus_signin_btn_text_light = 0x7f020087;
        public final static int common_plus_signin_btn_text_light_disabled = 0x7f020088;
        public final static int common_plus_signin_btn_text_light_focused = 0x7f020089;
        public final static int common_plus_signin_btn_text_light_normal = 0x7f02008a;
        public final static int common_plus_signin_btn_text_light_pressed = 0x7f02008b;
        public final static int ic_plusone_medium_off_client = 0x7f0200dc;
        public final static int ic_plusone_small_off_client = 0x7f0200dd;
        public final static int ic_plusone_standard_off_client = 0x7f0200de;
        public final static int ic_plusone_tall_off_client = 0x7f0200df;
    }

    public final static class id {
        public final static int adjust_height = 0x7f0e0033;
        public final static int adjust_width = 0x7f0e0034;
        public final static int auto = 0x7f0e003d;
        public final static int dark = 0x7f0e003e;
        public final static int icon_only = 0x7f0e003a;
        public final static int light = 0x7f0e003f;
        public final static int none = 0x7f0e0010;
        public final static int normal = 0x7f0e000c;
        public final static int standard = 0x7f0e003b;
        public final static int wide = 0x7f0e003c;
        public final static int wrap_content = 0x7f0e001a;
    }

    public final static class integer {
        public final static int google_play_services_version = 0x7f0c0006;
    }

    public final static class layout {
    }

    public final static class raw {
    }

    public final static class string {
        public final static int auth_google_play_services_client_facebook_display_name = 0x7f06017b;
        public final static int auth_google_play_services_client_google_display_name = 0x7f06017c;
        public final static int common_google_play_services_api_unavailable_text = 0x7f060023;
        public final static int common_google_play_services_enable_button = 0x7f060024;
        public final static int common_google_play_services_enable_text = 0x7f060025;
        public final static int common_google_play_services_enable_title = 0x7f060026;
        public final static int common_google_play_services_install_button = 0x7f060027;
        public final static int common_google_play_services_install_text_phone = 0x7f060028;
        public final static int common_google_play_services_install_text_tablet = 0x7f060029;
        public final static int common_google_play_services_install_title = 0x7f06002a;
        public final static int common_google_play_services_invalid_account_text = 0x7f06002b;
        public final static int common_google_play_services_invalid_account_title = 0x7f06002c;
        public final static int common_google_play_services_network_error_text = 0x7f06002d;
        public final static int common_google_play_services_network_error_title = 0x7f06002e;
        public final static int common_google_play_services_notification_ticker = 0x7f06002f;
        public final static int common_google_play_services_restricted_profile_text = 0x7f060030;
        public final static int common_google_play_services_restricted_profile_title = 0x7f060031;
        public final static int common_google_play_services_sign_in_failed_text = 0x7f060032;
        public final static int common_google_play_services_sign_in_failed_title = 0x7f060033;
        public final static int common_google_play_services_unknown_issue = 0x7f060034;
        public final static int common_google_play_services_unsupported_text = 0x7f060035;
        public final static int common_google_play_services_unsupported_title = 0x7f060036;
        public final static int common_google_play_services_update_button = 0x7f060037;
        public final static int common_google_play_services_update_text = 0x7f060038;
        public final static int common_google_play_services_update_title = 0x7f060039;
        public final static int common_google_play_services_updating_text = 0x7f06003a;
        public final static int common_google_play_services_updating_title = 0x7f06003b;
        public final static int common_google_play_services_wear_update_text = 0x7f06003c;
        public final static int common_open_on_phone = 0x7f06003d;
        public final static int common_signin_button_text = 0x7f06003e;
        public final static int common_signin_button_text_long = 0x7f06003f;
    }

    public final static class style {
    }

    public final static class styleable {
        public final static int[] LoadingImageView = {0x7f010103, 0x7f010104, 0x7f010105};
        public final static int LoadingImageView_circleCrop = 2;
        public final static int LoadingImageView_imageAspectRatio = 1;
        public final static int LoadingImageView_imageAspectRatioAdjust = 0;
        public final static int[] SignInButton = {0x7f010126, 0x7f010127, 0x7f010128};
        public final static int SignInButton_buttonSize = 0;
        public final static int SignInButton_colorScheme = 1;
        public final static int SignInButton_scopeUris = 2;
    }
}

package com.ralterix.android.statistics;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int bg_adn_logo = 0x7f070085;

        public static final int bg_video_button = 0x7f070086;

        public static final int bid_shape = 0x7f070087;

        public static final int dialog_bg_shape = 0x7f070098;

        public static final int feed_button_bg_shape = 0x7f070099;

        public static final int feed_other_suggestion_bg_shape = 0x7f07009a;

        public static final int ic_ad_link = 0x7f07009b;

        public static final int ic_adn_baidu = 0x7f07009c;

        public static final int ic_adn_csj = 0x7f07009d;

        public static final int ic_adn_gdt = 0x7f07009e;

        public static final int ic_adn_ks = 0x7f07009f;

        public static final int icon_ad_back = 0x7f0700c0;

        public static final int icon_ad_web_close = 0x7f0700c1;

        public static final int icon_close2 = 0x7f0700c2;

        public static final int icon_common_close = 0x7f0700c3;

        public static final int icon_editor = 0x7f0700c4;

        public static final int icon_muted_default = 0x7f0700c5;

        public static final int icon_muted_selected = 0x7f0700c6;

        public static final int reward_tip_shape = 0x7f070113;

        public static final int skip_shape = 0x7f070115;

        public static final int state_icon_muted = 0x7f070118;

        private drawable() {
        }
    }

    public static final class id {
        public static final int ad_content = 0x7f080047;

        public static final int ad_title = 0x7f080048;

        public static final int adn_logo = 0x7f08004b;

        public static final int btn_feedback = 0x7f080089;

        public static final int btn_mute = 0x7f08008a;

        public static final int btn_skip = 0x7f08008b;

        public static final int button_link = 0x7f08008d;

        public static final int content_layout = 0x7f0800bb;

        public static final int divider = 0x7f0800da;

        public static final int divider1 = 0x7f0800db;

        public static final int divider2 = 0x7f0800dc;

        public static final int et = 0x7f0800f5;

        public static final int fixedWebView = 0x7f080104;

        public static final int guide_view = 0x7f080115;

        public static final int icon_close = 0x7f08011e;

        public static final int id_bid_float_view = 0x7f080121;

        public static final int id_reward_custom_float_view = 0x7f080122;

        public static final int id_splash_content_view = 0x7f080123;

        public static final int image_ad_logo = 0x7f080128;

        public static final int iv1 = 0x7f080131;

        public static final int iv2 = 0x7f080132;

        public static final int iv3 = 0x7f080133;

        public static final int iv_1 = 0x7f080135;

        public static final int iv_2 = 0x7f080136;

        public static final int iv_bottom = 0x7f080137;

        public static final int iv_close = 0x7f080138;

        public static final int iv_sgad_back = 0x7f080139;

        public static final int iv_web_close = 0x7f08013a;

        public static final int layout_template = 0x7f08013f;

        public static final int ll = 0x7f08014b;

        public static final int ll_adpage = 0x7f08014c;

        public static final int pb_sgad_progress = 0x7f0801be;

        public static final int rl = 0x7f0801e0;

        public static final int text_ad_content = 0x7f080246;

        public static final int text_ad_owner = 0x7f080247;

        public static final int top_image = 0x7f08025b;

        public static final int tv1 = 0x7f080266;

        public static final int tv2 = 0x7f080267;

        public static final int tv3 = 0x7f080268;

        public static final int tv4 = 0x7f080269;

        public static final int tv5 = 0x7f08026a;

        public static final int tv6 = 0x7f08026b;

        public static final int tv7 = 0x7f08026c;

        public static final int tv_continue = 0x7f08026f;

        public static final int tv_give_up = 0x7f080270;

        public static final int tv_reward_time = 0x7f080271;

        public static final int tv_sgad_title = 0x7f080272;

        public static final int tv_skip = 0x7f080273;

        public static final int tv_submit = 0x7f080274;

        public static final int tv_suggestion = 0x7f080275;

        public static final int tv_tip = 0x7f080276;

        public static final int videoView = 0x7f08027e;

        public static final int video_container = 0x7f08027f;

        public static final int video_view = 0x7f080280;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_local_insert = 0x7f0b001f;

        public static final int activity_local_reward = 0x7f0b0020;

        public static final int dialog_close_confirm = 0x7f0b0039;

        public static final int dialog_close_feed = 0x7f0b003a;

        public static final int dialog_other_suggestion = 0x7f0b003b;

        public static final int fragment_local_feed = 0x7f0b003d;

        public static final int layout_bid = 0x7f0b0041;

        public static final int layout_local_splash = 0x7f0b0042;

        public static final int layout_template_feed_1 = 0x7f0b0043;

        public static final int layout_template_feed_2 = 0x7f0b0044;

        public static final int layout_template_feed_3 = 0x7f0b0045;

        public static final int layout_template_feed_4 = 0x7f0b0046;

        public static final int layout_template_feed_5 = 0x7f0b0047;

        public static final int layout_template_feed_6 = 0x7f0b0048;

        public static final int layout_template_feed_7 = 0x7f0b0049;

        public static final int layout_template_insert_1 = 0x7f0b004a;

        public static final int layout_template_insert_2 = 0x7f0b004b;

        public static final int layout_template_insert_3 = 0x7f0b004c;

        public static final int layout_template_insert_4 = 0x7f0b004d;

        public static final int layout_webview_ad = 0x7f0b004e;

        private layout() {
        }
    }

    public static final class style {
        public static final int FeedCloseDialogStyle = 0x7f100126;

        public static final int FeedSuggestionDialogStyle = 0x7f100127;

        public static final int FullScreenDialog = 0x7f100128;

        public static final int NormalDialogStyle = 0x7f10013e;

        public static final int TranslucentTheme = 0x7f100314;

        private style() {
        }
    }

    public static final class xml {
        public static final int bd_file_paths = 0x7f120000;

        public static final int beizi_file_path = 0x7f120001;

        public static final int gdt_file_path = 0x7f120006;

        public static final int pangle_file_paths = 0x7f12000b;

        private xml() {
        }
    }
}

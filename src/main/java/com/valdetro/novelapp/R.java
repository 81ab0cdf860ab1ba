package com.valdetro.novelapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorPrimary = 2131099714;
        public static int iconBackground = 2131099825;
        public static int splashscreen_background = 2131100740;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_author_defaultavatar = 2131230839;
        public static int assets_bookdetail_arrow = 2131230840;
        public static int assets_chapterdirectory_bookcardbg = 2131230841;
        public static int assets_cover = 2131230842;
        public static int assets_imgbg1 = 2131230843;
        public static int assets_imgbg2 = 2131230844;
        public static int assets_imgbg3 = 2131230845;
        public static int assets_index_hometopgradient = 2131230846;
        public static int assets_login_agree = 2131230847;
        public static int assets_login_agree_pre = 2131230848;
        public static int assets_login_beijin = 2131230849;
        public static int assets_login_name = 2131230850;
        public static int assets_login_password = 2131230851;
        public static int assets_messagecenter_audioupdate = 2131230852;
        public static int assets_messagecenter_customerservice = 2131230853;
        public static int assets_messagecenter_signreminder = 2131230854;
        public static int assets_profile_avator = 2131230855;
        public static int assets_profilegreen_adultright = 2131230856;
        public static int assets_profilegreen_avatar = 2131230857;
        public static int assets_profilegreen_customerservice = 2131230858;
        public static int assets_profilegreen_dramaright = 2131230859;
        public static int assets_profilegreen_feedback = 2131230860;
        public static int assets_profilegreen_gift = 2131230861;
        public static int assets_profilegreen_mangaright = 2131230862;
        public static int assets_profilegreen_messagecenter = 2131230863;
        public static int assets_profilegreen_novelright = 2131230864;
        public static int assets_profilegreen_orderproduct = 2131230865;
        public static int assets_profilegreen_orders = 2131230866;
        public static int assets_profilegreen_profilevipbg = 2131230867;
        public static int assets_profilegreen_quartergift = 2131230868;
        public static int assets_profilegreen_quarterplanbg = 2131230869;
        public static int assets_profilegreen_readingdays = 2131230870;
        public static int assets_profilegreen_readingtime = 2131230871;
        public static int assets_profilegreen_redpacket = 2131230872;
        public static int assets_profilegreen_renewbannerbg = 2131230873;
        public static int assets_profilegreen_settings = 2131230874;
        public static int assets_profilegreen_shoporders = 2131230875;
        public static int assets_profilegreen_signcoins = 2131230876;
        public static int assets_profilegreen_signrecord = 2131230877;
        public static int assets_profilegreen_vipcrown = 2131230878;
        public static int assets_profilegreen_vipredeem = 2131230879;
        public static int assets_profilegreen_yearplanbg = 2131230880;
        public static int assets_public_share = 2131230881;
        public static int assets_quesheng = 2131230882;
        public static int assets_rank_dramarankheader = 2131230883;
        public static int assets_rank_rank1 = 2131230884;
        public static int assets_rank_rank2 = 2131230885;
        public static int assets_rank_rank3 = 2131230886;
        public static int assets_rank_rankbanner = 2131230887;
        public static int assets_rank_ranktrophy = 2131230888;
        public static int assets_reader_contents = 2131230889;
        public static int assets_reader_contents1 = 2131230890;
        public static int assets_reader_contents2 = 2131230891;
        public static int assets_reader_contents_np = 2131230892;
        public static int assets_reader_moon = 2131230893;
        public static int assets_reader_set = 2131230894;
        public static int assets_reader_set1 = 2131230895;
        public static int assets_reader_set_pro = 2131230896;
        public static int assets_reader_set_pro_np = 2131230897;
        public static int assets_reader_sun = 2131230898;
        public static int assets_search_search = 2131230899;
        public static int assets_treasurechest_buttonopen = 2131230900;
        public static int assets_treasurechest_buttonopened = 2131230901;
        public static int assets_treasurechest_chestclosed = 2131230902;
        public static int assets_treasurechest_chestopen = 2131230903;
        public static int assets_treasurechest_chestrowbg = 2131230904;
        public static int assets_treasurechest_herolight = 2131230905;
        public static int assets_treasurechest_resultcash = 2131230906;
        public static int assets_treasurechest_resultdiscount = 2131230907;
        public static int assets_treasurechest_rewarddiscountbanner = 2131230908;
        public static int assets_vip_bg = 2131230909;
        public static int assets_vip_check = 2131230910;
        public static int assets_vip_icon1 = 2131230911;
        public static int assets_vip_icon2 = 2131230912;
        public static int assets_vip_icon3 = 2131230913;
        public static int assets_vip_icon4 = 2131230914;
        public static int assets_vip_icon5 = 2131230915;
        public static int assets_vip_icon6 = 2131230916;
        public static int assets_vip_icon7 = 2131230917;
        public static int assets_vip_ordinaryuser = 2131230918;
        public static int assets_vip_paypal = 2131230919;
        public static int assets_vip_redeemcardbg = 2131230920;
        public static int assets_vip_vipgiftletterv2 = 2131230921;
        public static int assets_vip_vipuser = 2131230922;
        public static int assets_vipredpacket_active = 2131230923;
        public static int assets_vipredpacket_expired = 2131230924;
        public static int assets_welfare_coin = 2131230925;
        public static int assets_welfare_productplaceholder = 2131230926;
        public static int ic_launcher_background = 2131231068;
        public static int ic_novel_tts_next = 2131231077;
        public static int ic_novel_tts_notification = 2131231078;
        public static int ic_novel_tts_pause = 2131231079;
        public static int ic_novel_tts_play = 2131231080;
        public static int ic_novel_tts_previous = 2131231081;
        public static int launch_screen = 2131231087;
        public static int launch_screen_system = 2131231088;
        public static int node_modules_exporouter_assets_arrow_down = 2131231225;
        public static int node_modules_exporouter_assets_error = 2131231226;
        public static int node_modules_exporouter_assets_file = 2131231227;
        public static int node_modules_exporouter_assets_forward = 2131231228;
        public static int node_modules_exporouter_assets_pkg = 2131231229;
        public static int node_modules_exporouter_assets_sitemap = 2131231230;
        public static int node_modules_exporouter_assets_unmatched = 2131231231;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231232;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231233;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231234;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231235;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231236;
        public static int rn_edit_text_material = 2131231254;
        public static int splash = 2131231262;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427401;

        private integer() {
        }
    }

    public static final class layout {
        public static int launch_screen = 2131558464;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_vip = 2131755010;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131886081;
        public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin = 2131886082;
        public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight = 2131886083;
        public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light = 2131886084;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 2131886085;
        public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium = 2131886086;
        public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold = 2131886087;
        public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold = 2131886088;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951645;
        public static int expo_runtime_version = 2131951794;
        public static int gcm_defaultSenderId = 2131951806;
        public static int google_api_key = 2131951810;
        public static int google_app_id = 2131951811;
        public static int google_crash_reporting_api_key = 2131951812;
        public static int google_storage_bucket = 2131951813;
        public static int project_id = 2131951951;
        public static int react_native_dev_server_ip = 2131951953;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017801;

        private style() {
        }
    }
}

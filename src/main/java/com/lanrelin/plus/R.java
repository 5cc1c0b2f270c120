package com.lanrelin.plus;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131099681;

    public static int ic_cb_engine_background = 2131099745;

    public static int ic_launcher_background = 2131099746;

    public static int ic_top_notification_background = 2131099747;

    public static int purple_200 = 2131099788;

    public static int purple_500 = 2131099789;

    public static int purple_700 = 2131099790;

    public static int teal_200 = 2131099803;

    public static int teal_700 = 2131099804;

    public static int white = 2131099809;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_bell_active = 2131230968;

    public static int ic_cb_announcement = 2131230975;

    public static int ic_cb_ban = 2131230976;

    public static int ic_cb_calendar = 2131230977;

    public static int ic_cb_clips = 2131230978;

    public static int ic_cb_clips_old = 2131230979;

    public static int ic_cb_comment = 2131230980;

    public static int ic_cb_copy = 2131230981;

    public static int ic_cb_delete = 2131230982;

    public static int ic_cb_download = 2131230983;

    public static int ic_cb_edit = 2131230984;

    public static int ic_cb_flame = 2131230985;

    public static int ic_cb_hd_badge = 2131230986;

    public static int ic_cb_hide = 2131230987;

    public static int ic_cb_like = 2131230988;

    public static int ic_cb_like_outline = 2131230989;

    public static int ic_cb_message = 2131230990;

    public static int ic_cb_movie = 2131230991;

    public static int ic_cb_notification = 2131230992;

    public static int ic_cb_profile_switch = 2131230993;

    public static int ic_cb_reply = 2131230994;

    public static int ic_cb_report = 2131230995;

    public static int ic_cb_repost = 2131230996;

    public static int ic_cb_share = 2131230997;

    public static int ic_cb_timeclock = 2131230998;

    public static int ic_cb_tv_login = 2131230999;

    public static int ic_cb_tv_show = 2131231000;

    public static int ic_cinebetaplaydownplay = 2131231002;

    public static int ic_launcher = 2131231037;

    public static int ic_launcher_background = 2131231038;

    public static int ic_launcher_foreground = 2131231039;

    public static int ic_launcher_round = 2131231040;

    public static int ic_nav_clips = 2131231178;

    public static int ic_nav_clips_alt1 = 2131231179;

    public static int ic_nav_clips_alt2 = 2131231180;

    public static int ic_nav_clips_alt3 = 2131231181;

    public static int ic_nav_clips_alt4 = 2131231182;

    public static int ic_nav_home = 2131231183;

    public static int ic_nav_home_alt1 = 2131231184;

    public static int ic_nav_home_alt2 = 2131231185;

    public static int ic_nav_home_alt3 = 2131231186;

    public static int ic_nav_home_alt4 = 2131231187;

    public static int ic_nav_mylist_alt1 = 2131231188;

    public static int ic_nav_mylist_alt2 = 2131231189;

    public static int ic_nav_mylist_alt3 = 2131231190;

    public static int ic_nav_mylist_alt4 = 2131231191;

    public static int ic_nav_settings_alt1 = 2131231192;

    public static int ic_nav_settings_alt2 = 2131231193;

    public static int ic_nav_settings_alt3 = 2131231194;

    public static int ic_nav_settings_alt4 = 2131231195;

    public static int ic_nav_shorts = 2131231196;

    public static int ic_nav_shorts_alt1 = 2131231197;

    public static int ic_nav_shorts_alt2 = 2131231198;

    public static int ic_nav_shorts_alt3 = 2131231199;

    public static int ic_nav_shorts_alt4 = 2131231200;

    public static int ic_nav_tv = 2131231201;

    public static int ic_nav_tv_alt1 = 2131231202;

    public static int ic_nav_tv_alt2 = 2131231203;

    public static int ic_nav_tv_alt3 = 2131231204;

    public static int ic_nav_tv_alt4 = 2131231205;

    public static int ic_notification = 2131231206;

    public static int ic_notification_big = 2131231207;

    public static int ic_notification_icon = 2131231208;

    public static int ic_notification_small = 2131231209;

    public static int ic_shortcut_agasobanuye = 2131231213;

    public static int ic_shortcut_mylist = 2131231214;

    public static int ic_shortcut_networks = 2131231215;

    public static int ic_shortcut_update = 2131231216;

    public static int ic_splash = 2131231217;

    public static int splash_background = 2131231311;

    public static int widget_background = 2131231315;

    public static int widget_preview = 2131231316;
  }

  public static final class id {
    private id() {}

    public static int widget_agasobanuye = 2131362221;

    public static int widget_mylist = 2131362222;

    public static int widget_networks = 2131362223;

    public static int widget_update = 2131362224;
  }

  public static final class layout {
    private layout() {}

    public static int clip_player_view = 2131558436;

    public static int widget_layout = 2131558484;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_cb_download = 2131623936;

    public static int ic_cb_engine = 2131623937;

    public static int ic_cb_engine_foreground = 2131623938;

    public static int ic_cb_engine_round = 2131623939;

    public static int ic_cinebetaplaydownplay = 2131623940;

    public static int ic_launcher = 2131623941;

    public static int ic_launcher_foreground = 2131623942;

    public static int ic_launcher_round = 2131623943;

    public static int ic_splash = 2131623944;

    public static int ic_top_notification = 2131623945;

    public static int ic_top_notification_foreground = 2131623946;

    public static int ic_top_notification_round = 2131623947;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820576;

    public static int clips_added_to_list = 2131820629;

    public static int clips_more = 2131820630;

    public static int clips_no_clips = 2131820631;

    public static int clips_retry = 2131820632;

    public static int clips_seek_forward = 2131820633;

    public static int default_web_client_id = 2131820657;

    public static int download_channel_description = 2131820658;

    public static int download_channel_name = 2131820659;

    public static int gcm_defaultSenderId = 2131820717;

    public static int google_api_key = 2131820718;

    public static int google_app_id = 2131820719;

    public static int google_crash_reporting_api_key = 2131820720;

    public static int google_storage_bucket = 2131820721;

    public static int label_home = 2131820725;

    public static int label_live_tv = 2131820726;

    public static int label_settings = 2131820727;

    public static int label_shorts = 2131820728;

    public static int project_id = 2131820836;

    public static int shortcut_disabled = 2131820841;

    public static int shortcut_downloads_long = 2131820842;

    public static int shortcut_downloads_short = 2131820843;

    public static int shortcut_mylist = 2131820844;

    public static int shortcut_mylist_long = 2131820845;

    public static int shortcut_streaming_long = 2131820846;

    public static int shortcut_streaming_short = 2131820847;

    public static int shortcut_update = 2131820848;

    public static int shortcut_update_long = 2131820849;

    public static int tab_clips = 2131820857;

    public static int widget_description = 2131820861;

    public static int widget_title = 2131820862;
  }

  public static final class style {
    private style() {}

    public static int Theme_LanreLin = 2131886406;
  }

  public static final class xml {
    private xml() {}

    public static int appwidget_info = 2132017152;

    public static int backup_rules = 2132017153;

    public static int data_extraction_rules = 2132017154;

    public static int file_paths = 2132017155;

    public static int shortcuts = 2132017156;
  }
}

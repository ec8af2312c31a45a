package com.fenvevia.smarttravel2;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int remaining_free_space = 0x7f030000;

        public static final int video_duration = 0x7f030001;
    }

    public static final class color {
        private color() {}

        public static final int black = 0x7f060021;

        public static final int gray = 0x7f06005d;

        public static final int purple_200 = 0x7f0600bf;

        public static final int purple_500 = 0x7f0600c0;

        public static final int purple_700 = 0x7f0600c1;

        public static final int red = 0x7f0600c3;

        public static final int teal_200 = 0x7f0600d0;

        public static final int teal_700 = 0x7f0600d1;

        public static final int translucent = 0x7f0600d6;

        public static final int white = 0x7f0600d7;
    }

    public static final class drawable {
        private drawable() {}

        public static final int bg_alipay_qr = 0x7f080058;

        public static final int bg_allow_adb = 0x7f080059;

        public static final int bg_open_adb = 0x7f08005a;

        public static final int bg_wechat_qr = 0x7f08005b;

        public static final int cover_background = 0x7f080064;

        public static final int ic_alipay = 0x7f08006b;

        public static final int ic_continuously_disable = 0x7f08006d;

        public static final int ic_continuously_enable = 0x7f08006e;

        public static final int ic_delete = 0x7f08006f;

        public static final int ic_launcher_background = 0x7f080071;

        public static final int ic_launcher_foreground = 0x7f080072;

        public static final int ic_locked = 0x7f080073;

        public static final int ic_logo = 0x7f080074;

        public static final int ic_refresh = 0x7f080079;

        public static final int ic_sd = 0x7f08007a;

        public static final int ic_share = 0x7f08007b;

        public static final int ic_unlocked = 0x7f08007c;

        public static final int ic_video_preview_play = 0x7f08007d;

        public static final int ic_wechat = 0x7f08007e;

        public static final int ic_wechat_pay_qr = 0x7f08007f;

        public static final int selector_continuously = 0x7f0800cf;

        public static final int selector_lock = 0x7f0800d0;

        public static final int shape_stroke_frame = 0x7f0800d1;
    }

    public static final class id {
        private id() {}

        public static final int agreed = 0x7f090044;

        public static final int alipay = 0x7f090047;

        public static final int allowCoverDriveRecordRoot = 0x7f090049;

        public static final int allowCoverDriveRecordsSwitch = 0x7f09004a;

        public static final int back = 0x7f090055;

        public static final int back_tiny = 0x7f090056;

        public static final int battery_level = 0x7f090059;

        public static final int battery_time_layout = 0x7f09005a;

        public static final int bottom_progress = 0x7f09005f;

        public static final int bottom_seek_progress = 0x7f090060;

        public static final int checkIsSupported = 0x7f09006a;

        public static final int clarity = 0x7f090074;

        public static final int confirm = 0x7f09007a;

        public static final int continueRecordWhenPowerOffSwitch = 0x7f090080;

        public static final int continuouslyButton = 0x7f090081;

        public static final int current = 0x7f090085;

        public static final int deleteButton = 0x7f090091;

        public static final int durationTextView = 0x7f0900a6;

        public static final int duration_image_tip = 0x7f0900a7;

        public static final int duration_progressbar = 0x7f0900a8;

        public static final int enableManuallyEachTimeSwitch = 0x7f0900ae;

        public static final int error_layout = 0x7f0900b3;

        public static final int error_msg = 0x7f0900b4;

        public static final int exit = 0x7f0900b5;

        public static final int expired = 0x7f0900b9;

        public static final int folderList = 0x7f0900c3;

        public static final int folderTextView = 0x7f0900c4;

        public static final int fullscreen = 0x7f0900c7;

        public static final int internalMinRemainingFreeSpaceRoot = 0x7f0900dd;

        public static final int internalMinRemainingFreeSpaceSpinner = 0x7f0900de;

        public static final int layout_bottom = 0x7f0900e7;

        public static final int layout_top = 0x7f0900e8;

        public static final int loading = 0x7f0900f0;

        public static final int loadingProgressBar = 0x7f0900f1;

        public static final int lockButton = 0x7f0900f2;

        public static final int openLocalCameraActivity = 0x7f090137;

        public static final int openRemoteCameraActivity = 0x7f090138;

        public static final int poster = 0x7f090149;

        public static final int previewImageView = 0x7f09014a;

        public static final int reduceFPSWhenPowerOffSwitch = 0x7f090150;

        public static final int reduceFPSWhenPowerOffSwitchRoot = 0x7f090151;

        public static final int refreshFolderListButton = 0x7f090152;

        public static final int refreshFolderListRoot = 0x7f090153;

        public static final int refreshLayout = 0x7f090154;

        public static final int refreshVideoListButton = 0x7f090155;

        public static final int refreshVideoListRoot = 0x7f090156;

        public static final int remainingBatteryPowerRoot = 0x7f090157;

        public static final int remainingBatteryPowerSeekBar = 0x7f090158;

        public static final int remainingBatteryPowerTextView = 0x7f090159;

        public static final int replay_text = 0x7f09015a;

        public static final int requireOpenAdb = 0x7f09015b;

        public static final int requireOpenShellTest = 0x7f09015c;

        public static final int retry_btn = 0x7f09015d;

        public static final int retry_layout = 0x7f09015e;

        public static final int root = 0x7f090164;

        public static final int saveButton = 0x7f090167;

        public static final int saveToSdcardSwitch = 0x7f090168;

        public static final int sd = 0x7f090173;

        public static final int sdcardMinRemainingFreeSpaceRoot = 0x7f090174;

        public static final int sdcardMinRemainingFreeSpaceSpinner = 0x7f090175;

        public static final int seeLogsButton = 0x7f090180;

        public static final int sentryModeSwitch = 0x7f090184;

        public static final int shareButton = 0x7f090185;

        public static final int showLogoOnWallpaperSwitch = 0x7f090189;

        public static final int start = 0x7f09019d;

        public static final int start_layout = 0x7f0901a1;

        public static final int stopWhenPowerOnSwitch = 0x7f0901a5;

        public static final int stopWhenPowerOnSwitchRoot = 0x7f0901a6;

        public static final int supportedModels = 0x7f0901aa;

        public static final int surface_container = 0x7f0901ab;

        public static final int surface_view = 0x7f0901ac;

        public static final int switch_camera = 0x7f0901ad;

        public static final int tabLayout = 0x7f0901ae;

        public static final int title = 0x7f0901d2;

        public static final int titleTextView = 0x7f0901d4;

        public static final int total = 0x7f0901d9;

        public static final int tv_current = 0x7f0901e4;

        public static final int tv_duration = 0x7f0901e5;

        public static final int updateLogs = 0x7f0901eb;

        public static final int useSecondaryBatterySwitch = 0x7f0901ed;

        public static final int useSecondaryBatterySwitchRoot = 0x7f0901ee;

        public static final int videoDetailsRoot = 0x7f0901ef;

        public static final int videoDurationSpinner = 0x7f0901f0;

        public static final int videoDurationTextView = 0x7f0901f1;

        public static final int videoList = 0x7f0901f2;

        public static final int videoNameTextView = 0x7f0901f3;

        public static final int videoPathTextView = 0x7f0901f4;

        public static final int videoRoot = 0x7f0901f5;

        public static final int videoSizeTextView = 0x7f0901f6;

        public static final int videoView = 0x7f0901f7;

        public static final int video_current_time = 0x7f0901f8;

        public static final int viewPager = 0x7f0901fb;

        public static final int wechat = 0x7f090204;

        public static final int writeLogsSwitch = 0x7f090209;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_byd_camera = 0x7f0c001c;

        public static final int activity_guide = 0x7f0c001d;

        public static final int activity_main = 0x7f0c001e;

        public static final int activity_main_old = 0x7f0c001f;

        public static final int dialog_seek = 0x7f0c0031;

        public static final int fragment_about = 0x7f0c0032;

        public static final int fragment_records = 0x7f0c0033;

        public static final int fragment_setup = 0x7f0c0034;

        public static final int item_folder = 0x7f0c0035;

        public static final int item_video = 0x7f0c0036;

        public static final int view_video = 0x7f0c0081;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0d0000;

        public static final int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static final int NoCamera = 0x7f0f0000;

        public static final int NoDMSCamera = 0x7f0f0001;

        public static final int NoInsideCamera = 0x7f0f0002;

        public static final int NoOutsideCamera = 0x7f0f0003;

        public static final int NoPVCCamera = 0x7f0f0004;

        public static final int NoRFCamera = 0x7f0f0005;

        public static final int NoRearCamera = 0x7f0f0006;

        public static final int able_to_supported = 0x7f0f0022;

        public static final int about = 0x7f0f0023;

        public static final int action_settings = 0x7f0f0024;

        public static final int add_to_favorites = 0x7f0f0025;

        public static final int allow_cover_history_drive_records = 0x7f0f0026;

        public static final int app_name = 0x7f0f0027;

        public static final int attention = 0x7f0f0029;

        public static final int auto_boot_service = 0x7f0f002a;

        public static final int calculating = 0x7f0f002d;

        public static final int cameraError = 0x7f0f002e;

        public static final int cancel = 0x7f0f002f;

        public static final int cant_supported = 0x7f0f0030;

        public static final int close = 0x7f0f0037;

        public static final int confirm = 0x7f0f0038;

        public static final int confirm_delete = 0x7f0f0039;

        public static final int confirm_exit = 0x7f0f003a;

        public static final int continue_record_when_power_off = 0x7f0f003b;

        public static final int delete = 0x7f0f0045;

        public static final int deleted = 0x7f0f0046;

        public static final int duration_format = 0x7f0f0047;

        public static final int empty_logs_list = 0x7f0f0048;

        public static final int empty_video_list = 0x7f0f0049;

        public static final int empty_video_list2 = 0x7f0f004a;

        public static final int enable_manually_each_time = 0x7f0f004b;

        public static final int external_storage_is_full = 0x7f0f004e;

        public static final int failed_to_init_panorama = 0x7f0f0051;

        public static final int failed_to_share_file = 0x7f0f0052;

        public static final int failed_to_start_adb_activity = 0x7f0f0053;

        public static final int failed_to_start_adb_activity2 = 0x7f0f0054;

        public static final int failed_to_start_start_manager = 0x7f0f0055;

        public static final int failed_to_start_start_manager2 = 0x7f0f0056;

        public static final int file_path_copied = 0x7f0f0057;

        public static final int filename_copied = 0x7f0f0058;

        public static final int filename_format = 0x7f0f0059;

        public static final int gb_1 = 0x7f0f005a;

        public static final int gb_10 = 0x7f0f005b;

        public static final int gb_2 = 0x7f0f005c;

        public static final int gb_20 = 0x7f0f005d;

        public static final int gb_5 = 0x7f0f005e;

        public static final int hello_world = 0x7f0f005f;

        public static final int internal_remaining_free_space = 0x7f0f0062;

        public static final int internal_storage_is_full = 0x7f0f0063;

        public static final int internal_storage_is_full2 = 0x7f0f0064;

        public static final int keep_alive_service = 0x7f0f0066;

        public static final int locked = 0x7f0f0067;

        public static final int logs_list = 0x7f0f0068;

        public static final int minute_1 = 0x7f0f007d;

        public static final int minute_10 = 0x7f0f007e;

        public static final int minute_3 = 0x7f0f007f;

        public static final int minute_30 = 0x7f0f0080;

        public static final int minute_5 = 0x7f0f0081;

        public static final int nan = 0x7f0f00a5;

        public static final int no_access_permission = 0x7f0f00a6;

        public static final int panorama_not_found = 0x7f0f00a8;

        public static final int path_format = 0x7f0f00aa;

        public static final int please_do_not_touch = 0x7f0f00af;

        public static final int please_open_adb = 0x7f0f00b0;

        public static final int please_open_adb2 = 0x7f0f00b1;

        public static final int please_select_a_folder = 0x7f0f00b2;

        public static final int please_select_a_video = 0x7f0f00b3;

        public static final int records = 0x7f0f00b4;

        public static final int reduce_fps_when_power_off = 0x7f0f00b5;

        public static final int remaining_battery_power = 0x7f0f00b6;

        public static final int save = 0x7f0f00b8;

        public static final int save_on_sdcard = 0x7f0f00b9;

        public static final int saved = 0x7f0f00ba;

        public static final int sd_remaining_free_space = 0x7f0f00bb;

        public static final int see_logs = 0x7f0f00bd;

        public static final int sentry_mode_enable = 0x7f0f00be;

        public static final int service_started = 0x7f0f00bf;

        public static final int setup = 0x7f0f00c0;

        public static final int setup_successful = 0x7f0f00c1;

        public static final int share = 0x7f0f00c2;

        public static final int show_logo_on_wallpaper = 0x7f0f00c3;

        public static final int size_format = 0x7f0f00c4;

        public static final int stop_when_power_on = 0x7f0f00c6;

        public static final int switchcamera = 0x7f0f00c7;

        public static final int tips = 0x7f0f00c8;

        public static final int use_secondary_battery = 0x7f0f00cc;

        public static final int video_duration = 0x7f0f00cd;

        public static final int video_locked = 0x7f0f00cf;

        public static final int video_unlocked = 0x7f0f00d0;

        public static final int write_logs = 0x7f0f00d1;
    }

    public static final class style {
        private style() {}

        public static final int Tablet = 0x7f100126;
    }

    public static final class xml {
        private xml() {}

        public static final int auto_boot_service_config = 0x7f120000;

        public static final int keep_alive_service_config = 0x7f120002;

        public static final int live_wallpaper = 0x7f120003;

        public static final int provider_paths = 0x7f120004;
    }
}

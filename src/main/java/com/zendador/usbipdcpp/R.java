package com.zendador.usbipdcpp;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f060022;
    public static int ic_launcher_background = 0x7f06006c;
    public static int purple_200 = 0x7f060302;
    public static int purple_500 = 0x7f060303;
    public static int purple_700 = 0x7f060304;
    public static int teal_200 = 0x7f060311;
    public static int teal_700 = 0x7f060312;
    public static int white = 0x7f060317;
    private color() {}
  }

  public static final class drawable {
    public static int ic_stat_sb = 0x7f0800b2;
    public static int ring_mark = 0x7f0800fb;
    public static int splash_mark = 0x7f0800fc;
    private drawable() {}
  }

  public static final class font {
    public static int plus_jakarta_sans = 0x7f090000;
    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_monochrome = 0x7f0f0002;
    public static int ic_launcher_round = 0x7f0f0003;
    private mipmap() {}
  }

  public static final class string {
    public static int about = 0x7f12001b;
    public static int about_description = 0x7f12001c;
    public static int about_github = 0x7f12001d;
    public static int about_license = 0x7f12001e;
    public static int about_title = 0x7f12001f;
    public static int about_usbipdcpp = 0x7f120020;
    public static int about_version = 0x7f120021;
    public static int address = 0x7f120022;
    public static int app_name = 0x7f120028;
    public static int app_title = 0x7f120029;
    public static int auto_bind_remembered_devices = 0x7f12002b;
    public static int auto_bind_remembered_devices_desc = 0x7f12002c;
    public static int bind = 0x7f12002d;
    public static int bind_failed = 0x7f12002e;
    public static int bind_success = 0x7f12002f;
    public static int camera_permission_denied = 0x7f12003d;
    public static int clear = 0x7f120041;
    public static int clear_all = 0x7f120042;
    public static int close = 0x7f120044;
    public static int copy = 0x7f12005a;
    public static int copy_address = 0x7f12005b;
    public static int copy_ip = 0x7f12005c;
    public static int copy_port = 0x7f12005d;
    public static int delete = 0x7f120061;
    public static int device_detached = 0x7f120062;
    public static int device_unavailable = 0x7f120063;
    public static int devices_bound = 0x7f120064;
    public static int dsc_channel = 0x7f120066;
    public static int dsc_disconnect = 0x7f120067;
    public static int dsc_shared_text = 0x7f120068;
    public static int dsc_token_default = 0x7f120069;
    public static int error_claim_interface_failed = 0x7f12006b;
    public static int error_device_in_use = 0x7f12006c;
    public static int error_device_not_found = 0x7f12006d;
    public static int error_device_open_failed = 0x7f12006e;
    public static int error_get_config_failed = 0x7f12006f;
    public static int error_get_descriptor_failed = 0x7f120070;
    public static int error_hub_filtered = 0x7f120071;
    public static int error_server_not_running = 0x7f120073;
    public static int error_unknown = 0x7f120074;
    public static int expand = 0x7f120075;
    public static int gcm_defaultSenderId = 0x7f120081;
    public static int google_api_key = 0x7f120085;
    public static int google_app_id = 0x7f120086;
    public static int google_crash_reporting_api_key = 0x7f120087;
    public static int google_storage_bucket = 0x7f120088;
    public static int invalid_port = 0x7f12008d;
    public static int language = 0x7f12008f;
    public static int language_en = 0x7f120090;
    public static int language_zh = 0x7f120091;
    public static int log = 0x7f120092;
    public static int log_copied = 0x7f120093;
    public static int log_messages = 0x7f120094;
    public static int more_options = 0x7f1200fd;
    public static int native_init_failed = 0x7f12013c;
    public static int no_devices = 0x7f12013e;
    public static int no_logs = 0x7f12013f;
    public static int no_remembered_devices = 0x7f120140;
    public static int permission_denied = 0x7f120147;
    public static int permission_request_pending = 0x7f120148;
    public static int please_start_server = 0x7f120149;
    public static int port = 0x7f12014a;
    public static int project_id = 0x7f12014b;
    public static int refresh = 0x7f12014e;
    public static int remembered_devices = 0x7f12014f;
    public static int server_control = 0x7f120155;
    public static int server_running = 0x7f120156;
    public static int server_stopped = 0x7f120157;
    public static int service_not_ready = 0x7f120158;
    public static int settings = 0x7f120159;
    public static int start_failed = 0x7f12015d;
    public static int start_server = 0x7f12015e;
    public static int starting = 0x7f12015f;
    public static int stop_server = 0x7f120164;
    public static int stopping = 0x7f120165;
    public static int unbind = 0x7f12016b;
    public static int unbind_failed = 0x7f12016c;
    public static int unbind_success = 0x7f12016d;
    public static int unknown_device = 0x7f12016e;
    public static int usb_devices = 0x7f12016f;
    public static int usb_permission_denied = 0x7f120170;
    private string() {}
  }

  public static final class style {
    public static int Theme_SB_Ring = 0x7f130276;
    public static int Theme_Usbipdcpp = 0x7f130277;
    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f150000;
    public static int data_extraction_rules = 0x7f150001;
    public static int device_filter = 0x7f150002;
    public static int file_paths = 0x7f150003;
    public static int locales_config = 0x7f150004;
    private xml() {}
  }
}

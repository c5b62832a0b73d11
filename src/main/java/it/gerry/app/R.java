package it.gerry.app;

public final class R {
  private R() {}
  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;

    public static int iconBackground = 0x7f060073;

    public static int splashscreen_background = 0x7f0603bd;
  }
  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 0x7f080118;

    public static int __node_modules_exporouter_assets_arrow_down = 0x7f080028;

    public static int __node_modules_exporouter_assets_arrow_right = 0x7f080029;

    public static int __node_modules_exporouter_assets_checkmark = 0x7f08002a;

    public static int __node_modules_exporouter_assets_error = 0x7f08002b;

    public static int __node_modules_exporouter_assets_file = 0x7f08002c;

    public static int __node_modules_exporouter_assets_forward = 0x7f08002d;

    public static int __node_modules_exporouter_assets_pkg = 0x7f08002e;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08002f;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080030;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080031;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080032;

    public static int __node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080033;

    public static int __node_modules_exporouter_assets_sitemap = 0x7f080034;

    public static int __node_modules_exporouter_assets_unmatched = 0x7f080035;

    public static int ic_launcher_background = 0x7f0800bc;

    public static int splashscreen_logo = 0x7f08011a;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;

    public static int Theme_App_SplashScreen = 0x7f130261;
  }
  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001d;

    public static int gcm_defaultSenderId = 0x7f12007f;

    public static int google_api_key = 0x7f120083;

    public static int google_app_id = 0x7f120084;

    public static int google_crash_reporting_api_key = 0x7f120085;

    public static int google_storage_bucket = 0x7f120086;

    public static int project_id = 0x7f12010d;

    public static int react_native_dev_server_ip = 0x7f12010f;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_background = 0x7f0f0001;

    public static int ic_launcher_foreground = 0x7f0f0002;

    public static int ic_launcher_monochrome = 0x7f0f0003;

    public static int ic_launcher_round = 0x7f0f0004;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0047;
  }
  public static final class raw {
    private raw() {}

    public static int keep = 0x7f110005;

    public static int __node_modules_expogooglefonts_atkinsonhyperlegible_400regular_atkinsonhyperlegible_400regular = 0x7f110000;

    public static int __node_modules_expogooglefonts_atkinsonhyperlegible_400regular_italic_atkinsonhyperlegible_400regular_italic = 0x7f110001;

    public static int __node_modules_expogooglefonts_atkinsonhyperlegible_700bold_atkinsonhyperlegible_700bold = 0x7f110002;

    public static int __node_modules_expogooglefonts_atkinsonhyperlegible_700bold_italic_atkinsonhyperlegible_700bold_italic = 0x7f110003;
  }
}

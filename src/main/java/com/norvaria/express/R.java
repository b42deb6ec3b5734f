package com.norvaria.express;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f03000f;
  }

  public static final class drawable {
    private drawable() {}

    public static int dokon_logo = 0x7f050017;

    public static int ic_arrow_left = 0x7f050018;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;

    public static int ic_launcher_foreground = 0x7f090001;

    public static int ic_launcher_round = 0x7f090002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;

    public static int gcm_defaultSenderId = 0x7f0b0021;

    public static int google_api_key = 0x7f0b0022;

    public static int google_app_id = 0x7f0b0023;

    public static int google_crash_reporting_api_key = 0x7f0b0024;

    public static int google_storage_bucket = 0x7f0b0025;

    public static int project_id = 0x7f0b0063;
  }

  public static final class style {
    private style() {}

    public static int Theme_Dokon = 0x7f0c000a;
  }
}

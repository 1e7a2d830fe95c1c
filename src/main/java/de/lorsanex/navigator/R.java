package de.lorsanex.navigator;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int lorsanex_icon_background = 2131034190;
  }

  public static final class drawable {
    private drawable() {}

    public static int lorsanex_ic_foreground = 2131165311;
    public static int lorsanex_ic_monochrome = 2131165312;
    public static int lorsanex_icon = 2131165313;
    public static int lorsanex_tv_banner = 2131165314;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131623966;
  }

  public static final class style {
    private style() {}

    public static int Theme_LorsaNex = 2131689742;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131820544;
    public static int data_extraction_rules = 2131820545;
    public static int file_paths = 2131820546;
  }
}

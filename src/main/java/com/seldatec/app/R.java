package com.seldatec.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int ic_notification = 0x7f040015;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 0x7f0b0000;
  }

  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0d0000;
  }
}

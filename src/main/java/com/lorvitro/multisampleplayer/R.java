package com.lorvitro.multisampleplayer;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_multi_sample_player = 0x7f04001b;

    private drawable() {}
  }

  public static final class style {
    public static int Theme_MultiSamplePlayer = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f0c0000;
    public static int data_extraction_rules = 0x7f0c0002;

    private xml() {}
  }
}

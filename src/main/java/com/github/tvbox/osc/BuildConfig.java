package com.github.tvbox.osc;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.example.iptv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "geektv";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.1.4";
  public static final String cms_host = "http://www.cms-host.example:13000";
  public static final String announcement_url = "http://notice.example/gg.txt";
}

package com.fenvevo.merchant;

/**
 * Automatically generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenvevo.merchant";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sdkProd";
  public static final String FLAVOR_baseType = "sdk";
  public static final String FLAVOR_productType = "prod";
  public static final int VERSION_CODE = 819;
  public static final String VERSION_NAME = "2.3.0";
  public static final boolean allow_environment_changes = false;
  public static final String buildTime = "Thu Jun 01 14:39:01 UTC 2017";
  public static final boolean debug = false;
  public static final String default_adyen_environment = "live";
  public static final String default_environment = "production";
  public static final boolean enable_leak_canary = false;
  public static final boolean feature_printing = true;
  public static final String ga_trackingId = "YOUR_GA_TRACKING_ID";
  public static final String hockeyAppId = "";
  public static final boolean hockey_crash_reports = false;
  public static final boolean hockey_updates = false;
  public static final String logLevel = "WARN";
  public static final String payleven_package_name = "de.payleven.payment";
  public static final String proxy_host = "";
  public static final boolean proxy_mode = false;
  public static final String proxy_port = "";
  public static final boolean show_debug_messages = false;
  public static final String url_manchester_speed_configurations = "https://config.example/man/speed_configuration-android.json";
  public static final boolean isDhlApp = false;
}

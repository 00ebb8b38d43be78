package com.torvetor.fdt.solofdt;

import android.content.Context;
import android.content.SharedPreferences;
import android.app.Application;

import com.torvetor.fdt.solofdt.config.AppConstants;
import com.torvetor.fdt.solofdt.socket.CrashHandler;
import com.torvetor.fdt.solofdt.socket.SoundPlayer;

import org.xutils.x;

/**
 * Settings live in static fields loaded once in onCreate; the setters change only memory and never
 * write back to preferences.
 */
public final class MyApp extends Application
{
  private static String serverAddress;
  private static String userToken;
  private static String accountName;
  private static int mode;
  private static int scanTypeId;
  private static String languageCode;
  private static int pendingCount;
  private static boolean notificationsEnabled;
  private static String extraSetting;
  public static final Companion Companion = new Companion();

  /**
   * Returns null until onCreate has loaded preferences.
   */
  public static final String getServerAddress()
  {
    return serverAddress;
  }

  public static final void setMode(int value)
  {
    mode = value;
  }

  public static final void setServerAddress(String value)
  {
    serverAddress = value;
  }

  public static final void setNotificationsEnabled(boolean value)
  {
    notificationsEnabled = value;
  }

  public static final String getUserToken()
  {
    return userToken;
  }

  public static final void setScanTypeId(int value)
  {
    scanTypeId = value;
  }

  public static final int getScanTypeId()
  {
    return scanTypeId;
  }

  public static final void setUserToken(String value)
  {
    userToken = value;
  }

  public static final String getAccountName()
  {
    return accountName;
  }

  public static final void setAccountName(String value)
  {
    accountName = value;
  }

  public static final int getMode()
  {
    return mode;
  }

  public static final void setLanguageCode(String value)
  {
    languageCode = value;
  }

  public static final String getLanguageCode()
  {
    return languageCode;
  }

  public static final boolean isNotificationsEnabled()
  {
    return notificationsEnabled;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    x.Ext.init(this);
    x.Ext.setDebug(false);
    CrashHandler crashHandler = CrashHandler.Companion.getInstance();
    Context context = (Context)this;
    crashHandler.init(context);

    // Mode 0 is MODE_PRIVATE. Until a value is saved, the defaults apply: token and account name
    // null, language "0", notifications on.
    SharedPreferences preferences = getSharedPreferences(AppConstants.settings.getAppName(), 0);

    serverAddress = preferences.getString(AppConstants.settings.getDmcIpKey(), "192.168.8.200");

    userToken = preferences.getString(AppConstants.settings.getEmailKey(), null);

    accountName = preferences.getString(AppConstants.settings.getOperatorKey(), null);

    pendingCount = preferences.getInt(AppConstants.settings.getUserLogIdKey(), 0);

    languageCode = preferences.getString(AppConstants.settings.getUserIdKey(), "0");

    extraSetting = preferences.getString(AppConstants.settings.getProjectNameKey(), null);

    mode = preferences.getInt(AppConstants.settings.getDirectionKey(), 0);

    // The default is a view id, so this setting holds resource ids rather than fixed codes.
    scanTypeId = preferences.getInt(AppConstants.settings.getDeploymentModeKey(), R.id.rb_barcode);

    notificationsEnabled = preferences.getBoolean(AppConstants.settings.getDeployOnMapKey(), true);

    SoundPlayer.companion.loadSounds(context);
  }

  /**
   * Forwards to the static accessors; both read and write the same fields.
   */
  public static final class Companion
  {
    private Companion()
    {
    }

    public final String getServerAddress()
    {
      return MyApp.getServerAddress();
    }

    public final void setMode(int value) {
      MyApp.setMode(value);
    }

    public final void setServerAddress(String value) {
      MyApp.setServerAddress(value);
    }

    public final void setNotificationsEnabled(boolean value) {
      MyApp.setNotificationsEnabled(value);
    }

    public final String getAccountName() {
      return MyApp.getAccountName();
    }

    public final void setAccountName(String value) {
      MyApp.setAccountName(value);
    }

    public final String getUserToken() {
      return MyApp.getUserToken();
    }

    public final void setUserToken(String value) {
      MyApp.setUserToken(value);
    }

    public final void setLanguageCode(String value) {
      MyApp.setLanguageCode(value);
    }

    public final String getLanguageCode() {
      return MyApp.getLanguageCode();
    }

    public final int getMode() {
      return MyApp.getMode();
    }

    public final boolean isNotificationsEnabled() {
      return MyApp.isNotificationsEnabled();
    }

    public final void setScanTypeId(int value) {
      MyApp.setScanTypeId(value);
    }
  }
}

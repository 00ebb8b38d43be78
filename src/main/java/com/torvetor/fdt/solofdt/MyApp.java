/*
 * Application subclass that holds process-wide settings in static fields. onCreate initializes the
 * xUtils library, sets up the crash handler, loads the saved settings from private shared
 * preferences, and then loads sounds. The setters change only the in-memory values, and nothing
 * here writes them back to preferences. Companion forwards to the static accessors, so callers can
 * reach them through MyApp.Companion.
 */
package com.torvetor.fdt.solofdt;

import android.content.Context;
import android.content.SharedPreferences;
import android.app.Application;

import com.torvetor.fdt.solofdt.config.AppConstants;
import com.torvetor.fdt.solofdt.socket.CrashHandler;
import com.torvetor.fdt.solofdt.socket.SoundPlayer;

import org.xutils.x;

public final class MyApp extends Application
{
  /**
   * These hold Java defaults until onCreate fills them from preferences; a later setter's value
   * lasts only until the process restarts.
   */
  private static String serverAddress;
  private static String email;
  private static String operator;
  private static int direction;
  private static int deploymentMode;
  private static String uid;
  private static int userLogId;
  private static boolean deployOnMap;
  private static String projectName;
  public static final Companion Companion = new Companion();

  public static final String getServerAddress()
  {
    return serverAddress;
  }

  public static final void setDirection(int value)
  {
    direction = value;
  }

  public static final void setServerAddress(String value)
  {
    serverAddress = value;
  }

  public static final void setDeployOnMap(boolean value)
  {
    deployOnMap = value;
  }

  public static final String getEmail()
  {
    return email;
  }

  /**
   * Takes a view id, matching what onCreate loads.
   */
  public static final void setDeploymentMode(int value)
  {
    deploymentMode = value;
  }

  public static final int getDeploymentMode()
  {
    return deploymentMode;
  }

  public static final void setEmail(String value)
  {
    email = value;
  }

  public static final String getOperator()
  {
    return operator;
  }

  public static final void setOperator(String value)
  {
    operator = value;
  }

  public static final int getDirection()
  {
    return direction;
  }

  public static final void setUid(String value)
  {
    uid = value;
  }

  public static final String getUid()
  {
    return uid;
  }

  public static final boolean isDeployOnMap()
  {
    return deployOnMap;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // xUtils is initialized with this application, and its debug output is turned off.
    x.Ext.init(this);
    x.Ext.setDebug(false);
    CrashHandler crashHandler = CrashHandler.Companion.getInstance();
    Context context = (Context)this;
    // The shared crash handler instance is given the application context.
    crashHandler.init(context);

    // Until a value is saved, the defaults apply: e-mail and operator null, uid "0", deploy on
    // map on.
    SharedPreferences preferences = getSharedPreferences(AppConstants.settings.getAppName(), Context.MODE_PRIVATE);

    // A built-in server address applies when none is saved.
    serverAddress = preferences.getString(AppConstants.settings.getDmcIpKey(), "192.168.8.200");

    email = preferences.getString(AppConstants.settings.getEmailKey(), null);

    operator = preferences.getString(AppConstants.settings.getOperatorKey(), null);

    userLogId = preferences.getInt(AppConstants.settings.getUserLogIdKey(), 0);

    uid = preferences.getString(AppConstants.settings.getUserIdKey(), "0");

    projectName = preferences.getString(AppConstants.settings.getProjectNameKey(), null);

    direction = preferences.getInt(AppConstants.settings.getDirectionKey(), 0);

    // Deployment mode stores a view id; without a saved value it is the id of the rb_barcode radio
    // button.
    deploymentMode = preferences.getInt(AppConstants.settings.getDeploymentModeKey(), R.id.rb_barcode);

    deployOnMap = preferences.getBoolean(AppConstants.settings.getDeployOnMapKey(), true);

    // Sounds are loaded with the application context once per process start.
    SoundPlayer.companion.loadSounds(context);
  }

  /**
   * Exposes the static accessors as instance methods on the single MyApp.Companion instance; each
   * method only forwards.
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

    public final void setDirection(int value) {
      MyApp.setDirection(value);
    }

    public final void setServerAddress(String value) {
      MyApp.setServerAddress(value);
    }

    public final void setDeployOnMap(boolean value) {
      MyApp.setDeployOnMap(value);
    }

    public final String getOperator() {
      return MyApp.getOperator();
    }

    public final void setOperator(String value) {
      MyApp.setOperator(value);
    }

    public final String getEmail() {
      return MyApp.getEmail();
    }

    public final void setEmail(String value) {
      MyApp.setEmail(value);
    }

    public final void setUid(String value) {
      MyApp.setUid(value);
    }

    public final String getUid() {
      return MyApp.getUid();
    }

    public final int getDirection() {
      return MyApp.getDirection();
    }

    public final boolean isDeployOnMap() {
      return MyApp.isDeployOnMap();
    }

    public final void setDeploymentMode(int value) {
      MyApp.setDeploymentMode(value);
    }
  }
}

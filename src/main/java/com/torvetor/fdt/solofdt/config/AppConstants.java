/*
 * Provides app-wide constants through one Settings instance reached as AppConstants.settings: an
 * app name, storage directory paths and a set of key strings returned by getters. The first read
 * of settings loads Settings, whose static initializer computes the three directories from
 * external storage before any getter can run.
 */
package com.torvetor.fdt.solofdt.config;

import android.os.Environment;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public interface AppConstants {
    /**
     * Interface fields are implicitly public, static and final, so every caller shares this one
     * instance.
     */
    public static final Settings settings = Settings.INSTANCE;

    public final class Settings {
        private static final int CODE_1 = 1;
        private static final int CODE_111 = 111;
        private static final int CODE_16 = 16;
        private static final int CODE_17 = 17;
        private static final int CODE_18 = 18;
        private static final int CODE_19 = 19;
        private static final int CODE_2 = 2;
        private static final int CODE_20 = 20;
        private static final int CODE_21 = 21;
        private static final int CODE_22 = 22;
        private static final int CODE_23 = 23;
        private static final int CODE_24 = 24;
        private static final int CODE_25 = 25;
        private static final int CODE_3 = 3;
        private static final int CODE_32 = 32;
        private static final int CODE_33 = 33;
        private static final int CODE_36 = 36;
        private static final int CODE_4 = 4;
        /**
         * CODE_4B has the same value as CODE_4, so a switch cannot use both as case labels and a
         * comparison cannot tell them apart.
         */
        private static final int CODE_4B = 4;
        private static final int CODE_5 = 5;
        private static final int CODE_6 = 6;
        private static final int CODE_7 = 7;
        private static final int CODE_8 = 8;
        private static final int CODE_9 = 9;
        /**
         * appName and several key fields are static but not final; no setter exists, so only code
         * inside Settings can change them.
         */
        private static String appName = "TorveTor";
        private static String deployOnMapKey = "deploy_on_map";
        private static String deploymentModeKey = "deployment_mode";
        private static String directionKey = "direction";
        private static String dmcIpKey = "DMC_IP";
        private static String emailKey = "Email";
        /**
         * Static fields and the static block run in source order, so INSTANCE is created before
         * the directory fields are set; the private constructor reads none of them, so nothing
         * sees them unset.
         */
        static final Settings INSTANCE = new Settings();
        private static String isLocalFileKey = "is_local_file";
        private static final String kfListKey = "kf_list_key";
        private static String operatorKey = "operator";
        private static String projectNameKey = "xiang_mu_ming";
        private static final String rootDir;
        private static final String rpsDir;
        private static final String tokenCodeKey = "TokenCode";
        private static final String userEmailKey = "user_email";
        private static String userIdKey = "user_id";
        private static String userLogIdKey = "user_log_id";
        private static final String userPassKey = "user_pass";
        private static final String xmlDir;

        static {
            // Paths are fixed once, at class load, from the external storage root. For example,
            // /storage/emulated/0 gives /storage/emulated/0/torvetor, then .../torvetor/rps and
            // .../torvetor/xml, with no trailing slash. A later change of storage root is not
            // picked up.
            StringBuilder stringBuilder = new StringBuilder();
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // If external storage gives null, this check throws during class initialization; the
            // first use of Settings then fails with ExceptionInInitializerError and later uses
            // with NoClassDefFoundError.
            Intrinsics.checkNotNullExpressionValue(externalStorageDirectory, "Environment.getExternalStorageDirectory()");
            stringBuilder.append(externalStorageDirectory.getAbsolutePath());
            stringBuilder.append("/torvetor");
            rootDir = stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append(rootDir);
            stringBuilder.append("/rps");
            rpsDir = stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append(rootDir);
            stringBuilder.append("/xml");
            xmlDir = stringBuilder.toString();
        }

        private Settings() {
        }

        /**
         * Instance getters return shared static values, so callers write settings.getRootDir();
         * nothing here creates the directory on disk.
         */
        public final String getRootDir() {
            return rootDir;
        }

        public final String getRpsDir() {
            return rpsDir;
        }

        public final String getXmlDir() {
            return xmlDir;
        }

        public final String getAppName() {
            return appName;
        }

        public final String getDmcIpKey() {
            return dmcIpKey;
        }

        public final String getEmailKey() {
            return emailKey;
        }

        public final String getUserIdKey() {
            return userIdKey;
        }

        public final String getUserLogIdKey() {
            return userLogIdKey;
        }

        public final String getOperatorKey() {
            return operatorKey;
        }

        public final String getIsLocalFileKey() {
            return isLocalFileKey;
        }

        public final String getDeploymentModeKey() {
            return deploymentModeKey;
        }

        public final String getDeployOnMapKey() {
            return deployOnMapKey;
        }

        public final String getProjectNameKey() {
            return projectNameKey;
        }

        public final String getDirectionKey() {
            return directionKey;
        }
    }
}

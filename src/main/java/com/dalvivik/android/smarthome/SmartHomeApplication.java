/*
 * Sets up the application when the process starts. onCreate first registers the stored unique
 * identifier and an installer label with CrashReporter, then picks the text encoding that other
 * code can read from the public encoding field. Crash reporting is configured before the encoding,
 * so a crash during encoding setup is reported with those keys already set.
 */
package com.dalvivik.android.smarthome;

import android.app.Application;
import android.util.Log;

import com.dalvivik.android.smarthome.settings.AppSettings;

import java.util.Locale;

import lib.common.util.crash.CrashReporter;
import lib.common.util.log.Logger;

public class SmartHomeApplication
extends Application {
    private static final Logger LOG = Logger.getLogger(SmartHomeApplication.class.getSimpleName(), Log.INFO);
    /**
     * Stays ISO-8859-1 unless configureEncoding finds a non-empty charset, either from settings or
     * from the device language.
     */
    public String encoding = "ISO-8859-1";

    /**
     * Returns the raw installer package name, wrapped in a store label for three known packages.
     * For example, "com.android.vending" becomes "Play Store (com.android.vending)". Any other
     * package is returned unchanged, and null is returned when the package manager reports no
     * installer.
     */
    protected String getInstallerName() {
        try {
            String installerPackageName = this.getPackageManager().getInstallerPackageName(this.getPackageName());
            LOG.debug("Installer package:" + installerPackageName);
            if (installerPackageName != null) {
                if ("com.android.vending".equals(installerPackageName)) {
                    installerPackageName = String.format("Play Store (%s)", installerPackageName);
                } else if ("com.amazon.venezia".equals(installerPackageName)) {
                    installerPackageName = String.format("Amazon (%s)", installerPackageName);
                } else if ("com.sec.android.app.samsungapps".equals(installerPackageName)) {
                    installerPackageName = String.format("Samsung (%s)", installerPackageName);
                }
            }
            return installerPackageName;
        }
        catch (Exception exception) {
            LOG.warn("Got exception while trying to find installer package. Ignoring problem.", exception);
            // On failure the exception's class string, such as "class
            // java.lang.IllegalArgumentException", becomes the installer value, so the crash key
            // is still set.
            return exception.getClass().toString();
        }
    }

    protected void setupCrashReporting() {
        String identifier = AppSettings.getInstance(this).getUniqueIdentifier();
        CrashReporter.setUserIdentifier(identifier);
        String installer = this.getInstallerName();
        // The installer value goes under the custom key "installer", and it may be null.
        CrashReporter.setCustomKey("installer", installer);
    }

    /**
     * A charset stored in settings always wins. Without one, a Russian locale gives windows-1251,
     * a Slovenian locale gives windows-1250, and any other language keeps the current value.
     */
    protected void configureEncoding() {
        String charset = AppSettings.getInstance(this).getCharset();
        if (charset == null || charset.length() == 0) {
            String language = Locale.getDefault().getLanguage();
            if ("ru".equals(language)) {
                charset = "windows-1251";
            } else if ("sl".equals(language)) {
                charset = "windows-1250";
            }
        }
        // This second check leaves the default in place when neither settings nor the locale gave
        // a charset.
        if (charset != null && charset.length() > 0) {
            this.encoding = charset;
        }
    }

    @Override
    public void onCreate() {
        LOG.debug("onCreate()");
        // The framework's onCreate runs before any of this app's setup steps.
        super.onCreate();
        this.initHooks();
        this.setupCrashReporting();
        this.configureEncoding();
    }

    private void initHooks() {
    }

}

/*
 * Sets up process-wide state when the app starts. It initializes the shared preferences helper,
 * applies the locale, creates the sound manager and forwards connectivity changes as an app
 * broadcast. A static field keeps the running instance for getInstance, and a Bluetooth object can
 * be stored on it for screens to share. On API 24 and above the base context is wrapped with an
 * Arabic locale, and BoofCV is configured once the context is attached.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.garnolio.icommunityqrcode.BuildConfig;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.appLocal.AppLocal;
import com.garnolio.icommunityqrcode.appLocal.BuildUtils;
import com.garnolio.icommunityqrcode.appLocal.LocaleContextWrapper;
import com.garnolio.icommunityqrcode.boofCVScanner.BoofCvConfig;

import java.util.Locale;

import me.aflak.bluetooth.Bluetooth;

import org.acra.annotation.AcraCore;

/**
 * Sets up ACRA crash reporting from this app's BuildConfig.
 */
@AcraCore(buildConfigClass = BuildConfig.class)
public class iCommunityGate extends Application {


    /**
     * Set in the constructor, so it stays null until the platform creates the Application.
     */
    private static iCommunityGate applicationInstance;
    /**
     * Holds whatever Bluetooth object was passed to setGateBluetooth, and is null until then.
     */
    public Bluetooth gateBluetooth;

    public Bluetooth getGateBluetooth() {
        return gateBluetooth;
    }

    public void setGateBluetooth(Bluetooth gateBluetooth) {
        this.gateBluetooth = gateBluetooth;
    }

    SoundManager soundManager;

    public SoundManager getSoundManager(){
        return soundManager;
    }


    public iCommunityGate(){
        applicationInstance = this;
    }

    public static iCommunityGate getInstance(){
        return applicationInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initializes the static shared preferences used across the app.
        new SharedPreferencesHelper(getApplicationContext());
        // Must follow the helper construction above, because the locale is read from preferences.
        configureAppLocale();
        soundManager = SoundManager.getInstance(getApplicationContext());
        // The screens hear of connectivity changes as "my-event" with an "InternetStatus" text.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sendBroadcast(new Intent("my-event").putExtra("InternetStatus", NetworkUtil.getConnectivityStatusString(context)));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureAppLocale();
    }

    private Locale getAppLocale() {
        String appLocalLang = SharedPreferencesHelper.getDefaultLanguage();
        return new Locale(appLocalLang);
    }

    public void configureAppLocale() {
        Constants.AppConfig.LOCALE = getAppLocale();
        // The stored language goes to Constants.AppConfig.LOCALE, while AppLocal always receives
        // the R.string.arabic text.
        AppLocal.setDefaultLanguage(iCommunityGate.this, getString(R.string.arabic));
    }

    /**
     * Wraps the base context with the Arabic locale on API 24 and above.
     */
    @Override
    protected void attachBaseContext(final Context base) {
        final Context context;
        if (BuildUtils.isAtLeast24Api()) {
            context = LocaleContextWrapper.wrap(base, new Locale("ar"));
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(base);
        }

        // Runs on both branches, after super.attachBaseContext.
        BoofCvConfig.boofCvConfig(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}

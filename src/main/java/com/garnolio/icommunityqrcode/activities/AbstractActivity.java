/*
 * Gives every screen that extends it a base context whose resources follow the language saved in
 * SharedPreferencesHelper.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.garnolio.icommunityqrcode.appLocal.LocaleContextWrapper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import java.util.Locale;

/**
 * Base of the app's screens: their resources use the saved language.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrap must happen here, before super, because the base context is attached once and
        // every later resource lookup goes through it.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale(SharedPreferencesHelper.getDefaultLanguage())));
    }
}

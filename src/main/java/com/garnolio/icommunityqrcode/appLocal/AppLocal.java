/*
 * Switches the language both for later Locale lookups in the process and for the resources of the
 * given context.
 */
package com.garnolio.icommunityqrcode.appLocal;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class AppLocal {

    /**
     * Makes the language the process default and applies it to the context's resources.
     */
    public static void setDefaultLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        // This reaches every later Locale.getDefault() in the process, such as date and number
        // formatting, not only this context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // Works on a copy, so the live configuration changes only through updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}

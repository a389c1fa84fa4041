package com.garnolio.icommunityqrcode.utility;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The system sans-serif family, which holds the Arabic glyphs.
 */
public class TypeFaces {

    public static Typeface regularArabic(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface boldArabic(Context context) {
        return Typeface.create("sans-serif", Typeface.BOLD);
    }
}

/*
 * Loads two typefaces from raw resources the first time each is requested and keeps them in static
 * fields. Later calls return that same Typeface and ignore the context they pass, so only the
 * first caller's context is ever used for loading.
 */
package com.rennovia.sdk.factories;

import android.content.Context;
import android.graphics.Typeface;

import com.rennovia.sdk.R;
import com.rennovia.sdk.helper.SuperHelper;

public class FontFactory {
    private static Typeface skinnyFont;
    private static Typeface montserratBoldFont;

    public static Typeface getMontserratBold(Context context)
    {
        if(montserratBoldFont == null)
        {
            montserratBoldFont = SuperHelper.getFontFromRes(context, R.raw.montserrat_bold);
        }

        return montserratBoldFont;
    }

    public static Typeface getSkinny(Context context)
    {
        if(skinnyFont == null)
        {
            skinnyFont = SuperHelper.getFontFromRes(context, R.raw.pt_sans_narrow_regular);
        }

        return skinnyFont;
    }
}

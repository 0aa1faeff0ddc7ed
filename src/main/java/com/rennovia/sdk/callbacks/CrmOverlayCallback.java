/*
 * Implements the D360 overlay callback by logging the overlay config, the action and the start
 * flag at error level, then returning false in every case.
 */
package com.rennovia.sdk.callbacks;

import android.content.Context;
import android.util.Log;

import de.d360.android.sdk.v2.interfaces.D360OverlayCallbackInterface;

import org.json.JSONObject;

public class CrmOverlayCallback implements D360OverlayCallbackInterface
{
    private Context context;

    public CrmOverlayCallback(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean execute(JSONObject ovlConfig, String action,boolean isStartOverlay)
    {
        try
        {
            // String.valueOf turns a null config or action into the text "null" instead of handing
            // null to Log.e.
            Log.e("overlay",String.valueOf(ovlConfig));
            Log.e("overlay",String.valueOf(action));
            Log.e("overlay",String.valueOf(isStartOverlay));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        return false;
    }

}

/*
 * Receives each deeplink string passed to the D360 deeplink callback and writes it to the
 * error-level log under the tag "deeplink", doing nothing else with it; any exception thrown while
 * logging is caught and printed.
 */
package com.rennovia.sdk.callbacks;

import android.content.Context;
import android.util.Log;

import de.d360.android.sdk.v2.interfaces.D360DeeplinkCallbackInterface;

public class CrmDeeplinkCallback implements D360DeeplinkCallbackInterface
{
    private Context context;

    public CrmDeeplinkCallback(Context context)
    {
        this.context = context;
    }

    @Override
    public void execute(String deeplink)
    {
        try
        {
            Log.e("deeplink",deeplink);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}

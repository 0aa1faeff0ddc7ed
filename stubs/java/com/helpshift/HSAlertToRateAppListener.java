// Stand-in for the Helpshift 3.x support SDK: the rate-app dialog's listener.
package com.helpshift;

public interface HSAlertToRateAppListener {
    void onAction(Helpshift.HS_RATE_ALERT action);
}

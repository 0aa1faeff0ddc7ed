/*
 * Gives SDK fragments a back-button hook, which AccountTransferFragment uses for tracking.
 */
package com.rennovia.sdk.fragments;

public interface IPirayaFragment {
    public void onBackButton();
}

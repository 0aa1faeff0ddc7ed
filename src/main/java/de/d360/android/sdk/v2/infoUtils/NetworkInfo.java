package de.d360.android.sdk.v2.infoUtils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;

import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

public class NetworkInfo {
	
	public static final String ACCESS_NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;
	
    /**
     * This method return which kind of network the client is connected to: 2G/ 3G/
     * @return - Returns the name of the Network Type WiFi, MOBILE (in case of 2G/3G)..
     */
    public static String getNetworkType() {
        // Unlike DeviceInfo, this returns a real Java null when the permission or context is
        // missing, or when there is no active network.
        String network = null;
        if ( D360SdkInternalCore.checkPermission(ACCESS_NETWORK_STATE) && D360SdkInternalCore.getApplicationContext() != null ) {
            
        	ConnectivityManager conManager = (ConnectivityManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.CONNECTIVITY_SERVICE );
            android.net.NetworkInfo netInfo = conManager.getActiveNetworkInfo();

            if ( netInfo != null ) {
            	// Type names are platform values such as "WIFI" or "MOBILE".
            	network = netInfo.getTypeName();
            }          
        } 
        return network;
    }
	
}

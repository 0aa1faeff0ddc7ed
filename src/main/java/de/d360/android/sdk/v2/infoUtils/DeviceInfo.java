package de.d360.android.sdk.v2.infoUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string getters return the four-letter text "null", not a Java null, when a permission is
 * missing or the value is unavailable.
 */
public class DeviceInfo {

    public static final String ACCESS_WIFI_STATE = Manifest.permission.ACCESS_WIFI_STATE;

    public static final String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
	
	/**
	 * Static and overwritten by every constructor, so all instances share the orientation read
	 * last. The initial 0 is not portrait, so width and height are swapped until a constructor
	 * reads the real value.
	 */
	protected static int CURRENT_ORIENTATION = 0;
	
	protected static final int DEFAULT_ORIENTATION_FOR_RESOLUTION = Configuration.ORIENTATION_PORTRAIT;
	
	
	/**
	 * Without an application context, the previous static orientation is kept.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public DeviceInfo() {
		
        if ( D360SdkInternalCore.getApplicationContext() != null ) {
            CURRENT_ORIENTATION = D360SdkInternalCore.getApplicationContext().getResources().getConfiguration().orientation;        	
        }

	}
	
	
    public String getHardwareName() {
    	return Build.PRODUCT;
    }

    public String getModel() {
    	return Build.MODEL;
    }

    public String getVendor() {
    	return Build.MANUFACTURER;
    }

    public String getOSVersion() {
    	return Build.VERSION.RELEASE;
    }
    
	/**
	 * This Method gets the Dimensions of the Screen.
	 * Above API level 17 the real (hardware) resolution is taken, otherwise only the 'visible' resolution.
	 * 
	 * @return the display metrics
	 */
	@SuppressLint("NewApi")
	private DisplayMetrics getScreenDimensions() {
		
	    // Get Screen metrics
		
		WindowManager window = (WindowManager) D360SdkInternalCore.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		// A null application context throws before this point. getJsonDeviceInfo catches that and
		// returns the fields gathered so far.
		Display display = window.getDefaultDisplay();
	    DisplayMetrics realMetrics = new DisplayMetrics();
		
	    // API 18 and above use getRealMetrics, which includes system bars. API 17 and below use
	    // getMetrics.
	    if (Build.VERSION.SDK_INT > 17) {
	    	display.getRealMetrics(realMetrics);
	    } else {
	    	display.getMetrics(realMetrics);
	    }
	    
	    return realMetrics;		
		
	}
	
	/**
	 * This method get the actual width of the Screen
	 * @return display width
	 */
	public int getDisplayWidth() {
		int displayWidth = 0;
		if ( null != getScreenDimensions() ) {		
			displayWidth = getScreenDimensions().widthPixels;
		}
		return displayWidth;
	}
	
	/**
	 * This method get the actual height of screen
	 * @return display height
	 */
	public int getDisplayHeight() {
		int displayHeight = 0;
		if ( null != getScreenDimensions() ) {		
			displayHeight = getScreenDimensions().heightPixels;
		}
		return displayHeight;
	}
	
	/**
	 * This method check if the actual device is a tablet or a phone
	 * @return true if the device has a phone
	 */
	public boolean hasPhone() {
		
		Context context = D360SdkInternalCore.getApplicationContext();

		// Getting phone type
		TelephonyManager telephonyManager = null;
		if ( context != null ) {
			telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		}
		boolean hasPhone = false;
		if ( telephonyManager != null ) {
			// Any telephony radio counts as a phone. No context or no telephony service gives
			// false, which the payload reports as "tablet".
			if ( telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE ) { 
				hasPhone = true;
			} else {
				hasPhone = false;
			}
		}
		
		return hasPhone;
	}
	
	/**
	 * This method gets the MAC address of the current WIFI connection
	 * @return the MAC address or "null"
	 */
	public String getMacAddress() {
		String macAddress = "null";
		
		if ( D360SdkInternalCore.checkPermission( ACCESS_WIFI_STATE ) ) {
			WifiManager manager = (WifiManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.WIFI_SERVICE );
			WifiInfo info = null;
			if ( D360SdkInternalCore.checkPermission( ACCESS_WIFI_STATE ) ) {
				info = manager.getConnectionInfo();
			}
			if ( info != null ) {
				macAddress = info.getMacAddress();
			} else {
				macAddress = "null";
			}
		}
		
		return macAddress;
	}
	
	/**
	 * This method returns the name of the carrier 
	 * @return the SIM operator name or "null"
	 */
	public String getCarrierName() {
		
		String carrierName = "null";
		
		if ( D360SdkInternalCore.checkPermission( READ_PHONE_STATE ) ) {
			
			TelephonyManager manager = (TelephonyManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
			if ( manager.getSimOperatorName() !=null ) {
				carrierName = manager.getSimOperatorName();
			} else {
				carrierName = "null";
			}			
		}
		
		return carrierName;		
	}
	
	/**
	 * This method returns the short ISO (2 letters) code of the Sim 
	 * @return the SIM country ISO or "null"
	 */
	public String getCarrierICC() {
		
		String carrierICC = "null";
		
		if ( D360SdkInternalCore.checkPermission( READ_PHONE_STATE ) ) {

			TelephonyManager manager = (TelephonyManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
			if ( manager.getSimCountryIso()!=null ) {
				carrierICC = manager.getSimCountryIso();
			} else {
				carrierICC = "null";
			}
		}
		
		return carrierICC;
	}
	
	/**
	 * This method return the short ISO (2 letters) code of the Country Network Provider
	 * @return the network country ISO or "null"
	 */
	public String getCarrierMCC() {
		
		String carrierMCC = "null";
		
		// Returns the network's ISO country letters (e.g. "de"), not digits.
		if ( D360SdkInternalCore.checkPermission( READ_PHONE_STATE ) ) {

			TelephonyManager manager = (TelephonyManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
			if ( manager.getNetworkCountryIso()!=null ) {
				carrierMCC = manager.getNetworkCountryIso();
			} else {
				carrierMCC = "null";
			}
		}
		return carrierMCC;
	}	
	
	/**
	 * This method returns the numeric network operator of the carrier
	 * @return the network operator or "null"
	 */
	public String getCarrierMNC() {
		
		String carrierMNC = "null";
		
		if ( D360SdkInternalCore.checkPermission( READ_PHONE_STATE ) ) {

			TelephonyManager manager = (TelephonyManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
			// getNetworkOperator yields MCC followed by MNC as five or six digits. An empty string
			// is passed through unchanged.
			if ( manager.getNetworkOperator()!=null ) {
				carrierMNC = manager.getNetworkOperator();
			} else {
				carrierMNC = "null";
			}
		}
		return carrierMNC;
	}
	
	/**
	 * This method checks whether a SIM card exists.
	 * @return 0 if the SIM is absent, 1 otherwise
	 */
	public int isSimExists() {
		
		TelephonyManager manager = (TelephonyManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );

        // Only SIM_STATE_ABSENT gives 0. Unknown, locked or not-ready states all count as 1. The
        // int form is used because the payload expects 0/1.
        switch ( manager.getSimState() ) {
    		case TelephonyManager.SIM_STATE_ABSENT: //boolean format sdk purpose
    			return 0;
            default:
            	return 1;
        }
        
	}
	
	/**
	 * This method returns the AndroidId 
	 * @return the AndroidId
	 */
	public String getAndroidId() {
		// No permission check is done here. The platform may return null, which is then put into
		// the JSON as is.
		return Settings.Secure.getString( D360SdkInternalCore.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID );
	}
	
	/**
	 * This method get the HardwareId (IMEI)
	 * @return the device id or "null"
	 */
	public String getHardwareId() {
		
		String hardwareId = "null";
		
		if ( D360SdkInternalCore.checkPermission( READ_PHONE_STATE ) ) {

			TelephonyManager manager = (TelephonyManager) D360SdkInternalCore.getApplicationContext().getSystemService( Context.TELEPHONY_SERVICE );
			String deviceId = null;
			if ( manager != null && D360SdkInternalCore.checkPermission( READ_PHONE_STATE ) ) {
				deviceId = manager.getDeviceId();
			}
			if ( deviceId != null ) {
				hardwareId = deviceId;
			} else {
				hardwareId = "null";
			}
		}
		
		return hardwareId;
	}

	
	/**
	 * Get locale (like "de_DE")
	 * @return the default locale
	 */
	public String getLocale() {
		return Locale.getDefault().toString();
	}


	/**
	 * Get language (like "de");
	 * @return the default language
	 */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * This method creates the Json with all the Info that they are gather by the previous methods
	 * @return the device info JSON object
	 */
	public JSONObject getJsonDeviceInfo() {
        
		String methodLogName = "(DeviceInfo#getJsonDeviceInfo()) ";
		
		JSONObject deviceInfo = new JSONObject();

		try {
			
			// If the preferences object is null, this line throws. The generic catch below then
			// leaves the JSON empty, and no hash is stored.
			if( D360SdkInternalCore.getD360SharedPreferences().getPrivacyField("MobileCarrierMnc")) {
				deviceInfo.put("mobileCarrierMnc", getCarrierMNC());
			}
			if( D360SdkInternalCore.getD360SharedPreferences().getPrivacyField("MobileCarrierIcc")) {
				deviceInfo.put("mobileCarrierIcc", getCarrierICC());
			}
			if( D360SdkInternalCore.getD360SharedPreferences().getPrivacyField("MobileCarrierMcc")) {
				deviceInfo.put("mobileCarrierMcc", getCarrierMCC());
			}
			if( D360SdkInternalCore.getD360SharedPreferences().getPrivacyField("MobileCarrierName")) {
				deviceInfo.put("mobileCarrierName", getCarrierName());
			}
			
			deviceInfo.put("deviceTypeName", (hasPhone()) ? "phone" : "tablet");
			
			
			// Reported values always follow portrait axes. A landscape 1920×1080 reading becomes
			// displayHeight 1920 and displayWidth 1080.
			if (Configuration.ORIENTATION_PORTRAIT == CURRENT_ORIENTATION) {
				//if application is in Portrait mode, the displayheight is bigger than displaywidth
				deviceInfo.put("displayHeight", getDisplayHeight());
				deviceInfo.put("displayWidth", getDisplayWidth());
			} else {
				//otherwise width and height are switched
				deviceInfo.put("displayHeight", getDisplayWidth());
				deviceInfo.put("displayWidth", getDisplayHeight());
			}
			
			if( D360SdkInternalCore.getD360SharedPreferences().getPrivacyField("HardwareId")) {
				deviceInfo.put("hardwareId", getHardwareId());
			}
			deviceInfo.put("hardwareName", getHardwareName());
			deviceInfo.put("language", getLanguage());
			deviceInfo.put("locale", getLocale());
			deviceInfo.put("model", getModel());
			deviceInfo.put("os", "android");
			deviceInfo.put("osVersion", getOSVersion());
			deviceInfo.put("simExists", isSimExists());
			deviceInfo.put("vendor", getVendor());
			
		} catch (JSONException e) {
			D360Log.e( methodLogName+"JSONException catched: "+e.getMessage() );
		} catch ( Exception e ) {
			D360Log.e( methodLogName+"Exception catched: "+e.getMessage() );
		}

		boolean airplaneMode = false;
		if ( D360SdkInternalCore.getApplicationStateService() != null ) {
			airplaneMode = D360SdkInternalCore.getApplicationStateService().isAirplaneModeOn();
		}
		if ( D360SdkInternalCore.getD360SharedPreferences() != null ) {
			if (deviceInfo.length() > 0 && !airplaneMode) {

				/*
				  Save the hash to SharedPreferences only if airplane mode is not on and
				  at least one field was filled, so that an empty payload does not
				  become the reference hash.
				 */
				D360SdkInternalCore.getD360SharedPreferences().setDeviceInfoHash(D360String.md5(deviceInfo.toString()));

			}
		}
		
		return deviceInfo;
	}
	
	/**
	 * This method calculate a hash code for device information.
	 * @return an md5 code.
	 */
	public static String getDeviceInfoHash() {
		// Also has side effects: it resets the shared orientation through the constructor, and it
		// may store the device-info hash in preferences.
		DeviceInfo deviceInfoGetter = new DeviceInfo();
		JSONObject deviceInfoJSON = deviceInfoGetter.getJsonDeviceInfo();
		return D360String.md5(deviceInfoJSON.toString());
	}
	
	
}

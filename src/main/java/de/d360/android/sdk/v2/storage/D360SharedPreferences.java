/*
 * Stores the SDK's persistent settings and identifiers in one private Android preferences file
 * through a lazily created singleton. Public typed accessors map each setting to a fixed key and
 * delegate to private helpers that either read with a default or write and commit one value per
 * call. Text setters remove the key when given null, and most numeric setters remove it when given
 * zero or less, so the has methods test for a non-empty string or a positive number. When no
 * application context exists at construction, the helpers return their defaults and skip every
 * write.
 */
package de.d360.android.sdk.v2.storage;

import android.content.Context;
import android.content.SharedPreferences;

import de.d360.android.sdk.v2.infoUtils.AppInstanceInfo;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

/**
 * <p>Class for handling all stored D360 related data in preferences</p>
 */
public class D360SharedPreferences{
	
	/**
	 * Value indicating that AppFirstStart has not been attempted yet
	 */
	public static int APP_FIRST_START_NOT_ATTEMPTED = 1;
	
	/**
	 * Value indicating that AppFirstStart has been at least attempted to be sent
	 */
	public static int APP_FIRST_START_SENT = 2;
	
	/**
	 * Value indicating that AppFirstStart response has been received
	 */
	public static int APP_FIRST_START_RECEIVED = 3;
	
	/**
	 * Name of the preferences file; the keys below are entry names inside it.
	 */
	public static final String PREF_FILENAME = "D360Preferences";
	public static final String KEY_GCM_REGISTRATION_ID = "gcmRegistrationId";
	public static final String KEY_INSTALL_ID = "installId";
	public static final String KEY_DEVICE_INFO_HASH = "deviceInfoHash";
	public static final String KEY_APP_INSTANCE_HASH = "appInstanceHash";
	public static final String KEY_FINGERPRINT = "fingerprint";
	public static final String KEY_PLAY_STORE_REFERRER = "playStoreReferrer";
	public static final String KEY_APP_FIRST_START_STATE = "appFirstStart";
	public static final String KEY_DEFAULT_HTTP_TIMEOUT_MILLIS = "defaultHttpTimeoutMillis";
	public static final String KEY_APP_VERSION = "appVersion";
	public static final String KEY_OVERLAY_WAITING = "overlayWaiting";
	public static final String KEY_OVERLAY_PATH = "overlayPath";
	public static final String KEY_OVERLAY_ID = "overlayId";
	public static final String KEY_CUSTOMER_NAME = "customerName";
	public static final String KEY_EVENTS_COUNTER = "eventsCounter";
	public static final String KEY_DEEPLINK = "deeplink";
	public static final String KEY_CAN_TRACK_EVENTS = "canTrackEvents";
	public static final String KEY_PUSH_ACTIVE = "pushActive";
	public static final String KEY_SESSION_SECOND_INTERVAL = "sessionSecondInterval";
	public static final String KEY_SESSION_END_TIMESTAMP = "sessionEndTimestamp";
	public static final String KEY_SESSION_START_TIMESTAMP = "sessionStartTimestamp";
	public static final String KEY_SESSION_COUNTER = "sessionCounter";
	public static final String KEY_SESSION_EVENT_NAMES = "sessionEventNames";

	public static final String KEY_TEST_ID = "testId";

	protected SharedPreferences sharedPreferences;
	/**
	 * Every write helper reassigns this to a fresh editor, so it carries no pending changes from
	 * one call to the next.
	 */
	protected SharedPreferences.Editor sharedPreferencesEditor;
	
	/**
	 * Created on the first getInstance call and kept afterwards, so the constructor's context
	 * check runs once for the life of this instance.
	 */
	private static D360SharedPreferences instance = null;
	/**
	 * False when the constructor found no context. Every helper checks it before touching
	 * sharedPreferences, which stays null in that case.
	 */
	private boolean isInitialized = false;
	
	
	public static D360SharedPreferences getInstance() {
		if(instance == null) {
			instance = new D360SharedPreferences();
		}
		return instance;
	}
	
	private D360SharedPreferences(){
		// If the SDK core has no context yet, the preferences handle is never created.
		Context context = D360SdkInternalCore.getApplicationContext();
		if(context != null) {
			sharedPreferences = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
			isInitialized = true;
		} else {
			D360Log.e("(D360SharedPreferences#D360SharedPreferences()) Unable to initialize Shared Preferences class due to empty Context instance");
		}
	}
	
	public boolean isInitialized() {
		D360Log.i("(D360SharedPreferences#isInitialized()) Value: " + String.valueOf(isInitialized));
		return isInitialized;
	}
	
	/**
	 * Prepended to privacy field names to form their keys; for example, the field Location is
	 * stored under privacyLocation.
	 */
	public final static String PRIVACY_KEY_PREFIX = "privacy";
	
	private boolean fieldExists(String key) {
		boolean output = false;
		
		if (isInitialized) {
			output = sharedPreferences.contains(key);
		}
		
		return output;
	}
	
	/**
	 * A missing key, a null value and an uninitialised store all come back as an empty string, so
	 * callers never receive null. A stored empty string therefore reads the same as no value.
	 */
	private String getString(String key) {
		String output = null;
		
		if (isInitialized) {
			output = sharedPreferences.getString(key, null);
		}
		
		if (output == null) output = "";
		
		return output;
	}
	
	private void setString(String key, String value) {
		if (isInitialized) {
			sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putString(key, value);
			// commit writes the change before returning, so a read right after this sees the new
			// value.
			sharedPreferencesEditor.commit();
		}
	}
	private void setInt(String key, int value) {
		if (isInitialized) {
			sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putInt(key, value);
			sharedPreferencesEditor.commit();
		}
	}
	
	private int getInt(String key) {
		int returnValue = 0;
		
		if (isInitialized) {
			// If the key holds another type, getInt throws ClassCastException, which is logged
			// here and read as 0.
			try {
				returnValue = sharedPreferences.getInt(key, 0);
			} catch (ClassCastException e) {
				D360Log.handleException(e);
			}
		}
		
		return returnValue;
	}
	
	private void setShort(String key, short value) {
		if (isInitialized) {
			sharedPreferencesEditor = sharedPreferences.edit();
			// Shorts have no preferences type of their own, so they are stored as ints and cast
			// back on read.
			sharedPreferencesEditor.putInt(key, value);
			sharedPreferencesEditor.commit();
		}
	}
	
	private short getShort(String key) {
		short returnValue = 0;
		
		if (isInitialized) {
			try {
				// The cast keeps only the low 16 bits, so a stored int of 40000 reads back as
				// -25536.
				returnValue = (short) sharedPreferences.getInt(key, 0);
			} catch (ClassCastException e) {
				D360Log.handleException(e);
			}
		}
		
		return returnValue;
	}
	
	private void setLong(String key, long value) {
		if (isInitialized) {
			sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putLong(key, value);
			sharedPreferencesEditor.commit();
		}
	}
	
	private long getLong(String key) {
		long returnValue = 0;
		
		if (isInitialized) {
			try {
				returnValue = sharedPreferences.getLong(key, 0L);
			} catch (ClassCastException e) {
				D360Log.handleException(e);
			}
		}
		
		return returnValue;
	}
	
	private void setBoolean(String key, boolean value) {
		if (isInitialized) {
			sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putBoolean(key, value);
			sharedPreferencesEditor.commit();
		}
	}
	
	/**
	 * A missing key, a wrong type or an uninitialised store all yield false.
	 */
	private boolean getBoolean(String key) {
		boolean returnValue = false;
		
		if (isInitialized) {
			try {
				returnValue = sharedPreferences.getBoolean(key, false);
			} catch (ClassCastException e) {
				D360Log.handleException(e);
			}
		}
		
		return returnValue;
	}
	
	/**
	 * After removal, the typed readers fall back to their defaults: an empty string, 0 or false.
	 */
	private void removeKey(String key) {
		if (isInitialized) {
			sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.remove(key);
			sharedPreferencesEditor.commit();
		}
	}

	public String getGcmRegistrationId() {
		return getString(KEY_GCM_REGISTRATION_ID);
	}

	public void setGcmRegistrationId(String registrationId) {
		if (registrationId != null) {
			setString(KEY_GCM_REGISTRATION_ID, registrationId);
		} else {
			removeKey(KEY_GCM_REGISTRATION_ID);
		}
	}

	/**
	 * True for any non-empty stored id; the other text has methods work the same way, against the
	 * empty string that getString substitutes.
	 */
	public Boolean hasGcmRegistrationId() {
		String gcmId = getGcmRegistrationId();
		boolean hasId = !gcmId.equals("");
		return hasId;
	}

	public String getAppVersion() {
		return getString(KEY_APP_VERSION);
	}

	public void setAppVersion(String appVersion) {
		if (appVersion != null) {
			setString(KEY_APP_VERSION, appVersion);
		} else {
			removeKey(KEY_APP_VERSION);
		}
	}

	public Boolean hasAppVersion() {
		String appVersion = getAppVersion();
		boolean hasId = !appVersion.equals("");
		return hasId;
	}

	public String getAppInstanceId() {
		return getString(KEY_INSTALL_ID);
	}

	public void setAppInstanceId(String installId) {
		// The id is written only while the first-start state is below APP_FIRST_START_RECEIVED; a
		// missing state reads as 0 and allows the write. A null id leaves the stored one in place
		// rather than removing it, and each write also refreshes the app instance hash.
		if (installId != null && getAppFirstStartState() < APP_FIRST_START_RECEIVED) {
			setString(KEY_INSTALL_ID, installId);
			setString(KEY_APP_INSTANCE_HASH, AppInstanceInfo.getAppInstanceHash());
		}
	}

	public Boolean hasAppInstanceId() {
		boolean hasId = true;
		
		// Without a store this reports true, whereas the other has methods read an empty string
		// and report false.
		if (isInitialized) {
			String installId = getAppInstanceId();
			hasId = !installId.equals("");
		}
		
		return hasId;
	}

	/**
	 * These and the app instance hash accessors synchronize on this instance.
	 */
	public synchronized String getDeviceInfoHash() {
		return getString(KEY_DEVICE_INFO_HASH);
	}

	public synchronized void setDeviceInfoHash(String deviceInfoHash) {
		if (deviceInfoHash != null) {
			D360Log.d("(D360SharedPreferences#setDeviceInfoHash()) Setting new device info hash: " + deviceInfoHash);
			setString(KEY_DEVICE_INFO_HASH, deviceInfoHash);
		} else {
			removeKey(KEY_DEVICE_INFO_HASH);
		}
	}

	public synchronized Boolean hasDeviceInfoHash() {
		String registrationId = getDeviceInfoHash();
		return !registrationId.equals("");
	}

	public synchronized String getAppInstanceHash() {
		return getString(KEY_APP_INSTANCE_HASH);
	}

	public synchronized void setAppInstanceHash(String appInstance) {
		if (appInstance != null) {
			D360Log.d("(D360SharedPreferences#setAppInstanceHash()) Setting new app instance hash: " + appInstance);
			setString(KEY_APP_INSTANCE_HASH, appInstance);
		} else {
			removeKey(KEY_APP_INSTANCE_HASH);
		}
	}

	public synchronized Boolean hasAppInstanceHash() {
		String registrationId = getAppInstanceHash();
		return !registrationId.equals("");
	}

    public String getDeviceId() {
        // Uses a literal key that is not among the KEY_ constants; personId below does the same.
        return getString("deviceId");
    }

    public void setDeviceId(String deviceId) {
        if (deviceId != null) {
            setString("deviceId", deviceId);
        } else {
            removeKey("deviceId");
        }
    }

    public Boolean hasDeviceId() {
        String deviceId = getDeviceId();
        return !deviceId.equals("");
    }

    public String getPersonId() {
        return getString("personId");
    }

    public void setPersonId(String personId) {
        if (personId != null) {
            setString("personId", personId);
        } else {
            removeKey("personId");
        }
    }

    public Boolean hasPersonId() {
        String personId = getPersonId();
        return !personId.equals("");
    }

	public String getFingerprint() {
		return getString(KEY_FINGERPRINT);
	}

	public void setFingerprint(String fingerprint) {
		if (fingerprint != null) {
			setString(KEY_FINGERPRINT, fingerprint);
		} else {
			removeKey(KEY_FINGERPRINT);
		}
	}

	public Boolean hasFingerprint() {
		return !getFingerprint().equals("");
	}

	public String getPlayStoreReferrer() {
		return getString(KEY_PLAY_STORE_REFERRER);
	}

	public void setPlayStoreReferrer(String playStoreReferrer) {
		if (playStoreReferrer != null) {
			setString(KEY_PLAY_STORE_REFERRER, playStoreReferrer);
		} else {
			removeKey(KEY_PLAY_STORE_REFERRER);
		}
	}

	public Boolean hasPlayStoreReferrer() {
		String playStoreReferrer = getPlayStoreReferrer();
		return !playStoreReferrer.equals("");
	}

	public int getAppFirstStartState() {
		return getInt(KEY_APP_FIRST_START_STATE);
	}

	public void setAppFirstStartState(int appFirstStartState) {
		// Zero or negative clears the state. A missing state reads back as 0, which is below
		// APP_FIRST_START_NOT_ATTEMPTED.
		if (appFirstStartState > 0) {
			setInt(KEY_APP_FIRST_START_STATE, appFirstStartState);
		} else {
			removeKey(KEY_APP_FIRST_START_STATE);
		}
	}

	public Boolean hasAppFirstStartState() {
		int appFirstStartState = getAppFirstStartState();
		return appFirstStartState != 0;
	}

	public int getDefaultHttpTimeoutMillis() {
		return getInt(KEY_DEFAULT_HTTP_TIMEOUT_MILLIS);
	}

	/**
	 * Non-positive values clear the key, so a missing timeout reads as 0 and
	 * hasDefaultHttpTimeoutMillis returns false.
	 */
	public void setDefaultHttpTimeoutMillis(int defaultHttpTimeoutMillis) {
		if (defaultHttpTimeoutMillis > 0) {
			setInt(KEY_DEFAULT_HTTP_TIMEOUT_MILLIS, defaultHttpTimeoutMillis);
		} else {
			removeKey(KEY_DEFAULT_HTTP_TIMEOUT_MILLIS);
		}
	}

	public Boolean hasDefaultHttpTimeoutMillis() {
		int defaultHttpTimeoutMillis = getDefaultHttpTimeoutMillis();
		return defaultHttpTimeoutMillis > 0;
	}

	public int getOverlayWaiting() {
		return getInt(KEY_OVERLAY_WAITING);
	}

	/**
	 * The overlay waiting value and the overlay id follow the same rule: zero or less removes the
	 * key, and their has methods test for a positive value.
	 */
	public void setOverlayWaiting(int overlayWaiting) {
		if (overlayWaiting > 0) {
			setInt(KEY_OVERLAY_WAITING, overlayWaiting);
		} else {
			removeKey(KEY_OVERLAY_WAITING);
		}
	}

	public boolean hasOverlayWaiting() {
		return getOverlayWaiting() > 0;
	}

	public String getOverlayPath() {
		return getString(KEY_OVERLAY_PATH);
	}

	public void setOverlayPath(String overlayPath) {
		if (overlayPath != null) {
			setString(KEY_OVERLAY_PATH, overlayPath);
		} else {
			removeKey(KEY_OVERLAY_PATH);
		}
	}

	public boolean hasOverlayPath() {
		return !getOverlayPath().equals("");
	}

	public String getCustomerName() {
		return getString(KEY_CUSTOMER_NAME);
	}

	public void setCustomerName(String customerName) {
		if (customerName != null) {
			setString(KEY_CUSTOMER_NAME, customerName);
		} else {
			removeKey(KEY_CUSTOMER_NAME);
		}
	}

	public boolean hasCustomerName() {
		return !getCustomerName().equals("");
	}

	public short getEventsCounter() {
		return getShort(KEY_EVENTS_COUNTER);
	}

	public void setEventsCounter(short counter) {
		if (counter > 0) {
			setShort(KEY_EVENTS_COUNTER, counter);
		} else {
			removeKey(KEY_EVENTS_COUNTER);
		}
	}

	public short getNextEventsCounter() {
		// A missing counter reads as 0, so the first call returns 1. At 32767 the increment wraps
		// to -32768; this call returns that value, and setEventsCounter removes the key because it
		// is not positive, so the next call returns 1 again.
		short current = getShort(KEY_EVENTS_COUNTER);
		current++;
		setEventsCounter(current);
		return current;
	}

	/**
	 * Returns the stored deeplink and clears it, so a second call returns an empty string.
	 */
	public String popDeeplink() {
		String deeplink = getString(KEY_DEEPLINK);
		D360Log.i("(D360SharedPreferences#popDeeplink()): Deeplink: " + deeplink);
		removeKey(KEY_DEEPLINK);
		return deeplink;
	}

	public String getDeeplink() {
		String deeplink = getString(KEY_DEEPLINK);
		D360Log.i("(D360SharedPreferences#getDeeplink()) Deeplink: " + deeplink);
		return deeplink;
	}

	public void setDeeplink(String deeplink) {
		if (deeplink != null) {
			setString(KEY_DEEPLINK, deeplink);
			D360Log.i("(D360SharedPreferences#setDeeplink()) Deeplink: " + deeplink);
		} else {
			removeKey(KEY_DEEPLINK);
		}
	}

	public int getOverlayId() {
		return getInt(KEY_OVERLAY_ID);
	}

	public void setOverlayId(int overlayId) {
		if (overlayId > 0) {
			setInt(KEY_OVERLAY_ID, overlayId);
		} else {
			removeKey(KEY_OVERLAY_ID);
		}
	}

	public boolean hasOverlayId() {
		return getOverlayId() > 0;
	}

	public String getTestId() {
		return getString(KEY_TEST_ID);
	}

	public void setTestId(String testId) {
		if (testId != null) {
			setString(KEY_TEST_ID, testId);
		} else {
			removeKey(KEY_TEST_ID);
		}
	}

	public boolean hasTestId() {
		return !getTestId().equals("");
	}
	
	public void setCanTrackEvents(boolean requestedState) {
		// Stored as the text yes or no rather than as a boolean.
		setString(KEY_CAN_TRACK_EVENTS, requestedState ? "yes" : "no");
	}
	
	public boolean getCanTrackCustomerEvents() {
		String value = "no";
		
		// Without a store the flag keeps the value no and reads false. With a store, a missing
		// flag is written as yes and reported true. Any other stored text reads false; only yes,
		// in any case, counts as true.
		if (isInitialized) {
			if (sharedPreferences.contains(KEY_CAN_TRACK_EVENTS)) {
				value = getString(KEY_CAN_TRACK_EVENTS);
			} else {
				value = "yes";
				setCanTrackEvents(true);
			}
		}
		
		return value.equalsIgnoreCase("yes") ? true : false;
	}
	
	public void setPushActive(boolean requestedState) {
		setString(KEY_PUSH_ACTIVE, requestedState ? "yes" : "no");
	}

	/**
	 * A missing flag counts as active and is written back as "yes". Without a store it counts as
	 * active too.
	 */
	public boolean getPushActive() {
		String value;
		if (fieldExists(KEY_PUSH_ACTIVE)) {
			value = getString(KEY_PUSH_ACTIVE);
		} else {
			value = "yes";
			setPushActive(true);
		}
		return value.equalsIgnoreCase("yes") ? true : false;
	}
	
	public long getSessionSecondInterval() {
		return getLong(KEY_SESSION_SECOND_INTERVAL);
	}
	
	public void setSessionSecondInterval(long interval) {
		// Non-positive intervals and timestamps remove the key, which getLong then reads back as
		// 0.
		if (0 < interval) {
			setLong(KEY_SESSION_SECOND_INTERVAL, interval);
		} else {
			removeKey(KEY_SESSION_SECOND_INTERVAL);
		}
	}

	public void setSessionStartTimestamp(long timestamp) {
		if (0 < timestamp) {
			setLong(KEY_SESSION_START_TIMESTAMP, timestamp);
		} else {
			removeKey(KEY_SESSION_START_TIMESTAMP);
		}
	}

	public void setSessionEndTimestamp(long timestamp) {
		if (0 < timestamp) {
			setLong(KEY_SESSION_END_TIMESTAMP, timestamp);
		} else {
			removeKey(KEY_SESSION_END_TIMESTAMP);
		}
	}

	public long getSessionStartTimestamp() {
		return getLong(KEY_SESSION_START_TIMESTAMP);
	}
	
	public long getSessionEndTimestamp() {
		return getLong(KEY_SESSION_END_TIMESTAMP);
	}
	
	public void setSessionCounter(int sessionCounter) {
		if (sessionCounter > 0) {
			setInt(KEY_SESSION_COUNTER, sessionCounter);
		} else {
			removeKey(KEY_SESSION_COUNTER);
		}
	}
	
	public int getSessionCounter() {
		return getInt(KEY_SESSION_COUNTER);
	}

	public void setSessionEventsNames(String eventsNames) {
		if (eventsNames != null) {
			setString(KEY_SESSION_EVENT_NAMES, eventsNames);
		} else {
			removeKey(KEY_SESSION_EVENT_NAMES);
		}
	}
	
	public String getSessionEventsNames() {
		return getString(KEY_SESSION_EVENT_NAMES);
	}
	
	public void setPrivacyField(String field, boolean value) {
		setBoolean(PRIVACY_KEY_PREFIX+field, value);
	}
	
	/**
	 * A missing field reads false; use hasPrivacyField to tell an unset field from one stored as
	 * false.
	 */
	public boolean getPrivacyField(String field) {
		return getBoolean(PRIVACY_KEY_PREFIX+field);
	}
	
	public boolean hasPrivacyField(String field) {
		return fieldExists(PRIVACY_KEY_PREFIX+field);
	}
}

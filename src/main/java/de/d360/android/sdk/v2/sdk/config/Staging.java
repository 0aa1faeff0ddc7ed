/*
 * Builds the staging server's request URIs with the same templates and substitution steps as the
 * production class, so the two differ only in ENTRY_POINT, which here uses plain http and the
 * staging host. D360Config picks one of the two and forwards every call to it. Each getter fills
 * #...# placeholders with String.replaceAll and returns null when a needed id is null. The overlay
 * helpers append a slash and D360String.getBase64DeviceInfo() to a given URI.
 */
package de.d360.android.sdk.v2.sdk.config;

import static de.d360.android.sdk.v2.sdk.D360Config.VARIABLE_APP_INSTANCE;
import static de.d360.android.sdk.v2.sdk.D360Config.VARIABLE_BASE64_ENCODED_STRING;
import static de.d360.android.sdk.v2.sdk.D360Config.VARIABLE_RESOURCE_ID;

import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360String;

/**
 * This class set Staging Environment URIs
 */
public class Staging implements EnvInterface {

    /**
     * All templates are concatenated from this prefix when the class loads, so every staging
     * endpoint shares its scheme and host.
     */
    final protected static String ENTRY_POINT = "http://api.staging.example/v2/";

    // server side specific
    final public static String NOTIFICATIONS_URI = ENTRY_POINT + "appInstance/" + VARIABLE_APP_INSTANCE + "/action/notificationsPop";
    /**
     * The app instance slot and the batch slot are filled by getNotificationsConfirmUri in that
     * order.
     */
    final public static String NOTIFICATIONS_CONFIRM_URI = ENTRY_POINT + "appInstance/" + VARIABLE_APP_INSTANCE + "/notificationBatches/" + VARIABLE_RESOURCE_ID +"/action/confirm";
    final public static String OVERLAYS_URI = ENTRY_POINT + "overlays/" + VARIABLE_RESOURCE_ID + "/recipient/" + VARIABLE_BASE64_ENCODED_STRING;
    final public static String EVENTS_URI = ENTRY_POINT + "events";
    final public static String APP_CRM_REGISTRATION_URI = ENTRY_POINT + "app-instances-combined";
    final public static String APP_CRM_APPINSTANCE_URI = ENTRY_POINT + "app-instances/" + VARIABLE_APP_INSTANCE;
    final public static String APP_CRM_DEVICES_URI = ENTRY_POINT + "devices/" + VARIABLE_RESOURCE_ID;
    final public static String APP_CRM_PERSON_URI =ENTRY_POINT + "persons/" + VARIABLE_RESOURCE_ID;


    /**
     * Default constructor
     * It will print a info message in Logcat
     */
    public Staging() {
        D360Log.i("STAGING ENVIRONMENT");
    }


    @Override
    public String getNotificationsUri(String appInstanceId) {
        String tempUri = null;
        if (appInstanceId != null) {
            tempUri = NOTIFICATIONS_URI;
            tempUri = tempUri.replaceAll(VARIABLE_APP_INSTANCE, appInstanceId);
        }
        return tempUri;
    }

    @Override
    public String getOverlaysUri(String overlayId) {
         String tempUri = null;
        if (overlayId != null) {
            tempUri = OVERLAYS_URI;
            // The #base64EncodedString# placeholder is left unfilled in this result; only
            // getOverlayForDeviceUri replaces it.
            tempUri = tempUri.replaceAll(VARIABLE_RESOURCE_ID, overlayId);
        }
        return tempUri;
    }

    @Override
    public String getNotificationsConfirmUri(String appInstanceId, String notificationsBatchesId) {
        String tempUri = null;
        // Returns null unless both ids are non-null.
        if (notificationsBatchesId != null && appInstanceId != null) {
            tempUri = NOTIFICATIONS_CONFIRM_URI;
            tempUri = tempUri.replaceAll(VARIABLE_APP_INSTANCE, appInstanceId);
            tempUri = tempUri.replaceAll(VARIABLE_RESOURCE_ID, notificationsBatchesId);
        }
        return tempUri;
    }

    @Override
    public String getRegistrationUri() {
        return APP_CRM_REGISTRATION_URI;
    }

    @Override
    public String getAppInstanceUri(String appInstanceId) {
        String tempUri = null;
        if (appInstanceId != null) {
            tempUri = APP_CRM_APPINSTANCE_URI;
            tempUri = tempUri.replaceAll(VARIABLE_APP_INSTANCE, appInstanceId);
        }
        return tempUri;
    }

    @Override
    public String getOverlayForDeviceUri(String overlayId, String deviceIdentifiers) {
        String tempUri = null;
        if (overlayId != null && deviceIdentifiers != null) {
            tempUri = OVERLAYS_URI;
            tempUri = tempUri.replaceAll(VARIABLE_RESOURCE_ID, overlayId);
            // With overlay "7" and identifiers "eA" the URI ends in overlays/7/recipient/eA.
            tempUri = tempUri.replaceAll(VARIABLE_BASE64_ENCODED_STRING, deviceIdentifiers);
        }
        return tempUri;
    }

    @Override
    public String addRecipientToOverlayUri(String uri) {
        // Appends a slash and the device info string to the given URI.
        return uri + "/" + D360String.getBase64DeviceInfo();
    }

    @Override
    public String getOverlayImageUrlFromFullPath(String fullPath) {
        String output = null;
        if (fullPath != null) {
            // Null input yields null; otherwise the device info string is appended after a slash.
            output = fullPath + "/" + D360String.getBase64DeviceInfo();
        }
        return output;
    }

    @Override
    public String getEventsUri() {
        return EVENTS_URI;
    }

    @Override
    public String getDevicesUri(String appInstanceId) {
        String tempUri = null;
        if (appInstanceId != null) {
            tempUri = APP_CRM_DEVICES_URI;
            // The app instance id fills the resource-id placeholder of the devices template.
            tempUri = tempUri.replaceAll(VARIABLE_RESOURCE_ID, appInstanceId);
        }
        return tempUri;
    }

    @Override
    public String getPersonUri(String personId) {
        String tempUri = null;
        if (personId != null) {
            tempUri = APP_CRM_PERSON_URI;
            tempUri = tempUri.replaceAll(VARIABLE_RESOURCE_ID, personId);
        }
        return tempUri;
    }


}

/*
 * Each method takes the ids or path it needs and returns a finished URI string for the environment
 * that implements it.
 */
package de.d360.android.sdk.v2.sdk.config;

/**
 * The URIs of one CRM environment (Production or Staging).
 */
public interface EnvInterface {

    public String getNotificationsUri(String appInstanceId);

    public String getOverlaysUri(String overlayId);

    public String getNotificationsConfirmUri(String appInstanceId, String notificationsBatchesId);

    public String getRegistrationUri();

    public String getAppInstanceUri(String appInstanceId);

    public String getOverlayForDeviceUri(String overlayId, String deviceIdentifiers);

    public String addRecipientToOverlayUri(String uri);

    public String getOverlayImageUrlFromFullPath(String fullPath);

    public String getEventsUri();

    public String getDevicesUri(String appInstanceId);

    public String getPersonUri(String personId);
}

package de.d360.android.sdk.v2.sdk;

import de.d360.android.sdk.v2.sdk.config.EnvInterface;
import de.d360.android.sdk.v2.sdk.config.Production;
import de.d360.android.sdk.v2.sdk.config.Staging;

/**
 * This class add a selected connection, if it was not previous set. Options it could be "production" or "staging".
 * Other non existing environment will be param adding a production environment.
 */
public class D360Config {

    // global
    public static final String VARIABLE_APP_INSTANCE = "#appInstanceId#";
    /**
     * These placeholders are replaced with String.replaceAll, so they are read as regex patterns;
     * '#' has no special meaning there and matches literally.
     */
    public static final String VARIABLE_RESOURCE_ID = "#resourceId#";
    public static final String VARIABLE_BASE64_ENCODED_STRING = "#base64EncodedString#";

    // environments
    public static final String ENV_PRODUCTION = "production";
    public static final String ENV_STAGING = "staging";

    // if want to set the env from code
    public static String APP_ENV = ENV_PRODUCTION;

    // enviroment method
    public static EnvInterface env = null;


    /**
     * Rebuilds the shared static env from APP_ENV; the instance itself holds no state. Each call
     * creates and logs a fresh environment object.
     */
    public D360Config(){

        if (APP_ENV.equals(ENV_PRODUCTION)) {
            env = new Production();
        }
        if (APP_ENV.equals(ENV_STAGING)) {
            env = new Staging();
        }

        // Reached only when APP_ENV matches neither name and no environment was built before. If
        // one was, an unrecognised APP_ENV keeps that earlier environment.
        if(env == null){
            env = new Production();
        }

    }


    /**
     * This method returns a request URI for pop operation,
     * or null if no application instance ID is given.
     *
     * @param appInstanceId application instance ID
     * @return pop request URI
     */
    public static String getNotificationsUri(String appInstanceId) {
        // Every static getter delegates to env, so a D360Config must have been constructed, or
        // setEnv called, first. Until then env is null and the call throws NullPointerException.
        return env.getNotificationsUri(appInstanceId);
    }

    /**
     * This method returns a request URI for get overlay
     *
     * @param overlayId
     * @return overlay request URI
     */
    public static String getOverlaysUri(String overlayId) {
        return env.getOverlaysUri(overlayId);
    }


    /**
     * This method returns a request URI for confirm BatchNotifcations,
     * or null if one of the IDs is missing.
     *
     * @param appInstanceId          Application Instance ID
     * @param notificationsBatchesId notificatios to be cleared
     * @return confirm request URI
     */
    public static String getNotificationsConfirmUri(String appInstanceId,
                                                    String notificationsBatchesId) {
        return env.getNotificationsConfirmUri(appInstanceId, notificationsBatchesId);
    }

    /**
     * This method returns a request URI for create and update app instances.
     *
     * @return create app isntance request URI
     */
    public static String getRegistrationUri() {
        return env.getRegistrationUri();
    }

    /**
     * This method returns a request URI for updating an already created app instance.
     *
     * @param appInstanceId if of the app instance to update
     * @return update app instance request URI
     */
    public static String getAppInstanceUri(String appInstanceId) {
        return env.getAppInstanceUri(appInstanceId);
    }

    /**
     * This method returns the requests URI for have an Overlay object for a device.
     * Information about Device/App such DeviceId, Locations, Language, Timezone...etc is passed
     * as Base64Encoded String in the URI.
     *
     * @param overlayId         Overlay ID identifying the Overlay object on Server.
     * @param deviceIdentifiers Device identification like lat, log, language, DeviceId as base64-encoded String.
     * @return This method returns the requests Uri for get Overlay.
     */
    public static String getOverlayForDeviceUri(String overlayId, String deviceIdentifiers) {
        return env.getOverlayForDeviceUri(overlayId, deviceIdentifiers);
    }

    /**
     * This method will add a Base64Encoded String to Overlay Uri. The Base64Encoded String
     * is a List of Device Informations (Location,Language,Timezone,device,OS version...etc)
     * which allows to server to make a decision about Overlay for a concret device/smartphone.
     *
     * @param uri base URI to add a base64 encoded device informations
     * @return Uri.
     */
    public static String addRecipientToOverlayUri(String uri) {
        return env.addRecipientToOverlayUri(uri);
    }

    /**
     * This method will add a Base64Encoded String to a Overlay Image Uri. The Base64Encoded String
     * is a List of Device Informations (Location,Language,Timezone,device,OS version...etc)
     * which allows to server to make a decision about Overlay for a concret device/smartphone.
     *
     * @param fullPath full uri to add a base64 encoded device informations
     * @return overlay image uri
     */
    public static String getOverlayImageUrlFromFullPath(String fullPath) {
        return env.getOverlayImageUrlFromFullPath(fullPath);
    }


    // -----------------
    // Events Utls

    /**
     * This method will return the uri to send events to the server.
     *
     * @return uri.
     */
    public static String getEventsUri() {
        return env.getEventsUri();
    }

    // -----------------
    // Device Utls
    public static String getDevicesUri(String appInstanceId) {
        return env.getDevicesUri(appInstanceId);
    }


    // -----------------
    // Person Utls
    public static String getPersonUri(String personId) {
        return env.getPersonUri(personId);
    }


    /**
     * This method allows to overwrite the environment.
     * If a string different to "production" or "staging" is set,
     * the current environment is kept.
     *
     * @param env - value "production" or "staging"
     */
    public static void setEnv(String env) {
        // A null argument throws NullPointerException here. An unrecognised name leaves APP_ENV as
        // it was, and the constructor below then rebuilds the same environment.
        if (env.equals(ENV_PRODUCTION)) {
            APP_ENV = ENV_PRODUCTION;
        }
        ;
        if (env.equals(ENV_STAGING)) {
            APP_ENV = ENV_STAGING;
        }
        ;

        // Changing APP_ENV alone does not affect env; this constructor call is what swaps the
        // environment object used by the static getters.
        new D360Config();
    }


    /**
     * Method return the selected enviroment or
     * the production environment if no other could set.
     */
    public static String getEnv() {
        // Returns the last accepted name, which can differ from the object in env if APP_ENV was
        // assigned directly without constructing D360Config afterwards.
        return APP_ENV;
    }
}

package de.d360.android.sdk.v2.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks if any activity in the application is visible
 *
 */
public class ApplicationState {
    /**
     * Constant used for checking whether window is focused
     */
    public static final String VALUE_VISIBLE = "visible";
    /**
     * Constant used for checking whether window is hidden
     */
    public static final String VALUE_HIDDEN = "background";
    /**
     * Constant used for checking whether activity is destroyed
     */
    public static final String VALUE_DESTROYED = "destroyed";

    /**
     * Map of activities running on top of the app and their states
     */
    protected Map<String, String> activities;
    /**
     * Variable for holding focus window state
     */
    protected boolean hasFocus = false;
    /**
     * Previous activity state
     */
    protected static String previousState = VALUE_DESTROYED;

    /**
     * Private constructor of the class (Singleton)
     */
    private ApplicationState() {
        this.activities = new HashMap<String, String>();
    }

    /**
     * Lazy holder for synchronization
     */
    private static class InstanceHolder {
        /**
         * The holder class is only initialised on the first getInstance call, and JVM class
         * initialisation makes that creation thread-safe without locking.
         */
        private final static ApplicationState instance = new ApplicationState();
    }

    /**
     * The instance of the singleton
     *
     * @return
     */
    public static ApplicationState getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Sets that activity is active, running
     *
     * @param activity Current activity
     */
    public void setActivityVisible(Activity activity) {
        this.setActivity(activity, ApplicationState.VALUE_VISIBLE);
    }

    /**
     * Sets that activity is hidden, on background
     *
     * @param activity Current activity
     */
    public void setActivityHidden(Activity activity) {
        this.setActivity(activity, ApplicationState.VALUE_HIDDEN);
    }

    /**
     * Sets that activity is destroyed, or should be removed from list
     *
     * @param activity Current activity
     */
    public void setActivityDestroyed(Activity activity) {
        this.setActivity(activity, ApplicationState.VALUE_DESTROYED);
    }

    /**
     * Method for retrieving if application is in foreground or not
     *
     * @return true if app is visible
     */
    public boolean isApplicationInForeground() {
        // Either a visible tracked activity or the window-focus flag alone is enough to count as
        // foreground.
        boolean first = this.appIsVisible();
        boolean second = this.hasFocus;

        return first || second;
    }

    /**
     * Method for retrieving name of activity
     *
     * @param activity Activity which method name should be returned
     * @return Name of activity
     */
    private String getActivityName(Activity activity) {
        String activityName = null;

        if (activity != null) {
            // The map key is the activity's toString(), so two entries are the same only if those
            // strings match.
            activityName = activity.toString();
        }

        return activityName;
    }

    /**
     * Changes current activity state
     *
     * @param activity Current activity
     * @param value    represents if is visible or destroyed
     */
    private synchronized void setActivity(Activity activity, String value) {
        String activityName = this.getActivityName(activity);
        // Null activities are ignored. A destroyed activity is removed instead of stored.
        // previousState changes only on visible or hidden, so it stays VALUE_DESTROYED until the
        // first such call.
        if (activityName != null && !value.equals(ApplicationState.VALUE_DESTROYED)) {
            this.activities.put(activityName, value);
            ApplicationState.previousState = value;
        } else if (activityName != null && this.activities.containsKey(activityName) && value.equals(ApplicationState.VALUE_DESTROYED)) {
            this.activities.remove(activityName);
        }
    }

    /**
     * Get previous activity state
     *
     * @return previous state value
     */
    public static String getPreviousState() {
        return ApplicationState.previousState;
    }

    /**
     * Sets if window is focused or hidden
     *
     * @param value
     */
    public void setWindowFocus(boolean value) {
        this.hasFocus = value;
    }

    /**
     * Method for retrieving if there is an activity with "visible" state
     *
     * @return true if app is visible on front
     */
    protected boolean appIsVisible() {
        // Hidden entries do not count; one visible entry is enough.
        return this.activities.containsValue(ApplicationState.VALUE_VISIBLE);
    }

    /**
     * Method for getting airplane mode state, if it's on return true, otherwise false
     *
     * @return True if is on, false if is off
     */
    @SuppressLint("NewApi")
    public boolean isAirplaneModeOn() {
        boolean returnValue = false;
        int value = 0;
        int apiLevel = Build.VERSION.SDK_INT;
        String name = "airplane_mode_on";

        // Without an application context this returns false.
        if (D360SdkInternalCore.getApplicationContext() != null) {
            // From API 17 the setting is read from Settings.Global, earlier from Settings.System.
            // The default 0 means "off" when the setting is missing.
            if (apiLevel < 17) { // JELLY_BEAN_MR1
                value = Settings.System.getInt(D360SdkInternalCore.getApplicationContext().getContentResolver(), name, 0);

                if (value > 0) {
                    returnValue = true;
                }
            } else {
                value = Settings.Global.getInt(D360SdkInternalCore.getApplicationContext().getContentResolver(), name, 0);

                if (value > 0) {
                    returnValue = true;
                }
            }
        }

        D360Log.i("(ApplicationState#isAirplaneModeOn()) Value: " + String.valueOf(returnValue));

        return returnValue;
    }
}

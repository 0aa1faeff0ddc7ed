package de.d360.android.sdk.v2.utils;

import de.d360.android.sdk.v2.interfaces.D360OverlayCallbackInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the open/closed state of overlays.
 * <p/>
 * Should be used as a <i>SINGLETON</i>
 */
public class OverlayState {

    private D360OverlayCallbackInterface clickAction = null;
    private D360OverlayCallbackInterface closeAction = null;

    public void getClickAction() {
    }

    public void getCloseAction() {
    }

    public void resetActions() {
    }

    public static final String STATE_OPENED = "opened";

    public static final String STATE_CLOSED = "closed";

    /**
     * Name -> state hashmap for overlays
     */
    private Map<String, String> overlays = new HashMap<String, String>();

    /**
     * Setter
     * 
     * @param ovlName
     *            String the overlay name
     * @param ovlState
     *            String the overlay state, STATE_OPENED or STATE_CLOSED
     */
    public void setOverlay(String ovlName, String ovlState) {
        overlays.put(ovlName, ovlState);
    }

    public boolean isClosed(String ovlName) {
        // Names never set, and any state other than STATE_OPENED, count as closed; a name stored
        // with a null state throws NullPointerException here.
        return !(overlays.containsKey(ovlName) && overlays.get(ovlName).equals(STATE_OPENED));
    }

    /**
     * The JVM builds the instance once, on the first getInstance call, because class
     * initialization is lazy and thread-safe.
     */
    private static class InstanceHolder {
        public final static OverlayState instance = new OverlayState();
    }

    public static OverlayState getInstance() {
        return InstanceHolder.instance;
    }

}

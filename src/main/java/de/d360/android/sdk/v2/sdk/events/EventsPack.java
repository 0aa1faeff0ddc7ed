package de.d360.android.sdk.v2.sdk.events;

import de.d360.android.sdk.v2.sdk.requestModel.EventModel;
import de.d360.android.sdk.v2.utils.D360Log;

import org.json.JSONArray;

/**
 * Collects event payloads into packs of eventsPackSize and logs each full pack.
 */
public class EventsPack {

    // uri to send events
    protected String uri = null;

    // number of events per pack
    protected int eventsPackSize = 5;

    // the payload to send
    protected JSONArray payload = new JSONArray();

    /**
     * Get singleton
     */
    public static EventsPack getInstance() {
        // The holder class defers creation until the first call; class initialisation runs once,
        // so one instance exists.
        return InstanceHolder.instance;
    }


    public void setUri(String eventLocation) {
        uri = eventLocation;
    }

    public void setEventsPackSize(int newSize) {
        eventsPackSize = newSize;
    }

    /**
     * Add an event to the pool
     */
    public void addEvent(EventModel newEvent) {
        // get the number of events ready to send
        int currentLength = payload.length();

        // eventsPackSize must be at least 1. With 0 or less nothing is ever accepted, and send()
        // plus the recursive call repeat until the stack overflows.
        if (eventsPackSize > currentLength) {
            try {
                // add a new event
                payload.put(newEvent.getPayload());
            } catch (Exception e) {
                // The event is dropped and only logged.
                D360Log.e("(EventsPack#addEvent()) Exception catched while adding event to pack");
            }
        } else {
            // send events & clear pool
            send();
            addEvent(newEvent);
        }

        // check if you can send the event
        if (eventsPackSize == payload.length()) send();
    }

    /**
     * Log the collected events and start a new pack
     */
    public void send() {

        // keep a reference to the current payload
        JSONArray deepClone = payload;

        // clear the payload
        payload = new JSONArray();

        // payload was swapped for a new array above, so later events cannot change the pack being
        // logged.
        D360Log.i("(EventsPack#send()) Sending payload: " + deepClone.toString());
    }


    protected static class InstanceHolder {
        public static final EventsPack instance = new EventsPack();
    }


}

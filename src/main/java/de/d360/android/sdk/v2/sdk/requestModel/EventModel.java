package de.d360.android.sdk.v2.sdk.requestModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event request: where it goes, with which method, and its payload.
 */
public class EventModel {

    protected String url = null;
    protected String method = null;
    protected JSONObject payload = null;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    /**
     * The event as JSON, so that it can stand in a JSONArray.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("method", method);
            json.put("payload", payload);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}

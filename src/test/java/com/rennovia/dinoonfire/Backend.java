/*
 * Talks to the test server over HTTP. call reaches its control paths and rpc posts JSON-RPC bodies
 * to the Piraya API. received reads back the server's log of answered requests, which events and
 * piraya filter further. Every method goes through request, which returns the UTF-8 answer body.
 * An error status or a failed connection surfaces as an exception from getInputStream.
 */
package com.rennovia.dinoonfire;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Test access to the backend stand-in server's controls (plain HTTP on 127.0.0.1).
 */
public class Backend {

    public static String call(String method, String path, String body) throws Exception {
        // Control paths sit under _stub/, so reset becomes a POST to _stub/reset.
        return request(method, "http://127.0.0.1/_stub/" + path, body);
    }

    /** Calls the Piraya API as another device would; returns the answer's result. */
    public static JSONObject rpc(String slug, String method, JSONObject params) throws Exception {
        JSONObject rpc = new JSONObject().put("method", method).put("params", params);
        // The answer must be a JSON object that holds a result object; otherwise getJSONObject
        // throws JSONException.
        return new JSONObject(request("POST", "https://api.sdk-backend.example/api/v2/" + slug, rpc.toString())).getJSONObject("result");
    }

    public static JSONObject register(String email, String password) throws Exception {
        // The account is registered through Auth.Accounts.register with connector EP, the email as
        // key and the password as secret.
        JSONObject credentials = new JSONObject().put("connector", "EP").put("key", email).put("secret", password);
        return rpc("auth/", "Auth.Accounts.register", new JSONObject().put("credentials", credentials));
    }

    private static String request(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A null body opens no output stream. reset passes an empty string, which still opens one
        // and writes zero bytes.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The whole answer is copied before decoding, so a multibyte character split between
            // 8192-byte chunks is still decoded whole.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    public static void reset() throws Exception {
        call("POST", "reset", "");
    }

    /** The requests the server answered whose path contains the given part, oldest first. */
    public static List<JSONObject> received(String pathPart) throws Exception {
        JSONArray all = new JSONArray(call("GET", "requests", null));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            // Requests marked dropped are left out. The path match is a substring test, so
            // "/api/v2/" catches every Piraya call.
            if (r.getString("path").contains(pathPart) && !r.optBoolean("dropped")) found.add(r);
        }
        return found;
    }

    /** The CRM events the server took, oldest first, each as its payload ({"meta": …, "data": …}). */
    public static List<JSONObject> events(String name) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject r : received("/v2/events")) {
            // Each body must parse as a JSON object with a meta object. A missing name reads as an
            // empty string.
            JSONObject event = new JSONObject(r.getString("body"));
            if (event.getJSONObject("meta").optString("name").equals(name)) found.add(event);
        }
        return found;
    }

    /** The JSON-RPC bodies sent to the Piraya API with the given method. */
    public static List<JSONObject> piraya(String method) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject r : received("/api/v2/")) {
            JSONObject body = new JSONObject(r.getString("body"));
            // getString throws JSONException if a body has no method field.
            if (body.getString("method").equals(method)) found.add(body);
        }
        return found;
    }
}

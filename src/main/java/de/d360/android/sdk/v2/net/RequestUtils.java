package de.d360.android.sdk.v2.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.d360.android.sdk.v2.storage.db.model.QueueMessageModel;
import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * Helpers for the request gateway: connectivity check, timeouts, client construction, default
 * headers and response reading.
 */
public class RequestUtils {
    /** Define the minimal access network permission to check internet connection */

    public static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";

    /** Define the main internet permission to send events  */

    public static final String INTERNET = "android.permission.INTERNET";

    /**
     * Default message timeout for synchronous http requests
     */

    public static final int DEFAULT_HTTP_TIMEOUT = 30000;

    /**
     * Default message timeout for first start request http request
     */

    public static final int DEFAULT_HTTP_FIRST_START_TIMEOUT = 10000;

    /**
     * Define Set of methods for REST request
     */

    public static final String POST                                 = "POST";
    public static final String PUT                                  = "PUT";
    public static final String PATCH                                = "PATCH";
    public static final String DELETE                               = "DELETE";
    public static final String GET                                  = "GET";

    /** HTTP Headers **/

    public static final String HTTP_HEADER_WAITING_NOTIFICATIONS   = "D360-Notifications-Waiting";

    /**
     * You need to define with "true" or "false" if you want to redefine always headers with SDK values
     */

    public static final Boolean ALWAYS_USE_CUSTOM_HTTP_HEADERS      = true;

    /**
     * Check if Application has internet connection available
     * @return - boolean true or false if network was available
     */

    public static boolean hasInternetConnection() {
        Boolean hasConnection = false;
        Context ctx = D360SdkInternalCore.getApplicationContext();

        // Both permissions are required. Without either one the result is false and the
        // connectivity service is not queried.
        if (D360SdkInternalCore.checkPermission(ACCESS_NETWORK_STATE) && D360SdkInternalCore.checkPermission(INTERNET)) {
            ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if(conMan != null){
                NetworkInfo mobileCon = null;
                NetworkInfo wifiCon = null;

                try {
                    // Only mobile and Wi-Fi networks are checked. A lookup failure leaves both
                    // null and the result false.
                    mobileCon = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    wifiCon = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                } catch (Exception e) {
                    D360Log.handleException(e);
                }

                if (mobileCon != null && mobileCon.getState() == NetworkInfo.State.CONNECTED) {
                    hasConnection = true;
                }

                // Wi-Fi is consulted only when mobile is not connected.
                if (!hasConnection && wifiCon != null && wifiCon.getState() == NetworkInfo.State.CONNECTED) {
                    hasConnection = true;
                }
            }
        } else {
            hasConnection = false;
            D360Log.d("Please add \"android.permission.INTERNET\" AND \"android.permission.ACCESS_NETWORK_STATE\" to your AndroidManifest.xml");
        }

        return hasConnection;
    }

    /**
     * Get default timeout from stored SDK Initialize Response
     * @return - default http timeout for requests
     */

    public static int getDefaultTimeout() {
        int defaultTimeOut = 0;

        if (D360SdkInternalCore.getD360SharedPreferences() != null) {
            defaultTimeOut = D360SdkInternalCore.getD360SharedPreferences().getDefaultHttpTimeoutMillis();
        }

        // If no timeout on SDK Initialize response, get default timeout from constant

        if (defaultTimeOut == 0) {
            // A stored value of 0 means the initialize response gave none, so 30000 ms is used.
            defaultTimeOut = RequestUtils.DEFAULT_HTTP_TIMEOUT;
        }

        return defaultTimeOut;
    }

    /**
     * Get default timeout for requests
     * @param timeOut - MS timeout - if 0 timeout generated from SDK Init response is returned
     * @return - MS timeout for request
     */

    public static int getDefaultTimeout(int timeOut) {
        // 0 marks "use the default". Any other value, including a negative one, is returned
        // unchanged.
        if (timeOut == 0) {
            timeOut = RequestUtils.getDefaultTimeout();
        }

        return timeOut;
    }

    /**
     * Get default HTTP Client to send
     * @param httpTimeout - MS timeout for request - if 0 timeout generated from SDK Init response is used
     * @return - Default HTTPClient
     */

    public static DefaultHttpClient getDefaultHttpClient(int httpTimeout) {
        httpTimeout = RequestUtils.getDefaultTimeout(httpTimeout);

        final HttpParams httpParams = new BasicHttpParams();

        // The same value bounds both connecting and waiting for data, for example 10000 ms each
        // for the first start request.
        HttpConnectionParams.setConnectionTimeout(httpParams, httpTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, httpTimeout);
        // Redirects are not followed, so a 3xx response reaches the caller as it is.
        HttpClientParams.setRedirecting(httpParams,false);

        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        client.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                // A reply without a body, such as 204, has nothing to decode.
                Header ceheader = entity != null ? entity.getContentEncoding() : null;
                if (ceheader != null) {
                    HeaderElement[] codecs = ceheader.getElements();
                    for (HeaderElement codec : codecs) {
                        // The match is case-insensitive. The entity is wrapped for each gzip
                        // element listed, and decompression happens only when the content is read.
                        if (codec.getName().equalsIgnoreCase("gzip")) {
                            response.setEntity(new QueuedHttpRequestGateway.GzipDecompressingEntity(response.getEntity()));
                        }
                    }

                }

            }

        });

        return client;
    }

    /**
     * Add default headers to All Http Requests - for now are Content-Type, Accept-Encoding, d360 API Key, d360 App Instance ID when exists
     * @param httpParameters - Map of Strings with important parameters of http request
     * @return Map of String with final headers added
     */

    public static Map<String,String> getDefaultHttpHeaders(Map<String,String> httpParameters) {
        if (httpParameters == null) {
            httpParameters = new HashMap<String, String>();
        }

        // Entries already present under these names are overwritten.
        httpParameters.put("Content-Type", "application/json");
        httpParameters.put("Accept-Encoding", "gzip");

        try {
            httpParameters.put("D360-API-KEY", D360SdkInternalCore.getApiKey());
        } catch (NullPointerException ne) {
            D360Log.e("(D360RequestUtils#getDefaultHttpHeaders()) Null pointer exception on API Key catched");
        }

        // The instance id header is added only once the preferences hold an id, so earlier
        // requests go without it.
        if (D360SdkInternalCore.getD360SharedPreferences() != null && D360SdkInternalCore.getD360SharedPreferences().hasAppInstanceId()) {
            httpParameters.put("D360-APP-INSTANCE-ID", D360SdkInternalCore.getD360SharedPreferences().getAppInstanceId());
        }

        return httpParameters;
    }

    /**
     * Transform HTTPResponse in String
     * @param responseIS - InputStrem of response
     * @return String of HTTPResponse
     * @throws IllegalStateException
     * @throws IOException
     */
    public static String getResponseAsString(final InputStream responseIS) throws IllegalStateException, IOException {

        // Reads 4096-byte chunks until read returns -1 or 0. The whole body is decoded at once as
        // UTF-8, Android's default charset, so no character is split between chunks.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int n = 1;
        while (n > 0) {
            byte[] b = new byte[4096];
            n = responseIS.read(b);

            if (n > 0)
                bytes.write(b, 0, n);
        }

        return bytes.toString("UTF-8");
    }

    /**
     * Start a synchronous request with QueueMessageModel
     * Perform an HTTP call with the informations stored in the Message Model
     * @param uri - URI of request
     * @param method - REST type of method
     * @param parameters - JSON Params
     * @return String response of request
     */

    public static String request(final String uri, final String method, final JSONObject parameters) {
        final QueuedHttpRequestGateway request = new QueuedHttpRequestGateway();
        // Timeout 0 selects the configured default timeout.
        DefaultHttpClient defaultHttpClient = getDefaultHttpClient(0);

        final QueueMessageModel queue = new QueueMessageModel();
        queue.setUri(uri);
        queue.setMethod(method);
        queue.setPayload(parameters);
        queue.setCreatedAt(D360Date.getCurrentDate());

        return request.makeRequest(queue, defaultHttpClient);
    }
}

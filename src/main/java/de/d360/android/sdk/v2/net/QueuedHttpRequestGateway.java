package de.d360.android.sdk.v2.net;

import android.content.Intent;

import de.d360.android.sdk.v2.exception.FirstStartSentException;
import de.d360.android.sdk.v2.parsers.NotificationsParser;
import de.d360.android.sdk.v2.storage.D360SharedPreferences;
import de.d360.android.sdk.v2.storage.db.model.QueueMessageModel;
import de.d360.android.sdk.v2.utils.D360Date;
import de.d360.android.sdk.v2.utils.D360Log;
import de.d360.android.sdk.v2.utils.D360SdkInternalCore;
import de.d360.android.sdk.v2.utils.D360String;
import de.d360.android.sdk.v2.utils.LockManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queued HTTP Request that sends a request to d360 server and stores the entire process on the queue
 * If a request is not successfully performed, it can be called again later
 */
public class QueuedHttpRequestGateway {

    /**
     * Mime type for png file
     */

    public static final String MIME_PNG = "image/png";

    /**
     * Mime type for gif file
     */

    public static final String MIME_GIF = "image/gif";

    /**
     * Mime type for jpeg file
     */

    public static final String MIME_JPEG = "image/jpeg";

    /**
     * Perform an HTTP call with the informations stored in the Message Model
     * @param queue - QueueMessageModel of message to process
     * @return String response of request
     */

    public String makeRequest(QueueMessageModel queue) {
        // Timeout 0 makes RequestUtils use the timeout stored from the SDK initialize response, or
        // 30000 ms when none is stored.
        DefaultHttpClient httpClient = RequestUtils.getDefaultHttpClient(0);
        return makeRequest(queue, httpClient);
    }

    /**
     * Perform an HTTP call with the informations stored in the Message Model
     * @param queue - QueueMessageModel of message to process
     * @param httpClient - Default HTTP Client
     * @return String response of request
     */

    public String makeRequest(QueueMessageModel queue, DefaultHttpClient httpClient) {
        String strResponse = null;
        // The connectivity check runs only once an application context exists. When it fails, "{}"
        // is returned and a queued message keeps its current status.
        if (D360SdkInternalCore.getApplicationContext() != null) {
            if (!RequestUtils.hasInternetConnection() || queue.getUri() == null) {
                return "{}";
            }
        }

        boolean fromQueue = false;
        // Only a non-zero id counts as a stored queue message. With id 0 the status is never
        // written back, as for the first start request.
        if (queue != null && queue.getId() != 0) fromQueue = true;

        Map<String,String> httpRequestHeaders = new HashMap<String,String>();

        // Puting a custom headers on HTTP Requet

        try {
            // With ALWAYS_USE_CUSTOM_HTTP_HEADERS set, getDefaultHttpHeaders below puts this key
            // again.
            httpRequestHeaders.put("D360-API-KEY", D360SdkInternalCore.getApiKey());
        } catch (NullPointerException ne) {
            D360Log.handleException(ne);
        }

        HttpRequestBase httpRequest = null;
        InputStream responseIS = null;

        // If this request is coming from queue, mark it as being processed

        if (fromQueue) {
            // Status 2 is set before the first start gate. The final success/failure step only
            // runs while the status is still 2, so it is skipped when the gate resets it to 1.
            queue.setStatus(QueueMessageModel.STATUS_SENDING);
            D360SdkInternalCore.getQueue().updateQueueMessage(queue);
        }

        boolean enableRequestService = false;

        // Requests are only sent once the first start has been received, except those not stored in the queue

        if (D360SdkInternalCore.getD360SharedPreferences() != null) {
            if (D360SdkInternalCore.getD360SharedPreferences().getAppFirstStartState() == D360SharedPreferences.APP_FIRST_START_RECEIVED) {
                enableRequestService = true;
            }

            // Id 0 requests bypass the gate, which lets the first start request go out before the
            // first start is received.
            if (queue != null && queue.getId() == 0) {
                enableRequestService = true;
            }
        }

        if (!enableRequestService) {
            if (fromQueue && queue != null) {
                // Put the message back to waiting state
                queue.setStatus(QueueMessageModel.STATUS_QUEUED);
                D360SdkInternalCore.getQueue().updateQueueMessage(queue);
            }
        } else if (queue != null && D360String.isNotNullOrEmpty(queue.getUri())) {
            try {
                if (queue.getMethod().equals(RequestUtils.POST)) {
                    httpRequest = new HttpPost(queue.getUri());
                } else if (queue.getMethod().equals(RequestUtils.PUT)) {
                    httpRequest = new HttpPut(queue.getUri());
                } else if (queue.getMethod().equals(RequestUtils.PATCH)) {
                    // PATCH is sent as a POST carrying an override header. The header must be in
                    // the map before the map is copied onto the request below.
                    httpRequestHeaders.put("X-HTTP-Method-Override","PATCH");
                    httpRequest = new HttpPost(queue.getUri());
                } else if (queue.getMethod().equals(RequestUtils.DELETE)) {
                    httpRequest = new HttpDelete(queue.getUri());
                } else {
                    // Any other method string becomes a GET.
                    httpRequest = new HttpGet(queue.getUri());
                }
            } catch(IllegalArgumentException e) {
                D360Log.e(
                        "(QueuedHttpRequestGateway#makeRequest()) Invalid argument given for HTTP method " +
                                queue.getMethod() + " argument given: " + queue.getUri());

                // A stored message whose method and URI cannot build a request is deleted so it is
                // not retried. httpRequest stays null and nothing is sent.
                if (queue.getId() > 0) {
                    D360Log.d("(QueuedHttpRequestGateway#makeRequest()) Deleting incorrect constructed request");
                    D360SdkInternalCore.getQueue().deleteQueueMessage(queue);
                }
            }

            if (RequestUtils.ALWAYS_USE_CUSTOM_HTTP_HEADERS) {
                // This fills and returns the same map. It overwrites the API key put above and
                // adds the content type, encoding and instance id headers.
                httpRequestHeaders = RequestUtils.getDefaultHttpHeaders(httpRequestHeaders);
            }

            if (httpRequest != null && httpRequestHeaders.size() > 0) {

                Iterator<Map.Entry<String, String>> it = httpRequestHeaders.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    httpRequest.addHeader(pairs.getKey(), pairs.getValue());
                    // Each copied entry is removed, so the map is empty after the loop.
                    it.remove();
                }
            }

            if (httpRequest != null) {
                try {
                    if (queue.getMethod().equals(RequestUtils.POST) || queue.getMethod().equals(RequestUtils.PUT) || queue.getMethod().equals(RequestUtils.PATCH)) {
                        // Only POST, PUT and PATCH carry a body. All three were built as
                        // entity-enclosing requests, which the cast in prepareEntity relies on.
                        httpRequest = prepareEntity(httpRequest, queue.getPayload());
                    }
                    HttpResponse response = null;
                    try {
                        // A timeout or illegal state leaves response null. Other IOExceptions go
                        // to the outer catch.
                        response = httpClient.execute(httpRequest);
                    } catch (SocketTimeoutException e) {
                        D360Log.e("(QueuedHttpRequestGateway#makeRequest()) Request timeouted [" + queue.toString() + "]");
                    } catch (IllegalStateException e) {
                        D360Log.e("(QueuedHttpRequestGateway#makeRequest()) IllegalState: " + e.getMessage() + " [" + queue.toString() + "]");
                    }

                    // Stays 500 when no response arrived, so a timed-out queued message ends as
                    // failed.
                    int statusCode = 500;

                    if (response != null) {
                        HttpEntity entity = response.getEntity();
                        // A reply without a body, such as 204, has no entity to read.
                        if (entity != null) {
                            responseIS = entity.getContent();
                        }

                        Header[] responseHeaders = response.getAllHeaders();
                        JSONObject headersActual = new JSONObject();

                        for (Header liHeader : responseHeaders) {
                            // A header name repeated in the response keeps only its last value.
                            headersActual.put(liHeader.getName(), liHeader.getValue());
                        }

                        if (headersActual.has(RequestUtils.HTTP_HEADER_WAITING_NOTIFICATIONS)) {
                            boolean waitingNotifications = false;

                            try {
                                // getBoolean accepts the text "true" or "false" in any case. Any
                                // other value is logged and treated as false.
                                waitingNotifications = headersActual.getBoolean(RequestUtils.HTTP_HEADER_WAITING_NOTIFICATIONS);
                            } catch (JSONException eJson) {
                                D360Log.d("(QueuedHttpRequestGateway#makeRequest()) Can't get notifications header value");
                            }

                            if (waitingNotifications) {
                                // Start parsing of notifications

                                new NotificationsParser();
                            }
                        }

                        statusCode = response.getStatusLine().getStatusCode();

                    }

                    queue.setResponseCode(statusCode);

                } catch (IOException e) {
                    D360Log.handleException(e);
                    // This text is returned instead of the body, and the response stream is then
                    // not read.
                    strResponse = "IOException. Saving to queue";
                } catch (JSONException e) {
                    D360Log.handleException(e);
                }
            }
        }

        if (strResponse == null && responseIS != null) {
            try {
                strResponse = RequestUtils.getResponseAsString(responseIS);
            } catch (IOException e) {
                D360Log.handleException(e);
            } catch (IllegalStateException e) {
                D360Log.handleException(e);
            }
        }

        if (fromQueue) {
            // Mark a processed message as succeeded or failed depending on the response code
            if (queue != null && queue.getStatus() == QueueMessageModel.STATUS_SENDING) {
                // Codes 200 through 300 inclusive count as success (status 3). Anything else,
                // including the default 500, is failure (status 4).
                if (queue.getResponseCode() >= 200 && queue.getResponseCode() <= 300) {
                    queue.setStatus(QueueMessageModel.STATUS_SENT);
                } else {
                    queue.setStatus(QueueMessageModel.STATUS_ERROR);
                }
            }

            QueueMessageModel upQueue = D360SdkInternalCore.getQueue().updateQueueMessage(queue);
            // Succeeded messages are removed. Failed ones remain in the queue with status 4.
            if (upQueue.getStatus() == QueueMessageModel.STATUS_SENT) {
                D360SdkInternalCore.getQueue().deleteQueueMessage(upQueue);
            }
        }

        return strResponse;
    }

    /**
     * First Start Request, refused once the first start event has been sent
     * @param uri - URI of request
     * @param method - REST type of method
     * @param parameters - JSON Params
     * @return - String response from result
     * @throws de.d360.android.sdk.v2.exception.FirstStartSentException
     */

    public String makeFirstStartRequest(String uri, String method, JSONObject parameters) throws FirstStartSentException {
        // Only the SENT state blocks the call. With no preferences available, the request goes
        // ahead.
        if (D360SdkInternalCore.getD360SharedPreferences() != null &&
                D360SdkInternalCore.getD360SharedPreferences().getAppFirstStartState() == D360SharedPreferences.APP_FIRST_START_SENT) {
            throw new FirstStartSentException("First start event already sent. You can't invoke makeFirstStartRequest method anymore");
        }

        QueueMessageModel queue = new QueueMessageModel();
        // Id 0 keeps this request out of queue status updates and lets it past the first start
        // gate in makeRequest.
        queue.setId(0);
        queue.setUri(uri);
        queue.setMethod(method);
        queue.setPayload(parameters);
        queue.setCreatedAt(D360Date.getCurrentDate());

        // First start uses a fixed 10000 ms timeout instead of the configured default.
        DefaultHttpClient httpClient = RequestUtils.getDefaultHttpClient(RequestUtils.DEFAULT_HTTP_FIRST_START_TIMEOUT);
        String response = makeRequest(queue, httpClient);

        return response;
    }

    /**
     * Preare HTTP Entity Request for Post / Put / Update methods setting params and body inside
     * @param httpRequest - Instance of HTTPRequestBase interface
     * @param data - JSON String with data to send
     * @return HTTPRequestBase object
     */

    private HttpRequestBase prepareEntity(HttpRequestBase httpRequest, String data) {
        HttpEntityEnclosingRequestBase httpPost = (HttpEntityEnclosingRequestBase) httpRequest;

        // A missing payload is sent as an empty body.
        if (data == null) data = "";

        try {
            StringEntity se = new StringEntity(data, "UTF-8");
            httpPost.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            D360Log.handleException(e);
        }

        return httpPost;
    }

    /**
     * Define a decompressor method for HTTP Response (GZIP)
     */

    static class GzipDecompressingEntity extends HttpEntityWrapper {
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent()
                throws IOException, IllegalStateException {
            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
    }

    /**
     * Start a synchronous request with QueueMessageModel
     * To perform an HTTP call with the informations stored in the Message Model
     * @param queue - QueueMessageModel of message to process
     * @return String response of request
     */

    public static String request(final QueueMessageModel queue) {
        final QueuedHttpRequestGateway request = new QueuedHttpRequestGateway();

        DefaultHttpClient defaultHttpClient = RequestUtils.getDefaultHttpClient(0);
        return request.makeRequest(queue, defaultHttpClient);
    }

    /**
     * Start a synchronous request with QueueMessageModel
     * Perform an HTTP call with the informations stored in the Message Model
     * @param queue - QueueMessageModel of message to process
     * @param defaultHttpClient - Default HTTPClient
     * @return String response of request
     */

    public static String request(final QueueMessageModel queue, final DefaultHttpClient defaultHttpClient) {
        final QueuedHttpRequestGateway request = new QueuedHttpRequestGateway();
        return request.makeRequest(queue, defaultHttpClient);
    }

    /**
     * Start a background asynchronous request with QueueMessageModel
     * @param queue - QueueMessageModel of message to process
     */

    public static void backgroundRequest(final QueueMessageModel queue) {
      // Nothing is started while LockManager reports the request service as started.
      if(!LockManager.isRequestServiceStarted()){
        Intent intentForQueueModel = createIntentForQueueModel(queue);

        if (D360SdkInternalCore.getApplicationContext() != null && intentForQueueModel != null) {
          D360SdkInternalCore.getApplicationContext().startService(intentForQueueModel);
        }
      }
    }

    public static Intent createIntentForQueueModel(final QueueMessageModel queue){
      Intent intentForQueueModel = null;

      // A null queue yields a null intent, which backgroundRequest checks before starting the
      // service.
      if (queue != null) {
        intentForQueueModel = new Intent(D360SdkInternalCore.getApplicationContext(), D360RequestService.class);
        // Only the id travels in the intent. The payload is not copied into it.
        intentForQueueModel.putExtra("queueId", queue.getId());
      }

      return intentForQueueModel;
    }
}

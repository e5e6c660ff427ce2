/*
 * Sends a task's parameters as a JSON body through Volley and delivers the JSON object reply to
 * overridable hooks. createRequest builds a JsonTaskRequest. Its headers come from the task, and
 * its parse step records the HTTP status and can turn an empty body into an empty object. On
 * success the reply is stored and logged, then checked by isReceivedResponseValid, and only a
 * valid reply reaches onReceivedValidJson, which by default reports the task as finished. On
 * failure the error is logged, refined by getDetailedError and passed to the listener.
 * observeEvents is turned on when the request is built and off at the start of either callback.
 */
package com.velmeren.isskit.Webservice;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTask extends WebTask {
    /**
     * The number of spaces used for indenting when JSON is pretty-printed for logs.
     */
    public static final int JSON_FORMAT_INDENT = 4;

    private JSONObject mResponse;
    private int mResponseStatusCode;

    public JSONObject getResponse() {
        return mResponse;
    }
    public void setResponse(JSONObject response) { mResponse = response; }

    /**
     * This falls back to the map's own toString. If the JSON conversion fails, that exception is
     * also sent to the listener as a task error, not just logged.
     */
    public String getParamsJsonString() {
        String paramsJson = getParams().toString();
        try {
            paramsJson = (new JSONObject(getParams())).toString(JSON_FORMAT_INDENT);
        } catch (Exception e) {
            notifyListenerOfError(e);
        }

        return paramsJson;
    }

    /**
     * Returns an empty string when no reply has been stored yet or when formatting fails.
     */
    public String getResponseJsonString() {
        String responseJson = "";
        JSONObject response = getResponse();
        if (response != null) {
            try {
                responseJson = response.toString(JSON_FORMAT_INDENT);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }

        return responseJson;
    }

    protected void logServerResponse() {
        // this will prevent logging of response body twice : in Extended API Log in logResponse()
        if (LogManager.isLogTagEnabled("Extended API Log")) return;

        LogManager.log(getLogResponseBody());
    }

    protected String getLogResponseBody() {
        // Locale.US keeps the %d status code in ASCII digits whatever the device locale.
        return String.format(Locale.US, "%s\nparams: %s\ngot response (%d): %s",
                this, getParamsJsonString(), getResponseStatusCode(), getResponseJsonString());
    }

    private void logResponse() {
        LogManager.logWithPrefix("Extended API Log", "%s\nparams: %s\nresponse (%d): %s",
                this, getParamsJsonString(), getResponseStatusCode(), getResponseJsonString());
    }

    private void logErrorResponse(VolleyError error) {
        // With no HTTP reply, the status is logged as 0 and the body is the error's own toString.
        int statusCode = (error.networkResponse == null) ? 0 : error.networkResponse.statusCode;
        // The body bytes are decoded with the platform default charset.
        String errorBody = (error.networkResponse == null) ? String.valueOf(error) : new String(error.networkResponse.data);
        LogManager.logWithPrefix("Extended API Log", "%s\nfailed response (%d): %s", this, statusCode, errorBody);
    }

    public void setResponseStatusCode(int responseStatusCode) {
        mResponseStatusCode = responseStatusCode;
    }

    public int getResponseStatusCode() {
        return mResponseStatusCode;
    }

    /**
     * This constructor leaves mResource null, so getResource returns null unless a subclass
     * overrides it.
     */
    public JsonTask(int requestType, Map<String, Object> params) {
        super(requestType, params);
    }

    protected String mResource;

    public JsonTask(int requestType, String resource, Map<String, Object> params) {
        super(requestType, params);

        mResource = resource;
    }

    @Override
    protected String getRequestBody() {
        // The parameters are sent as a JSON body for every method, GET included.
        return new JSONObject(getParams()).toString();
    }

    @Override
    protected Request createRequest() {
        // This is paired with the observeEvents(false) at the start of each callback, so it stays
        // on only while the request is in flight.
        observeEvents(true);

        return new JsonTaskRequest(getMethod(), getUrl(), getRequestBody(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                observeEvents(false);

                // The reply is stored before logging and validation because both read it through
                // getResponse.
                setResponse(response);

                logResponse();

                // A subclass that returns false from validation must report its own error.
                // Otherwise the listener hears nothing.
                if (isReceivedResponseValid(response)) {
                    onReceivedValidJson(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                observeEvents(false);

                logErrorResponse(error);

                Exception e = getDetailedError(error);
                notifyListenerOfError(e);
            }
        });
    }

    @Override
    public String getResource() {
        return mResource;
    }

    protected boolean isReceivedResponseValid(JSONObject json) {
        return true;
    }

    protected void onReceivedValidJson(JSONObject json) {
        notifyListenerOfFinish();
    }

    protected boolean allowEmptyResponse() {
        return false;
    }

    /**
     * An inner class, so the request can call the task's getRequestHeaders, setResponseStatusCode
     * and allowEmptyResponse.
     */
    class JsonTaskRequest extends JsonObjectRequest {
        public JsonTaskRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }
        public JsonTaskRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return getRequestHeaders();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
            // The status is recorded before parsing, so the logs have it even when parsing fails.
            setResponseStatusCode(networkResponse.statusCode);

            // An empty body becomes {} only when the task allows it. Otherwise it goes to the
            // default JSON parsing below, which reports an empty body as a parse error.
            if (networkResponse.data.length == 0 && allowEmptyResponse()) {
                try {
                    JSONObject jsonObject = new JSONObject("{}");
                    return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(networkResponse));
                } catch (Exception e) {
                    //will be handled below
                    e.printStackTrace();
                }
            }

            return super.parseNetworkResponse(networkResponse);
        }
    }
}

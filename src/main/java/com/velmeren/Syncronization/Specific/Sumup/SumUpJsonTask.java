/*
 * Base class for JSON requests sent to the SumUp service. It points every request at
 * SumUpManager's base URL, appends a fixed query to the resource, and adds POS identification and
 * Basic authorization headers built from SumUpManager values. It picks one of two timeouts. It
 * logs each request's parameters before sending and the server response once it has been set.
 */
package com.velmeren.Syncronization.Specific.Sumup;

import android.util.Base64;

import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.JsonTask;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class SumUpJsonTask extends JsonTask {
    public enum RequestTimeout {
        /**
         * getTimeout below returns these numbers unchanged; Long is the default used by the
         * three-argument constructor.
         */
        Long(120_000),
        Short(20_000);

        private final int timeoutSec;

        RequestTimeout(int timeout) {
            this.timeoutSec = timeout;
        }
        public int getTimeout() {
            return timeoutSec;
        }
    }

    private final RequestTimeout mRequestTimeout;

    public SumUpJsonTask(int method, String resource, Map<String, Object> params) {
        this(method, resource, params, RequestTimeout.Long);
    }

    public SumUpJsonTask(int method, String resource, Map<String, Object> params, RequestTimeout requestTimeout) {
        // The query string is joined onto the resource here, so getUrl and anything else that
        // reads getResource see it.
        super(method, resource + "?q=franpos", params);

        mRequestTimeout = requestTimeout;
    }

    @Override
    protected Map<String, String> getRequestHeaders() {
        Map<String, String> headers = super.getRequestHeaders();

        headers.put("pos-id", SumUpManager.getPosId());
        headers.put("fivestars-software-id", SumUpManager.getSoftwareId());

        // The full secret key is Base64-encoded from its ASCII bytes; NO_WRAP keeps the encoded
        // value on one line, as a single header value requires.
        final byte[] secretBytes = SumUpManager.getFullSecretKey().getBytes(StandardCharsets.US_ASCII);
        String encodedKeySecret = Base64.encodeToString(secretBytes, Base64.NO_WRAP);
        headers.put("authorization", "Basic " + encodedKeySecret.trim());

        headers.put("content-type", "application/json");
        headers.put("accept", "application/json");

        return headers;
    }

    @Override
    public String getUrl() {
        return SumUpManager.getBaseUrl() + "/" + getResource();
    }

    @Override
    public int getTimeout() {
        return mRequestTimeout.getTimeout();
    }

    @Override
    public void execute() {
        LogManager.log("Executing %s, params: %s", this, getParamsJsonString());

        super.execute();
    }

    @Override
    public void setResponse(JSONObject response) {
        super.setResponse(response);

        logServerResponse();
    }
}

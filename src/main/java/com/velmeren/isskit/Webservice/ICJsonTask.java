/*
 * Builds requests for the app's own server and turns its JSON replies into either a finished task
 * or a reported error. The URL is the base from NetworkingManager plus the task's resource, and
 * GET parameters go into the query string. A reply with a JSON body is checked by
 * isReceivedResponseValid: a true isSuccess flag passes, and anything else is turned into a
 * readable error. A failed request goes to getDetailedError, which marks the server offline for
 * 404, 502 and 503. Both paths tell GlobalSetup whether the server counts as offline. Entity
 * arrays lose their fields marked IgnoreServerValue before they replace stored entities, and those
 * field names are cached for each entity class.
 */
package com.velmeren.isskit.Webservice;

import android.net.Uri;
import android.text.TextUtils;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.velmeren.isskit.DB.IgnoreServerValue;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.R;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICJsonTask extends JsonTask {
    public static final String NODE_DATA = "data";
    public static final String NODE_EXTERNAL_MAPPINGS = "externalMappings";
    public static final String NODE_ERROR = "error";

    /**
     * Both fields are set only by isReceivedResponseValid, on a reply whose isSuccess is not true.
     * Until then the status is null and the code is 0.
     */
    private ResponseStatus mResponseStatus;
    private int mResponseCode;

    public ResponseStatus getResponseStatus() {
        return mResponseStatus;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * The numbers match the statusCode field of the reply body, not the HTTP status.
     */
    public enum ResponseStatus {
        Success         (0),
        Unauthorized    (10),
        ValidationError (20),
        NotFound        (30),
        Expired         (35),
        ForcedUpdate    (40),
        Unknown         (99);

        private int mValue;

        ResponseStatus(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Any code without a constant maps to Unknown. For example, 35 gives Expired and 25 gives
         * Unknown.
         */
        public static ResponseStatus fromValue(int value) {
            for (ResponseStatus responseStatus : ResponseStatus.values()) {
                if (responseStatus.getValue() == value) {
                    return responseStatus;
                }
            }
            return Unknown;
        }
    }

    /**
     * These HTTP statuses (404, 502, 503) are read as "server under maintenance", not as ordinary
     * request failures.
     */
    private static final List<Integer> SERVER_UNAVAILABLE_STATUS_CODES =
            Arrays.asList(HttpsURLConnection.HTTP_NOT_FOUND,
                    HttpsURLConnection.HTTP_BAD_GATEWAY,
                    HttpsURLConnection.HTTP_UNAVAILABLE);

    @Override
    public String getUrl() {
        Uri.Builder builder = new Uri.Builder();

        String endPointString = NetworkingManager.getInstance().getBaseUrl();

        // The base URL is set as an already encoded path, so its scheme, host and slashes pass
        // through unchanged. The resource is then added as a further path segment.
        builder.encodedPath(endPointString);
        builder.appendEncodedPath(getResource());

        appendQueryParams(builder);

        return builder.toString();
    }

    /**
     * Subclasses can override this to put parameters in the URL for other methods as well.
     */
    protected boolean shouldAppendParamsInUrl() {
        return getMethod() == Request.Method.GET;
    }

    private void appendQueryParams(Uri.Builder builder) {
        if (!shouldAppendParamsInUrl()) {
            return;
        }

        for (Map.Entry<String, Object> entry : getParams().entrySet()) {
            // appendQueryParameter encodes both the key and the value. String.valueOf turns a null
            // value into the text "null".
            builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    public ICJsonTask(int method, String resource, Map<String, Object> params) {
        super(method, resource, params);
    }

    @Override
    protected Exception getDetailedError(VolleyError error) {
        // networkResponse is null when no HTTP reply arrived, so such failures do not count as
        // maintenance.
        boolean isServerUnderMaintenance =
                error.networkResponse != null && SERVER_UNAVAILABLE_STATUS_CODES.contains(error.networkResponse.statusCode);

        WebTask.GlobalSetup globalSetup = getGlobalSetup();
        if (globalSetup != null) {
            // This runs on every error with true or false, so an ordinary error also clears
            // offline mode.
            globalSetup.onOfflineModeChanged(isServerUnderMaintenance);
        }

        if (isServerUnderMaintenance) {
            String errorMessage = LocalizationManager.getString(R.string.sync_server_is_unavailable);
            return new Exception(errorMessage);
        }

        return super.getDetailedError(error);
    }

    @Override
    protected boolean isReceivedResponseValid(JSONObject json) {
        WebTask.GlobalSetup globalSetup = getGlobalSetup();
        if (globalSetup != null) {
            // Any JSON reply, even a failed one, shows the server is reachable, so offline mode is
            // cleared here first.
            globalSetup.onOfflineModeChanged(false);
        }

        // optBoolean gives false when the key is missing or not a boolean, so a reply without the
        // flag counts as a failure.
        if (json.optBoolean("isSuccess")) return true;

        // optString gives an empty string when there is no message.
        String errorMessage = json.optString("message");

        mResponseCode = json.optInt("statusCode");
        mResponseStatus = ResponseStatus.fromValue(mResponseCode);

        if (mResponseStatus == ResponseStatus.ValidationError) {
            // Validation messages in the data array are added on new lines. For example, message
            // "Invalid" with data ["a","b"] gives "Invalid\na\nb". With an empty message, "a"
            // starts the text with no leading newline. An element that getString rejects is
            // printed and skipped.
            JSONArray data = json.optJSONArray("data");
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    try {
                        String element = data.getString(i);
                        errorMessage += (TextUtils.isEmpty(errorMessage) ? "" : "\n") + element;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (mResponseStatus == ResponseStatus.Unauthorized) {
            // This fixed text replaces whatever the server sent, including any validation lines.
            errorMessage = "Your session has expired. Please log out and log in again.";
        }

        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = "Unknown server error";
        }

        // If the interpreted text differs from the raw message, the prefix below marks it as
        // interpreted.
        String interpretedErrorMessage = interpretedErrorMessage(errorMessage);

        String endMessage = "Server error: ";
        if (!interpretedErrorMessage.equals(errorMessage)) {
            endMessage = "Interpreted server error: ";
        }

        // The error path logs here. The success path only logs when Extended API Log is on.
        logServerResponse();
        notifyListenerOfError(new Exception(endMessage + interpretedErrorMessage));

        // Returning false means onReceivedValidJson is skipped, so the listener gets only the
        // error above.
        return false;
    }

    /**
     * Ignored fields are stripped first, so the JSON handed to replaceEntitiesFromArray has no
     * keys for annotated fields.
     */
    protected List<? extends SyncableEntity> processEntitiesFromArray(Class<? extends SyncableEntity> entityType, JSONArray entitiesList)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        removeIgnoredFields(entityType, entitiesList);
        return replaceEntitiesFromArray(entityType, entitiesList);
    }

    protected List<? extends SyncableEntity> replaceEntitiesFromArray(Class<? extends SyncableEntity> entityType, JSONArray entitiesList)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        return SyncableEntity.replaceFromArray(entityType, entitiesList);
    }

    // List of ignore keys for each entity type
    private static final Map<Class<? extends SyncableEntity>, List<String>> ignoredFieldsCache = new HashMap<>();

    /**
     * The array is changed in place. getJSONObject throws JSONException if an element is not an
     * object. Removing a key that is absent does nothing.
     */
    protected void removeIgnoredFields(Class<? extends SyncableEntity> entityType, JSONArray entitiesList) throws JSONException {
        // Names of the entity fields whose server values are ignored
        List<String> ignoreFields = getIgnoredFieldNames(entityType);
        if (ignoreFields.isEmpty()) {
            return;
        }

        // Removing the fields those have same name to the server response JSON
        for (int i = 0; i < entitiesList.length(); i++) {
            JSONObject obj = entitiesList.getJSONObject(i);
            for (String fieldName : ignoreFields) {
                obj.remove(fieldName);
            }
        }
    }

    /**
     * The result is computed once per entity class and kept in the static map for the life of the
     * process. An empty list is cached too, so classes with no annotated fields are not scanned
     * again.
     */
    private List<String> getIgnoredFieldNames(Class<? extends SyncableEntity> entityType) {
        if (ignoredFieldsCache.containsKey(entityType)) {
            return ignoredFieldsCache.get(entityType);
        }

        TableInfo ti = Cache.getTableInfo(entityType);
        List<String> fieldNames = new ArrayList<>();
        // Only fields that ActiveAndroid lists in TableInfo are checked. The Java field name, not
        // the column name, is the JSON key that gets removed.
        for (Field field : ti.getFields()) {
            IgnoreServerValue annotation = field.getAnnotation(IgnoreServerValue.class);
            if (annotation != null) {
                fieldNames.add(field.getName());
            }
        }

        ignoredFieldsCache.put(entityType, fieldNames);
        return fieldNames;
    }
}

/*
 * Provides an address text field that suggests places as the user types and, when a suggestion is
 * picked, fetches that place's details and turns them into a Place. Typing past the length limit
 * is debounced onto a background HandlerThread. That thread calls the autocomplete service
 * synchronously, parses the predictions and passes the list back to the main thread, where the
 * PlacesAutoCompleteAdapter list is swapped. Picking a row starts a GetPlaceDetailsTask with this
 * view as its listener, and editing stays off until onTaskFinished or onTaskFailed turns it back
 * on. A finished lookup is stored as the last place and sent to the EventListener, while the
 * search thread is created on initialization or attach and torn down on detach.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Webservice.JsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAutocompleteFormItem
        extends TextInputFormItem
        implements WebTask.WebTaskListener {
    /**
     * Address value handed to listeners: the text fields, state and country describe the address,
     * and latitude and longitude travel along without taking part in equality.
     */
    public static class Place {
        public String address;
        public String city;
        public String zip;
        public DBStateProvince state;
        public DBCountry country;
        public Double latitude;
        public Double longitude;

        /**
         * Equality and hashCode use only address, city, zip, state and country, so two places at
         * the same address with different or missing coordinates are equal; getLastPlaceIfSame
         * relies on this to hand back stored coordinates.
         */
        @Override
        public boolean equals(Object object) {
            if (object == null || getClass() != object.getClass()) return false;
            Place place = (Place) object;
            return Objects.equals(address, place.address)
                    && Objects.equals(city, place.city)
                    && Objects.equals(zip, place.zip)
                    && Objects.equals(state, place.state)
                    && Objects.equals(country, place.country);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, city, zip, state, country);
        }

        /**
         * A null address, city or zip becomes an empty string, so a record with no city matches a
         * details result with no locality, which also defaults to empty. State, country and
         * coordinates are copied as given and may be null.
         */
        public static Place build(DBCustomer customer) {
            Place place = new Place();
            place.address = customer.address != null ? customer.address : "";
            place.city = customer.city != null ? customer.city : "";
            place.zip = customer.zipPostal != null ? customer.zipPostal : "";
            place.state = customer.getState();
            place.country = customer.getCountry();
            place.latitude = customer.latitude;
            place.longitude = customer.longitude;
            return place;
        }

        /**
         * Same mapping as the customer overload, taking the street line from address1.
         */
        public static Place build(DBCustomerAddress addressInfo) {
            Place place = new Place();
            place.address = addressInfo.address1 != null ? addressInfo.address1 : "";
            place.city = addressInfo.city != null ? addressInfo.city : "";
            place.zip = addressInfo.zipPostal != null ? addressInfo.zipPostal : "";
            place.state = addressInfo.getState();
            place.country = addressInfo.getCountry();
            place.latitude = addressInfo.latitude;
            place.longitude = addressInfo.longitude;
            return place;
        }
    }

    /**
     * Blocking HTTP helpers; their only caller runs on the search thread.
     */
    private static class SyncronousJsonTask {
        protected static JSONObject jsonFromAddress(String webAddress) {
            String stringResponse = executeRequest(webAddress);
            JSONObject jsonResponse = jsonFromStringResponse(stringResponse);
            return jsonResponse;
        }

        /**
         * Reads the whole response body as text in 1024-character chunks. Any failure, such as a
         * bad URL, a connection error or an error status, is printed rather than thrown, and
         * whatever was read so far, often an empty string, is returned. The connection is
         * disconnected in every case.
         */
        private static String executeRequest(String address) {
            HttpURLConnection connection = null;
            StringBuilder result = new StringBuilder();
            try {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                InputStreamReader inputReader = new InputStreamReader(connection.getInputStream());
                char[] buff = new char[1024];
                int read;
                while ((read = inputReader.read(buff)) != -1) {
                    result.append(buff, 0, read);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result.toString();
        }

        /**
         * Text that is not a JSON object, including the empty string from a failed request, gives
         * an empty object, so callers see no predictions rather than an exception.
         */
        private static JSONObject jsonFromStringResponse(String response) {
            try {
                return new JSONObject(response);
            } catch (JSONException jsonException) {
                return new JSONObject();
            }
        }
    }

    private static class GoogleApiHandler {
        /**
         * Blocks the search thread until the response arrives. The host comes from the endpoint
         * selected by the MAPS_END_POINT_DOMAIN_KEY setting, falling back to the default maps
         * endpoint name. The typed text is URL-encoded into the input parameter, so "12 Main" is
         * sent as input=12+Main.
         */
        protected static List<PlaceSuggestion> requestPlacesSuggestions(String query) {
            Log.d("place autocomplete", String.format("Search started for '%s'", query));
            String address = Webservice.getInstance().getEndPoint(Settings.getString("MAPS_END_POINT_DOMAIN_KEY", Webservice.DEFAULT_MAPS_END_POINT_NAME)).getDisplayEndPointUrl() + "/maps/api/place/autocomplete/json?types=address&language=en&key=YOUR_PLACES_API_KEY" +
                    String.format("&input=%s", URLEncoder.encode(query));

            JSONObject jsonResult = SyncronousJsonTask.jsonFromAddress(address);
            return placesDescriptionsFromJson(jsonResult);
        }

        /**
         * Keeps only predictions that have both a non-empty description and a non-empty place_id,
         * in response order. A missing predictions array or a non-object entry yields fewer or no
         * suggestions, and the result is never null.
         */
        protected static List<PlaceSuggestion> placesDescriptionsFromJson(JSONObject jsonObject) {
            List<PlaceSuggestion> result = new ArrayList<>();

            JSONArray predictions = jsonObject.optJSONArray("predictions");
            if (predictions == null) {
                return result;
            }

            for (int i = 0; i < predictions.length(); ++i) {
                JSONObject object = predictions.optJSONObject(i);
                if (object == null) {
                    continue;
                }

                String description = object.optString("description");
                String id = object.optString("place_id");
                if (TextUtils.isEmpty(description) || TextUtils.isEmpty(id)) {
                    continue;
                }

                PlaceSuggestion suggestion = new PlaceSuggestion();
                suggestion.description = description;
                suggestion.id = id;
                result.add(suggestion);
            }

            return result;
        }
    }

    /**
     * Receives the Place built from a details lookup, after it has already been stored as the last
     * place.
     */
    public interface EventListener
    {
        void onPlaceReceived(Place place);
    }

    /**
     * One autocomplete row: description is shown and used as the field's text, and id is the place
     * id used for the details request.
     */
    private static class PlaceSuggestion {
        String description;
        String id;
    }

    /**
     * Adapter whose list is replaced as a whole by the search results on the main thread, rather
     * than filtered from the typed text.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<PlaceSuggestion>
            implements Filterable {
        private List<PlaceSuggestion> results = new ArrayList<>();

        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * One extra row follows the suggestions for the logo, but only when there is at least one
         * suggestion. Three results give a count of 4, while none gives 0, so a lone logo row
         * never appears.
         */
        @Override
        public int getCount() {
            if (results.size() == 0) return 0;
            return results.size() + 1;
        }

        /**
         * Returns null for the trailing logo row (position equal to results.size()), which the
         * item click listener checks for.
         */
        @Override
        public PlaceSuggestion getItem(int position) {
            if (position >= results.size()) {
                return null;
            }
            return results.get(position);
        }

        /**
         * The filter reports empty results and publishes nothing, so the list changes only when
         * the search thread's results are swapped in.
         */
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                }
            };

            return filter;
        }

        /**
         * Inflates a fresh row for every position: the last position gets the logo layout, and
         * every other position gets the standard dropdown item with its description in text1.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            boolean isLastItem = position == results.size();
            int layoutId;
            if (isLastItem) {
                layoutId = R.layout.item_of_places_autocomplete_google_logo;
            } else {
                layoutId = android.R.layout.simple_spinner_dropdown_item;
            }

            View view = inflater.inflate(layoutId, parent, false);
            if (!isLastItem) {
                TextView textView = view.findViewById(android.R.id.text1);
                PlaceSuggestion item = getItem(position);
                textView.setText(item.description);
            }
            return view;
        }
    }

    /**
     * Dropdown threshold and search floor: the dropdown may open from 4 characters, but
     * onTextChanged starts a search only for 5 or more.
     */
    private static final int MIN_INPUT_LENGTH_TO_SEARCH = 4;
    /**
     * Debounce delay in milliseconds between the last keystroke and the search request.
     */
    private static final int SEARCH_TIMEOUT = 500;

    private AddressAutocompleteFormItem.EventListener mListener;
    private EditableStateChangeListener mEditableStateChangeListener;
    private AutoCompleteTextView mValueTextView;
    private ProgressBar mProgressBar;
    /**
     * Set by invalidateView and consumed by the next onTextChanged, which skips that single change
     * instead of starting a search.
     */
    private boolean mSettingValue = false;

    /**
     * Background thread and its handler for searches; both are null after detach until
     * startSearchThread recreates them.
     */
    private HandlerThread mHandlerThread;
    private Handler mThreadHandler;

    private GetPlaceDetailsTask mPlaceDetailsTask;

    private PlacesAutoCompleteAdapter mAdapter;
    private Place mLastPlace;
    /**
     * When false, picking a suggestion only fills in its text, and no details request or place
     * event follows.
     */
    private boolean mShouldRequestPlaceInfo = true;

    public AddressAutocompleteFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAddressAutocompleteListener(AddressAutocompleteFormItem.EventListener listener) {
        this.mListener = listener;
    }

    public void setEditableStateChangeListener(EditableStateChangeListener editableStateChangeListener) {
        mEditableStateChangeListener = editableStateChangeListener;
    }

    public boolean getShouldRequestPlaceInfo() {
        return mShouldRequestPlaceInfo;
    }

    public void setShouldRequestPlaceInfo(boolean shouldRequestPlaceInfo) {
        mShouldRequestPlaceInfo = shouldRequestPlaceInfo;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        this.mValueTextView = findViewById(R.id.textViewItemValue);
        this.mProgressBar = findViewById(R.id.progress_bar);

        mValueTextView.setThreshold(MIN_INPUT_LENGTH_TO_SEARCH);
        mAdapter = new PlacesAutoCompleteAdapter(getContext(),
                R.layout.item_of_places_autocomplete);
        mValueTextView.setAdapter(mAdapter);

        mValueTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PlaceSuggestion value = (PlaceSuggestion) parent.getAdapter().getItem(position);
                // The trailing logo row has no suggestion behind it
                if (value == null) {
                    return;
                }
                // The details request starts before the text is set, so editing is already off
                // when the value changes.
                if (mShouldRequestPlaceInfo) {
                    requestPlaceDetails(value.id);
                }
                AddressAutocompleteFormItem.this.setValue(value.description);
            }
        });

        // Tints the spinner with the theme's primary color; invalidateView shows it while editing
        // is off.
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                getContext().getResources().getColor(com.velmeren.isskit.R.color.ic_theme_primary_color),
                PorterDuff.Mode.SRC_IN);

        // Starts the thread so searches work right away; startSearchThread does nothing if a
        // thread is already running.
        startSearchThread();

        mValueTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first change after invalidateView sets the flag is ignored and clears the
                // flag, so that change never starts a search.
                if (mSettingValue) {
                    mSettingValue = false;
                    return;
                }

                final String value = s.toString();
                // Only text longer than MIN_INPUT_LENGTH_TO_SEARCH is searched: "12 M" (4
                // characters) stops here, while "12 Ma" (5) goes on.
                if (value.length() <= MIN_INPUT_LENGTH_TO_SEARCH) {
                    return;
                }

                // Read once into a local: after detach the field is null and nothing is scheduled,
                // and the runnable posts back to the same handler it was scheduled on.
                final Handler handler = mThreadHandler;
                if (handler == null) {
                    return;
                }

                // Each keystroke clears pending work on the search thread. Typing "12 Ma", "12
                // Mai" and "12 Main" less than 500 ms apart sends only "12 Main". It also drops
                // any result message still queued there.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The search runs on the background thread. The adapter's list is swapped
                        // on the main thread together with the notify.
                        List<PlaceSuggestion> found =
                                GoogleApiHandler.requestPlacesSuggestions(value);
                        // What value 1 is the only message handleMessage acts on; obj carries the
                        // suggestion list.
                        handler.obtainMessage(1, found).sendToTarget();
                    }
                }, SEARCH_TIMEOUT);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void adjustViewIds() {
        // Do nothing
    }

    /**
     * Forwards every editable-state change, including those around a details lookup, to the
     * EditableStateChangeListener after the base class has applied it.
     */
    @Override
    public void setInEditableState(boolean inEditableState) {
        super.setInEditableState(inEditableState);

        if (mEditableStateChangeListener != null) {
            mEditableStateChangeListener.onEditableStateChanged(inEditableState);
        }
    }

    /**
     * Turns editing off until onTaskFinished or onTaskFailed turns it back on. Each call replaces
     * mPlaceDetailsTask, and this view receives the task's callbacks.
     */
    private void requestPlaceDetails(String placeId) {
        setInEditableState(false);

        mPlaceDetailsTask = new GetPlaceDetailsTask(placeId);
        mPlaceDetailsTask.setListener(this);
        mPlaceDetailsTask.execute();
    }

    private void notifyListenerPlaceDetailsReceived(Place place) {
        if (mListener != null) {
            mListener.onPlaceReceived(place);
        }
    }

    @Override
    protected void invalidateView() {
        // Set before the base refresh so that the watcher ignores the next text change.
        mSettingValue = true;
        super.invalidateView();

        if (mProgressBar != null) {
            // The spinner is visible exactly when editing is off, which covers a details lookup.
            mProgressBar.setVisibility(isInEditableState() ? GONE : VISIBLE);
        }
    }

    private void startSearchThread() {
        // Guarded so that calls from both instanceInitialize and onAttachedToWindow create at most
        // one live thread.
        if (mThreadHandler == null) {
            mHandlerThread = new HandlerThread("places search autocomplete thread",
                    Process.THREAD_PRIORITY_BACKGROUND);
            mHandlerThread.start();
            // The search runs on this background looper. Message 1 carries the results, and it
            // hops to the main thread because the list swap and adapter notifications must
            // happen there.
            mThreadHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        @SuppressWarnings("unchecked")
                        final List<PlaceSuggestion> found = (List<PlaceSuggestion>) msg.obj;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread. An empty list leaves getCount at 0 and
                                // is reported as invalidated rather than changed.
                                mAdapter.results = found;
                                List<PlaceSuggestion> results = mAdapter.results;
                                if (results != null && !results.isEmpty()) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    mAdapter.notifyDataSetInvalidated();
                                }
                            }
                        });
                    }
                }
            };
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Recreates the thread after a detach cleared it, and does nothing while an earlier thread
        // is still running.
        startSearchThread();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pending searches are dropped and the thread's looper is stopped. The handler is cleared
        // so that a later attach starts a new thread.
        if (mThreadHandler != null) {
            mThreadHandler.removeCallbacksAndMessages(null);
            mHandlerThread.quit();
            mThreadHandler = null;
            mHandlerThread = null;
        }
    }

    /**
     * Fetches details for one place id and builds a Place into its public place field before
     * reporting that it has finished.
     */
    private class GetPlaceDetailsTask extends JsonTask {
        private String mPlaceId;
        public Place place;

        public GetPlaceDetailsTask(String placeId) {
            super(0, null);
            mPlaceId = placeId;
        }

        @Override
        public String getUrl() {
            // Uses the same endpoint choice as the autocomplete search; the place id is appended
            // as given, without URL encoding.
            String url = Webservice.getInstance().getEndPoint(Settings.getString("MAPS_END_POINT_DOMAIN_KEY", Webservice.DEFAULT_MAPS_END_POINT_NAME)).getDisplayEndPointUrl() + "/maps/api/place/details/json?language=en&&key=YOUR_PLACES_API_KEY" +
                    String.format("&placeid=%s", mPlaceId);
            return url;
        }

        @Override
        protected void onReceivedValidJson(JSONObject json) {
            // A missing result object or address_components array is reported as a task error, and
            // no Place is built.
            JSONObject result = json.optJSONObject("result");
            if (result == null) {
                notifyListenerOfError(new Exception("Failed to get place details"));
                return;
            }

            JSONArray addressComponents = result.optJSONArray("address_components");
            if (addressComponents == null) {
                notifyListenerOfError(new Exception("Failed to get place details"));
                return;
            }

            // Flattens components into a map from type to short_name, storing a component under
            // each of its types. For example, short_name "CA" with types
            // administrative_area_level_1 and political adds both keys with "CA". When two
            // components share a type, the later one wins.
            Map<String, String> components = new HashMap<>();
            for (int i = 0; i < addressComponents.length(); ++i) {
                JSONObject component = addressComponents.optJSONObject(i);
                if (component == null) {
                    continue;
                }

                String componentName = component.optString("short_name");
                JSONArray componentTypes = component.optJSONArray("types");
                if (componentTypes == null || TextUtils.isEmpty(componentName)) {
                    continue;
                }

                for (int j = 0; j < componentTypes.length(); ++j) {
                    String type = componentTypes.optString(j);
                    if (TextUtils.isEmpty(type)) {
                        continue;
                    }

                    components.put(type, componentName);
                }
            }

            // Coordinates go into the same map before it is read, under the keys latitude and
            // longitude.
            fetchLocation(result, components);
            onAddressComponentsReceived(components);
        }

        /**
         * Stores lat and lng as strings so they fit the String map. A missing or non-numeric
         * value, for which optDouble gives NaN, is stored as null, and a missing geometry or
         * location adds no keys at all.
         */
        private void fetchLocation(JSONObject result, Map<String, String> components) {
            JSONObject geometry = result.optJSONObject("geometry");
            if (geometry == null) return;

            JSONObject location = geometry.optJSONObject("location");
            if (location == null) return;

            Double valueLatitude = location.has("lat") ? location.optDouble("lat") : null;
            String latitude = valueLatitude != null && !Double.isNaN(valueLatitude) ? String.valueOf(valueLatitude) : null;

            Double valueLongitude = location.has("lng") ? location.optDouble("lng") : null;
            String longitude = valueLongitude != null && !Double.isNaN(valueLongitude) ? String.valueOf(valueLongitude) : null;

            components.put("latitude", latitude);
            components.put("longitude", longitude);
        }

        private void onAddressComponentsReceived(Map<String, String> components) {
            Place place = new Place();

            // Components hold short names, so the state is looked up by abbreviation and the
            // country by two-letter code; an absent component passes null to those lookups.
            String stateCode = components.get("administrative_area_level_1");
            String countryCode = components.get("country");
            String streetNumber = components.get("street_number");
            // Missing text parts default to empty strings, matching how Place.build handles null
            // fields.
            place.address = components.getOrDefault("route", "");
            place.city = components.getOrDefault("locality", "");
            place.zip = components.getOrDefault("postal_code", "");
            place.state = DBStateProvince.getStateWithAbbreviation(stateCode);
            place.country = DBCountry.getCountryWithTwoLetterCode(countryCode);

            // The street number prefixes the route with a space: "1600" and "Main St" give "1600
            // Main St". With no route the result is "1600 ", and with no number the route stands
            // alone.
            if (!TextUtils.isEmpty(streetNumber)) {
                place.address = streetNumber + " " + place.address;
            }

            // getOrDefault returns null both for an absent key and for the null that fetchLocation
            // stores, so either case gives a null coordinate. A present string converts back to
            // the same double through String.valueOf and parseDouble.
            String latitudeValue = components.getOrDefault("latitude", null);
            String longitudeValue = components.getOrDefault("longitude", null);
            place.latitude = latitudeValue != null ? Double.parseDouble(latitudeValue) : null;
            place.longitude = longitudeValue != null ? Double.parseDouble(longitudeValue) : null;

            // Assigned before the finish notification so that onTaskFinished can read it from the
            // task.
            this.place = place;
            notifyListenerOfFinish();
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_text_input_address_autocomplete;
    }

    @Override
    public void onTaskStarted(WebTask webTask) {

    }

    @Override
    public void onTaskProgressChanged(WebTask webTask, float progressPercentage) {

    }

    @Override
    public void onTaskDataPageChanged(WebTask webTask, int page, int pageCount) {

    }

    @Override
    public void onTaskFinished(WebTask webTask) {
        // Only GetPlaceDetailsTask registers this view as its listener, so the cast holds. The
        // place is stored before the listener runs, so getLastPlaceIfSame already sees it, and
        // editing comes back on last.
        GetPlaceDetailsTask task = (GetPlaceDetailsTask) webTask;
        setLastPlace(task.place);

        notifyListenerPlaceDetailsReceived(task.place);
        setInEditableState(true);
    }

    @Override
    public void onTaskFailed(WebTask webTask, Exception exception) {
        // Shows the task's error message and turns editing back on; the last place and the
        // listener are left untouched.
        ICAlertDialog.error(exception.getMessage());
        setInEditableState(true);
    }

    /**
     * Because equality ignores coordinates, a place rebuilt from a saved record with the same
     * address but no coordinates returns the stored place with its coordinates. Any difference in
     * address, city, zip, state or country gives null.
     */
    public Place getLastPlaceIfSame(Place currentPlace) {
        return (mLastPlace != null && mLastPlace.equals(currentPlace)) ? mLastPlace : null;
    }

    public void setLastPlace(Place place) {
        mLastPlace = place;
    }

    /**
     * Called on every setInEditableState call, with false while a details lookup runs.
     */
    public interface EditableStateChangeListener {
        void onEditableStateChanged(boolean inEditableSate);
    }
}

/*
 * Shows a searchable list of the companies the current user may open and reports a tapped row to
 * the host as a loaded DBCompany. SearchableCursorFragment drives the flow: getCursorRequest
 * supplies the base query, getAdapterView hands over the ListView built in onCreateView,
 * createItemView and bindView render each row, and searchSelectionFromSearchString turns the text
 * of the field from getSearchTextView into an extra SQL filter. onCreateView must run before the
 * others, because the list and the search field are only assigned there.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

import java.util.Locale;

public class CompanyListFragment extends SearchableCursorFragment {
    /**
     * Hosts that want selection callbacks implement this interface. getListener casts the base
     * listener to it, so a host listener of any other type fails with a ClassCastException at that
     * cast.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCompanySelected(DBCompany company);
    }

    private ListView mListView;
    private EditText mSearchEditText;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_company_list_inverse, container, false);

        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnTouchListener(new View.OnTouchListener() {
            // Keeps the parent from intercepting touches so the list can scroll on its own.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        mSearchEditText = (EditText) view.findViewById(R.id.searchEditText);
        // A single-line field with the Done action keeps Enter from putting a newline into the
        // search text.
        mSearchEditText.setSingleLine();
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                // The _ID column is in the projection of getCursorRequest so that this lookup of
                // the row's internal key works. Dropping it there breaks this line.
                long internalID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                DBCompany company = SyncableEntity.load(DBCompany.class, internalID);
                // If the row's record can no longer be loaded, an error toast is shown and the
                // listener is not notified.
                if (company == null) {
                    ICAlertDialog.toastError(R.string.no_current_company);
                    return;
                }

                if (getListener() != null) {
                    getListener().onCompanySelected(company);
                }
            }
        });

        return view;
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // The user id is bound twice as text: once for the access-map subquery and once for the =
        // "0" test. An id of 0 therefore lists every company that is neither deleted nor locked
        // out. Any other id, such as 42, lists only companies whose id appears as storeId in a
        // DBEmployeeLocationsMap row with employeeId 42 and allowAccess 1.
        String currentUserId = String.valueOf(UserSession.getInstance().getCurrentUserId());
        String[] projection = new String[]{BaseColumns._ID, "id", "name", "address", "city"};
        String selection = "isDeleted = 0 and isLockedOut = 0 and (id in (select storeId from DBEmployeeLocationsMap where employeeId = ? and allowAccess = 1) or ? = \"0\")";
        String[] selectionArgs = new String[] {currentUserId, currentUserId};
        // Rows are returned in displayOrder.
        String sortOrder = "displayOrder";

        return new CursorFragment.CursorRequest(DBCompany.class, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_company_inverse, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        TextView addressTextView = (TextView) view.findViewById(R.id.addressTextView);
        TextView idTextView = (TextView) view.findViewById(R.id.idTextView);

        // Columns are looked up by name, so each one must be in the projection. The second line of
        // a row reads "<address>, <city>".
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String address = cursor.getString(cursor.getColumnIndex("address"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String companyAddress = String.format("%s, %s", address, city);

        nameTextView.setText(name);
        addressTextView.setText(companyAddress);
        idTextView.setText(id);
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        // Null or empty text returns null instead of a filter.
        if (TextUtils.isEmpty(searchString)) {
            return null;
        } else {
            // Escape single quotes so the search text stays inside the SQL literals
            String escaped = searchString.replace("'", "''");
            // In String.format, %% is a literal percent sign. So id, name and address match
            // anywhere in the value, while city matches only as a prefix; for O'Ne the city clause
            // becomes city LIKE 'O''Ne%'. Locale.US keeps the output independent of the device
            // locale.
            return String.format(Locale.US,
                    "id LIKE '%%%s%%' OR name LIKE '%%%s%%' OR address LIKE '%%%s%%' OR city LIKE '%s%%'",
                    escaped, escaped, escaped, escaped);
        }
    }
}

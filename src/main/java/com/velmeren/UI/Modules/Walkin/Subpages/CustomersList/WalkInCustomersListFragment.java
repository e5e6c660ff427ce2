/*
 * Shows a customer picker for the walk-in flow, built on the general customer list, that groups
 * sub-customers under their parent customer. A search string handed in through setStringToSearch
 * is kept and run once at the next onStart by writing it into the hidden search field and
 * triggering the inherited search. getDataCursor builds the local query, and getSearchCursor lets
 * the hosting page run the same query itself. The navigation bar has a cancel button that reports
 * to the listener, and while a remote search is loading the title is replaced by a loading label
 * on the search button.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.CustomersList;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.CursorFragment;

public class WalkInCustomersListFragment extends CustomerListFragment {

    private String mStringToSearch;
    /**
     * Set by setStringToSearch and cleared in onStart, so each new string triggers exactly one
     * search.
     */
    private boolean mShouldSearchOnServer = false;

    public void setStringToSearch(String stringToSearch) {
        this.mStringToSearch = stringToSearch;
        this.mShouldSearchOnServer = true;
    }

    public String getStringToSearch() {
        return this.mStringToSearch;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getSearchTextView().setVisibility(View.GONE);
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListener listener = getListener();

                if (listener != null) {
                    listener.onCancelButtonPressed();
                }
            }
        });

        getNavigationItem().setLeftButton(cancelButton);
        // Removes the long-press handler so rows only respond to ordinary selection.
        listView.setOnItemLongClickListener(null);
    }

    @Override
    protected boolean isEmptyScreenMessageSupported() {
        return false;
    }

    @Override
    public void onSearchButtonPressed(boolean activateNewCustomerButton) {
        super.onSearchButtonPressed(activateNewCustomerButton);
        this.invalidateRemoteSearchView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.mShouldSearchOnServer) {
            // Cleared before searching, so a search skipped for an empty string or a missing view
            // is not retried on a later start.
            this.mShouldSearchOnServer = false;
            this.performSearch();
        }
    }

    private void performSearch(){
        String search = this.getStringToSearch();
        if (TextUtils.isEmpty(search)) {
            return;
        }
        if (this.getView() == null){
            return;
        }
        // The search field is hidden, so this is the only way the string reaches it before the
        // inherited search runs with the new-customer button not activated.
        this.getSearchTextView().setText(search);

        this.onSearchButtonPressed(false);
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // Default row layout, which a caller can replace with an int argument under
        // "ITEM_LAYOUT_ID_KEY".
        int viewResourceId =  com.velmeren.R.layout.item_walk_in_customer_list;
        Bundle args = getArguments();

        if (args != null) {
            viewResourceId = args.getInt("ITEM_LAYOUT_ID_KEY", viewResourceId);
        }

        return LayoutInflater.from(context).inflate(viewResourceId, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        View spaceLeft = view.findViewById(com.velmeren.R.id.space_left);

        // Rows with a null parentCustomerId are parents and hide the left spacer, while
        // sub-customer rows show it and appear indented.
        boolean isParent = cursor.isNull(cursor.getColumnIndex("parentCustomerId"));
        spaceLeft.setVisibility(isParent ? View.GONE : View.VISIBLE);
    }

    @Override
    protected Cursor getDataCursor(String searchString) {
        // sortColumn places each parent just before its children: a parent with id 5 gets 4 and
        // its children get 5. parentInResult counts undeleted parent rows that match the same
        // condition, so a child is kept when it matches itself or when its parent matches. An
        // empty search is replaced by "1", which keeps every undeleted row.
        String query =
                " SELECT *," +
                        " CASE WHEN parentCustomerId IS NULL THEN id - 1 ELSE parentCustomerId END sortColumn," +
                        " (SELECT COUNT(*) FROM DBCustomer b WHERE isdeleted = 0 AND b.id = a.parentCustomerId AND (%1$s)) parentInResult" +
                        " FROM DBCustomer a" +
                        " WHERE isDeleted = 0 AND (parentInResult OR (%1$s))" +
                        " ORDER BY sortColumn";
        return ActiveAndroid.rawQuery(String.format(query, TextUtils.isEmpty(searchString) ? "1" : searchString), null);
    }

    public Cursor getSearchCursor(String searchVal) {
        // Turns raw text into a selection with the inherited helper. The caller receives an open
        // cursor and must close it.
        return this.getDataCursor(this.searchSelectionFromSearchString(searchVal));
    }

    public interface EventListener extends CustomerListFragment.EventListener {
        void onCancelButtonPressed();
    }

    public EventListener getListener() {
        // The listener set on this fragment must implement this interface, or the cast throws
        // ClassCastException.
        return (WalkInCustomersListFragment.EventListener) super.getListener();
    }

    /**
     * Shows the "Loading..." text in the search button while a search is running
     * and keeps the search button disabled.
     */
    @Override
    protected void invalidateRemoteSearchView() {
        boolean isLoading = (getState() == RemoteSearchCursorFragment.State.Loading);

        // The title is blanked while loading and shows the select-customer text otherwise.
        getNavigationItem().setTitle(getString(isLoading ? com.velmeren.R.string.empty : com.velmeren.R.string.select_customer));

        // The search button stays disabled in both states and only displays the loading text.
        setSearchButtonEnabled(false);
        setSearchButtonTitle(LocalizationManager.getString(isLoading ? com.velmeren.R.string.loading_ellipsis : com.velmeren.R.string.empty));
    }

    @Override
    protected void invalidateView() {
        this.invalidateRemoteSearchView();
    }

}

/*
 * Cursor-backed fragment that filters its adapter by the text of a search field. While resumed, it
 * watches the field and installs a filter provider on the adapter. Each text change, throttled or
 * not, runs the adapter's filter. The filter's query step escapes the text, asks the subclass for
 * a selection clause, and queries either the content resolver or getDataCursor. onPause removes
 * the watcher and the provider, and without the provider runSearch does nothing.
 */
package com.velmeren.isskit.UI.Components;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

public abstract class SearchableCursorFragment extends CursorFragment implements TextWatcher {

    /**
     * Milliseconds to wait after the last change before searching, when throttling is on.
     */
    public static final long THROTTLE_SEARCH_DELAY = 500L;

    private Runnable mThrottlingSearchRunnable = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public abstract TextView getSearchTextView();

    protected abstract String searchSelectionFromSearchString(String searchString);

    protected boolean shouldLoadSearchResults() {
        return true;
    }

    /**
     * Trims the text and doubles single quotes so it can sit inside a quoted SQL literal. For
     * example, " it's " becomes "it''s". Null or empty input is returned unchanged.
     */
    protected String getSafeSearchString(String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            return searchString;
        }
        return searchString.trim().replace("'", "''");
    }

    protected Cursor searchCursorFromRequest(CursorRequest request, String constraint) {
        String searchSelection = searchSelectionFromSearchString(getSafeSearchString(constraint));
        return loadDataWithSelection(request, searchSelection);
    }

    /**
     * With a request, its selection is ANDed with the search clause in parentheses: "type = 1" and
     * "name LIKE 'a%'" give "type = 1 AND (name LIKE 'a%')". An empty clause leaves the base
     * selection alone, and a null base uses the clause alone. Without a request, getDataCursor
     * builds the cursor.
     */
    protected Cursor loadDataWithSelection(CursorRequest request, String searchSelection) {
        if (request != null) {
            String selection;
            if (request.selection != null) {
                selection = request.selection + (TextUtils.isEmpty(searchSelection) ? "" : " AND (" + searchSelection + ")");
            } else {
                selection = searchSelection;
            }
            return getActivity().getContentResolver().query(request.uri, request.projection,
                    selection, request.selectionArgs, request.sortOrder);
        } else {
            return getDataCursor(searchSelection);
        }

    }

    @Override
    protected void loadDataFromCursor() {
        CursorAdapter adapter = getCursorAdapter();
        if (adapter == null) {
            return;
        }

        // With a null request, the search here always goes through getDataCursor, not the content
        // resolver.
        CursorRequest request = null;
        Cursor cursor = searchCursorFromRequest(request, getSearchText());

        // Clearing first means a null result leaves the list empty instead of showing the previous
        // rows.
        adapter.changeCursor(null);
        if (cursor != null) {
            adapter.changeCursor(cursor);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getSearchTextView().addTextChangedListener(this);

        CursorAdapter adapter = getCursorAdapter();
        if (adapter != null) {
            // The filter calls runQuery off the main thread, passing the adjusted text from
            // runSearch, and uses the current CursorRequest.
            adapter.setFilterQueryProvider(new FilterQueryProvider() {
                @Override
                public Cursor runQuery(CharSequence constraint) {
                    return searchCursorFromRequest(getCursorRequest(), constraint.toString());
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume, so the watcher is not added twice across resume cycles.
        getSearchTextView().removeTextChangedListener(this);

        CursorAdapter adapter = getCursorAdapter();
        if (adapter != null) {
            adapter.setFilterQueryProvider(null);
        }
    }

    protected String getSearchText() {
        String result = null;
        TextView searchTextView = getSearchTextView();
        if (searchTextView != null) {
            CharSequence text = searchTextView.getText();
            result = text == null ? null : adjustSearchQuery(text.toString());
        }
        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        onSearchQueryChanged(s.toString());
    }

    protected void onSearchQueryChanged(String searchQuery) {
        if (!isThrottleSearchEnabled()) {
            runSearch(searchQuery);
            return;
        }

        // Cancels the pending search, so only the last query within the delay runs. Typing "a",
        // "ab" and "abc" quickly gives one search, for "abc", 500 ms after the last change.
        mMainHandler.removeCallbacks(mThrottlingSearchRunnable);
        mThrottlingSearchRunnable = () -> runSearch(searchQuery);
        mMainHandler.postDelayed(mThrottlingSearchRunnable, THROTTLE_SEARCH_DELAY);
    }

    protected boolean isThrottleSearchEnabled() {
        return false;
    }

    protected void runSearch(String searchQuery) {
        if (!shouldLoadSearchResults()) {
            return;
        }

        CursorAdapter adapter = getCursorAdapter();
        // The provider is installed in onResume and removed in onPause, so outside that window the
        // search is skipped.
        if (adapter == null || adapter.getFilterQueryProvider() == null) {
            return;
        }

        adapter.getFilter().filter(adjustSearchQuery(searchQuery));
    }

    /**
     * Hook that rewrites the raw text before searching, used both by runSearch and by
     * getSearchText. The default returns the text unchanged.
     */
    protected String adjustSearchQuery(String text) {
        return text;
    }
}

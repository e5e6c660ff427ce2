/*
 * Abstract base for a searchable cursor list with a footer that holds a remote-search button, an
 * options button, a progress bar, an error line and an empty-result message. Subclasses drive it
 * through the state, title, error, enabled-flag and empty-message setters. invalidateView turns
 * these values into footer visibility and text, and does nothing until onViewCreated has built the
 * footer. Footer button presses come back through the abstract onSearchButtonPressed. Editing the
 * query clears the error.
 */
package com.velmeren.UI.Shared.Components.RemoteSearch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

public abstract class RemoteSearchCursorFragment extends SearchableCursorFragment implements RemoteSearchFooter.EventListener {

    public enum State {
        Default,
        Loading
    }

    public State getState() {
        return mState;
    }

    /**
     * Loading hides both the search button and the description, shows the progress bar, and
     * disables the search field and the back button.
     */
    public void setState(State state) {
        this.mState = state;
        this.invalidateView();
    }

    public String getSearchButtonTitle() {
        return mSearchButtonTitle;
    }

    public void setSearchButtonTitle(String searchButtonTitle) {
        // Skips the refresh when the title is unchanged; TextUtils.equals treats two nulls as
        // equal.
        if (!TextUtils.equals(this.mSearchButtonTitle, searchButtonTitle)) {
            this.mSearchButtonTitle = searchButtonTitle;
            this.invalidateView();
        }
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
        invalidateView();
    }

    public boolean isSearchButtonEnabled() {
        return mSearchButtonEnabled;
    }

    public void setSearchButtonEnabled(boolean searchButtonEnabled) {
        // No refresh happens here; the new value appears on the next invalidateView, which is
        // triggered by another setter or by onViewCreated.
        this.mSearchButtonEnabled = searchButtonEnabled;
    }

    private State mState;
    private String mSearchButtonTitle;
    private String mErrorMessage;
    /**
     * Last texts written to the footer, compared before each setText so that an unchanged title is
     * not set again.
     */
    private String mLastSearchDescriptionText;
    private String mLastSearchButtonText;

    private boolean mSearchButtonEnabled;

    /**
     * Must be assigned before onViewCreated, and the footer is attached only if it is a ListView.
     */
    protected AbsListView listView;
    protected RemoteSearchFooter searchFooter;

    @Override
    public abstract void onSearchButtonPressed(boolean withOptions);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The footer is created before the first invalidateView; until then every invalidateView
        // returns early.
        this.createAndSetFooterView();
        invalidateView();
    }

    protected void createAndSetFooterView() {
        searchFooter = new RemoteSearchFooter(getActivity());
        searchFooter.setListener(this);

        if (listView instanceof ListView) {
            ListView listView = (ListView) this.listView;
            listView.addFooterView(this.searchFooter);
        }
    }

    /**
     * Hook for subclasses. When it returns false, the empty message no longer hides the button or
     * description, errors stay visible while loading, and the visibility of the info text and
     * empty-result view is left unchanged.
     */
    protected boolean isEmptyScreenMessageSupported() {
        return true;
    }

    /**
     * Hook that shows the options button and switches the main button to the background variant
     * used beside it.
     */
    protected boolean allowSearchWithOptions() {
        return false;
    }

    private String mEmptyScreenMessage;
    public String getEmptyScreenMessage() {
        return this.mEmptyScreenMessage;
    }
    public void setEmptyScreenMessage(String emptyScreenMessage) {
        this.mEmptyScreenMessage = emptyScreenMessage;
        this.invalidateView();
    }

    /**
     * While loading, turns off the search field and the navigation bar's left button, if one
     * exists; a later non-loading call turns them back on.
     */
    protected void invalidateView() {
        if (this.searchFooter == null) {
            return;
        }

        Button backButton = this.getNavigationItem().getLeftButton();
        boolean isLoading = this.getState() == State.Loading;

        this.invalidateSearchFooterView();
        this.getSearchTextView().setEnabled(!isLoading);

        if (backButton != null) {
            backButton.setEnabled(!isLoading);
        }
    }

    private void invalidateSearchFooterView() {
        if (this.searchFooter == null) {
            return;
        }

        boolean hasEmptyScreenMessage = !TextUtils.isEmpty(this.getEmptyScreenMessage());
        boolean emptyScreenMessageSupported = this.isEmptyScreenMessageSupported();

        boolean isLoading = this.getState() == State.Loading;
        boolean isSearchButtonEnabled = this.isSearchButtonEnabled();
        // Loading shows neither control. Not loading shows the button if searching is enabled,
        // otherwise the description.
        boolean showSearchButton = !isLoading && isSearchButtonEnabled;
        boolean searchDescriptionVisible = !isLoading && !isSearchButtonEnabled;

        // A non-empty empty-screen message hides both. For example, Default state with searching
        // enabled and the message "No results" shows only the empty-result view.
        if (emptyScreenMessageSupported) {
            showSearchButton = showSearchButton && !hasEmptyScreenMessage;
            searchDescriptionVisible = searchDescriptionVisible && !hasEmptyScreenMessage;
        }

        this.searchFooter.buttonContainer.setVisibility(showSearchButton ? View.VISIBLE : View.GONE);
        this.searchFooter.optionsButton.setVisibility(this.allowSearchWithOptions() ? View.VISIBLE : View.GONE);
        this.searchFooter.searchDescriptionTextView.setVisibility(searchDescriptionVisible ? View.VISIBLE : View.GONE);

        String searchButtonTitle = this.getSearchButtonTitle();

        if (!TextUtils.equals(mLastSearchButtonText, searchButtonTitle)) {
            this.searchFooter.button.setText(searchButtonTitle);
            mLastSearchButtonText = searchButtonTitle;
        }

        // The description reuses the search button title as its text.
        if (!TextUtils.equals(mLastSearchDescriptionText, searchButtonTitle)) {
            this.searchFooter.searchDescriptionTextView.setText(searchButtonTitle);
            mLastSearchDescriptionText = searchButtonTitle;
        }

        this.searchFooter.progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        this.searchFooter.setupButtonBackground(this.allowSearchWithOptions());

        String errorMessage = this.getErrorMessage();
        // When empty messages are supported, the info text is blanked while loading; otherwise it
        // shows the current error.
        this.searchFooter.infoTextView.setText(emptyScreenMessageSupported && isLoading ? "" : errorMessage);

        if (!emptyScreenMessageSupported) {
            return;
        }

        // An empty or null error hides the info line.
        this.searchFooter.infoTextView.setVisibility(TextUtils.isEmpty(errorMessage) ? View.GONE : View.VISIBLE);

        String emptyScreenMessage = this.getEmptyScreenMessage();
        this.searchFooter.emptyResultTextView.setText(hasEmptyScreenMessage ? emptyScreenMessage : "");
        this.searchFooter.emptyResultView.setVisibility(hasEmptyScreenMessage ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSearchQueryChanged(String filter) {
        // Clears the previous search's error before the base class handles the new query.
        setErrorMessage(null);
        super.onSearchQueryChanged(filter);
    }

    @Override
    protected abstract String searchSelectionFromSearchString(String search);
}

/*
 * Hosts the inventory search screen inside an embedded navigation stack and supplies its Cancel
 * and Search buttons. The search fragment and navigation fragment are created once in the
 * constructor and reused, so the title, buttons and listener are applied to the same instances
 * each time onCreateView runs. Cancel notifies the close listener, then finishes and resets the
 * search. Search runs the query. The search fragment reports its state back through
 * onStateChanged, which disables Search while a load is in progress.
 */
package com.velmeren.UI.Modules.Register.Subpages.SearchInventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SearchInventoryContainerFragment extends RegisterSubPageFragment implements SearchInventoryFragment.EventListener {
    /**
     * Both children are created in the constructor and held for the container's lifetime, so query
     * and reset calls made before the view exists still reach the search fragment.
     */
    private final NavigationFragment mSearchNavigation;
    private final SearchInventoryFragment mSearchFragment;
    private String mSearchQuery;

    public SearchInventoryContainerFragment() {
        mSearchNavigation = new NavigationFragment();
        mSearchFragment = new SearchInventoryFragment();
        setTitleResId(R.string.ic_search);
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * The query is stored here and forwarded at once, so getSearchQuery and the child fragment
     * stay in agreement.
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        mSearchFragment.setSearchQuery(searchQuery);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        mSearchFragment.resetToInitialState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.velmeren.R.layout.fragment_search_inventory_container, container, false);

        // The navigation item's title and buttons are configured before the fragment is pushed
        // onto the embedded navigation stack.
        mSearchFragment.getNavigationItem().setTitle(com.velmeren.R.string.register_subpage_search_inventory);
        initializeCancelButton();
        initializeSearchButton();
        mSearchFragment.setListener(this);

        mSearchNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        mSearchNavigation.pushFragmentAnimated(mSearchFragment, false);

        // replace rather than add keeps a single navigation fragment in the container when the
        // view is recreated.
        getChildFragmentManager()
                .beginTransaction()
                .replace(com.velmeren.R.id.search_container, mSearchNavigation)
                .commit();

        return view;
    }

    private void initializeCancelButton() {
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(
            getActivity(), null, R.attr.ic_theme_cancelbutton_style
        );
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyListenerOnCloseEvent();
            }
        });
        mSearchFragment.getNavigationItem().setLeftButton(cancelButton);
    }

    private void initializeSearchButton() {
        Button searchButton = new FontRobotoMediumGlyphButton(
            getActivity(), null, R.attr.ic_theme_navigationdonebutton_style
        );
        searchButton.setText(com.velmeren.R.string.app_general_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSearchFragment.runSearch();
            }
        });
        mSearchFragment.getNavigationItem().setRightButton(searchButton);
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        super.notifyListenerOnCloseEvent();
        mSearchFragment.finishSearchIfNeeded();
        mSearchFragment.resetToInitialState();
    }

    @Override
    public void onStateChanged(SearchInventoryFragment.State newState) {
        // The button is enabled for every state except LOADING, so a new search cannot start while
        // one is loading.
        Button rightButton = mSearchFragment.getNavigationItem().getRightButton();
        if (rightButton != null) {
            rightButton.setEnabled(newState != SearchInventoryFragment.State.LOADING);
        }
    }
}

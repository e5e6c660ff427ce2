/*
 * Wraps one settings page in an embedded navigation stack, so that the page can push its sub-pages
 * inside the tab. Focus clearing and saving are passed on to the wrapped page. The page is given
 * at construction, and onCreateView places the navigation in the layout's container.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;

/**
 * One tab of Settings → Features: holds the tab's settings page in its own navigation, so the
 * page can open sub-pages (tip levels, rebook frequency) in place.
 */
public class FeaturesPageContainer extends SettingsSubPageFragment {

    private final SettingsSubPageFragment mPage;
    private final com.velmeren.isskit.UI.Components.Navigation.NavigationFragment mNavigation =
            new com.velmeren.isskit.UI.Components.Navigation.NavigationFragment();

    /**
     * With no page, the tab shows an empty navigation and saving succeeds at once.
     */
    public FeaturesPageContainer() {
        this(null);
    }

    public FeaturesPageContainer(SettingsSubPageFragment page) {
        mPage = page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);
        // When the view is created again, the navigation already holds the page, so the page is
        // not pushed a second time.
        if (mPage != null && mNavigation.getFragments().isEmpty()) {
            mNavigation.setType(com.velmeren.isskit.UI.Components.Navigation.NavigationFragment.NavigationType.EMBEDDED);
            mNavigation.setNavigationBarHiddenAnimated(true, false);
            mNavigation.pushFragmentAnimated(mPage, false);
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigation)
                .commit();
        return view;
    }

    @Override
    public void clearFocus() {
        if (mPage != null) {
            mPage.clearFocus();
        }
    }

    @Override
    protected boolean onSave() {
        // A container without a page has nothing to save, which counts as success.
        return mPage == null || mPage.onSave();
    }
}

package com.velmeren.UI.Shared.Components.Listeners;

import com.google.android.material.tabs.TabLayout;

/**
 * A TabLayout listener whose callbacks do nothing, so a caller overrides only the one it needs.
 */
public class SimpleTabSelectedListener implements TabLayout.OnTabSelectedListener {

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}

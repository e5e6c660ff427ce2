/*
 * Shows a settings screen with two tabbed sub-pages, General and Advanced, each wrapped in a
 * FeaturesPageContainer and paged through a view pager. onCreate fills the sub-page list,
 * onCreateView builds tabs tagged with their Subpage value and installs an adapter that maps each
 * tab to a sub-page by the tag's ordinal. A pending Subpage to select is held until the fragment
 * has a view and is resumed, then cleared. The save button in the navigation bar clears focus in
 * each sub-page.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.ICViewPager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class FeaturesTabContainer extends SettingsSubPageFragment {
    /**
     * The order of these constants must match the order sub-pages are added in onCreate, because
     * the adapter indexes the sub-page list by ordinal: General is 0 and Advanced is 1.
     */
    public enum Subpage {
        General,
        Advanced
    }

    private List<SettingsSubPageFragment> mSubPages = new ArrayList<>();
    private boolean mHideSubPagesTabs = false;

    /**
     * Null means no selection is pending; selectInitialTab resets it to null once the matching tab
     * is selected.
     */
    private Subpage mSubpageToSelect = null;

    public List<SettingsSubPageFragment> getSubPages() {
        return mSubPages;
    }

    public Subpage getSubpageToSelect() {
        return mSubpageToSelect;
    }

    public void setSubpageToSelect(Subpage val) {
        mSubpageToSelect = val;
    }

    // UI components
    private TabLayout mTabLayout;
    private ICViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of these two calls fixes which sub-page each Subpage ordinal reaches.
        getSubPages().add(new FeaturesPageContainer(new FeaturesGeneralFragment()));
        getSubPages().add(new FeaturesPageContainer(new FeaturesAdvancedFragment()));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_new_features, container, false);

        mTabLayout = view.findViewById(R.id.setting_tab_layout);
        mViewPager = view.findViewById(R.id.pager);

        // Selecting a tab moves the pager to that tab's position.
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // Falls back to General when no caller chose a sub-page before the view was built.
        if (getSubpageToSelect() == null) {
            setSubpageToSelect(Subpage.General);
        }
        updateTabsSettings();
        // During onCreateView the fragment has no view yet and is not resumed, so this returns
        // early and onResume does the actual selection.
        selectInitialTab();

        initNavigationButton();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        selectInitialTab();
    }

    private void initNavigationButton() {
        Button saveButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        saveButton.setText(com.velmeren.isskit.R.string.action_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ICFragment f : getSubPages()) {
                    f.clearFocus();
                }
            }
        });

        getNavigationItem().setRightButton(saveButton);
    }

    private void updateTabsSettings() {
        if (mTabLayout == null) {
            return;
        }

        mTabLayout.setVisibility(mHideSubPagesTabs ? View.GONE : View.VISIBLE);

        // The old adapter is detached before the tabs are cleared because the adapter reads its
        // count and tags from mTabLayout; the new one is installed only after the tabs exist, so
        // it sees the final count.
        mViewPager.setAdapter(null);
        mTabLayout.removeAllTabs();

        initTab(Subpage.General, LocalizationManager.getString(R.string.general), true);
        initTab(Subpage.Advanced, LocalizationManager.getString(R.string.advanced), true);

        mViewPager.setAdapter(new PageAdapter(getChildFragmentManager()));
    }

    private void selectInitialTab() {
        View view = getView();
        if ((view == null) || !isResumed()) {
            return;
        }

        TabLayout.Tab tabToSelect = getTabForSubpage(getSubpageToSelect());
        if (tabToSelect != null) {
            tabToSelect.select();
            // Cleared only when a tab matched, so a later resume does not select again, while an
            // unmatched sub-page stays pending.
            setSubpageToSelect(null);
        }
    }

    protected void initTab(Subpage pageIndex, String pageName, boolean pageShouldBeShown) {
        if (!pageShouldBeShown) {
            return;
        }

        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setCustomView(R.layout.tab_feature_setting);
        View tabCustomView = tab.getCustomView();
        // Without a custom view the tab is not added, which also lowers the adapter's count.
        if (tabCustomView == null) {
            return;
        }

        TextView tabName = (TextView)tabCustomView.findViewById(R.id.tab_name);
        tabName.setText(pageName);

        // getTabForSubpage and the adapter both identify a tab by this tag.
        tab.setTag(pageIndex);
        mTabLayout.addTab(tab);
    }

    private TabLayout.Tab getTabForSubpage(Subpage subpage) {
        if ((subpage == null) || (mTabLayout == null)) {
            return null;
        }

        // Linear scan returning the first tab whose tag equals the requested sub-page, or null if
        // none does.
        int tabCount = mTabLayout.getTabCount();
        if (tabCount > 0) {
            for (int i = 0; i < tabCount; i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                Subpage tabSubpage = (tab != null) ? (Subpage)tab.getTag() : null;
                if ((tabSubpage != null) && (tabSubpage == subpage)) {
                    return tab;
                }
            }
        }

        return null;
    }

    final class PageAdapter extends FragmentStatePagerAdapter {

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // An untagged or missing tab falls back to its position; otherwise, for example, a tab
            // tagged Advanced at any position yields sub-page ordinal 1.
            TabLayout.Tab tab = mTabLayout.getTabAt(position);
            if (tab == null) {
                return getSubPages().get(position);
            }

            Subpage subpage = (Subpage)tab.getTag();
            if(subpage == null) {
                return getSubPages().get(position);
            }

            return getSubPages().get(subpage.ordinal());
        }

        @Override
        public int getCount() {
            return mTabLayout.getTabCount();
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no saved fragment state for restoring the
            // pages.
            return null;
        }
    }
}

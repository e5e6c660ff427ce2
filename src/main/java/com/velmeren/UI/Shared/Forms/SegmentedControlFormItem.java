/*
 * A form row whose value is one of a list of option models, shown as tabs in a TabLayout.
 * invalidateSegmentedGroup rebuilds the tabs, either from a layout resource titled per model or
 * from a TabsAdapter's custom views. Each tab's custom view is tagged with its model index, which
 * onTabSelected maps back to a model and stores as the value. invalidateView selects the tab that
 * matches the current value while the listener is detached, so the selection does not feed back
 * into setValue.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedControlFormItem extends TitleValueFormItem<Object> implements TabLayout.OnTabSelectedListener {

    /**
     * Supplies the custom view for the tab at a position; the row tags that view with the position
     * itself.
     */
    public interface TabsAdapter {
        View createView(int position, Object model);
    }

    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;
    /**
     * Raw list, never null after setOptionsModels, which swaps null for an empty list.
     */
    private List mOptionModels = new ArrayList();
    private TabsAdapter mTabsAdapter;
    private TabLayout mTabLayout;
    private int mTabResId;

    public SegmentedControlFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    public List getOptionModels() {
        return mOptionModels;
    }

    public void setOptionsModels(List mOptionModels) {
        this.mOptionModels = mOptionModels != null ? mOptionModels: new ArrayList<>();
        invalidateSegmentedGroup();
    }

    /**
     * The converter is set first so that the tab titles built during the rebuild use it.
     */
    public void setOptionsModels(List models, ListHelper.ItemDelegate<Object, String> mItemTextConverter) {
        setItemTextConverter(mItemTextConverter);
        setOptionsModels(models);
    }

    public void setTabsAdapter(TabsAdapter adapter) {
        this.mTabsAdapter = adapter;
        invalidateSegmentedGroup();
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.SegmentedControlFormItem, 0, 0);

        // The tab layout can be chosen in XML and otherwise defaults to getRadioButtonResourceId.
        mTabResId = a.getResourceId(R.styleable.SegmentedControlFormItem_tabLayoutFileName, getRadioButtonResourceId());

        mTabLayout = findViewById(com.velmeren.R.id.tabLayout);

        a.recycle();
    }

    @Override
    protected int getLayoutResourceId() {
        return com.velmeren.R.layout.form_item_segmented_control;
    }

    protected int getRadioButtonResourceId() {
        return com.velmeren.R.layout.item_tab_text;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        if (mTabLayout == null) {
            return;
        }
        mTabLayout.setEnabled(isInEditableState());
        // indexOf matches by equals. A null value, or one not in the list, gives -1, so getTabAt
        // returns null and no tab is selected.
        int selectedIndex = getValue() != null ? getOptionModels().indexOf(getValue()) : -1;
        // Detaching the listener stops select() from calling onTabSelected and so setValue again.
        mTabLayout.setOnTabSelectedListener(null);
        TabLayout.Tab selectedTab = mTabLayout.getTabAt(selectedIndex);
        if (selectedTab != null) {
            selectedTab.select();
        }
        mTabLayout.setOnTabSelectedListener(this);
    }

    /**
     * Unlike invalidateView, this dereferences mTabLayout without a null check, so it must only
     * run after instanceInitialize.
     */
    public void invalidateSegmentedGroup() {
        // Adding the first tab selects it, so the listener is detached while the tabs are rebuilt.
        mTabLayout.setOnTabSelectedListener(null);
        mTabLayout.removeAllTabs();
        if (mTabsAdapter == null) {
            createTabs();
        } else {
            for (int i = 0; i < mOptionModels.size(); i++) {
                TabLayout.Tab tab = mTabLayout.newTab();
                View view = mTabsAdapter.createView(i, mOptionModels.get(i));
                // The index tag is what onTabSelected uses to find the model.
                view.setTag(i);
                tab.setCustomView(view);
                mTabLayout.addTab(tab);
            }
        }
        // Reselects the tab for the current value and reattaches the listener detached above.
        invalidateView();
    }

    private void createTabs() {
        for (Object model: getOptionModels()) {
            TabLayout.Tab newTab = mTabLayout.newTab();
            newTab.setCustomView(mTabResId);
            newTab.setText(getModelTitle(model));
            // indexOf returns the first equal model, so duplicates share a tag. Models [A, B, A]
            // get tags 0, 1, 0, and picking the third tab selects the first A.
            newTab.getCustomView().setTag(getOptionModels().indexOf(model));
            mTabLayout.addTab(newTab);
        }
    }

    private String getModelTitle(Object model) {
        if (getItemTextConverter() == null) {
            // Without a converter, the model's own toString becomes the tab title.
            return model.toString();
        } else {
            return getItemTextConverter().getItem(model);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Maps the tapped tab's index tag back to its model.
        setValue(getOptionModels().get((Integer) tab.getCustomView().getTag()));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
        return mItemTextConverter;
    }

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> converter) {
        mItemTextConverter = converter;
    }

}

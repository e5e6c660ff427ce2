/*
 * Hosts the AttributesWithModifiersFragment as the first page of an embedded navigation stack,
 * reusing the base container's layout and its cancel and done wiring. Button events from the form
 * go through a ForwardingListener, so the page's listener receives this container. Whether the
 * form's modifiers area shows is kept in mUseModifiersLayout. That flag is applied when set and
 * again on each resume, because the form's view may not exist when the setter runs.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.BaseAttributesContainerFragment;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * A menu item's attributes as a page of the restaurant register (in place of the menu): items
 * without modifiers, or all items when modifiers are set to the embedded layout.
 */
public class AttributesContainerFragment extends BaseAttributesContainerFragment implements MenuItemAttributesContainer {

    private final AttributesWithModifiersFragment mAttributesFragment = new AttributesWithModifiersFragment();
    private final ForwardingListener mForwardingListener = new ForwardingListener(this);
    /**
     * Starts true, so the modifiers area shows until it is switched off.
     */
    private boolean mUseModifiersLayout = true;

    /** False for an item with neither modifiers nor related products: the modifiers area hides. */
    public void setUseModifiersLayout(boolean useModifiersLayout) {
        mUseModifiersLayout = useModifiersLayout;
        invalidateModifiersLayout();
    }

    @Override
    public void setItemControlsListener(ItemControlsListener listener) {
        mForwardingListener.setListener(listener);
    }

    @Override
    public RestaurantAttributesFragment getMenuItemAttributesForm() {
        return mAttributesFragment;
    }

    @Override
    public void close() {
        // Unlike the popup container, this page has no dialog to dismiss; closing is reported
        // through the base class instead.
        notifyListenerOnCloseEvent();
    }

    @Override
    protected BaseAttributesFragment getAttributesFragment() {
        return mAttributesFragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_product_attributes_container;
    }

    @Override
    protected View.OnClickListener getOnCancelListener() {
        return v -> close();
    }

    @Override
    protected View.OnClickListener getOnDoneListener() {
        // Done reports a save with shouldClose true and this container as the source.
        return v -> mForwardingListener.onSaveButtonClicked(this, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mAttributesFragment.setListener(mForwardingListener);

        // mAttributesNavigation comes from the base class. The form is pushed only when the stack
        // is empty, so creating the view again does not push it a second time.
        mAttributesNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        if (mAttributesNavigation.getFragments().isEmpty()) {
            mAttributesNavigation.pushFragmentAnimated(mAttributesFragment, false);
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.attributes_container, mAttributesNavigation)
                .commit();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateModifiersLayout();
    }

    private void invalidateModifiersLayout() {
        // If the form's view or its modifiers layout is not there yet, nothing changes here and
        // onResume applies the flag later.
        View formView = mAttributesFragment.getView();
        View modifiersLayout = formView != null ? formView.findViewById(R.id.modifiers_layout) : null;
        if (modifiersLayout != null) {
            modifiersLayout.setVisibility(mUseModifiersLayout ? View.VISIBLE : View.GONE);
        }
    }
}

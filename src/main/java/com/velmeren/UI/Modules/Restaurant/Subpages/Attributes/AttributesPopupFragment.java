/*
 * Places the same AttributesWithModifiersFragment used by the embedded page into a popup layout
 * with its own cancel and save buttons. Button events go through a ForwardingListener, so the
 * listener receives this popup, and close dismisses it. The order item is handed straight to the
 * form. The form is created with the popup, so the setters work before it is shown.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * A menu item's attributes with its modifiers as a popup over the restaurant register.
 */
public class AttributesPopupFragment extends PopupFragment implements MenuItemAttributesContainer {

    private final AttributesWithModifiersFragment mAttributesFragment = new AttributesWithModifiersFragment();
    private final ForwardingListener mForwardingListener = new ForwardingListener(this);

    @Override
    public void setOrderItem(DBOrderItem item) {
        mAttributesFragment.setOrderItem(item);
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
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_attributes, container, false);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> close());
        Button saveButton = view.findViewById(R.id.save_button);
        // Save reports with shouldClose true and this popup as the container.
        saveButton.setOnClickListener(v -> mForwardingListener.onSaveButtonClicked(this, true));

        // The forwarder is set on the form on each view creation, before the form is attached to
        // the container.
        mAttributesFragment.setListener(mForwardingListener);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.attributes_container, mAttributesFragment)
                .commit();
        return view;
    }
}

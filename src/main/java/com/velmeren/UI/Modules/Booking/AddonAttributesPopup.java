/*
 * Shows AddonAttributesFragment in a popup that returns 0.7 for both its display width and height
 * percentages. The static show methods store the product service, employee, picker item, listener
 * and provider flag on a new popup. onCreateView passes these to AddonAttributesFragment.prepare,
 * adds its own top-bar close and save buttons, and puts the form into a NavigationFragment in the
 * container. Saving dismisses the popup only when the form's onSave succeeds, while closing or
 * cancelling always dismisses it.
 */
package com.velmeren.UI.Modules.Booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.Specific.AddOnPickerItem;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class AddonAttributesPopup extends PopupFragment {
    /**
     * The form and its navigation container are created once for each popup instance.
     */
    private final AddonAttributesFragment mAddonAttributesFragment = new AddonAttributesFragment();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private DBProductService mProductService;
    private DBEmployee mEmployee;
    private AddOnPickerItem mAddOnPickerItem;
    /**
     * Controls whether the form shows the salesperson selector.
     */
    private boolean mShowProvider;
    /**
     * Receives the filled ItemSelectionInfo when the form saves; prepare passes it on to the
     * fragment.
     */
    private AddonAttributesFragment.AddonListener mAddonListener;

    public boolean isShowProvider() {
        return mShowProvider;
    }

    public void setShowProvider(boolean showProvider) {
        mShowProvider = showProvider;
    }

    public AddOnPickerItem getAddOnPickerItem() {
        return mAddOnPickerItem;
    }

    public void setAddOnPickerItem(AddOnPickerItem addOnPickerItem) {
        mAddOnPickerItem = addOnPickerItem;
    }

    public AddonAttributesFragment.AddonListener getAddonListener() {
        return mAddonListener;
    }

    public void setAddonListener(AddonAttributesFragment.AddonListener addonListener) {
        mAddonListener = addonListener;
    }

    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(DBProductService productService) {
        mProductService = productService;
    }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    public static void show(final FragmentManager fragmentManager,
                            DBProductService service,
                            DBEmployee employee,
                            final AddonAttributesFragment.AddonListener listener) {
        // Short form of show: no picker item, and the provider selector is shown.
        show(fragmentManager, service, employee, null, listener, true);
    }

    public static void show(final FragmentManager fragmentManager,
                            DBProductService service,
                            DBEmployee employee,
                            AddOnPickerItem addOnPickerItem,
                            final AddonAttributesFragment.AddonListener listener,
                            boolean shouldShowProvider) {
        AddonAttributesPopup popup = new AddonAttributesPopup();

        popup.setProductService(service);
        popup.setEmployee(employee);
        popup.setAddOnPickerItem(addOnPickerItem);
        popup.setAddonListener(listener);
        popup.setShowProvider(shouldShowProvider);

        // The class name serves as the fragment tag.
        popup.show(fragmentManager, AddonAttributesPopup.class.getName());
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.7f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_container, container, false);

        View.OnClickListener saveButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onSave returns false when validation fails, which keeps the popup open so the
                // values can be corrected.
                if (!mAddonAttributesFragment.onSave()) {
                    return;
                }
                dismiss();
            }
        };

        View.OnClickListener closeButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        // Runs before the child fragment's view is built, because that fragment's onCreateView
        // reads the values prepare sets.
        AddonAttributesFragment.prepare(mAddonAttributesFragment,
                getActivity(),
                getProductService(),
                getEmployee(),
                getAddonListener(),
                getAddOnPickerItem(),
                saveButtonListener,
                closeButtonListener,
                isShowProvider());

        // These top-bar buttons are set after prepare, so the save button replaces the close
        // button that prepare placed on the right, and close moves to the left.
        Button saveButton = new FontRobotoMediumGlyphButton(getActivity(),
                null,
                com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(),
                null,
                com.velmeren.isskit.R.attr.ic_theme_closebutton_style);

        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(saveButtonListener);
        closeButton.setOnClickListener(closeButtonListener);

        mAddonAttributesFragment.getNavigationItem().setLeftButton(closeButton);
        mAddonAttributesFragment.getNavigationItem().setRightButton(saveButton);

        // The form is pushed without animation, and then the navigation fragment is placed in the
        // popup's container through the child fragment manager.
        mNavigationFragment.pushFragmentAnimated(mAddonAttributesFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        return rootView;
    }
}

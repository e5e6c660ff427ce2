package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import androidx.fragment.app.Fragment;

import com.velmeren.UI.Shared.Forms.FormFragment;

/**
 * The form of a drawer operation (open or close). It keeps the counted total and the counted
 * denominations; a new total is passed on to the operation page around it.
 */
public abstract class DrawerFormFragment extends FormFragment {
    private Double mTotalInDrawer = 0.0;
    private String mDrawerDenominations;

    public Double getTotalInDrawer() {
        return mTotalInDrawer;
    }

    public void setTotalInDrawer(Double totalInDrawer) {
        mTotalInDrawer = totalInDrawer == null ? 0.0 : totalInDrawer;

        Fragment parent = getParentFragment();
        if (parent instanceof DrawerOperationFragment) {
            ((DrawerOperationFragment) parent).onFormTotalInDrawerChanged(mTotalInDrawer);
        }
    }

    /**
     * The denominations counted, as the JSON CurrencyDenominationFragment gives.
     */
    public String getDrawerDenominations() {
        return mDrawerDenominations;
    }

    public void setDrawerDenominations(String drawerDenominations) {
        mDrawerDenominations = drawerDenominations;
    }

    public abstract void reloadData();
}

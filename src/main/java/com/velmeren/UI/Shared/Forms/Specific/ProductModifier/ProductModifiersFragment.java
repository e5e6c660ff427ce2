package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.res.Resources;

import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The product modifiers page; its grids (modifiers, related products) share its column count.
 */
public class ProductModifiersFragment extends ICFragment {

    /**
     * Four columns on screens at least 600dp wide at their narrowest (tablets), two on phones.
     */
    public static int getNumberOfItemsPerRow() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600 ? 4 : 2;
    }
}

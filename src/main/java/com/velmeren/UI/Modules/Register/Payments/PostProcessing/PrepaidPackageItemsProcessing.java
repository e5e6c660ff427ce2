package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.PrepaidPackageProcessingFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

/**
 * Sends the order's prepaid package items and stored discounts to the server (the page does it
 * when shown) and goes on once all are processed.
 */
public class PrepaidPackageItemsProcessing extends PostPaymentsProcessing implements PrepaidPackageProcessingFragment.EventListener {

    private final PrepaidPackageProcessingFragment mFragment = new PrepaidPackageProcessingFragment();

    public PrepaidPackageItemsProcessing(List<DBOrderItem> items, List<DBOrderDiscount> discounts) {
        setTitle(LocalizationManager.getString(R.string.register_prepaid_packages_processing));
        mFragment.setItems(items);
        mFragment.setDiscounts(discounts);
        mFragment.setListener(this);
        setFragment(mFragment);
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        mFragment.setOrder(order);
    }

    @Override
    public void onAllPrepaidPackageItemsProcessed() {
        onSuccess();
    }
}

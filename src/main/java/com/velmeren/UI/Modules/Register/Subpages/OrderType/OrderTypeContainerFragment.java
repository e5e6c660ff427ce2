/*
 * Register sub-page for editing an order's shipping or order type. It places an OrderTypeFragment
 * in an embedded navigation stack with Cancel and Done buttons. setOrder and setOrderType pass
 * their values to that form. Done validates the form, may ask whether existing items should follow
 * the new shipping choice, then writes the form into the order, closes the page and reports
 * onOrderShippingDidChange. Cancel only closes.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderType;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class OrderTypeContainerFragment extends RegisterSubPageFragment {

    private final NavigationFragment mOrderTypeNavigation = new NavigationFragment();
    private final OrderTypeFragment mOrderTypeFragment = new OrderTypeFragment();

    /**
     * Adds a shipping-change callback to the usual sub-page close and badge events.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onOrderShippingDidChange(DBOrder order);
    }

    @Override
    public OrderTypeContainerFragment.EventListener getListener() {
        // The listener set on this page must implement this interface, or the cast throws
        // ClassCastException.
        return (OrderTypeContainerFragment.EventListener) super.getListener();
    }

    public OrderTypeContainerFragment() {
        this.setTitleResId(R.string.ic_local_shipping);
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        this.mOrderTypeFragment.setOrder(order);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.velmeren.R.layout.fragment_order_type_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

        Button doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        // Restaurants see the title as "order type"; other businesses see it as shipping.
        int titleResId = com.velmeren.R.string.register_subpage_shipping;
        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            titleResId = com.velmeren.R.string.restaurant_order_type;
        }
        this.mOrderTypeFragment.getNavigationItem().setTitle(titleResId);
        this.mOrderTypeFragment.getNavigationItem().setLeftButton(cancelButton);
        this.mOrderTypeFragment.getNavigationItem().setRightButton(doneButton);
        // Right padding is set to zero, as on the notes sub-page.
        this.mOrderTypeFragment.getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);

        this.mOrderTypeNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        this.mOrderTypeNavigation.pushFragmentAnimated(this.mOrderTypeFragment, false);

        getChildFragmentManager().beginTransaction()
            .replace(com.velmeren.R.id.order_type_container, this.mOrderTypeNavigation)
            .commit();

        return view;
    }

    public void setOrderType(DBOrderType orderType) {
        // The value goes straight to the form fragment; this page keeps no copy of it.
        this.mOrderTypeFragment.setOrderType(orderType);
    }

    private void onDoneClicked() {
        DBOrder order = this.getOrder();
        // With no order or an invalid form, the click does nothing and the page stays open.
        if (order == null || !this.mOrderTypeFragment.validateItemValues()) {
            return;
        }

        // All three paths share this step. formToModel runs first, so the listener reads the
        // updated order when it gets the close event and then the change event.
        final Runnable actionRunnable = new Runnable() {
            @Override
            public void run() {
                OrderTypeContainerFragment.this.mOrderTypeFragment.formToModel();

                OrderTypeContainerFragment.this.notifyListenerOnCloseEvent();
                OrderTypeContainerFragment.this.notifyListenerOfChange();
            }
        };

        // Items are updated by default. Only the first dialog button below turns this off before
        // the form is applied.
        this.mOrderTypeFragment.setShouldUpdateItems(true);

        // Restaurants, and orders whose items do not mix shipping options, skip the prompt and
        // apply with item updating on.
        if (DBCompany.getCurrentBusinessType().isRestaurant() || !order.hasItemsWithMixedShippingOptions()) {
            actionRunnable.run();
            return;
        }

        // The first listener goes with the "no" label: it clears the update flag, then applies.
        // The second goes with the "yes" label and applies with the flag still set. Both close the
        // dialog before running the action.
        ICAlertDialog
            .confirm(
                com.velmeren.R.string.app_general_please_confirm,
                com.velmeren.R.string.shipping_confirm_update_items_prompt,
                com.velmeren.R.string.shipping_confirm_update_items_no,
                com.velmeren.R.string.shipping_confirm_update_items_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OrderTypeContainerFragment.this.mOrderTypeFragment.setShouldUpdateItems(false);
                        dialog.dismiss();
                        actionRunnable.run();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        actionRunnable.run();
                    }
                }
    )
            .show();
    }

    // Notifications

    private void notifyListenerOfChange() {
        // With no listener, the change is saved to the order but nobody is told.
        if (this.getListener() != null) {
            this.getListener().onOrderShippingDidChange(this.getOrder());
        }
    }
}

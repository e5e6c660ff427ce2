/*
 * A popup that hosts an OrderItemsFragment inside a navigation stack, with Cancel and Done
 * buttons, and sizes itself as a fraction of the display. Quantities and the maximum are passed on
 * to the inner fragment, which is created along with the popup so the setters work before it is
 * shown. Done hands the inner fragment's live quantity map to the listener and then dismisses;
 * Cancel only dismisses.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Map;

public class OrderItemsPopup extends PopupFragment {
    /**
     * Created with the popup so setOrderItems and setMaxQuantity can be called before onCreateView
     * runs.
     */
    private OrderItemsFragment mOrderItemsFragment = new OrderItemsFragment();
    private EventListener mEventListener;

    public void setOrderItems(Map<DBOrderItem, Integer> orderItems) {
        mOrderItemsFragment.setOrderItems(orderItems);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    @Override
    protected float getDisplayWidthPercent() {
        // Fraction of the display width the popup takes; the height fraction below works the same
        // way.
        return 0.44f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.66f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_order_items, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        // The fragment is pushed without animation before the navigation fragment is added to the
        // popup.
        navigationFragment.pushFragmentAnimated(mOrderItemsFragment, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; Done still dismisses when none is set.
                if (mEventListener != null) {
                    mEventListener.onItemsSelected(mOrderItemsFragment.getOrderItems());
                }
                dismiss();
            }
        });

        mOrderItemsFragment.getNavigationItem().setTitle(R.string.select_order_items);
        mOrderItemsFragment.getNavigationItem().setLeftButton(cancelButton);
        mOrderItemsFragment.getNavigationItem().setRightButton(doneButton);
        mOrderItemsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // The navigation fragment, now holding the configured item list, goes into the popup
        // layout's container.
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();

        return view;
    }

    public void setMaxQuantity(int maxQuantity) {
        mOrderItemsFragment.setMaxQuantity(maxQuantity);
    }

    /**
     * Receives the item-to-quantity map, including items left at zero.
     */
    public interface EventListener {
        void onItemsSelected(Map<DBOrderItem, Integer> items);
    }
}

/*
 * Hosts LoyaltyDiscountFragment in a popup before payment. Both Skip and a picked reward end in
 * onLoyaltyDiscountDone, which dismisses the popup and then runs the given continuation.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * Offers the loyalty rewards before the payment; Skip or a picked reward goes on with the charge.
 */
public class LoyaltyDiscountPopup extends PopupFragment implements LoyaltyDiscountFragment.EventListener {

    /**
     * Created along with the popup, so show() can hand it the order before any view exists.
     */
    private final LoyaltyDiscountFragment mFragment = new LoyaltyDiscountFragment();
    private Runnable mOnDone;

    public static LoyaltyDiscountPopup show(FragmentManager fragmentManager, DBOrder order, Runnable onDone) {
        LoyaltyDiscountPopup popup = new LoyaltyDiscountPopup();
        popup.mFragment.setOrder(order);
        popup.mOnDone = onDone;
        popup.show(fragmentManager, LoyaltyDiscountPopup.class.getName());
        return popup;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.7f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_loyalty_discount, container, false);
        Button skipButton = view.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(v -> onLoyaltyDiscountDone());

        // The popup listens to its child, so a picked reward closes it the same way Skip does.
        mFragment.setListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
        return view;
    }

    @Override
    public void onLoyaltyDiscountDone() {
        dismiss();
        // onDone may be null; the popup then only closes.
        if (mOnDone != null) {
            mOnDone.run();
        }
    }
}

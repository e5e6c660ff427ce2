/*
 * Lists the loyalty rewards the order's customer can buy with the points still unspent, and
 * applies the one tapped as an extra discount on the order. isAvailable decides whether the page
 * is worth showing. getAffordableDiscounts computes the list both there and on screen. The
 * listener is told once a reward is applied, and the order must be set before the view is created.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The point-based loyalty rewards the order's customer can afford with the points left; picking
 * one applies it to the order as a discount.
 */
public class LoyaltyDiscountFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onLoyaltyDiscountDone();
    }

    private DBOrder mOrder;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * A built-in point-based program, a synced customer, no loyalty reward applied yet and at
     * least one reward the customer's points cover.
     */
    public static boolean isAvailable(DBOrder order) {
        // Refunds, and stores without point-based discounts, never get the page.
        if (order == null || order.isRefund() || !DBLoyaltyProgram.isPointBasedDiscount()) {
            return false;
        }
        // Only one loyalty reward per order: any reward already applied hides the page.
        if (!DBCustomer.isValidSyncedCustomer(order.getCustomer()) || !order.getAppliedLoyaltyDiscounts().isEmpty()) {
            return false;
        }
        return !getAffordableDiscounts(order).isEmpty();
    }

    static List<DBDiscount> getAffordableDiscounts(DBOrder order) {
        // Points left are the customer's balance minus what this order has already spent, for
        // example 500 − 200 = 300.
        double points = order.getCustomer().rewardPoints - order.getRewardPointsSpent();
        List<DBDiscount> result = new ArrayList<>();
        for (DBDiscount discount : DBDiscount.getPointBasedDiscounts()) {
            // Rewards with no point cost are skipped. With 300 points left, a cost of 300 is
            // affordable and 301 is not.
            if (discount.pointCost != null && discount.pointCost <= points) {
                result.add(discount);
            }
        }
        return result;
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loyalty_discount, container, false);

        TextView pointsTextView = view.findViewById(R.id.points_text_view);
        ListView listView = view.findViewById(R.id.list_view);

        pointsTextView.setText(LocalizationManager.getString(R.string.register_loyalty_points_format,
                (int) (mOrder.getCustomer().rewardPoints - mOrder.getRewardPointsSpent())));

        final List<DBDiscount> discounts = getAffordableDiscounts(mOrder);
        List<String> titles = new ArrayList<>();
        for (DBDiscount discount : discounts) {
            titles.add(LocalizationManager.getString(R.string.register_loyalty_reward_format, discount.getName(), discount.pointCost));
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            // The current discounts are copied and the chosen one appended, so applyDiscounts
            // receives the existing discounts plus the reward.
            List<DBDiscount> applied = new ArrayList<>(mOrder.getAppliedDiscounts());
            applied.add(discounts.get(position));
            mOrder.applyDiscounts(applied);
            if (getListener() != null) {
                getListener().onLoyaltyDiscountDone();
            }
        });
        return view;
    }
}

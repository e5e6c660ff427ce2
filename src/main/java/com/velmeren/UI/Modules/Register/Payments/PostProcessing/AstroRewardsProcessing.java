/*
 * Turns the reward items into one redemption request for the order's customer and sends it with
 * RedeemAstroRewardsTask. It calls onSuccess when the task answers, so the post-payment chain
 * continues whether or not the redemption worked.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Syncronization.Specific.Astro.RedeemAstroRewardsTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;

import java.util.List;

/**
 * Redeems the Astro rewards the order's items use, after the payment.
 */
public class AstroRewardsProcessing extends PostPaymentsProcessing {

    /**
     * execute reads this list when it runs, and each item adds one redemption carrying its reward
     * id, Astro item id and mobile id.
     */
    private final List<DBOrderItem> mRewardItems;

    /**
     * execute reads the order back through getOrder, so it is set here, before the chain can run
     * the step.
     */
    public AstroRewardsProcessing(DBOrder order, List<DBOrderItem> rewardItems) {
        mRewardItems = rewardItems;
        setOrder(order);
    }

    @Override
    public void execute() {
        DBOrder order = getOrder();
        RedeemAstroRewardsTask.AstroRewardsRequest request = new RedeemAstroRewardsTask.AstroRewardsRequest();
        request.customerId = order.customerId;
        for (DBOrderItem item : mRewardItems) {
            RedeemAstroRewardsTask.AstroRewardItem rewardItem = new RedeemAstroRewardsTask.AstroRewardItem();
            rewardItem.rewardId = item.getAstroRewardId();
            rewardItem.astroItemId = item.getAstroItemId();
            rewardItem.itemMobileId = item.mobileId;
            request.redemptions.add(rewardItem);
        }

        new RedeemAstroRewardsTask(request, (task, success, message) -> {
            // A failed redemption is shown; the order is paid, so the chain goes on.
            if (!success) {
                ICAlertDialog.toastError(message);
            }
            onSuccess();
        }).execute();
    }
}

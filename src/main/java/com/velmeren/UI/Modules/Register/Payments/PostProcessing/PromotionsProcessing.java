package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import java.util.List;

/**
 * The promotions the order used (its marketing log ids). They travel to the server with the
 * order itself (DBOrder.marketingLogId), so this step only records them and goes on.
 */
public class PromotionsProcessing extends PostPaymentsProcessing {

    private final List<Integer> mPromotionIds;

    public PromotionsProcessing(List<Integer> promotionIds) {
        mPromotionIds = promotionIds;
    }

    @Override
    public void execute() {
        log("Promotions used by the order: %s", mPromotionIds);
        onSuccess();
    }
}

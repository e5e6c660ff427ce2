/*
 * Runs as a post-payment step with its own status page. onInit starts execute at once, which
 * activates each sold card and then signals through onAllGiftCardsProcessed, which reports success
 * to the chain.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.GiftCardProcessingFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

/**
 * Activates the gift cards sold on the order once it is paid: each card gets its sold amount as
 * its balance and is marked processed, so the next sync uploads it.
 */
public class GiftCardProcessing extends PostPaymentsProcessing implements GiftCardProcessingFragment.EventListener {

    private final List<DBOrderItem> mItems;

    public GiftCardProcessing(List<DBOrderItem> giftCardItems) {
        mItems = giftCardItems;

        String statusText = LocalizationManager.getString(R.string.register_gift_card_activation);
        setTitle(statusText);

        GiftCardProcessingFragment fragment = new GiftCardProcessingFragment();
        fragment.setStatusText(statusText);
        setFragment(fragment);
    }

    @Override
    public void onInit() {
        execute();
    }

    @Override
    public void execute() {
        for (DBOrderItem item : mItems) {
            DBGiftCard giftCard = item.getGiftCard();
            // Items without a gift card and cards already processed are skipped, so running the
            // step twice does not reset a balance.
            if (giftCard == null || giftCard.isProcessed()) {
                continue;
            }
            // A balance already set is kept; only a null remaining amount takes the card's amount.
            // For example, a card sold for 50 with no balance starts at 50.
            if (giftCard.remainingAmount == null) {
                giftCard.remainingAmount = giftCard.amount;
            }
            giftCard.isProcessed = true;
            giftCard.markAsUpdated();
            giftCard.saveWithoutRelations();
            log("Gift card activated: %s", giftCard.giftCardCode);
        }
        // Success is reported even when every item was skipped, including when the list is empty.
        onAllGiftCardsProcessed();
    }

    @Override
    public void onAllGiftCardsProcessed() {
        onSuccess();
    }
}

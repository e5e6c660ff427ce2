package com.velmeren.Syncronization.Specific.Astro;

import androidx.fragment.app.Fragment;

import com.google.gson.annotations.Expose;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.UI.Modules.Register.Subpages.Astro.AstroRewardsPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.util.Collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Astro loyalty offers' answers: per order item whether an offer was applied, whether it made
 * the item free, and the amount it takes off; and the reward items a customer may pick.
 */
public class AstroHelper {

    public static class ProcessedItem implements Serializable {
        @Expose public Long orderItemMobileId;
        @Expose public boolean isProcessed;
        @Expose public boolean isFreeItem;
        @Expose public Double amount;
    }

    public static class EligibleRewardItem implements Serializable {
        @Expose public String item_upc;
    }

    public static class ResponseData implements Serializable {
        @Expose public String transactionId;
        @Expose public List<ProcessedItem> processedItems = new ArrayList<>();
        @Expose public List<EligibleRewardItem> eligibleRewardItems = new ArrayList<>();
    }

    /** The answer's statusCode: 0 applied; NoItemToRedeemOffer asks whether to skip a free item. */
    public enum Status {
        Success(0),
        NoItemToRedeemOffer(1),
        Failed(2);

        public final int id;

        Status(int id) {
            this.id = id;
        }

        public static Status fromId(int id) {
            for (Status status : values()) {
                if (status.id == id) {
                    return status;
                }
            }
            return Failed;
        }
    }

    /** What ApplyAstroOffersTask sends: the customer, the order's lines and the free items to skip. */
    public static class AstroOffersRequest implements Serializable {
        public Integer customerId;
        public transient DBOrder order;
        public boolean skipAllOfferProgramWhenRequested;
        public List<String> offerProgramsWhenRequestedInfo;
        public List<String> skipRedeemFreeItem = new ArrayList<>();
    }

    public static class Response implements Serializable {
        @Expose public int statusCode;
        @Expose public String message;
        @Expose public ResponseData data = new ResponseData();
    }

    /** The local products whose SKU is one of the given ones. */
    public static List<DBProductService.SearchItem> getSearchProduct(List<String> skus) {
        if (skus == null || skus.isEmpty()) {
            return new ArrayList<>();
        }
        String filter = "sku IN (" + ListHelper.join(Collections.nCopies(skus.size(), "?")) + ")";
        return DBProductService.searchProducts(filter, skus.toArray(new String[0]));
    }

    /** The amount the offer takes off the item; 0 when the answer names none. */
    public static double getProcessedItemAmount(ProcessedItem processedItem, DBOrderItem orderItem) {
        return processedItem.amount != null ? processedItem.amount : 0;
    }

    /** The product field the company matches Astro items by. */
    public static DBCompany.AstroConfiguration.MatchingField getMatchingField() {
        DBCompany company = DBCompany.currentCompany();
        DBCompany.AstroConfiguration configuration = company != null ? company.getAstroConfiguration() : null;
        return DBCompany.AstroConfiguration.MatchingField.fromValue(configuration != null ? configuration.matchingField : null);
    }

    /** One line per processed item: its name and the amount the offer took off; "" when none. */
    public static String getAppliedOffersMessage(List<ProcessedItem> processedItems, DBOrder order) {
        StringBuilder message = new StringBuilder();
        if (processedItems == null || order == null) {
            return message.toString();
        }
        for (ProcessedItem processedItem : processedItems) {
            if (!processedItem.isProcessed) continue;
            DBOrderItem orderItem = order.getOrderItemByMId(processedItem.orderItemMobileId);
            if (orderItem == null) continue;
            if (message.length() > 0) {
                message.append("\n");
            }
            message.append(orderItem.name).append(": -")
                    .append(Money.formatCurrency(getProcessedItemAmount(processedItem, orderItem)));
        }
        return message.toString();
    }

    /** After the offers were cancelled: no item stays free and no processed item stays on the order. */
    public static void revertAstroFreeItemFlags(DBOrder order) {
        for (DBOrderItem item : order.getItems()) {
            if (item.isAstroFreeItem()) {
                item.setAstroFreeItem(false);
            }
        }
        order.setAstroProcessedItems(new ArrayList<ProcessedItem>());
    }

    /** Loads the customer's Astro rewards and shows them (no order to add them to). */
    public static void showAstroProfileDialog(final Fragment fragment, final DBCustomer customer) {
        if (customer == null) {
            return;
        }
        AstroRewardsSyncManager.requestAstroRewards(customer, (task, success, message, rewards) -> {
            if (fragment.getActivity() == null || !fragment.isAdded()) {
                return;
            }
            fragment.getActivity().runOnUiThread(() -> {
                if (!success) {
                    ICAlertDialog.error(message);
                    return;
                }
                AstroRewardsPopup.show(fragment.getFragmentManager(), null, customer,
                        rewards != null ? rewards : new ArrayList<GetAstroRewardsTask.AstroReward>());
            });
        });
    }
}

package com.velmeren.Syncronization.Specific.Astro;

import com.google.gson.annotations.Expose;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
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
}

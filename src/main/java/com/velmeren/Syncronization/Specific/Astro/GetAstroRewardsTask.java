/*
 * Fetches a customer's loyalty rewards from the "astro/rewards" endpoint and joins each reward to
 * the locally stored products that can satisfy it. performHttpRequest first settles on a usable
 * customer id and adds it as a request parameter. onReceivedValidJson parses the "data" node and
 * gathers the SKUs of valid rewards. It looks those SKUs up locally, drops products that carry
 * frequent-feeder discounts, and stores the remaining matches in each reward's
 * eligibleStoreProducts. Later, AstroReward's own methods use those two product lists to pick
 * eligible order items and the cheapest free item from an order.
 */
package com.velmeren.Syncronization.Specific.Astro;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

public class GetAstroRewardsTask extends AuthenticatedJsonTask {

    private TaskWithResultCompletionListener<List<AstroReward>> mListener;
    /**
     * Only its id and mobileId are read, and only when the request is sent.
     */
    private final DBCustomer mCustomer;

    private static final String mResourceUrl = "astro/rewards";

    public GetAstroRewardsTask(DBCustomer customer, TaskWithResultCompletionListener<List<AstroReward>> listener) {
        // An empty HashMap, not null, is passed as the params, and performHttpRequest later adds
        // customerId through getParams() just before sending.
        super(1, mResourceUrl, new HashMap<>());

        mCustomer = customer;
        mListener = listener;
    }

    @Override
    protected void performHttpRequest() {
        // If the passed customer has no valid id, the stored record with the same mobileId is
        // tried. When that also fails, no request is sent and onError reports it.
        Integer customerId = mCustomer.id;
        if (!SyncableEntity.isValidEntityId(customerId)) {
            DBCustomer dbCustomer = SyncableEntity.findByMobileId(DBCustomer.class, mCustomer.mobileId);
            if (dbCustomer == null || !SyncableEntity.isValidEntityId(dbCustomer.id)) {
                onError(new Exception(LocalizationManager.getString(R.string.customer_id_missing_warning)));
                return;
            }

            customerId = dbCustomer.id;
        }

        // This is the resolved id, so it can come from the stored record rather than from
        // mCustomer.
        getParams().put("customerId", customerId);

        super.performHttpRequest();
    }

    @Override
    public void stop() {
        // The listener is cleared before stopping, so a response or error that arrives afterwards
        // reaches notifyCompletionListener and is dropped.
        mListener = null;
        super.stop();
    }

    @Override
    protected void onError(Exception exception) {
        // A failure carries the exception's message and a null reward list.
        notifyCompletionListener(false, exception.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        JSONObject data = json.optJSONObject("data");

        final DBCompany company = DBCompany.currentCompany();

        // A reply with no "data" node, no current company, or Astro integration turned off is
        // reported as a failure with the generic no-data message, even though the HTTP call itself
        // succeeded.
        if (data == null || company == null || !company.enableAstroIntegration) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        List<AstroReward> result = new ArrayList<>();

        AstroRewards response = JsonParser.fromJson(data.toString(), AstroRewards.class);

        // The JSON can set rewards to null despite the field's default, and both null and empty
        // count as success with an empty list.
        if (response.rewards == null || response.rewards.isEmpty()) {
            notifyCompletionListener(true, null, result);
            return;
        }

        // The set removes duplicate SKUs across rewards, so two valid rewards that both list SKU
        // "A" add "A" only once to the lookup.
        Set<String> skuFilterValueParametersSet = new HashSet<>();

        for (AstroReward reward : response.rewards) {
            // Invalid rewards add no SKUs to the lookup, but they still reach the result in the
            // loop below.
            if (!reward.isValid) continue;

            List<String> rewardSkuList = ListHelper.select(reward.eligibleProducts, new ListHelper.ItemDelegate<AstroItem,String>() {
                @Override
                public String getItem(AstroItem itemInfo) {
                    return itemInfo.sku;
                }
            });

            skuFilterValueParametersSet.addAll(rewardSkuList);
        }

        List<String> skuFilterValueParameters = Lists.newArrayList(skuFilterValueParametersSet);

        List<DBProductService.SearchItem> availableProducts = new ArrayList<>();

        final DBCompany.AstroConfiguration astroConfiguration = company.getAstroConfiguration();

        List<DBProductService.SearchItem> possibleProducts = AstroHelper.getSearchProduct(skuFilterValueParameters);

        for (DBProductService.SearchItem product : possibleProducts) {
            // Any product with at least one frequent-feeder discount leaves the pool, so no reward
            // can select it.
            List<DBDiscount> discounts = DBDiscount.getFrequentFeederDiscountsForProduct(product.id);

            if (discounts.isEmpty()) {
                availableProducts.add(product);
            }
        }

        // Every parsed reward, valid or not, is added to the result with its store products
        // filtered from the shared pool.
        for (AstroReward reward : response.rewards) {
            // A pooled product is kept for this reward when matchProduct accepts it against at
            // least one of the reward's eligible items.
            List<DBProductService.SearchItem> inStoreProducts = ListHelper.filter(availableProducts, new ListHelper.ItemDelegate<DBProductService.SearchItem, Boolean>() {
                @Override
                public Boolean getItem(final DBProductService.SearchItem product) {
                    return ListHelper.contains(reward.eligibleProducts, new ListHelper.ItemDelegate<AstroItem, Boolean>() {
                        @Override
                        public Boolean getItem(AstroItem astroItem) {
                            return astroConfiguration.matchProduct(astroItem, product);
                        }
                    });
                }
            });

            reward.eligibleStoreProducts = inStoreProducts;

            result.add(reward);
        }

        notifyCompletionListener(true, null, result);
    }

    private void notifyCompletionListener(boolean success, String errorMessage, List<AstroReward> result) {
        if (mListener != null) {
            mListener.onCompleted(this, success, errorMessage, result);
        }
    }

    /**
     * getApplicableFreeItem returns this to tie together the reward, the chosen local product and
     * the Astro item that matched it.
     */
    public static class AstroRewardInfo {
        public AstroReward astroReward;
        public DBProductService.SearchItem localItem;
        public AstroItem astroItem;
    }

    /**
     * Mirrors the "data" node of the rewards response.
     */
    public static class AstroRewards {
        public Integer customerId;
        public List<AstroReward> rewards = new ArrayList<>();
    }

    public static class AstroReward {
        public String programName;
        public String rewardId;
        public int targetQuantity;
        public int currentQuantity;
        public int freeQuantity;
        public boolean isValid;
        public boolean addressRequired;
        public boolean emailRequired;

        public List<AstroItem> eligibleProducts = new ArrayList<>();
        /**
         * onReceivedValidJson fills this list, and it stays empty until then.
         */
        public List<DBProductService.SearchItem> eligibleStoreProducts = new ArrayList<>();

        /**
         * Returns, in their order, the order lines whose matching SKU equals that of a store
         * product or, failing that, the SKU of an eligible Astro item. Lines that are already
         * Astro reward or free items are skipped, so they never count toward a reward.
         */
        public List<DBOrderItem> getEligibleOrderItems(List<DBOrderItem> orderItems) {
            List<DBOrderItem> items = new ArrayList<>();

            if (eligibleStoreProducts.isEmpty() && eligibleProducts.isEmpty()) {
                return new ArrayList<>();
            }

            for (final DBOrderItem orderItem : orderItems) {
                if (orderItem.isAstroReward() || orderItem.isAstroFreeItem()) continue;

                boolean isApplicable = ListHelper.contains(eligibleStoreProducts, (DBProductService.SearchItem searchItem) ->
                        Objects.equals(searchItem.getMatchingSku(), orderItem.getMatchingSku())
                );

                if (!isApplicable) {
                    isApplicable = ListHelper.contains(eligibleProducts, (AstroItem astroItem) ->
                            Objects.equals(astroItem.sku, orderItem.getMatchingSku())
                    );
                }

                if (isApplicable) {
                    items.add(orderItem);
                }
            }

            return items;
        }

        /**
         * Returns null when the reward is invalid, has no store products, contains no matching
         * order line, or when no eligible Astro item matches the chosen product.
         */
        public AstroRewardInfo getApplicableFreeItem(final DBCompany.AstroConfiguration astroConfiguration, List<DBOrderItem> orderItems) {
            if (!isValid || eligibleStoreProducts.isEmpty()) return null;

            List<DBProductService.SearchItem> freeItems = new ArrayList<>();

            // Each order line adds its first SKU-matched store product, so two lines of the same
            // SKU add that product twice.
            for (final DBOrderItem orderItem : orderItems) {
                DBProductService.SearchItem localItem = ListHelper.firstOrDefault(eligibleStoreProducts, new ListHelper.ItemDelegate<DBProductService.SearchItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBProductService.SearchItem productInfo) {
                        return Objects.equals(productInfo.getMatchingSku(), orderItem.getMatchingSku());
                    }
                });

                if (localItem != null) {
                    freeItems.add(localItem);
                }
            }

            if (freeItems.isEmpty()) return null;

            // cheapest item first
            ListHelper.orderBy(freeItems, new ListHelper.ItemCompareDelegate<DBProductService.SearchItem>() {

                @Override
                public Integer compare(DBProductService.SearchItem one, DBProductService.SearchItem two) {
                    return Double.compare(one.price, two.price);
                }
            });

            // After sorting, index 0 is the lowest price, so for prices 4.50 and 2.00 the 2.00
            // product is chosen.
            final DBProductService.SearchItem searchItem = freeItems.get(0);
            AstroItem astroItem = ListHelper.firstOrDefault(eligibleProducts, new ListHelper.ItemDelegate<AstroItem, Boolean>() {
                @Override
                public Boolean getItem(AstroItem astroItemArg) {
                    return astroConfiguration.matchProduct(astroItemArg, searchItem);
                }
            });

            if (astroItem == null) return null;

            AstroRewardInfo astroRewardInfo = new AstroRewardInfo();

            astroRewardInfo.astroReward = this;
            astroRewardInfo.astroItem = astroItem;
            astroRewardInfo.localItem = searchItem;

            return astroRewardInfo;
        }

        /**
         * Email is checked before address, so at most one error dialog is shown, and false means
         * the customer cannot redeem this reward yet.
         */
        public boolean validateCustomer(DBCustomer customer) {
            if (emailRequired && TextUtils.isEmpty(customer.email)) {
                ICAlertDialog.error(R.string.astro_email_required);
                return false;
            }
            if (addressRequired && !customer.isAddressValid()) {
                ICAlertDialog.error(R.string.astro_addres_required);
                return false;
            }
            return true;
        }
    }

    public static class AstroItem {
        public String sku;
        public Double quantity;
        public String id;
    }
}

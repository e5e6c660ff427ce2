/*
 * Runs the Astro offer step after payment, in one of two modes fixed at construction from the
 * company's Astro configuration. In online mode execute sends an apply request built from the
 * order and its synced customer; a NoItemToRedeemOffer reply opens a dialog whose skip choice
 * records the reply's transaction ID and resends. In offline mode the constructor builds a
 * redemption list from the order's automated Astro discounts, execute sends it, and each item's
 * redeemed state is saved afterward. With a callback, results go to it and a processing dialog is
 * shown; otherwise onSuccess, or an error alert and goBack, end the step.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.Astro.ApplyAstroOffersTask;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.Syncronization.Specific.Astro.RedeemAstroOffersTask;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AstroOffersProcessing extends PostPaymentsProcessing {
    /**
     * Read once per instance, so a configuration change doesn't affect a step already built.
     */
    private final boolean mOnlineMode;
    /**
     * Transaction IDs of free-item offers the user chose to skip; it grows with each skip and is
     * cleared only after a successful online apply.
     */
    private final List<String> mRedeemFreeItemsToSkip = new ArrayList<>();
    /**
     * Offline redemption list; in online mode it is built empty.
     */
    private RedeemAstroOffersTask.AstroOffersRequest mRedemptions;
    /**
     * Online apply request, built by execute when missing and rebuilt on each skip.
     */
    private AstroHelper.AstroOffersRequest mAstroOffersRequest;
    /**
     * Null until a dialog is shown; only the callback path shows one.
     */
    private AlertDialog mProcessingDialog;

    /**
     * Without a callback the step shows a status fragment and reports through onSuccess or goBack.
     */
    public AstroOffersProcessing(DBOrder order) {
        this.mOnlineMode = DBCompany.AstroConfiguration.isOnlineMode();

        setRedemptions(buildRedemptions(order));
        setOrder(order);
        String statusText = LocalizationManager.getString(R.string.redeeming_astro_offers);
        setTitle(statusText);
        SimpleStatusPostProcessingFragment fragment = new SimpleStatusPostProcessingFragment();
        fragment.setStatusText(statusText);
        setFragment(fragment);
    }

    /**
     * No title or fragment is set; results are delivered to the callback.
     */
    public AstroOffersProcessing(DBOrder order, Callback<Object> callback) {
        this.mOnlineMode = DBCompany.AstroConfiguration.isOnlineMode();

        setCallback(callback);
        setRedemptions(buildRedemptions(order));
        setOrder(order);
    }

    public void setAstroOffersRequest(AstroHelper.AstroOffersRequest request) {
        mAstroOffersRequest = request;
    }
    public AstroHelper.AstroOffersRequest getAstroOffersRequest() {
        return mAstroOffersRequest;
    }

    public RedeemAstroOffersTask.AstroOffersRequest getRedemptions() {
        return mRedemptions;
    }
    public void setRedemptions(RedeemAstroOffersTask.AstroOffersRequest redemptions) {
        mRedemptions = redemptions;
    }

    public boolean isOnlineMode() {
        return mOnlineMode;
    }

    /**
     * Produces one redemption entry per offer unit of each automated Astro discount found on the
     * order's items, limited by that discount's quantity in the order.
     */
    private RedeemAstroOffersTask.AstroOffersRequest buildRedemptions(DBOrder order) {
        RedeemAstroOffersTask.AstroOffersRequest request = new RedeemAstroOffersTask.AstroOffersRequest();

        if (isOnlineMode()) {
            return request;
        }

        final DBCompany.AstroConfiguration.MatchingField matchingField = AstroHelper.getMatchingField();

        DBCustomer customer = order.getCustomer();
        // Customer fields are filled only for a valid synced customer; otherwise they keep their
        // defaults. A missing state becomes an empty abbreviation.
        if (DBCustomer.isValidSyncedCustomer(customer)) {
            request.customerId = customer.id;
            DBStateProvince state = customer.getState();
            request.email = customer.email;
            request.address = customer.address;
            request.city = customer.city;
            request.state = state == null ? "" : state.abbreviation;
            request.zip = customer.zipPostal;
        }

        List<DBDiscount> astroDiscounts = ListHelper.filter(
                order.getAppliedDiscounts(false),
                new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        return item.getDiscountSource() == DBDiscount.DiscountSource.Astro;
                    }
                }
        );

        // Grouping by coupon code gives each code one pass, even when several applied discounts
        // share it.
        final Map<String, List<DBDiscount>> groupedDiscounts = ListHelper.groupBy(
                astroDiscounts,
                new ListHelper.ItemDelegate<DBDiscount, String>() {
                    @Override
                    public String getItem(DBDiscount item) {
                        return item.couponCode;
                    }
                }
        );

        Map<Integer, Integer> autoDiscountsQuantity = order.getAutoDiscountsQuantity();
        List<DBDiscount> automatedDiscounts = DBDiscount.getAutomatedDiscounts(null, DBDiscount.DiscountSource.Astro);
        for(Map.Entry<String, List<DBDiscount>> astroDiscount: groupedDiscounts.entrySet()) {
            final String discountCode = astroDiscount.getKey();
            // The automated discount whose base discount list includes this code supplies the
            // order-level quantity and item assignments; codes with no match produce no entries.
            DBDiscount autoDiscount = ListHelper.firstOrDefault(automatedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    DBDiscount.AutomationSettingsBase settings = new DBDiscount.AutomationSettingsBase(discount, discount.automationSettings);
                    return settings.baseDiscounts.contains(discountCode);
                }
            });

            if (autoDiscount == null) {
                continue;
            }

            // totalQuantity stays fixed for the average below, while quantityLeft counts down as
            // entries are added.
            Integer totalQuantity = autoDiscountsQuantity.get(autoDiscount.id);
            Integer quantityLeft = totalQuantity;
            if (quantityLeft == null) {
                continue;
            }

            double discountTotal = 0;
            boolean needToCalculateTotal = false;

            DBDiscount discount = null;
            List<Pair<DBOrderItem, Integer>> orderItems = new ArrayList<>();
            // First pass over the items: keep those carrying this automated discount, with their
            // assigned quantities, and sum the free amounts for a 100 percent discount.
            for(DBOrderItem orderItem: order.getItems()) {
                List<DBOrderDiscount> autoDiscounts = orderItem.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically);
                final DBDiscount finalAutoDiscount = autoDiscount;
                DBOrderDiscount itemAutoDiscount = ListHelper.firstOrDefault(autoDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderDiscount item) {
                        return Objects.equals(item.discountId, finalAutoDiscount.id);
                    }
                });

                if (itemAutoDiscount == null) {
                    continue;
                }

                // The first matching item's discount supplies the external ID and name for every
                // entry of this code.
                if (discount == null) {
                    discount = itemAutoDiscount.getDiscount();
                }

                if (itemAutoDiscount.quantity != null) {
                    orderItems.add(new Pair<>(orderItem, itemAutoDiscount.quantity));
                }

                // For a 100 percent discount each entry is priced at the averaged total, e.g.
                // subtotals 10 and 6 with item discount amounts of 0 and a total quantity of 2
                // give 16 / 2 = 8 per entry.
                if (autoDiscount.getAmountType() == DBDiscount.AmountType.Percentage && autoDiscount.amount == 100) {
                    double currentTotal = Money.subtract(orderItem.getSubTotal(), itemAutoDiscount.amount);
                    discountTotal = Money.add(discountTotal, currentTotal);
                    needToCalculateTotal = true;
                }
            }

            // No item carries the automated discount, so there is nothing to redeem for this code.
            if (discount == null) {
                continue;
            }

            for(Pair<DBOrderItem, Integer> itemInfo: orderItems) {
                DBOrderItem orderItem = itemInfo.first;
                Integer discountQuantity = itemInfo.second;

                DBProductService productService = orderItem.getProductService();
                // Items without a product are skipped without using up any of the quantity.
                if (productService == null) {
                    continue;
                }

                String externalDiscountId = discount.externalId;

                // Get the current quantity of ASTRO offers to redeem
                int qty = orderItem.getAstroOffersQuantityForRedeeming(externalDiscountId, discountQuantity);

                // Store the expected quantity of offers to redeem
                orderItem.setAstroPreparedOffers(externalDiscountId, qty);

                // Each pass adds one entry, and both this loop and the item loop stop once
                // quantityLeft reaches zero.
                for(int i = 0; i < qty; i++) {
                    RedeemAstroOffersTask.AstroOfferItem offerItem = new RedeemAstroOffersTask.AstroOfferItem();
                    // The default price per entry is the item's unit price; it is replaced below
                    // by the average for a 100 percent discount.
                    double orderItemAmount = orderItem.getPrice();

                    if (needToCalculateTotal) {
                        orderItemAmount = Money.divide(discountTotal, totalQuantity);
                    }

                    offerItem.offerId = discount.externalId;
                    offerItem.offerName = discount.discountName;
                    offerItem.orderItemMobileId = orderItem.mobileId;
                    offerItem.totalPrice = orderItemAmount;

                    // The product identifier sent depends on the configured matching field: the
                    // product code for ProductCode, the SKU for any other value.
                    switch (matchingField) {
                        case ProductCode:
                            offerItem.productCode = productService.productCode;
                            break;
                        default:
                            offerItem.productCode = productService.sku;
                            break;
                    }

                    request.redemptions.add(offerItem);
                    quantityLeft--;
                    if (quantityLeft == 0) {
                        break;
                    }
                }

                if (quantityLeft == 0) {
                    break;
                }
            }
        }
        return request;
    }

    /**
     * Always false in online mode, where the list is built empty.
     */
    public boolean hasRedemptions() {
        return !getRedemptions().redemptions.isEmpty();
    }

    @Override
    public void onInit() {
        // The processing dialog is shown only on the callback path.
        if (getCallback() != null) {
            showProcessingDialog();
        }
        execute();
    }

    @Override
    public void execute() {
        if (isOnlineMode()) {
            DBOrder order = getOrder();
            // With no order the step just closes the dialog and returns, with no success or error
            // reported.
            if (order == null) {
                closeProcessingDialog();
                return;
            }
            // Built once and reused; it stays null when the order has no valid synced customer.
            if (getAstroOffersRequest() == null) {
                prepareAstroOffersRequest(null);
            }

            new ApplyAstroOffersTask(getAstroOffersRequest(), (task, success, errorMessage, result) -> {
                closeProcessingDialog();
                Callback<Object> callback = getCallback();
                // A failure with a response goes through status handling, which may offer to skip
                // a free item. A failure without a response is reported as an error.
                if (!success) {
                    if (result != null) {
                        processingResponse(result);
                    } else {
                        onError(errorMessage);
                    }
                } else {
                    // A successful apply ends the skip sequence, so later runs start with an empty
                    // skip list.
                    resetItemsToSkip();
                    if (callback != null) {
                        callback.onSuccess(result);
                    } else {
                        onSuccess();
                    }
                }
            }).execute();
        } else {
            // The offline path sends the redemption list prepared in the constructor.
            RedeemAstroOffersTask task = new RedeemAstroOffersTask(getRedemptions(), new TaskCompletionListener() {
                @Override
                public void onCompleted(ICJsonTask task, boolean success, String errorMessage) {
                    // Saved before the outcome is handled and on failure too, with the success
                    // flag passed to every item.
                    onSaveResult(success);
                    closeProcessingDialog();
                    if (!success) {
                        onError(errorMessage);
                    } else {
                        onSuccess();
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * Updates and saves every item of the order, not only those with prepared offers.
     */
    private void onSaveResult(boolean isRedeemed) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        for(DBOrderItem orderItem: order.getItems()) {
            orderItem.updateAstroRedeemedOffers(isRedeemed);
            orderItem.saveWithRelations();
        }
    }

    /**
     * With a callback the message is wrapped in an Exception for it; otherwise an error alert is
     * shown and the step goes back.
     */
    private void onError(String message) {
        Callback<Object> callback = getCallback();
        if (callback != null) {
            callback.onError(new Exception(message));
            return;
        }

        ICAlertDialog.error(message);
        goBack();
    }

    private void showProcessingDialog() {
        // Closing first keeps at most one processing dialog open at a time.
        closeProcessingDialog();

        Context context = ActivityManagerBase.getActivity();
        // With no current activity the step runs without a processing dialog.
        if (context == null) {
            return;
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        ProgressBar spinner = new ProgressBar(context);
        int paddingSize = (int) context.getResources().getDimension(R.dimen.page_content_padding);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.setMargins(0, paddingSize, 0, 0);
        spinner.setLayoutParams(spinnerParams);
        layout.addView(spinner);

        TextView spinnerMessage = new TextView(context);
        String message = LocalizationManager.getString(
                R.string.astro_note,
                LocalizationManager.getString(R.string.redeeming_astro_offers_note)
        );
        spinnerMessage.setText(message);

        paddingSize = (int) context.getResources().getDimension(R.dimen.ic_forms_form_padding);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, paddingSize, 0, 0);
        spinnerMessage.setLayoutParams(textParams);
        spinnerMessage.setTextColor(ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_default_warning_color));
        // The spinner and the warning-coloured note are stacked vertically, the note at 16 scaled
        // pixels.
        spinnerMessage.setTextSize(16);

        layout.addView(spinnerMessage);

        String title = LocalizationManager.getString(R.string.redeeming_astro_offers);
        message = LocalizationManager.getString(R.string.redeeming_astro_offers_wait);

        mProcessingDialog = ICAlertDialog.alert(title, message, layout);
    }

    /**
     * A null or already-gone dialog throws into the catch, which clears the field; after a normal
     * dismiss the field still holds the dismissed dialog.
     */
    private void closeProcessingDialog() {
        try {
            mProcessingDialog.dismiss();
        } catch (Exception e) {
            mProcessingDialog = null;
        }
    }

    /**
     * Only NoItemToRedeemOffer leads to the skip dialog; every other status reports the server
     * message as an error.
     */
    private void processingResponse(AstroHelper.Response response) {
        AstroHelper.Status status = AstroHelper.Status.fromId(response.statusCode);
        switch (status) {
            case NoItemToRedeemOffer:
                showAstroOfferDialog(response);
                break;
            default:
                onError(response.message);
                break;
        }
    }

    private void showAstroOfferDialog(AstroHelper.Response response) {
        // Reward items are matched to local products by their UPC value, passed as SKU filter
        // values.
        List<String> eligibleItemSkuList = ListHelper.select(
                response.data.eligibleRewardItems,
                eligibleRewardItem -> eligibleRewardItem.item_upc
        );
        List<String> skuFilterValueParameters = Lists.newArrayList(eligibleItemSkuList);
        List<DBProductService.SearchItem> searchProducts = AstroHelper.getSearchProduct(skuFilterValueParameters);

        StringBuilder message = new StringBuilder();
        // When no local product matches, the dialog shows only the "not available" text, without
        // the server message.
        if (!searchProducts.isEmpty()) {
            message.append(response.message).append("\n\n");
            for(DBProductService.SearchItem product: searchProducts) {
                message.append(product.name)
                        .append("\n");
            }
        } else {
            message.append(LocalizationManager.getString(R.string.not_available));
        }

        ICAlertDialog.confirm(
                LocalizationManager.getString(R.string.astro_free_item),
                message.toString(),
                R.string.app_general_skip,
                R.string.return_to_cart,
                ((dialog, which) -> {
                    // Skip: adds the reply's transaction ID to the skip list and sends the apply
                    // request again; the processing dialog is not reopened for the retry.
                    prepareAstroOffersRequest(response);
                    execute();
                }),
                ((dialog, which) -> {
                    // Return to cart: the callback gets onProgress with null, and without a
                    // callback nothing else happens.
                    Callback<Object> callback = getCallback();
                    if (callback != null) {
                        callback.onProgress(null);
                    }
                })
        );
    }

    /**
     * Builds a fresh request on each call; returning early on a missing order or an invalid
     * customer leaves the previous request in place.
     */
    private void prepareAstroOffersRequest(AstroHelper.Response response) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        DBCustomer customer = order.getCustomer();
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        AstroHelper.AstroOffersRequest request = new AstroHelper.AstroOffersRequest();
        request.customerId = customer.id;
        request.order = order;
        request.skipAllOfferProgramWhenRequested = false;
        request.offerProgramsWhenRequestedInfo = null;

        if (response != null) {
            if (Objects.equals(response.statusCode, AstroHelper.Status.NoItemToRedeemOffer.id)) {
                // The list accumulates across retries, e.g. skipping transactions A then B sends
                // both on the second retry. The request holds the same list object, so later
                // additions and resetItemsToSkip affect it too.
                mRedeemFreeItemsToSkip.add(response.data.transactionId);
                request.skipRedeemFreeItem = mRedeemFreeItemsToSkip;
            }
        }

        setAstroOffersRequest(request);
    }

    /**
     * Also called by execute after a successful online apply.
     */
    public void resetItemsToSkip() {
        mRedeemFreeItemsToSkip.clear();
    }
}

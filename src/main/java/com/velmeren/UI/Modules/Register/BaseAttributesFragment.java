/*
 * Base form fragment for editing one order item: it keeps the price, cash price, quantity and
 * waiver form items, while subclasses provide the salesperson and discount items and map between
 * the item and the form through modelToForm and formToModel. setOrderItem stores the item and its
 * starting tax category, and fills the form only once the view exists. Broadcast receivers
 * registered in observeBroadcasts reload the employee list, take waiver results from the customer
 * display, refresh the waiver row and react to item splits. Scale events are watched only between
 * onResume and onPause. Stable weights, value changes and splits can each save through the
 * listener's onSaveButtonClicked, and salesperson, tax category and refund changes go through
 * PincodeDialog when a manager must approve them.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Specific.RelatedProductsItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses implement getSalespersonItem, getDiscountItem, formToModel and modelToForm. The form
 * item fields are read here but never assigned in this class, so each stays null unless a subclass
 * creates it, and most uses below check for null first.
 */
public abstract class BaseAttributesFragment extends FormFragment {

    /**
     * Shared quantity cap for subclasses; this class itself does not read it.
     */
    protected static final double MAX_PRODUCT_QUANTITY_TO_SELL = 9999.0;

    /**
     * Scrolled back to the top by resetToInitialState when it is set.
     */
    protected ScrollView mFormContainer;

    /**
     * Its text, color and click handler are set by setupWaiverItem and waiverCompleted, and its
     * visibility by the waiver-refresh receiver.
     */
    protected TextViewFormItem mWaiverItem;
    protected PriceFormItem mPriceFormItem;
    /**
     * Under the CDP discount mode it is kept in step with mPriceFormItem by onPriceItemChanged,
     * and setupCashPriceItemVisibility hides it otherwise.
     */
    protected PriceFormItem mCashPriceFormItem;
    protected QuantityFormItem mQuantityFormItem;
    protected QuantityFormItem mTareFormItem;
    /**
     * Baseline salesperson, set by callers through setOriginalSalesPerson and compared by
     * reference in isSalesPersonValueDidChange.
     */
    private DBEmployee mOriginalSalesPerson;

    public DBTaxCategory getOriginTaxCategory() {
        return mOriginTaxCategory;
    }

    public DBTaxCategory getCurrentTaxCategory() {
        return mCurrentTaxCategory;
    }

    public void setCurrentTaxCategory(DBTaxCategory taxCategory) {
        mCurrentTaxCategory = taxCategory;
    }

    /**
     * Starting tax category, taken from the item in setOrderItem; the current one is set by
     * callers, and taxCategoryIsChanged compares the two by id.
     */
    protected DBTaxCategory mOriginTaxCategory;
    protected DBTaxCategory mCurrentTaxCategory;

    protected QuantityFormItem getQuantityItem() {
        return mQuantityFormItem;
    }

    protected PriceFormItem getPriceItem() {
        return mPriceFormItem;
    }
    protected PriceFormItem getCashPriceFormItem() {
        return mCashPriceFormItem;
    }

    protected abstract OptionFormItem getSalespersonItem();
    protected abstract DiscountFormItem getDiscountItem();

    /**
     * The item being edited; getOrder derives the order from it, so both are null until
     * setOrderItem runs.
     */
    protected DBOrderItem mOrderItem;

    public DBOrder getOrder() {
        return getOrderItem() != null ? getOrderItem().getOrder() : null;
    }
    public DBOrderItem getOrderItem() {
        return mOrderItem;
    }
    /**
     * The item must be non-null because its tax category is read at once. Before the view exists
     * only the fields are stored and the form is left alone.
     */
    public void setOrderItem(DBOrderItem item) {
        mOrderItem = item;
        mOriginTaxCategory = item.getAssignedTaxCategory();

        if(getView() != null) {
            modelToForm();
        }
    }

    /**
     * Compares by id, so two category objects with the same id count as unchanged. Nulls are
     * allowed: null against null is unchanged, while origin id 5 against a null current category
     * gives 5 vs null and so counts as changed.
     */
    public boolean taxCategoryIsChanged(DBTaxCategory currentTaxCategory) {
        Integer origin = null;
        if(mOriginTaxCategory != null) origin = mOriginTaxCategory.id;

        Integer current = null;
        if(currentTaxCategory != null) current = currentTaxCategory.id;

        return !Objects.equals(origin, current);
    }

    public abstract DBOrderItem formToModel() throws Exception;

    protected abstract void modelToForm();

    /**
     * Registered in observeBroadcasts for company data changes, company switches and employee data
     * changes; each one rebuilds the salesperson options.
     */
    protected BroadcastReceiver mEmployeeRelatedDataDidChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadEmployeeRelatedData();
        }
    };

    /**
     * Subscribed in onResume and removed in onPause and resetToInitialState through
     * monitorScaleEvents.
     */
    private QuantityFormItem.WeightUpdatesEventListener mWeightUpdatesListener =
            new QuantityFormItem.WeightUpdatesEventListener() {

                @Override
                public void onStableWeightReceived(QuantityFormItem quantityFormItem, double weight) {
                    // Auto-save on weight needs all of these: the skip-confirmation setting on,
                    // the weight coming from the main quantity item rather than another quantity
                    // item such as tare, a non-zero price and a listener. If any is missing, the
                    // weight stays in the form until saved by hand.
                    boolean weightConfirmationIsSkipped = Settings.getBool("SKIP_WEIGHT_CONFIRMATION");

                    if (!weightConfirmationIsSkipped ||
                            quantityFormItem != getQuantityItem() ||
                            getPriceItem().getValue() == 0 ||
                            getListener() == null) {
                        return;
                    }

                    // Validation runs without showing failure states, so a failed check here
                    // returns quietly.
                    if (!validateItemValues(false)) {
                        return;
                    }

                    // Passes true as the second argument, while the value-change and split
                    // auto-saves pass false.
                    getListener().onSaveButtonClicked(null, true);
                }
            };

    /**
     * Does nothing for subclasses without a salesperson item. Validators are reset before the
     * non-empty rule is added again when the company requires a salesperson, so repeated reloads
     * never stack duplicate validators.
     */
    protected void reloadEmployeeRelatedData() {
        final OptionFormItem salesPersonFormItem = getSalespersonItem();
        if(salesPersonFormItem == null) {
            return;
        }

        LogManager.performanceLog("reloadEmployeeRelatedData START");

        DBCompany company = DBCompany.currentCompany();
        DBOrderItem orderItem = getOrderItem();

        salesPersonFormItem.resetValidators();
        if(orderItem != null && orderItem.isSalesPersonRequired(company)) {
            salesPersonFormItem.addValidator(new NonEmptyObjectValidator());
        }

        LogManager.performanceLog("reloadEmployeeRelatedData before getEmployees() DB query");
        List<DBEmployee> employees = getEmployees(orderItem, getEmployeeRole());
        LogManager.performanceLog("reloadEmployeeRelatedData after getEmployees (count=%d), before setOptionsModels", employees.size());
        salesPersonFormItem.setOptionsModels(employees);
        LogManager.performanceLog("reloadEmployeeRelatedData END (after setOptionsModels)");
    }

    /**
     * Falls back to RegisterEmployee when there is no item or current company. Booking is tested
     * before membership: a service item with booking or boarding enabled and at least one booking
     * or addon gets ServiceProvider even if it is also a membership. For example, a service item
     * with one addon and no bookings under booking mode gives isBooking true and so
     * ServiceProvider, while a non-service item is always ProductSalesPerson.
     */
    protected DBEmployee.EmployeeRole getEmployeeRole() {
        DBCompany company = DBCompany.currentCompany();
        DBOrderItem orderItem = getOrderItem();

        DBEmployee.EmployeeRole role = DBEmployee.EmployeeRole.RegisterEmployee;
        if(orderItem != null && company != null) {
            boolean isService = orderItem.isService;
            boolean isMembership = orderItem.isMembership;
            boolean isBooking = (company.bookingEnabled || DBCompany.isBoardingEnabled()) &&
                    !(orderItem.getBookings().isEmpty() && orderItem.getAddons().isEmpty());

            role = isService ? (isBooking ? DBEmployee.EmployeeRole.ServiceProvider :
                    (isMembership ? DBEmployee.EmployeeRole.MembershipSalesPerson :
                            DBEmployee.EmployeeRole.ServiceSalesPerson)) :
                    DBEmployee.EmployeeRole.ProductSalesPerson;
        }

        return role;
    }

    /**
     * The salesperson already on the item is put first in the list when they lack the role, so the
     * current assignment stays among the options after a role-based reload.
     */
    protected List<DBEmployee> getEmployees(DBOrderItem orderItem, DBEmployee.EmployeeRole role) {
        List<DBEmployee> employees = DBEmployee.getEmployeesByRole(role.getBitMask());
        if(orderItem == null) {
            return employees;
        }

        DBEmployee salesPerson = orderItem.getSalesPerson();
        if(salesPerson != null && !salesPerson.hasRole(role.getBitMask())) {
            employees.add(0, salesPerson);
        }

        return employees;
    }

    /**
     * The waiver-info receiver is subscribed through the sticky-broadcast method, unlike the other
     * three, and the waiver refresh also runs when the order's customer changes.
     */
    @Override
    protected void observeBroadcasts(boolean subscribe) {
        super.observeBroadcasts(subscribe);

        BroadcastManager.observeBroadcasts(subscribe, mEmployeeRelatedDataDidChangeListener,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                "COMPANY_DID_SWITCH_EVENT",
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class));

        BroadcastManager.observeStickyBroadcast(subscribe, "CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE",
                mCustomerDisplayWaiverInfoReceiver);

        BroadcastManager.observeBroadcasts(subscribe, mWaiverDataDidRefreshReceiver,
                "ORDER_CUSTOMER_CHANGED", "WAIVER_DATA_DID_REFRESH");

        BroadcastManager.observeBroadcast(subscribe, "SPLIT_ITEM_COMPLETED",
                mSplitItemCompletedReceiver);
    }

    public DBEmployee getOriginalSalesPerson() {
        return mOriginalSalesPerson;
    }

    public void setOriginalSalesPerson(DBEmployee originalSalesPerson) {
        mOriginalSalesPerson = originalSalesPerson;
    }

    /**
     * Compares by reference, not equals, and returns false before the view exists. It needs
     * getSalespersonItem to be non-null once the view exists.
     */
    public boolean isSalesPersonValueDidChange() {
        if(getView() == null) return false;

        return getSalespersonItem().getValue() != getOriginalSalesPerson();
    }

    /**
     * Before the view exists the item's salesperson is left untouched.
     */
    public void applySalespersonToItem(DBOrderItem item) {
        if(getView() == null) {
            return;
        } else {
            item.setSalesPerson(getSalesPerson());
        }
    }

    /**
     * Null both when the subclass has no salesperson item and when nothing is selected.
     */
    public DBEmployee getSalesPerson() {
        OptionFormItem formItem = getSalespersonItem();
        return formItem == null ? null : (DBEmployee) formItem.getValue();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scale monitoring runs only while the fragment is resumed, and onPause removes it.
        monitorScaleEvents(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        monitorScaleEvents(false);
    }

    /**
     * Refreshes quantity settings, stops scale monitoring, reloads salesperson options and scrolls
     * to the top. It then removes the item from its order when the item is invalid, but only when
     * the item has a product and the order still contains it.
     */
    public void resetToInitialState() {
        LogManager.performanceLog("BaseAttributesFragment.resetToInitialState START (%s)",
                getClass().getSimpleName());

        if(getQuantityItem() != null) {
            getQuantityItem().invalidateSettings();
        }

        monitorScaleEvents(false);

        LogManager.performanceLog("BaseAttributesFragment.resetToInitialState before reloadEmployeeRelatedData");
        reloadEmployeeRelatedData();
        LogManager.performanceLog("BaseAttributesFragment.resetToInitialState after reloadEmployeeRelatedData");

        if(mFormContainer != null) {
            // Posted to the container's message queue rather than run at once, so the scroll runs
            // after the current work on the UI thread.
            mFormContainer.post(new Runnable() {
                @Override
                public void run() {
                    mFormContainer.scrollTo(0, 0);
                }
            });
        }

        DBOrderItem orderItem = getOrderItem();
        DBOrder order = getOrder();
        if(orderItem == null || order == null) {
            LogManager.performanceLog("BaseAttributesFragment.resetToInitialState END (early-return: orderItem or order is null)");
            return;
        }

        DBProductService product = orderItem.getProductService();
        DBGiftCard giftCard = orderItem.isGiftCard() ? orderItem.getGiftCard() : null;
        if(product == null || !order.getItems().contains(orderItem)) {
            LogManager.performanceLog("BaseAttributesFragment.resetToInitialState END (early-return: product/order-item mismatch)");
            return;
        }

        // An item is removed for any of these: a gift card with amount 0, a quantity of 0, a
        // negative price, or a miscellaneous product priced at 0. For example, a misc item at
        // price 0 and quantity 1 sets only wrongMiscProduct and is still removed.
        boolean wrongGiftCard = (giftCard != null && giftCard.amount == 0);
        boolean wrongProduct = orderItem.quantity == 0 || orderItem.getPrice() < 0;
        boolean wrongMiscProduct = product.isMiscellaneous() && orderItem.getPrice() == 0;

        if(wrongProduct || wrongGiftCard || wrongMiscProduct) {
            LogManager.log("Invalid item detected in order: %s, removing from cart:" +
                            "price: %s, quantity: %s, wrong misc product: %s, wrong gift card: %s",
                    orderItem,
                    orderItem.getPrice(),
                    orderItem.quantity,
                    wrongMiscProduct,
                    wrongGiftCard);
            order.removeItem(orderItem);
        }
        LogManager.performanceLog("BaseAttributesFragment.resetToInitialState END");
    }

    /**
     * No-op for subclasses without a quantity item; the same listener instance is passed for
     * subscribe and unsubscribe.
     */
    private void monitorScaleEvents(boolean subscribe) {
        if (getQuantityItem() != null) {
            getQuantityItem().monitorScaleEvents(subscribe, mWeightUpdatesListener);
        }
    }

    /**
     * The quantity item is checked first; when it fails, this returns before base validation, so
     * other items show no failure state on that call.
     */
    @Override
    public boolean validateItemValues(boolean showFailedValidationState) {
        if(getQuantityItem() != null) {
            if(!getQuantityItem().validateValue()) {
                if(showFailedValidationState) getQuantityItem().showFailedValidationState();
                return false;
            }
        }

        return super.validateItemValues(showFailedValidationState);
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // For a return item, a positive quantity is turned negative, so entering 3 stores -3.
        if(formItem == getQuantityItem()) {
            QuantityFormItem quantityFormItem = getQuantityItem();
            Double originalQuantity = quantityFormItem.getValue();
            if (getOrderItem() != null && getOrderItem().isReturn() && originalQuantity > 0) {
                quantityFormItem.setValue(-Math.abs(originalQuantity));
            }
        }
        // Only Double values from the price or cash price item trigger the CDP price sync.
        if ((formItem == getPriceItem() || formItem == getCashPriceFormItem()) && newValue instanceof Double) {
            onPriceItemChanged(formItem, (Double) newValue);
        }

        // Auto-save needs an order that is not a refund, the auto-save setting on, and an item
        // that is eligible for it.
        boolean isAutoSaveEnabled = getOrder() != null && !getOrder().isRefund() &&
                Settings.getBool("AUTO_SAVE_ITEM_CHANGES") &&
                getOrderItem().isEligibleForAutoSave();

        // Saves only when the form and the quantity validate and the price is non-zero, so an item
        // priced at 0 is never saved automatically.
        if (mOrderItem == null ||
                getListener() == null ||
                !isAutoSaveEnabled ||
                !validateItemValues(false) ||
                !getQuantityItem().validateValue() ||
                getPriceItem().getValue() == 0) {
            return;
        }

        getListener().onSaveButtonClicked(null, false);
    }

    /**
     * Under the CDP discount mode the two prices move together: editing the cash price sets the
     * card price by adding the service fee, and editing the card price sets the cash price by
     * removing it. Negative prices, a missing company or order, other modes and refund orders
     * leave the other field unchanged.
     */
    private void onPriceItemChanged(FormItem changedItem, Double newPrice) {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        if (newPrice < 0 || company == null || order == null ||
                !DBCompany.isCdpDiscount() || order.isRefund()) {
            return;
        }

        if (changedItem == getCashPriceFormItem()) {
            double val = DBCompany.CdpSettings.calculatePriceAddingServiceFee(newPrice);
            getPriceItem().setValue(val, true, true, false);
        }

        if (changedItem == getPriceItem()) {
            double val = DBCompany.CdpSettings.calculatePriceExcludingServiceFee(newPrice);
            getCashPriceFormItem().setValue(val, true, true, false);
        }
    }

    /**
     * The cash price row is shown only when a company exists, CDP is enabled, the CDP discount
     * mode is active and the order is not a refund.
     */
    protected void setupCashPriceItemVisibility() {
        DBCompany company = DBCompany.currentCompany();
        if (mCashPriceFormItem != null) {
            mCashPriceFormItem.setHidden(company == null ||
                    !company.isCdpEnabled() ||
                    !DBCompany.isCdpDiscount() ||
                    (getOrder() != null && getOrder().isRefund()));
        }
    }

    /**
     * The split hint and long-press are turned off for refunds, items that cannot be split and
     * forms that fail validation. Otherwise a long press opens the split popup, and confirming it
     * splits the item into the two chosen quantities. The split-completed receiver then refreshes
     * the form.
     */
    protected void setupQuantityItemSplitModeIfAvailable() {
        final DBOrderItem orderItem = getOrderItem();
        if (mQuantityFormItem == null || orderItem == null) return;

        if (orderItem.isRefund() || !orderItem.canBeSplit() || !validateItemValues()) {
            mQuantityFormItem.setupSplitHint(false);
            mQuantityFormItem.setupOnLongClickListener(null, false);
            return;
        }

        mQuantityFormItem.setupSplitHint(true);
        mQuantityFormItem.setupOnLongClickListener(v -> {
            SplitItemPopupFragment.show(orderItem, new SplitItemPopupFragment.SplitItemListener() {
                @Override
                public void onSplitConfirmed(DBOrderItem item, double quantity1, double quantity2) {
                    orderItem.performItemSplit(quantity1, quantity2);
                }
            }, getChildFragmentManager());
            return true;
        }, DBCompany.getCurrentBusinessType().isRestaurant() &&
                DBMenuModifier.getSuitableLayoutMode(getOrderItem()) != DBMenuModifier.LayoutMode.Embedded);
    }

    /**
     * Needs a non-null order and item, since both are dereferenced without checks.
     */
    protected void mealProductsToForm(TextView mealProductsLabel, RelatedProductsItem mealProductsItem) {
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();

        DBProductService product = orderItem.getProductService();
        if(product != null) {
            mealProductsItem.setProductService(product);

            List<DBOrderItem> sideItems = order.getMealSidesItems(orderItem.mealGroupNumber);
            final List<DBMenuProduct.RelatedProductItem> productItems = mealProductsItem.getRelatedProducts();

            // Counts the existing side items of this meal group per product. For example, two
            // sides of product 7 and one of product 9 set the related items' quantities to 2 and
            // 1. Sides whose product is not among the related products are skipped.
            Map<Integer, List<DBOrderItem>> groupedItems = ListHelper.groupBy(sideItems, new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.productId;
                }
            });

            List<DBMenuProduct.RelatedProductItem> itemsWithQuantity = new ArrayList<>();
            for (final Map.Entry<Integer, List<DBOrderItem>> pair : groupedItems.entrySet()) {
                final Integer productId = pair.getKey();
                List<DBOrderItem> selectedItems = pair.getValue();

                DBMenuProduct.RelatedProductItem productItem = ListHelper.firstOrDefault(productItems, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBMenuProduct.RelatedProductItem item) {
                        return item.productId.equals(productId);
                    }
                });

                if (productItem != null) {
                    // Sets the quantity on the related-product objects returned by
                    // getRelatedProducts before they are passed to setValue.
                    productItem.quantity = selectedItems.size();
                    itemsWithQuantity.add(productItem);
                }
            }

            mealProductsItem.setValue(itemsWithQuantity);

            // A null limit counts as 0, and a 0 limit is left out of the label, so the label reads
            // "meal items" with nothing in parentheses when neither limit is set.
            int maximumSelection = product.maximumSelection == null ? 0 : product.maximumSelection;
            int maximumItemAllowed = product.maximumItemAllowed == null ? 0 : product.maximumItemAllowed;

            String infoText = LocalizationManager.getString(R.string.meal_items);
            List<String> mealAllowedText = new ArrayList<>();
            if (maximumItemAllowed > 0) {
                mealAllowedText.add(LocalizationManager.getString(R.string.meal_items_allowed) + maximumItemAllowed);
            }
            if (maximumSelection > 0) {
                mealAllowedText.add(LocalizationManager.getString(R.string.meal_items_included) + maximumSelection);
            }

            if(mealAllowedText.size() > 0) {
                infoText += " (" + ListHelper.join(mealAllowedText, ", ") + ")";
            }

            mealProductsLabel.setText(infoText);
            // The label is hidden when the product offers no related products, even when limit
            // text was built.
            mealProductsLabel.setVisibility(productItems.size() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reconciles the meal's side items with the selection in the form and returns only the newly
     * created items. Side items that are already in the order are updated in place and are not
     * returned.
     */
    protected List<DBOrderItem> formToMealProducts(RelatedProductsItem mealProductsItem) throws Exception {
        List<DBOrderItem> newItems = new ArrayList<>();

        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();

        DBProductService product = orderItem.getProductService();
        if(product != null) {
            List<DBMenuProduct.RelatedProductItem> productItems = mealProductsItem.getValue();
            List<DBOrderItem> sideItems = order.getMealSidesItems(orderItem.mealGroupNumber);

            Map<Integer, List<DBOrderItem>> groupedItems = ListHelper.groupBy(sideItems, new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.productId;
                }
            });

            List<DBOrderItem> orderItemsForRemove = new ArrayList<>();
            List<Object> productIdList = ListHelper.select(productItems, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Object>() {
                @Override
                public Object getItem(DBMenuProduct.RelatedProductItem item) {
                    return item.productId;
                }
            });

            // Side items whose product is no longer selected are all removed. When there are more
            // items than the chosen quantity, the ones past that count are removed: with 3
            // existing and quantity 1, items at index 1 and 2 go.
            for (final Map.Entry<Integer, List<DBOrderItem>> pair : groupedItems.entrySet()) {
                final Integer productId = pair.getKey();
                List<DBOrderItem> selectedItems = pair.getValue();

                if (!productIdList.contains(productId)) {
                    orderItemsForRemove.addAll(selectedItems);
                } else {
                    DBMenuProduct.RelatedProductItem productItem = ListHelper.firstOrDefault(productItems, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBMenuProduct.RelatedProductItem item) {
                            return item.productId.equals(productId);
                        }
                    });

                    if (selectedItems.size() > productItem.quantity) {
                        for (int i = productItem.quantity; i < selectedItems.size(); i++) {
                            orderItemsForRemove.add(selectedItems.get(i));
                        }
                    }
                }
            }

            for (DBOrderItem item : orderItemsForRemove) {
                order.removeItem(item, false);
            }

            int quantitySold = 0;
            // The first maximumSelection sides across the whole meal are free; a null limit gives
            // 0, so every side is charged.
            int maximumSelection = product.maximumSelection == null ? 0 : orderItem.getProductService().maximumSelection;

            for (DBMenuProduct.RelatedProductItem productItem : productItems) {
                DBOrderItem newOrderItem;

                List<DBOrderItem> orderItems = new ArrayList<>();
                DBProductService productService = DBProductService.createFromRelatedProductItem(productItem);

                // groupedItems still holds items removed above, but the loop below only reads
                // indexes below the quantity, and those items were kept.
                if (groupedItems.containsKey(productItem.productId)) {
                    orderItems = groupedItems.get(productItem.productId);
                }

                // Existing items are reused up to the chosen quantity, and new ones are added
                // beyond that. A new item is tagged with the meal group, marked as not a meal, and
                // flagged when any of its modifier sets is required.
                for (int i = 0; i < productItem.quantity; i++) {
                    if (i >= orderItems.size()) {
                        newOrderItem = order.addProductService(productService, false, false);

                        newOrderItem.isMeal = false;
                        newOrderItem.mealGroupNumber = orderItem.mealGroupNumber;

                        List<DBMenuModifierSet.ModifierSetItem> modifierItems = DBMenuModifierSet.getModifierSetItems(productService);
                        List<DBMenuModifierSet.ModifierSetItem> requiredItems = ListHelper.filter(modifierItems, new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                            @Override
                            public Boolean getItem(DBMenuModifierSet.ModifierSetItem item) {
                                return item.isRequired();
                            }
                        });

                        newOrderItem.actionsRequired = requiredItems.size() > 0;
                        newItems.add(newOrderItem);
                    } else {
                        newOrderItem = orderItems.get(i);
                    }

                    // Every side item, new or reused, takes the customer group and customer ids
                    // from the main meal item.
                    newOrderItem.customerGroupNumber = orderItem.customerGroupNumber;
                    newOrderItem.customerId = orderItem.customerId;
                    newOrderItem.customerMobileId = orderItem.customerMobileId;

                    // quantitySold counts across all products in list order. With maximumSelection
                    // 2, product A at quantity 1 and product B at quantity 2 priced 3.5, A's side
                    // is 0, B's first side is 0 and B's second side is 3.5.
                    ++quantitySold;
                    newOrderItem.setPrice(quantitySold > maximumSelection ? productService.price : 0);
                    newOrderItem.onItemChanged();
                }
            }
        }

        return newItems;
    }

    /**
     * False when the subclass has no discount item.
     */
    public boolean isDiscountValueDidChange() {
        DiscountFormItem discountFormItem = getDiscountItem();
        return discountFormItem != null && discountFormItem.isDiscountsChanged();
    }

    /**
     * Only changed discounts are written, so the item's existing item-level discounts stay when
     * the form was not touched.
     */
    public void applyDiscountToItem(DBOrderItem item) {
        if (!isDiscountValueDidChange()) {
            return;
        }

        item.setItemLevelDiscountsToApply(getDiscountItem().getValue());
    }

    /**
     * A positive quantity passes straight through. A quantity of zero or less passes through only
     * when the item is linked to a return item; otherwise a manager pincode for that permission is
     * needed.
     */
    public void checkEmployeePermissionsForRefund(DBOrderItem orderItem, final DBEmployee employee, final Callback<DBEmployee> callback) {
        if (orderItem.quantity > 0) {
            callback.onSuccess(employee);
            return;
        }
        if(orderItem.getReturnItem() == null) {
            // The wrapper callback relays onSuccess only.
            PincodeDialog.runActionWithPermission(employee, 402, R.string.enter_managers_pincode_to_make_refund,
                    R.string.user_has_no_permissions_for_refund, new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee authorizedEmployee) {
                            callback.onSuccess(authorizedEmployee);
                        }
                    }, getFragmentManager());
        } else {
            callback.onSuccess(employee);
        }
    }

    /**
     * Fails through callback.onError before the view exists. An unchanged salesperson passes
     * through with the original employee.
     */
    public void checkEmployeePermissionsForSalesPersonChange(final DBEmployee employee, final Callback<DBEmployee> callback) {
        if(getView() == null) {
            callback.onError(new Exception("Salesperson form item has not been initialised"));
            return;
        }

        if (!isSalesPersonValueDidChange()) {
            callback.onSuccess(employee);
            return;
        }

        // As in the other checks, only a success is relayed to the caller's callback.
        PincodeDialog.runActionWithPermission(employee, 294, R.string.enter_managers_pincode_to_change_salesperson,
                R.string.user_has_no_permissions_for_salesperson_change, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee authorizedEmployee) {
                        callback.onSuccess(authorizedEmployee);
                    }
                }, getChildFragmentManager());
    }

    /**
     * Narrows the base listener by a cast, so a listener of another type throws ClassCastException
     * here.
     */
    @Override
    public MenuItemAttributesContainer.ItemControlsListener getListener() {
        return (MenuItemAttributesContainer.ItemControlsListener) super.getListener();
    }

    /**
     * An unchanged tax category, compared by id through taxCategoryIsChanged, passes the original
     * employee through without a pincode.
     */
    public void checkEmployeePermissionsForTaxCategoryChange(final DBEmployee employee, final Callback<DBEmployee> callback) {
        if (!taxCategoryIsChanged(getCurrentTaxCategory())) {
            callback.onSuccess(employee);
            return;
        }

        PincodeDialog.runActionWithPermission(employee,
                4,
                R.string.enter_managers_pincode_to_change_tax_category,
                R.string.user_has_no_permissions_to_change_tax_category, new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee authorizedEmployee) {
                        callback.onSuccess(authorizedEmployee);
                    }
                }, getFragmentManager());
    }

    /**
     * Does nothing for items without a waiver. A pending waiver shows a request label whose click
     * starts requestSignWaiver in non-cart mode.
     */
    protected void setupWaiverItem(final DBOrderItem orderItem) {
        if (!orderItem.waiverExists()) {
            return;
        }

        if (orderItem.waiverCompleted()) {
            waiverCompleted();
        } else {
            mWaiverItem.setValue(LocalizationManager.getString(R.string.request_waiver));
            mWaiverItem.getValueTextView().setTextColor(getResources().getColor(R.color.sign_waiver_link));
            mWaiverItem.getValueTextView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestSignWaiver(orderItem, false);
                }
            });
        }
    }

    /**
     * A waiver that is not required ends the request, and a completed one only refreshes the
     * label. An order without a valid customer shows a warning and stops. Otherwise the request is
     * stored in mWaiverInfo: with a customer display available it is pushed there in the WAIVER
     * state while a blocking dialog waits for mCustomerDisplayWaiverInfoReceiver; without one,
     * showWaiverPopup handles it.
     */
    public void requestSignWaiver(DBOrderItem orderItem, boolean isInitializedFromCart) {
        if (!orderItem.waiverRequired()) {
            return;
        } else if (orderItem.waiverCompleted()) {
            waiverCompleted();
            return;
        }

        DBOrder order = orderItem.getOrder();
        if (order == null) return;

        if (!DBCustomer.isValidCustomer(order.getCustomer())) {
            ICAlertDialog.warning(R.string.select_customer_for_item_requires_waiver);
            return;
        }

        mWaiverInfo = new WaiverInfo(orderItem, isInitializedFromCart);

        if (DBCustomerDisplay.isAvailable()) {
            CustomerDisplayServer.getInstance().setWaiverInfo(mWaiverInfo);
            CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.WAIVER);
            showWaitingSignatureDialog();
        } else {
            showWaiverPopup();
        }
    }

    /**
     * Hook for subclasses to collect the signature on this device when no customer display is
     * available.
     */
    protected void showWaiverPopup() {
        // no-op by default
    }

    /**
     * Clearing the click listener keeps a completed waiver from being requested again from its
     * label.
     */
    protected void waiverCompleted() {
        if (mWaiverItem == null) {
            return;
        }

        mWaiverItem.setValue(LocalizationManager.getString(R.string.waiver_completed));
        mWaiverItem.getValueTextView().setTextColor(getResources().getColor(R.color.waiver_completed));
        mWaiverItem.getValueTextView().setOnClickListener(null);
    }

    /**
     * Pending waiver request; waiverSigned and waiverDecline set it back to null.
     */
    protected WaiverInfo mWaiverInfo;

    /**
     * Dismissed by the waiver-info receiver, waiverSigned and waiverDecline; the dialog cannot be
     * cancelled by touch or back.
     */
    protected AlertDialog mWaitingSignatureDialog;

    protected BroadcastReceiver mCustomerDisplayWaiverInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without waiver info only closes the waiting dialog. Otherwise the info's
            // isSigned flag chooses between waiverSigned and waiverDecline.
            WaiverInfo waiverInfo = (WaiverInfo) intent.getSerializableExtra("CUSTOMER_DISPLAY_WAIVER_INFO_KEY");

            if (waiverInfo == null) {
                if (mWaitingSignatureDialog != null) {
                    mWaitingSignatureDialog.dismiss();
                }
                return;
            }

            if (waiverInfo.isSigned()) {
                waiverSigned(waiverInfo);
            } else {
                waiverDecline(waiverInfo);
            }
        }
    };

    /**
     * Cancel pops the display's state only while the display is still in WAIVER, so a display that
     * has moved to another state is left as it is.
     */
    private void showWaitingSignatureDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitle(R.string.please_wait);
        builder.setMessage(R.string.waiting_waiver_signature);
        builder.setPositiveButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                    CustomerDisplayServer.getInstance().popState();
                }
            }
        });
        mWaitingSignatureDialog = builder.create();
        mWaitingSignatureDialog.setCanceledOnTouchOutside(false);
        mWaitingSignatureDialog.setCancelable(false);
        mWaitingSignatureDialog.show();
    }

    /**
     * An item whose waiver is already complete only refreshes the label. Otherwise the declined
     * flag is cleared, a signed-waiver record is created and the item's waivers are reloaded. This
     * happens before setupWaiverItem, which reads waiverCompleted() to pick the label.
     */
    protected void waiverSigned(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        DBOrderItem orderItem = getOrderItem();

        if (orderItem == null) return;

        if (orderItem.waiverCompleted()) {
            setupWaiverItem(orderItem);
            return;
        }

        orderItem.getCustomAttributes().waiverDeclined = false;

        DBSignedWaiver.createForOrderItem(waiverInfo);

        orderItem.reloadSignedWaivers();
        mWaiverInfo = null;

        // Tells other screens that this item's waiver state changed; waiverDecline sends the same
        // broadcast.
        BroadcastManager.sendBroadcast(new Intent("PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE"));

        setupWaiverItem(orderItem);
    }

    /**
     * Marks the item as declined and drops the pending request. The waiver row's label is not
     * refreshed here.
     */
    protected void waiverDecline(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        DBOrderItem orderItem = getOrderItem();

        if (orderItem == null) return;

        orderItem.getCustomAttributes().waiverDeclined = true;

        mWaiverInfo = null;

        BroadcastManager.sendBroadcast(new Intent("PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE"));
    }

    // waivers
    protected BroadcastReceiver mWaiverDataDidRefreshReceiver =
            new BroadcastReceiver() {
                // On a customer change or waiver refresh, the waiver row is shown only when the
                // item requires a waiver, and its label is rebuilt.
                @Override
                public void onReceive(Context context, Intent intent) {
                    DBOrderItem orderItem = getOrderItem();
                    if (orderItem == null || mWaiverItem == null) {
                        return;
                    }
                    mWaiverItem.setVisibility(orderItem.waiverRequired() ? View.VISIBLE : View.GONE);
                    setupWaiverItem(orderItem);
                }
            };

    // item split
    protected BroadcastReceiver mSplitItemCompletedReceiver =
            new BroadcastReceiver() {
                // Puts the item's quantity after the split into the quantity field. It then saves
                // automatically when the form validates and the item's modifier layout is
                // Embedded.
                @Override
                public void onReceive(Context context, Intent intent) {
                    final DBOrderItem orderItem = getOrderItem();
                    if (orderItem == null) return;

                    if (mQuantityFormItem != null) {
                        mQuantityFormItem.invalidateValue(orderItem.quantity);
                    }

                    boolean after_split_nothing_more_todo = DBMenuModifier.getSuitableLayoutMode(orderItem)
                            == DBMenuModifier.LayoutMode.Embedded;

                    if (getListener() != null && validateItemValues(false) && after_split_nothing_more_todo) {
                        getListener().onSaveButtonClicked(null, false);
                    }
                }
            };
}

package com.velmeren.DB.Models;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.BuildConfig;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.Printer.Printer;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.OrderReadyBoardController;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import android.database.DatabaseUtils;
import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.Helpers.LogManager;
import android.content.Intent;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.WalkInAndBookingSyncManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import org.json.JSONObject;
import android.os.Looper;
import android.util.SparseArray;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Sockets.Protocol.JSON.LocalSync.LocalSyncManager;
import org.json.JSONException;
import android.util.LongSparseArray;
import com.velmeren.UI.Shared.Components.KeyValueHolder;
import android.database.Cursor;
import com.google.common.collect.Lists;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import android.util.Pair;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Devices.LocationHelper;
import android.text.format.DateUtils;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Syncronization.Specific.Shipping.UpdateShippingDetailsTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.activeandroid.query.Update;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Arrays;
import java.util.Objects;
import java.util.HashSet;
import java.util.Calendar;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Locale;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kotlin.collections.CollectionsKt;

/**
 * Object that holds Order data
 *
 * Persisted ActiveAndroid row for an order. Related rows are matched by mobileId and, once id is
 * set, also by id, so lookups keep working both before and after id is assigned.
 *
 * Order entity that works out its own order-level discounts, taxes and automated discounts, and
 * serializes itself with its child records for sync.
 *
 * Each row keeps a JSON blob of auxiliary data in customAttributes. The nested fromJson helpers
 * below read the "customerInfo" and "avi" keys of that blob, so the SerializedName keys in
 * OrderCustomAttributes are a stored format: renaming a key orphans values already saved.
 */
@SuppressWarnings("unused")
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {
    public static final String MAP_REPRESENTATION_CREDIT_CARD_TOKEN = "creditCardToken";
    public static final String MAP_REPRESENTATION_CUSTOMER = "customer";
    public static final String MAP_REPRESENTATION_ITEMS = "items";
    public static final String MAP_REPRESENTATION_PAYMENTS = "payments";
    public static final String MAP_REPRESENTATION_TAXES = "orderTaxes";
    public static final String MAP_REPRESENTATION_TIPS = "orderTips";

    public static final String ORDER_KEY = "ORDER_KEY";
    public static final String ORDER_EXTRA = "ORDER_EXTRA";
    public static final String ORDER_ITEM_EXTRA = "ORDER_ITEM_EXTRA";
    public static final String ORDER_PRINT_REQUESTED = "ORDER_PRINT_REQUESTED";
    public static final String ORDER_CUSTOMER_CHANGED = "ORDER_CUSTOMER_CHANGED";
    public static final String SHIPPING_INFO_CHANGED = "SHIPPING_INFO_CHANGED";

    public static final String ORDER_UPDATED = "ORDER_UPDATED";
    public static final String ORDER_ITEM_ADDED = "ORDER_ITEM_ADDED";
    public static final String ORDER_DELETED = "ORDER_DELETED";
    public static final String ORDER_DID_SAVE = "ORDER_DID_SAVE";

    public static final String SEARCHED_ORDER_DETAILS_DID_SYNC = "SEARCHED_ORDER_DETAILS_DID_SYNC";

    public static final String CURRENT_TRANSACTION_ID = "CURRENT_TRANSACTION_ID";

    /**
     * VALIDATE_PARAM_DEFAULT equals the initial mCurrentOrderValidationParam value.
     */
    public static final int VALIDATE_PARAM_DEFAULT = Integer.MAX_VALUE;
    public static final int VALIDATE_PARAM_EBT_RESTRICTION = 2;
    public static final int VALIDATE_PARAM_ON_HOLD = 1;

    /**
     * Process-wide cache filled on the first call and returned as the same list instance
     * afterwards. Later tag edits in the database are not reflected unless this field is reset. A
     * query failure still caches whatever was collected, possibly an empty list.
     */
    private static List<String> mAllTags;

    private static boolean sIsKitchenDisplay = Settings.isAppConfig("kitchenDisplay");

    private static final String CUSTOM_REFERENCE_COLUMN_NAME = "tableNumber";

    private transient DBBooking cachedUpcomingAppointment;

    @Column
    public Integer assignedSalesPersonId;
    @Column
    public Integer assignedTaxCategoryId;
    @Column
    public Integer cashRegisterId;
    @Column
    public Long cashRegisterMobileId;
    @Column
    public Double charityAmount;
    @Column
    public Integer checkSplitCount;
    @Column
    public Integer creditCardTokenId;
    @Column
    public String customAttributes;
    /**
     * The field is persisted under the column name "tableNumber", so renaming the field does not
     * change the stored column.
     */
    @Column(name = CUSTOM_REFERENCE_COLUMN_NAME)
    public String customReference;
    @Column
    public Integer customerId;
    @Column
    public Long customerMobileId;
    @Column
    public Integer deliveryEmployeeId;
    @Column
    public Integer deliveryProviderId;
    @Column
    public double discount;// Absolute order discount
    @Column
    public double earnedRewardPoints;
    @Column
    public String externalDeliveryProvider;
    @Column
    public Date finalizedDate;
    @Column
    public String finalizedDeviceId;
    @Column
    public String finalizedDeviceName;
    @Column
    public String finalizedRegisterName;
    @Column
    public String firstSalesPersonName;
    @Column
    public double frwdBalance;
    @Column
    public boolean hasOfflinePayments;
    @Column
    public Boolean isPaymentsSplitFinished; // Within the current split, if there are no more payments due
    @Column
    public boolean isPaymentsSplitted;//True if payments should be splitted
    @Column
    public boolean isPriceIncludeTax;// Defines if taxes were added to entered price or included in it
    @Column
    public boolean isReturn;
    @Column
    public boolean isTipAdjusted;
    @Column
    public Integer kioskDeviceId;
    @Column
    public Date lastPutOnHoldDate;
    @Column
    public Double latitude;
    @Column
    public Double longitude;
    @Column
    public Integer marketingLogId;
    @Column
    public Date nextPaymentDate; // Date of the next payment due
    @Column
    public Integer orderSourceId;
    @Column
    public Integer orderTypeId;
    @Column
    public String partyName;
    @Column
    public int partySize;
    @Column
    public Integer paymentsSplitNumber; // Number of payments that this order should be divided to
    @Column
    public Integer previousOrderId;
    @Column
    public Long previousOrderMobileId;
    @Column
    public Date processingEndDate;
    @Column
    public Date processingStartDate;
    @Column
    public double remainingBalance;
    @Column
    public double rewardPoints;
    @Column
    public Integer salesPersonId;
    @Column
    public Date shippingDate;
    @Column
    public String shippingDetailsData;
    @Column
    public Integer shippingStatusId; // Status of the whole order shipment
    @Column
    public boolean shouldApplySalespersonToAllItems;
    @Column
    public boolean shouldApplyTaxCategoryToAllItems;
    @Column
    public Double taxRate;
    @Column
    public String transactionErrors;
    @Column
    public String zipPostal;
    @Column
    public double subtotalExclTax = 0.0;
    @Column
    public double subtotalInclTax = 0.0;
    @Column
    public double tax = 0.0;
    /* Tax total from order taxes; tax holds the Avalara tax total */
    @Column
    public double taxes = 0.0;
    @Column
    public double tips = 0.0;
    @Column
    public double total = 0.0;
    @Column
    public boolean isTaxExempt = false;
    @Column
    public boolean isDiscountsAutomationDisabled = false;
    @Column
    public double balance = 0.0;
    @Column
    public boolean isSplit = false;
    @Column
    public boolean isMemberPriceEligible = false;
    @Column
    public boolean cdpEnabled = true;

    @Column
    public String temporaryOrderId;

    @Column
    public Integer companyId;
    @Column
    public Date createdOn;
    @Column
    public Boolean changesAllowed; // Whether the order may still be changed; null means allowed
    @Column
    public boolean isOnHold;
    @Column
    public String deviceId;
    @Column
    public String deviceName;
    @Column
    public String version;
    @Column
    public String registerName;
    @Column
    public String currencyCode;
    @Column
    public Integer shippingOptionId; // Order shipping option

    /**
     * Only for return orders that are refunds. PayLater payments are marked deleted rather than
     * removed from the list, so getPayments() may still return them.
     */
    public void removeVirtualPaymentsIfNeeded() {
        if (this.isReturn && this.isRefund()) {
            for (DBPayment payment : this.getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    payment.markAsDeleted();
                }
            }
        }
    }

    public DBOrder() {
        DBCompany company = DBCompany.currentCompany();

        // Every new instance gets a fresh random temporary ID.
        this.temporaryOrderId = UUID.randomUUID().toString();
        this.companyId = UserSession.getInstance().getCurrentCompanyId();
        this.setCashierId(UserSession.getInstance().getCurrentUserId());
        // On a kitchen display configuration the creation date is left null. The flag is read
        // once, when the class is loaded.
        this.createdOn = sIsKitchenDisplay ? null : DateUtil.sqlNow();
        this.changesAllowed = true;
        this.isOnHold = false;

        this.deviceId = ICDevice.getDeviceId();
        this.deviceName = ICDevice.getDeviceName();
        this.version = LocalizationManager.getAppVersion();
        this.registerName = ICDevice.getUserDefinedName();

        if (company != null) {
            DBCurrency currency = company.getCurrency();
            if (currency != null) {
                this.currencyCode = currency.currencyCode;
            }

            // This relies on the company always having a default shipping method, since its id is
            // read without a null check.
            this.shippingOptionId = company.getDefaultShippingMethod().id;
        }
    }

    public List<DBOrder.Action> getApplicableActions() {
        ArrayList<DBOrder.Action> result = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();

        // With no current company, no actions are offered at all.
        if (company == null) {
            return result;
        }

        final boolean isCurrentCompanyOrder = this.isFromCurrentCompany();
        final boolean isFullServiceRestaurant = company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        final boolean isCheckPrintEnabled = company.isCheckPrintEnabled();
        // Settings-driven actions such as starter receipts, order reference, tip adjust, kitchen,
        // shipping and rewards are offered only for orders of the current company.
        final boolean isPrintStarterReceiptEnabled = company.isPrintStarterReceiptEnabled() && isCurrentCompanyOrder;
        final boolean isOrderReferencePromptEnabled = company.isOrderReferencePromptEnabled() && isCurrentCompanyOrder;
        final boolean isTipAdjustEnabled = company.isTipAdjustEnabled() && isCurrentCompanyOrder;
        final Shipping.Status shippingStatus = this.getShippingStatus();

        // An on-hold order that is already complete counts as finished here, not as on hold.
        final boolean isOnHoldOrder = this.isOnHold() && !this.isComplete();
        final boolean sendToKitchen = DeviceManager.hasConnectedKitchenDevices() && isCurrentCompanyOrder;
        final boolean showRefund = !isOnHoldOrder && this.isRefundable();
        final boolean editShippingStatus = !isOnHoldOrder && shippingStatus != Shipping.Status.ShippingNotRequired && isCurrentCompanyOrder;
        final boolean cancelShipping = !isOnHoldOrder && shippingStatus == Shipping.Status.NotYetShipped && isCurrentCompanyOrder;
        final boolean updateRewards = !isOnHoldOrder && this.qualifiesForSynergyRewards() && isCurrentCompanyOrder;

        boolean isValidCustomer = DBCustomer.isValidCustomer(this.getCustomer());
        List<DBOrderItem> orderItems = this.getItems();
        boolean hasItems = orderItems != null && !orderItems.isEmpty();
        List<Printer> enabledSummaryReceiptPrinters = DeviceManager.getEnabledSummaryReceiptPrinters();
        // This first requires an enabled summary printer and at least one item. It is then
        // narrowed to orders where some item is printable under the combined tags of all those
        // printers. A printer with null tags adds no tags.
        boolean canPrintSummary = !(enabledSummaryReceiptPrinters == null || enabledSummaryReceiptPrinters.isEmpty()) && hasItems;
        boolean hasQRCodesToPrint = hasItems && ListHelper.contains(orderItems, dbOrderItem -> {
            dbOrderItem.getQrCodeInfoOrNull();
            return dbOrderItem.getQrCodeInfoOrNull() != null && dbOrderItem.getQrCodeInfoOrNull().getCode() != null;
        });
        if (canPrintSummary) {
            List<String> allTags = CollectionsKt.flatMap(enabledSummaryReceiptPrinters, printer -> {
                List<String> selectedTags = printer.getSelectedTags();
                if (selectedTags == null) {
                    return Collections.emptyList();
                }
                return selectedTags;
            });
            canPrintSummary = CollectionsKt.any(orderItems, item -> item.isPrintableOnSummaryReceipt(allTags));
        }

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        // When Adyen is the payment provider and this order has a previous order, cancelling a
        // refund is never offered.
        boolean isVoidSupported = !(AdyenManager.isPaymentProvider() && this.getPreviousOrder() != null);
        final boolean showCancelRefund = this.isRefund() && isCurrentCompanyOrder && !isOnHoldOrder &&
                !this.getPaymentsOfType(PaymentMethod.Type.CreditCard).isEmpty() &&
                paymentDevice != null &&
                paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.VOID_RETURN) &&
                isVoidSupported;

        if (isValidCustomer) {
            result.add(Action.OpenCustomerProfile);
        }

        if (this.hasBookings(false)) {
            result.add(Action.OpenAppointment);
        }

        KitchenDisplayServer kitchenDisplayServer = KitchenDisplayServer.getInstance();
        if (kitchenDisplayServer.hasConnectedOrderReadyDisplays() && OrderReadyBoardController.getInstance().isOrderOnBoard(this.mobileId)) {
            result.add(Action.RemoveFromOrderReadyDisplay);
        }

        // Add actions for transient orders (in progress or on hold)
        if (!this.isComplete()) {
            result.add(Action.PrintPreviewCopy);
        }

        // Orders that are neither complete nor on hold get no further actions
        if (!this.isComplete() && !this.isOnHold()) {
            return result;
        }

        // An on-hold order gets either Void or Delete, never both, depending on mustBeVoided().
        if (isOnHoldOrder) {
            if (this.mustBeVoided()) {
                result.add(Action.Void);
            } else {
                result.add(Action.Delete);
            }
        } else {
            result.add(Action.Email);
            result.add(Action.Text);
            result.add(Action.PrintCustomerCopy);
            result.add(Action.PrintMerchantCopy);
            if (DeviceManager.getSystemPrinter().isEnabled() && !DBCompany.getCurrentBusinessType().isRestaurant()) {
                result.add(Action.PrintInvoiceCopy);
            }
            // A gift copy is offered only when a refund would also be offered.
            if (showRefund) {
                result.add(Action.PrintGiftCopy);
            }
        }

        // When check printing is enabled, split bill follows it for any business type. Otherwise
        // it is offered only to full-service restaurants. Either way it needs an on-hold order
        // that is not already split.
        if (isCheckPrintEnabled && isOnHoldOrder) {
            result.add(Action.PrintCheck);
            if (!isSplit) {
                result.add(Action.SplitBill);
            }
        } else if (isFullServiceRestaurant && isOnHoldOrder && !isSplit) {
            result.add(Action.SplitBill);
        }

        if (isPrintStarterReceiptEnabled && this.getCustomAttributes().teeSheetCheckinInfo != null) {
            result.add(Action.PrintStarterCopy);
        }

        if (!this.getPaymentsWithCreditCardSlips().isEmpty() && isCurrentCompanyOrder) {
            result.add(Action.PrintCreditCardSlips);
        }

        if (!this.getSoldGiftCardItems().isEmpty() && !isOnHoldOrder && isCurrentCompanyOrder) {
            result.add(Action.PrintGiftCardSlips);
        }

        if (hasQRCodesToPrint) {
            result.add(Action.PrintQRCodeSlips);
        }

        if (canPrintSummary) {
            result.add(Action.PrintSummarySlip);
        }

        if (cancelShipping) {
            result.add(Action.ShippingCancel);
        }

        if (editShippingStatus) {
            result.add(Action.ShippingStatus);
        }

        if (sendToKitchen) {
            result.add(Action.SendToKitchen);
        }

        if (updateRewards) {
            result.add(Action.UpdateRewards);
        }

        if (showRefund) {
            result.add(Action.Refund);
        }

        if (showCancelRefund) {
            result.add(Action.CancelRefund);
        }

        if (isOrderReferencePromptEnabled && isOnHoldOrder) {
            result.add(Action.OrderReference);
        }

        if (isTipAdjustEnabled && this.isTipAdjustable()) {
            result.add(Action.AdjustTip);
        }

        // ResendOrder appears only in debug builds.
        if (BuildConfig.DEBUG && isCurrentCompanyOrder) {
            result.add(Action.ResendOrder);
        }

        return result;
    }

    /**
     * An order counts as system when it is an additional payment or contains at least one
     * booking-deposit item.
     */
    public boolean isSystem() {
        return this.isAdditionalPayment() ||
                ListHelper.firstOrDefault(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem input) {
                        return input.getItemSource() == DBOrderItem.ItemSource.BookingDeposit;
                    }
                }) != null;
    }

    public void setCharityAmount(Double amount) {
        // The amount is stored rounded to cents.
        this.charityAmount = Money.roundToCents(amount);
    }

    /**
     * A null charity amount reads as 0.0, so isCharityPresent() needs a strictly positive amount.
     */
    public Double getCharityAmount() {
       return this.charityAmount != null ? this.charityAmount : 0.0;
    }

    public boolean isCharityPresent() {
        return this.getCharityAmount() > 0.0;
    }

    public void addCharityItemIfNeeded() {
        final DBCompany company = DBCompany.currentCompany();
        if (!this.isCharityPresent() || company == null) {
            return;
        }

        DBCompany.CharitySettings charitySettings = company.getCharitySettings();
        final DBProductService productService = charitySettings.getDBProductService();
        if (productService == null) {
            return;
        }

        final String charityName = charitySettings.title;
        final double orderCharityAmount = this.getCharityAmount();
        // The payment is matched on the charity amount rounded to cents, and it must be looked up
        // before the callback clears that amount. For example, a payment carrying 2.004 matches an
        // order amount of 2.00. Only the first match gets linked to the new item.
        final DBPayment existingPayment = ListHelper.firstOrDefault(this.getPayments(),
                payment -> Money.roundToCents(payment.getCharityAmount()) == Money.roundToCents(orderCharityAmount));

        // The item's price is read from the charity amount before that amount is cleared, and
        // clearing it makes isCharityPresent() false, so a second call does not add another
        // charity item. A failure inside the callback is reported there and rethrown, and this
        // outer catch swallows it, so callers never see the exception.
        try {
            this.forceOrderChanges(() -> {
                try {
                    DBOrderItem charityItem = DBOrder.this.addProductService(productService, false, false);

                    if (!TextUtils.isEmpty(charityName)) {
                        charityItem.name = charityName;
                    }
                    charityItem.itemSource = DBOrderItem.ItemSource.Charity.getValue();
                    // This must run before setCharityAmount(null) below, otherwise the item would
                    // be priced at 0.0.
                    charityItem.setPrice(DBOrder.this.getCharityAmount());
                    charityItem.setTaxExempt(true);

                    charityItem.setDisableAutomatedDiscounts(true);

                    DBOrder.this.addItem(charityItem);

                    DBOrder.this.setCharityAmount(null);
                    if (existingPayment != null)
                    {
                        existingPayment.setCharityOrderItemMId(charityItem.mobileId);
                    }
                } catch (Exception e) {
                    ICAlertDialog.reportException(e);
                    throw new RuntimeException("Failed to add charity item", e);
                }
            }, false);
        } catch (RuntimeException e) {
            // ignored; the callback reports its own failure
        }
    }

    public Integer getAssignedTaxCategoryId() {
        return this.assignedTaxCategoryId;
    }

    public void setAssignedTaxCategoryId(Integer assignedTaxCategoryId) {
        this.assignedTaxCategoryId = assignedTaxCategoryId;
        // The cached tax category is dropped so the next lookup reflects the new ID.
        this.mCachedTaxCategory = null;
    }

    public boolean forceApplyCdp() {
        return this.getCustomAttributes().includeServiceFeeForRefund;
    }

    public boolean isCdpEnabled() {
        DBCompany company = DBCompany.currentCompany();
        // Refund orders are never eligible here, whatever the order and company flags say.
        // forceApplyCdp() reads a separate attribute.
        return company != null && company.isCdpEnabled() && cdpEnabled && !this.isRefund();
    }

    public boolean isCdpEnabled(PaymentMethod paymentMethod) {
        return paymentMethod != null && this.isCdpEnabled() && paymentMethod.isServiceFeeSupported();
    }

    public boolean isCdpEnabled(PaymentMethod.Type paymentMethodType) {
        // paymentMethodType must not be null, since it is dereferenced without a check, unlike the
        // PaymentMethod overload.
        return this.isCdpEnabled() && paymentMethodType.isServiceFeeSupported();
    }

    public void setCdpEnabled(boolean cdpEnabled) {
        // Setting the same value does nothing, so onOrderChanged() fires only on a real change.
        if (cdpEnabled == this.cdpEnabled) {
            return;
        }

        this.cdpEnabled = cdpEnabled;
        this.onOrderChanged();
    }

    /***
     * Get pending discounts ids
     */
    public List<Integer> getPendingDiscountsIds() {
        List<Integer> pendingDiscounts = this.getCustomAttributes().pendingDiscounts;
        // When no IDs are saved, a fresh list is returned, so adding to it is not stored on the
        // order.
        return pendingDiscounts != null ? pendingDiscounts : new ArrayList<>();
    }

    /**
     * Pending discounts resolved from the saved discount IDs. The resolved list is cached while it is not empty.
     * @return A list of pending discounts, cached
     */
    private List<DBDiscount> getPendingDiscounts() {
        if (this.mPendingDiscounts != null && !this.mPendingDiscounts.isEmpty()) {
            return this.mPendingDiscounts;
        }

        List<Integer> pendingDiscountIds = this.getCustomAttributes().pendingDiscounts;
        if (pendingDiscountIds == null || pendingDiscountIds.isEmpty()) {
            return new ArrayList<>();
        }

        this.mPendingDiscounts = new ArrayList<>();
        for (Integer discountId: pendingDiscountIds) {
            if (discountId == null)
                continue;
            DBDiscount discount = SyncableEntity.findById(DBDiscount.class, discountId);
            if (discount != null) {
                this.mPendingDiscounts.add(discount);
            }
        }

        return this.mPendingDiscounts;
    }

    private boolean mTaxCalculated; // Whether order taxes were calculated
    /**
     * Tax records for the order, replaced on each tax recalculation.
     */
    private List<DBOrderTax> mOrderTaxes;
    private DBTaxCategory mCachedTaxCategory;

    private List<DBOrderItem> mItems;
    private List<DBOrderItem> mVoidedItems;
    private List<DBOrderItem> mAccountReceivableItems;

    private List<DBTip> mTips;

    private List<DBPayment> mPayments;
    private DBCreditCardToken mCreditCardToken;

    private List<DBPayment> mWebPaymentsToVoidOnRefund;

    /**
     * Parsed form of customAttributes. It is written back to the column on save.
     */
    private OrderCustomAttributes mCustomAttributesCache;
    private DBCustomer mCustomer;
    private DBEmployee mDeliveryEmployee;
    private DBEmployee mSalesperson;
    /**
     * Built on demand and cleared on every save.
     */
    private DBOrderRequest mOrderRequest;
    private DBOrder mPreviousOrder;
    private DBOrder mReturnOrder;

    private List<DBOrder> mDepositOrders; // Other orders with related deposit payments
    private List<DBDiscount> mPendingDiscounts; // Pending discounts, their ids are kept in custom attributes

    /**
     * This starts at VALIDATE_PARAM_DEFAULT.
     */
    private int mCurrentOrderValidationParam = VALIDATE_PARAM_DEFAULT;
    private Map<DBCartRestriction, List<DBOrderItem>> mAppliedRestrictions = new HashMap<>(); // Applied cart restrictions
    private Set<String> mProductDiscountCodes = null;
    private Set<String> mServiceDiscountCodes = null;

    private boolean mIsDiscountsCleared = false; // Order-level discounts were cleared
    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>(); // Discounts queued to be applied to the order
    private boolean mIsHstRebateEligible = false;
    private boolean mIsRainCheckRefund; // Whenever the order triggers rain check


    public static class BillInfo {
        public double chargeTotal;
        public double tipsAmount;
        public final int billNumber;
        public List<DBOrderItem> orderItems;
        public List<DBOrderTax> orderTaxes;
        public List<DBPayment> payments;
        public List<DBTip> tips;
        public DBOrder billTempOrder;

        public BillInfo(int billNumber) {
            this.billNumber = billNumber;
        }
    }

    private void addPendingDiscount(DBDiscount discount) {
        List<DBDiscount> discounts = getPendingDiscounts();
        discounts.add(discount);
        setPendingDiscounts(discounts);
    }

    private void setPendingDiscounts(List<DBDiscount> discounts) {
        mPendingDiscounts = discounts;

        List<Integer> ids = null;
        if (discounts != null && !discounts.isEmpty()) {
            ids = ListHelper.select(discounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
                @Override
                public Integer getItem(DBDiscount discount) {
                    return discount.id;
                }
            });
        }

        // An empty or null list stores null instead of an empty id list.
        getCustomAttributes().pendingDiscounts = ids;
    }

    public void seDepositOrders(List<DBOrder> orders) {
        mDepositOrders = orders;
    }

    public List<DBOrder> getDepositOrders() {
        return mDepositOrders;
    }

    public Map<Integer, Integer> getAutoDiscountsQuantity() {
        Map<Integer, Integer> quantities = getCustomAttributes().autoDiscountsQuantity;
        // The fresh empty map is not stored here. It lands in the custom attributes only once it
        // is passed to setAutoDiscountsQuantityMap.
        if (quantities == null) {
            return new HashMap<>();
        }

        return quantities;
    }

    public void setAutoDiscountQuantity(DBDiscount discount, Integer quantity) {
        Map<Integer, Integer> quantities = getAutoDiscountsQuantity();
        // A discount with a null id is stored under key 0, so all id-less discounts share one
        // quantity entry.
        int discountId = discount.id == null ? 0 : discount.id;
        quantities.put(discountId, quantity);
        setAutoDiscountsQuantityMap(quantities);
    }

    public void setAutoDiscountsQuantityMap(Map<Integer, Integer> quantities) {
        getCustomAttributes().autoDiscountsQuantity = quantities;
    }

    public void setPrinceIncludeTax(boolean value) {
        isPriceIncludeTax = value;
    }

    public boolean isPriceIncludeTax() {
        return isPriceIncludeTax;
    }

    public void applyRestriction(DBCartRestriction restriction, List<DBOrderItem> affectedItems) {
        // Applying the same restriction again replaces its recorded item list, but items from the
        // earlier call keep the restriction.
        mAppliedRestrictions.put(restriction, affectedItems);

        for (DBOrderItem item : affectedItems) {
            item.applyRestriction(restriction);
        }
    }

    public Map<DBCartRestriction, List<DBOrderItem>> getAppliedRestrictions() {
        return mAppliedRestrictions;
    }

    public void clearAppliedRestrictions() {
        mAppliedRestrictions.clear();
        // Clears restrictions on every current item, not only the items recorded in the map.
        for (DBOrderItem item : getItems()) {
            item.clearAppliedRestrictions();
        }
    }

    public boolean addAndApplyDiscounts(List<String> codes, boolean allowDuplicates) {
        return addAndApplyDiscounts(codes, getAppliedDiscounts(), allowDuplicates, true);
    }

    public boolean addAndApplyDiscounts(List<String> codes, List<DBDiscount> appliedDiscounts, boolean allowDuplicates, boolean recalculateTotals) {
        boolean discountWasFound = false;
        // With no codes nothing is applied and false is returned. With any codes, applyDiscounts
        // runs even if none of them matched.
        if (codes.isEmpty()) {
            return discountWasFound;
        }

        for (String code : codes) {
            final DBDiscount discount = DBDiscount.findByCouponCode(code);
            if (discount == null) { continue; }

            if (!allowDuplicates) {
                DBDiscount existingDiscount = ListHelper.firstOrDefault(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        // Duplicates are matched by id, and two discounts with null ids count as
                        // the same.
                        return Objects.equals(item.id, discount.id);
                    }
                });

                if (existingDiscount != null) {
                    continue;
                }
            }

            // The caller's list is changed in place.
            appliedDiscounts.add(discount);
            discountWasFound = true;
        }

        applyDiscounts(appliedDiscounts, recalculateTotals);
        return discountWasFound;
    }

    public void applyDiscounts(List<DBDiscount> discounts) {
        applyDiscounts(discounts, true);
    }

    public void applyDiscounts(List<DBDiscount> discounts, boolean recalculateTotals) {
        // Pending discounts are cleared whenever discounts are applied, whether or not the list is
        // empty.
        setPendingDiscounts(null);

        // An empty list clears the queue and order-assigned item discounts. A non-empty list is
        // added to the queue without removing what is already queued.
        if (discounts.isEmpty()) {
            clearOrderLevelDiscounts();
        } else {
            mDiscountsToApply.addAll(discounts);
        }

        if (recalculateTotals) {
            onOrderChanged();
        }
    }

    public void addToAppliedDiscounts(DBDiscount discount) {
        // The applied list is extended and then reapplied, which also clears pending discounts and
        // recalculates totals.
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        appliedDiscounts.add(discount);
        applyDiscounts(appliedDiscounts);
    }

    public void removePaymentDiscount(final DBPayment payment) {
        removeDiscountsWithPredicate(new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                return Objects.equals(discount.paymentMobileId, payment.mobileId);
            }
        });
    }

    private void removeDiscountsWithPredicate(ListHelper.ItemDelegate<DBDiscount, Boolean> predicate) {
        List<DBDiscount> appliedDiscounts = getAppliedDiscounts();
        // Only the first matching discount is removed.
        DBDiscount discountToRemove = ListHelper.firstOrDefault(appliedDiscounts, predicate);

        if (discountToRemove == null) {
            return;
        }

        appliedDiscounts.remove(discountToRemove);
        applyDiscounts(appliedDiscounts);
    }

    public List<DBDiscount> getDiscountsToApply() {
        return mDiscountsToApply;
    }

    private void clearOrderLevelDiscounts() {
        mIsDiscountsCleared = true;
        mDiscountsToApply.clear();

        for (DBOrderItem item : getItems()) {
            // Only discounts assigned to the order are removed from items. Item-level discounts
            // stay.
            item.clearOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder);
        }
    }

    public boolean isDiscountsCleared() {
        return mIsDiscountsCleared;
    }

    public int getValidationParam() {
        return mCurrentOrderValidationParam;
    }

    public void setValidationParam(int validationParam) {
        mCurrentOrderValidationParam = validationParam;
    }

    public void excludeFromValidationParam(int param) {
        // Clears only the bits in param. For example, 0b1111 & ~0b0100 leaves 0b1011.
        mCurrentOrderValidationParam &= ~param;
    }

    public void addToValidationParam(int param) {
        mCurrentOrderValidationParam |= param;
    }

    public boolean isRainCheckRefund() { return mIsRainCheckRefund; }

    public void setIsRainCheckRefund(boolean value) {
        mIsRainCheckRefund = value;
    }

    public boolean isHstRebateEligible() {
        return mIsHstRebateEligible;
    }

    public void setHstRebateEligible(boolean value) {
        mIsHstRebateEligible = value;
    }

    public boolean isEligibleForTips() {
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        // Tips are offered only once per order. The exact zero check means any tips amount already
        // set disqualifies the order, as do tipped payments, split payments or an additional
        // payment.
        return tipSettings.tipsEnabled &&
                getPaymentsWithTips().isEmpty() &&
                !isPaymentsSplitted &&
                !isAdditionalPayment() &&
                getTotalToPay() > 0 &&
                getTipEligibleSubTotal() > 0 &&
                tips == 0;
    }

    /**
     * Create a bill for specified split {@code billNumber}
     * @param billNumber - order split bill number
     * @return BillInfo for given {@code billNumber}
     */
    public BillInfo createBillInfo(final int billNumber) {
        BillInfo info = new BillInfo(billNumber);

        info.orderItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            // Items with no split bill number belong to every bill. Tips and payments below are
            // filtered the same way.
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return
                        orderItem.splitBillNumber == null ||
                                Objects.equals(orderItem.splitBillNumber, billNumber);
            }
        });

        for (DBOrderItem orderItem : info.orderItems) {
            orderItem.recalculateTotal(true);
        }

        info.tips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip item) {
                return
                        item.splitBillNumber == null ||
                                Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        info.payments = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return
                        item.splitBillNumber == null ||
                                Objects.equals(item.splitBillNumber, billNumber);
            }
        });

        info.orderTaxes = generateItemsTaxes(info.orderItems, null);
        info.tipsAmount = sumTips(info.tips);

        // This throwaway order holds only this bill's items, tips, payments and taxes so that
        // prepareTotals works out bill-level totals. It shares the raw customAttributes string but
        // has its own empty attribute cache.
        DBOrder billTempOrder = new DBOrder();
        billTempOrder.customAttributes = this.customAttributes;
        billTempOrder.mItems = info.orderItems;
        billTempOrder.mTips = info.tips;
        billTempOrder.mPayments = info.payments;
        billTempOrder.mOrderTaxes = info.orderTaxes;
        billTempOrder.tips = info.tipsAmount;
        billTempOrder.prepareTotals();

        int numberOfSplits = getCheckSplitCount();

        // With a single split the charge total comes straight from the bill's temporary order.
        // With several splits the untipped total is rounded to cents, divided by the payment split
        // number when payments are split, passed through roundToEven, and only then are the bill's
        // tips added. For example, an untipped 30.00 with a payment split of 4 becomes 7.50 before
        // roundToEven.
        if (numberOfSplits == 1) {
            info.chargeTotal = billTempOrder.getChargeTotal();
        } else {
            double notTippedTotalToPay = Money.roundToCents(billTempOrder.calculateTotal(false));
            if (isPaymentsSplitted) {
                notTippedTotalToPay = Money.roundToCents(notTippedTotalToPay / getPaymentSplitNumber());
            }

            // The last argument is true only for bill 0, so the first bill is rounded differently
            // from the others.
            notTippedTotalToPay = Money.roundToEven(notTippedTotalToPay, numberOfSplits, billNumber == 0);
            double notTippedChargeTotal = notTippedTotalToPay;

            info.chargeTotal = Money.add(notTippedChargeTotal, info.tipsAmount);
        }

        info.billTempOrder = billTempOrder;

        return info;
    }

    public OrderCustomAttributes getCustomAttributes() {
        // Parsed once and cached. Changes made through the cache are not written back to the
        // customAttributes string here, and reloadCustomAttributes drops the cache so the next
        // call parses the string again.
        if (mCustomAttributesCache == null) {
            mCustomAttributesCache = OrderCustomAttributes.fromJson(customAttributes);
        }

        return mCustomAttributesCache;
    }

    public void reloadCustomAttributes() {
        mCustomAttributesCache = null;
    }

    public int getTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts != null) {
            // A payment method with no recorded attempt counts as 0.
            Integer attempt = transactionAttempts.get(paymentMethod.getId());
            if (attempt != null) {
                return attempt;
            }
        }

        return 0;
    }

    public int incrementTransactionAttempt(PaymentMethod paymentMethod) {
        HashMap<Integer, Integer> transactionAttempts = getCustomAttributes().transactionAttempts;
        if (transactionAttempts == null) {
            transactionAttempts = new HashMap<>();
        }

        Integer paymentMethodId = paymentMethod.getId();
        Integer attempt = transactionAttempts.get(paymentMethodId);
        if (attempt == null) {
            attempt = 0;
        }

        attempt++;
        transactionAttempts.put(paymentMethodId, attempt);
        // Stored back so that a newly created map is kept in the cached attributes.
        getCustomAttributes().transactionAttempts = transactionAttempts;
        return attempt;
    }

    public double getOrderPackageItemsQuantity(final Integer orderPackageItemId, final Long itemId) {
        return ListHelper.sumDouble(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem orderItem) {
                // Contributes nothing for items that are not prepaid package redemptions, that
                // belong to another package item, or that are the item identified by itemId
                // itself. orderPackageItemId and each item's mobileId must be non-null.
                if (!orderItem.isPrepaidPackageRedemption() ||
                        !orderPackageItemId.equals(orderItem.orderPackageItemId) ||
                        orderItem.mobileId.equals(itemId)) {
                    return 0d;
                }
                return orderItem.redemptionQuantity;
            }
        });
    }

    public boolean hasMemberships() {
        return ListHelper.contains(getItems(), item -> item.getMembershipActivation() != null);
    }

    public boolean isUnfulfilled() {
        return isUnfulfilled(shippingOptionId, shippingStatusId);
    }

    public boolean isOnline() {
        return isOnline(orderSourceId);
    }

    public static boolean isUnfulfilled(Integer shippingOptionId, Integer shippingStatusId) {
        int notShippingOptionId = Shipping.Type.None.id;
        List<Integer> notUnfulfilledStatusIds = Arrays.asList(
                Shipping.Status.ShippingNotRequired.getId(),
                Shipping.Status.Shipped.getId(),
                Shipping.Status.Delivered.getId(),
                Shipping.Status.Canceled.getId(),
                Shipping.Status.Undeliverable.getId());

        // Unfulfilled only when a real shipping option above None is set and the status is known
        // and not one of the finished statuses listed above.
        return (shippingOptionId != null) &&
                (shippingOptionId > notShippingOptionId) &&
                (shippingStatusId != null) &&
                (!notUnfulfilledStatusIds.contains(shippingStatusId));
    }

    public static boolean isOnline(Integer orderSourceId) {
        // An order with no source is never online.
        return orderSourceId != null && OrderSource.fromId(orderSourceId).isOnline();
    }

    public boolean containsDiscountsWithLimitations() {
        List<DBOrderDiscount> orderDiscounts = getActiveOrderDiscounts();
        DBOrderDiscount orderDiscount = ListHelper.firstOrDefault(orderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBOrderDiscount orderDiscount) {
                DBDiscount discount = orderDiscount.getDiscount();
                return discount != null &&
                        discount.getLimitationType() != DBDiscount.LimitationType.Unlimited;
            }
        });

        return orderDiscount != null;
    }

    public boolean anyDataForHistoricalBasedDiscounts(boolean checkSpecificItems) {
        DBCustomer customer = getCustomer();

        if (!DBCustomer.isValidCustomer(customer)) {
            return false;
        }

        final List<DBOrderItem> orderItems = getItems();
        List<DBDiscount> automatedDiscounts = DBDiscount.getAutomatedDiscounts();

        for (final DBDiscount discount : automatedDiscounts) {
            DBDiscount.AutomationSettingsBase automationSettings = discount.getAutomationSettings();
            // Only automated product-bundle discounts count. With checkSpecificItems set, some
            // order item must match the discount's SKU; otherwise any applied product is enough.
            if (automationSettings.type == DBDiscount.AutomationType.ProductBundle) {
                if (checkSpecificItems) {
                    DBOrderItem matchingOrderItem = ListHelper.firstOrDefault(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderItem orderItem) {
                            return discount.isProductWithSkuApplicable(orderItem.getProductService());
                        }
                    });

                    if (matchingOrderItem != null) {
                        return true;
                    }
                } else {
                    if (!discount.getAppliedProducts().isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isTaxCalculated() {
        return mTaxCalculated;
    }

    public boolean isChangesAllowed() {
        // Null counts as allowed, so changes are blocked only when the flag is explicitly false.
        return changesAllowed != Boolean.FALSE;
    }

    public void setChangesAllowed(boolean isAllowed) {
        changesAllowed = isAllowed;
    }

    public Shipping.Status getShippingStatus() {
        return Shipping.Status.withId(shippingStatusId);
    }

    public void setShippingStatus(Shipping.Status shippingStatus) {
        shippingStatusId = shippingStatus.getId();
        for (DBOrderItem orderItem : getItems()) {
            orderItem.setShippingStatus(shippingStatus);
        }
    }

    public boolean isLocked() {
        return DBEntityLock.isEntityLocked(mobileId);
    }

    public List<DBOrderItem> getItemsWithEztProCheckIns() {
        List<DBOrderItem> result = new ArrayList<>();
        for (DBOrderItem item : getItems()) {
            if (item.hasEztProCheckIns()) {
                result.add(item);
            }
        }

        return result;
    }

    public static String getNextDefaultOrderNumber() {
        java.util.Date startOfToday = DateUtil.beginningOfDay(DateUtil.now());
        String whereCondition = "createdOn >= ? AND deviceName = ?";
        // createdOn is compared against the start of today in milliseconds, counted only for this
        // device.
        String[] whereConditionParams = new String[] {
                String.format("%s", startOfToday.getTime()),
                ICDevice.getDeviceName()
        };

        int dailyOrderStartCount = Settings.getInt("DAILY_ORDER_START_COUNT", 0);

        // Start count plus one plus today's orders on this device. For example, a start count of
        // 100 with 4 orders today gives "105".
        return String.valueOf(dailyOrderStartCount + 1 +
                DatabaseUtils.queryNumEntries(ActiveAndroid.getDatabase(), "DBOrder", whereCondition, whereConditionParams)
        );
    }

    public static long getNotProcessedOnlineOrdersCount() {
        // Counts active, not-on-hold e-commerce orders that ship and are not yet shipped.
        From ordersQuery = new Select().from(DBOrder.class)
                .where("isOnHold = 0")
                .and("isDeleted = 0")
                .and("shippingOptionId > ?", Shipping.Type.None.id)
                .and("shippingStatusId = ?", Shipping.Status.NotYetShipped.getId())
                .and(String.format("orderSourceId IN (%s)",
                        OrderSource.DisplayOrderSource.eCommerce.getIdsCommaSeparated())
                );

        return ordersQuery.count();
    }

    public static void finalizeCompletedOrdersIfNeeded() {
        // finalizes orders that are complete but failed to finalize

        List<DBOrder> onHoldOrders = new Select().from(DBOrder.class)
                .where("isOnHold = 1")
                .and("isInserted = 1")
                .and("isDeleted = 0")
                .execute();

        for (DBOrder order : onHoldOrders) {
            // The current transaction id is re-read for each order. Every on-hold order's
            // temporaryOrderId must be non-null for the comparison below.
            String currentTransactionId = Settings.getString("CURRENT_TRANSACTION_ID");

            // skip the order of the current transaction to make sure we don't finalize the active order
            if (!order.temporaryOrderId.equals(currentTransactionId)) {
                // if order is complete, we can try to finalize it
                if (order.isComplete()) {
                    LogManager.log("Auto-finalizing completed order that failed to finalize: %s", order.getDebugDescription());
                    order.finalizeAndSave();
                }
            }
        }
    }

    public static DBOrder createEmptyOrder() {
        DBOrder order = new DBOrder();

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            // The tax-inclusion mode is taken from the company at creation and is left false when
            // there is no company.
            order.setPrinceIncludeTax(company.isPriceIncludeTax);
        }

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            order.setCustomer(guestCustomer);
        }

        // Orders created while self-ordering is active are tagged as kiosk orders.
        order.orderSourceId = Settings.getBool("SELF_ORDERING_ACTIVE")
                ? OrderSource.Kiosk.getId()
                : OrderSource.NorvaTor.getId();
        return order;
    }

    public static DBOrder createEmptyRestaurantOrder() {
        DBOrder order = createEmptyOrder();

        DBOrderType defaultOrderType = DBOrderType.getDefaultOrderType();
        order.setOrderType(defaultOrderType);

        // Restaurant orders get the default order type before a reference is generated.
        order.generateOrderReferenceIfNeeded();
        return order;
    }

    public void setPaymentSplitNumber(Integer paymentsSplitNumber) {
        // Null, 1 or less means no split and stores null. Any change also resets the finished flag
        // and the next payment date. For example, passing 1 leaves isPaymentsSplitted false.
        if (paymentsSplitNumber != null && paymentsSplitNumber > 1) {
            this.paymentsSplitNumber = paymentsSplitNumber;
        } else {
            this.paymentsSplitNumber = null;
        }
        isPaymentsSplitted = this.paymentsSplitNumber != null;
        isPaymentsSplitFinished = false;
        nextPaymentDate = null;
    }

    public Integer getPaymentSplitNumber() {
        return paymentsSplitNumber;
    }

    /**
     * False when installments are disabled for the company, there is no valid customer, the total
     * is zero or negative, or any rental or membership item is present. Otherwise true only if at
     * least one item qualifies for installments.
     */
    public Boolean isInstallmentsAllowed() {
        DBCompany company = DBCompany.currentCompany();
        boolean isInstallmentsEnabled = company != null && company.isInstallmentsAllowed;
        if (!isInstallmentsEnabled) {
            return false;
        }

        DBCustomer customer = getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            return false;
        }

        if (total <= 0) {
            return false;
        }

        boolean hasMemberships = anyRentalOrMembershipItems();
        boolean hasInstallmentsItems = anyInstallmentsItems();

        return !hasMemberships && hasInstallmentsItems;
    }

    public boolean anyInstallmentsItems() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getProductService() != null && orderItem.getProductService().qualifiedForInstallment) {
                return true;
            }
        }

        return false;
    }

    public boolean anyRentalOrMembershipItems() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getProductService() != null && (
                    orderItem.getProductService().rmptProductTypeId != null &&
                    orderItem.getProductService().rmptProductTypeId > 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stored per discount id in the order's custom attributes.
     */
    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
    }

    public void onOrderChanged() {
        DeviceManager.assertError(isFinalized() || !isChangesAllowed(), DeviceManager.AssertionType.OrderEditingNotAllowed);

        // Both values are captured before recalculateDiscount runs, because that call can change
        // the very discounts they describe.
        boolean anyChanceForDiscountInvalidate = willDiscountProbablyBeInvalidated();
        List<Integer> pendingDiscountsIds = getPendingDiscountsIds();
        recalculateDiscount();
        // A second pass is needed because re-evaluating items can change which discounts qualify,
        // so the discount is recalculated on the updated items.
        if (anyChanceForDiscountInvalidate || didPendingDiscountsChange(pendingDiscountsIds)) {
            // Items are re-evaluated and the discount is calculated once more
            for (DBOrderItem item : getItems()) {
                item.onItemChanged();
            }
            recalculateDiscount();
        }
        // Order matters: taxes follow discounts, totals follow taxes, and the installment and
        // obligation checks below read the fresh total.
        generateOrderTaxRecords();
        applyCartRestrictions();
        prepareTotals();
        fixPossibleInstallmentsIssue();

        adjustObligationIfNeeded();
        adjustAstroRedemptionPaymentIfNeeded();

        LogManager.log("Order changed: %s", this);
    }

    /**
     * Only a return against an order that still has a positive balance reduces that balance. A
     * single PayLater payment is reused across calls, so repeated recalculation updates one
     * payment rather than adding more.
     */
    public void adjustObligationIfNeeded() {
        DBOrder returnedOrder = getReturnedOrder();
        if (!isReturn || returnedOrder == null || returnedOrder.balance <= 0) {
            return;
        }

        DBPayment obligationReducePayment = ListHelper.firstOrDefault(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment dbPayment) {
                return dbPayment.getPaymentType() == PaymentMethod.Type.PayLater;
            }
        });

        if (obligationReducePayment == null) {
            obligationReducePayment = new DBPayment();
            obligationReducePayment.paymentMethodId = PaymentMethod.Type.PayLater.getId();
            obligationReducePayment.setIsVoid(true);
            obligationReducePayment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
            getPayments().add(obligationReducePayment);
        }

        // The reduction is the refunded amount capped by the outstanding balance, e.g. total -30
        // with balance 20 gives 20, total -10 with balance 20 gives 10, and a positive total gives
        // 0.
        double orderTotal = getTotal();
        double returnedAmount = orderTotal < 0 ? Math.abs(orderTotal) : 0;
        double obligationReduceAmount = Math.min(returnedAmount, returnedOrder.balance);
        obligationReducePayment.paymentAmount = Money.roundToCents(obligationReduceAmount);
    }

    public DBOrder getOriginalPayLaterOrder() {
        return getOriginalPayLaterOrder(null);
    }

    /**
     * A caller that already holds the previous order can pass it to skip the lookup. The result is
     * non-null only for an additional payment under the AddToOriginalTicket behavior.
     */
    public DBOrder getOriginalPayLaterOrder(DBOrder originalOrder) {
        if (originalOrder == null) {
            originalOrder = findByIdOrMobileId(DBOrder.class, this.previousOrderId, this.previousOrderMobileId);
        }

        if (this.isAdditionalPayment()
                && DBCompany.getPayLaterBehavior() == DBCompany.PayLaterBehavior.AddToOriginalTicket
                && originalOrder != null) {
            return originalOrder;
        }

        return null;
    }

    private boolean didPendingDiscountsChange(List<Integer> previousPendingDiscountsIds) {
        List<Integer> pendingDiscountsIds = getPendingDiscountsIds();
        if (previousPendingDiscountsIds.size() != pendingDiscountsIds.size()) {
            return true;
        }

        // at this point lists are guaranteed to have the same size (possibly zero)
        return pendingDiscountsIds.size() > 0 && !pendingDiscountsIds.containsAll(previousPendingDiscountsIds);
    }

    /**
     * This returns false right away unless some automated discount is set to be invalidated by a
     * manual discount. Otherwise it returns true when order-level discounts are pending or
     * cleared, or when any item has item-level discount changes.
     */
    private boolean willDiscountProbablyBeInvalidated() {
        boolean anyDiscountWithManualInvalidate = ListHelper.firstOrDefault(
                DBDiscount.getAutomatedDiscounts(),
                new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount dbDiscount) {
                        return dbDiscount.getAutomationSettings().invalidateByManualDiscount;
                    }
                }) != null;
        if (!anyDiscountWithManualInvalidate) {
            return false;
        }

        boolean orderDiscountsChanged = getDiscountsToApply().size() > 0 || isDiscountsCleared();
        if (orderDiscountsChanged) {
            return true;
        }

        DBOrderItem itemChangedManualInvalidate = ListHelper.firstOrDefault(
                getItems(),
                new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem dbOrderItem) {
                        return dbOrderItem.isItemLevelDiscountsCleared() || dbOrderItem.anyItemLevelDiscountsToApply();
                    }
                });
        return itemChangedManualInvalidate != null;
    }

    /**
     * Splitting is cleared when there is no valid customer, when the total is zero or negative,
     * when rental or membership items are present, or when no installment items remain.
     */
    private void fixPossibleInstallmentsIssue() {
        if (isPaymentsSplitted) {
            DBCustomer customer = getCustomer();
            if (!DBCustomer.isValidCustomer(customer) || total <= 0 ||
                    anyRentalOrMembershipItems() ||
                    !anyInstallmentsItems()) {
                setPaymentSplitNumber(null);
            }
        }
    }

    public void setTaxExempt(boolean taxExempt) {
        // mTaxCalculated starts false, so the first call with true still pushes the flag to every
        // item even when isTaxExempt was already true as loaded.
        boolean hasChanges = isTaxExempt != taxExempt || mTaxCalculated != taxExempt;
        if (!hasChanges) {
            return;
        }
        isTaxExempt = taxExempt;
        mTaxCalculated = taxExempt;

        for (DBOrderItem item : getItems()) {
            item.setTaxExempt(isTaxExempt);
            item.onItemChanged();
        }

        onOrderChanged();
    }

    public boolean isTaxExempt() {
        return isTaxExempt;
    }

    public boolean isDisableAutomatedDiscounts() {
        return isDiscountsAutomationDisabled;
    }

    public void setDisableAutomatedDiscounts(boolean disableAutomatedDiscounts) {
        if (isDiscountsAutomationDisabled == disableAutomatedDiscounts) {
            return;
        }
        isDiscountsAutomationDisabled = disableAutomatedDiscounts;
        onOrderChanged();
    }

    private String getOrderSelection() {
        String selection = String.format("orderMobileId = %s", this.mobileId);
        if (this.id != null) {
            // The OR is parenthesized so that conditions the caller appends, such as isDeleted,
            // apply to both branches.
            selection = String.format("(%s OR orderId = %s)", selection, this.id);
        }
        return selection;
    }

    public List<DBOrderItem> getItems() {
        // The list is cached and ordered newest put-on-hold first. Callers mutate this same list;
        // reloadItems drops the cache so the next call reads from the database again.
        if (mItems == null) {
            mItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 0")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mItems;
    }

    private List<DBOrderItem> getVoidedItems() {
        if (mVoidedItems == null) {
            mVoidedItems = new Select()
                    .from(DBOrderItem.class)
                    .where(getOrderSelection())
                    .and("isDeleted = 1")
                    .orderBy("itemPutOnHoldDate DESC")
                    .execute();
        }
        return mVoidedItems;
    }

    public void reloadItems() {
        mItems = null;
        mVoidedItems = null;
    }

    public void resetItemsProcessing() {
        // All item updates commit together. If an exception skips setTransactionSuccessful,
        // endTransaction in the finally block rolls them back.
        ActiveAndroid.beginTransaction();
        try {
            for (DBOrderItem item : getItems()) {
                // The in-memory list can hold deleted items, for example after voidOrder merges
                // voided items back in.
                if (item.isDeleted) continue;
                item.processingEndDate = null;
                item.saveWithoutRelations();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    public List<DBOrderItem> restoreAccountReceivableItems() {
        // The result is cached after the first call, even when it is empty.
        if (mAccountReceivableItems != null) {
            return mAccountReceivableItems;
        }

        mAccountReceivableItems = new ArrayList<>();

        final List<DBPayment> paymentsForPreviousOrder = ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment dbPayment) {
                return dbPayment.originalOrderId != null;
            }
        });

        if (!paymentsForPreviousOrder.isEmpty()) {
            Map<Integer, List<DBPayment>> groupedPayments = ListHelper.groupBy(paymentsForPreviousOrder, new ListHelper.ItemDelegate<DBPayment, Integer>() {
                @Override
                public Integer getItem(DBPayment dbPayment) {
                    return dbPayment.originalOrderId;
                }
            });

            // One synthetic item is built per originalOrderId, priced at the sum of that group's
            // payments, e.g. payments of 15 and 5 for the same order give one item priced 20.
            // These items are not added to getItems().
            for (final Map.Entry<Integer, List<DBPayment>> paymentsGroup : groupedPayments.entrySet()) {
                DBOrderItem paymentItem = new DBOrderItem();
                paymentItem.quantity = 1.0;
                paymentItem.itemSource = DBOrderItem.ItemSource.UnpaidBalance.getValue();
                paymentItem.name = String.format(LocalizationManager.getString(R.string.unpaid_balance_for_order_format), paymentsGroup.getKey());
                paymentItem.setPrice(ListHelper.sumDouble(paymentsGroup.getValue(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment dbPayment) {
                        return dbPayment.paymentAmount;
                    }
                }));
                paymentItem.setTotal(paymentItem.getPrice());

                mAccountReceivableItems.add(paymentItem);
            }
        }
        return mAccountReceivableItems;
    }

    public List<DBOrderDiscount> getOrderDiscounts() {
        List<DBOrderDiscount> discounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            discounts.addAll(orderItem.getOrderDiscounts(null));
        }
        return discounts;
    }

    public List<DBOrderDiscount> getActiveOrderDiscounts() {
        List<DBOrderDiscount> discounts = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            discounts.addAll(orderItem.getActiveOrderDiscounts(null));
        }
        return discounts;
    }

    public List<DBCustomerSale> getCustomerSales() {
        From query = new Select().from(DBCustomerSale.class).where("orderMobileId = ?", this.mobileId);
        if (this.id != null) {
            query.or("orderId = ?", this.id);
        }
        return query.execute();
    }

    public List<DBBooking> getBookings() {
        From query = new Select().from(DBBooking.class).where("orderMId = ?", this.mobileId).and("isDeleted = 0");
        if (this.id != null) {
            query.or("orderId = ?", this.id);
        }
        return query.execute();
    }

    public DBBooking getFirstBooking() {
        From query = new Select().from(DBBooking.class).where("orderMId = ?", this.mobileId).and("isDeleted = 0");
        if (this.id != null) {
            query.or("orderId = ?", this.id);
        }
        return query.executeSingle();
    }

    public DBBooking getFirstDepositedBooking() {
        From query = new Select().from(DBBooking.class).where("depositOrderMId = ?", this.mobileId);
        if (this.id != null) {
            query.or("depositOrderId = ?", this.id);
        }
        return query.executeSingle();
    }

    public List<DBBookingAddon> getAddons() {
        From query = new Select().from(DBBookingAddon.class).where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            query.or("orderId = ?", this.id);
        }
        return query.execute();
    }

    public List<DBSpecialOrder> getSpecialOrders() {
        return getSpecialOrders(true);
    }

    public List<DBSpecialOrder> getSpecialOrders(boolean onlyNotDeleted) {
        From query = new Select().from(DBSpecialOrder.class);
        if (this.id != null) {
            query.where("(orderMId = ? OR orderId = ?)", this.mobileId, this.id);
        } else {
            query.where("orderMId = ?", this.mobileId);
        }
        if (onlyNotDeleted) {
            query.and("isDeleted = 0");
        }
        return query.execute();
    }

    public List<DBBooking> getDepositedBookings() {
        From query = new Select().from(DBBooking.class).where("depositOrderMId = ?", this.mobileId);
        if (this.id != null) {
            query.or("depositOrderId = ?", this.id);
        }
        return query.execute();
    }

    public List<DBBooking> getLinkedBookings() {
        List<Long> bookingMobileIds = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.bookingMId != null) {
                bookingMobileIds.add(orderItem.bookingMId);
            }
        }
        return new Select().from(DBBooking.class)
                .where(DBManager.buildInClause("mobileId", bookingMobileIds.size()), bookingMobileIds.toArray())
                .execute();
    }

    public List<DBWalkInCustomer> getCheckIns() {
        From query = new Select().from(DBWalkInCustomer.class).where("orderMId = ?", this.mobileId);
        if (this.id != null) {
            query.or("orderId = ?", this.id);
        }
        return query.execute();
    }

    public List<DBDiscount> getAppliedDiscounts() {
        return getAppliedDiscounts(true);
    }

    public List<DBDiscount> getAppliedDiscounts(boolean includingPendingDiscounts) {
        List<DBDiscount> discounts = new ArrayList<>();
        List<DBOrderDiscount> allOrderDiscounts = new ArrayList<>();

        for (DBOrderItem orderItem : getItems()) {
            // Items that disallow discounts are skipped.
            if (!orderItem.isDiscountAllowed()) continue;

            allOrderDiscounts.addAll(orderItem.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder));
        }

        Map<Integer, List<DBOrderDiscount>> orderDiscountsMap = ListHelper.groupBy(allOrderDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Integer>() {
            @Override
            public Integer getItem(DBOrderDiscount orderDiscount) {
                return orderDiscount.orderGroup;
            }
        });

        // Groups are walked in ascending orderGroup order, and the first discount in each group
        // stands for the whole group.
        List<Integer> groupNumbers = new ArrayList(orderDiscountsMap.keySet());
        Collections.sort(groupNumbers);

        for (Integer groupNumber : groupNumbers) {
            DBDiscount appliedDiscount = orderDiscountsMap.get(groupNumber).get(0).getDiscount();
            if (appliedDiscount != null) {
                discounts.add(appliedDiscount);
            }
        }

        // Pending discounts always come after the applied ones.
        if (includingPendingDiscounts) {
            discounts.addAll(getPendingDiscounts());
        }
        return discounts;
    }

    public Map<Integer, DiscountApplyDecision> getDiscountApplyDecisions() {
        return getCustomAttributes().discountApplyDecisions;
    }

    /**
     * This returns a new map, so changing it does not touch the stored decisions.
     */
    public Map<Integer, DBOrder.DiscountApplyDecision> getDiscountApplyDecisions(final DBOrder.DiscountApplyDecision filterBy) {
        Map<Integer, DBOrder.DiscountApplyDecision> result = new HashMap<>();

        Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions();
        for (Map.Entry<Integer, DiscountApplyDecision> item : discountApplyDecisions.entrySet()) {
            if (item.getValue() == filterBy) {
                result.put(item.getKey(), item.getValue());
            }
        }
        return result;
    }

    public void setDiscountApplyDecisions(Map<Integer, DBOrder.DiscountApplyDecision> discountApplyDecisions) {
        getCustomAttributes().discountApplyDecisions = discountApplyDecisions;
    }

    public void addItem(DBOrderItem orderItem) throws Exception {
        addItem(orderItem, true);
    }

    public void addItem(DBOrderItem orderItem, boolean performRecalculations) throws Exception {
        // createdOn is set only when the first item goes into an order that has not been saved
        // yet.
        if (this.getItems().isEmpty() && getId() == null) {
            createdOn = DateUtil.sqlNow();
        }
        // New items go to position 0, matching the newest-first order of getItems().
        addItem(orderItem, 0, performRecalculations);
    }

    private void addItem(DBOrderItem orderItem, int position) throws Exception {
        addItem(orderItem, position, true);
    }

    public void addItem(DBOrderItem orderItem, int position, boolean performRecalculations) throws Exception {
        // The exception carries a localized message for display.
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add item %s because no changes allowed in the order now", orderItem);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        removePunchhDiscounts();

        orderItem.setOrder(this);
        getItems().add(position, orderItem);

        applyAdditionalItemSetup(orderItem);

        orderItem.onItemChanged();

        LogManager.log("Item: %s added to order %s", orderItem, this);

        DBDiscount.createSaleDiscount(orderItem);

        setAstroRewardsRequested(false);
        onItemAdded(orderItem);

        if (performRecalculations) {
            onOrderChanged();
        }
    }

    private void onItemAdded(DBOrderItem orderItem) {
        Intent intent = new Intent("ORDER_ITEM_ADDED");
        intent.putExtra("ORDER_EXTRA", this);
        intent.putExtra("ORDER_ITEM_EXTRA", orderItem);
        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * Items are inserted one after another right after afterItem. When afterItem is null or not in
     * the list, indexOf yields -1 and insertion starts at 0. Per-item recalculation is suppressed
     * and runs once at the end.
     */
    public void addItems(DBOrderItem afterItem, List<DBOrderItem> orderItems, boolean performRecalculations) throws Exception {
        int addAtIndex = (afterItem == null) ? -1 : getItems().indexOf(afterItem);
        for (DBOrderItem orderItem : orderItems) {
            addAtIndex = addAtIndex + 1;
            addItem(orderItem, addAtIndex, false);
        }

        if (performRecalculations) {
            onOrderChanged();
        }
    }

    public void removeItem(DBOrderItem orderItem) {
        removeItem(orderItem, true);
    }

    public void removeItem(DBOrderItem orderItem, boolean performRecalculations) {
        removePunchhDiscounts();

        List<DBOrderItem> orderItems = getItems();

        // Meal side items are deleted together with the meal.
        if (orderItem.isMeal) {
            List<DBOrderItem> sideItems = getMealSidesItems(orderItem.mealGroupNumber);
            for (DBOrderItem sideItem : sideItems) {
                sideItem.deleteWithRelations();
                orderItems.remove(sideItem);
                LogManager.log("Meal side item: %s removed from order %s", sideItem, this);
            }
        }

        if (orderItem.isService) {
            removeBookingFromItem(orderItem);
        }

        orderItem.deleteWithRelations();

        // This check runs before the item leaves the list, which is why the item itself is
        // excluded explicitly. When no discountable item remains, the applied discounts are moved
        // to pending so they are not lost.
        boolean anyItemForDiscount = false;
        for (DBOrderItem orderItemToCheck : orderItems) {
            if (orderItem != orderItemToCheck && orderItemToCheck.isDiscountAllowed()) {
                anyItemForDiscount = true;
                break;
            }
        }

        if (!anyItemForDiscount) {
            setPendingDiscounts(getAppliedDiscounts());
        }

        orderItems.remove(orderItem);

        LogManager.log("Item: %s removed from order %s", orderItem, this);

        Integer productServiceId = orderItem.getProductService() == null ? null : orderItem.getProductService().id;
        DBWalkInCustomer.removeCheckInFromOrder(this.mobileId, orderItem.customerId, orderItem.customerMobileId, productServiceId);

        // The remaining items are re-evaluated after the removal, since their discounts can depend
        // on the other items.
        onAllItemsChanged();

        if (orderItem.canBeProcessed() && shippingOptionId != null && shippingOptionId == orderItem.getShippingOption().id) {
            updateShippingOption(null);
        }

        if (performRecalculations) {
            onOrderChanged();
        }

        // The change is persisted only for an order that has already been saved.
        if (isSaved()) {
            saveWithRelations();
        }
    }

    private void removeBookingFromItem(DBOrderItem orderItem) {
        List<DBBooking> relatedBookings = orderItem.getBookings();
        if (relatedBookings.isEmpty()) {
            return;
        }

        for (DBBooking booking : relatedBookings) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.restorePreCheckoutStatus();
        }

        WalkInAndBookingSyncManager.uploadBookingChanges();
    }

    private void onAllItemsChanged() {
        List<DBOrderItem> items = getItems();
        for (DBOrderItem orderItem : items) {
            orderItem.onItemChanged();
        }
    }

    public List<DBOrderItem> voidItem(DBOrderItem orderItem, DBVoidReason voidReason, DBEmployee approvedBy) {
        List<DBOrderItem> voidItems = new ArrayList<>();
        voidItems.add(orderItem);
        // A meal is voided together with its side items.
        if (orderItem.isMeal) {
            voidItems.addAll(getMealSidesItems(orderItem.mealGroupNumber));
        }

        for (DBOrderItem item : voidItems) {
            item.voidItem();
            DBVoidReport.createForOrderItem(item, voidReason, approvedBy);
        }

        // Voided items move from the active list to the voided list before recalculation, so
        // totals exclude them.
        getVoidedItems().addAll(voidItems);
        getItems().removeAll(voidItems);
        onOrderChanged();
        saveWithRelations();
        return voidItems;
    }

    public List<DBOrderItem> voidOrder(DBVoidReason voidReason, DBEmployee approvedBy) {
        // The returned list holds only items sent to the kitchen and is captured before voided
        // items are merged back in.
        List<DBOrderItem> voidItems = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem dbOrderItem) {
                return !dbOrderItem.isDeleted && dbOrderItem.isSentToKitchen();
            }
        });

        // Previously voided items rejoin the list so the loop below voids them again under this
        // order.
        getItems().addAll(getVoidedItems());

        Runnable voidAction = new Runnable() {
            @Override
            public void run() {
                // When no order type is set, the default type is used, then the first available
                // one. If neither exists, orderTypeId stays unset.
                if (getOrderType() == null) {
                    DBOrderType orderType = DBOrderType.getDefaultOrderType();
                    if (orderType == null) {
                        orderType = DBOrderType.getFirstAvailable();
                    }
                    if (orderType != null) {
                        orderTypeId = orderType.id;
                    }
                }

                for (DBOrderItem item : getItems()) {
                    item.setOrder(DBOrder.this);
                    item.voidItem();
                }
                markAsDeleted();
                clearOrderLevelDiscounts();
            }
        };

        forceOrderChanges(voidAction);
        finalizeAndSave();
        // The void report is created after the order has been finalized and saved.
        DBVoidReport.createForOrder(this, voidReason, approvedBy);

        return voidItems;
    }

    /**
     * Next meal group is the highest existing number plus one, with a null counted as 0. An empty
     * order, or one with no numbered groups, gives 1.
     */
    private int getNextMealGroupNumber() {
        int mealGroupNumber = 0;
        if (getItems().size() > 0) {
            mealGroupNumber = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.mealGroupNumber == null ? 0 : item.mealGroupNumber;
                }
            });
        }
        return mealGroupNumber + 1;
    }

    public DBOrderItem addProductService(DBProductService productService, boolean addItemToOrder) throws Exception {
        DBCompany company = DBCompany.currentCompany();
        // Grouping happens when the company groups items or the product uses a vendor.
        boolean groupProducts = (company != null && company.shouldGroupOrderItems()) || productService.useVendor();

        return addProductService(productService, groupProducts, addItemToOrder);
    }

    public DBOrderItem addProductService(DBProductService productService, boolean groupProducts, boolean addItemToOrder) throws Exception {
        // Blocked orders log the attempt and throw with a localized message.
        if (!isChangesAllowed()) {
            LogManager.log("Failed to add product/service %s because no changes allowed in the order now", productService);
            throw new Exception(LocalizationManager.getString(R.string.no_changes_allowed));
        }

        DBOrderItem item = null;
        if (groupProducts && productService.canBeGrouped()) {
            item = getOrderItemWithProductServiceId(
                    productService.id,
                    productService.menuProduct != null ? productService.menuProduct.menuId : null
            );
        }

        // An existing line is reused only if nothing fixes its quantity or ties it to a meal, kit,
        // kitchen ticket or Astro reward. Otherwise, bumping the quantity would break that line,
        // so a new line is created.
        if (item != null && item.predefinedSubtotal == null && item.kitProductItemId == null &&
                item.mealGroupNumber == null &&
                !item.isSentToKitchen() && !item.isAstroReward()) {
            item.quantity += 1.0;
            item.onItemChanged();
            LogManager.log("Item: %s quantity increased in order %s", item, this);
            this.onOrderChanged();
        } else {
            item = new DBOrderItem(this);
            item.setProductService(productService);
            item.onItemChanged();

            if (item.isMeal) {
                item.mealGroupNumber = getNextMealGroupNumber();
            }

            applyPreDefinedPriceIfNeeded(item, productService);
            applyItemSourceInfo(item, productService);
            setPreSelectedModifiersIfNeeded(item, productService);

            // Items not added to the order still get tax, salesperson and shipping setup here.
            if (addItemToOrder) {
                addItem(item);
            } else {
                applyAdditionalItemSetup(item);
            }
        }

        return item;
    }

    private void applyAdditionalItemSetup(DBOrderItem orderItem) {
        applyItemTaxSettings(orderItem);
        applyItemSalesPerson(orderItem);
        applyItemDefaultShippingOption(orderItem);
    }

    /**
     * Taxes are reset first so an exemption or category from earlier setup does not linger.
     */
    private void applyItemTaxSettings(DBOrderItem orderItem) {
        orderItem.resetTaxes();

        if (isTaxExempt()) {
            orderItem.setTaxExempt(isTaxExempt());
        }

        final DBTaxCategory taxCategory = getTaxCategory();
        final DBProductService productService = orderItem.getProductService();
        // The order's tax category is assigned only to products that have their own tax category.
        if (taxCategory != null && productService != null && productService.taxCategoryId != null) {
            orderItem.setAssignedTaxCategory(taxCategory);
        }
    }

    private void applyItemSalesPerson(DBOrderItem orderItem) {
        if (this.shouldApplySalespersonToAllItems() && orderItem.getSalesPerson() == null) {
            orderItem.setSalesPerson(this.getSalesperson());
        }
    }

    /**
     * Precedence: an existing option is kept, then a single applicable type, then the company's
     * require-at-checkout default, then the order's option. Restaurants and items that cannot be
     * processed are skipped.
     */
    private void  applyItemDefaultShippingOption(DBOrderItem orderItem) {
        if (orderItem.shippingOptionId != null) {
            return;
        }

        if (DBCompany.getCurrentBusinessType().isRestaurant() || !orderItem.canBeProcessed()) {
            return;
        }

        List<Shipping.Type> shippingTypes = orderItem.getApplicableShippingTypes();
        if (shippingTypes.isEmpty()) {
            return;
        }

        if (shippingTypes.size() == 1) {
            orderItem.setShippingOption(shippingTypes.get(0));
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        if (company != null && company.getDefaultShippingMethod() == Shipping.Type.RequireAtCheckout) {
            orderItem.setShippingOption(Shipping.Type.RequireAtCheckout);
            return;
        }

        orderItem.setShippingOption(this.getShippingOption());
    }

    private void applyItemSourceInfo(DBOrderItem itemToAdd, DBProductService productService) {
        if (productService.itemSource != null) {
            itemToAdd.itemSource = productService.itemSource;
            itemToAdd.adId = productService.adId;
            // Source info is consumed by the first item added, so later adds of this product carry
            // none.
            productService.clearItemSourceInfo();
        }
    }

    private void setPreSelectedModifiersIfNeeded(DBOrderItem item, DBProductService productService) {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiers = productService.getPreSelectedModifiers();
        if (modifiers.size() > 0) {
            item.setMenuModifiersItems(modifiers);
        }
    }

    private void applyPreDefinedPriceIfNeeded(DBOrderItem item, DBProductService productService) {
        if (productService.predefinedPrice != null && productService.price != 0) {
            // Quantity is derived so that quantity times price gives the fixed amount: a
            // predefined price of 5.00 at a price of 2.00 gives 2.5. The price != 0 check prevents
            // a division by zero.
            item.quantity = Money.roundDecimalQuantity(productService.predefinedPrice / productService.price);
            item.predefinedSubtotal = productService.predefinedPrice;
            item.setTareWeight(null);
            // Cleared after use so the next add of the same product is priced normally.
            productService.predefinedPrice = null;
        }
    }

    /**
     * Prepaid package, redemption and refund lines never merge. A null menuId matches an item from
     * any menu.
     */
    private DBOrderItem getOrderItemWithProductServiceId(Integer productServiceId, Integer menuId) {
        for (DBOrderItem item : this.getItems()) {
            if (item.isPrepaidPackage() ||
                    item.isPrepaidPackageRedemption() ||
                    item.isRefund()) {
                continue;
            }
            if (item.productId.equals(productServiceId)) {
                if (menuId == null || menuId.equals(item.menuId)) {
                    return item;
                }
            }
        }

        return null;
    }

    public Number getOrderId() {
        // Uses id once it is set and falls back to mobileId before that.
        return (this.id != null ? this.id.longValue() : this.mobileId);
    }

    public String getDisplayOrderId() {
        return String.format("#%s", this.getOrderId());
    }

    public DBCompany getCompany() {
        // The current company is returned without a database query.
        if (Objects.equals(this.companyId, UserSession.getInstance().getCurrentCompanyId())) {
            return DBCompany.currentCompany();
        }

        return new Select().from(DBCompany.class).where("id = ?", this.companyId).executeSingle();
    }

    /**
     * With no customer, the guest customer is assigned if one exists. Guests are not reloaded. A
     * reloaded customer with the same mobileId only refreshes the fields, with no resets or
     * recalculation.
     */
    public void reloadCustomerData() {
        DBCustomer customer = this.getCustomer();
        if (customer == null) {
            DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
            if (guestCustomer != null) {
                setCustomer(guestCustomer);
            }
            return;
        }

        if (customer.isGuest) {
            return;
        }

        customer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customer.id, customer.mobileId);
        if (customer == null) {
            return;
        }

        setCustomer(customer, false);
    }

    public void setCustomer(DBCustomer customer) {
        setCustomer(customer, true);
    }

    /**
     * Sets only the reference and ids: no discount resets, broadcasts or recalculation. The
     * customer must not be null.
     */
    public void setCustomerWithoutRelations(DBCustomer customer) {
        mCustomer = customer;
        customerId = customer.id;
        customerMobileId = customer.mobileId;
    }

    private void setCustomer(DBCustomer customer, boolean recalculate) {
        // Check if we're assigning a different customer or simply re-assigning the same one
        // (if the same customer is re-assigned - don't drop discounts)
        boolean customerChanged = customerMobileId == null || !customerMobileId.equals(customer.mobileId);
        if (recalculate && customerChanged) {
            setDiscountApplyDecisions(new HashMap<>());
        }
        // Kept before overwriting so the old customer's group discount and tax exemptions can be
        // compared and undone.
        DBCustomer previousCustomer = mCustomer;
        setCustomerWithoutRelations(customer);

        LogManager.log("%s is set for order: %s", customer.toString(), super.toString());

        if (customerChanged) {
            // Read before the resets. An order built from a request never gets member pricing.
            boolean isAlreadyBasedOnRequest = this.getOrderRequest() != null;
            OrderCustomerInfo customerInfo = getCustomerInfo();
            if (customerInfo != null && !Objects.equals(customerInfo.customerId, customer.id)) {
                setCustomerInfo(null);
            }
            marketingLogId = null;
            removeAppliedPromotions(null);
            removeAppliedLoyaltyDiscounts();
            setCreditCardToken(null);
            setUseRewards(false);
            setQrCodeScanned(false);
            setPunchhPaymentEnabled(false);
            setPaymentTypeId(0);
            setGiftCardNumber(null);
            setQrCode(null);
            setBarcode(null);
            setAvailableDepositAmount(null);
            setAvailableStoreCreditAmount(null);
            setIsMemberPriceEligible(customer.hasActiveMembership() && !isAlreadyBasedOnRequest);
            setPrepaidPackagesRequested(false);
            setAstroRewardsRequested(false);
            AstroRewardsSyncManager.clearCache();

            // Plain |= rather than || so every removal still runs after an earlier one has already
            // reported a change.
            recalculate |= removePunchhDiscounts();
            recalculate |= removeAstroRewards();
            recalculate |= removePrepaidPackageRedemptions(customer);
            recalculate |= applyCustomerGroupSettingsIfNeeded(customer, previousCustomer);

            resetUpcomingAppointmentsCache();
            reloadMembershipDiscountCodes();
            setupUpcomingAppointmentInfo(customer);

            invalidateSignedWaivers();

            BroadcastManager.sendBroadcast(new Intent("ORDER_CUSTOMER_CHANGED"));
        }

        // Recalculates if the caller asked for it or if any removal above changed the order.
        if (recalculate) {
            this.onOrderChanged();
        }
    }

    private void invalidateSignedWaivers() {
        for (DBOrderItem orderItem : this.getItems()) {
            orderItem.resetSignedWaivers();
        }
    }

    public boolean hasAstroOnlineOffer() {
        for (DBOrderItem orderItem : this.getItems()) {
            if (orderItem.isAstroProduct()) {
                return true;
            }
        }

        return false;
    }

    public void createAstroPaymentIfNeeded(AstroHelper.Response astroResponse) {
        double paymentAmount = 0;

        // Only processed items count toward the payment. The free-item flag is set only when the
        // matching order item exists.
        for (AstroHelper.ProcessedItem processedItem : astroResponse.data.processedItems) {
            if (!processedItem.isProcessed) {
                continue;
            }

            DBOrderItem orderItem = this.getOrderItemByMId(processedItem.orderItemMobileId);
            paymentAmount = Money.add(paymentAmount, AstroHelper.getProcessedItemAmount(processedItem, orderItem));
            if (processedItem.isFreeItem && orderItem != null) {
                orderItem.setAstroFreeItem(true);
            }
        }

        // Processed items are stored even when they add up to zero, so they still reach the
        // transaction data.
        setAstroProcessedItems(astroResponse.data.processedItems);

        if (paymentAmount == 0) {
            return;
        }

        adjustAstroRedemptionPaymentIfNeeded(paymentAmount);
    }

    public void adjustAstroRedemptionPaymentIfNeeded() {
        this.adjustAstroRedemptionPaymentIfNeeded(null);
    }

    public void adjustAstroRedemptionPaymentIfNeeded(final Double aPaymentAmount) {
        if (isCharityPresent()) return;
        if (!DBCompany.AstroConfiguration.isPaymentRedemptionType() &&
                !DBCompany.AstroConfiguration.isOnlineMode()) return;

        // The requested amount is the sum of Astro reward subtotals plus any extra amount passed
        // in. If the sum is -3.00, the payment is stored as 3.00 with REFUNDED status.
        double requestedAmount = ListHelper.sumDouble(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem orderParentItem) {
                return orderParentItem.isAstroReward() ? orderParentItem.getSubTotal() : 0;
            }
        });

        if (aPaymentAmount != null) {
            requestedAmount = Money.add(requestedAmount, aPaymentAmount);
        }
        // Rounding to cents lets the exact equality check below match a previously stored amount.
        requestedAmount = Money.roundToCents(requestedAmount);

        List<DBPayment> paymentItems = this.getPayments();
        DBPayment astroPayment = DBCompany.AstroConfiguration.findAstroPayment(paymentItems);

        // A zero total removes an existing Astro payment; with no payment there is nothing to do.
        if (astroPayment != null && requestedAmount == 0) {
            this.removePayment(astroPayment);
            return;
        }

        if (requestedAmount == 0) return;

        if (astroPayment != null && astroPayment.paymentAmount == requestedAmount) return;

        if (astroPayment == null) {
            // Without a system payment method named "Astro", no payment is created.
            PaymentMethod astroPaymentMethod = PaymentMethod.getSystemPaymentMethodByName("Astro");
            if (astroPaymentMethod == null) return;

            astroPayment = new DBPayment();
            astroPayment.setPaymentMethod(astroPaymentMethod);
            astroPayment.setOrder(this);
            // A new Astro payment is placed first in the list.
            paymentItems.add(0, astroPayment);
        }

        // Rebuilt on every adjustment so the stored data always lists the current rewards and
        // processed items.
        astroPayment.externalTransactionData = createAstroTransactionData();

        DBPayment.PaymentStatus paymentStatus = (requestedAmount < 0) ?
                DBPayment.PaymentStatus.REFUNDED : DBPayment.PaymentStatus.PAID;

        // A negative amount is stored as a positive refund.
        if (requestedAmount < 0) { // a negative amount is stored as a positive refund
            requestedAmount = requestedAmount * -1;
        }

        astroPayment.approvedAmount = requestedAmount;
        astroPayment.paymentAmount = requestedAmount;
        astroPayment.requestedAmount = Money.roundToCents(requestedAmount);
        astroPayment.paymentStatusId = paymentStatus.id;
        astroPayment.markAsUpdated();

        astroPayment.saveWithoutRelations();
    }

    public String createAstroTransactionData() {
        Gson gson = new Gson();

        JsonObject transactionData = new JsonObject();
        JsonArray astroRewardsJson = new JsonArray();

        for (DBOrderItem orderItem : this.getItems()) {
            if (!orderItem.isAstroReward()) continue;

            JsonObject astroRewardData = new JsonObject();
            astroRewardData.addProperty("astroRewardId", orderItem.getAstroRewardId());
            astroRewardData.addProperty("astroItemId",  orderItem.getAstroItemId());
            astroRewardData.addProperty("astroFreeReward",  orderItem.getCustomAttributes().astroFreeItem);
            astroRewardsJson.add(astroRewardData);
        }

        transactionData.add("astroRewards", astroRewardsJson);
        transactionData.add("astroProcessedItems", gson.toJsonTree(this.getAstroProcessedItems()));

        return transactionData.toString();
    }

    /**
     * Returns false without a Punchh program, otherwise true if any item changed.
     */
    public boolean removePunchhDiscounts() {
        if (!DBLoyaltyProgram.isPunchh()) return false;

        boolean orderChanged = false;
        for (DBOrderItem orderItem : this.getItems()) {
            orderChanged |= orderItem.removePunchhDiscounts();
        }

        return orderChanged;
    }

    private boolean applyCustomerGroupSettingsIfNeeded(DBCustomer newCustomer, DBCustomer previousCustomer) {
        boolean isOrderChanged = false;

        List<DBDiscount> discounts = this.getAppliedDiscounts();

        final DBGroup previousGroup = previousCustomer == null ? null : previousCustomer.getGroup();

        // The previous group's discount is found by matching its code against applied coupon
        // codes.
        if (previousGroup != null && !TextUtils.isEmpty(previousGroup.discountCode)) {
            DBDiscount groupDiscount = ListHelper.firstOrDefault(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return Objects.equals(discount.couponCode, previousGroup.discountCode);
                }
            });
            if (groupDiscount != null) {
                discounts.remove(groupDiscount);
                isOrderChanged = true;
            }
        }

        DBGroup newGroup = newCustomer.getGroup();
        Set<DBTax> oldProductTaxes = this.getExemptTaxCategories(previousGroup, false);
        Set<DBTax> oldServiceTaxes = this.getExemptTaxCategories(previousGroup, true);
        Set<DBTax> newProductTaxes = this.getExemptTaxCategories(newGroup, false);
        Set<DBTax> newServiceTaxes = this.getExemptTaxCategories(newGroup, true);
        boolean productExemptTaxesChanged = !oldProductTaxes.equals(newProductTaxes);
        boolean serviceExemptTaxesChanged = !oldServiceTaxes.equals(newServiceTaxes);
        // Only items whose kind (service or product) had its exempt taxes changed are
        // recalculated.
        if (productExemptTaxesChanged || serviceExemptTaxesChanged) {
            for (DBOrderItem orderItem : this.getItems()) {
                if ((orderItem.isService && serviceExemptTaxesChanged) || (!orderItem.isService && productExemptTaxesChanged)) {
                    orderItem.onItemChanged();
                    isOrderChanged = true;
                }
            }

        }

        // The new group's discount is added along with the remaining discounts. Otherwise, the
        // remaining discounts are re-applied only if something was removed or changed.
        if (newGroup != null && !TextUtils.isEmpty(newGroup.discountCode)) {
            isOrderChanged |= this.addAndApplyDiscounts(Collections.singletonList(newGroup.discountCode), discounts, false, false);
        } else if (isOrderChanged) {
            this.applyDiscounts(discounts, false);
        }

        return isOrderChanged;
    }

    private Set<DBTax> getExemptTaxCategories(DBGroup group, boolean isService) {
        // No group means no exemptions, so changing to or from no group still compares correctly.
        return group != null ? group.getExemptTaxCategories(isService) : Collections.emptySet();
    }

    /**
     * An empty or null code removes the discounts of every scanned promotion; otherwise only the
     * matching one. The scanned list is cleared in both cases.
     */
    public void removeAppliedPromotions(final String discountCode) {
        final List<String> promotionCodes = this.getScannedPromotions();
        if (promotionCodes.isEmpty()) {
            return;
        }

        List<DBDiscount> appliedDiscounts = this.getAppliedDiscounts();
        List<DBDiscount> discountsToRemove = new ArrayList<>();
        for (final String promoCode : promotionCodes) {
            List<DBDiscount> promoDiscounts = ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return discount != null && promoCode.equals(discount.couponCode) &&
                            (TextUtils.isEmpty(discountCode) || promoCode.equals(discountCode));
                }
            });
            discountsToRemove.addAll(promoDiscounts);
        }

        appliedDiscounts.removeAll(discountsToRemove);

        this.setScannedPromotions(null);
        this.applyDiscounts(appliedDiscounts);
    }

    private boolean removeAstroRewards() {
        boolean orderChanged = false;

        // Iterates over a copy because removeItem changes the item list during the loop.
        List<DBOrderItem> items = new ArrayList<>(this.getItems());

        for (DBOrderItem orderItem : items) {
            if (!orderItem.isAstroReward()) continue;

            orderChanged = true;
            this.removeItem(orderItem);
        }

        return orderChanged;
    }

    /**
     * Only redemptions not backed by an order package item are removed.
     */
    private boolean removePrepaidPackageRedemptions(DBCustomer newCustomer) {
        boolean orderChanged = false;

        for (DBOrderItem orderItem : this.getItems()) {
            if (!orderItem.isPrepaidPackageRedemption()) continue;
            DBOrderPackageItem orderPackageItem = orderItem.getOrderPackageItem();
            if (orderPackageItem != null) continue;

            orderItem.removePrepaidPackageRedemption();
            orderChanged = true;
        }

        return orderChanged;
    }

    public void removeAppliedLoyaltyDiscounts() {
        List<DBDiscount> loyaltyDiscounts = this.getAppliedLoyaltyDiscounts();
        if (loyaltyDiscounts.isEmpty()) {
            return;
        }

        List<DBDiscount> appliedDiscounts = this.getAppliedDiscounts();
        appliedDiscounts.removeAll(loyaltyDiscounts);
        this.applyDiscounts(appliedDiscounts);
    }

    public List<DBDiscount> getAppliedLoyaltyDiscounts() {
        if (!DBLoyaltyProgram.isPointBasedDiscount()) {
            return new ArrayList<>();
        }
        List<DBDiscount> appliedDiscounts = this.getAppliedDiscounts();
        if (appliedDiscounts.isEmpty()) {
            return new ArrayList<>();
        }

        return ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount discount) {
                // A point cost of zero still counts as a loyalty discount.
                return discount.pointCost != null && discount.pointCost >= 0;
            }
        });
     }

    /**
     * Group 0 also sets the order-level customer. In a full-service restaurant, items of the group
     * take the customer. If another item already has this customer, the group joins that item's
     * group number.
     */
    public void setCustomer(final int groupNumber, final DBCustomer customer) {
        if (groupNumber == DBOrderItem.RestaurantOrderItem.SHARED_GROUP_NUMBER) {
            setCustomer(customer);
        }

        if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.FullServiceRestaurant && !this.getItems().isEmpty()) {
            List<DBOrderItem> groupItems = ListHelper.filter(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem dbOrderItem) {
                    return dbOrderItem.customerGroupNumber == groupNumber;
                }
            });

            final DBOrderItem itemWithSameCustomer = ListHelper.firstOrDefault(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem dbOrderItem) {
                    return Objects.equals(dbOrderItem.customerMobileId, customer.mobileId);
                }
            });

            for (DBOrderItem groupItem : groupItems) {
                groupItem.setCustomer(customer);

                if (itemWithSameCustomer != null) {
                    groupItem.customerGroupNumber = itemWithSameCustomer.customerGroupNumber;
                }
            }
        }

        pruneCustomerGroups();

        onOrderChanged();
    }

    // Resets customer groups when all items share the same group
    public void pruneCustomerGroups() {
        if (getItems().isEmpty()) {
            return;
        }

        boolean allItemsInSameGroup = true;
        for(DBOrderItem item : getItems()) {
            if (!Objects.equals(item.customerGroupNumber, getItems().get(0).customerGroupNumber)) {
                allItemsInSameGroup = false;
                break;
            }
        }

        if (allItemsInSameGroup) {
            for(DBOrderItem item : getItems()) {
                item.customerGroupNumber = 0;
            }
        }
    }

    public DBCustomer getCustomer() {
        if (mCustomer == null) {
            mCustomer = DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
        }
        return mCustomer;
    }

    public DBCreditCardToken getCreditCardToken() {
        if (mCreditCardToken == null && creditCardTokenId != null) {
            mCreditCardToken = DBCreditCardToken.findById(DBCreditCardToken.class, creditCardTokenId);
        }
        return mCreditCardToken;
    }

    /**
     * Keeps the stored id and the cached token in step. Passing null clears both.
     */
    public void setCreditCardToken(DBCreditCardToken creditCardToken) {
        creditCardTokenId = creditCardToken == null ? null : creditCardToken.id;
        mCreditCardToken = creditCardToken;
    }

    /**
     * A cell phone in the order's customer info takes precedence over the customer record. Never
     * returns null; returns an empty string when neither has a phone.
     */
    public String getCustomerRewardsNumber() {
        String customerRewardsNumber = null;
        DBCustomer customer = getCustomer();
        OrderCustomerInfo customerInfo = getCustomerInfo();

        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            customerRewardsNumber = customerInfo.cellPhone;
        } else if (DBCustomer.isValidCustomer(customer)) {
            customerRewardsNumber = customer.cellPhone;
        }

        return customerRewardsNumber != null ? customerRewardsNumber : "";
    }

    /**
     * A null register leaves both ids unchanged.
     */
    private void setCashRegister(DBCashRegister cashRegister) {
        if (cashRegister != null) {
            cashRegisterId = cashRegister.id;
            cashRegisterMobileId = cashRegister.mobileId;
        }
    }

    /**
     * Every payment is linked to this order before the tips are reassigned from the payments that
     * carry a tip.
     */
    public void setPayments(List<DBPayment> payments) {
        for(DBPayment payment : payments) {
            payment.setOrder(this);
        }
        mPayments = payments;
        assignTipsFromPayments(getPaymentsWithTips());
    }

    /**
     * Integrated card payments are saved with the deleted flag instead of being removed. Unsaved
     * payments (null id) are only dropped from the list. Tips linked to this payment go with it.
     */
    public void removePayment(final DBPayment payment) {
        getPayments().remove(payment);
        payment.isDeleted = true;

        if (payment.getId() != null) {
            if (payment.getPaymentType().isIntegratedCard()) {
                payment.saveWithoutRelations();
            } else {
                payment.deleteWithRelations();
            }
        }

        final List<DBTip> unaffectedTips = new ArrayList<>();
        for(DBTip tip : getTips()) {
            if (!payment.mobileId.equals(tip.paymentMobileId)) {
                unaffectedTips.add(tip);
            }
        }

        // Removing a payment must work even when the order is locked against changes, so it runs
        // through forceOrderChanges.
        forceOrderChanges(new Runnable() {
            @Override
            public void run() {
                setTips(unaffectedTips);
                removePaymentDiscount(payment);
            }
        });

        // Once the EBT payment is gone, EBT items fall back to the order's own tax exemption and
        // are recalculated.
        if (payment.getPaymentType() == PaymentMethod.Type.Ebt) {
            forceOrderChanges(new Runnable() {
                @Override
                public void run() {
                    for (DBOrderItem item : getEbtItems()) {
                        item.setTaxExempt(isTaxExempt());
                        item.recalculateTotal(true);
                    }
                    onOrderChanged();
                }
            });
        }

        LogManager.log("Payment: %s removed from order %s", payment, this);
    }

    public void forceOrderChanges(Runnable action) {
        forceOrderChanges(action, true);
    }

    /**
     * The previous changes-allowed flag is restored even if the action throws, so nested calls are
     * safe. If the action throws, the exception propagates and no ORDER_UPDATED broadcast is sent.
     */
    public void forceOrderChanges(Runnable action, boolean rebroadcastOrderUpdated) {
        boolean modificationsAllowed = isChangesAllowed();
        setChangesAllowed(true);
        try {
            action.run();
        } finally {
            setChangesAllowed(modificationsAllowed);
        }
        if (rebroadcastOrderUpdated) {
            broadcastEvent("ORDER_UPDATED");
        }
    }

    /**
     * Matches returns by server id when the order has one, and by mobileId either way. An unsaved
     * order only matches through mobileId.
     */
    public List<DBOrder> getReturns() {
        String selection = "";

        if (id != null) {
            selection = "previousOrderId = " + id.toString() + " OR ";
        }

        List<DBOrder> result = new Select()
                .from(DBOrder.class)
                .where(selection + "previousOrderMobileId = ?", mobileId)
                .execute();

        if (result == null) {
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Prefers the server id over mobileId. Only a found order is cached, so a missing one is
     * looked up again on the next call.
     */
    public DBOrder getReturnedOrder() {
        if ((previousOrderId == null) && (previousOrderMobileId == null)) {
            return null;
        }

        if (mReturnOrder != null) {
            return mReturnOrder;
        }

        From query = new Select().from(DBOrder.class);
        if (previousOrderId != null) {
            query.where("id == ?", previousOrderId);
        } else {
            query.where("mobileId == ?", previousOrderMobileId);
        }
        mReturnOrder = query.executeSingle();

        return mReturnOrder;
    }

    /**
     * No temporaryOrderId means there is no request. A request that is not found is not cached and
     * is looked up again.
     */
    public DBOrderRequest getOrderRequest() {
        if (TextUtils.isEmpty(this.temporaryOrderId)) {
            return null;
        }

        if (mOrderRequest == null) {
            mOrderRequest = DBOrderRequest.findByUuid(this.temporaryOrderId);
        }

        return mOrderRequest;
    }

    /**
     * Caps the order total by the request's reward points: a 25.00 total with 10 points allows 10.
     */
    public double getAllowedRewardAmount(double orderTotal) {
        DBOrderRequest orderRequest = getOrderRequest();
        if (orderRequest != null) {
            return Math.min(orderTotal, orderRequest.getRewardPoints());
        }

        return orderTotal;
    }

    /**
     * The result is cached, and callers such as removePayment modify this same list. Only payments
     * that are neither deleted nor void are loaded.
     */
    public List<DBPayment> getPayments() {
        if (this.mPayments != null) {
            return this.mPayments;
        }

        this.mPayments = new ArrayList<>();
        String selection = getOrderSelection() + " AND isDeleted = 0 AND isVoid = 0";
        List<DBPayment> payments = new Select().from(DBPayment.class).where(selection).execute();
        for(DBPayment payment : payments) {
            PaymentMethod.Type type = payment.getPaymentType();
            // LevelUp credit card provider
            Integer levelUpProviderId = DBLevelUpPayment.PROVIDER_ID;
            if (levelUpProviderId.equals(payment.creditCardProviderId) &&
                    (type == PaymentMethod.Type.GiftCard || type == PaymentMethod.Type.OutsidePayment ||
                            type == PaymentMethod.Type.RewardPoints)) {
                // Matching rows are replaced by the subclass instance with the same mobileId. The
                // base row is dropped from the cache before that lookup.
                payment.removeFromCache();
                this.mPayments.add(DBLevelUpPayment.findByMobileId(DBLevelUpPayment.class, payment.mobileId));
            } else if (payment.getCustomAttributes().devicePaymentMethodId == PaymentMethod.GIFTCARD_ACCOUNT_ID) {
                // Account payment device method
                payment.removeFromCache();
                this.mPayments.add(DBAccountPayment.findByMobileId(DBAccountPayment.class, payment.mobileId));
            } else {
                this.mPayments.add(payment);
            }
        }
        // A loaded payment's order is the order that loaded it.
        for (DBPayment payment : this.mPayments) {
            payment.setOrder(this);
        }
        return this.mPayments;
    }

    private List<DBPayment> getIntegratedCardPayments() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard();
            }
        });
    }

    public List<DBPayment> getPaymentsWithCreditCardSlips() {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.getPaymentType().isIntegratedCard()
                        && !item.getCreditCardReceiptHtml(ReceiptSettings.ReceiptType.MERCHANT_COPY).isEmpty();
            }
        });
    }

    public List<DBPayment> getPaymentsWithTips() {
        return ListHelper.filter(getPayments(), payment -> payment != null && payment.getTipAmount() > 0);
    }

    public DBPayment getPaymentWithSignature() {
        for (DBPayment dbPayment : getPayments()) {
            if (!TextUtils.isEmpty(dbPayment.signature)) return dbPayment;
        }

        return null;
    }

    public List<DBOrderItem> getSoldGiftCardItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return !TextUtils.isEmpty(item.getGiftCardCode()) && !item.isPrepaidAccount();
            }
        });
    }

    /**
     * Web payments to void are derived from payments, so both caches are cleared together.
     */
    public void reloadPayments() {
        mPayments = null;
        mWebPaymentsToVoidOnRefund = null;
    }

    public void reloadOrderTaxes() {
        mOrderTaxes = null;
    }

    /**
     * Payments cache their own tips, so those are reloaded too.
     */
    public void reloadTips() {
        mTips = null;
        for(DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    public void reloadCreditCardToken() {
        mCreditCardToken = null;
    }

    public List<DBOrderTax> getOrderTaxes() {
        if (this.mOrderTaxes != null) {
            return this.mOrderTaxes;
        }

        String selection = "";

        if (id != null) {
            selection = "orderId = " + id.toString() + " OR ";
        }

        this.mOrderTaxes = new Select()
                .from(DBOrderTax.class)
                .where(selection + "orderMobileId = ?", mobileId)
                .execute();

        if (this.mOrderTaxes == null) {
            this.mOrderTaxes = new ArrayList<>();
        }

        return this.mOrderTaxes;
    }

    /**
     * Receipts are matched by mobileId, and also by server id once the order has one.
     */
    public List<DBOrderEmailReceipt> getOrderEmailReceipts() {
        From selection = new Select().from(DBOrderEmailReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            selection.or("orderId == ?", id);
        }

        return selection.execute();
    }

    public List<DBOrderSmsReceipt> getOrderSmsReceipts() {
        From selection = new Select().from(DBOrderSmsReceipt.class)
                .where("orderMobileId == ?", mobileId);

        if (id != null) {
            selection.or("orderId == ?", id);
        }

        return selection.execute();
    }

    public List<DBTip> getTips() {
        if (this.mTips == null) {
            this.mTips = new Select().from(DBTip.class).where(getOrderSelection()).execute();
        }

        return this.mTips;
    }

    public boolean isMemberPriceEligible() {
        return isMemberPriceEligible;
    }

    /**
     * Does nothing when the value is unchanged, so member prices are not re-applied needlessly.
     */
    public void setIsMemberPriceEligible(boolean value) {
        if (isMemberPriceEligible == value) return;

        isMemberPriceEligible = value;
        for(DBOrderItem item : getItems()) {
            item.applyMemberPrice(isMemberPriceEligible);
        }
    }

    private void updateEmployeeTotalEntry(DBOrderItem item, HashMap<DBEmployee, Double> employeeTotals) {
        if (!item.isEligibleForTips()) return;

        DBEmployee employee = item.getSalesPerson();
        Double total = employeeTotals.get(employee);
        if (total == null) {
            total = 0d;
        }
        total = Money.add(total, item.getTipEligibleSubTotal());
        employeeTotals.put(employee, total);
    }

    /**
     * Builds the tip-eligible subtotal per employee. Duplicate employees collapse into one map
     * key. A zero subtotal makes the caller split the tip equally.
     */
    private HashMap<DBEmployee, Double> getTipEligibleSubTotalByEmployeeMap() {
        // Excludes refunded items
        final HashMap<DBEmployee, Double> result = new HashMap<>();

        // Selects tips that are not linked to any payment. If any exist, only their employees are
        // returned, each with 0, which forces an equal split.
        List<DBTip> paymentTips = ListHelper.filter(getTips(), new ListHelper.ItemDelegate<DBTip, Boolean>() {
            @Override
            public Boolean getItem(DBTip tip) {
                return tip.paymentMobileId == null;
            }
        });

        if (!paymentTips.isEmpty()) {
            for(DBTip tip : paymentTips) {
                DBEmployee employee = tip.getEmployee();
                if (employee != null) {
                    result.put(employee, 0d);
                }
            }
            return result;
        }

        // For service businesses, service items take precedence: if any service item has a
        // salesperson, only those totals are used.
        boolean isService = DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service;
        HashMap<DBEmployee, Double> serviceResult = new HashMap<>();

        for(DBOrderItem item : getItems()) {
            if ((item.getSalesPerson() == null) || item.isRefund()) continue;

            if (isService && item.isService) {
                updateEmployeeTotalEntry(item, serviceResult);
            }
            updateEmployeeTotalEntry(item, result);
        }

        if (!serviceResult.isEmpty()) {
            return serviceResult;
        }

        if (!result.isEmpty()) {
            return result;
        }

        // If there are no tip-eligible order items, fall back to the sales person or current user
        DBEmployee employee = getSalesperson() != null ? getSalesperson() : DBEmployee.getCurrentUser();
        if (employee != null) {
            result.put(employee, 0d);
        }

        return result;
    }

    /**
     * An empty list is a no-op, so existing tips stay untouched. Tips of other payments are kept.
     * A listed payment with a zero tip loses its existing tips. A tipped payment keeps its
     * existing linked tips, or gets newly distributed ones if it has none.
     */
    public void assignTipsFromPayments(List<DBPayment> payments) {
        if (payments.isEmpty()) {
            return;
        }

        List<DBTip> currentTips = getTips();
        final List<DBTip> finalTips = new ArrayList<>();

        for(final DBTip tip : currentTips) {
            if (!ListHelper.containsLong(tip.paymentMobileId, payments, new ListHelper.ItemDelegate<DBPayment, Long>() {
                @Override
                public Long getItem(DBPayment item) {
                    return item.mobileId;
                }
            })) {
                finalTips.add(tip);
            }
        }

        List<DBTip> tipsToApply = new ArrayList<>();

        for(final DBPayment payment : payments) {
            final double tipAmount = payment.getTipAmount();

            if (tipAmount == 0) continue;

            List<DBTip> paymentTips = ListHelper.filter(currentTips, new ListHelper.ItemDelegate<DBTip, Boolean>() {
                @Override
                public Boolean getItem(DBTip tip) {
                    return payment.mobileId.equals(tip.paymentMobileId);
                }
            });

            if (!paymentTips.isEmpty()) {
                finalTips.addAll(paymentTips);
            } else {
                tipsToApply.addAll(distributeTipsAmongEmployees(tipAmount, payment));
            }
        }

        tipsToApply.addAll(finalTips);
        setTips(tipsToApply);
    }

    public List<DBTip> distributeTipsAmongEmployees(double maxTipAmount) {
        return distributeTipsAmongEmployees(maxTipAmount, null);
    }

    /**
     * Splits a tip among the employees from getTipEligibleSubTotalByEmployeeMap. A single employee
     * gets the whole amount. If any subtotal is zero, every employee gets an equal share.
     * Otherwise each share is proportional to the employee's subtotal: subtotals 30 and 70 with a
     * 5.00 tip give 1.50 and 3.50. An empty map yields no tips, so the amount is not assigned to
     * anyone.
     */
    public List<DBTip> distributeTipsAmongEmployees(double maxTipAmount, DBPayment payment) {
        List<DBTip> result = new ArrayList<>();
        double orderItemsTotal = 0;
        double distributedTipAmount = 0;
        DBTip maxTip = null;
        HashMap<DBEmployee, Double> employeeTotals = getTipEligibleSubTotalByEmployeeMap();

        for(Double employeeTotal : employeeTotals.values()) {
            orderItemsTotal = Money.add(orderItemsTotal, employeeTotal);
        }

        boolean hasSeveralEmployees = employeeTotals.size() > 1;
        boolean divideEqually = ListHelper.firstOrDefault(new ArrayList<Double>(employeeTotals.values()), employeeSubTotal -> employeeSubTotal == 0d) != null;

        for(Map.Entry<DBEmployee, Double> entry : employeeTotals.entrySet()) {
            DBEmployee employee = entry.getKey();
            Double subTotal = entry.getValue();

            double tipPart = Money.roundToCents(maxTipAmount);
            if (divideEqually) {
                tipPart = Money.roundToCents(maxTipAmount / employeeTotals.size());
            } else if (hasSeveralEmployees && (orderItemsTotal > 0)) {
                tipPart = Money.roundToCents((subTotal / orderItemsTotal) * maxTipAmount);
            }

            DBTip tip = new DBTip(this, employee, tipPart);

            if (payment != null) {
                tip.paymentMobileId = payment.mobileId;
                tip.splitBillNumber = payment.splitBillNumber;
            }

            result.add(tip);
            distributedTipAmount = Money.add(distributedTipAmount, tipPart);
            if ((maxTip == null) || (maxTip.amount < tipPart)) {
                maxTip = tip;
            }
        }

        // Rounded shares may not add up to the total. For example, 10.00 split three ways gives
        // 3.33 each, which is 9.99. The 0.01 left over goes to the largest tip, which is the first
        // largest in HashMap iteration order, so the sum always matches maxTipAmount.
        double roundingError = Money.subtract(maxTipAmount, distributedTipAmount);
        if (roundingError != 0 && maxTip != null) {
            // Add or subtract the remaining amount from the max tip entry to avoid
            // mismatches with the total amount due to residual discrepancies
            maxTip.amount = Money.add(maxTip.amount, roundingError);
        }

        return result;
    }

    /**
     * Only previously loaded tips that are missing from the new list are deleted, compared with
     * equals. If tips were never loaded, nothing is deleted. Payments reload their tips afterwards
     * so they see the new list.
     */
    public void setTips(List<DBTip> tips) {
        if (this.mTips != null) {
            for (DBTip otherTip : this.mTips) {
                if (tips.contains(otherTip)) {
                    continue;
                }
                otherTip.deleteWithRelations();
            }
        }

        this.mTips = tips;

        setPreparedTipTotal(getTipAmount());

        for(DBPayment payment : getPayments()) {
            payment.reloadTips();
        }
    }

    /**
     * Only items that can be processed count. The method returns as soon as a second distinct
     * option appears.
     */
    public boolean hasItemsWithMixedShippingOptions() {
        // Check if all items have the same shipping option
        HashSet<Shipping.Type> uniqueShippingOptions = new HashSet<>();
        for(DBOrderItem item : getItems()) {
            if (item.canBeProcessed()) {
                uniqueShippingOptions.add(item.getShippingOption());
            }
            if (uniqueShippingOptions.size() > 1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasHouseAccountItems() {
        for(DBOrderItem orderItem : getItems()) {
            if (DBGiftCard.isPrepaidAccount(orderItem.getGiftCard())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasRecurringItems() {
        for(DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUnprocessedGiftCards() {
        for(DBOrderItem orderItem : getItems()) {
            DBGiftCard giftCard = orderItem.getGiftCard();
            if (giftCard != null && !giftCard.isProcessed()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing for empty orders, restaurants, companies without order processing, or a
     * confirmed shipping method. Items are never empty when maxInt runs.
     */
    public void updateShippingOption(Shipping.Type defaultOptionType) {
        DBCompany company = DBCompany.currentCompany();
        if (getItems().isEmpty() || company == null || !company.isOrderProcessingEnabled() || company.getBusinessType().isRestaurant()) {
            return;
        }

        if (getCustomAttributes().confirmedShippingMethodId != null) {
            // shipping method is already confirmed, do not overwrite it
            return;
        }

        if (defaultOptionType == null) {
            int maxType = ListHelper.maxInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
                @Override
                public Integer getItem(DBOrderItem item) {
                    return item.shippingOptionId;
                }
            });

            defaultOptionType = Shipping.Type.withId(maxType);
        }

        setShippingOption(defaultOptionType);
    }

    /**
     * Finalized, synced or untyped orders report the stored option. Otherwise the option follows
     * the order type.
     */
    public Shipping.Type getShippingOption() {
        if (isFinalized() || isSynced() || orderTypeId == null) {
            return Shipping.Type.withId(shippingOptionId);
        }

        DBOrderType orderType = getOrderType();

        if (orderType != null) {
            return Shipping.Type.fromOrderType(orderType);
        } else {
            return Shipping.Type.None;
        }
    }

    /**
     * Changing the option clears the shipping dates. Setting the same id keeps them.
     */
    public void setShippingOption(Shipping.Type shippingType) {
        if (!Objects.equals(shippingOptionId, shippingType.id)) {
            setShippingDates(null, null, null);
        }
        shippingOptionId = shippingType.id;
    }

    /**
     * Items only take the option if it is among their applicable shipping types.
     */
    public void setShippingOption(Shipping.Type shippingType, boolean updateItems) {
        setShippingOption(shippingType);

        if (updateItems) {
            for (DBOrderItem item : getItems()) {
                if (item.getApplicableShippingTypes().contains(shippingType)) {
                    item.setShippingOption(shippingType);
                }
            }
        }
    }

    /**
     * Missing processing dates fall back to the shipping date. The final loop runs after
     * setShippingInfo and overwrites every item's date, including items that already had one.
     */
    public void setShippingDates(Date shippingDate, Date processingStartDate, Date processingEndDate) {
        Shipping.Info shippingInfo = getShippingInfo();

        this.shippingDate = shippingDate;
        this.processingStartDate = processingStartDate != null ? processingStartDate : shippingDate;
        this.processingEndDate = processingEndDate != null ? processingEndDate : shippingDate;

        shippingInfo.date = this.shippingDate;
        shippingInfo.processingStartDate = this.processingStartDate;
        shippingInfo.processingEndDate = this.processingEndDate;
        setShippingInfo(shippingInfo);

        for (DBOrderItem item : getItems()) {
            item.setShippingDate(shippingDate);
        }
    }

    public Shipping.Info getShippingInfo() {
        return new Shipping.Info(shippingDetailsData, shippingDate, processingStartDate, processingEndDate);
    }

    public void setShippingInfo(Shipping.Info info) {
        // Info with no date and empty JSON counts as no shipping at all, so the order and all item
        // dates are cleared.
        if (info != null && info.date == null && JsonParser.isEmptyJson(info.toString())) {
            info = null;
        }

        if (info == null) {
            this.shippingDetailsData = null;
            this.processingStartDate = null;
            this.processingEndDate = null;
            this.shippingDate = null;

            // Unset shipping date for order items
            for (DBOrderItem item : getItems()) {
                item.setShippingDate(null);
            }
            return;
        }

        // The dates are copied, so later changes to the passed info do not reach this order.
        this.processingStartDate = info.processingStartDate != null ? new Date(info.processingStartDate.getTime()) : null;
        this.processingEndDate = info.processingEndDate != null ? new Date(info.processingEndDate.getTime()) : null;
        this.shippingDate = info.date != null ? new Date(info.date.getTime()) : null;

        // Update shipping date in order items
        for (DBOrderItem item : getItems()) {
            // With a date, only items without their own shipping date take it. Without a date,
            // every item's date is cleared.
            if (info.date != null) {
                if (item.shippingDate == null) {
                    item.setShippingDate(new Date(info.date.getTime()));
                }
            } else {
                item.setShippingDate(null);
            }
        }

        String shippingDetailsDataString = info.toString();
        // Empty JSON is stored as null, not as an empty object string.
        this.shippingDetailsData = JsonParser.isEmptyJson(shippingDetailsDataString) ? null : shippingDetailsDataString;
    }

    public boolean shouldApplySalespersonToAllItems() {
        return shouldApplySalespersonToAllItems;
    }

    public boolean shouldApplyTaxCategoryToAllItems() {
        return shouldApplyTaxCategoryToAllItems;
    }

    public int getCheckSplitCount() {
        // Null, zero or negative counts read as 1, so callers can always divide by the result.
        return this.checkSplitCount != null && this.checkSplitCount > 0 ? this.checkSplitCount : 1;
    }

    public void setCheckSplitCount(int checkSplitCount) {
        this.checkSplitCount = checkSplitCount;
    }

    public DBEmployee getDefaultSalesperson() {
        DBCustomer customer = getCustomer();

        // The order salesperson is only the default when it applies to all items. Otherwise the
        // customer's preferred service provider is used.
        DBEmployee result = shouldApplySalespersonToAllItems() ? getSalesperson() : null;
        if (result == null && customer != null) {
            result = customer.getPreferredServiceProvider();
        }

        return result;
    }

    public void setCashierId(int cashierId) {
        this.salesPersonId = cashierId;
    }

    public DBEmployee getCashier() {
        // The cashier is read from salesPersonId, which is separate from the assigned salesperson
        // in assignedSalesPersonId.
        return this.salesPersonId != null ? new Select().from(DBEmployee.class).where("id = ?", salesPersonId).executeSingle() : null;
    }

    public DBEmployee getSalesperson() {
        // The cache is only replaced by setSalesperson. Changing assignedSalesPersonId directly
        // does not refresh it.
        if (mSalesperson != null) {
            return mSalesperson;
        }

        if (assignedSalesPersonId != null) {
            mSalesperson = new Select().from(DBEmployee.class).where("id = ?", assignedSalesPersonId).executeSingle();
        }

        return mSalesperson;
    }

    public void setSalesperson(DBEmployee salesperson, boolean applyToAllItems) {
        shouldApplySalespersonToAllItems = applyToAllItems;
        // Passing false clears the order salesperson, whatever salesperson was given.
        setSalesperson(applyToAllItems ? salesperson : null);
    }

    public void setSalesperson(DBEmployee salesperson) {
        mSalesperson = salesperson;
        assignedSalesPersonId = salesperson != null ? salesperson.id : null;

        assignSalespersonToItemsIfNeeded();
    }

    public void assignSalesPerson(DBEmployee salesPerson, boolean forceAssign) {
        DBCompany currentCompany = DBCompany.currentCompany();
        // This only runs when the current company auto-assigns salespeople.
        if (currentCompany == null || !currentCompany.shouldAutoAssignSalesPerson()) {
            return;
        }

        // An existing all-items salesperson is kept unless forceAssign is set.
        if (shouldApplySalespersonToAllItems() && !forceAssign) {
            return;
        }

        setSalesperson(salesPerson, true);
    }

    public Shipping.DeliveryProvider getDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(deliveryProviderId);
    }

    public void setDeliveryProvider(Shipping.DeliveryProvider provider) {
        setDeliveryProviderId(provider == null ? null : provider.getId());
    }

    public void setDeliveryProviderId(Integer deliveryProviderId){
        this.deliveryProviderId = deliveryProviderId;
    }

    public DBEmployee getDeliveryEmployee() {
        if (mDeliveryEmployee != null) {
            return mDeliveryEmployee;
        }

        if (deliveryEmployeeId != null) {
            mDeliveryEmployee = DBEmployee.findById(DBEmployee.class, deliveryEmployeeId);
        }

        return mDeliveryEmployee;
    }

    public void setDeliveryEmployee(DBEmployee employee) {
        // The id setter clears the cache, so the cache must be set after it. Reversing the two
        // lines would leave it empty.
        setDeliveryEmployeeId(employee == null ? null : employee.id);
        mDeliveryEmployee = employee;
    }

    public void setDeliveryEmployeeId(Integer deliveryEmployeeId) {
        mDeliveryEmployee = null; // Reset cached delivery employee
        this.deliveryEmployeeId = deliveryEmployeeId;
    }

    private double getPreparedTaxTotal() {
        // Only one of tax and taxes is expected to be non-zero, chosen by the shipping option.
        return DBCompany.isAvalaraTaxApplicable(getShippingOption()) ? tax : taxes;
    }

    private void setPreparedTaxTotal(Double preparedTax) {
        // The other field is zeroed, so getTotal can add both without counting tax twice.
        if (DBCompany.isAvalaraTaxApplicable(getShippingOption())) {
            taxes = 0;
            tax = preparedTax;
        } else {
            tax = 0;
            taxes = preparedTax;
        }
    }

    private void setPreparedTipTotal(double tips) {
        // An unchanged tip skips the recalculation. The total is rebuilt from the stored fields,
        // not from the items.
        if (this.tips == tips)
            return;

        this.tips = tips;
        // When prices include tax, tax is not added again. Example: subtotal 100, discount 10, tax
        // 8, tips 5 gives 103.00, or 95.00 with tax-inclusive prices.
        double preparedTax = isPriceIncludeTax() ? 0 : getPreparedTaxTotal();
        this.total = Money.roundToCents(this.subtotalExclTax - this.discount + preparedTax + this.tips);
    }

    public double getSubTotalExclTax() {
        return getSubTotalExclTax(false);
    }

    public double getSubTotalExclTax(boolean excludeSystemItems) {
        double subtotal = 0;
        for (DBOrderItem item : getItems()) {
            // When excludeSystemItems is true, items whose source is a system source are skipped.
            if (!excludeSystemItems || !item.getItemSource().isSystem()) {
                subtotal = Money.add(subtotal, item.getSubTotal());
            }
        }
        return Money.roundToCents(subtotal);
    }

    public double getDiscountedSubTotal() {
        return Money.subtract(this.getSubTotalExclTax(), this.getDiscount());
    }

    public double getTipEligibleSubTotal() {
        double subtotal = 0;
        for (DBOrderItem item : getItems()) {
            subtotal = Money.add(subtotal, item.getTipEligibleSubTotal());
        }
        return Money.roundToCents(subtotal);
    }

    public double getAmountPayableByLoyalty() {
        double amount = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isPayableByLoyalty()) {
                // Negative item subtotals count as 0, so they cannot reduce the loyalty amount.
                double itemAmount = Math.max(item.getDiscountedSubtotal(), 0);
                amount = Money.add(amount, itemAmount);
            }
        }
        return Money.roundToCents(amount);
    }

    public double getLoyaltyEligibleTotal() {
        double eligibleTotal = 0;
        for (DBOrderItem item : getItems()) {
            if (item.isLoyaltyEligible()) {
                double itemAmount = Math.max(item.getDiscountedSubtotal(), 0);
                eligibleTotal = Money.add(eligibleTotal, itemAmount);
            }
        }
        return Money.roundToCents(eligibleTotal);
    }

    public double getDiscount() {
        double discount = 0;
        for (DBOrderItem item : getItems()) {
            discount = Money.add(discount, item.getDiscountAmount());
        }
        return Money.roundToCents(discount);
    }

    public double getTaxAmount() {
        if (DBCompany.isAvalaraTaxApplicable(getShippingOption())) {
            // Sum of item taxes
            double tax = 0;
            for (DBOrderItem item : getItems()) {
                // Item taxes are summed without rounding and only the sum is rounded.
                tax += item.getTaxAmount();
            }
            return Money.roundToCents(tax);
        } else {
            // Calculating order taxes
            double tax = ListHelper.sumDouble(getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Double>() {
                @Override
                public Double getItem(DBOrderTax orderTax) {
                    // Deleted order taxes stay in the list but count as zero.
                    return orderTax.isDeleted ? 0d : orderTax.amount;
                }
            });
            return Money.roundToCents(tax);
        }
    }

    public double getPendingTipAmount() {
        double tips = 0;

        // Payment tips count only while no tip records exist. This keeps a tip from being counted
        // twice once it is recorded.
        if (getTipAmount() == 0) {
            tips = ListHelper.sumDouble(getPaymentsWithTips(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                @Override
                public Double getItem(DBPayment payment) {
                    return payment.getTipAmount();
                }
            });
        }

        return tips;
    }

    public double getTipAmount() {
        List<DBTip> tips = getTips();
        return sumTips(tips);
    }

    public static double sumTips(List<DBTip> tips) {
        double amount = 0;

        for (DBTip tip : tips) {
            amount = Money.add(amount, tip.amount);
        }

        return Money.roundToCents(amount);
    }

    public boolean hasFixedOrderLevelTaxes() {
        // Only a positive fixed amount counts, so zero or negative means none.
        return getFixedOrderLevelTaxAmount() > 0;
    }

    public double getFixedOrderLevelTaxAmount() {
        OrderCustomAttributes attributes = getCustomAttributes();
        return attributes.fixedOrderTaxesAmount;
    }

    public void setFixedOrderLevelTaxAmount(double taxAmount) {
        OrderCustomAttributes attributes = getCustomAttributes();
        attributes.fixedOrderTaxesAmount = taxAmount;
    }

    public double getTotal() {
        return this.total;
    }

    public double getCustomerTotal() {
        return Money.add(Money.add(getTotal(), getPendingTipAmount()), getCharityAmount());
    }

    public double getChargeTotal() {
        double total = getCustomerTotal();
        if (isPaymentsSplitted) {
            // Each share is rounded on its own. Example: 100.00 split 3 ways gives 33.33 per
            // share, and the shares sum to 99.99.
            total = Money.roundToCents(total / getPaymentSplitNumber());
        }
        return total;
    }

    public void prepareTotals() {
        LogManager.log("Start prepare totals: %s", this);
        LogManager.log("Order totals BEFORE: total:%s, subtotal:%s, discount:%s, tax:%s, tip:%s, charity:%s",
                this.total, this.subtotalExclTax, this.discount, getPreparedTaxTotal(), this.tips, getCharityAmount());

        // Subtotal and discount must be stored before calculateTotal, because getTotal reads the
        // fields rather than the items.
        this.subtotalExclTax = getSubTotalExclTax();
        this.discount = getDiscount();
        this.total = calculateTotal(true);

        LogManager.log("Order totals AFTER: total:%s, subtotal:%s, discount:%s, tax:%s, taxes:%s tip:%s, charity:%s",
                this.total, this.subtotalExclTax, this.discount, this.tax, this.taxes, this.tips, getCharityAmount());
        LogManager.log("End prepare totals: %s", this);
    }

    /**
     * Recalculates the tax total and returns the order total
     *
     * @param includeTips whether tips are added to the total
     * @return new total value
     */
    private double calculateTotal(boolean includeTips) {
        // Setting the tax fields first makes the total below use the fresh tax.
        setPreparedTaxTotal(getTaxAmount());
        return getTotal(includeTips);
    }

    /**
     * Calculate total value of order
     *
     * @param includeTips whether tips are added to the total
     * @return total value
     */
    public double getTotal(boolean includeTips) {
        boolean includesTax = isPriceIncludeTax();
        // Adds both tax fields, relying on setPreparedTaxTotal to have zeroed one of them.
        double preparedTax = includesTax ? 0 : this.tax + this.taxes;
        return Money.roundToCents(this.subtotalExclTax - this.discount + preparedTax + (includeTips ? this.tips : 0));
    }

    public void setKioskDeviceId(Integer kioskDeviceId) {
        this.kioskDeviceId = kioskDeviceId;
    }

    public boolean isComplete() {
        // A zero balance alone is not enough: at least one payment is needed, and no gift card may
        // be unprocessed.
        return this.isFinalized() || (getTotalToPay() == 0 && !getPayments().isEmpty() && !hasUnprocessedGiftCards());
    }

    public boolean isFinalized() {
        // An order counts as finalized once it has a finalized date or a valid entity id.
        return finalizedDate != null || isValidEntityId(id);
    }

    private void saveNewCustomerInfoIfNeeded() {
        DBCustomer customer = getCustomer();
        // Info is derived only when there is no valid customer and no customer info yet.
        if (DBCustomer.isValidCustomer(customer)) {
            // Do nothing if a valid customer is set
            return;
        }

        OrderCustomerInfo customerInfo = getCustomerInfo();
        if (customerInfo != null) {
            // Keep customer info that is already set
            return;
        }

        List<DBOrderEmailReceipt> emailReceipts = getOrderEmailReceipts();
        List<DBOrderSmsReceipt> smsReceipts = getOrderSmsReceipts();
        List<DBPayment> payments = getIntegratedCardPayments();

        if (emailReceipts.isEmpty() && smsReceipts.isEmpty() && payments.isEmpty()) {
            // Do nothing if an order has no email / SMS receipts and credit card payments
            return;
        }

        boolean shouldSaveInfo = false;
        customerInfo = new OrderCustomerInfo();

        if (!emailReceipts.isEmpty()) {
            // Only the first email and the first SMS receipt are used.
            DBOrderEmailReceipt emailReceiptInfo = emailReceipts.get(0);
            customerInfo.email = emailReceiptInfo.toEmail;
            shouldSaveInfo = true;
        }

        if (!smsReceipts.isEmpty()) {
            DBOrderSmsReceipt smsReceiptInfo = getOrderSmsReceipts().get(0);
            customerInfo.cellPhone = smsReceiptInfo.phoneNumber;
            shouldSaveInfo = true;
        }

        // The card holder name is used only when there is exactly one integrated card payment.
        if (payments.size() == 1) {
            TransactionInfo transactionInfo = payments.get(0).getPaymentTransactionInfo();
            String cardHolderName = transactionInfo.mCardHolderName;
            if (!TextUtils.isEmpty(cardHolderName)) {
                // Card holder names come as "LAST/FIRST"
                String[] cardHolderNameParts = cardHolderName.split("/");
                // "DOE/JOHN" gives first name JOHN and last name DOE. Any parts after the second
                // are ignored, and a name without "/" becomes the first name.
                if (cardHolderNameParts.length > 1) {
                    customerInfo.firstName = cardHolderNameParts[1];
                    customerInfo.lastName = cardHolderNameParts[0];
                    shouldSaveInfo = true;
                } else {
                    customerInfo.firstName = cardHolderName;
                    shouldSaveInfo = true;
                }
            }
        }

        if (shouldSaveInfo) {
            setCustomerInfo(customerInfo);
        }
    }

    public void finalizeAndSave() {
        // The charity item is added before finalizing. If finalizeOrder fails, nothing is saved.
        addCharityItemIfNeeded();

        if (!finalizeOrder()) return;
        setOnHold(false, false);

        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        // A new register is created when self ordering is active and the active register is
        // missing or was not opened today.
        if (Settings.getBool("SELF_ORDERING_ACTIVE") && (cashRegister == null || !DateUtil.isOnTheSameDay(cashRegister.openDateTime, DateUtil.now()))) {
            // Self ordering needs a register opened today
            cashRegister = new DBCashRegister();
            cashRegister.saveWithoutRelations();
        }

        setCashRegister(cashRegister);

        List<DBPayment> payments = getPayments();
        for (DBPayment payment: payments) {
            if (payment.isRefund()) {
                // Refund amounts are stored as negative values
                if (payment.paymentAmount > 0) {
                    payment.paymentAmount = Money.roundToCents(payment.paymentAmount * (-1));
                }
                if (payment.overPaymentAmount > 0) {
                    payment.overPaymentAmount = Money.roundToCents(payment.overPaymentAmount * (-1));
                }
            }
        }

        // Creation time is the first payment's time, or the finalized date when there are no
        // payments.
        this.createdOn = payments.isEmpty() ? finalizedDate : payments.get(0).createdOn;

        this.saveWithRelations();
    }

    private boolean finalizeOrder() {
        // Changes are locked before the duplicate check, so an order stays locked even when a
        // repeated finalize is rejected.
        setChangesAllowed(false);

        if (isFinalized()) {
            LogManager.log("WARNING: Attempting to finalize order that has already been finalized!");
            LogManager.log("Order details: %s", getDebugDescription());
            return false;
        }

        saveNewCustomerInfoIfNeeded();

        // Record when and where the order was finalized
        finalizedDate = DateUtil.sqlNow();
        finalizedDeviceId = ICDevice.getDeviceId();
        finalizedDeviceName = ICDevice.getDeviceName();
        finalizedRegisterName = ICDevice.getUserDefinedName();

        // An order source that is already set is kept. Otherwise it defaults to Kiosk when
        // self-ordering is active and to NorvaTor when it is not.
        if (orderSourceId == null) {
            orderSourceId = Settings.getBool("SELF_ORDERING_ACTIVE") ?
                    OrderSource.Kiosk.getId() : OrderSource.NorvaTor.getId();
        }

        // An order that was on hold records the finalization time as its on-hold date, and its
        // put-on-hold time is cleared.
        if (isOnHold()) {
            setOnHoldDate(finalizedDate);
            lastPutOnHoldDate = null;
        }

        final DBOrder originalOrder = SyncableEntity.findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);

        // Pay Later entries are only promises, so they are left out of the amount actually paid.
        // The total is taken before the loops below delete them, and it later reduces the original
        // order's balance.
        double paidAmount = 0;

        // Tips taken from payments are assigned before the tips are captured below, so the
        // captured list includes them.
        assignTipsFromPayments(getPaymentsWithTips());
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                paidAmount = Money.add(paidAmount, payment.paymentAmount);
            }
        }

        // Capture order items and tips before the order is removed from cache
        List<DBOrderItem> orderItems = getItems();
        List<DBTip> currentOrderTips = getTips();

        final DBCompany.PayLaterBehavior payLaterBehavior = DBCompany.getPayLaterBehavior();
        final DBOrder originalPayLaterOrder = getOriginalPayLaterOrder(originalOrder);

        // This branch handles a payment against an earlier Pay Later order. Real payments are
        // copied onto that original order as accounts-receivable payments. Pay Later entries are
        // added to this order's balance and deleted. This order is then deleted, so later steps
        // use only the items and tips captured above.
        if (originalPayLaterOrder != null) {
            List<DBPayment> newPayments = new ArrayList<>();
            List<DBPayment> currentPayments = new ArrayList<>();

            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() != PaymentMethod.Type.PayLater) {
                    currentPayments.add(payment);

                    try {
                        DBPayment newPayment = new DBPayment();
                        Map<String, Object> properties = payment.toMapRepresentation();
                        newPayment.mapPropertyValuesFromJSON(new JSONObject(properties));
                        // The copy takes all the source payment's properties, including its
                        // identifiers. Fresh ones keep it from clashing with the payment it was
                        // copied from. A copy that fails is skipped silently.
                        newPayment.generateIdentifiers(); // generate unique identifiers
                        newPayment.setAccountReceivable(true);
                        newPayment.setOrder(originalPayLaterOrder);
                        newPayments.add(newPayment);
                    } catch (Exception ignored) {
                    }
                } else {
                    balance = Money.add(balance, payment.paymentAmount);
                    payment.deleteWithRelations();
                }
            }

            originalPayLaterOrder.getPayments().addAll(newPayments);
            getPayments().clear();
            setPayments(currentPayments);

            deleteWithRelations();
            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", originalPayLaterOrder);
        } else {
            // This branch handles a normal sale or an additional payment that is not tied to a Pay
            // Later original.
            markAsInserted();

            getCustomAttributes().accountReceivable = balance > 0;

            setCashierId(UserSession.getInstance().getCurrentUserId());

            List<DBOrderItem> prepaidPackageRedemption = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.isPrepaidPackageRedemption();
                }
            });
            if (prepaidPackageRedemption.size() > 0) {
                for (DBOrderItem item: prepaidPackageRedemption) {
                    DBOrderPackageItem orderPackageItem = item.getOrderPackageItem();
                    if (orderPackageItem != null) {
                        // Redeeming from a prepaid package uses up the redeemed quantity of that
                        // package item.
                        orderPackageItem.quantity = Money.subtract(orderPackageItem.quantity, item.redemptionQuantity);
                        orderPackageItem.saveWithoutRelations();
                    }
                }
            }

            if (isPaymentsSplitted) {
                // The next installment is due 10 minutes from now for PayPal merchants and one
                // month from now for everyone else.
                Calendar current = Calendar.getInstance();
                DBCompany company = DBCompany.currentCompany();
                if (company != null && company.getCreditCardProvider() == DBCompany.MerchantType.PayPal) {
                    current.add(Calendar.MINUTE, 10);
                } else {
                    current.add(Calendar.MONTH, 1);
                }

                nextPaymentDate = new Date(current.getTimeInMillis());
            }

            // Reward points are counted only on the first sale, never again on an additional
            // payment.
            if (!isAdditionalPayment()) {
                earnedRewardPoints = getEstimatedRewardPoints();
                rewardPoints = getRewardPointsSpent();
            }

            List<DBPayment> currentPayments = new ArrayList<>();

            for (DBPayment payment : getPayments()) {
                if (payment.getPaymentType() == PaymentMethod.Type.PayLater) {
                    if (!isAdditionalPayment()) {
                        // The signed amount is used here, so negative Pay Later entries lower the
                        // balance instead of raising it.
                        balance = Money.add(balance, payment.getSignedPaymentAmount());
                    } else { // transfer payment of Pay Later type to the total
                        // On an additional payment, a Pay Later entry is taken off the total and
                        // the subtotal excluding tax is set to that same figure. For example, a
                        // total of 100 with 40 left to pay later gives 60 for both.
                        subtotalExclTax = total = Money.subtract(total, payment.paymentAmount);
                    }
                    payment.deleteWithRelations();
                } else {
                    currentPayments.add(payment);
                }

                // This runs for every payment, including the Pay Later entries just deleted.
                if (isAdditionalPayment()) {
                    payment.originalOrderId = previousOrderId;
                    payment.originalOrderMobileId = previousOrderMobileId;
                }
            }
            getPayments().clear();
            setPayments(currentPayments);

            for (DBOrderItem item : orderItems) {
                item.removeReservedDiscounts();
                item.actionsRequired = false;

                // An additional payment carries no goods of its own, so its items are removed
                // instead of being priced.
                if (isAdditionalPayment()) {
                    item.deleteWithRelations();
                } else {
                    // The price is fixed together with its attributes at finalization. Cost is
                    // recorded only for sold items, not returns.
                    item.setPrice(item.getPriceWithAttributes());
                    if (!item.isReturn()) {
                        item.cost = item.getCostWithIngredients();
                    }

                    item.completeMembershipActivationIfNeeded();
                    item.reserveQuantityIfNeeded();
                }
            }

            for (DBOrderTax tax : getOrderTaxes()) {
                if (tax.isDeleted) {
                    tax.deleteWithRelations();
                }
            }

            for (DBOrderItem item : orderItems) {
                for (DBSignedWaiver signedWaiver : DBSignedWaiver.getForOrderItem(item, true)) {
                    if (signedWaiver.isDeleted) {
                        signedWaiver.deleteWithRelations();
                    }
                }

                // Gift card items don't update booking and addon prices
                if (!item.isGiftCard()) {
                    for (DBBooking booking: item.getBookings()) {
                        booking.price = item.getPrice();
                        booking.markAsUpdated();
                        booking.saveWithoutRelations();
                    }
                    for (DBBookingAddon bookingAddon : item.getAddons()) {
                        bookingAddon.price = item.getPrice();
                        bookingAddon.markAsUpdated();
                        bookingAddon.saveWithoutRelations();
                    }
                }
            }

            splitTipsIfNeeded(orderItems, currentOrderTips);

            for (DBTip tip: currentOrderTips) {
                if (tip.isDeleted || tip.amount == 0) {
                    tip.deleteWithRelations();
                }
            }

            for (DBPayment currentPayment : getPayments()) {
                currentPayment.setIsVoid(false);
            }

            generateCustomerSalesIfNeeded();

            updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

            hasOfflinePayments = hasOfflinePayments();

            // The order is removed from the cache only after every related record has been
            // updated.
            removeFromCacheWithRelations();

            LogManager.log("Order finalized: %s", this);
        }

        // A refund marks fixed order-level taxes as refunded on the original order. It also
        // records each employee's refunded tip as a positive amount on the first original tip for
        // that employee.
        if (isRefund() && originalOrder != null) {
            if (hasFixedOrderLevelTaxes()) {
                originalOrder.getCustomAttributes().fixedOrderTaxesRefunded = true;
                originalOrder.markAsUpdated();
                originalOrder.saveWithoutRelations();
            }

            if (!currentOrderTips.isEmpty()) {
                for (DBTip currentOrderTip : currentOrderTips) {
                    final DBTip originalOrderTip = ListHelper.firstOrDefault(originalOrder.getTips(), tip -> Objects.equals(tip.employeeId, currentOrderTip.employeeId));
                    if (originalOrderTip != null) {
                        originalOrderTip.refundedAmount = Money.roundToCents(Math.abs(currentOrderTip.amount));
                        originalOrderTip.markAsUpdated();
                        originalOrderTip.saveWithoutRelations();
                    }
                }
            }
        }

        updateShippingInfo();

        // An additional payment reduces the original order's balance by the amount actually paid,
        // for example 50 - 30 = 20. The original is always saved. Only under AddToOriginalTicket
        // is it also marked updated and this order saved as well.
        if (originalOrder != null && isAdditionalPayment()) {
            originalOrder.balance = Money.subtract(originalOrder.balance, paidAmount);
            if (payLaterBehavior == DBCompany.PayLaterBehavior.AddToOriginalTicket) {
                originalOrder.markAsUpdated();

                clearModifiedState();

                saveWithRelations();
            }

            originalOrder.saveWithRelations();
            originalOrder.removeFromCacheWithRelations();
        }

        for (DBOrderItem item : orderItems) {
            // A booking deposit item sets the deposit on its bookings to the item price. This runs
            // in both branches.
            if (item.getItemSource() == DBOrderItem.ItemSource.BookingDeposit) {
                for (DBBooking booking: item.getBookings()) {
                    booking.depositAmount = item.getPrice();
                    booking.markAsUpdated();
                    booking.saveWithoutRelations();
                }
            }
        }

        // Finalizing closes every special order linked to this order and adds a note saying it was
        // closed.
        for (DBSpecialOrder specialOrder : getSpecialOrders()) {
            specialOrder.setStatus(DBSpecialOrder.SpecialOrderStatus.CLOSED);
            specialOrder.addNote(new DBSpecialOrder.Note(LocalizationManager.getString(R.string.special_order_closed), true));
            specialOrder.markAsUpdated();
            specialOrder.saveWithoutRelations();
        }

        return true;
    }

    /**
     * Redistributes each employee's tip across that employee's tip-eligible, non-refund items by
     * each item's share of the tip-eligible subtotal. Each item's part then goes to employees by
     * the item's splitCommission percentages, and any percentage left over goes to the item's
     * stylist. For example, a tip of 10 over items of 30 and 70 gives parts of 3 and 7; if the
     * second item splits 40% to another employee, that employee gets 2.8 and the stylist gets 4.2.
     */
    private void splitTipsIfNeeded(List<DBOrderItem> orderItems, List<DBTip> originalTips) {
        final Map<Integer, List<DBOrderItem>> employeesOrderItems =
                ListHelper.groupBy(ListHelper.filter(orderItems, orderItem ->
                isValidEntityId(orderItem.stylistId) && !orderItem.isRefund() && orderItem.isEligibleForTips()), stylist -> stylist.stylistId);
        final Map<Integer, Double> calculatedTipParts = new HashMap<>();

        for (DBTip originalTip : originalTips) {
            if (originalTip.employeeId != null) {

                if (originalTip.originalAmount == null) {
                    originalTip.originalAmount = originalTip.amount;
                }

                List<DBOrderItem> employeeItems = employeesOrderItems.get(originalTip.employeeId);
                if (employeeItems != null && !employeeItems.isEmpty()) {
                    boolean needsSplitting = ListHelper.contains(employeeItems, it -> it.getCustomAttributes().splitTips);

                    // Without any split flag on the employee's items, the whole tip stays with
                    // that employee and is added to any amount already collected for them.
                    if (!needsSplitting) {
                        calculatedTipParts.put(originalTip.employeeId, Money.add(
                                calculatedTipParts.getOrDefault(originalTip.employeeId,0D), originalTip.amount));
                        continue;
                    }

                    double tipableTotal = 0.0;
                    for (DBOrderItem item : employeeItems) {
                        tipableTotal = Money.add(tipableTotal, item.getTipEligibleSubTotal());
                    }
                    // A zero tip-eligible total would make the share below divide by zero. The tip
                    // is left as it was, and because nothing was recorded for this employee, it is
                    // carried through unchanged by the final loop.
                    if (tipableTotal == 0D) continue;

                    double totalEmployeeTip = originalTip.amount;
                    double currentTipPartsSum = 0.0;
                    double largestPortion = -1.0;
                    Integer richestEmployeeId = null;

                    for (DBOrderItem item : employeeItems) {
                        double itemShare = item.getTipEligibleSubTotal() / tipableTotal;
                        double proportionalItemTip = totalEmployeeTip * itemShare;
                        final Map<Integer, Integer> commissionMap = item.getCustomAttributes().splitCommission;
                        if (!item.getCustomAttributes().splitTips || commissionMap == null) {
                            Integer employeeId = originalTip.employeeId;
                            Double currentEmployeeTotal = calculatedTipParts.get(employeeId);
                            if (currentEmployeeTotal == null) currentEmployeeTotal = 0.0;

                            calculatedTipParts.put(employeeId, Money.add(currentEmployeeTotal, proportionalItemTip));
                            currentTipPartsSum = Money.add(currentTipPartsSum, proportionalItemTip);

                            if (proportionalItemTip > largestPortion) {
                                largestPortion = proportionalItemTip;
                                richestEmployeeId = employeeId;
                            }

                            continue;
                        }

                        int totalCommissionPercentage = 0;

                        for (Map.Entry<Integer, Integer> entry : commissionMap.entrySet()) {
                            Integer finalEmployeeId = entry.getKey();
                            Integer percentage = entry.getValue();
                            totalCommissionPercentage += percentage;

                            double tipPortion = Money.multiply(proportionalItemTip, (double) percentage / 100.0);

                            Double currentEmployeeTotal = calculatedTipParts.get(finalEmployeeId);
                            if (currentEmployeeTotal == null) {
                                currentEmployeeTotal = 0.0;
                            }

                            calculatedTipParts.put(finalEmployeeId, Money.add(currentEmployeeTotal, tipPortion));
                            currentTipPartsSum = Money.add(currentTipPartsSum, tipPortion);

                            if (tipPortion > largestPortion) {
                                largestPortion = tipPortion;
                                richestEmployeeId = finalEmployeeId;
                            }
                        }

                        double remainderPercentage = Money.subtract(100.0, totalCommissionPercentage);
                        if (remainderPercentage > 0) {
                            double mainSalespersonTipPortion = Money.multiply(proportionalItemTip, remainderPercentage / 100.0);

                            Integer mainSalespersonId = item.stylistId;
                            Double currentMainSalespersonTotal = calculatedTipParts.get(mainSalespersonId);
                            if (currentMainSalespersonTotal == null) currentMainSalespersonTotal = 0.0;

                            calculatedTipParts.put(mainSalespersonId, Money.add(currentMainSalespersonTotal, mainSalespersonTipPortion));
                            currentTipPartsSum = Money.add(currentTipPartsSum, mainSalespersonTipPortion);

                            if (mainSalespersonTipPortion > largestPortion) {
                                largestPortion = mainSalespersonTipPortion;
                                richestEmployeeId = mainSalespersonId;
                            }
                        }
                    }

                    // Cent rounding in the per-portion arithmetic can leave the parts a little off
                    // the tip. The difference goes to whoever received the single largest portion,
                    // so the parts always add back to the full tip.
                    double remainder = Money.subtract(totalEmployeeTip, currentTipPartsSum);
                    if (remainder != 0 && richestEmployeeId != null) {
                        calculatedTipParts.put(richestEmployeeId, Money.add(calculatedTipParts.get(richestEmployeeId), remainder));
                    }

                    Double newAmountForOriginal = calculatedTipParts.get(originalTip.employeeId);
                    // This is the running sum credited to this employee so far. It can include
                    // parts passed to them from other employees' split tips.
                    originalTip.amount = newAmountForOriginal == null ? 0.0 : newAmountForOriginal;
                }
            }
        }

        // Existing tips are looked up by employee. Employees who only received split parts and
        // have no tip yet get a new tip below, but only if they exist locally and their amount is
        // positive.
        final Map<Integer, DBTip> tipsByEmployeeId = ListHelper.toMap(originalTips, tip -> tip.employeeId);
        List<DBTip> finalTips = new ArrayList<>();

        for (Map.Entry<Integer, Double> entry : calculatedTipParts.entrySet()) {
            Integer employeeId = entry.getKey();
            Double calculatedAmount = entry.getValue();
            DBTip existingTip = tipsByEmployeeId.get(employeeId);

            if (existingTip != null) {
                existingTip.originalAmount = existingTip.amount;
                existingTip.amount = calculatedAmount;
                finalTips.add(existingTip);
            } else {
                DBEmployee employee = SyncableEntity.findById(DBEmployee.class, employeeId);
                if (employee != null && calculatedAmount > 0) {
                    DBTip newTip = new DBTip(this, employee, calculatedAmount);
                    newTip.originalAmount = 0.0;
                    finalTips.add(newTip);
                }
            }
        }

        // Tips that never entered the calculation are kept as they were. These are tips with no
        // employee, or with no eligible items, or with a zero eligible total.
        for (DBTip originalTip : originalTips) {
            if (!calculatedTipParts.containsKey(originalTip.employeeId)) {
                finalTips.add(originalTip);
            }
        }

        setTips(finalTips);
    }

    /**
     * For a valid, non-guest customer, this records one customer sale for each order item whose
     * product belongs to a built-in product-bundle discount. Each step returns early when nothing
     * applies.
     */
    private void generateCustomerSalesIfNeeded() {
        LogManager.log("Starting customer sales generation for order #%d", mobileId);

        DBCustomer customer = getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            LogManager.log("Customer sales generation skipped: customer is null or guest");
            return;
        }

        List<DBOrderItem> orderItems = getItems();
        if (orderItems.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no order items");
            return;
        }

        List<DBDiscount> automatedDiscounts = DBDiscount.getAutomatedDiscounts(DBDiscount.AutomationType.ProductBundle, DBDiscount.DiscountSource.BuiltIn);
        if (automatedDiscounts.isEmpty()) {
            LogManager.log("Customer sales generation skipped: no frequent feeder programs found");
            return;
        }

        for (DBDiscount discount : automatedDiscounts) {
            StringBuilder discountLog = new StringBuilder(String.format("Discount: %s. ", discount.couponCode));

            Map<Integer, DBDiscountAppliedToProductService> appliedProducts = discount.getAppliedProducts();
            if (appliedProducts.isEmpty()) {
                discountLog.append("No products - skipping");
                LogManager.log(discountLog.toString());
                continue;
            }

            for (final DBDiscountAppliedToProductService appliedProduct : appliedProducts.values()) {
                discountLog.append(String.format("Product: %s, ", appliedProduct.productSku));

                List<DBOrderItem> affectedItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        // The applied product's productId must not be null, because equals is
                        // called on it.
                        return appliedProduct.productId.equals(item.productId);
                    }
                });
                if (affectedItems.isEmpty()) {
                    discountLog.append("no items - skipping. ");
                    continue;
                }

                discountLog.append(String.format("items found: %s. ", affectedItems.size()));

                for (DBOrderItem item : affectedItems) {
                    // An existing sale for the same item, customer and discount is skipped, so
                    // running this again never creates duplicates.
                    From from = new Select().from(DBCustomerSale.class);
                    DBCustomerSale customerSale = (DBCustomerSale) from
                            .where("orderItemMobileId = ?", item.mobileId)
                            .and("customerMobileId = ?", customer.mobileId)
                            .and("discountId = ?", discount.id)
                            .executeSingle();
                    if (customerSale != null) {
                        discountLog.append(String.format("Item: %s - duplicate", item.mobileId));
                        continue;
                    }

                    customerSale = new DBCustomerSale();
                    customerSale.setOrder(this);
                    customerSale.setOrderItem(item);
                    customerSale.setCustomer(customer);
                    customerSale.productId = item.productId;
                    customerSale.sku = item.sku;
                    customerSale.quantity = item.quantity;
                    customerSale.companyId = companyId;
                    customerSale.discountId = discount.id;
                    customerSale.discountCode = discount.couponCode;
                    customerSale.saveWithRelations();

                    discountLog.append(String.format("Item: %s - created", item.mobileId));
                }
            }
            LogManager.log(discountLog.toString());
        }

        LogManager.log("Customer sales generation finished");
    }

    /**
     * Links the token only to membership activations that have no card token yet, by either
     * identifier. Activations that already have a token keep it.
     */
    public void applyCreditCardToken(DBCreditCardToken token) {
        for (DBOrderItem orderItem : getItems()) {
            DBMembershipActivation activation = orderItem.getMembershipActivation();
            if (activation == null ||
                    isValidEntityId(activation.creditCardTokenMobileId) ||
                    isValidEntityId(activation.creditCardTokenId)) {
                continue;
            }

            activation.creditCardTokenMobileId = token.mobileId;
            activation.creditCardTokenId = token.id;
        }
    }

    public DBOrderItem getDeliveryFeeItem() {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return item.itemSource == DBOrderItem.ItemSource.DeliveryFee.getValue();
            }
        });
    }

    public DBOrderItem getCharityItem() {
        return ListHelper.firstOrDefault(getItems(), item -> item.getItemSource() == DBOrderItem.ItemSource.Charity
        );
    }

    /**
     * The booking must not be null, because its mobileId is read for the match.
     */
    public DBOrderItem getLateCheckoutFeeItem(final DBBooking booking) {
        return ListHelper.firstOrDefault(getItems(), item ->
                item.isLateCheckoutFee() && Objects.equals(item.bookingMId, booking.mobileId));
    }

    /**
     * This returns null when there is no current company or no late checkout fee product is
     * configured.
     */
    public DBOrderItem buildLateCheckoutFeeItem(DBBooking booking, DBEmployee salesPerson, DBCustomer customer) throws Exception {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }
        DBProductService lateCheckoutFeeProductService = company.getBoardingSettings().getLateCheckoutFeeProduct();
        if (lateCheckoutFeeProductService == null) {
            return null;
        }
        DBOrderItem feeItem = addProductService(lateCheckoutFeeProductService, false, false);
        feeItem.itemSource = DBOrderItem.ItemSource.LateCheckoutFee.getValue();
        feeItem.setSalesPerson(salesPerson);
        feeItem.setCustomer(customer);
        feeItem.setBooking(booking);
        return feeItem;
    }

    public boolean isSkipRemoteOrderValidation() {
        return getShippingOption().isShipOnly() && DBCompany.getCurrentShippingProvider().isShipEngineProvider();
    }

    public static class DeliveryFeeInfo {
        public double amount;
        public String name;
        public String sku;
    }

    public void applyDeliveryFee(DeliveryFeeInfo deliveryFee) throws Exception {
        DBOrderItem deliveryFeeItem = getDeliveryFeeItem();
        // A null or zero fee removes any existing fee item. A non-zero fee reuses the existing
        // item or creates one.
        if (deliveryFee == null || deliveryFee.amount == 0) {
            if (deliveryFeeItem != null) {
                removeItem(deliveryFeeItem);
            }
        } else {
            if (deliveryFeeItem == null) {
                DBProductService deliveryFeeProduct = DBProductService.findBySku(deliveryFee.sku, null);
                if (deliveryFeeProduct == null) {
                    // This throws when no product matches the given SKU, so the order stays
                    // without a fee item.
                    throw new Exception(String.format(LocalizationManager.getString(R.string.delivery_fee_product_not_found_format), deliveryFee.sku));
                }
                deliveryFeeItem = addProductService(deliveryFeeProduct, false, false);
                deliveryFeeItem.name = deliveryFee.name;
                deliveryFeeItem.itemSource = DBOrderItem.ItemSource.DeliveryFee.getValue();
                deliveryFeeItem.setMenuModifiersItems(new HashMap<>());
                // A new fee item is added as the last item.
                addItem(deliveryFeeItem, getItems().size(), false);
            }
            // The price is set on every call, so changing the fee amount updates the existing
            // item.
            deliveryFeeItem.setPrice(deliveryFee.amount);
            deliveryFeeItem.onItemChanged();
            onOrderChanged();
        }
    }

    public boolean anyMembershipItems() {
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (productService != null && productService.isMembership()) {
                return true;
            }
        }
        return false;
    }

    public boolean anySubscriptionEnabledItems() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.isSubscriptionEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is true only for membership items not charged in full that have more than one term or
     * renew automatically.
     */
    public boolean anyMembershipWithRenewItems() {
        if (!anyMembershipItems()) {
            return false;
        } else {
            for (DBOrderItem orderItem : getItems()) {
                DBProductService productService = orderItem.getProductService();
                if (productService == null) continue;

                if (productService.isMembership() && !productService.rmptChargeInFull) {
                    boolean isMultiTerms = orderItem.getCustomAttributes().membershipTerm > 1;
                    boolean isRecurring = productService.rmptAutoRenew;
                    if (isMultiTerms || isRecurring) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public boolean anyMembershipRefundItems() {
        return ListHelper.contains(getItems(), DBOrderItem::isMembershipRefund);
    }

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    private void broadcastEvent(String eventName) {
        Intent intent = new Intent(eventName);
        // The whole order travels in the broadcast as a Serializable extra.
        intent.putExtra("ORDER_KEY", this);
        BroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean saveWithoutRelations() {
        // The parsed attribute cache is written back to the JSON column before saving, then
        // reparsed so the cache matches what was stored.
        if (mCustomAttributesCache != null) {
            customAttributes = mCustomAttributesCache.toJson();
        }
        reloadCustomAttributes();
        // The cached request is dropped and rebuilt on next use after a save.
        mOrderRequest = null;
        return super.saveWithoutRelations();
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        if (jsonObject.has("tableNumber")) {
            try {
                // tableNumber now is the alias of the customReference column
                jsonObject.putOpt("customReference", jsonObject.isNull("tableNumber") ? null : jsonObject.optString("tableNumber"));
                jsonObject.remove("tableNumber");
            } catch (JSONException ex) {
                // ignore
            }
        }
        String oldCustomAttributes = customAttributes;
        super.mapPropertyValuesFromJSON(jsonObject);
        DBExternalMapping.saveMappingsFromJson(jsonObject);
        // The cache is reparsed only when the incoming JSON changed the raw attributes, so unsaved
        // cache edits survive otherwise.
        if (!Objects.equals(customAttributes, oldCustomAttributes)) {
            reloadCustomAttributes();
        }
    }

    @Override
    public boolean saveWithRelations() {
        ActiveAndroid.beginTransaction();
        try {
            // Customer info is copied into the custom attributes before saving, so it is stored
            // with the order.
            getCustomAttributes().customerInfo = getCustomerInfo();
            generateOrderReferenceIfNeeded();

            // The order row is saved before its children, so each child can point at it through
            // setOrder.
            super.saveWithRelations();

            List<DBOrderItem> orderItems = getItems();
            int itemsCount = orderItems.size();
            if (itemsCount > 0) {
                LogManager.log("Saving items: %d", itemsCount);
            }
            for (DBOrderItem orderItem : orderItems) {
                orderItem.setOrder(this);
                orderItem.saveSignedWaiverAttributesIfNeeded();
                orderItem.saveWithRelations();
            }

            List<DBPayment> payments = getPayments();
            int paymentsCount = payments.size();
            if (paymentsCount > 0) {
                LogManager.log("Saving payments: %d", paymentsCount);
            }
            for (DBPayment payment : payments) {
                payment.setOrder(this);
                payment.saveWithRelations();
            }

            List<DBTip> tips = getTips();
            int tipsCount = tips.size();
            if (tipsCount > 0) {
                LogManager.log("Saving tips: %d", tipsCount);
            }
            for (DBTip tip : tips) {
                tip.setOrder(this);
                tip.saveWithRelations();
            }

            List<DBOrderTax> orderTaxes = getOrderTaxes();
            int orderTaxesCount = orderTaxes.size();
            if (orderTaxesCount > 0) {
                LogManager.log("Saving order taxes: %d", orderTaxesCount);
            }
            for (DBOrderTax orderTax : orderTaxes) {
                orderTax.setOrder(this);
                orderTax.saveWithRelations();
            }

            LogManager.log("Updating the first sales person name...");
            updateFirstSalesPersonName();

            LogManager.log("Processing the associated appointments...");
            // Appointments are checked out only once the order is finalized.
            checkoutAssociatedAppointments();

            LogManager.log("Broadcasting the order save event...");
            // Listeners receive this event before the transaction is committed.
            broadcastEvent("ORDER_DID_SAVE");

            LogManager.log("Marking the transaction as successful...");
            // If any step above throws, this is skipped, and endTransaction rolls back the whole
            // order save.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            LogManager.log(ex, String.format("Order failed to save: %s", this));
            DeviceManager.recordException("Order failed to save");
            DeviceManager.recordAnalyticsEvent("db_order_save_failed", mobileId.toString());
            // The alert is shown only on the main thread, since dialogs cannot be shown from a
            // background thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ICAlertDialog.error("Order failed to save!");
            }
        } finally {
            LogManager.log("Saving order %s...", this);
            ActiveAndroid.endTransaction();
            LogManager.log("%s saving transaction has been finished", this);
        }
        // This returns true even when the save failed. A failure shows up only in the log, in
        // analytics and, on the main thread, in an alert.
        return true;
    }

    @Override
    public boolean deleteWithRelations() {
        ActiveAndroid.beginTransaction();
        try {
            // Marking comes first so that related appointments and tables are released, and
            // children are flagged before they are deleted.
            markAsDeleted();

            for (DBPayment payment : getPayments()) {
                payment.deleteWithRelations();
            }

            for (DBOrderItem orderItem : getItems()) {
                orderItem.deleteWithRelations();
            }

            for (DBOrderTax orderTax : getOrderTaxes()) {
                orderTax.deleteWithRelations();
            }

            for (DBTip tip : getTips()) {
                tip.deleteWithRelations();
            }

            for(DBOrderEmailReceipt orderEmailReceipt: getOrderEmailReceipts()) {
                orderEmailReceipt.deleteWithRelations();
            }

            for(DBOrderSmsReceipt orderSmsReceipt: getOrderSmsReceipts()) {
                orderSmsReceipt.deleteWithRelations();
            }

            // This persists the order's own deleted state inside the same transaction.
            saveWithoutRelations();

            broadcastEvent("ORDER_DELETED");

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            ActiveAndroid.endTransaction();
        }

        return true;
    }

    @Override
    public void markAsDeleted() {
        super.markAsDeleted();

        // Deleting an order detaches its appointments and restores their earlier status.
        clearAssociatedAppointments();

        // Tables held by the order become available again.
        updateRelatedTablesStatus(DBRestaurantObject.Status.Available);

        for (DBPayment payment : getPayments()) {
            payment.markAsDeleted();
        }

        for (DBOrderItem orderItem : getItems()) {
            orderItem.markAsDeleted();
        }

        for (DBOrderTax orderTax : getOrderTaxes()) {
            orderTax.markAsDeleted();
        }

        for (DBTip tip : getTips()) {
            tip.markAsDeleted();
        }
    }

    /**
     * This reattaches loaded items and payments to this instance and pushes the order's tax
     * exemption down to items. The tips field is refreshed from tip records, and everything is
     * then recalculated.
     */
    public void resume() {
        setChangesAllowed(true);
        setAstroRewardsRequested(false);
        for (DBOrderItem orderItem : getItems()) {
            orderItem.setOrder(this);
            orderItem.setTaxExempt(isTaxExempt());
            orderItem.resume();
        }
        for(DBPayment payment: getPayments()) {
            payment.setOrder(this);
        }
        tips = getTipAmount();

        DBWalkInCustomer.resumeWalkInCustomerForOrder(this);

        onOrderChanged();

        LogManager.log("Order resumed: %s", getDebugDescription());
    }

    /**
     * createdOn must be set. An unfinalized order is measured up to now. Seconds are dropped, so 3
     * h 5 min 40 s gives "3 h 5 min", 2 h 0 min gives "2 h", and under a minute gives an empty
     * string.
     */
    public String getDuration() {
        java.util.Date startDate = new java.util.Date(createdOn.getTime());
        java.util.Date endDate;

        if (finalizedDate != null) {
            endDate = new java.util.Date(finalizedDate.getTime());
        } else {
            endDate = new java.util.Date();
        }

        long milliseconds = endDate.getTime() - startDate.getTime();
        int seconds = (int) (milliseconds / 1000);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;

        List<String> timeComponents = new ArrayList<>();
        if (hours > 0) {
            timeComponents.add(String.format(Locale.US, "%d h", hours));
        }
        if (minutes > 0) {
            timeComponents.add(String.format(Locale.US, "%d min", minutes));
        }
        return TextUtils.join(" ", timeComponents);
    }

    private void checkoutAssociatedAppointments() {
        List<DBBooking> appointments = getBookings();
        if (appointments.isEmpty() || !isFinalized()) {
            return;
        }

        for (DBBooking booking : appointments) {
            booking.setOrder(this);
            booking.saveWithStatus(DBBooking.BookingStatus.CheckedOut);
        }

        for (DBOrderItem orderItem : getItems()) {
            for (DBBooking booking : orderItem.getBookings()) {
                // Each booking and add-on takes the price of the order item it belongs to.
                booking.price = orderItem.getPrice();
                booking.saveWithoutRelations();
            }
            for (DBBookingAddon bookingAddon : orderItem.getAddons()) {
                bookingAddon.price = orderItem.getPrice();
                bookingAddon.markAsUpdated();
                bookingAddon.saveWithoutRelations();
            }
        }

        IntentBuilder.dataDidChange(DBBooking.class).broadcast();
    }

    public void clearAssociatedAppointments() {
        List<DBBooking> appointments = getBookings();
        if (appointments.isEmpty()) return;

        for (DBBooking booking: appointments) {
            booking.setOrder(null);
            booking.setOrderItem(null);
            booking.restorePreCheckoutStatus();
        }

        // Detached bookings are uploaded right away, so the booking sync sees them free.
        WalkInAndBookingSyncManager.uploadBookingChanges();
    }

    private void generateOrderTaxRecords() {
        final List<DBOrderTax> originalOrderTaxes = getOrderTaxes();

        // First, delete tax records from the previous order calculation
        for (DBOrderTax orderTax : originalOrderTaxes) {
            orderTax.markAsDeleted();
        }

        // EBT adjustments change item taxes, so they must happen before item taxes are summed.
        if (hasEbtPayments()) {
            fixTaxesForEbtItems();
        }

        double fixedOrderTaxesAmount = DBTax.getFixedTaxTotal();
        // The fixed order-level tax is applied only once per order and never to returns.
        if (fixedOrderTaxesAmount != 0 && !hasFixedOrderLevelTaxes() && !isReturn) {
            setFixedOrderLevelTaxAmount(fixedOrderTaxesAmount);
        }

        mOrderTaxes = generateItemsTaxes(getItems(), originalOrderTaxes);
        double totalOrderTaxesAmount = 0;
        for (DBOrderTax orderTax : getOrderTaxes()) {
            // Deleted records are left out of the total, which is only logged.
            totalOrderTaxesAmount = Money.roundToCents(totalOrderTaxesAmount + (orderTax.isDeleted ? 0 : orderTax.amount));
        }
        LogManager.log("Order taxes generated, total tax: %s", totalOrderTaxesAmount);
    }

    private void fixTaxesForEbtItems() {
        // Without EBT payments nothing changes, and every item keeps the tax it already has.
        List<DBPayment> ebtPayments = getPaymentsOfType(PaymentMethod.Type.Ebt);
        if (ebtPayments.isEmpty()) {
            return;
        }

        double ebtPaidTotal = 0;
        for (DBPayment payment : ebtPayments) {
            ebtPaidTotal = Money.add(ebtPaidTotal, payment.paymentAmount);
        }

        // Items with the highest additional taxes are covered by the EBT amount first
        List<DBOrderItem> ebtItems = getEbtItems();
        Collections.sort(ebtItems, new Comparator<DBOrderItem>() {
            @Override
            public int compare(DBOrderItem item1, DBOrderItem item2) {
                // Sorting by additional taxes in descending order lets the EBT amount absorb the
                // items that carry the most extra tax first.
                return Double.compare(item2.additionalTaxesValue, item1.additionalTaxesValue);
            }
        });

        for (DBOrderItem orderItem : ebtItems) {
            DBProductService product = orderItem.getProductService();

            if (product == null) {
                continue;
            }

            // Each item the remaining EBT amount fully covers becomes tax exempt, and its total is
            // taken off the remainder. For example, with EBT paid 30 and sorted item totals 20
            // then 15, the first item is exempt and 10 is left over.
            if (ebtPaidTotal >= orderItem.total) {
                ebtPaidTotal = Money.subtract(ebtPaidTotal, orderItem.total);
                orderItem.setTaxExempt(true);
                orderItem.recalculateTax();
                continue;
            }

            // The first item the remainder cannot fully cover is taxed only on its taxable amount
            // minus the leftover. In the example, that is the second item's taxable amount minus
            // 10. The loop then stops, so later EBT items keep their full tax.
            double taxableAmount = Money.subtract(orderItem.getTaxableAmount(), ebtPaidTotal);
            orderItem.recalculateTaxForAmount(taxableAmount);
            break;
        }
    }

    public static List<DBOrderTax> generateItemsTaxes(List<DBOrderItem> orderItems, final List<DBOrderTax> originalTaxes) {
        List<DBOrderTax> result = new ArrayList<>();
        // The result starts from the caller's existing tax records, all already marked deleted.
        // Records whose taxId comes up again are reused and revived, and the rest stay in the list
        // as deleted.
        if (originalTaxes != null) {
            result.addAll(originalTaxes);
        }

        if (orderItems == null) {
            return result;
        }

        DBOrder order = null;
        SparseArray<Double> taxIdAmountMap = new SparseArray<>();

        for (DBOrderItem orderItem : orderItems) {
            // The order is taken from the first item. With no items, no new record is created, so
            // none needs an order.
            if (order == null) {
                order = orderItem.getOrder();
            }
            HashMap<String, String> amountByTaxMap = orderItem.getAmountByTaxMap();
            if (amountByTaxMap == null) {
                continue;
            }

            for (Map.Entry<String, String> taxAmount : amountByTaxMap.entrySet()) {
                // Keys and values of the item's tax map are parsed as numbers, so a non-numeric
                // string throws NumberFormatException.
                final Integer taxId = Integer.valueOf(taxAmount.getKey());
                final Double amount = Double.valueOf(taxAmount.getValue());
                Double taxAmountSum = taxIdAmountMap.get(taxId);
                if (taxAmountSum == null) {
                    taxAmountSum = 0d;
                }
                // Running sums keep four decimals, and rounding to cents happens only once, at the
                // end. Three items taxed 0.0333 each sum to 0.0999 and become 0.10, whereas
                // rounding each item first would give 0.09.
                taxAmountSum = Money.round(taxAmountSum + amount, 4);
                taxIdAmountMap.put(taxId, taxAmountSum);
            }
        }

        for (int i = 0; i < taxIdAmountMap.size(); ++i) {
            final Integer taxId = taxIdAmountMap.keyAt(i);
            final Double amount = taxIdAmountMap.get(taxId);
            DBOrderTax orderTax = ListHelper.firstOrDefault(result, new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
                @Override
                public Boolean getItem(DBOrderTax input) {
                    return input.taxId.equals(taxId);
                }
            });

            if (orderTax == null) {
                orderTax = new DBOrderTax();
                orderTax.taxId = taxId;
                if (order != null) {
                    orderTax.setOrder(order);
                }
                DBTax tax = SyncableEntity.findById(DBTax.class, taxId);
                if (tax != null) {
                    orderTax.name = tax.name;
                    orderTax.rate = tax.rate;
                    orderTax.isTaxPercentage = tax.isTaxPercentage;
                    orderTax.taxType = tax.taxType;
                }
                result.add(orderTax);
            }
            orderTax.amount = amount;
            // A reused record may have been marked deleted by the caller, so this brings it back.
            orderTax.isDeleted = false;
        }

        // Stale deleted records are rounded too, because they stay in the result.
        for (DBOrderTax orderTax: result) {
            orderTax.amount = Money.roundToCents(orderTax.amount);
        }

        return result;
    }

    @Override
    public void assignPrimaryKey(Integer primaryKey) {
        super.assignPrimaryKey(primaryKey);

        // Every primary key assignment is also broadcast to the local sync manager.
        LocalSyncManager.getInstance().broadcastEntity(this);
    }

    /**
     * When the permanent id arrives, it is copied into every related record that so far linked to
     * the order only by mobileId, and each record is saved.
     */
    @Override
    public void onPermanentIdAssigned(Integer primaryKey) {
        super.onPermanentIdAssigned(primaryKey);

        // Return orders point back at this order through previousOrderId.
        for (DBOrder returnOrder: getReturns()) {
            returnOrder.previousOrderId = primaryKey;
            returnOrder.previousOrderMobileId = mobileId;
            returnOrder.saveWithoutRelations();
        }

        for (DBDrawerEntry drawerEntry: DBDrawerEntry.getAllUnlinkedByOrder(this)) {
            drawerEntry.orderId = primaryKey;
            drawerEntry.orderMobileId = mobileId;
            drawerEntry.saveWithoutRelations();
        }

        for (DBPayment payment: getPayments()) {
            payment.orderId = primaryKey;
            payment.orderMobileId = mobileId;
            payment.saveWithoutRelations();
        }

        // Items are queried by orderMobileId from the database, so stored rows not loaded into
        // this instance are updated too.
        List<DBOrderItem> orderItems = new Select().from(DBOrderItem.class).where("orderMobileId = ?", mobileId).execute();

        for (DBOrderItem orderItem: orderItems) {
            orderItem.orderId = primaryKey;
            orderItem.orderMobileId = mobileId;
            orderItem.saveWithoutRelations();

            for (DBOrderItemMenuModifier menuModifier: orderItem.getMenuModifiers()) {
                menuModifier.orderId = primaryKey;
                menuModifier.orderMobileId = mobileId;
                menuModifier.saveWithoutRelations();
            }

            // Membership activations, add-ons, refund details and special orders take only the id,
            // not the mobileId.
            DBMembershipActivation membershipActivation = orderItem.getMembershipActivation();
            if (membershipActivation != null) {
                membershipActivation.orderId = primaryKey;
                membershipActivation.saveWithoutRelations();
            }
        }

        for (DBOrderTax orderTax: getOrderTaxes()) {
            orderTax.orderId = primaryKey;
            orderTax.orderMobileId = mobileId;
            orderTax.saveWithoutRelations();
        }

        for (DBTip orderTip: getTips()) {
            orderTip.orderId = primaryKey;
            orderTip.orderMobileId = mobileId;
            orderTip.saveWithoutRelations();
        }

        for(DBOrderEmailReceipt orderEmailReceipt: getOrderEmailReceipts()) {
            orderEmailReceipt.orderId = primaryKey;
            orderEmailReceipt.orderMobileId = mobileId;
            orderEmailReceipt.saveWithoutRelations();
        }

        for(DBOrderSmsReceipt orderSmsReceipt: getOrderSmsReceipts()) {
            orderSmsReceipt.orderId = primaryKey;
            orderSmsReceipt.orderMobileId = mobileId;
            orderSmsReceipt.saveWithoutRelations();
        }

        List<DBOrderDiscount> orderDiscounts = getOrderDiscounts();
        for (DBOrderDiscount orderDiscount: orderDiscounts) {
            orderDiscount.orderId = primaryKey;
            orderDiscount.orderMobileId = mobileId;
            orderDiscount.saveWithoutRelations();
        }

        for (DBBooking booking: getBookings()) {
            booking.setOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBBooking booking: getDepositedBookings()) {
            booking.setDepositOrder(this);
            booking.saveWithoutRelations();
        }

        for (DBWalkInCustomer checkIn: getCheckIns()) {
            checkIn.setOrder(this);
            checkIn.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale: getCustomerSales()) {
            customerSale.setOrder(this);
            customerSale.saveWithoutRelations();
        }

        // Void reports are looked up by this order's mobileId and get the new entity id.
        List<DBVoidReport> voidReports = DBVoidReport.getAllWithEntityMobileId(0, mobileId);
        for (DBVoidReport voidReport: voidReports) {
            voidReport.entityId = primaryKey;
            voidReport.saveWithoutRelations();
        }

        for (DBBookingAddon bookingAddon: getAddons()) {
            bookingAddon.orderId = primaryKey;
            bookingAddon.saveWithoutRelations();
        }

        for (DBRefundDetails refundDetails: DBRefundDetails.getForOrder(this)) {
            refundDetails.orderId = primaryKey;
            refundDetails.saveWithoutRelations();
        }

        for (DBSpecialOrder specialOrder: getSpecialOrders(false)) {
            specialOrder.orderId = primaryKey;
            specialOrder.saveWithoutRelations();
        }
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        Map<String, Object> mapOrder = super.toMapRepresentation();

        DBCustomer customer = getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            // The customer is only serialized when isValidCustomer accepts it, so an invalid
            // customer leaves no "customer" key at all.
            Map mapCustomer = customer.toMapRepresentation(true);
            mapOrder.put("customer", mapCustomer);
        }

        DBCreditCardToken creditCardToken = getCreditCardToken();
        if (creditCardToken != null) {
            Map mapCreditCardToken = creditCardToken.toMapRepresentation();
            mapOrder.put("creditCardToken", mapCreditCardToken);
        }

        List<Map> items = new ArrayList<>();
        for(DBOrderItem orderItem: getItems()) {
            Map mapItem = orderItem.toMapRepresentation();
            items.add(mapItem);
        }
        // Voided items go into the same "items" list, after the active ones.
        for(DBOrderItem orderItem: getVoidedItems()) {
            Map mapItem = orderItem.toMapRepresentation();
            items.add(mapItem);
        }
        mapOrder.put("items", items);

        List<Map> payments = new ArrayList<>();
        for(DBPayment payment: getPayments()) {
            Map mapPayment = payment.toMapRepresentation();
            payments.add(mapPayment);
        }
        mapOrder.put("payments", payments);

        List<Map> taxes = new ArrayList<>();
        for(DBOrderTax tax: getOrderTaxes()) {
            Map mapTax = tax.toMapRepresentation();
            taxes.add(mapTax);
        }
        mapOrder.put("orderTaxes", taxes);

        List<Map> tips = new ArrayList<>();
        for(DBTip tip: getTips()) {
            Map mapTip = tip.toMapRepresentation();
            tips.add(mapTip);
        }
        mapOrder.put("orderTips", tips);

        DBExternalMapping.appendMappingsToMapRepresentation(mapOrder, this);

        return mapOrder;
    }

    public void setTax(ArrayList<? extends DBOrderItem.ItemTaxProvider> itemTaxes) {
        for(final DBOrderItem.ItemTaxProvider itemTax: itemTaxes) {
            DBOrderItem item = ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    // Items are matched by mobileId; a tax entry whose id matches no item is
                    // ignored.
                    return item.mobileId.equals(itemTax.getId());
                }
            });
            if(item != null) {
                // A null tax counts as zero.
                item.tax = itemTax.getTax() == null ? 0d : itemTax.getTax().doubleValue();
            }
        }
        onOrderChanged();
        mTaxCalculated = true;
    }

    private void recalculateDiscount() {
        if (isDisabled()) {
            return;
        }

        // Discounts change the taxable amounts, so tax is marked not calculated unless the order
        // is tax exempt; setTax marks it calculated again.
        mTaxCalculated = this.isTaxExempt();

        tryApplyAutomatedDiscounts();

        boolean anyItemChanged = false;
        final List<DBOrderItem> items = getItems();

        for(DBOrderItem item: items) {
            if ((item.isItemChanged() || item.isDiscountChanged()) || item.isDiscountAmountChanged()) {
                anyItemChanged = true;
                item.recalculateItemLevelDiscounts();
            }
        }

        if(anyItemChanged || mDiscountsToApply.size() > 0) {
            // Explicitly queued discounts take priority; otherwise the discounts already applied
            // are recalculated from scratch.
            final List<DBDiscount> discounts = mDiscountsToApply.size() == 0? getAppliedDiscounts() : mDiscountsToApply;
            // Pending discounts are cleared first because the loop below collects them again.
            setPendingDiscounts(null);

            int orderGroup = 0;
            int applyOrder = 0;
            double discountSubTotal;
            double totalDiscount;
            double discountAppliedAmount;

            LongSparseArray<Double> itemBaseSubTotals = new LongSparseArray<>();
            LongSparseArray<Double> itemUsedDiscounts = new LongSparseArray<>();
            LongSparseArray<Double> itemMaxAmounts = new LongSparseArray<>();

            for(DBOrderItem item: items) {
                discountSubTotal = item.getSubTotal();
                totalDiscount = Money.add(
                        item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                        item.getDiscountAmount(DBOrderDiscount.AssignmentType.AssignedToItem));
                double maxDiscountAmount = Money.subtract(discountSubTotal, totalDiscount);

                // Base and max start equal. Base shrinks as each discount is taken, so later
                // discounts work on what is left. Max stays fixed as the cap on the order-level
                // total for the item.
                itemBaseSubTotals.append(item.mobileId, maxDiscountAmount);
                itemMaxAmounts.append(item.mobileId, maxDiscountAmount);
                itemUsedDiscounts.append(item.mobileId, 0d);
            }

            for(DBDiscount discount: discounts) {
                // Punchh reward discounts re-apply the matching order discounts already on the items
                if(null != discount && DBLoyaltyProgram.isPunchh() && discount.pointCost != null) {

                    for(DBOrderItem item: items) {
                        final DBDiscount discountCopy = discount;
                        List<DBOrderDiscount> orderDiscounts = ListHelper.filter(item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedToOrder),
                                new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                    @Override
                                    public Boolean getItem(DBOrderDiscount itemDiscount) {
                                        return Objects.equals(discountCopy.couponCode, itemDiscount.code);
                                    }
                                });
                        for(DBOrderDiscount orderDiscount: orderDiscounts) {
                            item.addOrderLevelDiscountToApply(orderDiscount);
                        }
                    }

                    // Punchh rewards still take a group and apply-order slot, so the numbering of
                    // later discounts does not shift.
                    orderGroup++;
                    applyOrder++;

                    continue;
                }

                // A null discount, or one without an amount type, still takes a slot for the same
                // reason.
                if(null == discount || null == discount.getAmountType()) {
                    orderGroup++;
                    applyOrder++;
                    continue;
                }

                discountAppliedAmount = 0d;

                final DBDiscount discountCopy = discount;
                List<DBOrderItem> itemsToCalculate = ListHelper.filter(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrderItem item) {
                        return item.isDiscountApplicable(discountCopy, DBOrderDiscount.AssignmentType.AssignedToOrder);
                    }
                });
                final LongSparseArray<Double> itemBaseSubTotalsCopy = itemBaseSubTotals;
                double subTotal = ListHelper.sumDouble(itemsToCalculate, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
                    @Override
                    public Double getItem(DBOrderItem item) {
                        return itemBaseSubTotalsCopy.get(item.mobileId);
                    }
                });

                // If the affected items' remaining subtotal is below the discount's required
                // subtotal, the discount becomes pending instead of being applied.
                if(discount.getSubtotalType() == DBDiscount.SubtotalType.AffectedItems && discount.subtotalAmount > subTotal) {
                    itemsToCalculate.clear();
                }

                // A pending discount does not increment orderGroup or applyOrder.
                if(itemsToCalculate.size() == 0) {
                    addPendingDiscount(discount);
                    continue;
                }

                // Every item is visited, not only the affected ones, so each item gets an order
                // discount record. Unaffected items get a zero amount.
                for(DBOrderItem item: items) {
                    double discountAmount = 0d;
                    boolean needToCalculate = ListHelper.containsLong(item.mobileId, itemsToCalculate, new ListHelper.ItemDelegate<DBOrderItem, Long>() {
                        @Override
                        public Long getItem(DBOrderItem orderItem) {
                            return orderItem.mobileId;
                        }
                    });
                    // Rebuilt for each item because the custom case replaces it with per-item
                    // details.
                    DBDiscount.DiscountAmountDetails amountDetails = new DBDiscount.DiscountAmountDetails(discount);

                    if (needToCalculate) {
                        double itemBaseSubTotal = itemBaseSubTotals.get(item.mobileId);
                        double itemMaxAmount = itemMaxAmounts.get(item.mobileId);
                        double discountUsedAmount = itemUsedDiscounts.get(item.mobileId);

                        switch (amountDetails.amountType.ordinal()) {
                            case 0: { // amount split across the affected items
                                int index = itemsToCalculate.indexOf(item);
                                boolean isLastItem = index == itemsToCalculate.size() - 1;
                                // Each item takes its share of the amount in proportion to its
                                // remaining subtotal, rounded to cents.
                                double percentTotal = subTotal == 0 ? 0 : itemBaseSubTotal / subTotal * discount.amount;
                                double roundedItemTotal = Money.roundToCents(percentTotal);
                                // The last affected item takes the remainder so the shares add up
                                // exactly. For example, 10.00 split over three items of 10.00 each
                                // gives 3.33, 3.33 and 10.00 − 6.66 = 3.34.
                                if (isLastItem) {
                                    roundedItemTotal = Money.subtract(discount.amount, discountAppliedAmount);
                                }
                                roundedItemTotal = roundedItemTotal * (discount.getAmountType() == DBDiscount.AmountType.Amount ? 1 : item.quantity);
                                discountAmount = DBDiscount.calculateDiscountAmount(roundedItemTotal, itemBaseSubTotal);
                            } break;
                            case 1: { // percentage
                                discountAmount = DBDiscount.calculatePercentDiscountAmount(discount.amount, itemBaseSubTotal);
                            } break;
                            case 2: { // price override
                                // Measured items count as one unit for a price override.
                                double actualItemQuantity = item.getUnits().isMeasurement() ? 1.0 : item.quantity;
                                discountAmount = DBDiscount.calculatePriceOverrideDiscountAmount(discount.amount, actualItemQuantity, itemBaseSubTotal);
                            } break;
                            case 3: { // cost plus
                                double cost = item.cost == null ? 0d : item.cost;
                                discountAmount = DBDiscount.calculateCostPlusDiscountAmount(discount.amount, cost, item.quantity, itemBaseSubTotal);
                            } break;
                            case 4: { // amount per unit
                                double itemsDiscount = Money.multiply(discount.amount, item.quantity);
                                discountAmount = DBDiscount.calculateDiscountAmount(itemsDiscount, itemBaseSubTotal);
                            } break;
                            case 5: { // custom
                                amountDetails = DBDiscount.calculateCustomDiscountAmount(discount, item, item.quantity, itemBaseSubTotal);
                                discountAmount = amountDetails.amount;
                            } break;
                        }

                        double adjustmentAmount = 0d;
                        // Caps the item's accumulated discount at its max. Absolute values are
                        // compared so negative amounts are capped as well. For example, with max
                        // 5.00 and 4.00 already used, a new 2.00 becomes 1.00.
                        if(Math.abs(discountUsedAmount + discountAmount) > Math.abs(itemMaxAmount)) {
                            adjustmentAmount = Money.subtract(itemMaxAmount, discountUsedAmount);
                            discountAmount = adjustmentAmount;
                        }

                        discountUsedAmount = Money.add(discountUsedAmount, discountAmount);

                        itemUsedDiscounts.append(item.mobileId, discountUsedAmount);
                        // Later discounts in the list apply to the reduced base, so the order of
                        // the discount list changes the result.
                        itemBaseSubTotal = Money.subtract(itemBaseSubTotal, discountAmount);
                        itemBaseSubTotals.append(item.mobileId, itemBaseSubTotal);
                    }

                    DBOrderDiscount orderDiscount = DBOrderDiscount.getForOrder(discount, amountDetails, discountAmount, item, this, applyOrder, orderGroup);

                    item.addOrderLevelDiscountToApply(orderDiscount);
                    discountAppliedAmount = Money.add(discountAmount, discountAppliedAmount);
                }

                orderGroup++;
                applyOrder++;
            }
        }

        boolean orderTaxFeeAvailabe = DBTax.hasOrderLevelFixedTaxes();
        for(DBOrderItem item: items) {
            // Order-level discounts are only reapplied when they were recomputed above, but totals
            // are always recalculated.
            if(anyItemChanged || mDiscountsToApply.size() > 0) {
                item.applyOrderLevelDiscounts();
            }
            item.recalculateTotal(orderTaxFeeAvailabe);
        }

        // The queue and the cleared flag are reset only after every item has been recalculated.
        mDiscountsToApply.clear();
        mIsDiscountsCleared = false;
    }

    private void tryApplyAutomatedDiscounts() {
        LogManager.log("Auto discounts calculation started for order %s", this.getDebugDescription());

        // Snapshot of which items had an active automated discount before this pass. The cleanup
        // loop at the end relies on it.
        final LongSparseArray<Map.Entry<Boolean, DBOrderDiscount>> itemAutoDiscounts = new LongSparseArray<>();

        // remember which items had an active automated discount
        for(DBOrderItem item: getItems()) {
            DBOrderDiscount autoDiscount = item.getAutomatedOrderDiscount();
            boolean hasAutoDiscount = autoDiscount != null && !autoDiscount.isDeleted;
            itemAutoDiscounts.append(item.mobileId, new KeyValueHolder<>(hasAutoDiscount, autoDiscount));
        }

        // The quantity map is reset before the discounts below run.
        setAutoDiscountsQuantityMap(null);

        // apply new discounts
        if (!isDisableAutomatedDiscounts()) {
            List<DBDiscount> discounts = DBDiscount.getAutomatedDiscounts();
            Map<Integer, DiscountApplyDecision> discountDecisions = getDiscountApplyDecisions();

            for(DBDiscount discount: discounts) {
                DBDiscount.AutomationSettingsBase automationSettings = discount.getAutomationSettings();
                if (automationSettings.type == DBDiscount.AutomationType.None) {
                    continue;
                }

                DBCustomer customer = getCustomer();
                DiscountApplyDecision decision = DiscountApplyDecision.Pending;
                // Guest customers get Apply by default; a stored decision for the discount still
                // overrides it.
                if ((customer != null) && customer.isGuest) {
                    decision = DiscountApplyDecision.Apply;
                }

                if (discountDecisions.containsKey(discount.id)) {
                    decision = discountDecisions.get(discount.id);
                }

                // A product bundle discount is only recorded when it is a 100% percentage
                // discount. Other bundles are skipped and leave their stored decision as it is.
                if (automationSettings.tryToApplyDiscount(this, decision)) {
                    if (automationSettings.type == DBDiscount.AutomationType.ProductBundle) {
                        if (!((discount.getAmountType() == DBDiscount.AmountType.Percentage)
                                && (discount.amount == 100))) {
                            continue;
                        }
                        // A stored decision can be null, so it falls back to Pending.
                        if (decision == null) decision = DiscountApplyDecision.Pending;
                        if (automationSettings instanceof DBDiscount.ProductBundleAutomationSettings) {
                            DBDiscount.ProductBundleAutomationSettings bundleAutoSettings = (DBDiscount.ProductBundleAutomationSettings) automationSettings;
                            // Without progress tracking there is nothing for the cashier to
                            // decide, so the bundle is forced to Apply.
                            if (!bundleAutoSettings.enableProgressTracking) {
                                decision = DiscountApplyDecision.Apply;
                            }
                        }

                        discountDecisions.put(discount.id, decision);
                    }
                    continue;
                }

                // This discount no longer applies, so it is removed from every item that held it
                // when the pass started.
                for(DBOrderItem item: getItems()) {
                    Map.Entry<Boolean, DBOrderDiscount> itemAutoDiscount = itemAutoDiscounts.get(item.mobileId);
                    if (itemAutoDiscount == null) continue;
                    if (itemAutoDiscount.getKey() && (itemAutoDiscount.getValue() != null)) {
                        DBDiscount itemAutoDiscountDiscount = itemAutoDiscount.getValue().getDiscount();
                        if ((itemAutoDiscountDiscount != null) && (itemAutoDiscountDiscount.equals(discount))) {
                            item.setAutomatedOrderDiscount(null);
                        }
                    }
                }

                // forget the decision for a discount that no longer applies
                discountDecisions.remove(discount.id);
            }

            setDiscountApplyDecisions(discountDecisions);
        }

        // remove discounts from items with inactive discounts
        for(DBOrderItem item: getItems()) {
            Map.Entry<Boolean, DBOrderDiscount> itemAutoDiscount = itemAutoDiscounts.get(item.mobileId);
            if (itemAutoDiscount == null) continue;
            // Items that had an active automated discount but now have none applied lose it and
            // are flagged changed. This makes recalculateDiscount redo their item-level discounts.
            if (itemAutoDiscount.getKey() && !item.isAutomatedDiscountApplied()) {
                item.setAutomatedOrderDiscount(null);
                item.onDiscountAmountChanged();
            }
        }

        LogManager.log("Auto discounts calculation finished for order %s", this.getDebugDescription());
    }

    private void applyCartRestrictions() {
        // Earlier restrictions are cleared first so that repeated calls do not stack them.
        clearAppliedRestrictions();

        List<DBCartRestriction> cartRestrictions = DBCartRestriction.getCartRestrictions();
        for (DBCartRestriction cartRestriction : cartRestrictions) {
            DBCartRestriction.RestrictionSettingsBase restrictionSettings = cartRestriction.getRestrictionSettings();
            if (restrictionSettings.type == DBDiscount.AutomationType.None) continue;

            restrictionSettings.applyCartRestrictions(this);
        }
    }

    public List<DBDiscount> getDecisionPendingDiscounts() {
        List<DBDiscount> result = new ArrayList<>();

        Map<Integer, DiscountApplyDecision> discountDecisions = getDiscountApplyDecisions();
        for (Map.Entry<Integer, DiscountApplyDecision> entry: discountDecisions.entrySet()) {
            Integer discountId = entry.getKey();
            DiscountApplyDecision decision = entry.getValue();
            if (decision == DiscountApplyDecision.Pending) {
                // Ids with no matching discount record are skipped, not returned as null.
                DBDiscount discount = DBDiscount.findById(DBDiscount.class, discountId);
                if (discount != null) {
                    result.add(discount);
                }
            }
        }

        return result;
    }

    public void setDiscountApplyDecision(int discountId, DiscountApplyDecision decision) {
        Map<Integer, DiscountApplyDecision> discountDecisions = getDiscountApplyDecisions();
        // Only discounts that already have a decision entry can be updated. Unknown ids change
        // nothing and trigger no recalculation.
        if (discountDecisions.containsKey(discountId)) {
            discountDecisions.put(discountId, decision);

            setDiscountApplyDecisions(discountDecisions);
            // Every item is flagged changed so that the next recalculation redoes their discounts
            // under the new decision.
            onAllItemsChanged();
            onOrderChanged();
        }
    }

    public void validate() throws OrderInvalidException {
        Object errorData = null;
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        DBOrderType orderType = getOrderType();
        Shipping.Type shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        // Additional payments cannot carry a preparable shipping option. This check runs before
        // any validation bit is read.
        if (isAdditionalPayment() && shippingOption.isPreparable()) {
            throwInvalidOrderException(OrderInvalidException.Type.InvalidOrderType, null);
            return;
        }

        // Bit flags of the validation parameter select which groups of checks run
        int validationParam = getValidationParam();
        // Full validation needs all 31 low bits set, so only Integer.MAX_VALUE or -1 (for example
        // -1 & 0x7fffffff = 0x7fffffff) qualify. A value like 3 sets bits 0 and 1 but is not full.
        // A full value also sets bit 0 (hold) and bit 1 (EBT-only).
        final boolean doFullValidation = (validationParam & 0x7fffffff) == Integer.MAX_VALUE;
        final boolean doHoldOrderValidation = (validationParam & VALIDATE_PARAM_ON_HOLD) == VALIDATE_PARAM_ON_HOLD;
        final boolean doEbtOnlyValidation = (validationParam & VALIDATE_PARAM_EBT_RESTRICTION) == VALIDATE_PARAM_EBT_RESTRICTION;

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CompanyInfoMissing, null);
            return;
        }

        List<DBOrderItem> orderItems = getItems();
        // Tip-only means no items and a nonzero tip.
        final boolean isOrderTipOnly = orderItems.isEmpty() && getTipAmount() != 0;
        final double totalToPay = getTotalToPay();

        if (orderType == null && isRestaurant && (doFullValidation || doHoldOrderValidation)) {
            throwInvalidOrderException(OrderInvalidException.Type.OrderTypeMissing, null);
        }

        // An order with no items but an amount to pay is not treated as an empty cart.
        if (orderItems.isEmpty() && totalToPay == 0 && (doFullValidation || doHoldOrderValidation)) {
            // cart is empty
            throwInvalidOrderException(OrderInvalidException.Type.CartIsEmpty, null);
        }

        if (doFullValidation && isOrderTipOnly) {
            // tips only transaction
            DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
            if (!tipSettings.allowTipOnlyTransaction) {
                throwInvalidOrderException(OrderInvalidException.Type.TipsOnlyNotAllowed, null);
            }
        }

        if (isRestaurant && (doFullValidation || doHoldOrderValidation)) {
            // Starts with items already flagged. The loop below adds newly flagged ones and skips
            // flagged items, so no item is listed twice.
            List<DBOrderItem> actionsRequireItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.actionsRequired;
                }
            });

            for (DBOrderItem item: orderItems) {
                if (item.actionsRequired || item.getItemSource().isSystem()) {
                    continue;
                }

                // Side effect: validation writes actionsRequired onto the item, so the flag stays
                // set after this call. System-sourced items are never flagged here.
                item.actionsRequired = item.requiresModifiers();
                if (item.actionsRequired) {
                    actionsRequireItems.add(item);
                }
            }

            if (!actionsRequireItems.isEmpty()) {
                errorData = actionsRequireItems;
                // When the company allows saving items without modifiers, the softer
                // ModifiersRequired type is reported. Otherwise it is ItemsNeedAction.
                OrderInvalidException.Type exceptionType = DBCompany.allowSaveItemsWithoutModifiers() ?
                        OrderInvalidException.Type.ModifiersRequired :
                        OrderInvalidException.Type.ItemsNeedAction;

                throwInvalidOrderException(exceptionType, actionsRequireItems);
            }
        }

        if (doFullValidation || doHoldOrderValidation) {
            // Must run before getAppliedRestrictions, which reads the restrictions this call
            // applies.
            applyCartRestrictions();

            final Map<DBCartRestriction, List<DBOrderItem>> cartRestrictions = getAppliedRestrictions();
            if (!cartRestrictions.isEmpty()) {
                List<String> restrictionDescriptions = new ArrayList<>();
                for (Map.Entry<DBCartRestriction, List<DBOrderItem>> entry : cartRestrictions.entrySet()) {
                    DBCartRestriction restriction = entry.getKey();
                    List<DBOrderItem> items = entry.getValue();

                    restrictionDescriptions.add(restriction.getDescription(items));
                }

                String restrictionsMessage = String.format(
                        LocalizationManager.getString(R.string.cart_restriction),
                        ListHelper.join(restrictionDescriptions, "\n\n"));

                // Thrown directly rather than through throwInvalidOrderException. errorData
                // carries whatever an earlier step stored, or null.
                throw new OrderInvalidException(OrderInvalidException.Type.RestrictionsApplied, restrictionsMessage, errorData);
            }
        }

        if (currentCompany.isSalesPersonRequired && doFullValidation && !isAdditionalPayment()) {
            for (DBOrderItem item : orderItems) {
                if (item.getSalesPerson() == null && item.isSalesPersonRequired(currentCompany)) {
                    errorData = item;
                    throwInvalidOrderException(OrderInvalidException.Type.SalesPersonMissing, errorData);
                }
            }
        }

        // Shipping checks apply only to non-restaurant companies with order processing enabled,
        // and never to full refunds.
        if (currentCompany.isOrderProcessingEnabled() && !isRestaurant && !isFullRefund()) {
            if (doFullValidation) {
                boolean shippingInfoRequired = shippingOption.isPreparable();
                boolean shippingInfoConfirmed = getCustomAttributes().confirmedShippingMethodId != null;
                boolean shippingInfoValid = shippingInfoConfirmed && shippingInfo.validate(shippingOption);

                if (shippingInfoRequired && !shippingInfoValid) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissing, shippingOption);
                }

                boolean hasDeliveryOption = false, hasShippingOption = false, confirmableOptionExists = false;
                for (DBOrderItem item : orderItems) {
                    // System items take no part in the mixing checks. One whose source skips
                    // order-type validation still counts as a match for the chosen shipping
                    // method.
                    if (item.getItemSource().isSystem()) {
                        if (!confirmableOptionExists) {
                            confirmableOptionExists = item.getItemSource().shouldSkipOrderTypeValidation();
                        }
                        continue;
                    }

                    Shipping.Type option = item.getShippingOption();
                    // Flags are accumulated before the check, so the item that first brings Ship
                    // and Deliver together is the one reported.
                    hasDeliveryOption |= option == Shipping.Type.Deliver;
                    hasShippingOption |= option == Shipping.Type.Ship;

                    if (option == Shipping.Type.Ship && hasDeliveryOption || option == Shipping.Type.Deliver && hasShippingOption) {
                        //Deliver and Shipping can't be in same order
                        throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionsAreMixed, item);
                    }

                    if (item.hasConflictingShippingOption()) {
                        throwInvalidOrderException(OrderInvalidException.Type.ConflictedShippingMethods, item);
                    }

                    if (option == shippingOption) {
                        confirmableOptionExists = true;
                    }
                }

                // Tip-only orders have no items to match a shipping method, so they are exempt.
                if (!confirmableOptionExists && !isOrderTipOnly) {
                    throwInvalidOrderException(OrderInvalidException.Type.NoItemsForShippingMethod, shippingOption);
                }
            }
        }

        DBCustomer customer = getCustomer();
        // Compared directly, not through isRestaurant, so other restaurant types still get the
        // CustomerRequiredFor check below.
        boolean isFSR = currentCompany.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean isCustomerMissing = !DBCustomer.isValidCustomer(customer);

        if (orderType != null && !isFullRefund() && doFullValidation) {
            // Order type may require a customer and preparation details
            if (isCustomerMissing && orderType.requireCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, errorData);
            }

            // A preparable option needs a date. A shippable one also needs a full address.
            if (shippingOption.isPreparable() && (shippingInfo.date == null || shippingOption.isShippable() && !shippingInfo.hasFullAddress())) {
                throwInvalidOrderException(OrderInvalidException.Type.OrderTypeInfoMissing, errorData);
            }
        }

        // Full-service restaurants are excluded from the CustomerRequiredFor rule.
        if (!isFSR && doFullValidation && isCustomerMissing && DBCompany.CustomerRequiredFor.isRequired(orderItems)) {
            throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, DBCompany.CustomerRequiredFor.getRequiredFor());
        }

        // Runs whatever the validation bits are: an order must carry a server or a mobile customer
        // id.
        if (customerId == null && customerMobileId == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CustomerIdMissing, errorData);
        }

        if (doFullValidation) {
            for (DBOrderItem item : orderItems) {
                // Prepaid packages and memberships must be sold to a valid customer.
                if ((item.isPrepaidPackage() || item.isMembership) && isCustomerMissing) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, errorData);
                }

                if (item.isSubscriptionEnabled() && isCustomerMissing) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerRequiredForSubscription, errorData);
                }

                DBProductService.SubscriptionOption subscriptionOption = item.getSubscriptionOption();
                // Checks the customer's data against the subscription's own shipping option, not
                // the order's. The order's option is only passed as error data.
                if (item.isSubscriptionEnabled() && DBCustomer.isValidCustomer(customer) && subscriptionOption != null && !customer.validateShipInfoForSubscription(Shipping.Type.withId(subscriptionOption.getShippingOptionId()))) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissingForSubscription, shippingOption);
                }

                // Membership activations are only checked for pet-industry companies and when the
                // order has a customer.
                if (DBCompany.isPetIndustry() && item.isMembership) {
                    DBMembershipActivation membershipActivation = item.getMembershipActivation();
                    if (customer != null) {
                        if (membershipActivation != null) {
                            if (membershipActivation.customerId == null && membershipActivation.customerMobileId == null) {
                                throwInvalidOrderException(isRestaurant ? OrderInvalidException.Type.CustomerMissing : OrderInvalidException.Type.ItemsNeedAction, item);
                            }

                            DBCustomer insuredCustomer;
                            // The mobile id takes precedence over the server id when both are set.
                            if (membershipActivation.customerMobileId == null) {
                                insuredCustomer = SyncableEntity.findById(DBCustomer.class, membershipActivation.customerId);
                            } else {
                                insuredCustomer = SyncableEntity.findByMobileId(DBCustomer.class, membershipActivation.customerMobileId);

                            }

                            // The insured customer must be the order's customer itself or a child
                            // whose parentCustomerId is the order customer's id. An insured
                            // customer not found locally is not checked.
                            if (insuredCustomer != null) {
                                if (!Objects.equals(customer.id, insuredCustomer.parentCustomerId) &&
                                        !Objects.equals(customer.id, insuredCustomer.id)) {
                                    throwInvalidOrderException(OrderInvalidException.Type.WrongParent, errorData);
                                }
                            }
                        }
                    }
                }

                if (item.getShippingOption() == Shipping.Type.RequireAtCheckout) {
                    errorData = item;
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionMissing, errorData);
                }

                DBGiftCard giftCard = item.getGiftCard();
                if (giftCard != null) {
                    // Gift cards need online mode, a processor, a nonzero amount and validation,
                    // checked in that order.
                    if (NetworkCommunicationSetup.isInOfflineMode()) {
                        throwInvalidOrderException(OrderInvalidException.Type.ProductRequiresOnline, item);
                    }

                    if (!currentCompany.isGiftCardProcessingEnabled()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardProviderMissing, errorData);
                    }

                    if (giftCard.amount == 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardBalanceInvalid, item);
                    }

                    if (!giftCard.isValidated()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardNotValidated, item);
                    }
                }

                DBProductService product = item.getProductService();

                ////////////////////////////////////////////////////
                /// Age verification required
                ////////////////////////////////////////////////////
                int maxAgeRestriction = getMaxAgeRestriction();
                // The age limit is taken from the order, not the current item.
                if (isAgeVerificationRequired(maxAgeRestriction)) {
                    throwInvalidOrderException(OrderInvalidException.Type.AgeVerificationRequired, maxAgeRestriction);
                }

                if (NetworkCommunicationSetup.isInOfflineMode()) {
                    // Memberships cannot be sold offline.
                    if (product != null && product.isMembership()) {
                        throwInvalidOrderException(OrderInvalidException.Type.ProductRequiresOnline, item);
                    }

                    // Do not allow add astro offers in offline
                    DBOrderDiscount astroDiscount = ListHelper.firstOrDefault(
                            item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                            new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderDiscount item) {
                                    DBDiscount discount = item.getDiscount();
                                    // Astro discounts are matched only among automatically
                                    // assigned ones.
                                    return discount != null && discount.getDiscountSource() == DBDiscount.DiscountSource.Astro;
                                }
                            });

                    if (item.isAstroReward() || astroDiscount != null) {
                        throwInvalidOrderException(OrderInvalidException.Type.AstroOfferCannotBeApplied, item);
                    }
                }
            }
        }

        ////////////////////////////////////////////////////
        /// EBT restrictions validations
        ////////////////////////////////////////////////////
        if ((doFullValidation || doEbtOnlyValidation) && !validateEbtRestrictions()) {
            throwInvalidOrderException(OrderInvalidException.Type.EbtRestrictions, errorData);
        }

        String requiredTagsMessage = null;
        // Restaurants only, and independent of the validation bits. Once tags are approved on the
        // order, the message is not built.
        boolean requiredTagsValidationEnabled =
                isRestaurant &&
                        DBCompany.currentCompany().getRegisterSettings().requireApprovalWithTagsAssigned &&
                        !hasTagsApproved();
        if (requiredTagsValidationEnabled) {
            requiredTagsMessage = getTagsValidationMessage();
        }
        if (!TextUtils.isEmpty(requiredTagsMessage)) {
            errorData = requiredTagsMessage;
            throwInvalidOrderException(OrderInvalidException.Type.CartContainingTags, errorData);
        }

        ////////////////////////////////////////////////////
        /// Discount extra settings validation
        ////////////////////////////////////////////////////
        if (doFullValidation) {
            String discountValidationMessage;
            List<DBOrderDiscount> activeOrderDiscounts = getActiveOrderDiscounts();
            // Several order discounts may point to one DBDiscount. The set collapses them by
            // DBDiscount equality, and the resulting list order is unspecified.
            Set<DBDiscount> activeDiscountsSet = new HashSet<>();

            for (DBOrderDiscount orderDiscount : activeOrderDiscounts) {
                DBDiscount discount = orderDiscount.getDiscount();

                if (discount != null) {
                    activeDiscountsSet.add(discount);
                }
            }

            ArrayList<DBDiscount> activeDiscountsList = Lists.newArrayList(activeDiscountsSet);
            discountValidationMessage = validateDiscountsExtraSettings(customer, activeDiscountsList);

            if (!TextUtils.isEmpty(discountValidationMessage)) {
                errorData = discountValidationMessage;
                throwInvalidOrderException(OrderInvalidException.Type.DiscountValidation, errorData);
            }
        }

        if (doFullValidation) {
            for (DBOrderItem item : orderItems) {
                if (item.waiverRequired() && (item.getCustomAttributes().waiverDeclined || !item.waiverCompleted())) {
                    // A missing customer is reported before the waiver itself, since a waiver is
                    // tied to a customer.
                    if (!DBCustomer.isValidCustomer(customer)) {
                        throwInvalidOrderException(OrderInvalidException.Type.CustomerRequired, errorData);
                    }

                    throwInvalidOrderException(OrderInvalidException.Type.WaiverRequired, item);
                    // Only the first item needing a waiver is reported.
                    break;
                }
            }
        }

        if (doFullValidation) {
            for (DBOrderItem item : orderItems) {
                if (item.refundDetailsRequired()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ReturnDetailsRequired, item);
                }
            }
        }
    }

    public static List<String> getAllUniqueCombinedTags() {
        if (mAllTags != null) {
            return mAllTags;
        }

        Set<String> allUniqueTags = new HashSet<>();

        try {
            Cursor cursor = ActiveAndroid.rawQuery(
                    "SELECT tags FROM DBProductService WHERE isDeleted = 0 AND tags IS NOT NULL AND tags != ''",
                    null
            );

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String tagsString = cursor.getString(0);
                        if (!TextUtils.isEmpty(tagsString)) {
                            // Tags are stored comma-separated. For example " a, b ,,c" yields a, b
                            // and c, with blanks dropped.
                            String[] tags = tagsString.split(",");
                            for (String tag : tags) {
                                String trimmedTag = tag.trim();
                                if (!TextUtils.isEmpty(trimmedTag)) {
                                    // Uniqueness is case-sensitive, so "Nuts" and "nuts" are both
                                    // kept. The sort below is case-insensitive.
                                    allUniqueTags.add(trimmedTag);
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            cursor = ActiveAndroid.rawQuery(
                    "SELECT tags FROM DBMenuModifier WHERE isDeleted = 0 AND tags IS NOT NULL AND tags != ''",
                    null
            );

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String tagsString = cursor.getString(0);
                        if (!TextUtils.isEmpty(tagsString)) {
                            String[] tags = tagsString.split(",");
                            for (String tag : tags) {
                                String trimmedTag = tag.trim();
                                if (!TextUtils.isEmpty(trimmedTag)) {
                                    allUniqueTags.add(trimmedTag);
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            LogManager.log(e);
        }

        List<String> result = new ArrayList<>(allUniqueTags);
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        mAllTags = result;
        return result;
    }

    /**
     * Returns null when there are no items or no tagged product or modifier. Otherwise the header
     * is prepended once and each product's message goes on its own line.
     */
    private String getTagsValidationMessage() {
        String errorMessage = null;
        List<DBOrderItem> orderItems = getItems();
        if (orderItems == null || orderItems.isEmpty()) {
            return errorMessage;
        }

        for (DBOrderItem orderItem : orderItems) {
            DBProductService product = orderItem.getProductService();
            // Items without a product are skipped even if their modifiers carry tags.
            if (product == null) {
                continue;
            }

            StringBuilder itemTagsString = new StringBuilder();
            StringBuilder modifierTagsString = new StringBuilder();
            if (!TextUtils.isEmpty(product.tags)) {
                itemTagsString.append(LocalizationManager.getString(R.string.item_contains_tags_message, product.tags));
            }

            for (List<DBMenuModifier.ModifierItem> modifierList : orderItem.getMenuModifiersItems().values()) {
                for (DBMenuModifier.ModifierItem modifierItem : modifierList) {
                    if (!TextUtils.isEmpty(modifierItem.tags)) {
                        // The first tagged modifier gets the localized lead-in and later ones get
                        // ", ". For example, lead-in "Sauce - spicy, Topping - nuts".
                        String separator = TextUtils.isEmpty(modifierTagsString)
                                ? LocalizationManager.getString(R.string.modifier_contain_tags_message)
                                : ", ";
                        modifierTagsString.append(separator).append(String.format("%s - %s",
                                modifierItem.modifierName,
                                modifierItem.tags));
                    }
                }
            }

            if (!TextUtils.isEmpty(itemTagsString) || !TextUtils.isEmpty(modifierTagsString)) {
                String productErrorMessage = LocalizationManager.getString(R.string.required_tags_approval_message,
                        orderItem.getDisplayName(),
                        itemTagsString.toString(),
                        modifierTagsString.toString());
                if (errorMessage == null) {
                    errorMessage = LocalizationManager.getString(R.string.verify_order_tags_message_header) + productErrorMessage;
                } else {
                    errorMessage += "\n" + productErrorMessage;
                }
            }
        }
        return errorMessage;
    }

    public boolean hasTagsApproved() {
        return getCustomAttributes().hasTagsApproved;
    }

    public void setTagsApproved(boolean hasTagsApproved) {
        getCustomAttributes().hasTagsApproved = hasTagsApproved;
    }

    /**
     * Returns an empty string when all discounts pass or the list is empty. Otherwise it returns a
     * localized message naming the discounts that fail. First-time-per-new-customer discounts
     * count as requiring a customer.
     */
    public String validateDiscountsExtraSettings(DBCustomer customer, List<DBDiscount> discounts) {
        String errorMessage = "";
        boolean customerRequired = false;
        boolean customerWithEmailRequired = false;
        boolean customerWithAddressRequired = false;
        Set<DBDiscount> noCustomerDiscounts = new HashSet<>();
        Set<DBDiscount> noEmailDiscounts = new HashSet<>();
        Set<DBDiscount> noAddressDiscounts = new HashSet<>();

        for (DBDiscount discount : discounts) {
            DBDiscount.ExtraSettings extraSettings = discount.getExtraSettings();

            if (extraSettings.requiresCustomer || discount.isFirstTimePerNewCustomer()) {
                customerRequired = true;
                noCustomerDiscounts.add(discount);
            }
            if (extraSettings.requiresCustomerWithEmail) {
                customerWithEmailRequired = true;
                noEmailDiscounts.add(discount);
            }
            if (extraSettings.requiresCustomerWithAddress) {
                customerWithAddressRequired = true;
                noAddressDiscounts.add(discount);
            }
        }

        if (!customerRequired && !customerWithEmailRequired && !customerWithAddressRequired) {
            return errorMessage;
        }
        // Without a valid customer, every discount that needs any kind of customer is reported,
        // not only those that require a customer outright.
        if (!DBCustomer.isValidCustomer(customer)) {
            // Any of the discounts needs a customer, so all of them are reported
            Set<DBDiscount> allCustomerDiscounts = new HashSet<>(noCustomerDiscounts);
            allCustomerDiscounts.addAll(noEmailDiscounts);
            allCustomerDiscounts.addAll(noAddressDiscounts);
            // The names come from a HashSet, so their order in the message is not tied to the
            // input list order.
            String discountsNames = getDiscountsNames(Lists.newArrayList(allCustomerDiscounts));
            return LocalizationManager.getString(R.string.discount_customer_guest_validation, discountsNames);
        }
        // Only the first failing rule is reported, checked in this order: customer, email, then
        // address.
        if (customerWithEmailRequired && TextUtils.isEmpty(customer.email)) {
            String discountsNames = getDiscountsNames(Lists.newArrayList(noEmailDiscounts));
            return LocalizationManager.getString(R.string.discount_customer_email_validation, discountsNames);
        }
        if (customerWithAddressRequired && !customer.isAddressValid()) {
            String discountsNames = getDiscountsNames(Lists.newArrayList(noAddressDiscounts));
            return LocalizationManager.getString(R.string.discount_customer_address_validation, discountsNames);
        }
        return errorMessage;
    }

    /**
     * Always throws. The message defaults to the error type's text and is only replaced when
     * errorData has the type expected for that error. For out-of-stock items, the type's text is
     * used as a format string that receives the item name.
     */
    private void throwInvalidOrderException(OrderInvalidException.Type errorType, Object errorData) throws OrderInvalidException {

        String errorMessage = errorType.toString();
        if (errorType == OrderInvalidException.Type.OutOfStockItems && errorData instanceof DBOrderItem) {
            DBOrderItem failedItem = (DBOrderItem)errorData;
            errorMessage = String.format(errorMessage, failedItem.name);
        }
        if (errorType == OrderInvalidException.Type.DiscountValidation && errorData instanceof String) {
            errorMessage = (String)errorData;
        }
        if (errorType == OrderInvalidException.Type.CustomerMissing && errorData instanceof DBCompany.CustomerRequiredFor) {
            DBCompany.CustomerRequiredFor customerRequiredFor = (DBCompany.CustomerRequiredFor)errorData;
            errorMessage = customerRequiredFor.toString();
        }

        throw new OrderInvalidException(errorType, errorMessage, errorData);
    }

    private static String getDiscountsNames(List<DBDiscount> discounts) {
        return ListHelper.join(discounts, ",\n", new ListHelper.ItemDelegate<DBDiscount, Object>() {
            @Override
            public Object getItem(DBDiscount discount) {
                return discount.getName();
            }
        });
    }

    /**
     * Only fills items that have no salesperson. Items with one already keep it.
     */
    private void assignSalespersonToItemsIfNeeded() {
        if (!shouldApplySalespersonToAllItems() || getSalesperson() == null) {
            return;
        }

        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getSalesPerson() == null) {
                orderItem.setSalesPerson(getSalesperson());
            }
        }
    }

    /**
     * Does nothing, and leaves the apply-to-all flag unchanged, when applyToAllItems is false or
     * the category is null. System items, tax-disabled items and items whose product has no tax
     * category keep their own category.
     */
    public void assignTaxCategoryToItems(DBTaxCategory taxCategory, boolean applyToAllItems) {
        if (!applyToAllItems || taxCategory == null) {
            return;
        }

        shouldApplyTaxCategoryToAllItems = applyToAllItems;
        setAssignedTaxCategoryId(taxCategory.id);

        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (!orderItem.getItemSource().isSystem() && !orderItem.isTaxesDisabled
                    && productService != null && productService.taxCategoryId != null) {

                orderItem.setAssignedTaxCategory(taxCategory);
                orderItem.onItemChanged();
            }
        }
    }

    /**
     * Returns null unless apply-to-all is on and a category id is set. The category is loaded once
     * and then reused from mCachedTaxCategory.
     */
    public DBTaxCategory getTaxCategory(){
        if (!shouldApplyTaxCategoryToAllItems() || getAssignedTaxCategoryId() == null) {
            return null;
        }
        if (mCachedTaxCategory == null) {
            mCachedTaxCategory = DBTaxCategory.findById(DBTaxCategory.class, getAssignedTaxCategoryId());
        }
        return mCachedTaxCategory;
    }

    public double getPaidTotal() {
        return getPaidTotal(null);
    }

    public double getPaidTotal(String paymentMethodName) {
        // A null or empty method name means all payments are counted.
        List<DBPayment> payments = TextUtils.isEmpty(paymentMethodName) ?
                getPayments() : ListHelper.filter(getPayments(), payment -> payment.getMethodName().equals(paymentMethodName));
        double paidTotal = ListHelper.sumDouble(payments, value -> {
            // Each payment, including its overpayment, is rounded to cents before summing, and
            // refunds subtract. E.g. 10.00+1.00 paid and 5.00 refunded gives 6.00.
            double paymentAmount = Money.roundToCents(value.paymentAmount + value.overPaymentAmount);
            return value.isRefund() ? -1 * paymentAmount : paymentAmount;
        });
        return Money.roundToCents(paidTotal);
    }

    public double getTotalToPay() {
        return Money.subtract(getChargeTotal(), getPaidTotal());
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem) throws Exception {
        return duplicateOrderItem(orderItem, 0);
    }

    public List<DBOrderItem> getEbtItems() {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem dbOrderItem) {
                DBProductService productService = dbOrderItem.getProductService();
                return productService != null && productService.ebtQualified;
            }
        });
    }

    public DBOrderItem duplicateOrderItem(DBOrderItem orderItem, int position) throws Exception {
        DBOrderItem duplicatedOrderItem = null;

        DBProductService productService = orderItem.getProductService();
        if (productService != null) {
            // Returns null, and changes nothing, when the item has no product service.
            if (orderItem.menuId != null) {
                // Items added from a menu are duplicated from the menu's version of the product
                DBMenuProduct.MenuProductItem menuProductItem = DBMenuProduct.getMenuProductItem(orderItem.menuId, orderItem.productId);
                if (menuProductItem != null) {
                    productService = DBProductService.createFromMenuProductItem(menuProductItem);
                }
            }

            // The copy is added without the two addProductService options, then quantity, price,
            // customers, attributes and modifiers are copied over explicitly.
            duplicatedOrderItem = addProductService(productService, false, false);
            duplicatedOrderItem.quantity = orderItem.quantity;
            duplicatedOrderItem.setPrice(orderItem.getPrice());
            duplicatedOrderItem.actionsRequired = orderItem.actionsRequired;
            duplicatedOrderItem.customerGroupNumber = orderItem.customerGroupNumber;
            duplicatedOrderItem.customerId = orderItem.customerId;
            duplicatedOrderItem.customerMobileId = orderItem.customerMobileId;

            duplicatedOrderItem.setAttributes(orderItem.getAttributes());
            duplicatedOrderItem.setMenuModifiersItems(orderItem.getMenuModifiersItems());

            addItem(duplicatedOrderItem, position);

            // Side items of a meal are copied too and re-pointed to the new main item's meal
            // group, marked as non-meal so they are not treated as mains.
            if (orderItem.isMeal) {
                List<DBOrderItem> mealSidesItems = getMealSidesItems(orderItem.mealGroupNumber);
                int parentIndex = getItems().indexOf(duplicatedOrderItem) + 1;
                for (DBOrderItem mealSidesItem : mealSidesItems) {
                    DBOrderItem mealSideDuplicateItem = duplicateOrderItem(mealSidesItem, parentIndex);
                    if (mealSideDuplicateItem != null) {
                        mealSideDuplicateItem.mealGroupNumber = duplicatedOrderItem.mealGroupNumber;
                        mealSideDuplicateItem.isMeal = false;
                    }
                }
            }

            // Item and order change hooks run after the sides are added, so the totals include
            // them.
            duplicatedOrderItem.onItemChanged();
            onOrderChanged();
        }

        return duplicatedOrderItem;
    }

    /**
     * Items are recalculated before the order, so order totals are built from updated item values.
     */
    private void recalculateTotal(boolean resetTaxes) {
        for (DBOrderItem orderItem : getItems()) {
            if (resetTaxes) {
                orderItem.resetTaxes();
            }
            orderItem.onItemChanged();
        }
        onOrderChanged();
    }

    public DBOrderType getOrderType() {
        return orderTypeId == null ? null : DBOrderType.findByIdFromCache(orderTypeId);
    }

    /**
     * Changing the type also changes the shipping option and recomputes every item with taxes
     * reset. A null type clears the id.
     */
    public void setOrderType(DBOrderType orderType) {
        orderTypeId = orderType == null ? null : orderType.id;

        Shipping.Type shippingOption = Shipping.Type.fromOrderType(orderType);
        setShippingOption(shippingOption);

        recalculateTotal(true);
    }

    /**
     * Objects.equals lets a null group number match items whose group is also null.
     */
    public List<DBOrderItem> getMealSidesItems(final Integer mealGroupNumber) {
        return ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && !item.isMeal;
            }
        });
    }

    public DBOrderItem getMealMainItem(final Integer mealGroupNumber) {
        return ListHelper.firstOrDefault(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem item) {
                return Objects.equals(item.mealGroupNumber, mealGroupNumber) && item.isMeal;
            }
        });
    }

    public boolean isShippingInfoSupported() {
        return !isFullRefund() && !isAdditionalPayment();
    }

    public boolean isPreparable() {
        return isShippingInfoSupported() && getShippingOption().isPreparable();
    }

    public boolean isFullRefund() {
        List<DBOrderItem> items = getItems();
        // An empty order is never a full refund.
        if (items.isEmpty()) {
            return false;
        }
        for (DBOrderItem i : items) {
            if (!i.isRefund()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether an order is refundable or not.
     * To be refundable:
     * 1) If it is not from the current company, the current company must allow cross refunds
     * and have the same restaurant business type as the order's company.
     * 2) One of the order items must be refundable.
     */
    public boolean isRefundable() {
        // For another company's order, both companies must be known, cross refunds must be enabled
        // here, and both must agree on being a restaurant or not.
        if (!isFromCurrentCompany()) {
            DBCompany currentCompany = DBCompany.currentCompany();
            DBCompany orderCompany = getCompany();
            if (currentCompany == null || orderCompany == null
                    || !currentCompany.isCrossRefundEnabled()
                    || !Objects.equals(currentCompany.getBusinessType().isRestaurant(), orderCompany.getBusinessType().isRestaurant())) {
                return false;
            }
        }
        for (DBOrderItem item : getItems()) {
            if (item.isRefundable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether an order allows full refund by payment merchant.
     * To be refundable:
     * a) The order has exactly one payment
     * b) This payment is integrated with a card merchant account, which matches the one configured on the device
     * c) This payment is a positive amount (not a refund)
     */
    public boolean isReturnableById(PaymentMethod currentPaymentMethod) {
        // Requires exactly one payment. Only then is currentPaymentMethod dereferenced. A provider
        // id of 0 or null never matches.
        boolean result = getPayments().size() == 1;
        if (result) {
            Integer currentProviderId = currentPaymentMethod.getMerchantProviderId();
            DBPayment payment = getPayments().get(0);
            PaymentMethod.Type paymentType = payment.getPaymentType();
            result = paymentType != null && paymentType.isIntegratedCard()
                    && payment.paymentAmount > 0.0
                    && currentProviderId != null && currentProviderId != 0
                    && currentProviderId.equals(payment.creditCardProviderId);
        }
        return result;
    }

    public List<OrderTotal> getOrderTotals() {
        List<OrderTotal> result = new ArrayList<>();

        OrderTotal total;
        total = new OrderTotal(OrderTotal.Type.SUBTOTAL);
        total.mTitle = LocalizationManager.getString(R.string.receipt_subtotal);
        total.mValue = getSubTotalExclTax();
        result.add(total);

        double totalDiscount = getDiscount();
        boolean anyAutomationDiscounts = DBDiscount.getAutomatedDiscounts().size() > 0;
        // The discount row is shown even at 0.00 whenever automated discounts exist.
        if (totalDiscount != 0.0 || anyAutomationDiscounts) {
            total = new OrderTotal(OrderTotal.Type.DISCOUNT);
            total.mTitle = LocalizationManager.getString(R.string.receipt_discount);
            total.mValue = totalDiscount;
            result.add(total);
        }

        int titleTaxResId = isPriceIncludeTax() ? R.string.receipt_tax_includes : R.string.receipt_tax;
        total = new OrderTotal(OrderTotal.Type.TAX);
        total.mTitle = LocalizationManager.getString(titleTaxResId);
        total.mValue = Money.roundToCents(getTaxAmount());
        result.add(total);

        // Pending tips are included, so the row appears as soon as a tip is pending.
        double tips = getTipAmount() + getPendingTipAmount();
        if (tips != 0.0) {
            total = new OrderTotal(OrderTotal.Type.TIP);
            total.mTitle = LocalizationManager.getString(R.string.receipt_tip);
            total.mValue = tips;
            result.add(total);
        }

        DBCompany cdpCompany = DBCompany.currentCompany();
        if (cdpCompany != null && cdpCompany.isCdpEnabled() && !DBCompany.isCdpDiscount()) {
            total = new OrderTotal(OrderTotal.Type.CDP);
            total.mTitle = DBCompany.CdpNameType.getCurrentType().toString();
            total.mValue = getEstimatedServiceFee();
            // The fee is not editable when it comes from a terminal
            total.mEnabled = !DBCompany.isTerminalBasedCdpSupported();
            result.add(total);
        }

        total = new OrderTotal(OrderTotal.Type.TOTAL);
        total.mTitle = LocalizationManager.getString(R.string.receipt_total);
        // The total row shows what is still left to pay, not the full charge.
        total.mValue = getTotalToPay();
        result.add(total);

        return result;
    }

    /**
     * Returns an empty list unless the current company groups discounts. Otherwise there is one
     * synthetic item per discount group, for receipt display.
     */
    public List<DBOrderItem> getDiscountItems() {
        List<DBOrderItem> result = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.shouldGroupDiscounts()) {
            // Rows are keyed by discount identity. Each value keeps the first-seen DBDiscount and
            // the running sum of amounts, e.g. two entries of 2.50 and 1.25 with the same key give
            // one row totalling 3.75.
            final LongSparseArray<Pair<DBDiscount, Double>> discountsMap = new LongSparseArray<>();

            for (DBOrderDiscount orderDiscount: getActiveOrderDiscounts()) {
                // Zero-amount discounts and entries whose DBDiscount cannot be resolved never
                // produce a row.
                if (orderDiscount.amount != 0.0) {
                    DBDiscount discount = orderDiscount.getDiscount();
                    if (discount != null) {
                        // Discounts are grouped by id; discounts without a server id
                        // but with a name are grouped by name and amount type
                        long discountId = -1;
                        if (orderDiscount.discountMobileId != null) {
                            discountId = orderDiscount.discountMobileId;
                        }
                        if (orderDiscount.discountId != null) {
                            discountId = orderDiscount.discountId;
                        }
                        if (orderDiscount.discountId == null && !TextUtils.isEmpty(orderDiscount.name)) {
                            // Discounts with no server id but a name are keyed by name.hashCode()
                            // + amountType, so equal names with the same amount type merge into
                            // one row. This key replaces the mobile id set above. Precedence is:
                            // server id, then name-based key, then mobile id, then -1.
                            discountId = orderDiscount.name.hashCode() + orderDiscount.amountType;
                        }
                        double total = 0;
                        Pair<DBDiscount, Double> discountInfo = discountsMap.get(discountId);
                        if (discountInfo != null) {
                            total = discountInfo.second;
                        }
                        total += orderDiscount.amount;
                        discountInfo = new Pair<>(discount, total);
                        discountsMap.put(discountId, discountInfo);
                    }
                }
            }

            for (int i=0; i<discountsMap.size(); i++) {
                DBOrderItem discountOrderItem = new DBOrderItem(DBOrderItem.DISCOUNT);
                Pair<DBDiscount, Double> discountInfo = discountsMap.valueAt(i);
                DBDiscount discount = discountInfo.first;
                Double total = discountInfo.second;
                discountOrderItem.name = discount.getGroupedName(total);
                discountOrderItem.setVisibleOnReceipt(discount.isVisibilityOnReceipt());
                discountOrderItem.setTotal(total * -1); // Discount must be negative
                result.add(discountOrderItem);
            }
        }
        return result;
    }

    public boolean needsReferencePrompt() {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean shouldAskForOrderReference = currentCompany != null && currentCompany.isOrderReferencePromptEnabled();
        return shouldAskForOrderReference && !isFullRefund() && !getCustomAttributes().referenceRequested;
    }

    private void generateOrderReferenceIfNeeded() {
        customReference = getNextOrderReference();
    }

    /**
     * Saved orders (id set) keep their stored reference. A new order in a food business with no
     * reference gets the next default order number.
     */
    public String getNextOrderReference() {
        if (id != null) {
            return getOrderReference();
        }

        String nextOrderReference = customReference;

        if (TextUtils.isEmpty(nextOrderReference) && DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            nextOrderReference = DBOrder.getNextDefaultOrderNumber();
        }

        return nextOrderReference;
    }

    /**
     * Falls back to the reference in custom attributes and copies it into customReference. Returns
     * null, not "", when neither is set.
     */
    public String getOrderReference() {
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }
        customReference = getCustomAttributes().reference;
        if (!TextUtils.isEmpty(customReference)) {
            return customReference;
        }
        return null;
    }

    /**
     * An empty reference triggers generation. Either way, the reference is mirrored into custom
     * attributes and marked as requested, which stops needsReferencePrompt from asking again.
     */
    public void setOrderReference(String reference) {
        if (!TextUtils.isEmpty(reference)) {
            customReference = reference;
        }
        else {
            generateOrderReferenceIfNeeded();
        }
        getCustomAttributes().reference = customReference;
        getCustomAttributes().referenceRequested = true;
    }

    public void setLocationData(LocationHelper.LocationInfo locationInfo) {
        // A null location leaves the previous postal code and coordinates in place.
        if (locationInfo == null) {
            return;
        }

        this.zipPostal = locationInfo.getPostalCode();
        this.latitude = locationInfo.getLatitude();
        this.longitude = locationInfo.getLongitude();
    }

    public String getFormattedNotes(String notes) {
        // Returns "" for empty notes. Otherwise the notes title and the notes each take their own
        // newline-terminated line.
        if (!TextUtils.isEmpty(notes)){
            return String.format("%s\n%s\n",
                    LocalizationManager.getString(R.string.receipt_order_notes),
                    notes);
        }
        return "";
    }

    public String getKitchenNotes(){
        String orderNotes = getOrderNotes();
        // Notes containing "Loyalty points" are left off kitchen output entirely.
        if (!TextUtils.isEmpty(orderNotes) && !orderNotes.contains("Loyalty points")) {
            return orderNotes;
        }else{
            return "";
        }
    }

    /* custom attributes getters */

    public String getOrderNotes() { return getCustomAttributes().notes; }

    public void setOrderNotes(String orderNotes) { getCustomAttributes().notes = orderNotes; }

    public Double getServiceFee() {
        double result = 0.0;
        for (DBPayment payment : getPayments()) {
            double paymentServiceFee = payment.overPaymentAmount;
            // On refunds only positive fees are negated, so a fee already stored as negative is
            // added as is.
            if (payment.isRefund() && paymentServiceFee > 0) {
                paymentServiceFee *= -1;
            }
            result = Money.add(result, paymentServiceFee);
        }

        return result;
    }

    /**
     * Returns true, if the current order has been processed after QR code scanning.
     */
    public boolean isQrCodeScanned() {
        return getCustomAttributes().qrCodeScanned;
    }

    /**
     * Should be called, when the order is processed after QR code scanning.
     */
    public void setQrCodeScanned(boolean qrCodeScanned) {
        getCustomAttributes().qrCodeScanned = qrCodeScanned;
    }

    public boolean isPunchhPaymentEnabled(){
        return getCustomAttributes().punchhPaymentEnabled;
    }

    public void setPunchhPaymentEnabled(boolean punchhPaymentEnabled) {
        getCustomAttributes().punchhPaymentEnabled = punchhPaymentEnabled;
    }

    public String getQrCode() {
        return getCustomAttributes().qrCode;
    }

    public void setQrCode(String qrCode) {
        getCustomAttributes().qrCode = qrCode;
    }

    public String getBarcode() {
        return getCustomAttributes().barcode;
    }

    public void setBarcode(String barcode) {
        getCustomAttributes().barcode = barcode;
    }

    public int getPaymentTypeId() {
        return getCustomAttributes().paymentTypeId;
    }

    public void setPaymentTypeId(int paymentTypeId) {
        getCustomAttributes().paymentTypeId = paymentTypeId;
    }

    public String getGiftCardNumber() {
        return getCustomAttributes().giftCardNumber;
    }

    public void setGiftCardNumber(String giftCardNumber) {
        getCustomAttributes().giftCardNumber = giftCardNumber;
    }

    public List<AstroHelper.ProcessedItem> getAstroProcessedItems() {
        List<AstroHelper.ProcessedItem> result = getCustomAttributes().astroProcessedItems;
        // A fresh empty list is returned when nothing is stored, so adding to it does not persist.
        // Store changes through the setter.
        return result == null ? new ArrayList<AstroHelper.ProcessedItem>() : result;
    }

    public void setAstroProcessedItems(List<AstroHelper.ProcessedItem> value) {
        // An empty list is stored as null, matching the getter's fallback.
        getCustomAttributes().astroProcessedItems = (value != null && value.isEmpty() ? null : value);
    }

    public void setAutomaticPaymentsProcessed(boolean automaticPaymentsProcessed){
        getCustomAttributes().automaticPaymentsProcessed = automaticPaymentsProcessed;
    }

    public boolean isAutomaticPaymentsProcessed() {
        return getCustomAttributes().automaticPaymentsProcessed;
    }

    public boolean shouldProcessAutomaticPayments() {
        return isQrCodeScanned() && !isAutomaticPaymentsProcessed();
    }

    public List<String> getScannedPromotions() {
        List<String> result = getCustomAttributes().scannedPromotions;
        return result == null ? new ArrayList<String>() : result;
    }

    public void setScannedPromotions(List<String> value) {
        // An empty list is stored as null, matching the getter's fallback.
        getCustomAttributes().scannedPromotions = (value != null && value.isEmpty() ? null : value);
    }

    public boolean useRewards() {
        return getCustomAttributes().useRewards;
    }

    public void setUseRewards(boolean useRewards) {
        getCustomAttributes().useRewards = useRewards;
    }

    public boolean isAstroRewardsRequested() {
        return getCustomAttributes().astroRewardsRequested;
    }

    public void setAstroRewardsRequested(boolean requested) {
        getCustomAttributes().astroRewardsRequested = requested;
    }

    public boolean isPrepaidPackagesRequested() {
        return getCustomAttributes().prepaidPackagesRequested;
    }

    public void setPrepaidPackagesRequested(boolean requested) {
        getCustomAttributes().prepaidPackagesRequested = requested;
    }

    public boolean hasAstroRedeemedOffers() {
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.hasAstroRedeemedOffers()) {
                return true;
            }
        }
        return false;
    }

    public Double getAvailableDepositAmount() {
        return getCustomAttributes().availableDepositAmount;
    }

    public void setAvailableDepositAmount(Double deposit) {
        getCustomAttributes().availableDepositAmount = deposit;
    }

    public Double getAvailableStoreCreditAmount() {
        return getCustomAttributes().availableStoreCreditAmount;
    }

    public void setAvailableStoreCreditAmount(Double storeCredit) {
        getCustomAttributes().availableStoreCreditAmount = storeCredit;
    }

    public String getExternalCustomerId() {
        return getCustomAttributes().externalUserId;
    }

    public OrderCustomerInfo getCustomerInfo() {
        OrderCustomAttributes attributes = getCustomAttributes();
        if (attributes.customerInfo == null) {
            attributes.customerInfo = OrderCustomerInfo.fromJson(this.customAttributes);
        }
        return attributes.customerInfo;
    }

    public void setCustomerInfo(OrderCustomerInfo customerInfo) {
        OrderCustomAttributes attributes = getCustomAttributes();

        // For a saved order, stored customer info is replaced by an empty one instead of being dropped
        if (isSaved() && customerInfo == null) {
            // Clearing the cached value first makes getCustomerInfo parse the persisted
            // customAttributes again. An empty object is then stored only if that parse yields
            // customer info, otherwise null.
            attributes.customerInfo = null;
            customerInfo = getCustomerInfo() != null ? new OrderCustomerInfo() : null;
        }

        attributes.customerInfo = customerInfo;
    }

    /**
     * Returns null unless CDP discount mode is on. Refunds have the fee added to their total and
     * sales have it subtracted.
     */
    public Double getCashTotal() {
        if (!DBCompany.isCdpDiscount()) {
            return null;
        }

        double serviceFee = getEstimatedServiceFee(!isLinkedRefund());

        if (isRefund()) {
            return Money.add(getTotalToPay(), serviceFee);
        }
        return Money.subtract(getTotalToPay(), serviceFee);
    }

    public double getEstimatedServiceFee() {
        return getEstimatedServiceFee(false);
    }

    /**
     * Takes the largest fee over every payment type, starting from 0, so the result is never
     * negative.
     */
    public double getEstimatedServiceFee(boolean includeRefund) {
        double maxServiceFee = 0.0;
        for (PaymentMethod.Type type : PaymentMethod.Type.values()) {
            double serviceFee = getEstimatedServiceFee(type, includeRefund);
            if (serviceFee > maxServiceFee) {
                maxServiceFee = serviceFee;
            }
        }
        return maxServiceFee;
    }

    public double getEstimatedServiceFee(PaymentMethod paymentMethod) {
        return calculateServiceFee(paymentMethod, getTotalToPay());
    }

    public double getEstimatedServiceFee(PaymentMethod.Type type, boolean includeRefund) {
        boolean isCdpDiscount = DBCompany.isCdpDiscount();
        return calculateServiceFee(isCdpEnabled(type), type.isServiceFeeSupported(isCdpDiscount), getTotalToPay(), includeRefund);
    }

    public double calculateServiceFee(PaymentMethod paymentMethod, double paymentAmount) {
        boolean isCdpDiscount = DBCompany.isCdpDiscount();
        // The refund flag is set only in CDP discount mode and only when the refund is not linked
        // to a previous order.
        return calculateServiceFee(isCdpEnabled(paymentMethod), paymentMethod.isServiceFeeSupported(isCdpDiscount),
                paymentAmount, isCdpDiscount && !isLinkedRefund());
    }

    /**
     * Checks run in order: an unsupported method, no current company, or CDP not applying each
     * give 0. After that only a positive amount reaches the company fee calculation.
     */
    public double calculateServiceFee(boolean isCdpEnabled, boolean isServiceFeeSupported, double paymentAmount, boolean includeRefund) {
        double serviceFee = 0.0;

        if (!isServiceFeeSupported) {
            return serviceFee;
        }

        DBCompany company = DBCompany.currentCompany();
        boolean isDiscount = DBCompany.isCdpDiscount();
        boolean shouldApplyCdp = isCdpEnabled || (isDiscount && includeRefund);

        if (company == null || !shouldApplyCdp) {
            return serviceFee;
        }

        // Refund amounts are negative; the fee is calculated on their absolute value
        if (isDiscount && includeRefund && paymentAmount < 0.0) {
            paymentAmount *= -1.0;
        }

        // Negative amounts that were not flipped above, such as refunds outside discount mode,
        // give a fee of 0.
        if (paymentAmount <= 0.0) {
            return serviceFee;
        }

        return DBCompany.CdpSettings.calculateServiceFee(paymentAmount, isDiscount);
    }

    /**
     * The first time an order goes on hold, createdOn is overwritten with the hold date. Each item
     * keeps its first hold date, while its copy of the order's last hold date is refreshed every
     * time.
     */
    private void setOnHoldDate(Date date) {
        if (lastPutOnHoldDate == null) {
            this.createdOn = date;
        }
        this.lastPutOnHoldDate = date;

        for (DBOrderItem orderItem : getItems()) {
            orderItem.orderLastPutOnHoldDate = this.lastPutOnHoldDate;
            if (orderItem.itemPutOnHoldDate == null) {
                orderItem.itemPutOnHoldDate = this.lastPutOnHoldDate;
            }
        }
    }

    public boolean isOnHold() {
        return isOnHold;
    }

    /**
     * Saving comes before the broadcast, so other devices receive the persisted on-hold state and
     * dates.
     */
    public void saveAsOnHoldAndNotify() {
        setOnHold(true, true);

        saveWithRelations();

        LocalSyncManager.getInstance().broadcastEntity(DBOrder.this);
    }

    /**
     * Finalized orders cannot be put on hold. Releasing an order that is not on hold does nothing,
     * so it skips the payment cleanup and cache eviction.
     */
    public void setOnHold(boolean isOnHold, boolean updateOnHoldDate) {
        if (isOnHold && isFinalized()) {
            return;
        }
        if (!isOnHold && !this.isOnHold) {
            return;
        }

        this.isOnHold = isOnHold;

        if (isOnHold && updateOnHoldDate) {
            setOnHoldDate(DateUtil.sqlNow());
        }

        removeVirtualPaymentsIfNeeded();

        LogManager.lineSeparator();
        LogManager.log("Order set on hold %s %s", isOnHold, getDebugDescription());
        // Evicting the order and its children makes later reads load the updated state instead of
        // cached objects.
        removeFromCacheWithRelations();
    }

    public String getFormattedOrderDate(boolean showYear) {
        // Held orders show the last time they were put on hold. Otherwise, or when no hold date
        // exists, createdOn is shown.
        Date receiptDate = isOnHold() && lastPutOnHoldDate != null ? lastPutOnHoldDate : createdOn;
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE;
        if (showYear) {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return LocalizationManager.formatDate(receiptDate, flags);
    }

    public boolean isFromCurrentCompany() {
        // Returns false when there is no current company.
        DBCompany company = DBCompany.currentCompany();
        return company != null && Objects.equals(company.id, companyId);
    }

    @Override
    public void removeFromCacheWithRelations() {
        super.removeFromCacheWithRelations();

        removeChildEntitiesFromCache(getItems());
        removeChildEntitiesFromCache(getPayments());
        removeChildEntitiesFromCache(getOrderDiscounts());
        removeChildEntitiesFromCache(getOrderTaxes());
        removeChildEntitiesFromCache(getTips());
        removeChildEntitiesFromCache(getOrderEmailReceipts());
        removeChildEntitiesFromCache(getOrderSmsReceipts());

        LogManager.log("Order removed from cache %s", this);
    }

    public void removeChildEntitiesFromCache(List<? extends OrderChildObject> entities) {
        for (SyncableEntity entity : entities) {
            entity.removeFromCacheWithRelations();
        }
    }

    public ArrayList<Double> getSplitTotals(int splitCount) {
        double total = this.getChargeTotal();
        ArrayList<Double> splitTotals = new ArrayList<Double>();
        // A split count below 2, including zero or negative, returns the whole charge total as the
        // only entry.
        if (splitCount < 2) {
            splitTotals.add(total);
            return splitTotals;
        }

        // The split works on the absolute amount and reapplies the sign, so refund splits are
        // negative and round the same way as sales.
        int sign = total >= 0 ? 1 : -1;

        // Worked example: a total of 10.00 split 3 ways is 1000 cents, remainder 1 and dividable
        // 999, so part is 3.33. Two entries of 3.33 and one of 3.34 are returned, which add back
        // to 10.00.
        int totalInCents = (int) Math.round(Money.roundToCents(Math.abs(total)) * 100);
        int remainder = totalInCents % splitCount;
        int dividable = totalInCents - remainder;
        Double part = dividable / (splitCount*100.0);
        for (int i = 0; i < splitCount - remainder; ++i) {
            splitTotals.add(Money.roundToCents(part * sign));
        }
        // The leftover cents go one each to the last entries, so no two parts differ by more than
        // one cent.
        int diff = remainder;
        while (diff > 0) {
            splitTotals.add(Money.roundToCents((part + 0.01) * sign));
            --diff;
        }
        return splitTotals;
    }

    public boolean hasItemsSentToKitchen() {
        List<DBOrderItem> items = getItems();
        DBOrderItem sentItem = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.isSentToKitchen();
            }
        });

        return sentItem != null;
    }

    public boolean hasItemsNeededToBeSentToKitchen() {
        List<DBOrderItem> items = getItems();
        DBOrderItem sentItem = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.isPrintableToKitchen(true) && !orderItem.isSentToKitchen();
            }
        });

        return sentItem != null;
    }

    public boolean mustBeVoided() {
        return hasItemsSentToKitchen() || !getVoidedItems().isEmpty();
    }

    public boolean hasCashPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.Cash.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOfflinePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isOffline) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRewardPointsPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.paymentMethodId == PaymentMethod.Type.RewardPoints.getId()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSignatureBasedPayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.getPaymentType().isSignatureBased()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTipAdjustablePayments() {
        for (DBPayment payment : getPayments()) {
            if (payment.isTipAdjustable()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLevelUpReturn() {
        return isReturn && isRefund() && isLevelUpTransactionAttached();
    }

    /**
     * Any negative charge total is treated as a refund, whether or not isReturn is set.
     */
    public boolean isRefund() {
        return getChargeTotal() < 0;
    }

    /**
     * A refund counts as linked when either the server id or the mobile id of the original order
     * is set.
     */
    public boolean isLinkedRefund() {
        return isRefund() && (previousOrderId != null || previousOrderMobileId != null);
    }

    public boolean isLevelUpTransactionAttached() {
        return getCustomAttributes().levelUpTransaction != null;
    }

    public void setOrderStarted(boolean value) {
        getCustomAttributes().orderStarted = value;
    }

    public boolean hasEbtPayments() {
        return !getPaymentsOfType(PaymentMethod.Type.Ebt).isEmpty();
    }

    public List<DBPayment> getPaymentsOfType(final PaymentMethod.Type type) {
        return ListHelper.filter(getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                return payment.getPaymentType() == type;
            }
        });
    }

    public List<DBPayment> getCreditCardPayments() {
        return ListHelper.filter(getPayments(), payment -> {
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            return paymentMethod != null && paymentMethod.isCreditCardMethod();
        });
    }

    public double getTotalCreditCardPaymentsAmount() {
        List<DBPayment> creditCardPayments = getCreditCardPayments();
        return ListHelper.sumDouble(creditCardPayments, payment -> Money.add(payment.getApprovedAmount(), payment.overPaymentAmount));
    }

    /**
     * When no payments are loaded they are reloaded once. An order that really has no payments
     * therefore reloads on every call.
     */
    public boolean anyDepositPayment() {
        List<DBPayment> payments = getPayments();
        if (payments.isEmpty()) {
            reloadPayments();
            payments = getPayments();
        }
        // 9 is the id of the deposit payment method
        return ListHelper.contains(payments, payment -> {
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            return paymentMethod != null && paymentMethod.getId() == 9;
        });
    }

    /**
     * Orders paid partly with reward points never qualify. Neither do orders that already hold
     * synergy info, or whose loyalty-eligible total is 0 or less.
     */
    public boolean qualifiesForSynergyRewards() {
        if (!DBLoyaltyProgram.isSynergy()) {
            return false;
        }

        if (hasRewardPointsPayments()) {
            return false;
        }

        return !hasEarnedSynergyRewards() && getLoyaltyEligibleTotal() > 0;
    }

    public boolean hasEarnedSynergyRewards() {
        return  DBLoyaltyProgram.isSynergy() && !TextUtils.isEmpty(getCustomAttributes().synergyInfo);
    }

    /**
     * Only items with positive quantity count, so returned lines do not raise the restriction.
     * Returns 0 when no item has one.
     */
    public int getMaxAgeRestriction() {
        int result = 0;
        for (DBOrderItem orderItem : getItems()) {
            DBProductService productService = orderItem.getProductService();
            if (orderItem.quantity > 0 && productService != null) {
                result = Math.max(result, productService.getAgeRestriction());
            }
        }
        return result;
    }

    /**
     * A restriction of 0 or less never requires verification. A recorded age passes only if it is
     * at least the restriction.
     */
    public boolean isAgeVerificationRequired(int restrictedAge) {
        AgeVerificationInfo ageVerificationInfo = getCustomAttributes().ageVerificationInfo;
        return restrictedAge > 0
                && (ageVerificationInfo == null || ageVerificationInfo.verifiedAge == null || ageVerificationInfo.verifiedAge < restrictedAge);
    }

    /**
     * Plain gift cards are skipped when the company uses an external gift card provider. The list
     * is empty when there is no current company.
     */
    public List<DBOrderItem> findGiftCardsToActivate() {
        List<DBOrderItem> resultList = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();

        if (company == null) {
            return resultList;
        }

        for (DBOrderItem orderItem : getItems()) {
            DBGiftCard giftCard = orderItem.getGiftCard();
            if (giftCard == null || (giftCard.type == DBGiftCard.Type.GiftCard.ordinal() && company.getGiftCardProvider() == DBCompany.GiftCardProvider.External)) {
                continue;
            }
            resultList.add(orderItem);
        }
        return resultList;
    }

    public List<DBOrderItem> findPrepaidPackageItemsToProcess() {
        List<DBOrderItem> resultList = new ArrayList<>();
        for (DBOrderItem orderItem : getItems()) {
            if ((orderItem.isPrepaidPackage() || orderItem.isPrepaidPackageRedemption()) && !orderItem.isOrderPackageItemProcessed()) {
                resultList.add(orderItem);
            }
        }
        return resultList;
    }

    /**
     * Only active discounts with an id present in the Store decision map and not yet processed are
     * returned.
     */
    public List<DBOrderDiscount> findStoredDiscountsToProcess() {
        List<DBOrderDiscount> resultList = new ArrayList<>();
        Map<Integer, DiscountApplyDecision> discountApplyDecisions = getDiscountApplyDecisions(DiscountApplyDecision.Store);
        for (DBOrderDiscount orderDiscount : getActiveOrderDiscounts()) {
            if (orderDiscount.discountId != null && discountApplyDecisions.containsKey(orderDiscount.discountId) && !orderDiscount.isOrderPackageItemProcessed()) {
                resultList.add(orderDiscount);
            }
        }
        return resultList;
    }

    /**
     * When shipping is unsupported, the option, status and info are all reset. A non-preparable
     * option also clears the shipping info.
     */
    private void updateShippingInfo() {
        Shipping.Type shippingOption = Shipping.Type.None;
        Shipping.Status shippingStatus = Shipping.Status.ShippingNotRequired;

        if (!isShippingInfoSupported()) {
            setShippingOption(shippingOption);
            setShippingStatus(shippingStatus);
            setShippingInfo(null);
            return;
        }

        shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();


        // Restaurant orders with a preparable option and a set date copy that date onto every
        // item.
        if (DBCompany.getCurrentBusinessType().isRestaurant() && shippingOption.isPreparable() && shippingInfo.date != null) {
            for (DBOrderItem orderItem : getItems()) {
                orderItem.setShippingDate(new java.sql.Date(shippingInfo.date.getTime()));
            }
        }

        if (shippingOption.isPreparable()) {
            shippingStatus = Shipping.Status.NotYetShipped;
            // The order's customer is replaced only when the shipping info yields a customer.
            DBCustomer customer = DBCustomer.createOrUpdateFromShippingInfo(getCustomer(), shippingInfo);
            if (customer != null) {
                setCustomer(customer, false);
            }
            shippingInfo.updateForType(shippingOption);
        } else {
            setShippingInfo(null);
        }

        setShippingOption(shippingOption);
        setShippingStatus(shippingStatus);
    }

    /**
     * Punchh uses the stored earnedRewardPoints value rounded to 2 places, without local
     * calculation.
     */
    public double getEstimatedRewardPoints() {
        if (DBLoyaltyProgram.isPunchh()) {
            return Money.round(earnedRewardPoints, 2);
        }

        double points = 0;
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();

        if (!DBLoyaltyProgram.requiresPointsCalculation(loyaltyProgram)) {
            return points;
        }

        DBCustomer customer = getCustomer();
        boolean hasValidCustomer = DBCustomer.isValidCustomer(customer);

        if (!hasValidCustomer && DBLoyaltyProgram.isBuiltIn(loyaltyProgram)) {
            return points;
        }

        // For Sumup, an order without a valid customer still earns points if the customer info has
        // a cell phone.
        if (!hasValidCustomer && DBLoyaltyProgram.isSumup(loyaltyProgram)) {
            OrderCustomerInfo customerInfo = getCustomerInfo();
            if (customerInfo == null || TextUtils.isEmpty(customerInfo.cellPhone)) {
                return points;
            }
        }

        // A null pointsForPurchase makes this 0, which skips the point loop and returns 0.
        double dollarsPerPoint = loyaltyProgram.dollarsForPurchase * (loyaltyProgram.pointsForPurchase == null ? 0.0 : loyaltyProgram.pointsForPurchase);
        double loyaltyRate = getLoyaltyRate();

        if (Double.compare(loyaltyRate, 0) != 0 && Double.compare(dollarsPerPoint, 0) != 0 && !Double.isNaN(dollarsPerPoint) && !Double.isInfinite(dollarsPerPoint)) {
            for (DBOrderItem orderItem : getItems()) {
                if (!orderItem.isLoyaltyEligible()) continue;

                DBProductService productService = orderItem.getProductService();
                Integer valueCategoryChecksum = null;
                Integer valueBrandId = null;
                Integer valueRewardPoints = null;
                String valueLeadSourceGroupHash = null;

                if (productService != null) {
                    valueCategoryChecksum = productService.getCategory() == null ? null : productService.getCategory().checksum;
                    valueBrandId = productService.brandId;
                    valueRewardPoints = productService.rewardPoint;
                }

                if (customer != null && customer.getLeadSource() != null) {
                    valueLeadSourceGroupHash = customer.getLeadSource().getGroupKey();
                }

                double rate = loyaltyProgram.getExchangeRate(valueCategoryChecksum, valueBrandId, valueLeadSourceGroupHash);
                double itemDollars = orderItem.total;
                // Worked example: dollarsPerPoint 1, item total 25, exchange rate 1 and loyalty
                // rate 0.6 give 15 points.
                double itemPoints = itemDollars / dollarsPerPoint;

                if (Double.isInfinite(itemPoints) || Double.isNaN(itemPoints)) {
                    continue;
                }

                // Memberships with a reward point value add that fixed amount, ignoring price,
                // exchange rate and loyalty rate.
                if (orderItem.isMembership && valueRewardPoints != null) {
                    points += valueRewardPoints;
                } else {
                    points += rate * loyaltyRate * itemPoints;
                }
            }

            return Money.round(points, 2);
        }

        return points;
    }

    /**
     * Non-zero only for a built-in point-based discount program. It sums the point cost of the
     * applied discounts.
     */
    public double getRewardPointsSpent() {
        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        boolean isBuiltInPointBasedDiscount = DBLoyaltyProgram.isBuiltIn(program) && DBLoyaltyProgram.isPointBasedDiscount(program);

        if (!isBuiltInPointBasedDiscount) {
            return 0;
        }

        return ListHelper.sumInt(getAppliedDiscounts(false), new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount discount) {
                return discount.pointCost;
            }
        });
    }

    /**
     * The share of the order total paid by loyalty-eligible payments. For example, 60 eligible of
     * a 100 total gives 0.6, and a total of 0 gives 0.
     */
    private double getLoyaltyRate() {
        double totalPayments = 0.0;
        List<DBPayment> payments = getPayments();
        for (DBPayment payment : payments) {
            if (payment.isLoyaltyEligible()) {
                totalPayments += payment.paymentAmount;
            }
        }

        double orderTotal = getTotal();
        double loyaltyRate = Double.compare(orderTotal, 0) != 0 ? (totalPayments / orderTotal) : 0;

        return loyaltyRate;
    }

    /**
     * Builds one flat list in which each customer group starts with a customer header row,
     * followed by that group's non-deleted items. With no current company the list is empty.
     */
    public List<DBOrderItem.RestaurantOrderItem> getRestaurantOrderItems() {

        DBCompany company = DBCompany.currentCompany();
        List<DBOrderItem.RestaurantOrderItem> combinedItems = new ArrayList<>();

        if (company == null) {
            return combinedItems;
        }

        final Map<Integer, List<DBOrderItem.RestaurantOrderItem>> groupedItems = new HashMap<>();

        List<DBOrderItem> items = getItems();
        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        DBCustomer orderCustomer = getCustomer();
        // Items are attached to the order's customer, or to the guest customer when the order has
        // none.
        final DBCustomer customer = orderCustomer == null ? guestCustomer : orderCustomer;

        // Group 0 always exists and always has a header, even when the order has no items.
        groupedItems.put(0, new ArrayList<DBOrderItem.RestaurantOrderItem>());
        groupedItems.get(0).add(new DBOrderItem.RestaurantOrderItem(0, customer));

        for (DBOrderItem item : items) {

            if (item.isDeleted) {
                continue;
            }

            // customerGroupNumber is unboxed by the == 0 test below, so it must not be null.
            Integer groupNumber = item.customerGroupNumber;
            boolean customerIsAssigned = item.customerId != null || item.customerMobileId != null;

            // Items in the default group or without their own customer belong to the order's customer
            if (groupNumber == DBOrderItem.RestaurantOrderItem.SHARED_GROUP_NUMBER || !customerIsAssigned) {
                // This changes the item itself, not just the list, so later calls to getCustomer
                // on the item see this customer.
                item.setCustomer(customer);
            }

            DBCustomer itemCustomer = item.getCustomer();

            // A new group gets a header only if its first item has a customer, so a group can
            // appear with items but no header row.
            if (!groupedItems.containsKey(groupNumber)) {
                groupedItems.put(groupNumber, new ArrayList<DBOrderItem.RestaurantOrderItem>());
                if (itemCustomer != null) {
                    groupedItems.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, itemCustomer));
                }
            }

            groupedItems.get(groupNumber).add(new DBOrderItem.RestaurantOrderItem(groupNumber, item));
        }

        // Groups come out in HashMap iteration order; within a group the header comes first, then
        // items in getItems order.
        for (List<DBOrderItem.RestaurantOrderItem> group : groupedItems.values()) {
            combinedItems.addAll(group);
        }

        return combinedItems;
    }

    @Override
    public String toString() {
        // ":f" marks a finalized order and ":cna" marks one where changes are not allowed.
        return String.format("%s%s%s:ref:%s:cr:%s:items:%s:disc:%s:tax:%s:total:%s",
                super.toString(),
                isFinalized() ? ":f":"",
                isChangesAllowed() ? "":":cna",
                String.valueOf(getOrderReference()),
                String.valueOf(cashRegisterId),
                getItems().size(),
                discount,
                getPreparedTaxTotal(),
                getTotal());
    }

    /**
     * Puts the computed totals next to sums of the stored, non-deleted tax and discount rows, so
     * the two can be compared in logs.
     */
    public String getDebugDescription() {
        double taxTotal = 0, discountTotal = 0;
        for (DBOrderTax tax : getOrderTaxes()) {
            if (!tax.isDeleted) {
                taxTotal = Money.add(taxTotal, tax.amount);
            }
        }
        for (DBOrderDiscount discount : getOrderDiscounts()) {
            if (!discount.isDeleted) {
                discountTotal = Money.add(discountTotal, discount.amount);
            }
        }
        return String.format("%s:subtotal:%s:tip:%s:taxOn:%s:tax:%s:dbTax:%s:automationOn:%s:discount:%s:dbDiscount:%s",
                toString(),
                getSubTotalExclTax(),
                getTipAmount(),
                !isTaxExempt,
                getTaxAmount(),
                taxTotal,
                !isDiscountsAutomationDisabled,
                getDiscount(),
                discountTotal);
    }

    /**
     * Lines are joined with CRLF and the trailing separator is trimmed, so an order with no items
     * gives an empty string.
     */
    public String getLineItemsDescription(int charactersPerLine) {
        StringBuilder builder = new StringBuilder();

        for (DBOrderItem item : getItems()) {
            String lineItemDescription = item.toString(charactersPerLine);
            builder.append(lineItemDescription).append("\r\n");
        }

        return builder.toString().trim();
    }

    public String getTotalsDescription(int charactersPerLine) {
        StringBuilder builder = new StringBuilder();

        for (OrderTotal total : getOrderTotals()) {
            String lineItemDescription = total.toString(charactersPerLine);
            builder.append(lineItemDescription).append("\r\n");
        }

        return builder.toString().trim();
    }

    /**
     * An item with display units counts as 1. Otherwise its absolute quantity is counted,
     * truncated to an int, so quantity -2.5 counts as 2.
     */
    public int getItemsAbsCount() {
        return ListHelper.sumInt(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem item) {
                return item.getDisplayUnits().isEmpty() ? (int)Math.abs(item.quantity) : 1;
            }
        });
    }

    /**
     * Takes the first service item that has a sales person. If there is none, the field keeps its
     * previous value rather than being cleared.
     */
    private void updateFirstSalesPersonName() {
        for (DBOrderItem item : getItems()) {
            if (!item.isService) continue;

            DBEmployee salesPerson = item.getSalesPerson();
            if (salesPerson != null) {
                firstSalesPersonName = salesPerson.getFirstNameWithLastInitial();
                return;
            }
        }
    }

    public static class OrderRegisterInfo {
        public String _id;
        public String name;

        public OrderRegisterInfo() {
        }

        public OrderRegisterInfo(String name) {
            this.name = name;
            // _id and name both hold the register name, matching the two columns of the
            // available-registers query.
            this._id = name;
        }

        public OrderRegisterInfo mapFromCursor(Cursor cursor) {
            int index = 0;

            // Reads columns by position, so their order must match the SELECT: _id first, then
            // name.
            _id = cursor.getString(index++);
            name = cursor.getString(index++);
            return this;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int hashCode() {
            // Every info with an empty _id hashes to 0.
            if (!TextUtils.isEmpty(_id)) {
                return _id.hashCode();
            }

            return 0;
        }

        @Override
        public boolean equals(Object obj) {

            if (obj == null) {
                return false;
            }

            if (obj instanceof OrderRegisterInfo) {
                // Equality is decided by hash code alone, so all infos with an empty _id compare
                // equal to each other.
                return hashCode() == obj.hashCode();
            }

            return super.equals(obj);
        }
    }

    /**
     * Computed once and cached, so payments added later are not reflected. Only Synergy
     * reward-point and gift-card payments are included.
     */
    public List<DBPayment> getWebPaymentsToVoidOnRefund() {

        if (mWebPaymentsToVoidOnRefund != null) {
            return mWebPaymentsToVoidOnRefund;
        }

        mWebPaymentsToVoidOnRefund = new ArrayList<>();

        for (DBPayment nextPayment : getPayments()) {
            WebPaymentTask.WebPaymentType webPaymentType = nextPayment.getWebPaymentType();
            if (webPaymentType == null) {
                continue;
            }

            boolean isPaymentToVoid =
                    webPaymentType == WebPaymentTask.WebPaymentType.SynergyRewardPoints ||
                            webPaymentType == WebPaymentTask.WebPaymentType.SynergyGiftCard;

            if (isPaymentToVoid) {
                // Builds a new, unsaved payment that copies the original and is marked void and
                // REFUNDED, instead of changing the original payment.
                DBPayment refundedDbPayment = new DBPayment();
                refundedDbPayment.paymentAmount = nextPayment.paymentAmount;
                refundedDbPayment.approvedAmount = nextPayment.getApprovedAmount();
                refundedDbPayment.paymentMethodId = nextPayment.paymentMethodId;
                refundedDbPayment.customAttributes = nextPayment.customAttributes;
                refundedDbPayment.externalTransactionData = nextPayment.externalTransactionData;
                refundedDbPayment.setIsVoid(true);
                refundedDbPayment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
                refundedDbPayment.paymentDescription = String.format("%s %s", nextPayment.getMethodName(), LocalizationManager.getString(R.string.will_be_voided_suffix));

                mWebPaymentsToVoidOnRefund.add(refundedDbPayment);
            }
        }

        return mWebPaymentsToVoidOnRefund;
    }

    public static boolean anyLocalWithUnadjustedTip() {
        return new Select().from(DBOrder.class).where(localOrdersWithUnadjustedTipPredicate()).exists();
    }

    /**
     * Matches orders that are not yet synced (id is null), not on hold, not deleted and finalized
     * on this device, and that have a tip-adjustable payment or a positive balance.
     */
    private static String localOrdersWithUnadjustedTipPredicate() {
        List<Integer> typeIds = ListHelper.select(PaymentMethod.Type.tipAdjustableTypes(), new ListHelper.ItemDelegate<PaymentMethod.Type, Integer>() {
            @Override
            public Integer getItem(PaymentMethod.Type item) {
                return item.getId();
            }
        });

        return String.format("isTipAdjusted = 0 and isOnHold = 0 and isDeleted = 0 and id is null and (exists(select * from DBPayment where paymentMethodId in (%s) and orderMobileId = DBOrder.mobileId)" +
                        "or balance > 0) and finalizedDeviceId = '%s'",
                ListHelper.join(typeIds),
                ICDevice.getDeviceId());
    }

    public boolean isTipAdjustable() {
        // The in-memory form of the same conditions as localOrdersWithUnadjustedTipPredicate.
        return isComplete() && id == null && !isTipAdjusted && (hasTipAdjustablePayments() || balance > 0);
    }

    /**
     * Returns false only when the order has EBT-qualified items and also mixes purchases with
     * refunds. Items without a product are ignored, and quantity 0 counts as a refund.
     */
    public boolean validateEbtRestrictions() {
        boolean containsEbtQualifiedItems = false;
        int numeberOfPurchases = 0;
        int numberOfRefunds = 0;

        List<DBOrderItem> items = getItems();
        for(DBOrderItem item : items) {
            DBProductService product = item.getProductService();
            if (product != null) {
                if (product.ebtQualified) {
                    containsEbtQualifiedItems = true;
                }
                if (item.quantity > 0) numeberOfPurchases ++;
                else numberOfRefunds ++;
            }
        }

        return !containsEbtQualifiedItems ||
                numeberOfPurchases <= 0 ||
                numberOfRefunds <= 0;
    }

    public static List<OrderRegisterInfo> getAvailableRegisters() {
        final Class<OrderRegisterInfo> resultClass = OrderRegisterInfo.class;

        final Cursor cursor = getAvailableRegistersCursor();
        List<OrderRegisterInfo> resultArray = ListHelper.processCursor(resultClass, cursor, new ListHelper.ICursorMapper<OrderRegisterInfo>() {
            @Override
            public void mapEntity(OrderRegisterInfo entity, Cursor cursor) {
                entity.mapFromCursor(cursor);
            }
        });

        final OrderRegisterInfo unknownRegister = ListHelper.firstOrDefault(resultArray, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                return TextUtils.isEmpty(item.name);
            }
        });

        // The row with an empty register name is shown as "Unknown".
        if (unknownRegister != null) {
            unknownRegister.name = "Unknown";
        }

        final String currentRegisterName = ICDevice.getUserDefinedName();
        OrderRegisterInfo currentRegister = ListHelper.firstOrDefault(resultArray, new ListHelper.ItemDelegate<OrderRegisterInfo, Boolean>() {
            @Override
            public Boolean getItem(OrderRegisterInfo item) {
                return item.name.equals(currentRegisterName);
            }
        });

        // The current device's register is always listed. In SQLite, ORDER BY puts NULL and empty
        // names first, so index 1 places it right after the Unknown row.
        if (currentRegister == null) {
            currentRegister = new OrderRegisterInfo(currentRegisterName);
            int insertIndex = unknownRegister == null ? 0 : 1;
            resultArray.add(insertIndex, currentRegister);
        }

        return resultArray;
    }

    public static Cursor getAvailableRegistersCursor() {
        return ActiveAndroid.rawQuery(getAvailableRegistersQuery(), null);
    }

    private static String getAvailableRegistersQuery() {

        // DISTINCT yields one row per register name that appears on any stored order.
        String query = "SELECT DISTINCT O.[registerName] _id, O.[registerName] name FROM [DBOrder] O";
        query += " ORDER BY O.[registerName]";
        return query;
    }

    public boolean isPrintableInFuture() {
        if (!getShippingOption().isPreparable()) {
            return false;
        }

        // The processing start date is preferred, falling back to the shipping date. With neither
        // date set, the order still counts as printable in future.
        Date startingDate = processingStartDate != null ? processingStartDate : shippingDate;

        return startingDate == null || startingDate.getTime() > DateUtil.now().getTime();
    }

    public void updateRelatedTablesStatus(DBRestaurantObject.Status status) {
        List<DBRestaurantObject> relatedObjects = DBRestaurantObject.findAllWithOrder(this);
        if (relatedObjects == null || relatedObjects.isEmpty()) {
            return;
        }

        for (DBRestaurantObject obj : relatedObjects) {
            // Freeing a table also detaches it from the order before it is saved.
            if (status == DBRestaurantObject.Status.Available) {
                obj.setOrder(null);
            }
            obj.setStatus(status);
            obj.saveWithoutRelations();
            LocalSyncManager.getInstance().broadcastEntity(obj);
        }

        // Sent once after all objects are saved, rather than once per object.
        IntentBuilder.dataDidChange(DBRestaurantObject.class).broadcast();
    }

    public DBOrder getPreviousOrder() {
        // Looked up lazily and cached, and only for returns that carry a reference to the previous
        // order.
        if (mPreviousOrder == null && isReturn && (previousOrderId != null || previousOrderMobileId != null)) {
            mPreviousOrder = findByIdOrMobileId(DBOrder.class, previousOrderId, previousOrderMobileId);
        }

        return mPreviousOrder;
    }

    /**
     * A null creditCardProvider or paymentStatus means that field is not filtered on. Deleted
     * payments are always excluded.
     */
    public List<DBPayment> getPreviousOrderPayments(final PaymentMethod.Type type, final Integer creditCardProvider, final DBPayment.PaymentStatus paymentStatus) {
        final DBOrder previousOrder = getPreviousOrder();

        return previousOrder == null ? new ArrayList<DBPayment>() : ListHelper.filter(previousOrder.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                boolean result = payment.getPaymentType() == type && !payment.isDeleted;

                if (creditCardProvider != null) {
                    result &= creditCardProvider.equals(payment.creditCardProviderId);
                }

                if (paymentStatus != null) {
                    result &= paymentStatus.id == payment.paymentStatusId;
                }

                return result;
            }
        });
    }

    public List<DBPayment> getAllPreviousOrderPayments(final DBPayment.PaymentStatus paymentStatus) {
        final DBOrder previousOrder = getPreviousOrder();

        return previousOrder == null ? new ArrayList<DBPayment>() : ListHelper.filter(previousOrder.getPayments(), new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment payment) {
                boolean result = !payment.isDeleted;

                if (paymentStatus != null) {
                    result &= paymentStatus.id == payment.paymentStatusId;
                }

                return result;
            }
        });
    }

    public DBPayment getPreviousOrderPaymentWithMaxAmount(PaymentMethod.Type type, Integer creditCardProvider, DBPayment.PaymentStatus paymentStatus) {

        List<DBPayment> previousOrderPayments = getPreviousOrderPayments(type, creditCardProvider, paymentStatus);
        if (previousOrderPayments.isEmpty()) {
            return null;
        }

        // Starting from the smallest positive double means payments with an amount of zero or less
        // are never chosen, so the result can be null even when payments exist.
        double maxAmount = Double.MIN_NORMAL;

        DBPayment result = null;

        for (DBPayment payment : previousOrderPayments) {
            if (payment.paymentAmount > maxAmount) {
                maxAmount = payment.paymentAmount;
                result = payment;
            }
        }

        return result;
    }

    public double getPreviousOrderPaymentsAmount(final PaymentMethod.Type type) {

        List<DBPayment> previousOrderPayments = getPreviousOrderPayments(type, null, null);
        if (previousOrderPayments.isEmpty()) {
            return 0.0;
        }

        return ListHelper.sumDouble(previousOrderPayments, new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment payment) {
                return payment.paymentAmount;
            }
        });
    }

    public void updateOrderShippingDetails(UpdateShippingDetailsTask.RequestData requestData) {
        Shipping.Status oldShippingStatus = getShippingStatus();
        Shipping.Status newShippingStatus = oldShippingStatus;
        if (requestData.getShippingStatusId() != null) {
            newShippingStatus = Shipping.Status.withId(requestData.getShippingStatusId());
            setShippingStatus(newShippingStatus);
        }
        if (requestData.getShippingDate() != null) {
            // Processing dates move by the same amount as the shipping date. For example, moving
            // shipping one day later moves a 09:00 processing start to 09:00 the next day. With no
            // previous shipping date the shift is 0 and the processing dates stay unchanged.
            long timeDiff = 0;
            Date oldShippingDate = shippingDate;
            Date newShippingDate = requestData.getShippingDate();
            if (oldShippingDate != null) {
                timeDiff = newShippingDate.getTime() - oldShippingDate.getTime();
            }
            Date newProcessingStartDate = processingStartDate;
            if (newProcessingStartDate != null && timeDiff != 0) {
                newProcessingStartDate = new Date(newProcessingStartDate.getTime() + timeDiff);
            }
            Date newProcessingEndDate = processingEndDate;
            if (newProcessingEndDate != null && timeDiff != 0) {
                newProcessingEndDate = new Date(newProcessingEndDate.getTime() + timeDiff);
            }
            setShippingDates(newShippingDate, newProcessingStartDate, newProcessingEndDate);
        }
        if (requestData.getDeliveryProviderId() != null) {
            setDeliveryProviderId(requestData.getDeliveryProviderId());
        }
        if (requestData.getDeliveryEmployeeId() != null) {
            setDeliveryEmployeeId(requestData.getDeliveryEmployeeId());
        }
        if (!TextUtils.isEmpty(requestData.getNotes())){
            String prevOrderNotes = getOrderNotes() == null ? "" : getOrderNotes();
            String defaultNotesHeader = LocalizationManager.getString(R.string.shipping_notes_header);
            // If the request changed the shipping status, the header shows both the old and the
            // new status. Otherwise the default header is used.
            String additionalNotesHeader = oldShippingStatus.getId() == newShippingStatus.getId()
                    ? defaultNotesHeader
                    : LocalizationManager.getString(R.string.shipping_notes_with_status_format, oldShippingStatus, newShippingStatus);
            setOrderNotes(
                    prevOrderNotes
                            + (TextUtils.isEmpty(prevOrderNotes) ? "" : "\n")
                            + additionalNotesHeader
                            + requestData.getNotes()
            );
        }
    }

    public DBOrder createRefundOrder(List<DBOrderItem> orderItems,
                                     List<DBTip> orderTips,
                                     List<DBOrder> orderDeposits,
                                     boolean addVatTaxItem,
                                     boolean addServiceFee /*doesn't include service fee if false*/) {

        // Builds an unsaved return order that links back to this one by id and mobileId.
        final DBOrder refundOrder = DBOrder.createEmptyRestaurantOrder();
        refundOrder.isReturn = true;
        refundOrder.previousOrderId = id;
        refundOrder.previousOrderMobileId = mobileId;
        refundOrder.customReference = customReference;
        refundOrder.orderSourceId = orderSourceId;
        refundOrder.setFixedOrderLevelTaxAmount(addVatTaxItem ? getFixedOrderLevelTaxAmount() : 0);

        if (addServiceFee && getServiceFee() > 0) {
            refundOrder.getCustomAttributes().includeServiceFeeForRefund = true;
        }

        DBCustomer orderCustomer = getCustomer();
        if (orderCustomer != null) {
            refundOrder.setCustomer(orderCustomer);
        }
        refundOrder.assignSalesPerson(DBEmployee.getCurrentUser(), true);

        DBOrderType orderType = getOrderType();
        if (orderType != null) {
            refundOrder.setOrderType(orderType);
        }

        double itemsDiscount = 0;
        for (DBOrderItem item : getItems()) {

            // A null orderItems or orderTips list means everything is refunded.
            if (orderItems != null && !orderItems.contains(item)) {
                continue;
            }

            DBOrderItem refundOrderItem = item.createRefundOrderItem(refundOrder);
            if (refundOrderItem == null) {
                continue;
            }
            refundOrderItem.additionalTaxes = item.additionalTaxes;
            refundOrderItem.additionalTaxesValue = item.additionalTaxesValue;
            // An item that cannot be added is logged and skipped, and its discount is not counted
            // in itemsDiscount.
            try {
                refundOrder.addItem(refundOrderItem);
            } catch (Exception e) {
                LogManager.log(e);
                continue;
            }

            itemsDiscount += item.getDiscountAmount();
        }

        // The order-level discount is copied only when it differs in size from the summed item
        // discounts. For example, discount 5 with items totalling 5 is not copied, because the
        // items already carry it.
        if (Double.compare(Math.abs(discount), Math.abs(itemsDiscount)) != 0) {
            refundOrder.discount = discount;
        }

        List<DBTip> refundTips = new ArrayList<>();
        for (DBTip tip : getTips()) {
            if (orderTips != null && !orderTips.contains(tip)) {
                continue;
            }

            DBTip refundTip = new DBTip(refundOrder, tip);
            refundTips.add(refundTip);
        }
        if (!refundTips.isEmpty()) {
            refundOrder.setTips(refundTips);
        }

        refundOrder.addCdpDiscountIfNeeded(this);

        refundOrder.seDepositOrders(orderDeposits);

        refundOrder.getCustomAttributes().levelUpTransaction = getCustomAttributes().levelUpTransaction;

        refundOrder.setPrinceIncludeTax(isPriceIncludeTax());

        // Runs last so the recalculation sees every item, tip, deposit and flag set above.
        refundOrder.onOrderChanged();

        return refundOrder;
    }

    /**
     * Source retention only: the annotation is not present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ValidationParam {}

    public enum OrderStatus {
        AllOrders(0, R.string.all_orders, com.velmeren.isskit.R.string.ic_select_all, android.R.color.transparent),
        Complete(1, R.string.completed, com.velmeren.isskit.R.string.ic_done_all, R.color.order_status_complete),
        Refunded(2, R.string.refunded, com.velmeren.isskit.R.string.ic_replay, R.color.order_status_refunded),
        OnHold(3, R.string.on_hold, com.velmeren.isskit.R.string.ic_pause_circle_outline, R.color.order_status_on_hold),
        Online(4, R.string.online, com.velmeren.isskit.R.string.ic_language, R.color.order_status_online),
        WithBalance(5, R.string.with_balance, com.velmeren.isskit.R.string.ic_flag, R.color.order_status_with_balance),
        Unfulfilled(6, R.string.unfulfilled_orders, com.velmeren.isskit.R.string.ic_update, R.color.order_status_with_balance),
        Unsynced(7, -1, -1, -1);

        public static final String DEFAULT_ORDER_STATUS_FILTER = "DEFAULT_ORDER_STATUS_FILTER";
        public static final int UNKNOWN_STATUS_ID = -1;

        public final int id;
        public final int titleResId;
        public final int iconResId;
        public final int iconColorResId;

        OrderStatus(int id, int titleResId, int iconResId, int iconColorResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.iconColorResId = iconColorResId;
        }

        /**
         * Both -1 and any id with no matching status give null, so callers must handle null.
         * Unsynced (7) is a real match.
         */
        public static OrderStatus fromId(int orderStatusId) {
            if (orderStatusId == UNKNOWN_STATUS_ID) {
                return null;
            }
            for (OrderStatus orderStatus : OrderStatus.values()) {
                if (orderStatus.id == orderStatusId) {
                    return orderStatus;
                }
            }
            return null;
        }

        public static OrderStatus getDefault() {
            return OrderStatus.fromId(getDefaultId());
        }

        private static int getDefaultId() {
            return Settings.getInt(DEFAULT_ORDER_STATUS_FILTER, UNKNOWN_STATUS_ID);
        }

        /**
         * An empty key always gives AllOrders. Otherwise the global default set by setDefault
         * overrides the per-screen value under savedStatusKey, and AllOrders is used only when
         * neither was stored. Can still return null if the stored id matches no status.
         */
        public static OrderStatus getStatusOrDefault(String savedStatusKey) {
            if (TextUtils.isEmpty(savedStatusKey)) {
                return AllOrders;
            }
            int savedStatusId = OrderStatus.getDefaultId();
            if (savedStatusId == UNKNOWN_STATUS_ID) {
                savedStatusId = Settings.getInt(savedStatusKey, AllOrders.id);
            }
            return OrderStatus.fromId(savedStatusId);
        }

        /**
         * Passing null stores -1, which clears the global default so per-screen saved statuses
         * apply again.
         */
        public static void setDefault(OrderStatus orderStatus) {
            int statusId = orderStatus != null ? orderStatus.id : UNKNOWN_STATUS_ID;
            Settings.putInt(DEFAULT_ORDER_STATUS_FILTER, statusId);
        }

        /**
         * Precedence matters and must match fromOrder: on hold wins even for unsynced orders, a
         * returned online order shows as Refunded, and an online order with a balance shows as
         * Online. SQLite reads NULL as 0, so a row with no id and no finalized date counts as
         * unsynced and yields null.
         */
        public static OrderStatus fromOrderCursor(Cursor cursor) {
            int orderId = cursor.getInt(cursor.getColumnIndex("id"));
            long finalizedDate = cursor.getLong(cursor.getColumnIndex("finalizedDate"));
            boolean isOnHold = cursor.getInt(cursor.getColumnIndex("isOnHold")) == 1;
            boolean isReturn = cursor.getInt(cursor.getColumnIndex("isReturn")) == 1;
            double orderBalance = cursor.getDouble(cursor.getColumnIndex("balance"));

            int orderSourceId = cursor.getInt(cursor.getColumnIndex("orderSourceId"));
            int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));
            int shippingStatusId = cursor.getInt(cursor.getColumnIndex("shippingStatusId"));

            boolean isOnline = isOnline(orderSourceId);
            boolean isUnfulfilled = isUnfulfilled(shippingOptionId, shippingStatusId);

            if (isOnHold) {
                return OnHold;
            } else if (orderId <= 0 && finalizedDate <= 0) {
                // order itself is not synced
                return null;
            } else if (isReturn) {
                return Refunded;
            } else if (isOnline) {
                return Online;
            } else if (orderBalance > 0) {
                return WithBalance;
            } else if (isUnfulfilled) {
                return Unfulfilled;
            } else {
                return Complete;
            }
        }

        /**
         * Same precedence as fromOrderCursor. Null means the order is neither synced nor finalized
         * and belongs to no status.
         */
        public static OrderStatus fromOrder(DBOrder order) {
            if (order.isOnHold()) {
                return OnHold;
            } else if (order.id == null && !order.isFinalized()) {
                // order itself is not synced
                return null;
            } else if (order.isReturn) {
                return Refunded;
            } else if (order.isOnline()) {
                return Online;
            } else if (order.balance > 0) {
                return WithBalance;
            } else if (order.isUnfulfilled()) {
                return Unfulfilled;
            } else {
                return Complete;
            }
        }

        /**
         * Unsynced has no title or icon resources, so it must never reach a displayed list. With
         * no current company, both WithBalance and Unfulfilled are dropped.
         */
        public static List<OrderStatus> getForCompany() {
            List<OrderStatus> orderStatuses = new ArrayList<>(Arrays.asList(OrderStatus.values()));

            orderStatuses.remove(OrderStatus.Unsynced);

            DBCompany company = DBCompany.currentCompany();
            if (company == null || !company.payLaterEnabled) {
                orderStatuses.remove(WithBalance);
            }
            if (company == null || !company.isOrderProcessingEnabled()) {
                orderStatuses.remove(Unfulfilled);
            }

            return orderStatuses;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }
    }

    public enum OrderSource {
        LegacyPos(0),
        Kiosk(1),
        NorvaTor(2),
        PublicApi(3),
        Ecommerce(4),
        WebStore(5),
        Olo(6),
        System(7),
        LevelUp(8),
        Processor(9),
        Deliverect(10),
        Otter(11),
        EcommerceApp(12),
        PaymentPage(13),
        ThirdParty(14),
        SumupKiosk(15);


        private int mId;

        public int getId() { return mId;}

        OrderSource(int id) {
            mId = id;
        }

        /**
         * Only sources in the eCommerce group count as online.
         */
        public boolean isOnline() { return DisplayOrderSource.eCommerce.hasOrderSource(OrderSource.this); }

        /**
         * A null or unknown id falls back to NorvaTor, never null.
         */
        public static OrderSource fromId(Integer id) {
            for (OrderSource status: OrderSource.values()) {
                if (id != null && id.equals(status.getId())) {
                    return status;
                }
            }
            return OrderSource.NorvaTor;
        }

        /**
         * Groups order sources for display. Each source should be in one group only, or
         * hasOrderSource and the id lists will overlap.
         */
        public enum DisplayOrderSource {
            InStore(0, Arrays.asList(LegacyPos, NorvaTor)),
            eCommerce(1, Arrays.asList(Ecommerce, WebStore, Olo, LevelUp, Deliverect, Otter, EcommerceApp, ThirdParty)),
            Kiosk(2, Arrays.asList(OrderSource.Kiosk, SumupKiosk)),
            System(3, Arrays.asList(PublicApi, OrderSource.System, Processor, PaymentPage));

            private int mId;
            private List<OrderSource> mOrderSources;
            DisplayOrderSource(int val, List<OrderSource> orderSources) {
                mId = val;
                mOrderSources = orderSources;
            }

            public int getId() { return mId; }
            public static List<DisplayOrderSource> getAll() { return Arrays.asList(DisplayOrderSource.values()); }
            /**
             * A null or unknown id falls back to InStore.
             */
            public static DisplayOrderSource fromId(Integer id) {
                if (id == null) {
                    return InStore;
                }
                List<DisplayOrderSource> values = getAll();
                for (DisplayOrderSource source : values) {
                    if (id.equals(source.getId())) {
                        return source;
                    }
                }
                return DisplayOrderSource.InStore;
            }

            /**
             * Source ids for a query list. For example, Kiosk gives "1, 15".
             */
            public String getIdsCommaSeparated() {
                return ListHelper.join(mOrderSources, ", ", OrderSource::getId);
            }

            public boolean hasOrderSource(OrderSource orderSource) {
                return mOrderSources.contains(orderSource);
            }
        }
    }

    public static class OrderTotal {
        public enum Type {
            SUBTOTAL,
            DISCOUNT,
            TAX,
            TIP,
            CDP,
            TOTAL,
            CHARITY
        }

        private Type mType;
        private String mTitle;
        private Double mValue;
        private boolean mEnabled = true;

        public OrderTotal(Type type) {
            mType = type;
        }

        public OrderTotal(Type type, String title, Double value) {
            mType = type;
            mTitle = title;
            mValue = value;
        }

        public Type getType() { return mType; }
        public String getTitle() { return mTitle; }
        public Double getValue() { return mValue; }
        public boolean isEnabled() { return mEnabled; }

        public void setValue(double value) {
            mValue = value;
        }

        public String getFormattedValue() {
            return Money.formatCurrency(getValue());
        }

        @Override
        public String toString() {
            return String.format("%s: %s", getTitle(), getFormattedValue());
        }

        /**
         * Pads or cuts the title so the line is exactly fixedLength wide. For example, fixedLength
         * 20 and "$12.50" (6 chars) give a title width of 13. A longer title is cut to 12 chars
         * and padded back to 13, so the result is 13 + 1 + 6 = 20. A fixedLength of 0 means no
         * padding.
         */
        public String toString(int fixedLength) {
            if (fixedLength == 0) {
                return toString();
            }

            String titleString = getTitle();
            int maxTitleLength = fixedLength - getFormattedValue().length() - 1;
            if (titleString.length() > maxTitleLength) {
                titleString = getTitle().substring(0, maxTitleLength - 1);
            }
            while (titleString.length() < maxTitleLength) {
                titleString += " ";
            }

            return String.format("%s %s", titleString, getFormattedValue());
        }
    }

    public static class UpcomingAppointmentInfo implements Serializable {
        @Expose
        @SerializedName("mobileId")
        public Long mobileId;

        @Expose
        @SerializedName("date")
        public String date;

        @Expose
        @SerializedName("service")
        public String service;

        @Expose
        @SerializedName("employee")
        public String employee;

        @Expose
        @SerializedName("customer")
        public String customer;

        public DBBooking getOriginalAppointment() {
            return mobileId != null ? SyncableEntity.findByMobileId(DBBooking.class, mobileId.longValue()) : null;
        }
    }

    /**
     * Only for refunds while the company uses the CDP discount. Sums the original order's payments
     * named "Cash discount". Nothing is added when that sum is not positive or that system method
     * does not exist.
     */
    private void addCdpDiscountIfNeeded(DBOrder originalOrder) {
        // Add CDP pseudo payment if the original order was paid with the CDP payment method
        if(!DBCompany.isCdpDiscount() || !this.isRefund()) {
            return;
        }

        String systemCdpMethodName = "Cash discount";

        double originalCdpAmount = ListHelper.sumDouble(originalOrder.getPayments(),
                payment -> payment.getMethodName().equals(systemCdpMethodName) ? payment.paymentAmount : 0);

        if (originalCdpAmount <= 0) {
            return;
        }

        PaymentMethod cdpPaymentMethod = PaymentMethod.getSystemPaymentMethodByName(systemCdpMethodName);
        if (cdpPaymentMethod == null) {
            return;
        }
        DBPayment pseudoCdpPayment = new DBPayment();

        pseudoCdpPayment.paymentAmount = originalCdpAmount;
        pseudoCdpPayment.approvedAmount = originalCdpAmount;
        // Only the requested amount is rounded to cents; the payment and approved amounts keep the
        // raw sum.
        pseudoCdpPayment.requestedAmount = Money.roundToCents(originalCdpAmount);
        pseudoCdpPayment.paymentStatusId = DBPayment.PaymentStatus.REFUNDED.id;
        pseudoCdpPayment.externalTransactionData = cdpPaymentMethod.createDefaultTransactionData();
        pseudoCdpPayment.setPaymentMethod(cdpPaymentMethod);
        pseudoCdpPayment.setOrder(this);

        List<DBPayment> paymentList = getPayments();
        // The pseudo payment goes at the front of this order's payment list and is saved on its
        // own, without its relations.
        paymentList.add(0, pseudoCdpPayment);

        pseudoCdpPayment.markAsUpdated();
        pseudoCdpPayment.saveWithoutRelations();
    }

    /**
     * Either the device id or the MAC address may have been stored as the finalizing device, so
     * both are accepted.
     */
    public boolean isFinalizedOnThisDevice() {
        if (TextUtils.isEmpty(this.finalizedDeviceId)) {
            return false;
        }

        return finalizedDeviceId.equals(ICDevice.getDeviceId()) || finalizedDeviceId.equals(ICDevice.getMacAddress());
    }

    /**
     * True only when the order has exactly one item and it is a membership.
     */
    public boolean isMembershipOnly() {
        return this.getItems().size() == 1 && this.getItems().get(0).isMembership;
    }

    /**
     * Any item that is a membership or has a membership activation requires the card to be
     * tokenized.
     */
    public boolean isCardTokenizationRequired() {
        List<DBOrderItem> membershipItems = ListHelper.filter(this.getItems(), item -> item.getMembershipActivation() != null || item.isMembership);
        return !membershipItems.isEmpty();
    }

    public boolean hasPrepaidPackages() {
        List<DBOrderItem> prepaidPackages = ListHelper.filter(this.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem input) {
                return input.isPrepaidPackage();
            }
        });
        return prepaidPackages.size() > 0;
    }

    public boolean hasBookings(boolean includeDepositedBookings) {
        return getFirstBooking() != null || (includeDepositedBookings && getFirstDepositedBooking() != null);
    }

    /**
     * This overload counts deposited bookings too.
     */
    public boolean hasBookings() {
        return hasBookings(true);
    }

    public boolean isAdditionalPayment() {
        return getCustomAttributes().isAdditionalPayment;
    }

    public void setIsAdditionalPayment(boolean additionalPayment) {
        getCustomAttributes().isAdditionalPayment = additionalPayment;
    }

    public boolean isDisabled() {
        return getCustomAttributes().isDisabled;
    }

    public void setIsDisabled(boolean isDisabled) {
        getCustomAttributes().isDisabled = isDisabled;
    }

    /**
     * The cache ignores which customer is passed: the first customer's result stays until
     * resetUpcomingAppointmentsCache. A null result is not cached, so it is looked up again on
     * every call.
     */
    public DBBooking getUpcomingAppointmentsCached(DBCustomer customer) {
        if (cachedUpcomingAppointment == null) {
            cachedUpcomingAppointment = customer.getUpcomingAppointments();
        }
        return cachedUpcomingAppointment;
    }

    public void resetUpcomingAppointmentsCache() {
        cachedUpcomingAppointment = null;
    }

    private void setupUpcomingAppointmentInfo(DBCustomer customer) {
        if(!DBCustomer.isValidCustomer(customer)) {
            return;
        }

        DBBooking upcomingAppointment = getUpcomingAppointmentsCached(customer);

        // With no upcoming appointment, any info already stored on the order is left as it was.
        if (upcomingAppointment != null) {
            DBProductService service = upcomingAppointment.getProductService();
            DBEmployee employee = upcomingAppointment.getEmployee();

            DBCustomer appointmentCustomer = upcomingAppointment.getCustomer();

            UpcomingAppointmentInfo upcomingAppointmentInfo = new UpcomingAppointmentInfo();

            upcomingAppointmentInfo.mobileId = upcomingAppointment.mobileId;
            upcomingAppointmentInfo.customer = (appointmentCustomer != null ? appointmentCustomer.fullName : "");
            upcomingAppointmentInfo.employee = Objects.toString(employee, "");
            upcomingAppointmentInfo.service = Objects.toString(service, "");
            upcomingAppointmentInfo.date = upcomingAppointment.startDate != null
                    ? LocalizationManager.getFormattedDate(upcomingAppointment.startDate) : "";

            setUpcomingAppointmentInfo(upcomingAppointmentInfo);
        }
    }

    public void setUpcomingAppointmentInfo(UpcomingAppointmentInfo upcomingAppointmentInfo) {
        getCustomAttributes().upcomingAppointmentInfo = upcomingAppointmentInfo;
    }

    public UpcomingAppointmentInfo getUpcomingAppointmentInfo() {
        return getCustomAttributes().upcomingAppointmentInfo;
    }

    public static List<Class<? extends OrderChildObject>> getChildClasses() {
        return Arrays.asList(
                DBPayment.class,
                DBOrderTax.class,
                DBOrderItem.class,
                DBOrderEmailReceipt.class,
                DBOrderSmsReceipt.class,
                DBOrderDiscount.class,
                DBTip.class,
                DBOrderItemMenuModifier.class,
                DBRefundDetails.class
        );
    }

    /**
     * Refund balances are stored negative, so they are negated. For example, returns with balances
     * -5.00 and -2.50 give 7.50.
     */
    public double getReturnedBalanceAmount() {
        double returnedBalanceAmount = 0;
        for(DBOrder refund : this.getReturns()) {
            returnedBalanceAmount += refund.balance;
        }
        return Money.roundToCents(-1 * returnedBalanceAmount);
    }

    /**
     * With no returns and a zero balance this is 0 >= 0, which counts as covered.
     */
    public boolean isDebtCovered() {
        return this.getReturnedBalanceAmount() >= this.balance;
    }

    public Map<DBProductService, Integer> getSpecialReceipts() {
        Map<DBProductService, Integer> result = new HashMap<>();

        // The count runs across all items so far, including the current one. Once it passes 8, the
        // whole map is cleared, including entries from earlier items, and an empty result means
        // default receipts.
        int checkInsCount = 0;
        for (DBOrderItem orderItem : getItems()) {
            if (orderItem.getCustomAttributes().teeSheetCustomersInfo != null) {
                checkInsCount += orderItem.getCustomAttributes().teeSheetCustomersInfo.size();
            }
            if (orderItem.getCustomAttributes().ezTeeProCheckIns != null) {
                checkInsCount += orderItem.getCustomAttributes().ezTeeProCheckIns.size();
            }

            if (checkInsCount > 8) {
                // too many check-ins: fall back to the default receipts
                result.clear();
                break;
            }

            DBProductService productService = orderItem.getProductService();
            if (productService == null || TextUtils.isEmpty(productService.specialReceiptText)) {
                continue;
            }

            Integer quantity = result.get(productService);
            if (quantity == null) {
                quantity = 0;
            }
            // Fractional quantities are truncated, so 2.5 counts as 2.
            result.put(productService, quantity + (int)orderItem.quantity);
        }

        return result;
    }

    /**
     * A null mobileId matches the first item whose mobileId is also null.
     */
    public DBOrderItem getOrderItemByMId(Long mobileId) {
        DBOrderItem orderItem = null;
        for (DBOrderItem item : this.getItems()) {
            if (Objects.equals(item.mobileId, mobileId)) {
                orderItem = item;
                break;
            }
        }
        return orderItem;
    }

    /**
     * Nulling both sets makes the next getter rebuild them. Customers are reloaded first so the
     * rebuild reads fresh codes.
     */
    public void reloadMembershipDiscountCodes() {
        mProductDiscountCodes = null;
        mServiceDiscountCodes = null;

        DBCustomer customer = getCustomer();

        if (customer != null) {
            customer.reloadMembershipDiscountCodes();
        }

        for (DBOrderItem orderItem : getItems()) {
            DBCustomer itemCustomer = orderItem.getCustomer();

            if (!DBCustomer.isValidCustomer(itemCustomer)) {
                continue;
            }

            itemCustomer.reloadMembershipDiscountCodes();
        }
    }

    /**
     * Fills both sets at once. The order's customer adds family product codes and service codes;
     * item customers add service codes only.
     */
    private void loadMembershipDiscountCodes() {
        mProductDiscountCodes = new HashSet<>();
        mServiceDiscountCodes = new HashSet<>();

        DBCustomer customer = getCustomer();

        if (customer != null) {
            mProductDiscountCodes.addAll(customer.getFamilyMembershipProductDiscountCodes());
            mServiceDiscountCodes.addAll(customer.getServiceMembershipDiscountCodes());
        }

        for (DBOrderItem orderItem : getItems()) {
            DBCustomer itemCustomer = orderItem.getCustomer();

            if (!DBCustomer.isValidCustomer(itemCustomer)) {
                continue;
            }

            mServiceDiscountCodes.addAll(itemCustomer.getServiceMembershipDiscountCodes());
        }
    }

    /**
     * Once set, the value is kept even if the company's membership setting changes, until
     * reloadMembershipDiscountCodes runs. With membership off, the result is an immutable empty
     * set.
     */
    public Set<String> getProductMembershipDiscountCodes() {
        DBCompany company = DBCompany.currentCompany();
        if (mProductDiscountCodes == null) {
            if (company != null && company.enableMembership) {
                loadMembershipDiscountCodes();
            } else {
                mProductDiscountCodes = Collections.emptySet();
            }
        }

        return mProductDiscountCodes;
    }

    public Set<String> getServiceMembershipDiscountCodes() {
        DBCompany company = DBCompany.currentCompany();
        if (mServiceDiscountCodes == null) {
            if (company != null && company.enableMembership) {
                loadMembershipDiscountCodes();
            } else {
                mServiceDiscountCodes = Collections.emptySet();
            }
        }

        return mServiceDiscountCodes;
    }

    public Set<String> getMembershipDiscountCodes() {
        Set<String> productCodes = getProductMembershipDiscountCodes();
        Set<String> serviceCodes = getServiceMembershipDiscountCodes();

        // A new set, so changing it does not alter the cached code sets.
        Set<String> allCodes = new HashSet<>(productCodes);
        allCodes.addAll(serviceCodes);

        return allCodes;
    }

    public double getHiddenDiscountAmount() {
        double hidedDiscountAmount = 0D;
        for(DBOrderItem orderItem: getItems()) {
            hidedDiscountAmount += orderItem.getHiddenDiscountAmount();
        }

        return hidedDiscountAmount;
    }

    public DBExternalMapping getExternalMapping(int mappingType) {
        From select = new Select()
                .from(DBExternalMapping.class)
                .and("entityType = ?", 14)
                .and("connectionType = ?", mappingType);

        // Matches by mobile id, or by server id as well when id is a valid entity id.
        // executeSingle gives the first match or null.
        String entityIdFilter = String.format("entityMobileId = %s", this.mobileId);
        if (isValidEntityId(this.id)) {
            entityIdFilter = String.format("(entityId = %s or %s)", this.id, entityIdFilter);
        }
        select.and(entityIdFilter);

        return select.executeSingle();
    }

    /**
     * A bulk SQL update: order objects already in memory keep their old isTipAdjusted value.
     */
    public static void markAllAsTipAdjusted() {
        new Update(DBOrder.class)
                .set("isTipAdjusted = 1")
                .where(localOrdersWithUnadjustedTipPredicate())
                .execute();
        LogManager.log("All orders are marked as tip adjusted");
    }

    /**
     * Checks run in order: a company that allows standalone refunds, then membership refund items,
     * then a credit card payment on the original order. Returns false when there is no original
     * order.
     */
    public boolean isCreditCardRefundAllowed() {
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.isStandaloneRefundAllowed()) {
            return true;
        }
        if (anyMembershipRefundItems()) {
            return true;
        }
        DBOrder refundedOrder = this.getReturnedOrder();
        return refundedOrder != null && !refundedOrder.getPaymentsOfType(PaymentMethod.Type.CreditCard).isEmpty();
    }

    /**
     * Instances of this class are used to store auxiliary order information
     * which does not need to be mapped to separate model.
     */
    public static class OrderCustomAttributes {
        @Expose
        @SerializedName("tp")
        public boolean tasksProcessed = false;
        
        @Expose
        @SerializedName("qrc")
        public String qrCode;

        @Expose
        @SerializedName("qrcs")
        public boolean qrCodeScanned;

        @Expose
        @SerializedName("avi")
        public AgeVerificationInfo ageVerificationInfo;

        @Expose
        @SerializedName("baco")
        public String barcode;

        /**
         * Gson builds this class through its no-arg constructor, so a key missing from stored JSON
         * keeps this non-null initializer. An explicit JSON null still replaces it. Collections
         * declared without an initializer, such as scannedPromotions, pendingDiscounts and
         * autoDiscountsQuantity, start as null.
         */
        @Expose
        @SerializedName("sad")
        public Set<String> sumupAppliedDiscounts = new HashSet<>();

        @Expose
        @SerializedName("sap")
        public Map<String, Double> sumupAppliedPayments = new HashMap<>();

        @Expose
        @SerializedName("paty")
        public int paymentTypeId;

        @Expose
        @SerializedName("lu")
        public LevelUpPaymentProposeTask.LevelUpResponse levelUpTransaction;

        @Expose
        @SerializedName("ur")
        public boolean useRewards;

        @Expose
        @SerializedName("sp")
        public List<String> scannedPromotions;

        @Expose
        @SerializedName("arr")
        public boolean astroRewardsRequested;

        @Expose
        @SerializedName("rr")
        public boolean referenceRequested;

        @Expose
        @SerializedName("uai")
        public UpcomingAppointmentInfo upcomingAppointmentInfo;

        @Expose
        @SerializedName("rpc")
        public boolean rewardPointsCalculated;

        /**
         * Gson writes this field but skips it when reading with Expose filtering. To read it back,
         * OrderCustomerInfo.fromJson pulls the "customerInfo" key straight from the raw JSON.
         */
        @Expose(deserialize = false)
        @SerializedName("customerInfo")
        public OrderCustomerInfo customerInfo;

        @Expose
        @SerializedName("tsci")
        public TeeSheetCheckIn teeSheetCheckinInfo;

        @Expose
        @SerializedName("gfcn")
        public String giftCardNumber;

        /**
         * This field has no SerializedName, so its JSON key is the field name itself. Renaming the
         * field changes the stored key.
         */
        @Expose
        public HashMap<Integer, Integer> transactionAttempts;

        @Expose
        @SerializedName("notes")
        public String notes;

        @Expose
        @SerializedName("payLaterTips")
        public double payLaterTips;

        @Expose
        @SerializedName("ap")
        public boolean avalaraProcessed;

        @Expose
        @SerializedName("api")
        public List<AstroHelper.ProcessedItem> astroProcessedItems;

        @Expose
        @SerializedName("euid")
        public String externalUserId;

        @Expose
        @SerializedName("SynergyAddBonusesResult")
        public String synergyInfo;

        @Expose
        @SerializedName("adq")
        public Map<Integer, Integer> autoDiscountsQuantity;

        @Expose
        @SerializedName("ppr")
        public boolean prepaidPackagesRequested;

        @Expose
        @SerializedName("ppe")
        public boolean punchhPaymentEnabled;

        /**
         * These are boxed, so null (key absent) stays distinct from an amount of 0.
         */
        @Expose
        @SerializedName("asca")
        public Double availableStoreCreditAmount;

        @Expose
        @SerializedName("ada")
        public Double availableDepositAmount;

        @Expose
        @SerializedName("kioskAddress")
        public String kioskAddress;

        @Expose
        @SerializedName("pd")
        public List<Integer> pendingDiscounts;

        @Expose
        @SerializedName("fiscal")
        public String sumupFiscalizationInfo;

        @Expose
        @SerializedName("cpti")
        public String customPaymentTransactionId;

        @Expose
        @SerializedName("orderTag")
        public String reference;

        @Expose
        @SerializedName("app")
        public boolean automaticPaymentsProcessed;

        @Expose
        @SerializedName("oldeid")
        public String orderLevelDiscountExternalId;

        @Expose
        @SerializedName("confirmedShippingMethodId")
        public Integer confirmedShippingMethodId;

        /**
         * Gson stores enum values by constant name, so renaming a DiscountApplyDecision constant
         * breaks decisions already saved.
         */
        @Expose
        @SerializedName("dad")
        public Map<Integer, DiscountApplyDecision> discountApplyDecisions = new HashMap<>();

        @Expose
        @SerializedName("started")
        public boolean orderStarted = false;

        @Expose
        @SerializedName("hta")
        public boolean hasTagsApproved = false;
        @Expose
        @SerializedName("fota")
        public double fixedOrderTaxesAmount = 0;

        @Expose
        @SerializedName("fotr")
        public boolean fixedOrderTaxesRefunded = false;

        @Expose
        @SerializedName("addpa")
        public boolean isAdditionalPayment = false;

        @Expose
        @SerializedName("dis")
        public boolean isDisabled = false;
        
        @Expose
        @SerializedName("isffr")
        public boolean includeServiceFeeForRefund = false;

        @Expose
        @SerializedName("ar")
        public boolean accountReceivable;
        /**
         * Never returns null. An empty or null string, or two failed parse attempts, yields a
         * fresh instance with field defaults. The first attempt passes false to JsonParser and
         * only a null result triggers the second attempt with true. Failures are logged, not
         * thrown.
         */
        public static OrderCustomAttributes fromJson(String jsonString) {
            OrderCustomAttributes result = null;
            if (!TextUtils.isEmpty(jsonString)) {
                result = parseOnlyExposed(jsonString, false);
                if (result == null) {
                    result = parseOnlyExposed(jsonString, true);
                }
            }
            return result != null ? result : new OrderCustomAttributes();
        }

        private static OrderCustomAttributes parseOnlyExposed(String jsonString, boolean deserializeAll) {
            try {
                return JsonParser.fromJson(jsonString, OrderCustomAttributes.class, deserializeAll);
            } catch (Exception ex) {
                LogManager.log(ex, String.format("OrderCustomAttributes deserialization failed (exposedOnly = %b):", deserializeAll));
                return null;
            }
        }

        public String toJson() {
            return JsonParser.toJson(this, true);
        }
    }

    
    public static class OrderCustomerInfo implements Serializable {
        /**
         * This is a sentinel for "no usable reward". isValidReward compares against it by value,
         * so a reward of 0.0 counts as valid while -1.0 and null do not.
         */
        public static final Double INVALID_REWARDS_AMOUNT = -1.0;

        @Expose
        @SerializedName("firstName")
        public String firstName;

        @Expose
        @SerializedName("lastName")
        public String lastName;

        @Expose
        @SerializedName("cellPhone")
        public String cellPhone;

        @Expose
        @SerializedName("email")
        public String email;

        @Expose
        @SerializedName("rewardAmount")
        public Double rewardAmount;

        @Expose
        @SerializedName("pointsBalance")
        public Double pointsBalance;

        @Expose
        @SerializedName("rewardDescription")
        public String rewardDescription;

        @Expose
        @SerializedName("rewards")
        public String rewards;

        @Expose
        @SerializedName("ai")
        public CustomerInfo.AccountInfo accountInfo;

        @Expose
        @SerializedName("euid")
        public String externalUserId;

        /**
         * Defaults to the loyalty bonus type until setLoyaltyInfo supplies one.
         */
        @Expose
        @SerializedName("bti")
        public int bonusTypeId = DBCustomer.BonusType.Loyalty.getId();

        @Expose
        @SerializedName("tuid")
        public String thanxUserId;

        @Expose
        @SerializedName("trid")
        public String thanxRewardId;

        @Expose
        @SerializedName("cuid")
        public Integer customerId;

        @Expose
        @SerializedName("ilsu")
        public boolean loyaltySignUpOnCDConfirmed;

        public OrderCustomerInfo() {
        }

        public OrderCustomerInfo(Double rewardAmount) {
            this();
            this.rewardAmount = rewardAmount;
        }

        public OrderCustomerInfo(CustomerInfo customerInfo) {
            this();
            firstName = customerInfo.getFirstName();
            lastName = customerInfo.getLastName();
            cellPhone = customerInfo.getCustomerCellPhone();
            email = customerInfo.getCustomerEmail();
            thanxUserId = customerInfo.getThanxUserId();
            thanxRewardId = customerInfo.getThanxRewardId();

            CustomerInfo.LoyaltyInfo loyaltyInfo = customerInfo.getLoyaltyInfo();
            if (loyaltyInfo != null) {
                setLoyaltyInfo(loyaltyInfo);
            }
        }

        /**
         * Order matters here. The user fields are set before setLoyaltyInfo so that loyalty data
         * only fills gaps. setAccountInfo runs last and replaces the accountInfo that
         * setLoyaltyInfo assigned.
         */
        public OrderCustomerInfo(ThanxManager.UserResponse thanxUserResponse) {
            this();
            firstName = thanxUserResponse.user.firstName;
            lastName = thanxUserResponse.user.lastName;
            cellPhone = thanxUserResponse.user.phone;
            email = thanxUserResponse.user.email;
            thanxUserId = thanxUserResponse.user.id;
            if (thanxUserResponse.selectedReward != null) {
                thanxRewardId = thanxUserResponse.selectedReward.id;
            }
            if (thanxUserResponse.loyaltyInfo != null) {
                setLoyaltyInfo(thanxUserResponse.loyaltyInfo);
            }
            if (thanxUserResponse.account != null) {
                setAccountInfo(thanxUserResponse);
            }
        }

        /**
         * Reward, points, description, bonus type, rewards and account info are always
         * overwritten. Name and phone are filled only when still empty, so values already set by
         * the caller win. The cell phone falls back to the loyalty account number.
         */
        public void setLoyaltyInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
            rewardAmount = loyaltyInfo.availableAmount;
            pointsBalance = loyaltyInfo.pointsBalance;
            rewardDescription = loyaltyInfo.rewardDescription;
            bonusTypeId = loyaltyInfo.bonusType.getId();

            if (TextUtils.isEmpty(cellPhone)) {
                cellPhone = loyaltyInfo.accountNumber;
            }

            if (TextUtils.isEmpty(firstName)) {
                firstName = loyaltyInfo.customerFirstName;
            }

            if (TextUtils.isEmpty(lastName)) {
                lastName = loyaltyInfo.customerLastName;
            }
            rewards = JsonParser.toJson(loyaltyInfo.rewards);
            accountInfo = loyaltyInfo.accountInfo;
        }

        public boolean hasValidReward() {
            return isValidReward(rewardAmount);
        }

        public boolean isThanxUserValid() {
            return !TextUtils.isEmpty(thanxUserId);
        }

        public boolean isThanxRewardSelected() {
            return !TextUtils.isEmpty(thanxRewardId);
        }

        /**
         * Returns an empty list when no rewards JSON is stored. Otherwise it returns whatever
         * JsonParser produces for the stored array.
         */
        public List<CustomerInfo.RewardInfo> getRewards() {

            List<CustomerInfo.RewardInfo> result = new ArrayList<>();
            if (!TextUtils.isEmpty(rewards)) {
                java.lang.reflect.Type listType = new TypeToken<ArrayList<CustomerInfo.RewardInfo>>() {
                }.getType();
                result = JsonParser.fromJson(rewards, listType);
            }
            return result;
        }

        public CustomerInfo.AccountInfo getAccountInfo() {
            return accountInfo;
        }

        /**
         * A null response clears the account info instead of keeping the previous value.
         */
        public void setAccountInfo(ThanxManager.UserResponse thanxUserResponse) {
            if (thanxUserResponse == null) {
                accountInfo = null;
                return;
            }
            accountInfo = new CustomerInfo.AccountInfo(thanxUserResponse);
        }

        @Override
        public String toString() {
            // Includes the identity hash so log lines from different instances can be told apart.
            return String.format("%s:%s:r:%s:p:%s:%s:%s", getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()), cellPhone, rewardAmount, pointsBalance, firstName, lastName);
        }

        public static boolean isValidReward(Double rewardAmount) {
            return rewardAmount != null && !rewardAmount.equals(INVALID_REWARDS_AMOUNT);
        }

        /**
         * Unlike OrderCustomAttributes.fromJson, this returns null when the key is missing or
         * parsing fails, so callers must check for null.
         */
        public static OrderCustomerInfo fromJson(String customAttributesString) {
            if (!TextUtils.isEmpty(customAttributesString)) {
                try {
                    JSONObject customAttributes = new JSONObject(customAttributesString);
                    if (customAttributes.has("customerInfo")) {
                        return JsonParser.fromJson(customAttributes.getJSONObject("customerInfo"), OrderCustomerInfo.class);
                    }
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }

            return null;
        }
    }

    public static class OrderInvalidException extends Exception {
        public enum Type {
            CompanyInfoMissing(R.string.company_info_missing),
            OrderTypeMissing(R.string.add_order_type),
            OrderTypeInfoMissing(R.string.add_order_type_info),
            InvalidOrderType(R.string.invalid_order_type_info),
            ShippingInfoMissing(R.string.verify_shipping_details),
            ShippingOptionMissing(R.string.select_shipping_option_for_items),
            ShippingOptionsAreMixed(R.string.shipping_option_mixing_error),
            SalesPersonMissing(R.string.salesperson_required_warning),
            CustomerMissing(R.string.customer_required_warning),
            CustomerIdMissing(R.string.customer_id_missing_warning),
            OutOfStockItems(R.string.negative_qoh_warning),
            CartIsEmpty(R.string.empty_order_warning),
            ItemDetailsOpened(R.string.item_details_warning),
            ItemsNeedAction(R.string.items_require_actions),
            TipsOnlyNotAllowed(R.string.empty_order_warning_tips_only),
            EbtRestrictions(R.string.ebt_restrictions_warning),
            RestrictionsApplied(R.string.restrictions_applied),
            AgeVerificationRequired(R.string.age_verification_required),
            GiftCardProviderMissing(R.string.gift_card_processing_disabled),
            GiftCardBalanceInvalid(R.string.gift_card_balance_invalid),
            GiftCardNotValidated(R.string.gift_card_not_validated),
            ProductRequiresOnline(R.string.product_requires_online),
            AstroOfferCannotBeApplied(R.string.astro_offers_cannot_be_applied),
            ConflictedShippingMethods(R.string.shipping_option_conflict_error),
            NoItemsForShippingMethod(R.string.shipping_option_no_items_for_method),
            DiscountValidation(R.string.discount_validation_error),
            WaiverRequired(R.string.waiver_not_signed),
            ReturnDetailsRequired(R.string.return_details_required),
            CustomerRequired(R.string.select_customer_for_item_requires_waiver),
            WrongParent(R.string.parent_is_wrong),
            CustomerRequiredForSubscription(R.string.subscription_customer_required),
            ShippingInfoMissingForSubscription(R.string.verify_shipping_details_for_subscription),
            CartContainingTags(R.string.verify_order_tags_message),
            ModifiersRequired(R.string.modifiers_required);

            private int mTitleRes;
            Type(int titleRes) {
                mTitleRes = titleRes;
            }

            /**
             * The message is localized at call time. SalesPersonMissing switches its wording for
             * service businesses.
             */
            public String toString() {
                if (this == Type.SalesPersonMissing) {
                    if (DBCompany.getCurrentBusinessType() == DBCompany.BusinessType.Service) {
                        return LocalizationManager.getString(R.string.salesperson_required_warning_service);
                    }
                }

                return LocalizationManager.getString(mTitleRes);
            }

            /**
             * Types not listed in either group get the generic error title.
             */
            public String getAlertTitle() {
                int title;
                switch (this) {
                    case OrderTypeMissing:
                    case OrderTypeInfoMissing:
                    case ShippingInfoMissing:
                    case ShippingOptionMissing:
                    case SalesPersonMissing:
                    case CustomerMissing:
                    case ItemsNeedAction:
                    case ReturnDetailsRequired:
                    case CustomerRequiredForSubscription:
                        title = R.string.app_general_action_required;
                        break;
                    case OutOfStockItems:
                    case CartIsEmpty:
                    case TipsOnlyNotAllowed:
                    case EbtRestrictions:
                    case RestrictionsApplied:
                    case WrongParent:
                    case ShippingInfoMissingForSubscription:
                        title = R.string.app_general_validation_failed;
                        break;
                    default:
                        title = R.string.app_general_error;
                        break;
                }
                return LocalizationManager.getString(title);
            }

            /**
             * Only ConflictedShippingMethods reports that no user action is needed.
             */
            public boolean isActionRequired() {
                switch (this) {
                    case ConflictedShippingMethods:
                        return false;
                    default:
                        return true;
                }
            }
        }

        private Type mType;
        private Object mUserData;
        private String mErrorMessage;

        /**
         * The localized type text becomes the message at construction, so it uses the language
         * active at that moment.
         */
        public OrderInvalidException(Type type) {
            this(type, type.toString(), null);
        }

        public OrderInvalidException(Type type, String errorMessage, Object userData) {
            super(errorMessage);

            setType(type);
            setUserData(userData);
            setErrorMessage(errorMessage);
        }

        public Type getType() {
            return mType;
        }

        protected void setType(Type type) {
            mType = type;
        }

        public Object getUserData() {
            return mUserData;
        }

        protected void setUserData(Object userData) {
            mUserData = userData;
        }

        /**
         * Falls back to the type's localized text when the stored message is null or empty.
         */
        @Override
        public String getMessage() {
            return TextUtils.isEmpty(mErrorMessage) ? getType().toString() : mErrorMessage;
        }

        protected void setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        public String getAlertTitle() {
            return getType().getAlertTitle();
        }
    }

    public enum Action {
        Email(R.string.order_email),
        Text(R.string.order_text),
        PrintPreviewCopy(R.string.order_print_preview_copy),
        PrintMerchantCopy(R.string.order_print_merchant_copy),
        PrintCustomerCopy(R.string.order_print_customer_copy),
        PrintGiftCopy(R.string.order_print_gift_copy),
        PrintStarterCopy(R.string.order_print_starter_copy),
        PrintCreditCardSlips(R.string.print_cc_slips),
        PrintGiftCardSlips(R.string.print_gc_slips),
        PrintInvoiceCopy(R.string.print_invoice_copy),
        /**
         * The business type is read once, when the enum class initializes. A later change of
         * business type does not change this label until the process restarts.
         */
        SendToKitchen(DBCompany.getCurrentBusinessType().isFoodBusiness() ? R.string.order_send_to_kitchen : R.string.order_send_to_expeditor),
        Refund(R.string.order_refund_return),
        CancelRefund(R.string.order_cancel_refund),
        ShippingCancel(R.string.shipping_cancel),
        ShippingStatus(R.string.change_shipping_status),
        Void(R.string.void_order),
        Delete(R.string.order_delete),
        ResendOrder(R.string.mark_data_for_sync),
        PrintCheck(R.string.order_print_check),
        SplitBill(R.string.order_split_bill),
        OrderReference(R.string.edit_order_reference),
        UpdateRewards(R.string.update_rewards),
        AdjustTip(R.string.restaurant_adjust_tip),
        PrintQRCodeSlips(R.string.print_qr_slips),
        PrintSummarySlip(R.string.print_summary_receipt),
        OpenCustomerProfile(R.string.open_customer_profile),
        OpenAppointment(R.string.open_appointment),
        RemoveFromOrderReadyDisplay(R.string.order_remove_from_order_ready_display);

        private final int mTitleId;

        Action(int titleId) {
            mTitleId = titleId;
        }

        /**
         * Only these eight constants count as print actions. Other print-named actions, such as
         * PrintCheck, PrintQRCodeSlips and PrintSummarySlip, return false.
         */
        public boolean isPrintAction() {
            return
                this == Action.PrintMerchantCopy ||
                    this == Action.PrintCustomerCopy ||
                    this == Action.PrintGiftCopy ||
                    this == Action.PrintStarterCopy ||
                    this == Action.PrintPreviewCopy ||
                    this == Action.PrintCreditCardSlips ||
                    this == Action.PrintGiftCardSlips ||
                    this == Action.PrintInvoiceCopy;
        }

        @Override
        public String toString() {
            // Re-read on every call, so toggling rain checks on the company updates the Refund
            // label immediately. It needs rain checks enabled and a rain check payment method id
            // set.
            if (this == Refund) {
                DBCompany company = DBCompany.currentCompany();
                boolean isRainCheckEnabled = company != null &&
                    company.isRaincheckEnabled &&
                    company.raincheckCustomPaymentMethodId != null;

                if (isRainCheckEnabled) {
                    return LocalizationManager.getString(R.string.order_refund_rain_check);
                }
            }

            return LocalizationManager.getString(mTitleId);
        }
    }

    public static class AgeVerificationInfo implements Serializable {
        public static final int MAX_AGE_RESTRICTION = 21;

        @Expose
        @SerializedName("verifiedBy")
        public Integer verifiedBy;

        @Expose
        @SerializedName("verifiedAge")
        public Integer verifiedAge;

        @Expose
        @SerializedName("documentHash")
        public String documentHash;

        /**
         * These two fields have no Expose annotation, so expose-only JSON leaves them out. Under
         * the "avi" key only verifiedBy, verifiedAge and documentHash survive a round trip.
         */
        public java.util.Date dateOfBirth;
        public java.util.Date documentExpDate;

        /**
         * Returns null when the string is empty, the "avi" key is absent or parsing fails.
         * Failures are logged.
         */
        public static AgeVerificationInfo fromJson(String customAttributesString) {
            if (!TextUtils.isEmpty(customAttributesString)) {
                try {
                    JSONObject customAttributes = new JSONObject(customAttributesString);
                    if (customAttributes.has("avi")) {
                        return JsonParser.fromJson(customAttributes.getJSONObject("avi"), AgeVerificationInfo.class);
                    }
                } catch (Exception ex) {
                    LogManager.log(ex);
                }
            }

            return null;
        }

        /**
         * Passing null clears all three values rather than leaving stale license data.
         */
        public void setDriverLicense(AamvaDocumentDecoder.DriverLicense driverLicense) {
            dateOfBirth = driverLicense != null ? driverLicense.dateOfBirth : null;
            documentExpDate = driverLicense != null ? driverLicense.expDate : null;
            documentHash = driverLicense != null ? driverLicense.getHash() : null;
        }
    }
}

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

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.collections.CollectionsKt;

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
    public double discount;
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
    public Boolean isPaymentsSplitFinished;
    @Column
    public boolean isPaymentsSplitted;
    @Column
    public boolean isPriceIncludeTax;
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
    public Date nextPaymentDate;
    @Column
    public Integer orderSourceId;
    @Column
    public Integer orderTypeId;
    @Column
    public String partyName;
    @Column
    public int partySize;
    @Column
    public Integer paymentsSplitNumber;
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
    public Integer shippingStatusId;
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
    public Boolean changesAllowed;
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
    public Integer shippingOptionId;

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

    private boolean mTaxCalculated;
    private List<DBOrderTax> mOrderTaxes;
    private DBTaxCategory mCachedTaxCategory;

    private List<DBOrderItem> mItems;
    private List<DBOrderItem> mVoidedItems;
    private List<DBOrderItem> mAccountReceivableItems;

    private List<DBTip> mTips;

    private List<DBPayment> mPayments;
    private DBCreditCardToken mCreditCardToken;

    private List<DBPayment> mWebPaymentsToVoidOnRefund;

    private OrderCustomAttributes mCustomAttributesCache;
    private DBCustomer mCustomer;
    private DBEmployee mDeliveryEmployee;
    private DBEmployee mSalesperson;
    private DBOrderRequest mOrderRequest;
    private DBOrder mPreviousOrder;
    private DBOrder mReturnOrder;

    private List<DBOrder> mDepositOrders;
    private List<DBDiscount> mPendingDiscounts;

    /**
     * This starts at VALIDATE_PARAM_DEFAULT.
     */
    private int mCurrentOrderValidationParam = Integer.MAX_VALUE;
    private Map<DBCartRestriction, List<DBOrderItem>> mAppliedRestrictions = new HashMap<>();
    private Set<String> mProductDiscountCodes = null;
    private Set<String> mServiceDiscountCodes = null;

    private boolean mIsDiscountsCleared = false;
    private final List<DBDiscount> mDiscountsToApply = new ArrayList<>();
    private boolean mIsHstRebateEligible = false;
    private boolean mIsRainCheckRefund;
}

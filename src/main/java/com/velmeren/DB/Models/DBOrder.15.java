package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Helpers.AamvaDocumentDecoder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.Syncronization.Specific.Astro.AstroHelper;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Each row keeps a JSON blob of auxiliary data in customAttributes. The nested fromJson helpers
 * below read the "customerInfo" and "avi" keys of that blob, so the SerializedName keys in
 * OrderCustomAttributes are a stored format: renaming a key orphans values already saved.
 */
@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public double tips = 0;

    @Column
    public String customAttributes;

    public enum DiscountApplyDecision {
        Pending,
        Apply,
        Store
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

    public static class UpcomingAppointmentInfo implements Serializable {
        @Expose
        @SerializedName("mobileId")
        public Long mobileId;

        @Expose
        @SerializedName("date")
        public String date;

        @Expose
        @SerializedName("customer")
        public String customer;

        @Expose
        @SerializedName("service")
        public String service;

        @Expose
        @SerializedName("employee")
        public String employee;

        /**
         * Returns null when no mobileId is stored; otherwise it looks the booking up by that
         * mobile id.
         */
        public DBBooking getOriginalAppointment() {
            if (mobileId != null) {
                return SyncableEntity.findByMobileId(DBBooking.class, mobileId);
            }
            return null;
        }
    }

    public static class OrderRegisterInfo {
        public String name;

        public String _id;

        public OrderRegisterInfo() {
        }

        /**
         * Without a separate id, the register name doubles as its identity.
         */
        public OrderRegisterInfo(String registerName) {
            name = registerName;
            _id = registerName;
        }

        /**
         * The query must select the id in column 0 and the name in column 1.
         */
        public OrderRegisterInfo mapFromCursor(Cursor cursor) {
            _id = cursor.getString(0);
            name = cursor.getString(1);

            return this;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Identity rests on _id alone. A null or empty _id hashes to 0.
         */
        @Override
        public int hashCode() {
            if (!TextUtils.isEmpty(_id)) {
                return _id.hashCode();
            }

            return 0;
        }

        /**
         * Two OrderRegisterInfo instances are equal when their hash codes match, so any two with
         * empty or null _id compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o instanceof OrderRegisterInfo) {
                return hashCode() == o.hashCode();
            }

            return super.equals(o);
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

    public static class DeliveryFeeInfo {
        public double amount;
        public String name;
        public String sku;
    }

    public static class BillInfo {
        public final int billNumber;
        public List<DBOrderItem> orderItems;
        public List<DBTip> tips;
        public double tipsAmount;
        public List<DBOrderTax> orderTaxes;
        public List<DBPayment> payments;
        public double chargeTotal;
        public DBOrder billTempOrder;

        /**
         * The bill number is fixed for the life of the object. All other fields are left for the
         * caller to fill.
         */
        public BillInfo(final int billNumber) {
            this.billNumber = billNumber;
        }
    }
}

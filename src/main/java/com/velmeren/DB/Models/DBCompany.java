/*
 * Maps one company row of a local ActiveAndroid table and turns its columns into typed settings
 * for the rest of the app. Many values are plain columns. Several text columns hold JSON
 * (register, charity, boarding, split, global, astro, QR, CDP, system discount codes, Avalara
 * order types, default GL codes); getters parse them lazily into the nested settings classes, and
 * most cache the result on the instance. saveWithoutRelations clears most of those caches before
 * saving so the next getter parses the saved text again. Static helpers reach the session's
 * company through currentCompany(), which caches one row until clearCurrentCompanyCache runs. Most
 * nested enums map stored integers back through fromId-style lookups that fall back to a default
 * on null or unknown ids, and a group of preferences is kept through Settings keys rather than in
 * the row.
 */
package com.velmeren.DB.Models;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.adyen.model.payment.Split;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.FlavorSpecificDependencyManager;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.EMoneyPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.GlobalPayPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.PaxPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.TeliumPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.SumupSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.NotifyValueChanged;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;


import java.io.Serializable;
import java.sql.Date;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(id = "_id", name = "DBCompany")
public class DBCompany extends SyncableEntity {
    /**
     * Astro product codes loaded once from Settings by AstroConfiguration.getProductCodes; null
     * means not loaded yet, and clearProductCodesCache sets it back to null so the next call reads
     * Settings again.
     */
    private static Set<String> sAstroProductCodes;

    public static final String ACTION_MERCHANT_TYPE_CHANGED = "ACTION_MERCHANT_TYPE_CHANGED";

    /**
     * Initial value of timeSlotTime on a newly constructed company; a value read from the table
     * replaces it.
     */
    public static final Integer DEFAULT_TIME_SLOT_TIME = 15;
    /**
     * Initial value of timeSlotDividers on a newly constructed company, replaced by any value read
     * from the table.
     */
    public static final Integer DEFAULT_TIME_SLOT_DIVIDERS = 1;
    /**
     * Returned by getSubscriptionSettings whenever defaultSubscriptionSettings is null or empty.
     */
    public static final String DEFAULT_SUBSCRIPTION_SETTINGS = "{\"f\":[1,2,3,4],\"p\":3}";
    /**
     * Offset that marks state ids inside countriesToShip: an entry greater than it names the state
     * with id entry minus 1000, so 1003 means state 3, while 1000 itself and anything below name a
     * country.
     */
    public static final Integer SHIFT_FOR_STATE = 1000;
    /**
     * This key and the keys below address values kept through Settings, not columns of this table;
     * the getters and setters near the end of the class read and write them.
     */
    private static final String DEFAULT_MODULE_TYPE_ID = "DEFAULT_APP_ID";
    public static final String ALLOW_SAVE_ITEMS_WITHOUT_MODIFIERS = "ALLOW_SAVE_ITEMS_WITHOUT_MODIFIERS";
    private static final String CHECK_PRINT_ENABLED = "CHECK_PRINT_ENABLED";
    private static final String EMONEY_TERMINAL_ID = "EMONEY_TERMINAL_ID";
    public static final String DAILY_ORDER_START_COUNT = "DAILY_ORDER_START_COUNT";
    public static final String ORDER_REFERENCE_PROMPT_ENABLED = "ORDER_REFERENCE_PROMPT_ENABLED";
    public static final String ORDER_REFERENCE_PROMPT_TEXT = "ORDER_REFERENCE_PROMPT_TEXT";
    public static final String ORDER_REFERENCE_PROMPT_DIGITS_ONLY = "ORDER_REFERENCE_PROMPT_DIGITS_ONLY";
    private static final String CASH_ROUNDING_ENABLED = "CASH_ROUNDING_ENABLED";
    private static final String CASH_ROUNDING_TO_NEAREST_ENABLED = "CASH_ROUNDING_TO_NEAREST_ENABLED";
    private static final String AUTO_CASH_ROUNDING_ENABLED = "AUTO_CASH_ROUNDING_ENABLED";
    private static final String REGISTER_LAYOUT_PERCENTAGE = "REGISTER_LAYOUT_PERCENTAGE";
    private static final String SCALE_ENABLED = "SCALE_ENABLED";
    private static final String DEFAULT_CHARGE_BUTTON_ACTION = "DEFAULT_CHARGE_BUTTON_ACTION";
    /**
     * 10 minutes times 60 seconds times 1000 gives 600000 ms, returned by
     * getIdleTimeoutInMilliseconds when the company has no positive idle timeout.
     */
    public static final int DEFAULT_IDLE_TIMEOUT_IN_MILLISECONDS = 10 * 60 * 1000;

    /**
     * Row returned by currentCompany(); filled on first successful lookup and emptied only by
     * clearCurrentCompanyCache, so a change of session company id is not seen until that call.
     */
    private static DBCompany sCurrentCompanyCache;

    @Column
    public String name;

    @Column
    public boolean isInTrial;

    @Column
    public boolean isDemo;

    /**
     * Read through getBusinessType, which maps it with BusinessType.fromId and falls back to
     * Retail for null or unknown ids.
     */
    @Column
    public Integer businessCategoryId;

    @Column
    public Integer providerId;

    /**
     * Holds a MerchantType ordinal, not a provider code; getCreditCardProvider maps it back with
     * MerchantType.fromId.
     */
    @Column
    public Integer creditCardProvider;

    @Column
    public boolean tipsEnabled;

    @Column
    public boolean isPriceIncludeTax;

    @Column
    public boolean cashEnabled;

    @Column
    public boolean ebtEnabled;

    @Column
    public boolean checkEnabled;

    @Column
    public boolean nbcEnabled;

    @Column
    public boolean enableTaskGoal;

    @Column
    public String businessInfo;

    @Column
    public String signatureText;

    /**
     * Zero-based day id; getFirstDayOfWeek adds one to turn it into a java.util.Calendar day
     * constant.
     */
    @Column
    public int firstDayOfWeekId;

    @Column
    public Integer customerLateThreshold;

    @Column
    public Integer customerLateForPickupThreshold;

    @Column
    public Integer serviceLateToCompleteThreshold;

    /**
     * Encrypted, Base64 text; getCreditCardMerchantId decrypts it into colon-separated components
     * each time it is called.
     */
    @Column
    public String encryptedCreditCardMerchantId;

    @Column
    public String creditCardPassword;

    @Column
    public Integer deliveryPerEmployee;

    @Column
    public Integer deliveryEmployeeAssignMethodId;

    /**
     * Mapped by ShippingProvider.fromId, where 0 is BuiltIn and 1 is ShipEngine.
     */
    @Column
    public int shippingProviderId;

    /**
     * JSON array of Shipping.Type ids parsed by getAvalaraOrderTypes; empty or missing means every
     * shipping option qualifies once useAvalaraTax is on.
     */
    @Column
    public String avalaraOrderTypes;

    @Column
    public boolean useAvalaraTax;

    @Column
    public boolean isSalesPersonRequired;

    /**
     * Id read by SalesPersonRequiredFor.fromId: 0 products and services, 1 products only, 2
     * services only.
     */
    @Column
    public int salesPersonRequiredForId;

    @Column
    public boolean isPetIndustry;

    /**
     * Id read by CustomerRequiredFor.fromId in getRequiredFor, with the same 0, 1 and 2 meanings
     * as the sales person setting.
     */
    @Column
    public int customerRequiredForId;

    /**
     * JSON object from mapping ordinal to GL code id, parsed by parseDefaultGlCodes into a
     * SparseIntArray.
     */
    @Column
    public String defaultGlCodes;

    @Column
    public boolean isMasterCatalogEnabled;

    @Column
    public boolean areGlCodesEnabled;

    @Column
    public boolean isGlTrackInventoryEnabled;

    @Deprecated
    @Column
    public boolean giftCardPayEnabled;

    @Deprecated
    @Column
    public boolean externalGiftCardEnabled;

    /**
     * Mapped by GiftCardProvider.fromId, which returns BuiltIn, not None, for a null or unknown
     * id.
     */
    @Column
    public Integer giftCardProvider;

    @Deprecated
    @Column
    public boolean useGivexGiftCards;

    @Deprecated
    @Column
    public boolean valutecGiftCardEnabled;

    @Column
    public boolean isImageChanged;

    /**
     * Only consulted for a company with no parent; a child company takes the refund options type
     * of its parent row.
     */
    @Column
    public Integer refundOptionsType;

    @Column
    public boolean allowSellMembershipsUsingPayLater = false;

    @Column
    public boolean allowRenewMembershipsUsingPayLater = false;

    @Column
    public String address;

    @Column
    public String city;

    @Column
    public String zip;

    @Column
    public Double latitude;

    @Column
    public Double longitude;

    @Column
    public String phone;

    @Column
    public String receiptText;

    @Column
    public String receiptAddress;
    
    @Column
    public String timeZone;

    @Column
    public boolean showCategoryInSmartShelves;

    @Column
    public boolean showCategoryAllOnRegister;

    @Column
    public boolean showCategoryAndProductImagesOnRegister;
    
    @Column
    public boolean allowCrossStoreRefund;

    /**
     * Id read by MembershipManualRenewalNextChargeDate.fromId, where only 1 selects
     * KEEP_THE_SAME_DATE.
     */
    @Column
    public int membershipManualRenewalNextChargeDate;

    /**
     * Mapped by InventoryOption.fromId: 0 None, 1 US units, 2 metric units, anything else None.
     */
    @Column
    public Integer inventoryOptionId;

    @Column
    public String doingBusinessAs;

    @Column
    @Deprecated
    public boolean customPaymentMethodEnabled;

    /**
     * When set, chain lookup, refund options, cross store refund, pet industry and getParentId all
     * use the parent row instead of this one.
     */
    @Column
    public Integer parentCompanyId;

    /**
     * Mapped by PayLaterBehavior.fromId, with AddToOriginalTicket as the fallback.
     */
    @Column
    public Integer payLaterBehavior;

    @Column
    public boolean isReseller;

    @Column
    public Integer resellerId;

    @Column
    public boolean payLaterEnabled;

    @Column
    public boolean isShowDiscountInDdl;

    /**
     * Part of the key of the shared permission cache in hasPermission; a null value makes
     * hasPermission return false for every rule.
     */
    @Column
    @NotifyValueChanged
    public Integer accessPermissionId;

    @Column
    public boolean isThirdPartyOrdersEnabled;

    @Column
    public boolean requireOtherContact;

    @Column
    public boolean enableCreditCardSignature;

    @Column
    public boolean enableCreditCardTokenization;

    @Column
    public boolean enableSimpleDiscount;

    @Column
    public boolean enableWalkIn;

    @Column
    public boolean enablePrintStarterReceipt = true;

    @Column
    public boolean isCustomerRequired;

    @Column
    public boolean enableMembership;

    @Column
    public boolean membershipPayEnabled;

    @Column
    public boolean enableSimpleMembership;

    @Column
    public boolean registerEnabled;

    @Column
    public Integer currencyId;

    @Column
    public boolean enablePetHealthPrompt;

    @Column
    public boolean isAdvancedEmployeeScheduleEnabled;

    @Column
    public int appointmentBodyColorStyleId;

    @Column
    public boolean bookingEnabled;

    /**
     * Stores a BookingColorSource ordinal; the three booking color ids are mapped back by
     * getSourceFromOrdinal.
     */
    @Column
    public Integer bookingBodyColorId;

    @Column
    public Integer bookingBorderColorId;

    @Column
    public Integer bookingLeftTabColorId;

    @Column
    public boolean enableScale;

    @Column
    public boolean inventorySearchActive;

    @Column
    public boolean isEZTeeProCustomerSyncEnabled = false;

    @Column
    public boolean storeCreditEnabled;

    @Column
    public boolean isLockedOut;

    /**
     * JSON read by CharitySettings.fromJson through getCharitySettings.
     */
    @Column
    public String charitySettings;

    /**
     * JSON read by SplitSettings.fromJson through getSplitSettings.
     */
    @Column
    public String splitSettings;

    @Column
    public boolean enableSelfCheckout;

    @Column
    public boolean enableDigitalTags;

    /**
     * Separate provider used only by the token payment checks, so tokenization can run through a
     * different MerchantType than card processing.
     */
    @Column
    public Integer tokenizationCreditCardProvider;

    @Column
    public boolean houseAccountEnabled;

    @Column
    public boolean outsidePaymentEnabled;

    @Column
    public boolean autoBalancePayLaterTransactions;

    @Column
    public boolean allowDiscountStacking = true;

    /**
     * JSON read by AstroConfiguration.fromJson; its settings only take effect while
     * enableAstroIntegration is true.
     */
    @Column
    public String astroConfiguration;

    @Column
    public boolean enableAstroIntegration = false;

    @Column
    public boolean calculateTaxForFreeItems = false;

    @Column
    public boolean enableMarketing = false;

    @Column
    public boolean enableKitPrepaidPackage;

    @Column
    public boolean isCompleteStepForAppointmentEnabled = false;

    @Column
    public boolean addToStockOnRefund;

    /**
     * JSON read by GlobalSettings.fromJson through getGlobalSettings.
     */
    @Column
    public String globalSettings;

    @Column
    public boolean enableDeposit = false;

    @Column
    public boolean isDepositPercentage = true;

    /**
     * Used by getDepositAmountFor for non-boarding bookings as a percentage or as a flat amount,
     * depending on isDepositPercentage.
     */
    @Column
    public Double depositPercentage;

    @Column
    public boolean enableKiosk;

    @Column
    public boolean allowIdleTimeout;

    /**
     * Minutes; null, zero or negative makes getIdleTimeoutInMilliseconds fall back to the 10
     * minute default.
     */
    @Column
    public Integer idleTimeoutDurationInMinutes;

    @Column
    public String sqLocationId;

    /**
     * JSON read by RegisterSettings.fromJson; many static register helpers below read it through
     * getRegisterSettings.
     */
    @Column
    public String registerSettings;

    @Column
    public Double hstRebateLimit;

    @Column
    public Integer hstRebateTaxCategory;

    /**
     * Comma separated ids, spaces around commas allowed; parsed by getCountriesToShip, where
     * values above SHIFT_FOR_STATE are state ids.
     */
    @Column
    public String countriesToShip;

    @Column
    public boolean upgradeToFranposPay;

    /**
     * JSON read by FranposPaySettings.fromJson, which supplies the activation date and refund
     * window used by isFranposPayUnlinkedRefundPeriod.
     */
    @Column
    public String franposPaySettings;

    /**
     * JSON read by BoardingSettings.fromJson through getBoardingSettings.
     */
    @Column
    public String boardingSettings;

    /**
     * Parsed form of boardingSettings, built on first getBoardingSettings call and dropped by
     * reloadBoardingSettings.
     */
    private BoardingSettings boardingSettingsCache;

    @Column
    public boolean onlineOrderingEnabled;

    @Column
    public String defaultSubscriptionSettings;

    @Column
    public boolean showOnlyBusinessHour;

    @Column
    public boolean saveOrderZipPostal;

    @Column
    public boolean enableBookingRestrictions;

    @Column
    public boolean enableBoarding;

    @Column
    public boolean onlineOrderingAvailable;

    @Column
    public Integer stateProvinceId;

    @Column
    public Integer countryId;

    @Column
    public Date createdDate;

    @Column
    public Date modifiedDate;

    @Column
    public boolean enableAppointmentConfirmation;

    @Column
    public String adminEmail;
    
    @Column
    public Integer displayOrder;

    @Column
    public boolean isGolfFeaturesEnabled;

    @Column
    public String partnerIconUrl;

    @Column
    public String partnerName;

    @Column
    public Integer timeSlotTime = DEFAULT_TIME_SLOT_TIME;

    @Column
    public Integer timeSlotDividers = DEFAULT_TIME_SLOT_DIVIDERS;

    @Column
    public String partnerLogoUrl;

    @Column
    public String charityLogoUrl;

    @Column
    public Integer thirdPartyDeliveryProvider;

    @Column
    public boolean enablePinCode;

    /**
     * Holds a PinCodeFormat value, 0 or 1, not a digit count; getPinCodeFormat turns 1 into six
     * digits and everything else into four.
     */
    @Column
    public int pinCodeLength;

    @Column
    public boolean requestedServiceProviderDefaultValue;

    @Column
    public String imageUrl;

    @Column
    public Integer productsDefaultTaxCategoryId;

    @Column
    public String receiptImageUrl;

    @Column
    public boolean levelUpEnabled = false;

    @Column
    public Integer defaultShippingMethod;

    @Column
    public String by;

    /**
     * Mapped by TeeSheetType.fromId, which returns null for ids other than 1 and 2.
     */
    @Column
    public Integer teeSheetType;

    @Column
    public boolean isInstallmentsAllowed;

    @Column
    public String numberOfInstallments;

    @Column
    public boolean loyaltyProgramEnabled;

    @Column
    public boolean enableShipping;

    @Column
    public boolean enableStorePickup;

    @Column
    public boolean enableLookBook;

    /**
     * Together with sqLocationId, must be non-empty for isSquarePaymentEnabled to return true.
     */
    @Column
    public String sqAccessToken;

    @Column
    public Date sqAccessTokenExpireOn;

    @Column
    public Long raincheckStartingNumber;

    @Column
    public Integer raincheckCustomPaymentMethodId;

    @Column
    public boolean isRaincheckEnabled;

    @Column
    public boolean enableDelivery;

    @Column
    public boolean enableSelfDelivery;

    @Column
    public boolean hasDeliveryZones = false;

    @Column
    public boolean enableHstRebate;

    //region CDP

    @Column
    public boolean cdpEnabled;

    /**
     * JSON read by getCdpSettings; only the keys "t", "itp" and "m" are read, and only while
     * cdpEnabled is true.
     */
    @Column
    public String cdpSettingsJson;

    /**
     * Parsed CDP settings, built on first getCdpSettings call and dropped by reloadCdpSettings.
     */
    private CdpSettings cdpSettings;

    //endregion

    @Column
    public boolean enableCheckPrint;

    //region SystemDiscountType
    @Column
    public String systemDiscountCodes;

    /**
     * Parsed form of systemDiscountCodes; null means not parsed yet, and reloadSystemDiscountType
     * resets it.
     */
    private Map<Integer, String> mSystemDiscountCodes;
    //endregion SystemDiscountType

    @Column
    public String itemQrCodeSettings;

    @Column
    public boolean isItemQrCodeEnabled = false;

    @Column
    public String receiptFooterImageUrl;

    /**
     * Parent row cached by getParentOrSelf and cleared by reloadParent.
     */
    private DBCompany mParent;

    /**
     * True only when both the access token and the location id are non-empty and card processing
     * is not already running through the Square merchant type; with that provider active this
     * separate path is reported as off.
     */
    public boolean isSquarePaymentEnabled() {
        return !TextUtils.isEmpty(sqAccessToken)
                && !TextUtils.isEmpty(sqLocationId)
                && !(isCreditCardProcessingEnabled() && getCreditCardProvider() == MerchantType.Square);
    }

    /**
     * Maps a stored ordinal back to a BookingColorSource; null, negative or too large ordinals
     * give the caller's default, so ordinal 5 with four constants returns the default.
     */
    private BookingColorSource getSourceFromOrdinal(Integer ordinal, BookingColorSource defaultSource) {
        if (ordinal == null) return defaultSource;
        BookingColorSource[] allSources = BookingColorSource.values();
        if (ordinal < 0 || ordinal >= allSources.length) return defaultSource;
        return allSources[ordinal];
    }

    /**
     * Body color falls back to DefaultBodyColor, while border and left tab below fall back to
     * Status.
     */
    public BookingColorSource getBookingColorSource() {
        return getSourceFromOrdinal(bookingBodyColorId, BookingColorSource.DefaultBodyColor);
    }

    public BookingColorSource getBookingBorderColorSource() {
        return getSourceFromOrdinal(bookingBorderColorId, BookingColorSource.Status);
    }

    public BookingColorSource getBookingLeftTabColorSource() {
        return getSourceFromOrdinal(bookingLeftTabColorId, BookingColorSource.Status);
    }

    /**
     * Constants are stored by ordinal in the booking color columns, so reordering or inserting
     * constants changes the meaning of saved values.
     */
    public enum BookingColorSource {
        Status,
        RetentionType,
        ButtonColor,
        DefaultBodyColor
    }

    /**
     * A company with a parent uses the parent's setting; if that parent row is not found locally,
     * forCompany receives null and the result is Legacy.
     */
    public RefundOptionsType getRefundOptionsType() {
        return parentCompanyId == null
                ? RefundOptionsType.fromId(refundOptionsType)
                : RefundOptionsType.forCompany(SyncableEntity.findById(DBCompany.class, parentCompanyId));
    }

    public PinCodeFormat getPinCodeFormat() {
        return PinCodeFormat.fromValue(pinCodeLength);
    }

    /**
     * Uses four digits when no current company can be loaded.
     */
    public static PinCodeFormat getCurrentPinCodeFormat() {
        DBCompany currentCompany = currentCompany();
        if (currentCompany == null) {
            return PinCodeFormat.FOUR_DIGITS;
        }
        return currentCompany.getPinCodeFormat();
    }

    public InventoryOption getInventoryOption() {
        return InventoryOption.fromId(inventoryOptionId);
    }

    /**
     * Builds a fresh list on each call with Each first and then the option's units, so US gives
     * Each, Ounce, Pound, Gallon and None gives only Each.
     */
    public List<DBStockUnit.InventoryUnit> getAvailableInventoryUnits() {
        List<DBStockUnit.InventoryUnit> units = new ArrayList<>();
        units.add(DBStockUnit.InventoryUnit.Each);
        units.addAll(getInventoryOption().getUnits());
        return units;
    }

    /**
     * Chooses which title a CDP charge gets on receipts; the choice is kept through Settings, not
     * in the company row.
     */
    public enum CdpNameType {
        CreditCardSurcharge(0, R.string.receipt_cdp_credit_card_surcharge),
        ServiceFee(1, R.string.receipt_cdp_service_fee);

        private static final String CPD_NAME_TYPE = "CDP_NAME_TYPE";
        public final int id;
        public final int titleResId;

        CdpNameType(int id, int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        public int getId() {
            return id;
        }

        public static List<CdpNameType> getAll() {
            return Arrays.asList(values());
        }

        /**
         * Null and unknown ids both return CreditCardSurcharge.
         */
        public static CdpNameType fromId(Integer id) {
            if (id == null) {
                return CreditCardSurcharge;
            }

            for (CdpNameType cdpNameType : values()) {
                if (id.equals(cdpNameType.getId())) {
                    return cdpNameType;
                }
            }

            return CreditCardSurcharge;
        }

        /**
         * A value saved in Settings wins; without one the default is CreditCardSurcharge when
         * neither SumUpManager check reports availability, and ServiceFee when either does.
         */
        public static CdpNameType getCurrentType() {
            CdpNameType defaultName = !SumUpManager.isAvailable() && !SumUpManager.isDeviceAvailable() ? CreditCardSurcharge : ServiceFee;
            return fromId(Settings.getInt(CPD_NAME_TYPE, defaultName.id));
        }

        /**
         * Takes Object so it can be handed a generic selection; anything that is not a CdpNameType
         * is ignored and Settings stays unchanged.
         */
        public static void saveToSettings(Object cdpName) {
            if (cdpName instanceof CdpNameType) {
                Settings.putInt(CPD_NAME_TYPE, ((CdpNameType)cdpName).id);
            }
        }

        /**
         * Returns the localized title, so the text shown depends on the device language.
         */
        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }
    }

    /**
     * Charity settings parsed from the charitySettings column; the annotated fields come from JSON
     * keys, and orderTotal is a plain field with no key mapping.
     */
    public static class CharitySettings {
        public enum ApplyTo {
            Pos(1),
            Ecommerce(2);

            private final int bitMask;

            ApplyTo(int bitMask) {
                this.bitMask = bitMask;
            }

            public int getBitMask() {
                return bitMask;
            }

            /**
             * Collects each target whose bit is set: mask 3 gives Pos and Ecommerce, mask 2 gives
             * only Ecommerce, mask 0 gives an empty list.
             */
            public static List<ApplyTo> fromBitMask(int bitMask) {
                List<ApplyTo> appliedToList = new ArrayList<>();
                for (ApplyTo appliedTo : values()) {
                    if (appliedTo.isPresentIn(bitMask)) {
                        appliedToList.add(appliedTo);
                    }
                }
                return appliedToList;
            }

            /**
             * Every bit of this target must be set in the mask, so with mask 1 Pos is present and
             * Ecommerce is not.
             */
            public boolean isPresentIn(int bitMask) {
                return (getBitMask() & bitMask) == getBitMask();
            }
        }

        public enum Method {
            RoundUp(0),
            Amount(1);

            private final int id;

            Method(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }

            /**
             * Unknown ids fall back to RoundUp.
             */
            public static Method fromId(int id) {
                for (Method method : values()) {
                    if (method.id == id) {
                        return method;
                    }
                }
                return RoundUp;
            }
        }

        /**
         * The one or two letter strings are the JSON keys read and written for these fields.
         */
        @SerializedName("e") public boolean enabled;
        @SerializedName("d") public String description;
        @SerializedName("t") public String title;
        @SerializedName("am") public int[] amounts;
        @SerializedName("m") public int method;
        @SerializedName("p") public Integer productId;
        @SerializedName("a") public int applyTo;

        public double orderTotal;

        /**
         * Empty text or a parse failure both return a new settings object, so callers never
         * receive null; the failure is logged.
         */
        public static CharitySettings fromJson(String charitySettings) {
            if (TextUtils.isEmpty(charitySettings)) {
                return new CharitySettings();
            }
            try {
                return JsonParser.fromJson(charitySettings, CharitySettings.class);
            } catch (Exception e) {
                LogManager.log(e, "CharitySettings deserialization failed");
                return new CharitySettings();
            }
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }

        public Method getMethod() {
            return Method.fromId(method);
        }

        public boolean isPosPresent() {
            return ApplyTo.Pos.isPresentIn(applyTo);
        }

        /**
         * Looks the product up on every call; returns null when productId is null or no product
         * with that id exists.
         */
        public DBProductService getDBProductService() {
            return productId == null ? null : SyncableEntity.findById(DBProductService.class, productId);
        }
    }

    /**
     * Filled by DBCompany.getCdpSettings from cdpSettingsJson, not by JSON deserialization of this
     * class; tax is either a percentage or a flat amount depending on isTaxPercentage.
     */
    public static class CdpSettings {
        public static final String PAYMENT_METHOD_NAME = "Cash discount";
        public double tax;

        public boolean isTaxPercentage;
        public int typeId;

        public enum Type {
            Fee(0), Coupon(1), Terminal(2);

            private final int id;

            Type(final int id) { this.id = id; }

            public static Type fromId(int id) {
                for (Type type : values()) {
                    if (type.id == id) {
                        return type;
                    }
                }
                return Fee;
            }
        }

        /**
         * Requires both a percentage tax and the Coupon type; a flat amount with type Coupon is
         * not treated as a coupon.
         */
        public boolean isCoupon() {
            return isTaxPercentage && Type.fromId(typeId) == Type.Coupon;
        }

        /**
         * Needs the Terminal type and AdyenManager's support check to both be true.
         */
        public boolean isTerminalFeeSupported() {
            return isTerminalBased() && AdyenManager.isTerminalFeeSupported();
        }

        public boolean isTerminalBased() {
            return Type.fromId(typeId) == Type.Terminal;
        }

        /**
         * Returns the price unchanged unless the current company has an active CDP coupon;
         * otherwise adds the fee, so a 3.5 percent rate turns 100.00 into 103.50.
         */
        public static double calculatePriceAddingServiceFee(Double basePrice) {
            DBCompany company = DBCompany.currentCompany();
            if (company == null || !isCdpDiscount()) {
                return basePrice;
            }

            return Money.add(basePrice, calculateServiceFee(basePrice, false));
        }

        /**
         * Reverses calculatePriceAddingServiceFee for a price that already contains the fee:
         * 103.50 at 3.5 percent gives 103.50 minus 3.50, which is 100.00.
         */
        public static double calculatePriceExcludingServiceFee(Double basePrice) {
            DBCompany company = DBCompany.currentCompany();
            if (company == null || !isCdpDiscount()) {
                return basePrice;
            }

            return Money.subtract(basePrice, calculateServiceFee(basePrice, true));
        }

        /**
         * Unlike the two price helpers, this does not check isCdpDiscount, so callers must gate
         * it; a flat setting returns the tax rounded to cents whatever the base price.
         */
        public static double calculateServiceFee(Double basePrice, boolean isServiceFeeIncluded) {
            DBCompany company = DBCompany.currentCompany();
            if (company == null) {
                return 0.0;
            }

            CdpSettings cdpSettings = company.getCdpSettings();

            if (!cdpSettings.isTaxPercentage){
                return Money.roundToCents(cdpSettings.tax);
            }

            // Turns a percentage into a multiplier, so tax 3.5 gives 1.035; with fee excluded, 100
            // times 1.035 minus 100 is 3.50, and with fee included, 100 minus 100 divided by 1.035
            // rounds to 3.38.
            double taxPercentage = (company.getCdpSettings().tax + 100.0) / 100.0;
            return Money.roundToCents(isServiceFeeIncluded ? basePrice - basePrice / taxPercentage : basePrice * taxPercentage - basePrice);
        }
    }

    /**
     * Each constant carries the company id that identifies the chain; forCompany compares it with
     * the company's parent id, or with its own id when it has no parent.
     */
    public enum Chain {
        OTHER(0),
        RUNZA(102999),
        PIGTAILS(101987),
        PETPLANET_CANADA(101818),
        PETPLANET_USA(104541),
        MENCHIES(101618),
        ELS(102557),
        MUDBAY(202422),
        PROIMAGE(94094);

        /**
         * Single company ids matched by fromId; toString gives the lower-cased constant name.
         */
        public enum CaseStudyLocation {
            RUNZA_33RD(101171),
            PGT_DR_PHIL(101988),
            PP_VERNON_SQ(102149);

            public static List<CaseStudyLocation> ALL = Arrays.asList(values());

            private Integer mCompanyId;

            public Integer getCompanyId() {
                return mCompanyId;
            }

            CaseStudyLocation(int companyId) {
                mCompanyId = companyId;
            }

            @Override
            public String toString() {
                return super.toString().toLowerCase();
            }

            /**
             * Returns null, not a default, when no location has the id.
             */
            public static CaseStudyLocation fromId(Integer companyId) {
                for (CaseStudyLocation location : values()) {
                    if (location.getCompanyId().equals(companyId)) {
                        return location;
                    }
                }

                return null;
            }
        }

        private Integer mParentId;

        public Integer getParentId() {
            return mParentId;
        }

        Chain(int companyId) {
            mParentId = companyId;
        }

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }

        /**
         * A null company and any id without a matching constant both give OTHER.
         */
        public static Chain forCompany(DBCompany company) {
            if (company == null) {
                return OTHER;
            }

            Integer chainId = company.parentCompanyId != null ? company.parentCompanyId : company.id;

            for (Chain chain : values()) {
                if (chain.getParentId().equals(chainId)) {
                    return chain;
                }
            }

            return OTHER;
        }

        public boolean isPetPlanet() {
            return this == PETPLANET_CANADA || this == PETPLANET_USA;
        }
    }

    /**
     * Maps the salesPersonRequiredForId column; null and unknown ids fall back to
     * ProductAndServices.
     */
    public enum SalesPersonRequiredFor {
        ProductAndServices(0),
        ProductsOnly(1),
        ServicesOnly(2);

        private final int mId;

        SalesPersonRequiredFor(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static SalesPersonRequiredFor fromId(Integer id) {
            if (id == null) {
                return ProductAndServices;
            }

            for (SalesPersonRequiredFor personRequiredFor : SalesPersonRequiredFor.values()) {
                if (id.equals(personRequiredFor.getId())) {
                    return personRequiredFor;
                }
            }

            return ProductAndServices;
        }
    }

    /**
     * Each type pairs the business category id with retention periods in days; the three-argument
     * constructor fills reboot frequency 3, past appointments 180 and messages 3.
     */
    public enum BusinessType {
        Retail(1, 7, 30),
        Food(28, 2, 2),
        Service(29, 7, 30),
        Timeshare(30, 7, 30),
        FullServiceRestaurant(31, 2, 2),
        QuickServiceRestaurant(32, 2, 2);

        private final int mTypeId;
        private final int keepDaysForOrders;
        private final int keepDaysForOnHoldOrders;
        private final int keepDaysForRebootFrequency;
        private final int keepDaysForPastAppointments;
        private final int keepDaysForMessages;

        /**
         * For example Food(28, 2, 2) keeps orders and on-hold orders for 2 days and takes the
         * defaults for the other three periods.
         */
        BusinessType(int typeId, int keepDaysForOrders, int keepDaysForOnHoldOrders) {
            this(typeId, keepDaysForOrders, keepDaysForOnHoldOrders, 3, 180, 3);
        }

        BusinessType(int typeId, int keepDaysForOrders, int keepDaysForOnHoldOrders, int keepDaysForRebootFrequency, int keepDaysForPastAppointments, int keepDaysForMessages) {
            mTypeId = typeId;
            this.keepDaysForOrders = keepDaysForOrders;
            this.keepDaysForOnHoldOrders = keepDaysForOnHoldOrders;
            this.keepDaysForRebootFrequency = keepDaysForRebootFrequency;
            this.keepDaysForPastAppointments = keepDaysForPastAppointments;
            this.keepDaysForMessages = keepDaysForMessages;
        }

        public int getTypeId() {
            return mTypeId;
        }

        public int getKeepDaysForOrders() {
            return keepDaysForOrders;
        }

        public int getKeepDaysForOnHoldOrders() {
            return keepDaysForOnHoldOrders;
        }

        public int getKeepDaysForRebootFrequency() {
            return keepDaysForRebootFrequency;
        }

        public int getKeepDaysForPastAppointments() {
            return keepDaysForPastAppointments;
        }

        public int getKeepDaysForMessages() {
            return keepDaysForMessages;
        }

        /**
         * Null and unknown ids fall back to Retail.
         */
        public static BusinessType fromId(Integer typeId) {
            for (BusinessType type : BusinessType.values()) {
                if (typeId != null && typeId.equals(type.getTypeId())) {
                    return type;
                }
            }

            return BusinessType.Retail;
        }

        /**
         * True for the two restaurant types and for the older Food type.
         */
        public boolean isFoodBusiness() {
            return isRestaurant() || isLegacyFoodBusiness();
        }

        public boolean isLegacyFoodBusiness() {
            return equals(BusinessType.Food);
        }
		
        public boolean isRestaurant() {
            return equals(BusinessType.FullServiceRestaurant) || equals(BusinessType.QuickServiceRestaurant);
        }
	}

    /**
     * Legacy is id 0, and fromId returns it for null or unknown ids.
     */
    public enum RefundOptionsType {
        Legacy(0),
        ReturnDisposition(1);

        private final int mReturnTypeId;

        RefundOptionsType(int typeId) {
            mReturnTypeId = typeId;
        }

        public int getTypeId() {
            return mReturnTypeId;
        }

        public static RefundOptionsType fromId(Integer typeId) {
            if (typeId == null) {
                return Legacy;
            }

            for (RefundOptionsType type : RefundOptionsType.values()) {
                if (typeId.equals(type.getTypeId())) {
                    return type;
                }
            }

            return Legacy;
        }

        /**
         * A null company or a null column both give Legacy.
         */
        public static RefundOptionsType forCompany(DBCompany company) {
            return company == null || company.refundOptionsType == null
                    ? Legacy
                    : RefundOptionsType.fromId(company.refundOptionsType);
        }
    }

    /**
     * Each option carries the extra stock units offered besides Each; None adds no units.
     */
    public enum InventoryOption {
        None(0, Collections.<DBStockUnit.InventoryUnit>emptyList()),
        US(1, Arrays.asList(
                DBStockUnit.InventoryUnit.Ounce, DBStockUnit.InventoryUnit.Pound, DBStockUnit.InventoryUnit.Gallon)),
        Metrics(2, Arrays.asList(
                DBStockUnit.InventoryUnit.Gram, DBStockUnit.InventoryUnit.Kilogram, DBStockUnit.InventoryUnit.Liter));

        private final int id;
        private final List<DBStockUnit.InventoryUnit> units;

        InventoryOption(int id, List<DBStockUnit.InventoryUnit> units) {
            this.id = id;
            this.units = units;
        }

        public List<DBStockUnit.InventoryUnit> getUnits() {
            return units;
        }

        /**
         * Null and unknown ids give None.
         */
        public static InventoryOption fromId(Integer id) {
            if (id != null) {
                for (InventoryOption option : values()) {
                    if (option.id == id) {
                        return option;
                    }
                }
            }
            return None;
        }
    }

    /**
     * Settings shared across the app, read from the globalSettings column; only the nested adyen
     * block is mapped.
     */
    public static class GlobalSettings {
        public static class AdyenSettings {
            @SerializedName("ki") public String keyIdentifier;
            @SerializedName("kv") public int keyVersion;
            @SerializedName("kp") public String passphrase;
            @SerializedName("fba") public String balanceAccount;
            @SerializedName("t2p") public Double tapToPayFee;

            /**
             * Decrypts the stored passphrase on every call; any exception is logged and turned
             * into a null return.
             */
            public String getPassphrase() {
                try {
                    return CryptographyManager.aes256DecryptFromBase64(passphrase, "ENCRYPTION_KEY_PLACEHOLDER");
                } catch (Exception exception) {
                    LogManager.log(exception);
                    return null;
                }
            }
        }

        @SerializedName("adyen") public AdyenSettings adyenSettings;

        /**
         * Empty text or a parse failure both yield a new, empty GlobalSettings rather than null.
         */
        public static GlobalSettings fromJson(String settings) {
            if (TextUtils.isEmpty(settings)) {
                return new GlobalSettings();
            }
            try {
                return JsonParser.fromJson(settings, GlobalSettings.class);
            } catch (Exception e) {
                LogManager.log(e, "Global settings deserialization failed");
                return new GlobalSettings();
            }
        }
    }

    /**
     * Fee split settings: transactionFee is an amount in currency units, and discountRate a
     * percentage applied to the charged amount.
     */
    public static class SplitSettings {
        @SerializedName("baid") public String balanceAccountId;
        @SerializedName("tf") public double transactionFee;
        @SerializedName("dr") public double discountRate;

        /**
         * Converts the fixed fee to cents, so a transactionFee of 0.25 gives 25.
         */
        public int getFixedFeeInCents() {
            return (int) Money.roundToCents(Money.multiply(transactionFee, 100.0));
        }

        /**
         * Takes the percentage of an amount in cents and rounds it with zero digits, so 1000 cents
         * at a rate of 2.5 gives 25.
         */
        public int calcVariableFee(int amountInCents) {
            int result = (int)Money.round(amountInCents * discountRate / 100.0, 0);
            return result;
        }

        public String getTypeItemName(int number) {
            return getItemName(number, "type");
        }

        public String getDescriptionItemName(int number) {
            return getItemName(number, "description");
        }

        public String getAccountItemName(int number) {
            return getItemName(number, "account");
        }
        public String getReferenceItemName(int number) {
            return getItemName(number, "reference");
        }
        public String getAmountItemName(int number) {
            return getItemName(number, "amount");
        }

        /**
         * Builds keys such as "split.item2.type" for number 2 and name "type".
         */
        private String getItemName(int number, String name) {
            return String.format("split.item%s.%s", number, name);
        }

        public static SplitSettings fromJson(String settings) {
            if (TextUtils.isEmpty(settings)) {
                return new SplitSettings();
            }
            try {
                return JsonParser.fromJson(settings, SplitSettings.class);
            } catch (Exception e) {
                LogManager.log(e, "Splits settings deserialization failed");
                return new SplitSettings();
            }
        }

        /**
         * Maps each split line to its Split.TypeEnum; FixedFee and VariableFee both use
         * COMMISSION, so getFieldName gives the same text for the two.
         */
        public enum Type {
            BalanceAccount(Split.TypeEnum.BALANCEACCOUNT, "Seller split"),
            Interchange(Split.TypeEnum.INTERCHANGE, "Interchange"),
            SchemeFee(Split.TypeEnum.SCHEMEFEE, "Scheme fees"),
            FixedFee(Split.TypeEnum.COMMISSION, "Fixed Fee"),
            VariableFee(Split.TypeEnum.COMMISSION, "Variable Fee"),
            PaymentFee(Split.TypeEnum.PAYMENTFEE, "Payment Fee"),
            AdyenFees(Split.TypeEnum.ADYENFEES, "Adyen fee"),
            Surcharge(Split.TypeEnum.SURCHARGE, "Surcharge");

            final Split.TypeEnum type;
            public final String description;

            Type(Split.TypeEnum type, String description) {
                this.type = type;
                this.description = description;
            }

            public String getFieldName() {
                return type.toString();
            }

            /**
             * The three checks below tell which inputs a split line of this type needs;
             * BalanceAccount and Surcharge need account, reference and amount.
             */
            public boolean isAccountFieldRequired() {
                return Arrays.asList(Interchange, SchemeFee, AdyenFees, PaymentFee, BalanceAccount, Surcharge).contains(this);
            }

            public boolean isReferenceFieldRequired() {
                return Arrays.asList(BalanceAccount, Surcharge).contains(this);
            }

            public boolean isAmountFieldRequired() {
                return Arrays.asList(FixedFee, VariableFee, BalanceAccount, Surcharge).contains(this);
            }
        }
    }

    /**
     * Card processors; each carries a provider code matched by fromString, a display name, and for
     * pin pad terminals an optional settings screen class.
     */
    public enum MerchantType {
        Unknown("Unknown", "Unknown"),
        MercuryPay("MP", "MercuryPay"),
        AuthorizeNet("AN", "Authorize.NET"),
        MerchantWarehouse("MW", "MerchantWarehouse"),
        ElementPayment("EP", "Element Payment"),
        TGatePayment("TG", "TGatePayment"),
        NMIPaymentGateway("NM",""),
        IpCommerce("IPC","IPCommerce"),
        Moneris("MR","Moneris"),
        ESelectPlus("ESP","ESelectPlus"),
        Verifone("VF","Verifone"),
        Braintree("BT","Braintree"),
        EpnPayments("EPN","EPN Payments"),
        PayPal("PP","PayPal"),
        WorldPay("WP","WorldPay"),
        PayPalHere("PPH","PayPal Here"),
        Velocity("VC","Velocity"),
        CreditCall("CC","Creditcall"),
        RoamPay("RP","Ingenico"),
        PAX("PX","PAX",
                PaxPinPadSettingsFragment.class),
        EPX("EPX","EPX"),
        EVO("EVO","EVO"),
        Square("SQ","Square"),
        Emoney("ET","Emoney",
                EMoneyPinPadSettingsFragment.class),
        TriPos("TP","triPOS"),
        AurusPay("AP","AurusPay"),
        CardConnect("CN","CardConnect"),
        ForteGateway("FG","Forte Gateway"),
        Telium("TLM","Ingenico Telium",
                TeliumPinPadSettingsFragment.class),
        Tsys("TSYS","TSYS"),
        LevelUp("LU","LevelUp"),
        SquareEcommerce("SQE","Square"),
        SquareTerminal("SQT","Square"),
        UsaEpay("UEP","USA ePay"),
        SumUpTerminal("SUT","SumUp",
                SumupSettingsFragment.class),
        GlobalPaymentsTerminal("GPT","Global Payments",
                GlobalPayPinPadSettingsFragment.class),
        GlobalPaymentsEcommerce("GP","Global Payments"),
        Punchh("PU","Punchh"),
        AdyenEcommerce("ADY","Franpos Pay"),
        /**
         * Resolves its settings screen through FlavorSpecificDependencyManager on every call
         * instead of using the class captured when the constant was built.
         */
        AdyenTerminal("ADT","Franpos Pay", getAdyenPinPadSettingsFragmentClass()) {
            @Override
            public Class<? extends SettingsSubPageFragment> getSettingsFragmentClass() {
                return MerchantType.getAdyenPinPadSettingsFragmentClass();
            }
        },
        SumUpEcommerce("SU","SumUp");

        private String mProviderCode;
        private String mProviderName;
        private Class<? extends SettingsSubPageFragment> mSettingsFragmentClass;

        private static Class<? extends SettingsSubPageFragment> getAdyenPinPadSettingsFragmentClass() {
            return FlavorSpecificDependencyManager.getAdyenPinPadSettingsFragmentClass();
        }

        MerchantType(String code, String name) {
            mProviderCode = code;
            mProviderName = name;
        }

        MerchantType(String code, String name, Class<? extends SettingsSubPageFragment> settingsFragmentClass) {
            this(code, name);
            mSettingsFragmentClass = settingsFragmentClass;
        }

        public String getProviderCode() {
            return mProviderCode;
        }

        public String getProviderName() {
            return mProviderName;
        }

        public Class<? extends SettingsSubPageFragment> getSettingsFragmentClass() {
            return mSettingsFragmentClass;
        }

        /**
         * The id is the ordinal, so the integers in the provider columns depend on constant order;
         * adding a constant anywhere but the end shifts every later id.
         */
        public Integer getProviderId() {
            return ordinal();
        }

        /**
         * Upper-cases the input before comparing, so "mp" finds MercuryPay; an empty or unmatched
         * code gives Unknown.
         */
        public static MerchantType fromString(String merchantCode) {
            if (TextUtils.isEmpty(merchantCode)) {
                return Unknown;
            }

            for (MerchantType merchantType : MerchantType.values()) {
                if (merchantType.getProviderCode().equals(merchantCode.toUpperCase())) {
                    return merchantType;
                }
            }

            return Unknown;
        }

        /**
         * Null and unknown ids give Unknown.
         */
        public static MerchantType fromId(Integer merchantId) {
            if (merchantId == null) {
                return Unknown;
            }

            for (MerchantType merchantType : MerchantType.values()) {
                if (merchantId.equals(merchantType.getProviderId())) {
                    return merchantType;
                }
            }

            return Unknown;
        }

        /**
         * Only these types count for isCreditCardProcessingEnabled, which every card processing
         * check in this class goes through.
         */
        public boolean isCurrentlySupported() {
            return Arrays.asList(IpCommerce, Velocity, Verifone, Moneris, ESelectPlus, PayPal, PAX, Square, Emoney, Telium, Tsys, SquareEcommerce, SumUpTerminal, GlobalPaymentsTerminal, Punchh, AdyenTerminal).contains(this);
        }

        /**
         * Read by isPinPadServiceSupported together with the card processing check.
         */
        public boolean isPinPadSupported() {
            return Arrays.asList(PAX, Square, Telium, SumUpTerminal, GlobalPaymentsTerminal, AdyenTerminal).contains(this);
        }

        public boolean hasPinPadNetworkSettings() {
            return Arrays.asList(PAX, Telium, Emoney, GlobalPaymentsTerminal, AdyenTerminal).contains(this);
        }

        /**
         * Only PAX; isManualCreditCardProcessingEnabled turns manual entry off for types in this
         * list.
         */
        public boolean isManualEntryOnDeviceSupported() {
            return Arrays.asList(PAX).contains(this);
        }

        public boolean isWebFormPaymentSupported() {
            return Arrays.asList(Tsys, GlobalPaymentsEcommerce, AdyenEcommerce).contains(this);
        }

        public boolean isManualEntrySupported() {
            return Arrays.asList(IpCommerce, Velocity, Verifone, ESelectPlus, PayPal).contains(this);
        }

        public boolean isSwipeSupported() {
            return Arrays.asList(IpCommerce, Velocity, Verifone, PayPal, Emoney).contains(this);
        }

        public boolean isTokenSupported() {
            return Arrays.asList(Emoney, Tsys, GlobalPaymentsEcommerce, AdyenEcommerce).contains(this);
        }

        /**
         * Token refunds are available exactly where tokens are.
         */
        public boolean isTokenRefundSupported() {
            return isTokenSupported();
        }

        public boolean isManualEntryRefundSupported() {
            return Arrays.asList(PayPal, Tsys, GlobalPaymentsEcommerce, AdyenEcommerce).contains(this);
        }

        public boolean isLinkedRefundSupported() {
            return Arrays.asList(Tsys, GlobalPaymentsEcommerce, SquareEcommerce, UsaEpay, AdyenEcommerce, SumUpEcommerce).contains(this);
        }
    }

    /**
     * Gift card providers with their stored ids, which are not consecutive, and the web payment
     * type used to process them; a null type means no web payment flow.
     */
    public enum GiftCardProvider {
        None(0, null),
        BuiltIn(1, WebPaymentTask.WebPaymentType.GiftCard),
        Givex(2, WebPaymentTask.WebPaymentType.Givex),
        External(3, null),
        Valutec(4, WebPaymentTask.WebPaymentType.Valutec),
        Synergy(5, WebPaymentTask.WebPaymentType.SynergyGiftCard),
        PAX(6, null),
        SVS(7, WebPaymentTask.WebPaymentType.SVS),
        LevelUp(30, null),
        WorldGiftCardDigital(31, WebPaymentTask.WebPaymentType.WorldGiftCard);

        private int mId;
        private WebPaymentTask.WebPaymentType mWebPaymentType;

        public int getId() {
            return mId;
        }

        public WebPaymentTask.WebPaymentType getWebPaymentType() {
            return mWebPaymentType;
        }

        GiftCardProvider(int id, WebPaymentTask.WebPaymentType webPaymentType) {
            mId = id;
            mWebPaymentType = webPaymentType;
        }

        /**
         * Null and unknown ids fall back to BuiltIn, so a company with no stored provider counts
         * as having gift card processing.
         */
        public static GiftCardProvider fromId(Integer id) {
            for (GiftCardProvider provider : GiftCardProvider.values()) {
                if (id != null && id.equals(provider.getId())) {
                    return provider;
                }
            }

            return BuiltIn;
        }

        /**
         * True for PAX, BuiltIn and WorldGiftCardDigital.
         */
        public boolean isRefundSupported() {
            return isTerminalBased() || isDigitalCardSupported();
        }

        public boolean isDigitalCardSupported() {
            return this == BuiltIn || this == WorldGiftCardDigital;
        }

        /**
         * False for SVS, External and the terminal based PAX; true for every other provider.
         */
        public boolean isCodeValidationSupported() {
            return this != SVS && this != External && !isTerminalBased();
        }

        public boolean isTerminalBased() {
            return this == PAX;
        }

        /**
         * Since && binds tighter than ||, this is PAX or any provider other than None, BuiltIn and
         * External; Givex is configurable, BuiltIn is not.
         */
        public boolean isTerminalProcessingConfigurable() {
            return isTerminalBased() || this != None && this != BuiltIn && this != External;
        }
    }

    /**
     * Payment settings read from the franposPaySettings column; adyenActivationDate and
     * unlinkedRefundDays set the window for unlinked refunds.
     */
    public static class FranposPaySettings {
        public enum BillingMode {
            Daily(0),
            Monthly(1);

            private final int id;

            BillingMode(final int id) {
                this.id = id;
            }

            /**
             * Null and unknown ids both return Daily.
             */
            public static BillingMode fromId(Integer id) {
                if (id == null) {
                    return Daily;
                }

                for (BillingMode mode : values()) {
                    if (mode.id == id) return mode;
                }

                return Daily;
            }
        }

        @SerializedName("aad") public Date adyenActivationDate;
        @SerializedName("urd") public int unlinkedRefundDays;
        /**
         * Daily unless the JSON says otherwise.
         */
        @SerializedName("bm") public int billingMode = BillingMode.Daily.id;
        @SerializedName("bmc") public Date billingModeChange;
        @SerializedName("sid") public String storeId;
        @SerializedName("srid") public String storeReference;

        public boolean isMonthlyBillingMode() {
            return BillingMode.fromId(billingMode) == BillingMode.Monthly
                    && billingModeChange != null
                    && !YearMonth.from(billingModeChange.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()).equals(YearMonth.now());
        }

        /**
         * Empty text, a parse failure or a null parse result all yield a new settings object with
         * default values.
         */
        public static FranposPaySettings fromJson(String objectDescription) {
            FranposPaySettings result = null;
            if (!TextUtils.isEmpty(objectDescription)) {
                try {
                    result = JsonParser.fromJson(objectDescription, FranposPaySettings.class);
                } catch (Exception e) {
                    LogManager.log(e, "FranposPaySettings deserialization failed");
                }
            }

            return result != null ? result : new FranposPaySettings();
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }

    /**
     * Register options read from the registerSettings column; many static helpers below read one
     * field each through getRegisterSettings.
     */
    public static class RegisterSettings {
        @SerializedName("eodc") public boolean enableOfflineDrawerClosing;
        @SerializedName("pdwpc") public boolean protectDrawerWithPinCode;
        @SerializedName("rs") public boolean requireSignature;
        @SerializedName("apgcas") public boolean automaticallyPrintGiftCardActivationSlips;
        @SerializedName("aggc") public boolean automaticallyGenerateGiftCardCode;
        @SerializedName("rt") public Double refundThreshold;
        @SerializedName("cstiiiatc") public boolean clearSearchTextIfItemIsAddedToCart;
        /**
         * Zero means unset; syncFrequencyMilliseconds then uses 15 minutes.
         */
        @SerializedName("sfm") public int syncFrequencyMin;
        @SerializedName("ps") public int productSearch;
        @SerializedName("goibp") public boolean groupOrderItemsByProduct;
        @SerializedName("gd") public boolean groupDiscounts;
        @SerializedName("loaes") public boolean shouldLockOutAfterEverySale;
        @SerializedName("aassp") public boolean autoAssignSalespersonServiceProvider;
        @SerializedName("aappt") public boolean automaticallyApplyCustomersPreferredPaymentTypes;
        @SerializedName("rawta") public boolean requireApprovalWithTagsAssigned;

        /**
         * Same fallbacks as FranposPaySettings.fromJson: never returns null.
         */
        public static RegisterSettings fromJson(String registerSettings) {
            RegisterSettings result = null;
            if (!TextUtils.isEmpty(registerSettings)) {
                try {
                    result = JsonParser.fromJson(registerSettings, RegisterSettings.class);
                } catch (Exception e) {
                    LogManager.log(e, "RegisterSettings deserialization failed");
                }
            }

            return result != null ? result : new RegisterSettings();
        }

        public String toJson() {
            return JsonParser.toJson(this);
        }
    }

    /**
     * Astro settings; the int fields are mapped to their enums by the getters below, each falling
     * back to its first constant for unknown values.
     */
    public static class AstroConfiguration implements Serializable {
        public static final String PAYMENT_METHOD_NAME = "Astro";

        @Expose @SerializedName("MatchingField") public int matchingField;
        @Expose @SerializedName("Mode") public int mode;
        @Expose @SerializedName("RedemptionType") public int redemptionType;

        public enum MatchingField {
            Sku(0, "sku"),
            ProductCode(1, "productCode");

            private final int mValue;
            private final String mFilter;

            MatchingField(int value, String filter) {
                mValue = value;
                mFilter = filter;
            }

            public int getValue() {
                return mValue;
            }

            /**
             * Builds one placeholder per value and uses the joined list twice, once for the vendor
             * SKU branch and once for this field's branch, so two values give two groups of two
             * placeholders.
             */
            public String getFilter(List<String> values) {
                List<String> parameters = new ArrayList<>();

                for(int i=0; i<values.size(); i++) {
                    parameters.add("?");
                }

                String params = ListHelper.join(parameters);

                String filter = "(useVendorInfoForFrequentFeeder == 1 AND purchasingSku IN (%s)) OR (useVendorInfoForFrequentFeeder == 0 AND " + mFilter + " IN (%s))";
                return String.format(filter, params, params);
            }

            /**
             * Repeats the list so its arguments line up with both placeholder groups of getFilter:
             * ["a", "b"] becomes ["a", "b", "a", "b"].
             */
            public String[] getFilterValue(List<String> value) {
                List<String> result = new ArrayList<>(value);
                result.addAll(value);
                return result.toArray(new String[0]);
            }

            /**
             * Null and unknown values give Sku.
             */
            public static MatchingField fromValue(Integer value) {
                if (value == null) {
                    return Sku;
                }

                for (MatchingField matchingField : MatchingField.values()) {
                    if (value.equals(matchingField.getValue())) {
                        return matchingField;
                    }
                }

                return Sku;
            }
        }

        public enum RedemptionType {
            Discount(0),
            Payment(1);

            private final int value;

            RedemptionType(int value) {
                this.value = value;
            }

            public static RedemptionType fromValue(Integer value) {
                if (value == null) {
                    return Discount;
                }

                for (RedemptionType redemptionType : RedemptionType.values()) {
                    if (value.equals(redemptionType.value)) {
                        return redemptionType;
                    }
                }

                return Discount;
            }
        }

        public enum Mode {
            Offline(0),
            Online(1);

            public final int id;

            Mode(int id) {
                this.id = id;
            }

            public static Mode fromId(Integer id) {
                if (id == null) {
                    return Offline;
                }

                for (Mode mode : Mode.values()) {
                    if (id.equals(mode.id)) {
                        return mode;
                    }
                }

                return Offline;
            }
        }

        public MatchingField getMatchingField() {
            return MatchingField.fromValue(matchingField);
        }

        public RedemptionType getRedemptionType() {
            return RedemptionType.fromValue(redemptionType);
        }

        private Mode getMode() {
            return Mode.fromId(mode);
        }

        /**
         * Both mode checks read the current company and are false when there is no company or the
         * integration is off.
         */
        public static boolean isOnlineMode() {
            return isMode(Mode.Online);
        }

        public static boolean isOfflineMode() {
            return isMode(Mode.Offline);
        }

        /**
         * Requires a current company with the integration enabled and a configured mode equal to
         * the one asked for; a null mode returns false.
         */
        private static boolean isMode(Mode mode) {
            if (mode == null) {
                return false;
            }

            DBCompany company = DBCompany.currentCompany();
            return company != null
                    && company.enableAstroIntegration
                    && company.getAstroConfiguration().getMode() == mode;
        }

        /**
         * Loads the set from Settings on first use and keeps it in the static field until
         * clearProductCodesCache.
         */
        public static Set<String> getProductCodes() {
            if (sAstroProductCodes == null) {
                sAstroProductCodes = Settings.getStringSet("ASTRO_PRODUCT_CODES", new HashSet<>());
            }

            return sAstroProductCodes;
        }

        public static void clearProductCodesCache() {
            sAstroProductCodes = null;
        }

        /**
         * False without a current company, with the integration off, for an empty code, or when no
         * product codes are stored; otherwise membership in the cached set decides.
         */
        public static boolean isAstroProduct(String code) {
            DBCompany company = DBCompany.currentCompany();
            if (company == null || !company.enableAstroIntegration) {
                return false;
            }

            Set<String> productCodes = getProductCodes();
            if (TextUtils.isEmpty(code) || productCodes == null || productCodes.isEmpty()) {
                return false;
            }

            return productCodes.contains(code);
        }

        /**
         * Matches payments of the Custom type whose method name is exactly the PAYMENT_METHOD_NAME
         * constant.
         */
        public static boolean isAstroPayment(DBPayment payment) {
            if (payment == null) {
                return false;
            }

            return payment.getPaymentType() == PaymentMethod.Type.Custom && payment.getMethodName().equals(PAYMENT_METHOD_NAME);
        }

        /**
         * Returns the first Astro payment in list order, or whatever ListHelper.firstOrDefault
         * gives when none matches.
         */
        public static DBPayment findAstroPayment(List<DBPayment> payments) {
            return ListHelper.firstOrDefault(payments, AstroConfiguration::isAstroPayment);
        }

        /**
         * Compares the Astro item's sku with the product's SKU or product code, depending on the
         * configured matching field.
         */
        public boolean matchProduct(GetAstroRewardsTask.AstroItem astroItem, DBProductService.SearchItem searchItem) {
            return astroItem.sku.equals(getMatchingFieldValue(searchItem));
        }

        public String getMatchingFieldValue(DBProductService product) {
            return getMatchingFieldValue(product.getMatchingSku(), product.getMatchingProductCode());
        }

        public String getMatchingFieldValue(DBProductService.SearchItem searchItem) {
            return getMatchingFieldValue(searchItem.getMatchingSku(), searchItem.getMatchingProductCode());
        }

        /**
         * ProductCode mode returns the product code; every other mode returns the SKU.
         */
        public String getMatchingFieldValue(String sku, String productCode) {
            if (getMatchingField() == MatchingField.ProductCode) {
                return productCode;
            }

            return sku;
        }

        public static boolean isDiscountRedemptionType() {
            return isRedemptionType(RedemptionType.Discount);
        }

        public static boolean isPaymentRedemptionType() {
            return isRedemptionType(RedemptionType.Payment);
        }

        /**
         * Same gating as isMode: a current company with the integration on, and a configured
         * redemption type equal to the one asked for.
         */
        private static boolean isRedemptionType(RedemptionType type) {
            if (type == null) {
                return false;
            }

            DBCompany company = DBCompany.currentCompany();
            return company != null
                    && company.enableAstroIntegration
                    && company.getAstroConfiguration().getRedemptionType() == type;
        }

        /**
         * Empty text or a parse failure give a default configuration, which reads as Sku matching,
         * Offline mode and Discount redemption.
         */
        public static AstroConfiguration fromJson(String astroConfiguration) {
            if (TextUtils.isEmpty(astroConfiguration)) {
                return new AstroConfiguration();
            }
            try {
                return JsonParser.fromJson(astroConfiguration, AstroConfiguration.class);
            } catch (Exception ex) {
                LogManager.log(ex);
                return new AstroConfiguration();
            }
        }
    }

    /**
     * Boarding and daycare settings from the boardingSettings column; time and deposit values sit
     * in nested blocks that may be absent, so the getters guard against null blocks.
     */
    public static class BoardingSettings {

        /**
         * Defaults are the values of a newly constructed object: 15 minute overdue and grace
         * periods, check-in 14:00 to 15:00, check-out 11:00 to 12:00, and set day part and meal
         * windows.
         */
        public static class TimeSettings {
            @SerializedName("ot") private int overdueThreshold = 15;
            @SerializedName("cog") private int checkoutGracePeriod = 15;
            @SerializedName("lcfs") private String lateCheckoutFeeSku = "";
            @SerializedName("ct") private List<Integer> cleaningTime = Collections.singletonList(DBBookingSchedule.TimeType.Morning.getId());
            @SerializedName("cif") private Date checkInTimeFrom = DateUtil.ofSql(14, 0);
            @SerializedName("cit") private Date checkInTimeTo = DateUtil.ofSql(15, 0);
            @SerializedName("cof") private Date checkOutTimeFrom = DateUtil.ofSql(11, 0);
            @SerializedName("cot") private Date checkOutTimeTo = DateUtil.ofSql(12, 0);
            @SerializedName("mf") private Date morningTimeFrom = DateUtil.ofSql(6, 0);
            @SerializedName("mt") private Date morningTimeTo = DateUtil.ofSql(12, 0);
            @SerializedName("af") private Date afternoonTimeFrom = DateUtil.ofSql(12, 0);
            @SerializedName("at") private Date afternoonTimeTo = DateUtil.ofSql(18, 0);
            @SerializedName("ef") private Date eveningTimeFrom = DateUtil.ofSql(18, 0);
            @SerializedName("et") private Date eveningTimeTo = DateUtil.ofSql(22, 0);
            @SerializedName("bf") private Date breakfastTimeFrom = DateUtil.ofSql(8, 0);
            @SerializedName("bt") private Date breakfastTimeTo = DateUtil.ofSql(9, 0);
            @SerializedName("lf") private Date lunchTimeFrom = DateUtil.ofSql(13, 0);
            @SerializedName("lt") private Date lunchTimeTo = DateUtil.ofSql(14, 0);
            @SerializedName("df") private Date dinnerTimeFrom = DateUtil.ofSql(18, 0);
            @SerializedName("dt") private Date dinnerTimeTo = DateUtil.ofSql(19, 0);
        }

        public static class DepositSettings {
            @SerializedName("ed") public boolean enableDeposit;
            @SerializedName("idp") public boolean isDepositPercentage;
            @SerializedName("da") public Double depositAmount;
        }

        public boolean enableBoardingServices;
        public boolean enableDaycareServices;
        /**
         * Both caches are transient so they stay out of serialization; they live only as long as
         * this settings object.
         */
        private transient List<Integer> daycareWorkingDaysCache;
        private transient DBProductService lateCheckoutFeeProduct;

        public List<Integer> disabledDaycareScheduleTypeIds;
        public List<Integer> disabledBoardingScheduleTypeIds;
        public List<Integer> daycareWorkingDays;
        public boolean enableTimeSelectionForDaycareAppointments;

        public DepositSettings depositSettings;
        public TimeSettings timeSettings;

        /**
         * Converts the stored day ids through DateUtil.DayType, skipping null and unknown ids, and
         * caches the result; the cache is never cleared within this object.
         */
        public List<Integer> getDaycareWorkingDays() {
            if (daycareWorkingDaysCache != null) return daycareWorkingDaysCache;
            List<Integer> result = new ArrayList<>();
            if (daycareWorkingDays != null) {
                for (Integer serverDay : daycareWorkingDays) {
                    if (serverDay == null) continue;
                    DateUtil.DayType dayType = DateUtil.DayType.fromId(serverDay);
                    if (dayType == null) continue;
                    result.add(dayType.getField());
                }
            }
            daycareWorkingDaysCache = result;
            return result;
        }

        /**
         * An empty list means no restriction, so every day counts as a working day.
         */
        public boolean isDaycareWorkingDay(int dayOfWeek) {
            List<Integer> workingDays = getDaycareWorkingDays();
            return workingDays.isEmpty() || workingDays.contains(dayOfWeek);
        }

        public boolean isDaycareWorkingDay(java.util.Date date) {
            return isDaycareWorkingDay(DateUtil.dayOfWeek(date));
        }

        /**
         * Walks day by day from startDate while each day is a working day and succeeds on reaching
         * endDate; with Monday to Friday allowed, Monday to Wednesday passes, while Friday to
         * Monday stops at Saturday and fails.
         */
        public boolean isDaycareWorkingRange(java.util.Date startDate, java.util.Date endDate) {
            if (getDaycareWorkingDays().isEmpty()) return true;
            if (startDate == null) return false;
            if (endDate == null) endDate = startDate;
            if (endDate.before(startDate)) return false;
            for (java.util.Date date = startDate; isDaycareWorkingDay(date);
                 date = DateUtil.addDaysToDate(date, 1)) {
                if (DateUtil.isSameDate(date, endDate)) return true;
            }
            return false;
        }

        /**
         * Checks at most as many days as DayType has constants, starting with the given date; if
         * none of them is a working day, the date after the last one checked is returned.
         */
        public java.util.Date getNextDaycareWorkingDay(java.util.Date date) {
            if (getDaycareWorkingDays().isEmpty()) return date;
            for (int i = 0; i < DateUtil.DayType.values().length; ++i) {
                if (isDaycareWorkingDay(date)) return date;
                date = DateUtil.addDaysToDate(date, 1);
            }
            return date;
        }

        /**
         * Schedule types are enabled unless listed in the matching disabled list, and a missing
         * list disables nothing.
         */
        public boolean isScheduleEnabled(int id, boolean isDaycare) {
            return isDaycare ? isDaycareScheduleEnabled(id) : isBoardingScheduleEnabled(id);
        }

        public boolean isBoardingScheduleEnabled(int id) {
            return disabledBoardingScheduleTypeIds == null
                    || !disabledBoardingScheduleTypeIds.contains(id);
        }

        public boolean isDaycareScheduleEnabled(int id) {
            return disabledDaycareScheduleTypeIds == null
                    || !disabledDaycareScheduleTypeIds.contains(id);
        }

        public boolean isTimeSelectionEnabledForDaycare() {
            return enableTimeSelectionForDaycareAppointments;
        }

        /**
         * Minutes from the time block, or 0 when the JSON has no time block.
         */
        public int getOverdueTime() {
            return timeSettings != null ? timeSettings.overdueThreshold : 0;
        }

        public int getCheckOutGraceTime() {
            return timeSettings != null ? timeSettings.checkoutGracePeriod : 0;
        }

        public java.util.Date getCheckInTimeFrom() {
            return timeSettings != null ? timeSettings.checkInTimeFrom : null;
        }

        public java.util.Date getCheckInTimeTo() {
            return timeSettings != null ? DateUtil.fromSqlDate(timeSettings.checkInTimeTo) : null;
        }

        public java.util.Date getCheckOutTimeFrom() {
            return timeSettings != null ? DateUtil.fromSqlDate(timeSettings.checkOutTimeFrom) : null;
        }

        public java.util.Date getCheckOutTimeTo() {
            return timeSettings != null ? DateUtil.fromSqlDate(timeSettings.checkOutTimeTo) : null;
        }

        /**
         * False when the time block or its cleaning list is missing.
         */
        public boolean isCleaningTimeEnabled(int id) {
            return timeSettings != null && timeSettings.cleaningTime != null && timeSettings.cleaningTime.contains(id);
        }

        public java.util.Date getMorningTime(boolean isStart) {
            return timeSettings == null ? null : DateUtil.fromSqlDate(isStart ? timeSettings.morningTimeFrom : timeSettings.morningTimeTo);
        }

        public java.util.Date getAfternoonTime(boolean isStart) {
            return timeSettings == null ? null : DateUtil.fromSqlDate(isStart ? timeSettings.afternoonTimeFrom : timeSettings.afternoonTimeTo);
        }

        public java.util.Date getEveningTime(boolean isStart) {
            return timeSettings == null ? null : DateUtil.fromSqlDate(isStart ? timeSettings.eveningTimeFrom : timeSettings.eveningTimeTo);
        }

        public java.util.Date getBreakfastTime(boolean isStart) {
            return timeSettings == null ? null : DateUtil.fromSqlDate(isStart ? timeSettings.breakfastTimeFrom : timeSettings.breakfastTimeTo);
        }

        public java.util.Date getLunchTime(boolean isStart) {
            return timeSettings == null ? null : DateUtil.fromSqlDate(isStart ? timeSettings.lunchTimeFrom : timeSettings.lunchTimeTo);
        }

        public java.util.Date getDinnerTime(boolean isStart) {
            return timeSettings == null ? null : DateUtil.fromSqlDate(isStart ? timeSettings.dinnerTimeFrom : timeSettings.dinnerTimeTo);
        }

        /**
         * Reads booking.price before checking the deposit block, so the booking must not be null;
         * with price 200 and amount 10, a percentage deposit gives 20 and a flat deposit gives 10.
         */
        public double getDepositAmount(DBBooking booking) {
            double bookingPrice = booking.price != null ? booking.price : 0;
            if (depositSettings == null) return 0;
            double deposit =  depositSettings.depositAmount != null ? depositSettings.depositAmount : 0;
            return depositSettings.isDepositPercentage? bookingPrice * deposit / 100: deposit;
        }

        public boolean isDepositEnabled() {
            return depositSettings != null && depositSettings.enableDeposit;
        }

        public boolean hasDepositAmount() {
            return depositSettings != null && depositSettings.depositAmount != null;
        }

        /**
         * Puts the configured start and end times of the day part or meal onto the given date;
         * types without a case give a pair of nulls.
         */
        public Pair<java.util.Date, java.util.Date> getTimes(DBBookingSchedule.TimeType type, java.util.Date date) {
            java.util.Date startTime;
            java.util.Date endTime;
            switch (type) {
                case Morning:
                    startTime = DateUtil.setSameTime(date, getMorningTime(true));
                    endTime = DateUtil.setSameTime(date, getMorningTime(false));
                    break;
                case Afternoon:
                    startTime = DateUtil.setSameTime(date, getAfternoonTime(true));
                    endTime = DateUtil.setSameTime(date, getAfternoonTime(false));
                    break;
                case Evening:
                    startTime = DateUtil.setSameTime(date, getEveningTime(true));
                    endTime = DateUtil.setSameTime(date, getEveningTime(false));
                    break;
                case Breakfast:
                    startTime = DateUtil.setSameTime(date, getBreakfastTime(true));
                    endTime = DateUtil.setSameTime(date, getBreakfastTime(false));
                    break;
                case Lunch:
                    startTime = DateUtil.setSameTime(date, getLunchTime(true));
                    endTime = DateUtil.setSameTime(date, getLunchTime(false));
                    break;
                case Dinner:
                    startTime = DateUtil.setSameTime(date, getDinnerTime(true));
                    endTime = DateUtil.setSameTime(date, getDinnerTime(false));
                    break;
                default:
                    startTime = null;
                    endTime = null;
            }
            return new Pair<>(startTime, endTime);
        }

        /**
         * Looks the product up by SKU only while nothing is cached, so an unset SKU or a failed
         * lookup leads to a new lookup on the next call.
         */
        public DBProductService getLateCheckoutFeeProduct() {
            if (lateCheckoutFeeProduct == null) {
                String feeSku = timeSettings != null ? timeSettings.lateCheckoutFeeSku : null;
                lateCheckoutFeeProduct = !TextUtils.isEmpty(feeSku) ? DBProductService.findBySku(feeSku, null) : null;
            }
            return lateCheckoutFeeProduct;
        }

        /**
         * Empty text or a parse failure give a BoardingSettings with no blocks, so the time
         * getters return 0 or null.
         */
        public static BoardingSettings fromJson(String settings) {
            if (TextUtils.isEmpty(settings)) {
                return new BoardingSettings();
            }
            try {
                return JsonParser.fromJson(settings, BoardingSettings.class);
            } catch (Exception e) {
                LogManager.log(e, "Boarding settings deserialization failed");
                return new BoardingSettings();
            }
        }
    }

    /**
     * QR code layout for order items: a template with placeholders, a delimiter for modifiers, and
     * optional quantity ranges that add a code at a position.
     */
    public static class CompanyQRSettings {
        /**
         * Returned by QuantityValue.getPosition when the position text is not a number.
         */
        private static final int VALUE_UNASSIGNED = Integer.MAX_VALUE;

        private static final String TICKET_PLACEHOLDER = "%TicketNumber%";
        private static final String ITEM_CODE_PLACEHOLDER = "%ItemCode%";
        private static final String MODIFIERS_PLACEHOLDER = "%Modifiers%";
        private static final String DEFAULT_MODIFIER_DELIMITER = ",";
        /**
         * Evaluates to "%TicketNumber%|%ItemCode%|%Modifiers%|", used when the JSON has no
         * template.
         */
        private static final String DEFAULT_TEMPLATE =
                String.format("%s|%s|%s|", TICKET_PLACEHOLDER, ITEM_CODE_PLACEHOLDER, MODIFIERS_PLACEHOLDER);

        @SerializedName("t")
        private String template;

        @SerializedName("dm")
        private String delimiter;

        @SerializedName("qvc")
        private List<QuantityValue> quantityValueRanges;

        public boolean hasQuantityValuesConfigured() {
            return quantityValueRanges != null && !quantityValueRanges.isEmpty();
        }

        public String getTemplate() {
            return TextUtils.isEmpty(template) ? DEFAULT_TEMPLATE : template;
        }

        /**
         * Replaces each placeholder, using an empty string for null or empty input: ticket "12",
         * item "A1" and no modifiers give "12|A1||" with the default template.
         */
        public String getReplacedTemplate(String ticketNumber, String itemCode, String modifiersString) {
            String result = getTemplate();
            result = result.replace(TICKET_PLACEHOLDER, TextUtils.isEmpty(ticketNumber) ? "" : ticketNumber);
            result = result.replace(ITEM_CODE_PLACEHOLDER, TextUtils.isEmpty(itemCode) ? "" : itemCode);
            result = result.replace(MODIFIERS_PLACEHOLDER, !TextUtils.isEmpty(modifiersString) ? modifiersString : "" );
            return result;
        }

        public String getDelimiter() {
            return TextUtils.isEmpty(delimiter) ? DEFAULT_MODIFIER_DELIMITER : delimiter;
        }

        /**
         * Expects quantityValueRanges to be non-null, which hasQuantityValuesConfigured reports;
         * the first range in list order that has a code and an inclusive range containing the
         * quantity wins, and null means none matched.
         */
        public Pair<String, Integer> getQuantityCodeWithPositionOrNull(int quantity) {
            for (QuantityValue quantityValue : quantityValueRanges) {
                if (quantityValue.hasCode() && quantityValue.isInRange(quantity, quantityValue.getQuantityRangeOrNull())) {
                    return new Pair<>(quantityValue.code, quantityValue.getPosition());
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "CompanyQRSettings{" +
                    "template='" + getTemplate() + '\'' +
                    ", delimiter='" + getDelimiter() + '\'' +
                    ", quantityValueRanges=" + quantityValueRanges +
                    '}';
        }

        public static CompanyQRSettings fromJson(String companyQRSettings) {
            CompanyQRSettings result = null;
            if (!TextUtils.isEmpty(companyQRSettings)) {
                try {
                    result = JsonParser.fromJson(companyQRSettings, CompanyQRSettings.class);
                } catch (Exception e) {
                    LogManager.log(e, "CompanyQRSettings deserialization failed");
                }
            }
            return result != null ? result : new CompanyQRSettings();
        }

        public static class QuantityValue {

            @SerializedName("p")
            private String position;

            @SerializedName("min")
            private String min;

            @SerializedName("max")
            private String max;

            @SerializedName("c")
            private String code;

            public String getCodeOrNull() {
                return TextUtils.isEmpty(code) ? null : code;
            }

            /**
             * Parses the position text each call, so a blank or non-numeric position gives
             * Integer.MAX_VALUE.
             */
            public int getPosition() {
                try {
                    return Integer.parseInt(position);
                } catch (NumberFormatException e) {
                    return VALUE_UNASSIGNED;
                }
            }

            /**
             * Both bounds must parse as integers, otherwise null is returned and this range
             * matches no quantity.
             */
            public Pair<Integer, Integer> getQuantityRangeOrNull() {
                try {
                    Integer minimum = Integer.parseInt(min);
                    Integer maximum = Integer.parseInt(max);
                    return new Pair<>(minimum, maximum);
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            @Override
            public String toString() {
                return "QrCodeInfo{" +
                        "position='" + position + '\'' +
                        ", min='" + min + '\'' +
                        ", max=" + max +
                        ", code='" + code + '\'' +
                        '}';
            }

            public boolean hasCode() {
                return !TextUtils.isEmpty(code);
            }

            /**
             * Inclusive at both ends: range 1 to 5 accepts 1 and 5 and rejects 6; a null range or
             * bound rejects everything.
             */
            public boolean isInRange(int quantity, Pair<Integer, Integer> quantityRange) {
                return quantityRange != null && quantityRange.first != null && quantityRange.second != null
                        && quantity >= quantityRange.first && quantity <= quantityRange.second;
            }
        }
    }

    public enum PayLaterBehavior {
        AddToOriginalTicket(0),
        AddToNewTicket(1);

        private int mId;

        PayLaterBehavior(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Null and unknown ids give AddToOriginalTicket.
         */
        public static PayLaterBehavior fromId(Integer id) {
            for (PayLaterBehavior behaviour : PayLaterBehavior.values()) {
                if (id != null) {
                    if (id.equals(behaviour.getId())) {
                        return behaviour;
                    }
                }
            }

            return AddToOriginalTicket;
        }
    }

    /**
     * Null and unknown ids give SearchAllCategories.
     */
    public enum ProductSearch {
        SearchAllCategories(0),
        SearchSelectedCategories(1);

        private final int mId;

        ProductSearch(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static ProductSearch fromId(Integer id) {
            if (id == null) {
                return SearchAllCategories;
            }

            for (ProductSearch productSearch : ProductSearch.values()) {
                if (id.equals(productSearch.getId())) {
                    return productSearch;
                }
            }

            return SearchAllCategories;
        }
    }

    /**
     * The value is what the pin code column stores; the length is the number of digits entered.
     */
    public enum PinCodeFormat {
        FOUR_DIGITS(0, 4),
        SIX_DIGITS(1, 6);

        private final int mValue;
        private final int mLength;

        PinCodeFormat(int value, int length) {
            mValue = value;
            mLength = length;
        }

        public int getValue() {
            return mValue;
        }

        public int getLength() {
            return mLength;
        }

        /**
         * Only value 1 selects six digits; null, 0 and any other number give four.
         */
        public static PinCodeFormat fromValue(Integer value) {
            if (value != null && value == SIX_DIGITS.mValue) {
                return SIX_DIGITS;
            }
            return FOUR_DIGITS;
        }
    }

    public enum MembershipManualRenewalNextChargeDate {
        NEXT_RENEWAL_DATE(0),
        KEEP_THE_SAME_DATE(1);

        private final int mId;

        MembershipManualRenewalNextChargeDate(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Only id 1 selects KEEP_THE_SAME_DATE; anything else, null included, gives
         * NEXT_RENEWAL_DATE.
         */
        public static MembershipManualRenewalNextChargeDate fromId(Integer id) {
            if (id != null && id == KEEP_THE_SAME_DATE.mId) {
                return KEEP_THE_SAME_DATE;
            }
            return NEXT_RENEWAL_DATE;
        }

        /**
         * Falls back to NEXT_RENEWAL_DATE when no current company can be loaded.
         */
        public static MembershipManualRenewalNextChargeDate forCurrentCompany() {
            DBCompany company = DBCompany.currentCompany();
            if (company == null) {
                return NEXT_RENEWAL_DATE;
            }
            return fromId(company.membershipManualRenewalNextChargeDate);
        }
    }

    /**
     * These four lazily filled values are not reset by saveWithoutRelations; they stay until a new
     * instance is loaded.
     */
    private BusinessType mBusinessType;

    private DBStateProvince mState;
    private DBCountry mCountry;
    private DBCurrency mCurrency;

    /**
     * BuiltIn when no current company can be loaded.
     */
    public static ShippingProvider getCurrentShippingProvider() {
        DBCompany company = currentCompany();
        return company == null ? ShippingProvider.BuiltIn : company.getShippingProvider();
    }

    public ShippingProvider getShippingProvider() {
        return ShippingProvider.fromId(shippingProviderId);
    }

    public enum ShippingProvider {
        BuiltIn(0),
        ShipEngine(1);

        private final int mId;

        ShippingProvider(int id) { mId = id; }

        public int getId() { return mId; }

        /**
         * Null and unknown ids give BuiltIn.
         */
        public static ShippingProvider fromId(Integer id) {
            if (id == null) return BuiltIn;
            for (ShippingProvider provider : values()) {
                if (id == provider.getId()) return provider;
            }
            return BuiltIn;
        }

        public boolean isShipEngineProvider() { return this == ShipEngine; }
    }

    /**
     * Parsed avalaraOrderTypes; null means not parsed yet.
     */
    private List<Shipping.Type> mAvalaraTypesCache;

    public void reloadAvalaraTypesCache() {
        mAvalaraTypesCache = null;
    }

    /**
     * Stores the empty list in the cache before parsing, so empty text yields an empty list, and a
     * parse error keeps the ids read before it; neither case is parsed again until
     * reloadAvalaraTypesCache.
     */
    public List<Shipping.Type> getAvalaraOrderTypes() {
        if (mAvalaraTypesCache != null) {
            return mAvalaraTypesCache;
        }

        mAvalaraTypesCache = new ArrayList<>();

        if (TextUtils.isEmpty(this.avalaraOrderTypes)) {
            return mAvalaraTypesCache;
        }

        final JSONArray array;
        try {
            array = new JSONArray(avalaraOrderTypes);

            for (int i = 0; i < array.length(); i++) {
                mAvalaraTypesCache.add(Shipping.Type.withId(array.getInt(i)));
            }
        } catch (JSONException e) {
            LogManager.log("Failed to parse avalaraOrderTypes: %s", e.getMessage());
        }

        return mAvalaraTypesCache;
    }

    public static boolean isAvalaraTaxApplicable(DBOrderItem orderItem) {
        if (orderItem == null) {
            return false;
        }

        return isAvalaraTaxApplicable(orderItem.getShippingOption());
    }

    public static boolean isAvalaraTaxApplicable(DBOrder order) {
        if (order == null) {
            return false;
        }

        return isAvalaraTaxApplicable(order.getShippingOption());
    }

    /**
     * False for a null option, without a current company, or with Avalara tax off; otherwise an
     * empty list of types means every option qualifies, and a non-empty list must contain the
     * option.
     */
    public static boolean isAvalaraTaxApplicable(Shipping.Type shippingOption) {
        if (shippingOption == null) {
            return false;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.useAvalaraTax) {
            return false;
        }

        List<Shipping.Type> applicableTypes = company.getAvalaraOrderTypes();

        return applicableTypes.isEmpty() || applicableTypes.contains(shippingOption);
    }

    /**
     * Parsed globalSettings; a null column gives an empty GlobalSettings without calling the
     * parser.
     */
    private GlobalSettings globalSettingsCache;
    public GlobalSettings getGlobalSettings() {
        if (globalSettingsCache == null) {
            globalSettingsCache = globalSettings == null
                    ? new GlobalSettings()
                    : GlobalSettings.fromJson(globalSettings);
        }
        return globalSettingsCache;
    }

    private void reloadGlobalSettings() {
        globalSettingsCache = null;
    }

    private SplitSettings splitSettingsCache;
    /**
     * Same caching as getGlobalSettings; reloadSplitSettings drops the cached object.
     */
    public SplitSettings getSplitSettings() {
        if (splitSettingsCache == null) {
            splitSettingsCache = splitSettings == null
                    ? new SplitSettings()
                    : SplitSettings.fromJson(splitSettings);
        }
        return splitSettingsCache;
    }

    private void reloadSplitSettings() {
        splitSettingsCache = null;
    }

    /**
     * Needs a current company whose CDP is enabled with a positive tax and whose settings make a
     * coupon.
     */
    public static boolean isCdpDiscount() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isCdpEnabled() && company.getCdpSettings().isCoupon();
    }

    /**
     * False without a current company; otherwise the settings must be terminal based and the
     * terminal fee supported.
     */
    public static boolean isTerminalBasedCdpSupported() {
        DBCompany company = DBCompany.currentCompany();
        CdpSettings cdpSettings = company != null ? company.getCdpSettings() : null;
        return cdpSettings != null && cdpSettings.isTerminalFeeSupported();
    }

    /**
     * What the charge button does; only the non-restaurant path of getChargeButtonAction reads the
     * saved choice.
     */
    public enum ChargeButtonAction {
        Charge(1),
        PutOnHold(2);

        private int mActionId;

        ChargeButtonAction(int actionId) {
            mActionId = actionId;
        }

        public int getActionId() { return mActionId; }

        public static ChargeButtonAction fromId(Integer actionId) {
            for (ChargeButtonAction action : ChargeButtonAction.values()) {
                if (actionId != null && actionId.equals(action.getActionId())) {
                    return action;
                }
            }

            return Charge;
        }

        /**
         * Any constant other than Charge shows the hold label.
         */
        @Override
        public String toString() {
            switch (this) {
                case Charge:
                    return LocalizationManager.getString(R.string.charge);
                default:
                    return LocalizationManager.getString(R.string.hold);
            }
        }
    }

    /**
     * Queries the state once and caches it; a null id gives null without a query, and a failed
     * lookup is queried again next time.
     */
    public DBStateProvince getState() {
        if (stateProvinceId == null) {
            return null;
        }

        if (mState == null) {
            mState = new Select()
                    .from(DBStateProvince.class)
                    .where("id == ?", stateProvinceId)
                    .executeSingle();
        }

        return mState;
    }

    public DBCountry getCountry() {
        if (countryId == null) {
            return null;
        }

        if (mCountry == null) {
            mCountry = new Select()
                    .from(DBCountry.class)
                    .where("id == ?", countryId)
                    .executeSingle();
        }

        return mCountry;
    }

    public DBCurrency getCurrency() {
        if (currencyId == null) {
            return null;
        }

        if (mCurrency == null) {
            mCurrency = new Select()
                    .from(DBCurrency.class)
                    .where("id == ?", currencyId)
                    .executeSingle();
        }

        return mCurrency;
    }


    /**
     * Which items require a customer on the order, each with its warning text resource.
     */
    public enum CustomerRequiredFor {
        ProductAndServices(0, R.string.customer_required_warning),
        ProductsOnly(1, R.string.customer_required_warning_products),
        ServicesOnly(2, R.string.customer_required_warning_services);

        private final int mId;
        private final int mTitleResId;
        CustomerRequiredFor(int id, int titleResId) {
            mId = id;
            mTitleResId = titleResId;
        }

        public int getId() {
            return mId;
        }

        public static CustomerRequiredFor fromId(Integer id) {
            if (id == null) {
                return ProductAndServices;
            }

            for (CustomerRequiredFor customerRequiredFor : CustomerRequiredFor.values()) {
                if (id.equals(customerRequiredFor.getId())) {
                    return customerRequiredFor;
                }
            }

            return ProductAndServices;
        }

        /**
         * False without a current company or with the requirement off; ProductAndServices always
         * requires one, otherwise any service item under ServicesOnly or any product under
         * ProductsOnly does.
         */
        public static boolean isRequired(List<DBOrderItem> orderItems) {
            DBCompany company =  DBCompany.currentCompany();
            if (company == null) {
                return false;
            }

            if (!company.isCustomerRequired) {
                return false;
            }

            CustomerRequiredFor customerRequiredFor = CustomerRequiredFor.getRequiredFor();

            if (customerRequiredFor == ProductAndServices) {
                return true;
            }

            boolean isProductsOnly = customerRequiredFor == ProductsOnly;
            boolean isServicesOnly = customerRequiredFor == ServicesOnly;

            // The list is only iterated for the two narrower settings, so it must be non-null in
            // those cases.
            for (DBOrderItem item : orderItems) {
                if (item.isService && isServicesOnly) {
                    return true;
                }

                if (!item.isService && isProductsOnly) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Reads the current company, not an instance, and falls back to ProductAndServices.
         */
        public static CustomerRequiredFor getRequiredFor() {
            DBCompany company = DBCompany.currentCompany();
            if (company == null) {
                return ProductAndServices;
            }

            return CustomerRequiredFor.fromId(company.customerRequiredForId);
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleResId);
        }
    }

    public static boolean isGlCodesEnabled() {
        DBCompany company = currentCompany();
        return company != null && company.areGlCodesEnabled;
    }

    public static boolean isGlInventoryTrackingEnabled() {
        DBCompany company = currentCompany();
        return company != null && company.isGlTrackInventoryEnabled;
    }

    /**
     * An enabled CDP still counts as off while the parsed tax is zero, negative or not a number.
     */
    public boolean isCdpEnabled() {
        return cdpEnabled && getCdpSettings().tax > 0;
    }

    /**
     * Parses once and caches the object; while cdpEnabled is false it caches empty settings, so
     * turning CDP on needs reloadCdpSettings, which saveWithoutRelations calls.
     */
    public CdpSettings getCdpSettings() {
        if (cdpSettings != null) {
            return cdpSettings;
        }

        cdpSettings = new CdpSettings();

        if (!cdpEnabled) {
            return cdpSettings;
        }

        if (!TextUtils.isEmpty(cdpSettingsJson)) {
            try {
                JSONObject settingsJson = new JSONObject(cdpSettingsJson);
                // org.json's optDouble gives NaN for a missing key, which makes isCdpEnabled
                // false; optInt gives 0, which maps to the Fee type.
                cdpSettings.tax = settingsJson.optDouble("t");
                cdpSettings.isTaxPercentage = settingsJson.optBoolean("itp");
                cdpSettings.typeId = settingsJson.optInt("m");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return cdpSettings;
    }

    public static boolean isMasterCatalogEnabled() {
        DBCompany company = currentCompany();
        return company != null && company.isMasterCatalogEnabled;
    }

    public static Integer getCustomerLateThreshold() {
        DBCompany currentCompany = currentCompany();

        return currentCompany == null ? null : currentCompany.customerLateThreshold;
    }

    public static Integer getCustomerLateForPickUpThreshold() {
        DBCompany currentCompany = currentCompany();

        return currentCompany == null ? null : currentCompany.customerLateForPickupThreshold;
    }

    public static Integer getServiceLateToCompleteThreshold() {
        DBCompany currentCompany = currentCompany();

        return currentCompany == null ? null : currentCompany.serviceLateToCompleteThreshold;
    }

    public static boolean isBookingRestrictionsEnabled() {
        DBCompany company = currentCompany();

        if (company == null) return false;

        return company.enableBookingRestrictions;
    }

    /**
     * Calendar.SUNDAY is 1, so id 0 maps to Sunday and id 1 to Monday; with no current company
     * Sunday is returned.
     */
    public static int getFirstDayOfWeek() {
        DBCompany company = currentCompany();

        if (company == null) return Calendar.SUNDAY;

        return company.firstDayOfWeekId + 1;
    }

    public static boolean isAdvancedScheduleEnabled() {
        DBCompany company = currentCompany();

        if (company == null) return false;

        return  company.isAdvancedEmployeeScheduleEnabled;
    }

    public Chain getChain() {
        return Chain.forCompany(this);
    }

    public static BusinessType getCurrentBusinessType() {
        DBCompany currentCompany = currentCompany();

        if (currentCompany != null) {
            return currentCompany.getBusinessType();
        } else {
            return BusinessType.Retail;
        }
    }

    public static Chain getCurrentChain() {
        DBCompany currentCompany = currentCompany();

        if (currentCompany != null) {
            return currentCompany.getChain();
        } else {
            return Chain.OTHER;
        }
    }

    public static boolean isDiscountStackingAllowed() {
        DBCompany company = currentCompany();
        return company != null && company.allowDiscountStacking;
    }

    /**
     * Uses the localized default text unless the current company has a non-empty signature text.
     */
    public static String getSignatureLineText() {
        DBCompany company = currentCompany();

        String signatureText = LocalizationManager.getString(R.string.cc_payment_signature_line_default_text);
        if (company != null && !TextUtils.isEmpty(company.signatureText)) {
            signatureText = company.signatureText;
        }

        return signatureText;
    }

    public static boolean isWorldGiftCardProvider() {
        DBCompany company = currentCompany();
        return company != null && company.getGiftCardProvider() == GiftCardProvider.WorldGiftCardDigital;
    }

    public static boolean isQrCodesEnabled() {
        DBCompany currentCompany = currentCompany();
        if (currentCompany == null) return false;
        return currentCompany.isItemQrCodeEnabled;
    }

    /**
     * Parses the JSON again on every call; a null column returns an empty settings object.
     */
    public CompanyQRSettings getCompanyQRSettings() {
        if (itemQrCodeSettings == null) {
            return new CompanyQRSettings();
        }
        return CompanyQRSettings.fromJson(itemQrCodeSettings);
    }

    public static PayLaterBehavior getPayLaterBehavior() {
        DBCompany company = currentCompany();
        return company == null ? PayLaterBehavior.AddToOriginalTicket : PayLaterBehavior.fromId(company.payLaterBehavior);
    }

    public GiftCardProvider getGiftCardProvider() {
        return GiftCardProvider.fromId(giftCardProvider);
    }

    /**
     * Cached after the first call and not cleared on save, so a changed category shows only on a
     * newly loaded instance.
     */
    public BusinessType getBusinessType() {
        if (mBusinessType == null) {
            mBusinessType = BusinessType.fromId(businessCategoryId);
        }
        return mBusinessType;
    }

    public Shipping.Type getDefaultShippingMethod() {
        return Shipping.Type.withId(defaultShippingMethod);
    }

    public Shipping.DeliveryProvider getThirdPartyDeliveryProvider() {
        return Shipping.DeliveryProvider.withId(thirdPartyDeliveryProvider);
    }

    /**
     * The USA or Canada always allow SMS receipts; a country with the two-letter code PR also does
     * while SumUpManager reports availability; no country loaded gives false.
     */
    public boolean isSmsReceiptsEnabled() {
        DBCountry country = getCountry();
        if (country == null) {
            return false;
        }

        return country.isUsaOrCanada()
                || SumUpManager.isAvailable() && country.twoLetterISOCode != null && country.twoLetterISOCode.equalsIgnoreCase("PR");
    }

    /**
     * Also clears the current employee cache and the shared permission cache, since both belong to
     * the session's company.
     */
    public static void clearCurrentCompanyCache() {
        sCurrentCompanyCache = null;
        DBEmployee.clearCurrentUserCache();
        clearPermissionsCache();
    }

    private SparseIntArray defaultGlCodesCache;
    /**
     * Parsed once per instance and not reset by saveWithoutRelations.
     */
    public SparseIntArray getDefaultGlCodes() {
        if (defaultGlCodesCache == null) {
            defaultGlCodesCache = parseDefaultGlCodes(defaultGlCodes);
        }

        return defaultGlCodesCache;
    }


    /**
     * Keeps only integer keys with numeric values or numeric strings:
     * {"1":42,"2":"17","x":5,"3":""} gives 1 to 42 and 2 to 17.
     */
    private static SparseIntArray parseDefaultGlCodes(String defaultGlCodes) {
        SparseIntArray result = new SparseIntArray();
        if (TextUtils.isEmpty(defaultGlCodes)) return result;

        try {
            JSONObject json = new JSONObject(defaultGlCodes);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                // JSON null values are skipped before the key is parsed.
                if (json.isNull(key)) continue;

                int mappingOrdinal;
                try {
                    mappingOrdinal = Integer.parseInt(key);
                } catch (NumberFormatException e) {
                    continue;
                }

                Object value = json.opt(key);
                if (value instanceof Number) {
                    Number number = (Number) value;
                    result.put(mappingOrdinal, number.intValue());
                } else if (value instanceof String) {
                    String string = (String) value;
                    if (!TextUtils.isEmpty(string)) {
                        try {
                            result.put(mappingOrdinal, Integer.parseInt(string));
                        } catch (NumberFormatException e) {
                            LogManager.log(e);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            LogManager.log(e);
        }

        return result;
    }

    /**
     * Delivery alone is enough to count shipping as enabled.
     */
    public boolean isShippingEnabled() {
        return enableShipping || enableDelivery;
    }

    public boolean isOrderProcessingEnabled() {
        return enableStorePickup || isShippingEnabled();
    }

    /**
     * Also true when a current loyalty program exists, even with the flag off.
     */
    public boolean isLoyaltyProgramEnabled() {
        return loyaltyProgramEnabled || DBLoyaltyProgram.currentProgram() != null;
    }

    public boolean isGiftCardProcessingEnabled() {
        return getGiftCardProvider() != GiftCardProvider.None;
    }

    /**
     * Needs a provider other than None and External.
     */
    public boolean isIntegratedGiftCardProcessingEnabled() {
        return isGiftCardProcessingEnabled() && getGiftCardProvider() != GiftCardProvider.External;
    }

    public boolean isHstRebateEnabled() {
        return enableHstRebate && getBusinessType().isRestaurant();
    }

    /**
     * A child company reads its parent row; when that parent is not found locally the result is
     * false.
     */
    public boolean refundOptionsTypeIsLegacy() {
        if (parentCompanyId == null) {
            return getRefundOptionsType() == RefundOptionsType.Legacy;
        }

        DBCompany parentCompany = SyncableEntity.findById(DBCompany.class, parentCompanyId);
        return parentCompany != null && parentCompany.getRefundOptionsType() == RefundOptionsType.Legacy;
    }

    /**
     * Reads the flag from the parent when there is one; false if that parent cannot be loaded.
     */
    public boolean isCrossRefundEnabled() {
        DBCompany parentCompany = getParentOrSelf();
        return parentCompany != null && parentCompany.allowCrossStoreRefund;
    }

    /**
     * Returns the second colon-separated component of the decrypted merchant id, or "" when there
     * is no second component.
     */
    public String getMerchantData() {
        if (!isMerchantIdValid()) return "";
        return getCreditCardMerchantId().split(":")[1];
    }

    /**
     * Third component, or "" when there are fewer than three.
     */
    public String getMerchantStoreData() {
        if (!isMerchantIdValid()) return "";
        String[] credentialsComponents = getCreditCardMerchantId().split(":");

        return credentialsComponents.length > 2 ? credentialsComponents[2] : "";
    }

    /**
     * Fifth component, so "AA:b:c:d:e" gives "e"; "" with fewer than five.
     */
    public String getMerchantStoreReferenceData() {
        if (!isMerchantIdValid()) return "";
        String[] credentialsComponents = getCreditCardMerchantId().split(":");

        return credentialsComponents.length > 4 ? credentialsComponents[4] : "";
    }

    public String getCreditCardPasswordToken() {
        return creditCardPassword;
    }

    /**
     * Decrypts on every call, so each merchant getter decrypts twice; a null decryption gives ""
     * and an id starting with "GPT" is replaced by the fixed three-part value.
     */
    public String getCreditCardMerchantId() {
        Settings.isProduction();

        String cardProcessingMerchantId = CryptographyManager.aes256DecryptFromBase64(encryptedCreditCardMerchantId, "ENCRYPTION_KEY_PLACEHOLDER");

        if (cardProcessingMerchantId != null && cardProcessingMerchantId.startsWith("GPT")) {
            cardProcessingMerchantId = "GPT:none:none";
        }

        return cardProcessingMerchantId != null ? cardProcessingMerchantId : "";
    }

    /**
     * Needs at least two components after the split; since split drops trailing empty strings,
     * "AB:" counts as invalid.
     */
    private boolean isMerchantIdValid() {
        String merchantId = getCreditCardMerchantId();
        String[] credentialsComponents = merchantId.split(":");
        return credentialsComponents.length > 1;
    }

    public boolean isPinPadServiceSupported() {
        return isCreditCardProcessingEnabled() && getCreditCardProvider().isPinPadSupported();
    }

    /**
     * Needs a merchant id with at least two components and a provider in the currently supported
     * list.
     */
    public boolean isCreditCardProcessingEnabled() {
        return isMerchantIdValid() && getCreditCardProvider().isCurrentlySupported();
    }

    /**
     * Swipe needs card processing plus a provider that supports swipe.
     */
    public boolean isSwipeCreditCardProcessingEnabled() {
        MerchantType merchantType = getCreditCardProvider();

        boolean result = isCreditCardProcessingEnabled();
        result &= merchantType.isSwipeSupported();
        return result;
    }

    /**
     * Providers that take manual entry on the device itself, currently only PAX, are excluded from
     * manual entry here.
     */
    public boolean isManualCreditCardProcessingEnabled() {
        MerchantType merchantType = getCreditCardProvider();

        boolean result = isCreditCardProcessingEnabled();
        result &= merchantType.isManualEntrySupported();
        result &= !merchantType.isManualEntryOnDeviceSupported();
        return result;
    }

    public boolean isManualCreditCardProcessingForRefundsEnabled() {
        return isManualCreditCardProcessingEnabled() && getCreditCardProvider().isManualEntryRefundSupported();
    }

    /**
     * Uses the separate tokenization provider and the tokenization flag, not the merchant id
     * check.
     */
    public boolean isTokenCreditCardProcessingEnabled() {
        MerchantType merchantType = getTokenizationCreditCardProvider();

        boolean result = enableCreditCardTokenization;
        result &= merchantType.isTokenSupported();
        return result;
    }

    public boolean isTokenCreditCardProcessingForRefundsEnabled() {
        return isTokenCreditCardProcessingEnabled() && getTokenizationCreditCardProvider().isTokenRefundSupported();
    }

    /**
     * Two or more words give the first letters of the first two, case kept: "blue oak cafe" gives
     * "bo"; one word gives its first two letters upper-cased; an empty first or second word falls
     * back to that too.
     */
    public String getInitials() {
        if (TextUtils.isEmpty(name)) {
            return "";
        }

        String[] words = name.split(" ");
        String defaultInitials = name.substring(0, Math.min(2, name.length())).toUpperCase();
        if (words.length < 2) {
            return defaultInitials;
        }

        String finalString = "";
        for (int i = 0; i < 2; i++) {
            String word = words[i];
            if (word.length() < 1) {
                return defaultInitials;
            }
            finalString = finalString + word.substring(0, 1);
        }

        return finalString;
    }

    /**
     * Without a parent id returns this row; otherwise the parent is loaded and cached, and a
     * failed lookup caches nothing and returns null.
     */
    public DBCompany getParentOrSelf() {
        if (parentCompanyId == null) {
            return this;
        }
        if (mParent != null) {
            return mParent;
        }

        return mParent = SyncableEntity.findById(DBCompany.class, parentCompanyId);
    }

    public MerchantType getCreditCardProvider() {
        return MerchantType.fromId(creditCardProvider);
    }

    public static void clearPermissionsCache() {
        sPermissionsCache = null;
    }

    public MerchantType getTokenizationCreditCardProvider() {
        return MerchantType.fromId(tokenizationCreditCardProvider);
    }

    /**
     * Queries by the session company id only when nothing is cached; a null result is not cached,
     * so the query repeats until a row exists.
     */
    public static DBCompany currentCompany() {
        if (sCurrentCompanyCache == null) {
            sCurrentCompanyCache = new Select()
                    .from(DBCompany.class)
                    .where("id == ?", UserSession.getInstance().getCurrentCompanyId())
                    .executeSingle();
        }

        return sCurrentCompanyCache;
    }

    /**
     * The id of the parent row, or of the current company itself when it has no parent; null
     * without a current company or when the parent cannot be loaded.
     */
    public static Integer getParentId() {
        DBCompany company = currentCompany();
        if (company == null) {
            return null;
        }

        DBCompany parentCompany = company.getParentOrSelf();
        return parentCompany != null ? parentCompany.id : null;
    }

    /**
     * Reads the flag from the parent row when there is one.
     */
    public static boolean isPetIndustry() {
        DBCompany currentCompany = currentCompany();
        if (currentCompany == null) {
            return false;
        }

        DBCompany parentCompany = currentCompany.getParentOrSelf();
        return parentCompany != null && parentCompany.isPetIndustry;
    }

    public String getChargeToRoomBusinessInfo() {
        return businessInfo;
    }

    /**
     * Needs a non-null, non-zero providerId and non-empty business info.
     */
    public boolean isChargeToRoomEnabled() {
        String chargeToRoomBusinessInfo = getChargeToRoomBusinessInfo();

        return providerId != null && providerId != 0 && !TextUtils.isEmpty(chargeToRoomBusinessInfo);
    }

    /**
     * Needs the flag on both this company and the current partner, and a business type that is not
     * a restaurant.
     */
    public boolean isGolfEnabled() {
        DBPartner partner = DBPartner.currentPartner();
        return isGolfFeaturesEnabled && partner != null && partner.isGolfFeaturesEnabled && !getBusinessType().isRestaurant();
    }

    public boolean isSelfOrderingEnabled() {
        return Settings.getBool("ENABLE_SELF_ORDERING");
    }

    public void setSelfOrderingEnabled(boolean enabled) {
        Settings.putBool("ENABLE_SELF_ORDERING", enabled);
    }

    public enum TeeSheetType {
        WebTeeSheet(1),
        EZTeeProDesktop(2);

        private Integer mId;

        TeeSheetType(int id) {
            mId = id;
        }

        public Integer getId() {
            return mId;
        }

        /**
         * Returns null, not a default, for null and unknown ids.
         */
        public static TeeSheetType fromId(Integer id) {
            for (TeeSheetType teeType : TeeSheetType.values()) {
                if (teeType.getId().equals(id)) {
                    return teeType;
                }
            }

            return null;
        }
    }

    public TeeSheetType getTeeSheetType() {
        return TeeSheetType.fromId(teeSheetType);
    }

    /**
     * Builds a country-to-states map; "5, 1003" gives country 5 with all its states and the
     * country of state 3 with state 3. Each entry must parse as an integer.
     */
    public Map<DBCountry, List<DBStateProvince>> getCountriesToShip() {
        if (TextUtils.isEmpty(countriesToShip)) {
            return new HashMap<>();
        }
        Map<DBCountry, List<DBStateProvince>> statesAndCountryMap = new HashMap<>();
        // The pattern allows spaces around each comma.
        String[] areas = countriesToShip.split("\\s*,\\s*");

        for (String area : areas) {
            int areaId = Integer.parseInt(area);

            // Ids above the shift refer to states, the rest to whole countries
            if (areaId > SHIFT_FOR_STATE) {
                DBStateProvince state = SyncableEntity.findById(DBStateProvince.class, areaId - SHIFT_FOR_STATE);
                if (state != null) {
                    DBCountry country = SyncableEntity.findById(DBCountry.class, state.countryId);
                    if (country != null) {
                        List<DBStateProvince> stateProvinceList;
                        if(statesAndCountryMap.containsKey(country)){
                            stateProvinceList = statesAndCountryMap.get(country);
                        } else {
                            stateProvinceList = new ArrayList<>();
                            statesAndCountryMap.put(country, stateProvinceList);
                        }
                        if (stateProvinceList != null && !stateProvinceList.contains(state)) {
                            stateProvinceList.add(state);
                        }
                    }
                }
            } else {
                DBCountry country = SyncableEntity.findById(DBCountry.class, areaId);
                // A whole country is only added when its key is absent, so a state entry listed
                // before its country leaves that country with just the listed states.
                if (country != null && !statesAndCountryMap.containsKey(country)) {
                    List<DBStateProvince> stateProvinceList = DBStateProvince.getStatesWithCountry(country);
                    statesAndCountryMap.put(country, stateProvinceList);
                }
            }
        }
        return statesAndCountryMap;
    }

    /**
     * Needs golf features; the column alone does not enable starter receipts.
     */
    public boolean isPrintStarterReceiptEnabled() {
        return enablePrintStarterReceipt && isGolfEnabled();
    }

    public boolean isExternalIdentificationUsed() {
        return isGolfEnabled();
    }

    public boolean isTipAdjustEnabled() {
        return false;
    }

    public void setTipAdjustEnabled(boolean tipAdjustEnabled) {
        Settings.putBool("TIP_ADJUST_ENABLED", tipAdjustEnabled);
    }

    public boolean isAutoApplyCustomerPreferredPaymentTypesEnabled() {
        return getRegisterSettings().automaticallyApplyCustomersPreferredPaymentTypes;
    }

    public static boolean isSelfOrderingDigitalGiftCardAllowed() {
        return Settings.getBool("ENABLE_SELF_ORDERING_DIGITAL_GIFT_CARD", true);
    }

    public static void setSelfOrderingDigitalGiftCardAllowed(boolean enabled) {
        Settings.putBool("ENABLE_SELF_ORDERING_DIGITAL_GIFT_CARD", enabled);
    }

    public static boolean isSelfOrderingPhysicalGiftCardAllowed() {
        return Settings.getBool("ENABLE_SELF_ORDERING_PHYSICAL_GIFT_CARD", true);
    }

    public static void setSelfOrderingPhysicalGiftCardAllowed(boolean enabled) {
        Settings.putBool("ENABLE_SELF_ORDERING_PHYSICAL_GIFT_CARD", enabled);
    }

    /**
     * Needs the built-in gift card web payment type and the register option to generate codes.
     */
    public static boolean shouldAutoGenerateGCCode() {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean isInternalGCProvider = currentCompany != null && currentCompany.getGiftCardWebPaymentType() == WebPaymentTask.WebPaymentType.GiftCard;

        return isInternalGCProvider && currentCompany.getRegisterSettings().automaticallyGenerateGiftCardCode;
    }

    /**
     * True when no company can be loaded; this and the other true-by-default register helpers
     * share that fallback.
     */
    public static boolean enableOfflineDrawerClosing() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany == null || currentCompany.getRegisterSettings().enableOfflineDrawerClosing;
    }

    public static boolean protectDrawerWithPinCode() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany == null || currentCompany.getRegisterSettings().protectDrawerWithPinCode;
    }

    /**
     * A refund is protected when the threshold is set and the absolute charge total reaches it:
     * threshold 50 and total -60 gives true, total -40 gives false.
     */
    public static boolean protectStandaloneRefund(DBOrder order) {
        DBCompany company = currentCompany();
        if (order == null || company == null) {
            return false;
        }
        RegisterSettings registerSettings = company.getRegisterSettings();
        return order.isRefund() && registerSettings.refundThreshold != null && registerSettings.refundThreshold <= Math.abs(order.getChargeTotal());
    }

    public static boolean automaticallyPrintGiftCardActivationSlips() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany == null || currentCompany.getRegisterSettings().automaticallyPrintGiftCardActivationSlips;
    }

    public static boolean requireSignature() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany == null || currentCompany.getRegisterSettings().requireSignature;
    }

    /**
     * False without a current company.
     */
    public static boolean idleTimeout() {
        final DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany != null) {
           return currentCompany.allowIdleTimeout;
        }

        return false;
    }

    /**
     * Minutes to milliseconds: 5 gives 300000; null, zero or negative minutes give the 600000 ms
     * default.
     */
    public static long getIdleTimeoutInMilliseconds() {
        final DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany != null && currentCompany.idleTimeoutDurationInMinutes != null && currentCompany.idleTimeoutDurationInMinutes > 0) {
            return 1000 * 60 * currentCompany.idleTimeoutDurationInMinutes;
        }

        return DEFAULT_IDLE_TIMEOUT_IN_MILLISECONDS;
    }

    /**
     * 5 minutes gives 300000 ms; a company with 0 or no company gives 900000.
     */
    public static int syncFrequencyMilliseconds() {
        DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany != null && currentCompany.getRegisterSettings().syncFrequencyMin != 0){
            return 1000*60*currentCompany.getRegisterSettings().syncFrequencyMin;
        } else {
            //15 minutes by default
            return 1000*60*15;
        }
    }

    public static boolean shouldSearchTextBeClearedIfItemIsAddedToCart() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany == null || currentCompany.getRegisterSettings().clearSearchTextIfItemIsAddedToCart;
    }

    public static boolean canRegisterDigitalTags() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && currentCompany.enableDigitalTags;
    }

    public static boolean isPetHealthPromptEnabled() {
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.enablePetHealthPrompt) {
            return false;
        }
        // Also needs at least one pet health category that is not deleted.
        return new Select().from(DBPetHealthCategory.class).where("isDeleted = 0").exists();
    }

    /**
     * Display app configurations never allow switching; otherwise the current user's permission
     * check decides.
     */
    public static boolean isLocationSwitchAllowed() {
        if (Settings.isDisplayAppConfig()) return false;
        else return DBEmployee.hasPermissionForCurrentUser(370);
    }

    /**
     * Needs no charity already on the order, no additional payment, no refund, charity enabled, no
     * related order request, and either CDP off or charity in Amount mode.
     */
    public static boolean isCharityRequestNeeded(DBOrder order) {
        if (order == null) return false;

        DBCompany company = DBCompany.currentCompany();
        if (company == null) return false;

        CharitySettings charitySettings = company.getCharitySettings();

        return !order.isCharityPresent() && !order.isAdditionalPayment() && !order.isRefund()
                && company.isCharityEnabled()
                && (!company.isCdpEnabled() || charitySettings.getMethod() == CharitySettings.Method.Amount)
                && !DBOrderRequest.hasRelatedOrderRequest(order);
    }

    public static ProductSearch getProductSearchType() {
        DBCompany currentCompany = DBCompany.currentCompany();

        if (currentCompany == null) return ProductSearch.SearchAllCategories;

        return ProductSearch.fromId(currentCompany.getRegisterSettings().productSearch);
    }

    /**
     * Full service restaurants always get Charge; other types use the action saved through
     * Settings, with Charge as its default.
     */
    public static ChargeButtonAction getChargeButtonAction() {
        DBCompany company = DBCompany.currentCompany();
        final boolean isFSR = DBCompany.getCurrentBusinessType() == BusinessType.FullServiceRestaurant;
        ChargeButtonAction chargeButtonAction = ChargeButtonAction.Charge;
        if (company != null && !isFSR) {
            chargeButtonAction = company.getDefaultChargeButtonAction();
        }
        return chargeButtonAction;
    }

    public void setDefaultChargeButtonAction(ChargeButtonAction action) {
        Settings.putInt(DEFAULT_CHARGE_BUTTON_ACTION, action.getActionId());
    }

    public boolean shouldGroupOrderItems() {
        return getRegisterSettings().groupOrderItemsByProduct;
    }

    /**
     * Full service restaurants default to the table view, others to the register; a saved module
     * type is used only if its module exists and is available.
     */
    public Module.Type getDefaultModuleType() {
        boolean isTableViewCompatible = getBusinessType() == BusinessType.FullServiceRestaurant;
        Module.Type defaultModuleType = isTableViewCompatible ? Module.Type.TABLE_VIEW : Module.Type.REGISTER;

        Module.Type savedModuleType = Module.Type.fromId(Settings.getInt(DEFAULT_MODULE_TYPE_ID, defaultModuleType.id));
        Module savedModule = Module.getModuleByType(savedModuleType);
        if (savedModule != null && savedModule.isAvailable()) {
            return savedModule.type;
        }

        return defaultModuleType;
    }

    public void setDefaultModuleType(Module.Type type) {
        Settings.putInt(DEFAULT_MODULE_TYPE_ID, type.id);
    }

    /**
     * The self ordering flag forces grouped discounts whatever the register setting says.
     */
    public boolean shouldGroupDiscounts() {
        return Settings.getBool("SELF_ORDERING_ACTIVE") || getRegisterSettings().groupDiscounts;
    }

    /**
     * Uses the receipt image when set, otherwise the general company image.
     */
    public String getReceiptLogoUrl() {
        if (!TextUtils.isEmpty(receiptImageUrl)) {
            return receiptImageUrl;
        }
        return imageUrl;
    }

    public String getFooterImageUrl() {
        return receiptFooterImageUrl;
    }

    /**
     * Asks Volley's ImageLoader for the image with listeners that do nothing, so the bitmap comes
     * back only if the loader can supply it at once; otherwise null is returned and the later load
     * is not delivered here.
     */
    public Bitmap getReceiptImage(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        ImageLoader loader = ImageLoadingManager.getImageLoader();
        ImageLoader.ImageContainer imageContainer = loader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        return imageContainer.getBitmap();
    }

    public Bitmap getReceiptLogo() {
        return getReceiptImage(getReceiptLogoUrl());
    }

    public Bitmap getReceiptFooterImage() {
        return getReceiptImage(getFooterImageUrl());
    }

    public int getWallpaperId() {
        return R.drawable.franpos_wallpaper_dark;
    }

    /**
     * Needs a signed in user and pin codes turned on.
     */
    public boolean isSignOutEnabled() {
        DBEmployee user = DBEmployee.getCurrentUser();

        return user != null && enablePinCode;
    }

    public boolean shouldLockOutAfterEverySale() {
        return getRegisterSettings().shouldLockOutAfterEverySale;
    }

    public boolean shouldAutoAssignSalesPerson() {
        return getRegisterSettings().autoAssignSalespersonServiceProvider;
    }

    /**
     * Only the older Food business type honors the saved flag.
     */
    public boolean isCheckPrintEnabled() {
        return getBusinessType() == BusinessType.Food && Settings.getBool(CHECK_PRINT_ENABLED);
    }

    public void setCheckPrintEnabled(boolean value) {
        Settings.putBool(CHECK_PRINT_ENABLED, value);
    }

    /**
     * Returns the stored terminal id only for the Emoney provider, otherwise "".
     */
    public String getEMoneyTerminalId() {
        return getCreditCardProvider() == MerchantType.Emoney
                ? Settings.getString(EMONEY_TERMINAL_ID, "") : "";
    }

    public void setEMoneyTerminalId(String terminalId) {
        Settings.putString(EMONEY_TERMINAL_ID, TextUtils.isEmpty(terminalId) ? "" : terminalId);
    }

    public int getDailyOrderStartCount() {
        return Settings.getInt(DAILY_ORDER_START_COUNT, 0);
    }

    public void setDailyOrderStartCount(int count) {
        Settings.putInt(DAILY_ORDER_START_COUNT, count);
    }

    public boolean isOrderReferencePromptEnabled() {
        return Settings.getBool(ORDER_REFERENCE_PROMPT_ENABLED);
    }

    public void setOrderReferencePromptEnabled(boolean value) {
        Settings.putBool(ORDER_REFERENCE_PROMPT_ENABLED, value);
    }

    public String getOrderReferencePromptText() {
        return Settings.getString(ORDER_REFERENCE_PROMPT_TEXT);
    }
    public void setOrderReferencePromptText(String value) {
        Settings.putString(ORDER_REFERENCE_PROMPT_TEXT, value);
    }
    public boolean isOrderReferencePromptDigitsOnly() {
        return Settings.getBool(ORDER_REFERENCE_PROMPT_DIGITS_ONLY, true);
    }
    public void setOrderReferencePromptDigitsOnly(boolean value) {
        Settings.putBool(ORDER_REFERENCE_PROMPT_DIGITS_ONLY, value);
    }

    public WebPaymentTask.WebPaymentType getGiftCardWebPaymentType() {
        final DBCompany.GiftCardProvider giftCardProvider = getGiftCardProvider();
        return giftCardProvider.getWebPaymentType();
    }


    public static boolean allowSaveItemsWithoutModifiers() {
        return Settings.getBool(ALLOW_SAVE_ITEMS_WITHOUT_MODIFIERS);
    }

    public static void setAllowSaveItemsWithoutModifiers(boolean value) {
        Settings.putBool(ALLOW_SAVE_ITEMS_WITHOUT_MODIFIERS, value);
    }

    /**
     * Currency rules that require cash rounding turn it on regardless of the saved flag.
     */
    public static boolean isCashRoundingEnabled() {
        return DBCurrency.isCashRoundingRequired() || Settings.getBool(CASH_ROUNDING_ENABLED);
    }

    public static void setCashRoundingEnabled(boolean value) {
        Settings.putBool(CASH_ROUNDING_ENABLED, value);
    }

    public static boolean isCashRoundingToNearest() {
        return Settings.getBool(CASH_ROUNDING_TO_NEAREST_ENABLED, true);
    }

    public static void setCashRoundingToNearestEnabled(boolean value) {
        Settings.putBool(CASH_ROUNDING_TO_NEAREST_ENABLED, value);
    }

    /**
     * Auto rounding needs rounding on; its own flag defaults to true.
     */
    public static boolean isAutoCashRoundingEnabled() {
        return isCashRoundingEnabled() && Settings.getBool(AUTO_CASH_ROUNDING_ENABLED, true);
    }

    public static void setAutoCashRoundingEnabled(boolean value) {
        Settings.putBool(AUTO_CASH_ROUNDING_ENABLED, value);
    }

    public boolean isScaleEnabled() {
        return Settings.getBool(SCALE_ENABLED);
    }

    public void setScaleEnabled(boolean value) {
        Settings.putBool(SCALE_ENABLED, value);
    }

    /**
     * @return Default value 50 (%)
     */
    public int getRegisterLayoutSetting() {
        return Settings.getInt(REGISTER_LAYOUT_PERCENTAGE, 50);
    }
    public void setRegisterLayoutSetting(int percent) {
        Settings.putInt(REGISTER_LAYOUT_PERCENTAGE, percent);
    }

    /**
     * Charge is both the Settings default and the fromId fallback.
     */
    public ChargeButtonAction getDefaultChargeButtonAction() {
        return ChargeButtonAction.fromId(Settings.getInt(DEFAULT_CHARGE_BUTTON_ACTION, ChargeButtonAction.Charge.getActionId()));
    }

    public static boolean isDemoMode() {
        DBCompany company = currentCompany();
        return company != null && company.isDemo;
    }

    public static boolean isBoardingEnabled() {
        DBCompany company = currentCompany();
        return company != null && company.enableBoarding;
    }

    public static boolean isBoardingServicesEnabled() {
        DBCompany company = currentCompany();
        return company != null && company.getBoardingSettings().enableBoardingServices;
    }

    public static boolean isDaycareServicesEnabled() {
        DBCompany company = currentCompany();
        return company != null && company.getBoardingSettings().enableDaycareServices;
    }

    public static boolean isTimeSelectionEnabledForDaycare() {
        DBCompany company = currentCompany();
        return company != null && company.getBoardingSettings().isTimeSelectionEnabledForDaycare();
    }

    /**
     * Adds the boarding grace minutes to the current time, so a 15 minute grace at 10:00 gives
     * 10:15; null without a current company.
     */
    public static java.util.Date getBoardingLateCheckoutDate() {
        DBCompany company = currentCompany();

        if (company == null) return null;

        return DateUtil.addMinutesToDate(DateUtil.now(), company.getBoardingSettings().getCheckOutGraceTime());
    }

    /**
     * A null column gives an empty BoardingSettings without calling the parser;
     * reloadBoardingSettings drops the cached object.
     */
    public BoardingSettings getBoardingSettings() {
        if (boardingSettingsCache == null) {
            boardingSettingsCache = boardingSettings == null
                    ? new BoardingSettings()
                    : BoardingSettings.fromJson(boardingSettings);
        }
        return boardingSettingsCache;
    }

    public void reloadBoardingSettings() {
        boardingSettingsCache = null;
    }

    private CharitySettings mCharitySettingsCache;
    /**
     * Parsed once per instance; reloadCharitySettings drops it.
     */
    public CharitySettings getCharitySettings() {
        if (mCharitySettingsCache == null) {
            mCharitySettingsCache = CharitySettings.fromJson(charitySettings);
        }
        return mCharitySettingsCache;
    }

    public void reloadCharitySettings() {
        mCharitySettingsCache = null;
    }

    /**
     * Needs charity enabled, the Pos bit set in applyTo, a product id, and a product row that can
     * be found.
     */
    public boolean isCharityEnabled() {
        CharitySettings charitySettings = getCharitySettings();
        return charitySettings.enabled && charitySettings.isPosPresent()
                && charitySettings.productId != null
                && charitySettings.getDBProductService() != null;
    }

    /**
     * Drops the parsed caches so the next getter parses the saved text; business type, state,
     * country, currency and default GL code caches are not reset here.
     */
    @Override
    public boolean saveWithoutRelations() {
        reloadRegisterSettings();
        reloadCdpSettings();
        reloadAstroSettings();
        reloadBoardingSettings();
        reloadAvalaraTypesCache();
        reloadSplitSettings();
        reloadFranposPaySettings();
        reloadGlobalSettings();
        reloadCharitySettings();
        reloadSystemDiscountType();
        reloadParent();
        return super.saveWithoutRelations();
    }

    public void reloadCdpSettings() {
        cdpSettings = null;
    }

    public void reloadAstroSettings() {
        mAstroConfiguration = null;
    }

    private AstroConfiguration mAstroConfiguration;
    /**
     * Parsed once; reloadAstroSettings drops it.
     */
    public AstroConfiguration getAstroConfiguration() {
        if (mAstroConfiguration == null) {
            mAstroConfiguration = AstroConfiguration.fromJson(astroConfiguration);
        }

        return mAstroConfiguration;
    }

    private RegisterSettings mRegisterSettingsCache;
    public RegisterSettings getRegisterSettings() {
        if (mRegisterSettingsCache == null) {
            mRegisterSettingsCache = RegisterSettings.fromJson(registerSettings);
        }
        return mRegisterSettingsCache;
    }

    public void reloadRegisterSettings() {
        mRegisterSettingsCache = null;
    }

    /**
     * Falls back to the default JSON when the column is null or empty.
     */
    public String getSubscriptionSettings() {
        return TextUtils.isEmpty(defaultSubscriptionSettings) ? DEFAULT_SUBSCRIPTION_SETTINGS : defaultSubscriptionSettings;
    }

    /**
     * Boarding bookings need the boarding deposit enabled with an amount; other bookings need the
     * company deposit flag and a non-null depositPercentage.
     */
    public boolean isDepositAvailable(DBBooking booking) {
        return booking.isBoardingType()
                ? getBoardingSettings().isDepositEnabled() && getBoardingSettings().hasDepositAmount()
                : enableDeposit && depositPercentage != null;
    }

    public boolean isEnableDeposit() {
        BoardingSettings boardingSettings = getBoardingSettings();
        return enableDeposit || boardingSettings.isDepositEnabled();
    }

    /**
     * Non-boarding: price 80 with depositPercentage 25 gives 20 as a percentage or 25 as a flat
     * amount; a null price counts as 0.
     */
    public double getDepositAmountFor(DBBooking booking) {
        if (booking.isBoardingType()) {
            return getBoardingSettings().getDepositAmount(booking);
        }

        double bookingPrice = booking.price != null ? booking.price : 0;
        double deposit = depositPercentage != null ? depositPercentage : 0;

        return isDepositPercentage ? bookingPrice * deposit / 100 : deposit;
    }

    public FranposPaySettings getFranposPaySettings() {
        if (mFranposPaySettings == null) {
            mFranposPaySettings = FranposPaySettings.fromJson(franposPaySettings);
        }
        return mFranposPaySettings;
    }

    private FranposPaySettings mFranposPaySettings;
    private void reloadFranposPaySettings() {
        mFranposPaySettings = null;
    }

    /**
     * Standalone refunds are limited to the unlinked refund window only when AdyenManager is the
     * payment provider.
     */
    public boolean isStandaloneRefundAllowed() {
        if (AdyenManager.isPaymentProvider()) {
            return isFranposPayUnlinkedRefundPeriod();
        }
        return true;
    }

    /**
     * The PROIMAGE chain is always inside the window; otherwise activation date plus
     * unlinkedRefundDays is the end, so activation on the 1st with 30 days allows refunds before
     * the 31st; no activation date gives false.
     */
    public boolean isFranposPayUnlinkedRefundPeriod() {
        if (Chain.forCompany(this) == Chain.PROIMAGE) return true;
        FranposPaySettings franposPaySettings = getFranposPaySettings();
        if (franposPaySettings.adyenActivationDate == null) {
            return false;
        }
        long lastRefundDate = DateUtil.addDaysToDate(franposPaySettings.adyenActivationDate, franposPaySettings.unlinkedRefundDays).getTime();
        long currentDate = DateUtil.now().getTime();
        return currentDate < lastRefundDate;
    }

    /**
     * A null column gives an empty map; parsed results are cached until reloadSystemDiscountType.
     */
    public Map<Integer, String> getSystemDiscountCodes() {
        if (mSystemDiscountCodes == null) {
            mSystemDiscountCodes = systemDiscountCodes == null
                    ? Collections.emptyMap()
                    : parseSystemDiscountCodes(systemDiscountCodes);
        }
        return mSystemDiscountCodes;
    }

    /**
     * Empty text, a null result or a parse failure all give an empty map rather than null.
     */
    private static Map<Integer, String> parseSystemDiscountCodes(String settings) {
        if (TextUtils.isEmpty(settings)) {
            return Collections.emptyMap();
        }

        try {
            java.lang.reflect.Type mapType = new TypeToken<Map<Integer, String>>(){}.getType();
            Map<Integer, String> resultMap = JsonParser.fromJson(settings, mapType);
            return resultMap != null ? resultMap : Collections.emptyMap();
        } catch (Exception e) {
            LogManager.log(e, "SystemDiscountType (Map<Integer, String>) deserialization failed");
            return Collections.emptyMap();
        }
    }

    public void reloadSystemDiscountType() {
        mSystemDiscountCodes = null;
    }

    public void reloadParent() {
        mParent = null;
    }

    /**
     * Needs a current company with online ordering available and the device flag for receiving
     * online orders.
     */
    public static boolean canReceiveOnlineOrders() {
        DBCompany company = currentCompany();
        return company != null && company.onlineOrderingAvailable && Settings.getBool("RECEIVE_ONLINE_ORDERS");
    }

    /**
     * Only the "delivery" app configuration turns these notifications off.
     */
    public static boolean canReceiveCheckInNotifications() {
        return !Settings.isAppConfig("delivery");
    }

    /**
     * Shared by every instance and keyed by permission id and rule id, so permission changes show
     * only after clearPermissionsCache.
     */
    private static Map<String, Boolean> sPermissionsCache;
    /**
     * Caches each answer under keys such as "7_12" for permission 7 and rule 12; ConcurrentHashMap
     * lets concurrent calls share the map.
     */
    public boolean hasPermission(int ruleId) {
        if (accessPermissionId == null) return false;
        if (sPermissionsCache == null) {
            sPermissionsCache = new ConcurrentHashMap<>();
        }
        String cacheKey = String.format("%s_%s", accessPermissionId, ruleId);
        return sPermissionsCache.computeIfAbsent(cacheKey, hasPermission -> DBAccessPermissionRulesMaps.hasPermission(accessPermissionId, ruleId));
    }

    /**
     * Turns off the pole display and on-device tips in Settings and the tip and line item display
     * in AdyenManager.
     */
    public static void customerDisplayRegisteredHandler() {
        Settings.putBool("POLE_DISPLAY_KEY", false);
        Settings.putBool("TIPS_ON_DEVICE_KEY", false);
        AdyenManager.setTipsOnDevice(false);
        AdyenManager.setDisplayLineItems(false);
    }

}

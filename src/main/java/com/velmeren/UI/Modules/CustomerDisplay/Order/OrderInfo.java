/*
 * Captures a snapshot of an order for a customer-facing display and carries it as JSON. On the
 * register side, the DBOrder constructor reads items, totals, discounts, customer and appointment
 * details, related-product suggestions and advertisements from the order and from settings.
 * Callers then fill payment-stage values such as tips, waiver, product offers, message and balance
 * through setters. toJson writes each field under a fixed string key, with nested objects and
 * lists encoded as JSON text by one shared Gson instance, and the JSONObject constructor reads the
 * same keys back. The two directions must change together: a key or Gson adapter changed on one
 * side only leaves the matching field empty or undecodable on the other.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMemorableSettings;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Serializable {
    public static final String CUSTOMER_DISPLAY_ORDER_INFO_KEY = "CUSTOMER_DISPLAY_ORDER_INFO_KEY";
    public static final String CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE = "CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE";

    /**
     * The private keys below are the wire format shared by toJson and the JSONObject constructor;
     * a value written under a key must be read back under the same key and with a matching type.
     */
    private static final String ORDER_ID_KEY = "ORDER_ID_KEY";
    private static final String CUSTOMER_INFO_KEY = "CUSTOMER_INFO_KEY";
    private static final String ITEMS_KEY = "ITEMS_KEY";
    private static final String TOTALS_KEY = "TOTALS_KEY";
    private static final String TIPS_INFO_KEY = "TIPS_INFO_KEY";
    private static final String WAIVER_INFO_KEY = "WAIVER_INFO_KEY";
    private static final String PRODUCT_OFFER_INFO_KEY = "PRODUCT_OFFER_INFO_KEY";
    private static final String STATE_KEY = "STATE_KEY";
    private static final String TOTAL_KEY = "TOTAL_KEY";
    private static final String SERVICE_FEE_KEY = "SERVICE_FEE_KEY";
    private static final String TIPS_AMOUNT_KEY = "TIPS_AMOUNT_KEY";
    private static final String ORDER_TIPS_AMOUNT_KEY = "ORDER_TIPS_AMOUNT_KEY";
    private static final String CUSTOMER_TOTAL_KEY = "CUSTOMER_TOTAL_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String PAYMENT_METHOD_KEY = "PAYMENT_METHOD_KEY";
    private static final String BALANCE_DUE_KEY = "BALANCE_DUE_KEY";
    private static final String DISCOUNTS_KEY = "DISCOUNTS_KEY";
    private static final String APPLIED_LOYALTY_DISCOUNTS_KEY = "APPLIED_LOYALTY_DISCOUNTS_KEY";
    private static final String AUTO_PRINT_RECEIPT_KEY = "AUTO_PRINT_RECEIPT_KEY";
    private static final String SKIP_RECEIPT_KEY = "SKIP_RECEIPT_KEY";
    private static final String FINALIZED_KEY = "FINALIZED_KEY";
    private static final String MEMORABLE_MOMENTS_KEY = "MEMORABLE_MOMENTS_KEY";
    private static final String ITEMS_COUNT_KEY = "ITEMS_COUNT_KEY";
    private static final String DISCOUNTED_PAYMENT_METHODS_KEY = "DISCOUNTED_PAYMENT_METHODS_KEY";
    private static final String RELATED_PRODUCTS_INFO_KEY = "RELATED_PRODUCTS_INFO_KEY";
    private static final String ADS_INFO_KEY = "ADS_INFO_KEY";
    private static final String CHARITY_SETTINGS_KEY = "CHARITY_SETTINGS_KEY";
    private static final String CHARITY_AMOUNT_KEY = "CHARITY_AMOUNT_KEY";

    /**
     * One Gson instance serves both encoding and decoding, so the tip-settings and tip-level
     * adapters apply the same way in both directions.
     */
    private static final Gson sGson = createGson();

    private String mOrderId;
    private CustomerInfo mCustomerInfo;
    private List<ItemInfo> mItemsInfo;
    private List<TotalInfo> mTotalsInfo;
    private List<RelatedProductInfo> mRelatedProductsInfo;
    private List<AdInfo> mAdsInfo;
    /**
     * The JSONObject constructor defaults this to SALE, and toJson calls getId on it, so it must
     * be set before serializing.
     */
    private CustomerDisplayServer.State mRegisterState;
    private TipsInfo mTipsInfo;
    private WaiverInfo mWaiverInfo;
    private ProductOfferInfo mProductOfferInfo;
    /**
     * In the DBOrder constructor, both this and mCustomerTotal include the value of any CDP total
     * row.
     */
    private double mTotal;
    private double mServiceFee;
    /**
     * Set only through setPaymentTipAmount or from JSON, while mOrderTipAmount comes from the
     * order itself.
     */
    private double mPaymentTipAmount;
    private double mOrderTipAmount;
    private double mCustomerTotal;
    private String mMessage;
    private String mPaymentMethod;
    private double mBalanceDue;
    private List<DiscountInfo> mDiscountsInfo;
    private List<Integer> mAppliedLoyaltyDiscounts;
    private boolean mAutoPrintReceipt;
    private boolean mSkipReceipt;
    private boolean mIsFinalized;
    private boolean mHasEnabledMemorableMoments;
    /**
     * Taken from order.getItemsAbsCount, so it can differ from the size of mItemsInfo.
     */
    private int mItemsCount;
    private List<PaymentMethodInfo> mDiscountedPaymentMethods;
    private double mCharityAmount;
    private DBCompany.CharitySettings mCharitySettings;

    /**
     * Gson matches a type adapter registered with a generic Type only against that exact type, so
     * the level adapter applies to ArrayList<DBTip.Level> and not to other list types of levels.
     */
    private static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(DBTipSettings.class, new TipsInfo.TipsSettingsAdapter());
        Type type = new TypeToken<ArrayList<DBTip.Level>>() {}.getType();
        gsonBuilder.registerTypeAdapter(type, new TipsInfo.TipsLevelsAdapter());

        return gsonBuilder.create();
    }

    /**
     * Leaves every field at its default; both other constructors call it first.
     */
    public OrderInfo() {
    }

    /**
     * Fields not derived here (payment tip, message, payment method, balance due, tips, waiver,
     * product offers, charity settings, discounted payment methods) stay at their defaults until
     * their setters run.
     */
    public OrderInfo(DBOrder order, CustomerDisplayServer.State orderRegisterState) {
        this();

        DBCustomer orderCustomer = order.getCustomer();
        List<ItemInfo> itemsInfo = new ArrayList<>();
        List<TotalInfo> totalsInfo = new ArrayList<>();
        List<DiscountInfo> discountsInfo = new ArrayList<>();
        List<Integer> appliedLoyaltyDiscounts = new ArrayList<>();

        mOrderId = order.mobileId.toString();
        mCharityAmount = order.getCharityAmount();
        // Both lists must exist before the item loop, because addItemRelatedProducts and
        // addItemCategoryAds append to them directly.
        mRelatedProductsInfo = new ArrayList<>();
        mAdsInfo = new ArrayList<>();

        // One preview-mode ReceiptSettings is shared by every ItemInfo built in the loop.
        ReceiptSettings receiptSettings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PREVIEW);
        for (DBOrderItem orderItem : order.getItems()) {
            ItemInfo itemInfo = new ItemInfo(orderItem, receiptSettings);
            itemsInfo.add(itemInfo);

            addItemRelatedProducts(orderItem);
            addItemCategoryAds(orderItem);
        }

        // Uncategorized ads that are current are appended after the per-item category ads, without
        // the duplicate check those get, so category ads come first in the list.
        mAdsInfo.addAll(ListHelper.select(getCurrentAdvertisements(DBCategory.getUncategorizedAds()),
                new ListHelper.ItemDelegate<DBAdvertisements, AdInfo>() {
                    @Override
                    public AdInfo getItem(DBAdvertisements item) {
                        return new AdInfo(item);
                    }
                }));

        // Holds the value of the CDP row; since each match overwrites it, the last CDP row wins if
        // there are several.
        double totalCustTotalValue = 0;

        for (DBOrder.OrderTotal orderTotal : order.getOrderTotals()) {
            DBOrder.OrderTotal.Type orderTotalType = orderTotal.getType();
            // The TOTAL row is skipped because the total travels separately in mTotal; the TAX row
            // is dropped when prices already include tax, so a tax-inclusive order shows no tax
            // line.
            if (orderTotalType == DBOrder.OrderTotal.Type.TOTAL ||
                    (orderTotalType == DBOrder.OrderTotal.Type.TAX &&
                            order.isPriceIncludeTax())) {
                continue;
            }

            if(orderTotalType == DBOrder.OrderTotal.Type.CDP)
                totalCustTotalValue = orderTotal.getValue();

            TotalInfo totalInfo = new TotalInfo(orderTotal);
            // Values are turned into currency text here, so the display receives ready-to-show
            // strings.
            totalInfo.setValue(Money.formatCurrency(orderTotal.getValue()));
            totalsInfo.add(totalInfo);
        }

        // The charity row is appended after all order totals, with the localized label and an
        // amount taken from mCharityAmount rather than from the order's totals list.
        if (order.isCharityPresent()) {
            DBOrder.OrderTotal charityOrderTotal = new DBOrder.OrderTotal(
                    DBOrder.OrderTotal.Type.CHARITY,
                    LocalizationManager.getString(R.string.charity),
                    mCharityAmount
            );
            TotalInfo totalInfo = new TotalInfo(charityOrderTotal);
            totalsInfo.add(totalInfo);
        }

        final DBOrder.OrderCustomerInfo orderCustomerInfo = order.getCustomerInfo();
        // A valid DBCustomer gives the full customer record; otherwise the order's own customer
        // info is used only if it has a cell phone or passes isThanxUserValid; otherwise
        // mCustomerInfo stays null.
        if (DBCustomer.isValidCustomer(orderCustomer)) {
            mCustomerInfo = new CustomerInfo(orderCustomer, orderCustomerInfo);

            List<DBBooking> bookings = order.getBookings();
            // Appointment fields are filled only when the order has bookings and also reports an
            // upcoming appointment; otherwise visibility stays at CustomerInfo's default.
            if (!bookings.isEmpty()) {
                DBOrder.UpcomingAppointmentInfo upcomingAppointmentInfo = order.getUpcomingAppointmentInfo();
                if (upcomingAppointmentInfo != null) {
                    mCustomerInfo.setUpcomingAppointmentVisible(true);
                    mCustomerInfo.setNextAppointmentDate(upcomingAppointmentInfo.date);
                    mCustomerInfo.setNextAppointmentEmployee(upcomingAppointmentInfo.employee);
                    mCustomerInfo.setNextAppointmentCustomer(upcomingAppointmentInfo.customer);
                    mCustomerInfo.setNextAppointmentService(upcomingAppointmentInfo.service);
                }
            }

        } else if (orderCustomerInfo != null && (!TextUtils.isEmpty(orderCustomerInfo.cellPhone) || orderCustomerInfo.isThanxUserValid())) {
            mCustomerInfo = new CustomerInfo(orderCustomerInfo);
        }

        for (DBOrderItem discountItem : order.getDiscountItems()) {
            DiscountInfo discountInfo = new DiscountInfo(discountItem);
            discountsInfo.add(discountInfo);
        }

        // Ids are collected only for point-based loyalty programs; otherwise the list stays empty
        // rather than null.
        if (DBLoyaltyProgram.isPointBasedDiscount()) {
            List<DBDiscount> loyaltyDiscounts = order.getAppliedLoyaltyDiscounts();
            appliedLoyaltyDiscounts = ListHelper.select(loyaltyDiscounts, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
                @Override
                public Integer getItem(DBDiscount item) {
                    return item.id;
                }
            });
        }

        boolean isAutoPrintReceiptEnabled = Settings.getBool("autoPrintReceipt", false);
        boolean isSkipReceiptScreenEnabled = Settings.getBool("SKIP_RECEIPT_SCREEN", false);
        // Skipping holds only when the setting is on and its timeout is exactly 0; for example,
        // SKIP_RECEIPT_SCREEN true with a timeout of 5 gives false.
        isSkipReceiptScreenEnabled = isSkipReceiptScreenEnabled && Settings.getInt("SKIP_RECEIPT_SCREEN_TIMEOUT") == 0;

        mItemsInfo = itemsInfo;
        mTotalsInfo = totalsInfo;
        mDiscountsInfo = discountsInfo;
        mAppliedLoyaltyDiscounts = appliedLoyaltyDiscounts;
        mRegisterState = orderRegisterState;
        // Both totals add the captured CDP value; for example, an order total of 20.00 with a CDP
        // row of 0.60 gives mTotal 20.60, and with no CDP row 0 is added.
        mCustomerTotal = Money.add(order.getCustomerTotal(), totalCustTotalValue);
        mTotal = Money.add(order.getTotal(), totalCustTotalValue);
        mServiceFee = order.getServiceFee();
        mOrderTipAmount = order.getTipAmount();
        mAutoPrintReceipt = isAutoPrintReceiptEnabled;
        mSkipReceipt = isSkipReceiptScreenEnabled;
        mIsFinalized = order.isFinalized();
        mItemsCount = order.getItemsAbsCount();
        mHasEnabledMemorableMoments = DBMemorableSettings.hasEnabledMemorableMoments();
    }

    /**
     * Keeps only ads whose isActualForThisMoment is true at call time, so the result depends on
     * when the snapshot is built.
     */
    private List<DBAdvertisements> getCurrentAdvertisements(List<DBAdvertisements> uncategorizedAds) {
        return ListHelper.filter(uncategorizedAds, new ListHelper.ItemDelegate<DBAdvertisements, Boolean>() {
            @Override
            public Boolean getItem(DBAdvertisements item) {
                return item.isActualForThisMoment();
            }
        });
    }

    /**
     * Rebuilds a snapshot from the object written by toJson; the state is set before the null
     * check, so a null json yields a SALE snapshot with every other field at its default.
     */
    public OrderInfo(JSONObject json) {
        this();
        mRegisterState = CustomerDisplayServer.State.SALE;

        if (json == null) return;

        // Customer info is read only when its key is present and otherwise stays null.
        if (json.has(CUSTOMER_INFO_KEY)) {
            mCustomerInfo = sGson.fromJson(json.optString(CUSTOMER_INFO_KEY), CustomerInfo.class);
        }

        Type itemsInfoType = new TypeToken<List<ItemInfo>>() {}.getType();
        Type totalsInfoType = new TypeToken<List<TotalInfo>>() {}.getType();
        Type discountsInfoType = new TypeToken<List<DiscountInfo>>() {}.getType();
        Type loyaltyDiscountsInfoType = new TypeToken<List<Integer>>() {}.getType();
        Type discountedPaymentMethodsType = new TypeToken<List<PaymentMethodInfo>>() {}.getType();

        // For a missing key, optString returns an empty string, which Gson decodes to null; the
        // text "null" that toJson writes for an absent object also decodes to null, and the list
        // getters later replace such nulls with empty lists.
        mItemsInfo = sGson.fromJson(json.optString(ITEMS_KEY), itemsInfoType);
        mTotalsInfo = sGson.fromJson(json.optString(TOTALS_KEY), totalsInfoType);
        mDiscountsInfo = sGson.fromJson(json.optString(DISCOUNTS_KEY), discountsInfoType);
        mAppliedLoyaltyDiscounts = sGson.fromJson(json.optString(APPLIED_LOYALTY_DISCOUNTS_KEY), loyaltyDiscountsInfoType);
        mDiscountedPaymentMethods = sGson.fromJson(json.optString(DISCOUNTED_PAYMENT_METHODS_KEY), discountedPaymentMethodsType);
        // optInt returns 0 for a missing key, so the state then becomes whatever stateFromId maps
        // 0 to, replacing the SALE default.
        mRegisterState = CustomerDisplayServer.State.stateFromId(json.optInt(STATE_KEY));
        mOrderId = json.optString(ORDER_ID_KEY);
        // optDouble returns NaN for a missing or non-numeric value, so amounts absent from the
        // JSON become NaN rather than 0.
        mTotal = json.optDouble(TOTAL_KEY);
        mServiceFee = json.optDouble(SERVICE_FEE_KEY);
        mPaymentTipAmount = json.optDouble(TIPS_AMOUNT_KEY);
        mOrderTipAmount = json.optDouble(ORDER_TIPS_AMOUNT_KEY);
        mCustomerTotal = json.optDouble(CUSTOMER_TOTAL_KEY);
        mCharityAmount = json.optDouble(CHARITY_AMOUNT_KEY);
        mMessage = json.optString(MESSAGE_KEY);
        mPaymentMethod = json.optString(PAYMENT_METHOD_KEY);
        mBalanceDue = json.optDouble(BALANCE_DUE_KEY);
        mAutoPrintReceipt = json.optBoolean(AUTO_PRINT_RECEIPT_KEY);
        mSkipReceipt = json.optBoolean(SKIP_RECEIPT_KEY);
        mIsFinalized = json.optBoolean(FINALIZED_KEY);
        mHasEnabledMemorableMoments = json.optBoolean(MEMORABLE_MOMENTS_KEY);
        mItemsCount = json.optInt(ITEMS_COUNT_KEY);

        mTipsInfo = sGson.fromJson(json.optString(TIPS_INFO_KEY), TipsInfo.class);
        mCharitySettings = sGson.fromJson(json.optString(CHARITY_SETTINGS_KEY), DBCompany.CharitySettings.class);

        // Related products, ads, waiver and product offer are assigned only when their key is
        // present; otherwise related products and ads stay null here, whereas the DBOrder
        // constructor starts them as empty lists.
        if(json.has(RELATED_PRODUCTS_INFO_KEY)) {
            Type relatedProductsType = new TypeToken<List<RelatedProductInfo>>() {}.getType();
            mRelatedProductsInfo = sGson.fromJson(json.optString(RELATED_PRODUCTS_INFO_KEY), relatedProductsType);
        }

        if(json.has(ADS_INFO_KEY)) {
            Type adsType = new TypeToken<List<AdInfo>>() {}.getType();
            mAdsInfo = sGson.fromJson(json.optString(ADS_INFO_KEY), adsType);
        }

        if (json.has(WAIVER_INFO_KEY)) {
            mWaiverInfo = sGson.fromJson(json.optString(WAIVER_INFO_KEY), WaiverInfo.class);
        }

        if (json.has(PRODUCT_OFFER_INFO_KEY)) {
            mProductOfferInfo = sGson.fromJson(json.optString(PRODUCT_OFFER_INFO_KEY), ProductOfferInfo.class);
        }
    }

    public void setCustomerInfo(final CustomerInfo customerInfo) {
        mCustomerInfo = customerInfo;
    }

    /**
     * Adds the item's current category ads, except those whose SKU the order already contains and
     * those equal, by AdInfo.equals, to one already listed; an item without an order reference
     * adds nothing.
     */
    private void addItemCategoryAds(DBOrderItem orderItem) {
        List<DBAdvertisements> ads = orderItem.getAds();

        if (ads == null) return;

        for (DBAdvertisements ad : ads) {
            if (!ad.isActualForThisMoment()) continue;

            if (orderItem.getOrder() != null && !orderContainsProductSku(orderItem.getOrder(), ad.sku)) {
                AdInfo adInfo = new AdInfo(ad);

                if (mAdsInfo.contains(adInfo)) continue;

                mAdsInfo.add(adInfo);
            }
        }
    }

    /**
     * For each related entry of the item's product, skips targets already in the order or not
     * found by id. It fills a blank image and a null price from the target product, then adds a
     * RelatedProductInfo titled with the target's name unless an equal one is already listed.
     */
    private void addItemRelatedProducts(DBOrderItem orderItem) {
        DBProductService productService = orderItem.getProductService();

        if (productService == null) return;

        List<DBRelatedProduct> relatedProducts = DBRelatedProduct.findByIdFromCache(productService.id);
        for (DBRelatedProduct product : relatedProducts) {
            if (orderItem.getOrder() != null && !orderContainsProduct(orderItem.getOrder(), product.productId2)) {
                DBProductService productInOffer = SyncableEntity.findById(DBProductService.class, product.productId2);

                if (productInOffer == null) continue;

                // Prefers ecommerceImageUrl and falls back to imageUrl before conversion to a
                // large image URL; these writes, and the price below, go onto the DBRelatedProduct
                // objects returned by the cache lookup.
                if (TextUtils.isEmpty(product.imageUrl)) {
                    String imageUrl = TextUtils.isEmpty(productInOffer.ecommerceImageUrl) ? productInOffer.imageUrl : productInOffer.ecommerceImageUrl;
                    product.imageUrl = LocalizationManager.convertToLargeImageUrl(imageUrl);
                }

                if (product.price == null) {
                    product.price = productInOffer.price;
                }

                RelatedProductInfo relatedProductInfo = new RelatedProductInfo(product);
                relatedProductInfo.setProductTitle(productInOffer.name);

                if (!mRelatedProductsInfo.contains(relatedProductInfo)) {
                    mRelatedProductsInfo.add(relatedProductInfo);
                }
            }
        }
    }

    /**
     * Linear scan over the order's items; equals boxes the int for comparison with the Integer
     * productId, and items with a null productId never match.
     */
    private boolean orderContainsProduct(DBOrder order, int productId) {
        for (DBOrderItem orderItem : order.getItems()) {
            if (orderItem.productId != null && orderItem.productId.equals(productId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An ad whose sku is null never matches here, so it counts as not in the order.
     */
    private boolean orderContainsProductSku(DBOrder order, String sku) {
        for (DBOrderItem orderItem : order.getItems()) {
            if (orderItem.sku != null && orderItem.sku.equals(sku)) {
                return true;
            }
        }

        return false;
    }

    public String getPaymentMethod() {
        return mPaymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        mPaymentMethod = paymentMethod;
    }

    public double getBalanceDue() {
        return mBalanceDue;
    }

    public void setBalanceDue(double balanceDue) {
        mBalanceDue = balanceDue;
    }

    public List<RelatedProductInfo> getRelatedProductsInfo() {
        return mRelatedProductsInfo;
    }

    public List<AdInfo> getAdsInfo() {
        return mAdsInfo;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public CustomerDisplayServer.State getRegisterState() {
        return mRegisterState;
    }

    public void setRegisterState(CustomerDisplayServer.State registerState) {
        mRegisterState = registerState;
    }

    public TipsInfo getTipsInfo() {
        return mTipsInfo;
    }

    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsInfo = tipsInfo;
    }

    public double getCharityAmount() { return mCharityAmount; }

    public DBCompany.CharitySettings getCharitySettings() {
        return mCharitySettings;
    }

    public void setCharitySettings(DBCompany.CharitySettings charitySettings )
    {
        mCharitySettings = charitySettings;
    }

    public WaiverInfo getWaiverInfo() {
        return mWaiverInfo;
    }

    public ProductOfferInfo getProductOfferInfo() {
        return mProductOfferInfo;
    }

    /**
     * True only when an offer is set and its product list is non-null and non-empty.
     */
    public boolean hasProductOffers() {
        return mProductOfferInfo != null && mProductOfferInfo.getProducts() != null && !mProductOfferInfo.getProducts().isEmpty();
    }

    public void setProductOfferInfo(ProductOfferInfo productOfferInfo) {
        mProductOfferInfo = productOfferInfo;
    }

    public void setWaiverInfo(WaiverInfo waiverInfo) {
        mWaiverInfo = waiverInfo;
    }

    public double getOrderTipAmount() { return mOrderTipAmount; }

    public double getPaymentTipAmount() { return mPaymentTipAmount; }

    public void setPaymentTipAmount(double tipAmount) { mPaymentTipAmount = tipAmount; }

    public double getCustomerTotal() {
        return mCustomerTotal;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public CustomerInfo getCustomerInfo() {
        return mCustomerInfo;
    }

    public List<ItemInfo> getItemsInfo() {
        // The list getters store an empty list in place of null, so they never return null, and
        // toJson writes [] rather than null for these lists.
        if (mItemsInfo == null) {
            mItemsInfo = new ArrayList<>();
        }
        return mItemsInfo;
    }

    public List<TotalInfo> getTotalsInfo() {
        if (mTotalsInfo == null) {
            mTotalsInfo = new ArrayList<>();
        }
        return mTotalsInfo;
    }

    public List<DiscountInfo> getDiscountsInfo() {
        if (mDiscountsInfo == null) {
            mDiscountsInfo = new ArrayList<>();
        }
        return mDiscountsInfo;
    }

    public List<Integer> getAppliedLoyaltyDiscounts() {
        if (mAppliedLoyaltyDiscounts == null) {
            mAppliedLoyaltyDiscounts = new ArrayList<>();
        }
        return mAppliedLoyaltyDiscounts;
    }

    public void setDiscountedPaymentMethods(List<PaymentMethodInfo> discountedPaymentMethods) {
        // A null or empty list is stored as null, so callers of the getter need to test only for
        // null to detect that there are no discounted methods.
        if (discountedPaymentMethods == null || discountedPaymentMethods.isEmpty()) {
            mDiscountedPaymentMethods = null;
        } else {
            mDiscountedPaymentMethods = discountedPaymentMethods;
        }
    }

    public List<PaymentMethodInfo> getDiscountedPaymentMethods() {
        return mDiscountedPaymentMethods;
    }

    public double getTotal() {
        return mTotal;
    }

    public void setTotal(double total) {
        mTotal = total;
    }

    public double getServiceFee() {
        return mServiceFee;
    }

    public boolean isAutoPrintReceiptEnabled() {
        return mAutoPrintReceipt;
    }

    public boolean isSkipReceiptEnabled() {
        return mSkipReceipt;
    }

    public boolean isIsFinalized() {
        return mIsFinalized;
    }

    public boolean hasEnabledMemorableMoments() {
        return mHasEnabledMemorableMoments;
    }

    public int getItemsCount() {
        return mItemsCount;
    }

    /**
     * Nested objects and lists are encoded to JSON text first and stored as strings, which the
     * JSONObject constructor reads with optString and decodes with the same Gson.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        final Gson gson = sGson;
        // Gson encodes a null object as the text "null", which putOpt still stores and the reader
        // decodes back to null.
        String customerInfoJson = gson.toJson(getCustomerInfo());
        String tipsInfoJson = gson.toJson(getTipsInfo());
        String charitySettingJson = gson.toJson(getCharitySettings());

        JsonElement itemsInfo = gson.toJsonTree(getItemsInfo());
        JsonElement totalsInfo = gson.toJsonTree(getTotalsInfo());
        JsonElement discountsInfo = gson.toJsonTree(getDiscountsInfo());
        JsonElement loyaltyDiscountsInfo = gson.toJsonTree(getAppliedLoyaltyDiscounts());
        JsonElement relatedProducts = gson.toJsonTree(getRelatedProductsInfo());
        JsonElement adsInfo = gson.toJsonTree(getAdsInfo());
        JsonElement discountedPaymentMethods = gson.toJsonTree(getDiscountedPaymentMethods());
        JsonElement waiverInfo = gson.toJsonTree(getWaiverInfo());
        JsonElement productOfferInfo = gson.toJsonTree(getProductOfferInfo());

        // putOpt skips only null values, so a null order id, message or payment method leaves its
        // key out and the reader gets an empty string. A NaN or infinite double makes put throw
        // JSONException; the catch logs a warning and returns the keys written up to that point.
        // For example, a snapshot rebuilt from JSON without TOTAL_KEY has mTotal NaN, so its
        // output stops after STATE_KEY.
        try {
            json.putOpt(ORDER_ID_KEY, mOrderId);
            json.putOpt(CUSTOMER_INFO_KEY, customerInfoJson);
            json.putOpt(ITEMS_KEY, itemsInfo.toString());
            json.putOpt(TOTALS_KEY, totalsInfo.toString());
            json.put(DISCOUNTS_KEY, discountsInfo.toString());
            json.put(APPLIED_LOYALTY_DISCOUNTS_KEY, loyaltyDiscountsInfo.toString());
            json.putOpt(TIPS_INFO_KEY, tipsInfoJson);
            // Calls getId on the register state, so that state must be non-null when toJson runs.
            json.put(STATE_KEY, getRegisterState().getId());
            json.put(TOTAL_KEY, mTotal);
            json.put(SERVICE_FEE_KEY, mServiceFee);
            json.put(TIPS_AMOUNT_KEY, mPaymentTipAmount);
            json.put(ORDER_TIPS_AMOUNT_KEY, mOrderTipAmount);
            json.put(CUSTOMER_TOTAL_KEY, mCustomerTotal);
            json.putOpt(MESSAGE_KEY, mMessage);
            json.putOpt(PAYMENT_METHOD_KEY, mPaymentMethod);
            json.putOpt(BALANCE_DUE_KEY, mBalanceDue);
            json.put(AUTO_PRINT_RECEIPT_KEY, mAutoPrintReceipt);
            json.put(SKIP_RECEIPT_KEY, mSkipReceipt);
            json.put(FINALIZED_KEY, mIsFinalized);
            json.put(MEMORABLE_MOMENTS_KEY, mHasEnabledMemorableMoments);
            json.put(ITEMS_COUNT_KEY, mItemsCount);
            // Stored as a JsonElement rather than as text; the reader's optString takes its string
            // form, which is the JSON text, and it is JsonNull when no discounted methods are set.
            json.put(DISCOUNTED_PAYMENT_METHODS_KEY, discountedPaymentMethods);
            json.put(RELATED_PRODUCTS_INFO_KEY, relatedProducts.toString());
            json.put(ADS_INFO_KEY, adsInfo.toString());
            json.putOpt(WAIVER_INFO_KEY, waiverInfo.toString());
            json.putOpt(PRODUCT_OFFER_INFO_KEY, productOfferInfo.toString());
            json.putOpt(CHARITY_SETTINGS_KEY, charitySettingJson);
            // The boxed double is never null, so this key is always written unless the amount is
            // NaN or infinite, which throws like put.
            json.putOpt(CHARITY_AMOUNT_KEY, mCharityAmount);
        } catch (JSONException ex) {
            Log.w(getClass().getSimpleName(), "Failed to create json representation");
        }
        return json;
    }
}

/*
 * Builds and carries one order as a kitchen display sees it, and moves it between devices and the
 * local database. The first constructor filters a DBOrder's items by the display device's
 * categories, order sources and order types, and derives the header text, order type label and
 * summary tags. toJson turns that into a JSON message; the JSON constructor on the receiving side
 * rewrites the order's kitchen order item and production item rows, keeping quantities already
 * completed. Display item lists are read back from those rows, grouped, sorted and cached in
 * mItemsInfo. save, fromOrder and complete persist the order as a DBOrder row and mark it and its
 * rows completed.
 */
package com.velmeren.UI.Modules.KitchenDisplay.Order;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance comes from one of two paths. The DBOrder constructor fills mKitchenOrderItems and
 * mKitchenProductionItems in memory. The JSON constructor and fromOrder leave both lists null and
 * write or read the item rows in the database instead.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class OrderInfo implements Serializable {

    public ArrayList<ArrayList<ItemInfo>> groupedItems;
    public boolean isScheduledToBeCompleted = false;
    // These keys name fields in the JSON written by toJson and read by the JSON constructor.
    // Several of them are also reused inside the customAttributes string that save writes and
    // fromOrder reads.
    private final static String ORDER_ID_KEY = "ORDER_ID_KEY";
    private final static String ORDER_TYPE_KEY = "ORDER_TYPE_KEY";
    private final static String ORDER_SOURCE_KEY = "ORDER_SOURCE_KEY";
    private final static String DEVICE_NAME_KEY = "DEVICE_NAME_KEY";
    private final static String ORDER_REFERENCE_KEY = "ORDER_REFERENCE_KEY";
    private final static String DESCRIPTION_KEY = "DESCRIPTION_KEY";
    private final static String ORDER_DATE_KEY = "ORDER_DATE_KEY";
    private final static String KITCHEN_ORDER_ITEMS_KEY = "KITCHEN_ORDER_ITEMS_KEY";
    private final static String PRODUCTION_ITEMS_KEY = "PRODUCTION_ITEMS_KEY";
    private final static String ITEMS_GROUPING_KEY = "ITEMS_GROUPING_KEY";
    private final static String BUNDLE_NAME_KEY = "BUNDLE_NAME_KEY";
    private final static String FORCE_UPDATE_KEY = "FORCE_UPDATE_KEY";
    // The stored key text differs from the constant's name. Anything already saved under
    // "ORDER_ONHOLD_KEY" is read back through this constant, so changing the string would stop
    // existing data from being read.
    private final static String ORDER_READY_FOR_PREP_KEY = "ORDER_ONHOLD_KEY";
    private final static String QUEUE_POSITION_KEY = "QUEUE_POSITION_KEY";
    private final static String SUMMARY_TAGS_KEY = "SUMMARY_TAGS_KEY";
    private final static String ORDER_VOIDED_KEY = "ORDER_VOIDED_KEY";
    public static final String KITCHEN_DISPLAY_ORDER_INFO_KEY = "KITCHEN_DISPLAY_ORDER_INFO_KEY";
    public static final String KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE = "KITCHEN_DISPLAY_ORDER_INFO_DID_ARRIVE";
    static public final String EXPEDITOR_DISPLAY_ORDER_INFO_DID_ARRIVE = "EXPEDITOR_DISPLAY_ORDER_INFO_DID_ARRIVE";

    // One pattern is used both to write dates (toJson, save, fromOrder) and to parse them (JSON
    // constructor). It has no milliseconds, so a date that passes through JSON is truncated to
    // whole seconds.
    private static SimpleDateFormat sReceiptDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // When this comes from JSON, optInt yields 0 if the key is absent. getOrderSource then
    // resolves id 0 through DBOrder.OrderSource.fromId.
    private Integer mOrderSourceId;
    private String mOrderType;
    private String mOrderId;
    private String mOrderReference;
    private String mDescription;
    private Date mDate;
    // Only the DBOrder constructor fills this list, with the device-filtered printable items;
    // toJson serializes it. It stays null on instances built from JSON.
    private List<DBKitchenOrderItem> mKitchenOrderItems;
    private List<DBKitchenProductionItem> mKitchenProductionItems;
    // Cache of display items read from the database by getItemsInfo. Null means the next
    // getItemsInfo call queries again.
    private List<ItemInfo> mItemsInfo;
    // When true, the JSON constructor also deletes rows already marked completed before inserting
    // the arrived items, instead of keeping them.
    private boolean mForcedUpdate = false;
    private boolean mItemsGrouping = true;
    private boolean mBundleNameEnabled = false;
	private boolean mDisplayedInTopQueue = true;
    private String mDeviceName;
    // Order dates earlier than this cutoff, in epoch milliseconds, are treated as invalid by
    // getOrderElapsedTime.
    private static long JANUARY_1_2018 = 1514764800000L;
    // Stays null rather than empty when no tag applies; toJson and save write the key only when
    // this list is non-empty.
    private List<String> mSummaryTags;
    private boolean mIsVoided = false;
    // Used by canBeBumped: 180 seconds, so an order may be bumped once more than three minutes
    // have passed since mDate.
    private static int ORDER_ELAPSE_THRESHOLD_IN_SECONDS = 180;
    // Gates the elapsed-time display and bumping. The DBOrder constructor sets it for orders that
    // are on hold with a hold date, complete, or online.
    private boolean mIsReadyForPreparation = false;
    // Appended to the order reference by getOrderReferenceWithGroupLabel, e.g. reference "#42"
    // with label "A" gives "#42 - A".
    public String groupLabel;
    // When set, areAllItemsCompleted checks this order's cached items instead of its own.
    public OrderInfo groupOrderInfo;

    // Sort used on mItemsInfo. With the Category option, items are ordered by category display
    // order, then by category id. With the Name option, they are ordered by product name. Creation
    // time breaks any remaining tie, and it is the only key for any other option.
    private static Comparator<ItemInfo> sItemInfoComparator = new Comparator<ItemInfo>() {
        @Override
        public int compare(ItemInfo itemInfo1, ItemInfo itemInfo2) {
            int result = 0;
            // The current device's option is read on every comparison, so a sort always follows
            // the setting that is active at that moment.
            DBKitchenDisplayDevice.SortOption sortOption =
                    DBKitchenDisplayDevice.currentDisplayDevice().getSortOption();

            if (sortOption == DBKitchenDisplayDevice.SortOption.Category) {
                result = itemInfo1.getCategoryDisplayOrder().compareTo(itemInfo2.getCategoryDisplayOrder());

                if (result == 0) {
                    result = itemInfo1.getCategoryId().compareTo(itemInfo2.getCategoryId());
                }
            } else if (sortOption == DBKitchenDisplayDevice.SortOption.Name) {
                result = itemInfo1.getProductName().compareTo(itemInfo2.getProductName());
            }

            if (result == 0) {
                result = itemInfo1.getCreatedOn().compareTo(itemInfo2.getCreatedOn());
            }

            return result;
        }
    };

    // Builds the order for one display device. An order whose source or type the device does not
    // accept still yields an OrderInfo, with no items, a zero item count and no summary tags.
    // Items are kept only if their category is allowed and isPrintableToKitchen(true) holds.
    public OrderInfo(DBOrder order, List<DBOrderItem> orderItems, DBKitchenDisplayDevice displayDevice) throws IllegalStateException {
        final List<DBCategory> deviceCategories = displayDevice.getCategories();
        final List<DBOrder.OrderSource.DisplayOrderSource> orderSources = displayDevice.getDisplayOrderSources();
        final List<DBOrderType> orderTypes = displayDevice.getOrderTypes();
        // A null source list means every source is accepted. Otherwise at least one configured
        // display source must match the order's source.
        boolean isOrderSourceAllowed = orderSources == null ||
                CollectionsKt.any(orderSources,
                    displayOrderSource -> displayOrderSource.hasOrderSource(
                            DBOrder.OrderSource.fromId(order.orderSourceId)));
        // A null type list means every order type is accepted. Otherwise the order's orderTypeId
        // must equal one configured type's id; Objects.equals also matches two nulls.
        boolean isOrderTypeAllowed = orderTypes == null ||
                CollectionsKt.any(orderTypes,
                        orderType -> Objects.equals(order.orderTypeId, orderType.id));

        mKitchenOrderItems = new ArrayList<>();
        List<DBOrderItem> printableOrderItems = new ArrayList<>();

        if (isOrderSourceAllowed && isOrderTypeAllowed) {
            for (DBOrderItem orderItem : orderItems) {
                if (deviceCategories == null || deviceCategories.contains(orderItem.getCategory())) {
                    if (orderItem.isPrintableToKitchen(true)) {
                        DBKitchenOrderItem kitchenOrderItem = new DBKitchenOrderItem(orderItem, displayDevice.summarySectionEnabled);
                        // An item whose processing already ended arrives marked completed, so
                        // other displays can show it as done.
                        kitchenOrderItem.isCompleted = orderItem.processingEndDate != null;
                        mKitchenOrderItems.add(kitchenOrderItem);
                        // Kept in parallel with mKitchenOrderItems, so summary tags are computed
                        // from exactly the items this device shows.
                        printableOrderItems.add(orderItem);
                    }
                }
            }
        }

        // The finalized register name wins. The device's user-defined name is used only when the
        // order has none.
        String deviceName = order.finalizedRegisterName != null ? order.finalizedRegisterName : ICDevice.getUserDefinedName();
        StringBuilder description = new StringBuilder(!TextUtils.isEmpty(deviceName) ? deviceName : "");

        String recipientName = null;
        DBCustomer customer = order.getCustomer();
        // Recipient name priority: a valid customer first, otherwise the shipping info, but only
        // for pickup-dated or online orders.
        if (DBCustomer.isValidCustomer(customer)) {
            recipientName = customer.getFirstNameWithLastInitial();
        } else if (order.shippingDate != null || order.isOnline()) {
            recipientName = NameFormatter.formatFirstNameWithLastInitial(order.getShippingInfo().firstName, order.getShippingInfo().lastName);
        }

        if (!TextUtils.isEmpty(recipientName)) {
            description.append(String.format("\n%s", recipientName));
        }

        // A pickup date is appended after the recipient line, e.g. "<device>\n<recipient> @
        // <date>". Without a recipient, the localized pick_up text takes its place:
        // "<device>\n<pick up> @ <date>".
        if (order.shippingDate != null) {
            description.append(String.format("%s @ %s",
                    TextUtils.isEmpty(recipientName) ? "\n" + LocalizationManager.getString(R.string.pick_up) : "",
                    LocalizationManager.formatDate(order.shippingDate, 1)));
        }

        mDescription = description.toString();
        mOrderId = order.mobileId.toString();
        mOrderSourceId = order.orderSourceId;
        // A custom reference is shown with a leading "#"; otherwise the display order id is used
        // as it is.
        mOrderReference = !TextUtils.isEmpty(order.getOrderReference()) ? "#" + order.getOrderReference() : order.getDisplayOrderId();
        // Stored as mDeviceName and sent in JSON and logs. It is separate from the register or
        // user-defined name that heads the description.
        mDeviceName = ICDevice.getDebugName();
        mItemsGrouping = DBKitchenDisplay.isItemGroupingEnabled();
        mBundleNameEnabled = DBKitchenDisplay.isBundleNameEnabled();
		mDisplayedInTopQueue = DBKitchenDisplay.getDisplayQueue() == DBKitchenDisplay.DisplayQueue.TopQueue;
        mIsVoided = order.isDeleted;
        // Order on hold with a hold date, complete order, or online order; any one of these makes
        // the order ready for preparation.
        boolean isOnHoldOrClosed = (order.isOnHold && order.lastPutOnHoldDate != null) || order.isComplete() || order.isOnline();
        mIsReadyForPreparation = isOnHoldOrClosed;

        // Production items are gathered only when the production item table has rows and the order
        // is not deleted; otherwise the list stays empty but non-null.
        boolean isProductionItemsTablePopulated = DBProductionItem.exists();
        int totalOrderItems = 0;
        mKitchenProductionItems = new ArrayList<>();
        for (DBKitchenOrderItem item : mKitchenOrderItems) {
            // intValue truncates each item's quantity, so an item with quantity 1.5 adds 1 to the
            // count.
            totalOrderItems += item.getQuantity().intValue();
            if (!order.isDeleted && isProductionItemsTablePopulated) {
                mKitchenProductionItems.addAll(item.getProductionItems());
            }
        }
		DBOrderType dbOrderType = order.getOrderType();
        // Label such as "<type name> (3 - <formatted total>)", with the localized none text when
        // the order has no type.
        this.mOrderType = String.format("%s (%s - %s)",
                dbOrderType != null ? dbOrderType.orderTypeName : LocalizationManager.getString(R.string.none),
                totalOrderItems, Money.formatCurrency(order.total));

        // mSummaryTags stays null unless the device has the summary section enabled and at least
        // one tag selected.
        if (displayDevice.summarySectionEnabled) {
            List<String> selectedSummaryTags = displayDevice.getSummarySectionTags();
            if (selectedSummaryTags != null && !selectedSummaryTags.isEmpty()) {
                this.mSummaryTags = computeSummaryTags(printableOrderItems, selectedSummaryTags);
            }
        }
    }

    // Uses every item of the order, as returned by order.getItems().
    public OrderInfo(DBOrder order, DBKitchenDisplayDevice displayDevice) throws IllegalStateException {
        this(order, order.getItems(), displayDevice);
    }

    // For each non-deleted item, the item's kitchen name is added once if any product tag is in
    // the filter. Each matching modifier then adds its upper-cased name, repeated by the modifier
    // quantity. That per-item list is added item-quantity times. Example: a quantity-2 item with
    // tagged kitchen name "Burger" and one tagged modifier "cheese" of quantity 1 gives [Burger,
    // CHEESE, Burger, CHEESE].
    private static List<String> computeSummaryTags(final List<DBOrderItem> orderItems, final List<String> tagsFilter) {
        // A set makes each tag lookup a hash check instead of a list scan.
        final Set<String> summaryFilterSet = new HashSet<>(tagsFilter);
        final List<String> summaryTags = new ArrayList<>();

        for (final DBOrderItem orderItem : orderItems) {
            if (orderItem.isDeleted) {
                continue;
            }

            // The cast truncates, so an item with quantity 0.5 repeats its tags zero times and
            // contributes nothing.
            final int itemQuantity = (int) orderItem.quantity;
            final List<String> itemSummaryTags = new ArrayList<>();

            final DBProductService productService = orderItem.getProductService();
            if (productService != null && !TextUtils.isEmpty(productService.tags)) {
                for (final String productTag : productService.getTags()) {
                    // The break stops after the first matching tag, so the kitchen name is added
                    // at most once per item even when several of its tags match.
                    if (orderItem.getKitchenName() != null && summaryFilterSet.contains(productTag)) {
                        itemSummaryTags.add(orderItem.getKitchenName());
                        break;
                    }
                }
            }

            for (final DBOrderItemMenuModifier menuModifier : orderItem.getMenuModifiers()) {
                if (menuModifier.isDeleted) {
                    continue;
                }

                // Each modifier costs one database query, to read the tags of the menu modifier
                // definition.
                final DBMenuModifier modifier = new Select()
                        .from(DBMenuModifier.class)
                        .where("id = ?", menuModifier.modifierId)
                        .executeSingle();

                // A null or non-positive modifier quantity skips the modifier. This keeps nCopies
                // from receiving a negative count.
                if (modifier != null && !TextUtils.isEmpty(modifier.tags) && menuModifier.quantity != null && menuModifier.quantity > 0) {
                    final int modifierQuantity = menuModifier.quantity.intValue();
                    final List<String> menuItemSummaryTags = modifier.getTags();
                    for (final String productTag : menuItemSummaryTags) {
                        if (menuModifier.modifierName != null && summaryFilterSet.contains(productTag)) {
                            itemSummaryTags.addAll(Collections.nCopies(modifierQuantity, menuModifier.modifierName.toUpperCase()));
                            break;
                        }
                    }
                }
            }

            for (int i=0; i<itemQuantity; i++) {
                summaryTags.addAll(itemSummaryTags);
            }
        }

        // Null instead of an empty list, matching the null-when-none rule on mSummaryTags.
        if (summaryTags.isEmpty()) {
            return null;
        }

        return summaryTags;
    }

    // Restores an order sent by toJson or built by fromOrder. When item arrays are present, it
    // replaces this order's stored kitchen and production rows. Each arrived row is reduced by the
    // quantity already completed for the same item, so completed work is not shown again.
    public OrderInfo(JSONObject data) {
        mOrderId = data.optString(ORDER_ID_KEY);
        mOrderType = data.optString(ORDER_TYPE_KEY);
        mOrderSourceId = data.optInt(ORDER_SOURCE_KEY);
        mDeviceName = data.optString(DEVICE_NAME_KEY);
        mOrderReference = data.optString(ORDER_REFERENCE_KEY);
        mDescription = data.optString(DESCRIPTION_KEY);
        // Defaults used when keys are absent, e.g. in JSON built by fromOrder from an order
        // without these custom attributes.
        mItemsGrouping = data.optBoolean(ITEMS_GROUPING_KEY, true);
        mBundleNameEnabled = data.optBoolean(BUNDLE_NAME_KEY, false);
        mForcedUpdate = data.optBoolean(FORCE_UPDATE_KEY, false);
		mDisplayedInTopQueue = data.optBoolean(QUEUE_POSITION_KEY, true);
        mIsVoided = data.optBoolean(ORDER_VOIDED_KEY, false);
        mIsReadyForPreparation = data.optBoolean(ORDER_READY_FOR_PREP_KEY, false);

        // Both are cleared so that item lists come from the database rows written below, not from
        // memory.
        mItemsInfo = null;
        mKitchenProductionItems = null;

        JSONArray summaryTags = data.optJSONArray(SUMMARY_TAGS_KEY);
        if (summaryTags != null && summaryTags.length() > 0) {
            this.mSummaryTags = new ArrayList<>(summaryTags.length());
            for (int i = 0; i < summaryTags.length(); i++) {
                this.mSummaryTags.add(summaryTags.optString(i));
            }
        }

        JSONArray kitchenOrderItemsJsonArray = data.optJSONArray(KITCHEN_ORDER_ITEMS_KEY);
        JSONArray productionItemsJsonArray = data.optJSONArray(PRODUCTION_ITEMS_KEY);

        if (kitchenOrderItemsJsonArray != null) {
            LogManager.log("Kitchen order #%s received %d items from device: %s", mOrderId, kitchenOrderItemsJsonArray.length(), mDeviceName);

            // Without a forced update, completed rows survive. They are then needed below to
            // subtract completed quantities from resent items.
            From delete = new Delete()
                    .from(DBKitchenOrderItem.class)
                    .where("orderMobileId = ?", mOrderId);

            if (!mForcedUpdate) {
                delete.and("isCompleted = 0");
            }

            delete.execute();

            // Each element is handled in its own try block. A malformed entry is logged and
            // skipped, and the rest still get saved.
            for (int i = kitchenOrderItemsJsonArray.length() - 1; i >= 0; i--) {
                try {
                    DBKitchenOrderItem kitchenOrderItem = new DBKitchenOrderItem();
                    kitchenOrderItem.mapPropertyValuesFromJSON(kitchenOrderItemsJsonArray.getJSONObject(i));

                    // An item that arrives deleted removes every stored row for that order item,
                    // in both the kitchen item and production item tables.
                    if (kitchenOrderItem.isDeleted) {
                        LogManager.log("Arrived item %s is already deleted, removing existing entities", kitchenOrderItem);
                        new Delete()
                                .from(DBKitchenOrderItem.class)
                                .where("orderItemMobileId = ?", kitchenOrderItem.orderItemMobileId)
                                .execute();

                        new Delete()
                                .from(DBKitchenProductionItem.class)
                                .where("orderItemMobileId = ?", kitchenOrderItem.orderItemMobileId)
                                .execute();
                    } else {
                        // Example: an item arrives with quantity 3 while completed rows for it sum
                        // to 2. Only 1 is saved. If the completed rows sum to 3, the result is 0
                        // and nothing is saved.
                        String selectCompletedItemsSql = "isDeleted = 0 AND isCompleted = 1 AND orderMobileId = ? AND orderItemMobileId = ?";

                        List<DBKitchenOrderItem> completedItems = new Select()
                                .from(DBKitchenOrderItem.class)
                                .where(selectCompletedItemsSql,
                                        String.valueOf(kitchenOrderItem.orderMobileId),
                                        String.valueOf(kitchenOrderItem.orderItemMobileId))
                                .execute();

                        Double completedQty = ListHelper.sumDouble(completedItems, new ListHelper.ItemDelegate<DBKitchenOrderItem, Double>() {
                            @Override
                            public Double getItem(DBKitchenOrderItem dbKitchenOrderItem) {
                                return dbKitchenOrderItem.quantity;
                            }
                        });

                        kitchenOrderItem.quantity = kitchenOrderItem.quantity - completedQty;

                        if (kitchenOrderItem.quantity > 0) {
                            kitchenOrderItem.saveWithoutRelations();
                        } else {
                            LogManager.log("Arrived item %s has no new qty, ignoring save", kitchenOrderItem);
                        }
                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }
        }

        // Production items follow the same replace-and-subtract steps as kitchen items. Their
        // completed rows are matched on production item id as well as order item.
        if (productionItemsJsonArray != null) {
            LogManager.log("Production items arrived: %d", productionItemsJsonArray.length());

            From delete = new Delete()
                    .from(DBKitchenProductionItem.class)
                    .where("orderMobileId = ?", mOrderId);

            if (!mForcedUpdate) {
                delete.and("isCompleted = 0");
            }

            delete.execute();

            for (int i = productionItemsJsonArray.length() - 1; i >= 0; i--) {
                try {
                    DBKitchenProductionItem kitchenProductionItem = new DBKitchenProductionItem();
                    kitchenProductionItem.mapPropertyValuesFromJSON(productionItemsJsonArray.getJSONObject(i));

                    // Unlike kitchen items, a deleted production item removes only the rows for
                    // that one production item within the order item.
                    if (kitchenProductionItem.isDeleted) {
                        LogManager.log("Arrived production item %s is already deleted, removing existing entities", kitchenProductionItem);
                        new Delete()
                                .from(DBKitchenProductionItem.class)
                                .where("productionItemId = ? AND orderItemMobileId = ?",
                                        String.valueOf(kitchenProductionItem.productionItemId),
                                        String.valueOf(kitchenProductionItem.orderItemMobileId))
                                .execute();
                    } else {
                        String selectCompletedItemsSql = "isDeleted = 0 AND isCompleted = 1 AND orderMobileId = ? AND productionItemId = ? AND orderItemMobileId = ?";

                        List<DBKitchenProductionItem> completedItems = new Select()
                                .from(DBKitchenProductionItem.class)
                                .where(selectCompletedItemsSql,
                                        String.valueOf(kitchenProductionItem.orderMobileId),
                                        String.valueOf(kitchenProductionItem.productionItemId),
                                        String.valueOf(kitchenProductionItem.orderItemMobileId))
                                .execute();

                        Double completedQty = ListHelper.sumDouble(completedItems, new ListHelper.ItemDelegate<DBKitchenProductionItem, Double>() {
                            @Override
                            public Double getItem(DBKitchenProductionItem dbKitchenProductionItem) {
                                return dbKitchenProductionItem.totalQuantity;
                            }
                        });

                        // Completed totalQuantity is subtracted here, not quantity. Rows are saved
                        // only when some remains, e.g. 4 arrived minus 4 completed is skipped.
                        kitchenProductionItem.totalQuantity = kitchenProductionItem.totalQuantity - completedQty;
                        if (kitchenProductionItem.totalQuantity > 0) {
                            kitchenProductionItem.saveWithoutRelations();
                        } else {
                            LogManager.log("Arrived production item %s has no new qty, ignoring save", kitchenProductionItem);
                        }

                    }
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }
        }

        // A missing or unparsable date leaves mDate null. getOrderElapsedTime later replaces it
        // with the current time, and isOrderDelayed reports false.
        try {
            if (data.has(ORDER_DATE_KEY)) {
                mDate = sReceiptDateFormat.parse(data.optString(ORDER_DATE_KEY));
            }
        } catch (Exception e) {
            LogManager.log("KDS > Failed to parse order date");
        }

        // Runs last, after mOrderType and mOrderReference have both been read.
        this.updateOrderTypeIfNeeded();
    }

    // Splits a combined reference such as "Delivery - 42" into reference "42". It fills the order
    // type with "Delivery" only when no type was sent. Only the second part is kept, so "A - B -
    // C" leaves the reference "B".
    private void updateOrderTypeIfNeeded() {
        if (!TextUtils.isEmpty(this.mOrderReference) && this.mOrderReference.split(" - ").length > 1) {
            String orderTypeAndReference[] = this.mOrderReference.split(" - ");

            if (TextUtils.isEmpty(this.mOrderType)) {
                this.mOrderType = orderTypeAndReference[0];
            }

            this.mOrderReference = orderTypeAndReference[1];
        }
    }

    public boolean isReadyForPreparation() {
        return mIsReadyForPreparation;
    }

    public boolean isVoided() {
        return mIsVoided;
    }

    public List<String> getSummaryTags() {
        return mSummaryTags;
    }

    public void setForcedUpdate(boolean forcedUpdate) {
        mForcedUpdate = forcedUpdate;
    }

    public boolean isItemsGrouping() {
        return mItemsGrouping;
    }

    public boolean isBundleNameEnabled() {
        return mBundleNameEnabled;
    }

    public boolean isDisplayedInTopQueue() {
        return mDisplayedInTopQueue;
    }

    public String getDescription() {
        return  mDescription;
    }

    // Returns an empty string instead of null when no type is known.
    public String getOrderType() {
        return TextUtils.isEmpty(mOrderType) ? "" : mOrderType;
    }

    public DBOrder.OrderSource getOrderSource() {
        return DBOrder.OrderSource.fromId(mOrderSourceId);
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    // Example: reference "#42" and group label "A" give "#42 - A". With no reference, only " - A"
    // remains.
    public String getOrderReferenceWithGroupLabel() {
        String labelAddition = (!TextUtils.isEmpty(groupLabel)) ? " - " + groupLabel : "";
        String reference = (!TextUtils.isEmpty(mOrderReference)) ? mOrderReference : "";
        return reference + labelAddition;
    }

    // Returns "00:00" until the order is ready for preparation. Minutes are not wrapped into
    // hours, e.g. 3700 seconds gives "61:40" and 125 seconds gives "02:05".
    public String getOrderElapsedTime() {
        if (!mIsReadyForPreparation) {
            return "00:00";
        }

        // A missing date, or one before the cutoff, is overwritten with the current time. The
        // timer therefore counts from the first call, and mDate keeps that value afterwards.
        if (mDate == null || mDate.getTime() < JANUARY_1_2018) {
            mDate = new Date();
            LogManager.log("KDS > Order #%s had invalid date, current date: %s (ms)", getOrderId(), String.valueOf(mDate.getTime()));
        }

        Date now = new Date();
        long ms = (now.getTime() - mDate.getTime());

        // Integer division drops partial seconds before the minute and second split.
        long diffInMinutes = (ms / 1000) / 60;
        long diffInSeconds = (ms / 1000) % 60;

        return String.format(Locale.US, "%02d:%02d", diffInMinutes, diffInSeconds);
    }

    // False when there is no date or when the threshold is 0. Otherwise true only when the elapsed
    // seconds strictly exceed the threshold.
    public boolean isOrderDelayed(int secondsElapse) {
        return mDate == null ? false : secondsElapse != 0 && isOrderElapsedTimePassedThreshold(secondsElapse);
    }

    // Returns true when there is no date, so canBeBumped allows an order that has no date.
    private boolean isOrderElapsedTimePassedThreshold(final int secondsElapse) {
        if (mDate == null) {
            return true;
        }

        // The seconds value comes from DateUtil.dateDifference for mDate; the comparison is
        // strict, so exactly the threshold does not pass.
        long diff = DateUtil.dateDifference(mDate, TimeUnit.SECONDS);

        return diff > secondsElapse;
    }

    // An order may be bumped once it is ready for preparation, voided, or older than the
    // 180-second threshold.
    public boolean canBeBumped() {
        return isReadyForPreparation()
                || isVoided()
                || isOrderElapsedTimePassedThreshold(ORDER_ELAPSE_THRESHOLD_IN_SECONDS);
    }

    public String getOrderId() {
        return mOrderId;
    }

    // Reads this order's non-deleted kitchen rows, oldest first. When filtered, the recall dialog
    // gets completed rows and the normal view gets uncompleted ones. Rows that ItemInfo.equals
    // treats as the same, under the grouping flag, are merged. Example: rows of quantity 1 at
    // 10:00 and quantity 2 at 09:58 become one item of quantity 3 created at 09:58.
    private List<ItemInfo> getGroupedItemInfos(final boolean fromRecallDialog, boolean filteredByCompleted) {
        final From sql = new Select()
                .from(DBKitchenOrderItem.class)
                .where("isDeleted = 0")
                .and("orderMobileId = ?", mOrderId)
                .orderBy("createdOn ASC");

        if (filteredByCompleted) {
            sql.and("isCompleted = ?", fromRecallDialog ? 1 : 0);
        }

        List<DBKitchenOrderItem> kitchenOrderItems = sql.execute();

        final ArrayList<ItemInfo> groupedItemsInfo = new ArrayList<>();

        for (final DBKitchenOrderItem kitchenOrderItem : kitchenOrderItems) {
            // A linear search of the items built so far, so grouping takes time quadratic in the
            // row count.
            final ItemInfo itemInfo = ListHelper.firstOrDefault(groupedItemsInfo,
                    new ListHelper.ItemDelegate<ItemInfo, Boolean>() {
                        @Override
                        public Boolean getItem(ItemInfo currentItemInfo) {
                            return currentItemInfo.equals(kitchenOrderItem, isItemsGrouping());
                        }
                    });

            if (itemInfo == null) {
                groupedItemsInfo.add(new ItemInfo(kitchenOrderItem));
            } else {
                itemInfo.setQuantity(itemInfo.getQuantity() + kitchenOrderItem.getQuantity());
                // The merged item keeps the earliest creation time, which the comparator then uses
                // as its tiebreak.
                if (itemInfo.getCreatedOn().compareTo(kitchenOrderItem.getCreatedOn()) > 0) {
                    itemInfo.setCreatedOn(kitchenOrderItem.getCreatedOn());
                }
            }
        }

        return groupedItemsInfo;
    }

    // Filtered by completion, with no bundle headers.
    public List<ItemInfo> getItemsInfo(boolean fromRecallDialog) {
        return getItemsInfo(false, fromRecallDialog, true);
    }

    // Every non-deleted row, completed or not, with no bundle headers; toJson uses this.
    public List<ItemInfo> getAllItemsInfo() {
        return getItemsInfo(false, false, false);
    }

    // The first call fills the cache with the given recall and filter flags. Later calls return
    // that same cached list, whatever flags they pass, until setItemsInfo replaces it. The cache
    // is sorted in place on every call. With hasBundleHeader and bundle names enabled, each kit
    // group gets a header copy marked type 2 before its first member. Its members are copies
    // marked type 3.
    public List<ItemInfo> getItemsInfo(boolean hasBundleHeader, boolean fromRecallDialog, boolean filteredByCompleted) {
        if (mItemsInfo == null) {
            mItemsInfo = getGroupedItemInfos(fromRecallDialog, filteredByCompleted);
        }

        Collections.sort(mItemsInfo, sItemInfoComparator);

        if (!hasBundleHeader) {
            return mItemsInfo;
        }

        List<ItemInfo> resultItemsInfo = new ArrayList<>();

        for (ItemInfo itemInfo : mItemsInfo) {
            final Integer kitGroupNumber = itemInfo.getKitGroupNumber();
            // Without bundle names enabled, kit items pass through unchanged, like other items.
            if (kitGroupNumber != null && isBundleNameEnabled()) {
                // Check that header has been already added
                boolean headerPresent = ListHelper.contains(resultItemsInfo, new ListHelper.ItemDelegate<ItemInfo, Boolean>() {
                    @Override
                    public Boolean getItem(ItemInfo addedItemInfo) {
                        return addedItemInfo != null
                                && addedItemInfo.getType() == 2
                                && Objects.equals(addedItemInfo.getKitGroupNumber(), kitGroupNumber);
                    }
                });
                // The header is inserted just before the first member in sorted order; later
                // members of the same group follow without a second header.
                if (!headerPresent) {
                    // Copies are used so that the cached mItemsInfo entries keep their own type
                    // and name.
                    ItemInfo headerInfo = new ItemInfo(itemInfo);
                    headerInfo.setType(2);
                    headerInfo.setProductName(itemInfo.getKitGroupName());
                    resultItemsInfo.add(headerInfo);
                }

                // Add item as grouping item
                ItemInfo groupedItem = new ItemInfo(itemInfo);
                groupedItem.setType(3);
                resultItemsInfo.add(groupedItem);
            } else {
                // Add item as is
                resultItemsInfo.add(itemInfo);
            }
        }

        return resultItemsInfo;
    }

    public List<ItemInfo> getUncompletedItemsInfo() {
        return getItemsInfo(false);
    }

    // Replaces the cache; passing null makes the next getItemsInfo call read from the database
    // again.
    public void setItemsInfo(List<ItemInfo> itemsInfo) {
        mItemsInfo = itemsInfo;
    }

    // Runs in one transaction. save writes the DBOrder row, that row is then marked deleted with a
    // finalized date, and every kitchen and production row of the order is marked completed. An
    // exception is logged, the transaction is not marked successful, and endTransaction rolls all
    // of it back.
    public void complete() {
        ActiveAndroid.beginTransaction();

        try {
            save();

            // Only non-deleted orders match. A voided order has just been saved with isDeleted
            // set, so it is not found here and keeps no finalized date.
            DBOrder order = new Select()
                    .from(DBOrder.class)
                    .where("isDeleted = 0")
                    .and("mobileId = ?", getOrderId())
                    .executeSingle();

            if (order != null) {
                order.isDeleted = true;
                order.finalizedDate = DateUtil.sqlNow();
                order.saveWithoutRelations();
            }

            Update update = new Update(DBKitchenOrderItem.class)
                    .set("isCompleted = 1")
                    .where("orderMobileId = ?", getOrderId());
            update.execute();

            update = new Update(DBKitchenProductionItem.class)
                    .set("isCompleted = 1")
                    .where("orderMobileId = ?", getOrderId());
            update.execute();

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    // Sets isCompleted on every row of this order with the item's SKU to the item's current flag.
    // The same call therefore also marks items as uncompleted. A null item is ignored.
    public void completeItem(ItemInfo itemInfo) {
        if (itemInfo == null) {
            return;
        }

        ActiveAndroid.beginTransaction();

        try {
            Update update = new Update(DBKitchenOrderItem.class)
                    .set("isCompleted = ?", itemInfo.isCompleted ? 1 : 0)
                    .where("orderMobileId = ? AND itemSku == ?", getOrderId(), itemInfo.getSKU());
            update.execute();

            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    // A null list gives an empty array, and empty tags are dropped.
    private static JSONArray summaryTagsToJsonArray(final List<String> summaryTags) {
        final JSONArray jsonArray = new JSONArray();

        if (summaryTags == null) {
            return jsonArray;
        }

        for (final String tag : summaryTags) {
            if (!TextUtils.isEmpty(tag)) {
                jsonArray.put(tag);
            }
        }
        return jsonArray;
    }

    // Builds the message read by the JSON constructor. If a JSONException is thrown, it is logged
    // and the fields written up to that point are returned.
    public JSONObject toJson() {
        JSONObject data = new JSONObject();

        try {
            if (mDate != null) {
                data.putOpt(ORDER_DATE_KEY, sReceiptDateFormat.format(mDate));
            }

            // Item arrays are present only for instances built from a DBOrder. Receivers of
            // JSON-built instances therefore leave their stored rows untouched.
            if (mKitchenOrderItems != null) {
                JSONArray orderItems = new JSONArray();
                for (DBKitchenOrderItem orderItem : mKitchenOrderItems) {
                    orderItems.put(new JSONObject(orderItem.toMapRepresentation()));
                }
                data.putOpt(KITCHEN_ORDER_ITEMS_KEY, orderItems);
            }

            if (mKitchenProductionItems != null) {
                JSONArray productionItems = new JSONArray();
                for (DBKitchenProductionItem productionItem : mKitchenProductionItems) {
                    productionItems.put(new JSONObject(productionItem.toMapRepresentation()));
                }
                data.putOpt(PRODUCTION_ITEMS_KEY, productionItems);
            }

            // This call can fill mItemsInfo with unfiltered rows if the cache was empty. Only the
            // ids of completed items are written; the array is empty when items exist but none are
            // completed.
            final List<ItemInfo> completedItemsInfo = getAllItemsInfo();
            if (!completedItemsInfo.isEmpty()) {
                final JSONArray jsonCompletedItems = new JSONArray();
                for (final ItemInfo itemInfo : completedItemsInfo) {
                    if (itemInfo.isCompleted) {
                        jsonCompletedItems.put(itemInfo.getItemId());
                    }
                }
                data.putOpt("COMPLETED_ITEMS_KEY", jsonCompletedItems);
            }

            data.putOpt(ORDER_ID_KEY, mOrderId);
            data.putOpt(ORDER_TYPE_KEY, mOrderType);
            data.putOpt(ORDER_SOURCE_KEY, mOrderSourceId);
            data.putOpt(DEVICE_NAME_KEY, mDeviceName);
            data.putOpt(ORDER_REFERENCE_KEY, mOrderReference);
            data.putOpt(DESCRIPTION_KEY, mDescription);
            data.putOpt(ITEMS_GROUPING_KEY, mItemsGrouping);
            data.putOpt(BUNDLE_NAME_KEY, mBundleNameEnabled);
            data.putOpt(FORCE_UPDATE_KEY, mForcedUpdate);
			data.putOpt(QUEUE_POSITION_KEY, mDisplayedInTopQueue);
            data.putOpt(ORDER_VOIDED_KEY, mIsVoided);
            data.putOpt(ORDER_READY_FOR_PREP_KEY, mIsReadyForPreparation);
            // Omitted when there are no tags, so the receiver leaves mSummaryTags null.
            if (mSummaryTags != null && !mSummaryTags.isEmpty()) {
                data.putOpt(SUMMARY_TAGS_KEY, summaryTagsToJsonArray(mSummaryTags));
            }
        } catch (JSONException e) {
            LogManager.log(e);
        }

        return data;
    }

    // Stores the order as a DBOrder row. The ready-for-preparation flag goes into isOnHold, and
    // the voided flag goes into both isReturn and isDeleted. Display settings go into a JSON
    // customAttributes string, which fromOrder reads back. A non-numeric mOrderId makes parseLong
    // throw; the exception is logged and nothing is saved.
    public void save() {
        JSONObject orderData = new JSONObject();
        JSONObject customAttributes = new JSONObject();

        try {
            orderData.putOpt("mobileId", Long.parseLong(mOrderId));
            orderData.putOpt("customReference", mOrderReference);
            orderData.putOpt("isOnHold", mIsReadyForPreparation);
            orderData.putOpt("isReturn", mIsVoided);
            orderData.putOpt("orderSourceId", mOrderSourceId);
            orderData.putOpt("deviceName", mDeviceName);
            orderData.putOpt("isDeleted", mIsVoided);
            if (mDate != null) {
                orderData.putOpt("createdOn", sReceiptDateFormat.format(mDate));
            }

            customAttributes.putOpt(DESCRIPTION_KEY, mDescription);
            customAttributes.putOpt(ITEMS_GROUPING_KEY, mItemsGrouping);
            customAttributes.putOpt(BUNDLE_NAME_KEY, mBundleNameEnabled);
            customAttributes.putOpt(QUEUE_POSITION_KEY, mDisplayedInTopQueue);
            customAttributes.putOpt(ORDER_TYPE_KEY, mOrderType);
            if (mSummaryTags != null && !mSummaryTags.isEmpty()) {
                customAttributes.putOpt(SUMMARY_TAGS_KEY, summaryTagsToJsonArray(mSummaryTags));
            }

            // Stored as text, so fromOrder must parse it again with new JSONObject.
            orderData.putOpt("customAttributes", customAttributes.toString());

            // The DBOrder row is replaced from this JSON through SyncableEntity.replaceFromJSON.
            SyncableEntity.replaceFromJSON(DBOrder.class, orderData);
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    // A null cache gives false. An empty cache gives true, because the loop never finds an
    // uncompleted item.
    public boolean areAllItemsCompleted() {
        List<ItemInfo> items = groupOrderInfo != null ? groupOrderInfo.mItemsInfo : mItemsInfo;
        if (items == null) {
            return false;
        }
        for (ItemInfo itemInfo : items) {
            if (!itemInfo.isCompleted) {
                return false;
            }
        }
        return true;
    }

    // Rebuilds an OrderInfo from a row written by save, through the JSON constructor. No item
    // arrays are included, so no kitchen rows are touched. Force update is not stored and comes
    // back false. Any exception, such as customAttributes that do not parse, is logged and null is
    // returned.
    public static OrderInfo fromOrder(DBOrder order) {
        JSONObject orderData = new JSONObject();
        OrderInfo orderInfo = null;

        try {
            if (order.createdOn != null) {
                orderData.putOpt(ORDER_DATE_KEY, sReceiptDateFormat.format(order.createdOn));
            }

            orderData.putOpt(ORDER_ID_KEY, order.mobileId.toString());
            orderData.putOpt(ORDER_REFERENCE_KEY, order.customReference);
            // Mirrors save: isOnHold becomes the ready-for-preparation flag and isReturn the
            // voided flag.
            orderData.putOpt(ORDER_READY_FOR_PREP_KEY, order.isOnHold);
            orderData.putOpt(ORDER_VOIDED_KEY, order.isReturn);
            orderData.putOpt(ORDER_SOURCE_KEY, order.orderSourceId);
            orderData.putOpt(DEVICE_NAME_KEY, order.deviceName);

            JSONObject customAttrs = new JSONObject(order.customAttributes);
            // Attributes missing from customAttributes yield null from opt, which putOpt skips, so
            // the JSON constructor's defaults apply.
            orderData.putOpt(DESCRIPTION_KEY, customAttrs.opt(DESCRIPTION_KEY));
            orderData.putOpt(ITEMS_GROUPING_KEY, customAttrs.opt(ITEMS_GROUPING_KEY));
            orderData.putOpt(BUNDLE_NAME_KEY, customAttrs.opt(BUNDLE_NAME_KEY));
            orderData.putOpt(QUEUE_POSITION_KEY, customAttrs.opt(QUEUE_POSITION_KEY));
            orderData.putOpt(ORDER_TYPE_KEY, customAttrs.opt(ORDER_TYPE_KEY));

            // optJSONArray gives null when the key is absent. putOpt then adds nothing, and the
            // order ends with no summary tags.
            JSONArray summaryTags = customAttrs.optJSONArray(SUMMARY_TAGS_KEY);
            orderData.putOpt(SUMMARY_TAGS_KEY, summaryTags);

            orderInfo = new OrderInfo(orderData);
        } catch (Exception e) {
            LogManager.log(e);
        }

        return orderInfo;
    }
}

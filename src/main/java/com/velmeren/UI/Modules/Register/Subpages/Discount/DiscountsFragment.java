/*
 * Shows the register's discounts in a grid and lets the cashier pick them for a whole order or for
 * single order items. Rows come from a database cursor, or from an in-memory cursor of loyalty
 * rewards when the reward tab is shown. The host calls setOrder, setOrderItem and setDiscountLevel
 * before the view is created, because onCreateView reads the order's customer info and builds the
 * tabs from it. Order-level picks live in mSelectedDiscounts and per-item picks in
 * mDiscountsForOrderItems. Taps, long taps, popups and the plus/minus buttons change these lists,
 * then call invalidateView to redraw, and report changes through EventListener.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Implements SearchLayout.SearchListener so that onSearch runs an exact-match lookup when the
 * search layout submits.
 */
public class DiscountsFragment extends SearchableCursorFragment implements SearchLayout.SearchListener {
    private GridView mDiscountsGridView;
    private EditText mSearchEditText;
    private TextView mTopHintTextView;
    private TextView mNotificationTextView;
    private TabLayout mDiscountsTabLayout;
    private String mNotificationText;
    /**
     * Whether discounts are being chosen for the order or for single items. It stays null until
     * setDiscountLevel runs, and the checks below compare it with AssignedToOrder or
     * AssignedToItem, so null matches neither.
     */
    private DBOrderDiscount.AssignmentType mDiscountLevel;
    /**
     * Cached by invalidateView before the rows are rebound, because isDiscountAvailable reads it
     * for every row it checks.
     */
    private Integer mTotalSelectedRewards;

    private DBOrderItem mOrderItem;
    private DBOrder mOrder;
    /**
     * Order-level selection. The same discount may appear several times, and the number of copies
     * is the quantity shown on its row. selectDiscounts and selectDiscount replace this list with
     * a new one, so a reference taken earlier through getDiscounts can go stale.
     */
    private List<DBDiscount> mSelectedDiscounts = new ArrayList<>();
    /**
     * Per-item selection, keyed by order item. setOrder creates entries only for items that allow
     * discounts, and each list can hold repeated copies of a discount, just like
     * mSelectedDiscounts.
     */
    private Map<DBOrderItem, List<DBDiscount>> mDiscountsForOrderItems = new HashMap<>();

    /**
     * Caches the colour parsed from each discount's buttonColor, so that binding a row does not
     * format and parse it again.
     */
    private Map<DBDiscount, Integer> mDiscountColors = new HashMap<>();
    /**
     * When true and the reward tab is not active, the adapter adds one extra last cell for a
     * manually entered "simple" discount.
     */
    private boolean mShowSimpleDiscount;

    private String mDiscountsFilter;
    /**
     * When true, invalidateView hides the grid and shows the coupon-code hint in its place.
     */
    private boolean mDisableDiscountSelection;
    private View mTabDivider;
    private OffersType mOffersType = OffersType.Discounts;
    private boolean mAllowDiscountStacking;
    /**
     * The chained assignment sets both flags from the company stacking setting when the object is
     * built. onCreateView later refreshes mAllowDiscountStacking, and invalidateView recomputes
     * mAllowGridMultiSelect for the current tab.
     */
    private boolean mAllowGridMultiSelect = mAllowDiscountStacking = DBCompany.isDiscountStackingAllowed();

    /**
     * Discounts built from the customer's rewards in onCreateView. In the reward tab they are both
     * the rows of the in-memory cursor and the lookup table for those rows.
     */
    private List<DBDiscount> mRewardDiscounts = new ArrayList<>();

    /**
     * Registered and removed through observeBroadcasts for the DBDiscount data-change event, so
     * that edited button colours are parsed again the next time rows are bound.
     */
    private BroadcastReceiver mDiscountDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reset the cached discount colors without re-invalidating views
            mDiscountColors = new HashMap<>();
        }
    };

    /**
     * The two tabs of the grid. The selected value changes the query, the selection rules and how
     * each row is bound.
     */
    enum OffersType {

        Discounts(R.string.discounts),
        /**
         * The title of this tab is a format string; initTabLayout fills it with the customer's
         * name or phone and the reward summary.
         */
        LoyaltyPoints(R.string.discount_offers_for);

        private final int titleId;

        OffersType(@StringRes int titleId) {
            this.titleId = titleId;
        }

        @StringRes
        public int getTitleId() {
            return titleId;
        }
    }

    /**
     * The listener given to this fragment must implement DiscountsFragment.EventListener; a null
     * listener passes through the cast, and every caller below checks for null.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Returns the live list, not a copy, so showSimpleDiscount can append to it before copying it
     * through selectDiscounts.
     */
    public List<DBDiscount> getDiscounts() {
        return mSelectedDiscounts;
    }

    /**
     * Read from the order in onCreateView. It stays null when there is no order or the order has
     * no customer info.
     */
    @Nullable
    private DBOrder.OrderCustomerInfo mOrderCustomerInfo;

    @Nullable
    public DBOrder.OrderCustomerInfo getOrderCustomerInfo() {
        return mOrderCustomerInfo;
    }

    public boolean isThanxUserValid() {
        return mOrderCustomerInfo != null && mOrderCustomerInfo.isThanxUserValid();
    }

    public boolean isThanxRewardSelected() {
        return mOrderCustomerInfo != null && mOrderCustomerInfo.isThanxRewardSelected();
    }

    public Map<DBOrderItem,List<DBDiscount>> getOrderItemsDiscounts() {
        return mDiscountsForOrderItems;
    }

    /**
     * Forwards the change to the host only when a listener is set; with no listener the change is
     * simply not reported.
     */
    private void onDiscountsChanged(boolean fullDiscount) {
        if (getListener() != null) {
            getListener().onDiscountsChanged(fullDiscount);
        }
    }

    private void onSaveDiscounts() {
        if (getListener() != null) {
            getListener().onSaveDiscounts();
        }
    }

    /**
     * Copies the given list into the selection, then redraws. The redraw does nothing until the
     * fragment is resumed.
     */
    public void setSelectedDiscounts(List<DBDiscount> selectedDiscounts) {
        selectDiscounts(selectedDiscounts);
        invalidateView();
    }

    public DBOrder getOrder() {
        return mOrder;
    }
    /**
     * Seeds the per-item map with the discounts already applied to each item, skipping items that
     * do not allow discounts. A null order clears the map; a non-null order only adds or
     * overwrites entries.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        if (mOrder == null) {
            mDiscountsForOrderItems.clear();
        } else {

            for (DBOrderItem item : mOrder.getItems()) {
                if (!item.isDiscountAllowed()) {
                    continue;
                }
                mDiscountsForOrderItems.put(item, item.getAppliedDiscounts());
            }
        }
        invalidateView();
    }

    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
    }

    /**
     * Disabling selection also switches off the simple-discount cell. onCreateView sets that flag
     * again from the company setting, whatever this flag is.
     */
    public void setDisableDiscountSelection(boolean disabled) {
        mDisableDiscountSelection = disabled;
        mShowSimpleDiscount = mShowSimpleDiscount && !mDisableDiscountSelection;
        invalidateView();
    }

    public boolean isDiscountSelectionDisabled() {
        return mDisableDiscountSelection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Company settings are read each time the view is created, so a change takes effect on the
        // next view creation.
        DBCompany company = DBCompany.currentCompany();
        mShowSimpleDiscount = company != null && company.enableSimpleDiscount;
        mAllowDiscountStacking = DBCompany.isDiscountStackingAllowed();

        View view = inflater.inflate(R.layout.fragment_discount, container, false);
        mDiscountsTabLayout = view.findViewById(R.id.discountsTabLayout);
        mDiscountsGridView = view.findViewById(R.id.discountsGridView);
        mTabDivider = view.findViewById(R.id.divider);
        SearchLayout mSearchLayout = view.findViewById(R.id.searchLayout);
        mSearchEditText = view.findViewById(R.id.searchEditText);
        mTopHintTextView = view.findViewById(R.id.topHintTextView);
        mNotificationTextView = view.findViewById(R.id.notificationTextView);

        // A tap toggles a discount at order level. The simple-discount cell and custom-amount
        // discounts go through popups before anything is selected.
        mDiscountsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last cell is the simple-discount cell. If a system discount is already
                // selected, the tap removes the first one found and stops; otherwise it asks for
                // permission and opens the popup.
                if (!isPointBasedDiscountState() && mShowSimpleDiscount && isLastItemPosition(position)) {
                    // Removing inside the for-each is safe only because return follows at once, so
                    // the iterator never moves on after the list has changed.
                    for (DBDiscount item : mSelectedDiscounts) {
                        if (item.isSystemDiscount()) {
                            mSelectedDiscounts.remove(item);
                            onDiscountsChanged(true);
                            invalidateView();
                            return;
                        }
                    }
                    showSimpleDiscountIfPermissible(false);
                    return;
                }
                // Returns null when there is no cursor; the null is passed on to the availability
                // and selection checks below.
                DBDiscount discount = getDiscountFromCursor(position);
                boolean isDiscountSelected = mSelectedDiscounts.contains(discount);
                // ignore if the discount is not active but still not selected
                if (!isDiscountAvailable(discount) && !isDiscountSelected) {
                    // Undoes the check mark the GridView placed on its own for a reward the
                    // customer cannot afford.
                    mDiscountsGridView.setItemChecked(position, false);
                    return;
                }

                // A custom-amount subtotal discount has no amount until one is typed in, so on
                // first selection it opens the amount popup instead of being selected. Tapping it
                // again while selected deselects it as usual.
                boolean isCustomAmountDiscount = !isPointBasedDiscountState() && discount != null
                        && discount.getAmountType() == DBDiscount.AmountType.Custom
                        && discount.getType() == DBDiscount.Type.Subtotal;

                if (isCustomAmountDiscount && !isDiscountSelected) {
                    showCustomAmountTypeDiscountPopup(discount);
                    return;
                }

                if (isDiscountSelected) {
                    int index;
                    // Deselection removes every copy, so the quantity drops to zero; for example
                    // [A, A, B] becomes [B].
                    while ((index = mSelectedDiscounts.lastIndexOf(discount)) >= 0) {
                        mSelectedDiscounts.remove(index);
                    }
                } else {
                    // Selection follows selectDiscount's stacking and single-choice rules, which
                    // may refuse it with an error dialog.
                    selectDiscount(discount);
                }

                onDiscountsChanged(true);
                invalidateView();
            }
        });

        // A long press assigns a discount to chosen order items through OrderItemsPopup instead of
        // to the whole order.
        mDiscountsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Assigning to order items is only possible at the order discount level outside the loyalty tab
                if (mDiscountLevel != DBOrderDiscount.AssignmentType.AssignedToOrder || isPointBasedDiscountState()) return false;

                // For the simple cell, an existing item-level system discount is reused, taking
                // the first one found in the map's iteration order. If there is none, the
                // permission check runs and then the popup, set to assign to items.
                if (mShowSimpleDiscount && isLastItemPosition(position)) {
                    DBDiscount simpleDiscount = null;
                    for (List<DBDiscount> discountList : mDiscountsForOrderItems.values()) {
                        simpleDiscount = ListHelper.firstOrDefault(discountList, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount discount) {
                                return discount.isSystemDiscount();
                            }
                        });
                        if (simpleDiscount != null) {
                            break;
                        }
                    }
                    if (simpleDiscount != null) {
                        selectOrderItemsForDiscount(simpleDiscount);
                    } else {
                        showSimpleDiscountIfPermissible(true);
                    }
                    return true;
                }

                DBDiscount discount = getDiscountFromCursor(position);
                // Marketing and Astro discounts can't be assigned to order items
                if (discount == null || discount.onlyForMarketing || discount.getDiscountSource() == DBDiscount.DiscountSource.Astro) {
                    return false;
                }

                selectOrderItemsForDiscount(discount);
                return true;
            }
        });

        // Long presses are enabled explicitly so the item-assignment handler above receives them.
        mDiscountsGridView.setLongClickable(true);

        mSearchLayout.setSearchListener(this);

        DBOrder order = getOrder();
        // The customer info is read here, so setOrder must have run before the view is created for
        // the reward tab and the reward discounts to appear.
        mOrderCustomerInfo = order != null ? order.getCustomerInfo() : null;

        if (isThanxUserValid()) {
            // For a valid reward-program user, the rewards become DBDiscount objects. If a reward
            // was already chosen, it is looked up by matching its coupon code to thanxRewardId and
            // pre-selected.
            mRewardDiscounts = CustomerInfo.getRewardDiscounts((Double) null, mOrderCustomerInfo.getRewards());
            if (isThanxRewardSelected()) {
                DBDiscount thanxDiscount = ListHelper.firstOrDefault(mRewardDiscounts, discount -> Objects.equals(discount.couponCode, mOrderCustomerInfo.thanxRewardId));
                if (thanxDiscount != null) {
                    mSelectedDiscounts.add(thanxDiscount);
                }
            }
        }

        // The tabs are built after the customer info is loaded, because both the condition for the
        // second tab and its label read it.
        initTabLayout();

        return view;
    }

    /**
     * Builds the tabs only when loyalty discounts apply at order level. Otherwise no tabs are
     * added, and invalidateView hides the tab bar under the same conditions.
     */
    private void initTabLayout() {
        if (!isLoyaltyDiscountsEnabled() || getDiscountLevel() != DBOrderDiscount.AssignmentType.AssignedToOrder) return;

        // The listener is attached before the tabs are added, so TabLayout's automatic selection
        // of the first added tab also reaches onTabSelected.
        mDiscountsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Object tabType = tab.getTag();
                if (tabType == null && !(tabType instanceof OffersType)) return;

                // The old cursor is dropped before reloading, because the two tabs read _id
                // differently: an integer row id in one, a coupon-code string in the other.
                // Binding old rows under the new tab would misread them.
                mOffersType = (OffersType) tab.getTag();
                CursorAdapter adapter = getCursorAdapter();
                if (adapter != null) {
                    adapter.changeCursor(null);
                }

                // Reloads with the new tab's query, clears the search text and redraws so hints
                // and choice mode match the tab.
                reloadData();
                getSearchTextView().setText("");
                invalidateView();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        TabLayout.Tab discountsTab = mDiscountsTabLayout.newTab();
        discountsTab.setTag(OffersType.Discounts);
        discountsTab.setText(OffersType.Discounts.getTitleId());
        mDiscountsTabLayout.addTab(discountsTab);

        DBOrder order = getOrder();
        DBCustomer customer = order != null ? order.getCustomer() : null;

        // The loyalty tab exists only when the order has a customer or a valid reward-program
        // user.
        if (customer != null || isThanxUserValid()) {
            String customerEmailOrPhone;
            if (isThanxUserValid()) {
                customerEmailOrPhone = String.format("%s %s", mOrderCustomerInfo.firstName, mOrderCustomerInfo.lastName);
            } else {
                // The phone number is masked when the current employee lacks the permission
                // checked here.
                boolean needToMask = !DBEmployee.hasPermissionForCurrentUser(15);

                // Prefers the customer's full name and falls back to the cell phone, masked or
                // not.
                customerEmailOrPhone = (customer.getFullName() != null) ? customer.getFullName() : customer.getCellPhone(needToMask);
            }

            TabLayout.Tab loyaltyTab = mDiscountsTabLayout.newTab();
            // Missing amounts are shown as zero reward, and the points part is added only when a
            // balance is known. For example, a null rewardAmount with 120 points gives "(reward
            // label: formatted zero, points label: 120)".
            Double rewardAmount = mOrderCustomerInfo != null ? mOrderCustomerInfo.rewardAmount : null;
            Double pointsBalance = mOrderCustomerInfo != null ? mOrderCustomerInfo.pointsBalance : null;
            String reward = DBLoyaltyProgram.formatReward(rewardAmount != null ? rewardAmount : 0, true);
            if (pointsBalance != null) {
                reward += String.format(", %s: %s", LocalizationManager.getString(R.string.customer_reward_points), Money.formatDecimal(pointsBalance.doubleValue()));
            }
            String rewardInfo = String.format("(%s: %s)", LocalizationManager.getString(R.string.customer_reward), reward);

            loyaltyTab.setTag(OffersType.LoyaltyPoints);
            loyaltyTab.setText(LocalizationManager.getString(OffersType.LoyaltyPoints.getTitleId(), customerEmailOrPhone, rewardInfo));
            mDiscountsTabLayout.addTab(loyaltyTab);
        }
    }

    private boolean isPointBasedDiscountState() {
        return mOffersType == OffersType.LoyaltyPoints;
    }

    /**
     * Loyalty discounts need an order with a positive total. After that, any one of three
     * conditions on the program type and the customer enables them.
     */
    private boolean isLoyaltyDiscountsEnabled() {
        DBOrder order = getOrder();

        if (order == null || order.total <= 0) return false;

        DBCustomer customer = order.getCustomer();

        return DBLoyaltyProgram.isSumup()
                || (DBLoyaltyProgram.isThanx() && isThanxUserValid())
                || (DBCustomer.isValidSyncedCustomer(customer) && DBLoyaltyProgram.isBuiltIn() && DBLoyaltyProgram.isPointBasedDiscount());
    }

    /**
     * In multi-select mode the discount is appended, so a duplicate adds one more copy. In
     * single-choice mode without stacking, it replaces the selection, unless the other level
     * already has discounts. In single-choice mode with stacking, it replaces only picks of the
     * same kind.
     */
    private void selectDiscount(final DBDiscount discount) {
        if (mAllowGridMultiSelect) {
            mSelectedDiscounts.add(discount);
        } else {
            if (!mAllowDiscountStacking) {
                boolean hasAppliedDiscounts = hasAppliedDiscounts();
                if (hasAppliedDiscounts) {
                    // Without stacking, order-level and item-level discounts cannot both be
                    // present, so the selection is left as it was and an error is shown.
                    ICAlertDialog.error(R.string.discount_stacking_disabled_error_message);
                    return;
                }
                mSelectedDiscounts = new ArrayList<>(Arrays.asList(discount));
            } else {
                boolean targetDiscountType = isPointBasedDiscountState();
                // Keeps only picks of the other kind and then adds the new one. In the reward tab
                // (target true) regular discounts stay and earlier rewards go; in the discounts
                // tab the reverse happens.
                mSelectedDiscounts = ListHelper.filter(mSelectedDiscounts, item -> targetDiscountType != item.isLoyaltyDiscount());
                mSelectedDiscounts.add(discount);
            }
        }
    }

    /**
     * Counts how many copies of the discount each eligible item already holds, matching by id. It
     * then opens the item popup and, once items are chosen, adjusts each item's list to the
     * requested count.
     */
    private void selectOrderItemsForDiscount(final DBDiscount discount) {
        List<DBOrderItem> orderItems = getOrderItemsForDiscount(discount);
        // When no item qualifies for the discount, nothing opens and the selection is left as it
        // was.
        if (orderItems.isEmpty()) {
            return;
        }

        // A LinkedHashMap keeps the popup rows in the same order as the order's items.
        final Map<DBOrderItem, Integer> createOrderItemsCallback = new LinkedHashMap<>();
        for (DBOrderItem item : orderItems) {
            List<DBDiscount> discounts = mDiscountsForOrderItems.get(item);
            int quantity = ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount currentDiscount) {
                    return Objects.equals(currentDiscount.id, discount.id);
                }
            }).size();
            createOrderItemsCallback.put(item, quantity);
        }

        final OrderItemsPopup orderItemsPopup = new OrderItemsPopup();
        orderItemsPopup.setOrderItems(createOrderItemsCallback);
        orderItemsPopup.setEventListener(new OrderItemsPopup.EventListener()
        {
            @Override
            public void onItemsSelected(Map<DBOrderItem, Integer> orderItems) {
                // Assigning the discount to items takes one copy of it off the order level. The
                // view is redrawn only if a copy was actually removed.
                if (mSelectedDiscounts.remove(discount)) {
                    invalidateView();
                }

                for (DBOrderItem item : mDiscountsForOrderItems.keySet()) {
                    List<DBDiscount> discounts = mDiscountsForOrderItems.get(item);
                    if (orderItems != null && orderItems.containsKey(item)) {
                        int copyCount = orderItems.get(item);
                        int prevCopyCount = createOrderItemsCallback.get(item);
                        // Moves the count one step at a time. Each added copy is inserted next to
                        // the last existing copy so copies stay together, and each removal takes
                        // out the last copy. For example, going from 1 to 3 inserts twice.
                        while (copyCount != prevCopyCount) {
                            if (copyCount > prevCopyCount) {
                                int index = discounts.lastIndexOf(discount);
                                if (index >= 0) {
                                    discounts.add(index, discount);
                                } else {
                                    discounts.add(discount);
                                }
                                ++prevCopyCount;
                            } else {
                                int index = discounts.lastIndexOf(discount);
                                discounts.remove(index);
                                --prevCopyCount;
                            }
                        }
                    }
                    else {
                        // Items left out of the popup result lose every copy of this discount,
                        // matched by id, and the filtered list replaces their map entry. A null
                        // result clears it from every item.
                        discounts = ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount currentDiscount) {
                                return !currentDiscount.id.equals(discount.id);
                            }
                        });
                        mDiscountsForOrderItems.put(item, discounts);
                    }
                }

                invalidateView();
            }
        });

        // Caps how many copies each item may take; -1 is passed when neither rule below applies.
        // The cap is 1 without stacking, for system discounts and for price-override amounts.
        // Without stacking, it drops to 0 if anything is selected at order level or any item
        // already has a discount.
        int maxQuantity = -1;
        if (!mAllowDiscountStacking || discount.isSystemDiscount() || DBDiscount.AmountType.isPriceOverrideType(discount.amountType)) {
            maxQuantity = 1;
        }
        if (!mAllowDiscountStacking && (mSelectedDiscounts.size() > 0 || isItemLevelDiscountApplied())) {
            maxQuantity = 0;
        }
        orderItemsPopup.setMaxQuantity(maxQuantity);
        orderItemsPopup.show(getChildFragmentManager(), "Select order items for discount");
    }

    /**
     * Checks the level opposite to the one being edited, which is the conflict the no-stacking
     * rule forbids.
     */
    private boolean hasAppliedDiscounts() {
        return mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem
                ? isOrderLevelDiscountApplied()
                : isItemLevelDiscountApplied();
    }

    /**
     * Reads the order's own applied discounts, not this fragment's pending selection.
     */
    private boolean isOrderLevelDiscountApplied() {
        DBOrder order = getOrder();
        return order != null
                && !order.getAppliedDiscounts().isEmpty();
    }

    /**
     * True when any order item's list is non-empty, because firstOrDefault returns the first list
     * that has entries, or null.
     */
    public boolean isItemLevelDiscountApplied() {
        return ListHelper.firstOrDefault(getOrderItemsDiscounts().values(), new ListHelper.ItemDelegate<List<DBDiscount>, Boolean>() {
            @Override
            public Boolean getItem(List<DBDiscount> discounts) {
                return discounts.size() > 0;
            }
        }) != null;
    }

    /**
     * Runs the manual-discount action only after the permission check, which may ask for a
     * manager's PIN. On failure, the redraw clears the check the tap left on the simple cell.
     */
    private void showSimpleDiscountIfPermissible(final boolean assignToOrderItems) {
        PincodeDialog.runActionWithPermission(
            DBEmployee.getCurrentUser(),
            1048,
            R.string.enter_managers_pincode_to_apply_manual_discount,
            R.string.user_has_no_permissions_to_apply_manual_discount,
            new Callback<DBEmployee>() {
                @Override
                public void onSuccess(DBEmployee data) {
                    showSimpleDiscount(assignToOrderItems);
                }

                @Override
                public void onError(Exception e) {
                    // Clear selection from "Simple discount" item
                    invalidateView();
                }
            },
            getFragmentManager()
        );
    }

    private void showSimpleDiscount(final boolean assignToOrderItems) {
        // The same no-stacking conflict check as in selectDiscount, done before the popup opens.
        if (!mAllowDiscountStacking) {
            boolean hasAppliedDiscounts = hasAppliedDiscounts();
            if (hasAppliedDiscounts) {
                ICAlertDialog.error(R.string.discount_stacking_disabled_error_message);
                return;
            }
        }

        DiscountPopupFragment.EventListener simpleDiscountListener = new DiscountPopupFragment.EventListener() {
            @Override
            public void onDiscountsSelected(
                @NonNull List<DBDiscount> discounts,
                @NonNull Map<DBOrderItem, List<DBDiscount>> orderItemsDiscounts) {
                if (assignToOrderItems) {
                    // In assign-to-items mode only the first returned discount is used, and it
                    // goes on to the item picker.
                    selectOrderItemsForDiscount(discounts.get(0));
                } else {
                    if (mAllowDiscountStacking) {
                        // With stacking, the popup's discounts are added to the current picks.
                        // Without stacking, they replace the picks entirely.
                        List<DBDiscount> selectedDiscounts = getDiscounts();
                        selectedDiscounts.addAll(discounts);
                        selectDiscounts(selectedDiscounts);
                    } else {
                        selectDiscounts(discounts);
                    }
                }
            }

            @Override
            public void onDiscountsChanged(boolean fullDiscount) {
                if (getListener() != null) {
                    getListener().onDiscountsChanged(fullDiscount);
                }
            }

            @Override
            public void onUserAction() {}
        };

        DialogInterface.OnDismissListener onSimpleDiscountDismiss = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Applies the current selection again after the popup closes. When it is empty,
                // the grid's check marks are cleared, undoing the check the tap on the simple cell
                // left.
                selectDiscounts(getDiscounts());
            }
        };

        // The popup is given the current selection, together with the listener and the dismiss
        // hook.
        SimpleDiscountPopupFragment.show(getChildFragmentManager(), getDiscounts(), simpleDiscountListener, onSimpleDiscountDismiss);
    }

    /**
     * Opens the same popup with just the custom-amount discount, so the cashier can enter its
     * amount. The first discount returned is then selected like a normal tap. No dismiss hook is
     * given here.
     */
    private void showCustomAmountTypeDiscountPopup(final DBDiscount customDiscount) {
        DiscountPopupFragment.EventListener listener = new DiscountPopupFragment.EventListener() {
            @Override
            public void onDiscountsSelected(
                    @NonNull List<DBDiscount> discounts,
                    @NonNull Map<DBOrderItem, List<DBDiscount>> orderItemsDiscounts) {
                if (discounts != null && !discounts.isEmpty()) {
                    selectDiscount(discounts.get(0));
                    onDiscountsChanged(true);
                    invalidateView();
                }
            }

            @Override
            public void onDiscountsChanged(boolean fullDiscount) {
                if (getListener() != null) {
                    getListener().onDiscountsChanged(fullDiscount);
                }
            }

            @Override
            public void onUserAction() {}
        };

        SimpleDiscountPopupFragment.show(getChildFragmentManager(), Collections.singletonList(customDiscount), listener, null);
    }

    /**
     * An item qualifies when it has a product, accepts this discount at item level, allows
     * discounts and is not an Astro free item. getOrder() must be non-null here.
     */
    private List<DBOrderItem> getOrderItemsForDiscount(final DBDiscount discount) {
        return ListHelper.filter(getOrder().getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.productId != null
                        && orderItem.isDiscountApplicable(discount, DBOrderDiscount.AssignmentType.AssignedToItem)
                        && orderItem.isDiscountAllowed()
                        && !orderItem.isAstroFreeItem();
            }
        });
    }

    /**
     * Moves the cursor to the grid position and resolves that row; the result of the move is not
     * checked.
     */
    private DBDiscount getDiscountFromCursor(int position) {
        Cursor cursor = this.getCursor();
        if (cursor == null)
            return null;

        cursor.moveToPosition(position);
        return getDiscountFromCursor(cursor);
    }

    /**
     * In the reward tab with a valid user, _id holds a coupon code, which is matched against
     * mRewardDiscounts. Otherwise _id is an integer row id, and a copy already held in a selection
     * list is returned before the database is read.
     */
    private DBDiscount getDiscountFromCursor(Cursor cursor) {
        if (isPointBasedDiscountState() && isThanxUserValid()) {
            final String discountCouponCode = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));

            return ListHelper.firstOrDefault(mRewardDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount discount) {
                    return !TextUtils.isEmpty(discount.couponCode) && discountCouponCode.equals(discount.couponCode);
                }
            });
        } else {
            final int discountId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            DBDiscount discount = getAlreadySelectedDiscount(discountId);

            if (discount != null) {
                return discount;
            } else {
                return SyncableEntity.findByField(DBDiscount.class, BaseColumns._ID, discountId);
            }
        }
    }

    /**
     * Searches the order-level picks first, then each item's list, skipping null lists. The first
     * discount whose id equals discountId is returned.
     */
    @Nullable
    private DBDiscount getAlreadySelectedDiscount(final int discountId) {
        ListHelper.ItemDelegate<DBDiscount, Boolean> itemDelegate = new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount value) {
                Long id = value != null ? value.getId() : null;
                // The Long id is unboxed and compared numerically with the int, so a null id never
                // matches.
                return id != null && id == discountId;
            }
        };

        DBDiscount discount = ListHelper.firstOrDefault(mSelectedDiscounts, itemDelegate);

        if (discount != null) {
            //Don't look item level
            return discount;
        }

        for (List<DBDiscount> orderItemDiscounts : mDiscountsForOrderItems.values()){
            if(orderItemDiscounts == null)
                continue;
            discount = ListHelper.firstOrDefault(orderItemDiscounts, itemDelegate);
            if (discount != null) {
                return discount;
            }
        }

        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Does nothing until the view exists and the fragment is resumed, so calls made earlier only
     * change state. The rewards total is cached first, because the rows bound later read it.
     */
    public void invalidateView() {
        if (getView() == null || !this.isResumed()) {
            return;
        }
        mTotalSelectedRewards = getTotalSelectedRewards();

        DBOrder order = getOrder();
        boolean thanxLoyaltyEnabled = DBLoyaltyProgram.isThanx();

        // INVISIBLE keeps the hint's space in the layout when the order has no items.
        mTopHintTextView.setVisibility((order == null || order.getItems().isEmpty()) ? View.INVISIBLE : View.VISIBLE);

        boolean isLoyaltyDiscountsEnabled = isLoyaltyDiscountsEnabled();
        boolean isOrderDiscountLevel = getDiscountLevel() == DBOrderDiscount.AssignmentType.AssignedToOrder;

        boolean shouldShowTabLayout = !mDisableDiscountSelection
                && isLoyaltyDiscountsEnabled
                && isOrderDiscountLevel;

        mDiscountsTabLayout.setVisibility(shouldShowTabLayout ? View.VISIBLE : View.GONE);
        mTabDivider.setVisibility(shouldShowTabLayout ? View.VISIBLE: View.GONE);

        mDiscountsGridView.setVisibility(mDisableDiscountSelection ? View.GONE : View.VISIBLE);
        // The hint is set in layers: the item-list hint by default, replaced when selection is
        // disabled, and replaced again in the reward tab by empty text or the selected-points
        // total.
        mTopHintTextView.setText(R.string.hint_discount_apply_to_items_list);

        if (mDisableDiscountSelection) {
            mTopHintTextView.setText(R.string.discount_code_enter_hint);
        }

        if (isPointBasedDiscountState()) {
            if (thanxLoyaltyEnabled) {
                mTopHintTextView.setText("");
            } else {
                mTopHintTextView.setText(LocalizationManager.getString(R.string.discount_total_selected_rewards,
                    Money.formatDecimal(getTotalSelectedRewards())));
            }
        }

        // Multi-select needs stacking and is also turned off in the reward tab when the program is
        // isThanx(), where only one reward may be picked at a time.
        mAllowGridMultiSelect = mAllowDiscountStacking && (!isPointBasedDiscountState() || !thanxLoyaltyEnabled);
        mDiscountsGridView.setChoiceMode(
            mAllowGridMultiSelect ? GridView.CHOICE_MODE_MULTIPLE : GridView.CHOICE_MODE_SINGLE);

        CursorAdapter adapter = getCursorAdapter();
        if (adapter != null) {
            // Clears the checks and then notifies, so that bindView sets each row's check again
            // from mSelectedDiscounts.
            mDiscountsGridView.clearChoices();
            adapter.notifyDataSetChanged();
        }

        String notificationText = getNotificationText();
        mNotificationTextView.setText(notificationText);
        mNotificationTextView.setVisibility(TextUtils.isEmpty(notificationText) ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds up the point cost of every selected copy in the reward tab; a copy without a cost adds
     * 0. For example, two copies of a 50-point reward plus one 30-point reward give 130. Outside
     * the tab the total is 0.
     */
    private int getTotalSelectedRewards() {
        return isPointBasedDiscountState() ? ListHelper.sumInt(mSelectedDiscounts, discount -> discount.pointCost != null ? discount.pointCost.intValue() : 0) : 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The initial filter is applied once, with the caret placed at its end, and then cleared
        // so later resumes keep whatever the user typed.
        if (!TextUtils.isEmpty(mDiscountsFilter)) {
            mSearchEditText.setText(mDiscountsFilter);
            mSearchEditText.setSelection(mDiscountsFilter.length());
            mDiscountsFilter = null;
        }

        // Shows the last accepted discount name from the card-reader manager, or clears the
        // notification when there is none.
        String lastSelectedDiscountName = SumUpManager.getLastSelectedDiscountName();
        if (TextUtils.isEmpty(lastSelectedDiscountName)) {
            setNotificationText(null);
        } else {
            String notificationText = LocalizationManager.getString(R.string.last_accepted_discount, lastSelectedDiscountName);
            setNotificationText(notificationText);
        }

        mSearchEditText.requestFocus();
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }

        // Escape quotes so the search text stays inside the SQL string literal
        String escapedSearchString = searchString.replace("'", "''");
        // Each %% yields a literal %, so the search matches anywhere in the name or coupon code.
        // For example, Joe's becomes discountName LIKE '%Joe''s%' OR couponCode LIKE '%Joe''s%'.
        return String.format("discountName LIKE '%%%s%%' OR couponCode LIKE '%%%s%%'", escapedSearchString, escapedSearchString);
    }


    @Override
    protected Cursor getDataCursor(String searchOrOrderBySelection) {
        // In the reward tab for a valid user, rows come from mRewardDiscounts: one _id column
        // holding each coupon code. The search selection is ignored here.
        if (DBLoyaltyProgram.isThanx() && isPointBasedDiscountState() && isThanxUserValid()) {
            String[] columnNames = new String[]{"_id"};
            MatrixCursor matrixCursor = new MatrixCursor(columnNames);

            if (mRewardDiscounts != null) {
                for (DBDiscount discount : mRewardDiscounts) {
                    matrixCursor.addRow(new Object[]{discount.couponCode});
                }
            }

            return matrixCursor;
        } else {
            return super.getDataCursor(searchOrOrderBySelection);
        }
    }

    @Override
    protected CursorRequest getCursorRequest() {
        // No database request is needed in the reward tab, where getDataCursor builds the rows
        // itself.
        if (DBLoyaltyProgram.isThanx() && isPointBasedDiscountState() && isThanxUserValid()) {
            return null;
        }

        long currentTime = DateUtil.timeInMillis();
        // Keeps discounts that are not deleted, not automated and available on the register,
        // within their validity window; a null or 0 bound counts as open. Locale.US keeps the
        // millisecond timestamps in plain ASCII digits.
        String selection = String.format(Locale.US, "isDeleted == 0 AND isAutomationEnabled == 0 AND availableOnRegister == 1 AND (ifnull(expStartDate, 0) == 0 OR expStartDate <= %d) AND (ifnull(expEndDate, 0) == 0 OR expEndDate >= %d)", currentTime, currentTime);

        Pair<String, String[]> marketingSelection = getMarketingDiscountSelection();
        if (marketingSelection.first != null) {
            // The marketing clause starts with its own AND, so it is only joined with a space.
            selection = String.format("%s %s", selection, marketingSelection.first);
        }

        String[] selectionArgs = marketingSelection.second;

        DBCompany company = DBCompany.currentCompany();
        // Astro discounts are left out unless the company has the integration enabled in offline
        // mode, and they are always left out when a single order item is being edited.
        if (company == null || !company.enableAstroIntegration || DBCompany.AstroConfiguration.isOnlineMode() || mOrderItem != null) {
            selection += String.format(Locale.US, " AND discountSourceId <> %d", DBDiscount.DiscountSource.Astro.getId());
        }

        // With a point-based program, the reward tab lists only discounts with a point cost, and
        // the discounts tab lists only those without one.
        if (DBLoyaltyProgram.isPointBasedDiscount()) {
            if (isPointBasedDiscountState()) {
                selection += " AND pointCost is not null";
            } else {
                selection += " AND ifnull(pointCost, -1) == -1";
            }
        }

        // Only _id is read; each row is turned into a DBDiscount by getDiscountFromCursor. Rows
        // are sorted by name, ignoring case.
        return new CursorRequest(DBDiscount.class, new String[]{BaseColumns._ID}, selection, selectionArgs, "discountName COLLATE NOCASE");
    }

    private Pair<String, String[]> getMarketingDiscountSelection() {
        // Marketing discounts are hidden outside the order discount level
        if (getDiscountLevel() != DBOrderDiscount.AssignmentType.AssignedToOrder) {
            return new Pair<>("AND onlyForMarketing = 0", null);
        }

        // Ignore onlyForMarketing condition if there is a search
        if (!TextUtils.isEmpty(getSearchText())) {
            return new Pair<>(null, null);
        }

        List<DBDiscount> currentlySelectedDiscounts = ListHelper.filter(getDiscounts(), item -> item.onlyForMarketing);

        // No marketing discounts selected - load only non-marketing discounts
        if (currentlySelectedDiscounts.isEmpty()) {
            return new Pair<>("AND onlyForMarketing = 0", null);
        }

        // Builds one placeholder per selected marketing discount. For example, two picks give "AND
        // (onlyForMarketing = 0 OR mobileId IN (?, ?))" with their mobile ids, using "-1" for a
        // null id, so they stay visible.
        String separators = TextUtils.join(", ", Collections.nCopies(currentlySelectedDiscounts.size(), "?"));
        List<String> mobileIds = ListHelper.map(currentlySelectedDiscounts, item -> (item.mobileId != null) ? String.valueOf(item.mobileId) : "-1");

        String selection = String.format("AND (onlyForMarketing = 0 OR mobileId IN (%s))", separators);

        return new Pair<>(selection, mobileIds.toArray(new String[0]));
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new DiscountsCursorAdapter(this, getActivity(), null);
    }

    @Override
    protected AdapterView getAdapterView() {
        return mDiscountsGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_discount, parent, false);
    }

    /**
     * Copies the given list and only clears the grid's checks when it is empty. It does not
     * redraw; callers call invalidateView when needed.
     */
    private void selectDiscounts(List<DBDiscount> discounts) {
        mSelectedDiscounts = new ArrayList<>(discounts);

        if (mDiscountsGridView == null) {
            return;
        }

        if (mSelectedDiscounts.isEmpty()) {
            mDiscountsGridView.clearChoices();
        }
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        // Auto-apply happens only in self-ordering mode and only when the cursor holds exactly one
        // row.
        if (!Settings.getBool("SELF_ORDERING_ACTIVE")) {
            return;
        }
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || cursor.getCount() != 1) {
            return;
        }

        cursor.moveToFirst();

        String couponCode = getSearchText();
        if (couponCode == null) {
            couponCode = "";
        }
        DBDiscount discount = getDiscountFromCursor(cursor);
        // The single row is applied only when its coupon code equals the search text, ignoring
        // case. For example, a search of "save10" matches the coupon "SAVE10", while a partial
        // match does nothing.
        if (discount == null || discount.couponCode == null || !Objects.equals(discount.couponCode.toLowerCase(), couponCode.toLowerCase())) {
            return;
        }

        if (getListener() != null) {
            getListener().applyDiscount(discount);
        }
    }


    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // The holder is cached in the view's tag, so recycled views skip the findViewById calls.
        DiscountVH holder = (DiscountVH)view.getTag();
        if (holder == null) {
            holder = new DiscountVH(view);
            view.setTag(holder);
        }

        final DBDiscount discount = getDiscountFromCursor(cursor);
        if (discount == null) {
            return;
        }

        bindDiscount(discount, holder);

        boolean isSelected = mSelectedDiscounts.contains(discount);
        // Sets the row's check from the selection after invalidateView has cleared all checks.
        mDiscountsGridView.setItemChecked(cursor.getPosition(), isSelected);
    }

    /**
     * In the reward tab with a valid user, the description is the external id; otherwise it is the
     * point-cost text, or empty when there is no cost.
     */
    private String getDescription(DBDiscount discount) {
        String pointCostText = discount.pointCost != null ? LocalizationManager.getString(R.string.discount_point_cost, Money.formatDecimal(discount.pointCost.intValue())) : "";

        return isPointBasedDiscountState() && isThanxUserValid() ? discount.externalId : pointCostText;
    }

    private void bindDiscount(final DBDiscount discount, final DiscountVH discountVH) {
        String expLabelStr = LocalizationManager.getString(R.string.discount_expires);
        // Uses the first three characters of the localized "expires" label, so that string must
        // have at least three characters, followed by the expiry date or the localized "never".
        String expDateStr = String.format("%s %s", expLabelStr.substring(0, 3), discount.expEndDate == null
                ? LocalizationManager.getString(R.string.discount_expires_never) : LocalizationManager.formatDate(discount.expEndDate, 131072));
        String amount = discount.getFormattedAmount();
        discountVH.nameTextView.setText(discount.getFormattedName());
        discountVH.amountTextView.setText(amount);
        discountVH.expDateTextView.setText(expDateStr);
        discountVH.pointCostTextView.setText(getDescription(discount));

        discountVH.amountTextView.setVisibility(TextUtils.isEmpty(amount) ? View.GONE : View.VISIBLE);
        discountVH.expDateTextView.setVisibility(isPointBasedDiscountState() && isThanxUserValid() ? View.GONE : View.VISIBLE);
        discountVH.pointCostTextView.setVisibility(isPointBasedDiscountState() ? View.VISIBLE : View.GONE);

        // The plus button is disabled, and shows no glyph, while the discount is unavailable;
        // outside the reward tab every discount is available.
        boolean isPlusButtonEnabled = isDiscountAvailable(discount);
        discountVH.plusButton.setEnabled(isPlusButtonEnabled);
        discountVH.plusButton.setText(isPlusButtonEnabled ? LocalizationManager.getString(com.velmeren.isskit.R.string.ic_add) : "");
        discountVH.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus adds another copy next to the last one; if none is selected yet, the first
                // copy goes through selectDiscount's rules.
                int index = mSelectedDiscounts.lastIndexOf(discount);
                if (index >= 0) {
                    mSelectedDiscounts.add(index, discount);
                } else {
                    selectDiscount(discount);
                }
                invalidateView();
            }
        });

        discountVH.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minus takes out the last copy. The buttons are visible only while the discount
                // is selected, so a copy normally exists.
                int index = mSelectedDiscounts.lastIndexOf(discount);
                mSelectedDiscounts.remove(index);
                invalidateView();
            }
        });

        // The quantity controls appear for a selected discount when stacking is allowed and its
        // amount is not a price override. An Astro discount also needs a limitation type other
        // than Unlimited.
        boolean shouldShowQuantity = mAllowDiscountStacking && mSelectedDiscounts.contains(discount) &&
                !DBDiscount.AmountType.isPriceOverrideType(discount.amountType) &&
                (discount.getDiscountSource() != DBDiscount.DiscountSource.Astro || discount.getLimitationType() != DBDiscount.LimitationType.Unlimited);

        discountVH.buttonsContainer.setVisibility(shouldShowQuantity? View.VISIBLE : View.GONE);
        // Counts selected copies by id, so copies loaded as different objects still add up; for
        // example, three copies show 3.
        List<DBDiscount> selectedDiscounts = ListHelper.filter(mSelectedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount currentDiscount) {
                return currentDiscount.id != null && currentDiscount.id.equals(discount.id);
            }
        });
        discountVH.quantityTextView.setText(String.format(Locale.getDefault(), "%d", selectedDiscounts.size()));

        boolean discountExistsInOrderItemsDiscounts = false;
        // At order level, the check icon shows the discount is already assigned to some order
        // item; otherwise the tap icon is shown.
        if (mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToOrder) {
            for (List<DBDiscount> current : mDiscountsForOrderItems.values()) {
                if (current.contains(discount)) {
                    discountExistsInOrderItemsDiscounts = true;
                    break;
                }
            }
        }
        int iconRes = discountExistsInOrderItemsDiscounts ? com.velmeren.isskit.R.string.ic_playlist_add_check : com.velmeren.isskit.R.string.ic_touch_app;
        discountVH.itemLevelIconView.setText(iconRes);

        // Despite its name, this is also true for any available discount. Only an unselected
        // reward the customer cannot afford gets the default text colour and the disabled
        // background.
        boolean isDiscountSelected = mSelectedDiscounts.contains(discount) || isDiscountAvailable(discount);
        @ColorRes int textColorRes = isDiscountSelected ? R.color.selected_text_color : com.velmeren.isskit.R.color.ic_theme_default_text_color;
        @DrawableRes int containerBackgroundRes = discountExistsInOrderItemsDiscounts ?
                com.velmeren.isskit.R.drawable.drawable_selector_colored_background_blue_item :
                com.velmeren.isskit.R.drawable.drawable_selector_colored_background_light_item;
        containerBackgroundRes = isDiscountSelected ? containerBackgroundRes : R.drawable.shape_disabled_rounded_item;

        ColorStateList textColors = ContextCompat.getColorStateList(discountVH.discountContaiverView.getContext(), textColorRes);
        discountVH.amountTextView.setTextColor(textColors);
        discountVH.nameTextView.setTextColor(textColors);
        discountVH.pointCostTextView.setTextColor(textColors);
        discountVH.expDateTextView.setTextColor(textColors);
        discountVH.itemLevelIconView.setTextColor(textColors);
        discountVH.quantityTextView.setTextColor(textColors);
        discountVH.discountContaiverView.setBackgroundResource(containerBackgroundRes);

        // The item-level icon is hidden at item level and for Astro discounts; INVISIBLE keeps its
        // space so rows stay aligned.
        boolean forceItemLevelIcon = mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem
                || discount.getDiscountSource() == DBDiscount.DiscountSource.Astro;
        discountVH.itemLevelIconView.setVisibility(forceItemLevelIcon ? View.INVISIBLE : View.VISIBLE);

        Integer buttonColor = getButtonColor(discount);
        // White means the discount has no colour set, so the colour strip is hidden.
        discountVH.discountColorView.setVisibility(buttonColor == Color.WHITE ? View.INVISIBLE : View.VISIBLE);
        discountVH.discountColorView.setBackgroundColor(buttonColor);

        // Runs last, because it overrides the quantity controls, the icon and the amount text set
        // above.
        applyLoyaltyProviderData(discount, discountVH);
    }

    private void applyLoyaltyProviderData(DBDiscount discount, DiscountVH discountVH) {
        // For the isThanx() program in the reward tab, the quantity controls are hidden. A reward
        // with a point cost shows that cost as its amount, with an exchange icon.
        if (isPointBasedDiscountState() && DBLoyaltyProgram.isThanx()) {
            discountVH.buttonsContainer.setVisibility(View.GONE);
            discountVH.itemLevelIconView.setVisibility(View.GONE);

            if (discount.pointCost != null) {
                discountVH.amountTextView.setText(LocalizationManager.getString(R.string.customer_reward_points_format, discount.pointCost));
                discountVH.itemLevelIconView.setText(com.velmeren.isskit.R.string.ic_currency_exchange);
                discountVH.itemLevelIconView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A reward is affordable when the largest known balance minus the points already selected
     * covers its cost. For example, a balance of 200 with 150 selected leaves 50, so a 60-point
     * reward is unavailable.
     */
    private boolean isDiscountAvailable(DBDiscount discount) {
        if (!isPointBasedDiscountState()) {
            return true;
        }

        // Rewards without a point cost are only available with Thanx
        if (discount.pointCost == null) {
            return DBLoyaltyProgram.isThanx();
        }

        double totalRewards;

        DBOrder order = getOrder();

        // Takes the largest of the points balance and the reward amount from the customer info,
        // counting missing values as 0, and below also the customer's points and reward points.
        totalRewards = mOrderCustomerInfo != null ? Math.max(mOrderCustomerInfo.pointsBalance != null ? mOrderCustomerInfo.pointsBalance : 0, mOrderCustomerInfo.rewardAmount != null ? mOrderCustomerInfo.rewardAmount : 0) : 0;

        DBCustomer customer = order != null ? order.getCustomer() : null;
        if (customer != null) {
            totalRewards = Math.max(customer.points, totalRewards);
            totalRewards = Math.max(customer.rewardPoints, totalRewards);
        }

        double availableRewards = totalRewards - mTotalSelectedRewards;

        return availableRewards >= discount.pointCost.intValue();
    }

    /**
     * Returns the cached colour when there is one. Otherwise the buttonColor is masked to 24 bits
     * and formatted as #RRGGBB, so the parsed colour is always opaque. For example, 16711680
     * becomes #FF0000.
     */
    private Integer getButtonColor(DBDiscount discount) {
        if (mDiscountColors.containsKey(discount)) {
            return mDiscountColors.get(discount);
        }

        int buttonColor = Color.WHITE;
        if (discount != null && discount.buttonColor != null) {
            try {
                String hexColor = String.format("#%06X", 0xFFFFFF & discount.buttonColor.intValue());
                buttonColor = Color.parseColor(hexColor);
            } catch (IllegalArgumentException e) {
                // When parsing fails, the colour falls back to white, which is then cached for
                // that discount.
                e.printStackTrace();
            }
            mDiscountColors.put(discount, buttonColor);
        }

        // A null discount or colour is not cached and always comes back as white.
        return buttonColor;
    }

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        super.observeBroadcasts(isObserving);
        // Adds the discount data-change subscription next to those the base class manages, and
        // starts or stops it with them.
        BroadcastManager.observeBroadcast(isObserving, SyncableEntity.getDataDidChangeEventName(DBDiscount.class), mDiscountDataDidChangeReceiver);
    }

    /**
     * Looks for a discount whose coupon code or name equals the typed text. The text is quoted by
     * sqlEscapeString, and an empty text adds no criteria.
     */
    @Override
    public void onSearch() {
        AdapterView gridView = getAdapterView();
        if (gridView == null) {
            return;
        }

        CursorRequest cursorRequest = getCursorRequest();
        String searchCriteria = "";
        String text = mSearchEditText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            String escapedCouponCode = DatabaseUtils.sqlEscapeString(text);
            searchCriteria = String.format("couponCode = %s OR discountName = %s", escapedCouponCode, escapedCouponCode);
        }

        // Loads the matching rows, auto-selects a single match, clears the search box and shows
        // the results in the grid.
        Cursor cursor = loadDataWithSelection(cursorRequest, searchCriteria);
        onSearchResultsLoaded(cursor);

        getSearchTextView().setText("");
        getCursorAdapter().changeCursor(cursor);
    }

    private void onSearchResultsLoaded(Cursor cursor) {
        // only select the first matching and only if it is exactly one item
        if (cursor == null || cursor.isClosed() || cursor.getCount() != 1 || !cursor.moveToFirst()) {
            return;
        }

        DBDiscount discount = getDiscountFromCursor(cursor);
        if (discount == null || mSelectedDiscounts.contains(discount)) {
            return;
        }

        selectDiscount(discount);
        onDiscountsChanged(true);

        // save right away when the only selected discount is a marketing one
        if (discount.onlyForMarketing && mSelectedDiscounts.size() == 1) {
            onSaveDiscounts();
        }
    }

    /**
     * Compares against the adapter's count, which includes the extra simple-discount cell when it
     * is shown.
     */
    private boolean isLastItemPosition(final int position) {
        return position == getCursorAdapter().getCount() - 1;
    }

    /**
     * Holds the views of one discount cell, so rebinding avoids looking them up again.
     */
    private class DiscountVH {
        final View discountContaiverView;
        final TextView nameTextView;
        final TextView expDateTextView;
        final TextView pointCostTextView;
        final TextView amountTextView;
        final MaterialGlyphView itemLevelIconView;
        final TextView quantityTextView;
        final ViewGroup buttonsContainer;
        final MaterialGlyphView plusButton;
        final View minusButton;

        final View discountColorView;

        public DiscountVH(View itemView) {
            discountContaiverView = itemView.findViewById(R.id.discount_container_view);
            nameTextView = (TextView) itemView.findViewById(R.id.discountNameTextView);
            expDateTextView = (TextView) itemView.findViewById(R.id.discountExpDateTextView);
            pointCostTextView = (TextView) itemView.findViewById(R.id.discountCostTextView);
            amountTextView = (TextView) itemView.findViewById(R.id.discountAmountTextView);
            itemLevelIconView = (MaterialGlyphView) itemView.findViewById(R.id.itemLevelDiscountIcon);
            quantityTextView = (TextView) itemView.findViewById(R.id.quantityTextView);
            buttonsContainer = (ViewGroup) itemView.findViewById(R.id.buttons_container);
            plusButton = (MaterialGlyphView) itemView.findViewById(R.id.plusButton);
            minusButton = itemView.findViewById(R.id.minusButton);
            discountColorView = itemView.findViewById(R.id.discount_color_view);
        }
    }

    public DBOrderDiscount.AssignmentType getDiscountLevel() {
        return mDiscountLevel;
    }

    /**
     * Must be called before onCreateView, because the tabs and marketing filtering read the level
     * as the view is built.
     */
    public void setDiscountLevel(DBOrderDiscount.AssignmentType discountLevel) {
        this.mDiscountLevel = discountLevel;
    }

    /**
     * Kept until the next onResume, which puts it in the search box and then discards it.
     */
    public void setInitialDiscountsFilter(String filter) {
        this.mDiscountsFilter = filter;
    }

    public String getNotificationText() {
        return mNotificationText;
    }

    /**
     * Stores the text and redraws, so the notification row shows it, or hides when the text is
     * empty.
     */
    public void setNotificationText(String notificationText) {
        this.mNotificationText = notificationText;
        invalidateView();
    }

    /**
     * Host callbacks: onDiscountsChanged after the selection changes, applyDiscount for the
     * self-ordering coupon match, and onSaveDiscounts when a lone marketing discount is found by
     * search.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onDiscountsChanged(boolean fullDiscount);
        void applyDiscount(DBDiscount discount);
        void onSaveDiscounts();
    }

    public class DiscountsCursorAdapter extends CursorFragment.CustomCursorAdapter {

        public DiscountsCursorAdapter(CursorFragment fragment, Context context, Cursor c) {
            super(fragment, context, c);
        }

        @Override
        public long getItemId(int position) {
            // Returns the position as the id when the cursor can reach it, and 0 otherwise. Row
            // _id values are never read here, so the coupon-code ids of the reward tab need no
            // parsing.
            if (getCursor() != null && !getCursor().isClosed() && getCursor().moveToPosition(position)) {
                return position;
            }
            return 0;
        }

        @Override
        public int getCount() {
            // Adds one cell for the simple discount outside the reward tab when the company
            // enables it.
            return super.getCount() + (!isPointBasedDiscountState() && mShowSimpleDiscount ? 1 : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The simple cell is built fresh each time rather than recycled. It is shown checked
            // while any system discount is selected, and marked when one is assigned to an order
            // item.
            if (!isPointBasedDiscountState() && mShowSimpleDiscount && isLastItemPosition(position)) {
                View view = createItemView(parent.getContext(), null, parent);
                DiscountVH holder = new DiscountVH(view);
                view.setTag(holder);

                @ColorRes int textColorRes = R.color.selected_text_color;
                ColorStateList textColors = ContextCompat.getColorStateList(holder.discountContaiverView.getContext(), textColorRes);
                holder.amountTextView.setTextColor(textColors);
                holder.nameTextView.setTextColor(textColors);
                holder.expDateTextView.setTextColor(textColors);
                holder.pointCostTextView.setTextColor(textColors);
                holder.itemLevelIconView.setTextColor(textColors);
                holder.quantityTextView.setTextColor(textColors);
                holder.discountContaiverView.setBackgroundResource(com.velmeren.isskit.R.drawable.drawable_selector_colored_background_light_item);

                holder.nameTextView.setText(R.string.simple_discount);

                holder.expDateTextView.setVisibility(View.GONE);
                holder.amountTextView.setVisibility(View.INVISIBLE);

                holder.buttonsContainer.setVisibility(View.GONE);
                holder.discountColorView.setVisibility(View.INVISIBLE);

                boolean isSimpleDiscountSelected = false;
                for (DBDiscount item : mSelectedDiscounts) {
                    if (item.isSystemDiscount()) {
                        isSimpleDiscountSelected = true;
                        break;
                    }
                }
                mDiscountsGridView.setItemChecked(position, isSimpleDiscountSelected);

                boolean isSimpleDiscountExistAmongOrderItems = false;
                for (List<DBDiscount> discountList : mDiscountsForOrderItems.values()) {
                    DBDiscount simpleDiscount = ListHelper.firstOrDefault(discountList, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount discount) {
                            return discount.isSystemDiscount();
                        }
                    });
                    if (simpleDiscount != null) {
                        isSimpleDiscountExistAmongOrderItems = true;
                        break;
                    }
                }

                int iconRes = isSimpleDiscountExistAmongOrderItems ? com.velmeren.isskit.R.string.ic_playlist_add_check : com.velmeren.isskit.R.string.ic_touch_app;
                holder.itemLevelIconView.setText(iconRes);
                // The icon is hidden at item level, which matches how the other cells treat the
                // item-level icon.
                holder.itemLevelIconView.setVisibility(getDiscountLevel() != DBOrderDiscount.AssignmentType.AssignedToItem ?
                        View.VISIBLE :
                        View.INVISIBLE);
                return view;
            }

            // Other positions fall inside the cursor's range and go through the normal cursor
            // binding.
            return super.getView(position, convertView, parent);
        }
    }
}

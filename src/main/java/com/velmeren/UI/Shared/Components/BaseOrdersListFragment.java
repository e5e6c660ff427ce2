/*
 * Lists orders from the local database and layers filter controls, sorting and an optional server
 * search on top of a cursor-backed fragment. Every control change goes through
 * onFormItemValueChanged or a date-filter setter into reloadSearchResults, which hands the search
 * text to the base class. searchCursorFromRequest then builds raw SQL from several parts: the base
 * select, a company scope, the date range, a status or shipping-stage predicate, a per-search-type
 * clause, the delivery driver clause, an optional union and ORDER BY. bindView fills each row
 * either as an order or as an order request. Broadcast receivers debounce refreshes when related
 * data changes. Selections are restored from saved instance state first and then from Settings
 * keys that subclasses supply. The order of setup matters: onCreateView finds the views,
 * onViewCreated configures the items, and onActivityCreated enables querying.
 */
package com.velmeren.UI.Shared.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.Syncronization.Managers.OrdersSyncManager;
import com.velmeren.Syncronization.Specific.Orders.Request.OrderRequestUpdateTask;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialogHelper;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Controls.MaterialExtendedGlyphView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses supply the layout, the handling of row clicks and the shipping-stage moves. They can
 * also override the settings-key, date-filter, union, delivery-driver and sub-contact hooks, whose
 * defaults disable those features.
 */
public abstract class BaseOrdersListFragment extends RemoteSearchCursorFragment implements FormItem.EventListener, DateFilterPopup.EventListener {

    public static final String ORDERS_RELOADED = "ORDERS_RELOADED";

    /**
     * bindView and bindViewAsOrderRequest pass this value plus one, so 9, as the ellipsize length
     * for the displayed order id.
     */
    public static final int ORDER_ID_DIGITS_TO_DISPLAY = 8;

    /**
     * Shared delay for the hint refresh and the reload runnables. Each new request cancels the
     * pending one, so a burst of requests within 100 ms ends in a single run.
     */
    private static final long INVALIDATE_DEBOUNCE_MS = 100;

    /**
     * Input type for the picker-backed search types. invalidateInputType hides the edit text for
     * those types, so this value is applied to a field the user does not see.
     */
    private static final int SEARCH_INPUT_TYPE_CUSTOM_FILTER = 0;

    /**
     * The visible-password variation combined with the no-suggestions flag keeps the keyboard from
     * autocorrecting ids, transaction codes and names typed into the search field.
     */
    private static final int SEARCH_INPUT_TYPE_TEXT_FILTER
            = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    /**
     * Sort choices shown as tabs in the segmented control. The id is what is persisted to Settings
     * and to the saved-state bundle. The icon is a localized glyph string, and toString returns
     * that icon.
     */
    protected enum SortOrder {
        OnHold_ASC_Complete_DESC(1, LocalizationManager.getString(R.string.orders_sort_onhold_asc_complete_desc)),
        OnHold_DESC_Complete_ASC(2, LocalizationManager.getString(R.string.orders_sort_onhold_desc_complete_asc)),
        OnHold_ASC_Complete_ASC(3, LocalizationManager.getString(R.string.orders_sort_onhold_asc_complete_asc)),
        OnHold_DESC_Complete_DESC(4, LocalizationManager.getString(R.string.orders_sort_onhold_desc_complete_desc));

        private final int mId;
        private final String mIcon;

        SortOrder(int id, String icon) {
            mId = id;
            mIcon = icon;
        }

        public String getIcon() {
            return mIcon;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return mIcon;
        }

        @Nullable
        public static SortOrder fromId(int id) {
            for (SortOrder sortOrder : SortOrder.values()) {
                if (sortOrder.getId() == id) {
                    return sortOrder;
                }
            }
            return null;
        }

        /**
         * Falls back to OnHold_ASC_Complete_DESC when the key is null or the stored id matches no
         * constant. For example, an id of 0 written by save(key, null) makes fromId return null,
         * so the default is used.
         */
        public static SortOrder load(String key) {
            SortOrder value = null;
            if (key != null) {
                int id = Settings.getInt(key);
                value = fromId(id);
            }
            return value == null ? OnHold_ASC_Complete_DESC : value;
        }

        /**
         * A null key skips persistence. A null value is stored as 0, which load later maps back to
         * the default order.
         */
        public static void save(String key, SortOrder value) {
            if (key == null) return;

            int id = value == null ? 0 : value.getId();
            Settings.putInt(key, id);
        }
    }

    /**
     * Shipping-stage columns used when mStatusFilter is set. getSearchSelection matches rows whose
     * shipping status equals the main status, or the alternative status when one is given; for
     * example, PickedUp accepts Delivered or Delivering.
     */
    public enum StatusFilter {
        NotPrepared(R.string.new_orders_count_format, Shipping.Status.NotYetShipped, null),
        Preparing(R.string.prepared_orders_count_format, Shipping.Status.Preparing, null),
        ReadyToPickup(R.string.ready_to_pickup_orders_count_format, Shipping.Status.ReadyToDeliver, null),
        PickedUp(R.string.picked_up_orders_count_format, Shipping.Status.Delivered, Shipping.Status.Delivering);

        private int mTitleResourceId;
        private Shipping.Status mStatus;
        private Shipping.Status mAltStatus;

        StatusFilter(int titleResourceId, Shipping.Status status, Shipping.Status altStatus) {
            mTitleResourceId = titleResourceId;
            mStatus = status;
            mAltStatus = altStatus;
        }

        public int getTitleResourceId() {
            return mTitleResourceId;
        }

        public Shipping.Status getStatus() {
            return mStatus;
        }

        public Shipping.Status getAltStatus() {
            return mAltStatus;
        }
    }

    /**
     * The id is persisted in Settings and in the bundle. The remote parameter name is the key
     * under which getSearchParams puts the value. The input type configures the search field. The
     * first four types take typed text, and the rest take their value from a picker.
     */
    public enum SearchType {
        OrderId(0, R.string.order_id, "orderId", InputType.TYPE_CLASS_NUMBER),
        CCLast4(1, R.string.cc_last_4, "ccLast4", InputType.TYPE_CLASS_NUMBER),
        TransactionId(2, R.string.transaction_id, "transactionId", SEARCH_INPUT_TYPE_TEXT_FILTER),
        CustomerInfo(3, R.string.customer_info, "customerInfo", SEARCH_INPUT_TYPE_TEXT_FILTER),

        // Custom filters
        Cashier(4, R.string.order_list_search_cashier, "employeeId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        Register(5, R.string.order_list_search_register, "deviceId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        OrderType(6, R.string.order_type, "orderTypeId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        SubContact(7, R.string.family_member, "customerId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        PaymentType(8, R.string.payment_type, "paymentMethodId", SEARCH_INPUT_TYPE_CUSTOM_FILTER);

        private int mId;
        private int mTitleId;
        private String mRemoteSearchParameterName;
        private int mInputType;

        SearchType(int id, int titleId, String remoteSearchParameterName, int inputType) {
            mId = id;
            mTitleId = titleId;
            mRemoteSearchParameterName = remoteSearchParameterName;
            mInputType = inputType;
        }

        public String getRemoteSearchParameterName() {
            return mRemoteSearchParameterName;
        }

        public int getInputType() {
            return mInputType;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleId);
        }

        /**
         * Never returns null. Any unknown id, including the -1 that onSaveInstanceState writes for
         * a missing selection, maps to OrderId.
         */
        @NonNull
        public static SearchType fromId(int id) {
            for (SearchType searchType : SearchType.values()) {
                if (id == searchType.getId()) {
                    return searchType;
                }
            }

            return OrderId;
        }
    }

    /**
     * Result of getOrdersCountByStatus. total counts orders inside the main date filter with no
     * status predicate. byStatus only has keys for the statuses that the query actually included.
     */
    public static class OrdersCountByStatus {
        public final int total;
        public final Map<DBOrder.OrderStatus, Integer> byStatus;

        private OrdersCountByStatus(int total, Map<DBOrder.OrderStatus, Integer> byStatus) {
            this.total = total;
            this.byStatus = byStatus;
        }
    }

    /**
     * Caches view lookups for one row. bindView reads the holder from view.getTag, so the code
     * that creates row views must attach it. bindView null-checks the company, delivery-provider,
     * progress and previous-stage views, so a layout may omit them.
     */
    public static class OrderViewHolder {
        public final View headerLayout;
        public final TextView orderIdTextView;
        public final TextView orderCompanyTextView;
        public final TextView orderDateTextView;
        public final TextView orderTimeTextView;
        public final TextView orderReferenceTextView;
        public final TextView deliveryProviderTextView;
        public final TextView orderTotal;
        public final MaterialGlyphView iconTextView;
        public final MaterialExtendedGlyphView actionTextView;
        public final ViewGroup offlineIndicatorView;
        public final Button shippingStatusProgressButton;
        public final MaterialGlyphButton previousStatusButton;
        public final Button headerButton;

        public OrderViewHolder(View itemView) {
            headerLayout = itemView.findViewById(R.id.header_layout);
            orderIdTextView = itemView.findViewById(R.id.order_id);
            orderCompanyTextView = itemView.findViewById(R.id.order_company);
            orderDateTextView = itemView.findViewById(R.id.order_date);
            orderTimeTextView = itemView.findViewById(R.id.order_time);
            orderReferenceTextView = itemView.findViewById(R.id.order_reference_text_view);
            deliveryProviderTextView = itemView.findViewById(R.id.delivery_provider_text_view);
            orderTotal = itemView.findViewById(R.id.order_total);
            iconTextView = itemView.findViewById(R.id.order_status_icon);
            actionTextView = itemView.findViewById(R.id.order_action_icon);
            offlineIndicatorView = itemView.findViewById(R.id.offline_indicator);
            shippingStatusProgressButton = itemView.findViewById(R.id.order_status_button);
            previousStatusButton = itemView.findViewById(R.id.previous_stage_icon);
            headerButton = itemView.findViewById(R.id.header_button);
        }
    }

    /**
     * The default null keys make this class skip persisting the order status, search type and sort
     * choice. Subclasses override these getters to turn persistence on.
     */
    protected String getOrderStatusSettingsKey() {
        return null;
    }

    protected String getOrderSearchFilterSettingsKey() {
        return null;
    }

    protected String getDateFilterSettingsKey() {
        return null;
    }

    protected String getOnHoldDateFilterSettingsKey() {
        return null;
    }

    protected String getOrdersSortSettingsKey() {
        return null;
    }

    // region External sync manager

    private SyncManager mSyncManager = new OrderSyncManager();

    /**
     * OrderSyncManager compares itself against this getter to ignore intents from a manager that
     * has since been replaced.
     */
    public synchronized SyncManager getSyncManager() {
        return mSyncManager;
    }

    public void setSyncManager(SyncManager syncManager) {
        mSyncManager = syncManager;
    }

    /**
     * Forwards only the stop-of-sync intent, which returns the fragment to its default state. All
     * other actions are dropped.
     */
    private class OrderSyncManager extends ICSyncManager {
        @Override
        protected void postIntent(@NonNull final Intent intent) {
            // After onSearchButtonPressed swaps in a new manager, late intents from the aborted
            // one would otherwise reset the loading state while the new search is still running.
            if (isAborted() || this != getSyncManager()) return;

            String intentAction = intent.getAction();
            if (intentAction == null) return;

            switch (intentAction) {
                case "SYNC_DID_STOP":
                    // The receiver ignores both arguments and only resets the state, so a null
                    // activity here is harmless.
                    mSyncDidFinishObserver.onReceive(getActivity(), intent);
                    break;
                default:
                    break;
            }
        }
    }

    // endregion

    protected ClearableEditText mSearchEditText;
    protected Button mCalendarButton;
    protected ChipGroup mActiveFiltersChipGroup;
    protected View mFilterMessageContainer;

    private View mSearchLayout;
    protected OptionFormItem mOrderStatusOptionItem;
    protected OptionFormItem mFilterTypeOptionItem;
    protected OptionFormItem mEmployeeItem;
    protected OptionFormItem mPaymentTypeItem;
    protected OptionFormItem mRegisterItem;
    protected OptionFormItem mOrderTypeItem;
    protected OptionFormItem mSubContactsItem;
    private Button mSortOptionsButton;

    private SegmentedControlFormItem mSortOptionsItem;

    /**
     * Employee full name matched by getDeliveryDriverClause, and only when a subclass enables
     * shouldApplyDeliveryDriverFilter.
     */
    protected String mDeliveryDriverFilter;
    /**
     * When non-null, switches the list into shipping-stage mode. This changes the selection SQL,
     * the sort order and the row layout (header button, stage buttons), and the search hint is
     * blank.
     */
    protected StatusFilter mStatusFilter;
    /**
     * Updated on every global layout by checkKeyboard. shouldLoadSearchResults lets typing trigger
     * loads only while the software keyboard is showing.
     */
    private boolean mIsSoftwareKeyboardVisible;

    protected static final String ORDER_SEARCH_FINISHED = "ORDER_SEARCH_FINISHED";

    /**
     * Bundle keys under which the two date filters are stored as JSON strings.
     */
    protected static final String DATE_FILTER_KEY = "DATE_FILTER_KEY";
    protected static final String ON_HOLD_DATE_FILTER_KEY = "ON_HOLD_DATE_FILTER_KEY";

    public static final String ORDERS_DATE_FILTER_EXTRAS = "ORDERS_DATE_FILTER_EXTRAS";
    public static final String ORDERS_ON_HOLD_DATE_FILTER_EXTRAS = "ORDERS_ON_HOLD_DATE_FILTER_EXTRAS";

    /**
     * Fixed bundle keys for the payment picker. Restoring it needs both the payment type id and
     * the custom method id.
     */
    private static final String PAYMENT_ID_FILTER_KEY = "PAYMENT_ID_FILTER_KEY";
    private static final String CUSTOM_PAYMENT_ID_FILTER_KEY = "CUSTOM_PAYMENT_ID_FILTER_KEY";

    /**
     * Null means no date restriction for statuses other than OnHold. setDateFilter and the clear
     * chips can set it back to null.
     */
    private DateFilterFragment.DateFilter mDateFilter;
    /**
     * Starts as Today. onCreateView persists this default when nothing is stored yet, and
     * getDateFilter uses it whenever the OnHold status is selected.
     */
    private DateFilterFragment.DateFilter mOnHoldDateFilter = new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today);

    /**
     * False until onActivityCreated. reloadSearchResults returns early before that, so the setter
     * calls made during view setup run no query.
     */
    private boolean mCanPerformSearch = false;
    /**
     * Toggles between the search layout and the sort segment in invalidateView. Any form value
     * change collapses the segment again.
     */
    private boolean mShowSortOptions = false;
    /**
     * State list used for the status icon colour. A ColorStateList picks the first matching entry,
     * so pressed, activated and selected rows get -1 (opaque white) and other rows get the status
     * colour.
     */
    public static final int[][] STATES = new int[][] {
        new int[] { android.R.attr.state_pressed},
        new int[] { android.R.attr.state_activated},
        new int[] { android.R.attr.state_selected},
        new int[] {-android.R.attr.state_pressed}
    };

    /**
     * Set to true only inside reloadSearchResults, so that shouldLoadSearchResults allows that
     * load even when no keyboard is showing.
     */
    private boolean mShouldReloadSearchResults;

    /**
     * Bound to the main looper so the debounced runnables touch views on the UI thread. Keeping
     * the runnables as fields lets removeCallbacks match the same instances later.
     */
    private final Handler mInvalidateHandler = new Handler(Looper.getMainLooper());
    private final Runnable mInvalidateRemoteSearchViewRunnable = this::invalidateRemoteSearchViewInternal;
    private final Runnable mReloadSearchResultsRunnable = this::reloadSearchResults;
    /**
     * Kept as a field so that the detach callback removes the same listener instance it added on
     * attach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener = this::checkKeyboard;

    /**
     * Each tap flips the sort panel. invalidateView then swaps which of the search layout and the
     * sort item is shown.
     */
    private View.OnClickListener mSortOptionsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mShowSortOptions = !mShowSortOptions;
            invalidateView();
        }
    };

    /**
     * The business type decides whether OrderType is offered, so a company change rebuilds the
     * search-type list and every picker.
     */
    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupFilterTypeItem(null);
        }
    };

    /**
     * Runs when the server search scenario broadcasts its finish. It clears the loading state,
     * re-runs the local query so the downloaded orders appear, and shows any error carried in the
     * extras.
     */
    private BroadcastReceiver mOrderSearchFinishedObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(State.Default);
            reloadSearchResults();

            Exception error = (Exception)intent.getSerializableExtra("error");
            if (error != null) {
                LogManager.log("Error in the order list: %s", error.getMessage());
                setErrorMessage(error.getMessage());
            }
        }
    };

    /**
     * Only clears the loading state. The list itself is refreshed by the data-change receivers.
     */
    private BroadcastReceiver mSyncDidFinishObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(State.Default);
        }
    };

    /**
     * Rebuilds the cashier picker with a null bundle, so the selection resets to the current
     * user's employee or to the first employee.
     */
    private BroadcastReceiver mEmployeeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateEmployeesItem(null);
        }
    };

    /**
     * Merges bursts of order, payment, lock and request changes into a single reload that runs 100
     * ms after the last event.
     */
    private BroadcastReceiver mOrderRelatedDataChangeReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            mInvalidateHandler.removeCallbacks(mReloadSearchResultsRunnable);
            mInvalidateHandler.postDelayed(mReloadSearchResultsRunnable, INVALIDATE_DEBOUNCE_MS);
        }
    };

    /**
     * Rebuilds the order-type picker. The selection goes back to the default order type because no
     * bundle is passed.
     */
    private BroadcastReceiver mOrderTypeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateOrderTypesItem(null);
        }
    };

    /**
     * Must inflate a layout that contains at least searchEditText, listView, calendarButton and
     * search_layout. Those views are used without null checks.
     */
    protected abstract int getLayoutResId();

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    @Override
    public android.widget.TextView getSearchTextView() {
        return mSearchEditText;
    }

    /**
     * Subclasses return false to drop the date clause from the local SQL. getSearchParams does not
     * consult this method.
     */
    protected boolean shouldApplyDateFilter() {
        return true;
    }

    /**
     * OnHold keeps its own filter, so switching status shows a different date range. A null status
     * uses the main filter.
     */
    public DateFilterFragment.DateFilter getDateFilter() {
        return getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold ? mOnHoldDateFilter : mDateFilter;
    }

    @Nullable
    public DateFilterFragment.DateFilter getMainDateFilter() {
        return mDateFilter;
    }

    @Nullable
    public DateFilterFragment.DateFilter getOnHoldDateFilter() {
        return mOnHoldDateFilter;
    }

    /**
     * The reload runs before the save. Passing null removes the date restriction for the
     * non-OnHold statuses.
     */
    public void setDateFilter(DateFilterFragment.DateFilter dateFilter, boolean save) {
        mDateFilter = dateFilter;
        reloadSearchResults();
        if (save) {
            DateFilterFragment.DateFilter.save(getDateFilterSettingsKey(), dateFilter);
        }
    }

    public void setOnHoldDateFilter(DateFilterFragment.DateFilter onHoldDateFilter, boolean save) {
        mOnHoldDateFilter = onHoldDateFilter;
        reloadSearchResults();
        if (save) {
            DateFilterFragment.DateFilter.save(getOnHoldDateFilterSettingsKey(), onHoldDateFilter);
        }
    }

    /**
     * Falls back to the current calendar month when the active filter is null.
     */
    @NonNull
    public Pair<Date, Date> getDefaultFilterDateRange() {
        DateFilterFragment.DateFilter dateFilter = getDateFilter();

        return dateFilter != null
                ? dateFilter.getDateRange()
                : new Pair<>(DateUtil.beginningOfMonth(new Date()), DateUtil.endOfMonth(new Date()));
    }

    protected SearchType getSelectedFilter() {
        return (SearchType)mFilterTypeOptionItem.getValue();
    }

    /**
     * The attach listener follows the window's view tree observer, because that observer can
     * change while the view is detached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        //handle on-screen keyboard visibility, on the window's observer while the view is in it
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
            }
        });

        mSortOptionsButton = view.findViewById(R.id.sort_options_button);
        mSortOptionsItem = view.findViewById(R.id.sort_options_item);
        mSearchLayout = view.findViewById(R.id.search_layout);
        mOrderStatusOptionItem = view.findViewById(R.id.order_status_option_item);
        mFilterTypeOptionItem = view.findViewById(R.id.search_type_option_item);
        mSearchEditText = view.findViewById(R.id.searchEditText);
        mEmployeeItem = view.findViewById(R.id.employee_option_item);
        mPaymentTypeItem = view.findViewById(R.id.payment_type_option_item);
        mRegisterItem = view.findViewById(R.id.register_option_item);
        mOrderTypeItem = view.findViewById(R.id.order_type_item);
        mSubContactsItem = view.findViewById(R.id.sub_contacts_option_item);
        mCalendarButton = view.findViewById(R.id.calendarButton);
        listView = view.findViewById(R.id.listView);
        mFilterMessageContainer = view.findViewById(R.id.filterMessageContainer);
        mActiveFiltersChipGroup = view.findViewById(R.id.activeFiltersChipGroup);

        // The Done action only hides the keyboard. Returning true consumes every editor action so
        // the system does not run its own default handling.
        mSearchEditText.setSingleLine();
        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                receivedEditorAction(actionId, event);
                return true;
            }
        });

        // Clearing with the icon reloads right away. Otherwise the emptied query would wait for
        // the keyboard-driven load.
        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                reloadSearchResults();
            }
        });

        // Delegates to the subclass together with the adapter position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onOrderItemClick(parent, position);
            }
        });

        // The calendar button opens the date filter popup for whichever filter is active at that
        // moment.
        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsPopup();
            }
        });

        // This runs before mCanPerformSearch is set, so it only persists the current on-hold
        // filter (Today) under its settings key when nothing is stored there yet. It runs before
        // setupDateFilter reads that key in onViewCreated.
        if (DateFilterFragment.DateFilter.load(getOnHoldDateFilterSettingsKey()) == null) {
            setOnHoldDateFilter(mOnHoldDateFilter, true);
        }

        return view;
    }

    /**
     * The first real query happens here, after onViewCreated has populated every filter item.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCanPerformSearch = true;
        reloadSearchResults();
    }

    /**
     * Restores the sort choice from the bundle first and then from Settings, with a default as the
     * last resort. The listener is attached only after the initial value is in place.
     */
    protected void setupSortOrder(@Nullable Bundle savedInstanceState) {
        if (mSortOptionsItem == null) {
            return;
        }

        if (mSortOptionsButton != null) {
            mSortOptionsButton.setOnClickListener(mSortOptionsButtonClickListener);
        }

        SegmentedControlFormItem.TabsAdapter tabsAdapter = new SegmentedControlFormItem.TabsAdapter() {
            @Override
            public View createView(int itemPosition, Object model) {
                SortOrder sortOrder = (SortOrder)model;
                Context context = mSortOptionsItem.getContext();
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View view = layoutInflater.inflate(R.layout.item_segment_orders_sort, null);

                MaterialGlyphView icon = view.findViewById(R.id.icon);
                icon.setText(sortOrder.getIcon());

                return view;
            }
        };

        mSortOptionsItem.setTabsAdapter(tabsAdapter);
        mSortOptionsItem.setOptionsModels(Arrays.asList(SortOrder.values()));

        SortOrder sortOrder = null;
        if (savedInstanceState != null) {
            // A missing key reads as 0. fromId(0) returns null, so the stored setting or the
            // default is used.
            int orderStatusId = savedInstanceState.getInt(String.valueOf(mSortOptionsItem.getId()));
            sortOrder = SortOrder.fromId(orderStatusId);
        }

        if (sortOrder == null) {
            sortOrder = SortOrder.load(getOrdersSortSettingsKey());
        }

        mSortOptionsItem.setValue(sortOrder);
        mSortOptionsItem.setListener(this);
    }

    /**
     * The setup order is sort, status, search type, then dates. The date setters call
     * reloadSearchResults, but mCanPerformSearch is still false at this point.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupSortOrder(savedInstanceState);
        setupOrderStatusItem(savedInstanceState);
        setupFilterTypeItem(savedInstanceState);
        setupDateFilter(savedInstanceState);

        invalidateRemoteSearchView();

        // If a sync is already running when the view is recreated, the loading state is shown
        // until the stop intent arrives.
        if (getSyncManager().getState() == SyncManager.State.IN_PROGRESS) {
            setState(State.Loading);
        }
    }

    /**
     * Cancels the pending debounced work so that it cannot run against views that have been torn
     * down.
     */
    @Override
    public void onDestroyView() {
        mInvalidateHandler.removeCallbacks(mInvalidateRemoteSearchViewRunnable);
        mInvalidateHandler.removeCallbacks(mReloadSearchResultsRunnable);

        super.onDestroyView();
    }

    /**
     * A null selection is written as -1 (or a null string for the register). On restore, -1 falls
     * back to a default or matches no option.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mOrderStatusOptionItem != null) {
            DBOrder.OrderStatus orderStatus = getSelectedOrderStatus();
            // The key is the view id, so a layout must give each item a distinct id for the
            // entries not to overwrite one another.
            outState.putInt(String.valueOf(mOrderStatusOptionItem.getId()), orderStatus == null ? -1 : orderStatus.id);
        }

        if (mFilterTypeOptionItem != null) {
            SearchType searchType = (SearchType)mFilterTypeOptionItem.getValue();
            outState.putInt(String.valueOf(mFilterTypeOptionItem.getId()), searchType == null ? -1 : searchType.getId());
        }

        if (mEmployeeItem != null) {
            DBEmployee employee = (DBEmployee)mEmployeeItem.getValue();
            outState.putLong(String.valueOf(mEmployeeItem.getId()), employee == null ? -1 : employee.mobileId);
        }

        if (mPaymentTypeItem != null) {
            PaymentMethod.PaymentTypeInfo paymentFilter = (PaymentMethod.PaymentTypeInfo) mPaymentTypeItem.getValue();
            // Two values are stored because a custom method is identified by both its type and its
            // own id. Without a custom id the second value is -1.
            outState.putLong(PAYMENT_ID_FILTER_KEY, paymentFilter == null ? -1 : paymentFilter.getType().getId());
            outState.putLong(CUSTOM_PAYMENT_ID_FILTER_KEY, paymentFilter == null || paymentFilter.getCustomPaymentMethodId() == null ? -1 : paymentFilter.getCustomPaymentMethodId());
        }

        if (mRegisterItem != null) {
            DBOrder.OrderRegisterInfo orderRegisterInfo = (DBOrder.OrderRegisterInfo)mRegisterItem.getValue();
            outState.putString(String.valueOf(mRegisterItem.getId()), orderRegisterInfo == null ? null : orderRegisterInfo._id);
        }

        if (mOrderTypeItem != null) {
            DBOrderType orderType = (DBOrderType)mOrderTypeItem.getValue();
            outState.putLong(String.valueOf(mOrderTypeItem.getId()), orderType == null ? -1 : orderType.mobileId);
        }

        if (mSubContactsItem != null) {
            DBCustomer.SubContactInfo subContact = (DBCustomer.SubContactInfo)mSubContactsItem.getValue();
            outState.putLong(String.valueOf(mSubContactsItem.getId()), subContact == null ? -1 : subContact.mobileId);
        }

        if (mSortOptionsItem != null) {
            SortOrder value = (SortOrder)mSortOptionsItem.getValue();
            outState.putInt(String.valueOf(mSortOptionsItem.getId()), value == null ? -1 : value.getId());
        }

        // Filters are stored as JSON. setupDateFilter parses them back and falls back to Settings
        // when a string is null.
        String serializedDateFilter = mDateFilter == null ? null : mDateFilter.toJson();
        String serializedOnHoldDateFilter = mOnHoldDateFilter == null ? null : mOnHoldDateFilter.toJson();

        outState.putString(DATE_FILTER_KEY, serializedDateFilter);
        outState.putString(ON_HOLD_DATE_FILTER_KEY, serializedOnHoldDateFilter);
    }

    /**
     * Refreshes the search button hint after the cursor changes, because the no-records text
     * depends on the cursor being empty.
     */
    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        invalidateRemoteSearchView();
    }

    /**
     * The hint is refreshed before the base class handles the query, and the refresh is debounced.
     */
    @Override
    protected void onSearchQueryChanged(String query) {
        invalidateRemoteSearchView();

        super.onSearchQueryChanged(query);
    }

    /**
     * The base selection hook is left null. All filtering is built in searchCursorFromRequest
     * instead.
     */
    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        return null;
    }

    /**
     * A paused manager is aborted and replaced so that the new search scenario does not queue
     * behind it. The replacement is a fresh OrderSyncManager.
     */
    @Override
    public void onSearchButtonPressed(boolean longPress) {
        if (getSyncManager().getState() == SyncManager.State.PAUSED) {
            // Abort current sync and start new
            getSyncManager().abort();
            setSyncManager(new OrderSyncManager());
        }

        // On confirm, the fragment shows loading and queues the search scenario. The scenario
        // carries ORDER_SEARCH_FINISHED, which mOrderSearchFinishedObserver listens for.
        ICAlertDialog.confirm(R.string.app_general_please_confirm, R.string.search_on_server_confirmation, R.string.app_general_search, R.string.app_general_cancel,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setState(State.Loading);
                    SyncScenario syncScenario = ICSyncScenario.ordersSearchSyncScenario(getSearchParams(), ORDER_SEARCH_FINISHED);
                    getSyncManager().addSyncScenario(syncScenario);
                }
            }, null);
    }

    /**
     * Builds the server search parameters. For picker types, the picker value replaces the typed
     * text and is stored under the type's parameter name. Status flags and a formatted date range
     * are added when they apply.
     */
    protected Map<String,Object> getSearchParams() {
        String searchString = getSearchText();
        SearchType selectedFilter = getSelectedFilter();
        Map<String, Object> searchParams = new HashMap<>();

        if (selectedFilter == SearchType.Cashier) {
            DBEmployee employee = (DBEmployee) mEmployeeItem.getValue();
            // With no employee selected, the current user's id is sent, which matches the local
            // Cashier query.
            int salesPersonId = employee != null ? employee.id : UserSession.getInstance().getCurrentUserId();
            searchString = String.valueOf(salesPersonId);
        }

        // The payment type and custom method id are packed into a Bundle, and its string form
        // becomes the value sent.
        if (selectedFilter == SearchType.PaymentType) {
            PaymentMethod.PaymentTypeInfo type = (PaymentMethod.PaymentTypeInfo) mPaymentTypeItem.getValue();
            if (type != null) {
                Bundle bundle = new Bundle();
                bundle.putString("paymentTypeId", String.valueOf(type.getType().getId()));
                bundle.putString("customPaymentMethodId", String.valueOf(type.getCustomPaymentMethodId()));
                searchString = bundle.toString();
            }
        }

        if (selectedFilter == SearchType.OrderType) {
            DBOrderType orderType = (DBOrderType) mOrderTypeItem.getValue();
            searchString = String.valueOf(orderType != null ? orderType.id : null);
        }

        if (selectedFilter == SearchType.SubContact) {
            DBCustomer.SubContactInfo subContact = (DBCustomer.SubContactInfo) mSubContactsItem.getValue();
            searchString = String.valueOf(subContact != null && subContact.id != null ? subContact.id : null);
        }

        DBOrder.OrderStatus status = getSelectedOrderStatus();
        // WithBalance and Unfulfilled become boolean flags. The other statuses add nothing to the
        // server request.
        if (status == DBOrder.OrderStatus.WithBalance ) {
            searchParams.put("withBalance", true);
        }
        if (status == DBOrder.OrderStatus.Unfulfilled ) {
            searchParams.put("futureOrders", true);
        }

        DateFilterFragment.DateFilter dateFilter = getDateFilter();
        // Id-based searches skip the date range so that an exact order or transaction is found
        // whatever its date. Both dates use the sync layer's send format.
        if (dateFilter != null && selectedFilter != SearchType.OrderId && selectedFilter != SearchType.TransactionId) {
            Pair<Date, Date> dates = dateFilter.getDateRange();

            String startDate = SyncableEntity.getSendDateFormatter().format(dates.first);
            String endDate = SyncableEntity.getSendDateFormatter().format(dates.second);

            searchParams.put("startDate", startDate);
            searchParams.put("endDate", endDate);
        }

        // Every request carries exactly one search value, keyed by the selected type, even when it
        // is empty.
        String searchParameterName = selectedFilter.getRemoteSearchParameterName();
        searchParams.put(searchParameterName, searchString);
        return searchParams;
    }

    /**
     * The base class calls this with true to register and with false to unregister. Both paths go
     * through the same calls, so the sets of receivers always match.
     */
    @Override
    protected void observeBroadcasts(boolean startObserving) {
        BroadcastManager.observeBroadcast(startObserving, ORDER_SEARCH_FINISHED, mOrderSearchFinishedObserver);

        BroadcastManager.observeBroadcast(startObserving, SyncableEntity.getDataDidChangeEventName(DBEmployee.class), mEmployeeDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(startObserving, SyncableEntity.getDataDidChangeEventName(DBOrderType.class), this.mOrderTypeDataDidChangeReceiver);

        // These five events share one debounced receiver, so a multi-entity change causes a single
        // reload.
        BroadcastManager.observeBroadcasts(startObserving,
                mOrderRelatedDataChangeReceiver,
                "LOCAL_SYNC_ORDER_DID_ARRIVE",
                SyncableEntity.getDataDidChangeEventName(DBEntityLock.class),
                SyncableEntity.getDataDidChangeEventName(DBOrder.class),
                SyncableEntity.getDataDidChangeEventName(DBPayment.class),
                SyncableEntity.getDataDidChangeEventName(DBOrderRequest.class)
        );

        BroadcastManager.observeBroadcast(startObserving, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
    }

    // region Form item delegate

    @Override
    public void onFormItemStartEditing(FormItem item) {

    }

    /**
     * Shared listener for every form item. It persists the relevant choice, prepares the per-type
     * controls when the search type changes, collapses the sort panel, and always finishes with a
     * reload.
     */
    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        if (item == mOrderStatusOptionItem && getOrderStatusSettingsKey() != null) {
            DBOrder.OrderStatus settingsValue = DBOrder.OrderStatus.getDefault();

            // The status is persisted only when getDefault returns null or a status whose id is
            // -1.
            if (settingsValue == null || settingsValue.id == -1) {
                DBOrder.OrderStatus statusValue = (DBOrder.OrderStatus) newValue;
                Settings.putInt(getOrderStatusSettingsKey(), statusValue == null ? -1 : statusValue.id);
            }
        }

        // A new search type refreshes the hint, rebuilds its own picker with default selection,
        // and switches the field's visibility and input type.
        if (item == mFilterTypeOptionItem) {
            invalidateRemoteSearchView();
            SearchType searchTypeValue = (SearchType)newValue;

            if (searchTypeValue == SearchType.Cashier) {
                invalidateEmployeesItem(null);
            }

            if (searchTypeValue == SearchType.PaymentType) {
                invalidatePaymentTypeItem(null);
            }

            if (searchTypeValue == SearchType.Register) {
                invalidateRegistersItem(null);
            }

            if (searchTypeValue == SearchType.OrderType) {
                invalidateOrderTypesItem(null);
            }

            if (searchTypeValue == SearchType.SubContact) {
                invalidateSubContactsItem(null);
            }

            invalidateInputType(searchTypeValue);

            // Stored so that getSavedSearchTypes can restore the same type the next time the list
            // is opened.
            if (getOrderSearchFilterSettingsKey() != null) {
                Settings.putInt(getOrderSearchFilterSettingsKey(), searchTypeValue.getId());
            }
        }

        if (item == mSortOptionsItem) {
            SortOrder value = (SortOrder)newValue;
            SortOrder.save(getOrdersSortSettingsKey(), value);
        }

        // Any value change, including picking a sort tab, closes the sort panel before the reload.
        if (mShowSortOptions) {
            mShowSortOptions = false;
            invalidateView();
        }

        reloadSearchResults();
    }

    @Override
    public void onFormItemEndEditing(FormItem item) {

    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean isVisible) {

    }

    // endregion

    // region Check keyboard

    private void checkKeyboard() {
        // Treats the keyboard as visible when the window's visible frame is more than 100 dp
        // shorter than the root view. For example, at density 2 the threshold is 200 px, and a
        // 1920 px root with a 1000 px frame gives 920 px, so the keyboard counts as visible.
        View view = getView();
        if (view == null) return;

        Rect r = new Rect();
        view.getRootView().getWindowVisibleDisplayFrame(r);
        int screenHeight = view.getRootView().getHeight();
        int keypadHeight = screenHeight - (r.bottom - r.top);

        mIsSoftwareKeyboardVisible = (keypadHeight > 100.0f * ICDevice.getScreenDensity());
    }

    // endregion

    public void reloadSearchResults() {

        // Forces one load by raising the flag around onSearchQueryChanged. It then puts back the
        // previous value instead of false, so a nested call cannot clear an outer one. Finally it
        // redraws the filter chips.
        if (!mCanPerformSearch) return;

        // Remembers the current flag so it can be restored after the forced load.
        boolean prevShouldReloadSearchResults = mShouldReloadSearchResults;

        mShouldReloadSearchResults = true;
        onSearchQueryChanged(getSearchText());

        mShouldReloadSearchResults = prevShouldReloadSearchResults;
        invalidateView();
    }

    /**
     * For OrderId, leading zeros are stripped before the prefix match, so "000123" becomes "123"
     * and "000" becomes an empty query that lists everything.
     */
    @Override
    protected String adjustSearchQuery(String query) {
        if (query == null) return null;
        return getSelectedFilter() == SearchType.OrderId ? query.replaceFirst("^0+", "") : query;
    }

    /**
     * Done only hides the keyboard. A hardware Enter reloads on key down only, so one press does
     * not trigger two reloads.
     */
    private void receivedEditorAction(int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        }
        else if (event != null) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    reloadSearchResults();
                }
            }
        }
    }

    /**
     * Fills the status picker with the company's statuses. It restores the selection from the
     * bundle or else from settings through invalidateSearchView, and draws an icon beside each
     * drop-down row.
     */
    protected void setupOrderStatusItem(@Nullable Bundle savedInstanceState) {
        if (mOrderStatusOptionItem == null) {
            return;
        }

        final List<DBOrder.OrderStatus> statuses = DBOrder.OrderStatus.getForCompany();
        mOrderStatusOptionItem.setOptionsModels(statuses);

        if (savedInstanceState != null) {
            int orderStatusId = savedInstanceState.getInt(String.valueOf(mOrderStatusOptionItem.getId()));
            // A missing key reads as 0, which DBOrder.OrderStatus.fromId resolves.
            mOrderStatusOptionItem.setValue(DBOrder.OrderStatus.fromId(orderStatusId));
        }
        else {
            invalidateSearchView();
        }

        mOrderStatusOptionItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
            @Override
            public void onDropDownItemDraw(View dropDownItemView, int position) {
                MaterialGlyphView iconView = dropDownItemView.findViewById(R.id.icon);

                if (iconView == null) {
                    return;
                }

                // Drop-down position 0 has no status, so the status list is read at position minus
                // one. For example, position 2 shows statuses.get(1).
                DBOrder.OrderStatus status = position == 0 ? null : statuses.get(position - 1);

                if (status == null) {
                    iconView.setText(null);
                }
                else {
                    iconView.setText(status.iconResId);
                    iconView.setTextColor(getResources().getColor(status.iconColorResId));
                }
            }
        });
        mOrderStatusOptionItem.setListener(this);
    }

    /**
     * Also runs from the company-change receiver with a null bundle. Restoring from a bundle
     * always yields a type, because SearchType.fromId never returns null.
     */
    protected void setupFilterTypeItem(@Nullable Bundle savedInstanceState) {
        if (mFilterTypeOptionItem == null) {
            return;
        }

        final Pair<SearchType, ArrayList<SearchType>> savedSearchTypes = getSavedSearchTypes();
        final List<SearchType> searchTypes = savedSearchTypes.second;

        SearchType defaultSearchType = null;

        // A missing key reads as -1, which SearchType.fromId turns into OrderId.
        if (savedInstanceState != null) {
            int defaultSearchTypeId = savedInstanceState.getInt(String.valueOf(mFilterTypeOptionItem.getId()), -1);
            defaultSearchType = SearchType.fromId(defaultSearchTypeId);
        }

        if (defaultSearchType == null) {
            // A saved setting is used only if it is still offered. For example, a saved OrderType
            // for a company that is not a restaurant is absent from the list, so the first type,
            // OrderId, is used.
            defaultSearchType = savedSearchTypes.first == null || !searchTypes.contains(savedSearchTypes.first) ? searchTypes.get(0) : savedSearchTypes.first;
        }

        if (mFilterTypeOptionItem != null) {
            mFilterTypeOptionItem.setOptionsModels(searchTypes);
            mFilterTypeOptionItem.setValue(defaultSearchType);
            mFilterTypeOptionItem.setListener(this);
        }

        // Every picker is rebuilt here, not just the selected one, so switching type later finds
        // all options filled.
        invalidateEmployeesItem(savedInstanceState);
        invalidatePaymentTypeItem(savedInstanceState);
        invalidateRegistersItem(savedInstanceState);
        invalidateOrderTypesItem(savedInstanceState);
        invalidateSubContactsItem(savedInstanceState);
        invalidateInputType(defaultSearchType);
    }

    /**
     * Returns the saved type (null when no settings key is set) and the allowed types in enum
     * order. OrderId is never removed, so it always comes first.
     */
    protected Pair<SearchType, ArrayList<SearchType>> getSavedSearchTypes() {
        final DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        final ArrayList<SearchType> searchTypes = new ArrayList<>(Arrays.asList(SearchType.values()));
        // SubContact is removed for every business type. OrderType is offered only to restaurants.
        searchTypes.remove(SearchType.SubContact); // disable search by sub contact for all business types

        if (!businessType.isRestaurant()) {
            searchTypes.remove(SearchType.OrderType);
        }

        String searchFilterSettingsKey = getOrderSearchFilterSettingsKey();

        SearchType savedSearchType = null;
        if (searchFilterSettingsKey != null) {
            // When nothing is stored, the saved type defaults to OrderId.
            int searchTypeId = Settings.getInt(searchFilterSettingsKey, SearchType.OrderId.getId());
            savedSearchType = SearchType.fromId(searchTypeId);
        }

        return new Pair<>(savedSearchType, searchTypes);
    }

    /**
     * Debounced entry point. Only the last call within 100 ms runs
     * invalidateRemoteSearchViewInternal.
     */
    protected void invalidateRemoteSearchView() {
        mInvalidateHandler.removeCallbacks(mInvalidateRemoteSearchViewRunnable);
        mInvalidateHandler.postDelayed(mInvalidateRemoteSearchViewRunnable, INVALIDATE_DEBOUNCE_MS);
    }

    /**
     * Works out whether a server search is possible and which hint to show. The query length
     * counts the field's text even when the field is hidden.
     */
    private void invalidateRemoteSearchViewInternal() {
        SearchType searchType = getSelectedFilter();
        int searchQueryLength = getSearchTextView().getText().length();

        boolean isCustomerSelected = searchType == SearchType.SubContact
                && mSubContactsItem != null
                && mSubContactsItem.getValue() != null
                && ((DBCustomer.SubContactInfo) mSubContactsItem.getValue()).id != null;

        // For example, OrderId with "12" cannot search the server, while "123" can. Cashier and
        // OrderType can always search, and Register can only search through a selected sub
        // contact, which does not apply to it.
        boolean canSearchOnServer = (searchType != SearchType.Register && searchQueryLength >= 3)
                || searchType == SearchType.Cashier
                || searchType == SearchType.OrderType
                || isCustomerSelected;

        String hint = "";
        // In shipping-stage mode the hint stays blank.
        if (mStatusFilter == null) {
            hint = canSearchOnServer ? LocaleHelper.SEARCH_ON_SERVER : LocaleHelper.SEARCH_ON_SERVER_MIN_CHAR;
        }

        // The no-records prefix is added only when the cursor is valid but empty, text was typed,
        // and a server search is not yet possible.
        Cursor cursor = getCursor();
        if (DBManager.isCursorInvalidOrEmpty(cursor)) {
            boolean needToDisplayNoRecordsFoundMessage = DBManager.isValidCursor(cursor) && searchQueryLength > 0 && !canSearchOnServer;
            hint = String.format("%s%s", needToDisplayNoRecordsFoundMessage ? LocaleHelper.NO_RECORDS_FOUND : "", hint);
        }

        if (mStatusFilter == StatusFilter.NotPrepared) {
            LogManager.log("StatusFilter: New, cursor count: %s", cursor != null ? cursor.getCount() : "null");
        }

        setSearchButtonEnabled(canSearchOnServer);
        // Register and PaymentType get an empty title, although the button's enabled state still
        // follows canSearchOnServer.
        setSearchButtonTitle((searchType == SearchType.Register || searchType == SearchType.PaymentType) ? "" : hint);
    }

    /**
     * True for the four typed-text types, whose values come from the search field.
     */
    protected boolean isStandardFilter(SearchType searchType) {
        return searchType != SearchType.Cashier
                && searchType != SearchType.PaymentType
                && searchType != SearchType.Register
                && searchType != SearchType.OrderType
                && searchType != SearchType.SubContact;
    }

    /**
     * Picker types hide the keyboard and the field. Exactly one picker (or none, for text types)
     * is left visible, matching the selected type.
     */
    protected void invalidateInputType(SearchType selectedFilter) {
        if (!isStandardFilter(selectedFilter)) {
            hideKeyboard();
        }

        if (mSearchEditText != null) {
            mSearchEditText.setHint(selectedFilter == SearchType.CustomerInfo
                    ? R.string.hint_orders_search_customer_info
                    : R.string.hint_orders_search);
            mSearchEditText.setInputType(selectedFilter.getInputType());
            mSearchEditText.setVisibility(isStandardFilter(selectedFilter) ? View.VISIBLE : View.GONE);
        }

        if (mEmployeeItem != null) {
            mEmployeeItem.setVisibility(selectedFilter == SearchType.Cashier ? View.VISIBLE : View.GONE);
        }

        if (mPaymentTypeItem != null) {
            mPaymentTypeItem.setVisibility(selectedFilter == SearchType.PaymentType ? View.VISIBLE : View.GONE);
        }

        if (mRegisterItem != null) {
            mRegisterItem.setVisibility(selectedFilter == SearchType.Register ? View.VISIBLE : View.GONE);
        }

        if (mOrderTypeItem != null) {
            mOrderTypeItem.setVisibility(selectedFilter == SearchType.OrderType ? View.VISIBLE : View.GONE);
        }

        if (mSubContactsItem != null) {
            mSubContactsItem.setVisibility(selectedFilter == SearchType.SubContact ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the cashier options. The selection is chosen in this order: the bundle's mobile id,
     * then the current user's employee, then the first employee.
     */
    private void invalidateEmployeesItem(Bundle savedInstanceState) {
        if (mEmployeeItem == null) {
            return;
        }

        List<DBEmployee> employees = DBEmployee.getSalesPersons();
        // The listener is detached while the options and value are reset, and reattached before
        // the final value is set.
        mEmployeeItem.setListener(null);
        mEmployeeItem.setOptionsModels(employees);
        mEmployeeItem.setValue(null);

        // With no employees the method returns here, leaving the value null and the listener
        // detached.
        if (employees.isEmpty()) {
            return;
        }

        DBEmployee defaultEmployee = null;
        // A missing key reads as 0, which in practice matches no employee.
        if (savedInstanceState != null) {
            final long employeeMobileId = savedInstanceState.getLong(String.valueOf(mEmployeeItem.getId()));
            defaultEmployee = ListHelper.firstOrDefault(employees, new ListHelper.ItemDelegate<DBEmployee, Boolean>() {
                @Override
                public Boolean getItem(DBEmployee employee) {
                    return employee.mobileId == employeeMobileId;
                }
            });
        }

        // Falls back to the employee whose server id equals the current user id.
        if (defaultEmployee == null && !employees.isEmpty() && mEmployeeItem.getValue() == null) {
            final Integer currentUserId = UserSession.getInstance().getCurrentUserId();
            defaultEmployee = ListHelper.firstOrDefault(employees, new ListHelper.ItemDelegate<DBEmployee, Boolean>() {
                @Override
                public Boolean getItem(DBEmployee employee) {
                    return employee.id.equals(currentUserId);
                }
            });
        }

        mEmployeeItem.setListener(this);
        mEmployeeItem.setValue(defaultEmployee != null ? defaultEmployee : employees.get(0));
    }

    /**
     * Rebuilds the payment picker from the enabled payment types. It restores a saved type
     * together with its custom method id, or else selects the first entry.
     */
    private void invalidatePaymentTypeItem(Bundle savedInstanceState) {
        if (mPaymentTypeItem == null) {
            return;
        }

        List<PaymentMethod.PaymentTypeInfo> paymentFilters = PaymentMethod.getEnabledPaymentTypes();
        mPaymentTypeItem.setListener(null);
        // Labels each option with getName. Any other object yields null.
        mPaymentTypeItem.setItemTextConverter(obj -> {
            if (!(obj instanceof PaymentMethod.PaymentTypeInfo)) return null;
            return ((PaymentMethod.PaymentTypeInfo) obj).getName();
        });
        mPaymentTypeItem.setOptionsModels(paymentFilters);
        mPaymentTypeItem.setValue(null);

        if (paymentFilters.isEmpty()) return;

        PaymentMethod.PaymentTypeInfo defaultPaymentFilter = null;
        if (savedInstanceState != null) {
            // Both values were saved as longs and are narrowed to int. A missing key reads as 0.
            final int paymentTypeId = (int) savedInstanceState.getLong(PAYMENT_ID_FILTER_KEY);
            final int customPaymentTypeId = (int) savedInstanceState.getLong(CUSTOM_PAYMENT_ID_FILTER_KEY);

            PaymentMethod.Type type = PaymentMethod.Type.getById(paymentTypeId);
            if (type != null) {
                PaymentMethod.PaymentTypeInfo finalType = new PaymentMethod.PaymentTypeInfo(type, customPaymentTypeId);
                defaultPaymentFilter = ListHelper.firstOrDefault(paymentFilters, filter -> filter.equals(finalType));
            }
        }
        if (defaultPaymentFilter == null) {
            defaultPaymentFilter = paymentFilters != null && paymentFilters.size() > 0 ? paymentFilters.get(0) : null;
        }

        mPaymentTypeItem.setListener(this);
        mPaymentTypeItem.setValue(defaultPaymentFilter);
    }

    /**
     * Restores a register by its _id from the bundle, or else the register whose name equals this
     * device's user-defined name, or else the first register.
     */
    private void invalidateRegistersItem(Bundle savedInstanceState) {
        if (mRegisterItem == null) {
            return;
        }

        List<DBOrder.OrderRegisterInfo> registers = DBOrder.getAvailableRegisters();
        mRegisterItem.setListener(null);
        mRegisterItem.setOptionsModels(registers);
        mRegisterItem.setValue(null);

        if (registers.isEmpty()) {
            return;
        }

        DBOrder.OrderRegisterInfo defaultRegister = null;
        if (savedInstanceState != null) {
            final String orderRegisterName = savedInstanceState.getString(String.valueOf(mRegisterItem.getId()));

            if (orderRegisterName != null) {
                defaultRegister = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<DBOrder.OrderRegisterInfo, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrder.OrderRegisterInfo order) {
                        return Objects.equals(order._id, orderRegisterName);
                    }
                });
            }
        }

        // Matches on name, whereas the bundle path matches on _id.
        if (defaultRegister == null && !registers.isEmpty() && mRegisterItem.getValue() == null) {
            final String currentRegisterName = ICDevice.getUserDefinedName();

            defaultRegister = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<DBOrder.OrderRegisterInfo, Boolean>() {
                @Override
                public Boolean getItem(DBOrder.OrderRegisterInfo register) {
                    return register.name.equals(currentRegisterName);
                }
            });
        }

        mRegisterItem.setListener(this);
        mRegisterItem.setValue(defaultRegister != null ? defaultRegister : registers.get(0));
    }

    /**
     * Selection order: the bundle mobile id, then the subclass default from
     * getDefaultOrderTypeFilter, then the company default, then the first type.
     */
    private void invalidateOrderTypesItem(Bundle savedInstanceState) {
        if (mOrderTypeItem == null) {
            return;
        }

        List<DBOrderType> orderTypes = DBOrderType.getAllOrderTypes();
        mOrderTypeItem.setListener(null);
        mOrderTypeItem.setOptionsModels(orderTypes);
        mOrderTypeItem.setValue(null);

        if (orderTypes.isEmpty()) {
            return;
        }

        DBOrderType defaultOrderType = null;
        if (savedInstanceState != null) {
            final long orderTypeMobileId = savedInstanceState.getLong(String.valueOf(mOrderTypeItem.getId()));
            defaultOrderType = ListHelper.firstOrDefault(orderTypes, new ListHelper.ItemDelegate<DBOrderType, Boolean>() {
                @Override
                public Boolean getItem(DBOrderType orderType) {
                    return orderType.mobileId == orderTypeMobileId;
                }
            });
        }

        // getDefaultOrderTypeFilter is the overridable hook. The company default is only tried
        // when that hook returns null.
        if (defaultOrderType == null && !orderTypes.isEmpty() && mOrderTypeItem.getValue() == null) {
            DBOrderType orderType = getDefaultOrderTypeFilter();

            if (orderType != null) {
                defaultOrderType = orderType;
            }
            else {
                orderType = DBOrderType.getDefaultOrderTypeForCompany();
                defaultOrderType = orderType != null ? orderType : orderTypes.get(0);
            }
        }

        mOrderTypeItem.setListener(this);
        mOrderTypeItem.setValue(defaultOrderType);
    }

    /**
     * Subclasses override this to preselect a different order type.
     */
    protected DBOrderType getDefaultOrderTypeFilter() {
        return DBOrderType.getDefaultOrderType();
    }

    /**
     * With the default empty model list the picker is left empty and its listener stays detached.
     * Otherwise the selection is the bundle mobile id or else the first sub contact.
     */
    private void invalidateSubContactsItem(Bundle savedInstanceState) {
        if (mSubContactsItem == null) {
            return;
        }

        List<DBCustomer.SubContactInfo> subContacts = getSubContactFilterModels();
        mSubContactsItem.setListener(null);
        mSubContactsItem.setOptionsModels(subContacts);
        mSubContactsItem.setValue(null);

        if (subContacts.isEmpty()) {
            return;
        }

        DBCustomer.SubContactInfo defaultSubContact = null;
        if (savedInstanceState != null) {
            final long subContactMobileId = savedInstanceState.getLong(String.valueOf(mSubContactsItem.getId()));
            defaultSubContact = ListHelper.firstOrDefault(subContacts, new ListHelper.ItemDelegate<DBCustomer.SubContactInfo, Boolean>() {
                @Override
                public Boolean getItem(DBCustomer.SubContactInfo subContact) {
                    return subContact.mobileId.equals(subContactMobileId);
                }
            });
        }

        mSubContactsItem.setListener(this);
        mSubContactsItem.setValue(defaultSubContact != null ? defaultSubContact : subContacts.get(0));
    }

    /**
     * Each filter comes from the bundle JSON first and from Settings second. Passing save=false
     * keeps the stored values from being rewritten, and the setters' reloads are no-ops before
     * onActivityCreated.
     */
    private void setupDateFilter(@Nullable Bundle savedInstanceState) {
        DateFilterFragment.DateFilter savedDateFilter = null;
        DateFilterFragment.DateFilter onHoldSavedDateFilter = null;

        if (savedInstanceState != null) {
            String serializedDateFitler = savedInstanceState.getString(DATE_FILTER_KEY);
            String serializedOnHoldDateFitler = savedInstanceState.getString(ON_HOLD_DATE_FILTER_KEY);

            savedDateFilter = DateFilterFragment.DateFilter.fromJson(serializedDateFitler);
            onHoldSavedDateFilter = DateFilterFragment.DateFilter.fromJson(serializedOnHoldDateFitler);
        }

        if (savedDateFilter == null) {
            savedDateFilter = DateFilterFragment.DateFilter.load(getDateFilterSettingsKey());
        }

        if (onHoldSavedDateFilter == null) {
            onHoldSavedDateFilter = DateFilterFragment.DateFilter.load(getOnHoldDateFilterSettingsKey());
        }

        // The on-hold filter is set before the main one, and both may end up null.
        setOnHoldDateFilter(onHoldSavedDateFilter, false);
        setDateFilter(savedDateFilter, false);
    }

    // region Cursor changes

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        // Every query is built in searchCursorFromRequest, which does not use the request
        // argument.
        return null;
    }

    /**
     * Returns an empty string when a subclass turns off date filtering.
     */
    protected String getDateFilterSql() {
        return shouldApplyDateFilter() ? getDateFilterSql(getDateFilter(), getSelectedOrderStatus()) : "";
    }

    /**
     * Both bounds are exclusive epoch-millisecond comparisons. For example, a range of 1000 to
     * 2000 gives " AND DBOrder.createdOn > 1000 AND DBOrder.createdOn < 2000". Locale.US keeps the
     * digits ASCII and ungrouped.
     */
    private static String getDateFilterSql(DateFilterFragment.DateFilter dateFilter, DBOrder.OrderStatus orderStatus) {
        if (dateFilter == null) return "";

        Pair<Date, Date> dateRange = dateFilter.getDateRange();

        // Unfulfilled orders are filtered by their shipping date instead of their creation date.
        if (orderStatus == DBOrder.OrderStatus.Unfulfilled) {
            return String.format(Locale.US, " AND DBOrder.shippingDate > %d AND DBOrder.shippingDate < %d",
                    dateRange.first.getTime(), dateRange.second.getTime());
        }

        return String.format(Locale.US, " AND DBOrder.createdOn > %d AND DBOrder.createdOn < %d",
                dateRange.first.getTime(), dateRange.second.getTime());
    }

    /**
     * Null means no status predicate. The item must exist, because its value is read without a
     * null check.
     */
    public DBOrder.OrderStatus getSelectedOrderStatus() {
        return (DBOrder.OrderStatus)mOrderStatusOptionItem.getValue();
    }

    /**
     * Subclasses supply the models for the sub-contact picker. The default empty list leaves it
     * empty.
     */
    protected List<DBCustomer.SubContactInfo> getSubContactFilterModels() {
        return new ArrayList<>();
    }

    /**
     * In shipping-stage mode, the result restricts rows to enabled shipping options, to whole days
     * of the date range (today when no filter is set), and to the stage's status. Otherwise it
     * falls back to the selected order status predicate.
     */
    protected String getSearchSelection() {
        if (mStatusFilter != null) {
            int shippingTypesMask = Shipping.Type.getEnabledTypes();
            // Shipping types that are not enabled in the mask map to null in the joined list.
            String shippingTypeIds = ListHelper.join(Arrays.asList(Shipping.Type.values()), ",", o -> o.isEnabled(shippingTypesMask) ? o.id : null);

            String shippingOptionFilter = String.format("DBOrder.shippingOptionId IN (%s)", shippingTypeIds);
            String shippingDateFilter = "";

            DateFilterFragment.DateFilter dateFilter = getDateFilter();
            // Defaults to today's bounds, so with date filtering on but no filter selected, only
            // today's shipments are listed.
            Date fromDate = DateUtil.beginningOfDay();
            Date toDate = DateUtil.endOfDay();

            if (shouldApplyDateFilter() && dateFilter != null) {
                Pair<Date, Date> dates = dateFilter.getDateRange();
                fromDate = dates.first != null ? DateUtil.beginningOfDay(dates.first) : fromDate;
                toDate = dates.second != null ? DateUtil.endOfDay(dates.second) : toDate;
            }

            // The clause is added whenever date filtering is on, even with a null filter, in which
            // case the today bounds apply.
            if (shouldApplyDateFilter()) {
                shippingDateFilter = String.format("AND DBOrder.shippingDate > '%s' AND DBOrder.shippingDate < '%s' ", fromDate.getTime(), toDate.getTime());
            }

            String shippingStatusFilter = String.format("DBOrder.shippingStatusId = %s", mStatusFilter.getStatus().getId());

            // For PickedUp this becomes "(DBOrder.shippingStatusId = a OR DBOrder.shippingStatusId
            // = b)", where a and b are the ids of Delivered and Delivering.
            if (mStatusFilter.getAltStatus() != null) {
                shippingStatusFilter = String.format("(%s OR DBOrder.shippingStatusId = %s)", shippingStatusFilter, mStatusFilter.getAltStatus().getId());
            }

            // Produces " AND <options> <date clause>AND <status>". The date part carries its own
            // trailing space, or is empty.
            return String.format(" AND %s %sAND %s", shippingOptionFilter, shippingDateFilter, shippingStatusFilter);
        }

        // A null status adds nothing, so every order matches.
        DBOrder.OrderStatus currentOrderStatus = getSelectedOrderStatus();
        return getOrderStatusPredicateSql(currentOrderStatus);
    }

    /**
     * Each non-empty predicate starts with " AND" so that it can be appended after a WHERE clause
     * or after CASE WHEN 1=1. AllOrders and any other unlisted status return an empty string.
     */
    private static String getOrderStatusPredicateSql(DBOrder.OrderStatus orderStatus) {
        if (orderStatus == null) return "";

        int noShippingOptionId = Shipping.Type.None.id;

        int notYetShippedStatusId = Shipping.Status.ShippingNotRequired.getId();
        int shippedStatusId = Shipping.Status.Shipped.getId();
        int deliveredStatusId = Shipping.Status.Delivered.getId();
        int cancelledStatusId = Shipping.Status.Canceled.getId();
        int undeliverableStatusId = Shipping.Status.Undeliverable.getId();

        switch (orderStatus) {
            case OnHold:
                return " AND DBOrder.isOnHold = 1";
            case Refunded:
                return " AND DBOrder.isOnHold = 0 AND DBOrder.isReturn = 1";
            // Complete requires the order to be off hold, not a return, at zero balance, and at
            // one of the five terminal-like shipping statuses listed above.
            case Complete: {
                String statusIds = ListHelper.join(
                        Arrays.asList(notYetShippedStatusId, shippedStatusId, deliveredStatusId, cancelledStatusId, undeliverableStatusId));
                return String.format(" AND DBOrder.isOnHold = 0" +
                        " AND DBOrder.isReturn = 0" +
                        " AND DBOrder.balance = 0" +
                        " AND DBOrder.shippingStatusId IN (%s)", statusIds);
            }
            case WithBalance:
                return " AND DBOrder.balance > 0";
            case Unsynced:
                return " AND DBOrder.isOnHold = 0" +
                        " AND (DBOrder.isInserted = 1 OR DBOrder.isUpdated = 1)";
            // Unfulfilled requires a shipping option above None and a shipping status outside that
            // same five-status list, so it is the complement of Complete's status test.
            case Unfulfilled: {
                String statusIds = ListHelper.join(
                        Arrays.asList(notYetShippedStatusId, shippedStatusId, deliveredStatusId, cancelledStatusId, undeliverableStatusId));
                return String.format(" AND DBOrder.shippingOptionId > %s" +
                        " AND DBOrder.shippingStatusId NOT IN" +
                        " (%s)", noShippingOptionId, statusIds);
            }
            // Matches any of the source ids that the eCommerce display source groups together.
            case Online:
                return String.format(" AND DBOrder.orderSourceId in (%s)", DBOrder.OrderSource.DisplayOrderSource.eCommerce.getIdsCommaSeparated());
            default:
                return "";
        }
    }

    /**
     * Counts orders per status in a single-row aggregate query. Column 0 is the total, and column
     * i+1 belongs to statuses[i]. WithBalance and Unfulfilled are included only when the company
     * enables them, so map lookups for them can return null.
     */
    public static OrdersCountByStatus getOrdersCountByStatus(@Nullable DateFilterFragment.DateFilter dateFilter, @Nullable DateFilterFragment.DateFilter onHoldDateFilter) {
        DBCompany currentCompany = DBCompany.currentCompany();

        List<DBOrder.OrderStatus> statuses = new ArrayList<>(Arrays.asList(
                DBOrder.OrderStatus.Unsynced,
                DBOrder.OrderStatus.Complete,
                DBOrder.OrderStatus.Refunded,
                DBOrder.OrderStatus.OnHold,
                DBOrder.OrderStatus.Online));

        if (currentCompany != null && currentCompany.payLaterEnabled) {
            statuses.add(DBOrder.OrderStatus.WithBalance);
        }

        if (currentCompany != null && currentCompany.isOrderProcessingEnabled()) {
            statuses.add(DBOrder.OrderStatus.Unfulfilled);
        }

        // CASE WHEN 1=1 lets predicates that start with " AND" be appended. The total uses the
        // main date filter with no status predicate.
        StringBuilder sql = new StringBuilder("SELECT SUM(CASE WHEN 1=1").append(getDateFilterSql(dateFilter, null)).append(" THEN 1 ELSE 0 END)");

        for (DBOrder.OrderStatus status : statuses) {
            // Unsynced ignores dates, OnHold uses its own filter, and every other status uses the
            // main filter.
            DateFilterFragment.DateFilter currentDateFilter = status == DBOrder.OrderStatus.Unsynced ? null
                    : status == DBOrder.OrderStatus.OnHold ? onHoldDateFilter
                    : dateFilter;

            sql
                .append(", SUM(CASE WHEN 1=1")
                .append(getOrderStatusPredicateSql(status))
                .append(getDateFilterSql(currentDateFilter, status))
                .append(" THEN 1 ELSE 0 END)");
        }

        // Without a current company, orders from all companies are counted.
        sql.append(" FROM DBOrder WHERE DBOrder.isDeleted = 0");

        if (currentCompany != null) {
            sql.append(" AND DBOrder.companyId = ").append(currentCompany.id);
        }

        int totalCount = 0;
        Map<DBOrder.OrderStatus, Integer> statusCounts = new HashMap<>();

        // Try-with-resources closes the cursor. If there is no first row, every count stays at 0
        // and the map stays empty.
        try (Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql.toString(), null)) {
            if (cursor.moveToFirst()) {
                totalCount = cursor.getInt(0);

                for (int i = 0; i < statuses.size(); i++) {
                    // Offset by one because column 0 holds the total.
                    statusCounts.put(statuses.get(i), cursor.getInt(i + 1));
                }
            }
        }

        return new OrdersCountByStatus(totalCount, statusCounts);
    }

    /**
     * The NotPrepared stage sorts by processing start first. Other stages and Unfulfilled sort by
     * shipping date. All other lists put on-hold orders first and then follow the chosen sort
     * option.
     */
    protected String getOrderBySql() {
        boolean isStatusFilterPresent = mStatusFilter == StatusFilter.NotPrepared;

        if (isStatusFilterPresent) {
            return " processingStartDate, shippingDate, createdOn";
        }


        // Every non-null filter other than NotPrepared reaches this check, since NotPrepared
        // returned above.
        if (getSelectedOrderStatus() == DBOrder.OrderStatus.Unfulfilled
                || mStatusFilter != null && !isStatusFilterPresent) {
            return " shippingDate, createdOn";
        }

        // Each sort option keeps isOnHold DESC first, so held orders stay at the top, and then
        // orders by hold date and creation date in the chosen directions.
        if (mSortOptionsItem != null) {
            SortOrder currentSortOrder = (SortOrder) mSortOptionsItem.getValue();

            switch (currentSortOrder) {
                case OnHold_ASC_Complete_DESC:
                    return " isOnHold DESC, lastPutOnHoldDate ASC, createdOn DESC";
                case OnHold_DESC_Complete_ASC:
                    return " isOnHold DESC, lastPutOnHoldDate DESC, createdOn ASC";
                case OnHold_ASC_Complete_ASC:
                    return " isOnHold DESC, lastPutOnHoldDate ASC, createdOn ASC";
                case OnHold_DESC_Complete_DESC:
                    return " isOnHold DESC, lastPutOnHoldDate DESC, createdOn DESC";
                default:
                    break;
            }
        }

        // Used when the layout has no sort item.
        return "isOnHold DESC, createdOn DESC";
    }

    /**
     * The inner join drops orders that have no matching customer row. The customer may be matched
     * by server id or by mobile id. Company and delivery employee are left-joined, and the company
     * name falls back to "CID: " plus the company id.
     */
    protected String getBaseSelectSql() {
        return "SELECT DBOrder.*, DBCustomer.firstName, DBCustomer.lastName, DBCustomer.isGuest, DBCustomer.cellPhone, DBEmployee.fullName AS deliveryEmployeeName, ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName FROM DBOrder " +
                "INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId) " +
                "LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id " +
                "LEFT JOIN DBEmployee ON DBOrder.deliveryEmployeeId = DBEmployee.id";
    }

    /**
     * Text inserted between the filtered select and ORDER BY. bindView binds rows whose sourceType
     * column equals DBOrderRequest as order requests.
     */
    protected String getUnionSelectSql() {
        return "";
    }

    /**
     * Assembles the SQL in this order: base select, company scope, the per-type clause, the date
     * clause, the selection clause, then delivery driver, union and order by. Empty text with a
     * typed-text type lists everything that matches the other filters.
     */
    @Override
    protected Cursor searchCursorFromRequest(CursorFragment.CursorRequest cursorRequest, String searchQuery) {
        String safeQuery = getSafeSearchString(searchQuery);
        String baseSelectSql = getBaseSelectSql();
        String baseWhereSql = " WHERE DBOrder.isDeleted == 0";
        // With cross-company orders allowed, or with no current company, no company restriction is
        // added.
        if (!areOrdersFromOtherCompaniesAllowed()) {
            DBCompany currentCompany = DBCompany.currentCompany();
            if (currentCompany != null) {
                baseWhereSql = String.format(Locale.US, "%s AND DBOrder.companyId = %d", baseWhereSql, currentCompany.id);
            }
        }

        String dateFilterSql = getDateFilterSql();
        String searchSelectionSql = getSearchSelection();
        String orderBySql = String.format(" ORDER BY %s", getOrderBySql());

        String fullSelectSql = "";
        SearchType searchType = getSelectedFilter();

        // Picker types skip this shortcut, so they filter by their picker value even with an empty
        // field.
        if (TextUtils.isEmpty(safeQuery) && isStandardFilter(searchType)) {
            String withoutSearchText = baseSelectSql + baseWhereSql + getDeliveryDriverClause() + dateFilterSql + searchSelectionSql + getUnionSelectSql() + orderBySql;
            return ActiveAndroid.rawQuery(withoutSearchText, null);
        }

        // Only the selected type's clause is built. There is no default branch, so an unexpected
        // type would leave the SQL empty.
        switch (searchType) {
            case OrderId:
                // "%s%%" gives a prefix match; for example, the query "123" matches ids that start
                // with 123. Because the date and selection fragments are joined into the format
                // pattern, they must not contain % signs.
                fullSelectSql = String.format(baseSelectSql + baseWhereSql + " AND (DBOrder.id LIKE '%s%%' OR DBOrder.mobileId LIKE '%s%%')" + dateFilterSql + searchSelectionSql, safeQuery, safeQuery);
                break;
            case TransactionId:
                // Joins payments by server or mobile order id and prefix-matches either the
                // transaction id or the transaction code.
                fullSelectSql = String.format(baseSelectSql + " INNER JOIN DBPayment ON (DBPayment.orderId == DBOrder.id OR DBPayment.orderMobileId == DBOrder.mobileId) AND (DBPayment.authorizationTransactionId LIKE '%s%%' OR DBPayment.authorizationTransactionCode LIKE '%s%%')" + baseWhereSql + dateFilterSql + searchSelectionSql, safeQuery, safeQuery);
                break;
            case CCLast4:
                // The pattern becomes "%xxxx1234%" for the query "1234". It matches either the
                // stored transaction data or the masked card number.
                fullSelectSql = String.format(baseSelectSql + " INNER JOIN DBPayment ON (DBPayment.orderId == DBOrder.id OR DBPayment.orderMobileId == DBOrder.mobileId) AND (DBPayment.externalTransactionData LIKE '%%xxxx%s%%' OR DBPayment.maskedCardNumber LIKE '%%xxxx%s%%')" + baseWhereSql + dateFilterSql + searchSelectionSql, safeQuery, safeQuery);
                break;
            case Cashier:
                DBEmployee employee = (DBEmployee) mEmployeeItem.getValue();
                int salesPersonId = employee != null ? employee.id : UserSession.getInstance().getCurrentUserId();
                // Falls back to the current user's id when no employee is selected, the same as
                // the server parameters.
                fullSelectSql = String.format(Locale.US, baseSelectSql + baseWhereSql + " AND DBOrder.salesPersonId == %d" + dateFilterSql + searchSelectionSql, salesPersonId);
                break;
            case PaymentType:
                PaymentMethod.PaymentTypeInfo paymentFilter = null;
                Object paymentFilterObject = mPaymentTypeItem.getValue();
                if (paymentFilterObject instanceof PaymentMethod.PaymentTypeInfo) {
                    paymentFilter = (PaymentMethod.PaymentTypeInfo) paymentFilterObject;
                }

                StringBuilder paymentFilterSql = new StringBuilder();
                if (paymentFilter != null) {
                    paymentFilterSql.append(" AND DBPayment.paymentMethodId = ").append(paymentFilter.getType().getId());
                }
                // Custom methods also need their own id, because every custom method shares the
                // Custom payment method id.
                if (paymentFilter != null && paymentFilter.getType() == PaymentMethod.Type.Custom) {
                    paymentFilterSql.append(" AND DBPayment.customPaymentMethodId = ").append(paymentFilter.getCustomPaymentMethodId());
                }
                fullSelectSql = String.format(baseSelectSql + " INNER JOIN DBPayment ON (DBPayment.orderId = DBOrder.id OR DBPayment.orderMobileId = DBOrder.mobileId)" +
                        paymentFilterSql + baseWhereSql + dateFilterSql + searchSelectionSql);
                break;
            case Register:
                DBOrder.OrderRegisterInfo orderRegister = (DBOrder.OrderRegisterInfo) mRegisterItem.getValue();
                String registerName = orderRegister != null ? orderRegister._id : null;

                // Single quotes are doubled for the SQL literal; for example, "Front's" becomes
                // 'Front''s'.
                if (registerName != null) {
                    registerName = registerName.replace("'", "''");
                }

                // A null or empty register name matches orders whose register name is null or
                // empty. The extra format argument is then unused.
                String registerNameFilter = String.format(TextUtils.isEmpty(registerName)
                        ? " AND IFNULL(DBOrder.registerName, '') == ''"
                        : " AND DBOrder.registerName == '%s'", registerName);

                fullSelectSql = baseSelectSql + baseWhereSql + registerNameFilter + dateFilterSql + searchSelectionSql;
                break;
            case CustomerInfo:
                // Also matches phone numbers when the query contains only digits and the
                // separators - ( ) space and dot. For example, "(555) 123" strips to "555123",
                // which has the same length as its digits, so both the raw and the stripped phone
                // columns are compared.
                String filterNumbers = LocalizationManager.getNumericString(safeQuery);
                String filterWithoutSpecialSymbols = safeQuery.replaceAll("[-( ).]", "");
                String customerInfoFilterEqual = String.format("DBCustomer.email LIKE '%s%%' OR DBCustomer.firstName LIKE '%s%%' OR DBCustomer.lastName LIKE '%s%%' OR DBCustomer.fullName LIKE '%s%%'", safeQuery, safeQuery, safeQuery, safeQuery);

                // A name such as "ann" yields no digits, so only email and the name columns are
                // searched.
                if (!TextUtils.isEmpty(filterNumbers) && filterNumbers.length() == filterWithoutSpecialSymbols.length()) {
                    customerInfoFilterEqual += String.format(" OR DBCustomer.cellPhone LIKE '%s%%' OR replace(replace(replace(replace(replace(DBCustomer.cellPhone, '-', ''), '(', ''), ')', ''), ' ', ''), '.', '') LIKE '%s%%'", safeQuery, filterNumbers);
                }

                // Guest customers are excluded from customer searches.
                fullSelectSql = baseSelectSql + baseWhereSql + " AND DBCustomer.isGuest = 0" + String.format(" AND (%s)", customerInfoFilterEqual) + dateFilterSql + searchSelectionSql;
                break;
            case OrderType:
                DBOrderType orderType = (DBOrderType) mOrderTypeItem.getValue();
                // A null order type adds no predicate, so every order type matches.
                String orderTypeFilterSql = orderType != null ? String.format(" AND DBOrder.orderTypeId == %s", orderType.id) : "";
                fullSelectSql = baseSelectSql + baseWhereSql + orderTypeFilterSql + dateFilterSql + searchSelectionSql;
                break;
            case SubContact:
                DBCustomer.SubContactInfo subContact = (DBCustomer.SubContactInfo) mSubContactsItem.getValue();
                // Matches the sub contact by server id or mobile id.
                fullSelectSql = String.format(baseSelectSql + baseWhereSql + " AND (DBOrder.customerId == %s OR DBOrder.customerMobileId == %s)" + dateFilterSql + searchSelectionSql,
                        subContact != null ? subContact.id : null,
                        subContact != null ? subContact.mobileId : null);
                break;
        }

        // The delivery driver clause, union and order by are added after the type-specific SQL.
        String fullSelectWithSearchTextSql = fullSelectSql + getDeliveryDriverClause() + getUnionSelectSql() + orderBySql;
        return ActiveAndroid.rawQuery(fullSelectWithSearchTextSql, null);
    }

    /**
     * Cross-refund companies see orders from other companies, and their rows show the company
     * label.
     */
    protected boolean areOrdersFromOtherCompaniesAllowed() {
        DBCompany currentCompany = DBCompany.currentCompany();
        return currentCompany != null && currentCompany.isCrossRefundEnabled();
    }

    /**
     * Exact match against the joined employee's full name, with quotes doubled. It returns an
     * empty string unless a subclass opts in and a driver name is set.
     */
    protected String getDeliveryDriverClause() {
        if (!shouldApplyDeliveryDriverFilter()) {
            return "";
        }

        String deliveryDriverFilter = getDeliveryDriverFilter();
        if (TextUtils.isEmpty(deliveryDriverFilter)) {
            return "";
        }

        return String.format(" AND DBEmployee.fullName = '%s'", deliveryDriverFilter.replace("'", "''"));
    }

    //endregion

    public void showRefundDialogForOrder(DBOrder order) {
        // Opens the shared refund dialog through the parent fragment manager.
        RefundDialogHelper.showRefundDialogForOrder(getParentFragmentManager(), order);
    }

    /**
     * The base class consults this before loading: loads happen while the user types with the
     * keyboard showing, or when reloadSearchResults forces one.
     */
    @Override
    protected boolean shouldLoadSearchResults() {
        return mIsSoftwareKeyboardVisible || mShouldReloadSearchResults;
    }

    /**
     * The popup starts from the active filter, and from Today for OnHold when that filter is null.
     * The chosen filter comes back through onOrdersDateFilterSelected.
     */
    public void showSettingsPopup() {
        DateFilterPopup settingsPopup = new DateFilterPopup();
        settingsPopup.setListener(this);
        settingsPopup.setShowDoneButton(true);

        DateFilterFragment.DateFilter currentFilter = getDateFilter();
        if (currentFilter != null) {
            settingsPopup.setDateFilter(currentFilter);
        }
        else if (getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold) {
            // Shows Today when the on-hold filter was cleared to null.
            settingsPopup.setDateFilter(new DateFilterFragment.DateFilter(DateFilterFragment.DateFilterType.Today));
        }

        settingsPopup.show(getFragmentManager(), "orderListSettings");
    }

    //region Date filter events

    @Override
    public void onOrdersDateFilterSelected(DateFilterFragment.DateFilter filter) {
        // The choice applies to the filter that matches the current status and is saved to
        // Settings.
        if (getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold) {
            setOnHoldDateFilter(filter, true);
        }
        else {
            setDateFilter(filter, true);
        }
    }

    //endregion

    @Override
    protected void invalidateView() {
        // Nothing is redrawn without a view. Otherwise the chips are rebuilt and the search layout
        // and sort panel are swapped.
        super.invalidateView();

        if (getView() == null) return;

        invalidateActiveFilters();

        // Exactly one of the search layout and the sort panel is visible.
        mSearchLayout.setVisibility(mShowSortOptions ? View.GONE : View.VISIBLE);

        if (mSortOptionsItem != null) {
            mSortOptionsItem.setHidden(!mShowSortOptions);
        }

        if (mSortOptionsButton != null) {
            mSortOptionsButton.setSelected(mShowSortOptions);
        }
    }

    /**
     * Rebuilds one chip for each active filter: date, status and search value. When any exist, it
     * adds a highlighted "clear all" chip last.
     */
    private void invalidateActiveFilters() {
        if (mActiveFiltersChipGroup == null) {
            return;
        }

        // All chips are removed first, because every redraw rebuilds them from the current state.
        mActiveFiltersChipGroup.removeAllViews();

        DateFilterFragment.DateFilter dateFilter = getDateFilter();
        if (dateFilter != null) {
            String dateFilterValue;
            if (dateFilter.getDateType() == DateFilterFragment.DateFilterType.Custom) {
                Pair<Date, Date> dateRange = dateFilter.getDateRange();
                dateFilterValue = LocalizationManager.getString(R.string.orders_filter_date_range,
                        LocalizationManager.formatDate(dateRange.first, DateUtils.FORMAT_ABBREV_ALL),
                        LocalizationManager.formatDate(dateRange.second, DateUtils.FORMAT_ABBREV_ALL));
            } else {
                dateFilterValue = LocalizationManager.getString(dateFilter.getDateType().titleId);
            }

            String dateFilterTitle = LocalizationManager.getString(R.string.orders_filter_by_date_message, dateFilterValue);
            boolean isOnHoldFilter = getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold;

            // The OnHold flag is captured when the chip is drawn, so the chip later clears the
            // filter it described.
            addFilterChip(dateFilterTitle, () -> {
                if (isOnHoldFilter) {
                    setOnHoldDateFilter(null, true);
                } else {
                    setDateFilter(null, true);
                }
            });
        }

        DBOrder.OrderStatus orderStatus = getSelectedOrderStatus();
        // AllOrders counts as no filter, so it gets no chip.
        if (orderStatus != null && orderStatus != DBOrder.OrderStatus.AllOrders && mOrderStatusOptionItem != null) {
            String filterTitle = LocalizationManager.getString(R.string.orders_active_filter_format,
                    LocalizationManager.getString(R.string.action_show),
                    orderStatus.toString());

            addFilterChip(filterTitle, () -> mOrderStatusOptionItem.setValue(null));
        }

        addSearchValueFilterChip();

        // Counted before the clear-all chip is added, so that chip alone never makes the container
        // visible.
        boolean hasActiveFilters = mActiveFiltersChipGroup.getChildCount() > 0;
        mFilterMessageContainer.setVisibility(hasActiveFilters ? View.VISIBLE : View.GONE);

        // The clear-all chip has no close icon, so tapping anywhere on it clears all filters.
        if (hasActiveFilters) {
            int highlightColor = ContextCompat.getColor(requireContext(), com.velmeren.isskit.R.color.ic_theme_selected_color);
            addFilterChip(LocalizationManager.getString(R.string.clear_all_filters), false, highlightColor, this::clearAllFilters);
        }
    }

    /**
     * Shows the picker value for picker types, or the typed text for text types. An empty value
     * produces no chip.
     */
    private void addSearchValueFilterChip() {
        SearchType filterType = getSelectedFilter();
        if (filterType == null) return;
        String searchFilterValue = null;

        switch (filterType) {
            case Cashier:
                DBEmployee employee = mEmployeeItem != null
                        ? (DBEmployee) mEmployeeItem.getValue()
                        : null;

                if (employee != null) {
                    searchFilterValue = employee.toString();
                }
                break;

            case PaymentType:
                PaymentMethod.PaymentTypeInfo paymentType = mPaymentTypeItem != null
                        ? (PaymentMethod.PaymentTypeInfo) mPaymentTypeItem.getValue()
                        : null;

                if (paymentType != null) {
                    searchFilterValue = paymentType.getName();
                }
                break;

            case Register:
                DBOrder.OrderRegisterInfo register = mRegisterItem != null
                        ? (DBOrder.OrderRegisterInfo) mRegisterItem.getValue()
                        : null;

                if (register != null) {
                    searchFilterValue = register.toString();
                }
                break;

            case OrderType:
                DBOrderType orderType = mOrderTypeItem != null
                        ? (DBOrderType) mOrderTypeItem.getValue()
                        : null;

                if (orderType != null) {
                    searchFilterValue = orderType.toString();
                }
                break;

            case SubContact:
                DBCustomer.SubContactInfo subContact = mSubContactsItem != null
                        ? (DBCustomer.SubContactInfo) mSubContactsItem.getValue()
                        : null;

                if (subContact != null) {
                    searchFilterValue = subContact.toString();
                }
                break;

            // Text types show the raw search text.
            default:
                searchFilterValue = getSearchText();
                break;
        }

        if (TextUtils.isEmpty(searchFilterValue)) {
            return;
        }

        // The title combines the localized search type name and its value.
        String searchFlterTitle = LocalizationManager.getString(
                R.string.orders_active_filter_format,
                filterType.toString(),
                searchFilterValue);

        addFilterChip(searchFlterTitle, this::clearSearchFilterValue);
    }

    /**
     * Empties the field and resets the search type to the first allowed type, which is always
     * OrderId, then reloads.
     */
    private void clearSearchFilterValue() {
        if (mSearchEditText != null) {
            mSearchEditText.setText("");
        }

        if (mFilterTypeOptionItem != null) {
            // The type reset can trigger onFormItemValueChanged, which persists and reloads as
            // well.
            mFilterTypeOptionItem.setValue(getDefaultSearchType());
        }

        reloadSearchResults();
    }

    private SearchType getDefaultSearchType() {
        // The list always contains OrderId in first position, so this never fails and returns
        // OrderId.
        return getSavedSearchTypes().second.get(0);
    }

    private void addFilterChip(String title, Runnable onClear) {
        addFilterChip(title, true, null, onClear);
    }

    /**
     * With a close icon only the icon clears the filter. Without one, a tap on the whole chip
     * clears it.
     */
    private void addFilterChip(String title, boolean withCloseIcon, @ColorInt Integer textColor, Runnable onClear) {
        final Chip chip = new Chip(getContext());
        chip.setText(title);
        chip.setCloseIconVisible(withCloseIcon);

        if (textColor != null) {
            chip.setTextColor(textColor);
        }

        if (withCloseIcon) {
            chip.setOnCloseIconClickListener(v -> onClear.run());
        } else {
            chip.setOnClickListener(v -> onClear.run());
        }

        mActiveFiltersChipGroup.addView(chip);
    }

    /**
     * Clears the status, the search value and the active date filter. The OnHold check runs before
     * the status is cleared, so the filter that was in effect is the one removed.
     */
    private void clearAllFilters() {
        boolean isOnHoldSelected = getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold;

        if (mOrderStatusOptionItem != null) {
            mOrderStatusOptionItem.setValue(null);
        }

        // This reloads once, and the date setter below reloads again.
        clearSearchFilterValue();

        if (isOnHoldSelected) {
            setOnHoldDateFilter(null, true);
        } else {
            setDateFilter(null, true);
        }
    }

    /**
     * Rows from the union whose sourceType is DBOrderRequest are bound separately. Every other row
     * is bound as an order, with a layout that depends on whether a shipping-stage filter is set.
     */
    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        final OrderViewHolder viewHolder = (OrderViewHolder)view.getTag();
        boolean isOrderRequest = false;
        // When the column is missing or null, the lookup throws. The row is then treated as an
        // order.
        try {
            isOrderRequest = cursor.getString(cursor.getColumnIndex("sourceType")).equals("DBOrderRequest");
        }
        catch (Exception e) {
            // Do nothing
        }

        if (isOrderRequest) {
            bindViewAsOrderRequest(viewHolder, cursor);
            return;
        }

        final int orderId = cursor.getInt(cursor.getColumnIndex("id"));
        final int orderCompanyId = cursor.getInt(cursor.getColumnIndex("companyId"));
        final String orderCompanyName = cursor.getString(cursor.getColumnIndex("companyName"));
        final long orderMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
        final double orderTotal = cursor.getDouble(cursor.getColumnIndex("total"));

        boolean isStatusFilterPresent = mStatusFilter != null;

        // Shipping-stage lists and Unfulfilled show the shipping date. All others show the
        // creation date.
        int dateColumnIndex = getSelectedOrderStatus() == DBOrder.OrderStatus.Unfulfilled || isStatusFilterPresent
                ? cursor.getColumnIndex("shippingDate")
                : cursor.getColumnIndex("createdOn");

        final long orderDateValue = getDateValueOrDefault(cursor, dateColumnIndex);
        final int isGuest = cursor.getInt(cursor.getColumnIndex("isGuest"));
        final String customReference = cursor.getString(cursor.getColumnIndex("tableNumber"));
        final String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        final String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        final String cellPhone = cursor.getString(cursor.getColumnIndex("cellPhone"));
        final int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));
        final int shippingStatusId = cursor.getInt(cursor.getColumnIndex("shippingStatusId"));
        final int hasOfflinePayments = cursor.getInt(cursor.getColumnIndex("hasOfflinePayments"));
        final boolean isCustomerAssigned = isGuest == 0;
        // Synced orders have a positive server id. Local-only orders show their mobile id instead.
        final long safeId = orderId > 0 ? orderId : orderMobileId;

        // For example, an id longer than 9 characters is shortened by ellipsize.
        String orderIdString = LocalizationManager.ellipsize(String.valueOf(safeId), ORDER_ID_DIGITS_TO_DISPLAY + 1);
        String orderIdLabel = "#".concat(orderIdString);

        // In stage mode the label becomes "#12345 - " followed by the formatted total.
        if (isStatusFilterPresent) {
            orderIdLabel = orderIdLabel.concat(" - ").concat(Money.formatCurrency(orderTotal)); //  shown on headerButton
        }

        viewHolder.orderIdTextView.setText(orderIdLabel); //  old color label, shown if status filter not set
        viewHolder.headerButton.setText(orderIdLabel); //  new label, #orderId - $orderTotal

        viewHolder.orderIdTextView.setVisibility(isStatusFilterPresent ? View.GONE : View.VISIBLE);
        viewHolder.headerButton.setVisibility(isStatusFilterPresent ? View.VISIBLE : View.GONE);

        // The order is looked up again on click, so the dialog shows current database state.
        // onOrderChanged forces a data refresh.
        if (isStatusFilterPresent) {
            viewHolder.headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBOrder dbOrder = DBOrder.findByIdOrMobileId(DBOrder.class, orderId, orderMobileId);
                    if (dbOrder == null) return;

                    OrderDetailsDialog orderDetailsDialog = new OrderDetailsDialog();
                    orderDetailsDialog.setOrder(dbOrder);
                    orderDetailsDialog.setCancelable(true);
                    orderDetailsDialog.setListener(new OrderDetailsDialog.EventListener() {
                        @Override
                        public void onOrderRefundRequested(DBOrder order) {
                            showRefundDialogForOrder(order);
                        }

                        @Override
                        public void onOrderChanged() {
                            onDataDidChange(true);
                        }
                    });
                    orderDetailsDialog.show(getFragmentManager(), "orderDetailsShow");
                }
            });
        }

        // Priority for the reference text: the tableNumber column, then the first name with last
        // initial, then the guest label.
        String orderReferenceText = !TextUtils.isEmpty(customReference) ? customReference
                : isCustomerAssigned ? NameFormatter.formatFirstNameWithLastInitial(firstName, lastName)
                : LocaleHelper.CUSTOMER_GUEST;

        // In stage mode the formatted phone goes on a second line.
        if (isStatusFilterPresent && isCustomerAssigned) {
            String cellPhoneString = LocalizationManager.formatPhoneNumber(cellPhone);
            if (!TextUtils.isEmpty(cellPhoneString)) {
                orderReferenceText = orderReferenceText.concat("\n").concat(cellPhoneString);
            }
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        // The company label appears only for rows from another company than the current one.
        boolean isOrderFromAnotherCompany = currentCompany != null && currentCompany.id != orderCompanyId;

        if (viewHolder.orderCompanyTextView != null) {
            viewHolder.orderCompanyTextView.setText(orderCompanyName);
            viewHolder.orderCompanyTextView.setVisibility(isOrderFromAnotherCompany ? View.VISIBLE : View.GONE);
        }

        viewHolder.orderReferenceTextView.setText(orderReferenceText);
        if (viewHolder.deliveryProviderTextView != null) {
            String deliveryProviderDescription = getDeliveryProviderDescription(cursor);
            viewHolder.deliveryProviderTextView.setText(deliveryProviderDescription);
            viewHolder.deliveryProviderTextView.setVisibility(TextUtils.isEmpty(deliveryProviderDescription) ? View.GONE : View.VISIBLE);
        }

        final int dateFlags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE;
        final int timeFlags = DateUtils.FORMAT_SHOW_TIME;

        Date orderDate = new Date(orderDateValue);
        String formattedDate = LocalizationManager.formatDate(orderDate, dateFlags);
        String formattedTime = LocalizationManager.formatDate(orderDate, timeFlags);

        viewHolder.orderDateTextView.setText(String.format("%s, ", formattedDate));
        viewHolder.orderTimeTextView.setText(formattedTime);

        viewHolder.orderTotal.setText(Money.formatCurrency(orderTotal));
        viewHolder.orderTotal.setVisibility(mStatusFilter == null ? View.VISIBLE : View.GONE);

        // The status comes from the row's columns. Its colour is used only in the unpressed state,
        // per STATES.
        DBOrder.OrderStatus orderStatus = DBOrder.OrderStatus.fromOrderCursor(cursor);

        int iconId = R.string.empty;
        if (orderStatus != null) {
            iconId = orderStatus.iconResId;

            // Reads resources from the activity, so this assumes the fragment is attached while
            // rows bind.
            int[] colors = new int[] {-1, -1, -1, getActivity().getResources().getColor(orderStatus.iconColorResId)};

            ColorStateList colorStateList = new ColorStateList(STATES, colors);
            viewHolder.iconTextView.setTextColor(colorStateList);
        }
        else {
            viewHolder.iconTextView.setText(null);
        }

        // A locked order shows the lock glyph in place of its status icon.
        boolean isOrderLocked = DBEntityLock.isEntityLocked(orderMobileId);
        if (isOrderLocked) {
            iconId = com.velmeren.isskit.R.string.ic_lock;
        }

        viewHolder.iconTextView.setText(iconId);
        viewHolder.iconTextView.setVisibility(mStatusFilter == null ? View.VISIBLE : View.GONE);

        // Orders that still need fulfilment get the online header background, but only outside
        // stage mode.
        boolean needProcessing = DBOrder.isUnfulfilled(shippingOptionId, shippingStatusId);

        if (orderStatus == DBOrder.OrderStatus.Online && Shipping.Type.withId(shippingOptionId).isPreparable()
                && Shipping.Status.withId(shippingStatusId) == Shipping.Status.NotYetShipped) {
        }

        // Background precedence: needs processing, then synced (positive server id), then
        // unsynced, which gets the attention background.
        boolean isOrderSynced = orderId > 0;
        int backgroundResId = 0;

        if (needProcessing && mStatusFilter == null) {
            backgroundResId = R.drawable.selector_online_order_header;
        }
        else if (isOrderSynced) {
            backgroundResId = R.drawable.selector_order_list;
        }
        else {
            backgroundResId = R.drawable.selector_attention;
        }

        viewHolder.headerLayout.setBackgroundResource(backgroundResId);
        // The indicator appears only when the column holds exactly 1.
        viewHolder.offlineIndicatorView.setVisibility(hasOfflinePayments == 1 ? View.VISIBLE: View.GONE);

        if (viewHolder.shippingStatusProgressButton != null) {
            // The forward button is shown in every stage except PickedUp. Its text names the
            // action for the status after the current one, for this shipping type.
            viewHolder.shippingStatusProgressButton.setVisibility(mStatusFilter != null && mStatusFilter != StatusFilter.PickedUp ? View.VISIBLE : View.GONE);
            Shipping.Type shippingType = Shipping.Type.withId(shippingOptionId);
            Shipping.Status shippingStatusFromId = Shipping.Status.withId(shippingStatusId);
            // The next status is resolved from both the current status and the shipping type.
            viewHolder.shippingStatusProgressButton.setText(shippingStatusFromId.getNext(shippingType).getActionName(shippingType));
            viewHolder.shippingStatusProgressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBOrder order = DBOrder.findByIdOrMobileId(DBOrder.class, orderId, orderMobileId);
                    if (order == null) return;

                    onShippingProgressRequested(order, true);
                    invalidateView();
                }
            });
        }

        if (viewHolder.previousStatusButton != null) {
            // The backward button is hidden for NotPrepared, since that is the first stage.
            viewHolder.previousStatusButton.setVisibility(mStatusFilter != null && mStatusFilter != StatusFilter.NotPrepared ? View.VISIBLE : View.GONE);
            viewHolder.previousStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBOrder order = DBOrder.findByIdOrMobileId(DBOrder.class, orderId, orderMobileId);
                    if (order == null) return;

                    onShippingProgressRequested(order, false);
                }
            });
        }
    }

    /**
     * Subclasses handle row taps and moving an order one shipping stage forward or backward.
     */
    abstract protected void onOrderItemClick(AdapterView<?> parent, int position);
    abstract protected void onShippingProgressRequested(DBOrder order, boolean forward);

    /**
     * Subclasses return true to show the delivery provider line.
     */
    protected boolean showDeliveryProvider() {
        return false;
    }

    /**
     * Returns null unless the feature is enabled and the shipping type is preparable. Otherwise it
     * describes pickup, shipping, a missing provider, an externally mapped provider with its
     * external id, a built-in driver's name, or the provider's own description.
     */
    private String getDeliveryProviderDescription(Cursor cursor) {
        if (!showDeliveryProvider() || !Shipping.DeliveryProvider.showDeliveryProviderOnPickup()) {
            return null;
        }

        final int orderId = cursor.getInt(cursor.getColumnIndex("id"));
        final long orderMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));

        final int deliveryProviderId = cursor.getInt(cursor.getColumnIndex("deliveryProviderId"));
        final String deliveryEmployeeName = cursor.getString(cursor.getColumnIndex("deliveryEmployeeName"));
        final String externalDeliveryProvider = cursor.getString(cursor.getColumnIndex("externalDeliveryProvider"));
        final int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));

        Shipping.Type shippingOption = Shipping.Type.withId(shippingOptionId);
        Shipping.DeliveryProvider deliveryProvider = Shipping.DeliveryProvider.withId(deliveryProviderId);

        // Non-preparable shipping types have no provider line.
        if (!shippingOption.isPreparable()) {
            return null;
        }

        if (shippingOption == Shipping.Type.StorePickup) {
            return LocalizationManager.getString(R.string.delivery_provider_not_required);
        }

        if (shippingOption == Shipping.Type.Ship) {
            return LocalizationManager.getString(R.string.delivery_provider_shipping);
        }

        // No provider yields the "not available" text inside the employee format.
        if (deliveryProvider == null) {
            return LocalizationManager.getString(R.string.order_delivery_employee_format, LocalizationManager.getString(R.string.delivery_provider_not_available));
        }

        // Only providers with an external connection type are looked up in the mapping table.
        Integer connectionType = DBExternalMapping.getConnectionType(deliveryProvider);
        if (connectionType != null) {
            // The mapping is filtered by a fixed entity type value and by the provider's
            // connection type.
            From query = new Select()
                    .from(DBExternalMapping.class)
                    .and("entityType = ?", 14)
                    .and("connectionType = ?", connectionType);

            String orderSearch = String.format("entityMobileId = %s", orderMobileId);

            // Synced orders can be mapped by server id or by mobile id.
            if (orderId > 0) {
                orderSearch = String.format("(entityId = %s or %s)", orderId, orderSearch);
            }

            query.and(orderSearch);

            DBExternalMapping externalMapping = (DBExternalMapping) query.executeSingle();
            if (externalMapping != null) {
                // A missing external id becomes an empty string in the parentheses.
                String externalId = externalMapping.externalId != null ? externalMapping.externalId : "";

                // For this one provider, the external id is first wrapped in its token format
                // string.
                if (deliveryProvider == Shipping.DeliveryProvider.Uber) {
                    externalId = LocalizationManager.getString(R.string.uber_delivery_token_format, externalId);
                }

                // Gives "Name (externalId)", preferring the row's own provider name over the enum
                // name.
                String deliveryName = externalDeliveryProvider != null ? externalDeliveryProvider : deliveryProvider.getName();
                deliveryName = String.format("%s (%s)", deliveryName, externalId);
                return LocalizationManager.getString(R.string.order_delivery_employee_format, deliveryName);
            }
        }

        // The built-in provider shows the assigned driver's name when one is joined.
        if (deliveryProvider == Shipping.DeliveryProvider.BuiltIn && !TextUtils.isEmpty(deliveryEmployeeName)) {
            return LocalizationManager.getString(R.string.order_delivery_employee_format, deliveryEmployeeName);
        }

        // Used when no mapping exists and there is no driver name.
        return deliveryProvider.getDescription();
    }

    /**
     * A null or non-positive date falls back to the current time, so for example a 0 shipping date
     * displays as now.
     */
    private long getDateValueOrDefault(Cursor cursor, int columnIndex) {
        return !cursor.isNull(columnIndex) && cursor.getLong(columnIndex) > 0
                ? cursor.getLong(columnIndex)
                : System.currentTimeMillis();
    }

    /**
     * Binds a request row in the stage-mode style: a header button with id and total, Accept or
     * Not available, and a close glyph that declines. Here id is the order request id, not an
     * order id.
     */
    protected void bindViewAsOrderRequest(OrderViewHolder viewHolder, Cursor cursor) {
        final int id = cursor.getInt(cursor.getColumnIndex("id"));
        final double orderTotal = cursor.getDouble(cursor.getColumnIndex("total"));
        final long orderDateValue = getDateValueOrDefault(cursor, cursor.getColumnIndex("shippingDate"));
        final int isGuest = cursor.getInt(cursor.getColumnIndex("isGuest"));
        final String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        final String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        final String cellPhone = cursor.getString(cursor.getColumnIndex("cellPhone"));
        final String orderRequestData = cursor.getString(cursor.getColumnIndex("orderRequestData"));

        String orderIdString = LocalizationManager.ellipsize(String.valueOf(id), ORDER_ID_DIGITS_TO_DISPLAY + 1);
        // Unlike orders, requests always show the total in the header label.
        String orderIdLabel = "#".concat(orderIdString).concat(" - ").concat(Money.formatCurrency(orderTotal));

        viewHolder.headerButton.setText(orderIdLabel);
        viewHolder.headerButton.setOnClickListener(v -> showOrderRequestDetails(id));

        boolean isCustomerAssigned = isGuest == 0;

        String orderReferenceText = isCustomerAssigned ? NameFormatter.formatFirstNameWithLastInitial(firstName, lastName)
                : LocaleHelper.CUSTOMER_GUEST;

        if (isCustomerAssigned) {
            String cellPhoneString = LocalizationManager.formatPhoneNumber(cellPhone);
            if (!TextUtils.isEmpty(cellPhoneString)) {
                orderReferenceText = orderReferenceText.concat("\n").concat(cellPhoneString);
            }
        }

        viewHolder.orderReferenceTextView.setText(orderReferenceText);

        final int dateFlags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE;
        final int timeFlags = DateUtils.FORMAT_SHOW_TIME;

        Date orderDate = new Date(orderDateValue);
        String formattedDate = LocalizationManager.formatDate(orderDate, dateFlags);
        String formattedTime = LocalizationManager.formatDate(orderDate, timeFlags);
        viewHolder.orderDateTextView.setText(String.format("%s, ", formattedDate));
        viewHolder.orderTimeTextView.setText(formattedTime);

        // The status icon is cleared and hidden, because requests have no order status.
        viewHolder.iconTextView.setText(null);

        viewHolder.headerLayout.setBackgroundResource(R.drawable.selector_order_list);
        viewHolder.orderTotal.setVisibility(View.GONE);
        viewHolder.iconTextView.setVisibility(View.GONE);
        viewHolder.offlineIndicatorView.setVisibility(View.GONE);
        viewHolder.actionTextView.setVisibility(View.GONE);
        viewHolder.orderIdTextView.setVisibility(View.GONE);
        viewHolder.headerButton.setVisibility(View.VISIBLE);

        viewHolder.deliveryProviderTextView.setVisibility(View.GONE);

        if (viewHolder.orderCompanyTextView != null) {
            viewHolder.orderCompanyTextView.setVisibility(View.GONE);
        }

        // The order data is parsed from the row's JSON column each time the row is bound.
        if (viewHolder.shippingStatusProgressButton != null) {
            DBOrderRequest.OrderData orderData = DBOrderRequest.parseOrderData(orderRequestData);
            DBOrderRequest.OrderData.Payment orderPayment = orderData != null ? orderData.payment : null;
            // A credit-card payment without a card token cannot be accepted. For example, a
            // credit-card method with a null creditCardTokenId gives "Not available". No payment,
            // or any other method, can be accepted.
            boolean canBeAccepted = orderPayment == null ||
                    orderPayment.paymentMethodId != PaymentMethod.Type.CreditCard.getId() ||
                    orderPayment.creditCardTokenId != null;

            int buttonTextId = canBeAccepted ? R.string.app_general_accept : R.string.not_available;
            viewHolder.shippingStatusProgressButton.setVisibility(View.VISIBLE);
            viewHolder.shippingStatusProgressButton.setText(buttonTextId);
            viewHolder.shippingStatusProgressButton.setOnClickListener(v -> {
                if (canBeAccepted) {
                    onAcceptOrderRequest(id);
                } else {
                    // By argument order, the first listener proceeds with the acceptance anyway
                    // and the second re-downloads the request.
                    ICAlertDialog.confirm(LocalizationManager.getString(R.string.sync_orders_request_title),
                            LocalizationManager.getString(R.string.sync_orders_request_message),
                            R.string.proceed,
                            R.string.resync,
                            R.string.app_general_cancel,
                            (dialog, which) -> onAcceptOrderRequest(id),
                            (dialog, which) -> {
                        ICProgressDialog.loading();
                        // On success the list reloads to show the refreshed request. Errors show
                        // their message.
                        OrdersSyncManager.downloadOrderRequests(Collections.singletonList(id), false, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                ICProgressDialog.dismiss();
                                reloadSearchResults();
                            }

                            @Override
                            public void onError(Exception cause) {
                                ICProgressDialog.dismiss();
                                if (cause != null) {
                                    ICAlertDialog.error(cause.getMessage());
                                }
                            }
                        });
                    }, null);
                }
            });
        }

        // The previous-stage button is reused as a close glyph that declines the request.
        if (viewHolder.previousStatusButton != null) {
            viewHolder.previousStatusButton.setVisibility(View.VISIBLE);
            viewHolder.previousStatusButton.setText(com.velmeren.isskit.R.string.ic_close);
            viewHolder.previousStatusButton.setOnClickListener(v -> onDeclineOrderRequest(id));
        }
    }

    /**
     * Shows the request's sample order, read-only without the action button. It does nothing when
     * either lookup fails.
     */
    private void showOrderRequestDetails(int orderRequestId) {
        DBOrderRequest orderRequest = DBOrderRequest.findById(DBOrderRequest.class, orderRequestId);
        if (orderRequest == null) return;

        DBOrder dbOrder = orderRequest.getSampleOrder();
        if (dbOrder == null) return;

        OrderDetailsDialog orderDetailsDialog = new OrderDetailsDialog();
        orderDetailsDialog.setOrder(dbOrder);
        orderDetailsDialog.setCancelable(true);
        orderDetailsDialog.showActionButton(false);
        orderDetailsDialog.show(getFragmentManager(), "orderDetailsShow");
    }

    /**
     * Static so that other screens can reuse it. It broadcasts an activation of the register
     * module and passes the request id as user info.
     */
    public static void onAcceptOrderRequest(int orderRequestId) {
        LogManager.logWithPrefix("Order request", "Create order for request [id=%s]", orderRequestId);

        // Activate register module
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).putUserInfo("orderRequestId", orderRequestId).broadcast();
    }

    /**
     * After confirmation, sends the Declined status through the update task. It reloads on success
     * and shows the message on failure.
     */
    private void onDeclineOrderRequest(int orderRequestId) {
        ICAlertDialog.confirm(R.string.decline_orders_request_title, R.string.decline_orders_request_message, R.string.app_general_yes, R.string.app_general_no,
                (dialog, which) -> {
                    ICProgressDialog.loading();
                    // The callback dismisses the progress dialog in both outcomes.
                    OrderRequestUpdateTask task = new OrderRequestUpdateTask(DBOrderRequest.Status.Declined, orderRequestId, (response, success, message) -> {
                        ICProgressDialog.dismiss();

                        if (success) {
                            reloadSearchResults();
                        } else {
                            ICAlertDialog.error(message);
                        }
                    });
                    task.execute();
                }, null);
    }

    public StatusFilter getStatusFilter() {
        return mStatusFilter;
    }

    /**
     * Neither redraws nor reloads. Callers must call reloadSearchResults so that the SQL and row
     * layout follow the new filter.
     */
    public void setStatusFilter(StatusFilter statusFilter) {
        mStatusFilter = statusFilter;
    }

    public String getDeliveryDriverFilter() {
        return mDeliveryDriverFilter;
    }

    /**
     * Takes effect only when shouldApplyDeliveryDriverFilter returns true.
     */
    public void setDeliveryDriverFilter(String deliveryDriver) {
        mDeliveryDriverFilter = deliveryDriver;
    }

    /**
     * Defaults to false, so the driver name is ignored.
     */
    protected boolean shouldApplyDeliveryDriverFilter() {
        return false;
    }

    /**
     * Skipped in stage mode. Otherwise it selects the status stored under the settings key, or the
     * default status.
     */
    public void invalidateSearchView() {
        if (mStatusFilter != null) return;

        String settingsKey = getOrderStatusSettingsKey();
        // A null settings key is passed through as is.
        DBOrder.OrderStatus orderStatus = DBOrder.OrderStatus.getStatusOrDefault(settingsKey);

        if (mOrderStatusOptionItem != null) {
            mOrderStatusOptionItem.setValue(orderStatus);
        }
    }
}

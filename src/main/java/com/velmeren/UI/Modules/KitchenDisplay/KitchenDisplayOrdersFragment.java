/*
 * Shows a kitchen display's open orders as boxes in a single grid, in top and bottom split grids,
 * or in a recall grid of finished orders. restoreSavedOrders rebuilds every grid's adapter from
 * the ActiveAndroid tables, and onOrderInfoReceived merges incoming orders into one adapter, saves
 * them and redraws. Bump bar keys go through processBumpBarCommand, which maps typed numbers to
 * box positions and keeps selection, focus and scroll state in fields that getView reads back
 * while drawing. Completing or recalling an order writes to the database, notifies other devices
 * through KitchenDisplayClient and reloads the grids from the database. All delayed work runs
 * through one main-looper Handler that onPause clears, and bump bar input is ignored until the
 * delayed restore has run. When the device's breakLongOrder setting is on, each adapter measures
 * every order off-screen before drawing and spreads tall orders over several colored boxes.
 */
package com.velmeren.UI.Modules.KitchenDisplay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.HtmlTextBuilder;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.ViewHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.KitchenDisplay.Order.ItemInfo;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.TwoWayView;
import com.velmeren.UI.Shared.Controls.CircleButton;
import com.velmeren.UI.Shared.Controls.ICGridView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's listener is cast to the nested EventListener in updateQueueCount, so a host that
 * attaches this fragment must implement that interface.
 */
public class KitchenDisplayOrdersFragment extends ICFragment {
    /**
     * Period in milliseconds of each adapter's timer runnable, which refreshes the elapsed-time
     * text and color of the visible boxes.
     */
    private static final int TIME_STAMP_UPDATE_INTERVAL = 1000;
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms; saveOrders deletes finalized orders, and their kitchen
     * and production items, once they were finalized longer ago than this.
     */
    private static final int OLD_ORDERS_REMOVAL_THRESHOLD = 2 * 60 * 60 * 1000; // 2 hours
    /**
     * Milliseconds between a bump key selecting an order and the posted task that clears the
     * selection and completes that order.
     */
    private static final int ORDER_COMPLETION_DELAY = 100;

    /**
     * Set by updateLayoutSettings from the device layout mode; chooses between the single grid and
     * the top and bottom grids everywhere in this class.
     */
    private boolean mIsSplitViewMode = false;
    /**
     * Grid a numeric bump command acts on: 0 for the top grid, 1 for the bottom one. Each command
     * resets it to 0, and it becomes 1 only when the typed number is larger than the column count.
     */
    private int mActiveGridViewIndex = 0;
    /**
     * Grid that Scroll, Enter focus switching and the scrollbars follow in split mode; changed
     * only by updateGridFocusIfNeeded, and only toward a grid holding more orders than fit on
     * screen.
     */
    private int mLastFocusedGridViewIndex = 0;
    /**
     * Adapter positions of the highlighted boxes in the active grid; it holds several positions
     * when one order is spread over several boxes. getView compares each position against it.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();
    /**
     * Items list of the selected box, captured by getView while it draws that box, so Home and
     * Scroll move inside the box instead of the grid. setSelections and updateLayoutSettings reset
     * it to null.
     */
    private ListView mSelectedItemsListView = null;
    /**
     * Adapter position the focused grid was last scrolled to by the Scroll key; zero means no key
     * scrolling is in progress. A manual drag also resets it to zero.
     */
    private int mLastScrollPosition = 0;
    /**
     * True while the recall grid of finished orders replaces the queue grids.
     */
    private boolean mIsRecallMode = false;
    /**
     * False from the moment a delayed restore is scheduled until it has run; processBumpBarCommand
     * swallows every key while it is false.
     */
    private boolean mIsLayoutReady = false;

    private TextView mNoItemsTextView;
    private ICGridView mSingleGridView;
    private ICGridView mRecallsGridView;
    private TextView mRecallInstructionsTextView;
    private TwoWayView mTopGridView;
    private TwoWayView mBottomGridView;
    private ListView mProductionItemsListView;
    private View mSummaryViewContainer;
    private View mSplitViewContainer;

    /**
     * Restores, timers, bump completions and delayed completions are all posted here, so the
     * single removeCallbacksAndMessages(null) in onPause cancels all of them.
     */
    Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance so restoreSavedOrdersAfterDelay can remove a pending copy before posting
     * it again.
     */
    Runnable mRestoreOrdersRunnable = new Runnable() {
        @Override
        public void run() {
            restoreSavedOrders();
            // Needed to handle bump bar navigation only if layout is ready
            mIsLayoutReady = true;
        }
    };

    /**
     * Attached to the single grid and both split grids.
     */
    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Reset last scroll position when we perform scrolling manually
                mLastScrollPosition = 0;
            }

            // Touching the top or bottom grid moves focus to it, but updateGridFocusIfNeeded only
            // switches when that grid has more orders than it can show.
            if (view instanceof TwoWayView) {
                updateGridFocusIfNeeded(view == mTopGridView? 0 : 1);
            }
            // Returning false leaves the touch to the view, so scrolling and clicks still work.
            return false;
        }
    };

    /**
     * Device settings cached by getDevice and reloaded by updateLayoutSettings; isExpeditorMode
     * reads this field directly.
     */
    private DBKitchenDisplayDevice mDevice;

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Receives the queue counter text built by updateQueueCount, or an empty string in recall
         * mode.
         */
        void updateQueueCount(String queueText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null clears every pending runnable and message, including the restore, the
        // adapters' timers and scheduled completions; onResume schedules a fresh restore.
        mMainQueueHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bump bar input stays blocked for these 500 ms because the restore resets mIsLayoutReady
        // first.
        restoreSavedOrdersAfterDelay(500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the device before inflating so split mode and grid sizes are known when
        // updateLayout runs below.
        updateLayoutSettings();

        View view = inflater.inflate(R.layout.fragment_kitchen_display_orders, container, false);

        mNoItemsTextView = (TextView) view.findViewById(R.id.no_items_text_view);
        mRecallsGridView = (ICGridView) view.findViewById(R.id.recalls_grid_view);
        mRecallInstructionsTextView = (TextView) view.findViewById(R.id.recall_mode_instructions_text_view);
        mSingleGridView = (ICGridView) view.findViewById(R.id.single_queue_grid_view);
        mSplitViewContainer = view.findViewById(R.id.split_queue_container);
        mTopGridView = (TwoWayView) view.findViewById(R.id.top_queue_grid_view);
        mBottomGridView = (TwoWayView) view.findViewById(R.id.bottom_queue_grid_view);
        mSummaryViewContainer = view.findViewById(R.id.summary_view_container);
        mProductionItemsListView = (ListView) view.findViewById(R.id.production_items_list_view);

        mSingleGridView.setOnTouchListener(mOnTouchListener);
        mTopGridView.setOnTouchListener(mOnTouchListener);
        mBottomGridView.setOnTouchListener(mOnTouchListener);

        // Placeholder adapters give every grid an OrderInfoAdapter from the start, so the many
        // casts of getAdapter() to OrderInfoAdapter hold before any order is loaded.
        mSingleGridView.setAdapter(new EmptyOrderInfoAdapter(mSingleGridView));
        mTopGridView.setAdapter(new EmptyOrderInfoAdapter(mTopGridView));
        mBottomGridView.setAdapter(new EmptyOrderInfoAdapter(mBottomGridView));
        mRecallsGridView.setAdapter(new EmptyOrderInfoAdapter(mRecallsGridView));

        // Refreshes visibility at once and schedules the first real restore 1000 ms later.
        updateLayout();

        return view;
    }

    /**
     * Debounces restores: a pending restore is dropped before the new one is posted, so only the
     * last call within the delay runs, and bump input is blocked until then.
     */
    private void restoreSavedOrdersAfterDelay(int delayInMillis) {
        mIsLayoutReady = false;

        mMainQueueHandler.removeCallbacks(mRestoreOrdersRunnable);
        mMainQueueHandler.postDelayed(mRestoreOrdersRunnable, delayInMillis);
    }

    /**
     * Rebuilds the adapters for the current mode from the database; callers use it after every
     * completion, recall or mode switch.
     */
    private void restoreSavedOrders() {
        // Read from the device cached before updateLayoutSettings reloads it.
        boolean shouldRelayout = getDevice().breakLongOrder;

        updateLayoutSettings();

        Activity activity = getActivity();
        // When the fragment is detached the method stops here, after updateLayoutSettings has
        // already cleared selection and scroll state.
        if (activity == null) {
            return;
        }

        if (mIsRecallMode) {
            List<OrderInfo> completedOrders = new ArrayList<>();
            // Finished orders are rows with isDeleted = 1; return orders are excluded, and the
            // most recently finalized comes first.
            List<DBOrder> recentOrders = new Select().from(DBOrder.class).where("isDeleted = 1 AND isReturn = 0").orderBy("finalizedDate DESC").execute();
            for (DBOrder order : recentOrders) {
                // fromOrder may give null, and such rows are left out of the grid.
                OrderInfo info = OrderInfo.fromOrder(order);
                if (info != null) {
                    completedOrders.add(info);
                }
            }

            OrderInfoAdapter adapter = new OrderInfoAdapter(mRecallsGridView, completedOrders);
            mRecallsGridView.setAdapter(adapter);
            // With breakLongOrder the split measurement waits for the next pre-draw pass;
            // otherwise the recall grid refreshes right away.
            adapter.notifyDataSetChanged(shouldRelayout);
            invalidateView();

            // Recall mode stops here, so the queue grids and the production list keep their
            // previous adapters.
            return;
        }

        List<OrderInfo> orderInfos = getSavedOrderInfos();

        // Expeditor mode always uses the single grid and hides the summary, whatever the split
        // setting says.
        if (isExpeditorMode()) {
            mSummaryViewContainer.setVisibility(View.GONE);
            mProductionItemsListView.setVisibility(View.GONE);
            mSingleGridView.setAdapter(new ExpeditorOrderInfoAdapter(mSingleGridView, orderInfos));
        } else if (mIsSplitViewMode) {
            List<OrderInfo> orderInfosForTopQueue = new ArrayList<>();
            List<OrderInfo> orderInfosForBottomQueue = new ArrayList<>();

            // Each order lands in exactly one queue, chosen by its own top-queue flag.
            for (OrderInfo orderInfo : orderInfos) {
                if (orderInfo.isDisplayedInTopQueue()) {
                    orderInfosForTopQueue.add(orderInfo);
                } else {
                    orderInfosForBottomQueue.add(orderInfo);
                }
            }

            mTopGridView.setAdapter(new OrderInfoAdapter(mTopGridView, orderInfosForTopQueue));
            mBottomGridView.setAdapter(new OrderInfoAdapter(mBottomGridView, orderInfosForBottomQueue));
        } else {
            mSingleGridView.setAdapter(new OrderInfoAdapter(mSingleGridView, orderInfos));
        }

        // New adapters show rows as they come; with breakLongOrder each one registers its pre-draw
        // listener so tall orders are measured and split before drawing.
        if (shouldRelayout) {
            for (AdapterView<ListAdapter> adapterView : getAdapterViews()) {
                OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(true);
                }
            }
        }

        // Starts the production list empty; invalidateView below fills it from
        // getGroupedProductionItems.
        mProductionItemsListView.setAdapter(new ProductionItemAdapter(activity, new ArrayList<DBKitchenProductionItem>()));

        invalidateView();
    }

    /**
     * Comparing item2 to item1 reverses the natural order, so quantities 5, 2 and 9 sort as 9, 5,
     * 2.
     */
    private static Comparator<DBKitchenProductionItem> sProductionItemComparator = new Comparator<DBKitchenProductionItem>() {
        @Override
        public int compare(DBKitchenProductionItem item1, DBKitchenProductionItem item2) {
            return item2.totalQuantity.compareTo(item1.totalQuantity);
        }
    };

    /**
     * Builds the production summary list, either by counting SKUs on orders currently in the grids
     * or by summing production item rows stored in the database.
     */
    private List<DBKitchenProductionItem> getGroupedProductionItems() {
        List<DBKitchenProductionItem> summaryItems = new ArrayList<>();

        // An empty list is returned in recall mode, when the summary view is off, or when no grid
        // holds orders.
        if (mIsRecallMode || !getDevice().showSummaryView || !hasOrders()) {
            return summaryItems;
        }

        // SKU mode reads the adapters, so only orders loaded into the queue grids are counted.
        if (getDevice().useSkuCountForSummary) {
            for (AdapterView<ListAdapter> adapterView : getAdapterViews()) {
                OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();
                if (adapter == null) {
                    continue;
                }

                // getCurrentOrderInfos folds the boxes of a split order back into its parent, so
                // that order's items are counted once rather than once per box.
                List<OrderInfo> infos = getCurrentOrderInfos(adapter);
                for (final OrderInfo orderInfo : infos) {
                    for (final ItemInfo itemInfo : orderInfo.getUncompletedItemsInfo()) {
                        // Only uncompleted items are visited, and items marked deleted are skipped
                        // as well.
                        if (itemInfo.isDeleted()) {
                            continue;
                        }

                        // Linear search by SKU: the first item with a SKU creates the entry and
                        // later ones add to it, so 2 of one SKU in order A and 3 in order B give
                        // one row of 5.
                        DBKitchenProductionItem existingSummaryItem = ListHelper.firstOrDefault(summaryItems, new ListHelper.ItemDelegate<DBKitchenProductionItem, Boolean>() {
                            @Override
                            public Boolean getItem(DBKitchenProductionItem productionItem) {
                                return productionItem.orderItemSku.equals(itemInfo.getSKU());
                            }
                        });

                        if (existingSummaryItem == null) {
                            existingSummaryItem = new DBKitchenProductionItem();
                            existingSummaryItem.name = itemInfo.getProductName();
                            existingSummaryItem.orderItemSku = itemInfo.getSKU();
                            // The entry keeps the id of the first order holding that SKU;
                            // Long.parseLong throws NumberFormatException for an id that is not a
                            // decimal number.
                            existingSummaryItem.orderMobileId = Long.parseLong(orderInfo.getOrderId());

                            summaryItems.add(existingSummaryItem);
                        }

                        existingSummaryItem.totalQuantity += itemInfo.getQuantity();
                    }
                }
            }

            // Largest quantities end up first.
            Collections.sort(summaryItems, sProductionItemComparator);
        } else {
            // Database mode sums totalQuantity per productionItemId over production items that are
            // neither completed nor deleted and whose order is still open, sorted by display order
            // and then name.
            summaryItems = new Select("KPI._id, KPI.id, KPI.mobileId, KPI.name, KPI.displayOrder, SUM(KPI.totalQuantity) as totalQuantity")
                .from(DBKitchenProductionItem.class).as("KPI")
                .innerJoin(DBOrder.class).as("O").on("KPI.orderMobileId = O.mobileId")
                .where("KPI.isDeleted = 0 AND KPI.isCompleted = 0")
                .and("O.isDeleted = 0")
                .groupBy("KPI.productionItemId")
                .orderBy("KPI.displayOrder ASC, KPI.name ASC")
                .execute();
        }

        return summaryItems;
    }

    private void updateScrollbars() {
        boolean bumpBarEnabled = getDevice().bumpBarEnabled;
        // With a bump bar, scrollbars hide while any box is selected; without one they always
        // show.
        boolean isScrollBarVisible = !bumpBarEnabled || mSelectedPositions.isEmpty();
        if (mIsRecallMode) {
            mRecallsGridView.setVerticalScrollBarEnabled(isScrollBarVisible);
        } else if (mIsSplitViewMode) {
            // In split mode only the focused grid shows its horizontal scrollbar, for example
            // focus 1 shows the bottom one and hides the top one.
            mTopGridView.setHorizontalScrollBarEnabled(isScrollBarVisible && mLastFocusedGridViewIndex == 0);
            mBottomGridView.setHorizontalScrollBarEnabled(isScrollBarVisible && mLastFocusedGridViewIndex != 0);
        } else {
            mSingleGridView.setVerticalScrollBarEnabled(isScrollBarVisible);
        }
    }

    /**
     * Reports how many orders are queued and how many of them do not fit on screen, summed over
     * the grids of the current layout.
     */
    private void updateQueueCount() {
        EventListener listener = (EventListener)getListener();
        if (listener == null) {
            return;
        }

        if (mIsRecallMode) {
            // To clean up the Queue Menu Counter in recall mode
            listener.updateQueueCount("");
            return;
        }

        int totalCount = 0;
        int visibleOrdersCount = 0;
        
        // The adapter is cast without a check, which holds because restoreSavedOrders and the
        // placeholders always install OrderInfoAdapter subclasses.
        for (AdapterView<ListAdapter> adapterView : getAdapterViews()) {
            OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();
            List<OrderInfo> orderInfos = getCurrentOrderInfos(adapter);
            int gridSize = adapter.getGridSize();
            
            totalCount += orderInfos.size();

            int occupiedBoxesCount = 0;
            for (OrderInfo info : orderInfos) {
                // Orders here are parent orders, so a split one takes as many boxes as it has
                // groups, and any other order takes one.
                occupiedBoxesCount += info.groupedItems != null ? info.groupedItems.size() : 1;
                visibleOrdersCount++;
                
                // The order that fills or overflows the grid still counts as visible; with 4 boxes
                // and orders taking 2, 1, 1 and 3 boxes, three orders are visible and one is off
                // screen.
                if (occupiedBoxesCount >= gridSize) {
                    break;
                }
            }
        }
        
        int offScreenOrdersCount = totalCount - visibleOrdersCount;
        
        // For those numbers the text reads "Queue: 4  (1  - off screen)".
        listener.updateQueueCount(String.format("Queue: %s  (%s  - off screen)", String.valueOf(totalCount), String.valueOf(offScreenOrdersCount)));
    }

    /**
     * Loads the device once and reuses it until updateLayoutSettings replaces it.
     */
    private DBKitchenDisplayDevice getDevice() {
        if (mDevice == null) {
            mDevice = DBKitchenDisplayDevice.currentDisplayDevice();
        }

        return mDevice;
    }

    public boolean isExpeditorMode() {
        // Reads the field directly, so it stays false until the device has been loaded once.
        return (mDevice != null && mDevice.isKitchenExpeditor());
    }

    /**
     * Reloads the device and clears selection and scroll state, since the stored positions belong
     * to adapters that are about to be replaced.
     */
    private void updateLayoutSettings() {
        mDevice = DBKitchenDisplayDevice.currentDisplayDevice();
        mIsSplitViewMode = mDevice.getLayoutMode() == DBKitchenDisplayDevice.LayoutMode.SplitScreen;

        mSelectedPositions.clear();
        mSelectedItemsListView = null;

        mLastScrollPosition = 0;
    }

    /**
     * Public entry for a change of device settings: the views refresh at once and the orders
     * reload after 1000 ms.
     */
    public void updateLayout() {
        updateLayoutSettings();
        invalidateView();
        restoreSavedOrdersAfterDelay(1000);
    }

    /**
     * Open orders are rows with isDeleted = 0, newest lastPutOnHoldDate first; recallOrder sets
     * that date to now, so a recalled order shows first.
     */
    private List<OrderInfo> getSavedOrderInfos() {
        List<DBOrder> savedOrders = new Select().from(DBOrder.class)
                .where("isDeleted = 0")
                .orderBy("lastPutOnHoldDate DESC")
                .execute();

        List<OrderInfo> savedOrderInfos = new ArrayList<>();
        for (DBOrder order : savedOrders) {
            OrderInfo info = OrderInfo.fromOrder(order);
            if (info != null) {
                savedOrderInfos.add(info);
            }
        }

        return savedOrderInfos;
    }

    /**
     * Handles one bump bar key. numberString carries the digits typed so far; the method returns
     * true after navigation, rejected input or a bump, and false when a digit only selected a box
     * or the key moved inside a selected box.
     */
    public boolean processBumpBarCommand(DBKitchenDisplay.BumpBarCommand command, String numberString) {
        // Keys are swallowed while the bump bar is disabled or before the delayed restore has run.
        if (!getDevice().bumpBarEnabled || !mIsLayoutReady) {
            return true;
        }

        // Digits accumulate, so "1" followed by key 2 becomes "12" and selects position 12.
        if (command.isNumeric()) {
            numberString += command.getCommandSymbol();
        }

        // An empty string becomes 0, which marks an Enter pressed with no number.
        if (TextUtils.isEmpty(numberString)) {
            numberString = "0";
        }

        // A number that fails to parse leaves 0 and is handled like no number at all.
        int position = 0;
        try {
            position = Integer.parseInt(numberString);
        } catch (Exception ex) {
            LogManager.log("Failed to parse order position from key input: %s", numberString);
        }

        // Copied before setSelections(null) clears the field, so Recall in recall mode still knows
        // which box was selected.
        final ArrayList<Integer> selectedPositions = new ArrayList<>(mSelectedPositions);

        // Taken before the reset below; only the Scroll key keeps the scroll position.
        boolean wasScrolling = mLastScrollPosition > 0;
        if (command != DBKitchenDisplay.BumpBarCommand.Scroll) {
            mLastScrollPosition = 0;
        }
        // Numeric commands start from the top grid.
        mActiveGridViewIndex = 0;

        // Adapter of the top grid, or of the only grid outside split mode.
        OrderInfoAdapter adapter = (OrderInfoAdapter)getActiveAdapterView().getAdapter();
        // Every command other than a digit or Bump is navigation and ends inside this branch.
        if (!command.isNumeric() && command != DBKitchenDisplay.BumpBarCommand.Bump) {
            // It is a navigation command
            boolean isScrollingInsideBox = mSelectedItemsListView != null && (command == DBKitchenDisplay.BumpBarCommand.Scroll || command == DBKitchenDisplay.BumpBarCommand.Home);
            // Home and Scroll with a selected box act inside that box's list, so the selection is
            // kept only for them.
            if (!isScrollingInsideBox) {
                setSelections(null);
            }

            if (command == DBKitchenDisplay.BumpBarCommand.Recall) {
                if (mIsRecallMode) {
                    // Inside recall mode Recall brings back the first selected box's order;
                    // outside it, the key switches into recall mode.
                    recallOrders(selectedPositions);
                } else {
                    toggleRecallMode();
                }
            } else if (command == DBKitchenDisplay.BumpBarCommand.Summary) {
                // Summary command has no action here
            } else if (command == DBKitchenDisplay.BumpBarCommand.Home) {
                // In recall mode Home returns a scrolled grid to its start by a forced reload, and
                // otherwise leaves recall mode.
                if (mIsRecallMode) {
                    if (wasScrolling) {
                        reloadGrid(true);
                    } else {
                        toggleRecallMode();
                    }
                    return true;
                } else if (mSelectedItemsListView != null) {
                    // Jumps the selected box's list back to its first row.
                    selectPosition(mSelectedItemsListView, 0);
                    return false;
                }
                // Re-setting the adapter and refreshing puts the queue grids back to their start
                // and clears key scrolling.
                reloadGrid(true);
            } else if (command == DBKitchenDisplay.BumpBarCommand.Enter) {
                // It means that we retrieved an empty string from numbers row.
                // We use this to switch the focus between top and bottom queues.
                if (position == 0) {
                    // (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0, so Enter flips focus between the two
                    // grids when the target has something to scroll.
                    updateGridFocusIfNeeded((mLastFocusedGridViewIndex + 1) % 2);
                }
            } else if (command == DBKitchenDisplay.BumpBarCommand.Scroll) {
                // Scroll inside a selected box shows the row after the last visible one.
                if (mSelectedItemsListView != null) {
                    int lastVisibleIndex = mSelectedItemsListView.getLastVisiblePosition();
                    int lastItemIndex = mSelectedItemsListView.getAdapter().getCount() - 1;
                    // Clamped to the last row: last visible 4 of 10 rows selects 5, while last
                    // visible 9 stays on 9.
                    int nextVisibleIndex = (lastVisibleIndex + 1 <= lastItemIndex)? lastVisibleIndex + 1 : lastItemIndex;
                    selectPosition(mSelectedItemsListView, nextVisibleIndex);
                    return false;
                }

                // Outside recall mode the focused grid scrolls, not the active one.
                AdapterView<ListAdapter> gridView = mIsRecallMode? getActiveAdapterView() : getActiveAdapterView(mLastFocusedGridViewIndex);
                OrderInfoAdapter gridAdapter = (OrderInfoAdapter)gridView.getAdapter();
                int gridSize = gridAdapter.getGridSize();
                // Advances one screen at a time: with 8 boxes and 20 orders it goes to 8, 16 and
                // then 20, where scrollToPosition does nothing because 20 equals the count.
                mLastScrollPosition = Math.min(mLastScrollPosition + gridSize, gridView.getCount());

                scrollToPosition(gridView, mLastScrollPosition);
            }

            return true;
        }

        // From here on the command is a digit or Bump, and the position is checked against the
        // chosen grid.
        int maxPosition = adapter.getCount();

        if (mIsSplitViewMode && !mIsRecallMode) {
            // In split mode numbers 1 to the column count address the top row and higher ones the
            // bottom row; with 4 columns key 6 becomes position 2 of the bottom grid.
            if (position > adapter.getNumberOfColumns()) {
                mActiveGridViewIndex = 1;
                adapter = (OrderInfoAdapter)getActiveAdapterView().getAdapter();
                position -= adapter.getNumberOfColumns();
            }

            // Only the first row of a split grid can be chosen by number.
            maxPosition = Math.min(adapter.getCount(), adapter.getNumberOfColumns());

            // Focus follows whichever grid the number addressed.
            if (mLastFocusedGridViewIndex != mActiveGridViewIndex) {
                updateGridFocusIfNeeded(mActiveGridViewIndex);
            }
        }

        // Positions typed on the bar are 1-based, and 0 means no number.
        boolean isSelectedPositionValid = position > 0 && position <= maxPosition;
        if (!isSelectedPositionValid) {
            if (position == 0) {
                // Allow to handle key events on every number and complete/bump an order only on Enter.
                return true;
            }

            // An out-of-range number clears the selection and shows an error with the typed text.
            setSelections(null);
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.kitchen_display_cannot_select_position_error_format, numberString));

            return true;
        }

        // Converts to the 0-based adapter index.
        final int positionToSelect = position - 1;

        final OrderInfo orderInfo = adapter.getItem(positionToSelect);
        final ArrayList<Integer> boxPositionsToSelect = new ArrayList<>();
        // A box of a split order selects every box of that order in this adapter, matched by the
        // identity of their shared parent.
        if (orderInfo != null && orderInfo.groupOrderInfo != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                OrderInfo info = adapter.getItem(i);
                if (info != null && info.groupOrderInfo == orderInfo.groupOrderInfo) {
                    boxPositionsToSelect.add(i);
                }
            }
        } else {
            boxPositionsToSelect.add(positionToSelect);
        }

        setSelections(boxPositionsToSelect);

        // Starts true when the device does not split long orders, then becomes whether the
        // selected box's items list overflows; while true, a digit only selects and never bumps.
        boolean breakLongOrder = !getDevice().breakLongOrder;

        try {
            View orderView = getActiveAdapterView().getChildAt(positionToSelect);
            if (orderView != null && breakLongOrder) {
                OrderInfoAdapter.ViewHolder holder = (OrderInfoAdapter.ViewHolder)orderView.getTag();
                breakLongOrder = isListScrollable(holder.itemsListView);
            }
        } catch (Exception e) {
            // Any failure reading the box view is logged and leaves the flag at its starting
            // value.
            LogManager.log(e);
        }

        final int gridSize = adapter.getGridSize();
        // A digit bumps immediately only outside recall mode, with the device option on, a grid of
        // at most 10 boxes, an order that neither overflows nor is split, and no key scrolling in
        // progress.
        boolean bumpOnSelection = !mIsRecallMode && getDevice().bumpOrdersOnSelection && gridSize <= 10 && !breakLongOrder && orderInfo != null && orderInfo.groupOrderInfo == null && !wasScrolling;
        // Bump always completes when an order exists at the position; a digit does so only under
        // the rule above.
        if (orderInfo != null && (command == DBKitchenDisplay.BumpBarCommand.Bump || bumpOnSelection)) {
            if (mIsRecallMode) {
                // SPACE press is not supported in recall mode
                ICAlertDialog.toastError(R.string.kitchen_display_command_not_supported_in_recall_mode);
                return false;
            }

            if (orderInfo.groupOrderInfo != null) {
                // Smallest selected index, that is the split order's first box.
                int firstPositionToSelect = ListHelper.minInt(boxPositionsToSelect, new ListHelper.ItemDelegate<Integer, Integer>() {
                    @Override
                    public Integer getItem(Integer positionToSelect) {
                        return positionToSelect;
                    }
                });

                // Capped at the grid size because boxes beyond the grid are merged into the last
                // one; with 8 boxes, a first box at 6 and 4 boxes, 6 + 4 = 10 > 8 and the bump is
                // refused.
                int orderBoxesCount = Math.min(orderInfo.groupOrderInfo.groupedItems.size(), gridSize);
                // Check if all boxes are visible, so we would be able to complete order on one button press.
                if (firstPositionToSelect + orderBoxesCount > gridSize) {
                    setSelections(null);
                    ICAlertDialog.toastError(R.string.kitchen_display_order_not_fully_visible_error);
                    return true;
                }
            }

            // Orders that report they cannot be bumped yet are refused with an error and lose
            // their selection.
            if (!orderInfo.canBeBumped()) {
                setSelections(null);
                ICAlertDialog.toastError(R.string.kitchen_display_bump_order_in_progress_error);
                return true;
            }

            // The completion is posted so the selection is cleared inside the same task; onPause
            // drops it if it is still pending.
            mMainQueueHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setSelections(null);

                    completeOrder(orderInfo);
                }
            }, ORDER_COMPLETION_DELAY);

            return true;
        }

        // A digit that selected without bumping returns false.
        return false;
    }

    /**
     * With null it rechecks the current focus after a data change; with an index it moves focus
     * there only if that grid has more orders than it can show. Nothing happens outside split mode
     * or in recall mode.
     */
    private void updateGridFocusIfNeeded(Integer nextFocusIndex) {
        if(!mIsSplitViewMode || mIsRecallMode) {
            return;
        }

        if (nextFocusIndex == null) {
            AdapterView<ListAdapter> gridView = getActiveAdapterView(mLastFocusedGridViewIndex);
            OrderInfoAdapter adapter = (OrderInfoAdapter)gridView.getAdapter();
            // The recursive call passes an index and the index branch never recurses, so at most
            // one extra level runs.
            if (adapter.getCount() <= adapter.getGridSize()) {
                // If we finished scrolling and no scrolling is needed, check if we need to switch to other grid view
                // (if the other has anything to scroll).
                updateGridFocusIfNeeded((mLastFocusedGridViewIndex + 1) % 2);
            }
        } else {
            AdapterView<ListAdapter> gridView = getActiveAdapterView(nextFocusIndex);
            OrderInfoAdapter adapter = (OrderInfoAdapter)gridView.getAdapter();
            // Focus never moves to a grid that fits all its orders, so Scroll always acts on a
            // grid that can scroll.
            if (adapter.getCount() > adapter.getGridSize()) {
                mLastFocusedGridViewIndex = nextFocusIndex;
                mLastScrollPosition = 0; // Reset the last scroll position only if there is enough items to scroll
                // If we need to scroll current grid, hide the scrollbar on the other one and vice versa.
                updateScrollbars();
            }
        }
    }

    /**
     * A list counts as scrollable when its last child ends below the list, its first child starts
     * above it, or not every adapter row has a child view, for example 12 rows but only 8
     * children.
     */
    private boolean isListScrollable(ListView listView) {
        int lastItemIndex = listView.getChildCount() - 1;

        View topChild = listView.getChildAt(0);
        View bottomChild = listView.getChildAt(lastItemIndex);

        // The divider height is subtracted from the child's bottom and added to the list height,
        // so a child may end up to two divider heights below the bottom without counting as
        // overflow.
        boolean bottomItemExceedsParent = (bottomChild != null) && (bottomChild.getBottom() - listView.getDividerHeight() > listView.getHeight() + listView.getDividerHeight());
        boolean topItemExceedsParent = topChild != null && topChild.getTop() < 0;
        boolean hasManyItems = listView.getChildCount() != listView.getAdapter().getCount();

        return bottomItemExceedsParent || topItemExceedsParent || hasManyItems;
    }

    /**
     * Posted so the selection runs after any pending layout of the list.
     */
    private void selectPosition(final ListView listView, final int position) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        });
    }

    /**
     * Positions outside the adapter are ignored, and only GridView and TwoWayView grids are
     * scrolled; the scroll itself is posted to run after layout.
     */
    private void scrollToPosition(AdapterView adapterView, final int position) {
        if (adapterView.getAdapter() == null || position >= adapterView.getAdapter().getCount()) {
            return;
        }

        if (adapterView instanceof GridView) {
            final GridView gridView = (GridView) adapterView;
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(position);
                }
            });
        }

        if (adapterView instanceof TwoWayView) {
            final TwoWayView gridView = (TwoWayView) adapterView;
            gridView.post(new Runnable() {
                @Override
                public void run() {
                    gridView.setSelection(position);
                }
            });
        }
    }

    /**
     * Replaces the highlighted positions; null clears them. getView sets mSelectedItemsListView
     * again while the reload below draws a selected box.
     */
    private void setSelections(ArrayList<Integer> positions) {
        mSelectedItemsListView = null;

        // Clearing an already empty selection returns early and skips the reload.
        if (mSelectedPositions.isEmpty() && positions == null) {
            return;
        }

        mSelectedPositions.clear();
        if (positions != null) {
            mSelectedPositions.addAll(positions);
        }

        // Redraws without re-splitting so the highlight appears or disappears.
        reloadGrid(false);

        if (!mSelectedPositions.isEmpty()) {
            // Scrolls only when the first selected box lies outside the visible range.
            int firstSelectedPosition = mSelectedPositions.get(0);
            AdapterView<ListAdapter> gridView = getActiveAdapterView();
            if (firstSelectedPosition < gridView.getFirstVisiblePosition() || firstSelectedPosition > gridView.getLastVisiblePosition()) {
                scrollToPosition(gridView, firstSelectedPosition);
            }
        }
    }

    /**
     * Same as passing null, which picks by mActiveGridViewIndex.
     */
    private AdapterView<ListAdapter> getActiveAdapterView() {
        return getActiveAdapterView(null);
    }

    private AdapterView<ListAdapter> getActiveAdapterView(Integer gridViewIndex) {
        // The recall grid wins in recall mode, the single grid outside split mode, and an explicit
        // index beats mActiveGridViewIndex in split mode.
        if (mIsRecallMode) {
            return mRecallsGridView;
        }

        if (!mIsSplitViewMode) {
            return mSingleGridView;
        }

        if (gridViewIndex != null) {
            return gridViewIndex == 0? mTopGridView : mBottomGridView;
        }

        return mActiveGridViewIndex == 0? mTopGridView : mBottomGridView;
    }

    /**
     * Lists the queue grids of the current layout and never the recall grid; callers that need the
     * recall grid use getActiveAdapterView.
     */
    private List<AdapterView<ListAdapter>> getAdapterViews() {
        ArrayList<AdapterView<ListAdapter>> adapterViews = new ArrayList<>();

        if (mIsSplitViewMode) {
            adapterViews.add(mTopGridView);
            adapterViews.add(mBottomGridView);
        } else {
            adapterViews.add(mSingleGridView);
        }

        return adapterViews;
    }

    /**
     * With force the adapter is set again before the refresh; the refresh passes false, so it
     * redraws and rechecks focus without splitting orders again.
     */
    private void reloadGrid(boolean force) {
        List<AdapterView<ListAdapter>> adapterViews;

        if (mIsRecallMode) {
            adapterViews = Collections.singletonList(getActiveAdapterView());
        } else {
            adapterViews = getAdapterViews();
        }

        for (AdapterView<ListAdapter> adapterView : adapterViews) {
            OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();

            if (force) {
                adapterView.setAdapter(adapter); // Reset adapter view
            }

            adapter.notifyDataSetChanged(false);
        }

        invalidateView();
    }

    /**
     * True when any grid that matters in this mode holds an order.
     */
    private boolean hasOrders() {
        List<AdapterView<ListAdapter>> adapterViews;

        if (mIsRecallMode) {
            adapterViews = Collections.singletonList(getActiveAdapterView());
        } else {
            adapterViews = getAdapterViews();
        }

        for (AdapterView<ListAdapter> adapterView : adapterViews) {
            Adapter adapter = adapterView.getAdapter();
            // A missing adapter or the placeholder adapter counts as having orders, so the
            // empty-queue text stays hidden until restoreSavedOrders installs real adapters.
            if (adapter == null || adapter instanceof EmptyOrderInfoAdapter || adapter.getCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Completes an order and reloads the grids; the reload also runs when null is passed.
     */
    private void completeOrder(OrderInfo orderToComplete) {
        if (orderToComplete != null) {
            // Re-reads the still open order by mobileId, so completion works on the stored state
            // rather than on the drawn copy.
            DBOrder orderFromDB = new Select().from(DBOrder.class).where("isDeleted = 0").and("mobileId = ?", orderToComplete.getOrderId()).executeSingle();
            if (orderFromDB != null) {
                orderToComplete = OrderInfo.fromOrder(orderFromDB);
            }

            // A box of a split order is swapped for its parent, so the whole order is completed
            // and sent, not one box.
            boolean shouldSendNotification = orderToComplete.groupOrderInfo != null;
            if (shouldSendNotification) {
                orderToComplete = orderToComplete.groupOrderInfo;
            }

            orderToComplete.complete();

            // At this point order is completed, so notify other devices
            KitchenDisplayClient.getInstance().notifyServersAboutUpdate(orderToComplete);
            LogManager.logWithPrefix("[KDS Logging]: KitchenDisplayClient", "Notifying servers about update with fully completed order: %s", orderToComplete.toJson());
        }

        // Rebuilds every adapter from the database, so the completed order disappears from the
        // queue.
        restoreSavedOrders();
    }

    /**
     * Schedules completeOrder once per OrderInfo object; ExpeditorOrderInfoAdapter calls this on
     * every draw, and the flag stops repeated scheduling. A new object built from the database
     * starts without the flag.
     */
    private void completeOrderAfterDelay(final OrderInfo infoToComplete, int delayInMillis) {
        if (infoToComplete == null || infoToComplete.isScheduledToBeCompleted) {
            // we already scheduled complete order task, skip invocation here.
            return;
        }

        // Set before posting so draws within the delay see it.
        infoToComplete.isScheduledToBeCompleted = true;

        mMainQueueHandler.postDelayed(() -> {
            if (infoToComplete != null) {
                completeOrder(infoToComplete);
            }
        }, delayInMillis);
    }

    /**
     * Flips recall mode and shows the matching grids before data loads.
     */
    private void toggleRecallMode() {
        mIsRecallMode = !mIsRecallMode;

        invalidateView();

        // A recall grid still holding the placeholder gets its first data 300 ms later; a loaded
        // one reloads at once.
        Adapter adapter = mRecallsGridView.getAdapter();
        if (adapter == null || adapter instanceof EmptyOrderInfoAdapter) {
            restoreSavedOrdersAfterDelay(300); // we should wait the layout would be created
        } else {
            // avoid to relayout the screen
            restoreSavedOrders();
        }
    }

    /**
     * Public entry for the on-screen recall button; it behaves like the Recall key outside a
     * selection.
     */
    public void onRecallModeButtonPressed() {
        toggleRecallMode();
    }

    /**
     * Reopens a finished order: the given one if it is finished and not a return, or with null the
     * most recently finalized one.
     */
    public void recallOrder(OrderInfo orderInfo) {
        // Only "not return" orders could be recalled
        From from = new Select().from(DBOrder.class).where("isDeleted = 1 AND isReturn = 0");

        if (orderInfo != null) {
            ArrayList<String> orderIds = new ArrayList<>();
            orderIds.add(orderInfo.getOrderId());
            // Builds an IN clause from the single order id.
            from.and(String.format("mobileId IN (%s)", ListHelper.join(orderIds, ",")));
        } else {
            // With the ordering below, limit 1 keeps only the latest finalized order.
            from.limit(1);
        }

        List<DBOrder> recentOrders = from.orderBy("finalizedDate DESC").execute();
        // When nothing matches, an error is shown and the grids reload anyway.
        if (recentOrders.size() == 0) {
            ICAlertDialog.toastError(R.string.kitchen_display_nothing_to_recall_error);
            restoreSavedOrders();
            return;
        }

        for (DBOrder orderToRecall : recentOrders) {
            orderToRecall.isDeleted = false;
            orderToRecall.finalizedDate = null;
            // The order reopens: no longer deleted, no final date, and the newest hold date so
            // getSavedOrderInfos lists it first.
            orderToRecall.lastPutOnHoldDate = DateUtil.sqlNow(); // set current date to move it on top of queue.
            orderToRecall.saveWithoutRelations();

            // Kitchen and production items that are not deleted become uncompleted again, so the
            // order shows all its items.
            new Update(DBKitchenOrderItem.class).set("isCompleted = 0").where("isDeleted = 0 AND orderMobileId = ?", orderToRecall.mobileId).execute();
            new Update(DBKitchenProductionItem.class).set("isCompleted = 0").where("isDeleted = 0 AND orderMobileId = ?", orderToRecall.mobileId).execute();

            // Reloads once per recalled order while still in recall mode, so the order leaves the
            // recall grid.
            restoreSavedOrders();
        }
    }

    /**
     * Outside recall mode it reopens the latest finished order; inside it reopens the order of the
     * first selected box.
     */
    public void recallOrders(List<Integer> selectedPositions) {
        if (!mIsRecallMode) {
            recallOrder(null);
            return;
        }

        if (selectedPositions == null || selectedPositions.isEmpty()) {
            ICAlertDialog.toastError(R.string.kitchen_display_no_order_selected_to_recall_error);
            return;
        }

        OrderInfoAdapter adapter = (OrderInfoAdapter)getActiveAdapterView().getAdapter();
        // Only the first selected position is used, even when a split order selected several
        // boxes.
        recallOrder(adapter.getItem(selectedPositions.get(0)));
    }

    /**
     * Folds split boxes back into their parents while keeping order: boxes A, B1, B2, C whose B
     * boxes share parent B give A, B, C.
     */
    private List<OrderInfo> getCurrentOrderInfos(OrderInfoAdapter adapter) {
        List<OrderInfo> currentOrders = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++) {
            OrderInfo orderInfo = adapter.getItem(i);
            if (orderInfo != null && orderInfo.groupOrderInfo != null) {
                // A parent is added once, at the place of its first box; contains relies on
                // OrderInfo equality.
                if (!currentOrders.contains(orderInfo.groupOrderInfo)) {
                    currentOrders.add(orderInfo.groupOrderInfo);
                }
            } else {
                currentOrders.add(orderInfo);
            }
        }

        return currentOrders;
    }

    /**
     * Merges a batch of received orders into the adapter of one queue, saves the result and
     * redraws that adapter.
     */
    protected void onOrderInfoReceived(List<OrderInfo> receivedOrderInfos) {
        if (receivedOrderInfos.isEmpty()) {
            return;
        }

        // First we prepare received orders in case somehow we've got 2 (or more) orders with same id (even though it should not happen).
        boolean displayedInTopQueue = true;
        List<OrderInfo> orderInfos = new ArrayList<>();
        for (OrderInfo orderInfo : receivedOrderInfos) {
            // Duplicate ids within the batch keep the later copy, moved to the end: A, B and a
            // second A give B and that second A.
            int position = getItemPosition(orderInfo, orderInfos);
            if (position >= 0) {
                orderInfos.remove(position);
            }
            orderInfos.add(orderInfo);

            // After the loop this holds the flag of the last order, and the whole batch goes to
            // that order's queue.
            displayedInTopQueue = orderInfo.isDisplayedInTopQueue();
        }

        ListAdapter adapterObject = null;

        // Outside split mode the single grid takes everything.
        if (mIsSplitViewMode) {
            AdapterView<ListAdapter> adapterView = displayedInTopQueue ? mTopGridView : mBottomGridView;
            adapterObject = adapterView.getAdapter();
        } else {
            adapterObject = mSingleGridView.getAdapter();
        }

        // A grid with no adapter drops the batch after logging.
        if (adapterObject == null) {
            LogManager.log("KDS > onOrderInfoReceived error, adapter is null");
            return;
        }

        OrderInfoAdapter adapter = (OrderInfoAdapter)adapterObject;

        // Works on parent orders, so splits are rebuilt from scratch when the adapter is refreshed
        // below.
        List<OrderInfo> savedOrderInfos = getCurrentOrderInfos(adapter);
        for (OrderInfo orderInfo : orderInfos) {
            List<ItemInfo> itemsInfo;
            // Expeditor mode and per-item checkboxes keep completed items; otherwise only
            // uncompleted ones count.
            if (isExpeditorMode() || getDevice().showCheckboxPerItem) {
                itemsInfo = orderInfo.getAllItemsInfo();
            } else {
                itemsInfo = orderInfo.getUncompletedItemsInfo();
            }

            // Matched by order id; a negative result means a new order.
            int orderPosition = getItemPosition(orderInfo, savedOrderInfos);
            if (orderPosition < 0) {
                // New order got. Add all uncompleted items to that order.
                boolean exists = new Select().from(DBOrder.class).where("mobileId = ?", orderInfo.getOrderId()).and("isDeleted = 1").exists();
                // An order already finished in the database whose items are all completed is not
                // added back to the queue.
                if (exists && orderInfo.areAllItemsCompleted()) {
                    // We should skip the order that is already completed in db and not add it to the queue.
                    continue;
                }

                // New orders that are voided or have nothing to show are dropped.
                if (orderInfo.isVoided() || itemsInfo.isEmpty()) {
                    continue;
                }

                // New orders get the receive time; updated ones keep their earlier date below.
                orderInfo.setDate(new Date());
                savedOrderInfos.add(orderInfo);
            } else {
                // Order with the specified position already exists. Need to update items' statuses.
                OrderInfo existingOrderInfo = getItemAtPosition(orderPosition, savedOrderInfos);
                // Once an order is voided on this screen, later updates for it are ignored.
                if (existingOrderInfo.isVoided()) {
                    // We should ignore orders that are already voided.
                    continue;
                }

                // Copy of every item the screen already shows, including ones marked deleted
                // earlier.
                List<ItemInfo> uncompletedItems = new ArrayList<>(existingOrderInfo.getAllItemsInfo());

                // Return if neither the existing nor the received order has items.
                if (uncompletedItems.size() == 0 && itemsInfo.size() == 0) {
                    // This return ends the whole method, so the save and refresh below are skipped
                    // for the entire batch.
                    return;
                }

                // Received item list; existing items that no longer match are appended to it as
                // deleted.
                final List<ItemInfo> orderItemsInfo = orderInfo.getAllItemsInfo();

                // Each existing item without a match among the received items is kept, struck
                // through, by appending it marked deleted.
                for (int i = 0; i < uncompletedItems.size(); i++) {
                    final ItemInfo uncompletedItemInfo = uncompletedItems.get(i);
                    boolean shouldRemoveItem = true;

                    for (ItemInfo itemInfo : orderInfo.getAllItemsInfo()) {
                        // Items match through ItemInfo.equals with the grouping flag and the
                        // description setting; when the order is ready for preparation the
                        // quantity must match too, so 2 Burgers changed to 3 leave the old line
                        // deleted.
                        if (itemInfo.equals(uncompletedItemInfo, orderInfo.isItemsGrouping(), !getDevice().compareItemsByDescription) && (!orderInfo.isReadyForPreparation() || itemInfo.getQuantity().equals(uncompletedItemInfo.getQuantity()))) {
                            shouldRemoveItem = false;
                            break;
                        }
                    }

                    if (shouldRemoveItem) {
                        // Item not found in new order, mark it as deleted
                        uncompletedItemInfo.setIsDeleted(true);
                        orderItemsInfo.add(uncompletedItemInfo);
                    }
                }

                // True when any received or appended item is marked deleted.
                boolean hasDeleted = ListHelper.firstOrDefault(orderItemsInfo, new ListHelper.ItemDelegate<ItemInfo, Boolean>() {
                    @Override
                    public Boolean getItem(ItemInfo item) {
                        return item.isDeleted();
                    }
                }) != null;

                // A voided order shows every item as deleted.
                if (orderInfo.isVoided()) {
                    for (ItemInfo itemInfo : orderItemsInfo) {
                        itemInfo.setIsDeleted(true);
                    }
                }

                orderInfo.setItemsInfo(orderItemsInfo);

                // Keeps the original date so the elapsed timer does not restart.
                if (existingOrderInfo.getDate() != null) {
                    orderInfo.setDate(existingOrderInfo.getDate());
                }

                // Replaces the order in place, so it keeps its queue position.
                savedOrderInfos.set(orderPosition, orderInfo);

                // With auto-bump on, a voided order is completed after 3000 ms; an order with only
                // some deleted items triggers an immediate reload from the database instead.
                if (orderInfo.isVoided() || hasDeleted) {
                    if (getDevice().autoBumpVoidedOrders) {
                        if (orderInfo.isVoided() || !hasDeleted) {
                            // The whole order is voided, so remove it after a short period of time (3 sec.)
                            completeOrderAfterDelay(orderInfo, 3000);
                        } else {
                            //will clean up the orders
                            restoreSavedOrders();
                        }
                    }
                }
            }
        }

        // Purges old finished orders and saves the merged list before it is shown.
        saveOrders(savedOrderInfos);

        // Uses the device's breakLongOrder setting, so tall orders are split again before drawing.
        adapter.notifyDataSetChanged(savedOrderInfos);

        invalidateView();
    }

    /**
     * Plays the device's alert sound at its configured volume, and does nothing when the device
     * may not play sound.
     */
    private void playSoundAlert() {
        if (!getDevice().canPlaySound()) {
            return;
        }

        float volume = getDevice().getSoundVolume().getVolume();
        AudioManager.play(getDevice().getSoundType().getSoundResource(), volume, 1000L);
    }

    /**
     * Runs two separate transactions: purging old finished orders, then saving the given orders,
     * so a failed purge is rolled back and logged without stopping the save.
     */
    private void saveOrders(List<OrderInfo> receivedOrders) {
        // Clean up old orders.
        ActiveAndroid.beginTransaction();
        try {
            // Cutoff is now minus 7,200,000 ms.
            long date = DateUtil.timeInMillis() - OLD_ORDERS_REMOVAL_THRESHOLD;
            // finalizedDate > 0 leaves out orders that were never finalized.
            String where = String.format("isDeleted = 1 AND finalizedDate > 0 AND finalizedDate < %s", date);
            List<DBOrder> ordersToRemove = new Select().from(DBOrder.class).where(where).execute();
            // Comma-joined mobile ids of the orders to purge; no matches give an empty string and
            // the deletes are skipped.
            String orderIds = ListHelper.join(ordersToRemove, ", ", new ListHelper.ItemDelegate<DBOrder, Object>() {
                @Override
                public Object getItem(DBOrder order) {
                    return order.mobileId;
                }
            });

            if (!TextUtils.isEmpty(orderIds)) {
                // Items are deleted before their orders.
                new Delete().from(DBKitchenOrderItem.class).where(String.format("orderMobileId IN (%s)", orderIds)).execute();
                new Delete().from(DBKitchenProductionItem.class).where(String.format("orderMobileId IN (%s)", orderIds)).execute();
                new Delete().from(DBOrder.class).where(String.format("mobileId IN (%s)", orderIds)).execute();
            }

            // Without this call endTransaction rolls the purge back, which is what happens after
            // an exception.
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception ex) {
            LogManager.log(ex);
        } finally {
            ActiveAndroid.endTransaction();
        }

        ActiveAndroid.beginTransaction();
        try {
            // One failing save skips setTransactionSuccessful, so none of this batch is committed.
            for (OrderInfo order : receivedOrders) {
                order.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        }
        catch (Exception ex) {
            LogManager.log(ex);
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Index of the first order with the same id, or -1; an order whose id is null never matches.
     */
    private int getItemPosition(OrderInfo orderInfo, List<OrderInfo> orders) {
        for (int i = 0; i < orders.size(); i++) {
            OrderInfo order = orders.get(i);
            if (orderInfo.getOrderId() != null && orderInfo.getOrderId().equals(order.getOrderId())) {
                return i;
            }
        }

        return -1;
    }

    private OrderInfo getItemAtPosition(int orderPosition, List<OrderInfo> orderInfos) {
        OrderInfo orderInfo = orderInfos.get(orderPosition);
        // A box of a split order resolves to its parent.
        return orderInfo.groupOrderInfo != null ? orderInfo.groupOrderInfo : orderInfo;
    }

    /**
     * Recomputes visibility of every view, refills the production list, then updates scrollbars
     * and the queue counter; called after nearly every state change.
     */
    private void invalidateView() {
        boolean hasOrders = hasOrders();
        // The production summary never shows in expeditor mode.
        boolean hasSummaryView = getDevice().showSummaryView && !isExpeditorMode();

        // The empty text also names recall mode's empty state when recall mode is on.
        mNoItemsTextView.setVisibility(hasOrders? View.GONE : View.VISIBLE);
        mNoItemsTextView.setText(mIsRecallMode? R.string.kitchen_display_nothing_to_recall_error : R.string.kds_no_orders);

        mRecallInstructionsTextView.setVisibility(mIsRecallMode? View.VISIBLE : View.GONE);
        mRecallInstructionsTextView.setText(getDevice().bumpBarEnabled? R.string.kitchen_display_recall_mode_instructions_bumpbar : R.string.kitchen_display_recall_mode_instructions);

        // Exactly one of the three grid views shows, and only when there are orders.
        mRecallsGridView.setVisibility(hasOrders && mIsRecallMode? View.VISIBLE : View.GONE);
        mSingleGridView.setVisibility(hasOrders && !mIsRecallMode && !mIsSplitViewMode? View.VISIBLE : View.GONE);
        mSplitViewContainer.setVisibility(hasOrders && !mIsRecallMode && mIsSplitViewMode? View.VISIBLE : View.GONE);

        // The summary container also shows in recall mode, while the production list inside it
        // stays hidden there.
        if (hasSummaryView || mIsRecallMode) {
            mSummaryViewContainer.setVisibility(View.VISIBLE);
        } else {
            mSummaryViewContainer.setVisibility(View.GONE);
        }

        mProductionItemsListView.setVisibility(hasSummaryView && !mIsRecallMode ? View.VISIBLE : View.GONE);
        if (hasSummaryView) {
            // The unchecked cast holds because restoreSavedOrders installs a
            // ProductionItemAdapter; before that the adapter is null and the refill is skipped.
            ArrayAdapter<DBKitchenProductionItem> adapter = (ArrayAdapter<DBKitchenProductionItem>)mProductionItemsListView.getAdapter();
            if (adapter != null) {
                // Turning off automatic notification makes clear and addAll trigger a single
                // refresh at the end.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(getGroupedProductionItems());
                adapter.notifyDataSetChanged();
            }
        }

        updateScrollbars();
        updateQueueCount();
    }

    /**
     * Read-only rows of the production summary; every row is disabled, so none can be clicked or
     * focused.
     */
    private class ProductionItemAdapter extends ArrayAdapter<DBKitchenProductionItem> {
        ProductionItemAdapter(Context context, List<DBKitchenProductionItem> productionItems) {
            super(context, R.layout.item_kitchen_display_order_item, productionItems);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            DBKitchenProductionItem productionItem = getItem(position);
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(KitchenDisplayOrdersFragment.this.getActivity());
                // Rows use the production item layout, not the layout given to the super
                // constructor.
                view = inflater.inflate(R.layout.item_kitchen_display_production_item, parent, false);
            }

            if (productionItem == null) {
                return view;
            }

            TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
            TextView quantityTextView = (TextView) view.findViewById(R.id.quantity_text_view);

            titleTextView.setText(productionItem.name.toUpperCase());
            // Quantity is shown as a whole number through intValue.
            quantityTextView.setText(String.format("%s", productionItem.totalQuantity.intValue()));

            // Only the count uses the device's summary font size.
            quantityTextView.setTextSize(getDevice().summaryCountFontSize);

            return view;
        }
    }

    /**
     * One adapter per grid: it keeps grid size, palette state, a timer chain and a one-shot
     * splitter that turns tall orders into several boxes.
     */
    protected class OrderInfoAdapter extends ArrayAdapter<OrderInfo> {
        /**
         * Theme colors are read once when the adapter is built, so a theme change reaches only
         * adapters built afterwards.
         */
        private final int mDefaultBackgroundColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_background_color);
        /**
         * Palette for split orders; getNextColorInPalette cycles through it.
         */
        private final int[] mColors = new int[] {
                ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_split_item_color1),
                ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_split_item_color2),
                ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_split_item_color3),
                ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_split_item_color4)
        };

        private final int mInactiveColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_timer_inactive_color);
        private final int mNormalColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_timer_normal_color);
        private final int mAlertColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_timer_alert_color);

        private final int mTakeoutHighlightColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_attention_color);
        private final int mOnlineHighlightColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_secondary_color);
        private final int mRecallOrdersColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_recall_item_color);
        private final int mNormalTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_text_color);
        private final int mLightTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_text_light_color);
        private final int itemsCompletedTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_default_ok_color);

        /**
         * Space reserved under the complete button when the first box's height is worked out for
         * splitting.
         */
        private final int mBottomMargin = (int)getResources().getDimension(R.dimen.ic_forms_form_padding);
        /**
         * Inset of the cell border layer between neighboring boxes.
         */
        private final int mBorderLayerOffset = (int)getResources().getDimension(R.dimen.kds_border_offset);
        private final int mBumpBorderLayerOffset = (int)getResources().getDimension(R.dimen.kds_bump_border_offset);

        /**
         * Cursor into mColors, only ever increased.
         */
        private int mPositionInPalette = 0;
        /**
         * Order id to color, so a split order keeps its color each time this adapter splits again.
         */
        private Map<String, Integer> mColorsCache = new HashMap<>();

        /**
         * Held through a WeakReference; each use checks for null and stops when the grid is gone.
         */
        private WeakReference<AdapterView> mAdapterView;
        private int mNumberOfRows;
        private int mNumberOfColumns;
        private int mGridSize;

        OrderInfoAdapter(AdapterView grid, List<OrderInfo> orderInfoList) {
            super(grid.getContext(), R.layout.item_kitchen_display, orderInfoList);
            setNotifyOnChange(false);

            mAdapterView = new WeakReference<>(grid);
            // Recall grid 2 rows, single grid the device's rows, each split grid 1 row; with 4
            // columns and 3 device rows that gives 12, 8 and 4 boxes.
            mNumberOfRows = grid == mRecallsGridView ? 2 : (grid == mSingleGridView ? getDevice().getNumberOfRows() : 1);
            mNumberOfColumns = getDevice().getNumberOfColumns();
            mGridSize = mNumberOfRows * mNumberOfColumns;

            // Only a GridView receives the column count here.
            if (grid instanceof GridView) {
                ((GridView)grid).setNumColumns(mNumberOfColumns);
            }

            // To start timers after all initialization
            mMainQueueHandler.removeCallbacks(mTimerRunnable);
            // Removing first keeps at most one pending tick of this runnable.
            mMainQueueHandler.postDelayed(mTimerRunnable, TIME_STAMP_UPDATE_INTERVAL);
        }

        int getNumberOfColumns() {
            return mNumberOfColumns;
        }

        int getGridSize() {
            return mGridSize;
        }

        /**
         * Adapter with an empty list, used by the placeholder subclass.
         */
        OrderInfoAdapter(AdapterView grid) {
            this(grid, new ArrayList<OrderInfo>());
        }

        private AdapterView getAdapterView() {
            return mAdapterView != null? mAdapterView.get() : null;
        }

        /**
         * Refreshes timers every second while this adapter is still the grid's adapter.
         */
        Runnable mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                mMainQueueHandler.removeCallbacks(mTimerRunnable);
                AdapterView adapterView = getAdapterView();
                // Once another adapter replaces this one, the chain ends instead of posting again.
                if (adapterView == null || adapterView.getAdapter() != OrderInfoAdapter.this) {
                    // This adapter was replaced, so its timer stops here.
                    return;
                }
                updateTimers();
                mMainQueueHandler.postDelayed(mTimerRunnable, TIME_STAMP_UPDATE_INTERVAL);
            }
        };

        /**
         * One-shot hook: it removes itself, splits tall orders, and returns false so the current
         * draw is cancelled and the new contents draw instead.
         */
        private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                AdapterView adapterView = getAdapterView();
                if (adapterView == null) {
                    return false;
                }

                adapterView.getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
                breakOrdersIfNeeded();
                return false;
            }
        };

        /**
         * Updates only visible boxes; a child's index is its position minus the first visible
         * position.
         */
        private void updateTimers() {
            AdapterView adapterView = getAdapterView();
            if (getCount() == 0 || adapterView == null) {
                return;
            }

            int start = adapterView.getFirstVisiblePosition();
            for (int i = start, j = adapterView.getLastVisiblePosition(); i <= j; i++) {
                View orderInfoView = adapterView.getChildAt(i - start);
                if (orderInfoView != null) {
                    ViewHolder viewHolder = (ViewHolder) orderInfoView.getTag();
                    // getView stores the order on the complete button's tag, and the timer reads
                    // it back from there.
                    OrderInfo orderInfo = (OrderInfo)viewHolder.completeButton.getTag();
                    if (orderInfo != null) {
                        viewHolder.timerTextView.setText(orderInfo.getOrderElapsedTime());

                        int timerBackgroundColor;
                        // Not ready yet gives the inactive color; otherwise alert when the order
                        // is older than the device's threshold in seconds.
                        if (!orderInfo.isReadyForPreparation()) {
                            timerBackgroundColor = mInactiveColor;
                        } else {
                            boolean isOrderDelayed = orderInfo.isOrderDelayed(getDevice().getCompletionThresholdInSeconds());
                            timerBackgroundColor = isOrderDelayed? mAlertColor : mNormalColor;
                        }

                        viewHolder.timerTextView.setBackgroundColor(timerBackgroundColor);
                    }
                }
            }
        }

        /**
         * Stops the grid from taking over touches that start in an items list, so the list can
         * scroll itself.
         */
        private View.OnTouchListener mItemsListOnTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        };

        /**
         * Runs once, after the list's first layout, and keeps the touch handler only when the list
         * can actually scroll.
         */
        private View.OnLayoutChangeListener mItemsListOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final ListView listView = (ListView)v;
                listView.removeOnLayoutChangeListener(this);
                listView.setOnTouchListener(isListScrollable(listView) ? mItemsListOnTouchListener : null);
            }
        };

        private View.OnClickListener mCompleteButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // Mode is read at click time, so the same button recalls in recall mode and
                // completes otherwise.
                if (mIsRecallMode) {
                    recallOrder((OrderInfo)view.getTag());
                } else {
                    completeOrder((OrderInfo)view.getTag());
                }
            }
        };

        private View.OnClickListener mCellNumberButtonOnClickListener = view -> {
            // A short tap on the cell number does something only in recall mode.
            if (mIsRecallMode) {
                recallOrder((OrderInfo)view.getTag());
            }
        };

        /**
         * Long press recalls at once in recall mode; outside it, completion needs a confirmation
         * dialog.
         */
        private View.OnLongClickListener mCellNumberButtonOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mIsRecallMode) {
                    recallOrder((OrderInfo)view.getTag());
                } else {
                    ICAlertDialog.confirm(R.string.app_general_please_confirm,
                        R.string.kitchen_display_bump_order_in_progress_prompt,
                        R.string.app_general_remove, R.string.app_general_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the order from the tag when confirmed, so it is whatever
                                // order the button shows at that moment.
                                completeOrder((OrderInfo)view.getTag());
                            }
                        }, null);
                }

                // Returning true consumes the long press, so the click listener does not also run.
                return true;
            }
        };

        /**
         * For each whole order, lays out a copy of its box at the grid cell size, measures each
         * item row and packs rows into groups that fit one box; orders needing more than one group
         * are then spread over several boxes.
         */
        private void breakOrdersIfNeeded() {
            AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                return;
            }

            for (int i = 0; i < getCount(); i++) {
                // Child views are read by adapter index; when missing, the first child's size or
                // the grid size divided by rows and columns is used.
                View convertView = adapterView.getChildAt(i);
                OrderInfo orderInfo = getItem(i);

                if (orderInfo == null || orderInfo.groupOrderInfo != null) {
                    // skip empty positions and boxes that are already parts of a split order
                    continue;
                }

                View containerView = convertView;
                if (containerView == null) {
                    containerView = adapterView.getChildAt(0);
                }

                // For example a grid 1000 pixels wide with 3 columns gives floor(1000 / 3) = 333.
                int containerViewWidth = containerView == null
                        ? (int)(Math.floor((double)adapterView.getWidth() / mNumberOfColumns))
                        : containerView.getWidth();
                int containerViewHeight = containerView == null
                        ? (int)(Math.floor((double)adapterView.getHeight() / mNumberOfRows))
                        : containerView.getHeight();

                // getView builds a real box, so the header and list take the same space as on
                // screen.
                View orderLayout = getView(i, convertView, adapterView);
                ViewHolder viewHolder = (ViewHolder)orderLayout.getTag();
                ListView itemsList = viewHolder.itemsListView;

                // Exact measure and layout give the items list a real height for the packing
                // below.
                orderLayout.measure(View.MeasureSpec.makeMeasureSpec(containerViewWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(containerViewHeight, View.MeasureSpec.EXACTLY));
                orderLayout.layout(0, 0, orderLayout.getMeasuredWidth(), orderLayout.getMeasuredHeight());

                int listViewWidth = itemsList.getWidth();
                int listViewHeight = itemsList.getHeight();
                int listViewDividerHeight = itemsList.getDividerHeight();

                // In case of touch screen:
                // we need to reserve some height for bottom Complete button + margin + Header view on second and all futher order boxes.
                int firstBoxReservedHeight = (getDevice().bumpBarEnabled? 0 : viewHolder.completeButton.getHeight() + mBottomMargin) + viewHolder.headerBottomContainer.getHeight();
                // Later boxes hide the header bottom and complete button, so they get that height
                // on top of the list; list 400, button 60, margin 16 and header 40 give 516 on
                // touch screens, 440 with a bump bar.
                int matrixBoxesDifference = listViewHeight + firstBoxReservedHeight;

                // False when completed items stay visible, in expeditor mode or with per-item
                // checkboxes.
                final boolean itemCompletionEnabled = !(isExpeditorMode() || getDevice().showCheckboxPerItem);
                // An expeditor box in order-level mode measures an empty list.
                List<ItemInfo> itemInfos = isExpeditorMode() && !getDevice().isItemLevelMode ? new ArrayList<ItemInfo>() : orderInfo.getItemsInfo(true, mIsRecallMode, itemCompletionEnabled);

                // add summary section to the order items
                if (getDevice().summarySectionEnabled && !isExpeditorMode()) {
                    // The summary row is measured as well, so its height counts in the last group.
                    ItemInfo summaryInfoSection = buildSummaryItem(orderInfo);
                    if (summaryInfoSection != null) {
                        List<ItemInfo> newItemInfos = new ArrayList<>(itemInfos);
                        newItemInfos.add(summaryInfoSection);
                        itemInfos = newItemInfos;
                    }
                }

                ArrayAdapter<ItemInfo> itemsAdapter;
                if (isExpeditorMode()) {
                    itemsAdapter = new ExpeditorItemAdapter(KitchenDisplayOrdersFragment.this.getActivity(), itemInfos);
                } else {
                    itemsAdapter = new ItemAdapter(KitchenDisplayOrdersFragment.this.getActivity(), itemInfos, orderInfo);
                }

                // The list needs this adapter so rows can be built from it below.
                itemsList.setAdapter(itemsAdapter);

                ArrayList<ArrayList<ItemInfo>> groupedInfos = new ArrayList<>();
                int totalItems = itemsList.getAdapter().getCount();
                ArrayList<ItemInfo> currentGroup = new ArrayList<>();

                int totalItemsHeight = 0;
                int availableHeightDisplayedItem = 0;
                // Packing example: with 400 available and rows of 150 each, the third row brings
                // the total to 450, so rows one and two close a group and the third starts the
                // next group at 150.
                for (int j = 0; j < totalItems; j++) {
                    // Build groups: each group should fit the height of single order view. If not, place remaining items to a new group.
                    availableHeightDisplayedItem = groupedInfos.size() > 0 ? matrixBoxesDifference : listViewHeight;

                    // Each row is built fresh, measured at most list width with unbounded height,
                    // and its divider is counted below.
                    View view = itemsList.getAdapter().getView(j, null, itemsList);
                    view.measure(View.MeasureSpec.makeMeasureSpec(listViewWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                    // add divider
                    int itemHeight = view.getMeasuredHeight() + listViewDividerHeight;
                    // Running height of the group being filled.
                    totalItemsHeight += itemHeight;

                    // if items exceed the available size of Items List View
                    if (availableHeightDisplayedItem - totalItemsHeight < 0) {
                        // add current group to grouped arrays
                        groupedInfos.add(new ArrayList<>(currentGroup));
                        // The row that overflowed starts the new group, so its height becomes the
                        // new running total.
                        currentGroup = new ArrayList<>();
                        totalItemsHeight = itemHeight;
                    }

                    ItemInfo itemInfo = (ItemInfo)view.getTag();

                    // group headers are not added to the groups
                    if (itemInfo.getType() != 2) {
                        // Header rows still add their height even though they are not stored.
                        currentGroup.add(itemInfo);
                    }

                    if (j == totalItems - 1) {
                        // The last row always closes the final group, even a group that holds no
                        // rows.
                        groupedInfos.add(currentGroup);
                    }
                }

                // A single group leaves groupedItems as it was, so the order stays one box.
                if (groupedInfos.size() > 1) {
                    // Once the groups and indexes are defined, explode into one order - multiple orders
                    orderInfo.groupedItems = groupedInfos;
                }
            }

            explodeOrderInfos();
        }

        /**
         * Rebuilds the adapter contents: each split parent becomes one OrderInfo per group, copied
         * through toJson, linked to the parent and labelled "i of n"; the refresh passes false so
         * no new measurement starts.
         */
        private void explodeOrderInfos() {
            List<OrderInfo> explodedOrderInfos = new ArrayList<>();
            int lastGroupColor = mDefaultBackgroundColor;
            int maxNumberOfBoxes = mGridSize;

            // Iterating parents lets a previously split order be rebuilt from its groups.
            for (OrderInfo orderInfo : getCurrentOrderInfos(this)) {
                String groupId = orderInfo.getOrderId();

                if (orderInfo.groupedItems != null && orderInfo.groupedItems.size() > 1) {
                    // All boxes of the same order share one color
                    Integer color = mColorsCache.get(groupId);
                    // An order seen before keeps its cached color; a new one takes the next
                    // palette color.
                    if (color == null) {
                        color = getNextColorInPalette();
                    }

                    // Neighbouring split orders should not share the same color
                    if (lastGroupColor == color) {
                        // Two split orders in a row draw a second color if the first equals the
                        // previous one.
                        color = getNextColorInPalette();
                    }

                    lastGroupColor = color;
                    mColorsCache.put(groupId, color);

                    for (int i = 0; i < orderInfo.groupedItems.size(); i++) {

                        ArrayList<ItemInfo> groupedItems = orderInfo.groupedItems.get(i);

                        // Groups past the grid size are merged into the last box; with 4 boxes and
                        // 6 groups, boxes read "1 of 4" to "4 of 4" and groups 5 and 6 are
                        // appended to box 4.
                        if (i > maxNumberOfBoxes - 1) {
                            // If the number of groups exceeds the number of boxes in the screen,
                            // the remaining items are appended to the last box
                            OrderInfo oldInfo = explodedOrderInfos.get(explodedOrderInfos.size() - 1);
                            ArrayList<ItemInfo> newItems = new ArrayList<>();
                            // The last box's current items come first, followed by the extra
                            // group.
                            newItems.addAll(oldInfo.getItemsInfo(mIsRecallMode));
                            newItems.addAll(groupedItems);
                            oldInfo.setItemsInfo(newItems);
                            explodedOrderInfos.set(explodedOrderInfos.size() - 1, oldInfo);
                        } else {
                            OrderInfo newInfo = new OrderInfo(orderInfo.toJson());
                            newInfo.setItemsInfo(groupedItems);
                            newInfo.groupOrderInfo = orderInfo;
                            // The label's second number is capped at the grid size; getView reads
                            // "1" as the first box and equal numbers as the last box.
                            newInfo.groupLabel = String.format("%s of %s", String.valueOf(i + 1), String.valueOf(Math.min(orderInfo.groupedItems.size(), maxNumberOfBoxes)));

                            explodedOrderInfos.add(newInfo);
                        }
                    }
                } else if (orderInfo.groupedItems == null) {
                    // in case this order is not a group and not exceeding the number of available boxes it does not need to be exploded
                    explodedOrderInfos.add(orderInfo);
                }
            }

            // The refresh runs without the pre-draw hook, so splitting does not repeat.
            notifyDataSetChanged(explodedOrderInfos, null, false);
        }

        /**
         * In split mode the top grid takes odd cursor values and the bottom grid even ones, so
         * with 4 colors the top grid uses only indexes 1 and 3, the bottom 0 and 2.
         */
        private Integer getNextColorInPalette() {
            Integer nextColor;

            AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                // Without a grid the first color is returned and the cursor stays put.
                return mColors[0];
            }

            // Top example: cursor 0 becomes 1, giving color 1; the next call makes 2, bumped to 3;
            // the call after reaches 5, which is 1 again.
            mPositionInPalette++;

            if (mIsSplitViewMode) {
                // Handles even-odd colors differently for grids in split view
                if (adapterView == mTopGridView && mPositionInPalette % 2 == 0) {
                    mPositionInPalette++;
                }
                if (adapterView == mBottomGridView && mPositionInPalette % 2 != 0) {
                    mPositionInPalette++;
                }
            }

            nextColor = mColors[ Math.abs(mPositionInPalette) % mColors.length];

            return nextColor;
        }

        /**
         * Clears, optionally puts one order first, appends the list, then refreshes; with
         * automatic notification off nothing draws until the final refresh.
         */
        public void notifyDataSetChanged(List<OrderInfo> receivedOrderInfos, OrderInfo addedOrder, boolean enableFixing) {
            clear();

            if (addedOrder != null) {
                add(addedOrder); // add order to top of queue
            }

            addAll(receivedOrderInfos);
            notifyDataSetChanged(enableFixing);
        }

        public void notifyDataSetChanged(List<OrderInfo> receivedOrderInfos) {
            // Received orders are split again only when the device breaks long orders.
            notifyDataSetChanged(receivedOrderInfos, null, getDevice().breakLongOrder);
        }

        /**
         * True defers to the pre-draw hook, which ends in a plain refresh after splitting; false
         * refreshes now and rechecks split-mode focus. Nothing happens once the grid is gone.
         */
        public void notifyDataSetChanged(boolean enableFixing) {
            AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                return;
            }

            if (enableFixing) {
                adapterView.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
            } else {
                super.notifyDataSetChanged();
                updateGridFocusIfNeeded(null);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                return convertView;
            }

            // Returns a preliminary converted view before Grid view is fully loaded to calculate it's item size
            if (position == 0 && convertView != null && adapterView instanceof ICGridView) {
                // An ICGridView that is not measured yet gets the recycled first view back
                // unchanged.
                ICGridView iCGridView = (ICGridView)adapterView;
                if (!iCGridView.isMeasured()) {
                    return convertView;
                }
            }

            // Position 0 is always inflated fresh, so cell size is recomputed from the parent's
            // current size.
            if (convertView == null || position == 0) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            OrderInfo orderInfo = getItem(position);
            if (orderInfo == null) {
                return convertView;
            }

            String orderType = orderInfo.getOrderType();
            String orderTypeLowerCase = orderType.toLowerCase();
            String referenceText = orderInfo.getOrderReferenceWithGroupLabel();

            boolean isOnlineOrder = orderInfo.getOrderSource().isOnline();
            // Type matching ignores case, so "To Go" becomes "to go" and is highlighted because it
            // contains "go".
            boolean highlightOrderType = isOnlineOrder || orderTypeLowerCase.contains("take") || orderTypeLowerCase.contains("go");
            boolean isSplitOrder = !TextUtils.isEmpty(orderInfo.groupLabel);

            int highlightColor = isOnlineOrder? mOnlineHighlightColor : mTakeoutHighlightColor;
            boolean isFirstBox = false;
            boolean isLastBox = false;

            if (isSplitOrder) {
                // "2 of 3" splits into 2 and 3: neither first nor last; "3 of 3" is the last box.
                String [] fraction = orderInfo.groupLabel.split(" of ");
                isFirstBox = (fraction.length == 2 && fraction[0].equals("1"));
                isLastBox = (fraction.length == 2 && fraction[0].equals(fraction[1]));
            }

            // Continuation boxes hide the number, timer, description and header bottom and read
            // "**continued**".
            boolean isRemainingSplitOrderBox = isSplitOrder && !isFirstBox;

            viewHolder.completeButton.setText(mIsRecallMode? R.string.recall : R.string.complete);
            viewHolder.completeButton.setOnClickListener(mCompleteButtonOnClickListener);
            viewHolder.completeButton.setTag(orderInfo);
            // The button shows only on touch screens and never on continuation boxes.
            viewHolder.completeButton.setVisibility(!getDevice().bumpBarEnabled && !isRemainingSplitOrderBox ? View.VISIBLE : View.GONE);

            viewHolder.orderTypeTextView.setText(isRemainingSplitOrderBox ? "**continued**" : orderType);
            viewHolder.timerTextView.setText(orderInfo.getOrderElapsedTime());
            viewHolder.referenceTextView.setText(referenceText);
            viewHolder.descriptionTextView.setText(orderInfo.getDescription());

            // Bottom grid numbers follow the top row, so with 4 columns the bottom grid's first
            // box reads 5, matching the key mapping.
            int itemOrdinalNumberInSplitGrid = (parent == mBottomGridView? mNumberOfColumns : 0) + position + 1;
            // Boxes past the first row in split mode show "***" because no key number reaches
            // them.
            boolean maskSplitGridOrdinalNumber = !mIsRecallMode && mIsSplitViewMode && position >= mNumberOfColumns;
            // Selection positions belong to the active grid, so the same index in another grid is
            // not highlighted.
            boolean isOrderSelected = mSelectedPositions.contains(position) && parent == getActiveAdapterView();

            viewHolder.cellNumberButton.setText(maskSplitGridOrdinalNumber ? "***" : String.valueOf(itemOrdinalNumberInSplitGrid));
            viewHolder.cellNumberButton.setLongClickable(true);
            viewHolder.cellNumberButton.setOnLongClickListener(mCellNumberButtonOnLongClickListener);
            viewHolder.cellNumberButton.setOnClickListener(mCellNumberButtonOnClickListener);
            viewHolder.cellNumberButton.setTag(orderInfo);

            // When long orders are not split, items lists scroll inside their box; the layout
            // listener later drops the touch handler from lists that do not overflow.
            if (!getDevice().breakLongOrder) {
                viewHolder.itemsListView.setOnTouchListener(mItemsListOnTouchListener);
                viewHolder.itemsListView.addOnLayoutChangeListener(mItemsListOnLayoutChangeListener);
            }

            List<ItemInfo> itemInfos = orderInfo.getItemsInfo(true, mIsRecallMode, false);

            if (isExpeditorMode()) {
                if (!mDevice.isItemLevelMode)
                {
                    // Order-level expeditor boxes replace the list with one status line and pass
                    // an empty list to the adapter.
                    final List<ItemInfo> itemsInfo = itemInfos;
                    final int itemsCount = itemsInfo.size();
                    final List<ItemInfo> completedItems = ListHelper.filter(itemsInfo, itemInfo -> itemInfo.isCompleted);

                    final boolean allItemsCompleted = itemsInfo.size() == completedItems.size();
                    int textColor = allItemsCompleted ? itemsCompletedTextColor : mNormalTextColor;
                    // All completed shows the order reference; otherwise the completed count and
                    // total, such as 2 and 5.
                    String title = allItemsCompleted ?
                            LocalizationManager.getString(R.string.expeditor_order_completed_string, orderInfo.getOrderReferenceWithGroupLabel()) :
                            LocalizationManager.getString(R.string.expeditor_order_not_completed_string, completedItems.size(), itemsCount);
                    itemInfos = new ArrayList<>();
                    final TextView orderCompletionStatus = viewHolder.orderCompletionStatusTextView;
                    orderCompletionStatus.setVisibility(View.VISIBLE);
                    orderCompletionStatus.setTextSize(getDevice().itemsFontSize);
                    orderCompletionStatus.setTextSize(getDevice().itemsFontSize * 1.5f);
                    orderCompletionStatus.setText(title);
                    orderCompletionStatus.setTextColor(textColor);
                }
                viewHolder.itemsListView.setAdapter(new ExpeditorItemAdapter(KitchenDisplayOrdersFragment.this.getActivity(), itemInfos));
            }
            else {
                // exclude summary info section from split order orders (if amount of boxes are more than 1)
                if (getDevice().summarySectionEnabled && !isExpeditorMode() && !isSplitOrder) {
                    // The summary row is added only to unsplit orders.
                    ItemInfo summaryInfoSection = buildSummaryItem(orderInfo);
                    if (summaryInfoSection != null) {
                        List<ItemInfo> newItemInfos = new ArrayList<>(itemInfos);
                        newItemInfos.add(summaryInfoSection);
                        itemInfos = newItemInfos;
                    }
                }
                viewHolder.itemsListView.setAdapter(new ItemAdapter(KitchenDisplayOrdersFragment.this.getActivity(), itemInfos, orderInfo));
            }

            // Position 0 gets no inset; in the single grid later rows are inset at the top and
            // non-first columns also at the left; the rest only at the left. With 3 columns,
            // position 3 is top only and position 4 top and left.
            LayerDrawable borderLayerDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.kitchen_display_border);
            if (position == 0) {
                borderLayerDrawable.setLayerInset(0, 0, 0, 0, 0);
            } else if (position >= mNumberOfColumns && !mIsSplitViewMode) {
                if (position % mNumberOfColumns == 0) {
                    borderLayerDrawable.setLayerInset(0, 0, mBorderLayerOffset, 0, 0);
                } else {
                    borderLayerDrawable.setLayerInset(0, mBorderLayerOffset, mBorderLayerOffset, 0, 0);
                }
            } else {
                borderLayerDrawable.setLayerInset(0, mBorderLayerOffset, 0, 0, 0);
            }

            viewHolder.borderView.setBackground(borderLayerDrawable);

            if (isOrderSelected) {
                // The last selected box drawn sets this, and Home and Scroll then act inside its
                // list.
                mSelectedItemsListView = viewHolder.itemsListView;
                LayerDrawable bumpLayerDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.kitchen_display_bump_border);

                bumpLayerDrawable.setLayerInset(0, 0, 0, 0, 0);

                if (isSplitOrder) {
                    // Bump border insets: the first box of a split order is inset on the right,
                    // the last on the left, middle boxes on both sides.
                    if (isFirstBox) {
                        bumpLayerDrawable.setLayerInset(0, 0, 0, mBumpBorderLayerOffset, 0);
                    } else if (isLastBox) {
                        bumpLayerDrawable.setLayerInset(0, mBumpBorderLayerOffset, 0, 0, 0);
                    } else {
                        bumpLayerDrawable.setLayerInset(0, mBumpBorderLayerOffset, 0, mBumpBorderLayerOffset, 0);
                    }
                }
                viewHolder.bumpSelectionView.setBackground(bumpLayerDrawable);
            }

            // Hidden on unselected boxes, because recycled views may still carry a selection
            // border.
            viewHolder.bumpSelectionView.setVisibility(isOrderSelected? View.VISIBLE : View.GONE);
            viewHolder.cellNumberButton.setVisibility(isRemainingSplitOrderBox ? View.GONE : View.VISIBLE);
            viewHolder.timerTextView.setVisibility(isRemainingSplitOrderBox ? View.GONE : View.VISIBLE);
            viewHolder.descriptionTextView.setVisibility(isRemainingSplitOrderBox ? View.GONE : View.VISIBLE);
            viewHolder.headerBottomContainer.setVisibility(isRemainingSplitOrderBox ? View.GONE : View.VISIBLE);
            viewHolder.orderStatusIcon.setVisibility((isOnlineOrder && !isRemainingSplitOrderBox) ? View.VISIBLE : View.GONE);
            viewHolder.orderTypeTextView.setBackgroundColor(highlightOrderType ? highlightColor : Color.TRANSPARENT);
            viewHolder.orderTypeTextView.setTextColor(highlightOrderType ? mLightTextColor : mNormalTextColor);
            viewHolder.referenceTextView.setTextColor(isSplitOrder ? mAlertColor : mNormalTextColor);

            int timerBackgroundColor;
            if (!orderInfo.isReadyForPreparation()) {
                timerBackgroundColor = mInactiveColor;
            } else {
                boolean isOrderDelayed = orderInfo.isOrderDelayed(getDevice().getCompletionThresholdInSeconds());
                timerBackgroundColor = isOrderDelayed? mAlertColor : mNormalColor;
            }
            viewHolder.timerTextView.setBackgroundColor(timerBackgroundColor);

            Integer backgroundColor = null;

            // Background priority: recall color, then the split order's cached color, then the
            // default.
            if (isSplitOrder) {
                backgroundColor = mColorsCache.get(orderInfo.getOrderId());
            }

            if (mIsRecallMode) {
                backgroundColor = mRecallOrdersColor;
            }

            convertView.setBackgroundColor((backgroundColor != null ? backgroundColor : mDefaultBackgroundColor));

            return convertView;
        }

        /**
         * Counts the parent order's summary tags: A, B, A give A = 2 and B = 1; no tags give null
         * and no summary row.
         */
        private ItemInfo buildSummaryItem(OrderInfo orderInfo) {
            OrderInfo targetOrderInfo = orderInfo.groupOrderInfo != null? orderInfo.groupOrderInfo : orderInfo;
            List<String> summaryTags = targetOrderInfo.getSummaryTags();
            if (summaryTags == null || summaryTags.isEmpty()) {
                return null;
            }

            Map<String, Integer> tagsMap = new HashMap<>();
            for (String tag : summaryTags) {
                Integer amount = tagsMap.get(tag);
                amount = (amount != null? amount : 0) + 1;
                tagsMap.put(tag, amount);
            }

            return ItemInfo.createSummarySection(tagsMap);
        }

        /**
         * Sizes each cell to floor(width / columns) by floor(height / rows) of the parent; 1000 by
         * 600 with 3 columns and 2 rows gives 333 by 300.
         */
        private View inflateViews(ViewGroup listView) {
            View convertView = LayoutInflater.from(listView.getContext()).inflate(R.layout.item_kitchen_display, listView, false);

            int totalWidth = listView.getWidth();
            int totalHeight = listView.getHeight();
            double columnWidth = Math.floor((double)totalWidth / mNumberOfColumns);
            double rowHeight = Math.floor((double)totalHeight / mNumberOfRows);

            ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
            layoutParams.width = (int)columnWidth;
            layoutParams.height = (int)rowHeight;
            convertView.setLayoutParams(layoutParams);

            // A GridView also gets that column width.
            if (listView instanceof GridView) {
                ((GridView)listView).setColumnWidth((int)columnWidth);
            }

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.orderTypeTextView = (TextView) convertView.findViewById(R.id.order_type_text_view);
            viewHolder.orderStatusIcon = (MaterialGlyphView)convertView.findViewById(R.id.order_status_icon);
            viewHolder.timerTextView = (TextView) convertView.findViewById(R.id.order_timer_text_view);
            viewHolder.referenceTextView = (TextView) convertView.findViewById(R.id.order_reference_text_view);
            viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.order_description_text_view);
            viewHolder.orderCompletionStatusTextView = (TextView)convertView.findViewById(R.id.order_completion_status_text_view);
            viewHolder.cellNumberButton = (CircleButton) convertView.findViewById(R.id.cell_number_button);
            viewHolder.headerTopContainer = convertView.findViewById(R.id.order_header_top_container);
            viewHolder.headerBottomContainer = convertView.findViewById(R.id.order_header_bottom_container);
            viewHolder.itemsListView = (ListView) convertView.findViewById(R.id.order_items_list_view);
            viewHolder.completeButton = (Button) convertView.findViewById(R.id.complete_button);
            viewHolder.borderView = convertView.findViewById(R.id.border);
            viewHolder.bumpSelectionView = convertView.findViewById(R.id.bump_selection);

            // Stores the holder so every later getView and the timer can find the box's views.
            convertView.setTag(viewHolder);

            return convertView;
        }

        /**
         * View references of one order box, filled once by inflateViews.
         */
        private class ViewHolder {
            public TextView orderTypeTextView;
            public MaterialGlyphView orderStatusIcon;
            public TextView timerTextView;
            public TextView orderCompletionStatusTextView;
            public TextView totalTextView;
            public TextView referenceTextView;
            public View headerTopContainer;
            public View headerBottomContainer;
            public TextView descriptionTextView;
            public CircleButton cellNumberButton;
            public ListView itemsListView;
            public Button completeButton;
            public View borderView;
            public View bumpSelectionView;
        }
    }

    /**
     * Placeholder type; hasOrders and toggleRecallMode check for it to know no data has loaded
     * yet.
     */
    private class EmptyOrderInfoAdapter extends OrderInfoAdapter {
        EmptyOrderInfoAdapter(AdapterView adapterView) {
            super(adapterView);
        }
    }

    /**
     * Expeditor boxes: the base box restyled, with automatic completion once every item is done
     * and no complete button is shown.
     */
    private class ExpeditorOrderInfoAdapter extends OrderInfoAdapter {
        ExpeditorOrderInfoAdapter(AdapterView adapterView, List<OrderInfo> orderInfos) {
            super(adapterView, orderInfos);
        }

        @Override
        public View getView(int position, final View convertView, ViewGroup parent) {
            View resultedOrderInfoAdapterView = super.getView(position, convertView, parent);

            final OrderInfoAdapter.ViewHolder viewHolder = (OrderInfoAdapter.ViewHolder)resultedOrderInfoAdapterView.getTag();
            OrderInfo orderInfo = getItem(position);
            boolean allItemsCompleted = orderInfo.areAllItemsCompleted();
            // These are theme attribute ids, resolved to colors when the text colors are set.
            int descriptionTextColor = allItemsCompleted ?
                    com.velmeren.isskit.R.attr.ic_theme_default_ok_color : com.velmeren.isskit.R.attr.ic_theme_secondary_attention_color;

            if (allItemsCompleted && !getDevice().showCompleteButton) {
                // Delay setting is in seconds, so 5 becomes 5000 ms; the scheduled flag stops
                // repeated draws from scheduling again.
                completeOrderAfterDelay(orderInfo, getDevice().orderBumpDelay * 1000);
            }

            ListView itemsList = viewHolder.itemsListView;

            // Item-level mode lists items; order-level mode shows an empty list.
            final List<ItemInfo> itemInfos = getDevice().isItemLevelMode ?
                orderInfo.getItemsInfo(true, mIsRecallMode, false) :
                new ArrayList<>();

            ArrayAdapter<ItemInfo> itemsAdapter = new ExpeditorItemAdapter(KitchenDisplayOrdersFragment.this.getActivity(), itemInfos);
            itemsList.setAdapter(itemsAdapter);

            String [] descriptionArray = orderInfo.getDescription().split("\n");
            // A multi-line description shows only its second line, so "line1\nline2" shows
            // "line2".
            String description = descriptionArray.length > 1 ? descriptionArray[1] : orderInfo.getDescription();

            viewHolder.descriptionTextView.setText(description);
            itemsList.setVerticalScrollBarEnabled(false);

            viewHolder.completeButton.setVisibility(getDevice().showCompleteButton ? View.VISIBLE : View.GONE);
            viewHolder.cellNumberButton.setVisibility(View.GONE);
            viewHolder.timerTextView.setVisibility(View.GONE);
            viewHolder.orderTypeTextView.setVisibility(View.GONE);
            viewHolder.timerTextView.setVisibility(View.GONE);
            viewHolder.descriptionTextView.setTextColor(ICAppearanceManager.colorFromCurrentTheme(descriptionTextColor));
            viewHolder.referenceTextView.setTextColor(ICAppearanceManager.colorFromCurrentTheme(descriptionTextColor));

            return resultedOrderInfoAdapterView;
        }
    }

    /**
     * Read-only item rows for expeditor boxes, colored by each item's completion.
     */
    private class ExpeditorItemAdapter extends ArrayAdapter<ItemInfo> {
        private final int itemPreparingTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_secondary_attention_color);
        private final int itemCompletedTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_default_ok_color);
        private final boolean isBundleNameEnabled;
        private final boolean allItemsCompleted;

        ExpeditorItemAdapter(Context context, List<ItemInfo> itemInfos) {
            super(context, R.layout.item_kitchen_display_order_item_with_checkox, itemInfos);
            // When the list contains group headers, kit items below them are indented.
            this.isBundleNameEnabled = ListHelper.contains(itemInfos, item -> item.getType() == 2);
            // Also true for an empty list.
            this.allItemsCompleted = !ListHelper.contains(itemInfos, item -> !item.isCompleted);
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemInfo itemInfo = getItem(position);

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(KitchenDisplayOrdersFragment.this.getActivity());
                view = inflater.inflate(R.layout.item_kitchen_display_order_item_with_checkox, parent, false);
            }

            if (itemInfo == null) {
                return view;
            }

            int itemTextColor = itemInfo.isCompleted ? itemCompletedTextColor : itemPreparingTextColor;

            view.setVerticalScrollBarEnabled(false);

            DBKitchenDisplayDevice device = getDevice();
            boolean isGroupName = itemInfo.getType() == 2;
            boolean isItem = itemInfo.getType() == 3;

            TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
            TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_text_view);

            // 10 dp indent for kit items when headers are present.
            int leftIndent = (isItem && itemInfo.getKitGroupNumber() != null && isBundleNameEnabled) ? 10 : 0;
            setLeftIndent(titleTextView, leftIndent);

            // Strike-through is added for deleted non-header rows and removed otherwise, so
            // recycled rows lose it.
            int paintFlags = itemInfo.isDeleted() && !isGroupName ? titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : titleTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
            titleTextView.setTextSize(device.itemsFontSize);
            titleTextView.setTextColor(itemTextColor);
            titleTextView.setPaintFlags(paintFlags);
            // Order-level mode with every item done hides the titles.
            titleTextView.setVisibility(allItemsCompleted && !getDevice().isItemLevelMode ? View.GONE : View.VISIBLE);
            subtitleTextView.setVisibility(View.GONE);

            // Titles read quantity x name, for example "2 x BURGER"; headers show the kit group
            // name.
            String itemTitle = !isGroupName ? itemInfo.getQuantity().intValue() + " x " + itemInfo.getProductName().toUpperCase() : itemInfo.getKitGroupName();
            titleTextView.setText(itemTitle);

            Integer highlightColor = Color.TRANSPARENT;
            // Color coding tries the product color, then the category color; black counts as no
            // color.
            if (!isGroupName && !itemInfo.isDeleted() && device.colorCodingEnabled) {
                if (itemInfo.getProductColor() != null && itemInfo.getProductColor() != Color.BLACK) {
                    highlightColor = itemInfo.getProductColor();
                } else if (itemInfo.getCategoryColor() != null && itemInfo.getCategoryColor() != Color.BLACK) {
                    highlightColor = itemInfo.getCategoryColor();
                }
            }

            titleTextView.setBackgroundColor(highlightColor);

            view.setTag(itemInfo);

            return view;
        }
    }

    /**
     * Item rows for regular boxes, with optional per-item completion checkboxes.
     */
    private class ItemAdapter extends ArrayAdapter<ItemInfo> {
        private final boolean isBundleNameEnabled;
        private final OrderInfo orderInfo;
        private final int mDeletedTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_alert_color);
        private final int mNormalTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_text_dark_color);
        private final int mHighlightedTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_highlight_color);
        private final int mCompletedTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_default_ok_color);
        /**
         * Evaluated once when the adapter is created, so the layout choice below matches the mode
         * at that time.
         */
        boolean hasToShowCheckbox = getDevice().showCheckboxPerItem && !mIsRecallMode;

        ItemAdapter(Context context, List<ItemInfo> itemInfos, OrderInfo orderInfo) {
            super(context, R.layout.item_kitchen_display_order_item, itemInfos);

            this.isBundleNameEnabled = ListHelper.contains(itemInfos, item -> item.getType() == 2);

            this.orderInfo = orderInfo;
        }

        @Override
        public boolean isEnabled(int position) {
            // disables the focuse on items in the list
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemInfo itemInfo = getItem(position);

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(KitchenDisplayOrdersFragment.this.getActivity());
                view = inflater.inflate(
                        hasToShowCheckbox ? R.layout.item_kitchen_display_order_item_with_checkox : R.layout.item_kitchen_display_order_item,
                        parent,
                        false);
            }

            if (itemInfo == null) {
                return view;
            }

            DBKitchenDisplayDevice device = getDevice();

            TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
            TextView subtitleTextView = (TextView) view.findViewById(R.id.subtitle_text_view);

            // Rows of type 100 are drawn as a centered white-on-red banner with an optional
            // subtitle from the summary text.
            if (itemInfo.getType() == 100) {
                titleTextView.setText(itemInfo.getProductName());
                titleTextView.setTextSize(device.itemsFontSize);
                titleTextView.setTextColor(Color.WHITE);
                titleTextView.setBackgroundColor(Color.RED);
                titleTextView.setGravity(Gravity.CENTER);
                titleTextView.setPaintFlags(titleTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                titleTextView.setPadding(0, 8, 0, 8);

                setLeftIndent(titleTextView, 0);

                ViewGroup.LayoutParams layoutParams = titleTextView.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                titleTextView.setLayoutParams(layoutParams);

                String summaryText = itemInfo.getSummaryText();
                if (summaryText != null) {
                    int normalTextColor = ICAppearanceManager.colorFromCurrentTheme(com.velmeren.isskit.R.attr.ic_theme_kds_text_color);
                    subtitleTextView.setText(summaryText);
                    subtitleTextView.setTextSize(device.itemsFontSize);
                    subtitleTextView.setTextColor(normalTextColor);
                    subtitleTextView.setPaintFlags(subtitleTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    subtitleTextView.setVisibility(View.VISIBLE);
                    subtitleTextView.setBackgroundColor(Color.TRANSPARENT);
                    subtitleTextView.setPadding(0, 4, 0, 0);

                    setLeftIndent(subtitleTextView, 0);
                } else {
                    subtitleTextView.setVisibility(View.GONE);
                }

                view.setTag(itemInfo);

                return view;
            }

            boolean isGroupName = itemInfo.getType() == 2;
            boolean isItem = itemInfo.getType() == 3;

            // Resets banner styling, since a recycled view may have been a banner row.
            titleTextView.setGravity(Gravity.START);
            titleTextView.setPadding(0, 0, 0, 0);
            subtitleTextView.setPadding(0, 0, 0, 0);
            subtitleTextView.setBackgroundColor(Color.TRANSPARENT);

            ViewGroup.LayoutParams layoutParams = titleTextView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleTextView.setLayoutParams(layoutParams);

            int leftIndent = (isItem && itemInfo.getKitGroupNumber() != null && isBundleNameEnabled) ? 10 : 0;
            setLeftIndent(titleTextView, leftIndent);
            setLeftIndent(subtitleTextView, leftIndent);

            // Title color priority: completed outside recall mode, then deleted, then normal;
            // headers always use normal.
            int titleTextColor = itemInfo.isCompleted && !isGroupName && !mIsRecallMode ? mCompletedTextColor : (itemInfo.isDeleted() && !isGroupName ? mDeletedTextColor : mNormalTextColor);
            int summaryTextColor = itemInfo.isDeleted() ? mDeletedTextColor : mHighlightedTextColor;
            int paintFlags = itemInfo.isDeleted() && !isGroupName ? titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : titleTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;

            titleTextView.setTextSize(device.itemsFontSize);
            titleTextView.setTextColor(titleTextColor);
            titleTextView.setPaintFlags(paintFlags);

            subtitleTextView.setTextSize(device.modifiersFontSize);
            subtitleTextView.setTextColor(summaryTextColor);
            subtitleTextView.setPaintFlags(paintFlags);
            // Only layouts inflated with checkboxes have this view, which the flag guarantees
            // here.
            if (hasToShowCheckbox) {
                final CheckBox completedCheckBox = (CheckBox) view.findViewById(R.id.complete_item_checkbox);

                completedCheckBox.setVisibility(View.VISIBLE);
                completedCheckBox.setChecked(itemInfo.isCompleted);
                completedCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Flips completion; text color and checkbox change at once for instant
                        // feedback.
                        final boolean isCompleted = !itemInfo.isCompleted;

                        titleTextView.setTextColor(isCompleted ? mCompletedTextColor : mNormalTextColor);
                        completedCheckBox.setChecked(isCompleted);

                        // Model update and server notification are posted to the handler, so
                        // onPause drops them if still pending.
                        mMainQueueHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                itemInfo.isCompleted = isCompleted;
                                orderInfo.completeItem(itemInfo);

                                // A box of a split order sends its parent so other devices get the
                                // whole order.
                                OrderInfo orderToSend = orderInfo.groupOrderInfo == null ? orderInfo : orderInfo.groupOrderInfo;
                                KitchenDisplayClient.getInstance().notifyServersAboutUpdate(orderToSend);
                            }
                        });
                    }
                });
            }

            String itemTitlePrefix = isGroupName ? "" : itemInfo.getQuantity().intValue() + " x ";
            String itemTitle = isGroupName ? itemInfo.getKitGroupName() : itemTitlePrefix + itemInfo.getProductName().toUpperCase();
            titleTextView.setText(itemTitle);

            // Description is rendered as HTML with the shared tag handler; it is hidden when empty
            // or on headers.
            subtitleTextView.setText(Html.fromHtml(itemInfo.getDescription(), null, HtmlTextBuilder.getTagHandler()));
            subtitleTextView.setVisibility(!TextUtils.isEmpty(itemInfo.getDescription()) && !isGroupName ? View.VISIBLE : View.GONE);

            Integer highlightColor = null;

            if (!isGroupName && !itemInfo.isDeleted() && device.colorCodingEnabled) {
                if (itemInfo.getProductColor() != null && itemInfo.getProductColor() != Color.BLACK) {
                    highlightColor = itemInfo.getProductColor();
                } else if (itemInfo.getCategoryColor() != null && itemInfo.getCategoryColor() != Color.BLACK) {
                    highlightColor = itemInfo.getCategoryColor();
                }
            }

            titleTextView.setBackgroundColor(highlightColor != null ? highlightColor : Color.TRANSPARENT);

            view.setTag(itemInfo);
            return view;
        }
    }

    /**
     * A positive dp indent is converted to pixels and zero adds nothing; top, right and bottom
     * padding stay as they were.
     */
    private void setLeftIndent(View view, int indentValue) {
        int startIndentPx = indentValue > 0 ? ViewHelper.dpToPx(indentValue) : 0;
        view.setPadding(startIndentPx + view.getPaddingRight(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
    }
}

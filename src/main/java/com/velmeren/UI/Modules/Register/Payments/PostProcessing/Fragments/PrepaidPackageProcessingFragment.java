/*
 * Sends the order's unprocessed prepaid-package items and stored discounts to a web task once the
 * view is shown, then tells the listener when nothing is left to process. The caller must set the
 * items, discounts and order before the view is created, because onCreateView schedules
 * processPrepaidPackageItems to run 100 ms later on the main thread. processPrepaidPackageItems
 * filters both lists and either hands the remainder to processViaWeb or reports completion at
 * once. When the web task succeeds, its callback marks every sent entry processed and then
 * notifies the listener. When it fails, the callback writes the error into the status text and
 * does not notify.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.PrepaidPackages.ProcessPrepaidPackageItemsTask;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.List;
import java.util.Map;

public class PrepaidPackageProcessingFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onAllPrepaidPackageItemsProcessed();
    }

    private List<DBOrderItem> mItems;
    private List<DBOrderDiscount> mDiscounts;
    private DBOrder mOrder;
    private TextView mStatusTextView;

    public List<DBOrderItem> getItems() {
        return mItems;
    }

    public List<DBOrderDiscount> getDiscounts() {
        return mDiscounts;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setItems(List<DBOrderItem> items) {
        mItems = items;
    }

    public void setDiscounts(List<DBOrderDiscount> discounts) {
        mDiscounts = discounts;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * Always false, so this processing step reports that it cannot be discarded.
     */
    public boolean isAbleToDiscard() {
        return false;
    }

    /**
     * Casts the base listener, so a listener that does not implement this EventListener throws
     * ClassCastException here.
     */
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prepaid_packages_processing, container, false);

        mStatusTextView = view.findViewById(R.id.statusTextView);

        // Deferring the work lets onCreateView return first, and mStatusTextView is already
        // assigned so the failure path can write to it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                processPrepaidPackageItems();
            }
        }, 100);

        return view;
    }

    private void processPrepaidPackageItems() {
        // Both lists must be non-null; when both are empty the method skips straight to the
        // completion call below.
        if (getItems().size() > 0 || getDiscounts().size() > 0) {
            final List<DBOrderItem> itemsToProcess = ListHelper.filter(getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    // An item qualifies when it is a prepaid package or a redemption and is not
                    // yet processed, so an already processed package item is never sent twice.
                    return (item.isPrepaidPackage() || item.isPrepaidPackageRedemption()) && !item.isOrderPackageItemProcessed();
                }
            });

            final Map<Integer, DBOrder.DiscountApplyDecision> discountApplyDecisions = getOrder().getDiscountApplyDecisions(DBOrder.DiscountApplyDecision.Store);

            final List<DBOrderDiscount> discountsToProcess = ListHelper.filter(getDiscounts(), new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBOrderDiscount item) {
                    // A discount is sent only if its id is non-null, is a key of the Store
                    // decision map, and the discount has not been processed yet.
                    return item.discountId != null && discountApplyDecisions.containsKey(item.discountId) && !item.isOrderPackageItemProcessed();
                }
            });

            // If filtering leaves nothing, control falls through to the completion notification.
            if (itemsToProcess.size() > 0 || discountsToProcess.size() > 0) {
                processViaWeb(itemsToProcess, discountsToProcess);
                return;
            }
        }

        if (getListener() != null) {
            getListener().onAllPrepaidPackageItemsProcessed();
        }
    }

    private void processViaWeb(final List<DBOrderItem> itemsToProcess, final List<DBOrderDiscount> discounts) {
        ProcessPrepaidPackageItemsTask task = new ProcessPrepaidPackageItemsTask(getOrder(), itemsToProcess, discounts, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean result, String notification) {
                if (result) {
                    // Flags are set only after success, so a failed request leaves these entries
                    // eligible on a later run.
                    for (DBOrderItem item : itemsToProcess) {
                        item.setOrderPackageItemProcessed(true);
                    }

                    List<DBOrderItem> items = getOrder().getItems();

                    for (final DBOrderDiscount discount : discounts) {
                        // Looks up the order item created for this discount by matching its
                        // mobileId to the discount's orderItemMobileId; the discount is marked
                        // processed even when no such item is found.
                        DBOrderItem processedDiscountItem = ListHelper.firstOrDefault(items, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                            @Override
                            public Boolean getItem(DBOrderItem item) {
                                return item.mobileId.equals(discount.orderItemMobileId);
                            }
                        });

                        if (processedDiscountItem != null) {
                            processedDiscountItem.setIsStoredDiscount(true);
                        }

                        discount.setOrderPackageItemProcessed(true);
                    }

                    if (getListener() != null) {
                        getListener().onAllPrepaidPackageItemsProcessed();
                    }
                } else {
                    // The listener is not called here, so the flow stays on this screen showing
                    // the message with the notification inserted into the localized pattern.
                    mStatusTextView.setText(String.format(LocalizationManager.getString(R.string.prepaid_package_processing_error), notification));
                }
            }
        });
        task.execute();
    }
}

/*
 * Runs as one post-payment step that moves the given order items to a chosen EZLinks check-in
 * state and shows a counting status screen while it works. The constructor builds the status
 * fragment, onInit starts execute, and execute hands the items to EZLinksSyncManager, whose
 * callback drives the progress text and completion. Both the success and error paths end by
 * reporting success to the base class, so the payment flow continues even when the check-in update
 * fails.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

/**
 * Applies the given EZT check-in state to the order items after payment.
 */
public class EtnCheckInsFinalizeProcessing extends PostPaymentsProcessing {

    private List<DBOrderItem> mItemsWithEtnCheckIns;
    private EZLinksSyncManager.EZTeeProCheckIn.State mEntCheckInStateToSet;
    /**
     * Counts progress callbacks for the whole run; it starts at 0 and is never reset, so the first
     * update shows 1.
     */
    private int mCounter = 0;

    public EtnCheckInsFinalizeProcessing(final EZLinksSyncManager.EZTeeProCheckIn.State entCheckInStateToSet, final List<DBOrderItem> itemsWithEtnCheckIns) {
        mItemsWithEtnCheckIns = itemsWithEtnCheckIns;
        mEntCheckInStateToSet = entCheckInStateToSet;

        String statusText = LocalizationManager.getString(R.string.etn_finalizing_checkin);
        setTitle(statusText);

        SimpleStatusPostProcessingFragment fragment = new SimpleStatusPostProcessingFragment();
        fragment.setStatusText(statusText);

        setFragment(fragment);
    }

    @Override
    public void onInit() {
        execute();
    }

    @Override
    public void execute() {
        // Without an order there is nothing to finalize, so the step counts as done instead of
        // holding up the payment flow.
        DBOrder order = getOrder();
        if (order == null) {
            LogManager.log("No order, skipping");
            notifyCallbackWithSuccess();
            return;
        }

        EZLinksSyncManager.changeEztProCheckInStateForItems(mEntCheckInStateToSet, mItemsWithEtnCheckIns, new Callback() {
            @Override
            public void onSuccess(Object data) {
                notifyCallbackWithSuccess();
            }

            @Override
            public void onProgress(Object data) {
                // The pre-increment makes the shown count start at 1; for example, the third
                // progress callback shows the label followed by ": 3".
                String statusText = String.format("%s: %s", LocalizationManager.getString(R.string.etn_finalizing_checkin), ++mCounter);
                SimpleStatusPostProcessingFragment fragment = (SimpleStatusPostProcessingFragment) getFragment();
                if (fragment != null) {
                    fragment.setStatusText(statusText);
                    fragment.invalidateView();
                }
            }

            @Override
            public void onError(Exception error) {
                // The error is only shown to the user, and reporting success afterwards lets the
                // payment finish even though the check-in state was not applied.
                String statusText = String.format("%s: %s", LocalizationManager.getString(R.string.etn_finalizing_checkin_failed), error != null ? error.getMessage() : "Unknown error");
                ICAlertDialog.error(statusText);

                notifyCallbackWithSuccess();
            }
        });
    }

    private void notifyCallbackWithSuccess() {
        onSuccess();
    }
}

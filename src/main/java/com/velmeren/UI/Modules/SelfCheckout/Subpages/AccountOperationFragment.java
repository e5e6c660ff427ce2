/*
 * Adds balance to house accounts one after another for a queued list of order items, and reports
 * the overall outcome to its listener. Callers clear the queue with reset, add items with
 * addAccountToProcess, then call processAccounts. Each HouseAccountTask's completion callback
 * advances mCurrentIndex and starts the next task, so only one request runs at a time. Completion
 * is reported after the last success, and failure at the first error.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;

public class AccountOperationFragment extends ICFragment {
    private ArrayList<DBOrderItem> mAccountsToProcess = new ArrayList<>();
    /**
     * Index of the item being processed; it is -1 until processAccounts starts the chain.
     */
    private int mCurrentIndex = -1;
    private View mWaitView;

    public interface EventListener extends ICFragment.EventListener {
        void onAccountProcessingComplete();
        void onAccountProcessingFailed(String errorMessage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selfcheckout_account_operation, container, false);
        mWaitView = rootView.findViewById(R.id.waitContainer);
        return rootView;
    }

    /**
     * Empties the queue and returns to the not-started index; call it before queuing a new batch.
     */
    public void reset() {
        mAccountsToProcess.clear();
        mCurrentIndex = -1;
    }

    public void addAccountToProcess(DBOrderItem account) {
        mAccountsToProcess.add(account);
    }

    public void processAccounts() {
        // An empty queue reports completion at once, without starting any task.
        if (mAccountsToProcess.size() > 0) {
            mCurrentIndex = 0;
            processAccount();
        } else if (getListener() != null) {
            ((EventListener)getListener()).onAccountProcessingComplete();
        }
    }

    private void processAccount() {
        // Each item's price is added to the house account named by its giftCardId. For a null item
        // or a giftCardId that is not positive, no task starts and neither callback fires, so the
        // chain stays at that index.
        DBOrderItem account = mAccountsToProcess.get(mCurrentIndex);
        if (account != null && account.giftCardId > 0) {
            HouseAccountTask.HouseAccountInfo accountInfo = new HouseAccountTask.HouseAccountInfo();
            accountInfo.amount = account.getPrice();
            accountInfo.accountId = account.giftCardId;
            accountInfo.operation = HouseAccountTask.AccountOperation.AddBalance.getValue();

            HouseAccountTask task = new HouseAccountTask(accountInfo, new HouseAccountTask.HouseAccountCompletionListener() {
                @Override
                public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean succeeded, String errorMessage, HouseAccountTask.HouseAccountResponse response) {
                    // On failure the chain stops at the current account and the listener gets
                    // the error instead of onAccountProcessingComplete.
                    if (succeeded) {
                        // For example, with three items the successes move the index from 0 to 1,
                        // 2 and then 3, and at 3 completion is reported.
                        mCurrentIndex++;
                        if (mCurrentIndex >= mAccountsToProcess.size()) {
                            if (getListener() != null) {
                                ((EventListener)getListener()).onAccountProcessingComplete();
                            }
                        } else {
                            processAccount();
                        }
                    } else if (getListener() != null) {
                        ((EventListener)getListener()).onAccountProcessingFailed(errorMessage);
                    }
                }
            });

            task.execute();
        }
    }
}

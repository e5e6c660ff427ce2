/*
 * Reports a paid order to SumUp rewards. The constructor copies the order's mobile id, estimated
 * points, customer identity and redeemed reward ids into fields, so execute sends those captured
 * values rather than reading the order again. execute sends them in one AddSumupTransactionTask.
 * On success it records a mapping from the returned id to the order and finishes; on failure it
 * shows the error and backs out through goBack.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Sumup.AddSumupTransactionTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.List;

public class SumupRewardsProcessing extends PostPaymentsProcessing {

    private final Long mOrderMobileId;
    private final Integer mPoints;
    /**
     * At most one of this field and mCellphone is set: a valid synced customer's id takes
     * priority, and the order's cellphone is only a fallback. Both stay null when neither exists.
     */
    private Integer mCustomerId;
    private String mCellphone;
    private final List<String> mRewardIds;

    public SumupRewardsProcessing(DBOrder order, List<DBDiscount> redeemedRewards) {
        mOrderMobileId = order.mobileId;
        // The cast narrows the order's estimated reward points to an int before they are sent.
        mPoints = (int)order.getEstimatedRewardPoints();
        mRewardIds = extractRedeemedRewardIds(order, redeemedRewards);

        DBCustomer customer = order.getCustomer();
        if (customer != null && DBCustomer.isValidSyncedCustomer(customer)) {
            mCustomerId = customer.id;
        } else {
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
                mCellphone = customerInfo.cellPhone;
            }
        }

        String statusText = LocalizationManager.getString(R.string.redeeming_sumup_rewards);
        setTitle(statusText);

        SimpleStatusPostProcessingFragment fragment = new SimpleStatusPostProcessingFragment();
        fragment.setStatusText(statusText);

        setFragment(fragment);
    }

    /**
     * Maps each redeemed discount to the redemption uid of the matching reward offered on the
     * order, looked up by the discount's external id. Discounts without an external id, with no
     * matching reward, or whose reward has no redemption uid are skipped; for example, discounts
     * with external ids a and b, where only a matches a reward with uid r1, give [r1].
     */
    private List<String> extractRedeemedRewardIds(DBOrder order, List<DBDiscount> redeemedRewards) {
        List<String> result = new ArrayList<>();
        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        if (customerInfo == null) return result;
        List<CustomerInfo.RewardInfo> orderAvailableRewards = customerInfo.getRewards();
        // With no customer info or no offered rewards the result is empty, and redeemedRewards is
        // never read.
        if (orderAvailableRewards.isEmpty()) return result;

        for (DBDiscount discount: redeemedRewards) {
            if (TextUtils.isEmpty(discount.externalId)) {
                continue;
            }

            CustomerInfo.RewardInfo reward = CustomerInfo.getRewardByUId(orderAvailableRewards, discount.externalId);
            if (reward != null && !TextUtils.isEmpty(reward.redemptionUid)) {
                result.add(reward.redemptionUid);
            }
        }

        return result;
    }

    @Override
    public void onInit() {
        execute();
    }

    @Override
    public void execute() {
        AddSumupTransactionTask task = new AddSumupTransactionTask(mCustomerId, mCellphone, mOrderMobileId, mPoints, mRewardIds, new TaskWithResultCompletionListener<AddSumupTransactionTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, AddSumupTransactionTask.Response response) {
                if (!success) {
                    ICAlertDialog.error(errorMessage);
                    // goBack clicks the back button, so onStop runs and the fragment is popped;
                    // onSuccess is not called on this path.
                    goBack();
                } else {
                    if (response != null && !TextUtils.isEmpty(response.id)) {
                        // The mapping is posted to the UI thread, and onSuccess runs right after
                        // without waiting for it; a response without an id still counts as
                        // success.
                        ThreadsHelper.runOnUiThread(() -> DBExternalMapping.createForSumUpOrder(response.id, mOrderMobileId));
                    }
                    onSuccess();
                }
            }
        });
        task.execute();
    }
}

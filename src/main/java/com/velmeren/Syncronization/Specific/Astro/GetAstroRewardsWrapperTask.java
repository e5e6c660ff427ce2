/*
 * Acts as a web task whose HTTP step is replaced. performHttpRequest hands the customer to
 * AstroRewardsSyncManager.requestAstroRewards, and the callback first reports finish or error
 * through the base task's notify methods. It then passes the success flag, message and rewards on
 * to this task's own listener. getCustomerId exposes the customer's id for ICustomerWebTask.
 */
package com.velmeren.Syncronization.Specific.Astro;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Managers.AstroRewardsSyncManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;
import com.velmeren.isskit.Webservice.ICustomerWebTask;

import java.util.HashMap;
import java.util.List;

/**
 * The customer's Astro rewards as one web task of the register's data loading: runs
 * AstroRewardsSyncManager.requestAstroRewards (the customer's cached rewards, or an upload of the
 * customer and GetAstroRewardsTask) and reports its end as this task's.
 */
public class GetAstroRewardsWrapperTask extends AuthenticatedJsonTask implements ICustomerWebTask {

    private final DBCustomer mCustomer;
    private TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> mListener;
    /**
     * Set by stop and checked first in the callback, so a late reply from the manager neither
     * finishes nor fails a stopped task.
     */
    private boolean mStopped;

    public GetAstroRewardsWrapperTask(DBCustomer customer, TaskWithResultCompletionListener<List<GetAstroRewardsTask.AstroReward>> listener) {
        super(1, "astro/rewards", new HashMap<>());

        mCustomer = customer;
        mListener = listener;
    }

    @Override
    public Integer getCustomerId() {
        return mCustomer.id;
    }

    @Override
    protected void performHttpRequest() {
        AstroRewardsSyncManager.requestAstroRewards(mCustomer, (task, success, message, rewards) -> {
            if (mStopped) {
                return;
            }
            if (success) {
                notifyListenerOfFinish();
            } else {
                // The manager's message becomes the exception's message, and a null message gives
                // an exception without one.
                notifyListenerOfError(new Exception(message));
            }
            if (mListener != null) {
                mListener.onCompleted(this, success, message, rewards);
            }
        });
    }

    @Override
    public void stop() {
        mStopped = true;
        mListener = null;
        super.stop();
    }
}

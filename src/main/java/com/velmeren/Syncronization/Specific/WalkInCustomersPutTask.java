/*
 * Uploads only the given walk-in check-ins, as the single task of a new scenario on a fresh
 * ICSyncManager rather than the shared SyncManager. The constructor records their mobile ids, and
 * both the insert and the update queries are narrowed to those ids.
 */
package com.velmeren.Syncronization.Specific;

import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.isskit.Synchronization.StandardPutTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads some walk-in check-ins (location/walkin/customers) on a sync manager of its own, apart
 * from the regular sync.
 */
public class WalkInCustomersPutTask extends StandardPutTask {

    /**
     * Mobile ids are copied at construction, so later changes to the passed list do not change
     * what is sent.
     */
    private final List<Long> mMobileIds = new ArrayList<>();

    public WalkInCustomersPutTask(List<DBWalkInCustomer> checkIns) {
        super("location/walkin/customers", DBWalkInCustomer.class);
        for (DBWalkInCustomer checkIn : checkIns) {
            mMobileIds.add(checkIn.mobileId);
        }
    }

    public static void runInBackground(List<DBWalkInCustomer> checkIns) {
        ICSyncScenario scenario = new ICSyncScenario();
        scenario.addTask(new WalkInCustomersPutTask(checkIns));
        new ICSyncManager().addSyncScenario(scenario);
    }

    private From onlyGiven(From query) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < mMobileIds.size(); i++) {
            placeholders.append(i == 0 ? "?" : ", ?");
        }
        return query.and("mobileId IN (" + placeholders + ")", mMobileIds.toArray());
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        return onlyGiven(super.getEntitiesToInsertQuery());
    }

    @Override
    protected From getEntitiesToUpdateQuery() {
        return onlyGiven(super.getEntitiesToUpdateQuery());
    }
}

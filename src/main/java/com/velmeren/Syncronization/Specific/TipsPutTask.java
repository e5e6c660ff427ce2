/*
 * Uploads tip rows through the order-child upload path, for the entity class given at
 * construction. Before the inherited preparation, it links payment and time clock ids from their
 * mobile id columns.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.Syncronization.Specific.Orders.OrderChildPutTask;
import com.velmeren.isskit.DB.SyncableEntity;

/**
 * Uploads tips of orders; their payment and time clock get server ids first.
 */
public class TipsPutTask extends OrderChildPutTask {

    public TipsPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    @Override
    protected void prepareEntities() {
        // The entity class must have the paymentId/paymentMobileId and
        // timeClockId/timeClockMobileId columns, because those names are passed here.
        linkParentIds(getEntityClass(), "paymentId", "paymentMobileId", DBPayment.class);
        linkParentIds(getEntityClass(), "timeClockId", "timeClockMobileId", DBTimeClock.class);
        super.prepareEntities();
    }
}

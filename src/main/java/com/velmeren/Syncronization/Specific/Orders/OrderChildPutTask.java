package com.velmeren.Syncronization.Specific.Orders;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.From;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardPutTask;

/**
 * Uploads rows that belong to an order. A row known to its order only by the order's mobile id
 * gets the order's server id first; rows whose order has no server id yet wait for a later sync.
 */
public class OrderChildPutTask extends StandardPutTask {

    public OrderChildPutTask(String resource, Class<? extends SyncableEntity> entityClass) {
        super(resource, entityClass);
    }

    /** Fills idColumn from the parent row whose mobile id is in mobileIdColumn, where it is still empty. */
    public static void linkParentIds(Class<? extends SyncableEntity> childClass, String idColumn, String mobileIdColumn,
                                        Class<? extends SyncableEntity> parentClass) {
        String child = Cache.getTableInfo(childClass).getTableName();
        String parent = Cache.getTableInfo(parentClass).getTableName();
        ActiveAndroid.execSQL(String.format("UPDATE %1$s SET %2$s = (SELECT P.id FROM %4$s AS P WHERE P.mobileId = %1$s.%3$s) "
                + "WHERE %2$s IS NULL AND %3$s IS NOT NULL", child, idColumn, mobileIdColumn, parent));
    }

    @Override
    protected void prepareEntities() {
        linkParentIds(getEntityClass(), "orderId", "orderMobileId", DBOrder.class);
        super.prepareEntities();
    }

    @Override
    protected From getEntitiesToInsertQuery() {
        return super.getEntitiesToInsertQuery().and("orderId IS NOT NULL");
    }

    @Override
    protected From getEntitiesToUpdateQuery() {
        return super.getEntitiesToUpdateQuery().and("orderId IS NOT NULL");
    }
}

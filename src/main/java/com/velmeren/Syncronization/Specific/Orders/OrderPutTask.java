package com.velmeren.Syncronization.Specific.Orders;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.Synchronization.StandardPutTask;

/**
 * Uploads orders; the customer, cash register and previous order known only by mobile id get
 * their server ids first.
 */
public class OrderPutTask extends StandardPutTask {

    public OrderPutTask(String resource) {
        super(resource, DBOrder.class);
    }

    @Override
    protected void prepareEntities() {
        OrderChildPutTask.linkParentIds(DBOrder.class, "customerId", "customerMobileId", DBCustomer.class);
        OrderChildPutTask.linkParentIds(DBOrder.class, "cashRegisterId", "cashRegisterMobileId", DBCashRegister.class);
        OrderChildPutTask.linkParentIds(DBOrder.class, "previousOrderId", "previousOrderMobileId", DBOrder.class);
        super.prepareEntities();
    }
}

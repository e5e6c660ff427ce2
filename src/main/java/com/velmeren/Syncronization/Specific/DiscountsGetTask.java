/*
 * Binds the pos/discounts endpoint to the DBDiscount model and leaves all fetching to
 * StandardGetTask, which receives the caller's params unchanged.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the location's discounts.
 */
public class DiscountsGetTask extends StandardGetTask {

    public DiscountsGetTask(Map<String, Object> params) {
        super("pos/discounts", params, DBDiscount.class);
    }
}

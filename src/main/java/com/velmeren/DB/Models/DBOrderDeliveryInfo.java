package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;

/**
 * A delivery order's place in the driver's optimized route (0 is the first stop). Kept on this
 * device only; the route is worked out again when the driver re-optimizes it.
 */
@Table(name = "DBOrderDeliveryInfo", id = "_id")
public class DBOrderDeliveryInfo extends OrderChildObject {

    @Column
    public Integer routePosition;
}

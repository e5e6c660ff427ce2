package com.velmeren.DB.Models.Derivatives;

import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.DBPayment;

/**
 * A house account payment (device payment method 9), stored in the DBPayment table. It is charged
 * and cancelled through the house account web payment type its custom attributes carry.
 */
@Table(name = "DBPayment", id = "_id")
public class DBAccountPayment extends DBPayment {
}

package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.DB.Models.DBProductService;

import java.util.ArrayList;
import java.util.List;

/**
 * One order line made of tee sheet players who pay the same product at the same price.
 */
public class TeeSheetGroupItem {
    public final DBProductService service;
    public final Double price;
    public final List<TeeSheetCustomer> customers = new ArrayList<>();

    public TeeSheetGroupItem(DBProductService service, Double price) {
        this.service = service;
        this.price = price;
    }

    public void add(TeeSheetCustomer customer) {
        customers.add(customer);
    }
}

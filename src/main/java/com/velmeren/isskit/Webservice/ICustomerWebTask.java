package com.velmeren.isskit.Webservice;

/**
 * A web task made for one customer; the register groups its pending tasks by this id.
 */
public interface ICustomerWebTask {
    Integer getCustomerId();
}

/*
 * Holds a customer's saved addresses, tied to the customer by server and mobile id and to a
 * company. The constructors fill the ids and copy fields from a Shipping.Info, and getCountry and
 * getState look up the referenced rows.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCustomerAddress", id = "_id")
public class DBCustomerAddress extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public String name;

    @Column
    public String address1;

    @Column
    public String address2;

    @Column
    public String city;

    @Column
    public String zipPostal;

    @Column
    public Integer countryId;

    @Column
    public Integer stateProvinceId;

    @Column
    public Double latitude;

    @Column
    public Double longitude;

    /**
     * ActiveAndroid builds loaded rows through this no-argument constructor.
     */
    public DBCustomerAddress() {
        super();
    }

    /**
     * A new address of the customer.
     */
    public DBCustomerAddress(DBCustomer customer, Integer companyId) {
        super();
        this.companyId = companyId;
        // A null customer leaves both customer ids null, while companyId is still set.
        if (customer != null) {
            this.customerId = customer.id;
            this.customerMobileId = customer.mobileId;
        }
    }

    /**
     * An unsaved address of the customer named name, from the shipping info's fields.
     */
    public DBCustomerAddress(DBCustomer customer, Integer companyId, String name, Shipping.Info shippingInfo) {
        this(customer, companyId);
        this.name = name;
        // Without shipping info, only the ids and the name are set; a missing country or state
        // leaves its id null.
        if (shippingInfo != null) {
            this.address1 = shippingInfo.address;
            this.address2 = shippingInfo.address2;
            this.city = shippingInfo.city;
            this.zipPostal = shippingInfo.zip;
            this.countryId = shippingInfo.country == null ? null : shippingInfo.country.id;
            this.stateProvinceId = shippingInfo.state == null ? null : shippingInfo.state.id;
        }
    }

    public DBCountry getCountry() {
        // No lookup is made when the id is null.
        return countryId == null ? null : findById(DBCountry.class, countryId);
    }

    public DBStateProvince getState() {
        return stateProvinceId == null ? null : findById(DBStateProvince.class, stateProvinceId);
    }

    @Override
    public String toString() {
        // Never returns null, so the address can be shown directly in lists of strings.
        return name == null ? "" : name;
    }
}

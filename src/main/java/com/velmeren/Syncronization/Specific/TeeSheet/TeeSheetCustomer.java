/*
 * Holds one tee sheet player as parsed from the check-in JSON, with the green and cart fees and
 * their SKUs. Equality and hashing rest only on customer id, first name, last name and tee time
 * id, so the fee, SKU and guest fields never affect set or map lookups.
 */
package com.velmeren.Syncronization.Specific.TeeSheet;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Objects;

/**
 * A player of a tee time check-in: the customer, and the green and cart fees with their SKUs.
 * Two entries of the same customer, name and tee time are equal.
 */
public class TeeSheetCustomer implements Serializable, Cloneable {
    @Expose public Integer customerId;
    @Expose public String firstName;
    @Expose public String lastName;
    @Expose public boolean isGuest;
    @Expose public int teeTimeId;
    @Expose public Double greenFee;
    @Expose public String greenSku;
    @Expose public Double cartFee;
    @Expose public String cartSku;

    public boolean isGuest() {
        return isGuest;
    }

    public String getPlayerName() {
        // Missing names become empty, and trim removes the leftover space; for example, firstName
        // "Ann" with a null lastName gives "Ann".
        return String.format("%s %s", firstName != null ? firstName : "", lastName != null ? lastName : "").trim();
    }

    @Override
    public TeeSheetCustomer clone() {
        try {
            // Object.clone makes a shallow copy; every field is a primitive, a boxed number or a
            // String, so the copy shares no mutable state with the original.
            return (TeeSheetCustomer) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TeeSheetCustomer)) {
            return false;
        }
        TeeSheetCustomer customer = (TeeSheetCustomer) other;
        return Objects.equals(customerId, customer.customerId) && Objects.equals(firstName, customer.firstName)
                && Objects.equals(lastName, customer.lastName) && Objects.equals(teeTimeId, customer.teeTimeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customerId, firstName, lastName, teeTimeId);
    }
}

/*
 * Gathers the waiver text a customer must sign, either for one order item or for a booking. It
 * also records the ids of the customer and of the item or booking the waiver belongs to, and
 * carries the captured signature back. Each constructor resolves a valid customer, builds a list
 * of WaiversData entries (title, terms text and terms id), and records which entity type the
 * waiver applies to. The object is Serializable so it can be passed whole, and the signature and
 * signed flag are filled in later through their setters.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.FranposEntityType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WaiverInfo implements Serializable {
    public static final String CUSTOMER_DISPLAY_WAIVER_INFO_KEY = "CUSTOMER_DISPLAY_WAIVER_INFO_KEY";
    public static final String CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE = "CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE";

    public static final String POPUP_WAIVER_INFO_DID_ARRIVE = "POPUP_WAIVER_INFO_DID_ARRIVE";

    private List<WaiversData> mWaiversData;
    private Integer mEntityId;
    private Long mEntityMId;
    private FranposEntityType mEntityType;

    private Integer mCustomerId;
    private Long mCustomerMobileId;
    private boolean mIsInitializedFromCart;

    public boolean isInitializedFromCart() {
        return mIsInitializedFromCart;
    }
    public WaiverInfo(final DBOrderItem item) { this(item, false); }
    public WaiverInfo(final DBOrderItem item, boolean isInitializedFromCart) {
        // Only the waiver's active terms are used; an item with no waiver, or a waiver without
        // active terms, fails with IllegalArgumentException before any field is set.
        final DBWaiverTerms waiverTerms = item.getWaiver() == null ? null : item.getWaiver().getActiveTerms();
        if (waiverTerms == null) {
            throw new IllegalArgumentException("Waiver Terms cannot be null");
        }
        DBCustomer customer = getValidCustomer(item);
        // When neither the item nor its order has a valid customer, an error alert is shown and
        // construction returns early with every field at its default, so getWaiversData and the id
        // getters return null.
        if (customer == null) {
            ICAlertDialog.error("Invalid customer."); // FIXME: Localize
            return;
        }
        mWaiversData = new ArrayList<>();
        final String stat =item.getWaiver().statement;
        // The item path always yields exactly one entry; for example, statement "Release" and item
        // name "Kayak" give the title "Release for Kayak".
        final String mWaiverTitle = String.format("%s for %s", stat, item.name);

        mWaiversData.add(new WaiversData(mWaiverTitle, waiverTerms.terms, waiverTerms.id));

        mCustomerId = customer.id;
        mCustomerMobileId = customer.mobileId;
        // Only the item's mobile id is recorded here, so getEntityId returns null for order-item
        // waivers.
        mEntityMId = item.mobileId;
        mEntityType = FranposEntityType.OrderItems;

        this.mIsInitializedFromCart = isInitializedFromCart;

    }

    public WaiverInfo(final DBBooking booking, final List<DBWaiverTerms> waiverTerms) {
        DBCustomer customer = booking.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            ICAlertDialog.error("Invalid customer."); // FIXME: Localize
            return;
        }
        mWaiversData = new ArrayList<>();
        // One entry is added per terms record whose waiver is found by waiverId; terms with no
        // matching waiver are skipped, so the list may be shorter than the input or empty. Titles
        // use the customer's full name instead of an item name.
        for (DBWaiverTerms terms : waiverTerms) {
            DBWaiver waiver = SyncableEntity.findById(DBWaiver.class, terms.waiverId);
            if (waiver == null) {
                continue;
            }
            final String waiverTitle = String.format("%s for %s", waiver.statement, customer.getFullName());
            mWaiversData.add(new WaiversData(waiverTitle, terms.terms, terms.id));
        }

        mCustomerId = customer.id;
        mCustomerMobileId = customer.mobileId;
        mEntityMId = booking.mobileId;
        mEntityId = booking.id;
        mEntityType = FranposEntityType.Bookings;
    }

    /**
     * Prefers the item's own customer and falls back to the order's customer; returns null when
     * neither passes isValidCustomer or the item has no order.
     */
    private DBCustomer getValidCustomer(final DBOrderItem item) {
        DBCustomer customer = item.getCustomer();
        if (!DBCustomer.isValidCustomer(customer)) {
            DBOrder order = item.getOrder();
            if (order != null && DBCustomer.isValidCustomer(order.getCustomer())) {
                customer = order.getCustomer();
            }
            else {
                customer = null;
            }
        }
        return customer;
    }
    public List<WaiversData> getWaiversData() {
        return mWaiversData;
    }

    public Integer getEntityId() {
        return mEntityId;
    }

    public FranposEntityType getEntityType() {
        return mEntityType;
    }

    private String mSignature;
    private boolean isSigned;

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public void setSigned(boolean signed) {
        isSigned = signed;
    }

    public Integer getCustomerId() {
        return mCustomerId;
    }

    public long getCustomerMobileId() {
        return mCustomerMobileId;
    }

    public Long getEntityMId() {
        return mEntityMId;
    }

    /**
     * Immutable entry for one waiver to present: display title, terms text and the id of the terms
     * version shown.
     */
    public static class WaiversData implements Serializable {
        private final String mTitle;
        private final String mTerms;
        private final Integer mTermsId;

        public WaiversData(final String title, final String terms, final Integer termsId) {
            mTitle = title;
            mTerms = terms;
            mTermsId = termsId;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getTerms() {
            return mTerms;
        }

        public Integer getTermsId() {
            return mTermsId;
        }
    }
}

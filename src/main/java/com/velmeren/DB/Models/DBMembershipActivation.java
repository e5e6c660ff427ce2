/*
 * Records a membership or subscription activation tied to an order item. It is built either from
 * the order item at sale time or from stored membership info. Both constructors take the
 * membership flag and pay frequency from the linked product service and keep the field defaults
 * when that service is null. Term, frequency id and shipping option are read and written together
 * through DBProductService.SubscriptionOption.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.sql.Date;

@Table(id = "_id", name = "DBMembershipActivation")
public class DBMembershipActivation extends OrderAndOrderItemChildObject {
    @Column
    public boolean isMembership;
    @Column
    public int payFrequencyId;
    @Column
    public Integer customerId;
    @Column
    public Long customerMobileId;
    @Column
    public Integer employeeId;
    @Column
    public Date creationDate;
    @Column
    public Integer productId;
    @Column
    public Integer creditCardTokenId;
    @Column
    public Long creditCardTokenMobileId;
    /**
     * New activations renew automatically unless this is set to false.
     */
    @Column
    public boolean autoRenew = true;
    @Column
    public String membershipId;
    /**
     * Taken from the user session each time an instance is created, before any constructor body
     * runs.
     */
    @Column
    public Integer companyId = UserSession.getInstance().getCurrentCompanyId();
    @Column
    public int term;
    @Column
    public double price;
    @Column
    public Integer shippingOptionId;

    public DBMembershipActivation(){}

    /**
     * With no product service it returns with only the field defaults set. The order link is set
     * only when the item has an order.
     */
    public DBMembershipActivation(DBOrderItem orderItem){
        this();

        DBProductService productService = orderItem.getProductService();
        if (productService == null) {
            return;
        }

        this.isMembership = productService.getMembershipType() == DBProductService.MembershipType.Membership;
        DBProductService.MembershipFrequencyType frequencyType = productService.getMembershipFrequencyType();
        this.payFrequencyId = frequencyType.getId();
        if (isMembership) {
            // memberships get a randomly generated membership id
            this.membershipId = String.valueOf(SyncableEntity.getRandomNumber());
        }
        this.price = orderItem.getPrice();
        this.setOrderItem(orderItem);
        if (orderItem.getOrder() != null) {
            this.setOrder(orderItem.getOrder());
        }
    }

    /**
     * creationDate takes the info's nextChargeDate, and the membership id is copied only for
     * memberships. Customer ids are copied only when DBCustomer.isValidCustomer accepts the
     * customer; otherwise they stay null.
     */
    public DBMembershipActivation(DBMembershipInfo membershipInfo){
        this();

        DBProductService productService = membershipInfo.getProductService();
        if (productService == null) {
            return;
        }

        this.isMembership = productService.getMembershipType() == DBProductService.MembershipType.Membership;
        DBProductService.MembershipFrequencyType frequencyType = productService.getMembershipFrequencyType();
        this.payFrequencyId = frequencyType.getId();
        this.employeeId = UserSession.getInstance().getCurrentUserId();
        this.creationDate = membershipInfo.nextChargeDate;
        this.productId = membershipInfo.productId;
        this.creditCardTokenId = membershipInfo.creditCardTokenId;
        if (this.isMembership) {
            this.membershipId = membershipInfo.membershipId;
        }

        DBCustomer customer = membershipInfo.getCustomer();
        if (DBCustomer.isValidCustomer(customer)) {
            this.customerId = customer.id;
            this.customerMobileId = customer.mobileId;
        }

        this.term = membershipInfo.getTerm();
        this.price = membershipInfo.price;
    }

    public DBProductService.MembershipFrequencyType getFrequencyType(){
        return DBProductService.MembershipFrequencyType.fromId(this.payFrequencyId);
    }

    /**
     * Returns null whenever there is no current company or memberships are disabled, without
     * querying; otherwise it returns the single row linked by the item's mobileId, or null.
     */
    public static DBMembershipActivation getForOrderItem(DBOrderItem orderItem){
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || !currentCompany.enableMembership) {
            return null;
        }
        return new Select()
            .from(DBMembershipActivation.class)
            .where("orderItemMobileId = ?", orderItem.mobileId)
            .executeSingle();
    }

    public DBProductService.SubscriptionOption getSubscriptionOption() {
        return new DBProductService.SubscriptionOption(term, DBProductService.MembershipFrequencyType.fromId(payFrequencyId), shippingOptionId);
    }

    /**
     * Overwrites term, payFrequencyId and shippingOptionId from the option in a single call, so
     * the three fields always come from the same option.
     */
    public void setSubscriptionOption(DBProductService.SubscriptionOption subscriptionOption) {
        this.term = subscriptionOption.getFrequency();
        this.payFrequencyId = subscriptionOption.getPeriod().getId();
        this.shippingOptionId = subscriptionOption.getShippingOptionId();
    }

    /**
     * True for every period except None, including an unknown payFrequencyId if fromId maps it to
     * a listed period.
     */
    public boolean hasActiveFrequency(){
        DBProductService.SubscriptionOption subscriptionOption = getSubscriptionOption();
        return subscriptionOption.getPeriod() != DBProductService.MembershipFrequencyType.None;
    }
}

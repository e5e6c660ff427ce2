/*
 * Records one discount applied to an order or an order item, copying the discount's name, code,
 * rate and amount type at the time of applying. The source discount can be resolved later by
 * server id or mobile id, or rebuilt from that copy. Two factories build item-level rows, whose
 * amount is recomputed for the item, and order-level rows, whose amount and group come from the
 * caller. The assignment type is stored as an id and read back through AssignmentType.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBOrderDiscount", id = "_id")
public class DBOrderDiscount extends OrderAndOrderItemChildObject {

    public enum AssignmentType {
        AssignedToOrder(1),
        AssignedToItem(2),
        AssignedAutomatically(3);

        private int mId;

        public int getId() { return mId; }

        AssignmentType(int id) { mId = id; }

        /**
         * A null or unknown id falls back to AssignedToOrder, so rows without a stored type read
         * as order-level.
         */
        public static AssignmentType fromId(Integer id) {
            for(AssignmentType type : AssignmentType.values()) {
                if(id != null && id.equals(type.getId())) {
                    return type;
                }
            }

            return AssignedToOrder;
        }
    }

    @Column
    public Integer discountId;

    @Column
    public Long discountMobileId;

    @Column
    public Integer managerEmployeeId;

    @Column
    public String code;

    @Column
    public String name;

    @Column
    public double amount;

    @Column
    public Integer amountType;

    @Column
    public double rate;

    @Column
    public Boolean usePercentage;

    @Column
    public Integer paymentId;

    @Column
    public Long paymentMobileId;

    @Column
    public Integer orderGroup;

    @Column
    public Integer applyOrder;

    @Column
    public Integer quantity;

    @Column
    public double reservedAmount;

    // Not stored
    private boolean isOrderPackageItemProcessed = false;

    @Column
    public Integer assignmentType;

    /**
     * This flag is not a column, so it resets to false whenever the row is reloaded.
     */
    public boolean isOrderPackageItemProcessed() {
        return isOrderPackageItemProcessed;
    }

    public void setOrderPackageItemProcessed(boolean orderPackageItemProcessed) {
        isOrderPackageItemProcessed = orderPackageItemProcessed;
    }

    @Column
    public String externalId;

    private DBDiscount mDiscount;

    public DBOrderDiscount() {
        super();
    }

    /**
     * A null stored value reads as AssignedToOrder.
     */
    public AssignmentType getAssignmentType() {
        return AssignmentType.fromId(assignmentType);
    }

    /**
     * The argument must be non-null, since its id is read directly.
     */
    public void setAssignmentType(AssignmentType assignmentType) {
        this.assignmentType = assignmentType.getId();
    }

    /**
     * setDiscount runs first so the discount snapshot is in place before the order item and order
     * links are set.
     */
    public DBOrderDiscount(DBDiscount discount, DBOrderItem orderItem, DBOrder order) {
        this();
        setDiscount(discount);
        setOrderItem(orderItem);
        setOrder(order);
    }

    /**
     * Returns the cache if present. With a server id it loads by that id, and a miss leaves the
     * cache empty so the next call queries again. Without one it tries the mobile id, then
     * rebuilds an unsaved discount from the stored rate, type, name and code. It then copies the
     * mobile id across in whichever direction is missing, keeping the two in step.
     */
    public DBDiscount getDiscount() {
        if(mDiscount != null) {
            return mDiscount;
        }

        if(discountId == null) {
            if(discountMobileId != null) {
                mDiscount = DBDiscount.findByMobileId(DBDiscount.class, discountMobileId);
            }

            if(mDiscount == null) {
                mDiscount = new DBDiscount(rate, DBDiscount.AmountType.fromValue(amountType), name, code);
            }

            if(discountMobileId == null) {
                discountMobileId = mDiscount.mobileId;
            } else {
                mDiscount.mobileId = discountMobileId;
            }
        } else {
            mDiscount = DBDiscount.findById(DBDiscount.class, discountId);
        }
        return mDiscount;
    }

    public void setDiscount(DBDiscount discount) {
        // An id that is null, 0 or negative is stored as null, so getDiscount resolves through the
        // mobile id or the snapshot instead.
        discountId = (discount.id != null && discount.id > 0) ? discount.id : null;
        discountMobileId = discount.mobileId;
        name = discount.getFormattedName();
        code = discount.couponCode;
        // rate takes the discount's configured amount, such as 10 for 10 percent, while the amount
        // column holds the money actually deducted.
        usePercentage = (discount.getAmountType() == DBDiscount.AmountType.Percentage);
        amountType = discount.amountType;
        rate = discount.amount;
        paymentMobileId = discount.paymentMobileId;
        managerEmployeeId = discount.getManagerEmployeeId();
        mDiscount = discount;
    }

    /**
     * Replaces only the type and rate; the deducted amount is set separately by the callers.
     */
    public void setAmountDetails(DBDiscount.DiscountAmountDetails amountDetails) {
        amountType = amountDetails.amountType.getValue();
        rate = amountDetails.rate;
    }

    /**
     * The type, rate and amount come from calculateAmount for this item and subtotal. The row is
     * marked as item-assigned with quantity 1.
     */
    public static DBOrderDiscount getForItem(DBDiscount discount, DBDiscount.DiscountAmountDetails amountDetails, DBOrderItem orderItem, DBOrder order, double subTotal, int applyOrder) {
        DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, order);
        DBDiscount.DiscountAmountDetails itemAmountDetails = discount.calculateAmount(orderItem, subTotal);
        orderDiscount.setAmountDetails(itemAmountDetails);
        orderDiscount.amount = itemAmountDetails.amount;
        orderDiscount.setAssignmentType(AssignmentType.AssignedToItem);
        orderDiscount.applyOrder = applyOrder;
        orderDiscount.quantity = 1;
        return orderDiscount;
    }

    /**
     * Uses the caller's amount details and amount as given. It records applyOrder and orderGroup
     * and marks the row as order-assigned with quantity 1.
     */
    public static DBOrderDiscount getForOrder(DBDiscount discount, DBDiscount.DiscountAmountDetails amountDetails, double amount, DBOrderItem orderItem, DBOrder order, int applyOrder, int orderGroup) {
        DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, order);
        orderDiscount.setAmountDetails(amountDetails);
        orderDiscount.amount = amount;
        orderDiscount.setAssignmentType(AssignmentType.AssignedToOrder);
        orderDiscount.applyOrder = applyOrder;
        orderDiscount.orderGroup = orderGroup;
        orderDiscount.quantity = 1;
        return orderDiscount;
    }

    @Override
    public String toString() {
        // Gives a debug string such as "...:Promo:type:1:rate:10.0:amount:5.0:order:123", adding
        // the order and item mobile ids only when they are set.
        return String.format("%s:%s:type:%s:rate:%s:amount:%s",
                super.toString(), name, amountType, rate, amount)
                + (orderMobileId != null ? (":order:" + orderMobileId) : "")
                + (orderItemMobileId != null ? (":item:" + orderItemMobileId) : "");
    }
}

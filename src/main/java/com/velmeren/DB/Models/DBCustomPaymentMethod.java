package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment method the company defines itself (e.g. a voucher or a store's own gift cards).
 */
@Table(name = "DBCustomPaymentMethod", id = "_id")
public class DBCustomPaymentMethod extends SyncableEntity {
    private static List<DBCustomPaymentMethod> sCurrentList;

    @Column
    public String name;

    @Column
    public boolean isActive;

    @Column
    public boolean allowSale;

    @Column
    public boolean allowRefund;

    @Column
    public boolean requireAuthCode;

    @Column
    public boolean requireSignature;

    @Column
    public boolean isGiftCardBased;

    @Column
    public boolean giftCardAllowMultipleUsage;

    @Column
    public Integer giftCardExpirationTerm;

    /**
     * The company's methods that are not deleted, active or not, read once and kept until
     * invalidateCurrentList.
     */
    public static synchronized List<DBCustomPaymentMethod> getCurrentList() {
        if (sCurrentList == null) {
            sCurrentList = new Select().from(DBCustomPaymentMethod.class).where("isDeleted = 0").orderBy("name").execute();
        }
        return sCurrentList;
    }

    public static synchronized void invalidateCurrentList() {
        sCurrentList = null;
    }

    /**
     * The active methods that work as gift cards.
     */
    public static List<DBCustomPaymentMethod> getAllBasedOnGiftCard() {
        List<DBCustomPaymentMethod> result = new ArrayList<>();
        for (DBCustomPaymentMethod method : getCurrentList()) {
            if (method.isActive && method.isGiftCardBased) {
                result.add(method);
            }
        }
        return result;
    }
}

package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;

/**
 * Why and how a refunded item came back: the return reason and disposition, and for food the
 * health risk, best-by date and lot code.
 */
@Table(name = "DBRefundDetails", id = "_id")
public class DBRefundDetails extends OrderAndOrderItemChildObject {

    public enum HealthyRisk {
        Yes(1, R.string.app_general_yes),
        No(2, R.string.app_general_no);

        private final int mId;
        private final int mTitleRes;

        HealthyRisk(int id, int titleRes) {
            mId = id;
            mTitleRes = titleRes;
        }

        public int getId() {
            return mId;
        }

        /**
         * Null or an unknown id gives null.
         */
        public static HealthyRisk fromId(Integer id) {
            for (HealthyRisk risk : values()) {
                if (id != null && id == risk.mId) {
                    return risk;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    @Column
    public Integer reasonId;

    @Column
    public String reasonName;

    @Column
    public Integer dispositionId;

    @Column
    public String dispositionName;

    @Column
    public Integer healthRiskId;

    @Column
    public Date bestByDate;

    @Column
    public String lotCode;

    public static List<HealthyRisk> getHealthyRisks() {
        return Arrays.asList(HealthyRisk.values());
    }

    /**
     * The item's details, deleted ones included, matched by the item's mobile id and, once it has
     * one, its server id.
     */
    public static DBRefundDetails getForOrderItem(DBOrderItem orderItem) {
        From query = new Select().from(DBRefundDetails.class).where("orderItemMobileId = ?", orderItem.mobileId);
        if (orderItem.id != null) {
            query.or("orderItemId = ?", orderItem.id);
        }
        return query.executeSingle();
    }

    public static List<DBRefundDetails> getForOrder(DBOrder order) {
        return new Select().from(DBRefundDetails.class).where("orderMobileId = ?", order.mobileId).execute();
    }
}

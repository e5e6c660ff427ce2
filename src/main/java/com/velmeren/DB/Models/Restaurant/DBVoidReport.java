/*
 * Records the void of a whole order or of one order item as a stored row, and finds those rows
 * again. The two public factory methods choose the entity type and take the id, mobile id, total
 * and quantity from the voided object. They pass these to one private create method. That method
 * adds the reason, the signed-in user and company from UserSession, the approver and the current
 * time, then saves the row before returning it.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;

import java.sql.Date;
import java.util.List;

/**
 * A record of a voided order (entity type 0) or order item (entity type 1): what was voided, for
 * how much, why, by whom and who approved it.
 */
@Table(name = "DBVoidReport", id = "_id")
public class DBVoidReport extends SyncableEntity {
    /**
     * These are the values stored in entityType; callers of getAllWithEntityMobileId pass the same
     * numbers to find the matching rows.
     */
    private static final int ENTITY_TYPE_ORDER = 0;
    private static final int ENTITY_TYPE_ORDER_ITEM = 1;

    @Column
    public int entityType;

    @Column
    public Integer entityId;

    /**
     * Indexed because getAllWithEntityMobileId filters on this column.
     */
    @Column(index = true)
    public Long entityMobileId;

    @Column
    public double amount;

    @Column
    public double quantity;

    @Column
    public Integer voidReasonId;

    /**
     * The reason's name is copied into the row next to its id, so the row holds the name itself.
     */
    @Column
    public String voidReasonName;

    @Column
    public Integer employeeId;

    @Column
    public Integer approvedByEmployeeId;

    @Column
    public Integer companyId;

    @Column
    public Date createdOn;

    public static DBVoidReport createForOrder(DBOrder order, DBVoidReason voidReason, DBEmployee approvedBy) {
        // A whole order is always recorded with quantity 1 and the order total as its amount.
        return create(ENTITY_TYPE_ORDER, order.id, order.mobileId, order.total, 1, voidReason, approvedBy);
    }

    public static DBVoidReport createForOrderItem(DBOrderItem orderItem, DBVoidReason voidReason, DBEmployee approvedBy) {
        return create(ENTITY_TYPE_ORDER_ITEM, orderItem.id, orderItem.mobileId, orderItem.total, orderItem.quantity, voidReason, approvedBy);
    }

    private static DBVoidReport create(int entityType, Integer entityId, Long entityMobileId, double amount, double quantity,
                                       DBVoidReason voidReason, DBEmployee approvedBy) {
        DBVoidReport report = new DBVoidReport();
        report.entityType = entityType;
        report.entityId = entityId;
        report.entityMobileId = entityMobileId;
        report.amount = amount;
        report.quantity = quantity;
        // With no reason given, both reason columns stay null; a null approvedBy likewise leaves
        // approvedByEmployeeId null.
        if (voidReason != null) {
            report.voidReasonId = voidReason.id;
            report.voidReasonName = voidReason.name;
        }
        // The employee is whoever is signed in when the report is created, which may differ from
        // the approver.
        report.employeeId = UserSession.getInstance().getCurrentUserId();
        report.approvedByEmployeeId = approvedBy != null ? approvedBy.id : null;
        report.companyId = UserSession.getInstance().getCurrentCompanyId();
        report.createdOn = DateUtil.sqlNow();
        // The row is saved here, so every report a factory method returns is already stored.
        report.saveWithoutRelations();
        return report;
    }

    /**
     * Matches on the mobile id, not on entityId, together with the entity type.
     */
    public static List<DBVoidReport> getAllWithEntityMobileId(int entityType, Long entityMobileId) {
        return new Select().from(DBVoidReport.class)
                .where("entityType = ?", entityType)
                .and("entityMobileId = ?", entityMobileId)
                .execute();
    }
}

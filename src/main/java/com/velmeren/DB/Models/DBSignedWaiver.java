/*
 * Records a customer's signed waiver against an order item or booking, keeping both server and
 * mobile ids for the customer and for the signed entity. Lookups accept a match on the mobile id
 * or, when it is valid, the server id. Creation writes one row per signed waiver term found in a
 * WaiverInfo.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FranposEntityType;

import java.sql.Date;
import java.util.List;

@Table(id = "_id", name = "DBSignWaiver")
public class DBSignedWaiver extends SyncableEntity {

    @Column
    public Integer customerId;

    @Column
    public Long customerMId;

    @Column
    public Integer waiverTermsId;

    @Column
    public Integer companyId;

    @Column
    public Date signDate;

    @Column
    public String customerSignature;

    @Column
    public Integer signedForEntityId;

    @Column
    public Long signedForEntityMId;

    @Column
    public Integer signedForEntityType;

    /**
     * A null mobile id is replaced by 0 so the bound parameter is never null. The server id joins
     * the OR only when the inherited isValidEntityId accepts it; deleted rows are kept only when
     * addDeleted is true, and results are limited to the order-item entity type.
     */
    public static List<DBSignedWaiver> getForOrderItem(DBOrderItem orderItem, boolean addDeleted) {
        Long mobileId = orderItem.mobileId == null ? 0L : orderItem.mobileId;
        From query = new Select()
                .from(DBSignedWaiver.class);

        if (isValidEntityId(orderItem.id)) {
            query.where("(signedForEntityMId = ? OR signedForEntityId = ?)", mobileId, orderItem.id);
        } else {
            query.where("signedForEntityMId = ?", mobileId);
        }
        if (!addDeleted) {
            query.and("isDeleted = 0");
        }
        query.and("signedForEntityType = ?", FranposEntityType.OrderItems.id);

        return query.execute();
    }

    /**
     * Matches the customer mobile id (0 when null) and, for a valid server id, also customerId
     * through OR; no isDeleted condition is applied here.
     */
    public static List<DBSignedWaiver> getForCustomer(DBCustomer customer) {
        From query = new Select()
                .from(DBSignedWaiver.class)
                .where("customerMId = ?", customer.mobileId == null ? 0L : customer.mobileId);

        if (isValidEntityId(customer.id)) {
            query.or("customerId = ?", customer.id);
        }

        return query.execute();
    }

    public static void createForOrderItem(WaiverInfo waiverInfo) {
        createForEntity(waiverInfo, FranposEntityType.OrderItems.id);
    }

    public static void createForBooking(WaiverInfo waiverInfo) {
        createForEntity(waiverInfo, FranposEntityType.Bookings.id);
    }

    /**
     * Each WaiversData entry yields its own row sharing the customer, signature, entity ids and
     * sign time but carrying its own terms id; markAsUpdated runs before saveWithoutRelations so
     * each row is saved already flagged.
     */
    private static void createForEntity(WaiverInfo waiverInfo, int entityType) {
        for (WaiverInfo.WaiversData waiversData : waiverInfo.getWaiversData()) {
            DBSignedWaiver signedWaiver = new DBSignedWaiver();

            signedWaiver.customerId = waiverInfo.getCustomerId();
            signedWaiver.customerMId = waiverInfo.getCustomerMobileId();
            signedWaiver.waiverTermsId = waiversData.getTermsId();
            signedWaiver.companyId = UserSession.getInstance().getCurrentCompanyId();
            signedWaiver.signDate = DateUtil.sqlNow();
            signedWaiver.customerSignature = waiverInfo.getSignature();
            signedWaiver.signedForEntityId = waiverInfo.getEntityId();
            signedWaiver.signedForEntityMId = waiverInfo.getEntityMId();
            signedWaiver.signedForEntityType = entityType;
            signedWaiver.markAsUpdated();
            signedWaiver.saveWithoutRelations();
        }
    }
}

/*
 * Holds customer types, each owned by a company or shared when companyId is null; the static query
 * and the instance check both apply that rule to the signed-in company.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.List;

@Table(name = "DBCustomerType", id = "_id")
public class DBCustomerType extends SyncableEntity {
    @Column
    public String name;

    @Column
    public Integer companyId;

    @Column
    public boolean isDefaultType;

    @Column
    public boolean defaultPayLaterState;

    @Column
    public Integer displayOrder;

    /**
     * The types of the current company and the shared ones (no company), default first.
     */
    public static List<DBCustomerType> getCompanyCustomerTypes() {
        // isDefaultType DESC puts the default type first, then the rest by display position and
        // name.
        return new Select().from(DBCustomerType.class)
                .where("isDeleted = 0")
                .and("(companyId IS NULL OR companyId = ?)", UserSession.getInstance().getCurrentCompanyId())
                .orderBy("isDefaultType DESC, displayOrder, name")
                .execute();
    }

    public boolean isCurrentCompanyCustomerType() {
        // A shared type, with a null companyId, counts as the current company's.
        return companyId == null || companyId == UserSession.getInstance().getCurrentCompanyId();
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}

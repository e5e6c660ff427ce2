/*
 * Maps an access permission to a permission rule with an allow flag. hasPermission answers a
 * yes-or-no question by checking whether a matching row exists that both allows access and is not
 * deleted.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(id = "_id", name = "DBAccessPermissionRulesMaps")
public class DBAccessPermissionRulesMaps extends SyncableEntity {
    public static final String COLUMN_NAME_ACCESS_PERMISSION_ID = "accessPermissionId";
    public static final String COLUMN_NAME_ACCESS_PERMISSION_RULE_ID = "accessPermissionRuleId";

    @Column
    public Integer accessPermissionId;

    @Column
    public Integer accessPermissionRuleId;

    @Column
    public boolean allowAccess;

    /**
     * A null permission id returns false without querying. For ids 5 and 12, the result is true
     * only if a row carries both ids with allowAccess 1 and isDeleted 0.
     */
    public static boolean hasPermission(Integer permissionId, int permissionRuleId) {
        if (permissionId == null) return false;

        return new Select().from(DBAccessPermissionRulesMaps.class)
                .where(COLUMN_NAME_ACCESS_PERMISSION_ID + " = ?", permissionId)
                .and(COLUMN_NAME_ACCESS_PERMISSION_RULE_ID + " = ?", permissionRuleId)
                .and("allowAccess = 1")
                .and("isDeleted = 0")
                .exists();
    }
}

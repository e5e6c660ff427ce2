package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Table(name = "DBGroup", id = "_id")
public class DBGroup extends SyncableEntity {
    @Column
    public String name;

    @Column
    public Integer companyId;

    @Column
    public boolean isDefault;

    @Column
    public Integer checksum;

    @Column
    public String discountCode;

    @Column
    public boolean isTaxExempt;

    @Column
    public boolean isServicesTaxExempt;

    @Column
    public String exemptFromTaxCategoryCodes;

    @Column
    public String servicesExemptFromTaxCategoryCodes;

    /**
     * The groups (lead sources) of the current company and the shared ones, by name.
     */
    public static List<DBGroup> getCompanyGroups() {
        return new Select().from(DBGroup.class)
                .where("isDeleted = 0")
                .and("(companyId IS NULL OR companyId = ?)", UserSession.getInstance().getCurrentCompanyId())
                .orderBy("name")
                .execute();
    }

    public static DBGroup getDefaultGroup() {
        return new Select().from(DBGroup.class)
                .where("isDeleted = 0")
                .and("isDefault = 1")
                .and("(companyId IS NULL OR companyId = ?)", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }

    public boolean isCurrentCompanyGroup() {
        return companyId == null || companyId == UserSession.getInstance().getCurrentCompanyId();
    }

    /**
     * The key loyalty time frames name lead source groups by: the checksum as text.
     */
    public String getGroupKey() {
        return checksum == null ? null : checksum.toString();
    }

    /**
     * The taxes a customer of this group does not pay on services (isService) or products: those
     * whose tax category code is in the comma-separated exempt codes. None unless the group is
     * tax exempt for that kind of item.
     */
    public Set<DBTax> getExemptTaxCategories(boolean isService) {
        Set<DBTax> taxes = new HashSet<>();
        boolean isExempt = isService ? isServicesTaxExempt : isTaxExempt;
        String codes = isService ? servicesExemptFromTaxCategoryCodes : exemptFromTaxCategoryCodes;
        if (!isExempt || TextUtils.isEmpty(codes)) {
            return taxes;
        }
        for (String code : codes.split(",")) {
            String trimmed = code.trim();
            if (trimmed.isEmpty()) continue;
            List<DBTax> categoryTaxes = new Select("DBTax.*").from(DBTax.class)
                    .innerJoin(DBTaxCategory.class).on("DBTaxCategory.id = DBTax.taxCategoryId")
                    .where("DBTax.isDeleted = 0")
                    .and("DBTaxCategory.code = ?", trimmed)
                    .execute();
            taxes.addAll(categoryTaxes);
        }
        return taxes;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}

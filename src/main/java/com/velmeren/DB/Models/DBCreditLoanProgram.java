/*
 * Holds credit loan program rows per company, with a provider id read through the Provider enum;
 * currentCreditLoanProgram picks one row for the signed-in company.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCreditLoanProgram", id = "_id")
public class DBCreditLoanProgram extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String name;

    @Column
    public Integer providerId;

    public enum Provider {
        None(0),
        Lender(1);

        private final int id;

        Provider(int id) {
            this.id = id;
        }

        /**
         * A null or unknown id maps to None: 1 gives Lender, and 7 gives None.
         */
        public static Provider fromId(Integer id) {
            if (id != null) {
                for (Provider provider : values()) {
                    if (provider.id == id) return provider;
                }
            }
            return None;
        }
    }

    /**
     * The credit loan program of the current company (common/creditloanprograms), or null; a
     * deleted one is returned too, for the caller to check.
     */
    public static DBCreditLoanProgram currentCreditLoanProgram() {
        // Sorting by isDeleted puts rows not deleted first, and _id DESC then takes the newest of
        // those. With deleted row 5 and live row 3, row 3 is returned; with only deleted rows, the
        // newest deleted one is returned.
        return new Select().from(DBCreditLoanProgram.class)
                .where("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .orderBy("isDeleted, _id DESC")
                .executeSingle();
    }

    public Provider getProvider() {
        return Provider.fromId(providerId);
    }
}

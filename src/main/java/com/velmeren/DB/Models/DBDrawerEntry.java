package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.util.List;

/**
 * Cash put into (positive amount) or taken out of (negative amount) the drawer of a cash register
 * outside of sales: cash in/out, change moved to store credit, cash rounding.
 */
@Table(name = "DBDrawerEntry", id = "_id")
public class DBDrawerEntry extends SyncableEntity {

    public enum Type {
        CashInOut(1),
        CashRounding(2),
        StoreCredit(3);

        private final int mId;

        Type(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * The direction chosen on the cash in/out form; its label is shown by the form.
     */
    public enum EntryOption {
        CashIn(R.string.drawer_entry_cash_in),
        CashOut(R.string.drawer_entry_cash_out);

        private final int mTitleRes;

        EntryOption(int titleRes) {
            mTitleRes = titleRes;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleRes);
        }
    }

    @Column
    public double amount;

    @Column
    public String notes;

    @Column
    public Integer entryTypeId = Type.CashInOut.getId();

    @Column(index = true)
    public Integer cashRegisterId;

    @Column(index = true)
    public Long cashRegisterMobileId;

    @Column
    public Integer orderId;

    @Column
    public Long orderMobileId;

    @Column
    public Integer paymentId;

    @Column
    public Long paymentMobileId;

    @Column
    public Integer employeeId;

    @Column
    public Integer companyId;

    @Column
    public Date createdOn;

    /**
     * An entry made on this device and saved without a register goes to the active cash register
     * of this device, by the current user.
     */
    @Override
    public boolean saveWithoutRelations() {
        if (id == null && cashRegisterId == null && cashRegisterMobileId == null) {
            DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
            if (cashRegister != null) {
                cashRegisterId = cashRegister.id;
                cashRegisterMobileId = cashRegister.mobileId;
            }
        }
        if (id == null && createdOn == null) {
            createdOn = DateUtil.sqlNow();
            employeeId = UserSession.getInstance().getCurrentUserId();
            companyId = UserSession.getInstance().getCurrentCompanyId();
        }
        return super.saveWithoutRelations();
    }

    /**
     * Entries of the order that were saved before the order got its server id.
     */
    public static List<DBDrawerEntry> getAllUnlinkedByOrder(DBOrder order) {
        return new Select().from(DBDrawerEntry.class)
                .where("orderMobileId = ?", order.mobileId)
                .and("orderId IS NULL")
                .execute();
    }

    /**
     * Entries of the payment that were saved before the payment got its server id.
     */
    public static List<DBDrawerEntry> getAllUnlinkedByPayment(DBPayment payment) {
        return new Select().from(DBDrawerEntry.class)
                .where("paymentMobileId = ?", payment.mobileId)
                .and("paymentId IS NULL")
                .execute();
    }
}

package com.velmeren.Syncronization.Enablers;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.isskit.Synchronization.SyncTask;

/**
 * Drawer entries go up only once their cash register has a server id. Entries that know the
 * register only by its mobile id get its server id first, when the register has one by now.
 */
public class DrawerEntrySyncTaskEnabler implements SyncTask.Enabler {

    @Override
    public boolean isEnabled() {
        ActiveAndroid.execSQL("UPDATE DBDrawerEntry SET cashRegisterId = "
                + "(SELECT R.id FROM DBCashRegister AS R WHERE R.mobileId = DBDrawerEntry.cashRegisterMobileId) "
                + "WHERE cashRegisterId IS NULL AND cashRegisterMobileId IS NOT NULL");
        return !new Select()
                .from(DBDrawerEntry.class)
                .where("(isInserted = 1 OR isUpdated = 1) AND cashRegisterId IS NULL AND cashRegisterMobileId IS NOT NULL")
                .exists();
    }
}

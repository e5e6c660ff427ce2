package com.velmeren.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The company databases as the app opens them (DBManager.connectToCompanyDB). */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    @Before
    public void setUp() {
        ActivityManagerBase.setup(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }
    }

    @Test
    public void aCompanyDatabaseStoresQueriesUpdatesAndDeletesModels() {
        DBManager.connectToCompanyDB(5);
        assertTrue(DBManager.getCurrentDbPath().endsWith("iConnect_5_v32.db"));
        assertFalse(DBManager.shouldSwitchCompanyDB(5));

        DBTax tax = new DBTax();
        tax.name = "VAT";
        tax.rate = 20;
        assertTrue(tax.saveWithoutRelations());

        DBTax found = new Select().from(DBTax.class).where("name = ?", "VAT").executeSingle();
        assertEquals(20, found.rate, 0);
        found.rate = 21;
        found.saveWithoutRelations();
        assertEquals(21, ((DBTax) new Select().from(DBTax.class).where("rate > ?", 20).executeSingle()).rate, 0);

        found.deleteWithRelations();
        assertFalse(new Select().from(DBTax.class).where("name = ?", "VAT").exists());
    }

    @Test
    public void aNewDatabaseSkipsMigrationsAndAnOldOneIsMigratedOnce() {
        DBManager.connectToCompanyDB(6);
        assertEquals(665, Settings.getInt("COMPANY_DB_VERSION_6_32", 0));
        assertNull(DBTableVersion.getVersionForEntity(DBCompany.class));

        DBTableVersion.setVersionForEntity(DBTableVersion.getEntityClassKey(DBCompany.class), 12L);
        ActiveAndroid.dispose();
        Settings.putInt("COMPANY_DB_VERSION_6_32", 664);
        DBManager.connectToCompanyDB(6);
        // Migration 665 asks for the companies again.
        assertEquals(Long.valueOf(0), DBTableVersion.getVersionForEntity(DBCompany.class));
        assertEquals(665, Settings.getInt("COMPANY_DB_VERSION_6_32", 0));
    }

    @Test
    public void aFailedTransactionBlockLeavesNothing() {
        DBManager.connectToCompanyDB(7);
        try {
            DBManager.runInTransaction(() -> {
                DBTax tax = new DBTax();
                tax.name = "half";
                tax.saveWithoutRelations();
                throw new IllegalStateException("fails midway");
            });
        } catch (IllegalStateException expected) {
            // rolled back
        }
        assertEquals(0, new Select().from(DBTax.class).count());
    }
}

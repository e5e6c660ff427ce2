/*
 * Opens real company databases through DBManager under Robolectric and checks two things: the
 * schema version recorded in Settings, and the rollback of a failed transaction. Each test uses
 * its own company number so their database files stay apart.
 */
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
        // Gives the helpers the Robolectric application before any test opens a database.
        ActivityManagerBase.setup(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The guard limits dispose to runs where a database was actually connected.
        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }
    }

    @Test
    public void aNewDatabaseSkipsMigrationsAndAnOldOneIsMigratedOnce() {
        // A fresh file for company 6 is expected to be recorded at version 665 straight away, with
        // no version row for DBCompany, so no migration step ran on it.
        DBManager.connectToCompanyDB(6);
        assertTrue(DBManager.getCurrentDbPath().endsWith("iConnect_6_v32.db"));
        assertFalse(DBManager.shouldSwitchCompanyDB(6));
        assertEquals(665, Settings.getInt("COMPANY_DB_VERSION_6_32", 0));
        assertNull(DBTableVersion.getVersionForEntity(DBCompany.class));

        // This makes the database look older: a DBCompany version is stored, the connection is
        // closed, and the recorded version is lowered by one to 664. Reconnecting should then run
        // exactly the one step that is missing.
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
            // The tax row saved inside the block must not survive the exception thrown after it.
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

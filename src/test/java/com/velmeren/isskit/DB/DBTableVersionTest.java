/*
 * Checks that sync table versions are stored per company database and survive switching between
 * company files. connect disposes any open ActiveAndroid database before connecting, so one test
 * can move from company 5 to 6 and back. Setting a version twice keeps a single row holding the
 * last value. Resetting one entity sets its version to zero and leaves the other entities'
 * versions as they were.
 */
package com.velmeren.isskit.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.velmeren.DB.DBManager;
import com.velmeren.isskit.Helpers.ActivityManagerBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The table versions the sync asks from, stored in a company database (DBManager.connectToCompanyDB).
 */
@RunWith(RobolectricTestRunner.class)
public class DBTableVersionTest {

    /**
     * Disposes the open database, if any, before connecting, so a test can switch companies within
     * one run.
     */
    private static void connect(int companyId) {
        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }
        DBManager.connectToCompanyDB(companyId);
    }

    @Before
    public void setUp() {
        ActivityManagerBase.setup(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The guard skips the dispose when no test connected a database.
        if (Cache.isInitialized()) {
            ActiveAndroid.dispose();
        }
    }

    @Test
    public void versionsAreStoredAndUpdatedPerCompanyDatabase() {
        connect(5);
        assertNull("no GlobalVersion before the first sync", DBTableVersion.getVersionForEntity("GlobalVersion"));

        DBTableVersion.setVersionForEntity("DBCustomer", 41L);
        DBTableVersion.setVersionForEntity("DBCustomer", 42L);
        assertEquals(Long.valueOf(42), DBTableVersion.getVersionForEntity("DBCustomer"));
        // The second set updates the existing DBCustomer row instead of adding one, so the count
        // is 1.
        assertEquals(1, new Select().from(DBTableVersion.class).where("name = ?", "DBCustomer").count());

        // Another company's file holds its own versions; the first file keeps its rows.
        connect(6);
        assertNull(DBTableVersion.getVersionForEntity("DBCustomer"));
        connect(5);
        assertEquals(Long.valueOf(42), DBTableVersion.getVersionForEntity("DBCustomer"));
    }

    @Test
    public void resetAsksForTheWholeTableAgainAndLeavesOthers() {
        connect(7);
        // The key from getEntityClassKey is the one the class-based reset and lookup below use.
        DBTableVersion.setVersionForEntity(DBTableVersion.getEntityClassKey(DBTableVersion.class), 9L);
        DBTableVersion.setVersionForEntity("DBEmployee", 3L);

        DBTableVersion.resetVersionForEntity(DBTableVersion.class);

        // After the reset the version reads 0 rather than null, so the next download asks for the
        // whole table again.
        assertEquals(Long.valueOf(0), DBTableVersion.getVersionForEntity(DBTableVersion.class));
        assertEquals(Long.valueOf(3), DBTableVersion.getVersionForEntity("DBEmployee"));
    }
}

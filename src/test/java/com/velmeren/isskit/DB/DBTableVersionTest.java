package com.velmeren.isskit.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Configuration;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.util.ReflectionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The table versions the sync asks from, stored in a company database (DBManager itself waits on
 * the model classes of other parts).
 */
@RunWith(RobolectricTestRunner.class)
public class DBTableVersionTest {

    private static void connect(String dbName) {
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName(dbName).addModelClasses(DBTableVersion.class).create(), false);
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    @Test
    public void versionsAreStoredQueriedUpdatedAndDeletedPerCompanyDatabase() {
        connect("iConnect_5_v32.db");
        assertNull("no GlobalVersion before the first sync", DBTableVersion.getVersionForEntity("GlobalVersion"));

        DBTableVersion.setVersionForEntity("DBCustomer", 41L);
        DBTableVersion.setVersionForEntity("DBCustomer", 42L);
        DBTableVersion.setVersionForEntity("GlobalVersion", 1L);
        assertEquals(Long.valueOf(42), DBTableVersion.getVersionForEntity("DBCustomer"));
        assertEquals(1, new Select().from(DBTableVersion.class).where("name = ?", "DBCustomer").count());

        // Another company's file holds its own versions; the first file keeps its rows.
        ActiveAndroid.dispose();
        connect("iConnect_6_v32.db");
        assertNull(DBTableVersion.getVersionForEntity("DBCustomer"));
        ActiveAndroid.dispose();
        connect("iConnect_5_v32.db");
        assertEquals(Long.valueOf(42), DBTableVersion.getVersionForEntity("DBCustomer"));

        DBTableVersion row = new Select().from(DBTableVersion.class).where("name = ?", "GlobalVersion").executeSingle();
        assertEquals(row, Model.load(DBTableVersion.class, row.getId()));
        row.delete();
        assertFalse(new Select().from(DBTableVersion.class).where("name = ?", "GlobalVersion").exists());
    }

    @Test
    public void resetAsksForTheWholeTableAgainAndLeavesOthers() {
        connect("iConnect_7_v32.db");
        DBTableVersion.setVersionForEntity(DBTableVersion.getEntityClassKey(DBTableVersion.class), 9L);
        DBTableVersion.setVersionForEntity("DBEmployee", 3L);

        DBTableVersion.resetVersionForEntity(DBTableVersion.class);

        assertEquals(Long.valueOf(0), DBTableVersion.getVersionForEntity(DBTableVersion.class));
        assertEquals(Long.valueOf(3), DBTableVersion.getVersionForEntity("DBEmployee"));
    }

    @Test
    public void aDuplicateUniqueNameFailsTheSaveAndAFailedTransactionRollsBack() {
        connect("iConnect_8_v32.db");
        DBTableVersion.setVersionForEntity("DBOrder", 1L);
        DBTableVersion duplicate = new DBTableVersion();
        duplicate.name = "DBOrder";
        assertEquals(Long.valueOf(-1), duplicate.save());
        assertNull(duplicate.getId());

        ActiveAndroid.beginTransaction();
        try {
            DBTableVersion.setVersionForEntity("DBPayment", 2L);
        } finally {
            ActiveAndroid.endTransaction();
        }
        assertNull(DBTableVersion.getVersionForEntity("DBPayment"));

        new Delete().from(DBTableVersion.class).where("name = ?", "DBOrder").execute();
        assertEquals(0, new Select().from(DBTableVersion.class).count());
    }

    @Test
    public void theManifestGivesTheSchemaVersionOfTheNewestMigration() {
        assertEquals(Integer.valueOf(665), ReflectionUtils.getMetaData(RuntimeEnvironment.getApplication(), "AA_DB_VERSION"));
        connect("iConnect_9_v32.db");
        assertTrue(Cache.isInitialized());
        assertEquals(665, ActiveAndroid.getDatabase().getVersion());
    }
}

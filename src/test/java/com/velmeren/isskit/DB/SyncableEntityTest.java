/*
 * Exercises SyncableEntity's static import, lookup, edit and delete helpers on DBCustomerType rows
 * in company database 3, which setUp connects and tearDown disposes. Server JSON is matched to
 * rows by id, and a later object for an id already in the same chunk updates the same instance. A
 * row created here and never synced keeps its values against server data. A failed insert is
 * broadcast as FAILED_INSERT_EVENT. Server id mappings are applied by mobile id, and a mapping
 * whose row no longer exists does not stop the ones after it.
 */
package com.velmeren.isskit.DB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Server imports and local edits of an entity (the customer types) in a company database.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncableEntityTest {

    @Before
    public void setUp() {
        ActivityManagerBase.setup(RuntimeEnvironment.getApplication());
        DBManager.connectToCompanyDB(3);
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    @Test
    public void serverRowsAreImportedQueriedEditedAndDeleted() throws Exception {
        // The third object repeats id 7 without a mobileId, so it must update the first row and
        // leave its mobileId 70 in place, as checked after the reload.
        JSONArray server = new JSONArray()
                .put(new JSONObject("{\"id\": 7, \"mobileId\": 70, \"name\": \"first\"}"))
                .put(new JSONObject("{\"id\": 8, \"mobileId\": 80, \"name\": \"second\"}"))
                .put(new JSONObject("{\"id\": 7, \"name\": \"first, updated\"}"));
        List<? extends SyncableEntity> imported = SyncableEntity.replaceFromArray(DBCustomerType.class, server);
        assertEquals(3, imported.size());
        assertSame("a later object of the chunk updates the same row", imported.get(0), imported.get(2));
        // Three objects but only two distinct ids, so two rows.
        assertEquals(2, new Select().from(DBCustomerType.class).count());

        // Disposing and reconnecting drops the objects held since the import, so the lookups below
        // read what was stored.
        ActiveAndroid.dispose();
        setUp();
        DBCustomerType type = SyncableEntity.findById(DBCustomerType.class, 7);
        assertEquals("first, updated", type.name);
        assertEquals(Long.valueOf(70), type.mobileId);
        // Imported rows are not in modified state, unlike the local edit below, which
        // markAsUpdated flags.
        assertFalse(type.isInModifiedState());

        type.name = "edited";
        type.markAsUpdated();
        assertTrue(type.saveWithoutRelations());
        // loadFromDb reads the row again, so the name and isUpdated seen here show that both were
        // saved.
        DBCustomerType reloaded = SyncableEntity.loadFromDb(DBCustomerType.class, type);
        assertEquals("edited", reloaded.name);
        assertTrue(reloaded.isUpdated);

        SyncableEntity.deleteById(DBCustomerType.class, 7);
        // Neither id 7 nor mobileId 70 finds the deleted row, while the other row is still found
        // by its mobileId alone with a null id.
        assertNull(SyncableEntity.findByIdOrMobileId(DBCustomerType.class, 7, 70L));
        assertEquals("second", SyncableEntity.findByIdOrMobileId(DBCustomerType.class, null, 80L).name);
    }

    @Test
    public void aLocallyModifiedRowIsNotOverwrittenByTheServer() throws Exception {
        DBCustomerType local = new DBCustomerType();
        local.name = "local";
        assertTrue(local.saveWithoutRelations());

        // local.mobileId, read after the save, targets the server JSON at this row.
        JSONObject json = new JSONObject().put("mobileId", local.mobileId).put("name", "server");
        DBCustomerType result = SyncableEntity.replaceFromJSON(DBCustomerType.class, json);
        // The row was never synced, so the server's name is ignored both in the returned object
        // and in the stored row.
        assertEquals("local", result.name);
        assertEquals("local", SyncableEntity.findByMobileId(DBCustomerType.class, local.mobileId).name);
    }

    @Test
    public void aFailedInsertIsReportedAndInvalidIdsDeleteNothing() {
        // A one-element array so the anonymous receiver can increment it.
        final int[] failures = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures[0]++;
            }
        };
        BroadcastManager.observeBroadcast(true, SyncableEntity.FAILED_INSERT_EVENT, receiver);
        DBCustomerType first = new DBCustomerType();
        assertTrue(first.saveWithoutRelations());
        DBCustomerType sameMobileId = new DBCustomerType();
        // Reusing first's mobileId makes this insert fail, and the save returns false.
        sameMobileId.mobileId = first.mobileId;
        assertFalse(sameMobileId.saveWithoutRelations());
        // Broadcasts are delivered on the main looper, so it is run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastManager.observeBroadcast(false, SyncableEntity.FAILED_INSERT_EVENT, receiver);
        assertEquals(1, failures[0]);

        // mobileId 0 matches no row, so the one saved row stays.
        SyncableEntity.deleteByMobileId(DBCustomerType.class, 0L);
        assertEquals(1, new Select().from(DBCustomerType.class).count());
    }

    @Test
    public void serverIdsReachTheRowsAfterAMappingWhoseRowIsGone() throws Exception {
        DBCustomerType local = new DBCustomerType();
        assertTrue(local.saveWithoutRelations());
        // One past the only row's mobileId, so this mapping has no row behind it.
        long gone = local.mobileId + 1;
        SyncableEntity.assignPrimaryKeys(new JSONArray()
                .put(new JSONObject().put(SyncableEntity.ID_MAPPING_KEY, gone).put(SyncableEntity.ID_MAPPING_VALUE, 5))
                .put(new JSONObject().put(SyncableEntity.ID_MAPPING_KEY, local.mobileId).put(SyncableEntity.ID_MAPPING_VALUE, 9)),
                DBCustomerType.class, SyncableEntity.MOBILE_ID_FIELD_NAME);
        DBCustomerType uploaded = SyncableEntity.findByMobileId(DBCustomerType.class, local.mobileId);
        assertEquals(Integer.valueOf(9), uploaded.id);
        assertFalse("not sent again", uploaded.isInModifiedState());

        // Deleting the missing mobileId together with the real one still removes the real row.
        SyncableEntity.deleteByMobileIds(new JSONArray().put(gone).put(local.mobileId), DBCustomerType.class);
        assertEquals(0, new Select().from(DBCustomerType.class).count());
    }
}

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
import android.database.Cursor;
import android.os.Looper;
import android.provider.BaseColumns;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.DateTypeSerializer;
import com.velmeren.DB.JSONObjectTypeSerializer;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Date;
import java.util.List;

/**
 * Server imports and local edits of an entity in a company database, with the app's serializers
 * (through a small test entity: DBManager and the app's models wait on other parts).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncableEntityTest {

    @Table(name = "TestNote", id = BaseColumns._ID)
    public static class TestNote extends VersionedSyncableEntity {
        @Column
        public String text;
        @Column
        public Date dueDate;
        @Column
        public JSONObject extra;
    }

    @Before
    public void setUp() {
        ActiveAndroid.dispose();
        ActiveAndroid.initialize(new Configuration.Builder(RuntimeEnvironment.getApplication())
                .setDatabaseName("iConnect_3_v32.db").addModelClasses(DBTableVersion.class, TestNote.class)
                .addTypeSerializer(DateTypeSerializer.class).addTypeSerializer(JSONObjectTypeSerializer.class)
                .create(), false);
    }

    @After
    public void tearDown() {
        ActiveAndroid.dispose();
    }

    @Test
    public void serverRowsAreImportedQueriedEditedAndDeleted() throws Exception {
        JSONArray server = new JSONArray()
                .put(new JSONObject("{\"id\": 7, \"mobileId\": 70, \"text\": \"first\", \"dueDate\": \"2024-03-01 10:30:00\", \"extra\": {\"a\": 1}}"))
                .put(new JSONObject("{\"id\": 8, \"mobileId\": 80, \"text\": \"second\"}"))
                .put(new JSONObject("{\"id\": 7, \"text\": \"first, updated\"}"));
        List<? extends SyncableEntity> imported = SyncableEntity.replaceFromArray(TestNote.class, server);
        assertEquals(3, imported.size());
        assertSame("a later object of the chunk updates the same row", imported.get(0), imported.get(2));
        assertEquals(2, new Select().from(TestNote.class).count());

        ActiveAndroid.dispose();
        setUp();
        TestNote note = SyncableEntity.findById(TestNote.class, 7);
        assertEquals("first, updated", note.text);
        assertEquals(Long.valueOf(70), note.mobileId);
        assertFalse(note.isInModifiedState());
        assertEquals(1, note.extra.getInt("a"));
        assertEquals(note, new Select().from(TestNote.class)
                .where("dueDate >= ? AND dueDate < ?", note.dueDate.getTime(), note.dueDate.getTime() + 1).executeSingle());

        note.text = "edited";
        note.markAsUpdated();
        assertTrue(note.saveWithoutRelations());
        TestNote reloaded = SyncableEntity.loadFromDb(TestNote.class, note);
        assertEquals("edited", reloaded.text);
        assertTrue(reloaded.isUpdated);

        SyncableEntity.deleteById(TestNote.class, 7);
        assertNull(SyncableEntity.findByIdOrMobileId(TestNote.class, 7, 70L));
        assertEquals("second", SyncableEntity.findByIdOrMobileId(TestNote.class, null, 80L).text);
    }

    @Test
    public void aLocallyModifiedRowIsNotOverwrittenByTheServer() throws Exception {
        TestNote local = new TestNote();
        local.text = "local";
        assertTrue(local.saveWithoutRelations());

        JSONObject json = new JSONObject().put("mobileId", local.mobileId).put("text", "server");
        TestNote result = SyncableEntity.replaceFromJSON(TestNote.class, json);
        assertEquals("local", result.text);
        assertEquals("local", SyncableEntity.findByMobileId(TestNote.class, local.mobileId).text);
    }

    @Test
    public void aFailedInsertIsReportedAndInvalidIdsDeleteNothing() {
        final int[] failures = {0};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures[0]++;
            }
        };
        BroadcastManager.observeBroadcast(true, SyncableEntity.FAILED_INSERT_EVENT, receiver);
        TestNote first = new TestNote();
        assertTrue(first.saveWithoutRelations());
        TestNote sameMobileId = new TestNote();
        sameMobileId.mobileId = first.mobileId;
        assertFalse(sameMobileId.saveWithoutRelations());
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastManager.observeBroadcast(false, SyncableEntity.FAILED_INSERT_EVENT, receiver);
        assertEquals(1, failures[0]);

        SyncableEntity.deleteByMobileId(TestNote.class, 0L);
        assertEquals(1, new Select().from(TestNote.class).count());
    }

    @Test
    public void datesAreStoredAsMillisecondsAndBadJsonTextLoadsAsNull() {
        TestNote note = new TestNote();
        note.dueDate = new Date(1700000000000L);
        note.save();
        ActiveAndroid.execSQL("UPDATE TestNote SET extra = 'not json'");
        try (Cursor cursor = ActiveAndroid.rawQuery("SELECT dueDate FROM TestNote", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1700000000000L, cursor.getLong(0));
        }
        assertNull(SyncableEntity.loadFromDb(TestNote.class, note).extra);
    }
}

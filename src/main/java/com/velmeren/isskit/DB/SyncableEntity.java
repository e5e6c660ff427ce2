/*
 * Base class for rows stored in the local database and kept in step with a server. Each row has
 * three identifiers: a local row id, a server id and a random mobile id. It also has inserted,
 * updated and deleted flags. New instances get a fresh mobile id and are flagged as inserted.
 * Server JSON is copied onto rows by reflection over the table's columns, matching stored rows
 * first by server id and then by mobile id; by default, rows with pending local changes are left
 * as they are. Bulk imports run in transactions of up to 100 objects, with one change notification
 * per chunk, and a shared static flag silences per-save logging meanwhile.
 */
package com.velmeren.isskit.DB;

import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.content.ContentProvider;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FranposEntityType;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.reflect.Field;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncableEntity extends Model {
    /**
     * The local row id column is Android's standard _id. ID_FIELD_NAME is the Java field holding
     * it, which getModelColumnNames maps to this column.
     */
    public static final String ID_COLUMN_NAME = BaseColumns._ID;
    public static final String ID_FIELD_NAME = "mId";
    public static final String SERVER_ID_FIELD_NAME = "id";
    public static final String MOBILE_ID_FIELD_NAME = "mobileId";

    /**
     * Keyed by the entity's simple class name and filled lazily by getNotifyValueChangedFields. A
     * concurrent map, since imports may run on any thread.
     */
    private static final Map<String, Set<String>> sNotifyValueChangedFieldsCache = new ConcurrentHashMap<>();

    /**
     * Keys of each object in the array read by assignPrimaryKeys: "key" holds the mobile id and
     * "value" holds the server id.
     */
    public static final String ID_MAPPING_KEY = "key";
    public static final String ID_MAPPING_VALUE = "value";

    /**
     * Broadcast action sent by saveWithoutRelations when save() returns a negative row id.
     */
    public static final String FAILED_INSERT_EVENT = "FAILED_INSERT_EVENT";

    public static final String SENDING_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; // 24h format
    public static final String RECEIVING_DATE_FORMAT = SENDING_DATE_FORMAT;
    /**
     * Per-thread strict formatter used by parseDate(Object). It is created in the device's default
     * time zone and is not changed by updateTimeZone.
     */
    private static final ThreadLocal<SimpleDateFormat> sRowParseDateFormatter = ThreadLocal.withInitial(() -> {
        SimpleDateFormat dateFormat = new SimpleDateFormat(RECEIVING_DATE_FORMAT, Locale.US);
        dateFormat.setLenient(false); // strict parsing: out-of-range values are rejected instead of rolled over
        return dateFormat;
    });
    // Number of entities to save per transaction in bulk import operations.
    private static final int REPLACE_SAVE_CHUNK_SIZE = 100;

    /**
     * Templates set by updateTimeZone and null until then, in which case the getters build a
     * formatter in the default zone. Callers always get clones, never these instances.
     */
    private static SimpleDateFormat sReceiveDateFormatter;
    private static SimpleDateFormat sSendDateFormatter;

    public static final String INTENT_EXTRA_COUNT_KEY = "ENTITY_COUNT";
    public static final String INTENT_EXTRA_IDS_KEY = "ENTITY_IDS";


    /**
     * Server id: null or 0 until the server assigns one (see isValidEntityId and
     * onPermanentIdAssigned).
     */
    @Column(index = true, unique = true)
    @LogIgnore
    public Integer id;

    /**
     * Random non-negative id set at construction, so a row can be matched with server data before
     * it has a server id.
     */
    @Column(index = true, unique = true)
    @LogIgnore
    public Long mobileId;

    /**
     * Set only while the object has no valid server id. While it is set, markAsUpdated does
     * nothing, so the mark methods never leave both flags on.
     */
    @Column(notNull = true)
    @LogIgnore
    public boolean isInserted = false;

    /**
     * Set through markAsUpdated only for objects that have a valid server id and are not flagged
     * as inserted.
     */
    @Column(notNull = true)
    @LogIgnore
    public boolean isUpdated = false;

    /**
     * Soft-delete flag. markAsDeleted sets it while the row stays in the table.
     */
    @Column(notNull = true)
    public boolean isDeleted = false;

    // In-memory
    private String mInMemoryIdentifier;

    /**
     * Affects the next save only: saveWithoutRelations(false) clears it, and logChangesIfNeeded
     * skips one logChanges call and turns it back on.
     */
    private boolean mLogChanges = true;

    /** Keeps table properties with changed values as <field_name, new_value> **/
    private final Map<String, Object> mPropertiesWithValueChanged = new HashMap<>();

    /** Set while replaceFromArray imports a batch; single saves are not logged meanwhile. */
    private static volatile boolean sBulkSaveInProgress = false;

    private static boolean isBulkSaveInProgress() {
        return sBulkSaveInProgress;
    }

    private static void setBulkSaveInProgress(boolean inProgress) {
        sBulkSaveInProgress = inProgress;
    }

    /**
     * True only for NotifyValueChanged fields whose value changed in the last
     * mapPropertyValuesFromJSON call, because that map is cleared at the start of each call.
     */
    public boolean hasPropertyValueChanged(String propertyName) {
        return mPropertiesWithValueChanged.containsKey(propertyName);
    }

    // Each call gets its own copy, as SimpleDateFormat is not thread-safe; it carries the zone
    // that updateTimeZone stored.
    public static SimpleDateFormat getReceiveDateFormatter() {
        // Without updateTimeZone, builds a fresh strict formatter in the default zone through an
        // anonymous subclass initializer.
        return sReceiveDateFormatter == null ?
                new SimpleDateFormat(RECEIVING_DATE_FORMAT, Locale.US) {{ setLenient(false); }} :
                (SimpleDateFormat) sReceiveDateFormatter.clone();
    }

    public static SimpleDateFormat getSendDateFormatter() {
        // Unlike the receive formatter, this fallback is left lenient. toMapRepresentation uses it
        // only to format dates.
        return sSendDateFormatter == null ?
                new SimpleDateFormat(SENDING_DATE_FORMAT, Locale.US) :
                (SimpleDateFormat) sSendDateFormatter.clone();
    }

    public static void updateTimeZone(TimeZone timeZone) {
        // Starts from copies of the current formatters, so earlier settings carry over, then
        // replaces both statics. Clones handed out earlier keep their old zone.
        SimpleDateFormat receiveFormatter = getReceiveDateFormatter(), sendFormatter = getSendDateFormatter();
        receiveFormatter.setTimeZone(timeZone);
        sendFormatter.setTimeZone(timeZone);
        sReceiveDateFormatter = receiveFormatter;
        sSendDateFormatter = sendFormatter;
    }

    public String getInMemoryIdentifier() {
        return mInMemoryIdentifier;
    }

    public void clearModifiedState() {
        // Drops both pending-sync flags; isDeleted is left as it is.
        isUpdated = false;
        isInserted = false;
    }

    public void markAsUpdated() {
        // Example: a new object with a null id stays flagged only as inserted, while a stored
        // server object with id 42 and isInserted false becomes updated.
        if (isInserted) {
            return;
        }

        if (!isValidEntityId(id)) {
            return;
        }

        isUpdated = true;
    }

    public void markAsInserted() {
        // Once a valid server id is set, the object can no longer be flagged as inserted.
        if (isValidEntityId(id)) {
            return;
        }

        isInserted = true;
    }

    public void markAsDeleted() {
        // An object without a server id, or one already flagged inserted, gets only isDeleted,
        // because markAsUpdated returns early for it.
        isDeleted = true;
        markAsUpdated();
    }

    /**
     *
     * @return TRUE if object is saved in the local sqlite database
     */
    public boolean isSaved() {
        // Checks the local row id from Model, not the server id that isSynced checks.
        return isValidEntityId(getId());
    }

    /**
     *
     * @return TRUE if object is saved on the server
     */
    public boolean isSynced() {
        return isValidEntityId(id);
    }

    /**
     * Object has at least one of modification flags
     * @return true if object was modifed
     */
    public boolean isInModifiedState() {
        return (isInserted || isUpdated);
    }

    /**
     * Field initializers run before this body, so every new instance, including those made by
     * reflection during imports, ends with a fresh mobile id and isInserted true, since id is
     * still null here.
     */
    public SyncableEntity() {
        super();
        generateIdentifiers();
        markAsInserted();
    }

    protected static <T extends SyncableEntity> T loadFromDb(Class<T> entityClass, SyncableEntity baseEntity) {
        // Reads the row with the same local row id as baseEntity into a new instance of
        // entityClass. baseEntity must already be saved, because getId() is dereferenced.
        Cursor cursor = ActiveAndroid.rawQuery(
                String.format("SELECT * FROM %s WHERE %s = ?", Cache.getTableInfo(entityClass).getTableName(), ID_COLUMN_NAME),
                new String[] { baseEntity.getId().toString() });

        List<T> objectList = ListHelper.processCursor(cursor,
                rowCursor -> {
                    try {
                        // A row whose instance cannot be created or loaded maps to null.
                        T newEntityClass = entityClass.newInstance();
                        newEntityClass.loadFromCursor(rowCursor);
                        return newEntityClass;
                    } catch (Exception ex) {
                        return null;
                    }
                }, true);

        // Null when no row has that local id.
        return objectList.isEmpty() ? null : objectList.get(0);
    }

    //region General

    public void generateIdentifiers() {
        mobileId = getRandomNumber();
        // Takes the part after '@' in Object.toString(), the hex hash of a throwaway object. This
        // gives a label for logs, not a guaranteed unique key.
        mInMemoryIdentifier = new Object().toString().split("@")[1];
    }

    public static boolean isValidEntityId(Integer entityId) {
        // 0 counts as no id, since JSON optInt and optLong return 0 for a missing value.
        return (entityId != null && entityId != 0);
    }

    public static boolean isValidEntityId(Long entityMobileId) {
        return (entityMobileId != null && entityMobileId != 0L);
    }

    public static Long getRandomNumber() {
        // Masking with Long.MAX_VALUE clears the sign bit, so the result lies from 0 to 2^63-1;
        // bits 0xF000... become 0x7000....
        return UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
    }

    public static String getDataDidChangeEventName(Class entityClass) {
        // Example: for class a.b.Order the event name is a.b.Order_DATA_DID_CHANGE_EVENT.
        return String.format("%s_%s", entityClass.getName(), "DATA_DID_CHANGE_EVENT");
    }

    //endregion

    public List<String> getModelColumnNames(Class<? extends Model> type) {
        List<String> result = new ArrayList<>();

        TableInfo tableInfo = Cache.getTableInfo(type);
        for (Field field : tableInfo.getFields()) {
            String columnName = field.getName();
            // Model keeps the row id in a field named mId whose column is _id. Every other field
            // name is used as the column name unchanged.
            if (columnName.equals(ID_FIELD_NAME)) {
                columnName = ID_COLUMN_NAME;
            }
            result.add(columnName);
        }

        return result;
    }

    public boolean saveWithRelations() {
        // Here identical to saveWithoutRelations().
        return saveWithoutRelations();
    }

    public boolean saveWithoutRelations(boolean logChanges) {
        // The flag applies to the next save only; logChangesIfNeeded turns it back on.
        mLogChanges = logChanges;
        return saveWithoutRelations();
    }

    public boolean saveWithoutRelations() {
        // Logging runs before the row is written, so it happens even when the save then fails.
        logChangesIfNeeded();
        Long internalId = save();
        // save() returns the row id. A negative value means the write failed, which is reported by
        // log and broadcast instead of an exception.
        if (internalId < 0) {
            LogManager.log("AA insert failure for object: %s", this);
            BroadcastManager.sendBroadcast(new Intent(FAILED_INSERT_EVENT));
            return false;
        }
        // Per-save log lines are skipped for every row written by replaceFromArray.
        if (!isBulkSaveInProgress()) {
            LogManager.log("%s saved", this);
        }
        return true;
    }

    private void logChangesIfNeeded() {
        if (!mLogChanges) {
            mLogChanges = true;
            return;
        }
        logChanges();
    }

    public boolean shouldLogFieldValue(String fieldName, Object originalValue, Object newValue, Map<String, Object> oldData, Map<String, Object> newData) {
        // Hook for logChanges overrides; here it always allows logging.
        return true;
    }

    public boolean deleteWithRelations() {
        // Deletes only rows stored locally; an unsaved object is left alone and true is still
        // returned.
        if (getId() != null) {
            delete();
            LogManager.log("%s deleted", this);
        }
        return true;
    }

    public void removeFromCache() {
        // Evicts only this object from the ORM's in-memory cache; the database row stays.
        Cache.removeEntity(this);
    }

    public void removeFromCacheWithRelations() {
        removeFromCache();
    }

    //region JSON Methods

    public static List<? extends SyncableEntity> replaceFromArray(final Class<? extends SyncableEntity> entityClass, JSONArray objects)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {

        // Collects every imported entity in array order; empty JSON objects produce none.
        List<SyncableEntity> entities = new ArrayList<>();

        // thread id 1 is the main (UI) thread
        Thread thread = Thread.currentThread();
        boolean isUiThread = thread.getId() == 1;

        int count = objects.length();

        // Static flag shared by all threads. It is set before the first chunk and cleared on
        // normal exit and on any throw.
        setBulkSaveInProgress(true);

        // Example: 250 objects give chunks 0-100, 100-200 and 200-250, each in its own
        // transaction, so a failure in the third chunk leaves the first two committed.
        for (int start = 0; start < count; start += REPLACE_SAVE_CHUNK_SIZE) {
            try {
                int end = Math.min(start + REPLACE_SAVE_CHUNK_SIZE, count);

                replaceChunk(entityClass, objects, start, end, entities);

                // One content change notification per chunk for the entity's URI, rather than one
                // per row.
                Cache.getContext().getContentResolver().notifyChange(ContentProvider.createUri(entityClass, null), null);

                // pause briefly between chunks when not on the UI thread
                if (!isUiThread && end < count) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Throwable e) {
                // Clears the flag before rethrowing, so later single saves log again.
                setBulkSaveInProgress(false);
                throw e;
            }
        }

        setBulkSaveInProgress(false);
        return entities;
    }

    @SuppressWarnings("unchecked")
    private static void replaceChunk(Class<? extends SyncableEntity> entityClass,
                                     JSONArray objects, int start, int end, List<SyncableEntity> out) throws JSONException, IllegalAccessException, ParseException, InstantiationException {

        // Lookup maps for this chunk: prefetched rows first, then each entity as it is imported. A
        // later object in the same chunk with the same id or mobile id therefore reuses that
        // entity instead of creating a second one.
        Map<Integer, SyncableEntity> byId = new HashMap<>();
        Map<Long, SyncableEntity> byMobileId = new HashMap<>();

        // All rows of the chunk share one transaction. Without setTransactionSuccessful,
        // endTransaction in finally rolls them back.
        ActiveAndroid.beginTransaction();

        try {
            // prefetch the already stored entities of this chunk
            prefetchChunkEntities(entityClass, objects, start, end, byId, byMobileId);
            for (int i = start; i < end; i++) {
                JSONObject jsonObject = objects.getJSONObject(i);

                // Empty objects produce no entity and are not added to out.
                if (jsonObject.length() == 0) {
                    continue;
                }

                SyncableEntity entity = replaceFromJSON(entityClass, jsonObject, true, byId, byMobileId);
                if (entity.id != null) {
                    byId.put(entity.id, entity);
                }
                if (entity.mobileId != null) {
                    byMobileId.put(entity.mobileId, entity);
                }

                out.add(entity);
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Clears modified state by default, so a stored row with local changes is returned without
     * taking the server data.
     */
    @NonNull
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> entityClass, JSONObject json)
            throws InstantiationException, IllegalAccessException, ParseException {
        return replaceFromJSON(entityClass, json, true);
    }


    /**
     * Makes at most two queries per chunk: one for server ids, and one for the mobile ids of
     * objects not already found by server id.
     */
    private static void prefetchChunkEntities(Class<? extends SyncableEntity> entityClass,
                                              JSONArray objects, int start, int end, Map<Integer, SyncableEntity> byId, Map<Long, SyncableEntity> byMobileId) throws JSONException {
        {
            List<Object> ids = new ArrayList<>();
            for (int i = start; i < end; i++) {
                JSONObject object = objects.getJSONObject(i);
                // optInt gives 0 for a missing or null id, so such objects are matched by mobile
                // id only.
                int id = object.optInt(SERVER_ID_FIELD_NAME);
                if (id != 0) {
                    ids.add(id);
                }
            }
            if (!ids.isEmpty()) {
                List<? extends SyncableEntity> found = queryForAllWithFieldIn(entityClass, SERVER_ID_FIELD_NAME, ids.toArray()).execute();
                byId.putAll(ListHelper.toMap(found, i -> i.id));
            }
        }
        List<Object> mobileIds = new ArrayList<>();
        for (int i = start; i < end; i++) {
            JSONObject jsonObject = objects.getJSONObject(i);
            int id = jsonObject.optInt(SERVER_ID_FIELD_NAME);
            long mobileId = jsonObject.optLong(MOBILE_ID_FIELD_NAME);
            //skip the id for which we already found the record
            if (mobileId == 0 || (id != 0 && byId.containsKey(id))) {
                continue;
            }
            // Example: {id: 7, mobileId: 55} is skipped here if row 7 was found and queried if
            // not; {mobileId: 55} alone is always queried.
            mobileIds.add(mobileId);
        }
        if (mobileIds.isEmpty()) {
            return;
        }
        List<? extends SyncableEntity> found = queryForAllWithFieldIn(entityClass, MOBILE_ID_FIELD_NAME, mobileIds.toArray()).execute();
        byMobileId.putAll(ListHelper.toMap(found, i -> i.mobileId));
    }

    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> entityClass, JSONObject json,
                                                               boolean shouldModifiedStateBeCleared) throws InstantiationException, IllegalAccessException, ParseException {
        return replaceFromJSON(entityClass, json, shouldModifiedStateBeCleared, null, null);
    }

    private static <T extends SyncableEntity> T replaceFromJSON(Class<T> entityClass, JSONObject json,
                                                                boolean shouldModifiedStateBeCleared, Map<Integer, SyncableEntity> prefetchedById, Map<Long, SyncableEntity> prefetchedByMobileId) throws InstantiationException, IllegalAccessException, ParseException {
        // Uses the prefetched maps when given; otherwise queries the database for this object.
        T dbObject = findOrCreateObjectForJson(entityClass, json, prefetchedById, prefetchedByMobileId);
        // A stored row with pending local changes keeps its values and is returned without mapping
        // or saving.
        if (shouldModifiedStateBeCleared && dbObject.isSaved() && dbObject.isInModifiedState()) {
            return dbObject;
        }

        dbObject.mapPropertyValuesFromJSON(json);

        // Captured before clearing, so the flags can be restored when the caller asked to keep
        // them.
        boolean isReplacedObjectInModifiedState = dbObject.isInModifiedState();
        dbObject.clearModifiedState();

        // if modified state should not be cleared and there are any modifications - keep local object flags unchanged
        if (!shouldModifiedStateBeCleared && isReplacedObjectInModifiedState) {
            // markAsInserted acts only when there is no valid id, and markAsUpdated only when
            // there is one, so calling both restores the single flag that fits.
            dbObject.markAsInserted();
            dbObject.markAsUpdated();
        }
        // Saved with change logging turned off for this one save.
        dbObject.saveWithoutRelations(false);

        return dbObject;
    }

    private static Set<String> getNotifyValueChangedFields(final Class<?> entityClass, final TableInfo tableInfo) {
        // Built once per class; later calls reuse the same set.
        return sNotifyValueChangedFieldsCache.computeIfAbsent(entityClass.getSimpleName(), modelName -> {
            Set<String> fieldsWithAnnotation = new HashSet<>();
            for (Field field : tableInfo.getFields()) {
                if (field.getAnnotation(NotifyValueChanged.class) != null) {
                    fieldsWithAnnotation.add(field.getName());
                }
            }
            return fieldsWithAnnotation;
        });
    }

    /**
     * Updates object properties from JSON.
     * Can be overridden to import JSON fields manually
     */
    @SuppressWarnings("unchecked")
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        // A null JSON leaves the object and its change map untouched.
        if (json == null) {
            return;
        }

        Class<? extends SyncableEntity> entityClass = (Class<? extends SyncableEntity>) this.getClass();
        TableInfo tableInfo = Cache.getTableInfo(entityClass);

        // Cleared on each call, so hasPropertyValueChanged reflects only this import.
        mPropertiesWithValueChanged.clear();
        Set<String> notifyFields = getNotifyValueChangedFields(entityClass, tableInfo);

        for (Field field : tableInfo.getFields()) {
            Class<?> fieldType = field.getType();
            String fieldName = field.getName();

            Object value = json.opt(fieldName);

            // opt returns null only for absent keys, so fields missing from the JSON keep their
            // values. A JSON null comes back as JSONObject.NULL and is handled below.
            if (value == null) {
                continue;
            }

            // An explicit JSON null becomes Java null. For a primitive field, field.set then
            // throws IllegalArgumentException, which is rethrown below with the entity and field
            // name.
            if (json.isNull(fieldName)) {
                value = null;
            } else {
                value = getAdaptedValueForType(fieldType, value);
            }

            // Keep the current mobileId when the JSON value is null
            if (value == null && fieldName.equals(MOBILE_ID_FIELD_NAME)) {
                continue;
            }

            try {
                Object oldValue = field.get(this);

                // Only NotifyValueChanged fields are compared. Boxed numbers compare equal only
                // with the same type, which getAdaptedValueForType ensures for boxed fields.
                if (notifyFields.contains(fieldName)) {
                    boolean fieldValueDidChanged = !Objects.equals(oldValue, value);
                    if (fieldValueDidChanged) {
                        mPropertiesWithValueChanged.put(fieldName, value);
                    }
                }

                field.set(this, value);

            } catch (IllegalArgumentException ex) {
                String errorMessage = String.format(
                        "Entity %s: failed to set field '%s' (%s) to value '%s'",
                        entityClass.getSimpleName(), fieldName, fieldType, value
                );

                throw new IllegalArgumentException(errorMessage, ex);
            }
        }
    }

    /**
     * Used for server data import.
     * Assigns server id field value to corresponding mobile id objects and saves them
     */
    public static void assignPrimaryKeys(JSONArray mappings, Class<? extends SyncableEntity> entityClass, String pkMappingColumnName) {
        for (int i = 0; i < mappings.length(); i++) {
            Integer pkMappingServerId;
            Long pkMappingMobileId;
            try {
                JSONObject mapping = mappings.getJSONObject(i);

                // Entries missing either key, or holding non-numeric values, are skipped.
                pkMappingServerId = mapping.getInt(ID_MAPPING_VALUE);
                pkMappingMobileId = mapping.getLong(ID_MAPPING_KEY);

            } catch (JSONException e) {
                continue;
            }

            // pkMappingColumnName names the column that holds the mobile id; one query runs per
            // mapping.
            SyncableEntity syncableEntity = new Select().from(entityClass)
                    .where(String.format("%s = ?", pkMappingColumnName), pkMappingMobileId)
                    .executeSingle();

            if (syncableEntity == null) {
                continue;
            }

            syncableEntity.assignPrimaryKey(pkMappingServerId);
        }
    }

    public void assignPrimaryKey(Integer serverId) {
        // Sets the server id, then clears the pending flags and saves, so the row ends up synced
        // and not flagged as inserted.
        onPermanentIdAssigned(serverId);
        clearModifiedState();
        saveWithoutRelations();
    }

    public static void deleteByMobileIds(JSONArray mobileIds, Class<? extends SyncableEntity> entityClass) {
        for (int i = 0; i < mobileIds.length(); i++) {
            Long pkMappingMobileId;
            try {
                // Non-numeric entries are skipped. Each id costs a separate query and a hard
                // delete rather than setting isDeleted.
                pkMappingMobileId = mobileIds.getLong(i);
            } catch (JSONException e) {
                continue;
            }

            // SQLite accepts == as equality.
            SyncableEntity syncableEntity = new Select().from(entityClass)
                    .where("mobileId == ?", pkMappingMobileId)
                    .executeSingle();

            if (syncableEntity == null) {
                continue;
            }

            syncableEntity.delete();
        }
    }

    public static void deleteById(Class<? extends SyncableEntity> entityClass, Integer objectId) {
        // objectId must be non-null, because the cast to long unboxes it before deleteByField can
        // check it.
        deleteByField(entityClass, SyncableEntity.SERVER_ID_FIELD_NAME, (long) objectId);
    }

    public static void deleteByMobileId(Class<? extends SyncableEntity> entityClass, Long objectId) {
        deleteByField(entityClass, SyncableEntity.MOBILE_ID_FIELD_NAME, objectId);
    }

    public static void deleteByField(Class<? extends SyncableEntity> entityClass, String fieldName, Long objectId) {
        // A null or 0 value deletes nothing.
        if (!isValidEntityId(objectId)) {
            return;
        }

        // Hard delete of every row matching the value.
        new Delete().from(entityClass).where(String.format("%s=?", fieldName), objectId).execute();
    }

    protected void onPermanentIdAssigned(Integer id) {
        // assignPrimaryKey calls this before clearing the flags and saving, so overrides run
        // before the row is written.
        this.id = id;
    }

    public Map<String, Object> toMapRepresentation() {
        // Builds a field-to-value map suited to a JSONObject. Dates become send-format text, nulls
        // become JSONObject.NULL, the local row id is left out and the in-memory label is added.
        Map<String, Object> result = new HashMap<>();
        result.put("inMemoryIdentifier", getInMemoryIdentifier());

        TableInfo tableInfo = Cache.getTableInfo(getClass());
        for (Field field : tableInfo.getFields()) {
            if (field.getName().equals("mId")) { // skip the local row id
                continue;
            }

            Object value = null;
            try {
                value = field.get(this);
            } catch (IllegalAccessException ex) {
                Log.w(getClass().getName(), "Failed to get " + field.getName() + " from " + this.toString());
            }
            // Only java.sql.Date, the Date type this class imports, is formatted; other values
            // pass through unchanged.
            if (value instanceof Date) {
                value = getSendDateFormatter().format(value);
            }
            value = (value != null) ? value : JSONObject.NULL;
            result.put(field.getName(), value);
        }
        return result;
    }

    /**
     * To be overridden by derivative entities
     * implementing a log of certain actions
     */
    protected void logChanges() {}

    public String getLogEntityId() {
        // Log hooks return null here; subclasses that log changes supply ids and types.
        return null;
    }

    public Long getLogEntityMId() {
        return null;
    }

    public String getLogParentEntityId() {
        return null;
    }

    public Long getLogParentEntityMId() {
        return null;
    }

    public FranposEntityType getEntityType() {
        return null;
    }

    public FranposEntityType getParentEntityType() {
        return null;
    }

    //endregion

    @Override
    public String toString() {
        // Example: an Order with row id 5, mobile id 77, server id 12 and isUpdated prints
        // Order@5:<label>@mid:77@id:12:u.
        return getClass().getSimpleName()
                + "@"
                + getId()
                + ":"
                + getInMemoryIdentifier()
                + "@mid:"
                + mobileId
                + (this.id != null ? "@id:" + this.id : "")
                + (isInserted ? ":i" : "")
                + (isUpdated ? ":u" : "")
                + (isDeleted ? ":d" : "");
    }

    public boolean hasMatchingIdOrMobileId(Integer id, Long mobileId) {
        // Server ids decide when both sides have one, so id 3 against id 4 is false even if mobile
        // ids match. Otherwise mobile ids are compared, and this.mobileId must be non-null.
        if (this.id != null && id != null) {
            return this.id.equals(id);
        }

        return this.mobileId.equals(mobileId);
    }

    //region Util

    private static Object getAdaptedValueForType(Class<?> fieldType, Object value) throws ParseException {
        Object adaptedValue = value;
        // Date fields take parsed text. JSONObject fields are reparsed from text, keeping the raw
        // value if that fails. String fields take JSON arrays or objects as their text.
        if (fieldType.equals(Date.class)) {
            adaptedValue = parseDate(value);
        } else if (fieldType.equals(JSONObject.class)) {
            try {
                adaptedValue = new JSONObject(value.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //in the case when we need store the whole json objects to string
        else if (fieldType.equals(String.class)) {
            if (value instanceof JSONArray || value instanceof JSONObject) {
                adaptedValue = value.toString();
            }
        }

        // Numbers arrive as whatever boxed type org.json produced and are converted to the field's
        // boxed type so field.set accepts them; e.g. Integer 3 for a Long field becomes 3L.
        // Primitive field types are not Number subclasses and skip this step.
        if (Number.class.isAssignableFrom(fieldType) && Number.class.isAssignableFrom(value.getClass())) {
            adaptedValue = getAdaptedNumberForType(fieldType, (Number) value);
        }
        return adaptedValue;
    }

    private static Number getAdaptedNumberForType(Class type, Number value) {
        if (type.equals(Integer.class)) {
            return value.intValue();
        } else if (type.equals(Long.class)) {
            return value.longValue();
        } else if (type.equals(Float.class)) {
            return value.floatValue();
        } else if (type.equals(Double.class)) {
            return value.doubleValue();
        } else if (type.equals(Byte.class)) {
            return value.byteValue();
        } else if (type.equals(Short.class)) {
            return value.shortValue();
        } else {
            // Other Number types are returned unchanged.
            return value;
        }
    }

    protected static java.util.Date parseDate(JSONObject json, String fieldName, SimpleDateFormat format) throws ParseException {
        Object value = json.opt(fieldName);
        // Missing and JSON-null fields give null; format errors propagate as ParseException.
        return (value == null || json.isNull(fieldName)) ? null : parseDate(value, format);
    }

    public static Date parseDate(Object value) {
        // Null and empty strings give null without logging.
        if (value == null || (value instanceof String && TextUtils.isEmpty((String)value))) {
            return null;
        }

        try {
            // Parses strictly with the thread-local formatter. Any failure is logged; only String
            // input gets the fallback, and other types give null.
            return parseDate(value, sRowParseDateFormatter.get());
        } catch (Exception pe) {
            LogManager.log(pe);
            if (value instanceof String) {
                String dateAsString = value.toString();
                LogManager.log("Failed to parse date: %s", dateAsString);
                return fallbackDate(dateAsString);
            }
        }

        return null;
    }

    /**
     * Creates a date from string. Used as a fallback for cases when standard date parsing fails
     */
    private static Date fallbackDate(String dateRepresentation) {
        try {
            // Requires a space between date and time and three parts in each; anything else lands
            // in the catch and gives null.
            String[] parts = dateRepresentation.split(" ");
            String[] dateParts = parts[0].split("-");
            String[] timeParts = parts[1].split(":");

            int year = Integer.parseInt(dateParts[0]);
            int month = Integer.parseInt(dateParts[1]);
            int day = Integer.parseInt(dateParts[2]);

            int hour = Integer.parseInt(timeParts[0]);
            int minute = Integer.parseInt(timeParts[1]);
            int second = Integer.parseInt(timeParts[2]);

            String newDateRepresentation = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
            // Parses the date leniently, because a new SimpleDateFormat is lenient, and adds the
            // time parts to midnight, so out-of-range values roll over: month 13 becomes January
            // of the next year, and 25:00:00 becomes 01:00 on the next day.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            java.util.Date newDate = format.parse(newDateRepresentation);
            java.util.Date fallbackDate = DateUtil.addHoursToDate(newDate, hour);
            fallbackDate = DateUtil.addMinutesToDate(fallbackDate, minute);
            fallbackDate = DateUtil.addSecondsToDate(fallbackDate, second);
            return new Date(fallbackDate.getTime());
        } catch (Exception ex) {
            LogManager.log("Failed to create a fallback date from: %s", dateRepresentation);
            return null;
        }
    }

    private static Date parseDate(Object value, SimpleDateFormat format) throws ParseException {
        java.util.Date parsedDate = format.parse(value.toString());
        // Converts the result to java.sql.Date, the type of the Date fields, keeping the full
        // millisecond time.
        return new Date(parsedDate.getTime());
    }

    //endregion

    //region Sync/Findables

    @NonNull
    private static <T extends SyncableEntity> T findOrCreateObjectForJson(Class<T> entityClass, JSONObject json)
            throws IllegalAccessException, InstantiationException {
        // Without maps, both lookups query the database.
        return findOrCreateObjectForJson(entityClass, json, null, null);
    }


    @NonNull
    private static <T extends SyncableEntity> T findOrCreateObjectForJson(Class<T> entityClass, JSONObject json, Map<Integer, SyncableEntity> prefetchedById, Map<Long, SyncableEntity> prefetchedByMobileId)
            throws IllegalAccessException, InstantiationException {
        // Missing ids read as 0.
        int requiredObjectId = json.optInt(SERVER_ID_FIELD_NAME);
        long requiredObjectMId = json.optLong(MOBILE_ID_FIELD_NAME);
        T requiredObject = null;

        if (requiredObjectId != 0) {
            // With prefetched maps, a miss means the row is not stored; no fallback query is made.
            requiredObject = prefetchedById != null ? (T) prefetchedById.get(requiredObjectId) : SyncableEntity.findByField(entityClass, SERVER_ID_FIELD_NAME, requiredObjectId);
        }

        if (requiredObject == null) {
            requiredObject = prefetchedByMobileId != null ? (T) prefetchedByMobileId.get(requiredObjectMId) : SyncableEntity.findByField(entityClass, MOBILE_ID_FIELD_NAME, requiredObjectMId);

            // A row found by mobile id but holding a different server id belongs to another
            // object. Example: JSON {id: 9, mobileId: 55} against a stored row with id 4 and
            // mobileId 55.
            boolean isObjectWithAnotherIdFound = requiredObject != null
                    && requiredObject.id != null
                    && requiredObjectId != 0
                    && !requiredObject.id.equals(requiredObjectId);
            if (isObjectWithAnotherIdFound) {
                LogManager.log("%s JSON import error: Object found by mobileId = %s, but has permanent id = %s",
                        entityClass.toString(),
                        requiredObject.mobileId,
                        requiredObject.id
                );
                // Removes mobileId from the caller's JSON object, so mapping does not copy it onto
                // the new instance; that instance keeps its own random mobile id.
                json.remove(MOBILE_ID_FIELD_NAME);
                requiredObject = null;
            }
        }

        if (requiredObject == null) {
            // A new instance comes with a fresh mobile id and isInserted set, and the JSON mapping
            // may replace these values afterwards.
            requiredObject = entityClass.newInstance();
        }

        return requiredObject;
    }

    /**
     * Use this if you are looking for server entities.
     */
    public static <T extends SyncableEntity> T findById(Class<T> entityClass, int objectId) {
        // Returns the matching row or null.
        return SyncableEntity.findByField(entityClass, SyncableEntity.SERVER_ID_FIELD_NAME, objectId);
    }

    /**
     * Use this if you are looking for mobile app entities.
     */
    public static <T extends SyncableEntity> T findByMobileId(Class<T> entityClass, long objectMobileId) {
        return SyncableEntity.findByField(entityClass, SyncableEntity.MOBILE_ID_FIELD_NAME, objectMobileId);
    }

    public static <T extends SyncableEntity> T findByIdOrMobileId(Class<T> entityClass, Integer objectId, Long objectMobileId) {
        // The server id takes precedence; the mobile id is used only when the server id is null or
        // 0.
        if (!isValidEntityId(objectId) && !isValidEntityId(objectMobileId)) {
            return null;
        }

        From from = new Select().from(entityClass);

        if (isValidEntityId(objectId)) {
            from.where(String.format("%s=?", SyncableEntity.SERVER_ID_FIELD_NAME), objectId);
        } else {
            from.where(String.format("%s=?", SyncableEntity.MOBILE_ID_FIELD_NAME), objectMobileId);
        }

        return from.executeSingle();
    }

    public static <T extends SyncableEntity> From getRelationClause(Class<T> entityClass, Pair<String, Integer> idKey, Pair<String, Long> mobileIdKey) {

        // Same precedence as findByIdOrMobileId, but with caller-chosen column names, and it
        // returns the unexecuted query. Null when neither key is valid.
        if (!isValidEntityId(idKey.second) && !isValidEntityId(mobileIdKey.second)) {
            return null;
        }

        From from = new Select().from(entityClass);

        if (isValidEntityId(idKey.second)) {
            from.where(String.format("%s=?", idKey.first), idKey.second);
        } else {
            from.where(String.format("%s=?", mobileIdKey.first), mobileIdKey.second);
        }

        return from;
    }

    /**
     * @param entityClass Class of the item we want to find
     * @param fieldName   field tied to the DB table
     * @param fieldValue  field value
     * @param <T>         Syncable entity
     * @return Syncable entity with given field == value OR null if value is null
     */
    public static <T extends SyncableEntity> T findByField(Class<T> entityClass, String fieldName, Object fieldValue) {
        // fieldName goes into the SQL text as is, while the value is bound as a parameter.
        String clause = String.format("%s=?", fieldName);
        return new Select().from(entityClass).where(clause, fieldValue).executeSingle();
    }

    /**
     * Like a WHERE fieldName IN (...values) in DB
     * @return List which contains items for given DB table, whose identified by fieldName in given values
     */
    public static <T extends SyncableEntity> From queryForAllWithFieldIn(Class<T> entityClass, String fieldName, Object ... values) {
        // Builds one placeholder per value; e.g. three values give "field IN ( ?,?,? )", with the
        // values bound in order.
        Character[] placeholdersArray = new Character[values.length];
        for (int i = 0; i < values.length; i++) {
            placeholdersArray[i] = '?';
        }
        String placeholders = TextUtils.join(",", placeholdersArray);
        return new Select().from(entityClass).where(String.format("%s IN ( %s )", fieldName, placeholders), values);
    }

    //endregion
}

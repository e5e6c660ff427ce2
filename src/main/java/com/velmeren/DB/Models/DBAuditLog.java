/*
 * Records a change to a synced entity as an audit row. createAuditLog reloads the stored copy of
 * the entity and compares its map form field by field with the current map. For fields that
 * changed, or that are marked to be always logged, it writes the old and new values as JSON. The
 * per-class lists of ignored and always-logged field names are built by reflection from
 * annotations and cached in static maps shared by all calls. The stored copy is the baseline, so
 * createAuditLog must run before the new state is saved. The constructor stamps each row with the
 * creation time, company and employee.
 */
package com.velmeren.DB.Models;

import com.activeandroid.Cache;
import com.activeandroid.TableInfo;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.DB.AlwaysLog;
import com.velmeren.isskit.DB.LogIgnore;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.FranposEntityType;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

@Table(id = "_id", name = "DBAuditLog")
public class DBAuditLog extends VersionedSyncableEntity {
    /**
     * Both caches are keyed by entity class and filled on first use. They are never cleared, so
     * annotations are read only once per class.
     */
    private static final Map<Class<? extends SyncableEntity>, List<String>> ignoredFieldsCache = new HashMap<>();
    private static final Map<Class<? extends SyncableEntity>, List<String>> alwaysLogFieldsCache = new HashMap<>();

    @Column(index = true)
    public String entityId;

    @Column
    public Long entityMId;

    @Column
    public String parentEntityId;

    @Column
    public Long parentEntityMId;

    @Column
    public Integer operation;

    @Column
    public Integer entityType;

    @Column
    public Integer parentEntityTypeId;

    @Column
    public Date createdDate;

    @Column
    public Integer companyId;

    @Column
    public Integer employeeId;

    @Column
    public String deviceUId;

    @Column
    public String auditDescription;

    @Column
    public String registerName;

    @Column
    public String oldData;

    @Column
    public String newData;

    private static List<String> getIgnoredFieldNames(Class<? extends SyncableEntity> entityClass) {
        if (ignoredFieldsCache.containsKey(entityClass)) {
            return ignoredFieldsCache.get(entityClass);
        }

        TableInfo tableInfo = Cache.getTableInfo(entityClass);
        List<String> ignoredNames = new ArrayList<>();

        // inMemoryIdentifier is skipped for every class, in addition to the fields annotated with
        // LogIgnore.
        ignoredNames.add("inMemoryIdentifier");

        // Only fields known to the table info are scanned, so the annotation has no effect on a
        // field that is not a column.
        for (Field field: tableInfo.getFields()) {
            LogIgnore logIgnoreAnnotation = field.getAnnotation(LogIgnore.class);
            if (logIgnoreAnnotation != null) {
                ignoredNames.add(field.getName());
            }
        }

        ignoredFieldsCache.put(entityClass, ignoredNames);
        return ignoredNames;
    }

    /**
     * Builds its list the same way as getIgnoredFieldNames, but for fields carrying the AlwaysLog
     * annotation.
     */
    private static List<String> getAlwaysLogFieldNames(Class<? extends SyncableEntity> entityClass) {
        if (alwaysLogFieldsCache.containsKey(entityClass)) {
            return alwaysLogFieldsCache.get(entityClass);
        }

        TableInfo tableInfo = Cache.getTableInfo(entityClass);
        List<String> alwaysLogNames = new ArrayList<>();

        for (Field field: tableInfo.getFields()) {
            AlwaysLog alwaysLog = field.getAnnotation(AlwaysLog.class);
            if (alwaysLog != null) {
                alwaysLogNames.add(field.getName());
            }
        }

        alwaysLogFieldsCache.put(entityClass, alwaysLogNames);
        return alwaysLogNames;
    }

    public static void createAuditLog(Class<? extends SyncableEntity> entityClass, SyncableEntity entity) {
        Map<String, Object> originalValues = new HashMap<>();

        // An unsaved entity, or one that cannot be reloaded, leaves originalValues empty, and the
        // change is then treated as a creation.
        if (entity.isSaved()) {
            SyncableEntity originalEntity = SyncableEntity.loadFromDb(entityClass, entity);
            if (originalEntity != null) {
                originalValues = originalEntity.toMapRepresentation();
            }
        }

        Map<String, Object> newValues = entity.toMapRepresentation();
        Map<String, Object> oldData = new HashMap<>();
        Map<String, Object> newData = new HashMap<>();
        Set<String> ignoredNames = new HashSet<>(getIgnoredFieldNames(entityClass));
        Set<String> alwaysLogNames = new HashSet<>(getAlwaysLogFieldNames(entityClass));
        boolean entityChanged = false;
        boolean isCreation = originalValues.isEmpty();

        for (String fieldName: newValues.keySet()) {
            // Ignored fields are dropped before the always-log check, so a field marked both ways
            // is never logged.
            if (ignoredNames.contains(fieldName)) {
                continue;
            }

            Object newValue = newValues.get(fieldName);
            Object oldValue = originalValues.get(fieldName);
            boolean fieldChanged = false;

            // first check for basic !equals()
            if (!Objects.equals(newValue, oldValue)) {
                // then check (optionally) with the managed entity if those values should be logged
                if (entity.shouldLogFieldValue(fieldName, oldValue, newValue, originalValues, newValues)) {
                    fieldChanged = true;
                    entityChanged = true;
                }
            }

            // fields that needed to be always logged is to be logged regardless of the change
            if (fieldChanged || alwaysLogNames.contains(fieldName)) {
                // don't write an old value if the entity is new
                if(!isCreation) {
                    oldData.put(fieldName, oldValue);
                }

                // deleted entities get no new values
                if(!entity.isDeleted) {
                    newData.put(fieldName, newValue);
                }
            }
        }

        // nothing is logged unless at least one field actually changed
        if (!entityChanged) {
            return;
        }

        // Deletion takes priority over creation. For example, a deleted entity with no stored copy
        // is logged as Delete, and both its data columns stay null.
        Operation operation = Operation.Update;
        if (entity.isDeleted) {
            operation = Operation.Delete;
        } else if (isCreation) {
            operation = Operation.Create;
        }

        FranposEntityType entityType = entity.getEntityType();
        FranposEntityType parentEntityType = entity.getParentEntityType();

        DBAuditLog auditLog = new DBAuditLog();
        auditLog.entityId = entity.getLogEntityId();
        auditLog.entityMId = entity.getLogEntityMId();
        auditLog.parentEntityId = entity.getLogParentEntityId();
        auditLog.parentEntityMId = entity.getLogParentEntityMId();
        auditLog.operation = operation.id;
        // A missing entity type or parent entity type is stored as null, not as a number.
        auditLog.entityType = entityType != null ? entityType.id : null;
        auditLog.parentEntityTypeId = parentEntityType != null ? parentEntityType.id : null;
        // An empty map is stored as null, not as an empty JSON object.
        auditLog.oldData = oldData.isEmpty() ? null : new JSONObject(oldData).toString();
        auditLog.newData = newData.isEmpty() ? null : new JSONObject(newData).toString();
        auditLog.deviceUId = ICDevice.getDeviceId();
        auditLog.registerName = ICDevice.getUserDefinedName();

        auditLog.saveWithoutRelations();
    }

    /**
     * The numeric id of each operation is what gets stored in the operation column.
     */
    public enum Operation {
        Create (1),
        Update (3),
        Delete (4);

        public final int id;

        Operation(int id) {
            this.id = id;
        }
    }

    /**
     * When there is no current company or employee, the matching id falls back to 0.
     */
    public DBAuditLog() {
        super();
        DBCompany currentCompany = DBCompany.currentCompany();
        DBEmployee currentEmployee = DBEmployee.getCurrentUser();

        createdDate = DateUtil.sqlNow();
        companyId = currentCompany != null ? currentCompany.id : 0;
        employeeId = currentEmployee != null ? currentEmployee.id : 0;
    }
}

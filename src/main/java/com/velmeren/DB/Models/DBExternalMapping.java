/*
 * Stores links between a local order or customer and an outside id, keyed by an entity type and a
 * connection type. Rows are created either by the SumUp factory, which saves at once, or by
 * saveMappingsFromJson from a server payload. Lookups run in two directions. customerByExternalId
 * goes from an outside id to a customer. appendMappings goes from an entity's id or mobile id to
 * its mappings, which are written into the entity's map representation under the external mappings
 * node.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Links a local entity (an order, entity type 14, or a customer, entity type 5) to its id in an
 * outside system (a delivery provider, SumUp, EZ Tee Pro...), told apart by connection type.
 */
@Table(name = "DBExternalMapping", id = "_id")
public class DBExternalMapping extends SyncableEntity {
    private static final int ENTITY_TYPE_CUSTOMER = 5;
    private static final int ENTITY_TYPE_ORDER = 14;

    private static final int CONNECTION_TYPE_LINETEN = 3;
    private static final int CONNECTION_TYPE_UBER = 4;
    private static final int CONNECTION_TYPE_DELIVERECT = 6;
    private static final int CONNECTION_TYPE_SUMUP = 7;

    @Column
    public Integer entityType;

    @Column
    public Integer connectionType;

    @Column(index = true)
    public Integer entityId;

    @Column(index = true)
    public Long entityMobileId;

    @Column(index = true)
    public String externalId;

    public DBExternalMapping() {
    }

    /**
     * Sets only the mobile id, so entityId stays null until a server copy fills it in. The lookups
     * below therefore also match by entityMobileId.
     */
    public DBExternalMapping(Long entityMobileId, String externalId, int entityType, int connectionType) {
        this.entityMobileId = entityMobileId;
        this.externalId = externalId;
        this.entityType = entityType;
        this.connectionType = connectionType;
    }

    /**
     * The connection type of a delivery provider's mappings; null for the built-in delivery, which
     * has no outside ids.
     */
    public static Integer getConnectionType(Shipping.DeliveryProvider deliveryProvider) {
        // The null check has to come before the switch, because switching on a null enum throws a
        // NullPointerException.
        if (deliveryProvider == null) {
            return null;
        }
        switch (deliveryProvider) {
            case Lineten:
                return CONNECTION_TYPE_LINETEN;
            case Uber:
                return CONNECTION_TYPE_UBER;
            case Deliverect:
                return CONNECTION_TYPE_DELIVERECT;
            // Every provider not listed here, including any new enum value, maps to null, and it
            // has no mappings.
            default:
                return null;
        }
    }

    public static DBExternalMapping createForSumUpOrder(String checkoutId, Long orderMobileId) {
        DBExternalMapping mapping = new DBExternalMapping(orderMobileId, checkoutId, ENTITY_TYPE_ORDER, CONNECTION_TYPE_SUMUP);
        // Saved immediately, so the mapping exists even if the caller never saves the order.
        mapping.saveWithoutRelations();
        return mapping;
    }

    /**
     * The customer mapped to the outside id under the connection type, or null.
     */
    public static DBCustomer customerByExternalId(String externalId, int connectionType) {
        // Rows with isDeleted set are ignored. If several rows share the same outside id and
        // connection type, executeSingle returns just one of them.
        DBExternalMapping mapping = new Select().from(DBExternalMapping.class)
                .where("entityType = ?", ENTITY_TYPE_CUSTOMER)
                .and("connectionType = ?", connectionType)
                .and("externalId = ?", externalId)
                .and("isDeleted = 0")
                .executeSingle();
        if (mapping == null) {
            return null;
        }
        // Resolves the customer through whichever of the mapping's entityId or entityMobileId is
        // set.
        return SyncableEntity.findByIdOrMobileId(DBCustomer.class, mapping.entityId, mapping.entityMobileId);
    }

    public static void appendMappingsToMapRepresentation(Map<String, Object> map, DBOrder order) {
        // The order must not be null, because its id and mobileId are read directly.
        appendMappings(map, ENTITY_TYPE_ORDER, order.id, order.mobileId);
    }

    public static void appendMappingsToMapRepresentation(Map<String, Object> map, DBCustomer customer) {
        appendMappings(map, ENTITY_TYPE_CUSTOMER, customer.id, customer.mobileId);
    }

    /**
     * Puts the entity's mappings under "externalMappings"; nothing when it has none.
     */
    private static void appendMappings(Map<String, Object> map, int entityType, Integer entityId, Long entityMobileId) {
        From query = new Select().from(DBExternalMapping.class)
                .where("entityType = ?", entityType)
                .and("isDeleted = 0");
        if (entityId != null) {
            // Once the entity has a server id, a mapping may reference it by either id. For
            // example, an order with id 12 and mobileId 900 matches rows with entityMobileId 900
            // or entityId 12. The arguments follow the order of the placeholders.
            query.and("(entityMobileId = ? OR entityId = ?)", entityMobileId, entityId);
        } else {
            query.and("entityMobileId = ?", entityMobileId);
        }
        List<DBExternalMapping> mappings = query.execute();
        // Returning early leaves the key absent instead of holding an empty list.
        if (mappings.isEmpty()) {
            return;
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (DBExternalMapping mapping : mappings) {
            result.add(mapping.toMapRepresentation());
        }
        map.put(ICJsonTask.NODE_EXTERNAL_MAPPINGS, result);
    }

    /**
     * Stores the mappings the server sent with an entity under "externalMappings". A mapping that
     * can't be read is logged and skipped.
     */
    public static void saveMappingsFromJson(JSONObject json) {
        // optJSONArray gives null when the node is missing or is not an array, so a payload
        // without mappings is simply skipped.
        JSONArray mappings = json.optJSONArray(ICJsonTask.NODE_EXTERNAL_MAPPINGS);
        if (mappings == null) {
            return;
        }
        for (int i = 0; i < mappings.length(); i++) {
            // Each element has its own try block, so one bad entry does not stop the rest from
            // being saved.
            try {
                SyncableEntity.replaceFromJSON(DBExternalMapping.class, mappings.getJSONObject(i));
            } catch (Exception e) {
                LogManager.log("Failed to save an external mapping: %s", e.getMessage());
            }
        }
    }
}

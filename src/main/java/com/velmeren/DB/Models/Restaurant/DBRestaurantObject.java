/*
 * An object on a restaurant floor plan, either a table or a decoration, placed in a room and
 * section with a position and size, and optionally tied to an order and a waiter. Its status is
 * synced by name: toMapRepresentation writes the enum's name, and mapPropertyValuesFromJSON reads
 * it back after taking it out of the JSON the superclass maps. findAllWithOrder and setOrder tie
 * objects to an order by its server id and mobile id.
 */
package com.velmeren.DB.Models.Restaurant;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.isskit.DB.SyncableEntity;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@Table(name = "DBRestaurantObject", id = "_id")
public class DBRestaurantObject extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer roomId;

    @Column
    public Integer sectionId;

    @Column
    public String name;

    /**
     * Holds a Type id: 1 for Table, 2 for Decoration.
     */
    @Column
    public Integer tableType;

    @Column
    public Integer capacity;

    @Column
    public Double positionX;

    @Column
    public Double positionY;

    @Column
    public Double width;

    @Column
    public Double height;

    @Column
    public Status status;

    /**
     * The order's server and mobile ids, set together by setOrder; both are null when no order is
     * set.
     */
    @Column
    public Integer orderId;

    @Column
    public Long orderMobileId;

    @Column
    public Integer waiterId;

    /**
     * What a table is doing; stored by name.
     */
    public enum Status {
        Available,
        Occupied,
        BillPrinted
    }

    /**
     * The kinds of objects on a floor plan; tableType holds the id.
     */
    public enum Type {
        Table(1),
        Decoration(2);

        private final int id;

        Type(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The tables seated with the order (by server or mobile id).
     */
    public static List<DBRestaurantObject> findAllWithOrder(DBOrder order) {
        // An order without a server id is matched by mobile id only. Once it has a server id, rows
        // holding either id match, which also finds rows that carry only the server id.
        From query = new Select().from(DBRestaurantObject.class)
                .where("isDeleted = 0")
                .and("orderMobileId = ?", order.mobileId);
        if (order.id != null) {
            query = new Select().from(DBRestaurantObject.class)
                    .where("isDeleted = 0")
                    .and("(orderMobileId = ? OR orderId = ?)", order.mobileId, order.id);
        }
        return query.execute();
    }

    public void setOrder(DBOrder order) {
        orderId = order == null ? null : order.id;
        orderMobileId = order == null ? null : order.mobileId;
    }

    /**
     * The status goes to and comes from the server (and local sync) by its name: JSON has no enums.
     */
    @Override
    public Map<String, Object> toMapRepresentation() {
        Map<String, Object> map = super.toMapRepresentation();
        // A null status is written as JSONObject.NULL so the key is still present; BillPrinted is
        // written as "BillPrinted".
        map.put("status", status == null ? JSONObject.NULL : status.name());
        return map;
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        // Removing status first keeps the superclass from mapping it, and also takes the key out
        // of the caller's JSON object.
        Object name = json == null ? null : json.remove("status");
        super.mapPropertyValuesFromJSON(json);
        // An absent key leaves status unchanged and JSON null clears it. Any other value goes
        // through Status.valueOf, which throws IllegalArgumentException for a name that is not a
        // constant.
        if (name != null) {
            status = name == JSONObject.NULL ? null : Status.valueOf(name.toString());
        }
    }

    public void setStatus(Status status) {
        // Unlike assigning the field directly, this also marks the row updated; it does not save.
        this.status = status;
        markAsUpdated();
    }
}

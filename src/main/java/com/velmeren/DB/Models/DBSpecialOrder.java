/*
 * Represents a customer's special order, optionally tied to a sales order, with its open or closed
 * status and a running notes history. getItems loads the order's items and keeps them in a static
 * cache keyed by the order's mobile id until reloadCache clears it. setOrder and setStatus keep
 * the stored ids in step with the objects and enums. addNote appends timestamped entries to the
 * notes column, which holds a JSON array.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import org.json.JSONArray;
import org.json.JSONException;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@Table(name = "DBSpecialOrder", id = "_id")
public class DBSpecialOrder extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer typeId;

    @Column
    public Integer statusId;

    @Column
    public String name;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public Integer orderId;

    /**
     * The linked order's mobile id, set together with orderId by setOrder.
     */
    @Column
    public Long orderMId;

    /**
     * A JSON array of objects with text, isSystem and date, built up by addNote.
     */
    @Column
    public String notes;

    @Column
    public Date createdDate;

    public enum SpecialOrderType {
        SPECIAL_ORDER(1);

        private final int id;

        SpecialOrderType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    public enum SpecialOrderStatus {
        OPEN(1),
        CLOSED(2);

        private final int id;

        SpecialOrderStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * A line of the special order's history; system notes are written by the app.
     */
    public static class Note {
        public final String text;
        public final boolean isSystem;

        public Note(String text, boolean isSystem) {
            this.text = text;
            this.isSystem = isSystem;
        }
    }

    /**
     * Shared by every instance and guarded by its own lock; entries are keyed by the special
     * order's mobileId.
     */
    private static final Map<Long, List<DBSpecialOrderItem>> sItemsCache = new HashMap<>();

    /**
     * Drops the cached items, after special orders changed.
     */
    public static void reloadCache() {
        synchronized (sItemsCache) {
            sItemsCache.clear();
        }
    }

    /**
     * Looks up the customer by server id or mobile id, whichever finds it.
     */
    public DBCustomer getCustomer() {
        return DBCustomer.findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
    }

    /**
     * The items of the special order (cached until reloadCache).
     */
    public List<DBSpecialOrderItem> getItems() {
        synchronized (sItemsCache) {
            // Without a mobileId there is no cache key, so the items are queried on every call and
            // never stored.
            List<DBSpecialOrderItem> items = mobileId == null ? null : sItemsCache.get(mobileId);
            if (items == null) {
                items = new Select().from(DBSpecialOrderItem.class)
                        .where("isDeleted = 0")
                        .and(DBBookingCustomerNoteMap.matchClause("specialOrderId", id, "specialOrderMId", mobileId))
                        .execute();
                if (mobileId != null) {
                    sItemsCache.put(mobileId, items);
                }
            }
            return items;
        }
    }

    public void setOrder(DBOrder order) {
        // Passing null clears both links.
        orderId = order == null ? null : order.id;
        orderMId = order == null ? null : order.mobileId;
    }

    public void setStatus(SpecialOrderStatus status) {
        statusId = status == null ? null : status.getId();
    }

    /**
     * Appends the note, with the current time, to the notes (a JSON array).
     */
    public void addNote(Note note) {
        JSONArray array;
        try {
            // Text that doesn't parse as a JSON array starts a new, empty array, which then
            // replaces the old notes.
            array = TextUtils.isEmpty(notes) ? new JSONArray() : new JSONArray(notes);
        } catch (JSONException e) {
            array = new JSONArray();
        }
        try {
            JSONObject json = new JSONObject();
            json.put("text", note.text);
            json.put("isSystem", note.isSystem);
            // The entry is stamped with the current time in the send-date format.
            json.put("date", getSendDateFormatter().format(DateUtil.now()));
            array.put(json);
        } catch (JSONException e) {
            // If building the entry fails, the array is still written back, without the new note.
            LogManager.log(e);
        }
        notes = array.toString();
    }
}

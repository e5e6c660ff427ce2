/*
 * Persists a customer's conversation messages and reads them back by creation or modification
 * time. The static queries filter on customerId and order by the stored timestamps.
 * replaceFromJSON upserts one message from JSON: it finds an existing row by messageId or makes a
 * new one, maps the fields, then saves. MessageType maps stored numeric ids to two sending kinds,
 * each with a localized label.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.sql.Date;
import java.text.ParseException;
import java.util.List;

import org.json.JSONObject;

@Table(name = "DBConversationMessage", id = "_id")
public class DBConversationMessage extends SyncableEntity {
    /**
     * This name serves both as the JSON key and as the column used to look up an existing message.
     */
    public static final String MESSAGE_ID_FIELD_NAME = "messageId";

    @Column
    public Integer customerId;

    @Column
    public String messageId;

    @Column
    public Date createdTime;

    @Column
    public Date modifiedTime;

    @Column
    public boolean isReceived;

    @Column
    public String messageType;

    @Column
    public String text;

    @Column
    public String date;

    @Column
    public String statusText;

    @Column
    public boolean isMediaReady;

    public static List<DBConversationMessage> getMessagesByCustomerId(Integer customerId) {
        return getMessagesByCustomerId(customerId, null);
    }

    /**
     * Results run oldest first. A non-null before keeps only messages created strictly earlier,
     * and it is passed as epoch milliseconds.
     */
    public static List<DBConversationMessage> getMessagesByCustomerId(Integer customerId, java.util.Date before) {
        From select = new Select()
                .from(DBConversationMessage.class)
                .where("customerId = ?", customerId);

        if (before != null) {
            select = select.and("createdTime < ?", before.getTime());
        }

        return select.orderBy("createdTime").execute();
    }

    /**
     * Returns the newest modifiedTime among the customer's messages, or null when there are none.
     */
    public static java.util.Date getLastModifiedTime(Integer customerId) {
        DBConversationMessage lastMessage = new Select()
                .from(DBConversationMessage.class)
                .where("customerId = ?", customerId)
                .orderBy("modifiedTime DESC")
                .executeSingle();

        return lastMessage == null ? null : lastMessage.modifiedTime;
    }

    /**
     * Sorting ascending and taking one row gives the earliest createdTime, or null when the
     * customer has no messages.
     */
    public static java.util.Date getOldestCreatedTime(Integer customerId) {
        DBConversationMessage oldestMessage = new Select()
                .from(DBConversationMessage.class)
                .where("customerId = ?", customerId)
                .orderBy("createdTime")
                .executeSingle();

        return oldestMessage == null ? null : oldestMessage.createdTime;
    }

    @SuppressWarnings("unchecked")
    public static <T extends SyncableEntity> T replaceFromJSON (Class<T> entityClass, JSONObject json) throws InstantiationException, IllegalAccessException, ParseException {
        // This class-specific version accepts only DBConversationMessage; any other entity class
        // fails at once with a RuntimeException.
        if (entityClass != DBConversationMessage.class) {
            throw new RuntimeException(
                    "Entity class doesn't match, expected DBConversationMessage. " +
                            "Must call generic version of this method defined in SyncableEntity.java!");
        }

        // The lookup comes before mapping, so a matched row is overwritten in place instead of
        // duplicated. Saving skips related entities.
        T dbObject = findOrCreateObjectFromJson(entityClass, json);
        dbObject.mapPropertyValuesFromJSON(json);
        dbObject.saveWithoutRelations();
        return dbObject;
    }

    private static <T extends SyncableEntity> T findOrCreateObjectFromJson(Class<T> entityClass, JSONObject json) throws IllegalAccessException, InstantiationException {
        T requiredObject = null;

        String requiredObjectMessageId = json.optString(MESSAGE_ID_FIELD_NAME);

        // An absent or empty messageId skips the lookup, so each such JSON object creates a new
        // row.
        if (!TextUtils.isEmpty(requiredObjectMessageId)) {
            requiredObject = SyncableEntity.findByField(entityClass, MESSAGE_ID_FIELD_NAME, requiredObjectMessageId);
        }

        if (requiredObject == null) {
            // newInstance needs an accessible no-argument constructor, and its failures come out
            // as the declared exceptions.
            requiredObject = entityClass.newInstance();
        }
        return requiredObject;
    }

    public enum MessageType {
        /**
         * Each constant pairs the numeric id matched by fromId with a string resource used as its
         * label.
         */
        Sms(0, R.string.send_via_sms), Chat(1, R.string.send_direct_message);

        private final int mId;
        private final int mTitle;

        public int getId() {
            return mId;
        }

        MessageType(int id, int title) {
            mId = id;
            mTitle = title;
        }

        /**
         * A null id also gives Sms. For example, fromId(1) returns Chat and fromId(7) returns Sms.
         */
        public static MessageType fromId(Integer id) {
            if (id == null) {
                return Sms;
            }

            for (MessageType mt : values()) {
                if (id.equals(mt.getId())) {
                    return mt;
                }
            }

            // Fall back to SMS messages if the ID doesn't match known types
            return Sms;
        }

        /**
         * Returns the localized label, not the constant's name.
         */
        @Override
        public String toString() {
            return LocalizationManager.getString(mTitle);
        }
    }
}

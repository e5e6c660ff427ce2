package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBConversation", id = "_id")
public class DBConversation extends SyncableEntity {
    public static final String CONVERSATION_DID_SYNC = "CONVERSATION_DID_SYNC";
    public static final String CONVERSATION_UPDATED = "CONVERSATION_UPDATED";
    public static final String CONVERSATION_ID_EXTRAS = "CONVERSATION_ID_EXTRAS";
    public static final String CONVERSATION_PIN_CHANGED = "CONVERSATION_PIN_CHANGED";

    /**
     * Uses alias C for DBCustomer, so any query using this filter must join the customer table as
     * C.
     */
    public static final String VISIBLE_CONVERSATIONS_FILTER = "C.isDeleted == 0 AND C.isGuest == 0";
    private static final int MAX_DISPLAYED_UNREAD_MESSAGES = 9;

    @Column
    public Integer customerId;

    @Column
    public String contactPhone;

    @Column
    public String contactName;

    @Column
    public String lastActivityDt;

    @Column
    public String sharedCompanyName;

    @Column
    public Integer sharedCompanyId;

    @Column
    public Long version;

    @Column
    public Integer unreadMessages;

    @Column
    public boolean pinned;

    /**
     * whereClause is added as raw SQL. A null customerId keeps conversations of every customer.
     */
    public static List<DBConversation> getConversations(Integer customerId, String whereClause) {
        From from = new Select().from(DBConversation.class);

        if (customerId != null) {
            from.and("customerId = ?", customerId);
        }

        if (!TextUtils.isEmpty(whereClause)) {
            from.and(whereClause);
        }

        return from.execute();
    }

    public DBCustomer getCustomer() {
        return DBCustomer.findById(DBCustomer.class, customerId);
    }

    /**
     * Total across all visible conversations, queried each time rather than read from the
     * per-customer cache.
     */
    public static int getUnreadMessagesCount() {
        // Even with the LEFT JOIN, conversations without a matching customer drop out, because
        // C.isDeleted is NULL and fails the filter.
        final String cachedUnreadMessagesCountQuery = "SELECT SUM(O.unreadMessages) FROM DBConversation O "
                + "LEFT JOIN DBCustomer C ON O.customerId = C.id "
                + "WHERE " + VISIBLE_CONVERSATIONS_FILTER;
        try (Cursor cursor = ActiveAndroid.rawQuery(cachedUnreadMessagesCountQuery, null)) {
            // SUM over no rows yields NULL, which getInt reads as 0.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        }
        return 0;
    }

    /**
     * Keyed by customer.getParentOrSelf().id. Returns 0 for a null customer, an invalid id, or no
     * unread messages.
     */
    public static int getUnreadMessagesCount(final DBCustomer customer) {
        if (customer == null) {
            return 0;
        }

        final Integer customerId = customer.getParentOrSelf().id;
        if (!isValidEntityId(customerId)) {
            return 0;
        }

        final Map<Integer, Integer> customerCounts = getUnreadMessageCountsByCustomerId();
        final Integer cachedCount = customerCounts != null ? customerCounts.get(customerId) : null;

        return cachedCount != null ? cachedCount : 0;
    }

    /**
     * Counts above 9 show the over-limit string built with 9, so 12 is never shown as a number.
     */
    public static String formatUnreadMessagesCount(int messagesCount) {
        return messagesCount <= MAX_DISPLAYED_UNREAD_MESSAGES
                ? String.valueOf(messagesCount)
                : LocalizationManager.getString(R.string.unread_messages_count_over_limit, MAX_DISPLAYED_UNREAD_MESSAGES);
    }

    public static synchronized void clearUnreadMessageCountsCache() {
        sCachedUnreadCounts = null;
    }

    @Override
    public boolean saveWithoutRelations() {
        // A save may change unread counts, so the cached map is dropped first and rebuilt on the
        // next read.
        clearUnreadMessageCountsCache();
        return super.saveWithoutRelations();
    }

    /**
     * Assigned only under the class lock; null means not loaded yet.
     */
    private static volatile Map<Integer, Integer> sCachedUnreadCounts;

    private static synchronized Map<Integer, Integer> getUnreadMessageCountsByCustomerId() {
        if (sCachedUnreadCounts == null) {
            sCachedUnreadCounts = loadUnreadMessageCounts();
        }
        return sCachedUnreadCounts;
    }

    /**
     * Only customers with unread messages are returned, so a missing key means zero. Several
     * conversations of one customer are summed into one entry.
     */
    private static Map<Integer, Integer> loadUnreadMessageCounts() {
        From from = new Select("O.customerId AS customerId", "SUM(O.unreadMessages) AS unreadMessages")
                .from(DBConversation.class).as("O")
                .innerJoin(DBCustomer.class).as("C").on("C.id = O.customerId")
                .where(VISIBLE_CONVERSATIONS_FILTER)
                .and("O.unreadMessages > 0")
                .groupBy("O.customerId");

        Map<Integer, Integer> messagesByCustomer = new HashMap<>();

        try (Cursor cursor = ActiveAndroid.rawQuery(from.toSql(), from.getArguments())) {
            int customerIdIndex = cursor.getColumnIndexOrThrow("customerId");
            int unreadCountIndex = cursor.getColumnIndexOrThrow("unreadMessages");

            while (cursor.moveToNext()) {
                messagesByCustomer.put(cursor.getInt(customerIdIndex),
                        cursor.getInt(unreadCountIndex));
            }
        }

        return messagesByCustomer;
    }
}

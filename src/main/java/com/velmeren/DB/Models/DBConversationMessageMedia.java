/*
 * Holds the media attached to conversation messages, keyed by the message's string id;
 * getMediaByMessageId lists the ones not deleted.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBConversationMessageMedia", id = "_id")
public class DBConversationMessageMedia extends SyncableEntity {
    @Column
    public String messageId;

    @Column
    public String name;

    @Column
    public String url;

    @Column
    public String contentType;

    @Column
    public boolean isImage;

    public static List<DBConversationMessageMedia> getMediaByMessageId(String messageId) {
        // A null id gives an empty, modifiable list without querying.
        if (messageId == null) {
            return new ArrayList<>();
        }
        // Ordering by _id returns attachments in the order their rows were stored locally.
        return new Select().from(DBConversationMessageMedia.class)
                .where("isDeleted = 0")
                .and("messageId = ?", messageId)
                .orderBy("_id")
                .execute();
    }
}

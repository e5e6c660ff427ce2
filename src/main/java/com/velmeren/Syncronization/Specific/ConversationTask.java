/*
 * Imports conversations from a sync response's data node. Each one is stored as a DBConversation,
 * and the sync row version advances to the highest "version" seen. The allowSendSms flag is kept
 * in a field for subclasses. A response without data or without conversations fails by throwing,
 * and getObjectsReceivedCount reports the size of the last array parsed.
 */
package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBConversation;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.text.ParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationTask extends StandardGetTask {
    protected static final String ALLOW_SMS = "allowSendSms";
    protected static final String NODE_CONVERSATIONS = "conversations";

    protected JSONArray conversationJsonArray;

    protected boolean allowSendSms;

    public ConversationTask(int method, String resource, Map<String, Object> params, Class<? extends SyncableEntity> entityClass){
        super(method, resource, params, entityClass);
    }

    @Override
    protected void processJsonInBackgroundDbTransaction(JSONObject json)
            throws ParseException, InstantiationException, JSONException, IllegalAccessException {
        // The parent's processing is not called, so this method alone decides what is stored.
        JSONObject response = json.optJSONObject("data");
        if (response != null) {
            conversationJsonArray = response.optJSONArray(ConversationTask.NODE_CONVERSATIONS);
            allowSendSms = response.optBoolean(ConversationTask.ALLOW_SMS);
        } else {
            // This is thrown as IllegalAccessException, one of the checked types the method
            // declares.
            throw new IllegalAccessException("No 'data' node in response");
        }

        if (conversationJsonArray != null) {
            logReceivedObjectsIfNeeded();

            // For example, versions 12, 40 and 7 give 40. optLong returns 0 for a missing version,
            // so such entries never raise the maximum.
            long maxRowVersion = 0;

            // Entities are always stored as DBConversation here, whatever class was passed to the
            // constructor.
            Class<? extends SyncableEntity> entityClass = DBConversation.class;

            for (int i = 0; i < conversationJsonArray.length(); i++) {
                JSONObject conversationJson = conversationJsonArray.getJSONObject(i);
                SyncableEntity.replaceFromJSON(entityClass, conversationJson);

                long rowVersion = conversationJson.optLong("version");
                maxRowVersion = Math.max(rowVersion, maxRowVersion);
            }

            // When no entry has a positive version, the stored row version is left unchanged.
            if (maxRowVersion > 0) {
                updateRowVersion(maxRowVersion);
            }
        } else {
            throw new IllegalAccessException("No 'conversations' node in response");
        }
    }

    @Override
    public int getObjectsReceivedCount() {
        // This returns 0 until a response with a conversations array has been processed.
        return conversationJsonArray == null ? 0 : conversationJsonArray.length();
    }
}

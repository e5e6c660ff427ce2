/*
 * Loads a customer's conversation and its messages from "common/messages", stores them locally and
 * reports the conversation id to a listener. The request always asks for the chat status and can
 * narrow the messages by start date, end date or a count of the latest ones. From the response's
 * data node it broadcasts the remaining SMS quantity and the chat online status when they are
 * present. It then saves the first conversation, each message and each message's media, linking
 * each media item to its message by copying messageId into the media JSON. Any exception while
 * saving ends the task as a failure, although rows saved before it stay.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;

import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationMessageGetTask extends AuthenticatedJsonTask {
    /**
     * These are the broadcast actions and extra keys that receivers use to pick up the SMS
     * quantity and the chat status.
     */
    public static final String REMAINING_SMS_QUANTITY_RECEIVED = "REMAINING_SMS_QUANTITY_RECEIVED";
    public static final String REMAINING_SMS_QUANTITY = "REMAINING_SMS_QUANTITY";

    public static final String CUSTOMER_CHAT_STATUS_RECEIVED = "CUSTOMER_CHAT_STATUS_RECEIVED";
    public static final String CUSTOMER_CHAT_STATUS = "CUSTOMER_CHAT_STATUS";

    public static final String NODE_CONVERSATION = "conversation";
    public static final String NODE_MESSAGES = "messages";
    public static final String NODE_MEDIA = "media";

    private static final String resourceUrl = "common/messages";

    /**
     * This may be null. The results are then only stored and broadcast.
     */
    private final TaskWithResultCompletionListener<String> listener;

    public ConversationMessageGetTask(
            Integer customerId,
            String startDate,
            String endDate,
            Integer lastN,
            TaskWithResultCompletionListener<String> listener) {
        super(Method.POST, resourceUrl, prepareParams(customerId, startDate, endDate, lastN));
        this.listener = listener;
    }

    /**
     * A null filter is left out, so the server gets no key at all. customerId and getChatStatus
     * are always put, even when customerId is null.
     */
    private static Map<String, Object> prepareParams(Integer customerId, String startDate, String endDate, Integer lastN) {
        Map<String, Object> params = new HashMap<>();
        params.put("customerId", customerId);
        params.put("getChatStatus", true);
        if (startDate != null) {
            params.put("startDt", startDate);
        }
        if (endDate != null) {
            params.put("endDt", endDate);
        }
        if (lastN != null) {
            params.put("lastN", lastN);
        }
        return params;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        notifyCompletionListener(false, error.getMessage(), null);
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        super.onReceivedValidJson(json);

        logServerResponse();

        JSONObject objectsData = json.optJSONObject("data");

        // Without a data node, the task reports a failure with a localized message and sends no
        // broadcasts.
        if (objectsData == null) {
            notifyCompletionListener(false, LocalizationManager.getString(R.string.error_no_data), null);
            return;
        }

        // The has check means no broadcast is sent when the count is missing, rather than a
        // broadcast of 0.
        if (objectsData.has("remainingSmsQty")) {
            int quantity = objectsData.optInt("remainingSmsQty");

            Intent intent = new Intent(ConversationMessageGetTask.REMAINING_SMS_QUANTITY_RECEIVED);
            intent.putExtra(ConversationMessageGetTask.REMAINING_SMS_QUANTITY, quantity);

            BroadcastManager.sendBroadcast(intent);
        }

        if(objectsData.has("isChatOnline")){
            boolean isChatOnline =objectsData.optBoolean("isChatOnline");
            Intent intent = new Intent(ConversationMessageGetTask.CUSTOMER_CHAT_STATUS_RECEIVED);
            intent.putExtra(ConversationMessageGetTask.CUSTOMER_CHAT_STATUS, isChatOnline);

            BroadcastManager.sendBroadcast(intent);
        }

        // This stays null when the conversation array is empty, and success is then reported with
        // a null id.
        String conversationGuid = null;
        try {
            // getJSONArray throws when "conversation" is missing or is not an array. That sends
            // control to the catch block and a failure, even if messages are present.
            JSONArray conversationJsonArray = objectsData.getJSONArray(ConversationMessageGetTask.NODE_CONVERSATION);
            if (conversationJsonArray.length() > 0) {
                JSONObject conversationJson = conversationJsonArray.getJSONObject(0);
                // optString returns an empty string when "id" is missing.
                conversationGuid = conversationJson.optString("id");
                SyncableEntity.replaceFromJSON(DBConversation.class, conversationJson);
            }
            // Unlike the conversation node, the messages node is optional.
            if (objectsData.has(ConversationMessageGetTask.NODE_MESSAGES)) {
                JSONArray messagesJsonArray = objectsData.getJSONArray(ConversationMessageGetTask.NODE_MESSAGES);
                for (int j = 0; j < messagesJsonArray.length(); j++) {
                    JSONObject messagesJson = messagesJsonArray.getJSONObject(j);

                    // This is an empty string when absent. The same value is copied into each of
                    // the message's media items.
                    String messageId = messagesJson.optString("messageId");

                    DBConversationMessage.replaceFromJSON(DBConversationMessage.class, messagesJson);
                    if (messagesJson.has(ConversationMessageGetTask.NODE_MEDIA)) {
                        JSONArray mediaJsonArray = messagesJson.getJSONArray(ConversationMessageGetTask.NODE_MEDIA);
                        for (int m = 0; m < mediaJsonArray.length(); m++) {
                            JSONObject mediaJson = mediaJsonArray.getJSONObject(m);
                            // This changes the response JSON in place so the media row carries its
                            // parent message's id.
                            mediaJson.put("messageId", messageId);
                            DBConversationMessageMedia.replaceFromJSON(DBConversationMessageMedia.class, mediaJson);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The whole response is logged. The listener gets a failure with no message.
            LogManager.log("Failed to extract siblings while saving messages from JSON: %s", json);
            notifyCompletionListener(false, null, null);
            return;
        }
        notifyCompletionListener(true, null, conversationGuid);
    }

    /**
     * The task itself is passed as the first argument so a shared listener can tell which task
     * finished.
     */
    private void notifyCompletionListener(boolean success, String errorMessage, String conversationId) {
        if (this.listener != null) {
            this.listener.onCompleted(this, success, errorMessage, conversationId);
        }
    }

}

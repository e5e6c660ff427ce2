/*
 * Sends one customer message to common/sendMessage and reports the server's reply to a
 * TaskWithResultCompletionListener. A request is built either from a raw parameter map or from a
 * conversation, where prepareParams fills a fixed set of fields. A valid reply is reported as sent
 * or not sent; when not sent, a MessageSendResult carries canForceSend. The reply may then also
 * broadcast the customer's chat status. forceSend reuses the parameter map and listener to build a
 * follow-up task that asks the server to send anyway.
 */
package com.velmeren.Syncronization.Specific;

import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.AuthenticatedJsonTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendMessageTask extends AuthenticatedJsonTask {
    private static final String resourceUrl = "common/sendMessage";
    private static final String isChatActive = "isChatActive";

    private Map<String, Object> mParams = new HashMap<>();

    public enum ContactType {
        Email,
        CellPhone;

        /**
         * Email maps to 0 and CellPhone to 1, and these are the values sent as contactTypeId.
         */
        public int getId() {
            switch (this) {
                case Email:
                    return 0;
                case CellPhone:
                    return 1;
                default:
                    return CellPhone.getId();
            }
        }
    }

    /**
     * Handed to the listener only when the server answers but did not send the message;
     * canForceSend tells the caller whether forceSend is worth trying.
     */
    public static class MessageSendResult {
        public final boolean canForceSend;
        public final String errorMessage;

        public MessageSendResult(boolean canForce, String errorMessage) {
            this.canForceSend = canForce;
            this.errorMessage = errorMessage;
        }
    }

    private final TaskWithResultCompletionListener<MessageSendResult> mListener;

    public SendMessageTask(Map<String, Object> params, TaskWithResultCompletionListener<MessageSendResult> completionListener) {
        super(1, resourceUrl, params);
        mListener = completionListener;
        // Kept so forceSend can rebuild the request from the same map.
        mParams = params;
    }

    public SendMessageTask(DBConversation conversation, String text,
                           DBConversationMessage.MessageType messageType, JSONObject media,
                           TaskWithResultCompletionListener<MessageSendResult> completionListener) {
        this(prepareParams(conversation, text, messageType, media), completionListener);
    }

    private static Map<String, Object> prepareParams(DBConversation conversation,
                                                     String messageText, DBConversationMessage.MessageType messageType, JSONObject media) {
        Map<String, Object> params = new HashMap<>();
        // Chat messages carry no contact type; every other message type is sent as CellPhone (1),
        // with the conversation's phone as the contact.
        final Integer contactTypeId = (messageType == DBConversationMessage.MessageType.Chat) ? null : ContactType.CellPhone.getId();
        params.put("customerId", conversation.id);
        params.put("contact", conversation.contactPhone);
        params.put("contactTypeId", contactTypeId);
        params.put("text", messageText);
        params.put("isCommunication", true);
        params.put("getChatStatus", true);
        params.put("messageTypeId", messageType.getId());
        params.put("media", media);
        return params;
    }

    @Override
    protected void onReceivedValidJson(JSONObject json) {
        logServerResponse();

        JSONObject data = json.optJSONObject("data");
        // A reply without data yields an error and also skips the chat status broadcast below.
        if (data == null) {
            notifyListenerOfError(new Exception("No 'data' node in response"));
            return;
        }

        if (data.optBoolean("isMessageSent")) {
            // On success the localized sent text travels in the errorMessage slot, and no
            // MessageSendResult is given.
            notifyCompletionListener(true, LocalizationManager.getString(R.string.text_message_sent), null);
        } else {
            boolean canForce = data.optBoolean("canForceSend");
            String errorMessage = data.optString("error");
            // Covers an error node that reads as the text null as well as an empty or absent one;
            // both fall back to the localized not-sent message.
            if (errorMessage.equals("null") || TextUtils.isEmpty(errorMessage)) {
                errorMessage = LocalizationManager.getString(R.string.message_not_sent);
            }
            notifyCompletionListener(false, errorMessage, new MessageSendResult(canForce, errorMessage));
        }

        // The chat status is broadcast only after the listener was told, and only when
        // isChatActive is present, is not JSON null and is not the text null.
        if (data.has(isChatActive) && !data.isNull(isChatActive) && !"null".equals(data.optString(isChatActive))) {
            boolean isChatActive = data.optBoolean("isChatActive");
            Intent intent = new Intent("CUSTOMER_CHAT_STATUS_RECEIVED");
            intent.putExtra("CUSTOMER_CHAT_STATUS", isChatActive);
            BroadcastManager.sendBroadcast(intent);
        }
    }

    public SendMessageTask forceSend() {
        // Adds forceSend to the map this task was built with, then builds a new task on that map
        // with the same listener; the returned task is not started here.
        mParams.put("forceSend", true);
        return new SendMessageTask(mParams, mListener);
    }

    @Override
    protected void onError(final Exception exception) {
        super.onError(exception);
        // After the base handling, the listener gets a failure with the exception's message and no
        // MessageSendResult.
        notifyCompletionListener(false, exception.getMessage(), null);
    }

    private void notifyCompletionListener(final boolean isSucceeded, final String errorMessage, final MessageSendResult sendResult) {
        if (mListener != null) {
            mListener.onCompleted(this, isSucceeded, errorMessage, sendResult);
        }
    }
}

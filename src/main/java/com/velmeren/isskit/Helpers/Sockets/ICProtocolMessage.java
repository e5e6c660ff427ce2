package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;

import com.velmeren.isskit.Helpers.BroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.TimeZone;

/**
 * A JSON message of an ICCommunicationProtocol. On sending it adds its type, the protocol
 * version, the sender's name and time zone; on receiving, a peer of another protocol version is
 * refused and reported, and a peer in another time zone is reported.
 */
public abstract class ICProtocolMessage extends JSONObject implements CommunicationProtocol.Message {
    static final String MESSAGE_TYPE_KEY = "protocolMessageType";
    private static final String PROTOCOL_VERSION_KEY = "protocolVersion";
    private static final String SENDER_NAME_KEY = "protocolSenderName";
    private static final String SENDER_TIME_ZONE_KEY = "protocolSenderTimeZone";

    public ICProtocolMessage() {
        super();
    }

    public ICProtocolMessage(String string) throws JSONException {
        super(string);
    }

    protected abstract int getProtocolVersion();

    protected abstract String getProtocolVersionErrorEventName();

    protected String getDeviceName() {
        return null;
    }

    @Override
    public void onSend() throws Exception {
        put(MESSAGE_TYPE_KEY, getClass().getName());
        put(PROTOCOL_VERSION_KEY, getProtocolVersion());
        put(SENDER_NAME_KEY, getDeviceName());
        put(SENDER_TIME_ZONE_KEY, TimeZone.getDefault().getID());
    }

    @Override
    public void onReceive() throws Exception {
        int senderVersion = optInt(PROTOCOL_VERSION_KEY);
        if (senderVersion != getProtocolVersion()) {
            sendProtocolErrorEvent(senderVersion, null);
            throw new Exception(String.format("Protocol version %d of %s does not match %d",
                    senderVersion, optString(SENDER_NAME_KEY), getProtocolVersion()));
        }

        String senderTimeZoneId = optString(SENDER_TIME_ZONE_KEY);
        if (!senderTimeZoneId.isEmpty()
                && TimeZone.getTimeZone(senderTimeZoneId).getRawOffset() != TimeZone.getDefault().getRawOffset()) {
            sendProtocolErrorEvent(0, senderTimeZoneId);
        }
    }

    private void sendProtocolErrorEvent(int senderVersion, String senderTimeZoneId) {
        Intent intent = new Intent(getProtocolVersionErrorEventName());
        intent.putExtra("PROTOCOL_INCOMPATIBLE_VERSION_KEY", senderVersion);
        intent.putExtra("PROTOCOL_CURRENT_VERSION_KEY", getProtocolVersion());
        intent.putExtra("PROTOCOL_SENDER_NAME_KEY", optString(SENDER_NAME_KEY));
        intent.putExtra("PROTOCOL_SENDER_TIME_ZONE_KEY", senderTimeZoneId);
        BroadcastManager.sendBroadcast(intent);
    }
}

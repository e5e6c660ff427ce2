package com.velmeren.isskit.Helpers.Sockets;

import android.content.Intent;

import com.activeandroid.query.Delete;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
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
                && !TimeZone.getTimeZone(senderTimeZoneId).hasSameRules(TimeZone.getDefault())) {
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

    /**
     * Puts the entities under the key as an array of their JSON; a null list puts nothing.
     */
    protected void serializeEntities(String key, List<? extends SyncableEntity> entities) throws JSONException {
        if (entities == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (SyncableEntity entity : entities) {
            array.put(new JSONObject(entity.toMapRepresentation()));
        }
        put(key, array);
    }

    /**
     * Saves the entities found under the key; with replaceAll the rows of that table are deleted
     * first, so the list becomes the whole table.
     */
    protected <T extends SyncableEntity> void parseEntitiesList(String key, Class<T> entityClass, boolean replaceAll) throws Exception {
        JSONArray array = optJSONArray(key);
        if (array == null) {
            return;
        }
        if (replaceAll) {
            new Delete().from(entityClass).execute();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            if (json.length() > 0) {
                SyncableEntity.replaceFromJSON(entityClass, json);
            }
        }
    }
}

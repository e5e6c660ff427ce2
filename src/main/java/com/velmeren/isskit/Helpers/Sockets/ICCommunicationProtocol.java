package com.velmeren.isskit.Helpers.Sockets;

import org.json.JSONObject;

import java.lang.reflect.Constructor;

/**
 * The JSON protocol of the app's local devices: each message is an ICProtocolMessage declared in
 * the protocol class, and names its own class, so the receiver builds the same message type.
 */
public class ICCommunicationProtocol extends CommunicationProtocol {
    private static final String END_OF_MESSAGE = "<<IC_END_OF_MESSAGE>>";
    private static final String HEART_BEAT = "<<IC_HEART_BEAT>>";

    @Override
    public Message messageFromString(String string) throws Exception {
        String type = new JSONObject(string).optString(ICProtocolMessage.MESSAGE_TYPE_KEY);
        Class<?> messageClass = Class.forName(type, false, getClass().getClassLoader());
        // Only the message types this protocol declares are built from what a peer sends.
        if (messageClass.getEnclosingClass() != getClass() || !ICProtocolMessage.class.isAssignableFrom(messageClass)) {
            throw new Exception("Unknown message type: " + type);
        }
        Constructor<?> constructor = messageClass.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return (Message) constructor.newInstance(string);
    }

    @Override
    public String getEndOfMessageString() {
        return END_OF_MESSAGE;
    }

    @Override
    public String getHeartBeatString() {
        return HEART_BEAT;
    }
}

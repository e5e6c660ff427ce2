package com.velmeren.isskit.Helpers.Sockets;

/**
 * How a socket channel frames its messages: a message is the lines up to the end-of-message line;
 * heartbeat lines between messages only keep the connection alive.
 */
public abstract class CommunicationProtocol {
    public interface Message {
        void onSend() throws Exception;

        void onReceive() throws Exception;

        String toString();
    }

    public abstract Message messageFromString(String string) throws Exception;

    public abstract String getEndOfMessageString();

    public abstract String getHeartBeatString();

    public boolean isEndOfMessage(String line) {
        return getEndOfMessageString().equals(line);
    }

    public boolean isHeartBeat(String line) {
        return getHeartBeatString().equals(line);
    }
}

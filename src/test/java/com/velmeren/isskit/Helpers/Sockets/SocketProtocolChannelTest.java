package com.velmeren.isskit.Helpers.Sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velmeren.isskit.Helpers.BroadcastManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The local device protocol over a socket pair on 127.0.0.1: message framing with heartbeats, the
 * protocol version check, and refusal of types the protocol does not declare (through a small
 * protocol of the test: the app's protocols wait on the models of other parts).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketProtocolChannelTest {

    static final String VERSION_ERROR_EVENT = "TEST_PROTOCOL_VERSION_ERROR_EVENT";

    public static class TestProtocol extends ICCommunicationProtocol {
        public static class TextMessage extends ICProtocolMessage {
            public TextMessage(String string) throws JSONException {
                super(string);
            }

            static TextMessage withText(String text) throws JSONException {
                TextMessage message = new TextMessage("{}");
                message.put("text", text);
                return message;
            }

            @Override
            protected int getProtocolVersion() {
                return 4;
            }

            @Override
            protected String getProtocolVersionErrorEventName() {
                return VERSION_ERROR_EVENT;
            }
        }

        /** A peer of protocol version 3 sending the same message. */
        public static class OldPeerMessage extends TextMessage {
            public OldPeerMessage(String string) throws JSONException {
                super(string);
            }

            static OldPeerMessage withText(String text) throws JSONException {
                OldPeerMessage message = new OldPeerMessage("{}");
                message.put("text", text);
                return message;
            }

            @Override
            public void onSend() throws Exception {
                super.onSend();
                put("protocolVersion", 3);
            }
        }
    }

    /** Runs sender and receiver channels over a connected pair; returns what the receiver read or threw. */
    private Object exchange(final CommunicationProtocol.Message message) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket clientSocket = new Socket(InetAddress.getByName("127.0.0.1"), server.getLocalPort());
             Socket serverSocket = server.accept()) {
            SocketProtocolChannel sender = new SocketProtocolChannel(clientSocket, new TestProtocol()) {
                @Override
                protected void performCommunication() throws Exception {
                    sendHeartBeat();
                    sendMessage(message);
                    sendHeartBeat();
                }
            };
            SocketProtocolChannel receiver = new SocketProtocolChannel(serverSocket, new TestProtocol()) {
                @Override
                protected void performCommunication() {
                    try {
                        result.set(readMessage());
                    } catch (Exception e) {
                        result.set(e);
                    }
                }
            };
            Thread receiverThread = new Thread(receiver);
            receiverThread.start();
            sender.run();
            receiverThread.join(5000);
        }
        return result.get();
    }

    @Test
    public void messageArrivesWholeAcrossLinesAndHeartbeats() throws Exception {
        Object received = exchange(TestProtocol.TextMessage.withText("two\nlines"));

        assertTrue(received instanceof TestProtocol.TextMessage);
        assertEquals("two\nlines", ((TestProtocol.TextMessage) received).getString("text"));
    }

    @Test
    public void peerOfAnotherVersionIsRefusedAndReported() throws Exception {
        final AtomicReference<Intent> reported = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported.set(intent);
            }
        };
        BroadcastManager.observeBroadcast(true, VERSION_ERROR_EVENT, receiver);

        Object received = exchange(TestProtocol.OldPeerMessage.withText("hello"));
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastManager.observeBroadcast(false, VERSION_ERROR_EVENT, receiver);

        assertTrue(received instanceof Exception);
        assertNotNull(reported.get());
        assertEquals(3, reported.get().getIntExtra("PROTOCOL_INCOMPATIBLE_VERSION_KEY", -1));
        assertEquals(4, reported.get().getIntExtra("PROTOCOL_CURRENT_VERSION_KEY", -1));
    }

    @Test
    public void typeTheProtocolDoesNotDeclareIsRefused() {
        Exception error = null;
        try {
            new TestProtocol().messageFromString("{\"protocolMessageType\":\"org.json.JSONObject\"}");
        } catch (Exception e) {
            error = e;
        }
        assertNotNull(error);
    }
}

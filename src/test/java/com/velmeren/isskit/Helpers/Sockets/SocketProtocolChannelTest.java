/*
 * Connects two SocketProtocolChannel subclasses over a loopback socket pair, both speaking
 * CustomerDisplayProtocol. The sender runs on the test thread and the receiver on its own thread.
 * The sender writes a handshake message between two heartbeats, either through sendMessage or by
 * hand with a changed protocolVersion. The receiver's readMessage result, or its exception, is
 * handed back through an AtomicReference. The tests check that a message arrives intact, that a
 * version mismatch fails the read and is broadcast with both versions, and that a protocol refuses
 * a message type it does not declare.
 */
package com.velmeren.isskit.Helpers.Sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol.HandshakeMessage;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayProtocol;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The local device protocol over a socket pair on 127.0.0.1, with the customer display's protocol:
 * message framing with heartbeats, the protocol version check, and refusal of types the protocol
 * does not declare.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketProtocolChannelTest {

    /**
     * Runs sender and receiver channels over a connected pair; returns what the receiver read or
     * threw. A peer of another protocol version is given as its version.
     */
    private Object exchange(final HandshakeMessage message, final Integer peerVersion) throws Exception {
        // Carries the receiver thread's result back to the test thread.
        final AtomicReference<Object> result = new AtomicReference<>();
        // Port 0 lets the system pick a free port, and a backlog of 1 covers the single client;
        // try-with-resources closes all three sockets after the join.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket clientSocket = new Socket(InetAddress.getByName("127.0.0.1"), server.getLocalPort());
             Socket serverSocket = server.accept()) {
            SocketProtocolChannel sender = new SocketProtocolChannel(clientSocket, new CustomerDisplayProtocol()) {
                @Override
                protected void performCommunication() throws Exception {
                    sendHeartBeat();
                    if (peerVersion == null) {
                        sendMessage(message);
                    } else {
                        // Writes the message and its end-of-message string by hand, so
                        // protocolVersion can be overwritten after onSend.
                        message.onSend();
                        message.put("protocolVersion", peerVersion);
                        getWriter().println(message);
                        getWriter().println(getProtocol().getEndOfMessageString());
                    }
                    sendHeartBeat();
                }
            };
            SocketProtocolChannel receiver = new SocketProtocolChannel(serverSocket, new CustomerDisplayProtocol()) {
                @Override
                protected void performCommunication() {
                    try {
                        // The exception is stored instead of thrown, so a refused message can be
                        // asserted on.
                        result.set(readMessage());
                    } catch (Exception e) {
                        result.set(e);
                    }
                }
            };
            Thread receiverThread = new Thread(receiver);
            receiverThread.start();
            sender.run();
            // Waits at most 5 seconds; if the receiver has not finished by then, the result may
            // still be null and the assertions fail.
            receiverThread.join(5000);
        }
        return result.get();
    }

    @Test
    public void messageArrivesWholeAcrossHeartbeats() throws Exception {
        // The newline in the target order id checks that a line break inside the payload is not
        // taken for message framing.
        Object received = exchange(new HandshakeMessage(HandshakeMessage.Request.TIPS, "two\nlines"), null);

        assertTrue(received instanceof HandshakeMessage);
        assertEquals(HandshakeMessage.Request.TIPS, ((HandshakeMessage) received).getRequest());
        assertEquals("two\nlines", ((HandshakeMessage) received).getTargetOrderId());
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
        BroadcastManager.observeBroadcast(true, CustomerDisplayProtocol.PROTOCOL_VERSION_ERROR_EVENT, receiver);

        Object received = exchange(new HandshakeMessage(HandshakeMessage.Request.ORDER_UPDATES, null), 2);
        // The version error broadcast is delivered on the main looper, so it is run before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        BroadcastManager.observeBroadcast(false, CustomerDisplayProtocol.PROTOCOL_VERSION_ERROR_EVENT, receiver);

        assertTrue(received instanceof Exception);
        assertNotNull(reported.get());
        // The extras carry the peer's version 2 and this side's version 1.
        assertEquals(2, reported.get().getIntExtra("PROTOCOL_INCOMPATIBLE_VERSION_KEY", -1));
        assertEquals(1, reported.get().getIntExtra("PROTOCOL_CURRENT_VERSION_KEY", -1));
    }

    @Test
    public void typeTheProtocolDoesNotDeclareIsRefused() {
        Exception error = null;
        try {
            // A kitchen-display protocol given a customer-display class name in
            // protocolMessageType throws instead of building the message.
            new KitchenDisplayProtocol().messageFromString("{\"protocolMessageType\":\"" + HandshakeMessage.class.getName() + "\"}");
        } catch (Exception e) {
            error = e;
        }
        assertNotNull(error);
    }
}

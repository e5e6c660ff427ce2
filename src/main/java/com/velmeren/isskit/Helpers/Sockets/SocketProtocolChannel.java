/*
 * Runs one client connection on its own thread. It takes a socket from the constructor or from
 * createSocket, opens line-based reader and writer streams, and hands control to the subclass's
 * performCommunication. When that returns or throws, it closes the socket. readMessage and
 * sendMessage frame messages using the CommunicationProtocol markers, with a message ending at an
 * end-of-message line and heartbeat lines carrying no content. The onConnect, onError and
 * onDisconnect callbacks are posted to the main looper, and the shared disconnected flag stops
 * error reports once the channel is shutting down.
 */
package com.velmeren.isskit.Helpers.Sockets;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SocketProtocolChannel implements Runnable{
    public static final String TAG = "SocketCommunication";

    private Socket mSocket;
    /**
     * Set by the first disconnect call and never cleared. From then on reportError drops errors,
     * so failures that follow the socket being closed, such as readLine failing, never reach
     * onError.
     */
    private AtomicBoolean mIsDisconnected = new AtomicBoolean(false);
    /**
     * Bound to the main looper, so every callback runs on the main thread after the posting code
     * has already moved on, never on the channel thread.
     */
    private Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    private BufferedReader mReader;
    private PrintWriter mWriter;
    private CommunicationProtocol mProtocol;

    public SocketProtocolChannel(Socket socket, CommunicationProtocol protocol) {
        this.mSocket = socket;
        this.mProtocol = protocol;
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void setSocket(Socket mSocket) {
        this.mSocket = mSocket;
    }

    public CommunicationProtocol getProtocol() {
        return mProtocol;
    }

    protected PrintWriter getWriter() {
        return mWriter;
    }

    protected BufferedReader getReader() {
        return mReader;
    }

    protected int getThreadPriority() {
        return Process.THREAD_PRIORITY_BACKGROUND;
    }

    @Override
    public void run() {
        // Priority comes from an overridable hook that defaults to background priority.
        Process.setThreadPriority(this.getThreadPriority());

        long threadId = Thread.currentThread().getId();
        logMessage("Entering comm thread #" + threadId);

        // With no socket, run returns before any stream is made and before disconnect, so
        // onDisconnect is not posted for this run.
        if (!connect()) return;

        createReader();
        createWriter();

        logMessage("Socket ready");

        try {
            // Any exception from the subclass is wrapped, reported unless disconnect has already
            // run, and then disconnect still runs below.
            performCommunication();
        } catch (Exception e) {
            String message = "Exception in comm thread #" + threadId;
            reportError(new ICException(message, e));
        }

        logMessage("Exiting comm thread #" + threadId);
        disconnect();
    }

    protected String formatMessage(String message) {
        return String.format("%s > %s", this, message);
    }

    protected void logMessage(String message) {
        LogManager.logWithPrefix(this, message);
    }

    /**
     * Succeeds with the constructor's socket, or else with one from createSocket. onConnect is
     * posted only on success.
     */
    public boolean connect() {
        if (!tryCreateSocket()) {
            logMessage("No socket opened, exiting comm thread #" + Thread.currentThread().getId());
            return false;
        }

        runInMainThread(new Runnable() {
            @Override
            public void run() {
                onConnect();
            }
        });

        return true;
    }

    private void reportError(final Exception e) {
        if (mIsDisconnected.get()) {
            return;
        }
        LogManager.log(e, String.format("Comm failure in %s:", this));
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                onError(e);
            }
        });
    }

    protected abstract void performCommunication() throws Exception;
    /**
     * The default returns null, so a channel built with a null socket must override this or it
     * ends at connect.
     */
    protected Socket createSocket() throws Exception { return null; }
    protected void onConnect() {}
    protected void onDisconnect() {}
    protected void onError(Exception e) {}

    ////////////////////////////
    // Communication
    ////////////////////////////

    private boolean tryCreateSocket() {
        if (getSocket() == null) {
            Socket socket = null;

            try {
                socket = createSocket();
            } catch (Exception e) {
                // The error is posted to onError, and the null socket then makes connect fail.
                reportError(e);
            }

            if (socket == null) {
                return false;
            }

            setSocket(socket);
        }

        return true;
    }

    private void createWriter() {
        try {
            // Autoflush is on, so each println pushes its line to the socket straight away.
            mWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(this.getSocket().getOutputStream())), true);
        } catch (IOException e) {
            logMessage("Failed to create stream writer");
            LogManager.log(e);
        }
    }

    private void createReader() {
        try {
            mReader = new BufferedReader(new InputStreamReader(this.getSocket().getInputStream()));
        } catch (IOException e) {
            logMessage("Failed to create stream reader");
            LogManager.log(e);
        }
    }

    /**
     * Collects lines until the protocol's end marker, skipping heartbeats and adding a line
     * separator after each kept line. For example, the lines a, heartbeat, b, end yield "a",
     * separator, "b", separator. The end check comes first, so a line matching both markers ends
     * the message. End of stream and any read failure are rethrown with the channel prefix, while
     * messageFromString runs outside that wrapping.
     */
    protected CommunicationProtocol.Message readMessage() throws Exception {
        StringBuilder message = new StringBuilder();
        CommunicationProtocol protocol = getProtocol();
        try {
            while (true) {
                String line = getReader().readLine();
                if (line == null) {
                    throw new Exception(formatMessage("Connection closed"));
                }
                if (protocol.isEndOfMessage(line)) {
                    break;
                }
                if (protocol.isHeartBeat(line)) {
                    continue;
                }
                message.append(line);
                message.append(System.lineSeparator());
            }
        } catch (Exception e) {
            throw new Exception(formatMessage("Failed to read data from stream:\n") + new ICException(e).getMessage());
        }

        CommunicationProtocol.Message msg = protocol.messageFromString(message.toString());
        msg.onReceive();
        return msg;
    }

    protected void sendMessage(CommunicationProtocol.Message msg) throws Exception {
        // Writes the body and then the end marker on its own line, which is the framing
        // readMessage expects. checkError flushes and reports any write failure so far.
        msg.onSend();
        PrintWriter writer = getWriter();
        writer.println(msg.toString());
        writer.println(getProtocol().getEndOfMessageString());
        if (writer.checkError()) {
            throw new Exception(formatMessage("Failed to send a message"));
        }
    }

    protected void sendHeartBeat() throws Exception {
        PrintWriter writer = getWriter();
        // A single marker line, which readMessage on the receiving side skips.
        writer.println(getProtocol().getHeartBeatString());
        if (writer.checkError()) {
            throw new Exception(formatMessage("Failed to send a heart beat"));
        }
    }

    ////////////////////////////
    // Cleanup
    ////////////////////////////
    protected void runInMainThread(Runnable r) {
        mMainQueueHandler.post(r);
    }

    public boolean isClosed() {
        // Reports closed when no socket exists yet.
        return (getSocket() == null || getSocket().isClosed());
    }

    public void disconnect() {
        // Safe to call more than once and from any thread: the socket is closed when still open,
        // and the flag decides whether onDisconnect is posted.
        boolean wasDisconnected = mIsDisconnected.getAndSet(true);
        try {
            Socket socket = getSocket();
            if (socket != null && !socket.isClosed()) {
                try {
                    logMessage("Closing socket");
                } catch (Exception e) {
                    LogManager.log(e);
                }
                socket.close();
            }
        } catch (Exception e) {
            LogManager.log(e);
        }

        // Posted on the first call only, even when the socket was already closed or null.
        if (wasDisconnected) return;
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                onDisconnect();
            }
        });
    }

    @Override
    public String toString() {
        // Gives, for example, Outer.Inner@1f2e @ host address for a nested class, or the canonical
        // name for a top-level class. It falls back to "(unknown host)" when there is no socket or
        // address.
        String host = "(unknown host)";
        Socket socket = getSocket();
        if (socket != null) {
            InetAddress hostAddress = socket.getInetAddress();
            if (hostAddress != null && !TextUtils.isEmpty(hostAddress.getHostAddress())) {
                host = hostAddress.getHostAddress();
            }
        }
        String className;
        Class cls = getClass();
        Class enclosingClass = cls.getEnclosingClass();
        if (enclosingClass != null) {
            className = String.format("%s.%s", enclosingClass.getSimpleName(), cls.getSimpleName());
        } else {
            className = cls.getCanonicalName();
        }

        return String.format("%s@%s @ %s", className, Integer.toHexString(this.hashCode()), host);
    }
}

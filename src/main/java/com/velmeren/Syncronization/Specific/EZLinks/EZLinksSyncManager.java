/*
 * Keeps the EVIM link's connection settings in Settings and runs both directions of its traffic.
 * Incoming: restartHttpServer opens a listening socket on the stored POS port, and its single
 * thread reads each posted check-in array. While setReady(true) holds, that array is appended to
 * the shared static list, and every request gets a small JSON status reply. Outgoing: showETN and
 * changeEztProCheckInStateForItems post JSON on background threads through postToEtn, which builds
 * the URL from the stored IP, port and end point and adds the session id that showETN stores.
 * Their callbacks run on the main looper.
 */
package com.velmeren.Syncronization.Specific.EZLinks;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The EZLinks tee sheet link (EVIM): its connection settings, and the tee time check-ins it sent
 * that wait to be rung up.
 */
public class EZLinksSyncManager {

    /**
     * These are Settings keys; renaming one leaves any value stored under the old key unread.
     */
    private static final String EVIM_SERVER_IP_KEY = "EVIM_SERVER_IP";
    private static final String EVIM_SERVER_PORT_KEY = "EVIM_SERVER_PORT";
    private static final String POS_SERVER_PORT_KEY = "EVIM_POS_SERVER_PORT";
    private static final String OUTLET_CODE_KEY = "EVIM_OUTLET_CODE";
    private static final String ETN_API_END_POINT_KEY = "ETN_API_END_POINT";
    private static final String EVIM_SESSION_ID_KEY = "EVIM_SESSION_ID";

    /** A player's tee time check-in as the tee sheet sends it. */
    public static class EZTeeProCheckIn implements Serializable {
        /**
         * Sent by name() in the state change body, so the constant names are exactly what the
         * server receives.
         */
        public enum State {
            Finalized,
            Returned,
            Removed,
            Voided
        }

        /**
         * Filled by JsonParser from each element of the posted array. TTID, contactID and sku are
         * sent back to identify the check-in when its state changes.
         */
        @Expose public String TTID;
        @Expose public String contactID;
        @Expose public String firstName;
        @Expose public String lastName;
        @Expose public String sku;
        @Expose public Double amount;
        @Expose public double quantity;
        @Expose public String slotName;
        @Expose public String courseName;
        @Expose public String teeTime;
    }

    /**
     * The server thread appends to this list while holding the list's own monitor.
     * getProductInfoCache hands out this same object.
     */
    private static final ArrayList<EZTeeProCheckIn> sProductInfoCache = new ArrayList<>();
    /**
     * volatile because callers write it while the server thread reads it.
     */
    private static volatile boolean sIsReady;

    /** Whether check-ins may be taken now (golf location, screen unlocked, products synced). */
    public static void setReady(boolean ready) {
        sIsReady = ready;
    }


    /** The check-ins received and not yet rung up (the kept list itself). */
    public static ArrayList<EZTeeProCheckIn> getProductInfoCache() {
        // Callers get the live list, so their changes affect the list that later check-ins are
        // added to.
        return sProductInfoCache;
    }

    public static void clearProductInfoCache() {
        sProductInfoCache.clear();
    }

    public static String getEvimServerIp() {
        return Settings.getString(EVIM_SERVER_IP_KEY, null);
    }

    public static void setEvimServerIp(String ip) {
        Settings.putString(EVIM_SERVER_IP_KEY, ip);
    }

    /**
     * The stored int widened to a double. It is 0 when nothing is stored, which postToEtn treats
     * as not set up.
     */
    public static Double getEvimServerPort() {
        int port = Settings.getInt(EVIM_SERVER_PORT_KEY, 0);
        return (double) port;
    }

    public static void setEvimServerPort(int port) {
        Settings.putInt(EVIM_SERVER_PORT_KEY, port);
    }

    /**
     * 0 when unset, which makes restartHttpServer return without opening a socket.
     */
    public static Double getPosServerPort() {
        int port = Settings.getInt(POS_SERVER_PORT_KEY, 0);
        return (double) port;
    }

    public static void setPosServerPort(int port) {
        Settings.putInt(POS_SERVER_PORT_KEY, port);
    }

    public static String getOutletCode() {
        return Settings.getString(OUTLET_CODE_KEY, null);
    }

    public static void setOutletCode(String outletCode) {
        Settings.putString(OUTLET_CODE_KEY, outletCode);
    }

    public static String getEtnApiEndPoint() {
        return Settings.getString(ETN_API_END_POINT_KEY, null);
    }

    public static void setEtnApiEndPoint(String endPoint) {
        Settings.putString(ETN_API_END_POINT_KEY, endPoint);
    }

    public static void setEvimSessionId(String sessionId) {
        Settings.putString(EVIM_SESSION_ID_KEY, sessionId);
    }

    private static ServerSocket sHttpServer;

    /**
     * (Re)starts the POS's small HTTP server on the POS port: the tee sheet posts its check-ins
     * there (a JSON array of EZTeeProCheckIn); they are kept while check-ins may be taken.
     */
    public static synchronized void restartHttpServer() {
        // Closing the old socket makes its pending accept throw. That thread's loop then sees
        // isClosed and ends without logging.
        try {
            if (sHttpServer != null) {
                sHttpServer.close();
            }
        } catch (IOException ignored) {
        }
        // Cleared before the port check, so a port of 0 leaves no server running.
        sHttpServer = null;
        Double port = getPosServerPort();
        if (port == 0) {
            return;
        }
        try {
            // Binding fails if the port is taken; the failure is logged and sHttpServer stays
            // null.
            final ServerSocket server = new ServerSocket(port.intValue());
            sHttpServer = server;
            // One thread serves connections one at a time, and try-with-resources closes each
            // socket after its reply.
            new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        handleCheckInRequest(socket);
                    } catch (IOException | RuntimeException e) {
                        // Errors raised while the server is closing are expected and not logged.
                        // Others, such as a Content-Length that isn't a number, are logged and the
                        // loop keeps accepting.
                        if (!server.isClosed()) LogManager.log("EVIM server: %s", e.getMessage());
                    }
                }
            }, "EVIM-http").start();
        } catch (IOException e) {
            LogManager.log("EVIM server could not start: %s", e.getMessage());
        }
    }

    /**
     * Reads a minimal HTTP request byte by byte, with header bytes taken as single chars. It then
     * reads a body of Content-Length bytes and writes one JSON reply, unless reading throws first.
     */
    private static void handleCheckInRequest(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        int length = 0;
        // The header lines, up to the empty line; Content-Length tells the body's size.
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String text = line.toString().trim();
                // trim also drops the \r of CRLF endings, so the blank line ending the headers is
                // recognised.
                if (text.isEmpty()) break;
                // Header names match case-insensitively. For example, "Content-Length: 42" gives
                // substring(15) " 42", which trims to 42.
                if (text.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(text.substring(15).trim());
                }
                line.setLength(0);
            } else {
                line.append((char) c);
            }
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read = 0;
        // Each read asks for no more than what remains. With length 5000, it reads up to 4096
        // bytes, then up to 904. With no Content-Length, length stays 0 and no body is read.
        while (read < length && (c = in.read(buffer, 0, Math.min(buffer.length, length - read))) > 0) {
            received.write(buffer, 0, c);
            read += c;
        }
        byte[] body = received.toByteArray();
        String status = "200 OK";
        String reply = "{\"success\":true}";
        try {
            // The body is parsed before the readiness check, so a malformed list gets 400 even
            // when not ready.
            List<EZTeeProCheckIn> checkIns = JsonParser.fromJson(new String(body, StandardCharsets.UTF_8),
                    new TypeToken<List<EZTeeProCheckIn>>() {}.getType());
            // When not ready, the parsed check-ins are dropped and the tee sheet is told 503.
            if (!sIsReady) {
                status = "503 Service Unavailable";
                reply = "{\"success\":false,\"message\":\"The register can't take check-ins now.\"}";
            } else if (checkIns != null) {
                synchronized (sProductInfoCache) {
                    sProductInfoCache.addAll(checkIns);
                }
            }
        } catch (RuntimeException e) {
            status = "400 Bad Request";
            reply = "{\"success\":false,\"message\":\"Invalid check-in list.\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        // Content-Length is the reply's UTF-8 byte count, and Connection: close matches the socket
        // being closed after this reply.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String etnUrl(String path) {
        String endPoint = getEtnApiEndPoint();
        // An empty end point falls back to etn. Slashes are stripped from both ends so exactly one
        // separates each part: end point "/etn/" with path session gives /etn/session.
        if (endPoint == null || endPoint.trim().isEmpty()) endPoint = "etn";
        return "http://" + getEvimServerIp() + ":" + getEvimServerPort().intValue() + "/" + endPoint.replaceAll("^/+|/+$", "") + "/" + path;
    }

    /** Posts a JSON body to the EVIM server; the reply's JSON, or an exception with its message. */
    private static JSONObject postToEtn(String path, JSONObject body) throws Exception {
        // Checked before connecting, so an unset IP or a port of 0 fails with a readable message.
        if (getEvimServerIp() == null || getEvimServerPort() == 0) {
            throw new Exception("The EVIM server is not set up.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(etnUrl(path)).openConnection();
        try {
            // The 15-second connect and read limits stop a silent server from holding the
            // background thread indefinitely.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            String sessionId = Settings.getString(EVIM_SESSION_ID_KEY, null);
            // This is the id stored by showETN; no header is sent before a session exists.
            if (sessionId != null) connection.setRequestProperty("SessionId", sessionId);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream so the server's message can be
            // reported.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (stream != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stream.read(buffer)) > 0) bytes.write(buffer, 0, n);
            }
            // An empty body counts as an empty object, while a body that isn't JSON throws a
            // JSONException.
            JSONObject reply = bytes.size() > 0 ? new JSONObject(bytes.toString("UTF-8")) : new JSONObject();
            // A reply without isSuccess counts as success. The failure text is the reply's message
            // or, without one, for example "HTTP 500".
            if (code >= 400 || !reply.optBoolean("isSuccess", true)) {
                throw new Exception(reply.optString("message", "HTTP " + code));
            }
            return reply;
        } finally {
            // Runs on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /**
     * Posts to the main looper so callbacks run on the UI thread.
     */
    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Tests the link: opens a session with the EVIM server for the outlet (the session id is
     * kept for the later calls).
     */
    public static void showETN(final Callback callback) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("outletCode", getOutletCode());
                JSONObject reply = postToEtn("session", body);
                JSONObject data = reply.optJSONObject("data");
                // A reply without data or sessionId stores null, which clears any earlier session
                // id.
                setEvimSessionId(data != null ? data.optString("sessionId", null) : null);
                onMain(() -> callback.onSuccess(null));
            } catch (Exception e) {
                onMain(() -> callback.onError(e));
            }
        }).start();
    }

    /**
     * Sends the new state of each tee time check-in the items carry, one after another
     * (onProgress after each); stops at the first failure.
     */
    public static void changeEztProCheckInStateForItems(final EZTeeProCheckIn.State state, final List<DBOrderItem> items, final Callback callback) {
        // Collected on the caller's thread before the background thread starts, only from items
        // whose hasEztProCheckIns is true.
        final List<EZTeeProCheckIn> checkIns = new ArrayList<>();
        for (DBOrderItem item : items) {
            if (item.hasEztProCheckIns()) {
                checkIns.addAll(item.getCustomAttributes().ezTeeProCheckIns);
            }
        }
        new Thread(() -> {
            try {
                // Posts go out one after another, and the first failure ends the loop. Check-ins
                // already sent keep their new state, and the rest are not sent. An empty list goes
                // straight to onSuccess.
                for (EZTeeProCheckIn checkIn : checkIns) {
                    JSONObject body = new JSONObject();
                    body.put("outletCode", getOutletCode());
                    body.put("TTID", checkIn.TTID);
                    body.put("contactID", checkIn.contactID);
                    body.put("sku", checkIn.sku);
                    body.put("state", state.name());
                    postToEtn("checkin/state", body);
                    // onProgress receives the check-in the server has just accepted.
                    onMain(() -> callback.onProgress(checkIn));
                }
                onMain(() -> callback.onSuccess(null));
            } catch (Exception e) {
                onMain(() -> callback.onError(e));
            }
        }).start();
    }
}

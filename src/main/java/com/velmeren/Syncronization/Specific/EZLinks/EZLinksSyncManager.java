package com.velmeren.Syncronization.Specific.EZLinks;

import com.google.gson.annotations.Expose;
import com.velmeren.Helpers.Settings;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The EZLinks tee sheet link (EVIM): its connection settings, and the tee time check-ins it sent
 * that wait to be rung up.
 */
public class EZLinksSyncManager {

    private static final String EVIM_SERVER_IP_KEY = "EVIM_SERVER_IP";
    private static final String EVIM_SERVER_PORT_KEY = "EVIM_SERVER_PORT";
    private static final String POS_SERVER_PORT_KEY = "EVIM_POS_SERVER_PORT";
    private static final String OUTLET_CODE_KEY = "EVIM_OUTLET_CODE";
    private static final String ETN_API_END_POINT_KEY = "ETN_API_END_POINT";
    private static final String EVIM_SESSION_ID_KEY = "EVIM_SESSION_ID";

    /** A player's tee time check-in as the tee sheet sends it. */
    public static class EZTeeProCheckIn implements Serializable {
        public enum State {
            CheckedIn,
            Paid,
            Removed,
            Voided
        }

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

    private static final ArrayList<EZTeeProCheckIn> sProductInfoCache = new ArrayList<>();
    private static volatile boolean sIsReady;

    /** Whether check-ins may be taken now (golf location, screen unlocked, products synced). */
    public static void setReady(boolean ready) {
        sIsReady = ready;
    }


    /** The check-ins received and not yet rung up (the kept list itself). */
    public static ArrayList<EZTeeProCheckIn> getProductInfoCache() {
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

    public static Double getEvimServerPort() {
        int port = Settings.getInt(EVIM_SERVER_PORT_KEY, 0);
        return port > 0 ? (double) port : null;
    }

    public static void setEvimServerPort(int port) {
        Settings.putInt(EVIM_SERVER_PORT_KEY, port);
    }

    public static Double getPosServerPort() {
        int port = Settings.getInt(POS_SERVER_PORT_KEY, 0);
        return port > 0 ? (double) port : null;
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
}

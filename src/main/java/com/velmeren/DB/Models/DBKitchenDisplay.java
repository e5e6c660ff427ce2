/*
 * Stores one kitchen display settings row per company and exposes it only through static getters
 * and setters. Each getter reads the current company's undeleted row on every call and falls back
 * to a default when there is no row. Each setter loads that row, or creates an enabled one,
 * changes one field and saves it, so the first setting change is what creates the row. Register
 * names are kept as JSON object text in serverNames, mapping each register address to its name.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import java.util.Iterator;
import java.util.LinkedHashSet;
import org.json.JSONException;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import java.util.Set;
import org.json.JSONObject;

@Table(name = "DBKitchenDisplay", id = "_id")
public class DBKitchenDisplay extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public boolean isEnabled;

    @Column
    public Integer serverPort;

    @Column
    public String serverNames;

    @Column
    public Integer displayQueueId;

    @Column
    public boolean itemGroupingEnabled;

    @Column
    public boolean liveStreamingEnabled;

    @Column
    public boolean bundleNameEnabled;

    @Column
    public boolean performanceTrackingReportsEnabled;

    /** The port the register's kitchen display server listens on unless one is stored. */
    public static final int DEFAULT_SERVER_PORT = 8765;

    /**
     * The keys of a kitchen bump bar: digits pick an order box, the rest navigate.
     */
    public enum BumpBarCommand {
        Num0("0"), Num1("1"), Num2("2"), Num3("3"), Num4("4"),
        Num5("5"), Num6("6"), Num7("7"), Num8("8"), Num9("9"),
        Bump("B"),
        Enter("E"),
        Home("H"),
        Recall("R"),
        Scroll("S"),
        Summary("U");

        private final String commandSymbol;

        BumpBarCommand(String commandSymbol) {
            this.commandSymbol = commandSymbol;
        }

        public String getCommandSymbol() {
            return commandSymbol;
        }

        /**
         * Checks only the first character, so Num7's "7" counts as numeric and Enter's "E" does
         * not.
         */
        public boolean isNumeric() {
            return Character.isDigit(commandSymbol.charAt(0));
        }
    }

    /**
     * Which of the display's two grids new orders go to.
     */
    public enum DisplayQueue {
        /**
         * The id is the value kept in displayQueueId, and the title is what toString returns, so
         * TopQueue shown as text reads Top.
         */
        TopQueue(0, "Top"),
        BottomQueue(1, "Bottom");

        private final int id;
        private final String title;

        DisplayQueue(int id, String title) {
            this.id = id;
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * The location's kitchen display settings (synced from location/kitchendisplays, changed
     * locally by the settings page), or null before anything is stored.
     */
    public static DBKitchenDisplay currentDisplay() {
        // Picks the row by the session's current company id, so the settings follow the signed-in
        // company. Returns null when that company has no undeleted row.
        return new Select().from(DBKitchenDisplay.class)
                .where("isDeleted = 0")
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId())
                .executeSingle();
    }

    /**
     * Every setter goes through this, so a write works even before any settings exist. A new row
     * gets the current company and starts enabled, and it is stored only once the caller saves it.
     */
    private static DBKitchenDisplay currentDisplayOrNew() {
        DBKitchenDisplay display = currentDisplay();
        if (display == null) {
            display = new DBKitchenDisplay();
            display.companyId = UserSession.getInstance().getCurrentCompanyId();
            // Only isEnabled is set on a new row; the other flags stay false and serverPort stays
            // null, which getServerPort reads as the default.
            display.isEnabled = true;
        }
        return display;
    }

    /**
     * True when kitchen display is on and a kitchen device is enabled.
     */
    public static boolean isActive() {
        DBKitchenDisplay display = currentDisplay();
        // Needs both the settings flag and at least one enabled kitchen device; a missing row
        // gives false.
        return display != null && display.isEnabled && !DBKitchenDisplayDevice.getEnabledDevices().isEmpty();
    }

    public static int getServerPort() {
        DBKitchenDisplay display = currentDisplay();
        // With no row, or a row with no stored port, the port is 8765.
        return display == null || display.serverPort == null ? DEFAULT_SERVER_PORT : display.serverPort;
    }

    private JSONObject getServerNamesJson() {
        try {
            // Empty text gives an empty object, and text that is not valid JSON is turned into an
            // empty object by the catch below, so callers never see a parse error.
            return TextUtils.isEmpty(serverNames) ? new JSONObject() : new JSONObject(serverNames);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The addresses of the registers this display has heard from.
     */
    public static Set<String> getServerIPAddresses() {
        Set<String> addresses = new LinkedHashSet<>();
        DBKitchenDisplay display = currentDisplay();
        if (display != null) {
            // The keys of the names object are the addresses, added in the order the JSON object
            // yields them. With no row the set is empty.
            Iterator<String> keys = display.getServerNamesJson().keys();
            while (keys.hasNext()) {
                addresses.add(keys.next());
            }
        }
        return addresses;
    }

    public static String getServerName(String address) {
        DBKitchenDisplay display = currentDisplay();
        // Gives null both when there is no row and when the address has no stored name.
        return display == null ? null : display.getServerNamesJson().optString(address, null);
    }

    /**
     * Remembers the register at the address under its name.
     */
    public static void setServerName(String address, String name) {
        // May create the settings row. Setting a name for an address that already has one replaces
        // it, so setting the same address twice keeps only the second name.
        DBKitchenDisplay display = currentDisplayOrNew();
        JSONObject names = display.getServerNamesJson();
        try {
            names.put(address, name);
        } catch (JSONException e) {
            // On a JSON error nothing is saved and the stored names stay as they were.
            return;
        }
        display.serverNames = names.toString();
        display.saveWithoutRelations();
    }

    public static DisplayQueue getDisplayQueue() {
        DBKitchenDisplay display = currentDisplay();
        // Only a stored 1 selects the bottom grid; no row, a null id, 0 or any other number all
        // give TopQueue.
        return display != null && display.displayQueueId != null && display.displayQueueId == DisplayQueue.BottomQueue.id
                ? DisplayQueue.BottomQueue : DisplayQueue.TopQueue;
    }

    public static void setDisplayQueue(DisplayQueue queue) {
        DBKitchenDisplay display = currentDisplayOrNew();
        // A null queue clears the stored id, which getDisplayQueue then reads as TopQueue.
        display.displayQueueId = queue == null ? null : queue.id;
        display.saveWithoutRelations();
    }

    /**
     * The four feature flags from here on follow one pattern: the getter reads false when there is
     * no row, and the setter creates the row if needed and saves it at once.
     */
    public static boolean isItemGroupingEnabled() {
        DBKitchenDisplay display = currentDisplay();
        return display != null && display.itemGroupingEnabled;
    }

    public static void setItemGroupingEnabled(boolean enabled) {
        DBKitchenDisplay display = currentDisplayOrNew();
        display.itemGroupingEnabled = enabled;
        display.saveWithoutRelations();
    }

    public static boolean isLiveStreamingEnabled() {
        DBKitchenDisplay display = currentDisplay();
        return display != null && display.liveStreamingEnabled;
    }

    public static void setLiveStreamingEnabled(boolean enabled) {
        DBKitchenDisplay display = currentDisplayOrNew();
        display.liveStreamingEnabled = enabled;
        display.saveWithoutRelations();
    }

    public static boolean isBundleNameEnabled() {
        DBKitchenDisplay display = currentDisplay();
        return display != null && display.bundleNameEnabled;
    }

    public static void setBundleNameEnabled(boolean enabled) {
        DBKitchenDisplay display = currentDisplayOrNew();
        display.bundleNameEnabled = enabled;
        display.saveWithoutRelations();
    }

    public static boolean isPerformanceTrackingReportsEnabled() {
        DBKitchenDisplay display = currentDisplay();
        return display != null && display.performanceTrackingReportsEnabled;
    }

    public static void setPerformanceTrackingReportsEnabled(boolean enabled) {
        DBKitchenDisplay display = currentDisplayOrNew();
        display.performanceTrackingReportsEnabled = enabled;
        display.saveWithoutRelations();
    }
}

/*
 * Holds the per-company customer-display configuration synced from the server, together with
 * static helpers the rest of the app uses to reach it. Intent action and extra-key names are
 * shared as constants, while device-local preferences such as font scale, loyalty duration, server
 * port and address and two receipt-screen toggles live in Settings rather than in the table.
 * currentDisplay resolves which row applies, preferring the parent company's, and the availability
 * checks build on it by also requiring connected clients on CustomerDisplayServer. Changing the
 * port or address broadcasts CUSTOMER_DISPLAY_SETTINGS_DID_CHANGE.
 */
package com.velmeren.DB.Models;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.SlideManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.lang.ref.WeakReference;

@Table(id = "_id", name = "DBCustomerDisplay")
public class DBCustomerDisplay extends SyncableEntity {
    /**
     * Names used as broadcast Intent actions and extra keys; within this class only the
     * settings-change and text-scale actions are sent.
     */
    public static final String CUSTOMER_DISPLAY_REGISTERED = "CUSTOMER_DISPLAY_REGISTERED";
    public static final String CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE = "CUSTOMER_DISPLAY_CUSTOMER_INFO_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY = "CUSTOMER_DISPLAY_CUSTOMER_INFO_ID_KEY";
    public static final String CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE = "CUSTOMER_DISPLAY_ITEM_TO_BUY_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY = "CUSTOMER_DISPLAY_ITEM_TO_BUY_ADVERTISEMENTS_KEY";
    public static final String CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY = "CUSTOMER_DISPLAY_ITEM_TO_BUY_ID_KEY";
    public static final String CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY = "CUSTOMER_DISPLAY_ITEM_TO_BUY_SKU_KEY";

    public static final String CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE = "CUSTOMER_DISPLAY_SIGNATURE_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_SIGNATURE_KEY = "CUSTOMER_DISPLAY_SIGNATURE_KEY";
    public static final String CUSTOMER_DISPLAY_TIPS_DID_ARRIVE = "CUSTOMER_DISPLAY_TIPS_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_TIP_KEY = "CUSTOMER_DISPLAY_TIP_KEY";
    public static final String CUSTOMER_DISPLAY_CUSTOMER_ID_KEY = "CUSTOMER_DISPLAY_CUSTOMER_ID_KEY";

    public static final String CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE = "CUSTOMER_DISPLAY_SELECTED_DISCOUNT_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_DISCOUNT_ID_KEY = "CUSTOMER_DISPLAY_DISCOUNT_ID_KEY";
    public static final String CUSTOMER_DISPLAY_CHARITY_KEY = "CUSTOMER_DISPLAY_CHARITY_KEY";
    public static final String CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE = "CUSTOMER_DISPLAY_UNSELECTED_DISCOUNT_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_CHARITY_DID_ARRIVE = "CUSTOMER_DISPLAY_CHARITY_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE = "CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE";
    public static final String CUSTOMER_DISPLAY_RECEIPT_OPTIONS_KEY = "CUSTOMER_DISPLAY_RECEIPT_OPTIONS_KEY";

    public static final String CUSTOMER_DISPLAY_ACTIVITY_IN_PROGRESS = "CUSTOMER_DISPLAY_ACTIVITY_IN_PROGRESS";
    public static final String CUSTOMER_DISPLAY_ACTIVITY_CANCELLED = "CUSTOMER_DISPLAY_ACTIVITY_CANCELLED";
    public static final String CUSTOMER_DISPLAY_SETTINGS_DID_CHANGE = "CUSTOMER_DISPLAY_SETTINGS_DID_CHANGE";
    public static final String CUSTOMER_DISPLAY_TEXT_SCALE_DID_CHANGE = "CUSTOMER_DISPLAY_TEXT_SCALE_DID_CHANGE";
    public static final String CUSTOMER_DISPLAY_SOURCE_OPTION = "CUSTOMER_DISPLAY_SOURCE_OPTION";

    /**
     * The stored key string differs from the constant's name; changing it would orphan values
     * already saved in Settings.
     */
    private static final String FONT_SCALE_ID_KEY = "FONT_SCALE_KEY";

    private static final String LOYALTY_DURATION_KEY = "LOYALTY_DURATION_IN_MILLISECONDS_KEY";

    @Column
    public Integer companyId;

    @Column
    public boolean isEnabled;

    @Column
    public String backgroundImageUrl;

    @Column
    public String slideImageUrl1;

    @Column
    public String slideImageUrl2;

    @Column
    public String slideImageUrl3;

    /**
     * Seconds between slides; getAdvertisementInterval treats null or 0 as 5 and converts the
     * value to milliseconds.
     */
    @Column
    public Integer displayInterval;

    @Column
    @Deprecated
    public boolean showAdFullScreen;

    /**
     * New instances default to showing the number pad and to being suppressed;
     * isAvailableForMonitoring needs isSuppressed to be false.
     */
    @Column
    public boolean showNumberPad = true;

    @Column
    public boolean isSuppressed = true;

    @Column
    public boolean enableTips;

    @Column
    public boolean enableSignature;

    @Column
    @Deprecated
    public boolean enableLoyalty;

    public static final int DEFAULT_FONT_SCALE_ID = 0;
    public static final int DEFAULT_LOYALTY_DURATION_IN_MILLISECONDS = 15000;
    private static final int DEFAULT_ADVERTISEMENT_INTERVAL = 5;

    /**
     * Held weakly so the static field does not keep the presentation Context alive;
     * getPresentationContext returns null once it is cleared or collected.
     */
    private static WeakReference<Context> sPresentationContextRef;

    /**
     * Passing null clears the reference.
     */
    public static void setPresentationContext(Context context) {
        sPresentationContextRef = context == null ? null : new WeakReference<>(context);
    }

    public static Context getPresentationContext() {
        return sPresentationContextRef == null ? null : sPresentationContextRef.get();
    }

    /**
     * Milliseconds, 15000 when no value has been stored.
     */
    public static int getLoyaltyDuration() {
        return Settings.getInt(DBCustomerDisplay.LOYALTY_DURATION_KEY, DBCustomerDisplay.DEFAULT_LOYALTY_DURATION_IN_MILLISECONDS);
    }

    public static void setLoyaltyDuration(int loyaltyDuration) {
        Settings.putInt(DBCustomerDisplay.LOYALTY_DURATION_KEY, loyaltyDuration);
    }

    public static int getFontScaleId() {
        return Settings.getInt(FONT_SCALE_ID_KEY, DEFAULT_FONT_SCALE_ID);
    }

    public static void setFontScaleId(int fontScaleId) {
        Settings.putInt(FONT_SCALE_ID_KEY, fontScaleId);
    }

    /**
     * Both receipt-screen toggles default to true until a value is stored; their keys are declared
     * further down in the class.
     */
    public static boolean getPrintReceiptButtonEnabled() {
        return Settings.getBool(SHOW_PRINT_RECEIPT_BUTTON_ENABLED_KEY, true);
    }

    public static void setPrintReceiptButtonEnabled(boolean enabled) {
        Settings.putBool(SHOW_PRINT_RECEIPT_BUTTON_ENABLED_KEY, enabled);
    }

    public static boolean shouldShowLoyaltyPointsBalance() {
        return Settings.getBool(SHOW_LOYALTY_POINTS_BALANCE_KEY, true);
    }

    public static void setShowLoyaltyPointsBalance(boolean showLoyaltyPointsBalance) {
        Settings.putBool(SHOW_LOYALTY_POINTS_BALANCE_KEY, showLoyaltyPointsBalance);
    }

    /**
     * Port 45000 is used until one is stored.
     */
    private static final int SERVER_DEFAULT_PORT = 45000;
    private static final String SERVER_PORT_KEY = "CUSTOMER_DISPLAY_SERVER_PORT_KEY";
    private static final String SERVER_IP_ADDRESS_KEY = "CUSTOMER_DISPLAY_SETTINGS_SERVER_IP_ADDRESS_KEY";
    private static final String SHOW_PRINT_RECEIPT_BUTTON_ENABLED_KEY = "SHOW_PRINT_RECEIPT_BUTTON_ENABLED_KEY";
    private static final String SHOW_LOYALTY_POINTS_BALANCE_KEY = "SHOW_LOYALTY_POINTS_BALANCE_KEY";

    public static int getServerPort() {
        return Settings.getInt(SERVER_PORT_KEY, SERVER_DEFAULT_PORT);
    }

    /**
     * Broadcasts the settings change after storing, so receivers read the new port.
     */
    public static void setServerPort(int port) {
        Settings.putInt(SERVER_PORT_KEY, port);
        notifyCustomerDisplayConnectionSettingsDidChange();
    }

    /**
     * Outside the customer display app configuration the server is always the local loopback
     * address; only that configuration reads the stored address.
     */
    public static String getServerIPAddress() {
        if (!Settings.isCustomerDisplayAppConfig()) {
            return "127.0.0.1";
        }

        return Settings.getString(SERVER_IP_ADDRESS_KEY);
    }

    /**
     * In other configurations nothing is stored and no broadcast is sent.
     */
    public static void setServerIPAddress(String ipAddress) {
        if (!Settings.isCustomerDisplayAppConfig()) {
            // IP address could only be changed for the Customer Display configuration
            return;
        }

        Settings.putString(SERVER_IP_ADDRESS_KEY, ipAddress);
        notifyCustomerDisplayConnectionSettingsDidChange();
    }

    private static void notifyCustomerDisplayConnectionSettingsDidChange() {
        Intent intent = new Intent(CUSTOMER_DISPLAY_SETTINGS_DID_CHANGE);
        BroadcastManager.sendBroadcast(intent);
    }

    /**
     * Public so callers that change the font scale can announce it; setFontScaleId does not
     * broadcast by itself.
     */
    public static void notifyCustomerDisplayTextScaleDidChange() {
        Intent intent = new Intent(CUSTOMER_DISPLAY_TEXT_SCALE_DID_CHANGE);
        BroadcastManager.sendBroadcast(intent);
    }



    /**
     * The parent company's enabled display takes precedence; when the parent id is null or has no
     * enabled row, the current company's own row is used, and null is returned when there is no
     * current company.
     */
    public static DBCustomerDisplay currentDisplay() {
        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return null;
        }

        DBCustomerDisplay customerDisplay = getForCompany(company.parentCompanyId);
        return customerDisplay == null ? getForCompany(company.id) : customerDisplay;
    }

    /**
     * True when the current display has a background image URL or SlideManager finds at least one
     * slide for it.
     */
    public static boolean isBackgroundPresent() {
        DBCustomerDisplay customerDisplay = currentDisplay();

        return customerDisplay != null && (
                !TextUtils.isEmpty(customerDisplay.backgroundImageUrl) ||
                        !SlideManager.getSlides(customerDisplay).isEmpty());
    }

    /**
     * Skips disabled and soft-deleted rows; when several match, the one with the highest _id is
     * returned.
     */
    private static DBCustomerDisplay getForCompany(Integer companyId) {
        if (companyId == null) {
            return null;
        }

        return new Select().from(DBCustomerDisplay.class)
                .where("isEnabled = 1")
                .and("isDeleted = 0")
                .and("companyId = ?", companyId)
                .orderBy("_id DESC")
                .executeSingle();
    }

    public static boolean isAvailable() {
        return isAvailable(currentDisplay());
    }

    /**
     * Requires an enabled display and at least one client connected to CustomerDisplayServer, so a
     * configured display with nothing attached counts as unavailable.
     */
    private static boolean isAvailable(DBCustomerDisplay customerDisplay) {
        if (customerDisplay == null || !customerDisplay.isEnabled || !CustomerDisplayServer.getInstance().hasConnectedClients()) {
            return false;
        }

        return true;
    }

    /**
     * Tip prompts also need tipsEnabled from the current DBTipSettings.
     */
    public static boolean canPromptForTips() {
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        return isAvailable(customerDisplay) && DBTipSettings.currentTipSettings().tipsEnabled;
    }

    public static boolean canCaptureSignature() {
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        return isAvailable(customerDisplay);
    }

    /**
     * The result is in milliseconds: a displayInterval of 8 gives 8000, while no display, a null
     * or a 0 gives 5 * 1000 = 5000.
     */
    public static int getAdvertisementInterval() {
        DBCustomerDisplay customerDisplay = currentDisplay();
        return (customerDisplay == null || customerDisplay.displayInterval == null || customerDisplay.displayInterval == 0
                ? DEFAULT_ADVERTISEMENT_INTERVAL
                : customerDisplay.displayInterval) * 1000;
    }

    public static boolean showNumberPad() {
        DBCustomerDisplay customerDisplay = currentDisplay();

        // False when no display row resolves.
        return customerDisplay != null && customerDisplay.showNumberPad;
    }

    /**
     * Uses only this row's flags and, unlike isAvailable, does not check for connected clients.
     */
    public boolean isAvailableForMonitoring() {
        return isEnabled && !isSuppressed;
    }
}

/*
 * Defines the kitchen display messages sent over a socket protocol. Each nested class is a
 * JSON-backed ICProtocolMessage: a sender builds it with a typed constructor, and a receiver
 * rebuilds it with the String constructor. On receipt, onReceive hands the work to processData on
 * the Android main thread. There each subclass either parses its own keys into in-memory lists and
 * fields or writes company and device rows to the ActiveAndroid database and broadcasts change
 * intents. Every message reports the same protocol version and the same version-error event name,
 * both defined once at the top.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.annotations.SerializedName;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.NetworkHelper;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitchenDisplayProtocol extends ICCommunicationProtocol {

    public static final String PROTOCOL_VERSION_ERROR_EVENT = "KDS_PROTOCOL_VERSION_ERROR_EVENT";
    /**
     * Returned by getProtocolVersion for every message of this protocol, so changing it changes
     * the version all of these messages report.
     */
    private static final int PROTOCOL_VERSION = 4;

    /**
     * Shared base that supplies the device name, protocol version and version-error event name,
     * and moves received-data handling onto the main thread.
     */
    abstract static class KitchenDisplayProtocolMessage extends ICProtocolMessage {

        public KitchenDisplayProtocolMessage() {
            super();
        }

        public KitchenDisplayProtocolMessage(String string) throws JSONException {
            super(string);
        }

        @Override
        protected String getDeviceName() {
            return ICDevice.getUserDefinedName();
        }

        @Override
        public void onReceive() throws Exception {
            // The base receive logic runs first; if it throws, processData is never posted.
            super.onReceive();

            // Process the received data on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    processData();
                }
            });
        }

        /**
         * Default does nothing, so HandshakeMessage and DeviceSettingsRequestMessage carry data
         * only through their JSON fields.
         */
        protected void processData() {}

        @Override
        protected String getProtocolVersionErrorEventName() {
            return PROTOCOL_VERSION_ERROR_EVENT;
        }

        @Override
        protected int getProtocolVersion() {
            return KitchenDisplayProtocol.PROTOCOL_VERSION;
        }
    }

    public static class HandshakeMessage extends KitchenDisplayProtocolMessage {

        /**
         * Values travel as their enum names; getRequest maps them back with valueOf, so an unknown
         * name throws IllegalArgumentException and a missing field throws JSONException.
         */
        public enum Request {
            ORDER_LIST,
            DEVICE_SETTINGS,
            ORDER_UPDATED,
            BOARD_UPDATE
        }

        private static final String REQUEST_FIELD_NAME = "request";
        public Request getRequest() throws JSONException {
            String value = this.getString(REQUEST_FIELD_NAME);
            return Request.valueOf(value);
        }

        private static final String REGISTER_NAME_KEY = "registerName";

        public String getRegisterName() {
            // A message without a register name reads as "Unknown register" instead of null.
            return optString(REGISTER_NAME_KEY, "Unknown register");
        }

        public void setRequest(Request request) throws JSONException {
            this.put(REQUEST_FIELD_NAME, request.name());
        }

        private static final String COMPANY_ID_KEY = "companyId";

        public HandshakeMessage() {
            super();
            // The register name is added only on checkout-capable configurations; the
            // JSONException is caught here because this constructor does not declare it.
            if (Settings.isCheckoutCapableAppConfig()) {
                try {
                    this.put(REGISTER_NAME_KEY, ICDevice.getUserDefinedName());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public HandshakeMessage(String string) throws JSONException {
            super(string);
            // On checkout-capable configurations this replaces any registerName parsed from the
            // received string with the local device's user-defined name.
            if (Settings.isCheckoutCapableAppConfig()) {
                this.put(REGISTER_NAME_KEY, ICDevice.getUserDefinedName());
            }
        }

        public HandshakeMessage(int companyId) throws JSONException {
            super();
            // The company id is written into the message, but no getter in this class reads it
            // back.
            this.put(COMPANY_ID_KEY, companyId);
            if (Settings.isCheckoutCapableAppConfig()) {
                this.put(REGISTER_NAME_KEY, ICDevice.getUserDefinedName());
            }
        }
    }

    public static class SettingsMessage extends KitchenDisplayProtocolMessage {

        protected static final String COMPANY_ENTITY_KEY = "company";
        protected static final String KITCHEN_DISPLAY_DEVICE_ENTITY_KEY = "kitchenDisplayDevice";
        private static final String SESSION_KEY_KEY = "sessionKey";
        private static final String SESSION_USER_ID_KEY = "sessionUserId";

        public SettingsMessage() {
            super();
        }

        public SettingsMessage(String string) throws JSONException {
            super(string);
        }

        /**
         * Either entity may be null, and its key is then left out, but the session key and current
         * user id from UserSession are always added.
         */
        public SettingsMessage(DBCompany company, DBKitchenDisplayDevice device) throws JSONException {
            super();

            if (company != null) {
                this.put(COMPANY_ENTITY_KEY, new JSONObject(company.toMapRepresentation()));
            }
            if (device != null) {
                this.put(KITCHEN_DISPLAY_DEVICE_ENTITY_KEY, new JSONObject(device.toMapRepresentation()));
            }
            this.put(SESSION_KEY_KEY, UserSession.getInstance().getSessionKey());
            this.put(SESSION_USER_ID_KEY, UserSession.getInstance().getCurrentUserId());
        }

        @Override
        protected void processData() {
            JSONObject companyJSON = null;
            JSONObject kitchenDisplayDeviceJSON = null;

            // optString returns an empty string for a missing key, and parsing that throws, so a
            // missing company leaves both JSON objects null because the device is parsed in the
            // same try.
            try {
                companyJSON = new JSONObject(this.optString(COMPANY_ENTITY_KEY));
                kitchenDisplayDeviceJSON = new JSONObject(this.optString(KITCHEN_DISPLAY_DEVICE_ENTITY_KEY));
            } catch (JSONException exc) {}

            String encryptedSessionKey = this.optString(SESSION_KEY_KEY);
            ActiveAndroid.beginTransaction();
            try {
                if (companyJSON != null) {
                    // optInt yields 0 when "id" is absent, so a company without an id sets company
                    // id 0 on the session.
                    Integer companyId = companyJSON.optInt("id");
                    Integer currentUserId = this.optInt(SESSION_USER_ID_KEY);

                    // All stored companies are deleted before the received one is saved, so
                    // exactly one company row is expected after this step.
                    new Delete().from(DBCompany.class).execute();

                    DBCompany newCompany = new DBCompany();
                    try {
                        newCompany.mapPropertyValuesFromJSON(companyJSON);
                    } catch (ParseException | IllegalAccessException exc) {}
                    newCompany.saveWithoutRelations();

                    // The session is opened with the received key before the company and user ids
                    // are set on it, and only then is SESSION_OPEN_EVENT broadcast.
                    UserSession.getInstance().forceOpen(encryptedSessionKey);
                    UserSession.getInstance().setCurrentCompanyId(companyId);
                    UserSession.getInstance().setCurrentUserId(currentUserId);

                    BroadcastManager.sendBroadcast(new Intent("SESSION_OPEN_EVENT"));
                }
                if (kitchenDisplayDeviceJSON != null) {
                    DBKitchenDisplayDevice device = new DBKitchenDisplayDevice();
                    try {
                        device.mapPropertyValuesFromJSON(kitchenDisplayDeviceJSON);
                    } catch (ParseException | IllegalAccessException exc) {}

                    DBKitchenDisplayDevice existingDevice = DBKitchenDisplayDevice.currentDisplayDevice();
                    // The stored device is replaced only when it has no modified date or is older
                    // than the received one. Date.before throws on a null argument, so a received
                    // device without a modified date ends in the outer catch.
                    if (existingDevice.modifiedDate == null || existingDevice.modifiedDate.before(device.modifiedDate)) {
                        new Delete().from(DBKitchenDisplayDevice.class).execute();

                        // The saved device gets this device's own address from NetworkHelper, not
                        // the address carried in the JSON.
                        device.setIpAddress(NetworkHelper.getIPAddress(true));
                        device.saveWithoutRelations();
                    }
                }
                ActiveAndroid.setTransactionSuccessful();
            } catch (Exception exc) {}
            finally {
                ActiveAndroid.endTransaction();

                // Change broadcasts go out after the transaction ends whenever the JSON parsed,
                // even if the writes were rolled back.
                if (companyJSON != null) {
                    IntentBuilder.dataDidChange(DBCompany.class).broadcast();
                }
                if (kitchenDisplayDeviceJSON != null) {
                    IntentBuilder.dataDidChange(DBKitchenDisplayDevice.class).broadcast();
                }
            }
        }
    }

    /**
     * Carries only a device entity (the company is passed as null) and, unlike its parent, inserts
     * or updates a single device row matched by its address, without deleting other devices.
     */
    public static class DeviceSettingsMessage extends SettingsMessage {

        /**
         * Filled only by processData; stays null on the sending side and until a received message
         * has been processed.
         */
        private DBKitchenDisplayDevice mDevice;

        public DeviceSettingsMessage() {
            super();
        }

        public DeviceSettingsMessage(String string) throws JSONException {
            super(string);
        }

        public DeviceSettingsMessage(DBKitchenDisplayDevice device) throws JSONException {
            super(null, device);
        }

        public DBKitchenDisplayDevice getDevice() {
            return mDevice;
        }

        @Override
        protected void processData() {

            JSONObject kitchenDisplayDeviceJSON = null;
            try {
                kitchenDisplayDeviceJSON = new JSONObject(this.optString(KITCHEN_DISPLAY_DEVICE_ENTITY_KEY));
            } catch (JSONException exc) {}

            String deviceIdentifier = "";
            ActiveAndroid.beginTransaction();
            try {
                if (kitchenDisplayDeviceJSON != null) {
                    // The device's "ipAddress" is the lookup key; when absent it is an empty
                    // string, which is then also sent as the broadcast extra.
                    deviceIdentifier = kitchenDisplayDeviceJSON.optString("ipAddress", "");

                    mDevice = DBKitchenDisplayDevice.getDeviceWithAddress(deviceIdentifier);
                    if (mDevice == null) {
                        mDevice = new DBKitchenDisplayDevice();
                    }

                    // isSuppressed is saved before mapping and restored afterward, so the locally
                    // stored suppression flag survives an incoming update.
                    boolean isSuppressed = mDevice.isSuppressed;
                    try {
                        mDevice.mapPropertyValuesFromJSON(kitchenDisplayDeviceJSON);
                    } catch (ParseException | IllegalAccessException exc) {}

                    mDevice.isSuppressed = isSuppressed;
                    // Subcategories are set up before the save so that the stored row includes
                    // them.
                    mDevice.configureSubcategoriesIfNeeded();
                    mDevice.saveWithoutRelations();
                }
                ActiveAndroid.setTransactionSuccessful();

            } catch (Exception exc) {
            } finally {
                ActiveAndroid.endTransaction();
                // The device cache is invalidated and the broadcast sent in finally, so both
                // happen even when parsing or saving failed.
                OrderReadyBoardController.invalidateDeviceCache();
                IntentBuilder.dataDidChange(DBKitchenDisplayDevice.class)
                        .putExtra("ipAddress", deviceIdentifier)
                        .broadcast();
            }
        }
    }

    /**
     * A request with no payload beyond the base message fields.
     */
    public static class DeviceSettingsRequestMessage extends KitchenDisplayProtocolMessage {

        public DeviceSettingsRequestMessage() {
            super();
        }

        public DeviceSettingsRequestMessage(String string) throws JSONException {
            super(string);
        }
    }

    public static class OrderListMessage extends KitchenDisplayProtocolMessage implements Serializable {

        private static final String ORDER_INFOS_KEY = "ORDER_INFOS_KEY";
        private List<OrderInfo> mOrderInfos;

        public OrderListMessage() {
            super();
        }

        public OrderListMessage(String string) throws JSONException {
            super(string);
        }

        /**
         * The list must be non-null, because the loop dereferences it; OrderUpdateMessage instead
         * turns null into an empty array.
         */
        public OrderListMessage(List<OrderInfo> orderInfos) throws JSONException {
            super();

            JSONArray ordersJsonArray = new JSONArray();
            for (OrderInfo orderInfo : orderInfos) {
                ordersJsonArray.put(orderInfo.toJson());
            }

            this.putOpt(ORDER_INFOS_KEY, ordersJsonArray);
        }

        public List<OrderInfo> getOrderInfos() {
            // Created lazily so that callers get an empty list, never null, before or without
            // processing.
            if (mOrderInfos == null) {
                mOrderInfos = new ArrayList<>();
            }
            return mOrderInfos;
        }

        @Override
        protected void processData() {
            JSONArray ordersJSONArray = this.optJSONArray(ORDER_INFOS_KEY);
            if (ordersJSONArray == null) {
                return;
            }

            for (int i = 0; i < ordersJSONArray.length(); i++) {

                // Array elements that are not JSON objects are skipped.
                JSONObject orderJSON = ordersJSONArray.optJSONObject(i);
                if (orderJSON != null) {
                    // processData appends, so running it twice on the same message would duplicate
                    // the orders.
                    this.getOrderInfos().add(new OrderInfo(orderJSON));
                }
            }
        }
    }


    public static class OrderUpdateMessage extends KitchenDisplayProtocolMessage implements Serializable {
        private static final String ORDER_UPDATED_INFOS_KEY = "ORDER_UPDATED_INFOS_KEY";
        public static final String COMPLETED_ITEMS_KEY = "COMPLETED_ITEMS_KEY";

        /**
         * Both collections are transient and final, so they are filled only by processData on the
         * receiving side and are not kept by Java serialization.
         */
        private final transient LinkedList<OrderInfo> mOrderUpdatesInfos = new LinkedList<>();
        private final transient Map<String, LinkedList<String>> mOrderInfoCompletedItems = new HashMap<>();

        /**
         * Maps an order id to the client ids of its completed items; orders with no completed
         * items have no entry.
         */
        public Map<String, LinkedList<String>> getCompletedItemsForOrders() {
            return mOrderInfoCompletedItems;
        }

        public OrderUpdateMessage(String string) throws JSONException {
            super(string);
        }

        public OrderUpdateMessage(List<OrderInfo> orderInfos) throws JSONException {
            super();
            putOrderUpdatesInfos(orderInfos);
        }

        @Override
        protected void processData() {
            final JSONArray orderInfosJSONArray = this.optJSONArray(ORDER_UPDATED_INFOS_KEY);
            if (orderInfosJSONArray == null) {
                return;
            }
            for (int i = 0; i < orderInfosJSONArray.length(); i++) {
                // Null or non-object elements reach processOrderInfo as null and are ignored
                // there.
                processOrderInfo(orderInfosJSONArray.optJSONObject(i));
            }
        }

        public LinkedList<OrderInfo> getOrderUpdatesInfos() {
            return mOrderUpdatesInfos;
        }

        private void putOrderUpdatesInfos(List<OrderInfo> orderInfos) throws JSONException {
            JSONArray ordersJsonArray = new JSONArray();
            if (orderInfos != null) {
                for (OrderInfo orderInfo : orderInfos) {
                    ordersJsonArray.put(orderInfo.toJson());
                }
            }
            this.putOpt(ORDER_UPDATED_INFOS_KEY, ordersJsonArray);
        }

        private void processOrderInfo(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }

            OrderInfo orderInfo = new OrderInfo(jsonObject);
            getOrderUpdatesInfos().add(orderInfo);

            LinkedList<String> completedItems = extractCompletedItems(jsonObject);
            if (!completedItems.isEmpty()) {
                // Entries are keyed by order id, so if two updates for the same order both list
                // completed items, the later list replaces the earlier one.
                mOrderInfoCompletedItems.put(orderInfo.getOrderId(), completedItems);
            }
        }

        private LinkedList<String> extractCompletedItems(JSONObject jsonObject) {
            JSONArray completedItemsArray = jsonObject.optJSONArray(COMPLETED_ITEMS_KEY);
            LinkedList<String> completedItemClientIds = new LinkedList<>();
            if (completedItemsArray == null) {
                return completedItemClientIds;
            }

            for (int i = 0; i < completedItemsArray.length(); i++) {
                // optString converts each element to a string; for example, a numeric 7 becomes
                // "7".
                completedItemClientIds.add(completedItemsArray.optString(i));
            }
            return completedItemClientIds;
        }
    }

    /**
     * Carries order-ready board entries, either as a full snapshot or as individual changes, as
     * chosen by the sender's flag.
     */
    public static class OrderReadyStatusMessage extends KitchenDisplayProtocolMessage
            implements Serializable {

        public static final String BOARD_MESSAGE_KEY = "ORDER_READY_BOARD_MESSAGE_KEY";
        public static final String BOARD_DID_ARRIVE_EVENT = "ORDER_READY_BOARD_DID_ARRIVE";

        private static final String ENTRIES_KEY = "BOARD_ENTRIES_KEY";
        private static final String FULL_SNAPSHOT_KEY = "IS_FULL_SNAPSHOT_KEY";

        private final transient List<BoardEntry> mEntries = new ArrayList<>();

        public OrderReadyStatusMessage(String string) throws JSONException {
            super(string);
        }

        public OrderReadyStatusMessage(List<BoardEntry> entries, boolean isFullSnapshot) throws JSONException {
            super();

            JSONArray entriesArray = new JSONArray();
            for (BoardEntry entry : entries) {
                entriesArray.put(entry.toJson());
            }
            put(ENTRIES_KEY, entriesArray);
            // The snapshot flag is always written when sending, while isFullSnapshot reads it with
            // a default of false.
            put(FULL_SNAPSHOT_KEY, isFullSnapshot);
        }

        public List<BoardEntry> getEntries() {
            return mEntries;
        }

        public boolean isFullSnapshot() {
            return optBoolean(FULL_SNAPSHOT_KEY, false);
        }

        @Override
        protected void processData() {
            JSONArray entriesArray = optJSONArray(ENTRIES_KEY);
            if (entriesArray == null) {
                return;
            }

            for (int i = 0; i < entriesArray.length(); i++) {
                JSONObject entryJSON = entriesArray.optJSONObject(i);
                if (entryJSON != null) {
                    // Entries are decoded through JsonParser; null or non-object elements are
                    // skipped.
                    mEntries.add(BoardEntry.fromJson(entryJSON));
                }
            }
        }

        public static class BoardEntry implements Serializable {

            /**
             * Values used in the status field: 0 preparing, 1 ready, 2 removed.
             */
            public static final int STATUS_PREPARING = 0;
            public static final int STATUS_READY = 1;
            public static final int STATUS_REMOVED = 2;

            /**
             * These Gson annotations set the JSON key names, so orderMobileId travels as "id" and
             * changedDate as "date".
             */
            @SerializedName("id")
            public String orderMobileId;
            @SerializedName("number")
            public String orderNumber;
            @SerializedName("status")
            public int status;
            @SerializedName("date")
            public long changedDate;
            @SerializedName("isBoardRemove")
            public boolean isBoardRemove;

            private BoardEntry() {}

            public BoardEntry(String orderMobileId, String orderNumber, int status, long changedDate) {
                this.orderMobileId = orderMobileId;
                this.orderNumber = orderNumber;
                this.status = status;
                this.changedDate = changedDate;
            }

            /**
             * Trims the text and drops one leading '#': for example, " #42 " becomes "42", and
             * null becomes "".
             */
            public String getNormalizedOrderNumber() {
                String number = orderNumber == null ? "" : orderNumber.trim();
                if (number.startsWith("#")) {
                    number = number.substring(1);
                }
                return number;
            }

            /**
             * The argument is only trimmed, not stripped of '#'. For an entry numbered "#42",
             * isOrderNumberEqual("42") is true but isOrderNumberEqual("#42") is false.
             */
            public boolean isOrderNumberEqual(String orderNumber) {
                orderNumber = orderNumber == null ? "" : orderNumber.trim();
                return getNormalizedOrderNumber().equals(orderNumber);
            }

            JSONObject toJson() throws JSONException {
                return new JSONObject(JsonParser.toJson(this));
            }

            static BoardEntry fromJson(JSONObject json) {
                return JsonParser.fromJson(json, BoardEntry.class);
            }
        }
    }

    public static class ErrorMessage extends KitchenDisplayProtocolMessage {

        private static final String ERROR_KEY = "error";
        private String mError;

        public String getError() {
            return mError;
        }

        public ErrorMessage() {
            super();
        }

        public ErrorMessage(String string) throws JSONException {
            super(string);
        }

        public ErrorMessage(Exception exc) throws JSONException {
            super();

            // A null exception produces a message without an error key; putOpt also skips the key
            // when the exception message is null.
            if (exc == null) {
                return;
            }

            this.putOpt(ERROR_KEY, exc.getMessage());
        }

        @Override
        protected void processData() {
            // After processing, getError returns an empty string rather than null when the error
            // key is absent.
            mError = this.optString(ERROR_KEY);
        }
    }
}

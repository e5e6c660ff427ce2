/*
 * Messages are ICProtocolMessage subclasses. Each has a String constructor for parsing a received
 * message and a typed constructor that puts its fields under its own keys, and its getters read
 * those keys back with fallbacks for absent ones. CustomerDisplayProtocolMessage supplies what
 * every message shares: the device's user-defined name, protocol version 1 and
 * PROTOCOL_VERSION_ERROR_EVENT as the version error event name. Customer, company, display and
 * campaign records travel as JSON built from their map representation; options, settings, waiver
 * and order customer info travel as JsonParser strings. SettingsMessage is the only type here that
 * overrides onReceive, writing the register's settings into DBCustomerDisplay.
 */
package com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.Sockets.ICCommunicationProtocol;
import com.velmeren.isskit.Helpers.Sockets.ICProtocolMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The protocol between the register (CustomerDisplayServer) and the customer display
 * (CustomerDisplayClient). Every connection starts with a HandshakeMessage naming its request;
 * the request's message follows (the customer's input), or, for a subscription, the server keeps
 * sending SettingsMessage and OrderUpdateMessage.
 */
public class CustomerDisplayProtocol extends ICCommunicationProtocol {

    public static final String PROTOCOL_VERSION_ERROR_EVENT = "CD_PROTOCOL_VERSION_ERROR_EVENT";
    /**
     * Returned by getProtocolVersion of every message in this protocol.
     */
    private static final int PROTOCOL_VERSION = 1;

    abstract static class CustomerDisplayProtocolMessage extends ICProtocolMessage {

        public CustomerDisplayProtocolMessage() {
            super();
        }

        public CustomerDisplayProtocolMessage(String string) throws JSONException {
            super(string);
        }

        @Override
        protected String getDeviceName() {
            // Supplies the base message with this device's user-defined name.
            return ICDevice.getUserDefinedName();
        }

        @Override
        protected String getProtocolVersionErrorEventName() {
            return PROTOCOL_VERSION_ERROR_EVENT;
        }

        @Override
        protected int getProtocolVersion() {
            return CustomerDisplayProtocol.PROTOCOL_VERSION;
        }
    }

    public static class HandshakeMessage extends CustomerDisplayProtocolMessage {

        /**
         * A request travels as its constant name and is read back with valueOf, so renaming a
         * constant changes what goes over the wire.
         */
        public enum Request {
            ORDER_UPDATES,
            CUSTOMER,
            CONTACT_DETAILS,
            BUY_ITEM,
            DISCOUNT_SELECTED,
            DISCOUNT_UNSELECTED,
            SIGNATURE,
            WAIVER_SIGNATURE,
            TIPS,
            CHARITY,
            ACTIVITY_IN_PROGRESS,
            ACTIVITY_CANCELLED,
            PROMO_CAMPAIGNS
        }

        private static final String REQUEST_KEY = "request";
        private static final String TARGET_ORDER_ID_KEY = "targetOrderId";

        public HandshakeMessage(String string) throws JSONException {
            super(string);
        }

        public HandshakeMessage(Request request, String targetOrderId) throws JSONException {
            super();
            // The request is stored as its constant name, e.g. "TIPS".
            put(REQUEST_KEY, request.name());
            // getTargetOrderId reads this key back, with null as the fallback when it is absent.
            putOpt(TARGET_ORDER_ID_KEY, targetOrderId);
        }

        public Request getRequest() throws JSONException {
            // valueOf throws IllegalArgumentException for a name this enum lacks; a missing key
            // surfaces as a JSONException from getString.
            return Request.valueOf(getString(REQUEST_KEY));
        }

        public String getTargetOrderId() {
            return optString(TARGET_ORDER_ID_KEY, null);
        }
    }

    public static class CustomerMessage extends CustomerDisplayProtocolMessage {
        private static final String CUSTOMER_KEY = "customer";
        private static final String CUSTOMER_INFO_KEY = "orderCustomerInfo";

        public CustomerMessage(String string) throws JSONException {
            super(string);
        }

        /**
         * Either argument may be null and its key is then left out; the client here always fills
         * exactly one of them.
         */
        public CustomerMessage(DBCustomer customer, DBOrder.OrderCustomerInfo orderCustomerInfo) throws JSONException {
            super();
            if (customer != null) {
                put(CUSTOMER_KEY, new JSONObject(customer.toMapRepresentation()));
            }
            if (orderCustomerInfo != null) {
                // The info is stored as a JsonParser string, which getOrderCustomerInfo parses
                // back.
                put(CUSTOMER_INFO_KEY, JsonParser.toJson(orderCustomerInfo));
            }
        }

        /**
         * The customer the display picked, as stored on this device (null when none was sent or
         * it is unknown here).
         */
        public DBCustomer getCustomer() {
            JSONObject json = optJSONObject(CUSTOMER_KEY);
            if (json == null) {
                return null;
            }
            // Each id is taken only when present and not JSON null. Example:
            // {"id":null,"mobileId":5} looks the customer up with id null and mobileId 5.
            Integer id = json.isNull("id") ? null : json.optInt("id");
            Long mobileId = json.isNull("mobileId") ? null : json.optLong("mobileId");
            return DBCustomer.findByIdOrMobileId(DBCustomer.class, id, mobileId);
        }

        public DBOrder.OrderCustomerInfo getOrderCustomerInfo() {
            String json = optString(CUSTOMER_INFO_KEY, null);
            // An absent or empty string gives null instead of being parsed.
            return TextUtils.isEmpty(json) ? null : JsonParser.fromJson(json, DBOrder.OrderCustomerInfo.class);
        }
    }

    public static class ContactDetailsMessage extends CustomerDisplayProtocolMessage {
        private static final String OPTIONS_KEY = "options";

        /**
         * The shopper's receipt choice, sent as a JsonParser string.
         */
        public static class CustomerDisplayReceiptOptions implements Serializable {
            public boolean noReceipt;
            public boolean printReceipt;
            public boolean dismissReceiptState;
            public String email;
            public String phone;
        }

        public ContactDetailsMessage(String string) throws JSONException {
            super(string);
        }

        public ContactDetailsMessage(CustomerDisplayReceiptOptions options) throws JSONException {
            super();
            // getOptions falls back to parsing "{}" when this key is absent, instead of returning
            // null.
            put(OPTIONS_KEY, JsonParser.toJson(options));
        }

        public CustomerDisplayReceiptOptions getOptions() {
            return JsonParser.fromJson(optString(OPTIONS_KEY, "{}"), CustomerDisplayReceiptOptions.class);
        }
    }

    public static class BuyItemMessage extends CustomerDisplayProtocolMessage {
        private static final String PRODUCT_ID_KEY = "productId";
        private static final String PRODUCT_SKU_KEY = "productSku";
        private static final String ADVERTISEMENT_ID_KEY = "advertisementId";
        private static final String ITEM_SOURCE_KEY = "itemSource";

        public BuyItemMessage(String string) throws JSONException {
            super(string);
        }

        /**
         * Every field is optional; the client here always passes a null itemSource.
         */
        public BuyItemMessage(String productSku, Integer productId, String advertisementId, Integer itemSource) throws JSONException {
            super();
            putOpt(PRODUCT_SKU_KEY, productSku);
            putOpt(PRODUCT_ID_KEY, productId);
            putOpt(ADVERTISEMENT_ID_KEY, advertisementId);
            putOpt(ITEM_SOURCE_KEY, itemSource);
        }

        public int getProductId() {
            return optInt(PRODUCT_ID_KEY);
        }

        public String getProductSku() {
            return optString(PRODUCT_SKU_KEY, null);
        }

        public String getAdvertisementId() {
            return optString(ADVERTISEMENT_ID_KEY, null);
        }

        public Integer getItemSource() {
            // has() tells an absent source from a sent one; an absent source gives null.
            return has(ITEM_SOURCE_KEY) ? optInt(ITEM_SOURCE_KEY) : null;
        }
    }

    public static class DiscountInfoMessage extends CustomerDisplayProtocolMessage {
        private static final String DISCOUNT_ID_KEY = "discountId";

        public DiscountInfoMessage(String string) throws JSONException {
            super(string);
        }

        public DiscountInfoMessage(Integer discountId) throws JSONException {
            super();
            putOpt(DISCOUNT_ID_KEY, discountId);
        }

        public Integer getDiscountId() {
            // Like getItemSource, an absent discount id gives null.
            return has(DISCOUNT_ID_KEY) ? optInt(DISCOUNT_ID_KEY) : null;
        }
    }

    public static class SignatureMessage extends CustomerDisplayProtocolMessage {
        private static final String SIGNATURE_KEY = "signature";

        public SignatureMessage(String string) throws JSONException {
            super(string);
        }

        /**
         * A private no-argument constructor with a factory is used because a public constructor
         * taking the signature String would clash with the parsing constructor's signature.
         */
        private SignatureMessage() {
            super();
        }

        public static SignatureMessage withSignature(String base64Signature) throws JSONException {
            SignatureMessage message = new SignatureMessage();
            message.putOpt(SIGNATURE_KEY, base64Signature);
            return message;
        }

        public String getSignature() {
            return optString(SIGNATURE_KEY, null);
        }
    }

    public static class WaiverSignatureMessage extends CustomerDisplayProtocolMessage {
        private static final String WAIVER_INFO_KEY = "waiverInfo";

        public WaiverSignatureMessage(String string) throws JSONException {
            super(string);
        }

        public WaiverSignatureMessage(WaiverInfo waiverInfo) throws JSONException {
            super();
            // A null waiver leaves the key out, and getWaiverInfo then returns null.
            if (waiverInfo != null) {
                put(WAIVER_INFO_KEY, JsonParser.toJson(waiverInfo));
            }
        }

        /** Null when the customer declined the waiver. */
        public WaiverInfo getWaiverInfo() {
            String json = optString(WAIVER_INFO_KEY, null);
            return TextUtils.isEmpty(json) ? null : JsonParser.fromJson(json, WaiverInfo.class);
        }
    }

    public static class TipMessage extends CustomerDisplayProtocolMessage {
        private static final String TIP_KEY = "tip";

        public TipMessage(String string) throws JSONException {
            super(string);
        }

        public TipMessage(double tip) throws JSONException {
            super();
            // The amount is stored as a JSON number.
            put(TIP_KEY, tip);
        }

        /** NaN when the message holds no amount, so the server refuses it. */
        public double getTip() {
            return optDouble(TIP_KEY);
        }
    }

    public static class CharityMessage extends CustomerDisplayProtocolMessage {
        private static final String CHARITY_KEY = "charity";

        public CharityMessage(String string) throws JSONException {
            super(string);
        }

        public CharityMessage(double charity) throws JSONException {
            super();
            put(CHARITY_KEY, charity);
        }

        public double getCharity() {
            // Read back the same way as TipMessage.getTip.
            return optDouble(CHARITY_KEY);
        }
    }

    public static class PromoCampaignsRequestMessage extends CustomerDisplayProtocolMessage {
        private static final String VERSION_KEY = "version";

        public PromoCampaignsRequestMessage(String string) throws JSONException {
            super(string);
        }

        public PromoCampaignsRequestMessage(Long version) throws JSONException {
            super();
            // A null version is left out, and getVersion then reports null.
            putOpt(VERSION_KEY, version);
        }

        /** The version of the campaigns the display holds, null when it holds none. */
        public Long getVersion() {
            // has() is checked first so that an absent version gives null.
            return has(VERSION_KEY) ? optLong(VERSION_KEY) : null;
        }
    }

    public static class PromoCampaignsMessage extends CustomerDisplayProtocolMessage {
        private static final String CAMPAIGNS_KEY = "campaigns";
        private static final String VERSION_KEY = "version";

        public PromoCampaignsMessage(String string) throws JSONException {
            super(string);
        }

        /** campaigns is null when the display's version is current. */
        public PromoCampaignsMessage(List<DBAdvertisements> campaigns, Long version) throws JSONException {
            super();
            // A null campaigns list writes no array, and getCampaigns then returns null. An empty
            // list writes an empty array and comes back as an empty list.
            putOpt(VERSION_KEY, version);
            if (campaigns != null) {
                JSONArray array = new JSONArray();
                for (DBAdvertisements campaign : campaigns) {
                    array.put(new JSONObject(campaign.toMapRepresentation()));
                }
                put(CAMPAIGNS_KEY, array);
            }
        }

        public Long getVersion() {
            return has(VERSION_KEY) ? optLong(VERSION_KEY) : null;
        }

        /** Null when the display's campaigns are current. */
        public List<DBAdvertisements> getCampaigns() {
            JSONArray array = optJSONArray(CAMPAIGNS_KEY);
            if (array == null) {
                return null;
            }
            List<DBAdvertisements> campaigns = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects are skipped, and an entry that fails to map is
                // logged and dropped. Example: three entries, one of them bad, give a list of two.
                JSONObject json = array.optJSONObject(i);
                if (json == null) {
                    continue;
                }
                DBAdvertisements campaign = new DBAdvertisements();
                try {
                    campaign.mapPropertyValuesFromJSON(json);
                    campaigns.add(campaign);
                } catch (Exception e) {
                    LogManager.log(e);
                }
            }
            return campaigns;
        }
    }

    public static class SettingsMessage extends CustomerDisplayProtocolMessage {
        private static final String DISPLAY_KEY = "customerDisplay";
        private static final String COMPANY_KEY = "company";
        private static final String SETTINGS_KEY = "settings";

        /**
         * Display options the register pushes to the customer display; onReceive copies each field
         * into DBCustomerDisplay.
         */
        public static class CustomerDisplaySettings implements Serializable {
            public int loyaltyDuration;
            public int fontScaleValue;
            public boolean showPrintReceiptButton;
            public boolean showLoyaltyPointsBalance;
        }

        public SettingsMessage(String string) throws JSONException {
            super(string);
        }

        /**
         * Each part is optional; a null part leaves its key out.
         */
        public SettingsMessage(DBCustomerDisplay display, DBCompany company, CustomerDisplaySettings settings) throws JSONException {
            super();
            if (display != null) {
                put(DISPLAY_KEY, new JSONObject(display.toMapRepresentation()));
            }
            if (company != null) {
                put(COMPANY_KEY, new JSONObject(company.toMapRepresentation()));
            }
            if (settings != null) {
                put(SETTINGS_KEY, JsonParser.toJson(settings));
            }
        }

        public CustomerDisplaySettings getSettings() {
            String json = optString(SETTINGS_KEY, null);
            // An absent or empty string gives null, and onReceive then leaves the stored display
            // settings untouched.
            return TextUtils.isEmpty(json) ? null : JsonParser.fromJson(json, CustomerDisplaySettings.class);
        }

        /**
         * Applies the register's display settings here. A standalone customer display also stores
         * the register's company and display; on the register itself they are already stored.
         */
        @Override
        public void onReceive() throws Exception {
            // The base receive handling runs before any settings are applied.
            super.onReceive();

            CustomerDisplaySettings settings = getSettings();
            if (settings != null) {
                // The old scale is read before the new one is written, so the text-scale
                // notification fires only on a real change. Example: 2 stored and 2 received sends
                // no notification.
                int previousFontScaleId = DBCustomerDisplay.getFontScaleId();
                DBCustomerDisplay.setLoyaltyDuration(settings.loyaltyDuration);
                DBCustomerDisplay.setFontScaleId(settings.fontScaleValue);
                DBCustomerDisplay.setPrintReceiptButtonEnabled(settings.showPrintReceiptButton);
                DBCustomerDisplay.setShowLoyaltyPointsBalance(settings.showLoyaltyPointsBalance);
                if (previousFontScaleId != settings.fontScaleValue) {
                    DBCustomerDisplay.notifyCustomerDisplayTextScaleDidChange();
                }
            }

            if (!Settings.isCustomerDisplayAppConfig()) {
                return;
            }
            // Each record is mapped into a new object and saved without its relations; a missing
            // key skips that save.
            JSONObject companyJSON = optJSONObject(COMPANY_KEY);
            if (companyJSON != null) {
                DBCompany company = new DBCompany();
                company.mapPropertyValuesFromJSON(companyJSON);
                company.saveWithoutRelations();
            }
            JSONObject displayJSON = optJSONObject(DISPLAY_KEY);
            if (displayJSON != null) {
                DBCustomerDisplay display = new DBCustomerDisplay();
                display.mapPropertyValuesFromJSON(displayJSON);
                display.saveWithoutRelations();
            }
        }
    }

    public static class OrderUpdateMessage extends CustomerDisplayProtocolMessage {
        private static final String ORDER_INFO_KEY = "orderInfo";

        public OrderUpdateMessage(String string) throws JSONException {
            super(string);
        }

        public OrderUpdateMessage(OrderInfo orderInfo) throws JSONException {
            super();
            // orderInfo must not be null, because toJson is called on it directly.
            put(ORDER_INFO_KEY, orderInfo.toJson());
        }

        public OrderInfo getOrderInfo() {
            JSONObject json = optJSONObject(ORDER_INFO_KEY);
            // A new OrderInfo is built from the JSON; a missing key gives null, which the client's
            // update loop skips.
            return json == null ? null : new OrderInfo(json);
        }
    }
}

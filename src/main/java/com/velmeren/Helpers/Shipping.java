/*
 * Models how an order is fulfilled and who receives it. Type lists the fulfillment methods, each
 * with a stored id and a bit flag; the enabled set is kept as one int mask in Settings and
 * narrowed by the current company's delivery and shipping switches. Status lists the fulfillment
 * stages and steps forward or back through them according to the Type. Info holds the recipient's
 * name, address, contact details and dates; it is filled from a customer record or parsed from a
 * JSON string, and toString writes it back under the same keys so the two round-trip.
 * DeliveryProvider and DeliveryType map stored integer ids to enum constants and localized labels.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Shipping {
    /**
     * Doubles as the id of RequireAtCheckout and as the fallback passed to optInt/optLong when
     * reading Info JSON, so a missing key and a stored -1 read the same way.
     */
    public static final int UNKNOWN_ID = -1;
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * JSON keys shared by Info's JSON constructor, which reads them, and Info.toString, which
     * writes them; changing one breaks reading strings saved earlier. COUNTRY_NAME_KEY and
     * STATE_NAME_KEY are only written, because reading resolves country and state by id.
     */
    public static final String ADDRESS_KEY = "address1";
    public static final String ADDRESS2_KEY = "address2";
    public static final String BUSINESS_NAME = "businessName";
    public static final String CITY_KEY = "city";
    public static final String ZIP_KEY = "zip";
    public static final String PHONE_KEY = "phone";
    public static final String EMAIL_KEY = "email";
    public static final String FIRST_NAME_KEY = "firstName";
    public static final String LAST_NAME_KEY = "lastName";
    public static final String COUNTRY_ID_KEY = "country";
    public static final String STATE_ID_KEY = "state";
    public static final String COUNTRY_NAME_KEY = "countryName";
    public static final String STATE_NAME_KEY = "stateName";
    public static final String DATE_KEY = "date";
    public static final String CUSTOMER_ID_KEY = "customerId";
    public static final String ESTIMATED_DISTANCE_METERS = "estimatedDistanceMeters";
    public static final String ESTIMATED_TIME_SECONDS = "estimatedTimeSeconds";
    public static final String DELIVERY_TYPE_ID = "deliveryTypeId";

    /**
     * id is the persisted value and bitValue is a distinct power of two, so several types can
     * share one int mask; RequireAtCheckout has bit 0 and so can never be set or tested in a mask.
     */
    public enum Type {
        RequireAtCheckout(UNKNOWN_ID, 0, R.string.shipping_option_require_at_checkout),
        None(0, 1, R.string.shipping_option_in_store),
        StorePickup(1, 2, R.string.shipping_option_store_pickup),
        Ship(2, 4, R.string.shipping_option_ship),
        Deliver(3, 8, R.string.shipping_option_deliver);

        public static final String ENABLED_TYPE_MASK_KEY = "ENABLED_TYPE_MASK_KEY";
        /**
         * Leaves out RequireAtCheckout; getForCompany copies this public mutable list before
         * removing entries, so callers of that method never change it.
         */
        public static List<Type> AVAILABLE_TYPES = new ArrayList<>(Arrays.asList(None, StorePickup, Ship, Deliver));

        public final int id;
        private int bitValue;
        private final int descriptionResource;

        Type(int id, int bitValue, int descriptionResource) {
            this.id = id;
            this.bitValue = bitValue;
            this.descriptionResource = descriptionResource;
        }

        public int getDescriptionResource() {
            return descriptionResource;
        }

        public int getBitValue() {
            return bitValue;
        }

        /**
         * Returns None, never null, for a null id or one no constant has; withId(-1) gives
         * RequireAtCheckout, withId(7) gives None. The comparison unboxes the Integer.
         */
        public static Type withId(Integer id) {
            if (id == null) {
                return None;
            }

            for (Type shippingOptionType : Type.values()) {
                if (shippingOptionType.id == id) {
                    return shippingOptionType;
                }
            }

            return None;
        }

        public static Type fromOrderType(DBOrderType orderType) {
            if (orderType == null) {
                return None;
            }
            return orderType.getShippingOption();
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(descriptionResource);
        }

        /**
         * Works on a copy of AVAILABLE_TYPES; with no current company all four entries come back,
         * otherwise Deliver and Ship are dropped when the company's matching flag is off.
         */
        public static List<Type> getForCompany() {
            List<Type> result = new ArrayList<>(AVAILABLE_TYPES);

            DBCompany company = DBCompany.currentCompany();
            if (company == null) {
                return result;
            }

            if (!company.enableDelivery) {
                result.remove(Deliver);
            }

            if (!company.enableShipping) {
                result.remove(Ship);
            }

            return result;
        }

        /**
         * A mask of zero or below means no restriction, and RequireAtCheckout is never excluded.
         * With mask 10 (StorePickup 2 | Deliver 8), Ship gives 4 & 10 = 0 and is excluded, while
         * StorePickup gives 2 & 10 = 2 and is kept.
         */
        public boolean isExcludedFrom(int enabledMask) {
            return this != RequireAtCheckout && enabledMask > 0 && (getBitValue() & enabledMask) == 0;
        }

        public boolean isShippable() {
            return this == Ship || this == Deliver;
        }

        public boolean isShipOnly() {
            return this == Ship;
        }

        public boolean isSpecial() {
            return this == StorePickup || this == Deliver;
        }

        /**
         * True for StorePickup, Ship and Deliver; Status.getNext and getPrevious use this to send
         * None and RequireAtCheckout straight to ShippingNotRequired.
         */
        public boolean isPreparable() {
            return this == StorePickup || isShippable();
        }

        /**
         * Lists the stages in the order Status.getNext walks them from NotYetShipped for this
         * type. For Deliver that is NotYetShipped, Preparing, ReadyToDeliver, Delivering, EnRoute,
         * Delivered.
         */
        public List<Status> getShippingStatuses() {
            List<Status> statuses = new ArrayList<>();
            switch (this) {
                case None:
                case RequireAtCheckout:
                    statuses.add(Status.ShippingNotRequired);
                    break;

                case StorePickup:
                    statuses.add(Status.NotYetShipped);
                    statuses.add(Status.Preparing);
                    statuses.add(Status.ReadyToDeliver);
                    statuses.add(Status.Delivered);
                    break;

                case Ship:
                    statuses.add(Status.NotYetShipped);
                    statuses.add(Status.Preparing);
                    statuses.add(Status.Shipped);
                    break;

                case Deliver:
                    statuses.add(Status.NotYetShipped);
                    statuses.add(Status.Preparing);
                    statuses.add(Status.ReadyToDeliver);
                    statuses.add(Status.Delivering);
                    statuses.add(Status.EnRoute);
                    statuses.add(Status.Delivered);
                    break;
            }

            return statuses;
        }

        /**
         * Leaves only StorePickup, Ship and Deliver, minus whatever the company flags dropped.
         * RequireAtCheckout is never in getForCompany's result, so removing it changes nothing.
         */
        public static List<Type> getSelectableTypes() {
            List<Type> types = getForCompany();
            types.remove(None);
            types.remove(RequireAtCheckout);
            return types;
        }

        /**
         * Reads the stored mask, sets or clears this type's bit, and writes the mask back. From
         * mask 10, Ship.setEnabled(true) stores 14 and Deliver.setEnabled(false) stores 2;
         * RequireAtCheckout leaves the mask unchanged.
         */
        public void setEnabled(boolean enabled) {
            int shippingTypes = getEnabledTypes();
            if (enabled) {
                shippingTypes |= bitValue;
            } else {
                shippingTypes &= ~bitValue;
            }
            setEnabledTypes(shippingTypes);
        }

        /**
         * Tests the mask passed in, not the stored one; RequireAtCheckout always yields false
         * because its bit is 0.
         */
        public boolean isEnabled(int shippingTypes) {
            return (bitValue & shippingTypes) != 0;
        }

        public static int getEnabledTypes() {
            // StorePickup | Deliver = 2 | 8 = 10, used only while no mask has been stored.
            int defaultShippingTypes = StorePickup.bitValue | Deliver.bitValue;
            return Settings.getInt(ENABLED_TYPE_MASK_KEY, defaultShippingTypes);
        }

        public static void setEnabledTypes(int shippingTypes) {
            Settings.putInt(ENABLED_TYPE_MASK_KEY, shippingTypes);
        }
    }

    public static List<Type> getApplicableSubscriptionShippingTypes() {
        // Keeps the company-filtered types that isSpecial accepts, so only StorePickup and
        // Deliver, and Deliver only when the company enables delivery.
        return ListHelper.filter(Type.getForCompany(), Type::isSpecial);
    }

    /**
     * Mutable holder whose fields stay null when unknown; the estimate fields are Integer so that
     * "not supplied" can be null instead of -1.
     */
    public static class Info {
        public DBCustomer customer;
        public String firstName;
        public String lastName;
        public String address;
        public String address2;
        public String city;
        public DBCountry country;
        public DBStateProvince state;
        public String zip;
        public String phone;
        public String email;
        public DeliveryType deliveryType;
        public Integer estimatedTimeSeconds;
        public Integer estimatedDistanceMeters;

        public String businessName;

        public Date processingStartDate;
        public Date processingEndDate;
        public Date date;

        public Info() {
        }

        /**
         * A missing processing start or end falls back to the shipping date, so the processing
         * range is never null while the shipping date is set.
         */
        public Info(Date shippingDate, Date processingStartDate, Date processingEndDate) {
            this.processingStartDate = processingStartDate == null ? shippingDate : processingStartDate;
            this.processingEndDate = processingEndDate == null ? shippingDate : processingEndDate;
            this.date = shippingDate;
        }

        /**
         * Copies contact data only when isValidCustomer accepts the customer; otherwise only the
         * dates are set. zip comes from zipPostal and phone from cellPhone.
         */
        public Info(DBCustomer customer, Date shippingDate, Date processingStartDate, Date processingEndDate) {
            this(shippingDate, processingStartDate, processingEndDate);
            if (DBCustomer.isValidCustomer(customer)) {
                this.customer = customer;
                this.firstName = customer.firstName;
                this.lastName = customer.lastName;
                this.address = customer.address;
                this.address2 = customer.address2;
                this.city = customer.city;
                this.country = customer.getCountry();
                this.state = customer.getState();
                this.zip = customer.zipPostal;
                this.phone = customer.cellPhone;
                this.email = customer.email;
            }
        }

        /**
         * Empty, empty-object or unparsable JSON leaves only the dates set; a parse error is
         * swallowed, not thrown.
         */
        public Info(String json, Date shippingDate, Date processingStartDate, Date processingEndDate) {
            this(shippingDate, processingStartDate, processingEndDate);
            if (TextUtils.isEmpty(json) || JsonParser.isEmptyJson(json)) {
                return;
            }

            JSONObject jsonInfo;
            try {
                jsonInfo = new JSONObject(json);
            } catch (JSONException e) {
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            sdf.setLenient(false);

            // A missing key passes -1, which DeliveryType.withId turns into null.
            this.deliveryType = DeliveryType.withId(jsonInfo.optInt(DELIVERY_TYPE_ID, UNKNOWN_ID));
            this.estimatedTimeSeconds = jsonInfo.optInt(ESTIMATED_TIME_SECONDS, UNKNOWN_ID);
            this.estimatedDistanceMeters = jsonInfo.optInt(ESTIMATED_DISTANCE_METERS, UNKNOWN_ID);
            // optString keeps JSON null and missing keys as Java null, because isNull is true for
            // both.
            this.businessName = optString(jsonInfo, BUSINESS_NAME);
            this.firstName = optString(jsonInfo, FIRST_NAME_KEY);
            this.lastName = optString(jsonInfo, LAST_NAME_KEY);
            this.address = optString(jsonInfo, ADDRESS_KEY);
            this.address2 = optString(jsonInfo, ADDRESS2_KEY);
            this.city = optString(jsonInfo, CITY_KEY);
            this.zip = optString(jsonInfo, ZIP_KEY);
            this.phone = optString(jsonInfo, PHONE_KEY);
            this.email = optString(jsonInfo, EMAIL_KEY);

            // Turns the -1 fallback back into null so a missing estimate is stored as absent.
            if (estimatedTimeSeconds == UNKNOWN_ID) {
                estimatedTimeSeconds = null;
            }
            if (estimatedDistanceMeters == UNKNOWN_ID) {
                estimatedDistanceMeters = null;
            }

            int countryId = jsonInfo.optInt(COUNTRY_ID_KEY, UNKNOWN_ID);
            int stateId = jsonInfo.optInt(STATE_ID_KEY, UNKNOWN_ID);

            if (countryId != UNKNOWN_ID) {
                this.country = SyncableEntity.findById(DBCountry.class, countryId);
            }
            if (stateId != UNKNOWN_ID) {
                this.state = SyncableEntity.findById(DBStateProvince.class, stateId);
            }

            // Matched against either the server id or the mobileId, which mirrors toString writing
            // id first and mobileId as the fallback, so a customer not yet synced still
            // round-trips.
            long customerId = jsonInfo.optLong(CUSTOMER_ID_KEY, UNKNOWN_ID);
            if (customerId != UNKNOWN_ID) {
                this.customer = new Select()
                        .from(DBCustomer.class)
                        .where("id = ?", customerId)
                        .or("mobileId = ?", customerId)
                        .executeSingle();
            }
        }

        private String optString(JSONObject jsonInfo, String key) {
            return jsonInfo.isNull(key) ? null : jsonInfo.optString(key);
        }

        /**
         * Builds up to three lines: the street with address2, then city, state abbreviation and
         * zip, then the country, which is left out for restaurant businesses. Example: "1 Main St"
         * with "Apt 3", city "Townsville", state "ON", zip "K1A", country "Canada" gives "1 Main
         * St, <address2 label>: Apt 3,\nTownsville ON K1A\nCanada". The final trim drops the
         * spaces and newlines that empty parts leave behind.
         */
        public String getFormattedAddress() {
            boolean isFoodApp = false;

            DBCompany company = DBCompany.currentCompany();
            if (company != null && company.getBusinessType().isRestaurant()) {
                isFoodApp = true;
            }

            String abbreviation = this.state != null ? this.state.abbreviation : null;
            String countryName = this.country != null ? this.country.name : null;

            // address2 is appended inside the address branch below, so it is dropped when address
            // itself is empty.
            String address2String = TextUtils.isEmpty(this.address2) ? "" : String.format(", %s: %s,", LocalizationManager.getString(R.string.address2), address2.trim());
            String result = TextUtils.isEmpty(this.address) ? "" : (address.trim() + address2String + "\n");
            result += TextUtils.isEmpty(this.city) ? "" : (city + " ");
            result += TextUtils.isEmpty(abbreviation) ? "" : (abbreviation + " ");
            result += TextUtils.isEmpty(zip) ? "\n" : (zip + "\n");
            result += TextUtils.isEmpty(countryName) || isFoodApp ? "" : countryName;

            return result.trim();
        }

        @Override
        public String toString() {
            // putOpt skips null values, so unset fields are left out rather than written as JSON
            // null. A JSONException is swallowed and whatever was already put is returned.
            JSONObject jsonInfo = new JSONObject();
            try {
                jsonInfo
                    .putOpt(DELIVERY_TYPE_ID, deliveryType != null ? deliveryType.id : null)
                    .putOpt(BUSINESS_NAME, businessName)
                    .putOpt(FIRST_NAME_KEY, firstName)
                    .putOpt(LAST_NAME_KEY, lastName)
                    .putOpt(ADDRESS_KEY, address)
                    .putOpt(ADDRESS2_KEY, address2)
                    .putOpt(CITY_KEY, city)
                    .putOpt(ZIP_KEY, zip)
                    .putOpt(PHONE_KEY, phone)
                    .putOpt(EMAIL_KEY, email)
                    .putOpt(ESTIMATED_DISTANCE_METERS, estimatedDistanceMeters)
                    .putOpt(ESTIMATED_TIME_SECONDS, estimatedTimeSeconds)
                ;

                // The country and state names are written next to their ids for readers of the
                // JSON; the constructor reads only the ids.
                if (this.country != null) {
                    jsonInfo
                        .putOpt(COUNTRY_ID_KEY, country.id)
                        .putOpt(COUNTRY_NAME_KEY, country.name);
                }

                if (this.state != null) {
                    jsonInfo
                        .putOpt(STATE_ID_KEY, state.id)
                        .putOpt(STATE_NAME_KEY, state.name);
                }

                // Prefers the server id and falls back to mobileId; with neither set, no customer
                // key is written.
                if (this.customer != null) {
                    if (this.customer.id != null) {
                        jsonInfo.putOpt(CUSTOMER_ID_KEY, this.customer.id);
                    } else if (this.customer.mobileId != null) {
                        jsonInfo.putOpt(CUSTOMER_ID_KEY, this.customer.mobileId);
                    }
                }
            } catch (JSONException e) {
            }

            return jsonInfo.toString();
        }

        /**
         * StorePickup needs a date and both names; Ship and Deliver also need address, city and
         * zip; None and RequireAtCheckout always pass.
         */
        public boolean validate(Type type) {
            switch (type) {
                case StorePickup:
                    return date != null && hasFullName();

                case Ship:
                case Deliver:
                    return date != null && hasFullName() && hasFullAddress();

                case None:
                case RequireAtCheckout:
                    return true;
            }

            // Needed because the switch is not exhaustive as far as the compiler is concerned; it
            // is reached only by a constant that has no case above.
            return false;
        }

        /**
         * Clears fields that do not apply to the chosen type. businessName survives only for a
         * Business delivery type; the street fields survive only for Ship and Deliver; country and
         * state survive only for Ship. For Deliver the address is kept but country and state are
         * nulled.
         */
        public void updateForType(Type type) {
            boolean hasAddress = type.isShippable();
            boolean hasExtendedAddress = type == Type.Ship;

            if (this.deliveryType != DeliveryType.Business) {
                this.businessName = null;
            }

            if (!hasAddress) {
                this.address = null;
                this.address2 = null;
                this.city = null;
                this.zip = null;
            }

            // Since Ship is shippable, this condition is true exactly when type is not Ship.
            if (!hasAddress || !hasExtendedAddress) {
                this.country = null;
                this.state = null;
            }
        }

        /**
         * Ignores address2, country and state; these three fields are enough for validate to pass
         * a Ship or Deliver.
         */
        public boolean hasFullAddress() {
            return !TextUtils.isEmpty(address) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(zip);
        }

        public boolean hasFullName() {
            return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName);
        }
    }

    /**
     * The ids are persisted values and are not contiguous (0 to 4, then 10, 20, 30 and so on), so
     * withId searches by id, not by ordinal.
     */
    public enum Status {
        ShippingNotRequired(0, R.string.shipping_not_required),
        NotYetShipped(1, R.string.not_prepared),
        PartiallyShipped(2, R.string.partially_shipped),
        Shipped(3, R.string.shipped),
        Delivered(4, R.string.delivered_picked_up),
        Canceled(10, R.string.canceled),
        Preparing(20, R.string.getting_ready_preparing),
        ReadyToDeliver(30, R.string.ready_to_deliver),
        Delivering(40, R.string.delivering),
        EnRoute(50, R.string.en_route),
        Undeliverable(60, R.string.undeliverable);

        private int mId;
        private int mTitleResourceId;

        public int getId() {
            return mId;
        }

        Status(int id, int titleResourceId) {
            mId = id;
            mTitleResourceId = titleResourceId;
        }

        public boolean isAssignableByDeliveryEmployee() {
            return this == Shipping.Status.Delivering
                    || this == Shipping.Status.EnRoute
                    || this == Shipping.Status.Delivered
                    || this == Shipping.Status.Undeliverable;
        }

        /**
         * NotYetShipped and Preparing count for every type; for Ship, ReadyToDeliver and
         * PartiallyShipped count too.
         */
        public boolean isAwaitingFulfillment(Type shippingOptionType) {
            boolean result = this == Shipping.Status.NotYetShipped
                    || this == Shipping.Status.Preparing;

            if (shippingOptionType == Shipping.Type.Ship) {
                return result
                        || this == Shipping.Status.ReadyToDeliver
                        || this == Shipping.Status.PartiallyShipped;
            }

            return result;
        }

        /**
         * Advances one stage along the path for the given type. Example for Deliver:
         * NotYetShipped, then Preparing, ReadyToDeliver, Delivering, EnRoute, Delivered. Delivered
         * maps to itself, while Shipped, Canceled, Undeliverable and ShippingNotRequired fall to
         * the default and give ShippingNotRequired.
         */
        public Status getNext(Shipping.Type shippingOptionType) {
            if (!shippingOptionType.isPreparable()) {
                return ShippingNotRequired;
            }

            switch (this) {
                case Preparing:
                    if (shippingOptionType == Shipping.Type.Ship) {
                        return Shipped;
                    } else {
                        return ReadyToDeliver;
                    }

                case NotYetShipped:
                    return Preparing;

                case ReadyToDeliver:
                    if (shippingOptionType == Shipping.Type.Deliver) {
                        return Delivering;
                    } else if (shippingOptionType == Shipping.Type.Ship) {
                        return Shipped;
                    } else {
                        return Delivered;
                    }

                case PartiallyShipped:
                    return Shipped;

                case Delivered:
                case EnRoute:
                    return Delivered;
                case Delivering:
                    return EnRoute;

                default:
                    return ShippingNotRequired;
            }
        }

        /**
         * Steps one stage back. NotYetShipped is its own predecessor; Shipped and Delivered go
         * back to EnRoute for Deliver and to ReadyToDeliver for any other preparable type.
         * Canceled, Undeliverable and ShippingNotRequired give ShippingNotRequired.
         */
        public Status getPrevious(Shipping.Type shippingOptionType) {
            if (!shippingOptionType.isPreparable()) {
                return ShippingNotRequired;
            }

            switch (this) {
                case Preparing:
                case PartiallyShipped:
                case NotYetShipped:
                    return NotYetShipped;

                case ReadyToDeliver:
                    return Preparing;

                case EnRoute:
                    return Delivering;
                case Delivering:
                    return ReadyToDeliver;

                case Shipped:
                case Delivered:
                    if (shippingOptionType == Shipping.Type.Deliver) {
                        return EnRoute;
                    } else {
                        return ReadyToDeliver;
                    }

                default:
                    return ShippingNotRequired;
            }
        }

        /**
         * A null or unknown id gives ShippingNotRequired, never null.
         */
        public static Status withId(Integer id) {
            for(Shipping.Status status : Shipping.Status.values()) {
                if(id != null && id.equals(status.getId())) {
                    return status;
                }
            }

            return ShippingNotRequired;
        }

        /**
         * Gives a verb-style label for Preparing, Delivering and Delivered, worded by business
         * type or by pickup versus delivery; every other status falls back to
         * toString(shippingOptionType).
         */
        public String getActionName(Shipping.Type shippingOptionType) {
            Integer descriptionId = null;
            switch (this) {
                case Preparing:
                    DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();
                    descriptionId = businessType.isFoodBusiness() ? R.string.prepare : R.string.process;
                break;

                case Delivering:
                    descriptionId = R.string.pick_up;
                break;

                case Delivered:
                    descriptionId = shippingOptionType == Shipping.Type.StorePickup ? R.string.picked_up : R.string.deliver;
                break;
            }

            return descriptionId != null ? LocalizationManager.getString(descriptionId) : toString(shippingOptionType);
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleResourceId);
        }

        /**
         * Preparing returns at once, worded by business type. NotYetShipped first replaces the
         * default with a business-type wording, which Ship then overrides below. Example:
         * NotYetShipped gives the "not yet shipped" string for Ship but not_prepared or not_ready
         * for StorePickup.
         */
        public String toString(Shipping.Type shippingOptionType) {
            DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

            String defaultDescription = toString();

            switch (this) {
                case NotYetShipped:
                    defaultDescription = businessType.isFoodBusiness() ? LocalizationManager.getString(R.string.not_prepared) : LocalizationManager.getString(R.string.not_ready);
                    break;
                case Preparing:
                    return businessType.isFoodBusiness() ? LocalizationManager.getString(R.string.preparing) : LocalizationManager.getString(R.string.processing);
            }

            switch (shippingOptionType) {
                // Each inner switch returns only for its listed statuses; any other status breaks
                // out and gets defaultDescription.
                case StorePickup:
                    switch (this) {
                        case ReadyToDeliver:
                            return LocalizationManager.getString(R.string.ready_to_pick_up);
                        case Delivered:
                            return LocalizationManager.getString(R.string.picked_up);
                    }
                break;

                case Ship:
                    switch (this) {
                        case NotYetShipped:
                            return LocalizationManager.getString(R.string.not_yet_shipped);
                        case ReadyToDeliver:
                            return LocalizationManager.getString(R.string.ready_to_ship);
                    }
                break;

                case Deliver:
                    switch (this) {
                        case Delivered:
                            return LocalizationManager.getString(R.string.delivered);
                    }
                break;
            }

            return defaultDescription;
        }

        /**
         * Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
         */
        public static List<Status> getDeliveryRelated() {
            return Arrays.asList(NotYetShipped, Preparing, ReadyToDeliver, Delivered, Delivering);
        }
    }

    /**
     * BuiltIn uses one resource for both its name and its description; isThirdParty is true for
     * every other provider.
     */
    public enum DeliveryProvider {
        BuiltIn(1, R.string.delivery_builtin, R.string.delivery_builtin),
        Lineten(2, R.string.delivery_lineten, R.string.delivery_lineten_description),
        Uber(3, R.string.delivery_uber, R.string.delivery_uber_description),
        Deliverect(4, R.string.delivery_deliverect, R.string.delivery_deliverect_description);

        private final int mId;
        private final int mNameResource;
        private final int mDescriptionResource;

        public int getId() {
            return mId;
        }

        /**
         * Settings keys for two boolean preferences, each read with a default of false.
         */
        private static final String DISPLAY_DELIVERY_PROVIDER_ON_PICKUP = "DISPLAY_DELIVERY_PROVIDER_ON_PICKUP";
        private static final String ENABLE_DELIVERY_DRIVER_FILTER = "ENABLE_DELIVERY_DRIVER_FILTER";

        DeliveryProvider(int id, int nameResource, int descriptionResource) {
            this.mId = id;
            this.mNameResource = nameResource;
            this.mDescriptionResource = descriptionResource;
        }

        /**
         * Returns null for a null or unknown id, unlike Type.withId, so callers must check the
         * result.
         */
        public static DeliveryProvider withId(Integer id) {
            if (id == null) {
                return null;
            }

            for (DeliveryProvider provider : DeliveryProvider.values()) {
                if (provider.getId() == id) {
                    return provider;
                }
            }

            return null;
        }

        public boolean isThirdParty() {
            return this != BuiltIn;
        }

        public String getName() {
            return LocalizationManager.getString(mNameResource);
        }

        public String getDescription() {
            return LocalizationManager.getString(mDescriptionResource);
        }

        @Override
        public String toString() {
            return getDescription();
        }

        public static boolean showDeliveryProviderOnPickup() {
            return Settings.getBool(DISPLAY_DELIVERY_PROVIDER_ON_PICKUP, false);
        }

        public static void setShowDeliveryProviderOnPickup(boolean show) {
            Settings.putBool(DISPLAY_DELIVERY_PROVIDER_ON_PICKUP, show);
        }

        public static boolean isDeliveryDriverFilterEnabled() {
            return Settings.getBool(ENABLE_DELIVERY_DRIVER_FILTER, false);
        }

        public static void setDeliveryDriverFilterEnabled(boolean enable) {
            Settings.putBool(ENABLE_DELIVERY_DRIVER_FILTER, enable);
        }
    }

    public enum DeliveryType {
        Residential(0, R.string.delivery_option_residential),
        Business(1, R.string.delivery_option_business);

        public final int id;
        private final int descriptionResource;

        DeliveryType(int id, int descriptionResource) {
            this.id = id;
            this.descriptionResource = descriptionResource;
        }

        /**
         * Returns null for an id no constant has, for example the -1 passed when the JSON key is
         * missing.
         */
        public static DeliveryType withId(Integer id) {
            for (DeliveryType deliveryOptionType : DeliveryType.values()) {
                if (deliveryOptionType.id == id) {
                    return deliveryOptionType;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(descriptionResource);
        }
    }
}

/*
 * Reads and writes the app's device settings, keeping most keys per company: each accessor first
 * passes its key through getCompanySpecificKey, which prefixes it with the current company id
 * taken from the plain preference file, unless the key is already prefixed or listed by
 * shouldUseGlobalKey. Plain values go to one private SharedPreferences file. Encrypted strings go
 * to an EncryptedSharedPreferences instance that is cached per current activity and replaced by
 * the plain file when no activity is available. The enums map the fixed config name to a build
 * flavor and turn a stored scale precision id into a rounding number formatter.
 */
package com.velmeren.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.reflect.TypeToken;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Only static members are used; the instance constructor does nothing, and getActivity plus the
 * application context come from ActivityManagerBase.
 */
public class Settings extends ActivityManagerBase {
    /**
     * Config names compared against appConfigName by the isXxxAppConfig checks; some match
     * BuildFlavor config ids, others are checked directly.
     */
    public static final String APP_CONFIG_ADYEN_STORE = "adyenStore";
    public static final String APP_CONFIG_CUSTOMER_DISPLAY = "customerDisplay";
    public static final String APP_CONFIG_DELIVERY = "delivery";
    public static final String APP_CONFIG_KITCHEN_DISPLAY = "kitchenDisplay";
    public static final String APP_CONFIG_REGISTER = "register";
    public static final String APP_CONFIG_REGISTER7 = "register7";
    public static final String APP_CONFIG_REGISTER_PETPLANET = "registerPP";
    public static final String APP_CONFIG_REGISTER_SQUARE19 = "registerSquare19";
    public static final String APP_CONFIG_REGISTER_SQUARE21 = "registerSquare21";
    public static final String APP_CONFIG_SELFCHECKOUT = "selfCheckout";
    public static final String APP_CONFIG_SUMUP = "sumup";
    public static final String APP_CONFIG_WALKIN_DISPLAY = "walkin";

    /**
     * Setting keys; most of them are stored per company, except those shouldUseGlobalKey names.
     */
    public static final String SEND_TO_KITCHEN_ONHOLD = "sendOnHold";
    public static final String SEND_TO_KITCHEN_VOID = "sendVoid";

    public static final String APPOINTMENT_PRINT_LIMIT = "APPOINTMENT_PRINT_LIMIT";
    public static final String CHECKOUT_BOOKING_IDS = "CHECKOUT_BOOKING_IDS";
    public static final String DB_SERVICE_TIME = "DB_SERVICE_TIME";
    public static final String CUSTOMER_NOTES_FILTER_TYPE_NAME = "CUSTOMER_NOTES_FILTER_TYPE_NAME";
    public static final String CUSTOMER_NOTES_FILTER_ALERTS_ONLY = "CUSTOMER_NOTES_FILTER_ALERTS_ONLY";
    public static final String UNFINISHED_ORDER_MID_KEY = "UNFINISHED_ORDER_MID_KEY";
    public static final String DB_MAINTENANCE_COMPLETION_DATE = "DB_MAINTENANCE_COMPLETION_DATE";
    public static final String DRAWER_AUTH_PROTECTION = "DRAWER_AUTH_PROTECTION";
    public static final String OFFLINE_DRAWER_CLOSE_ENABLED = "OFFLINE_DRAWER_CLOSE_ENABLED";
    public static final String SHOW_MESSAGES_MODULE = "SHOW_MESSAGES_MODULE";
    public static final String MESSAGES_ALLOWED = "MESSAGES_ALLOWED";
    public static final String IDLE_TIMEOUT = "IDLE_TIMEOUT";
    public static final String SHOW_PRINT_BUTTON_FOR_PICKUP_ORDERS = "SHOW_PRINT_BUTTON_FOR_PICKUP_ORDERS";

    @Deprecated
    public static final String LAST_ACTIVITY_STOP_TIME = "LAST_ACTIVITY_STOP_TIME";

    public static final String LAST_ACTIVITY_STOP_TIME_FORMATTED = "LAST_ACTIVITY_STOP_TIME_FORMATTED";
    public static final String IDLE_TIMEOUT_DID_CHANGE = "IDLE_TIMEOUT_DID_CHANGE";
    public static final String BACKOFFICE_TIMEZONE = "BACKOFFICE_TIMEZONE";
    public static final String SHOW_CLOCK = "showClock";
    public static final String SHOW_CLOCK_SETTINGS_DID_CHANGE = "showClockSettingsDidChange";
    public static final String PROVIDERS_FOR_AUTO_PRINT_SLIP = "PROVIDERS_FOR_AUTO_PRINT_SLIP";
    public static final String AUTO_PRINT_GIFT_CARD_SLIPS = "autoPrintGiftCardSlips";
    public static final String AUTO_PRINT_RECEIPT = "autoPrintReceipt";
    public static final String AUTO_SEND_TEXT_RECEIPT = "autoSendTextReceipt";
    public static final String APP_START_ON_BOOT = "APP_START_ON_BOOT";
    public static final String DB_SERVICE_TIME_INITIAL_ALERT_SHOWN = "DB_SERVICE_TIME_INITIAL_ALERT_SHOWN";
    public static final String ENCRYPTED_PREFERENCES_NAME = "com.franpos.settings.v1";
    public static final String SYNC_ORDERS_IMMEDIATELY = "syncOrdersImmediately";
    public static final String JOIN_LOYALTY_PROGRAM = "JOIN_LOYALTY_PROGRAM";
    public static final String APPLY_LOYALTY_PROGRAM_BEFORE_PAYMENT = "APPLY_LOYALTY_PROGRAM_BEFORE_PAYMENT";
    public static final String FIRST_SYNC_DID_FINISH = "FIRST_SYNC_DID_FINISH";
    public static final String UNICODE_MESSAGE_FORMAT = "UNICODE_MESSAGE_FORMAT";
    public static final String APP_RELAUNCH_ATTEMPTS = "APP_RELAUNCH_ATTEMPTS";
    public static final String SKIP_RECEIPT_SCREEN = "SKIP_RECEIPT_SCREEN";
    /**
     * Kept private so the remote update details are only reached through the typed getters and
     * setters near the end; shouldUseGlobalKey makes them device wide.
     */
    private static final String REMOTE_FILE_NAME_KEY = "REMOTE_FILE_NAME_KEY";
    private static final String REMOTE_FILE_URL_KEY = "REMOTE_FILE_URL_KEY";
    public static final String SCALE_DECIMAL_FORMAT = "SCALE_DECIMAL_FORMAT";
    public static final String TIP_ADJUST_ENABLED = "TIP_ADJUST_ENABLED";
    public static final String SKIP_WEIGHT_CONFIRMATION = "SKIP_WEIGHT_CONFIRMATION";
    public static final String APP_INVENTORY_ITEM_SIZE = "APP_INVENTORY_ITEM_SIZE";
    public static final String SELF_ORDERING_CATEGORY_COMPACT_MODE = "SELF_ORDERING_CATEGORY_COMPACT_MODE";
    public static final String SELF_ORDERING_CART_COMPACT_MODE = "SELF_ORDERING_CART_COMPACT_MODE";
    public static final String SELF_ORDERING_MODIFIER_SECTIONS_MODE = "SELF_ORDERING_MODIFIER_SECTIONS_MODE";
    public static final String PRICE_EMBEDDED_BARCODE_PATTERN = "PRICE_EMBEDDED_BARCODE_PATTERN";
    public static final String SHOW_MODIFIER_IMAGES = "SHOW_MODIFIER_IMAGES";
    public static final String AUTO_SAVE_ITEM_CHANGES = "AUTO_SAVE_ITEM_CHANGES";
    public static final String AUTO_CLOSE_MODIFIERS = "AUTO_CLOSE_MODIFIERS";
    public static final String BACKOFFICE_TIME_SYNCED = "BACKOFFICE_TIME_SYNCED";
    public static final String APP_QSR_MENU_NUMBER_OF_COLUMNS = "APP_QSR_MENU_NUMBER_OF_COLUMNS";
    public static final String SELF_ORDERING_MENU_COLUMNS = "SELF_ORDERING_MENU_COLUMNS";
    public static final String SELF_ORDERING_ACTIVE = "SELF_ORDERING_ACTIVE";
    public static final String PRINT_INCLUDE_BOOKING_ALERTS_FOR_CUSTOMER = "PRINT_INCLUDE_BOOKING_ALERTS_FOR_CUSTOMER";
    public static final String PRINT_INCLUDE_BOOKING_NOTES = "PRINT_INCLUDE_BOOKING_NOTES";
    public static final String ONLINE_ORDER_IMMEDIATE_PROCESSING = "ONLINE_ORDER_IMMEDIATE_PROCESSING";
    public static final String ONLINE_ORDER_AUDIBLE_SOUND = "ONLINE_ORDER_AUDIBLE_SOUND";
    public static final String ONLINE_ORDER_AUDIBLE_SOUND_REPEAT = "ONLINE_ORDER_AUDIBLE_SOUND_REPEAT";
    public static final String ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL = "ONLINE_ORDER_AUDIBLE_SOUND_REPEAT_INTERVAL";
    public static final String ONLINE_BOOKING_AUDIBLE_SOUND = "ONLINE_BOOKING_AUDIBLE_SOUND";
    public static final String PRINT_INCLUDE_BOOKING_ALERTS_FOR_MERCHANT = "PRINT_INCLUDE_BOOKING_ALERTS_FOR_MERCHANT";
    public static final String ADJUST_BOOKING_ON_SERVICE_START = "ADJUST_BOOKING_ON_SERVICE_START";
    public static final String REQUIRE_SIGNATURE = "REQUIRE_SIGNATURE";
    public static final String ASTRO_PRODUCT_CODES = "ASTRO_PRODUCT_CODES";
    public static final String FINGERPRINT_SCAN_ENABLED = "FINGERPRINT_SCAN_ENABLED";
    public static final String REQUIRE_SIMPLE_DISCOUNT_REASON = "REQUIRE_SIMPLE_DISCOUNT_REASON";
    public static final String PARALLEL_SYNC_ENABLED = "PARALLEL_SYNC_ENABLED";
    public static final String AUTO_APPLY_CUSTOMER_PREFERRED_PAYMENT_TYPES = "AUTO_APPLY_CUSTOMER_PREFERRED_PAYMENT_TYPES";

    public static final String CURRENT_APP_VERSION_KEY = "CURRENT_APP_VERSION_KEY";
    private static final String REMOTE_VERSION_KEY = "REMOTE_VERSION_KEY";
    private static final String REMOTE_VERSION_NAME_KEY = "REMOTE_VERSION_NAME_KEY";

    public static final String REGISTER_HOME_PAGE = "REGISTER_HOME_PAGE";
    public static final String SKIP_RECEIPT_SCREEN_TIMEOUT = "SKIP_RECEIPT_SCREEN_TIMEOUT";

    public static final String ONLINE_ORDER_NOTIFICATION_SLIP = "ONLINE_ORDER_NOTIFICATION_SLIP";
    public static final String ONLINE_ORDER_NOTIFICATION_SLIP_TYPE = "ONLINE_ORDER_NOTIFICATION_SLIP_TYPE";
    public static final String RECEIVE_ONLINE_ORDERS = "RECEIVE_ONLINE_ORDERS";

    public static final String ALWAYS_DISPLAY_DISABLED_ITEMS = "ALWAYS_DISPLAY_DISABLED_ITEMS";
    public static final String APP_ITEMS_LAYOUT_CHANGED = "APP_ITEMS_LAYOUT_CHANGED";
    public static final String AUTO_UPDATE_REWARDS = "AUTO_UPDATE_REWARDS";

    public static final String SCREEN_DPI = "SCREEN_DPI";

    /**
     * Its value matches the literal "CLEAN_UP_ATTEMPT_DATE" in shouldUseGlobalKey, so this key is
     * kept device wide.
     */
    public static final String EXTRA_CLEAN_UP_DATE = "CLEAN_UP_ATTEMPT_DATE";
    public static final String APP_RESTART_REQUEST = "APP_RESTART_REQUEST";
    public static final String APP_REBOOT_REQUEST = "APP_REBOOT_REQUEST";

    /**
     * Sentinel default for REMOTE_VERSION_KEY; getRemoteAppVersion turns it into the installed
     * build number.
     */
    public static final int REMOTE_VERSION_INVALID = -1;

    public static final int UPDATE_SQUARE_SEPARATION_VERSION = 325;

    /**
     * Appended to a base name to build a per-item timestamp key; the result is still passed
     * through the company prefixing.
     */
    public static final String LAST_ALERT_TIME_KEY_SUFFIX = "_LAST_ALERT_TIME_KEY";

    /**
     * Name of the plain preference file behind every getter and setter and behind the company id
     * lookup.
     */
    public static final String PREFERENCES_NAME = "velmeRen_v3";

    /**
     * Page count returned by getParallelPageFetchLimit when parallel sync is allowed; otherwise
     * the limit is 1.
     */
    private static final int PARALLEL_PAGE_FETCH_LIMIT = 4;

    /**
     * Matches keys that already start with digits and an underscore, for example
     * "42_IDLE_TIMEOUT", so they are never prefixed a second time.
     */
    private static final Pattern COMPANY_SETTINGS_PREFIX_PATTERN = Pattern.compile("^\\d+_.*");

    /**
     * hashCode of the activity that built sEncryptedSharedPreferences; a different current
     * activity forces a rebuild.
     */
    private static int sLastActivityHash = 0;
    /**
     * Cached encrypted store; stays null until a build succeeds and keeps its last good value if a
     * later rebuild throws.
     */
    private static SharedPreferences sEncryptedSharedPreferences = null;

    /**
     * Each constant pairs the config id used for matching with a short display name; several
     * register variants share the name "Register".
     */
    public enum BuildFlavor {
        Register("register", "Register"),
        RegisterSquare19("registerSquare19", "Register"),
        RegisterSquare21("registerSquare21", "Register"),
        WalkIn("walkin", "Walk-In"),
        CustomerDisplay("customerDisplay", "Display"),
        KitchenDisplay("kitchenDisplay", "KDS"),
        SelfCheckout("selfCheckout", "Kiosk");

        private String mConfigName;
        private String mName;

        BuildFlavor(String flavorId, String name) {
            mConfigName = flavorId;
            mName = name;
        }

        public String getConfigName() {
            return mConfigName;
        }

        public String getName() {
            return mName;
        }

        /**
         * Linear search on config id; any unknown id, including the current "register7", falls
         * back to Register.
         */
        public static BuildFlavor fromId(String buildId) {
            for (BuildFlavor flavor : BuildFlavor.values()) {
                if (flavor.getConfigName().equals(buildId)) {
                    return flavor;
                }
            }

            return BuildFlavor.Register;
        }
    }

    /**
     * Each constant holds its id (the value stored under SCALE_DECIMAL_FORMAT), a label resource,
     * a rounding precision and a DecimalFormat pattern; Default has no precision and shows up to
     * four decimals without rounding first.
     */
    public enum ScaleDecimalFormatter {
        /**
         * Default is chosen by fromId for id 0 and for any unknown id.
         */
        Default(0, R.string.auto, null, "0.####"),
        One(1, com.velmeren.isskit.R.plurals.decimals, 1, "0.0"),
        Two(2, com.velmeren.isskit.R.plurals.decimals, 2, "0.00"),
        Three(3, com.velmeren.isskit.R.plurals.decimals, 3, "0.000"),
        Four(4, com.velmeren.isskit.R.plurals.decimals, 4, "0.0000");

        /**
         * Unmatched ids, such as 7 or a negative value, return Default rather than null.
         */
        public static ScaleDecimalFormatter fromId(int id) {
            for (ScaleDecimalFormatter scaleDecimalFormatter : ScaleDecimalFormatter.values()) {
                if (scaleDecimalFormatter.mId == id) {
                    return scaleDecimalFormatter;
                }
            }

            return ScaleDecimalFormatter.Default;
        }

        private int mId;
        private int mResourceId;
        private Integer mPrecision;
        private DecimalFormat mFormat;

        ScaleDecimalFormatter(int id, int resourceId, Integer precision, String pattern) {
            mId = id;
            mResourceId = resourceId;
            mPrecision = precision;

            // Symbols are read from the default locale once, when the enum is initialised, so a
            // later locale change does not alter the decimal separator.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
            mFormat = new ScaleDecimalFormat(pattern, symbols);
        }

        /**
         * Goes through ScaleDecimalFormat, so the value is rounded by round first; for Three, 2.5
         * gives "2.500", and Default gives "2.5".
         */
        public String format(double value) {
            return mFormat.format(value);
        }

        /**
         * Default passes the value through unchanged; other constants defer to Money.round with
         * their decimal count.
         */
        public double round(double value) {
            if (mPrecision != null) {
                return Money.round(value, mPrecision.intValue());
            } else {
                return value;
            }
        }

        public int getId() {
            return mId;
        }

        public Integer getPrecision() {
            return mPrecision;
        }

        @Override
        public String toString() {
            // Default shows a plain "auto" string; the others choose a plural form with the
            // precision as quantity and also pass it as the format argument.
            if (this == ScaleDecimalFormatter.Default) {
                return LocalizationManager.getString(mResourceId);
            } else {
                return LocalizationManager.getQuantityString(mResourceId, mPrecision.intValue(), mPrecision);
            }
        }

        /**
         * Inner, not static, so format can call round on the enclosing constant and use its
         * precision.
         */
        private class ScaleDecimalFormat extends DecimalFormat {
            ScaleDecimalFormat(String pattern, DecimalFormatSymbols symbols) {
                super(pattern, symbols);
            }

            // Rounds to the formatter's precision before formatting
            @Override
            public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
                number = round(number);
                return super.format(number, result, fieldPosition);
            }
        }
    }

    public Settings() {
    }

    /**
     * Maps the fixed config name to a flavor; since "register7" is not a BuildFlavor id, this
     * currently yields Register.
     */
    public static BuildFlavor appBuildFlavor() {
        return BuildFlavor.fromId(appConfigName());
    }

    /**
     * Fixed value that every isXxxAppConfig check compares against.
     */
    public static String appConfigName() {
        return APP_CONFIG_REGISTER7;
    }

    public static String appBuildType() {
        return "beta";
    }

    /**
     * Exact, case-sensitive comparison with the fixed config name.
     */
    public static boolean isAppConfig(String config) {
        return appConfigName().equals(config);
    }

    public static boolean isParallelSyncEnabled() {
        return getBool(PARALLEL_SYNC_ENABLED, true);
    }

    /**
     * With the current register7 config this returns 4 unless PARALLEL_SYNC_ENABLED has been
     * stored as false, which gives 1.
     */
    public static int getParallelPageFetchLimit() {
        return isRegisterAppConfig() && isParallelSyncEnabled() ? PARALLEL_PAGE_FETCH_LIMIT : 1;
    }

    /**
     * True for every register variant and for the self-checkout kiosk.
     */
    public static boolean isCheckoutCapableAppConfig() {
        return isRegisterAppConfig() || isAppConfig(BuildFlavor.SelfCheckout.getConfigName());
    }

    /**
     * Groups the plain register, SumUp, Square 19 and 21, Adyen, register7 and PetPlanet configs.
     */
    public static boolean isRegisterAppConfig() {
        return isAppConfig(BuildFlavor.Register.getConfigName())
                || isSumupRegisterAppConfig()
                || isSquareRegisterAppConfig()
                || isAdyenRegisterAppConfig()
                || isRegister7AppConfig()
                || isPetPlanetRegisterAppConfig();
    }

    public static boolean isSquareRegisterAppConfig() {
        return isAppConfig(BuildFlavor.RegisterSquare19.getConfigName()) || isAppConfig(BuildFlavor.RegisterSquare21.getConfigName());
    }

    public static boolean isPetPlanetRegisterAppConfig() {
        return isAppConfig(APP_CONFIG_REGISTER_PETPLANET);
    }

    public static boolean isSumupRegisterAppConfig() {
        return isAppConfig(APP_CONFIG_SUMUP);
    }

    public static boolean isAdyenRegisterAppConfig() {
        return isAppConfig(APP_CONFIG_ADYEN_STORE);
    }

    public static boolean isRegister7AppConfig() {
        return isAppConfig(APP_CONFIG_REGISTER7);
    }

    public static boolean isCustomerDisplayAppConfig() {
        return isAppConfig(BuildFlavor.CustomerDisplay.getConfigName());
    }

    /**
     * Covers the customer display, kitchen display and walk-in configs.
     */
    public static boolean isDisplayAppConfig() {
        return isCustomerDisplayAppConfig() ||
                isAppConfig(BuildFlavor.KitchenDisplay.getConfigName()) ||
                isAppConfig(BuildFlavor.WalkIn.getConfigName());
    }

    /**
     * With appBuildType returning "beta", isBeta is true and this is false.
     */
    public static boolean isProduction() {
        return !isDebug() && !isBeta();
    }

    public static boolean isDebug() {
        return appBuildType().equals("debug");
    }

    public static boolean isBeta() {
        return appBuildType().equals("beta");
    }

    public static SharedPreferences getSharedPreferences() {
        // Uses the application context, so it works without a current activity, unlike the
        // encrypted store.
        final Context context = ActivityManagerBase.getApplicationContext();
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no activity is current; callers then fall back to the plain file.
     */
    public static SharedPreferences getEncryptedSharedPreferences() {
        Context context = getActivity();
        if (context == null) {
            return null;
        }

        // Rebuilds the store when the current activity differs from the one used last or when
        // nothing is cached yet.
        int currentActivityHash = context.hashCode();
        if (sLastActivityHash != currentActivityHash || sEncryptedSharedPreferences == null) {
            try {
                MasterKey masterKey = new MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build();

                sEncryptedSharedPreferences = EncryptedSharedPreferences.create(
                        context,
                        ENCRYPTED_PREFERENCES_NAME,
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                // Recorded only after a successful create, so a failed build is retried on the
                // next call.
                sLastActivityHash = currentActivityHash;
            } catch (Exception exception) {
                // On failure the previous instance, possibly null, is returned.
                LogManager.log(exception);
            }
        }

        return sEncryptedSharedPreferences;
    }

    // Prefixes the key with the current company id unless it is already prefixed or global
    private static String getCompanySpecificKey(String baseKey) {
        // Reads the raw file directly instead of calling getInt, because getInt would route back
        // through this method.
        SharedPreferences preferences = ActivityManagerBase.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Company id 0 or a negative id means no company, and keys are then left unprefixed.
        int currentCompanyId = preferences.getInt("currentCompanyIdKey", 0);

        // Checked first, which makes the method idempotent: the nested getString, getBool, getInt
        // and getLong overloads call it twice without double prefixing.
        if (isCompanyKeyFormat(baseKey)) {
            return baseKey;
        }

        if (shouldUseGlobalKey(baseKey) || currentCompanyId <= 0) {
            return baseKey;
        }

        // Example: company 42 and key "IDLE_TIMEOUT" give "42_IDLE_TIMEOUT".
        return String.format("%s_%s", currentCompanyId, baseKey);
    }

    /**
     * Null or empty keys return false instead of reaching the matcher.
     */
    public static boolean isCompanyKeyFormat(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        return COMPANY_SETTINGS_PREFIX_PATTERN.matcher(key).matches();
    }

    // Defines which keys should not be stored on company level
    public static boolean shouldUseGlobalKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }

        // User properties
        if (key.equals("sessionKey")
         || key.equals("currentUserIdKey")
         || key.equals("currentCompanyIdKey")) {
            return true;
        }

        // IS_RESELLER_LOGGED
        if (key.equals("IS_RESELLER_LOGGED")) {
            return true;
        }

        // App version
        if (key.equals(CURRENT_APP_VERSION_KEY)
         || key.equals(REMOTE_VERSION_KEY)
         || key.equals(REMOTE_VERSION_NAME_KEY)
         || key.equals(REMOTE_FILE_NAME_KEY)
         || key.equals(REMOTE_FILE_URL_KEY)) {
            return true;
        }

        // Device core settings
        if (key.equals(APP_START_ON_BOOT)
         || key.equals(APP_RELAUNCH_ATTEMPTS)
         || key.equals(SCREEN_DPI)
         || key.equals(APP_RESTART_REQUEST)
         || key.equals(APP_REBOOT_REQUEST)
         || key.equals("CLEAN_UP_ATTEMPT_DATE")
         || key.equals("MAPS_END_POINT_DOMAIN_KEY")
         || key.equals(LAST_ACTIVITY_STOP_TIME_FORMATTED)) {
            return true;
        }

        // db configuration
        if (key.contains("DB_FILE_COUNTER")
         || key.contains("COMPANY_DB_VERSION")) {
            return true;
        }

        return false;
    }

    /**
     * Checks presence under the company-specific key, so a value stored for another company is not
     * seen.
     */
    public static boolean hasKey(String key) {
        return getSharedPreferences().contains(getCompanySpecificKey(key));
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(String key) {
        return getString(getCompanySpecificKey(key), null);
    }

    public static String getString(String key, String defaultValue) {
        return getSharedPreferences().getString(getCompanySpecificKey(key), defaultValue);
    }

    public static void putString(String key, String value) {
        getSharedPreferences().edit().putString(getCompanySpecificKey(key), value).apply();
    }

    /**
     * commit writes synchronously and its success flag is discarded; the put variants use apply,
     * which writes in the background.
     */
    public static void commitString(String key, String value) {
        getSharedPreferences().edit().putString(getCompanySpecificKey(key), value).commit();
    }

    /**
     * The key is prefixed before choosing a store, so the encrypted and fallback paths use the
     * same name.
     */
    public static void putStringEncrypted(String key, String value) {
        SharedPreferences encryptedSharedPreferences = getEncryptedSharedPreferences();
        String companySpecificKey = getCompanySpecificKey(key);
        if (encryptedSharedPreferences != null) {
            encryptedSharedPreferences.edit().putString(companySpecificKey, value).apply();
        } else {
            // Without an activity the value is written unencrypted to the plain file, under the
            // same prefixed key.
            putString(companySpecificKey, value);
        }
    }

    /**
     * Only reads the store currently available; a value written to the encrypted store is not
     * found here through the plain fallback, and the reverse also holds.
     */
    public static String getStringEncrypted(String key, String defaultValue) {
        SharedPreferences encryptedSharedPreferences = getEncryptedSharedPreferences();
        String companySpecificKey = getCompanySpecificKey(key);
        if (encryptedSharedPreferences != null) {
            return encryptedSharedPreferences.getString(companySpecificKey, defaultValue);
        }

        return getString(companySpecificKey, defaultValue);
    }

    /**
     * Absent keys read as false; getInt and getLong below default to 0 the same way.
     */
    public static boolean getBool(String key) {
        return getBool(getCompanySpecificKey(key), false);
    }

    public static boolean getBool(String key, boolean defaultValue) {
        return getSharedPreferences().getBoolean(getCompanySpecificKey(key), defaultValue);
    }

    public static void putBool(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(getCompanySpecificKey(key), value).apply();
    }

    public static void commitBool(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(getCompanySpecificKey(key), value).commit();
    }

    public static int getInt(String key) {
        return getInt(getCompanySpecificKey(key), 0);
    }

    public static int getInt(String key, int defaultValue) {
        return getSharedPreferences().getInt(getCompanySpecificKey(key), defaultValue);
    }

    public static void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(getCompanySpecificKey(key), value).apply();
    }

    public static void commitInt(String key, int value) {
        getSharedPreferences().edit().putInt(getCompanySpecificKey(key), value).commit();
    }

    public static long getLong(String key) {
        return getLong(getCompanySpecificKey(key), 0);
    }

    public static long getLong(String key, long defaultValue) {
        return getSharedPreferences().getLong(getCompanySpecificKey(key), defaultValue);
    }

    public static void putLong(String key, long value) {
        getSharedPreferences().edit().putLong(getCompanySpecificKey(key), value).apply();
    }

    /**
     * The list is stored as a JSON string; read it back with getList and the same element class.
     */
    public static <T> void putList(String key, List<T> list) {
        putString(getCompanySpecificKey(key), JsonParser.toJson(list));
    }

    /**
     * Returns null both for a missing or empty value and for JSON that fails to parse; the parse
     * error is logged.
     */
    public static <T> List<T> getList(String key, Class<T> tClass) {
        String listString = getString(key);
        if (TextUtils.isEmpty(listString)) {
            return null;
        } else {
            // Builds List<tClass> at runtime so the parser creates elements of the requested
            // class.
            Type type = TypeToken.getParameterized(List.class, tClass).getType();
            try {
                return JsonParser.fromJson(listString, type);
            } catch (Exception exception) {
                LogManager.log(exception);
                return null;
            }
        }
    }

    /**
     * Stores only the entity's mobileId; null is stored as 0.
     */
    public static void putEntity(String key, SyncableEntity entity) {
        putLong(getCompanySpecificKey(key), entity == null ? 0 : entity.mobileId);
    }

    /**
     * Looks the entity up again by stored id, and only when SyncableEntity.isValidEntityId accepts
     * the id; otherwise returns null.
     */
    public static <T extends SyncableEntity> T getEntity(String key, Class<T> tClass) {
        long entityId = getLong(getCompanySpecificKey(key), 0);
        return SyncableEntity.isValidEntityId(entityId) ? SyncableEntity.findByMobileId(tClass, entityId) : null;
    }

    /**
     * The returned set comes from SharedPreferences; store changes through commitStringSet with a
     * new set.
     */
    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        return getSharedPreferences().getStringSet(getCompanySpecificKey(key), defaultValue);
    }

    public static void commitStringSet(String key, Set<String> values) {
        getSharedPreferences().edit().putStringSet(getCompanySpecificKey(key), values).commit();
    }

    /**
     * Removes only the current company's copy of a per-company key.
     */
    public static void removeKey(String key) {
        getSharedPreferences().edit().remove(getCompanySpecificKey(key)).apply();
    }

    /**
     * Clears the whole plain file, including global keys and every company's settings; the
     * encrypted store is not touched.
     */
    public static void resetAll() {
        getSharedPreferences().edit().clear().apply();
    }

    public static ScaleDecimalFormatter getScaleDecimalFormatter() {
        return ScaleDecimalFormatter.fromId(Settings.getInt(Settings.SCALE_DECIMAL_FORMAT));
    }

    /**
     * Logs every plain setting as "key : value" lines in one message; the encrypted store is not
     * included.
     */
    public static void logAll() {
        Map<String, ?> settings = getSharedPreferences().getAll();

        StringBuilder message = new StringBuilder("Device settings:");

        for (Map.Entry<String, ?> entry : settings.entrySet()) {
            String key;
            try {
                key = entry.getKey();
            } catch (Exception e) {
                LogManager.log("Error reading key of entry [%s]: ", entry, e.getMessage());
                continue;
            }

            // Skips the unprefixed session key so it does not reach the log; other entries are
            // logged in full.
            if (Objects.equals(key, "sessionKey")) {
                continue;
            }

            message.append(String.format("\n%s : %s", key, entry.getValue()));
        }

        LogManager.log(message.toString());
    }

    public static int getCurrentAppVersion() {
        return getInt(CURRENT_APP_VERSION_KEY);
    }

    public static void setCurrentAppVersion(int appVersion) {
        putInt(CURRENT_APP_VERSION_KEY, appVersion);
    }

    /**
     * Example: with nothing stored, getInt returns -1 and the installed build number from
     * LocalizationManager is returned instead.
     */
    public static int getRemoteAppVersion() {
        int result = getInt(REMOTE_VERSION_KEY, REMOTE_VERSION_INVALID);
        return result == REMOTE_VERSION_INVALID ? LocalizationManager.getAppBuild() : result;
    }

    public static void setRemoteAppVersion(int appVersion) {
        putInt(REMOTE_VERSION_KEY, appVersion);
    }

    public static String getRemoteAppVersionName() {
        return getString(REMOTE_VERSION_NAME_KEY, "");
    }

    /**
     * An empty or null name removes the key, so the getter then returns its "" default; the file
     * name and URL setters below work the same way.
     */
    public static void setRemoteAppVersionName(String appVersionName) {
        if (TextUtils.isEmpty(appVersionName)) {
            removeKey(REMOTE_VERSION_NAME_KEY);
        } else {
            putString(REMOTE_VERSION_NAME_KEY, appVersionName);
        }
    }

    public static String getRemoteAppFileName() {
        return getString(REMOTE_FILE_NAME_KEY, "");
    }

    public static void setRemoteAppFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            removeKey(REMOTE_FILE_NAME_KEY);
        } else {
            putString(REMOTE_FILE_NAME_KEY, fileName);
        }
    }

    public static String getRemoteAppFileUrl() {
        return getString(REMOTE_FILE_URL_KEY, "");
    }

    public static void setRemoteAppFileUrl(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            removeKey(REMOTE_FILE_URL_KEY);
        } else {
            putString(REMOTE_FILE_URL_KEY, fileUrl);
        }
    }

    /**
     * Per-company self-ordering flags; unlike modifier images, these three default to false.
     */
    public static void setSelfOrderingCategoryCompactModeEnabled(boolean enabled) {
        putBool(SELF_ORDERING_CATEGORY_COMPACT_MODE, enabled);
    }

    public static boolean isSelfOrderingCategoryCompactModeEnabled() {
        return getBool(SELF_ORDERING_CATEGORY_COMPACT_MODE, false);
    }

    public static void setSelfOrderingCartCompactModeEnabled(boolean enabled) {
        putBool(SELF_ORDERING_CART_COMPACT_MODE, enabled);
    }

    public static boolean isSelfOrderingCartCompactModeEnabled() {
        return getBool(SELF_ORDERING_CART_COMPACT_MODE, false);
    }

    public static void setSelfOrderingModifierSectionsModeEnabled(boolean enabled) {
        putBool(SELF_ORDERING_MODIFIER_SECTIONS_MODE, enabled);
    }

    public static boolean isSelfOrderingModifierSectionsModeEnabled() {
        return getBool(SELF_ORDERING_MODIFIER_SECTIONS_MODE, false);
    }

    public static void setAlwaysDisplayDisabledItems(boolean enabled) {
        putBool(ALWAYS_DISPLAY_DISABLED_ITEMS, enabled);
    }

    public static boolean isAlwaysDisplayDisabledItems() {
        return getBool(ALWAYS_DISPLAY_DISABLED_ITEMS, false);
    }

    public static void setModifierImagesEnabled(boolean enabled) {
        putBool(SHOW_MODIFIER_IMAGES, enabled);
    }

    /**
     * Defaults to true, so images show until the setting is stored as false.
     */
    public static boolean isModifierImagesEnabled() {
        return getBool(SHOW_MODIFIER_IMAGES, true);
    }
}

/*
 * Persists one kitchen display's configuration as a database row and turns its stored integer ids
 * and JSON id lists back into typed values. Each nested enum pairs a stored id with a localized
 * label, and a withId lookup falls back to a fixed default for unknown ids; the device's getters
 * read the int columns through these lookups. Category, order type and order source assignments
 * are stored as JSON arrays of ids; they are restored lazily into cached lists and written back by
 * the matching setters. Static queries find the local device, look one up by address or list the
 * enabled ones. Setters only change fields; nothing is written to the database until a save call.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Kitchen Display Device.
 */

@Table(name = "DBKitchenDisplayDevice", id = "_id")
public class DBKitchenDisplayDevice extends SyncableEntity {
    /**
     * The role a display plays. toString shows the label from the second constructor value, while
     * getDisplayName uses the third value; getName and changeDefaultName build and match default
     * device names with getDisplayName.
     */
    public enum DisplayRole {
        Kitchen(0, R.string.kitchen_device_general_role, R.string.app_name_kitchen_display),
        Expeditor(1, R.string.kitchen_device_expeditor_role, R.string.app_name_kitchen_display_retail),
        OrderReady(2, R.string.kitchen_device_order_ready_role, R.string.app_name_order_ready_display);

        public final int id;
        private final int nameId;
        private final int descriptionId;

        DisplayRole(int id, int descr, int descriptionId) {
            this.id = id;
            this.nameId = descr;
            this.descriptionId = descriptionId;
        }

        /**
         * Scans every constant for a matching id; any id not listed, such as 7, falls back to
         * Kitchen, so a corrupted role column still yields a usable role.
         */
        public static DisplayRole withId(int id) {
            for (DisplayRole value : DisplayRole.values()) {
                if (value.id == id) {
                    return value;
                }
            }

            return Kitchen;
        }

        public String getDisplayName() {
            return LocalizationManager.getString(descriptionId);
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(nameId);
        }
    }

    /**
     * How orders are arranged on screen. Its id and lookup are private, so outside code goes
     * through getLayoutMode and setLayoutMode.
     */
    public enum LayoutMode {
        GridView(0, R.string.kitchen_device_layout_mode_grid),
        SplitScreen(1, R.string.kitchen_device_layout_mode_split_screen);

        private final int id;
        private final int description;

        LayoutMode(int id, int descr) {
            this.id = id;
            description = descr;
        }

        /**
         * Unknown ids fall back to GridView, which is also the column default.
         */
        private static LayoutMode withId(int id) {
            for (LayoutMode value : LayoutMode.values()) {
                if (value.id == id) {
                    return value;
                }
            }

            return GridView;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(description);
        }
    }

    public enum Orientation {
        Horizontal(0, R.string.kitchen_device_orientation_horizontal),
        Vertical(1, R.string.kitchen_device_orientation_vertical);

        public final int id;
        private final int nameId;

        Orientation(int id, int nameId) {
            this.id = id;
            this.nameId = nameId;
        }

        /**
         * Unknown ids fall back to Horizontal, matching the default of orientationId.
         */
        public static Orientation withId(int id) {
            for (Orientation value : Orientation.values()) {
                if (value.id == id) {
                    return value;
                }
            }

            return Horizontal;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(nameId);
        }
    }

    public enum SortOption {
        Time(0, R.string.kitchen_device_sort_options_time),
        Category(1, R.string.kitchen_device_sort_options_category),
        Name(2, R.string.kitchen_device_sort_options_name);

        private final int id;
        private final int name;

        SortOption(int themeId, int themeName) {
            this.id = themeId;
            this.name = themeName;
        }

        /**
         * Unknown ids fall back to Time, the column default for sortOptionId.
         */
        private static SortOption withId(int id) {
            for (SortOption value : SortOption.values()) {
                if (value.id == id) {
                    return value;
                }
            }

            return Time;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(name);
        }
    }

    /**
     * The alert sound. Ids are not contiguous (there is no 3), and the second value is what
     * getSoundResource returns: -1 for Disabled, a raw audio resource for Beep, and a plain int
     * for the rest.
     */
    public enum SoundType {
        Disabled(0, -1, R.string.kitchen_device_sound_type_disabled),
        Ringtone(1, 1, R.string.kitchen_device_sound_type_ringtone),
        Notification(2, 2, R.string.kitchen_device_sound_type_notification),
        Alarm(4, 4, R.string.kitchen_device_sound_type_alarm),
        Beep(5, R.raw.scan_error, R.string.kitchen_device_sound_type_beep);

        private final int id;
        private final int resId;
        private final int descriptionId;

        SoundType(int id, int resId, int descriptionId) {
            this.id = id;
            this.resId = resId;
            this.descriptionId = descriptionId;
        }

        /**
         * Unknown ids, including the unused 3, fall back to Disabled, so canPlaySound returns
         * false for them.
         */
        private static SoundType withId(int id) {
            for (SoundType value : SoundType.values()) {
                if (value.id == id) {
                    return value;
                }
            }

            return Disabled;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(descriptionId);
        }

        public int getSoundResource() {
            return resId;
        }
    }

    /**
     * Volume steps in quarters from 0 to 1; getVolume hands the float to whoever plays the sound.
     */
    public enum SoundVolume {
        Muted(0, 0f, R.string.kitchen_device_sound_volume_muted),
        Low(1, 0.25f, R.string.kitchen_device_sound_volume_low),
        Medium(2, 0.5f, R.string.kitchen_device_sound_volume_medium),
        High(3, 0.75f, R.string.kitchen_device_sound_volume_high),
        Maximum(4, 1f, R.string.kitchen_device_sound_volume_maximum);

        private final int id;
        private final float volumeLevel;
        private final int descriptionId;

        SoundVolume(int id, float volume, int descriptionId) {
            this.id = id;
            this.volumeLevel = volume;
            this.descriptionId = descriptionId;
        }

        /**
         * Unknown ids fall back to Medium, not Muted, so a stored id of 9 plays at half volume
         * even though the column default is Muted.
         */
        private static SoundVolume withId(int id) {
            for (SoundVolume value : SoundVolume.values()) {
                if (value.id == id) {
                    return value;
                }
            }

            return Medium;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(descriptionId);
        }

        public float getVolume() {
            return volumeLevel;
        }
    }

    public enum Theme {
        Dark(0, R.string.kitchen_device_theme_dark, R.style.ICTheme_KitchenDisplay_Dark),
        Light(1, R.string.kitchen_device_theme_light, R.style.ICTheme_KitchenDisplay_Light);

        private final int id;
        private final int name;
        private final int styleId;

        Theme(int themeId, int themeName, int styleId) {
            this.id = themeId;
            this.name = themeName;
            this.styleId = styleId;
        }

        /**
         * Only id 0 gives Dark; every other value, including negatives, gives Light, unlike the
         * loop lookups of the other enums.
         */
        private static Theme withId(int id) {
            return id == 0 ? Dark : Light;
        }

        public int getStyleId() {
            return styleId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(name);
        }
    }

    /**
     * Defaults used both as column initial values and, for columns and rows, as fallbacks when the
     * stored value is zero or negative.
     */
    public static final int DEFAULT_ITEMS_FONT_SIZE = 19;
    public static final int DEFAULT_MODIFIERS_FONT_SIZE = 16;
    public static final int DEFAULT_SUMMARY_COUNT_FONT_SIZE = 64;
    public static final int DEFAULT_NUMBER_OF_COLUMNS = 3;
    public static final int DEFAULT_NUMBER_OF_ROWS = 1;

    /**
     * Acts as the device identity: lookups, hasSavedDevices, equals and the default name suffix
     * all read it.
     */
    @Column
    public String ipAddress;

    @Column
    public boolean enabled = true;

    @Column
    public String name;

    @Column
    public int role = DisplayRole.Kitchen.id;

    /**
     * Kept as a raw number with no unit conversion here, unlike completionThreshold.
     */
    @Column
    public int orderBumpDelay = 10;

    @Column
    public Date modifiedDate;

    @Column
    public boolean isItemLevelMode = true;

    @Column
    public boolean showCheckboxPerItem = false;

    @Column
    public boolean showCompleteButton = true;

    /**
     * JSON array of category ids, written by storeAssignedCategories and read back by
     * restoreSavedCategories; null means nothing is assigned.
     */
    @Column
    public String assignedCategoriesJSON;

    @Column
    public boolean itemsGrouping = false;

    @Column
    public boolean liveUpdatesEnabled = false;

    @Column
    public boolean isSubcategorySupported = false;

    @Column
    public boolean bumpBarEnabled = false;

    @Column
    public boolean processOrderByTouch = false;

    @Column
    public String location;

    @Column
    public boolean autoBumpVoidedOrders = false;

    @Column
    public boolean compareItemsByDescription = true;

    @Column
    public boolean bumpOrdersOnSelection = false;

    @Column
    public boolean breakLongOrder = true;

    @Column
    public String assignedOrderTypesJSON;

    @Column
    public int layoutModeId = LayoutMode.GridView.id;

    /**
     * Minutes; getCompletionThresholdInSeconds multiplies by 60.
     */
    @Column
    public int completionThreshold = 0; // min

    @Column
    public boolean colorCodingEnabled = true;

    @Column
    public boolean showSummaryView = true;

    @Column
    public String assignedDisplayOrderSourcesJSON;

    /**
     * Defaults to true, so a newly created device is left out of getEnabledDevices until this is
     * cleared, although hasSavedDevices still counts it.
     */
    @Column
    public boolean isSuppressed = true;

    /**
     * Left at 0 by default; getNumberOfColumns and getNumberOfRows treat 0 as "use the default".
     */
    @Column
    public int numberOfColumns;

    @Column
    public int numberOfRows;

    @Column
    public boolean useSkuCountForSummary = false;

    @Column
    public int itemsFontSize = DEFAULT_ITEMS_FONT_SIZE;

    @Column
    public int modifiersFontSize = DEFAULT_MODIFIERS_FONT_SIZE;

    @Column
    public int summaryCountFontSize = DEFAULT_SUMMARY_COUNT_FONT_SIZE;

    @Column
    public int themeId = Theme.Dark.id;

    @Column
    public int sortOptionId = SortOption.Time.id;

    @Column
    public int soundType = SoundType.Disabled.id;

    /**
     * Together with soundType = Disabled, this default makes canPlaySound false for a fresh
     * device.
     */
    @Column
    public int soundVolumeLevel = SoundVolume.Muted.id;

    @Column
    public boolean summarySectionEnabled = false;

    /**
     * JSON array of tag strings; getSummarySectionTags caches its parsed form in
     * mCachedSummarySectionTags.
     */
    @Column
    public String summarySectionTagsJSON;

    @Column
    public int orientationId = Orientation.Horizontal.id;

    /**
     * Matches the column name used in the ipAddress queries below.
     */
    public static final String DEVICE_IDENTIFIER_KEY = "ipAddress";

    /**
     * In-memory caches filled on first access from the JSON columns; they are not database
     * columns.
     */
    private List<DBOrder.OrderSource.DisplayOrderSource> mOrderSources;
    private List<DBOrderType> mOrderTypes;
    private List<DBCategory> mCategories;

    private List<String> mCachedSummarySectionTags;

    public DBKitchenDisplayDevice() {
        super();
    }

    public DBKitchenDisplayDevice(String deviceIpAddress) {
        super();
        this.ipAddress = deviceIpAddress;
    }

    /**
     * Both a non-muted volume and an enabled sound type are required; either one alone silences
     * the device.
     */
    public boolean canPlaySound() {
        return getSoundVolume() != SoundVolume.Muted && getSoundType() != SoundType.Disabled;
    }

    public SoundType getSoundType() {
        return SoundType.withId(this.soundType);
    }

    public void setSoundType(SoundType type) {
        this.soundType = type.id;
    }

    public SoundVolume getSoundVolume() {
        return SoundVolume.withId(this.soundVolumeLevel);
    }

    public void setSoundVolume(SoundVolume volume) {
        this.soundVolumeLevel = volume.id;
    }

    /**
     * Retrieves the stored summary section tags as a List<String> for easy in-memory use.
     * @return the stored summary section tags, or null if none have been set.
     */
    public List<String> getSummarySectionTags() {
        // The cache is only set by a successful parse that yields at least one tag, so a missing,
        // unparsable or all-blank value is parsed again on every call.
        if (mCachedSummarySectionTags != null) {
            return mCachedSummarySectionTags;
        }

        if (TextUtils.isEmpty(this.summarySectionTagsJSON)) {
            return null;
        }

        try {
            JSONArray jsonArray = new JSONArray(this.summarySectionTagsJSON);
            List<String> tags = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                String tag = jsonArray.optString(i);
                // Blank entries are dropped, so ["", "Hot"] yields just ["Hot"], and [""] yields
                // null.
                if (!TextUtils.isEmpty(tag)) {
                    tags.add(tag);
                }
            }

            mCachedSummarySectionTags = !tags.isEmpty() ? tags : null;
        } catch (JSONException e) {
            // On a parse error the cache stays as it was (null at this point), so the method
            // returns null.
            LogManager.logWithPrefix("KDS Summary Section Tags", "Failed to parse summarySectionTagsJSON: %s", e.getMessage());
        }

        return mCachedSummarySectionTags;
    }

    /**
     * Stores a list of summary section tags as a JSON string.
     * @param tags the list of tags to store
     */
    public void setSummarySectionTags(List<String> tags) {
        // A null or empty list clears the column to null rather than storing "[]", keeping "no
        // tags" in one form.
        if (tags == null || tags.isEmpty()) {
            this.summarySectionTagsJSON = null;
            mCachedSummarySectionTags = null;
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (String tag : tags) {
            jsonArray.put(tag);
        }

        // Tags are stored as given, without the blank filtering done on read; clearing the cache
        // forces the next get to reparse the new JSON.
        this.summarySectionTagsJSON = jsonArray.toString();
        mCachedSummarySectionTags = null;
    }

    public SortOption getSortOption() {
        return SortOption.withId(this.sortOptionId);
    }

    public void setSortOption(SortOption sortOption) {
        this.sortOptionId = sortOption.id;
    }

    public Theme getTheme() {
        return Theme.withId(this.themeId);
    }

    public void setTheme(Theme theme) {
        this.themeId = theme.id;
    }

    public LayoutMode getLayoutMode() {
        return LayoutMode.withId(this.layoutModeId);
    }

    public void setLayoutMode(LayoutMode mode) {
        this.layoutModeId = mode.id;
    }

    public Orientation getOrientation() {
        return Orientation.withId(this.orientationId);
    }

    public void setOrientation(Orientation orientation) {
        this.orientationId = orientation.id;
    }

    public void setRole(DisplayRole role) {
        this.role = role.id;
    }

    public DisplayRole getRole() {
        return DisplayRole.withId(this.role);
    }

    public boolean isKitchenExpeditor() {
        return getRole() == DisplayRole.Expeditor;
    }

    public boolean isOrderReadyDisplay() {
        return getRole() == DisplayRole.OrderReady;
    }

    /**
     * Returns the first row of the table without filtering on isDeleted or enabled. If the table
     * is empty it creates and saves a device keyed by this device's own IP, so later calls find
     * that row instead of creating another.
     */
    public static DBKitchenDisplayDevice currentDisplayDevice() {
        DBKitchenDisplayDevice device = new Select()
                .from(DBKitchenDisplayDevice.class)
                .executeSingle();
        if (device == null) {
            String address = NetworkHelper.getIPAddress(true);
            device = new DBKitchenDisplayDevice(address);
            device.saveWithoutRelations();
        }
        return device;
    }

    /**
     * For example, a threshold of 5 minutes gives 300 seconds.
     */
    public int getCompletionThresholdInSeconds() {
        return this.completionThreshold * 60;
    }

    /**
     * Matches on ipAddress only, so deleted or disabled rows can be returned too.
     */
    public static DBKitchenDisplayDevice getDeviceWithAddress(String address) {
        return new Select()
                .from(DBKitchenDisplayDevice.class)
                .where("ipAddress = ?", address)
                .executeSingle();
    }

    /**
     * Unlike getEnabledDevices, this does not exclude suppressed devices.
     */
    public static boolean hasSavedDevices() {
        return new Select()
                .from(DBKitchenDisplayDevice.class)
                .where("isDeleted = 0 AND enabled = 1 AND ipAddress IS NOT null")
                .exists();
    }

    public static List<DBKitchenDisplayDevice> getEnabledDevices() {
        List<DBKitchenDisplayDevice> result = new Select()
                .from(DBKitchenDisplayDevice.class)
                .where("isDeleted = 0 AND enabled = 1 AND isSuppressed = 0 AND ipAddress IS NOT null")
                .execute();

        // Always returns a list, empty when nothing matches.
        return result != null ? result : new ArrayList<>();
    }

    /**
     * An explicit name wins. Otherwise the default is the role's display name followed by a suffix
     * taken from the address.
     */
    public String getName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        String defaultName;
        if (isOrderReadyDisplay()) {
            defaultName = DisplayRole.OrderReady.getDisplayName();
        } else if (DBCompany.getCurrentBusinessType().isFoodBusiness() && !isKitchenExpeditor()) {
            defaultName = DisplayRole.Kitchen.getDisplayName();
        } else {
            defaultName = DisplayRole.Expeditor.getDisplayName();
        }

        // The suffix is the text after the last dot: an address whose last part is 25 gives "<role
        // name> 25". An address with no dot is used whole, since lastIndexOf returns -1 and
        // substring starts at 0.
        try {
            String ip = this.ipAddress;
            int lastDot = ip.lastIndexOf(".");
            return defaultName + " " + ip.substring(lastDot + 1);
        } catch (Exception ignore) {
            int devicesCount = new Select().from(DBKitchenDisplayDevice.class).count();

            return defaultName + " " + (devicesCount + 1);
        }
    }

    /**
     * In a food business, rewrites a name that begins with another role's display name so that it
     * begins with currentRole's. Because getName may return a generated default, this also turns a
     * default name into an explicit stored name; saving is left to the caller.
     */
    public void changeDefaultName(DisplayRole currentRole) {
        if (!DBCompany.getCurrentBusinessType().isFoodBusiness()) {
            return;
        }

        String currentName = getName();

        for (DisplayRole role : DisplayRole.values()) {
            if (role == currentRole) {
                continue;
            }

            if (currentName.startsWith(role.getDisplayName())) {
                // replace swaps every occurrence of the old role name, not only the prefix, and
                // the loop stops at the first role that matches.
                name = currentName.replace(role.getDisplayName(), currentRole.getDisplayName());
                break;
            }
        }
    }

    public String getExtendedName() {
        String address;
        if (TextUtils.isEmpty(this.ipAddress)) {
            // Shows the localized "unknown" text in lower case when there is no address.
            address = LocalizationManager.getString(R.string.app_general_unknown).toLowerCase();
        } else {
            address = this.ipAddress;
        }

        return String.format("%s @ %s", getName(), address);
    }

    /**
     * A zero or negative value gives the default, so an unset device reports 3 columns and 1 row.
     */
    public int getNumberOfColumns() {
        return numberOfColumns <=0 ? DEFAULT_NUMBER_OF_COLUMNS : numberOfColumns;
    }

    public int getNumberOfRows() {
        return numberOfRows <=0 ? DEFAULT_NUMBER_OF_ROWS : numberOfRows;
    }

    /**
     * The restore method returns null when nothing is stored or the JSON is bad, so in that case
     * the cache stays null and the JSON is decoded again on each call.
     */
    public List<DBOrder.OrderSource.DisplayOrderSource> getDisplayOrderSources() {
        if (this.mOrderSources == null) {
            this.mOrderSources = restoreSavedOrderSources();
        }

        return this.mOrderSources;
    }

    /**
     * Updates the cache and the JSON column together so they agree; an empty list stores null. The
     * row is not saved here.
     */
    public void setOrderSources(List<DBOrder.OrderSource.DisplayOrderSource> orderSources) {
        this.mOrderSources = orderSources;
        this.storeAssignedDisplayOrderSources(this.mOrderSources);
    }

    public List<DBOrderType> getOrderTypes() {
        if (this.mOrderTypes == null) {
            this.mOrderTypes = this.restoreSavedOrderTypes();
        }

        return this.mOrderTypes;
    }

    public void setOrderTypes(List<DBOrderType> orderTypes) {
        this.mOrderTypes = orderTypes;
        this.storeAssignedOrderTypes(this.mOrderTypes);
    }

    /**
     * Restoring runs one query per stored id; the result is cached until setCategories or the
     * subcategory migration replaces it.
     */
    public List<DBCategory> getCategories() {
        if (this.mCategories == null) {
            this.mCategories = this.restoreSavedCategories();
        }

        return this.mCategories;
    }

    public void setCategories(List<DBCategory> categories) {
        this.mCategories = categories;
        this.storeAssignedCategories(this.mCategories);
    }

    /**
     * One-time migration guarded by isSubcategorySupported: it adds to the stored categories every
     * active subcategory whose top-level category is already assigned. The flag is set and saved
     * only on success; an exception is logged and leaves the flag false, so the migration runs
     * again on the next call.
     */
    public void configureSubcategoriesIfNeeded() {
        try {
            LogManager.logWithPrefix("KDS Categories Migration", "Subcategories migration is needed for %s? %s", getName(), !isSubcategorySupported);
            if (isSubcategorySupported) {
                return;
            }
            // Reads the JSON column directly instead of going through getCategories, so a stale
            // cache does not affect the migration.
            List<DBCategory> currentCategories = restoreSavedCategories();
            LogManager.logWithPrefix("KDS Categories Migration", "Current categories: " + currentCategories);
            // With nothing assigned there is nothing to extend, so the device is just marked as
            // migrated.
            if (currentCategories == null || currentCategories.isEmpty()) {
                LogManager.logWithPrefix("KDS Categories Migration", "Migration completed. Current categories: is null? %s, is empty? %s", currentCategories == null, currentCategories != null ? true : "null");
                isSubcategorySupported = true;
                saveWithoutRelations();
                return;
            }
            List<DBCategory> allCategories = DBCategory.getAllActiveCategories();
            LogManager.logWithPrefix("KDS Categories Migration", "getAllActiveCategories: %s", allCategories);

            // Keyed by the ids of the currently assigned categories; a subcategory qualifies when
            // its top-level category's id is one of these keys.
            Map<Integer, DBCategory> parentCategoryMap = new HashMap<>();
            List<DBCategory> currentCategoriesWithSubcategories = new ArrayList<>(currentCategories);
            for (DBCategory category : currentCategories) {
                parentCategoryMap.put(category.id, category);
            }
            LogManager.logWithPrefix("KDS Categories Migration", "parentCategoryMap: %s", parentCategoryMap);
            for (DBCategory category : allCategories) {
                LogManager.logWithPrefix("KDS Categories Migration", "checking category: %s", category);
                // Only categories not already in the list and with a non-zero parent are checked;
                // contains relies on DBCategory's equality.
                if (!currentCategoriesWithSubcategories.contains(category) && category.parentCategoryId != null && category.parentCategoryId != 0) {
                    DBCategory parentCategory = category.getTopLevelCategory();

                    if (parentCategory != null && parentCategoryMap.containsKey(parentCategory.id)) {
                        currentCategoriesWithSubcategories.add(category);
                        LogManager.logWithPrefix("KDS Categories Migration", "added child category: %s for parent category: %s", category, parentCategory);
                    }
                }
            }
            LogManager.logWithPrefix("KDS Categories Migration", "currentCategoriesWithSubcategories.size() : %s, currentCategories.size(): %s", currentCategoriesWithSubcategories.size(), currentCategories.size());

            // Both the cache and the JSON column are rewritten only when at least one subcategory
            // was added.
            if (currentCategoriesWithSubcategories.size() > currentCategories.size()) {
                mCategories = currentCategoriesWithSubcategories;
                storeAssignedCategories(mCategories);
            }
            LogManager.logWithPrefix("KDS Categories Migration", "Migration completed.");
            isSubcategorySupported = true;
            saveWithoutRelations();
        } catch (Exception e) {
            LogManager.logWithPrefix("KDS Categories Migration", "Error during migration: %s", e.getMessage());
        }
    }

    /**
     * Serializes only the ids returned by idExtractor, so [A(3), B(8)] becomes "[3,8]". A null or
     * empty list gives null, not "[]".
     */
    private <T> String storeListAsJSON(List<T> list, Function<T, Integer> idExtractor) {
        if (list == null || list.isEmpty()) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (T object : list) {
            array.put(idExtractor.apply(object));
        }
        return array.toString();
    }

    /**
     * Inverse of storeListAsJSON: null JSON or bad JSON gives null, and entries that are not ints
     * are skipped. Ids the provider cannot resolve are dropped, and a list that ends up empty
     * becomes null, so callers treat "nothing assigned" and "nothing resolvable" alike.
     */
    private <T> List<T> restoreListFromJSON(String json, Function<Integer, T> objectProvider) {
        if (json == null) {
            return null;
        }

        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }

        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // -1 is the optInt fallback for non-numeric entries, so an actual stored id of -1 is
            // skipped as well.
            int objectId = array.optInt(i, -1);
            if (objectId != -1) {
                T object = objectProvider.apply(objectId);
                if (object != null) {
                    list.add(object);
                }
            }
        }

        return !list.isEmpty() ? list : null;
    }

    private List<DBCategory> restoreSavedCategories() {
        return this.restoreListFromJSON(this.assignedCategoriesJSON, categoryId -> new Select()
                .from(DBCategory.class)
                .where("id = ?", categoryId)
                .executeSingle());
    }

    /**
     * Each id is resolved through DisplayOrderSource.fromId; any id for which it returns null is
     * dropped.
     */
    private List<DBOrder.OrderSource.DisplayOrderSource> restoreSavedOrderSources() {
        return this.restoreListFromJSON(this.assignedDisplayOrderSourcesJSON, DBOrder.OrderSource.DisplayOrderSource::fromId);
    }

    private List<DBOrderType> restoreSavedOrderTypes() {
        // Only ids found among the available order types are restored; the rest are dropped. For
        // duplicate id values the later entry wins.
        Map<Integer, DBOrderType> orderTypesMap = CollectionsKt.associateBy(
                DBOrderType.getAvailableOrderTypes(),
                orderType -> orderType.id
        );

        return this.restoreListFromJSON(this.assignedOrderTypesJSON, orderTypesMap::get);
    }

    private void storeAssignedCategories(List<DBCategory> categories) {
        this.assignedCategoriesJSON = storeListAsJSON(categories, category -> category.id);
    }

    private void storeAssignedDisplayOrderSources(List<DBOrder.OrderSource.DisplayOrderSource> displayOrderSources) {
        this.assignedDisplayOrderSourcesJSON = storeListAsJSON(displayOrderSources, DBOrder.OrderSource.DisplayOrderSource::getId);
    }

    private void storeAssignedOrderTypes(List<DBOrderType> orderTypes) {
        this.assignedOrderTypesJSON = storeListAsJSON(orderTypes, orderType -> orderType.id);
    }

    /**
     * Empty input is ignored, so the address can be set but never cleared here; an unchanged value
     * is also skipped.
     */
    public void setIpAddress(String ipAddress) {
        if (TextUtils.isEmpty(ipAddress) || ipAddress.equals(this.ipAddress)) {
            return;
        }

        this.ipAddress = ipAddress;
    }

    /**
     * Two devices are equal when the superclass says so or when their ipAddress values match,
     * which includes the case where both are null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DBKitchenDisplayDevice) {
            return super.equals(obj)
                    || Objects.equals(this.ipAddress, ((DBKitchenDisplayDevice)obj).ipAddress);
        }

        return super.equals(obj);
    }

    /**
     * Produces the superclass text, a colon, the name, an optional " - location" and the address
     * in parentheses, for example "...:Kitchen 25 - Bar(addr)".
     */
    @Override
    public String toString() {
        return String.format("%s:%s%s(%s)",
                super.toString(),
                getName(),
                TextUtils.isEmpty(location) ? "" : " - " + location,
                ipAddress
        );
    }
}

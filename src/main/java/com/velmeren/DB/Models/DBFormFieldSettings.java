/*
 * Maps one persisted row of form field settings (an ActiveAndroid table) and offers static lookups
 * over those rows by form type (the entity column), descriptor id and input type. Where several
 * rows share a descriptor id, the lookups prefer a company-specific row, one with a non-null
 * companyId. Two static caches sit in front of the queries, and clearCache() must run after the
 * rows change, or callers keep getting the old results. The additionalSettings JSON controls date
 * expiry, conditional visibility and option labels. The nested enums tie the built-in product,
 * employee and customer fields to their descriptor ids, input types, bit masks and view ids.
 */
package com.velmeren.DB.Models;

import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBFormFieldSettings", id = "_id")
public class DBFormFieldSettings extends SyncableEntity {
    public static final String REQUIRED_FIELDS = "required_fields";
    public static final String VISIBLE_FIELDS = "visibility_fields";
    /**
     * JSON key read from additionalSettings by isExpirable().
     */
    public static final String IS_EXPIRABLE = "IsExpirable";
    public static final int NAMES_BALANCE_REWARD = 99;
    /**
     * Form type values stored in the entity column; CustomerFormField.getDescriptorId treats
     * SUB_CONTACT_FORM specially and every other value as the customer form.
     */
    public static final int NAMES = 3;
    public static final int EMPLOYEE_FORM = 1;
    public static final int CUSTOMER_FORM = 0;
    public static final int PRODUCT_FORM = 2;
    public static final int SUB_CONTACT_FORM = 3;
    public static final int WALK_IN_CUSTOMER_FORM = 4;

    /**
     * Every bit below the sign bit is set, so ANDing it with any positive CustomerFormField bit
     * mask keeps that field's bit.
     */
    public static final int ALL_FIELDS = 0x7FFFFFFF;

    /**
     * INPUT_TYPE_ALL is a query wildcard rather than a real type: getVisibleCustomerFields drops
     * its inputType filter when given it, and it is absent from KNOWN_INPUT_TYPES.
     */
    public static final int INPUT_TYPE_ALL = 0;
    public static final int INPUT_TYPE_TEXT = 1;
    public static final int INPUT_TYPE_SWITCH = 2;
    public static final int INPUT_TYPE_OPTION = 3;
    public static final int INPUT_TYPE_DATE = 4;
    public static final int INPUT_TYPE_FILE = 5;
    public static final int INPUT_TYPE_NUMERIC_TEXT_BOX = 6;
    public static final int INPUT_TYPE_MAPPING_LIST = 7;
    public static final int INPUT_TYPE_RANGE_LIST = 8;
    public static final int INPUT_TYPE_PHONE = 9;
    public static final int INPUT_TYPE_ADDRESS = 112;

    @Retention(RetentionPolicy.SOURCE)
    public @interface InputType {}

    //all pet descriptors
    public static final int PET_DESCRIPTOR_PET_TYPE = 372;
    public static final int PET_DESCRIPTOR_DOG_BREED = 373;
    public static final int PET_DESCRIPTOR_CAT_BREED = 374;
    public static final int PET_DESCRIPTOR_DOG_COAT = 375;
    public static final int PET_DESCRIPTOR_CAT_COAT = 376;
    public static final int PET_DESCRIPTOR_WEIGHT = 377;
    public static final int PET_DESCRIPTOR_DOG_SIZE = 378;
    public static final int PET_DESCRIPTOR_CAT_SIZE = 379;
    public static final int PET_DESCRIPTOR_RABIES = 380;
    public static final int PET_DESCRIPTOR_HEART_CONDITION = 381;
    public static final int PET_DESCRIPTOR_DIABETIC_CONDITION = 382;
    public static final int PET_DESCRIPTOR_BLIND_CONDITION = 383;
    public static final int PET_DESCRIPTOR_DEAF_CONDITION = 384;

    @IntDef({PET_DESCRIPTOR_PET_TYPE, PET_DESCRIPTOR_DEAF_CONDITION, PET_DESCRIPTOR_BLIND_CONDITION, PET_DESCRIPTOR_DIABETIC_CONDITION, PET_DESCRIPTOR_HEART_CONDITION, PET_DESCRIPTOR_RABIES,
            PET_DESCRIPTOR_CAT_SIZE, PET_DESCRIPTOR_DOG_SIZE, PET_DESCRIPTOR_WEIGHT, PET_DESCRIPTOR_CAT_COAT, PET_DESCRIPTOR_DOG_COAT,
            PET_DESCRIPTOR_CAT_BREED, PET_DESCRIPTOR_DOG_BREED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PetDescriptor {}

    /**
     * getVisibleCustomerFields adds these ids to its exclusion list when the company is not in the
     * pet industry, so pet fields disappear from the result.
     */
    public static final Set<Integer> ALL_PET_DESCRIPTORS = new HashSet<>(java.util.Arrays.asList(
            PET_DESCRIPTOR_PET_TYPE,
            PET_DESCRIPTOR_DOG_BREED,
            PET_DESCRIPTOR_CAT_BREED,
            PET_DESCRIPTOR_DOG_COAT,
            PET_DESCRIPTOR_CAT_COAT,
            PET_DESCRIPTOR_WEIGHT,
            PET_DESCRIPTOR_DOG_SIZE,
            PET_DESCRIPTOR_CAT_SIZE,
            PET_DESCRIPTOR_RABIES,
            PET_DESCRIPTOR_HEART_CONDITION,
            PET_DESCRIPTOR_DIABETIC_CONDITION,
            PET_DESCRIPTOR_BLIND_CONDITION,
            PET_DESCRIPTOR_DEAF_CONDITION
    ));

    public static final int PET_TYPE_DOG = 1;
    public static final int PET_TYPE_CAT = 2;
    public static final int PET_TYPE_RODENT = 3;
    public static final int PET_TYPE_OTHER = 4;

    @IntDef({PET_TYPE_DOG, PET_TYPE_CAT, PET_TYPE_RODENT, PET_TYPE_OTHER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PetType {}

    /**
     * Holds the ten real INPUT_TYPE_* values, everything except the INPUT_TYPE_ALL wildcard.
     */
    public static final Set<Integer> KNOWN_INPUT_TYPES = new HashSet<>(java.util.Arrays.asList(
            INPUT_TYPE_TEXT,
            INPUT_TYPE_SWITCH,
            INPUT_TYPE_OPTION,
            INPUT_TYPE_DATE,
            INPUT_TYPE_NUMERIC_TEXT_BOX,
            INPUT_TYPE_MAPPING_LIST,
            INPUT_TYPE_RANGE_LIST,
            INPUT_TYPE_PHONE,
            INPUT_TYPE_FILE,
            INPUT_TYPE_ADDRESS
    ));

    /**
     * Form type this row belongs to (CUSTOMER_FORM, PRODUCT_FORM, SUB_CONTACT_FORM and so on);
     * every list lookup filters on it.
     */
    @Column
    public Integer entity;

    @Column
    public String name;

    @Column
    public String section;

    /**
     * One of the INPUT_TYPE_* values; it is nullable, and isExpirable and isVisible(Map) check for
     * null before comparing.
     */
    @Column
    public Integer inputType;

    @Column
    public Integer displayOrder;

    @Column
    public boolean show;

    @Column
    public boolean isMandatory;

    /**
     * When several rows share an entity and a descriptor id, the finder methods return the one
     * with a non-null companyId ahead of the others.
     */
    @Column
    public Integer companyId;

    /**
     * In-memory flag only, never persisted; it is set through setVisible and is separate from the
     * condition check in isVisible(Map).
     */
    private boolean mIsVisible;

    /**
     * JSON text; the code here reads its "IsExpirable", "VisibilityCondition" and "Values" keys.
     */
    @Column
    public String additionalSettings;

    /**
     * Links a row to the enum entries and to other fields' visibility conditions, and is the key
     * of fieldCache.
     */
    @Column
    public Integer fieldSettingDescriptorId;

    /**
     * Created lazily and set back to null on reset; it also stores null query results, so a
     * descriptor id with no row is not queried again until the reset.
     */
    private static Map<Integer, DBFormFieldSettings> fieldCache = null;
    /**
     * Keyed by "entity_inputType_isPetIndustry"; callers receive the cached list object itself, so
     * two calls with the same key share one list.
     */
    private static Map<String, List<DBFormFieldSettings>> sVisibleCustomerFieldsCache = new HashMap<>();

    public boolean isVisible() {
        return mIsVisible;
    }

    public void setVisible(boolean visible) {
        this.mIsVisible = visible;
    }

    /**
     * Only date fields can expire; malformed JSON is logged and treated as false. Example:
     * {"IsExpirable":true} gives true with inputType 4 but false with inputType 1.
     */
    public boolean isExpirable() {
        if (additionalSettings != null && inputType != null && inputType == INPUT_TYPE_DATE) {
            try {
                JSONObject jsonObject = new JSONObject(additionalSettings);
                return jsonObject.optBoolean(IS_EXPIRABLE, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Nullable
    public VisibilityCondition getVisibilityCondition() {
        // Null when additionalSettings is empty, has no "VisibilityCondition" object, that object
        // is empty, or the JSON fails to parse.
        return VisibilityCondition.fromJson(additionalSettings);
    }

    /**
     * Gets DBFormFieldSettings for a custom field defined by its {@code fieldSettingDescriptorId}.
     * @param fieldSettingDescriptorId - field descriptor id
     * @return Corresponding {@link DBFormFieldSettings}
     */
    @Nullable
    public static DBFormFieldSettings getCustomField(Integer fieldSettingDescriptorId) {
        // Re-creates the map here because resetCustomFieldCache sets it to null.
        if (fieldCache == null) {
            fieldCache = new HashMap<>();
        }
        // containsKey, rather than a null check on get, lets a cached "no such row" count as a
        // hit.
        if (!fieldCache.containsKey(fieldSettingDescriptorId)) {
            DBFormFieldSettings field = new Select()
                    .from(DBFormFieldSettings.class)
                    .where("fieldSettingDescriptorId = ?", fieldSettingDescriptorId)
                    .executeSingle();
            fieldCache.put(fieldSettingDescriptorId, field);
        }
        return fieldCache.get(fieldSettingDescriptorId);
    }

    /**
     * Clears field cache.
     */
    public static void resetCustomFieldCache() {
        DBFormFieldSettings.fieldCache = null;
    }

    public static void resetVisibleCustomerFieldsCache() {
        DBFormFieldSettings.sVisibleCustomerFieldsCache = new HashMap<>();
    }

    public static void clearCache() {
        DBFormFieldSettings.resetCustomFieldCache();
        DBFormFieldSettings.resetVisibleCustomerFieldsCache();
    }

    /**
     * Checks if a field should be visible based on its visibility condition and settings.
     * @param customFieldsValues - a list of current field values
     * @return {@code true} if the condition is null, has empty fields or the list contains the
     * field tied to visibility condition and it has corresponding value.
     */
    public boolean isVisible(Map<Integer, String> customFieldsValues) {
        // A row with show off stays hidden whatever its condition says.
        if (!show) {
            return false;
        }

        VisibilityCondition visibilityCondition = getVisibilityCondition();
        // A missing or incomplete condition (no Id or no Value) puts no limit on the field, so it
        // is shown.
        if (visibilityCondition == null || visibilityCondition.id == null || visibilityCondition.value == null) {
            return true;
        }

        // A complete condition cannot be met without values, so the field is hidden.
        if (customFieldsValues == null || customFieldsValues.isEmpty()) {
            return false;
        }

        String fieldValue = customFieldsValues.get(visibilityCondition.id);
        // The controlling field's settings come through the cache; its inputType decides how the
        // current value is normalised.
        DBFormFieldSettings conditionCustomField = DBFormFieldSettings.getCustomField(visibilityCondition.id);
        if (fieldValue == null || conditionCustomField == null || conditionCustomField.inputType == null) {
            return false;
        }

        // Switch values are stored as text such as "true" or "False" and become "1" or "0" to
        // match the condition's encoding. For example "TRUE" becomes "1", and anything else
        // becomes "0".
        if (conditionCustomField.inputType.equals(DBFormFieldSettings.INPUT_TYPE_SWITCH)) {
            fieldValue = Boolean.TRUE.toString().equalsIgnoreCase(fieldValue) ? "1" : "0";
        }

        // Exact, case-sensitive string match between the normalised value and the condition's
        // Value.
        return fieldValue.equals(visibilityCondition.value);
    }

    /**
     * Gets settings specified for option-list type custom form fields.
     * @return - a map of values and corresponding presentation strings (labels)
     */
    public Map<Integer, String> getListValues() {
        // Returns null when there are no settings, no "Values" object or the JSON is malformed; it
        // returns an empty map when no key parses as an integer.
        if (additionalSettings == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(additionalSettings);
            JSONObject valuesJson = json.optJSONObject("Values");
            if (valuesJson == null) {
                return null;
            }

            Iterator<String> keysIterator = valuesJson.keys();
            List<Pair<Integer, String>> list = new ArrayList<>();
            while (keysIterator.hasNext()) {
                try {
                    String key = keysIterator.next();
                    String value = valuesJson.optString(key);
                    // A key that is not an integer throws here; that one entry is logged and
                    // skipped, and the loop goes on to the next key.
                    Integer intKey = Integer.valueOf(key);
                    if (value != null) {
                        list.add(new Pair<>(intKey, value));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Sorts by label, ignoring case, and the LinkedHashMap below keeps that order.
            // Example: {"2":"beta","1":"Gamma","3":"alpha"} iterates as 3 alpha, 2 beta, 1 Gamma.
            Collections.sort(list, new Comparator<Pair<Integer, String>>() {
                @Override
                public int compare(Pair<Integer, String> p1, Pair<Integer, String> p2) {
                    return p1.second.compareToIgnoreCase(p2.second);
                }
            });

            Map<Integer, String> listValues = new LinkedHashMap<>();
            for (Pair<Integer, String> item : list) {
                listValues.put(item.first, item.second);
            }
            return listValues;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets a presentation string (label) for an entry in option-list of custom field.
     * @param value - value for which we want to get the label
     * @return String presentation value
     */
    @Nullable
    public String getOptionValueLabel(String value) {
        // Empty input gives null; it also gives null when the value is not an integer or has no
        // label. Each call parses the JSON again through getListValues.
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        Map<Integer, String> listValues = getListValues();
        String label = null;

        try {
            Integer key = Integer.valueOf(value);
            if (listValues != null) {
                label = listValues.get(key);
                if (!TextUtils.isEmpty(label)) {
                    // Labels may carry HTML entities. Example: "Tom &amp; Jerry" becomes "Tom &
                    // Jerry".
                    return String.valueOf(Html.fromHtml(label));
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public static DBFormFieldSettings findCustomerFieldByDescriptorId(CustomerFormField customerFormField, int entity) {
        // The same field has different descriptor ids on the customer and sub-contact forms, so
        // the id depends on entity.
        int fieldSettingDescriptorId = customerFormField.getDescriptorId(entity);
        List<DBFormFieldSettings> customAndDefaultFieldSettings = new Select().from(DBFormFieldSettings.class)
                .where("isDeleted = 0")
                .and("entity = ?", entity)
                .and("fieldSettingDescriptorId = ?", fieldSettingDescriptorId)
                .execute();

        if (customAndDefaultFieldSettings.isEmpty()) {
            return null;
        } else if (customAndDefaultFieldSettings.size() > 1) {
            for (DBFormFieldSettings fieldSettings : customAndDefaultFieldSettings) {
                if (fieldSettings.companyId != null) {
                    return fieldSettings;
                }
            }
        }
        return customAndDefaultFieldSettings.get(0);
    }

    public static List<DBFormFieldSettings> getVisibleCustomerFields(int entity) {
        return getVisibleCustomerFields(entity, INPUT_TYPE_ALL);
    }

    public static List<DBFormFieldSettings> getVisibleCustomerFields(int entity, @InputType int inputType) {
        // The pet-industry flag is part of the cache key because it changes which ids are
        // excluded.
        boolean isPetIndustry = DBCompany.isPetIndustry();
        // Example key: entity 0, inputType 0, not pet industry gives "0_0_false".
        String cacheKey = String.format("%s_%s_%s", entity, inputType, isPetIndustry);
        List<DBFormFieldSettings> fieldSettings = DBFormFieldSettings.sVisibleCustomerFieldsCache.get(cacheKey);

        if (fieldSettings != null) {
            return fieldSettings;
        }

        // Excludes the built-in fields' descriptor ids for this form so that only custom fields
        // remain; Inactive contributes 0 instead. On SUB_CONTACT_FORM this list is 301 to 317 plus
        // zeros, so the Inactive row, 6569, stays in the result.
        List<Integer> fieldsToExclude = ListHelper.select(Arrays.asList(CustomerFormField.values()), customerFormField ->
                customerFormField == CustomerFormField.Inactive
                        ? 0       //Inactive is kept out of the exclusion list
                        : customerFormField.getDescriptorId(entity)
        );

        if (!isPetIndustry) {
            fieldsToExclude.addAll(ALL_PET_DESCRIPTORS);
        }

        // The ids are ints taken from the enums and the pet set, so they are joined straight into
        // the SQL IN list rather than bound as arguments.
        String defaultFieldsIdsString = ListHelper.join(fieldsToExclude);
        String sqlWhereClause = String.format("isDeleted = 0 AND show = 1 and fieldSettingDescriptorId not in (%s)", defaultFieldsIdsString);

        From fromPointer = new Select()
                .from(DBFormFieldSettings.class)
                .where(sqlWhereClause)
                .and("entity = ?", entity);

        if (inputType != INPUT_TYPE_ALL) {
            fromPointer.and("inputType = ?", inputType);
        }

        // Ordered by the name column, not by displayOrder.
        fieldSettings = fromPointer.orderBy("name").execute();

        // An empty result is cached too, so the database is not queried again for this key until
        // the cache is reset.
        if (fieldSettings == null) {
            fieldSettings = new ArrayList<>();
        }

        DBFormFieldSettings.sVisibleCustomerFieldsCache.put(cacheKey, fieldSettings);
        return fieldSettings;
    }

    public static String getSubContactsTitle() {
        return getSubContactsTitle(true);
    }

    public static String getSubContactsTitle(boolean newCustomer) {
        String subContactText = null;
        // Finds the SubContacts field by its customer-form id, 21, without filtering on entity.
        DBFormFieldSettings subContactFieldSettings = new Select()
                .from(DBFormFieldSettings.class)
                .where("isDeleted = 0 AND fieldSettingDescriptorId = ?", CustomerFormField.SubContacts.getDescriptorId(CUSTOMER_FORM))
                .executeSingle();

        if (subContactFieldSettings != null && !TextUtils.isEmpty(subContactFieldSettings.name)) {
            subContactText = subContactFieldSettings.name;
        } else {
            subContactText = LocalizationManager.getString(R.string.sub_contact);
        }
        // The label is lower-cased before going into the add or edit title. Example: a field named
        // "Family Member" gives "family member" in the format string.
        return LocalizationManager.getString(newCustomer ? R.string.add_sub_contact_title : R.string.edit_sub_contact_title, subContactText.toLowerCase());
    }

    public static DBFormFieldSettings findProductFieldByDescriptorId(int fieldSettingDescriptorId) {
        List<DBFormFieldSettings> fieldSettings = new Select()
                .from(DBFormFieldSettings.class)
                .where("isDeleted = 0")
                .and("entity = ?", PRODUCT_FORM)
                .and("fieldSettingDescriptorId = ?", fieldSettingDescriptorId)
                .execute();

        if (fieldSettings == null || fieldSettings.isEmpty()) {
            return null;
        }

        // Same preference as findCustomerFieldByDescriptorId: the first company-specific row,
        // otherwise the first row.
        return ListHelper.firstOrDefault(fieldSettings, fs -> fs.companyId != null, fieldSettings.get(0));
    }

    public static String getInactiveFieldLabel() {
        // On the sub-contact form Inactive has id 6569; if there is no row, the localized default
        // label is used.
        DBFormFieldSettings fieldSettings = findCustomerFieldByDescriptorId(CustomerFormField.Inactive, DBFormFieldSettings.SUB_CONTACT_FORM);
        return fieldSettings != null ? fieldSettings.name : LocalizationManager.getString(R.string.cc_inactive);
    }

    /**
     * Parsed from the "VisibilityCondition" object in additionalSettings; "Id" is the controlling
     * field's descriptor id and "Value" is the value that shows this field.
     */
    public static class VisibilityCondition implements Serializable {
        @SerializedName("Id")
        public Integer id;

        @SerializedName("Value")
        public String value;

        @Nullable
        public static VisibilityCondition fromJson(String fullJson) {
            if (TextUtils.isEmpty(fullJson)) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(fullJson);
                JSONObject conditionJson = json.optJSONObject("VisibilityCondition");
                if (conditionJson == null || conditionJson.length() == 0) {
                    return null;
                }

                // The nested object is turned back into text so that JsonParser can map it onto
                // this class.
                return JsonParser.fromJson(conditionJson.toString(), VisibilityCondition.class);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Fixed descriptor ids of the built-in product fields; ProductFormField reuses them and adds
     * an input type to each.
     */
    public enum ProductFieldsName {
        Name(201),
        SKU(202),
        Code(203),
        Category(204),
        Vendor(205),
        TaxCategory(206),
        AllowPriceOverride(207),
        RentalOrMembership(208),
        PayByMembership(209),
        ShortDescription(210),
        Description(211),
        Keywords(212),
        Tags(213),
        BinAisleNumber(214),
        NotForSale(215),
        AllowNegativeQuantityInStorePickup(216),
        IsCustomerFavorite(217),
        NeedsPreparation(218),
        SellOnline(219),
        Price(2020),
        Cost(2021),
        PurchasingStockUnit(2022),
        Brand(2024),
        EcommerceName(2025),
        SerialNumber(2028);

        private int fieldSettingsDescriptorId;

        public int getDescriptorId(){
            return fieldSettingsDescriptorId;
        }

        ProductFieldsName(int fieldSettingsDescriptorId){ this.fieldSettingsDescriptorId = fieldSettingsDescriptorId; }
    }

    /**
     * Built-in product fields with their descriptor ids and the input type used to edit each one.
     */
    public enum ProductFormField {
        Name(ProductFieldsName.Name.getDescriptorId(), INPUT_TYPE_TEXT),
        SKU(ProductFieldsName.SKU.getDescriptorId(), INPUT_TYPE_TEXT),
        Code(ProductFieldsName.Code.getDescriptorId(), INPUT_TYPE_TEXT),
        Category(ProductFieldsName.Category.getDescriptorId(), INPUT_TYPE_OPTION),
        Vendor(ProductFieldsName.Vendor.getDescriptorId(), INPUT_TYPE_OPTION),
        TaxCategory(ProductFieldsName.TaxCategory.getDescriptorId(), INPUT_TYPE_OPTION),
        AllowPriceOverride(ProductFieldsName.AllowPriceOverride.getDescriptorId(), INPUT_TYPE_SWITCH),
        PayByMembership(ProductFieldsName.PayByMembership.getDescriptorId(), INPUT_TYPE_SWITCH),
        ShortDescription(ProductFieldsName.ShortDescription.getDescriptorId(), INPUT_TYPE_TEXT),
        Description(ProductFieldsName.Description.getDescriptorId(), INPUT_TYPE_TEXT),
        Keywords(ProductFieldsName.Keywords.getDescriptorId(), INPUT_TYPE_TEXT),
        Tags(ProductFieldsName.Tags.getDescriptorId(), INPUT_TYPE_TEXT),
        BinAisleNumber(ProductFieldsName.BinAisleNumber.getDescriptorId(), INPUT_TYPE_TEXT),
        NotForSale(ProductFieldsName.NotForSale.getDescriptorId(), INPUT_TYPE_SWITCH),
        IsCustomerFavorite(ProductFieldsName.IsCustomerFavorite.getDescriptorId(), INPUT_TYPE_SWITCH),
        NeedsPreparation(ProductFieldsName.NeedsPreparation.getDescriptorId(), INPUT_TYPE_SWITCH),
        SellOnline(ProductFieldsName.SellOnline.getDescriptorId(), INPUT_TYPE_SWITCH),
        Price(ProductFieldsName.Price.getDescriptorId(), INPUT_TYPE_NUMERIC_TEXT_BOX),
        Cost(ProductFieldsName.Cost.getDescriptorId(), INPUT_TYPE_NUMERIC_TEXT_BOX),
        PurchasingStockUnit(ProductFieldsName.PurchasingStockUnit.getDescriptorId(), INPUT_TYPE_OPTION),
        Brand(ProductFieldsName.Brand.getDescriptorId(), INPUT_TYPE_OPTION),
        EcommerceName(ProductFieldsName.EcommerceName.getDescriptorId(), INPUT_TYPE_TEXT),
        SerialNumber(ProductFieldsName.SerialNumber.getDescriptorId(), INPUT_TYPE_SWITCH);

        private final int fieldSettingsDescriptorId;
        private final int inputType;

        ProductFormField(int fieldSettingsDescriptorId, @InputType int inputType){
            this.fieldSettingsDescriptorId = fieldSettingsDescriptorId;
            this.inputType = inputType;
        }

        public int getDescriptorId(){ return fieldSettingsDescriptorId; }

        public int getInputType() { return this.inputType; }
    }

    /**
     * Fixed descriptor ids of the built-in employee form fields.
     */
    public enum EmployeeFieldsName {
        FirstName(101),
        LastName(102),
        EmployeeCode(103),
        DateOfBirth(104),
        TitlePosition(105),
        PayRate(106),
        WorkPhone(107),
        CellPhone(108),
        Email(109),
        Address(110),
        Address2(111),
        City(112),
        Zip(113),
        Country(114),
        State(115),
        PinCode(116),
        Password(117),
        AssignedLocations(120),
        AccessPermission(121),
        BookingGroup(122);

        private int fieldSettingsDescriptorId;

        public int getDescriptorId(){
            return fieldSettingsDescriptorId;
        }

        EmployeeFieldsName(int fieldSettingsDescriptorId){ this.fieldSettingsDescriptorId = fieldSettingsDescriptorId; }
    }

    /**
     * Each entry holds its customer-form id, sub-contact id, bit mask, input type and view id.
     * Receipts, Notes, Appointments, SubContacts and PriceList use sub-contact id 0, mask -1,
     * input type -1 and no view.
     */
    public enum CustomerFormField {
        FirstName(1, 301, 0x00000001, INPUT_TYPE_TEXT, R.id.first_name_item),
        LastName(2, 302, 0x00000002, INPUT_TYPE_TEXT, R.id.last_name_item),
        CustomerCode(3, 303, 0x00040000, INPUT_TYPE_TEXT, R.id.customer_code_item),
        DateOfBirth(4, 304, 0x00000400, INPUT_TYPE_DATE, R.id.birthday_item),
        Gender(5, 305, 0x00000800, INPUT_TYPE_OPTION, R.id.gender_item),
        LeadSource(6, 306, 0x00000080, INPUT_TYPE_OPTION, R.id.lead_source_item),
        WorkPhone(7, 307, 0x00000008, INPUT_TYPE_PHONE, R.id.work_phone_item),
        CellPhone(8, 308, 0x00000004, INPUT_TYPE_PHONE, R.id.cell_phone_item),
        Email(9, 309, 0x00000010, INPUT_TYPE_TEXT, R.id.email_item),
        Address(10, 310, 0x00001000, INPUT_TYPE_ADDRESS, R.id.address1_item),
        Address2(11, 311, 0x00002000, INPUT_TYPE_TEXT, R.id.address2_item),
        City(12, 312, 0x00004000, INPUT_TYPE_TEXT, R.id.city_item),
        Zip(13, 313, 0x00008000, INPUT_TYPE_TEXT, R.id.zip_item),
        Country(14, 314, 0x00010000, INPUT_TYPE_OPTION, R.id.country_item),
        State(15, 315, 0x00020000, INPUT_TYPE_OPTION, R.id.state_item),
        ContactPreference(16, 316, 0x00000100, INPUT_TYPE_OPTION, R.id.contact_preference_item),
        PreferredProvider(17, 317, 0x00000200, INPUT_TYPE_OPTION, R.id.preferred_salesperson_item),
        Receipts(18, 0, -1, -1, View.NO_ID),
        Notes(19, 0, -1, -1, View.NO_ID),
        Appointments(20, 0, -1, -1, View.NO_ID),
        SubContacts(21, 0, -1, -1, View.NO_ID),
        PriceList(220, 0, -1, -1, View.NO_ID),
        Inactive(0, 6569, 0x00080000, INPUT_TYPE_SWITCH, R.id.inactive_item);

        private final int customerFieldSettingsDescriptorId;
        private final int subContactFieldSettingsDescriptorId;
        /**
         * Each entry with a view has a distinct single-bit mask; for example FirstName is 0x1 and
         * Inactive is 0x80000.
         */
        private final int fieldBitMask;
        private final int inputType;
        private final int viewId;

        CustomerFormField(int customerFieldSettingsDescriptorId, int subContactFieldSettingsDescriptorId, int fieldBitMask, @InputType int inputType, int viewId){
            this.customerFieldSettingsDescriptorId = customerFieldSettingsDescriptorId;
            this.subContactFieldSettingsDescriptorId = subContactFieldSettingsDescriptorId;
            this.fieldBitMask = fieldBitMask;
            this.inputType = inputType;
            this.viewId = viewId;
        }

        /**
         * Every form type other than SUB_CONTACT_FORM, including EMPLOYEE_FORM and PRODUCT_FORM,
         * gets the customer-form id.
         */
        public int getDescriptorId(int formType){
            if (formType == SUB_CONTACT_FORM) {
                return subContactFieldSettingsDescriptorId;
            } else {
                return customerFieldSettingsDescriptorId;
            }
        }

        public int getBitMask(){
            return fieldBitMask;
        }

        public int getInputType() { return this.inputType; }

        public int getViewId() { return this.viewId; }

        /**
         * Returns the first match in declaration order, or null. Example: id 0 on the sub-contact
         * form returns Receipts, while id 0 on the customer form returns Inactive.
         */
        public static CustomerFormField fromDescriptorId(int fieldSettingsDescriptorId, int formType) {
            for (CustomerFormField customerFormField : values()) {
                if(customerFormField.getDescriptorId(formType) == fieldSettingsDescriptorId) {
                    return customerFormField;
                }
            }
            return null;
        }

        /**
         * Matches only an exact mask, so a combination of bits returns null, and -1 returns
         * Receipts, the first entry declared with that mask.
         */
        public static CustomerFormField fromBitMask(int bitMask) {
            for (CustomerFormField customerFormField : values()) {
                if(customerFormField.getBitMask() == bitMask) {
                    return customerFormField;
                }
            }
            return null;
        }
    }
}

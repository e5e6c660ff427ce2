/*
 * Stores one customer row with its contact, address, family link, membership and custom-field
 * data, and derives display text, lookups and alerts from it. A child points to its parent by
 * server id or local mobile id, and family queries match on either of the two. Custom fields live
 * in one JSON object whose keys are field descriptor ids; the pet, description, phone and expiry
 * helpers all read it through getCustomFieldsValues. Each instance caches its parent, its
 * description fields and its membership discount codes, and resetCaches clears them on every save.
 * A static guest record and a static display-details LRU persist until clearCache.
 */
package com.velmeren.DB.Models;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.LruCache;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.AlertCriteria;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.BookingViewModeFragment;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ICPhoneNumber;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(id = "_id", name = "DBCustomer")
public class DBCustomer extends VersionedSyncableEntity {

    /**
     * Greedy leading ".*" makes group 1 the last run of ten digits in the text, not the first. For
     * example, an eleven-digit value "12345678901" yields "2345678901". getAlternativePhones uses
     * find(), so any surrounding text is allowed.
     */
    public static final Pattern LOCAL_PHONE_REGEX = Pattern.compile(".*(\\d{10}).*");

    /**
     * Field length bounds for customer forms; nothing in this class checks them.
     */
    public static final int FIRST_NAME_MAX_LENGTH = 60;
    public static final int LAST_NAME_MAX_LENGTH = 60;
    public static final int PHONE_MIN_LENGTH = 10;
    public static final int PHONE_MAX_LENGTH = 15;
    public static final int EMAIL_MAX_LENGTH = 254;
    public static final int ADDRESS1_MAX_LENGTH = 64;
    public static final int ADDRESS2_MAX_LENGTH = 10;
    public static final int CITY_MAX_LENGTH = 20;
    public static final int COUNTRY_MAX_LENGTH = 30;
    public static final int CUSTOMER_CODE_MAX_LENGTH = 16;

    /**
     * Each flag is a distinct power of two so several can be OR-ed into one mask, e.g. FIRST_NAME
     * | EMAIL = 1 | 16 = 17. BALANCE holds bit 5 and REWARD bit 6, so the order of declaration
     * differs from the order of bits.
     */
    public static final int FIRST_NAME = 0x1;
    public static final int LAST_NAME = 0x1 << 1;
    public static final int CELL_PHONE = 0x1 << 2;
    public static final int WORK_PHONE = 0x1 << 3;
    public static final int EMAIL = 0x1 << 4;
    public static final int REWARD = 0x1 << 6;
    public static final int BALANCE = 0x1 << 5;
    public static final int LEAD_SOURCE = 0x1 << 7;
    public static final int CONTACT_PREFERENCE = 0x1 << 8;
    public static final int PREFERRED_SALESPERSON = 0x1 << 9;
    public static final int BIRTHDAY = 0x1 << 10;
    public static final int GENDER = 0x1 << 11;
    public static final int ADDRESS1 = 0x1 << 12;
    public static final int ADDRESS2 = 0x1 << 13;
    public static final int CITY = 0x1 << 14;
    public static final int ZIP = 0x1 << 15;
    public static final int COUNTRY = 0x1 << 16;
    public static final int STATE = 0x1 << 17;
    public static final int CUSTOMER_CODE = 0x1 << 18;

    /**
     * Bit 19 continues the same mask after CUSTOMER_CODE at bit 18.
     */
    public static final int INACTIVE = 0x1 << 19;

    public static final String NEW_CUSTOMER_CREATED = "NEW_CUSTOMER_CREATED";

    /**
     * The id is the value kept in the integer gender column. The display name is looked up through
     * LocalizationManager on every call, so it follows the current language.
     */
    public enum Gender {
        Male(1, R.string.gender_male),
        Female(2, R.string.gender_female);

        private final int mId;
        private final int mNameId;

        public int getId() {
            return mId;
        }
        public String getName() {
            return LocalizationManager.getString(mNameId);
        }

        Gender(int id, int nameId) {
            mId = id;
            mNameId = nameId;
        }

        /**
         * Linear search over the two values: 2 gives Female, while null or any unlisted id such as
         * 3 gives null.
         */
        public static Gender fromId(Integer id) {
            if (id == null) {
                return null;
            }
            for (Gender gender : values()) {
                if (id == gender.getId()) {
                    return gender;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    /**
     * The id is the value stored under the PET_DESCRIPTOR_PET_TYPE custom field. The icon and size
     * descriptor are optional. Rodent has neither, so hasSize is false for it, and Other has an
     * icon but no size.
     */
    public enum PetType {
        Dog(1, R.string.booking_pet_type_dog, com.velmeren.isskit.R.string.fa_dog, DBFormFieldSettings.PET_DESCRIPTOR_DOG_SIZE),
        Cat(2, R.string.booking_pet_type_cat, com.velmeren.isskit.R.string.fa_cat, DBFormFieldSettings.PET_DESCRIPTOR_CAT_SIZE),
        Rodent(3, R.string.booking_pet_type_rodent, null, null),
        Other(4, R.string.booking_pet_type_other, com.velmeren.isskit.R.string.fa_paw, null);

        private final int id;
        private final int titleResId;
        private final Integer iconResId;
        private final Integer sizeDescriptor;

        public int getId() {
            return id;
        }

        /**
         * Builds the key/value pair as it appears in the serialized customFields JSON.
         * setCustomFieldsValues writes keys and values as strings, so the id is quoted too, e.g.
         * Cat gives "<descriptor>":"2".
         */
        public String getQuery() {
            return String.format("\"%s\":\"%s\"", DBFormFieldSettings.PET_DESCRIPTOR_PET_TYPE, getId());
        }

        public Integer getIconId() {
            return iconResId;
        }

        public boolean hasSize() {
            return getSizeDescriptor() != null;
        }

        public Integer getSizeDescriptor() {
            return sizeDescriptor;
        }

        @Override
        public String toString() {
           return LocalizationManager.getString(titleResId);
        }

        PetType(int id, int titleResId, Integer iconResId, Integer sizeDescriptor) {
            this.id = id;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
            this.sizeDescriptor = sizeDescriptor;
        }

        /**
         * Order is Dog, Cat, Rodent, Other, and Rodent is left out whenever
         * Settings.isProduction() is true. fromId still resolves Rodent's id in production, so
         * stored Rodent values keep loading.
         */
        public static List<DBCustomer.PetType> getAll() {
            List<DBCustomer.PetType> types = new ArrayList<>();
            types.add(Dog);
            types.add(Cat);
            if(!Settings.isProduction()) {
                types.add(Rodent);
            }
            types.add(Other);
            return types;
        }

        /**
         * The boxed id is unboxed for the comparison; null returns early, so unboxing never sees
         * null.
         */
        public static DBCustomer.PetType fromId(Integer id) {
            if (id == null) {
                return null;
            }
            for (DBCustomer.PetType type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Ids 1 to 6 are stored under the size descriptor field of the pet's type. The short title is
     * a compact label for the same size.
     */
    public enum PetSize {
        Small(1, R.string.booking_pet_size_small, R.string.booking_pet_size_small_short),
        Medium(2, R.string.booking_pet_size_medium, R.string.booking_pet_size_medium_short),
        Large(3, R.string.booking_pet_size_large, R.string.booking_pet_size_large_short),
        LargeX(4, R.string.booking_pet_size_large_x, R.string.booking_pet_size_large_x_short),
        LargeXX(5, R.string.booking_pet_size_large_xx, R.string.booking_pet_size_large_xx_short),
        LargeXXX(6, R.string.booking_pet_size_large_xxx, R.string.booking_pet_size_large_xxx_short);

        private final int id;
        private final int titleResId;
        private final int shortTitleResId;

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(titleResId);
        }

        public String getShortTitle() {
            return LocalizationManager.getString(shortTitleResId);
        }

        PetSize(int id, int titleResId, int shortTitleResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.shortTitleResId = shortTitleResId;
        }

        public static DBCustomer.PetSize fromId(Integer id) {
            if (id == null) {
                return null;
            }
            for (DBCustomer.PetSize size : values()) {
                if (size.getId() == id) {
                    return size;
                }
            }
            return null;
        }
    }

    /**
     * Process-wide cache filled by getGuestCustomer and emptied only by clearCache.
     */
    private static DBCustomer sGuestCustomer = null;

    /**
     * Recomputed from firstName and lastName by updateFullName on every save; getChildren and
     * getFamilyMembers sort on it.
     */
    @Column(index = true)
    public String fullName;

    @Column(index = true)
    public String firstName;

    @Column(index = true)
    public String lastName;

    /**
     * Email of the employee who last saved a modified record, stamped in saveWithoutRelations;
     * null when no employee is signed in.
     */
    @Column
    public String by;

    @Column
    public Integer companyId;

    @Column(index = true)
    public String phone;

    /**
     * Holds only the national number; its country is kept separately in phoneCountryId, and
     * setCellPhone writes both together.
     */
    @Column(index = true)
    public String cellPhone;

    @Column(index = true)
    public Integer phoneCountryId;

    @Column(index = true)
    public String email;

    @Column
    public double balance;

    @Column
    public double rewardPoints;

    /**
     * Not annotated as a column, so it is never persisted.
     */
    public int points;

    @Column
    public Date createdDate;

    @Column
    public Date modifiedDate;

    @Column
    public Date registrationDate;

    @Column
    public Integer groupId;

    @Column
    public String address;

    @Column
    public String address2;

    @Column
    public String city;

    @Column
    public String zipPostal;

    @Column
    public Integer countryId;

    @Column
    public Integer stateProvinceId;

    @Column
    public boolean isMember;

    @Column
    public Date membershipExpirationDate;

    @Column
    public Integer customerTypeId;

    @Column
    public String pinCode;

    @Column
    public String imageUrl;

    @Column
    public boolean isAdmin;

    @Column
    public boolean isCompanyAdmin;

    @Column
    public boolean isGuest;

    @Column
    public boolean isArchived;

    /**
     * Cleared by clearModifiedState, so the image payload is kept only until the modified state is
     * reset.
     */
    @Column
    public String imageData;

    @Column
    public boolean isImageChanged;

    @Column
    public boolean canClockIn;

    @Column
    public Integer serviceProviderId;

    @Column
    public boolean isServiceProvider;

    @Column
    public String defaultTheme;

    @Column
    public String defaultLanguage;

    @Column
    public int displayOrder;

    /**
     * A child refers to its parent by server id, by mobile id, or both; onPermanentIdAssigned
     * fills parentCustomerId on children that only had the mobile id.
     */
    @Column(index = true)
    public Integer parentCustomerId;

    @Column(index = true)
    public Long parentCustomerMobileId;

    @Column
    public Integer contactPreferenceId;

    @Column
    public Date dateOfBirth;

    @Column
    public Integer gender;

    @Column
    public Double latitude;

    @Column
    public Double longitude;

    @Column
    public Integer latestAlertVersion;

    @Column
    public boolean hasAlerts = false;

    @Column(index = true)
    public String customerCode;

    @Column
    public boolean automatedMarketingSmsUnsubscribed;

    /**
     * JSON object keyed by descriptor id as a string, with string values; read through
     * getCustomFieldsValues and written through setCustomFieldsValues.
     */
    @Column
    public JSONObject customFields;

    @Column
    public Integer defaultCreditCardTokenId;

    @Column
    public String defaultCreditCardInfo;

    @Column
    public boolean isPayLaterEnabled;

    /**
     * Lazily loaded parent. setParentCustomer does not reset it; only resetCaches, which runs on
     * save, does. The house account exists only in memory.
     */
    private DBCustomer mParentCustomer;
    private DBGiftCard mHouseAccount;
    /**
     * Lazy result of getCustomFieldsForDescription; null means not yet built.
     */
    private Map<String, String> mCustomFieldsDescription = null;

    /**
     * Null means not loaded. Both sets are filled together by loadMembershipDiscountCodes and
     * emptied together by reloadMembershipDiscountCodes.
     */
    private Set<String> mProductDiscountCodes = null;
    private Set<String> mServiceDiscountCodes = null;

    /**
     * Builds an unsaved record with defaults from the current company: country, state, company id
     * and the default lead source group. With no company, country and state stay null and
     * pay-later is enabled. With a company, pay-later is enabled unless the company auto-balances
     * pay-later transactions. The caller must save it.
     */
    public static DBCustomer createNew() {
        DBCustomer customer = new DBCustomer();
        Date now = DateUtil.sqlNow();
        DBCompany company = DBCompany.currentCompany();
        customer.countryId = company == null ? null : company.countryId;
        customer.stateProvinceId = company == null ? null : company.stateProvinceId;
        customer.companyId = UserSession.getInstance().getCurrentCompanyId();
        customer.isPayLaterEnabled = company == null || !company.autoBalancePayLaterTransactions;
        customer.createdDate = now;
        customer.registrationDate = now;
        customer.modifiedDate = now;
        customer.setLeadSource(DBGroup.getDefaultGroup());
        return customer;
    }

    /**
     * Either phone number counts, so a landline alone makes getContactInfo pick a phone over
     * email.
     */
    private boolean hasPhone() {
        return !TextUtils.isEmpty(cellPhone) || !TextUtils.isEmpty(phone);
    }

    public Gender getGender() {
        return Gender.fromId(this.gender);
    }

    public String getDefaultCreditCardInfo() {
        return defaultCreditCardInfo;
    }

    /**
     * Needs a token id and non-empty card info. The token row must exist, and its provider must
     * equal the current company's tokenization provider. A missing company or token row gives
     * false even when both fields are set.
     */
    public boolean isDefaultCreditCardAvailable() {
        boolean res = defaultCreditCardTokenId != null && !TextUtils.isEmpty(defaultCreditCardInfo);

        if (res) {
            DBCreditCardToken card = findById(DBCreditCardToken.class, defaultCreditCardTokenId);
            DBCompany company = DBCompany.currentCompany();
            if (company != null && card != null) {
                DBCompany.MerchantType merchantType = company.getTokenizationCreditCardProvider();
                res = (card.creditCardProviderId == merchantType.getProviderId().intValue());
            } else {
                res = false;
            }
        }

        return res;
    }

    public String getEmail(boolean masked) {
        return LocalizationManager.formatEmail(email, masked);
    }

    /**
     * A time of 0 is treated like a missing birthday, so both return null.
     */
    public String getDateOfBirth(boolean masked) {
        if (dateOfBirth != null && dateOfBirth.getTime() != 0) {
            return LocalizationManager.formatBirthday(dateOfBirth, masked);
        }
        return null;
    }

    /**
     * Returns null whenever masked is true, so age is shown only with unmasked data.
     */
    public String getAge(boolean masked) {
        return (dateOfBirth != null && dateOfBirth.getTime() != 0 && !masked)
                ? DateUtil.getFormattedAge(dateOfBirth)
                : null;
    }

    public String getPhone(boolean masked) {
         return LocalizationManager.formatPhoneNumber(phone, masked);
    }

    /**
     * The number is parsed with no default country. Only the national part is stored, and the
     * country it reports is turned into phoneCountryId, so both fields are replaced on every call.
     */
    public void setCellPhone(String cellPhone) {
        ICPhoneNumber phoneNumber = new ICPhoneNumber(cellPhone, null);

        this.cellPhone = phoneNumber.getNationalNumber();
        this.phoneCountryId = DBCountry.getCountryIdWithTwoLetterISOCode(phoneNumber.getCountryTwoLetterISOCode());
    }

    /**
     * Null when there is no country id or when no country row has that id.
     */
    public String getPhoneCountryTwoLetterIsoCode() {
        if (phoneCountryId == null) {
            return null;
        }

        DBCountry country = findById(DBCountry.class, phoneCountryId);
        return country != null ? country.twoLetterISOCode : null;
    }

    /**
     * Masks unless the current user has permission 15, the same rule getFullName() and
     * ContactDisplayDetails apply.
     */
    public String getCellPhone() {
        return LocalizationManager.formatPhoneNumber(cellPhone, !DBEmployee.hasPermissionForCurrentUser(15), getPhoneCountryTwoLetterIsoCode());
    }

    public String getCellPhone(boolean masked) {
        return LocalizationManager.formatPhoneNumber(cellPhone, masked, getPhoneCountryTwoLetterIsoCode());
    }

    /**
     * Prefers cellPhone and falls back to phone. Either is formatted with the country of the cell
     * phone, since no separate country is kept for the landline.
     */
    public String getContactPhone(boolean masked) {
        String phone = TextUtils.isEmpty(cellPhone) ? this.phone : cellPhone;
        return LocalizationManager.formatPhoneNumber(phone, masked, getPhoneCountryTwoLetterIsoCode());
    }

    /**
     * Returns a phone when either phone field is filled, otherwise the email, both masked the same
     * way.
     */
    public String getContactInfo(boolean masked) {
        return (hasPhone()
                ? getContactPhone(masked)
                : getEmail(masked));
    }

    public String getFullName() {
        return getFullName(!DBEmployee.hasPermissionForCurrentUser(15));
    }

    public String getFullName(boolean masked) {
        return getFullName(masked, true);
    }

    /**
     * A guest always gets the localized guest name. Otherwise masking swaps the full name for
     * first name plus last initial. With a parent, the parent's first name is appended in
     * parentheses, e.g. "<name> (<parent first name>)". The first parent lookup reads the database
     * and is then cached.
     */
    public String getFullName(boolean masked, boolean shouldAddParentFirstName) {
        if (isGuest) {
            return LocalizationManager.getString(R.string.customer_guest_full_name);
        }

        String customerName = masked ? getFirstNameWithLastInitial() : this.fullName;
        String suffix = "";
        if (shouldAddParentFirstName) {
            DBCustomer parentCustomer = getParentCustomer();
            if (parentCustomer != null) {
                suffix = String.format(" (%s)", parentCustomer.firstName);
            }
        }
        return String.format("%s%s", customerName, suffix);
    }

    /**
     * Null parts become empty and trim removes the extra space, so (null, "B") gives "B" and
     * (null, null) gives "".
     */
    public static String formatFullName(String firstName, String lastName, boolean masked) {
        if (masked) {
            return NameFormatter.formatFirstNameWithLastInitial(firstName, lastName);
        } else {
            String safeFirstName = firstName != null ? firstName : "";
            String safeLastName = lastName != null ? lastName : "";
            return String.format("%s %s", safeFirstName, safeLastName).trim();
        }
    }

    public String getFirstNameWithLastInitial() {
        return NameFormatter.formatFirstNameWithLastInitial(firstName, lastName);
    }

    public String getInitials() {
        return NameFormatter.formatInitials(firstName, lastName);
    }

    /**
     * Only empty fields are filled from the shipping info; values already set are never
     * overwritten. A null or guest customer is replaced by a fresh createNew record. The result is
     * the saved customer when anything was filled, otherwise null, including for a saved customer
     * that needed no changes.
     */
    public static DBCustomer createOrUpdateFromShippingInfo(DBCustomer customer, Shipping.Info shippingInfo) {
        if (!isValidCustomer(customer)) {
            customer = DBCustomer.createNew();
        }

        boolean isModified = false;

        if (TextUtils.isEmpty(customer.firstName)) {
            customer.firstName = shippingInfo.firstName;
            isModified = !TextUtils.isEmpty(customer.firstName);
        }

        if (TextUtils.isEmpty(customer.lastName)) {
            customer.lastName = shippingInfo.lastName;
            isModified |= !TextUtils.isEmpty(customer.lastName);
        }

        if (TextUtils.isEmpty(customer.cellPhone)) {
            customer.setCellPhone(shippingInfo.phone);
            isModified |= !TextUtils.isEmpty(customer.cellPhone);
        }

        // For a new record with no name or phone from shipping, returns before the address is
        // copied, so no record is created that holds an address alone.
        if (!isModified && !customer.isSaved()) {
            return null;
        }

        // The address block is copied as a unit, only when the street line is empty; only a
        // non-empty street line counts as a change.
        if (TextUtils.isEmpty(customer.address)) {
            customer.address = shippingInfo.address;
            customer.address2 = shippingInfo.address2;
            customer.city = shippingInfo.city;
            customer.zipPostal = shippingInfo.zip;
            customer.setCountry(shippingInfo.country);
            customer.setState(shippingInfo.state);

            isModified |= !TextUtils.isEmpty(customer.address);
        }

        // The record is flagged as updated before it is written, so the save carries that flag.
        if (isModified) {
            customer.markAsUpdated();
            customer.saveWithoutRelations();
        } else {
            customer = null;
        }

        return customer;
    }

    public static DBCustomer findByEmail(String email) {

        // Exact email match among non-deleted rows; with duplicates, the most recently created one
        // wins.
        return new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("email = ?", email)
                .orderBy("createdDate DESC")
                .executeSingle();
    }

    public static DBCustomer findByCellPhone(String cellPhone) {
        return findByCellPhone(cellPhone, null);
    }

    /**
     * The number is parsed against the requested country, or the current country when none is
     * given, and the national part is compared to the stored cellPhone. When the parsed country
     * has no row, the company country is used, or -1 when there is no company.
     */
    public static DBCustomer findByCellPhone(String cellPhone, DBCountry phoneCountry) {

        if (TextUtils.isEmpty(cellPhone)) {
            return null;
        }

        String currentCountryIsoCode = LocalizationManager.currentCountryTwoLetterIsoCode;

        ICPhoneNumber phoneNumber = new ICPhoneNumber(cellPhone, phoneCountry != null ? phoneCountry.twoLetterISOCode : currentCountryIsoCode);

        // True when no country is requested or it equals the current country code. For example, a
        // request for "CA" while the current code is "US" gives false, so rows with a null
        // phoneCountryId are left out.
        boolean requestedPhoneCountryTheSameAsCompanyCountry = !(phoneCountry != null && !Objects.equals(phoneCountry.twoLetterISOCode, currentCountryIsoCode));

        Integer countryId = DBCountry.getCountryIdWithTwoLetterISOCode(phoneNumber.getCountryTwoLetterISOCode());

        if (countryId == null) {
            DBCompany company = DBCompany.currentCompany();
            countryId = company == null ? Integer.valueOf(-1) : company.countryId;
        }

        // Current company first, then known phone country, then parents, then newest
        int cId = UserSession.getInstance().getCurrentCompanyId();
        // In SQLite a comparison evaluates to 1 or 0, so sorting it DESC brings current-company
        // rows first. NULL sorts first in ascending order, so rows without a parentCustomerId come
        // before children.
        return new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("cellPhone = ?", phoneNumber.getNationalNumber())
                .and("(phoneCountryId = ? OR (phoneCountryId IS NULL AND ?))", countryId, requestedPhoneCountryTheSameAsCompanyCountry)
                .orderBy("(companyId = " + cId + ") DESC, phoneCountryId DESC, parentCustomerId, createdDate DESC")
                .executeSingle();
    }

    /**
     * A guest whose first name is not "Guest" is only logged, not blocked. When the record is the
     * signed-in user's, it is written once with its incoming values before the editor and
     * modifiedDate are stamped. Caches are always reset and fullName recomputed before the final
     * write, so the stored fullName matches the name fields.
     */
    @Override
    public boolean saveWithoutRelations() {
        if (isGuest && !this.firstName.equals("Guest")) {
            LogManager.log("Customer Save Error > Overridden 'Guest Customer' record: %s", this.toMapRepresentation());
        }

        if (isInModifiedState()) {
            boolean updatingCurrentUser = (this.id != null &&
                    this.id.intValue() == UserSession.getInstance().getCurrentUserId());

            if (updatingCurrentUser) {
                super.saveWithoutRelations();
            }

            DBEmployee currentUser = DBEmployee.getCurrentUser();
            this.by = (currentUser != null ? currentUser.email : null);
            this.modifiedDate = DateUtil.sqlNow();
        }

        resetCaches();
        updateFullName();
        return super.saveWithoutRelations();
    }

    /**
     * Either link alone is enough, so an unsynced parent referenced only by mobile id still
     * counts.
     */
    public boolean hasParent() {
        return isValidEntityId(this.parentCustomerId)
                || isValidEntityId(this.parentCustomerMobileId);
    }

    /**
     * The first call looks up the parent by server id or mobile id and keeps it. Later calls
     * return the kept object until resetCaches runs, even if the link fields changed.
     */
    public DBCustomer getParentCustomer() {
        if (!hasParent()) {
            return null;
        }

        if (mParentCustomer == null) {
            mParentCustomer = SyncableEntity.findByIdOrMobileId(DBCustomer.class,
                    this.parentCustomerId, this.parentCustomerMobileId);
        }

        return mParentCustomer;
    }

    public DBCustomer getParentOrSelf() {
        DBCustomer parent = getParentCustomer();
        return (parent != null ? parent : this);
    }

    /**
     * The argument must be non-null. Both parent ids are copied. Cell phone and email are
     * inherited only when empty. An empty last name becomes "" when the LastName field setting
     * exists and is not mandatory; otherwise it takes the parent's last name.
     */
    public void setParentCustomer(DBCustomer customer) {
        this.parentCustomerId = customer.id;
        this.parentCustomerMobileId = customer.mobileId;
        if (TextUtils.isEmpty(cellPhone)) {
            setCellPhone(customer.cellPhone);
        }
        if (TextUtils.isEmpty(email)) {
            email = customer.email;
        }
        DBFormFieldSettings lastNameField = DBFormFieldSettings.findCustomerFieldByDescriptorId(
                DBFormFieldSettings.CustomerFormField.LastName, 3);
        if (TextUtils.isEmpty(lastName)) {
            lastName = lastNameField != null && !lastNameField.isMandatory
                        ? ""
                        : customer.lastName;
        }
    }

    public List<DBCustomer> getChildren() {
        return getChildren(false);
    }

    /**
     * Matches children linked by either id, sorted by fullName. activeOnly drops archived rows. A
     * null query result becomes an empty list, so callers never get null.
     */
    public List<DBCustomer> getChildren(boolean activeOnly) {
        From from = new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("(parentCustomerId = ? OR parentCustomerMobileId = ?)",
                        String.valueOf(this.id), String.valueOf(this.mobileId));

        if (activeOnly) {
            from.and("isArchived = 0");
        }

        from.orderBy("fullName");
        List<DBCustomer> children = from.execute();

        if (children == null) {
            children = new ArrayList<>();
        }

        return children;
    }

    /**
     * Rows sharing either parent link, except this one (excluded by mobileId). It includes
     * archived siblings and returns an empty list when there is no parent link.
     */
    private List<DBCustomer> getSiblings() {
        List<DBCustomer> siblings = new ArrayList<>();

        if (!isValidEntityId(this.parentCustomerId)
                && !isValidEntityId(this.parentCustomerMobileId)) {
            return siblings;
        }

        From from = new Select()
                .from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("mobileId != ?", mobileId)
                .and("(parentCustomerId = ? OR parentCustomerMobileId = ?)",
                        String.valueOf(parentCustomerId), String.valueOf(parentCustomerMobileId));

        siblings = from.execute();

        if (siblings == null) {
            siblings = new ArrayList<>();
        }

        return siblings;
    }

    /**
     * Takes the first row flagged as guest. A null result is not cached, so the query repeats
     * until a guest row exists.
     */
    public static DBCustomer getGuestCustomer() {
        if (sGuestCustomer != null) {
            return sGuestCustomer;
        }

        sGuestCustomer = new Select()
                .from(DBCustomer.class)
                .where("isGuest = 1")
                .executeSingle();

        return sGuestCustomer;
    }

    /**
     * Also drops every cached ContactDisplayDetails entry.
     */
    public static void clearCache() {
        sGuestCustomer = null;
        ContactDisplayDetails.resetCache();
    }

    /**
     * Null when the stored id is invalid, or when that employee is deleted or lacks store access,
     * even though serviceProviderId is still set.
     */
    public DBEmployee getPreferredServiceProvider() {

        if (!isValidEntityId(this.serviceProviderId)) {
            return null;
        }

        return new Select()
                .from(DBEmployee.class)
                .where("id = ? AND isDeleted = 0 AND hasAccessToStore = 1", this.serviceProviderId)
                .executeSingle();
    }

    public void setPreferredServiceProvider(DBEmployee serviceProvider) {
        if (serviceProvider == null) {
            this.serviceProviderId = null;
        } else {
            this.serviceProviderId = serviceProvider.id;
        }
    }

    /**
     * Reads the same groupId column as getGroup, so lead source and group are always the same row.
     */
    public DBGroup getLeadSource() {
        if (this.groupId == null) {
            return null;
        }

        return new Select()
                .from(DBGroup.class)
                .where("id = ?", this.groupId)
                .executeSingle();
    }

    public void setLeadSource(DBGroup leadSource) {
        if (leadSource == null) {
            this.groupId = null;
        } else {
            this.groupId = leadSource.id;
        }
    }

    public DBCountry getCountry() {
        if (this.countryId == null) {
            return null;
        }

        return new Select()
                .from(DBCountry.class)
                .where("id = ?", this.countryId)
                .executeSingle();
    }

    public DBGroup getGroup() {
        if (this.groupId == null) {
            return null;
        }

        return new Select()
                .from(DBGroup.class)
                .where("id = ?", this.groupId)
                .executeSingle();
    }

    public void setCountry(DBCountry country) {
        if (country == null) {
            this.countryId = null;
        } else {
            this.countryId = country.id;
        }
    }

    public DBStateProvince getState() {
        if (this.stateProvinceId == null) {
            return null;
        }

        return new Select()
                .from(DBStateProvince.class)
                .where("id = ?", this.stateProvinceId)
                .executeSingle();
    }

    public void setState(DBStateProvince state) {
        if (state == null) {
            this.stateProvinceId = null;
        } else {
            this.stateProvinceId = state.id;
        }
    }

    public DBCustomerType getCustomerType() {
        if (!isValidEntityId(this.customerTypeId)) {
            return null;
        }

        return DBCustomerType.findById(DBCustomerType.class, this.customerTypeId);
    }

    public void setCustomerType(DBCustomerType customerType) {
        this.customerTypeId = (customerType == null ? null : customerType.id);
    }

    /**
     * Unlike hasFullAddress, this also needs a state; the second street line is never required.
     */
    public boolean isAddressValid() {
        return !TextUtils.isEmpty(this.address) &&
                !TextUtils.isEmpty(this.city) &&
                !TextUtils.isEmpty(this.zipPostal) &&
                this.stateProvinceId != null;
    }

    /**
     * Store pickup needs only first and last name. Ship and deliver also need street, city and
     * zip, through hasFullAddress, so no state. Any other method passes.
     */
    public boolean validateShipInfoForSubscription(Shipping.Type shipMethod) {
        switch (shipMethod) {
            case StorePickup: {
                return hasFullName();
            }
            case Ship:
            case Deliver: {
                return hasFullName() && hasFullAddress();
            }
            default: {
                return true;
            }
        }
    }

    public boolean hasFullAddress() {
        return !TextUtils.isEmpty(this.address) &&
                !TextUtils.isEmpty(this.city) &&
                !TextUtils.isEmpty(this.zipPostal);
    }

    public boolean hasFullName() {
        return !TextUtils.isEmpty(this.firstName) && !TextUtils.isEmpty(this.lastName);
    }

    /**
     * State and country are fetched by id to pass the state abbreviation and the country name.
     * address2 is not passed to the formatter.
     */
    public String getAddress(boolean onlyReceiptInfo) {
        DBStateProvince state = getState();
        DBCountry country = getCountry();

        return LocalizationManager.formatAddress(onlyReceiptInfo, false, address, city,
                state != null ? state.abbreviation : null, zipPostal, country != null ? country.name : null);
    }

    /**
     * An empty street line gives "" even when address2 is set. Otherwise address2 is added with
     * its localized label and a trailing comma, e.g. "1 Main St" and " 4B " give "1 Main St,
     * <label>: 4B,".
     */
    public String getSimpleOrCombinedAddressIfExists() {
        if (TextUtils.isEmpty(this.address)) {
            return "";
        }

        String address2Combined = !TextUtils.isEmpty(this.address2) ?
                String.format(", %s: %s,", LocalizationManager.getString(R.string.address2), this.address2.trim()) :
                "";

        return this.address + address2Combined;
    }

    /**
     * Runs when the server id arrives. It finds every related row that still points to this
     * customer only by mobile id and fills in the new id. All queries run before any save.
     * Bookings match on customerMId and are saved with saveWithoutRelations(false). Children get
     * parentCustomerId, sales are relinked through setCustomer, and waivers come from
     * DBSignedWaiver.getForCustomer.
     */
    @Override
    protected void onPermanentIdAssigned(Integer id) {
        super.onPermanentIdAssigned(id);

        List<DBOrder> orders = new Select()
                .from(DBOrder.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBOrderItem> orderItems = new Select()
                .from(DBOrderItem.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBBooking> bookings = new Select()
                .from(DBBooking.class)
                .where("customerMId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBCustomerNote> customerNotes = new Select()
                .from(DBCustomerNote.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBQuestionnaireAnswer> customerQuestionAnswers = new Select().
                from(DBQuestionnaireAnswer.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBCustomer> children = new Select()
                .from(DBCustomer.class)
                .where("parentCustomerMobileId = ?", this.mobileId)
                .and("parentCustomerId IS NULL")
                .execute();

        List<DBCreditCardToken> creditCardTokens = new Select()
                .from(DBCreditCardToken.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBCustomerSale> customerSales = new Select()
                .from(DBCustomerSale.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBMembershipActivation> membershipActivations = new Select()
                .from(DBMembershipActivation.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        List<DBCustomerAddress> customerAddresses = new Select()
                .from(DBCustomerAddress.class)
                .where("customerMobileId = ?", this.mobileId)
                .and("customerId IS NULL")
                .execute();

        for (DBOrder order : orders) {
            order.customerId = id;
            order.saveWithoutRelations();
        }

        for (DBOrderItem orderItem : orderItems) {
            orderItem.customerId = id;
            orderItem.saveWithoutRelations();
        }

        for (DBBooking booking : bookings) {
            booking.customerId = id;
            booking.saveWithoutRelations(false);
        }

        for (DBCustomerNote customerNote : customerNotes) {
            customerNote.customerId = id;
            customerNote.saveWithoutRelations();
        }

        for (DBQuestionnaireAnswer customerQuestionAnswer: customerQuestionAnswers) {
            customerQuestionAnswer.customerId = id;
            customerQuestionAnswer.saveWithoutRelations();
        }

        for (DBCustomer customerChild : children) {
            customerChild.parentCustomerId = id;
            customerChild.saveWithoutRelations();
        }

        for (DBCreditCardToken creditCardToken : creditCardTokens) {
            creditCardToken.customerId = id;
            creditCardToken.saveWithoutRelations();
        }

        for (DBCustomerSale customerSale : customerSales) {
            customerSale.setCustomer(this);
            customerSale.saveWithoutRelations();
        }

        for (DBMembershipActivation membershipActivation : membershipActivations) {
            membershipActivation.customerId = id;
            membershipActivation.saveWithoutRelations();
        }

        for (DBSignedWaiver waiver : DBSignedWaiver.getForCustomer(this)) {
            waiver.customerId = id;
            waiver.saveWithoutRelations();
        }

        for (DBCustomerAddress customerAddress : customerAddresses) {
            customerAddress.customerId = id;
            customerAddress.saveWithoutRelations();
        }
    }

    /**
     * ("A", "B") gives "A B", (null, "B") gives "B", ("A", "") gives "A", and (null, null) gives
     * null.
     */
    public void updateFullName() {
        this.fullName = this.firstName;

        if (!TextUtils.isEmpty(lastName)) {
            this.fullName = TextUtils.isEmpty(this.firstName) ? this.lastName : this.fullName + " " + this.lastName;
        }
    }

    /**
     * Kept only in memory; it is not a column and is not loaded from the database here.
     */
    public DBGiftCard getHouseAccount() {
        return mHouseAccount;
    }

    public void setHouseAccount(DBGiftCard houseAccount) {
        mHouseAccount = houseAccount;
    }

    /**
     * False for a null or guest parent, or when this record has no parent link. Otherwise true
     * when the parent's valid id matches parentCustomerId or its valid mobile id matches
     * parentCustomerMobileId.
     */
    private boolean isChildOf(DBCustomer parent) {
        if (!isValidCustomer(parent)) {
            return false;
        }

        if (!isValidEntityId(parentCustomerId) && !isValidEntityId(parentCustomerMobileId)) {
            return false;
        }

        return (isValidEntityId(parent.id) && parent.id.equals(this.parentCustomerId)) ||
                (isValidEntityId(parent.mobileId) && parent.mobileId.equals(this.parentCustomerMobileId));
    }

    /**
     * otherCustomer must be non-null. True when either record is the other's child, or both share
     * a valid parent id or parent mobile id, i.e. they are siblings.
     */
    public boolean isRelativeOf(DBCustomer otherCustomer) {
        boolean result = isChildOf(otherCustomer);
        result |= otherCustomer.isChildOf(this);

        if (isValidEntityId(this.parentCustomerId)) {
            result |= this.parentCustomerId.equals(otherCustomer.parentCustomerId);
        }

        if (isValidEntityId(this.parentCustomerMobileId)) {
            result |= this.parentCustomerMobileId.equals(otherCustomer.parentCustomerMobileId);
        }

        return result;
    }

    public List<DBCustomer> getFamilyMembers(boolean includeDeletedMembers) {
        // The family head is the parent when there is one, otherwise this record; both its id and
        // mobile id are used as strings.
        String parentId = String.valueOf(this.parentCustomerId == null ? this.id : this.parentCustomerId);
        String parentMobileId = String.valueOf(this.parentCustomerMobileId == null ? this.mobileId : this.parentCustomerMobileId);
        
        // Selects the head and every row linked to it as a child.
        From from = new Select()
                .from(DBCustomer.class)
                .where("(id = ? OR mobileId = ?", parentId, parentMobileId)
                .or("parentCustomerId = ? OR parentCustomerMobileId = ?)", parentId, parentMobileId);

        if (!includeDeletedMembers) {
            from.and("isDeleted = 0");
        }

        // COALESCE gives -1 for rows with no parent link, placing them before rows whose parent id
        // is larger. Names are then compared case-insensitively.
        from.orderBy("COALESCE(parentCustomerId, parentCustomerMobileId, -1), LOWER(fullName)");

        return from.execute();
    }

    /**
     * Builds an SQL condition over the caller's column names. Every non-deleted member adds its
     * mobile id, but only synced members add a server id, so unsynced members match through the
     * mobile id column only.
     */
    public String getFamilyMembersSelection(String customerIdField, String customerMobileIdField) {
        List<DBCustomer> family = getFamilyMembers(false);

        List<Integer> customerQueryIds = new ArrayList<>();
        List<Long> customerQueryMobileIds = new ArrayList<>();
        for (DBCustomer customer : family) {
            if (customer.id != null) {
                customerQueryIds.add(customer.id);
            }
            customerQueryMobileIds.add(customer.mobileId);
        }

        return String.format("(%s IN (%s) OR %s IN (%s))",
                customerIdField, ListHelper.join(customerQueryIds),
                customerMobileIdField, ListHelper.join(customerQueryMobileIds));
    }

    /**
     * Members without a server id are skipped, so the list can be shorter than the family.
     */
    public List<Integer> getSyncedFamilyMembersIds(boolean includeDeletedMembers) {
        List<DBCustomer> family = getFamilyMembers(includeDeletedMembers);
        ArrayList<Integer> membersIds = new ArrayList<>();

        for (DBCustomer customer : family) {
            if (customer.id != null) {
                membersIds.add(customer.id);
            }
        }

        return membersIds;
    }

    /**
     * Stops at the first member whose isUpdated flag is set.
     */
    public boolean anyChangedFamilyMembers(boolean includeDeletedMembers) {
        for (DBCustomer customer : getFamilyMembers(includeDeletedMembers)) {
            if (customer.isUpdated) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void clearModifiedState() {
        super.clearModifiedState();
        this.imageData = null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality needs the same class and super.equals, then compares server ids when both have
        // one, else mobile ids when both have one. Otherwise only the guest flags are compared, so
        // two non-guest records without ids count as equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }

        DBCustomer customer = (DBCustomer) obj;
        if (this.id != null && customer.id != null) {
            return Objects.equals(this.id, customer.id);
        }

        if (this.mobileId != null && customer.mobileId != null) {
            return Objects.equals(this.mobileId, customer.mobileId);
        }

        return this.isGuest == customer.isGuest;
    }

    @Override
    public String toString() {
        return String.format("%s:%s", super.toString(), fullName);
    }

    @Override
    public Map<String, Object> toMapRepresentation() {
        return toMapRepresentation(false);
    }

    public static final String MAP_REPRESENTATION_PARENT = "parent";
    public static final String MAP_REPRESENTATION_SIBLINGS = "siblings";

    /**
     * The parent's own map, which may embed its own parent, goes under "parent". Siblings are
     * added only on request and only when there is at least one. External mappings are appended
     * last.
     */
    public Map<String, Object> toMapRepresentation(boolean includeSiblings) {
        final Map<String, Object> map = super.toMapRepresentation();
        DBCustomer parent = getParentCustomer();
        // The parent is embedded only when neither its id nor its mobileId matches a non-null value of this record.
        if (parent != null && !(parent.id != null && parent.id.equals(this.id))
                && !(parent.mobileId != null && parent.mobileId.equals(this.mobileId))) {
            Map<String, Object> parentMap = parent.toMapRepresentation();
            map.put(MAP_REPRESENTATION_PARENT, parentMap);
        }

        if (includeSiblings) {
            List<Map<String, Object>> siblingsListMap = new ArrayList<>();
            List<DBCustomer> siblings = getSiblings();
            for (DBCustomer sibling : siblings) {
                Map<String, Object> siblingMap = sibling.toMapRepresentation();
                siblingsListMap.add(siblingMap);
            }
            if (!siblingsListMap.isEmpty()) {
                map.put(MAP_REPRESENTATION_SIBLINGS, siblingsListMap);
            }
        }

        DBExternalMapping.appendMappingsToMapRepresentation(map, this);
        return map;
    }

    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> clazz, JSONObject json) throws InstantiationException, IllegalAccessException, ParseException {
        return replaceFromJSON(clazz, json, true);
    }

    /**
     * Any class other than DBCustomer throws. An embedded parent and siblings are stored before
     * the customer itself. A failure in either part is logged and skipped, so the main record is
     * still replaced from the same JSON.
     */
    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> clazz, JSONObject json, boolean clearModifiedState) throws InstantiationException, IllegalAccessException, ParseException {
        if (clazz != DBCustomer.class) {
            throw new RuntimeException("Entity class doesn't match, expected DBCustomer. Must call generic version of this method defined in SyncableEntity.java!");
        }

        try {
            if (json.has(MAP_REPRESENTATION_PARENT)) {
                JSONObject parentJSON = json.getJSONObject(MAP_REPRESENTATION_PARENT);
                if (parentJSON != null) {
                    SyncableEntity.replaceFromJSON(DBCustomer.class, parentJSON, clearModifiedState);
                }
            }
        } catch (Exception ex) {
            // Failed to extract the parent part, the customer itself may still be extracted from the JSON
            LogManager.log("Failed to extract parent while saving customer from JSON: %s", json);
        }

        try {
            if (json.has(MAP_REPRESENTATION_SIBLINGS)) {
                JSONArray siblingsJSON = json.getJSONArray(MAP_REPRESENTATION_SIBLINGS);
                if (siblingsJSON != null) {
                    for (int i = 0; i < siblingsJSON.length(); i++) {
                        SyncableEntity.replaceFromJSON(DBCustomer.class, siblingsJSON.getJSONObject(i), clearModifiedState);
                    }
                }
            }
        } catch (Exception ex) {
            // Failed to extract the siblings part, the customer itself may still be extracted from the JSON
            LogManager.log("Failed to extract siblings while saving customer from JSON: %s", json);
        }

        return SyncableEntity.replaceFromJSON(clazz, json, clearModifiedState);
    }

    /**
     * Keys that are not numbers are skipped with a stack trace, and JSON null values are dropped.
     * The Inactive entry ("true" or "false" from isArchived) is always added when customFields
     * exists. So the result is empty only when customFields is null.
     */
    public Map<Integer, String> getCustomFieldsValues() {
        if (this.customFields == null) {
            return new HashMap<>();
        }

        JSONObject jsonObject = this.customFields;

        Map<Integer, String> result = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            try {
                String key = keys.next();
                String value = jsonObject.isNull(key) ? null : jsonObject.optString(key);
                if (value != null) {
                    Integer fieldDescriptorId = Integer.valueOf(key);
                    result.put(fieldDescriptorId, value);
                }
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        result.put(DBFormFieldSettings.CustomerFormField.Inactive.getDescriptorId(DBFormFieldSettings.SUB_CONTACT_FORM), String.valueOf(isArchived));

        return result;
    }

    /**
     * A null or empty map sets customFields to null. Null keys are skipped. Both keys and values
     * are written as strings, matching what getCustomFieldsValues and PetType.getQuery expect.
     */
    public void setCustomFieldsValues(Map<Integer, String> values) {
        if (values == null || values.isEmpty()) {
            this.customFields = null;
        } else {
            JSONObject jsonObject = new JSONObject();
            for (Integer fieldDescriptorId : values.keySet()) {
                if (fieldDescriptorId == null) {
                    continue;
                }
                try {
                    String value = values.get(fieldDescriptorId);
                    jsonObject.put(fieldDescriptorId.toString(), value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            this.customFields = jsonObject;
        }
    }

    /**
     * Uses the sub-contact form for a child and the customer form otherwise, checking only visible
     * date fields marked expirable. A field is reported when its value is missing or parseDate
     * gives null (mapped to null), or when its date is strictly before the threshold. A date one
     * day before it is included; a date equal to it is not.
     */
    public Map<DBFormFieldSettings, Date> getExpiringDates(java.util.Date minimalExpiredAt) {
        Map<DBFormFieldSettings, Date> expiringFieldHashMap = new HashMap<>();
        List<DBFormFieldSettings> dateFields = DBFormFieldSettings.getVisibleCustomerFields(hasParent() ? DBFormFieldSettings.SUB_CONTACT_FORM : DBFormFieldSettings.CUSTOMER_FORM, DBFormFieldSettings.INPUT_TYPE_DATE);

        if (dateFields.isEmpty()) {
            return expiringFieldHashMap;
        }

        Map<Integer, String> values = getCustomFieldsValues();

        for (DBFormFieldSettings fieldSettings : dateFields) {
            if (!fieldSettings.isExpirable()) {
                continue;
            }
            String value = values.get(fieldSettings.fieldSettingDescriptorId);
            Date dateValue = value == null ? null : parseDate(value);
            if (dateValue == null || dateValue.getTime() < minimalExpiredAt.getTime()) {
                expiringFieldHashMap.put(fieldSettings, dateValue);
            }
        }

        return expiringFieldHashMap;
    }


    /**
     * Same test as getExpiringDates, but over a field list the caller supplies, returning as soon
     * as one field qualifies.
     */
    public boolean hasExpiringDates(java.util.Date minimalExpiredAt, List<DBFormFieldSettings> dateFields) {
        if (dateFields.isEmpty()) {
            return false;
        }

        Map<Integer, String> values = getCustomFieldsValues();

        for (DBFormFieldSettings fieldSettings : dateFields) {
            if (!fieldSettings.isExpirable()) {
                continue;
            }
            String value = values.get(fieldSettings.fieldSettingDescriptorId);
            Date dateValue = value == null ? null : parseDate(value);
            if (dateValue == null || dateValue.getTime() < minimalExpiredAt.getTime()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each alert becomes its title line followed by "- " lines for its fields, and alerts are
     * joined by newlines, e.g. "<title>\n- a\n- b".
     */
    public String getFormattedAlerts(AlertCriteria criteria) {
        List<AlertInfo> alertsList = getAlerts(criteria);

        List<String> alertStrings = new ArrayList<>();

        for (AlertInfo alertInfo : alertsList) {
            List<String> fieldStrings = new ArrayList<>();
            for (String field : alertInfo.getFields()) {
                fieldStrings.add("- " + field);
            }
            String alertString = alertInfo.getAlertType() + "\n" + ListHelper.join(fieldStrings, "\n");
            alertStrings.add(alertString);
        }

        return ListHelper.join(alertStrings, "\n");
    }

    /**
     * Notes come before expiry alerts, and within each kind the parent's entries come first. Every
     * append merges into an existing entry with the same title, so parent and child notes share
     * one alert.
     */
    public List<AlertInfo> getAlerts(AlertCriteria criteria) {
        java.util.Date itemExpiredDate = criteria.getExpiredDate();

        boolean isExpiredDateIncluded = criteria.isIncludeExpiredDate();
        boolean isBookingAlertNoteIncluded = criteria.isIncludeBookingAlertNotes();
        boolean isParentIncluded = criteria.isIncludeParentData();
        boolean isPosAlertNoteIncluded = criteria.isIncludePosAlertNotes();
        boolean isBoardingEnabled = criteria.isBoardingModeEnabled();

        List<AlertInfo> alertsList = new ArrayList<>();

        if (isBookingAlertNoteIncluded || isPosAlertNoteIncluded) {
            // Append parent data first
            if (isParentIncluded) {
                DBCustomer parentCustomer = getParentCustomer();
                if (parentCustomer != null) {
                    // The parent's notes are looked up with this record's parent link ids, not
                    // with the parent object's own fields.
                    parentCustomer.appendCustomerNotes(alertsList, parentCustomerId, parentCustomerMobileId, criteria);
                }
            }
            // Append current customer data
            appendCustomerNotes(alertsList, id, mobileId, criteria);
        }

        if (isExpiredDateIncluded) {
            // Append parent data first
            if (isParentIncluded) {
                DBCustomer parentCustomer = getParentCustomer();
                if (parentCustomer != null) {
                    parentCustomer.appendExpiredDateAlerts(alertsList, itemExpiredDate, isBoardingEnabled);
                }
            }
            // Append current customer data
            appendExpiredDateAlerts(alertsList, itemExpiredDate, isBoardingEnabled);
        }

        return alertsList;
    }

    /**
     * Both flags keep notes marked as either kind of alert, one flag keeps only that kind, and
     * neither adds no flag filter. Notes with empty text are always excluded, and the newest come
     * first. The company restriction comes from the criteria.
     */
    private List<AlertInfo> appendCustomerNotes(List<AlertInfo> alertsList, Integer customerId, Long customerMobileId, AlertCriteria criteria) {
        boolean isBookingAlertNoteIncluded = criteria.isIncludeBookingAlertNotes();
        boolean isPosAlertNoteIncluded = criteria.isIncludePosAlertNotes();
        boolean isNoteSearchLimitedByCompany = criteria.isForCurrentLocationOnly();

        String alertsType = " AND";

        if (isBookingAlertNoteIncluded && isPosAlertNoteIncluded) {
            alertsType += " (isAlert = 1 OR isPosAlert = 1)";
        } else if (isPosAlertNoteIncluded) {
            alertsType += " isPosAlert = 1";
        } else if (isBookingAlertNoteIncluded) {
            alertsType += " isAlert = 1";
        } else {
            alertsType = "";
        }

        List<DBCustomerNote> customerAlerts = DBCustomerNote.getCustomerNotes(customerId, customerMobileId,
                String.format("COALESCE(note, '') <> '' %s ORDER BY createdDate DESC", alertsType),
                isNoteSearchLimitedByCompany);

        // Add customer alerts (notes) if any
        if (!customerAlerts.isEmpty()) {
            List<String> alertFields = new ArrayList<>();
            for (DBCustomerNote customerNote : customerAlerts) {
                alertFields.add(customerNote.note);
            }

            String alertType =  LocalizationManager.getString(R.string.customer_alerts_format);

            AlertInfo realAlertInfo = findAlertInfoByType(alertsList, alertType);

            if (realAlertInfo != null) {
                realAlertInfo.getFields().addAll(alertFields);
            } else {
                alertsList.add(new AlertInfo(alertType, alertFields));
            }
        }

        return alertsList;
    }

    /**
     * With no threshold, no expiring fields, or no custom fields at all, nothing is added. So a
     * customer whose customFields is null gets no "not specified" alerts. Fields hidden by the
     * visibility rules for the current values are skipped. Dated fields count as expired and null
     * ones as not specified. The expired title depends on boarding mode.
     */
    private List<AlertInfo> appendExpiredDateAlerts(List<AlertInfo> alertsList, java.util.Date itemExpiredDate, boolean isBoardingEnabled) {
        if (itemExpiredDate == null) {
            return alertsList;
        }

        Map<DBFormFieldSettings, Date> expiringFieldHashMap = getExpiringDates(itemExpiredDate);
        if (expiringFieldHashMap.isEmpty()) {
            return alertsList;
        }

        Map<Integer, String> fieldsDescription = getCustomFieldsValues();

        if (fieldsDescription.isEmpty()) {
            return alertsList;
        }

        List<String> isExpiredFields = new ArrayList<>();
        List<String> notSpecifiedFields = new ArrayList<>();

        for (Map.Entry<DBFormFieldSettings, Date> entry : expiringFieldHashMap.entrySet()) {
            DBFormFieldSettings field = entry.getKey();

            if (!field.isVisible(fieldsDescription)) {
                continue;
            }

            if (entry.getValue() != null) {
                isExpiredFields.add(field.name);
            } else {
                notSpecifiedFields.add(field.name);
            }
        }

        if (!isExpiredFields.isEmpty()) {
            int expirationMessageResId = isBoardingEnabled ?
                    R.string.dates_expiring_before_end_appointment :
                    R.string.dates_expiring_before_appointment;
            String isExpiredAlertType = LocalizationManager.getString(expirationMessageResId);
            AlertInfo realAlertInfo = findAlertInfoByType(alertsList, isExpiredAlertType);

            if (realAlertInfo != null) {
                realAlertInfo.getFields().addAll(isExpiredFields);
            } else {
                alertsList.add(new AlertInfo(isExpiredAlertType, isExpiredFields));
            }
        }

        if (!notSpecifiedFields.isEmpty()) {
            String isNotSpecifiedAlertType = LocalizationManager.getString(R.string.date_is_not_specified_for_the_following_fields);
            AlertInfo realAlertInfo = findAlertInfoByType(alertsList, isNotSpecifiedAlertType);

            if (realAlertInfo != null) {
                realAlertInfo.getFields().addAll(notSpecifiedFields);
            } else {
                alertsList.add(new AlertInfo(isNotSpecifiedAlertType, notSpecifiedFields));
            }
        }

        return alertsList;
    }

    /**
     * Titles are matched exactly, so entries merge only when they use the same localized string.
     */
    private AlertInfo findAlertInfoByType(List<AlertInfo> alertsList, String alertType) {
        for (AlertInfo info : alertsList) {
            if (info.getAlertType().equals(alertType)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Keeps the list it is given, not a copy, and getFields returns that same list; merging in
     * this class appends to it in place.
     */
    public static class AlertInfo {
        private final String alertType;
        private final List<String> fields;

        public AlertInfo(String alertType, List<String> fields) {
            this.alertType = alertType;
            this.fields = fields;
        }

        public String getAlertType() {
            return alertType;
        }

        public List<String> getFields() {
            return fields;
        }
    }

    /**
     * Returns a fragment starting with " AND " that matches the customer or its children by either
     * id. For id 7 and mobileId 42 it gives " AND ((DBCustomer.id = 7 or
     * DBCustomer.parentCustomerId = 7) or (DBCustomer.mobileId = 42 or
     * DBCustomer.parentCustomerMobileId = 42))". A null id is written as the text "null".
     */
    public static String getCustomerQuerySelection(DBCustomer customer) {
        String idSelection = String.format("DBCustomer.id = %1$s or DBCustomer.parentCustomerId = %1$s", customer.id);
        String mobileIdSelection = String.format("DBCustomer.mobileId = %1$s or DBCustomer.parentCustomerMobileId = %1$s", customer.mobileId);

        return String.format(" AND ((%s) or (%s))", idSelection, mobileIdSelection);
    }

    /**
     * Returns only the single earliest future booking of this customer or any child, joined on
     * either id. Missing ids become 0. Cancelled, no-show and checked-out bookings are skipped,
     * and startDate is compared with the current time in milliseconds.
     */
    public DBBooking getUpcomingAppointments() {

        int activeId = this.id == null ? 0 : this.id;
        long activeMobileId = this.mobileId == null ? 0 : this.mobileId;

        return new Select("DBBooking.*, DBCustomer.firstName, DBCustomer.lastName, DBCustomer.fullName")
                .from(DBBooking.class)
                .innerJoin(DBCustomer.class)
                .on("DBBooking.customerId = DBCustomer.id OR DBBooking.customerMId = DBCustomer.mobileId")
                .where("DBCustomer.isDeleted = 0")
                .and("(DBCustomer.id = ? OR DBCustomer.parentCustomerId = ? OR DBCustomer.mobileId = ? OR DBCustomer.parentCustomerMobileId = ?)",
                        activeId, activeId, activeMobileId, activeMobileId)
                .and("startDate > ?", DateUtil.now().getTime())
                .and("cancelDates IS NULL")
                .and("statusId <> ?", DBBooking.BookingStatus.NoShow.getId())
                .and("statusId <> ?", DBBooking.BookingStatus.CheckedOut.getId())
                .orderBy("startDate ASC")
                .executeSingle();
    }

    @Override
    public void mapPropertyValuesFromJSON(JSONObject jsonObject) throws ParseException, IllegalAccessException {
        // After the base mapping, an embedded default card is stored as its own token row. A parse
        // or save error is logged, not thrown, and external mappings are then saved from the same
        // JSON.
        super.mapPropertyValuesFromJSON(jsonObject);
        if (jsonObject == null) {
            return;
        }

        if (!jsonObject.isNull("defaultCreditCard")) {
            String defaultCCJSON = jsonObject.optString("defaultCreditCard");
            try {
                JSONObject defaultCreditCardJSONObject = new JSONObject(defaultCCJSON);
                SyncableEntity.replaceFromJSON(DBCreditCardToken.class, defaultCreditCardJSONObject);
            } catch (JSONException | InstantiationException e) {
                LogManager.log("Failed to parse or save DBCreditCardToken: " + e.getMessage());
            }
        }

        DBExternalMapping.saveMappingsFromJson(jsonObject);
    }

    /**
     * A record counts as a real customer only when it exists and is not the shared guest record.
     */
    public static boolean isValidCustomer(DBCustomer customer) {
        return customer != null && !customer.isGuest;
    }

    public static boolean isValidSyncedCustomer(DBCustomer customer) {
        return isValidCustomer(customer) && customer.isSynced();
    }

    public boolean hasActiveMembership() {
        return hasActiveMembership(DBMembershipInfo.ProductType.Membership);
    }

    public boolean hasActiveMembership(DBMembershipInfo.ProductType productType) {
        return DBMembershipInfo.existsActiveForCustomer(this, productType);
    }

    /**
     * True only when no active membership exists and a failed one does.
     */
    public boolean hasFailedMembership() {
        return !hasActiveMembership() && hasFailedMembership(DBMembershipInfo.ProductType.Membership);
    }

    public boolean hasFailedMembership(DBMembershipInfo.ProductType productType) {
        return DBMembershipInfo.existsFailedForCustomer(this, productType);
    }

    public boolean hasActiveMembershipWithParent() {
        return DBMembershipInfo.existsActiveWithParent(this, DBMembershipInfo.ProductType.Membership);
    }

    /**
     * Run by saveWithoutRelations, so the next parent, description and discount-code reads reload
     * from the database.
     */
    private void resetCaches() {
        mCustomFieldsDescription = null;
        mParentCustomer = null;
        reloadMembershipDiscountCodes();
    }

    /**
     * Precomputed display strings for one customer, kept in a static LRU of up to 1000 entries
     * keyed by "id_mobileId". Masking is decided when an entry is built. Entries are not rebuilt
     * when the user or the data changes; only resetCache or removeFromCache drops them.
     */
    public static class ContactDisplayDetails {
        private static final int CACHE_SIZE = 1000;

        /**
         * Built without an overridden sizeOf, so each entry counts as 1 toward the 1000 limit.
         */
        private static LruCache<String, ContactDisplayDetails> mContactDisplayDetails = new LruCache(CACHE_SIZE); // <key: id_mobileId> => <value: ContactDisplayDetails>

        private Integer id;
        private Long mobileId;
        public String cacheKey;
        public String fullName;
        public String cellPhone;
        public String phone;
        public String email;
        public String childDescription;
        public ChildDescriptionParts childDescriptionParts = new ChildDescriptionParts();
        public String parentCustomerIndicator;
        public boolean isDefaultCreditCardAvailable;
        public boolean hasActiveMembership;
        public boolean isCustomerHasBookingAlert;
        public String age;

        private ContactDisplayDetails() {}

        public static ContactDisplayDetails getFromCacheOrCreate(Integer id, Long mobileId, Cursor contactCursor) {
            Params params = new Params();
            params.id = id;
            params.mobileId = mobileId;
            params.cellPhone = contactCursor.getString(contactCursor.getColumnIndex("cellPhone"));
            params.phone = contactCursor.getString(contactCursor.getColumnIndex("phone"));
            params.email = contactCursor.getString(contactCursor.getColumnIndex("email"));
            // getInt returns a primitive, so on this path phoneCountryId is never null and always
            // goes through the country lookup.
            params.phoneCountryId = contactCursor.getInt(contactCursor.getColumnIndex("phoneCountryId"));

            return createFromParams(params);
        }

        public static ContactDisplayDetails getFromCacheOrCreate(DBCustomer customer) {
            Params params = new Params();
            params.id = customer.id;
            params.mobileId = customer.mobileId;
            params.cellPhone = customer.cellPhone;
            params.phone = customer.phone;
            params.email = customer.email;
            params.phoneCountryId = customer.phoneCountryId;

            return createFromParams(params);
        }

        /**
         * A hit returns the stored entry without comparing it to the given params, e.g. a changed
         * phone number is not reflected. On a miss, phone and email are formatted first;
         * customer-based fields are filled only when the row exists. The entry is cached in both
         * cases.
         */
        private static ContactDisplayDetails createFromParams(Params params) {
            String displayDetailsKey = String.format("%s_%s", params.id, params.mobileId);
            ContactDisplayDetails contactDisplayDetails = mContactDisplayDetails.get(displayDetailsKey);

            if (contactDisplayDetails != null) {
                return contactDisplayDetails;
            } else {
                contactDisplayDetails = new ContactDisplayDetails();
            }

            DBCountry customerCountry = params.phoneCountryId == null ? null : DBCountry.findByIdFromCache(params.phoneCountryId);
            String twoCharacterISOCode = customerCountry == null ? null : customerCountry.twoLetterISOCode;
            boolean isMaskingApplied = !DBEmployee.hasPermissionForCurrentUser(15);

            contactDisplayDetails.cacheKey = displayDetailsKey;
            contactDisplayDetails.id = params.id;
            contactDisplayDetails.mobileId = params.mobileId;
            contactDisplayDetails.cellPhone = LocalizationManager.formatPhoneNumber(params.cellPhone, isMaskingApplied, twoCharacterISOCode);
            contactDisplayDetails.phone = LocalizationManager.formatPhoneNumber(params.phone, isMaskingApplied, twoCharacterISOCode);
            contactDisplayDetails.email = LocalizationManager.formatEmail(params.email, isMaskingApplied);

            DBCustomer customer = SyncableEntity.findByIdOrMobileId(DBCustomer.class, params.id, params.mobileId);
            if (customer != null) {
                ChildDescriptionParts childDescriptionParts = customer.getChildCustomerDescriptionParts();
                String description = childDescriptionParts.getCombined(ChildDescriptionMode.ALL);

                contactDisplayDetails.fullName = customer.getFullName(isMaskingApplied, false);
                contactDisplayDetails.childDescriptionParts = childDescriptionParts;
                // Without breed, weight or age text, the first available contact is shown instead
                // of a description.
                contactDisplayDetails.childDescription = TextUtils.isEmpty(description) ? getAnyAvailableContact(contactDisplayDetails) : description;
                contactDisplayDetails.parentCustomerIndicator = BookingViewModeFragment.getParentCustomerIndicator(customer, false, isMaskingApplied);
                contactDisplayDetails.age = customer.getAge(isMaskingApplied);
                contactDisplayDetails.isCustomerHasBookingAlert = !customer.getAlerts(new AlertCriteria().includeBookingAlertNotes().includeParentData()).isEmpty();
                contactDisplayDetails.hasActiveMembership = customer.hasActiveMembershipWithParent();
                // The card check runs on the parent when there is one, so children show the
                // parent's default card.
                contactDisplayDetails.isDefaultCreditCardAvailable = customer.getParentOrSelf().isDefaultCreditCardAvailable();
            }

            mContactDisplayDetails.put(contactDisplayDetails.cacheKey, contactDisplayDetails);

            return contactDisplayDetails;
        }

        /**
         * Checks only for null, in the order cell phone, phone, email.
         */
        public static String getAnyAvailableContact(ContactDisplayDetails contactDisplayDetails) {
            if (contactDisplayDetails.cellPhone != null) {
                return contactDisplayDetails.cellPhone;
            } else if (contactDisplayDetails.phone != null) {
                return contactDisplayDetails.phone;
            } else {
                return contactDisplayDetails.email;
            }
        }

        public static void resetCache() {
            mContactDisplayDetails = new LruCache(CACHE_SIZE);
        }

        /**
         * Iterates a snapshot so removals do not disturb the loop. Entries whose id is null, i.e.
         * unsynced customers, are never removed here.
         */
        public static void removeFromCache(List<Integer> customerIds) {
            if (customerIds == null || customerIds.isEmpty()) {
                return;
            }

            Set<Integer> customerIdsSet = new HashSet<>(customerIds);

            Map<String, ContactDisplayDetails> snapshot = mContactDisplayDetails.snapshot();
            for (Map.Entry<String, ContactDisplayDetails> entry : snapshot.entrySet()) {
                ContactDisplayDetails contactDetails = entry.getValue();
                Integer customerId = contactDetails.id;

                if (customerId != null && customerIdsSet.contains(customerId)) {
                    mContactDisplayDetails.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Returns null for customers without a parent. Keeps, by lower-cased field name, the visible
     * sub-contact fields whose names contain the word "breed" or "weight". When custom values are
     * missing or the settings list is null, nothing is cached, so the next call tries again.
     */
    public Map<String, String> getCustomFieldsForDescription() {
        if (!hasParent()) {
            return null;
        }

        if (mCustomFieldsDescription != null) {
            return mCustomFieldsDescription;
        }

        Map<Integer, String> fieldsDescription = getCustomFieldsValues();
        if (fieldsDescription.isEmpty()) {
            return mCustomFieldsDescription;
        }

        List<DBFormFieldSettings> customFieldSettings = DBFormFieldSettings.getVisibleCustomerFields(DBFormFieldSettings.SUB_CONTACT_FORM);
        if (customFieldSettings == null) {
            return mCustomFieldsDescription;
        }

        mCustomFieldsDescription = new HashMap<>();

        for (DBFormFieldSettings fieldSettings : customFieldSettings) {
            if (!fieldSettings.show || fieldSettings.name == null) {
                continue;
            }

            String fieldName = fieldSettings.name.toLowerCase();

            if (TextUtils.isEmpty(fieldName)) {
                continue;
            }

            String fieldValue = fieldsDescription.get(fieldSettings.fieldSettingDescriptorId);

            if (TextUtils.isEmpty(fieldValue)) {
                continue;
            }

            // Splitting on non-alphanumeric runs makes "official breed (akc)" give "official",
            // "breed", "akc", so "breed" matches as a whole word but "breeder" does not.
            String[] nameParts = fieldName.split("[^a-zA-Z0-9]+");
            for (String namePart : nameParts) {
                if ("breed".equals(namePart) || "weight".equals(namePart)) {
                    // For inputType 3 the stored value is replaced by its option label; a field
                    // with no options or an empty label is skipped.
                    if (Objects.equals(fieldSettings.inputType, 3)) {
                        Map<Integer, String> values = fieldSettings.getListValues();
                        if (values == null || values.isEmpty()) {
                            continue;
                        }
                        fieldValue = fieldSettings.getOptionValueLabel(fieldValue);

                        if (TextUtils.isEmpty(fieldValue)) {
                            continue;
                        }
                    }
                    if (fieldValue != null) {
                        mCustomFieldsDescription.put(fieldName, fieldValue);
                        break;
                    }
                }
            }
        }

        return mCustomFieldsDescription;
    }

    /**
     * Only clears the sets; the next getter call reloads them.
     */
    public void reloadMembershipDiscountCodes() {
        mProductDiscountCodes = null;
        mServiceDiscountCodes = null;
    }

    /**
     * Fills both sets from the customer's active Membership-type records, skipping empty codes;
     * duplicates collapse in the sets.
     */
    private void loadMembershipDiscountCodes() {
        mProductDiscountCodes = new HashSet<>();
        mServiceDiscountCodes = new HashSet<>();
        List<DBMembershipInfo> activeMembershipInfos = DBMembershipInfo.getActiveForCustomer(this, DBMembershipInfo.ProductType.Membership);

        for (DBMembershipInfo membershipInfo : activeMembershipInfos) {
            if (!TextUtils.isEmpty(membershipInfo.serviceDiscountCode)) {
                mServiceDiscountCodes.add(membershipInfo.serviceDiscountCode);
            }

            if (!TextUtils.isEmpty(membershipInfo.productDiscountCode)) {
                mProductDiscountCodes.add(membershipInfo.productDiscountCode);
            }
        }
    }

    public Set<String> getProductMembershipDiscountCodes() {
        if (mProductDiscountCodes == null) {
            loadMembershipDiscountCodes();
        }

        return mProductDiscountCodes;
    }

    public Set<String> getServiceMembershipDiscountCodes() {
        if (mServiceDiscountCodes == null) {
            loadMembershipDiscountCodes();
        }

        return mServiceDiscountCodes;
    }

    /**
     * Returns a new union set on every call, so changes to it do not affect the cached sets.
     */
    public Set<String> getMembershipDiscountCodes() {
        Set<String> productDiscountCodes = getProductMembershipDiscountCodes();
        Set<String> serviceDiscountCodes = getServiceMembershipDiscountCodes();
        Set<String> result = new HashSet<>(productDiscountCodes);
        result.addAll(serviceDiscountCodes);

        return result;
    }

    /**
     * Not cached; each call queries the active memberships of the whole family.
     */
    public Set<String> getFamilyMembershipProductDiscountCodes() {
        Set<String> productDiscountCodes = new HashSet<>();
        List<DBMembershipInfo> activeMembershipInfos = DBMembershipInfo.getActiveForFamily(this, DBMembershipInfo.ProductType.Membership);

        for (DBMembershipInfo membershipInfo : activeMembershipInfos) {
            if (!TextUtils.isEmpty(membershipInfo.productDiscountCode)) {
                productDiscountCodes.add(membershipInfo.productDiscountCode);
            }
        }

        return productDiscountCodes;
    }

    public PetType getPetType() {
        Map<Integer, String> customFields = getCustomFieldsValues();
        return getPetType(customFields);
    }

    /**
     * The stored value is parsed as a number: "2" gives Cat, while a missing key gives null and a
     * non-numeric value is logged and gives null.
     */
    public PetType getPetType(Map<Integer, String> customFields) {
        String petType = customFields.get(DBFormFieldSettings.PET_DESCRIPTOR_PET_TYPE);
        if (petType == null) {
            return null;
        }

        try {
            return PetType.fromId(Integer.valueOf(petType));
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    public PetSize getPetSize() {
        Map<Integer, String> customFields = getCustomFieldsValues();
        return getPetSize(getPetType(customFields), customFields);
    }

    /**
     * The size is read from the field tied to the pet type. Types without a size descriptor
     * (Rodent, Other) give null, and for example Dog with size value "3" gives Large.
     */
    public PetSize getPetSize(DBCustomer.PetType petType, Map<Integer, String> customFieldsValues) {
        if (petType == null) {
            return null;
        }

        Integer descriptor = petType.getSizeDescriptor();
        if (descriptor == null) {
            return null;
        }

        String sizeString = customFieldsValues.get(descriptor);
        if (sizeString == null) {
            return null;
        }

        try {
            return PetSize.fromId(Integer.valueOf(sizeString));
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    public enum ChildDescriptionMode {
        ALL,
        NO_AGE,
        AGE_ONLY
    }

    public static class ChildDescriptionParts {
        public String age;
        public String weight;
        public String breed;
        public String officialBreed;

        /**
         * Order is breed, official breed, weight, then age. ALL adds the age only when a breed or
         * official breed is present. So breed "Poodle", weight "12 lbs", age "3y" gives "Poodle /
         * 12 lbs / 3y" in ALL and "Poodle / 12 lbs" in NO_AGE, while weight alone in ALL gives "12
         * lbs".
         */
        public String getCombined(ChildDescriptionMode mode) {

            List<String> parts = new ArrayList<>();

            if (mode != ChildDescriptionMode.AGE_ONLY) {
                if (!TextUtils.isEmpty(breed)) {
                    parts.add(this.breed);
                }

                if (!TextUtils.isEmpty(officialBreed)) {
                    parts.add(this.officialBreed);
                }

                if (!TextUtils.isEmpty(weight)) {
                    parts.add(this.weight);
                }
            }

            if (mode == ChildDescriptionMode.AGE_ONLY || (mode == ChildDescriptionMode.ALL &&
                    !TextUtils.isEmpty(age) &&
                    (!TextUtils.isEmpty(breed) || !TextUtils.isEmpty(officialBreed)))) {
                parts.add(this.age);
            }

            return ListHelper.join(parts, " / ");
        }
    }

    /**
     * Returns early with no age when there are no description fields, even if a birthday is set.
     * Several plain breed fields are joined with " / ". A field name containing "official" fills
     * officialBreed. Weight gets " lbs" appended, and with several weight fields the last one read
     * from the hash map wins.
     */
    public ChildDescriptionParts getChildCustomerDescriptionParts() {
        Map<String, String> customFields = getCustomFieldsForDescription();

        ChildDescriptionParts descriptionParts = new ChildDescriptionParts();
        if (customFields == null || customFields.isEmpty()) {
            return descriptionParts;
        }

        List<String> breeds = new ArrayList<>();
        for (Map.Entry<String, String> customFieldValue : customFields.entrySet()) {
            String value = customFieldValue.getValue();
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            String name = customFieldValue.getKey();
            String[] nameParts = name.split("[^a-zA-Z0-9]+");
            for (String namePart : nameParts) {
                switch (namePart) {
                    case "breed": {
                        if (name.contains("official")) {
                            descriptionParts.officialBreed = value;
                        } else {
                            breeds.add(value);
                        }
                        break;
                    }
                    case "weight": {
                        descriptionParts.weight = value + " " + "lbs";
                        break;
                    }
                }
            }
        }

        if (this.dateOfBirth != null) {
            descriptionParts.age = DateUtil.getFormattedAge(this.dateOfBirth, true);
        }

        descriptionParts.breed = ListHelper.join(breeds, " / ");

        return descriptionParts;
    }

    public String getChildCustomerDescription() {
        return getChildCustomerDescriptionParts().getCombined(ChildDescriptionMode.ALL);
    }

    /**
     * Looks up by server id when one exists and falls back to the mobile id only without it;
     * deleted addresses are excluded.
     */
    public List<DBCustomerAddress> getAdditionalAddresses() {
        if (this.id == null && this.mobileId == null) {
            // No identifiers to look up addresses by
            return new ArrayList<>();
        }

        From select = new Select().from(DBCustomerAddress.class);

        if (this.id != null) {
            select.where("customerId = ? AND isDeleted = 0", this.id);
        } else {
            select.where("customerMobileId = ? AND isDeleted = 0", this.mobileId);
        }

        return select.execute();
    }

    /**
     * getAlternativePhones stores the raw field value in name, and toString returns it.
     */
    public static class PhoneInfo {
        public String name;
        public String phone;
        public String countryCode;

        public PhoneInfo() {
        }

        public PhoneInfo(String fieldName, String phone, String countryCode) {
            this.name = fieldName;
            this.phone = phone;
            this.countryCode = countryCode;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Checks the visible fields whose name contains "phone" in any case, using the form number
     * chosen by hasParent. From each value, the last ten-digit run is kept as the phone, the full
     * value becomes the name, and no country code is set.
     */
    public List<PhoneInfo> getAlternativePhones() {
        List<PhoneInfo> result = new ArrayList<>();

        Map<Integer, String> fieldsDescription = getCustomFieldsValues();

        List<DBFormFieldSettings> customFieldSettings = DBFormFieldSettings.getVisibleCustomerFields(hasParent() ? 3 : 0);
        if (fieldsDescription.isEmpty() || customFieldSettings == null) {
            return result;
        }

        for (DBFormFieldSettings fieldSettings : customFieldSettings) {
            String fieldName = fieldSettings.name;
            if (fieldName == null || !fieldName.toLowerCase().contains("phone")) {
                continue;
            }

            String fieldValue = fieldsDescription.get(fieldSettings.fieldSettingDescriptorId);
            if (fieldValue == null || TextUtils.isEmpty(fieldValue)) {
                continue;
            }

            Matcher matcher = LOCAL_PHONE_REGEX.matcher(fieldValue);
            if (matcher.find()) {
                result.add(new PhoneInfo(fieldValue, matcher.group(1), null));
            }
        }

        return result;
    }

    /**
     * Input for ContactDisplayDetails.createFromParams, filled from either a cursor row or a
     * DBCustomer.
     */
    public static class Params {
        public Integer id;
        public Long mobileId;
        public Integer phoneCountryId;
        public String cellPhone;
        public String phone;
        public String email;
    }

    /**
     * Keeps the id, mobile id and full name read at construction; toString returns the name.
     */
    public static class SubContactInfo {
        public Integer id;
        public Long mobileId;
        public String fullName;

        public SubContactInfo(DBCustomer customer) {
            this.id = customer.id;
            this.mobileId = customer.mobileId;
            this.fullName = customer.fullName;
        }

        @Override
        public String toString() {
            return fullName;
        }
    }

    /**
     * Ids are bits 1, 2 and 4, so All is 1 | 2 | 4 = 7. Deposit and All have no title resource, so
     * toString falls back to the enum name.
     */
    public enum BonusType {
        Loyalty(1, R.string.loyalty),
        StoreCredit(1 << 1, R.string.payment_method_StoreCredit),
        Deposit(1 << 2),
        All(Loyalty.getId() | StoreCredit.getId() | Deposit.getId());

        private final int mId;
        private final int mTitleResId;

        BonusType(int id) {
            this(id, 0);
        }

        BonusType(int id, int titleResId) {
            mId = id;
            mTitleResId = titleResId;
        }

        public int getId() {
            return mId;
        }

        /**
         * Null or an unlisted id gives Loyalty: 7 gives All, but 3 gives Loyalty because no value
         * has that id.
         */
        public static BonusType fromId(Integer id) {
            if (id == null) {
                return Loyalty;
            }
            for (BonusType bonusType : values()) {
                if (id.equals(bonusType.getId())) {
                    return bonusType;
                }
            }
            return Loyalty;
        }

        public static final String CUSTOMER_BONUS_TYPE = "CUSTOMER_BONUS_TYPE";

        /**
         * Reads the stored setting, defaulting to Loyalty's id when none is saved.
         */
        public static BonusType load() {
            return fromId(Settings.getInt(CUSTOMER_BONUS_TYPE, Loyalty.getId()));
        }

        /**
         * Stores the id as given; an id that matches no value loads back as Loyalty.
         */
        public static void save(int bonusTypeId) {
            Settings.putInt(CUSTOMER_BONUS_TYPE, bonusTypeId);
        }

        public static boolean isLoyalty() {
            return load() == Loyalty;
        }

        public static boolean isStoreCredit() {
            return load() == StoreCredit;
        }

        /**
         * Only Loyalty and StoreCredit are offered for display, not Deposit or All.
         */
        public static List<BonusType> getAvailableForDisplay() {
            return Arrays.asList(Loyalty, StoreCredit);
        }

        @Override
        public String toString() {
            return mTitleResId != 0 ?
                    LocalizationManager.getString(mTitleResId) :
                    super.toString();
        }
    }
}

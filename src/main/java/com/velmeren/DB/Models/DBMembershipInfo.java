/*
 * Stores one customer's membership, recurring or subscription product record as a synced
 * ActiveAndroid row, and caches its product and customer once they are looked up. Static helpers
 * build SQL filters for one customer or a family, excluding subscription products. They then run
 * existence checks or list queries for active or failed records. Family status combines the
 * per-customer answers, where a failed member outranks an active one. Balance updates parse a JSON
 * list of changes and apply a caller-supplied operation to each matching record, all inside one
 * database transaction.
 */
package com.velmeren.DB.Models;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.DBManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBMembershipInfo", id = "_id")
public class DBMembershipInfo extends SyncableEntity {

    public enum ProductType {
        Recurring(1),
        Membership(2),
        Subscription(3);

        private final int id;

        ProductType(int id) {
            this.id = id;
        }

        public int getId() { return id; }

        /**
         * Falls back to Membership for any id that matches no constant, so an unknown stored value
         * such as 7 reads as Membership and never as null.
         */
        public static ProductType getById(int id) {
            for (ProductType type : ProductType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return Membership;
        }
    }

    public enum Status {
        Active (R.color.status_active, R.string.membership_is_active),
        Paused(R.color.status_paused, R.string.membership_is_paused),
        Expired(R.color.status_inactive, R.string.membership_is_expired),
        Failed(R.color.status_inactive, R.string.membership_is_failed),
        Cancelled(R.color.status_inactive, R.string.membership_is_cancelled),
        Suspended(R.color.status_attention, R.string.membership_is_suspended),
        Future(R.color.status_attention, R.string.membership_future);

        private final int colorResId;
        private final int descriptionId;

        Status(int colorResId, int descriptionId) {
            this.colorResId = colorResId;
            this.descriptionId = descriptionId;
        }

        public int getDescriptionId() {
            return descriptionId;
        }

        public int getColor(Context context) {
            return ContextCompat.getColor(context, colorResId);
        }

        /**
         * A null, empty or unrecognised status string gets the transparent colour instead of
         * failing, because fromString returns null for those.
         */
        public static int getColor(Context context, String status) {
            Status membershipStatus = Status.fromString(status);
            if(membershipStatus != null) {
                return  membershipStatus.getColor(context);
            }
            return ContextCompat.getColor(context, R.color.status_transparent);
        }

        /**
         * Matches the enum constant name ignoring case, so "failed" and "FAILED" both give Failed.
         * An empty or unknown string gives null.
         */
        public static Status fromString(String status) {
            if (TextUtils.isEmpty(status)) { return null; }

            for (Status membershipStatus : Status.values()) {
                if (membershipStatus.name().equalsIgnoreCase(status)) {
                    return membershipStatus;
                }
            }

            return null;
        }
    }

    @Column public String membershipId;
    /**
     * Filled from the session at construction, so new rows belong to the current company;
     * isSharedMembership compares against this value.
     */
    @Column public Integer companyId = UserSession.getInstance().getCurrentCompanyId();
    @Column public Integer productId;
    @Column public String name;
    @Column public Integer orderId;
    @Column public Integer orderItemId;
    @Column public Integer customerId;
    @Column public Integer employeeId;
    @Column public String type;
    @Column public double price;
    @Column public Double fixedFee;
    @Column public Double lateFee;
    @Column public Integer lateFeeWindow;
    @Column public String frequency;
    @Column public Integer frequencyTypeId;
    @Column public String frequencyType;
    @Column public Integer customFrequencyValue;
    @Column public Integer term;
    @Column public String termFull;
    @Column public Date startDate;
    @Column public Integer creditCardTokenId;
    @Column public Date finishDate;
    @Column public Date nextChargeDate;
    @Column public String status;
    @Column public boolean isActive;
    @Column public boolean isFinished;
    @Column public boolean isCancelled;
    @Column public boolean isMembership;
    @Column public boolean isFullPaid;
    @Column public Integer productTypeId;
    /**
     * Set when the object is built, not when it is saved.
     */
    @Column public Date createdDate = DateUtil.sqlNow();
    @Column public boolean autoRenew;
    @Column public String stopReason;
    @Column public String productDiscountCode;
    @Column public String serviceDiscountCode;
    @Column public boolean allowBalanceAccumulation;
    @Column public Double splitWithOtherStores;
    @Column public Double balance;
    @Column public boolean createVoucher;
    @Column public Integer voucherExpirationTerm;

    private DBProductService mProductService;
    private DBCustomer mCustomer;

    /**
     * A null companyId counts as not shared; only a set id that differs from the session's current
     * company gives true.
     */
    public boolean isSharedMembership() {
        return companyId != null && !companyId.equals(UserSession.getInstance().getCurrentCompanyId());
    }

    /**
     * Falls back to the product's name when the stored name is empty. It can still return null or
     * empty when no product can be loaded.
     */
    public String getName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        restoreNameIfNeeded();
        return name;
    }

    public DBProductService getProductService() {
        // Loads the product once and keeps it, so later changes to productId alone do not refresh
        // the cache; setProductService updates both together.
        if (mProductService == null && isValidEntityId(productId)) {
            mProductService = DBProductService.findById(DBProductService.class, productId);
        }
        return mProductService;
    }

    /**
     * A null product is ignored. productTypeId is only set for membership products; for any other
     * product the existing value stays unchanged.
     */
    public void setProductService(DBProductService productService) {
        if (productService == null) {
            return;
        }
        mProductService = productService;
        productId = productService.id;

        if (productService.isMembership()) {
            productTypeId = ProductType.Membership.getId();
        }
    }

    /**
     * A missing term reads as 0.
     */
    public int getTerm() {
        return term == null ? 0 : term;
    }

    public void restoreNameIfNeeded() {
        if (!TextUtils.isEmpty(name)) {
            return;
        }

        DBProductService productService = getProductService();
        if (productService != null && productService.name != null) {
            name = productService.name;
        }
    }

    public DBCustomer getCustomer() {
        if (mCustomer == null && isValidEntityId(customerId)) {
            mCustomer = DBCustomer.findById(DBCustomer.class, customerId);
        }
        return mCustomer;
    }

    /**
     * The customer must be non-null. Active takes priority over Failed, and null means neither
     * applies.
     */
    public static Status getStatus(DBCustomer customer) {
        Status familyStatus = null;

        if (customer.hasActiveMembership()) {
            familyStatus = Status.Active;
        }
        else if (customer.hasFailedMembership()) {
            familyStatus = Status.Failed;
        }

        return familyStatus;
    }

    /**
     * Any family member whose status is Failed returns Failed at once, even if others are active.
     * For members giving [Active, Failed] the result is Failed. Otherwise any active member gives
     * Active, and with no signal from members the customer's own status is used.
     */
    public static Status getFamilyStatus(DBCustomer customer) {
        if (customer == null) { return null; }

        List<DBCustomer> familyMembers = customer.getFamilyMembers(false);
        if (familyMembers == null || familyMembers.isEmpty()) {
            return getStatus(customer);
        }

        boolean hasActive = false;
        for (DBCustomer familyMember : familyMembers) {
            Status status = getStatus(familyMember);
            if (status == Status.Failed) {
                return Status.Failed;
            } else if (status == Status.Active) {
                hasActive = true;
            }
        }

        if (hasActive) {
            return Status.Active;
        }

        return getStatus(customer);
    }

    /**
     * Returns null when the customer is not valid; callers treat null as "no rows" rather than
     * running an unfiltered query.
     */
    private static From activeMembershipsForCustomerQuery(DBCustomer customer, ProductType productType) {
        String customerClause = DBMembershipInfo.getCustomerMembershipsClause(customer);
        if (TextUtils.isEmpty(customerClause)) { return null; }

        From query = new Select().from(DBMembershipInfo.class)
                .where(customerClause)
                .and("isDeleted = 0")
                .and("isActive = 1");

        if (productType != null) {
            // The customer clause already excludes Subscription, so asking for Subscription here
            // can match no row.
            query = query.and("productTypeId = ?", productType.getId());
        }

        return query;
    }

    public static boolean existsActiveForCustomer(DBCustomer customer, ProductType productType) {
        From query = activeMembershipsForCustomerQuery(customer, productType);
        if (query == null) { return false; }

        return query.exists();
    }

    /**
     * Checks the customer's own id plus the parent's id when it is valid, so a child sees the
     * parent's active memberships. The ids are bound as parameters to an IN clause with one
     * placeholder per id.
     */
    public static boolean existsActiveWithParent(DBCustomer customer, ProductType productType) {
        if (!DBCustomer.isValidSyncedCustomer(customer)) { return false; }

        List<Integer> customerIds = new ArrayList<>();
        customerIds.add(customer.id);

        if(isValidEntityId(customer.parentCustomerId)) {
            customerIds.add(customer.parentCustomerId);
        }

        From query = new Select().from(DBMembershipInfo.class)
                .where("isDeleted = 0")
                .and("isActive = 1")
                .and("productTypeId != ?", ProductType.Subscription.getId())
                .and(DBManager.buildInClause("customerId", customerIds.size()), customerIds.toArray());

        if (productType != null) {
            query.and("productTypeId = ?", productType.getId());
        }

        return query.exists();
    }

    /**
     * Failure is read from the status text equal to the enum name "Failed", not from isActive, so
     * a failed record is found whatever its active flag.
     */
    public static boolean existsFailedForCustomer(DBCustomer customer, ProductType productType) {
        String customerClause = DBMembershipInfo.getCustomerMembershipsClause(customer);
        if (TextUtils.isEmpty(customerClause)) { return false; }

        From query = new Select().from(DBMembershipInfo.class)
                .where(customerClause)
                .and("isDeleted = 0")
                .and("status = ?", Status.Failed.name());

        if (productType != null) {
            query = query.and("productTypeId = ?", productType.getId());
        }

        return query.exists();
    }

    public static List<DBMembershipInfo> getActiveForCustomer(DBCustomer customer, ProductType productType) {
        From query = activeMembershipsForCustomerQuery(customer, productType);
        if (query == null) { return new ArrayList<>(); }

        return query.execute();
    }

    /**
     * A customer with a parent is filtered on their own records only. Otherwise the filter covers
     * the family member list, and is null when no member is a valid synced customer.
     */
    public static String getFamilyMembershipsClause(DBCustomer customer) {
        if (!DBCustomer.isValidCustomer(customer)) { return null; }

        // If customer has parent return his membership clause
        if (customer.hasParent()) {
            return DBMembershipInfo.getCustomerMembershipsClause(customer);
        }

        List<DBCustomer> familyMembers = customer.getFamilyMembers(false);
        return DBMembershipInfo.getCustomerMembershipsClause(familyMembers);
    }

    public static String getCustomerMembershipsClause(DBCustomer customer) {
        if (!DBCustomer.isValidCustomer(customer)) { return null; }

        // Locale.US keeps the digits ASCII so the SQL stays valid. For customer id 42 this gives
        // "...productTypeId != 3 AND DBMembershipInfo.customerId = 42".
        return String.format(Locale.US,
                "DBMembershipInfo.productTypeId != %d AND DBMembershipInfo.customerId = %d",
                ProductType.Subscription.getId(),
                customer.id);
    }

    /**
     * Only valid synced members contribute ids, and null is returned if none do. Members 5 and 9
     * give "customerId IN (5,9)".
     */
    public static String getCustomerMembershipsClause(List<DBCustomer> familyMembers) {
        if (familyMembers == null || familyMembers.isEmpty()) { return null; }

        List<Integer> ids = new ArrayList<>();
        for (DBCustomer familyMember : familyMembers) {
            if (DBCustomer.isValidSyncedCustomer(familyMember)) {
                ids.add(familyMember.id);
            }
        }

        if (ids.isEmpty()) { return null; }

        String idsString = ListHelper.join(ids, ",");
        return String.format(Locale.US,
                "DBMembershipInfo.productTypeId != %d AND DBMembershipInfo.customerId IN (%s)",
                ProductType.Subscription.getId(),
                idsString);
    }

    /**
     * Requires a synced customer, which is stricter than the single-customer query, which only
     * requires a valid one.
     */
    private static From activeMembershipsForFamilyQuery(DBCustomer customer, ProductType productType) {
        if (!DBCustomer.isValidSyncedCustomer(customer)) { return null; }

        List<DBCustomer> familyMembers = customer.getFamilyMembers(false);
        String customerClause = DBMembershipInfo.getCustomerMembershipsClause(familyMembers);
        if (TextUtils.isEmpty(customerClause)) { return null; }

        From query = new Select().from(DBMembershipInfo.class)
                .where(customerClause)
                .and("isDeleted = 0")
                .and("isActive = 1");

        if (productType != null) {
            query = query.and("productTypeId = ?", productType.getId());
        }

        return query;
    }

    public static List<DBMembershipInfo> getActiveForFamily(DBCustomer customer, ProductType productType) {
        From query = activeMembershipsForFamilyQuery(customer, productType);
        if (query == null) { return new ArrayList<>(); }

        return query.execute();
    }

    public static DBMembershipInfo findByMembershipId(String membershipId) {
        if (membershipId == null) {
            return null;
        }

        return new Select().from(DBMembershipInfo.class)
                .where("membershipId = ?", membershipId)
                .executeSingle();
    }

    /**
     * Refunds the remaining balance (0 when unset) when the company has the membership payment
     * method enabled, and otherwise the record's full price.
     */
    public static double getAmountForRefund(DBMembershipInfo info) {
        boolean useBalance = PaymentMethod.Type.Membership.isEnabled(DBCompany.currentCompany());
        double balance = info.getBalance();

        return useBalance ?  balance : info.price;
    }

    /**
     * Builds "Customer Name - Product(balance)", using empty text for a missing customer or name
     * and a zero balance when unset.
     */
    public String getDescription() {
        DBCustomer customer = getCustomer();
        String name = getName();

        return String.format("%s - %s(%s)",
                (customer == null ? "" : customer.getFullName()),
                (name != null ? name : ""),
                Money.formatCurrency(getBalance()));
    }

    /**
     * Copies only the customer and balance. All other fields, including companyId and createdDate,
     * take the constructor defaults.
     */
    public static DBMembershipInfo createForStartNew(DBMembershipInfo membership) {
        DBMembershipInfo newMembership = new DBMembershipInfo();
        if(membership != null) {
            newMembership.customerId = membership.customerId;
            newMembership.balance = membership.getBalance();
        }

        return newMembership;
    }

    public double getBalance() {
        return this.balance == null ? 0 : this.balance;
    }

    /**
     * currentBalance may be null for a record that never had a balance, so implementations must
     * handle null.
     */
    public interface BalanceOperation {
        Double apply(Double currentBalance, Double amount);
    }

    /**
     * Expects a JSON array of objects holding an int "membershipId" and a double "amount". An
     * entry missing those fields, or naming an unknown row, is logged and skipped while the rest
     * still apply. An element that is not an object throws from getJSONObject outside the inner
     * try, so the finally block ends the transaction without marking success. All earlier updates
     * are then rolled back and the outer catch logs the error.
     */
    public static void updateMembershipBalances(String transactionValue, BalanceOperation operation) {
        if (TextUtils.isEmpty(transactionValue)) { return; }

        try {
            JSONArray transactions = new JSONArray(transactionValue);
            ActiveAndroid.beginTransaction();
            try {
                for (int i = 0; i < transactions.length(); i++) {

                    JSONObject jsonObject = transactions.getJSONObject(i);

                    final int membershipId;
                    final double amount;

                    try {
                        membershipId = jsonObject.getInt("membershipId");
                        amount = jsonObject.getDouble("amount");
                    } catch (JSONException e) {
                        LogManager.log("TransactionParse", "Failed to parse one transaction object", e);
                        continue;
                    }

                    DBMembershipInfo membershipInfo = DBMembershipInfo.findById(DBMembershipInfo.class, membershipId);
                    if (membershipInfo == null) {
                        LogManager.log("TransactionParse", "MembershipInfo not found for id: " + membershipId);
                        continue;
                    }

                    // The stored balance is passed as-is, possibly null, and whatever the
                    // operation returns replaces it.
                    membershipInfo.balance = operation.apply(membershipInfo.balance, amount);
                    membershipInfo.saveWithoutRelations();
                }
                // Marked successful only after every entry has been handled, so an exception
                // thrown mid-loop, including one from the operation, discards all of this call's
                // balance changes.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
        } catch (JSONException e) {
            LogManager.log("TransactionParse", "Failed to parse transaction data", e);
        }
    }

    /**
     * fromId returns null for an id outside 0 to 3, unlike ProductType.getById, which falls back
     * to a default.
     */
    public enum MembershipBalanceAction {
        KEEP_ON_OLD (0, R.string.balance_action_keep_on_old),
        TRANSFER_TO_CREDIT (1, R.string.balance_action_transfer_to_credit),
        TRANSFER_TO_NEW_NOW (2, R.string.balance_action_transfer_to_new_now),
        TRANSFER_TO_NEW_ON_ACTIVATION (3, R.string.balance_action_transfer_to_new_on_activation);

        public static MembershipBalanceAction fromId(int id) {
            for (MembershipBalanceAction action : MembershipBalanceAction.values()) {
                if (action.id == id) {
                    return action;
                }
            }

            return null;
        }

        /*
         * Properties
         */
        private final int id;
        private final int titleResId;

        /*
         * Constructor
         */
        MembershipBalanceAction(int id, int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        public int getId() { return this.id; }
        public int getTitleResId() { return this.titleResId; }


        @Override
        public String toString() {
            // Returns the localised title, so anywhere the action is turned into text it shows
            // that title instead of the constant name.
            return LocalizationManager.getString(this.titleResId);
        }
    }
}

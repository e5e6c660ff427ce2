/*
 * Holds a customer's identity, contact details, loyalty and reward data, and upcoming-appointment
 * text for display. It is built from a phone number alone, from an order's customer snapshot, or
 * from a DBCustomer plus optional order info. Loyalty data goes into a nested LoyaltyInfo only
 * when the source reports a valid reward, or, under the built-in loyalty program, as a zero
 * balance for a customer without an id. Static helpers turn reward lists into DBDiscount lists:
 * one picks existing discounts whose externalId matches a reward uid, and the other builds pseudo
 * discounts with negative ids.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class CustomerInfo {

    /**
     * The static initializer captures this value once, when the class is initialized; isValidName
     * treats a name equal to it as missing.
     */
    public static String UNREGISTERED = LocalizationManager.getString(R.string.loyalty_unregistered);

    private Integer    customerId;
    private String     customerFirstName;
    private String     customerLastName;
    private String     customerCellPhone;
    private String     customerEmail;
    /**
     * Stays null when no reward data applies; toString and callers of getLoyaltyInfo must allow
     * for that.
     */
    private LoyaltyInfo loyaltyInfo;
    private String thanxUserId;
    private String thanxRewardId;

    private boolean mIsUpcomingAppointmentVisible;
    private String mNextAppointmentCustomer;
    private String mNextAppointmentService;
    private String mNextAppointmentEmployee;
    private String mNextAppointmentDate;

    /**
     * Indicates that loyalty reward data has already been checked (if applicable)
     */
    private boolean rewardCheckCompleted;

    /**
     * Only the DBCustomer constructor sets this, so instances built any other way report false.
     */
    private boolean mValidCustomer;

    /**
     * Mutable loyalty snapshot with public fields; the first two constructors default bonusType to
     * Loyalty.
     */
    public static class LoyaltyInfo {
        public DBCustomer.BonusType bonusType;
        public String accountNumber;
        public String customerFirstName;
        public String customerLastName;
        public Double availableAmount;
        public Double pointsBalance;
        public Double pointsUntilNextReward;
        public String rewardDescription;
        public List<RewardInfo> rewards;
        public AccountInfo accountInfo;

        public LoyaltyInfo() {
            this.bonusType = DBCustomer.BonusType.Loyalty;
        }

        public LoyaltyInfo(String accountNumber, Double availableAmount, Double pointsBalance) {
            this.accountNumber = accountNumber;
            this.availableAmount = availableAmount;
            this.pointsBalance = pointsBalance;
            this.bonusType = DBCustomer.BonusType.Loyalty;
        }

        public LoyaltyInfo(String accountNumber, Double availableAmount, Double pointsBalance, DBCustomer.BonusType bonusType) {
            this.accountNumber = accountNumber;
            this.availableAmount = availableAmount;
            this.pointsBalance = pointsBalance;
            this.bonusType = bonusType;
        }

        /**
         * Delegates the check on availableAmount to DBOrder.OrderCustomerInfo.isValidReward.
         */
        public boolean hasValidReward() {
            return DBOrder.OrderCustomerInfo.isValidReward(availableAmount);
        }

        /**
         * Checks only the first name; the last name is not considered.
         */
        public boolean hasValidCustomerName() {
            return isValidName(customerFirstName);
        }

        /**
         * Rejects null, empty, and the UNREGISTERED placeholder, so "" and UNREGISTERED both give
         * false. It is package-private static so that getCustomerName can reuse it.
         */
        static boolean isValidName(String value) {
            return !TextUtils.isEmpty(value) && !value.equals(UNREGISTERED);
        }

        /**
         * A null response clears any earlier accountInfo instead of keeping it.
         */
        public void setAccountInfo(ThanxManager.UserResponse userResponse) {
            if (userResponse == null) {
                accountInfo = null;
            } else {
                accountInfo = new AccountInfo(userResponse);
            }
        }
    }

    public static class AccountInfo {
        @Expose
        public ThanxManager.User user;
        @Expose
        public ThanxManager.Account account;
        @Expose
        public ThanxManager.Tier tier;

        public AccountInfo() { }

        /**
         * Copies the three references without checking them, so a null userResponse throws here;
         * setAccountInfo guards against that case.
         */
        public AccountInfo(ThanxManager.UserResponse userResponse) {
            this.user = userResponse.user;
            this.account = userResponse.account;
            this.tier = userResponse.tier;
        }
    }

    /**
     * amount is primitive and defaults to 0; a null pointCost means the affordability filter in
     * getRewardDiscounts never skips this reward.
     */
    public static class RewardInfo {
        public String uid;
        public String redemptionUid;
        public String name;
        public String description;
        public double amount;
        public Integer pointCost;
        public boolean requireExchange;

        public RewardInfo() { }

        public RewardInfo(String uid, String redemptionUid, String name, String description, double amount, Integer pointCost, boolean requireExchange) {
            this.uid = uid;
            this.redemptionUid = redemptionUid;
            this.name = name;
            this.description = description;
            this.amount = amount;
            this.pointCost = pointCost;
            this.requireExchange = requireExchange;
        }
    }

    public CustomerInfo() { }

    /**
     * Only the phone is set; loyaltyInfo stays null and isValidCustomer returns false.
     */
    public CustomerInfo(String cellPhone) {
        this();
        customerCellPhone = cellPhone;
    }

    /**
     * customerId stays null here. Loyalty info is created only for a valid reward, and the order's
     * cell phone is used as the account number.
     */
    public CustomerInfo(DBOrder.OrderCustomerInfo customerInfo) {
        this();

        customerCellPhone = customerInfo.cellPhone;
        customerFirstName = customerInfo.firstName;
        customerLastName = customerInfo.lastName;
        customerEmail = customerInfo.email;

        thanxUserId = customerInfo.thanxUserId;
        thanxRewardId = customerInfo.thanxRewardId;

        if (customerInfo.hasValidReward()) {
            loyaltyInfo = new LoyaltyInfo(customerInfo.cellPhone, customerInfo.rewardAmount, customerInfo.pointsBalance);
            loyaltyInfo.rewards = customerInfo.getRewards();
            loyaltyInfo.accountInfo = customerInfo.getAccountInfo();
        }
    }

    /**
     * Calling this(customer.cellPhone) sets the phone first. orderInfo may be null, in which case
     * the Thanx ids and the order reward data are skipped.
     */
    public CustomerInfo(DBCustomer customer, DBOrder.OrderCustomerInfo orderInfo) {
        this(customer.cellPhone);

        customerId = customer.id;
        customerFirstName = customer.firstName;
        customerLastName = customer.lastName;
        customerEmail = customer.email;
        mValidCustomer = DBCustomer.isValidCustomer(customer);

        if (orderInfo != null) {
            thanxUserId = orderInfo.thanxUserId;
            thanxRewardId = orderInfo.thanxRewardId;
        }

        // When both conditions could hold, this first branch wins, the order's reward data is
        // ignored, and pointsBalance is left null.
        if (customer.id == null && DBLoyaltyProgram.isBuiltIn()) {
            // loyalty information is applicable only for non-existent customers when the built-in loyalty program is enabled
            loyaltyInfo = new LoyaltyInfo(customer.cellPhone, 0.0, null);
        } else if (orderInfo != null && orderInfo.hasValidReward()) {
            // The account number comes from orderInfo.cellPhone, not customer.cellPhone.
            loyaltyInfo = new LoyaltyInfo(orderInfo.cellPhone, orderInfo.rewardAmount, orderInfo.pointsBalance);
            loyaltyInfo.rewards = orderInfo.getRewards();
            loyaltyInfo.accountInfo = orderInfo.getAccountInfo();
        }
    }

    public boolean isValidCustomer() {
        return mValidCustomer;
    }

    public void setUpcomingAppointmentVisible(boolean upcomingAppointmentVisible) {
        mIsUpcomingAppointmentVisible = upcomingAppointmentVisible;
    }

    public void setNextAppointmentCustomer(String nextAppointmentCustomer) {
        mNextAppointmentCustomer = nextAppointmentCustomer;
    }

    public void setNextAppointmentService(String nextAppointmentService) {
        mNextAppointmentService = nextAppointmentService;
    }

    public void setNextAppointmentEmployee(String nextAppointmentEmployee) {
        mNextAppointmentEmployee = nextAppointmentEmployee;
    }

    public void setNextAppointmentDate(String nextAppointmentDate) {
        mNextAppointmentDate = nextAppointmentDate;
    }

    public String getThanxUserId() {
        return thanxUserId;
    }

    public String getThanxRewardId() {
        return thanxRewardId;
    }

    public void setThanxUserId(String thanxUserId) {
        this.thanxUserId = thanxUserId;
    }

    public void setThanxRewardId(String thanxRewardId) {
        this.thanxRewardId = thanxRewardId;
    }

    public boolean isUpcomingAppointmentVisible() {
        return mIsUpcomingAppointmentVisible;
    }

    public String getNextAppointmentDate() {
        return mNextAppointmentDate;
    }

    public String getNextAppointmentEmployee() {
        return mNextAppointmentEmployee;
    }

    public String getNextAppointmentService() {
        return mNextAppointmentService;
    }

    public String getNextAppointmentCustomer() {
        return mNextAppointmentCustomer;
    }

    public boolean isRewardCheckCompleted() {
        return rewardCheckCompleted;
    }

    public void setRewardCheckCompleted(boolean rewardCheckCompleted) {
        this.rewardCheckCompleted = rewardCheckCompleted;
    }

    public void setCustomerCellPhone(String cellPhone) {
        this.customerCellPhone = cellPhone;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    /**
     * Each part is added only if isValidName accepts it. First "Ann" and last "Lee" give "Ann
     * Lee"; an invalid first name with last "Lee" gives " Lee"; both invalid give "".
     */
    public String getCustomerName() {
        String result = "";

        if (LoyaltyInfo.isValidName(customerFirstName)) {
            result = customerFirstName;
        }

        if (LoyaltyInfo.isValidName(customerLastName)) {
            result += " " + customerLastName;
        }

        return result;
    }

    public void setCustomerName(String firstName, String lastName) {
        customerFirstName = firstName;
        customerLastName = lastName;
    }

    public String getFirstName() {
        return customerFirstName;
    }

    public String getLastName() {
        return customerLastName;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getCustomerCellPhone() {
        return customerCellPhone;
    }

    @Override
    public String toString() {
        // hashCode is not overridden here, so the prefix uses the identity hash. Null values,
        // including the loyalty amounts when loyaltyInfo is null, print as "null".
        return String.format("%s:%s:c:%s:r:%s:p:%s:%s:%s",
                this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()),
                customerId,
                customerCellPhone,
                loyaltyInfo != null ? loyaltyInfo.availableAmount : null,
                loyaltyInfo != null ? loyaltyInfo.pointsBalance : null,
                customerFirstName,
                customerLastName
        );
    }

    public LoyaltyInfo getLoyaltyInfo() {
        return loyaltyInfo;
    }

    public void setLoyaltyInfo(LoyaltyInfo loyaltyInfo) {
        this.loyaltyInfo = loyaltyInfo;
    }

    /**
     * Returns null for a null or empty list and delegates otherwise to ListHelper.firstOrDefault.
     * Rewards with an empty uid never match, and a null uid argument matches nothing because
     * equals(null) is false.
     */
    public static RewardInfo getRewardByUId(List<RewardInfo> rewards, final String uid) {
        if (rewards == null || rewards.isEmpty()) {
            return null;
        }
        return ListHelper.firstOrDefault(rewards, new ListHelper.ItemDelegate<RewardInfo, Boolean>() {
            @Override public Boolean getItem(RewardInfo reward) {
                return !TextUtils.isEmpty(reward.uid) && reward.uid.equals(uid);
            }
        });
    }

    /**
     * Keeps the discounts whose non-empty externalId equals some reward uid. Either list being
     * null yields a new empty list, and every discount scans the whole reward list.
     */
    public static List<DBDiscount> getRewardDiscounts(List<DBDiscount> allDiscounts, final List<RewardInfo> currentRewards) {
        if (allDiscounts == null || currentRewards == null) {
            return new ArrayList<>();
        }
        List<DBDiscount> rewardDiscounts = ListHelper.filter(
                allDiscounts, discount -> {
                    if (TextUtils.isEmpty(discount.externalId)) {
                        return false;
                    }
                    RewardInfo reward = getRewardByUId(currentRewards, discount.externalId);
                    return reward != null;
                });
        return rewardDiscounts;
    }

    /**
     * Returns a list of pseudo reward-discount objects based on a list of rewards of a thanx program
     */
    public static List<DBDiscount> getRewardDiscounts(Double pointsBalance, List<RewardInfo> currentRewards) {
        // A null reward list yields an empty list; a null pointsBalance turns off the
        // affordability filter.
        if (currentRewards == null) {
            return new ArrayList<>();
        }

        List<DBDiscount> discounts = new ArrayList<>();

        // Ids count down from -1 and are used only by rewards that are kept. With balance 100 and
        // costs 50, 200, 30, the rewards get -1, then a skip, then -2.
        int i = -1;
        for (RewardInfo item : currentRewards) {
            // The comparison is strict, so a reward costing exactly the balance is kept; the
            // Integer and Double are unboxed for the comparison.
            if (pointsBalance != null && item.pointCost != null && item.pointCost > pointsBalance) {
                continue;
            }

            DBDiscount discount = new DBDiscount(item.amount, DBDiscount.AmountType.Amount, item.name, item.uid);
            discount.id = i;
            // This overwrites externalId with the reward description, so it no longer holds the
            // uid passed to the constructor.
            discount.externalId = item.description;
            discount.availableOnRegister = true;
            discount.discountSourceId = 0;
            discount.pointCost = item.pointCost;

            discounts.add(discount);

            i--;
        }
        return discounts;
    }
}

/*
 * Stores the loyalty program configuration as an ActiveAndroid row and answers static questions
 * about the newest enabled program, which is held in a static cache. Provider and redemption type
 * are stored as integer ids and mapped to enums; a null or unknown id maps to None or Tender.
 * formatReward builds the reward text from the provider and the display settings. getExchangeRate
 * parses the JSON timeframe settings once and scales the base exchange rate by the multiplier of
 * the best matching timeframe and by the highest matching lead-source-group multiplier. Saving any
 * row clears the cache, so the next currentProgram call queries the table again.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Table(id = "_id", name = "DBLoyaltyProgram")
public class DBLoyaltyProgram extends SyncableEntity {

    public static final String BIRTHDAY_REWARD_KEYWORD = "birthday";
    private static final double DEFAULT_REWARD_POINTS_CONVERSION_RATE = 1.0;
    public static final String EMPTY_PROGRAM_NAME_PLACEHOLDER = "Loyalty";

    @Column
    public boolean enabled;
    @Column
    public boolean showPointsOnCustomerReceipts;
    @Column
    public boolean includeProductSaleForPoint;
    @Column
    public boolean includeServiceSaleForPoints;
    @Column
    public boolean deductPointsOnRefund;
    @Column
    public String by;
    @Column
    public Double rewardPointsConversionRate;
    @Column
    public double minimalRedeemableAmount;
    @Column
    public Double maxRedeemableAmount;
    @Column
    public String programName;
    @Column
    public Integer loyaltyProvider;
    @Column
    public Integer companyId;
    @Column
    public int redemptionType;
    @Column
    public double dollarsForPurchase;
    @Column
    public double exchangeRate;
    @Column
    public Integer pointsForPurchase;
    @Column
    public Integer pointsForSignup;
    @Column
    public String timeframeSettings;

    /**
     * Shared by every static helper and cleared by clearCache and saveWithoutRelations. A null
     * query result is not cached, so while no enabled row exists each call runs the query again.
     */
    private static DBLoyaltyProgram sCurrentProgram;
    /**
     * Parsed from timeframeSettings on first use and then reused until
     * resetLoyaltyTimeFrameSettings clears it; timeframeSettings changes are not seen before that.
     */
    private LoyaltyTimeFrameSettings mLoyaltyTimeFrameSettings;

    public static DBLoyaltyProgram currentProgram() {
        if (sCurrentProgram != null) {
            return sCurrentProgram;
        }

        // If several rows are enabled, ordering by _id descending picks the one with the highest
        // _id.
        sCurrentProgram = new Select()
                .from(DBLoyaltyProgram.class)
                .where("enabled = 1")
                .orderBy("_id DESC")
                .executeSingle();

        return sCurrentProgram;
    }

    public static void clearCache() {
        sCurrentProgram = null;
    }

    /**
     * A null program matches no provider, so every isX check returns false when no enabled program
     * exists.
     */
    private static boolean checkProvider(DBLoyaltyProgram loyaltyProgram, Provider provider) {
        return loyaltyProgram != null && loyaltyProgram.getProvider() == provider;
    }

    public static boolean isBuiltIn(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.BuiltIn);
    }

    public static boolean isBuiltIn() {
        return isBuiltIn(currentProgram());
    }

    public static boolean isSynergy() {
        return isSynergy(currentProgram());
    }

    public static boolean isSynergy(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.Synergy);
    }

    public static boolean isSumup() {
        return isSumup(currentProgram());
    }

    public static boolean isSumup(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.Sumup);
    }

    public static boolean isPunchh() {
        return isPunchh(currentProgram());
    }

    public static boolean isPunchh(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.Punchh);
    }

    public static boolean isThanx() {
        return isThanx(currentProgram());
    }

    public static boolean isThanx(DBLoyaltyProgram loyaltyProgram) {
        return checkProvider(loyaltyProgram, Provider.Thanx);
    }

    public static boolean requiresPointsCalculation() {
        return requiresPointsCalculation(currentProgram());
    }

    public static boolean requiresPointsCalculation(DBLoyaltyProgram loyaltyProgram) {
        // Null gives false; otherwise only BuiltIn and Sumup providers return true.
        return loyaltyProgram != null && loyaltyProgram.getProvider().requiresPointsCalculation();
    }

    public static boolean isPointBasedDiscount() {
        return isPointBasedDiscount(currentProgram());
    }

    /**
     * Sumup, Punchh and Thanx always count as point based; BuiltIn counts only when its redemption
     * type id is 2 (PointBasedDiscount).
     */
    public static boolean isPointBasedDiscount(DBLoyaltyProgram loyaltyProgram) {
        return isSumup(loyaltyProgram)
                || isPunchh(loyaltyProgram)
                || isThanx(loyaltyProgram)
                || (isBuiltIn(loyaltyProgram) && loyaltyProgram.getRedemptionType() == RedemptionType.PointBasedDiscount);
    }

    public static String getCurrentProgramName() {
        return getCurrentProgramName(LocalizationManager.getString(R.string.payment_method_RewardPoints));
    }

    /**
     * All three conditions must hold, so a Synergy program never applies before payment even
     * though it applies as a discount.
     */
    public static boolean shouldApplyBeforePayment() {
        return isBuiltIn()
                && Settings.getBool("APPLY_LOYALTY_PROGRAM_BEFORE_PAYMENT")
                && shouldApplyAsDiscount();
    }

    public static boolean shouldApplyAsDiscount() {
        DBLoyaltyProgram loyaltyProgram = currentProgram();
        if (loyaltyProgram == null) { return false; }

        // isBuiltIn() and isSynergy() read the same cached program fetched above, so both checks
        // see the same row.
        boolean isBuiltInDiscount = isBuiltIn() && loyaltyProgram.getRedemptionType() == RedemptionType.Discount;
        return isBuiltInDiscount || isSynergy();
    }

    /**
     * A null or empty programName falls back to defaultProgramName; the no-argument overload
     * passes the localized reward points string.
     */
    public static String getCurrentProgramName(String defaultProgramName) {
        DBLoyaltyProgram loyaltyProgram = currentProgram();
        if (loyaltyProgram != null && !TextUtils.isEmpty(loyaltyProgram.programName)) {
            return loyaltyProgram.programName;
        }
        return defaultProgramName;
    }

    public Provider getProvider() {
        return Provider.fromId(this.loyaltyProvider);
    }

    public RedemptionType getRedemptionType() {
        return RedemptionType.fromId(this.redemptionType);
    }

    /**
     * Null or zero is never redeemable. Non built-in providers accept any other value; built-in
     * needs at least minimalRedeemableAmount, e.g. a minimum of 5.0 rejects 4.99 and accepts 5.0.
     */
    public boolean isRewardRedeemable(Double rewardValue) {
        if (rewardValue == null || rewardValue == 0) return false;

        return !isBuiltIn(this) || rewardValue >= this.minimalRedeemableAmount;
    }

    /**
     * Built-in point-based programs show whole points. Built-in programs with
     * showPointsOnCustomerReceipts show currency when the order is complete and the reward is
     * redeemable, and points otherwise. A built-in program matching neither case falls through to
     * currency, as do Synergy, LevelUp and no program at all.
     */
    public static String formatReward(double rewardAmount, boolean uponOrderCompletion) {
        DBLoyaltyProgram loyaltyProgram = currentProgram();
        if (isBuiltIn(loyaltyProgram)) {
            if (isPointBasedDiscount(loyaltyProgram)) {
                return LocalizationManager.getString(R.string.customer_reward_points_format, (int)rewardAmount);
            } else if (loyaltyProgram.showPointsOnCustomerReceipts) {
                boolean showInDollars = uponOrderCompletion && loyaltyProgram.isRewardRedeemable(rewardAmount);
                if (showInDollars) {
                    return Money.formatCurrency(rewardAmount);
                } else {
                    // A null rate falls back to 1.0, so points equal the amount times 100: an
                    // amount of 1.25 shows as 125 points.
                    double conversionRate = loyaltyProgram.rewardPointsConversionRate != null ? loyaltyProgram.rewardPointsConversionRate : DEFAULT_REWARD_POINTS_CONVERSION_RATE;
                    // The int cast drops any fraction left after the multiplication.
                    return LocalizationManager.getString(R.string.customer_reward_points_format, (int)Money.multiply(rewardAmount * 100, conversionRate));
                }
            }
        } else if (isSumup(loyaltyProgram) || isPunchh(loyaltyProgram)) {
            // The int cast truncates, so 12.9 shows as 12 points.
            return LocalizationManager.getString(R.string.customer_reward_points_format, (int)rewardAmount);
        } else if (isThanx(loyaltyProgram)) {
            // Thanx shows two decimals; Locale.US keeps a dot as the separator on every device,
            // e.g. 3.456 becomes "3.46".
            return LocalizationManager.getString(R.string.customer_reward_points_format, String.format(Locale.US, "%.2f", rewardAmount));
        }
        return Money.formatCurrency(rewardAmount);
    }

    /**
     * When all three keys are null, or the settings cannot be parsed, the base exchangeRate is
     * returned unchanged.
     */
    public double getExchangeRate(Integer itemCategoryChecksum, Integer itemBrandId, String leadSourceGroupChecksum) {
        if (itemCategoryChecksum != null || itemBrandId != null || leadSourceGroupChecksum != null) {
            LoyaltyTimeFrameSettings loyaltyTimeFrameSettings = getLoyaltyTimeFrameSettings();
            if (loyaltyTimeFrameSettings != null) {
                // Both multipliers start at 1.0, so a factor that finds no match leaves the
                // product unchanged.
                double rewardsMultiplier = DEFAULT_REWARD_POINTS_CONVERSION_RATE;
                double leadSourceGroupMultiplier = DEFAULT_REWARD_POINTS_CONVERSION_RATE;
                LoyaltyTimeFrame currentTimeFrame = null;
                // HigherMultiplier settings rank ties by multiplier; any other priority ranks them
                // by type and duration.
                boolean multiplierPriority = loyaltyTimeFrameSettings.getTimeFramePriority() == TimeFramePriority.HigherMultiplier;
                List<LoyaltyTimeFrame> timeFrames = loyaltyTimeFrameSettings.getCompanyTimeFrames();
                for (LoyaltyTimeFrame timeFrame: timeFrames) {
                    if (!timeFrame.isActive()) { continue; }

                    double multiplier = timeFrame.mMultiplier;
                    // A lead-source match is used only when it beats the best lead-source
                    // multiplier so far; such a frame then skips the category and brand choice. A
                    // matching frame with a lower multiplier falls through to the general check
                    // below.
                    if (timeFrame.mLeadSourceGroups != null
                            && timeFrame.mLeadSourceGroups.contains(leadSourceGroupChecksum)
                            && multiplier > leadSourceGroupMultiplier) {
                        leadSourceGroupMultiplier = multiplier;
                        continue;
                    }

                    // A frame replaces the current winner only if it ranks strictly higher, so of
                    // equal frames the first in list order is kept; LeadSource-type frames never
                    // win here.
                    if (timeFrame.isHigherPriority(currentTimeFrame, multiplierPriority)
                        && timeFrame.getTimeFrameType() != TimeFrameType.LeadSource) {

                        // A null or empty category list matches any item.
                        boolean categoryApplies = timeFrame.mCategoryChecksums == null
                                || timeFrame.mCategoryChecksums.isEmpty()
                                || timeFrame.mCategoryChecksums.contains(itemCategoryChecksum);

                        // Brands are compared as checksums, so the brand id is converted through
                        // DBBrand first; a null or empty list matches any brand.
                        boolean brandApplies = timeFrame.mBrands == null
                                || timeFrame.mBrands.isEmpty()
                                || timeFrame.mBrands.contains(DBBrand.getChecksumForId(itemBrandId));

                        if (categoryApplies && brandApplies) {
                            currentTimeFrame = timeFrame;
                        }
                    }
                }
                if (currentTimeFrame != null) {
                    rewardsMultiplier = currentTimeFrame.mMultiplier;
                }

                // For example, a base rate of 2.0, a winning frame of 1.5 and a lead-source group
                // of 3.0 give 9.0; with no winner the middle factor stays 1.0.
                return this.exchangeRate * rewardsMultiplier * leadSourceGroupMultiplier;
            }
        }

        return this.exchangeRate;
    }

    /**
     * On a parse exception, null JSON or a missing "tf" list it returns null and leaves the field
     * empty, so the next call tries again and logs again. A successful parse logs every timeframe
     * once.
     */
    private LoyaltyTimeFrameSettings getLoyaltyTimeFrameSettings() {
        if (mLoyaltyTimeFrameSettings == null) {
            try {
                Gson gson = new Gson();
                mLoyaltyTimeFrameSettings = gson.fromJson(timeframeSettings, LoyaltyTimeFrameSettings.class);
            } catch (Exception e) {
                LogManager.log(e);
            }

            if (mLoyaltyTimeFrameSettings == null || mLoyaltyTimeFrameSettings.getTimeFrames() == null) {
                mLoyaltyTimeFrameSettings = null;
                return null;
            }

            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("Current loyalty timeframes:")
                .append(System.lineSeparator());
            // toString calls isActive and getCompanyRelevance, so the log shows the time and
            // company state at parse time, not at use time.
            for (LoyaltyTimeFrame timeFrame: mLoyaltyTimeFrameSettings.getTimeFrames()) {
                logBuilder.append(timeFrame.toString())
                        .append(System.lineSeparator());
            }
            LogManager.log(logBuilder.toString());
        }

        return mLoyaltyTimeFrameSettings;
    }

    public void resetLoyaltyTimeFrameSettings() {
        mLoyaltyTimeFrameSettings = null;
    }

    @Override
    public boolean saveWithoutRelations() {
        // The cache is cleared before the save even if this row is not the cached program, so the
        // next currentProgram call reloads whichever enabled row is newest.
        DBLoyaltyProgram.clearCache();
        return super.saveWithoutRelations();
    }

    /**
     * Ids match the integer stored in loyaltyProvider; fromId maps null or any unlisted id to
     * None.
     */
    public enum Provider {
        None(-1),
        BuiltIn(0),
        Synergy(1),
        LevelUp(30),
        Sumup(40),
        Punchh(50),
        Thanx(60),
        ;

        private final int mId;

        Provider(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static Provider fromId(Integer id) {
            if (id == null) {
                return None;
            }

            for (Provider provider: values()) {
                if (id.equals(provider.getId())) {
                    return provider;
                }
            }

            return None;
        }

        public boolean requiresPointsCalculation() {
            // Only BuiltIn and Sumup need points calculated.
            return Arrays.asList(BuiltIn, Sumup).contains(this);
        }
    }

    /**
     * Ids match the redemptionType column; a null or unknown id maps to Tender.
     */
    public enum RedemptionType {
        Tender(0),
        Discount(1),
        PointBasedDiscount(2),
        ;
        private final int mId;

        RedemptionType(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        public static RedemptionType fromId(Integer id) {
            if (id == null) {
                return Tender;
            }

            for (RedemptionType type: values()) {
                if (id.equals(type.getId())) {
                    return type;
                }
            }

            return Tender;
        }
    }

    /**
     * Read from the "p" JSON field; an unknown id ranks by DateRange.
     */
    public enum TimeFramePriority {
        DateRange(0),
        HigherMultiplier(1),
        ;

        int mId;

        TimeFramePriority(int id) {
            mId = id;
        }

        static TimeFramePriority fromId(int id) {
            for (TimeFramePriority type: values()) {
                if (id == type.mId) {
                    return type;
                }
            }

            return DateRange;
        }
    }

    /**
     * Gson target for the timeframeSettings JSON, keyed by the short names "p" and "tf"; the
     * priority enum is resolved once on first request.
     */
    public static class LoyaltyTimeFrameSettings {
        @SerializedName("p")
        private int mPriority;
        @SerializedName("tf")
        private List<LoyaltyTimeFrame> mTimeFrames;

        private TimeFramePriority mTimeFramePriority;

        TimeFramePriority getTimeFramePriority() {
            if (mTimeFramePriority == null) {
                mTimeFramePriority = TimeFramePriority.fromId(mPriority);
            }
            return mTimeFramePriority;
        }

        private List<LoyaltyTimeFrame> getTimeFrames() {
            return mTimeFrames;
        }

        /**
         * Keeps frames with no location list or one that contains the current company; all frames
         * are dropped when there is no current company, since they then report NotRelated.
         */
        private List<LoyaltyTimeFrame> getCompanyTimeFrames() {
            final List<LoyaltyTimeFrame.CompanyRelevance> applicableRelevances =
                    Arrays.asList(
                            LoyaltyTimeFrame.CompanyRelevance.ForAllCompanies,
                            LoyaltyTimeFrame.CompanyRelevance.ForSpecificCompany);
            return ListHelper.filter(getTimeFrames(), new ListHelper.ItemDelegate<LoyaltyTimeFrame, Boolean>() {
                @Override
                public Boolean getItem(LoyaltyTimeFrame item) {
                    return applicableRelevances.contains(item.getCompanyRelevance());
                }
            });
        }
    }

    /**
     * One timeframe entry from the JSON list. Start and end are compared with
     * DateUtil.unixTimestamp of the current time, and an empty filter list means the frame is not
     * restricted on that field.
     */
    public static class LoyaltyTimeFrame {
        @SerializedName("b")
        private List<Integer> mBrands;
        @SerializedName("c")
        private List<Integer> mCategoryChecksums;
        @SerializedName("d")
        private Integer mDayOfTheWeek;
        @SerializedName("e")
        private Long mEnd;
        @SerializedName("g")
        private List<String> mLeadSourceGroups;
        @SerializedName("l")
        private List<Integer> mLocations;
        @SerializedName("m")
        private double mMultiplier;
        @SerializedName("s")
        private Long mStart;
        @SerializedName("t")
        private int mType;

        private TimeFrameType mTimeFrameType;

        public TimeFrameType getTimeFrameType() {
            if (mTimeFrameType == null) {
                mTimeFrameType = TimeFrameType.fromId(mType);
            }

            return mTimeFrameType;
        }

        /**
         * Frames missing start or end are never active. Both bounds are inclusive.
         */
        public boolean isActive() {
            if (mStart == null || mEnd == null) {
                return false;
            }

            long now = DateUtil.unixTimestamp(DateUtil.now());
            long start = mStart;
            long end = mEnd;
            if (getTimeFrameType() == TimeFrameType.Day) {
                // A Day frame applies only on its stored weekday and compares the current seconds
                // since the start of the day with start and end reduced modulo
                // DateUtil.SECONDS_PER_DAY.
                int today = DateUtil.dayOfWeek() - 1; // Calendar.SUNDAY = 1 ... Calendar.SATURDAY = 7, but we need (0..6)
                if (today != mDayOfTheWeek) {
                    return false;
                } else {
                    now = DateUtil.millisSinceBeginningOfDay() / 1000L;
                    start %= DateUtil.SECONDS_PER_DAY;
                    end %= DateUtil.SECONDS_PER_DAY;
                }
            }
            return start <= now && now <= end;
        }

        /**
         * A null competitor always loses. Company relevance decides first, so a specific-company
         * frame at 1.2 beats an all-companies frame at 3.0 in both modes. On a tie, the multiplier
         * decides in multiplier mode; otherwise a DateRange frame beats other types, then the
         * longer duration wins. Full equality returns false.
         */
        boolean isHigherPriority(LoyaltyTimeFrame timeFrame, boolean byMultiplier) {
            if (timeFrame == null) {
                return true;
            }

            int selfPriority = getCompanyRelevance().getPriority();
            int otherPriority = timeFrame.getCompanyRelevance().getPriority();

            if (selfPriority != otherPriority) {
                return selfPriority > otherPriority;
            } else if (byMultiplier) {
                return mMultiplier > timeFrame.mMultiplier;
            } else {
                if (getTimeFrameType() != timeFrame.getTimeFrameType()) {
                    return getTimeFrameType() == TimeFrameType.DateRange;
                }

                return getDurationInSeconds() > timeFrame.getDurationInSeconds();
            }
        }

        /**
         * A missing bound counts as zero duration, so such a frame loses duration ties.
         */
        private long getDurationInSeconds() {
            if (mStart == null || mEnd == null) {
                return 0;
            }

            return mEnd - mStart;
        }

        /**
         * Evaluated against the current company on every call.
         */
        CompanyRelevance getCompanyRelevance() {
            DBCompany current = DBCompany.currentCompany();
            if (current == null) {
                return CompanyRelevance.NotRelated;
            }

            if (mLocations == null || mLocations.isEmpty()) {
                return CompanyRelevance.ForAllCompanies;
            }
            if (mLocations.contains(current.id)) {
                return CompanyRelevance.ForSpecificCompany;
            }

            return CompanyRelevance.NotRelated;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName()
                    + "@" + getTimeFrameType()
                    + ":multiplier " + mMultiplier
                    + ":" + (isActive() ? "active" : "inactive")
                    + ":duration " + getDurationInSeconds()
                    + ":relevance " + getCompanyRelevance();
        }

        /**
         * The priority values drive isHigherPriority, where a specific company outranks all
         * companies and all companies outranks unrelated.
         */
        public enum CompanyRelevance {
            NotRelated(0),
            ForAllCompanies(1),
            ForSpecificCompany(2),
            ;

            private int mPriority;

            CompanyRelevance(int priority) {
                mPriority = priority;
            }

            public int getPriority() {
                return mPriority;
            }
        }
    }

    /**
     * Read from the "t" JSON field; an unknown id is treated as DateRange.
     */
    public enum TimeFrameType {
        DateRange(0),
        Day(1),
        LeadSource(2);

        int mId;

        TimeFrameType(int id) {
            mId = id;
        }

        public static TimeFrameType fromId(int id) {
            for (TimeFrameType type: values()) {
                if (id == type.mId) {
                    return type;
                }
            }

            return DateRange;
        }
    }
}

/*
 * Stores tip amounts tied either to an order, through OrderChildObject's order ids, or to a time
 * clock entry for declared cash tips. The constructors set the link and the amount, and the one
 * taking an original tip copies its employee and negates its amount. The nested Level class reads
 * and writes four preset tip choices in Settings. Each choice has a value and a type, percentage
 * or fixed amount, and turns a bill amount into a tip rounded to cents.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.DateUtil;

import java.lang.reflect.Array;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Locale;

@Table(name = "DBTip", id = BaseColumns._ID)
public class DBTip extends OrderChildObject {
    @Column
    public Integer employeeId;

    @Column
    public double amount;

    @Column(index = true)
    public Integer paymentId;

    @Column(index = true)
    public Long paymentMobileId;

    @Column
    public Integer splitBillNumber;

    @Column
    public Double originalAmount;

    @Column
    public Double refundedAmount;

    @Column
    public Date createdOn = DateUtil.sqlNow();

    @Column
    public Long timeClockMobileId;

    @Column
    public Integer timeClockId;

    public DBTip() {
    }

    /**
     * Copies both server and mobile order ids; amount is unboxed here, so a null Double throws.
     */
    public DBTip(DBOrder order, Double amount) {
        this();

        orderId = order.id;
        orderMobileId = order.mobileId;

        this.amount = amount;
    }

    public DBTip(DBOrder order, DBEmployee employee, Double amount) {
        this(order, amount);

        employeeId = employee.id;
    }

    /**
     * Links by both mobileId and id, since id may still be null; DBTimeClock rewrites timeClockId
     * when its permanent id is assigned.
     */
    public DBTip(DBTimeClock timeClock, Double amount) {
        this();

        employeeId = timeClock.employeeId;
        this.amount = amount;

        timeClockMobileId = timeClock.mobileId;
        timeClockId = timeClock.id;
    }

    public DBTip(DBOrder order, DBTip originalTip) {
        // Reversing tip for the same employee on the given order. Example: an original of 5.00
        // yields -5.00.
        this(order, -originalTip.amount);
        this.employeeId = originalTip.employeeId;
    }

    /**
     * Loaded once by getEmployee and not cleared if employeeId later changes.
     */
    private DBEmployee mEmployee;

    public DBEmployee getEmployee() {
        if ((mEmployee == null) && (employeeId != null)) {
            mEmployee = findById(DBEmployee.class, employeeId);
        }

        return mEmployee;
    }

    public boolean isRefunded() {
        // True when refundedAmount and amount match after both pass through Money.roundToCents.
        return Money.roundToCents(refundedAmount) == Money.roundToCents(amount);
    }

    @Override
    public String toString() {
        DBEmployee employee = getEmployee();
        return String.format("%s:%s:%s", super.toString(), employee != null ? employee.getFirstNameWithLastInitial() : "Unknown", this.amount);
    }

    public static class Level {
        public enum Type {
            PERCENT,
            AMOUNT;

            @Override
            public String toString() {
                // Percent sign, or the current company's currency sign, with "?" when the company
                // or currency is missing.
                if (this == PERCENT) {
                    return "%";
                } else if (this == AMOUNT) {
                    DBCompany company = DBCompany.currentCompany();
                    if (company == null) {
                        return "?";
                    }

                    DBCurrency currency = company.getCurrency();
                    if (currency == null) {
                        return "?";
                    }

                    return currency.currencySign;
                }

                return "?";
            }
        }

        private static final String TIP_LEVEL_KEY_FORMAT = "TIPS_LEVEL_%s_KEY";

        /**
         * Defaults for levels 1 to 4 in order; level n reads index n-1.
         */
        private static final int[] sDefaultValues = {15, 18, 20, 25};

        public static int getDefaultValue(int level) {
            // Level 2 gives 18, while level 0 or 5 falls outside the array and gives 0.
            if (level <= 0 || level > Array.getLength(sDefaultValues)) {
                return 0;
            }

            return sDefaultValues[level - 1];
        }

        private int mLevel, mValue;
        private Type mType;

        public Level(int level) {
            // Starts as PERCENT with the default value, but getValue and getType replace both from
            // Settings on their next call.
            this.mLevel = level;
            this.mType = Type.PERCENT;
            this.mValue = getDefaultValue(level);
        }

        public int getLevel() {
            return mLevel;
        }

        public int getValue() {
            // Re-reads Settings and overwrites mValue, so an unsaved setValue is lost if getValue,
            // getTipAmountFor or toString runs first.
            return mValue = Settings.getInt(getValueKey(), getDefaultValue(getLevel()));
        }

        public void setValue(int value) {
            mValue = value;
        }

        public Type getType() {
            String typeName = Settings.getString(getTypeKey(), Type.PERCENT.name());
            // Also overwrites mType; Type.valueOf throws if the stored name is neither PERCENT nor
            // AMOUNT.
            return mType = Type.valueOf(typeName);
        }

        public void setType(Type type) {
            mType = type;
        }

        /**
         * Persists the in-memory value and type; call it after setValue or setType and before
         * reading them back.
         */
        public void save() {
            Settings.putInt(getValueKey(), mValue);
            Settings.putString(getTypeKey(), mType.name());
        }

        public String getValueKey() {
            // Level 2 gives "TIPS_LEVEL_2_KEY".
            return String.format(Locale.US, TIP_LEVEL_KEY_FORMAT, String.valueOf(getLevel()));
        }

        public String getTypeKey() {
            // Level 2 gives "TIPS_LEVEL_TYPE2_KEY", distinct from the value key.
            return String.format(Locale.US, TIP_LEVEL_KEY_FORMAT, "TYPE" + String.valueOf(getLevel()));
        }

        /**
         * AMOUNT ignores the bill and returns the stored value; PERCENT scales the bill. Example:
         * value 18 on 42.50 gives 42.50 * 18 / 100 = 7.65. amount is unboxed only on the percent
         * path, so a null amount throws there.
         */
        public Double getTipAmountFor(Double amount) {
            int tipLevelValue = getValue();
            if (getType() == Type.AMOUNT) {
                return Money.roundToCents(tipLevelValue);
            }

            Double tipAmount = amount * tipLevelValue / 100d;

            return Money.roundToCents(tipAmount);
        }

        @Override
        public String toString() {
            Type type = getType();
            int value = getValue();
            if (type == Type.AMOUNT) {
                return Money.formatCurrency(value);
            }

            return String.format(Locale.US, "%d%%", value);
        }
    }

    /**
     * Four levels numbered 1 to 4, matching the four entries of sDefaultValues.
     */
    public static ArrayList<Level> defaultTipLevels() {
        ArrayList<Level> levels = new ArrayList<>();

        levels.add(new Level(1));
        levels.add(new Level(2));
        levels.add(new Level(3));
        levels.add(new Level(4));

        return levels;
    }
}

/*
 * Holds company tip settings and serves one shared instance. currentTipSettings loads the first
 * non-deleted row, falls back to an unsaved default object, and keeps whichever it got in a static
 * cache until clearCache. Per-item tipping for products and services comes from stored Option
 * ordinals. The tipSettings JSON string is parsed lazily into a TipSettings object cached per
 * instance until reloadTipSettings.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

@Table(name = "DBTipSettings", id = BaseColumns._ID)
public class DBTipSettings extends SyncableEntity {
    /**
     * Stored by ordinal in the two customization columns, so reordering these constants changes
     * what stored values mean.
     */
    public enum Option {
        None,
        All,
        Customize
    }

    @Column
    public boolean tipsEnabled = false;

    @Column
    public String tipSettings;

    @Column
    public boolean allowTipOnlyTransaction = true;

    @Column
    public boolean requireCashTipReporting = false;

    @Column
    public boolean allowToSkipTipOnEmployeeSide = true;

    @Column
    public boolean calculateTipOnTrueItemPrice = false;

    @Column
    public Double maxAllowedTipPercentage;

    @Column
    public String tipsInfo;

    /**
     * Products default to All (ordinal 1), services to None (ordinal 0).
     */
    @Column
    public int productTipCustomizationOptionId = Option.All.ordinal();

    @Column
    public int serviceTipCustomizationOptionId = Option.None.ordinal();

    @Column
    public Integer companyId;

    /**
     * May hold an unsaved default instance when no row exists.
     */
    private static DBTipSettings sSettingsCache;

    public static DBTipSettings currentTipSettings() {
        if (sSettingsCache != null) {
            return sSettingsCache;
        }

        DBTipSettings settings = new Select()
                .from(DBTipSettings.class)
                .where("isDeleted = 0")
                .executeSingle();

        if (settings == null) {
            settings = new DBTipSettings();
        }

        sSettingsCache = settings;

        return settings;
    }

    public static void clearCache() {
        sSettingsCache = null;
    }

    private TipSettings mTipSettingsCache;

    public boolean customizedPerItem(boolean isService) {
        // True only for Customize, whereas enabledForItem is true for both All and Customize.
        return getCustomizationOption(isService) == Option.Customize;
    }

    public boolean enabledForItem(boolean isService) {
        return getCustomizationOption(isService) != Option.None;
    }

    private Option getCustomizationOption(boolean isService) {
        int optionId = isService ? serviceTipCustomizationOptionId : productTipCustomizationOptionId;
        // An id outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return Option.values()[optionId];
    }

    public TipSettings getTipSettings() {
        if (mTipSettingsCache == null) {
            // Parsed once per instance; later changes to tipSettings are not seen until
            // reloadTipSettings clears this.
            mTipSettingsCache = TipSettings.fromJson(tipSettings);
        }

        return mTipSettingsCache;
    }

    public void reloadTipSettings() {
        mTipSettingsCache = null;
    }

    // region Tip Settings nested class
    public static class TipSettings {
        @SerializedName("threshold")
        private double threshold;
        @SerializedName("percentageValues")
        private List<Double> percentageValues;
        @SerializedName("fixedValues")
        private List<Double> fixedValues;

        public double getThreshold() {
            return threshold;
        }

        public void setThreshold(double threshold) {
            this.threshold = threshold;
        }

        public List<Double> getPercentageValues() {
            return percentageValues;
        }

        public void setPercentageValues(List<Double> percentageValues) {
            this.percentageValues = percentageValues;
        }

        public List<Double> getFixedValues() {
            return fixedValues;
        }

        public void setFixedValues(List<Double> fixedValues) {
            this.fixedValues = fixedValues;
        }

        /**
         * Threshold is not considered; empty means both value lists are null or empty.
         */
        public boolean isEmpty() {
            return ((percentageValues == null) || percentageValues.isEmpty()) &&
                    ((fixedValues == null) || fixedValues.isEmpty());
        }

        public static TipSettings fromJson(String json) {
            // Null or empty input and any parse failure both return a new TipSettings with null
            // lists and threshold 0, so callers never get null.
            if (TextUtils.isEmpty(json)) {
                return new TipSettings();
            }

            try {
                return JsonParser.fromJson(json, TipSettings.class);
            } catch (Exception e) {
                LogManager.log(e, "tipSettings deserialization failed");
                return new TipSettings();
            }
        }

        public String toJson() {
            return JsonParser.toJson(this, true);
        }
    }
    // endregion
}

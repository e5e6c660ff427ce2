/*
 * Represents per-payment-method settings rows whose settings column holds a JSON string parsed on
 * demand with JsonParser. Two static caches sit in front of parsing and querying. One keeps parsed
 * settings objects keyed by a hash of paymentMethodId and providerId. The other keeps rows found
 * by getPaymentSettingsBySelection, keyed by a hash of paymentMethodId and the where text. In the
 * shown code only clearCachedSettings empties them. The nested classes are Gson targets for that
 * JSON.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import android.util.SparseArray;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.Objects;

@Table(id = "_id", name = "DBPaymentSettings")
public class DBPaymentSettings extends SyncableEntity {
    /**
     * Values are parsed settings objects of whatever class was requested, so lookups check the
     * type before casting.
     */
    private static final SparseArray<Object> mCachedSettings = new SparseArray<>();
    private static final SparseArray<DBPaymentSettings> mCachedSettingsBySelection = new SparseArray<>();

    @Column
    public Integer displayOrder;
    @Column
    public boolean promptTip;
    @Column
    public boolean isActive;
    @Column
    public String settings;
    @Column
    public Integer providerId;
    @Column
    public boolean openDrawer;

    @Column
    public int paymentMethodId;
    @Column
    public boolean checkPrint;
    @Column
    public boolean tipAdjust;

    @Column
    public boolean giveChange;

    @Column
    public int companyId;

    public static void clearCachedSettings() {
        mCachedSettings.clear();
        mCachedSettingsBySelection.clear();
    }

    public boolean isTipPromptNeeded() {
        return promptTip;
    }

    public <T> T getSettings(Class<T> tClass) {
        // An empty or null settings string returns null without touching the cache.
        if (TextUtils.isEmpty(settings)) {
            return null;
        }

        // The key ignores the JSON text itself, so once an object is cached, edits to settings are
        // not seen until the cache is cleared.
        int settingsKey = Objects.hash(paymentMethodId, providerId);
        Object cachingResult = mCachedSettings.get(settingsKey);
        // A cached object of a different class is not reused; the JSON is parsed again and append
        // replaces the entry under the same key.
        if (cachingResult != null && tClass.isInstance(cachingResult)) {
            return tClass.cast(cachingResult);
        }

        T result = JsonParser.fromJson(settings, tClass);
        mCachedSettings.append(settingsKey, result);

        return result;
    }

    /**
     * whereSelection is appended as raw SQL after the method filter. With several matches the row
     * with the highest providerId wins. Only a found row is cached, so a miss queries again on the
     * next call.
     */
    public static DBPaymentSettings getPaymentSettingsBySelection(int paymentMethodId, String whereSelection) {
        int settingsKey = Objects.hash(paymentMethodId, whereSelection);
        DBPaymentSettings cachingResult = mCachedSettingsBySelection.get(settingsKey);
        if (cachingResult != null) {
            return cachingResult;
        }

        cachingResult = new Select()
                .from(DBPaymentSettings.class)
                .where("paymentMethodId = ?", paymentMethodId)
                .and(whereSelection)
                .orderBy("providerId DESC")
                .executeSingle();

        if (cachingResult != null) {
            mCachedSettingsBySelection.append(settingsKey, cachingResult);
        }

        return cachingResult;
    }

    /**
     * Uncached; returns one row for the method with no provider filter or ordering.
     */
    public static DBPaymentSettings getPaymentSettings(PaymentMethod.Type type) {
        return new Select()
                .from(DBPaymentSettings.class)
                .where("paymentMethodId = ?", type.getId())
                .executeSingle();
    }

    /**
     * Store credit counts as enabled only when its row exists and is active.
     */
    public static boolean isStoreCreditEnabled() {
        DBPaymentSettings storeCreditSettings = DBPaymentSettings.getPaymentSettings(PaymentMethod.Type.StoreCredit);
        return storeCreditSettings != null && storeCreditSettings.isActive;
    }

    /**
     * Contains settings for House Account
     */
    public static class DepositSettings {
        /**
         * The SerializedName values are the JSON keys inside the settings string.
         */
        @SerializedName("t")
        public boolean isTakeDepositEnabled;

        @SerializedName("r")
        public boolean isRedeemDepositEnabled;

        /**
         * Looks up the GiftCard settings row whose providerId equals the HouseAccount ordinal and
         * parses its JSON through the cache. It returns null when the row is missing or its
         * settings string is empty.
         */
        public static DepositSettings get() {
            From query = new Select().from(DBPaymentSettings.class)
                    .where("paymentMethodId = ?", PaymentMethod.Type.GiftCard.getId())
                    .and("providerId = ?", DBGiftCard.Type.HouseAccount.ordinal());

            DBPaymentSettings settings = query.executeSingle();

            if (settings != null) {
                return settings.getSettings(DepositSettings.class);
            }

            return null;
        }
    }

    public static class CreditCardSettings {
        @SerializedName("EnableManualEntryForm")
        public boolean isManualEntryFormEnabled;
    }
}

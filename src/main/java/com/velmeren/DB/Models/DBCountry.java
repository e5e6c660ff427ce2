/*
 * Holds country reference rows and finds them by id, by two-letter ISO code, or through the
 * current company. Lookups by id go through a static in-memory map that fills on demand and is
 * emptied only by clearCache. The other queries read the table directly and skip soft-deleted
 * rows.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Table(name = "DBCountry", id = "_id")
public class DBCountry extends SyncableEntity {
    @Column
    public Integer currencyId;

    @Column
    public String languageCulture;

    @Column
    public String dateFormat;

    @Column
    public String twoLetterISOCode;

    @Column
    public String threeLetterISOCode;

    @Column
    public Integer numericISOCode;

    @Column
    public String name;

    @Column
    public Integer displayOrder;

    /**
     * Keyed by row id and holds only countries that were found, so an id with no row queries the
     * table again on every call.
     */
    private static Map<Integer, DBCountry> sCountriesCache = new HashMap<>();

    public static void clearCache() {
        // Replacing the map drops every cached entry at once, and later lookups reload from the
        // table.
        sCountriesCache = new HashMap<>();
    }

    public static DBCountry findByIdFromCache(int countryId) {
        DBCountry country = sCountriesCache.get(countryId);
        if (country != null) {
            return country;
        }

        // Unlike the queries below, this path doesn't filter on isDeleted.
        country = DBCountry.findById(DBCountry.class, countryId);
        if (country != null) {
            sCountriesCache.put(countryId, country);
        }

        return country;
    }

    public static List<DBCountry> getCountries () {
        return new Select()
                .from(DBCountry.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder")
                .execute();
    }

    public static DBCountry getCountryWithTwoLetterCode(String twoLetterISOCode) {
        // Null or empty input returns null without a query. Otherwise the code must match the
        // stored value.
        if (TextUtils.isEmpty(twoLetterISOCode)) {
            return null;
        }

        return new Select()
                .from(DBCountry.class)
                .where("twoLetterISOCode = ?", twoLetterISOCode)
                .and("isDeleted = 0")
                .executeSingle();
    }

    public static Integer getCountryIdWithTwoLetterISOCode(String twoLetterISOCode) {
        if (TextUtils.isEmpty(twoLetterISOCode)) {
            return null;
        }

        DBCountry phoneCountry = DBCountry.getCountryWithTwoLetterCode(twoLetterISOCode);
        if (phoneCountry != null) {
            return phoneCountry.id;
        }

        return null;
    }

    public static String getCurrentCountryTwoLetterISOCode() {
        // Returns null when there is no current company or the company has no country.
        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            return null;
        }

        DBCountry country = currentCompany.getCountry();
        if (country == null) {
            return null;
        }

        return country.twoLetterISOCode;
    }

    public boolean isUsaOrCanada() {
        // Upper-casing lets codes such as "us" or "Ca" match, but twoLetterISOCode must not be
        // null.
        return this.twoLetterISOCode.toUpperCase().equals("US") || this.twoLetterISOCode.toUpperCase().equals("CA");
    }

    public boolean isCanada() {
        return this.twoLetterISOCode.toUpperCase().equals("CA");
    }

    @Override
    public String toString() {
        // Shows the country by its name, which is null if no name is stored.
        return name;
    }
}

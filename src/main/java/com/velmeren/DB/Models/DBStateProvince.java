/*
 * Maps state and province rows and offers two lookups, by country sorted by displayOrder and by
 * abbreviation, both skipping deleted rows.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.ArrayList;
import java.util.List;

@Table(id = "_id", name = "DBStateProvince")
public class DBStateProvince extends SyncableEntity {

    /**
     * A null country, or one without a server id, yields an empty list without querying.
     */
    public static List<DBStateProvince> getStatesWithCountry(DBCountry country) {
        if (country == null || country.id == null)
            return new ArrayList<>();

        return new Select().from(DBStateProvince.class)
                .where("isDeleted = 0")
                .and("countryId = ?", country.id)
                .orderBy("displayOrder")
                .execute();
    }

    /**
     * An empty or null abbreviation returns null without a query; otherwise executeSingle takes
     * one matching row.
     */
    public static DBStateProvince getStateWithAbbreviation(String abbreviation) {
        if (TextUtils.isEmpty(abbreviation))
            return null;

        return new Select()
                .from(DBStateProvince.class)
                .where("abbreviation = ?", abbreviation)
                .and("isDeleted = 0")
                .executeSingle();
    }

    @Column
    public String name;

    @Column
    public String abbreviation;

    @Column
    public Integer countryId;

    @Column
    public Integer displayOrder;

    /**
     * Returns the name so anything that renders items through toString shows it.
     */
    @Override
    public String toString() {
        return name;
    }
}

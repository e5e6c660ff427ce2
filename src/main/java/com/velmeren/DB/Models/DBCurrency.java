package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBCurrency", id = "_id")
public class DBCurrency extends SyncableEntity {
    @Column
    public String name;

    @Column
    public String currencyCode;

    @Column
    public String currencySign;

    @Column
    public String customFormatting;

    @Column
    public boolean requireCashRounding;

    /**
     * True when the current company's currency has no coins below the rounding unit, so cash
     * totals must be rounded whatever the setting says.
     */
    public static boolean isCashRoundingRequired() {
        DBCompany company = DBCompany.currentCompany();
        DBCurrency currency = company == null ? null : company.getCurrency();
        return currency != null && currency.requireCashRounding;
    }
}

/*
 * A synced, company-defined stock unit name, with audit fields for who created, changed and
 * deleted it and when. InventoryUnit lists the fixed units stock can be counted in, each with an
 * id and a printed symbol.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;

@Table(name = "DBStockUnit", id = "_id")
public class DBStockUnit extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String stockUnitName;

    @Column
    public String createdBy;

    @Column
    public Date createdDate;

    @Column
    public String modifiedBy;

    @Column
    public Date modifiedDate;

    @Column
    public String deletedBy;

    @Column
    public Date deletedDate;

    /**
     * The units stock can be counted in; Each always, the rest by the company's measurement
     * system.
     */
    public enum InventoryUnit {
        /**
         * toString prints the symbol, so Pound shows as "lb"; getId returns the stored number,
         * here 2.
         */
        Each(0, "ea"),
        Ounce(1, "oz"),
        Pound(2, "lb"),
        Gallon(3, "gal"),
        Gram(4, "g"),
        Kilogram(5, "kg"),
        Liter(6, "l");

        private final int id;
        private final String symbol;

        InventoryUnit(int id, String symbol) {
            this.id = id;
            this.symbol = symbol;
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return symbol;
        }
    }

    @Override
    public String toString() {
        // A null name prints as an empty string.
        return stockUnitName == null ? "" : stockUnitName;
    }
}

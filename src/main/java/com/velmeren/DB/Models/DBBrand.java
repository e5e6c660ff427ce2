package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBBrand", id = "_id")
public class DBBrand extends SyncableEntity {
    @Column
    public String name;

    @Column
    public Integer checksum;

    @Column
    public Integer companyId;

    /**
     * The checksum of the brand with the id, or null (loyalty time frames list brands by it).
     */
    public static Integer getChecksumForId(Integer brandId) {
        if (brandId == null) {
            return null;
        }
        DBBrand brand = findById(DBBrand.class, brandId);
        return brand == null ? null : brand.checksum;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}

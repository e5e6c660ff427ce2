/*
 * Holds a partner's branding links, support settings and feature switches, and keeps the first
 * undeleted partner row in a static cache for the whole app.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBPartner", id = "_id")
public class DBPartner extends SyncableEntity {
    @Column
    public String name;

    @Column
    public String appName;

    @Column
    public String iconUrl;

    @Column
    public String logoUrl;

    @Column
    public String wallpaperUrl;

    @Column
    public String termsUrl;

    @Column
    public String privacyUrl;

    @Column
    public boolean isWhiteLabel;

    @Column
    public boolean isGolfFeaturesEnabled;

    @Column
    public boolean customUpdatesEnabled;

    @Column
    public String customUpdatesUrl;

    @Column
    public String signatureFingerprint;

    @Column
    public String teamViewerSupportConfig;

    /**
     * Shared by all callers until clearCurrentPartnerCache. While no row exists it stays null, so
     * the query runs again on every call until one does.
     */
    private static DBPartner sCurrentPartner;

    /**
     * The partner (reseller) of the signed-in company: the one row location/partners sends.
     * Cached until clearCurrentPartnerCache.
     */
    public static DBPartner currentPartner() {
        if (sCurrentPartner == null) {
            // No company filter is applied, so whichever undeleted row executeSingle returns
            // becomes the partner.
            sCurrentPartner = new Select().from(DBPartner.class).where("isDeleted = 0").executeSingle();
        }
        return sCurrentPartner;
    }

    public static void clearCurrentPartnerCache() {
        sCurrentPartner = null;
    }

    /**
     * Goes through the cache, so it keeps reporting true for a cached row until the cache is
     * cleared.
     */
    public static boolean isInfoAvailable() {
        return currentPartner() != null;
    }
}

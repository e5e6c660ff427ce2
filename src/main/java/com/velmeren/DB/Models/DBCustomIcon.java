/*
 * Defines customer tags and attaches them to customers through DBCustomerCustomIcon rows, which
 * name a tag by iconCode. getCacheCustomIcons builds a static map from customer id to tags out of
 * both tables and keeps it until clearCache. setCustomIconsFor rewrites one customer's links,
 * clears that map and broadcasts CUSTOMER_CUSTOM_ICONS_UPDATED, so the next read rebuilds the map.
 */
package com.velmeren.DB.Models;

import android.content.Intent;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Table(name = "DBCustomIcon", id = "_id")
public class DBCustomIcon extends SyncableEntity {
    @Column
    public String name;

    @Column
    public String iconCode;

    @Column
    public String color;

    @Column
    public Integer targetTypeId;

    @Column
    public Integer iconTypeId;

    @Column
    public String imageUrl;

    @Column
    public Integer displayOrder;

    @Column
    public Integer companyId;

    /**
     * Where a tag is set: the profile of a main customer or of a sub-contact.
     */
    public enum TargetType {
        CUSTOMER_PROFILE(1),
        OTHER_CONTACT_PROFILE(2);

        private final int id;

        TargetType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Maps customer id to tags; null means the map is not built yet.
     */
    private static Map<Integer, List<DBCustomIcon>> sCustomIconsByCustomerId;

    public static void clearCache() {
        sCustomIconsByCustomerId = null;
    }

    public static List<DBCustomIcon> getAllCustomIcons() {
        return new Select().from(DBCustomIcon.class)
                .where("isDeleted = 0")
                .orderBy("displayOrder, name")
                .execute();
    }

    /**
     * The tags of each synced customer, by customer id; built once until clearCache.
     */
    public static Map<Integer, List<DBCustomIcon>> getCacheCustomIcons() {
        Map<Integer, List<DBCustomIcon>> cache = sCustomIconsByCustomerId;
        if (cache == null) {
            cache = new HashMap<>();
            // Links name tags by code, so the tags are indexed by code first; if two tags share a
            // code, the later one in displayOrder, name order wins.
            Map<String, DBCustomIcon> iconsByCode = new HashMap<>();
            for (DBCustomIcon icon : getAllCustomIcons()) {
                iconsByCode.put(icon.iconCode, icon);
            }
            // Links holding only a mobile customer id are left out, so those customers get no
            // entry in the map.
            List<DBCustomerCustomIcon> links = new Select().from(DBCustomerCustomIcon.class)
                    .where("isDeleted = 0")
                    .and("customerId IS NOT NULL")
                    .execute();
            for (DBCustomerCustomIcon link : links) {
                DBCustomIcon icon = iconsByCode.get(link.iconCode);
                // A link whose code matches no tag that is not deleted is skipped.
                if (icon == null) continue;
                List<DBCustomIcon> icons = cache.get(link.customerId);
                if (icons == null) {
                    icons = new ArrayList<>();
                    cache.put(link.customerId, icons);
                }
                icons.add(icon);
            }
            sCustomIconsByCustomerId = cache;
        }
        return cache;
    }

    /**
     * Makes the customer's tags the given ones: links of tags left out are deleted, new tags
     * are linked; changes are kept for upload (customer/icons).
     */
    public static void setCustomIconsFor(DBCustomer customer, List<DBCustomIcon> icons) {
        Set<String> codes = new HashSet<>();
        // A null list leaves the set empty, so every existing link of the customer is deleted.
        if (icons != null) {
            for (DBCustomIcon icon : icons) {
                codes.add(icon.iconCode);
            }
        }
        // Links are matched on customerId and customerMobileId through
        // DBBookingCustomerNoteMap.matchClause.
        List<DBCustomerCustomIcon> links = new Select().from(DBCustomerCustomIcon.class)
                .where("isDeleted = 0")
                .and(DBBookingCustomerNoteMap.matchClause("customerId", customer.id, "customerMobileId", customer.mobileId))
                .execute();
        // remove both tests and consumes a code. With links A and B and new tags B and C, A is
        // deleted, B is kept and C is left for the insert loop. A second link with the same code
        // finds the code gone and is deleted.
        for (DBCustomerCustomIcon link : links) {
            if (!codes.remove(link.iconCode)) {
                link.markAsDeleted();
                link.saveWithoutRelations();
            }
        }
        for (String code : codes) {
            DBCustomerCustomIcon link = new DBCustomerCustomIcon();
            // Both of the customer's ids are copied; the cache only picks up links whose
            // customerId is set.
            link.customerId = customer.id;
            link.customerMobileId = customer.mobileId;
            link.iconCode = code;
            link.markAsInserted();
            link.saveWithoutRelations();
        }
        // Dropping the cache makes the next getCacheCustomIcons read the new links.
        clearCache();
        BroadcastManager.sendBroadcast(new Intent("CUSTOMER_CUSTOM_ICONS_UPDATED"));
    }
}

/*
 * Models a category tree in which each row points to its parent through parentCategoryId, which
 * treats 0 like null. Methods walk upward to build id paths, the top-level ancestor and a
 * breadcrumb name. Other methods walk downward for children and for a depth-first ordering of all
 * active categories. Three static caches hold the uncategorized ads, the ads for each category
 * code and the path for each category id, and clearCache resets all three. Saving clears the path
 * cache and rewrites the stored category paths of products. Upward walks in path and breadcrumb
 * building keep a set of visited ids so a parent loop stops.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Table(name = "DBCategory", id = "_id")
public class DBCategory extends SyncableEntity{

    @Column
    public Integer checksum;

    @Column
    public String name;

    @Column
    public String imageUrl;

    @Column(index = true)
    public Integer parentCategoryId;

    @Column
    public String by;

    @Column
    public boolean isActive;

    @Column
    public Date createdDate;

    @Column
    public Integer companyId;

    @Column
    public boolean isImageChanged;

    @Column
    public boolean availableOnline;

    @Column
    public Integer buttonColor;

    @Column
    public Integer displayOrder;

    @Column
    public String categoryCode;

    @Column
    public String breadCrumb;

    public static final String BREADCRUMB_DELIMITER = " >> ";

    /**
     * A null value means the uncategorized ads are not loaded yet. Only clearCache resets this
     * cache and the per-code map below.
     */
    private static List<DBAdvertisements> sUncategorizedAdsCache;
    private static Map<String, List<DBAdvertisements>> sAdsByCategoryCodeCache = new HashMap<>();
    private static final Map<Integer, String> sPathToRootCache = new ConcurrentHashMap<>();

    public static void clearCache() {
        sUncategorizedAdsCache = null;
        sAdsByCategoryCodeCache = new HashMap<>();
        sPathToRootCache.clear();
    }

    /**
     * Returns the cached path, or loads the category and caches its path. An unknown id returns
     * null and is not cached, so each later call queries again. categoryId must be non-null
     * because ConcurrentHashMap rejects null keys.
     */
    public static String cachedPathToRoot(Integer categoryId) {
        final Map<Integer, String> pathToRootCache = sPathToRootCache;

        String pathToRoot = pathToRootCache.get(categoryId);
        if (pathToRoot != null) {
            return pathToRoot;
        }

        DBCategory category = findById(DBCategory.class, categoryId);
        if (category == null) {
            return null;
        }

        pathToRoot = category.getPathToRootCategory();
        pathToRootCache.put(categoryId, pathToRoot);

        return pathToRoot;
    }

    /**
     * Lists this id and then each ancestor id, each wrapped in slashes. For example, category 5
     * under 3 under 1 gives "/5//3//1/". If an id repeats, the loop is logged and the path ends at
     * the last new id.
     */
    public String getPathToRootCategory() {
        StringBuilder pathBuilder = new StringBuilder(String.format("/%s/", this.id));

        Set<Integer> processedIds = new HashSet<>();
        processedIds.add(this.id);

        DBCategory parentCategory = getParentCategory();
        while (parentCategory != null) {
            if (processedIds.contains(parentCategory.id)) {
                LogManager.logWithPrefix("DBCategory circular reference", "%s (%s): %s",
                        parentCategory.name, parentCategory.id, processedIds.toString());
                break;
            }

            processedIds.add(parentCategory.id);
            pathBuilder.append(String.format("/%s/", parentCategory.id));

            parentCategory = parentCategory.getParentCategory();
        }

        return pathBuilder.toString();
    }

    /**
     * Matches the parent by the id column rather than the _id row key. No deleted or active filter
     * is applied, so such parents are still followed.
     */
    private DBCategory getParentCategory() {
        if (this.parentCategoryId == null) {
            return null;
        }

        return new Select()
                .from(DBCategory.class)
                .where("id == ?", this.parentCategoryId)
                .executeSingle();
    }

    /**
     * Counts only children that are active and not deleted. An unsaved category with a null id has
     * none.
     */
    public int getChildCategoriesCount() {
        if (this.id == null) {
            return 0;
        }

        return new Select()
                .from(DBCategory.class)
                .where("parentCategoryId == ?", this.id)
                .and("isDeleted = 0 AND isActive = 1")
                .count();
    }

    public List<DBCategory> getChildCategories() {
        if (this.id == null) {
            return new ArrayList<>();
        }

        return new Select()
                .from(DBCategory.class)
                .where("parentCategoryId == ?", this.id)
                .and("isDeleted = 0 AND isActive = 1")
                .execute();
    }

    /**
     * Climbs until a parent id is null or 0. If a parent row cannot be found, category becomes
     * null and null is returned.
     */
    public DBCategory getTopLevelCategory() {
        DBCategory category = this;
        Integer parentId = this.parentCategoryId;

        while (parentId != null && parentId != 0) {
            category = category != null ? category.getParentCategory() : null;
            parentId = category != null ? category.parentCategoryId : null;
        }

        return category;
    }

    /**
     * Returns all active categories ordered depth-first: each category is followed by its children,
     * siblings being sorted by display order and then by name.
     *
     * @return List of active categories in hierarchical order
     */
    public static List<DBCategory> getActiveCategoriesHierarchically() {
        // Groups the non-top-level categories by parent id and sorts the roots and each group. The
        // result is emitted depth-first starting from the roots. A category whose parent is
        // inactive, deleted or missing gets a group that no root reaches, so it is left out.
        List<DBCategory> allCategories = getAllActiveCategories();

        List<DBCategory> topLevelCategories = new ArrayList<>();
        Map<Integer, List<DBCategory>> categoryHierarchy = new HashMap<>();

        for(DBCategory category: allCategories) {
            if(category.isTopLevel()) {
                topLevelCategories.add(category);
            }
            else {
                List<DBCategory> categories = categoryHierarchy.get(category.parentCategoryId);
                if(categories == null) {
                    if(category.parentCategoryId == null) {
                        continue;
                    }

                    categories = new ArrayList<>();
                    categoryHierarchy.put(category.parentCategoryId, categories);
                }

                categories.add(category);
            }
        }

        // When both categories have a display order, that order alone decides, and equal orders
        // tie. A category with an order comes before one without. Names are compared only when
        // neither has an order, and a null name ties.
        Comparator<DBCategory> nameComparator = (o1, o2) -> {
            Integer displayOrder1 = o1.displayOrder;
            Integer displayOrder2 = o2.displayOrder;
            if (displayOrder1 != null && displayOrder2 != null) {
                return displayOrder1.compareTo(displayOrder2);
            } else if (displayOrder1 != null) {
                return -1;
            } else if (displayOrder2 != null) {
                return 1;
            }

            String name1 = o1.name;
            String name2 = o2.name;
            if (name1 != null && name2 != null) {
                return name1.compareTo(name2);
            }
            return 0;
        };

        Collections.sort(topLevelCategories, nameComparator);
        for(List<DBCategory> categories : categoryHierarchy.values()) {
            Collections.sort(categories, nameComparator);
        }

        // For example, root A with child B, B with child C, and a second root D yield A, B, C, D.
        List<DBCategory> result = new ArrayList<>();
        for(DBCategory category: topLevelCategories) {
            result.add(category);
            addChildrenRecursively(result, category.id, categoryHierarchy);
        }

        return result;
    }

    public static List<DBCategory> getAllActiveCategories() {
        return new Select()
                .from(DBCategory.class)
                .where("isDeleted = 0 AND isActive = 1")
                .execute();
    }

    public boolean isTopLevel() {
        return this.parentCategoryId == null || this.parentCategoryId == 0;
    }

    /**
     * Categories caught in a parent loop never hang under a root, since a root has no parent. The
     * recursion therefore only visits finite chains.
     */
    private static void addChildrenRecursively(List<DBCategory> result,
                                               Integer parentCategoryId,
                                               Map<Integer, List<DBCategory>> categoryHierarchy) {
        List<DBCategory> children = categoryHierarchy.get(parentCategoryId);
        if(children == null) {
            return;
        }

        for(DBCategory child: children) {
            result.add(child);
            addChildrenRecursively(result, child.id, categoryHierarchy);
        }
    }

    /**
     * Selects active type-1 ads that have no live mapping carrying a category code, newest first.
     */
    public static List<DBAdvertisements> getUncategorizedAds() {
        List<DBAdvertisements> uncategorizedAds = DBCategory.sUncategorizedAdsCache;
        if (uncategorizedAds != null) {
            return uncategorizedAds;
        }

        DBCategory.sUncategorizedAdsCache = new Select()
                .from(DBAdvertisements.class)
                .leftJoin(DBAdvertisementCategoryMap.class).on("DBAdvertisements.id == DBAdvertisementCategoryMap.advertisementId AND DBAdvertisementCategoryMap.isDeleted = 0")
                .where("DBAdvertisements.isDeleted = 0 AND DBAdvertisements.isActive = 1 AND DBAdvertisements.advertisementType = 1")
                .and("(DBAdvertisementCategoryMap.isDeleted IS NULL OR DBAdvertisementCategoryMap.isDeleted = 0)")
                .and("(DBAdvertisementCategoryMap.categoryCode IS NULL OR length(DBAdvertisementCategoryMap.categoryCode) = 0)")
                .orderBy("DBAdvertisements.createdDate DESC")
                .execute();

        // A null query result is replaced by an empty list, so an empty result is cached too and
        // is not queried again.
        if (DBCategory.sUncategorizedAdsCache == null) {
            DBCategory.sUncategorizedAdsCache = new ArrayList<>();
        }

        return DBCategory.sUncategorizedAdsCache;
    }

    /**
     * Returns null rather than an empty list when the category has no code. Otherwise the ads are
     * loaded once per code and cached.
     */
    public List<DBAdvertisements> getAds() {
        if (TextUtils.isEmpty(this.categoryCode)) {
            return null;
        }

        List<DBAdvertisements> ads = sAdsByCategoryCodeCache.get(this.categoryCode);
        if (ads == null) {
            ads = new Select()
                    .from(DBAdvertisements.class)
                    .innerJoin(DBAdvertisementCategoryMap.class).on("DBAdvertisements.id == DBAdvertisementCategoryMap.advertisementId")
                    .where("DBAdvertisementCategoryMap.categoryCode = ?", this.categoryCode)
                    .and("DBAdvertisementCategoryMap.isDeleted = 0")
                    .and("DBAdvertisements.isDeleted = 0 AND DBAdvertisements.isActive = 1 AND DBAdvertisements.advertisementType = 1")
                    .orderBy("DBAdvertisementCategoryMap.categoryCode DESC, DBAdvertisements.createdDate DESC")
                    .execute();

            if (ads == null) {
                ads = new ArrayList<>();
            }

            sAdsByCategoryCodeCache.put(this.categoryCode, ads);
        }

        return ads;
    }

    @Override
    public boolean saveWithoutRelations() {
        // The parent may have changed, so cached paths are dropped. Saved categories also rewrite
        // categoryPath on products in this category or under it, replacing the part from this
        // category up with the path built from the current parentCategoryId.
        sPathToRootCache.clear();

        // Runs only for rows already saved. The new path is built from the in-memory
        // parentCategoryId before the base save. The first update keeps each product's path up to
        // the first "/id/" and appends the new path. For example, a product path "/9//5//3//1/"
        // becomes "/9//5//4/" when category 5 moves under top-level 4. The second update sets the
        // path for products placed directly in this category.
        if (this.getId() != null) {
            String pathToRoot = this.getPathToRootCategory();
            new Update(DBProductService.class)
                    .set("categoryPath = substr(categoryPath, 1, instr(categoryPath, ?) - 1) || ?", String.format("/%s/", this.id), pathToRoot)
                    .where(String.format("categoryPath LIKE '%%/%s/%%'", String.valueOf(this.id)))
                    .execute();
            new Update(DBProductService.class)
                    .set("categoryPath = ?", pathToRoot)
                    .where(String.format("categoryId = %s", String.valueOf(this.id)))
                    .execute();
        }
        return super.saveWithoutRelations();
    }

    /**
     * Prepends ancestor names from the root down, joined by the delimiter, so the text reads like
     * "Food >> Drinks >> Tea". The walk stops silently at a repeated id, and a null ancestor name
     * is inserted as "null".
     */
    @Override
    public String toString() {
        String name = this.name != null ? this.name : "";

        Set<Integer> processedIds = new HashSet<>();
        processedIds.add(this.id);

        StringBuilder breadcrumbBuilder = new StringBuilder();
        DBCategory category = this.getParentCategory();
        while (category != null && !processedIds.contains(category.id)) {

            processedIds.add(category.id);
            if (breadcrumbBuilder.length() > 0) {
                breadcrumbBuilder.insert(0, BREADCRUMB_DELIMITER);
            }
            breadcrumbBuilder.insert(0, category.name);

            category = category.getParentCategory();
        }

        if (breadcrumbBuilder.length() > 0) {
            name = breadcrumbBuilder.toString() + BREADCRUMB_DELIMITER + name;
        }

        return name;
    }
}

/*
 * Stores the link between a menu and a product, with a per-menu price and display order, and
 * builds raw SQL to list menu items, related products and search results. Each public list method
 * calls a cursor method, which runs the SQL built by a private query builder through
 * ActiveAndroid; ListHelper.processCursor then maps each row with the mapFromCursor of
 * MenuProductItem or RelatedProductItem. AvailabilityFilter and app Settings decide which products
 * appear. Product tags can be collected across all products and passed back in to hide items
 * carrying them.
 */
package com.velmeren.DB.Models.Menu;

import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

@Table(name = "DBMenuProduct", id = "_id")
public class DBMenuProduct extends SyncableEntity {

    @Column
    public Double price;

    @Column(index = true)
    public Integer productId;

    @Column(index = true)
    public Integer menuId;

    @Column
    public Integer displayOrder;

    private static final int MAX_TAGS_AMOUNT_ALLOWED = 250;

    /**
     * Chooses which products the menu item query returns; each constant holds a string resource id
     * for its display title.
     */
    public enum AvailabilityFilter {
        AllAvailableItems(R.string.all_available_items),
        AllItems(R.string.register_inventory_categories_all_items),
        NotAvailableItems(R.string.not_available_items),
        TagsFiler(R.string.filter_items);

        private final int titleId;

        AvailabilityFilter(int titleId) {
            this.titleId = titleId;
        }

        public String getTitle() {
            return LocalizationManager.getString(titleId);
        }

        /**
         * Gives three choices, with the default filter first, so AllAvailableItems and AllItems
         * never both appear.
         */
        public static List<AvailabilityFilter> getAvailabilityFilters() {
            return Arrays.asList(getDefaultFilterType(), NotAvailableItems, TagsFiler);
        }

        public static AvailabilityFilter getDefaultFilterType() {
            // The Settings flag switches the default between showing every item and showing only
            // items for sale.
            return Settings.isAlwaysDisplayDisabledItems() ? AllItems : AllAvailableItems;
        }
    }

    /**
     * Builds the shared menu item SELECT with its joins and filters; getMenuProductItemsQuery
     * wraps it and can append more AND conditions after its WHERE clause.
     */
    public static String baseMenuProductItemsQuery(AvailabilityFilter availabilityFilter, String excludeTags) {
        Calendar calendar = Calendar.getInstance();
        // The current time in epoch milliseconds is compared with the product's availableStartDate
        // (inclusive) and availableEndDate (exclusive); a null date is open on that side.
        long currentDay = calendar.getTimeInMillis();
        String now = String.valueOf(currentDay);

        String mealItemsFilter;
        // With self ordering active, meal products with mealType 1 are also listed; otherwise
        // every meal product is left out.
        if (Settings.getBool("SELF_ORDERING_ACTIVE")) {
            mealItemsFilter = " AND (PS.isMeal = 0 OR mealType = 1)";
        } else {
            mealItemsFilter = " AND (PS.isMeal = 0)";
        }

        // Maps the filter to the isNotForSale value: NotAvailableItems gives 1, AllAvailableItems
        // and TagsFiler give 0, and AllItems adds no clause.
        String isNotForSale = availabilityFilter == AvailabilityFilter.NotAvailableItems ? "1 " : "0 ";
        String availabilityClause = availabilityFilter == AvailabilityFilter.AllItems ? "" : " AND PS.[isNotForSale] = " + isNotForSale;

        String excludeTagsCause = "";
        String tagsDefaultCause = "";

        if (availabilityFilter == AvailabilityFilter.TagsFiler) {
            if (!TextUtils.isEmpty(excludeTags)) {

                // When the default shows all items, tag filtering also drops the for-sale check,
                // because tagsDefaultCause is an empty string; with empty excludeTags the
                // TagsFiler case keeps the isNotForSale = 0 clause.
                if(AvailabilityFilter.getDefaultFilterType() == AvailabilityFilter.AllItems) {
                    availabilityClause = tagsDefaultCause;
                }


                // Example: "vegan, spicy" becomes NOT (PS.[tags] LIKE '%vegan%' OR PS.[tags] LIKE
                // '%spicy%'), so any product whose tags contain either text as a substring is
                // hidden.
                String[] selectedTags = excludeTags.split(",");
                StringBuilder tagCondition = new StringBuilder();

                for (String tag : selectedTags) {
                    tag = tag.trim();
                    if (!tag.isEmpty()) {
                        if (tagCondition.length() > 0) {
                            tagCondition.append(" OR ");
                        }
                        // Single quotes are doubled so a tag such as O'Hara stays inside the SQL
                        // string literal.
                        tagCondition.append("PS.[tags] LIKE '%").append(tag.replace("'", "''")).append("%'");
                    }
                }

                if (tagCondition.length() > 0) {
                    // Products with null or empty tags are kept explicitly, since NOT over a LIKE
                    // on NULL would not be true and would drop them.
                    excludeTagsCause = " AND (PS.[tags] IS NULL OR PS.[tags] = '' OR NOT (" + tagCondition + "))";
                }
            }
        }

        // Selects exactly ten columns whose aliases match what MenuProductItem.mapFromCursor
        // reads; the row count check there depends on this count.
        return "SELECT MP.[id] _id, MP.[id] id, MP.[productId] productId, MP.[menuId] menuId, " +
                "PS.[name] name, PS.[onlineOrderName] onlineOrderName, PS.[imageUrl] imageUrl, PS.[ecommerceImageUrl] ecommerceImageUrl, MP.[price] price, MP.[displayOrder] displayOrder " +
                "FROM [DBMenuProduct] MP " +
                "INNER JOIN [DBProductService] PS ON PS.[id] = MP.[productId] AND PS.[isDeleted] = 0" + availabilityClause + DBProductService.getSelfOrderingFilter() + " " +
                "AND (PS.[availableStartDate] IS NULL OR PS.[availableStartDate] <= " + now + ") " +
                "AND (PS.[availableEndDate] IS NULL OR PS.[availableEndDate] > " + now + ")" +
                "WHERE MP.[isDeleted] = 0" + mealItemsFilter + excludeTagsCause;
    }

    private static String getMenuProductItemsQuery(Integer menuId, Integer productId, String searchQuery, AvailabilityFilter availabilityFilter, String excludeTags) {
        // Prefix match on name or sku: "Tom's" becomes LIKE 'Tom''s%'; %1$s reuses the one
        // argument and %% yields a literal percent.
        String filter = TextUtils.isEmpty(searchQuery) ? "" : String.format(Locale.US, "AND (PS.[name] LIKE '%1$s%%' OR PS.[sku] LIKE '%1$s%%')", searchQuery.replace("'", "''"));

        String query = "SELECT MPI.* " +
                "FROM (" + baseMenuProductItemsQuery(availabilityFilter, excludeTags) + filter + ") MPI ";

        // With neither id given, only rows whose menuId is NULL are returned, not every menu.
        if (menuId == null && productId == null) {
            query += "WHERE MPI.[menuId] IS NULL ";
        } else {
            query += "WHERE ";
            if (menuId != null) {
                query += String.format(Locale.US, "MPI.[menuId] = %d ", menuId);
            }
            if (productId != null) {
                if (menuId != null) {
                    query += "AND ";
                }

                query += String.format(Locale.US, "MPI.[productId] = %d ", productId);
            }
        }

        // Items sort by displayOrder, and name breaks ties.
        query += "ORDER BY MPI.[displayOrder], MPI.[name]";

        return query;
    }

    /**
     * Lists the products linked from productId1 to productId2, keeping only non-deleted products
     * that are for sale; categoryName becomes an empty string when the product has no matching
     * category.
     */
    private static String getRelatedProductItemsQuery(Integer productId) {
        String query = "SELECT MPI.* " +
                "FROM (SELECT MRP.[id] _id, MRP.[id] id, MRP.[productId2] productId, " +
                "PS.[name] name, PS.[onlineOrderName] onlineOrderName, COALESCE(C.[name], '') categoryName, MRP.[price] price " +
                "FROM [DBMenuRelatedProduct] MRP " +
                "INNER JOIN [DBProductService] PS ON PS.[id] = MRP.[productId2] AND PS.[isDeleted] = 0 AND PS.[isNotForSale] = 0 " + DBProductService.getSelfOrderingFilter() +
                "LEFT JOIN [DBCategory] C ON C.[id] = PS.[categoryId] " +
                "WHERE MRP.[isDeleted] = 0 AND MRP.[productId1] = " + productId +
                ") MPI ";
        return query;
    }

    /**
     * The filter is a raw SQL condition over the MPI column aliases, such as sku or menuName; its
     * placeholders are bound from the args given to getSearchItemsCursor. Unlike the menu query,
     * this one applies no date, meal or tag filters but excludes deleted menus.
     */
    private static String getSearchItemsQuery(String filter) {
        String query = "SELECT MPI.* " +
                "FROM (SELECT MP.[id] _id, MP.[id] id, MP.[productId] productId, MP.[menuId] menuId, " +
                "PS.[name] name, PS.[onlineOrderName] onlineOrderName, PS.[imageUrl] imageUrl, PS.[ecommerceImageUrl] ecommerceImageUrl, MP.[price] price, MP.[displayOrder] displayOrder, " +
                "PS.[sku] sku, PS.[productCode] productCode, M.[menuName] menuName " +
                "FROM [DBMenuProduct] MP " +
                "INNER JOIN [DBProductService] PS ON PS.[id] = MP.[productId] " +
                "INNER JOIN [DBMenu] M ON M.[id] = MP.[menuId] " +
                "WHERE M.[isDeleted] = 0 AND MP.[isDeleted] = 0 AND PS.[isDeleted] = 0 AND PS.[isNotForSale] = 0 " + DBProductService.getSelfOrderingFilter() +
                ") MPI ";

        if (!TextUtils.isEmpty(filter)) {
            query += String.format("WHERE %s ", filter);
        }

        return query;
    }

    public static Cursor getMenuProductItemsCursor(Integer menuId, Integer productId, String searchQuery, AvailabilityFilter availabilityFilter, String excludeTags) {
        return ActiveAndroid.rawQuery(getMenuProductItemsQuery(menuId, productId, searchQuery, availabilityFilter, excludeTags), null);
    }

    public static Cursor getRelatedProductItemsCursor(Integer productId) {
        return ActiveAndroid.rawQuery(getRelatedProductItemsQuery(productId), null);
    }

    public static Cursor getSearchItemsCursor(String filter, String[] args) {
        return ActiveAndroid.rawQuery(getSearchItemsQuery(filter), args);
    }

    /**
     * Returns the first row by displayOrder and name, or null when the product is not on that
     * menu.
     */
    public static MenuProductItem getMenuProductItem(int menuId, int productId) {
        List<MenuProductItem> menuItems = getMenuProductItems(menuId, productId);
        if (menuItems.size() > 0) {
            return menuItems.get(0);
        }
        return null;
    }

    public static List<MenuProductItem> getMenuProductItems(Integer menuId, Integer productId) {
        return getMenuProductItems(menuId, productId, "");
    }

    public static List<MenuProductItem> getMenuProductItems(Integer menuId, Integer productId, String searchQuery) {
        // Uses the Settings-based default filter with no excluded tags.
        return getMenuProductItems(menuId, productId, searchQuery, AvailabilityFilter.getDefaultFilterType(), null);
    }

    public static List<MenuProductItem> getMenuProductItems(Integer menuId, Integer productId, AvailabilityFilter availabilityFilter, List<String> excludeTags) {
        // A null searchQuery counts as empty, so no name or sku condition is added.
        return getMenuProductItems(menuId, productId, null, availabilityFilter, excludeTags);
    }

    public static List<MenuProductItem> getMenuProductItems(Integer menuId, Integer productId, String searchQuery, AvailabilityFilter availabilityFilter, List<String> excludeTags) {
        // Tags are joined with ", " here and split on commas and trimmed in
        // baseMenuProductItemsQuery, so both sides must agree on the comma separator.
        final String tags = (excludeTags == null || excludeTags.isEmpty()) ? "" : ListHelper.join(excludeTags, ", ");
        return ListHelper.processCursor(MenuProductItem.class, getMenuProductItemsCursor(menuId, productId, searchQuery, availabilityFilter, tags), MenuProductItem::mapFromCursor);
    }

    public static List<RelatedProductItem> getRelatedProducts(int productId) {
        return ListHelper.processCursor(RelatedProductItem.class, getRelatedProductItemsCursor(productId), RelatedProductItem::mapFromCursor);
    }

    public static List<MenuProductItem> searchMenuProductItems(String filter, String[] args) {
        return ListHelper.processCursor(MenuProductItem.class, getSearchItemsCursor(filter, args), MenuProductItem::mapFromCursor);
    }

    public static List<DBMenuProduct> getAll() {
        // Returns every row with no isDeleted filter, unlike the raw queries above.
        return new Select().from(DBMenuProduct.class).execute();
    }

    public static List<String> getAllUniqueTags() {
        // GROUP_CONCAT joins distinct trimmed tags values, each of which may itself hold several
        // comma-separated tags, so the result is split again below.
        String sql = "SELECT GROUP_CONCAT(DISTINCT TRIM(tags)) FROM DBProductService WHERE tags IS NOT NULL AND tags <> ''";
        Cursor cursor = ActiveAndroid.rawQuery(sql, null);
        // A TreeSet drops duplicate tags across products and keeps the result in sorted order.
        TreeSet<String> uniqueTags = new TreeSet<>();

        if (cursor != null && cursor.moveToFirst()) {
            String result = cursor.getString(0);
            if (result != null && !result.isEmpty()) {
                for (String tag : result.split(",")) {
                    // The check runs before adding, so at most 250 tags are kept and later values
                    // in the concatenated text are never read.
                    if(uniqueTags.size() == MAX_TAGS_AMOUNT_ALLOWED) {
                        break;
                    }

                    uniqueTags.add(tag.trim());
                }
            }
            cursor.close();
        }

        return new ArrayList<>(uniqueTags);
    }

    /**
     * One row from the menu item or search query; sku, productCode and menuName stay null for menu
     * item rows.
     */
    public static class MenuProductItem extends SearchResultItem {
        public Integer _id;
        public Integer id;
        public Integer productId;
        public Integer menuId;
        public String name;
        public String onlineOrderName;
        public String imageUrl;
        public String ecommerceImageUrl;
        public Double price;
        public Integer displayOrder;
        public String sku;
        public String productCode;
        public String menuName;

        private DBProductService mProductService = null;

        /**
         * Fills this instance from the cursor's current row and returns it so it can serve as the
         * mapper passed to processCursor.
         */
        public MenuProductItem mapFromCursor(Cursor c) {
            _id = c.getInt(c.getColumnIndex("_id"));
            id = c.getInt(c.getColumnIndex("id"));
            productId = c.getInt(c.getColumnIndex("productId"));
            menuId = c.getInt(c.getColumnIndex("menuId"));
            name = c.getString(c.getColumnIndex("name"));
            onlineOrderName = c.getString(c.getColumnIndex("onlineOrderName"));
            imageUrl = c.getString(c.getColumnIndex("imageUrl"));
            ecommerceImageUrl = c.getString(c.getColumnIndex("ecommerceImageUrl"));
            price = c.getDouble(c.getColumnIndex("price"));
            displayOrder = c.getInt(c.getColumnIndex("displayOrder"));

            // Search queries add the sku, productCode and menuName columns
            if (c.getColumnCount() > 10) {
                // The search query has thirteen columns against ten in the menu item query, which
                // is how the two cases are told apart.
                sku = c.getString(c.getColumnIndex("sku"));
                productCode = c.getString(c.getColumnIndex("productCode"));
                menuName = c.getString(c.getColumnIndex("menuName"));
            }

            return this;
        }

        @Override
        public Integer getId() {
            return this.id;
        }

        @Override
        public Integer getProductId() {
            return this.productId;
        }

        @Override
        public String getName() {
            return this.name;
        }

        /**
         * Menu rows carry no combination or category data, so these return null.
         */
        @Override
        public String getCombinationName() {
            return null;
        }

        @Override
        public String getSku() {
            return this.sku;
        }

        @Override
        public String getProductCode() {
            return this.productCode;
        }

        @Override
        public Double getPrice() {
            return this.price;
        }

        @Override
        public String getImageUrl() {
            return this.imageUrl;
        }

        @Override
        public String getCategoryName() {
            return null;
        }

        @Override
        public DBMenu getMenu() {
            // Looks up the menu on every call; unlike the product service it is not cached.
            return DBMenu.findById(DBMenu.class, this.menuId);
        }

        /**
         * Loads the product on first call and caches it; a null result is not cached, so a missing
         * product is looked up again each time.
         */
        public DBProductService getProductService() {
            if (mProductService != null) {
                return mProductService;
            }

            return mProductService = DBProductService.findById(DBProductService.class, this.productId);
        }
    }

    /**
     * One related product row; quantity starts at 1 on mapping.
     */
    public static class RelatedProductItem {
        public Integer _id;
        public Integer id;
        public Integer productId;
        public String name;
        public String onlineOrderName;
        public String categoryName;
        public Double price;
        public Integer quantity;

        public RelatedProductItem mapFromCursor(Cursor c) {
            _id = c.getInt(c.getColumnIndex("_id"));
            id = c.getInt(c.getColumnIndex("id"));
            productId = c.getInt(c.getColumnIndex("productId"));
            name = c.getString(c.getColumnIndex("name"));
            onlineOrderName = c.getString(c.getColumnIndex("onlineOrderName"));
            categoryName = c.getString(c.getColumnIndex("categoryName"));
            price = c.getDouble(c.getColumnIndex("price"));
            quantity = 1;
            return this;
        }

        @Override
        public int hashCode() {
            return _id;
        }

        @Override
        public boolean equals(Object obj) {
            // Any object with the same hash code counts as equal, so two rows with the same _id
            // match.
            return (obj != null) && (hashCode() == obj.hashCode());
        }
    }
}

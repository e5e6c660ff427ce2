/*
 * Stores a product's attribute values and matrix combinations in one table, told apart by
 * attributeType: 0 for a plain attribute value and 1 for a combination with its own sku, prices,
 * sale window and stock. Static lookups fetch a product's plain values or a combination by sku.
 * Instance methods copy a row, decode the combination's selectedMatrix JSON, check its sale
 * through DBProductService, and take reserved quantity off its stock.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.json.JSONException;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LogManager;
import java.sql.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

@Table(name = "DBProductAttributesMap", id = "_id")
public class DBProductAttributesMap extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer productId;

    @Column
    public Integer productAttributeId;

    @Column
    public Integer attributeType;

    @Column
    public String name;

    @Column
    public double price;

    @Column
    public Integer displayOrder;

    @Column
    public String sku;

    @Column
    public String combinationName;

    @Column
    public Double cost;

    @Column
    public Double stockQuantity;

    @Column
    public Double minQuantity;

    @Column
    public Double maxQuantity;

    @Column
    public Double salePrice;

    @Column
    public Date saleStartDate;

    @Column
    public Date saleEndDate;

    @Column
    public String imageUrl;

    @Column
    public String selectedMatrix;

    /**
     * The simple attribute values of the product (attributeType 0), by display order.
     */
    public static List<DBProductAttributesMap> getProductAttributesForProduct(DBProductService productService) {
        // A null product, or one not yet saved with an id, gives an empty list rather than
        // matching rows that have a null productId.
        if (productService == null || productService.id == null) {
            return new ArrayList<>();
        }
        // Ordering by id after displayOrder puts rows with equal displayOrder in a fixed order.
        return new Select().from(DBProductAttributesMap.class)
                .where("productId = ?", productService.id)
                .and("attributeType = 0")
                .and("isDeleted = 0")
                .orderBy("displayOrder, id")
                .execute();
    }

    public static DBProductAttributesMap productAttributesMapWithId(Integer id) {
        return id == null ? null : findById(DBProductAttributesMap.class, id);
    }

    /**
     * The product's matrix combination (attributeType 1) with the sku; deleted ones only when
     * activeOnly is false (a return may name a combination removed since).
     */
    public static DBProductAttributesMap getMatrixCombination(Integer productId, String sku, boolean activeOnly) {
        // Needs both a product id and a sku; if either is null the result is null.
        if (productId == null || sku == null) {
            return null;
        }
        From query = new Select().from(DBProductAttributesMap.class)
                .where("productId = ?", productId)
                .and("attributeType = 1")
                .and("sku = ?", sku);
        // The deleted filter is added only when asked for; otherwise deleted rows can match as
        // well.
        if (activeOnly) {
            query.and("isDeleted = 0");
        }
        // isDeleted sorts 0 before 1, so when an active and a deleted combination share the sku,
        // the active one is returned.
        return query.orderBy("isDeleted").executeSingle();
    }

    /**
     * A copy with the same id (so it equals the original) and columns.
     */
    public DBProductAttributesMap copy() {
        DBProductAttributesMap copy = new DBProductAttributesMap();
        // Every column is copied one by one, so a column added to the class needs a line here too,
        // or the copy leaves it null or zero.
        copy.id = id;
        copy.companyId = companyId;
        copy.productId = productId;
        copy.productAttributeId = productAttributeId;
        copy.attributeType = attributeType;
        copy.name = name;
        copy.price = price;
        copy.displayOrder = displayOrder;
        copy.sku = sku;
        copy.combinationName = combinationName;
        copy.cost = cost;
        copy.stockQuantity = stockQuantity;
        copy.minQuantity = minQuantity;
        copy.maxQuantity = maxQuantity;
        copy.salePrice = salePrice;
        copy.saleStartDate = saleStartDate;
        copy.saleEndDate = saleEndDate;
        copy.imageUrl = imageUrl;
        copy.selectedMatrix = selectedMatrix;
        return copy;
    }

    /**
     * The attribute values the combination stands for, by attribute id, from selectedMatrix (a
     * JSON object of attribute id to value).
     */
    public Map<Integer, String> getSelectedMatrixList() {
        // The LinkedHashMap keeps the attribute ids in the order the JSON object yields them.
        Map<Integer, String> result = new LinkedHashMap<>();
        // A null or empty selectedMatrix gives an empty map.
        if (TextUtils.isEmpty(selectedMatrix)) {
            return result;
        }
        try {
            JSONObject json = new JSONObject(selectedMatrix);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // For example {"3":"Red","7":"Large"} gives 3 to Red and 7 to Large, while a
                    // key such as "color" fails parseInt and is dropped and the other keys are
                    // kept.
                    result.put(Integer.parseInt(key), json.optString(key));
                } catch (NumberFormatException ignored) {
                    // a key that is not an attribute id is skipped
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and the empty map is returned instead of an error.
            LogManager.log(e);
        }
        return result;
    }

    public boolean isActiveSale() {
        // Passes the combination's own price, sale price and sale dates, so its sale is judged
        // apart from the parent product's.
        return DBProductService.isActiveSale(price, salePrice, saleStartDate, saleEndDate);
    }

    /**
     * Takes the quantity off the combination's stock; returns the stock left.
     */
    public Double reserveQuantity(double quantity) {
        // A null stock counts as 0, so reserving 2 from null leaves -2, and reserving 2 from 5
        // leaves 3. The stock can go negative and is not saved here.
        stockQuantity = (stockQuantity == null ? 0.0 : stockQuantity) - quantity;
        return stockQuantity;
    }
}

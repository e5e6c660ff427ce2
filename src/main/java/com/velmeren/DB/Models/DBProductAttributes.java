/*
 * Defines product attribute definitions, each either Simple or Matrix, stored as 0 or 1 in
 * attributeType. Lookups cover a single attribute by id, the non-deleted attributes of a product,
 * and Simple attribute groups linked to a product through DBProductAttributesMap. copy builds a
 * detached duplicate, and equals compares attributes only by id.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(id = "_id", name = "DBProductAttributes")
public class DBProductAttributes extends SyncableEntity {

    /**
     * The value numbers match the attributeType column, which is why the group query filters on
     * the literal 0 for Simple.
     */
    public enum AttributeType {

        Simple(0),
        Matrix(1);

        int value;

        AttributeType(int value) {
            this.value = value;
        }
    }

    @Column
    public Integer companyId;

    @Column
    public Integer productId;

    @Column
    public String name;

    @Column
    public Integer attributeType;

    @Column
    public String matrixValueList;

    @Column
    public boolean allowMultiSelect;

    @Column
    public boolean isRequired;

    @Column
    public Integer displayOrder;

    /**
     * No isDeleted filter is applied, so a deleted attribute can still be returned.
     */
    public static DBProductAttributes productAttributesWithId(Integer productAttributesId) {

        return new Select().from(DBProductAttributes.class).where("id == ?", productAttributesId).executeSingle();
    }

    /**
     * Returns every non-deleted attribute of the product regardless of attributeType, with no
     * ordering.
     */
    public static List<DBProductAttributes> getProductMatrix(Integer productId) {
        return new Select().from(DBProductAttributes.class).where("productId == ? AND isDeleted == 0", productId).execute();

    }


    /**
     * Both the attribute and its map row must be Simple and non-deleted. The groupBy collapses
     * several map rows for the same attribute into one result, and id breaks ties in displayOrder
     * so the order stays stable.
     */
    public static List<DBProductAttributes> getAttributesGroupsForProduct(DBProductService productService) {

        return new Select()
                .from(DBProductAttributes.class)
                .join(DBProductAttributesMap.class).on("DBProductAttributes.id == DBProductAttributesMap.productAttributeId")
                .where("DBProductAttributesMap.productId == ?", productService.id)
                .and("DBProductAttributes.attributeType == 0")
                .and("DBProductAttributesMap.attributeType == 0")
                .and("DBProductAttributesMap.isDeleted == 0")
                .and("DBProductAttributes.isDeleted == 0")
                .groupBy("DBProductAttributes.id")
                .orderBy("DBProductAttributes.displayOrder, DBProductAttributes.id")
                .execute();
    }


    /**
     * The copy includes id, so it stays equal to the original. Inherited fields other than id,
     * such as isDeleted, keep the new object's defaults.
     */
    public DBProductAttributes copy() {
        DBProductAttributes copiedObject = new DBProductAttributes();
        copiedObject.id = id;
        copiedObject.companyId = companyId;
        copiedObject.productId = productId;
        copiedObject.name = name;
        copiedObject.attributeType = attributeType;
        copiedObject.matrixValueList = matrixValueList;
        copiedObject.allowMultiSelect = allowMultiSelect;
        copiedObject.isRequired = isRequired;
        copiedObject.displayOrder = displayOrder;
        return copiedObject;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DBProductAttributes) {
            DBProductAttributes attribute = (DBProductAttributes) obj;
            // Compares ids only; the other attribute's id must be non-null. Objects of other
            // classes fall through to the superclass.
            return attribute.id.equals(this.id);
        }
        return super.equals(obj);
    }
}

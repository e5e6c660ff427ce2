package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.Helpers.Money;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.util.Collection;

/**
 * A menu modifier chosen for an order item, with the names, codes and price copied from the menu
 * when it was chosen, and the price it came to on the item.
 */
@Table(name = "DBOrderItemMenuModifier", id = "_id")
public class DBOrderItemMenuModifier extends OrderAndOrderItemChildObject implements Cloneable {

    /**
     * The part of a pizza a modifier covers; a half costs half the modifier's price.
     */
    public enum PizzaSide {
        Left(1),
        Whole(2),
        Right(3);

        private final int mId;

        PizzaSide(int id) {
            mId = id;
        }

        public int getId() {
            return mId;
        }

        /**
         * Null or an unknown id gives null.
         */
        public static PizzaSide fromId(Integer id) {
            for (PizzaSide side : values()) {
                if (id != null && id == side.mId) {
                    return side;
                }
            }
            return null;
        }
    }

    @Column(index = true)
    public Integer modifierId;
    @Column
    public String modifierName;
    @Column
    public String modifierOnlineOrderName;
    @Column
    public String modifierCode;

    @Column(index = true)
    public Integer modifierSetId;
    @Column
    public String modifierSetName;
    @Column
    public String modifierSetOnlineOrderName;
    @Column
    public String modifierSetCode;

    @Column
    public Integer modifierOptionId;
    @Column
    public String modifierOptionName;
    @Column
    public String modifierOptionValue;

    @Column
    public Integer priceType;
    /** The modifier's configured price (an amount or a percentage, by priceType). */
    @Column
    public Double priceAmount;
    /** What one modifier came to on the item. */
    @Column
    public Double price;
    @Column
    public Double quantity;

    @Column
    public Integer pizzaSide;
    @Column
    public String qrCodeSettings;

    /** The cost of one modifier's ingredients. */
    @Column
    public Double ingredientsCost;

    public PizzaSide getPizzaSide() {
        return PizzaSide.fromId(pizzaSide);
    }

    public Double getIngredientsCost() {
        if (ingredientsCost == null || quantity == null) {
            return 0.0;
        }
        return Money.multiply(ingredientsCost, quantity);
    }

    /**
     * True when the menu modifier carries one of the tags. Null or empty tags never match.
     */
    public boolean isPrintableByTags(Collection<String> tags) {
        if (tags == null || tags.isEmpty() || modifierId == null) {
            return false;
        }
        DBMenuModifier modifier = SyncableEntity.findById(DBMenuModifier.class, modifierId);
        return modifier != null && ListHelper.containsAny(tags, modifier.getTags());
    }

    @Override
    public DBOrderItemMenuModifier clone() {
        try {
            return (DBOrderItemMenuModifier) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}

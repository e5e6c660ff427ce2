/*
 * Cart restrictions are discounts with the CartRestriction role, stored in the discount table.
 * getRestrictionSettings turns the automation type and the settings JSON into a settings object,
 * and only the quantity type is handled. applyCartRestrictions first runs the base discount
 * eligibility check. It then collects the order items that break the quantity limit under the
 * configured check mode and passes them to the order. getDescription builds the user message
 * listing those items.
 */
package com.velmeren.DB.Models;

import android.util.SparseArray;

import com.activeandroid.annotation.Table;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "DBDiscount", id = "_id")
public class DBCartRestriction extends DBDiscount {

    public static List<DBCartRestriction> getCartRestrictions() {
        return getDiscountsQuery(Role.CartRestriction, DBCartRestriction.class).execute();
    }

    /**
     * Falls back to the plain discount name when no settings object applies.
     */
    public String getDescription(List<DBOrderItem> affectedItems) {
        RestrictionSettingsBase settings = getRestrictionSettings();
        if (settings != null) {
            return settings.getDescription(affectedItems);
        }

        return getName();
    }

    public RestrictionSettingsBase getRestrictionSettings() {
        // Automation must be enabled, and type values below CartRestriction's value are rejected
        // before fromValue is called.
        if (!isAutomationEnabled || automationType < DBDiscount.AutomationType.CartRestriction.getValue()) {
            return null;
        }

        switch (DBDiscount.AutomationType.fromValue(automationType)) {
            case QuantityRestriction:
                return new QuantityRestrictionSettings(this, automationSettings);
            default:
                return null;
        }
    }

    public static class RestrictionSettingsBase extends AutomationSettingsBase {

        public RestrictionSettingsBase(DBDiscount discount, String settingsJSON) {
            super(discount, settingsJSON);
        }

        public boolean applyCartRestrictions(DBOrder order) {
            // Reuses the discount applicability check with the Apply decision. A false result
            // makes the quantity subclass skip its own checks.
            return tryToApplyDiscount(order, DBOrder.DiscountApplyDecision.Apply);
        }

        public String getDescription(List<DBOrderItem> affectedItems) {
            return discount.getName();
        }
    }

    public static class QuantityRestrictionSettings extends RestrictionSettingsBase {

        public Integer maxQuantity;

        public QuantityRestrictionSettings(DBDiscount discount, String settingsJSON) {
            super(discount, settingsJSON);

            try {
                JSONObject json = new JSONObject(settingsJSON);
                this.maxQuantity = json.optInt("maxQuantity");
            } catch (JSONException e) {
                this.maxQuantity = 1;
            }

            if (this.maxQuantity == 0) {
                this.maxQuantity = 1;
            }
        }

        @Override
        public String getDescription(List<DBOrderItem> affectedItems) {
            // Each affected item becomes a line "- name (sku)", and the lines are joined with
            // newlines. The format receives the discount name, the limit and these lines.
            String productLines = ListHelper.join(affectedItems, "\n", new ListHelper.ItemDelegate<DBOrderItem, Object>() {
                @Override
                public Object getItem(DBOrderItem item) {
                    return String.format("- %s (%s)", item.name, item.sku);
                }
            });

            return String.format(LocalizationManager.getString(R.string.quantity_cart_restriction_description_format),
                    discount.getName(), this.maxQuantity, productLines);
        }

        @Override
        public boolean applyCartRestrictions(DBOrder order) {
            boolean superDecision = super.applyCartRestrictions(order);
            if (!superDecision) {
                return false;
            }

            List<DBOrderItem> affectedItems = getAffectedItems(order);
            List<DBOrderItem> itemsToRestrict = new ArrayList<>();

            switch (this.conditionCheckMode) {
                // Each line is judged on its own quantity. With a limit of 2, lines of 3 and 1
                // flag only the first.
                case PerLineItem: {
                    for (DBOrderItem item : affectedItems) {
                        if (item.quantity > this.maxQuantity) {
                            itemsToRestrict.add(item);
                        }
                    }
                    break;
                }
                case PerProduct: {
                    // Keeps a running total for each productId and flags a line once its product's
                    // cumulative total passes the limit. With a limit of 2 and three lines of 1
                    // for product 7, the totals are 1, 2 and 3, so only the third line is flagged.
                    // append replaces the stored total when the key already exists.
                    SparseArray<Double> quantityPerProduct = new SparseArray<>();
                    for (DBOrderItem item : affectedItems) {
                        Double aggregatedQuantity = Money.add(
                                quantityPerProduct.get(item.productId, 0.0),
                                item.quantity
                        );
                        if (aggregatedQuantity > this.maxQuantity) {
                            itemsToRestrict.add(item);
                        }
                        quantityPerProduct.append(item.productId, aggregatedQuantity);
                    }
                    break;
                }
                case Aggregated: {
                    // One running total across all affected items. Every item from the point where
                    // the total first passes the limit is flagged. With a limit of 2 and
                    // quantities 1, 1, 1, 1, the third and fourth items are flagged.
                    Double aggregatedQuantity = 0.0;
                    for (DBOrderItem item : affectedItems) {
                        aggregatedQuantity = Money.add(aggregatedQuantity, item.quantity);
                        if (aggregatedQuantity > this.maxQuantity) {
                            itemsToRestrict.add(item);
                        }
                    }
                    break;
                }
                default:
                    break;
            }

            // False means nothing breaks the limit. When items are flagged, true is returned even
            // if the discount is not a DBCartRestriction and no restriction is applied.
            if (itemsToRestrict.isEmpty()) {
                return false;
            }

            if (discount instanceof DBCartRestriction) {
                order.applyRestriction((DBCartRestriction) this.discount, itemsToRestrict);
            }

            return true;
        }
    }
}

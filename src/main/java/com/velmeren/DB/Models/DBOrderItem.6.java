package com.velmeren.DB.Models;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.HtmlTextBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Order line persisted in the DBOrderItem table with "_id" as the id column. It builds the item
 * text used on receipts, kitchen tickets and display screens, and it computes line prices.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
@Table(name = "DBOrderItem", id = "_id")
public class DBOrderItem extends OrderChildObject implements Cloneable, Serializable {

    // Lowercased text matches when a word starts with "no" (so "no onions", but also "none" or
    // "noodles"), or when "no:" is directly followed by a word character. In kitchen mode a match
    // gets the no-modifier font and background colours.
    private static final Pattern NO_PATTERN = Pattern.compile("\\bno|no:\\b");

    // Returns "" when there are no modifiers. Kitchen output may contain HTML markup, while other
    // modes return plain text with newlines.
    public String getMenuModifiersDescription(final ReceiptSettings receiptSettings) {
        ReceiptSettings.RenderMode renderMode = receiptSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = receiptSettings.getReceiptType();

        // Kitchen mode is detected here through RenderMode.isKitchenMode. The other description
        // methods compare the mode directly with KITCHEN_PRINT.
        final boolean isKitchenMode = ReceiptSettings.RenderMode.isKitchenMode(renderMode);
        final boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifierItems = getMenuModifiersItems();

        Map<String, String> modifierSetDescriptionsMap = new LinkedHashMap<>();
        if(!modifierItems.isEmpty()) {
            final ReceiptSettings.RenderMode finalRenderMode = renderMode;
            // Sets are ordered by displayOrder, and by display name when both orders are equal or
            // either is null. A null entry compares as equal to everything.
            final Comparator<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>> setComparator =
                    new Comparator<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>>() {
                        @Override
                        public int compare(Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> lhs, Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> rhs) {
                            if(lhs == null || rhs == null) {
                                return 0;
                            }
                            DBMenuModifierSet.ModifierSetItem l = lhs.getKey();
                            DBMenuModifierSet.ModifierSetItem r = rhs.getKey();
                            int result = 0;
                            if(l.displayOrder != null && r.displayOrder != null) {
                                result = l.displayOrder.compareTo(r.displayOrder);
                            }
                            if(result == 0 && l.getDisplayName(finalRenderMode) != null && r.getDisplayName(finalRenderMode) != null) {
                                result = l.getDisplayName(finalRenderMode).compareTo(r.getDisplayName(finalRenderMode));
                            }
                            return result;
                        }
                    };

            List<Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>>> sortedModifierItems = new ArrayList<>(modifierItems.entrySet());

            Collections.sort(sortedModifierItems, setComparator);

            for(Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> entry: sortedModifierItems) {
                ArrayList<String> modifierDescriptions = new ArrayList<>();

                DBMenuModifierSet.ModifierSetItem modifierSetInfo = entry.getKey();

                boolean useModifierKitchenName = isKitchenMode && !TextUtils.isEmpty(modifierSetInfo.modifierSetKitchenName);

                // An empty kitchen name falls back to the display name. A header that is empty
                // after trimming gets no ": " suffix.
                String setName = (useModifierKitchenName ? modifierSetInfo.modifierSetKitchenName : modifierSetInfo.getDisplayName(renderMode)).trim();

                if(!TextUtils.isEmpty(setName)) {
                    setName = isKitchenMode ? new HtmlTextBuilder(setName + ": ").setBold().toString()
                            : setName + ": ";
                }

                final ReceiptSettings.RenderMode finalRenderMode1 = renderMode;

                Comparator<DBMenuModifier.ModifierItem> modifierItemComparator =
                        new Comparator<DBMenuModifier.ModifierItem>() {
                            @Override
                            public int compare(DBMenuModifier.ModifierItem lhs, DBMenuModifier.ModifierItem rhs) {
                                if(lhs == null || rhs == null) {
                                    return 0;
                                }
                                int result = 0;
                                if(lhs.displayOrder != null && rhs.displayOrder != null) {
                                    result = lhs.displayOrder.compareTo(rhs.displayOrder);
                                }
                                if(result == 0 && lhs.getDisplayName(finalRenderMode1) != null && rhs.getDisplayName(finalRenderMode1) != null) {
                                    result = lhs.getDisplayName(finalRenderMode1).compareTo(rhs.getDisplayName(finalRenderMode1));
                                }
                                return result;
                            }
                        };

                List<DBMenuModifier.ModifierItem> modifierList = entry.getValue();
                // Sorts the list stored in the map entry in place, rather than a copy made here.
                Collections.sort(modifierList,modifierItemComparator);

                for(DBMenuModifier.ModifierItem modifierItem : modifierList) {
                    String modifierDescriptionForReceipt = "";

                    useModifierKitchenName = isKitchenMode && ! TextUtils.isEmpty(modifierItem.modifierKitchenName);

                    if(useModifierKitchenName) {
                        modifierDescriptionForReceipt = modifierItem.modifierKitchenName;
                    } else {
                        modifierDescriptionForReceipt = modifierItem.getDisplayName(renderMode);
                    }

                    Double price = modifierItem.calculatedPrice;

                    // Prices appear only on customer-facing, non-gift receipts, and a zero or null
                    // price is left out. Example: "Cheese @ <formatted price> x 2 (extra)", where
                    // "extra" is the option value.
                    if(!isGiftReceipt && !isKitchenMode && price != null && price != 0) {
                        modifierDescriptionForReceipt += " @ " + Money.formatCurrency(price);
                    }

                    if(modifierItem.quantity > 1) {
                        modifierDescriptionForReceipt += " x " + modifierItem.quantity;
                    }

                    List<String> pieces = new ArrayList<>();
                    if(modifierItem.pizzaSide != null) {
                        DBOrderItemMenuModifier.PizzaSide side = DBOrderItemMenuModifier.PizzaSide.fromId(modifierItem.pizzaSide);
                        if(side != null) {
                            pieces.add(side.toString());
                        }
                    }

                    if(! TextUtils.isEmpty(modifierItem.modifierOptionValue)) {
                        pieces.add(modifierItem.modifierOptionValue);
                    }

                    if(! pieces.isEmpty()) {
                        modifierDescriptionForReceipt += " (" + ListHelper.join(pieces, "-") + ")";
                    }

                    if (isKitchenMode && NO_PATTERN.matcher(modifierDescriptionForReceipt.toLowerCase()).find()) {
                        modifierDescriptionForReceipt = new HtmlTextBuilder(modifierDescriptionForReceipt)
                                .setFontColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_font_color)
                                .setBackgroundColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_background_color)
                                .toString();
                    }
                    modifierDescriptions.add(modifierDescriptionForReceipt);
                }

                String existingSetDescription = modifierSetDescriptionsMap.get(setName);

                // QR printing always uses compact modifiers, whatever the render mode.
                boolean isCompactModifiersMode = (isKitchenMode && receiptSettings.isCompactModifiersModeEnabled()) || receiptSettings.isQRPrint();

                if(!isCompactModifiersMode) {
                    // The leading tab becomes an empty indented first line once joined. This is
                    // what pushes the modifiers onto their own lines below the set header.
                    modifierDescriptions.add(0, "\t");

                }

                // Sets whose headers resolve to the same text, including an empty header, share
                // one map entry. The earlier text is put in front so the modifiers of both sets
                // end up under one header.
                if(existingSetDescription != null) {
                    modifierDescriptions.add(0, existingSetDescription);
                }
                // Non-compact example: modifiers A and B give "\t\n\tA\n\tB", so the header is
                // followed by a tab and one indented line per modifier. Compact mode gives "A, B"
                // instead.
                existingSetDescription = ListHelper.join(modifierDescriptions, isCompactModifiersMode ? ", " : "\n\t");
                modifierSetDescriptionsMap.put(setName, existingSetDescription);
            }
        }

        if(!modifierSetDescriptionsMap.isEmpty()) {
            List<String> result = new ArrayList<>();
            for(Map.Entry<String, String> entry : modifierSetDescriptionsMap.entrySet()) {
                String r = String.format("%s%s", entry.getKey(), entry.getValue());
                // A set header that matches the pattern highlights the whole set line, header and
                // modifiers together.
                if (isKitchenMode && NO_PATTERN.matcher(entry.getKey().toLowerCase()).find()) {
                    r = new HtmlTextBuilder(r)
                            .setFontColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_font_color)
                            .setBackgroundColor(com.velmeren.isskit.R.color.ic_theme_kds_no_modifier_background_color)
                            .toString();
                }
                result.add(r);
            }
            String separator;

            final boolean isUltraCompactMode = receiptSettings.isUltraCompactModifiersModeEnabled() || receiptSettings.isQRPrint();

            if(isUltraCompactMode) {
                separator = "; ";
            } else {
                separator = "<br/>";
            }

            // Outside kitchen mode the separator is always a newline, whatever was chosen above.
            // The "; " and "<br/>" separators therefore only reach kitchen output.
            if(!isKitchenMode) {
                separator = "\n";
            }
            return ListHelper.join(result, separator);
        } else {
            return "";
        }
    }

    // Returns null, not "", when the item has no attributes. Values are sorted within each
    // attribute, and attribute lines are sorted as whole strings, header included.
    public String getAttributesDescription(final ReceiptSettings receiptSettings) {
        ReceiptSettings.RenderMode renderMode = receiptSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = receiptSettings.getReceiptType();

        final boolean isKitchenMode = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        final boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);

        Map<DBProductAttributes, List<DBProductAttributesMap>> attributes = getAttributes();
        List<String> attributeStrings = new ArrayList<>();
        for(Map.Entry<DBProductAttributes, List<DBProductAttributesMap>> entry : attributes.entrySet()) {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("%s: ", entry.getKey().name));
            List<String> attributeItems = new ArrayList<>();
            for(DBProductAttributesMap attr : entry.getValue()) {
                String attributeDescription = attr.name;
                if(!isKitchenMode && !isGiftReceipt && attr.price != 0) {
                    attributeDescription += String.format(" @ %s", Money.formatCurrency(attr.price));
                }
                attributeItems.add(attributeDescription);
            }
            Collections.sort(attributeItems);
            String joinedAttributeItems = ListHelper.join(attributeItems, ", ");
            if(isKitchenMode) {
                // In kitchen mode the values of each attribute are prefixed with "+ ", made bold
                // and indented by 2.
                joinedAttributeItems = new HtmlTextBuilder("+ " + joinedAttributeItems)
                    .setBold().setIndent(2)
                    .toString();
            }
            builder.append(joinedAttributeItems);
            attributeStrings.add(builder.toString());
        }
        if(attributeStrings.size() > 0) {
            Collections.sort(attributeStrings);
            return ListHelper.join(attributeStrings, isKitchenMode ? "<br/>" : "\n");
        } else {
            return null;
        }
    }

    // Fields are appended in a fixed sequence, and that sequence is the order they appear in the
    // output. Kitchen output is joined with "<br/>" and everything else with newlines.
    public String getOrderItemDescriptionForReceiptSettings(ReceiptSettings receiptSettings) {
        ArrayList<String> fields = new ArrayList<>();

        DBEmployee salesPerson = getSalesPerson();
        DBCustomer customer = getCustomer();
        String notes = getNotes();

        String serialNumber = getSerialNumber();

        ReceiptSettings.RenderMode renderMode = receiptSettings.getRenderMode();
        ReceiptSettings.ReceiptType receiptType = receiptSettings.getReceiptType();

        final boolean isPureDisplayMode = ReceiptSettings.RenderMode.isPureDisplayMode(renderMode);
        final boolean isDisplayMode = ReceiptSettings.RenderMode.isDisplayMode(renderMode);
        final boolean isKitchenMode = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        final boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);

        boolean hasAstroReward = isAstroReward();
        if(!isKitchenMode && hasAstroReward) {
            fields.add(LocalizationManager.getString(R.string.astro_reward));
        }

        String astroProgress = getAstroProgramProgress();
        if(!hasAstroReward && isPureDisplayMode && !TextUtils.isEmpty(astroProgress)) {
            fields.add(LocalizationManager.getString(R.string.frequent_feeder) + " " + astroProgress);
        }

        String giftCardDescription = getGiftCardDescription(receiptSettings);
        if(!TextUtils.isEmpty(giftCardDescription)) {
            fields.add(giftCardDescription);
        }

        String membershipDescription = getMembershipDescription(receiptSettings);
        if(!TextUtils.isEmpty(membershipDescription)) {
            fields.add(membershipDescription);
        }

        String attributesDescription = getAttributesDescription(receiptSettings);

        boolean includeAttributes = !TextUtils.isEmpty(attributesDescription)
                && (isDisplayMode || isKitchenMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemAttribute));

        if(includeAttributes) {
            fields.add(attributesDescription);
        }

        String modifiersDescription = getMenuModifiersDescription(receiptSettings);
        if(!TextUtils.isEmpty(modifiersDescription)) {
            fields.add(modifiersDescription);
        }

        DBCompany company = DBCompany.currentCompany();
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        // The customer never appears on kitchen tickets. For restaurants it appears only in pure
        // display mode.
        boolean showCustomer = DBCustomer.isValidCustomer(customer)
                && !isKitchenMode
                && (!isRestaurant || isPureDisplayMode);

        if(showCustomer) {
            String customerName = customer.getFirstNameWithLastInitial();
            fields.add(String.format("%s: %s", LocalizationManager.getString(R.string.customer), customerName));

            if(customer.hasActiveMembership()) {
                fields.add(LocalizationManager.getString(R.string.membership_active));
            }
            else if(customer.hasFailedMembership()) {
                fields.add(LocalizationManager.getString(R.string.membership_failed));
            }
        }

        // NOTE: show customers linked to purchased membership
        if (DBCompany.isPetIndustry()) {
            if (isMembership) {
                DBMembershipActivation mba = getMembershipActivation();
                DBCustomer memberCustomer = null;

                // When both ids are set, the mobile id is used for the lookup and the server id is
                // ignored.
                if (mba != null && (mba.customerId != null || mba.customerMobileId != null)) {
                    memberCustomer = mba.customerMobileId == null
                            ? SyncableEntity.findById(DBCustomer.class, mba.customerId.intValue())
                            : SyncableEntity.findByMobileId(DBCustomer.class, mba.customerMobileId.longValue());
                }

                boolean membershipCustomerPresent = DBCustomer.isValidCustomer(memberCustomer);

                if (membershipCustomerPresent) {
                    fields.add(String.format("%s: %s", LocalizationManager.getString(R.string.customer), memberCustomer.getFirstNameWithLastInitial()));
                }
            }
        }

        boolean showPlayersInfo = company != null && company.isGolfEnabled() && !isKitchenMode;
        if(showPlayersInfo) {
            OrderItemCustomAttributes attributes = getCustomAttributes();
            List<TeeSheetCustomer> teeSheetCustomers = attributes.teeSheetCustomersInfo;
            if(teeSheetCustomers != null) {
                List<TeeSheetCustomer> playersInfo = ListHelper.filter(teeSheetCustomers, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
					@Override
					public Boolean getItem(TeeSheetCustomer teeSheetCustomer) {
						// Players without a first name are dropped, and the plural title is based
						// on how many remain.
						return ! TextUtils.isEmpty(teeSheetCustomer.firstName);
					}
				});
                int playersCount = playersInfo.size();

                if(playersCount > 0) {
                    String playersNameList = ListHelper.join(playersInfo, ", ", new ListHelper.ItemDelegate<TeeSheetCustomer, Object>() {
                        @Override
                        public Object getItem(TeeSheetCustomer teeSheetCustomer) {
                            return teeSheetCustomer.getPlayerName();
                        }
                    });

                    String playersTitle = LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.players, playersCount);
                    fields.add(String.format("%s: %s", playersTitle, playersNameList));
                }
            }
        }

        boolean showSalesPerson = salesPerson != null
                && !isKitchenMode
                && ((!isRestaurant && receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSalesPerson)) || isPureDisplayMode);

        // In pure display mode a required salesperson is always shown. If no name can be
        // formatted, a warning symbol is shown in its place.
        boolean showSalesPersonPlaceholder = isPureDisplayMode && isSalesPersonRequired(company);

        if(showSalesPerson || showSalesPersonPlaceholder) {
            DBProductService productService = getProductService();

            boolean isService = productService != null && productService.isService;
            int titleRes = isService ? R.string.service_provider : R.string.salesperson;

            String salesPersonName = receiptSettings.getFormattedName(DBReceiptDesignerSettings.ReceiptFieldType.ItemSalesPersonView, salesPerson);
            if(TextUtils.isEmpty(salesPersonName)) {
                salesPersonName = "\u26A0\uFE0F";
            }
            fields.add(String.format("%s: %s", LocalizationManager.getString(titleRes), salesPersonName));
        }

        if(isPureDisplayMode && hasConflictingShippingOption()) {
            fields.add(String.format("%s %s", "\u26A0\uFE0F", LocalizationManager.getString(R.string.shipping_option_conflict)));
        }

        // The serial number never appears in pure display mode, even though that mode also counts
        // as a display mode below.
        boolean showSerialNumber = !TextUtils.isEmpty(serialNumber)
                && !isPureDisplayMode
                && (isDisplayMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSerialNumber));

        if(showSerialNumber) {
            fields.add(LocalizationManager.getString(R.string.receipt_serial_number_format, serialNumber));
        }

        OrderItemCustomAttributes attributes = getCustomAttributes();

        if(!TextUtils.isEmpty(attributes.receiptText) && !isGiftReceipt && !isKitchenMode) {
            fields.add(getCustomAttributes().receiptText);
        }

        boolean hasNotes = !TextUtils.isEmpty(notes);

        // Golf companies show notes in every mode, including gift receipts and pure display.
        boolean showNotes = !isPureDisplayMode && !isGiftReceipt
                && (isDisplayMode || isKitchenMode || receiptSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemNotes));

        // Note: if you are in golf mode, show attached notes
        showNotes |= company != null && company.isGolfEnabled();

        if(hasNotes && showNotes) {
            String notesField = LocalizationManager.getString(R.string.receipt_notes_format, notes);
            if(isKitchenMode) {
                // Kitchen notes are made bold and prefixed with "***" so they stand out on the
                // ticket.
                notesField = String.format("<b>***%s</b>", notesField);
            }
            fields.add(notesField);
        }
        return ListHelper.join(fields, isKitchenMode ? "<br/>" : "\n");
    }

    public String getOrderItemDescription() {
        // A default ReceiptSettings is used to describe the item without a specific receipt
        // configuration.
        return getOrderItemDescriptionForReceiptSettings(new ReceiptSettings());
    }

    public String getKitchenName() {
        // Outside restaurants the stored name is returned as is. Restaurants use the product code
        // when it is present, and the result is always uppercased.
        if(!DBCompany.getCurrentBusinessType().isRestaurant()) {
            return name;
        }
        DBProductService productService = getProductService();
        String itemTitle = name;
        if(productService != null) {
            if(! TextUtils.isEmpty(productService.productCode)) {
                itemTitle = productService.productCode;
            }
        }
        return itemTitle.toUpperCase();
    }

    public String getImageUrl() {
        DBProductService productService = getProductService();
        if(productService == null) {
            return null;
        }
        return productService.getImageUrl();
    }

    public String getDisplayName() {
        DBProductService productService = getProductService();
        if(productService == null) {
            return name;
        }
        return productService.getDisplayName();
    }

    @Column
    public String name;

    @Column
    public boolean isMembership;

    @Column
    public boolean isService;

    @Column
    public Double predefinedSubtotal;

    public double getPriceExcludingServiceFee() {
        double scaledPrice;
        DBCompany company = DBCompany.currentCompany();
        // With CDP discount enabled the price is scaled so that the service fee is excluded.
        // Otherwise the plain price is returned.
        if(company != null && DBCompany.isCdpDiscount()) {
            scaledPrice = DBCompany.CdpSettings.calculatePriceExcludingServiceFee(getPrice());
        } else {
            scaledPrice = getPrice();
        }
        return scaledPrice;
    }

    public double getDiscountedSubtotal() {
        return getDiscountedSubtotal(false);
    }

    public double getDiscountedSubtotal(boolean excludeRebate) {
        // The discount is subtracted through Money.subtract rather than plain double arithmetic.
        // Passing true leaves any rebate out of the discount.
        return Money.subtract(getSubTotal(), getDiscountAmount(excludeRebate));
    }

    public double getFullPrice() {
        return getFullPrice(null);
    }
    private double getFullPrice(Double unitPrice) {
        DBOrder order = getOrder();
        // Once the order is finalized, the stored price is returned unless a unit price is passed
        // in. Attribute and modifier costs are not added again in that case.
        if(order != null && order.isFinalized() && unitPrice == null) {
            return getPrice();
        }
        return getPriceWithAttributes(unitPrice);
    }
    double getPriceWithAttributes() {
        return getPriceWithAttributes(null);
    }

    private double getPriceWithAttributes(Double unitPrice) {
        unitPrice = unitPrice != null ? unitPrice : getPrice();

        // A prepaid package redemption is charged at the unit price alone, with no attribute or
        // modifier costs.
        if(isPrepaidPackageRedemption()) {
            return unitPrice;
        }

        double unitOrderItemPrice = Money.add(Money.add(unitPrice, getAttributesCost()), getMenuModifiersCost());
        // The negative total is clamped to zero. Example: a price of 5 with modifier costs of -7
        // gives 0, not -2.
        if(unitOrderItemPrice < 0) {
            unitOrderItemPrice = 0;
        }
        return unitOrderItemPrice;
    }

    public double getSubTotal() {
        // A predefined subtotal replaces the computed one completely, including the full-price
        // lookup.
        if(this.predefinedSubtotal != null) {
            return this.predefinedSubtotal;
        }
        return getSubTotal(getFullPrice());
    }
}

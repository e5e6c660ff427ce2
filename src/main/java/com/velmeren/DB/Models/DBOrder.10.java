package com.velmeren.DB.Models;
import android.database.Cursor;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.common.collect.Lists;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.DB.VersionedSyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@Table(name = "DBOrder", id = "_id")
public class DBOrder extends VersionedSyncableEntity implements Serializable {

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public double discount;

    public void validate() throws OrderInvalidException {
        Object errorData = null;
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();

        DBOrderType orderType = getOrderType();
        Shipping.Type shippingOption = getShippingOption();
        Shipping.Info shippingInfo = getShippingInfo();

        // Additional payments cannot carry a preparable shipping option. This check runs before
        // any validation bit is read.
        if (isAdditionalPayment() && shippingOption.isPreparable()) {
            throwInvalidOrderException(OrderInvalidException.Type.InvalidOrderType, null);
            return;
        }

        // Bit flags of the validation parameter select which groups of checks run
        int validationParam = getValidationParam();
        // Full validation needs all 31 low bits set, so only Integer.MAX_VALUE or -1 (for example
        // -1 & 0x7fffffff = 0x7fffffff) qualify. A value like 3 sets bits 0 and 1 but is not full.
        // A full value also sets bit 0 (hold) and bit 1 (EBT-only).
        final boolean doFullValidation = (validationParam & 0x7fffffff) == Integer.MAX_VALUE;
        final boolean doHoldOrderValidation = (validationParam & 1) == 1;
        final boolean doEbtOnlyValidation = (validationParam & 2) == 2;

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CompanyInfoMissing, null);
            return;
        }

        List<DBOrderItem> orderItems = getItems();
        // Tip-only means no items and a nonzero tip.
        final boolean isOrderTipOnly = orderItems.isEmpty() && getTipAmount() != 0;
        final double totalToPay = getTotalToPay();

        if (orderType == null && isRestaurant && (doFullValidation || doHoldOrderValidation)) {
            throwInvalidOrderException(OrderInvalidException.Type.OrderTypeMissing, null);
        }

        // An order with no items but an amount to pay is not treated as an empty cart.
        if (orderItems.isEmpty() && totalToPay == 0 && (doFullValidation || doHoldOrderValidation)) {
            // cart is empty
            throwInvalidOrderException(OrderInvalidException.Type.CartIsEmpty, null);
        }

        if (doFullValidation && isOrderTipOnly) {
            // tips only transaction
            DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
            if (!tipSettings.allowTipOnlyTransaction) {
                throwInvalidOrderException(OrderInvalidException.Type.TipsOnlyNotAllowed, null);
            }
        }

        if (isRestaurant && (doFullValidation || doHoldOrderValidation)) {
            // Starts with items already flagged. The loop below adds newly flagged ones and skips
            // flagged items, so no item is listed twice.
            List<DBOrderItem> actionsRequireItems = ListHelper.filter(orderItems, new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                @Override
                public Boolean getItem(DBOrderItem item) {
                    return item.actionsRequired;
                }
            });

            for (DBOrderItem item: orderItems) {
                if (item.actionsRequired || item.getItemSource().isSystem()) {
                    continue;
                }

                // Side effect: validation writes actionsRequired onto the item, so the flag stays
                // set after this call. System-sourced items are never flagged here.
                item.actionsRequired = item.requiresModifiers();
                if (item.actionsRequired) {
                    actionsRequireItems.add(item);
                }
            }

            if (!actionsRequireItems.isEmpty()) {
                errorData = actionsRequireItems;
                // When the company allows saving items without modifiers, the softer
                // ModifiersRequired type is reported. Otherwise it is ItemsNeedAction.
                OrderInvalidException.Type exceptionType = DBCompany.allowSaveItemsWithoutModifiers() ?
                        OrderInvalidException.Type.ModifiersRequired :
                        OrderInvalidException.Type.ItemsNeedAction;

                throwInvalidOrderException(exceptionType, actionsRequireItems);
            }
        }

        if (doFullValidation || doHoldOrderValidation) {
            // Must run before getAppliedRestrictions, which reads the restrictions this call
            // applies.
            applyCartRestrictions();

            final Map<DBCartRestriction, List<DBOrderItem>> cartRestrictions = getAppliedRestrictions();
            if (!cartRestrictions.isEmpty()) {
                List<String> restrictionDescriptions = new ArrayList<>();
                for (Map.Entry<DBCartRestriction, List<DBOrderItem>> entry : cartRestrictions.entrySet()) {
                    DBCartRestriction restriction = entry.getKey();
                    List<DBOrderItem> items = entry.getValue();

                    restrictionDescriptions.add(restriction.getDescription(items));
                }

                String restrictionsMessage = String.format(
                        LocalizationManager.getString(R.string.cart_restriction),
                        ListHelper.join(restrictionDescriptions, "\n\n"));

                // Thrown directly rather than through throwInvalidOrderException. errorData
                // carries whatever an earlier step stored, or null.
                throw new OrderInvalidException(OrderInvalidException.Type.RestrictionsApplied, restrictionsMessage, errorData);
            }
        }

        if (currentCompany.isSalesPersonRequired && doFullValidation && !isAdditionalPayment()) {
            for (DBOrderItem item : orderItems) {
                if (item.getSalesPerson() == null && item.isSalesPersonRequired(currentCompany)) {
                    errorData = item;
                    throwInvalidOrderException(OrderInvalidException.Type.SalesPersonMissing, errorData);
                }
            }
        }

        // Shipping checks apply only to non-restaurant companies with order processing enabled,
        // and never to full refunds.
        if (currentCompany.isOrderProcessingEnabled() && !isRestaurant && !isFullRefund()) {
            if (doFullValidation) {
                boolean shippingInfoRequired = shippingOption.isPreparable();
                boolean shippingInfoConfirmed = getCustomAttributes().confirmedShippingMethodId != null;
                boolean shippingInfoValid = shippingInfoConfirmed && shippingInfo.validate(shippingOption);

                if (shippingInfoRequired && !shippingInfoValid) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissing, shippingOption);
                }

                boolean hasDeliveryOption = false, hasShippingOption = false, confirmableOptionExists = false;
                for (DBOrderItem item : orderItems) {
                    // System items take no part in the mixing checks. One whose source skips
                    // order-type validation still counts as a match for the chosen shipping
                    // method.
                    if (item.getItemSource().isSystem()) {
                        if (!confirmableOptionExists) {
                            confirmableOptionExists = item.getItemSource().shouldSkipOrderTypeValidation();
                        }
                        continue;
                    }

                    Shipping.Type option = item.getShippingOption();
                    // Flags are accumulated before the check, so the item that first brings Ship
                    // and Deliver together is the one reported.
                    hasDeliveryOption |= option == Shipping.Type.Deliver;
                    hasShippingOption |= option == Shipping.Type.Ship;

                    if (option == Shipping.Type.Ship && hasDeliveryOption || option == Shipping.Type.Deliver && hasShippingOption) {
                        //Deliver and Shipping can't be in same order
                        throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionsAreMixed, item);
                    }

                    if (item.hasConflictingShippingOption()) {
                        throwInvalidOrderException(OrderInvalidException.Type.ConflictedShippingMethods, item);
                    }

                    if (option == shippingOption) {
                        confirmableOptionExists = true;
                    }
                }

                // Tip-only orders have no items to match a shipping method, so they are exempt.
                if (!confirmableOptionExists && !isOrderTipOnly) {
                    throwInvalidOrderException(OrderInvalidException.Type.NoItemsForShippingMethod, shippingOption);
                }
            }
        }

        DBCustomer customer = getCustomer();
        // Compared directly, not through isRestaurant, so other restaurant types still get the
        // CustomerRequiredFor check below.
        boolean isFSR = currentCompany.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant;
        boolean isCustomerMissing = !DBCustomer.isValidCustomer(customer);

        if (orderType != null && !isFullRefund() && doFullValidation) {
            // Order type may require a customer and preparation details
            if (isCustomerMissing && orderType.requireCustomer) {
                throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, errorData);
            }

            // A preparable option needs a date. A shippable one also needs a full address.
            if (shippingOption.isPreparable() && (shippingInfo.date == null || shippingOption.isShippable() && !shippingInfo.hasFullAddress())) {
                throwInvalidOrderException(OrderInvalidException.Type.OrderTypeInfoMissing, errorData);
            }
        }

        // Full-service restaurants are excluded from the CustomerRequiredFor rule.
        if (!isFSR && doFullValidation && isCustomerMissing && DBCompany.CustomerRequiredFor.isRequired(orderItems)) {
            throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, DBCompany.CustomerRequiredFor.getRequiredFor());
        }

        // Runs whatever the validation bits are: an order must carry a server or a mobile customer
        // id.
        if (customerId == null && customerMobileId == null) {
            throwInvalidOrderException(OrderInvalidException.Type.CustomerIdMissing, errorData);
        }

        if (doFullValidation) {
            for (DBOrderItem item : orderItems) {
                // Prepaid packages and memberships must be sold to a valid customer.
                if ((item.isPrepaidPackage() || item.isMembership) && isCustomerMissing) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerMissing, errorData);
                }

                if (item.isSubscriptionEnabled() && isCustomerMissing) {
                    throwInvalidOrderException(OrderInvalidException.Type.CustomerRequiredForSubscription, errorData);
                }

                DBProductService.SubscriptionOption subscriptionOption = item.getSubscriptionOption();
                // Checks the customer's data against the subscription's own shipping option, not
                // the order's. The order's option is only passed as error data.
                if (item.isSubscriptionEnabled() && DBCustomer.isValidCustomer(customer) && subscriptionOption != null && !customer.validateShipInfoForSubscription(Shipping.Type.withId(subscriptionOption.getShippingOptionId()))) {
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingInfoMissingForSubscription, shippingOption);
                }

                // Membership activations are only checked for pet-industry companies and when the
                // order has a customer.
                if (DBCompany.isPetIndustry() && item.isMembership) {
                    DBMembershipActivation membershipActivation = item.getMembershipActivation();
                    if (customer != null) {
                        if (membershipActivation != null) {
                            if (membershipActivation.customerId == null && membershipActivation.customerMobileId == null) {
                                throwInvalidOrderException(isRestaurant ? OrderInvalidException.Type.CustomerMissing : OrderInvalidException.Type.ItemsNeedAction, item);
                            }

                            DBCustomer insuredCustomer;
                            // The mobile id takes precedence over the server id when both are set.
                            if (membershipActivation.customerMobileId == null) {
                                insuredCustomer = SyncableEntity.findById(DBCustomer.class, membershipActivation.customerId);
                            } else {
                                insuredCustomer = SyncableEntity.findByMobileId(DBCustomer.class, membershipActivation.customerMobileId);

                            }

                            // The insured customer must be the order's customer itself or a child
                            // whose parentCustomerId is the order customer's id_2. An insured
                            // customer not found locally is not checked.
                            if (insuredCustomer != null) {
                                if (!Objects.equals(customer.id_2, insuredCustomer.parentCustomerId) &&
                                        !Objects.equals(customer.id_2, insuredCustomer.id_2)) {
                                    throwInvalidOrderException(OrderInvalidException.Type.WrongParent, errorData);
                                }
                            }
                        }
                    }
                }

                if (item.getShippingOption() == Shipping.Type.RequireAtCheckout) {
                    errorData = item;
                    throwInvalidOrderException(OrderInvalidException.Type.ShippingOptionMissing, errorData);
                }

                DBGiftCard giftCard = item.getGiftCard();
                if (giftCard != null) {
                    // Gift cards need online mode, a processor, a nonzero amount and validation,
                    // checked in that order.
                    if (NetworkCommunicationSetup.isInOfflineMode()) {
                        throwInvalidOrderException(OrderInvalidException.Type.ProductRequiresOnline, item);
                    }

                    if (!currentCompany.isGiftCardProcessingEnabled()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardProviderMissing, errorData);
                    }

                    if (giftCard.amount == 0) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardBalanceInvalid, item);
                    }

                    if (!giftCard.isValidated()) {
                        throwInvalidOrderException(OrderInvalidException.Type.GiftCardNotValidated, item);
                    }
                }

                DBProductService product = item.getProductService();

                ////////////////////////////////////////////////////
                /// Age verification required
                ////////////////////////////////////////////////////
                int maxAgeRestriction = getMaxAgeRestriction();
                // The age limit is taken from the order, not the current item.
                if (isAgeVerificationRequired(maxAgeRestriction)) {
                    throwInvalidOrderException(OrderInvalidException.Type.AgeVerificationRequired, maxAgeRestriction);
                }

                if (NetworkCommunicationSetup.isInOfflineMode()) {
                    // Memberships cannot be sold offline.
                    if (product != null && product.isMembership()) {
                        throwInvalidOrderException(OrderInvalidException.Type.ProductRequiresOnline, item);
                    }

                    // Do not allow add astro offers in offline
                    DBOrderDiscount astroDiscount = ListHelper.firstOrDefault(
                            item.getActiveOrderDiscounts(DBOrderDiscount.AssignmentType.AssignedAutomatically),
                            new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderDiscount item) {
                                    DBDiscount discount = item.getDiscount();
                                    // Astro discounts are matched only among automatically
                                    // assigned ones.
                                    return discount != null && discount.getDiscountSource() == DBDiscount.DiscountSource.Astro;
                                }
                            });

                    if (item.isAstroReward() || astroDiscount != null) {
                        throwInvalidOrderException(OrderInvalidException.Type.AstroOfferCannotBeApplied, item);
                    }
                }
            }
        }

        ////////////////////////////////////////////////////
        /// EBT restrictions validations
        ////////////////////////////////////////////////////
        if ((doFullValidation || doEbtOnlyValidation) && !validateEbtRestrictions()) {
            throwInvalidOrderException(OrderInvalidException.Type.EbtRestrictions, errorData);
        }

        String requiredTagsMessage = null;
        // Restaurants only, and independent of the validation bits. Once tags are approved on the
        // order, the message is not built.
        boolean requiredTagsValidationEnabled =
                isRestaurant &&
                        DBCompany.currentCompany().getRegisterSettings().requireApprovalWithTagsAssigned &&
                        !hasTagsApproved();
        if (requiredTagsValidationEnabled) {
            requiredTagsMessage = getTagsValidationMessage();
        }
        if (!TextUtils.isEmpty(requiredTagsMessage)) {
            errorData = requiredTagsMessage;
            throwInvalidOrderException(OrderInvalidException.Type.CartContainingTags, errorData);
        }

        ////////////////////////////////////////////////////
        /// Discount extra settings validation
        ////////////////////////////////////////////////////
        if (doFullValidation) {
            String discountValidationMessage;
            List<DBOrderDiscount> activeOrderDiscounts = getActiveOrderDiscounts();
            // Several order discounts may point to one DBDiscount. The set collapses them by
            // DBDiscount equality, and the resulting list order is unspecified.
            Set<DBDiscount> activeDiscountsSet = new HashSet<>();

            for (DBOrderDiscount orderDiscount : activeOrderDiscounts) {
                DBDiscount discount = orderDiscount.getDiscount();

                if (discount != null) {
                    activeDiscountsSet.add(discount);
                }
            }

            ArrayList<DBDiscount> activeDiscountsList = Lists.newArrayList(activeDiscountsSet);
            discountValidationMessage = validateDiscountsExtraSettings(customer, activeDiscountsList);

            if (!TextUtils.isEmpty(discountValidationMessage)) {
                errorData = discountValidationMessage;
                throwInvalidOrderException(OrderInvalidException.Type.DiscountValidation, errorData);
            }
        }

        if (doFullValidation) {
            for (DBOrderItem item : orderItems) {
                if (item.waiverRequired() && (item.getCustomAttributes().waiverDeclined || !item.waiverCompleted())) {
                    // A missing customer is reported before the waiver itself, since a waiver is
                    // tied to a customer.
                    if (!DBCustomer.isValidCustomer(customer)) {
                        throwInvalidOrderException(OrderInvalidException.Type.CustomerRequired, errorData);
                    }

                    throwInvalidOrderException(OrderInvalidException.Type.WaiverRequired, item);
                    // Only the first item needing a waiver is reported.
                    break;
                }
            }
        }

        if (doFullValidation) {
            for (DBOrderItem item : orderItems) {
                if (item.refundDetailsRequired()) {
                    throwInvalidOrderException(OrderInvalidException.Type.ReturnDetailsRequired, item);
                }
            }
        }
    }

    /**
     * Process-wide cache filled on the first call and returned as the same list instance
     * afterwards. Later tag edits in the database are not reflected unless this field is reset. A
     * query failure still caches whatever was collected, possibly an empty list.
     */
    private static List<String> mAllTags;

    public static List<String> getAllUniqueCombinedTags() {
        if (mAllTags != null) {
            return mAllTags;
        }

        Set<String> allUniqueTags = new HashSet<>();

        try {
            Cursor cursor = ActiveAndroid.rawQuery(
                    "SELECT tags FROM DBProductService WHERE isDeleted = 0 AND tags IS NOT NULL AND tags != ''",
                    null
            );

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String tagsString = cursor.getString(0);
                        if (!TextUtils.isEmpty(tagsString)) {
                            // Tags are stored comma-separated. For example " a, b ,,c" yields a, b
                            // and c, with blanks dropped.
                            String[] tags = tagsString.split(",");
                            for (String tag : tags) {
                                String trimmedTag = tag.trim();
                                if (!TextUtils.isEmpty(trimmedTag)) {
                                    // Uniqueness is case-sensitive, so "Nuts" and "nuts" are both
                                    // kept. The sort below is case-insensitive.
                                    allUniqueTags.add(trimmedTag);
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            cursor = ActiveAndroid.rawQuery(
                    "SELECT tags FROM DBMenuModifier WHERE isDeleted = 0 AND tags IS NOT NULL AND tags != ''",
                    null
            );

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String tagsString = cursor.getString(0);
                        if (!TextUtils.isEmpty(tagsString)) {
                            String[] tags = tagsString.split(",");
                            for (String tag : tags) {
                                String trimmedTag = tag.trim();
                                if (!TextUtils.isEmpty(trimmedTag)) {
                                    allUniqueTags.add(trimmedTag);
                                }
                            }
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            LogManager.log(e);
        }

        List<String> result = new ArrayList<>(allUniqueTags);
        Collections.sort(result, String.CASE_INSENSITIVE_ORDER);
        mAllTags = result;
        return result;
    }

    /**
     * Returns null when there are no items or no tagged product or modifier. Otherwise the header
     * is prepended once and each product's message goes on its own line.
     */
    private String getTagsValidationMessage() {
        String errorMessage = null;
        List<DBOrderItem> orderItems = getItems();
        if (orderItems == null || orderItems.isEmpty()) {
            return errorMessage;
        }

        for (DBOrderItem orderItem : orderItems) {
            DBProductService product = orderItem.getProductService();
            // Items without a product are skipped even if their modifiers carry tags.
            if (product == null) {
                continue;
            }

            StringBuilder itemTagsString = new StringBuilder();
            StringBuilder modifierTagsString = new StringBuilder();
            if (!TextUtils.isEmpty(product.tags)) {
                itemTagsString.append(LocalizationManager.getString(R.string.item_contains_tags_message, product.tags));
            }

            for (List<DBMenuModifier.ModifierItem> modifierList : orderItem.getMenuModifiersItems().values()) {
                for (DBMenuModifier.ModifierItem modifierItem : modifierList) {
                    if (!TextUtils.isEmpty(modifierItem.tags)) {
                        // The first tagged modifier gets the localized lead-in and later ones get
                        // ", ". For example, lead-in "Sauce - spicy, Topping - nuts".
                        String separator = TextUtils.isEmpty(modifierTagsString)
                                ? LocalizationManager.getString(R.string.modifier_contain_tags_message)
                                : ", ";
                        modifierTagsString.append(separator).append(String.format("%s - %s",
                                modifierItem.modifierName,
                                modifierItem.tags));
                    }
                }
            }

            if (!TextUtils.isEmpty(itemTagsString) || !TextUtils.isEmpty(modifierTagsString)) {
                String productErrorMessage = LocalizationManager.getString(R.string.required_tags_approval_message,
                        orderItem.getDisplayName(),
                        itemTagsString.toString(),
                        modifierTagsString.toString());
                if (errorMessage == null) {
                    errorMessage = LocalizationManager.getString(R.string.verify_order_tags_message_header) + productErrorMessage;
                } else {
                    errorMessage += "\n" + productErrorMessage;
                }
            }
        }
        return errorMessage;
    }

    public boolean hasTagsApproved() {
        return getCustomAttributes().hasTagsApproved;
    }

    public void setTagsApproved(boolean hasTagsApproved) {
        getCustomAttributes().hasTagsApproved = hasTagsApproved;
    }
}

package com.velmeren.DB;

import android.content.Context;
import com.activeandroid.Configuration;
import com.activeandroid.util.Log;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBAccessPermissionRulesMaps;
import com.velmeren.DB.Models.DBAdvertisementCategoryMap;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBAuditLog;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingAddon;
import com.velmeren.DB.Models.DBBookingCustomerNoteMap;
import com.velmeren.DB.Models.DBBookingGroupEmployeeMap;
import com.velmeren.DB.Models.DBBookingGroups;
import com.velmeren.DB.Models.DBBookingHeader;
import com.velmeren.DB.Models.DBBookingInfo;
import com.velmeren.DB.Models.DBBookingLog;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRestriction;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBBookingSchedule;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBBrand;
import com.velmeren.DB.Models.DBCartRestriction;
import com.velmeren.DB.Models.DBCashMachineTransaction;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCashRegisterShare;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHoliday;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBConfiguration;
import com.velmeren.DB.Models.DBConversation;
import com.velmeren.DB.Models.DBConversationMessage;
import com.velmeren.DB.Models.DBConversationMessageMedia;
import com.velmeren.DB.Models.DBCountry;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCurrencyDenomination;
import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerAddress;
import com.velmeren.DB.Models.DBCustomerCustomIcon;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBCustomerHoldOnTicket;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.DB.Models.DBCustomerSale;
import com.velmeren.DB.Models.DBCustomerType;
import com.velmeren.DB.Models.DBDeviceOperation;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBDiscountAppliedToCategories;
import com.velmeren.DB.Models.DBDiscountAppliedToProductService;
import com.velmeren.DB.Models.DBDiscountBrands;
import com.velmeren.DB.Models.DBDiscountTimeRange;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeGoal;
import com.velmeren.DB.Models.DBEmployeeLocationsMap;
import com.velmeren.DB.Models.DBEmployeeSchedule;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGLCode;
import com.velmeren.DB.Models.DBGLCodeProductMap;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.DB.Models.DBIngredient;
import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.DB.Models.DBKitProductItem;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBLookBook;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBManufacturer;
import com.velmeren.DB.Models.DBMembershipActivation;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBMemorableSettings;
import com.velmeren.DB.Models.DBMessage;
import com.velmeren.DB.Models.DBMessageComment;
import com.velmeren.DB.Models.DBMessageStoreMap;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.DB.Models.DBNotification;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDeliveryInfo;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentMethod;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBPaymentStatus;
import com.velmeren.DB.Models.DBPersonTitle;
import com.velmeren.DB.Models.DBPetHealthCategory;
import com.velmeren.DB.Models.DBPetReportCard;
import com.velmeren.DB.Models.DBPetReportCardItem;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.DB.Models.DBPrintTask;
import com.velmeren.DB.Models.DBProductAddon;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBProductTaxCategoryMap;
import com.velmeren.DB.Models.DBProductVendorMap;
import com.velmeren.DB.Models.DBProductionItem;
import com.velmeren.DB.Models.DBProductionItemModifierMap;
import com.velmeren.DB.Models.DBProductionItemProductMap;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;
import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireQuestionAnswer;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBRefundDetails;
import com.velmeren.DB.Models.DBRegisterTask;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBReturnDisposition;
import com.velmeren.DB.Models.DBReturnReason;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBSpecialOrder;
import com.velmeren.DB.Models.DBSpecialOrderItem;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.DB.Models.DBStockUnit;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.DB.Models.DBTimeClockDepartment;
import com.velmeren.DB.Models.DBTimeClockSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.DBVendor;
import com.velmeren.DB.Models.DBVideo;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.DBWaiverTerms;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.DB.Models.Derivatives.DBAccountPayment;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierCategoryMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierIngredientMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierItemMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierProductMap;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuModifierSetMap;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.Models.Menu.DBMenuRelatedProduct;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.DB.Models.Restaurant.DBRestaurantSection;
import com.velmeren.DB.Models.Restaurant.DBSentToKitchen;
import com.velmeren.DB.Models.Restaurant.DBVoidReason;
import com.velmeren.DB.Models.Restaurant.DBVoidReport;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * Owns the ActiveAndroid setup for the app's local storage. The configuration is built from a
 * caller-supplied database name.
 */
public class DBManager extends ActivityManagerBase {

    /**
     * Builds the ActiveAndroid configuration for a named database, registering the model classes,
     * the type serializers and an external logger that routes ActiveAndroid output to LogManager.
     */
    private static Configuration configurationFromContextWithDBName(Context context, String dbName) {
        // The Context is used by the builder, and the database name picks which database file this
        // configuration describes. The same model classes, serializers and logger are used
        // whatever the name is.
        Configuration.Builder configurationBuilder = new Configuration.Builder(context).setDatabaseName(dbName);
        // This list is the whole schema for the database. ActiveAndroid creates and maps a table
        // only for classes registered in the configuration, so a new model class must be added
        // here, or queries and saves against it will fail for this database. DBTableVersion comes
        // from the shared isskit package rather than the app's own models, but it is registered
        // the same way. Because the list does not depend on dbName, every database built through
        // this method gets the same set of tables.
        configurationBuilder.addModelClasses(
                DBTableVersion.class,
                DBPersonTitle.class,
                DBPetHealthCategory.class,
                DBPetReportCard.class,
                DBPetReportCardItem.class,
                DBGiftCard.class,
                DBLoyaltyProgram.class,
                DBOrderTax.class,
                DBManufacturer.class,
                DBKitProductItem.class,
                DBProductAttributes.class,
                DBDiscount.class,
                DBProductService.class,
                DBRelatedProduct.class,
                DBCashRegisterShare.class,
                DBTaxCategory.class,
                DBCurrencyDenomination.class,
                DBTimeClockSettings.class,
                DBTimeClock.class,
                DBTimeClockDepartment.class,
                DBCustomer.class,
                DBStateProvince.class,
                DBCashRegister.class,
                DBEmployeeService.class,
                DBOrderItem.class,
                DBTip.class,
                DBMessage.class,
                DBCompany.class,
                DBStockUnit.class,
                DBVideo.class,
                DBCustomerNoteType.class,
                DBBookingCustomerNoteMap.class,
                DBCountry.class,
                DBTax.class,
                DBCustomerHoldOnTicket.class,
                DBMessageStoreMap.class,
                DBCategory.class,
                DBProductAttributesMap.class,
                DBEmployeeSchedule.class,
                DBDiscountAppliedToProductService.class,
                DBPaymentMethod.class,
                DBOrder.class,
                DBOrderRequest.class,
                DBCustomerNote.class,
                DBAccessPermissionRulesMaps.class,
                DBDrawerEntry.class,
                DBMessageComment.class,
                DBAccessPermissionRules.class,
                DBOrderEmailReceipt.class,
                DBConfiguration.class,
                DBPayment.class,
                DBPaymentStatus.class,
                DBPinPadDevice.class,
                DBDiscountAppliedToCategories.class,
                DBOrderDiscount.class,
                DBMembershipInfo.class,
                DBCurrency.class,
                DBLookBook.class,
                DBGroup.class,
                DBCompanyHour.class,
                DBCompanyHoliday.class,
                DBOrderSmsReceipt.class,
                DBEmployee.class,
                DBBooking.class,
                DBBookingGroups.class,
                DBBookingHeader.class,
                DBBookingResources.class,
                DBBookingRetentionType.class,
                DBBookingSchedule.class,
                DBBookingLog.class,
                DBSelfCheckout.class,
                DBWalkIn.class,
                DBWalkInCustomer.class,
                DBBookingGroupEmployeeMap.class,
                DBCustomerDisplay.class,
                DBKitchenDisplay.class,
                DBKitchenDisplayDevice.class,
                DBKioskDevice.class,
                DBCashMachineTransaction.class,
                DBRegisterTask.class,
                DBPrintTask.class,
                DBAccountPayment.class,
                DBLevelUpPayment.class,
                DBPartner.class,
                DBQuestionnaireQuestion.class,
                DBQuestionnaireQuestionAnswer.class,
                DBQuestionnaireAnswer.class,
                DBRestaurantRoom.class,
                DBRestaurantSection.class,
                DBRestaurantObject.class,
                DBCustomPaymentMethod.class,
                DBOrderType.class,
                DBMenu.class,
                DBMenuProduct.class,
                DBMenuRelatedProduct.class,
                DBMenuModifier.class,
                DBMenuModifierSet.class,
                DBMenuModifierSetMap.class,
                DBMenuModifierProductMap.class,
                DBMenuModifierCategoryMap.class,
                DBProductTaxCategoryMap.class,
                DBOrderItemMenuModifier.class,
                DBMenuModifierOption.class,
                DBDeviceOperation.class,
                DBAdvertisements.class,
                DBAdvertisementCategoryMap.class,
                DBBookingInfo.class,
                DBVoidReason.class,
                DBVoidReport.class,
                DBSentToKitchen.class,
                DBMenuModifierItemMap.class,
                DBEntityLock.class,
                DBCreditLoanProgram.class,
                DBCreditCardToken.class,
                DBOrderPackageItem.class,
                DBFormFieldSettings.class,
                DBTipSettings.class,
                DBProductionItem.class,
                DBProductionItemProductMap.class,
                DBProductionItemModifierMap.class,
                DBKitchenProductionItem.class,
                DBKitchenOrderItem.class,
                DBCartRestriction.class,
                DBExternalMapping.class,
                DBReceiptDesignerSettings.class,
                DBCustomerType.class,
                DBCustomerSale.class,
                DBMembershipActivation.class,
                DBOrderDeliveryInfo.class,
                DBIngredient.class,
                DBMenuModifierIngredientMap.class,
                DBDiscountTimeRange.class,
                DBPaymentSettings.class,
                DBEmployeeGoal.class,
                DBEmployeeLocationsMap.class,
                DBBookingAddon.class,
                DBBookingStatusAttributes.class,
                DBMealMenu.class,
                DBConversation.class,
                DBConversationMessage.class,
                DBConversationMessageMedia.class,
                DBAuditLog.class,
                DBMessageTemplates.class,
                DBSignedWaiver.class,
                DBWaiver.class,
                DBWaiverTerms.class,
                DBReturnDisposition.class,
                DBReturnReason.class,
                DBRefundDetails.class,
                DBNotification.class,
                DBCustomIcon.class,
                DBCustomerCustomIcon.class,
                DBBrand.class,
                DBMemorableSettings.class,
                DBDiscountBrands.class,
                DBProductAddon.class,
                DBCustomerAddress.class,
                DBBookingRestriction.class,
                DBVendor.class,
                DBProductVendorMap.class,
                DBGLCode.class,
                DBGLCodeProductMap.class,
                DBSpecialOrder.class,
                DBSpecialOrderItem.class
        );

        // Model fields of type Date or JSONObject are converted to and from a column value by
        // these serializers. Changing or removing one changes how those fields are stored, so rows
        // already written may no longer read back the same way. Serializer registration is
        // separate from the model list, so adding a model with one of these field types needs no
        // change here.
        configurationBuilder.addTypeSerializer(DateTypeSerializer.class)
                            .addTypeSerializer(JSONObjectTypeSerializer.class);

        // ActiveAndroid sends its internal logging through this object instead of writing to
        // Android's log itself, which keeps database messages in the same place as the rest of the
        // app's logs. Only the verbose and error callbacks are overridden here.
        configurationBuilder.setExternalLogger(new Log.ExternalLogger() {
            // Each forwarded entry carries this fixed prefix, so library output can be told apart
            // from the app's own log lines.
            final String sTag = "ActiveAndroid";

            @Override
            public void v(String info) {
                // Messages without format arguments use the plain overload, so no formatting step
                // is applied to the text.
                LogManager.logWithPrefix(sTag, info);
            }

            @Override
            public void v(String info, Object... args) {
                // The format arguments are passed on unchanged, so the message is formatted on the
                // LogManager side, not here.
                LogManager.logWithPrefix(sTag, info, args);
            }

            @Override
            public void e(String info, Throwable e) {
                // On the error path, the throwable is handed to LogManager under the same prefix
                // as the verbose entries.
                LogManager.logWithPrefix(sTag, e);
            }
        });

        // The returned Configuration only describes the database: its name, tables, serializers
        // and logger. Nothing in this method opens or creates the database file.
        return configurationBuilder.create();
    }
}

/*
 * Builds a fixed catalogue of payment method instances and stores them in four static lists
 * (register, self-checkout, customer-preferred and suggested), plus one combined list. Most
 * entries are anonymous subclasses that override the availability, naming, refund, fragment or
 * amount rules. The static getters call isAvailable(order) on each entry in a list, copy the
 * display order from the matching DBPaymentSettings, and sort the results by display order and
 * then id. isAvailable also writes mDescription, and some entries cache order data, so the shared
 * instances keep the state of the last order they were checked against. The nested enums map
 * payment types to ids, names and company-level switches, map icon ids to glyph strings, and pick
 * a terminal or web entry flow.
 */
package com.velmeren.Configuration;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.Configuration.PaymentMethods.AccountPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.BuiltInRewardsPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.CreditCardPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.IntegratedGiftCardPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.Suggested.SuggestedAccountPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.Suggested.SuggestedCashPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.Suggested.SuggestedCreditCardPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.Suggested.SuggestedDepositPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.Suggested.SuggestedRewardsPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.Suggested.SuggestedStoreCreditPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.Suggested.SuggestedTokenCreditCardPaymentMethod;
import com.velmeren.Configuration.PaymentMethods.ThanxRewardsPaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCreditLoanProgram;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderRequest;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBPaymentSettings;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Helpers.FlavorSpecificDependencyManager;
import com.velmeren.Helpers.JsonParser;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.Syncronization.Specific.Sumup.SumUpManager;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ChequePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.CreditLoanPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.CustomMethodPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.EbtPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.GiftCardPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.HouseAccountPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.LevelUpPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ManualEntryPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.MembershipPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.OutsidePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PreselectedGiftCardPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PreselectedTokenPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PunchhCreditCardPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PunchhGiftCardPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.RezExpertPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SquarePaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.StoreCreditPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SumUpManualPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TippablePaymentMethodFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TokenPaymentFragment;
import com.velmeren.UI.Modules.Register.Payments.Subpages.WebFormPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingGiftCardPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingHouseAccountPaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingPinPadFragment;
import com.velmeren.UI.Shared.FontCache;
import com.velmeren.isskit.Helpers.List.ListExtKt;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Configurable payment methods to be used in the POS.
 */

public class PaymentMethod {
    /**
     * These ids identify individual methods, not payment types. For example, STORECREDIT_ID is 12,
     * while Type.StoreCredit has type id 3. getPaymentMethodWithId matches against these ids.
     */
    public static final int PAYLATER_ID = 11;
    public static final int STORECREDIT_ID = 12;
    public static final int REWARDPOINTS_ID = 13;
    public static final int REWARDPOINTS_SYNERGY_ID = 14;
    public static final int MEMBERSHIP_ID = 15;
    /**
     * Every custom method built from a DBCustomPaymentMethod record shares this one id. The
     * record's own id is kept in customId so that getCustomPaymentMethodWithId can tell the custom
     * methods apart.
     */
    public static final int CUSTOM_METHOD_ID = 1000;
    public static final int CHARGE_TO_ROOM_ID = 18;
    public static final int EBT_ID = 19;
    public static final int CREDIT_LOAN_ID = 20;
    public static final int REWARDPOINTS_LEVELUP_ID = 21;
    public static final int GIFTCARD_EXTERNAL_ID = 22;
    public static final int REWARDPOINTS_THANX_ID = 27;
    public static final int TAP_TO_PAY = 28;

    /**
     * Ids of the entries in SELFCHECKOUT_METHODS, in the 100 range.
     */
    public static final int SELFCHECKOUT_CREDITCARD_ID = 100;
    public static final int SELFCHECKOUT_GIFTCARD_ACCOUNT_ID = 101;
    public static final int SELFCHECKOUT_GIFTCARD_ID = 102;
    public static final int SELFCHECKOUT_GIFTCARD_TERMINAL_ID = 103;

    /**
     * Ids of the entries in CUSTOMER_PREFERRED_METHODS, in the 200 range.
     */
    public static final int CUSTOMER_PREFERRED_REWARDPOINTS_ID = 200;
    public static final int CUSTOMER_PREFERRED_CREDITCARD_TOKEN_ID = 201;
    public static final int CUSTOMER_PREFERRED_PUNCHH_CREDITCARD_TOKEN_ID = 202;
    public static final int CUSTOMER_PREFERRED_PUNCHH_GIFTCARD_ID = 203;
    public static final int CUSTOMER_PREFERRED_GIFTCARD_ID = 204;

    /**
     * Each list is filled once by the static block below. Every getter hands out these same
     * instances, so fields that isAvailable writes (mDescription, displayOrder and cached order
     * data) are shared between callers.
     */
    private static final List<PaymentMethod> REGISTER_METHODS = new ArrayList<>();
    private static final List<PaymentMethod> SELFCHECKOUT_METHODS = new ArrayList<>();
    private static final List<PaymentMethod> CUSTOMER_PREFERRED_METHODS = new ArrayList<>();
    private static final List<PaymentMethod> SUGGESTED_METHODS = new ArrayList<>();
    /**
     * Holds the other four lists in the order register, self-checkout, customer-preferred,
     * suggested. A lookup by id in this list returns the first match in that order.
     */
    private static final List<PaymentMethod> ALL_METHODS = new ArrayList<>();

    /**
     * Cash (1) and CheckMoneyOrder (2) are also written as bare literals in
     * getDiscountedPaymentMethods, so changing these values would change that filter as well.
     */
    public static final int CASH_ID = 1;
    public static final int CHECKMONEYORDER_ID = 2;
    public static final int OUTSIDEPAYMENT_ID = 3;
    public static final int DEBIT_CARD_ID = 25;
    public static final int ONLY_CREDIT_CARD_ID = 26;
    public static final int CREDITCARD_ID = 4;

    public static final int CREDITCARD_SQUARE_ID = 5;
    public static final int SUMUP_CREDITCARD_MANUAL_ENTRY_ID = 24;
    public static final int WEB_FORM_PAYMENT_ID = 23;

    public static final int CREDITCARD_MANUAL_ENTRY_ID = 6;
    public static final int GIFTCARD_ID = 7;
    public static final int GIFTCARD_TERMINAL_ID = 8;
    public static final int GIFTCARD_ACCOUNT_ID = 9;
    public static final int CREDITCARD_TOKEN_ID = 10;
    
    /**
     * Single insertion point used by the static block. Each list keeps its registration order
     * until a getter sorts a filtered copy of it.
     */
    private static void addItem(List<PaymentMethod> list, PaymentMethod item) {
        list.add(item);
    }

    static {
        // Cash needs both the shared base checks and the company cash flag. Type.isEnabled returns
        // false when there is no current company.
        addItem(REGISTER_METHODS, new PaymentMethod(CASH_ID, Type.Cash, null, IconType.Cash, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && type.isEnabled(DBCompany.currentCompany());
            }
        });

        // Cheque and money order payments open ChequePaymentFragment and draw their icon from the
        // extended Material font, not the default one.
        addItem(REGISTER_METHODS, new PaymentMethod(CHECKMONEYORDER_ID, Type.CheckMoneyOrder, ChequePaymentFragment.class, IconType.CheckMoney, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }
            
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && type.isEnabled(DBCompany.currentCompany());
            }
        });

        // Outside payments appear only when the base rules pass and the company enables outside
        // payments.
        addItem(REGISTER_METHODS, new PaymentMethod(OUTSIDEPAYMENT_ID, Type.OutsidePayment, OutsidePaymentFragment.class, IconType.Outside, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && type.isEnabled(DBCompany.currentCompany());
            }
        });

        // The debit, credit-only and all-cards entries differ only by CardType. Their availability
        // rules live in CreditCardPaymentMethod.
        addItem(REGISTER_METHODS, new CreditCardPaymentMethod(DEBIT_CARD_ID, CreditCardPaymentMethod.CardType.Debit, false));
        addItem(REGISTER_METHODS, new CreditCardPaymentMethod(ONLY_CREDIT_CARD_ID, CreditCardPaymentMethod.CardType.Credit, false));
        addItem(REGISTER_METHODS, new CreditCardPaymentMethod(CREDITCARD_ID, CreditCardPaymentMethod.CardType.All, true));
        // Tap to pay reuses the all-cards entry. Its configuration check is replaced so that it
        // depends only on Adyen being the payment provider and on the app flavor supporting tap to
        // pay.
        addItem(REGISTER_METHODS, new CreditCardPaymentMethod(TAP_TO_PAY, CreditCardPaymentMethod.CardType.All, true) {

            @Override
            public String getName() {
                return LocalizationManager.getString(R.string.tap_to_pay);
            }

            @Override
            protected boolean isConfigurationValid(DBOrder order, DBCompany company) {
                return AdyenManager.isPaymentProvider() && FlavorSpecificDependencyManager.isTapToPaySupported();
            }
        });
        // The Square entry is offered only when Square payments are enabled. Its fixed merchant
        // provider id makes getPaymentSettings select the settings rows for the Square provider.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_SQUARE_ID, Type.CreditCard, SquarePaymentFragment.class, IconType.Square, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public String getDisplayName() {
                DBCompany company = DBCompany.currentCompany();
                // The Square label replaces the default Type.CreditCard name only when regular
                // card processing is also enabled, because both card entries can then appear side
                // by side.
                if (company != null && company.isCreditCardProcessingEnabled()) {
                   return LocalizationManager.getString(R.string.payment_method_Square);
                }
                return super.getDisplayName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isSquarePaymentEnabled();
            }

            @Nullable
            @Override
            public Integer getMerchantProviderId() {
                return DBCompany.MerchantType.Square.getProviderId();
            }
        });
        // Manual card entry is always allowed for membership renewals. Installments are allowed
        // only when the company's card provider is PayPal. Refunds also need the company's
        // manual-refund flag and the order's own card-refund permission.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_MANUAL_ENTRY_ID, Type.CreditCard, ManualEntryPaymentFragment.class, R.string.payment_method_CreditCardManual, IconType.CreditCard, true){
            @Override
            public String getName(){
                return LocalizationManager.getString(R.string.payment_method_CreditCardManual);
            }

            @Override
            public boolean isRefundSupported(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isRefundSupported(order)
                        && company != null
                        && company.isManualCreditCardProcessingForRefundsEnabled()
                        && order.isCreditCardRefundAllowed();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isManualCreditCardProcessingEnabled();
            }

            @Override
            public boolean isAvailableForInstallments() {
                DBCompany company = DBCompany.currentCompany();
                return company != null
                        && company.getCreditCardProvider() == DBCompany.MerchantType.PayPal;
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                return true;
            }
        });
        // Offered only when the base rules pass and SumUpManager reports that manual payments are
        // available.
        addItem(REGISTER_METHODS, new PaymentMethod(SUMUP_CREDITCARD_MANUAL_ENTRY_ID, Type.CreditCard, SumUpManualPaymentFragment.class,
                R.string.payment_method_CreditCardManual, IconType.CreditCard, true){
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && SumUpManager.isManualPaymentAvailable();
            }
        });
        // The web form entry picks its page from the entry point and the device. A refund, whose
        // default entry point is Terminal, always goes to the PIN pad page. With Adyen below
        // Android 11 (API 30) it also uses the PIN pad. Otherwise the fixed WebFormPaymentFragment
        // is returned.
        addItem(REGISTER_METHODS, new PaymentMethod(WEB_FORM_PAYMENT_ID, Type.CreditCard, WebFormPaymentFragment.class, R.string.payment_method_CreditCardManual, IconType.CreditCard, true){
            @Override
            public Class<? extends PaymentMethodPageFragment> getFragmentClass(TransactionEntryPoint entryPoint) {
                if (entryPoint == TransactionEntryPoint.Terminal) {
                    return PinPadPaymentFragment.class;
                }

                if(AdyenManager.isPaymentProvider() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Use 'Enter Card Manually' PIN Pad flow on Android 10 and below
                    return PinPadPaymentFragment.class;
                }
                return super.getFragmentClass(entryPoint);
            }

            @Override
            public boolean isTransactionEntryPointSupported() {
                // The caller may choose between terminal and web entry only with Adyen, terminal
                // manual entry support, and API 30 or later. This matches the API range in which
                // getFragmentClass does not force the PIN pad for web entry.
                return AdyenManager.isPaymentProvider() && AdyenManager.isTerminalManualEntrySupported() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            }

            @Override
            public boolean isRefundSupported(DBOrder order) {
                return super.isRefundSupported(order) && order.isCreditCardRefundAllowed();
            }

            // The web form is available only when the credit card settings found through
            // getPaymentSettings enable the manual entry form and the company's tokenization
            // provider supports web form payments.
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                DBPaymentSettings paymentSettings = getPaymentSettings();
                DBPaymentSettings.CreditCardSettings creditCardSettings = paymentSettings != null ? paymentSettings.getSettings(
                        DBPaymentSettings.CreditCardSettings.class) : null;
                boolean isWebformFormEnabled = creditCardSettings != null && creditCardSettings.isManualEntryFormEnabled;
                return isWebformFormEnabled && super.isAvailable(order) && company != null &&
                        company.getTokenizationCreditCardProvider().isWebFormPaymentSupported();
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                return true;
            }

            // With Adyen, a refund that refers back to a returned order cannot be cancelled. Every
            // other case keeps the base result, which is true.
            @Override
            public boolean isCancelable(DBOrder order, DBPayment originalPayment) {
                boolean isCancelable = super.isCancelable(order, originalPayment);
                if (AdyenManager.isPaymentProvider() && order.isRefund()) {
                    DBOrder returnedOrder = order.getReturnedOrder();
                    isCancelable &= returnedOrder == null;
                }
                return isCancelable;
            }
        });

        // An external gift card is offered when the company's gift card provider is External. New
        // payments start with JSON transaction data whose gift card type is "external".
        addItem(REGISTER_METHODS, new PaymentMethod(GIFTCARD_EXTERNAL_ID, Type.GiftCard, null, IconType.GiftCard, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order)
                        && company != null
                        && company.getGiftCardProvider() == DBCompany.GiftCardProvider.External;
            }

            @Override
            public String createDefaultTransactionData() {
                DBPayment.GiftCardPaymentInfo cardPaymentInfo = new DBPayment.GiftCardPaymentInfo();
                cardPaymentInfo.type = "external";
                return JsonParser.toJson(cardPaymentInfo);
            }
        });
        // The keyed gift card entry and the terminal entry below split on isTerminalDriven(). When
        // their other checks pass, only one of the two is offered for a given setup.
        addItem(REGISTER_METHODS, new IntegratedGiftCardPaymentMethod(GIFTCARD_ID, GiftCardPaymentFragment.class, IconType.GiftCard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order) && company != null && company.isIntegratedGiftCardProcessingEnabled() && !isTerminalDriven();
            }
        });

        addItem(REGISTER_METHODS, new IntegratedGiftCardPaymentMethod(GIFTCARD_TERMINAL_ID, PinPadPaymentFragment.class, IconType.GiftCard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && isTerminalDriven();
            }
        });
        addItem(REGISTER_METHODS, new AccountPaymentMethod());
        // Stored card tokens need a customer that is valid and synced. Refunds through a token are
        // refused when Adyen is the payment provider. Installments and membership renewals are
        // always permitted.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDITCARD_TOKEN_ID, Type.CreditCard, TokenPaymentFragment.class,  R.string.payment_method_CreditCardToken, IconType.Token, true) {
            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isRefundSupported(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isRefundSupported(order)
                        && company != null
                        && company.isTokenCreditCardProcessingForRefundsEnabled()
                        && order.isCreditCardRefundAllowed()
                        && !AdyenManager.isPaymentProvider();
            }

            @Override
            public boolean isAvailableForInstallments() {
                return true;
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                DBCustomer customer = order.getCustomer();
                return super.isAvailable(order)
                        && DBCustomer.isValidSyncedCustomer(customer)
                        && company != null && company.isTokenCreditCardProcessingEnabled();
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                return true;
            }
        });

        // Pay later needs a valid customer with pay later turned on, an order that is not split,
        // and no house account items on the order.
        addItem(REGISTER_METHODS, new PaymentMethod(PAYLATER_ID, Type.PayLater, null, IconType.PayLater, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCustomer customer = order.getCustomer();
                return super.isAvailable(order) &&
                        type.isEnabled(DBCompany.currentCompany()) &&
                        DBCustomer.isValidCustomer(customer) &&
                        customer.isPayLaterEnabled &&
                        !order.isSplit &&
                        !order.hasHouseAccountItems();
            }

            // A pay later payment on a normal sale is cancelable and deferred. On a return it is
            // neither.
            @Override
            public boolean isCancelable(DBOrder order, DBPayment originalPayment) {
                return !order.isReturn;
            }

            @Override
            public boolean isDeferred(DBOrder order) {
                return !order.isReturn;
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                if (company == null) {
                    return false;
                }
                // This reads as (no membership items and no subscription items) or the company's
                // allowance flag. For example, an order holding a membership item with the flag
                // off returns false.
                return !order.anyMembershipItems() && !order.anySubscriptionEnabledItems() || company.allowSellMembershipsUsingPayLater;
            }
        });
        // When the method is available, the customer's store credit balance replaces whatever
        // description the base check wrote. If the order reports no amount, that description is
        // kept.
        addItem(REGISTER_METHODS, new PaymentMethod(STORECREDIT_ID, Type.StoreCredit, StoreCreditPaymentFragment.class, IconType.StoreCredit, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                if (super.isAvailable(order)
                        && type.isEnabled(DBCompany.currentCompany())
                        && DBCustomer.isValidSyncedCustomer(order.getCustomer())) {
                    Double availableAmount = order.getAvailableStoreCreditAmount();
                    if (availableAmount != null) {
                        mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(availableAmount));
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // The built-in rewards and Thanx rewards rules are implemented in their own subclasses.
        addItem(REGISTER_METHODS, new BuiltInRewardsPaymentMethod(REWARDPOINTS_ID));
        addItem(REGISTER_METHODS, new ThanxRewardsPaymentMethod(REWARDPOINTS_THANX_ID));
        // Synergy rewards show the current loyalty program name. The method is hidden when the
        // loyalty program is not Synergy, when the order already has reward point payments, or for
        // additional payments.
        addItem(REGISTER_METHODS, new PaymentMethod(REWARDPOINTS_SYNERGY_ID, Type.RewardPoints, SynergyPaymentFragment.class, IconType.Reward, false) {

            @Override
            public String getName() {
                return DBLoyaltyProgram.getCurrentProgramName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                if (!DBLoyaltyProgram.isSynergy()) {
                    return false;
                }

                if (order.hasRewardPointsPayments()) {
                    return false;
                }

                boolean result = !order.isAdditionalPayment() && super.isAvailable(order);
                DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
                // The reward amount replaces the base description only when the method is
                // available and the customer has a valid reward. Otherwise the description is
                // cleared, so getDescription falls back to the display name.
                mDescription = result && customerInfo != null && customerInfo.hasValidReward() ?
                        String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(customerInfo.rewardAmount)) : null;
                return result;
            }

            // Synergy payments count as a discount when the current program redeems rewards as a
            // discount.
            @Override
            public boolean shouldApplyAsDiscount(DBPayment payment) {
                DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
                return program != null && program.getRedemptionType() == DBLoyaltyProgram.RedemptionType.Discount;
            }
        });
        // The membership entry needs active memberships in the customer's family and a positive
        // amount that can still be paid by membership.
        addItem(REGISTER_METHODS, new PaymentMethod(MEMBERSHIP_ID, Type.Membership, MembershipPaymentFragment.class, IconType.Membership, false) {

            @Override
            public boolean isAvailable(DBOrder order) {
                List<DBMembershipInfo> membershipInfoList = DBMembershipInfo.getActiveForFamily(order.getCustomer(), DBMembershipInfo.ProductType.Membership);
                boolean result = super.isAvailable(order) &&
                        type.isEnabled(DBCompany.currentCompany()) &&
                        DBCustomer.isValidSyncedCustomer(order.getCustomer()) &&
                        maxPaymentAmountForOrder(order) > 0.0 &&
                        !membershipInfoList.isEmpty();

                // The description is written even when the method ends up unavailable. It shows
                // the sum of the membership balances, with a missing balance counted as zero. For
                // example, balances of 20, null and 5 give 25.
                double membershipsBalanceTotal = 0;
                for (DBMembershipInfo membershipInfo : membershipInfoList) {
                    membershipsBalanceTotal += membershipInfo.balance != null
                            ? membershipInfo.balance
                            : 0;
                }

                mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(membershipsBalanceTotal));
                return result;
            }

            // Adds up the items whose product allows membership payment. That sum is capped at the
            // order total without tax when it is larger, or when every item qualifies. Membership
            // payments already made, including their discounted fees, are then subtracted, with a
            // floor of zero. Example: a qualifying 30 item, a 20 item that does not qualify, and a
            // prior membership payment of 10 leave 20.
            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                double membershipItemsTotal = 0.0;
                int membershipItemsCount = 0;
                List<DBOrderItem> orderItems = order.getItems();
                for (DBOrderItem orderItem: orderItems) {
                    DBProductService service = orderItem.getProductService();
                    if (service != null && service.enablePayingByMembership) {
                        membershipItemsCount++;
                        membershipItemsTotal = Money.add(membershipItemsTotal, orderItem.getTotal());
                    }
                }

                // When no item qualifies, returning 0 here also makes isAvailable reject the
                // method.
                if (membershipItemsTotal <= 0.0) {
                    return 0.0;
                }

                double orderTotalWithoutTax = order.getTotal(false);

                if (membershipItemsTotal > orderTotalWithoutTax || membershipItemsCount == orderItems.size()) {
                    membershipItemsTotal = orderTotalWithoutTax;
                }

                double membershipPaymentsTotal = ListHelper.sumDouble(order.getPayments(), new ListHelper.ItemDelegate<DBPayment, Double>() {
                    @Override
                    public Double getItem(DBPayment payment) {
                        return payment.getPaymentType() == Type.Membership
                                ? Money.add(payment.paymentAmount, payment.getDiscountedFeeAmount())
                                : 0.0;
                    }
                });

                return Math.max(Money.subtract(membershipItemsTotal, membershipPaymentsTotal), 0.0);
            }
        });
        addItem(REGISTER_METHODS, new PaymentMethod(CHARGE_TO_ROOM_ID, Type.ChargeToRoom, RezExpertPaymentFragment.class, IconType.Room, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && type.isEnabled(DBCompany.currentCompany());
            }
        });
        // EBT is considered only on a PAX pin pad with EBT enabled. The order must also pass its
        // EBT restrictions and have a non-zero applicable amount. The description shows that
        // amount, or 0 when an earlier check failed.
        addItem(REGISTER_METHODS, new PaymentMethod(EBT_ID, Type.Ebt, EbtPaymentFragment.class, IconType.CreditCard, true) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                boolean result = super.isAvailable(order)
                        && company != null
                        && company.isPinPadServiceSupported()
                        && company.getCreditCardProvider() == DBCompany.MerchantType.PAX
                        && type.isEnabled(company);

                double amount = 0;
                if (result) {
                    result = order.validateEbtRestrictions();

                    if (result) {
                        amount = getApplicableAmount(order);
                        result = amount != 0;
                    }
                }

                mDescription = String.format("%s: %s", super.getDisplayName(), Money.formatCurrency(amount));
                return result;
            }

            @Override
            public double getApplicableAmount(DBOrder order) {
                double ebtItemsTotal = 0.0;

                // Absolute values let the same sum work for sales and refunds. Example: EBT items
                // 40, 60 to pay and 15 already paid by EBT gives 25. With 40 of EBT items but only
                // 30 left to pay, the result is capped at 30.
                double totalToPay = Math.abs(order.getTotalToPay());
                // Only items whose product is marked as EBT-qualified count toward the EBT total.
                for(DBOrderItem item : order.getItems()) {
                    DBProductService service = item.getProductService();
                    if (service != null && service.ebtQualified) {
                        ebtItemsTotal = Money.add(ebtItemsTotal, Math.abs(item.total));
                    }
                }

                // Earlier EBT payments on the order are subtracted, so each new EBT payment can
                // cover only what is left of the qualified amount.
                double ebtPaymentsTotal = 0.0;
                for (DBPayment payment: order.getPayments()) {
                    if (payment.getPaymentType() == Type.Ebt) {
                        ebtPaymentsTotal = Money.add(ebtPaymentsTotal, Math.abs(payment.paymentAmount));
                    }
                }

                return Math.min(Money.subtract(ebtItemsTotal, ebtPaymentsTotal), totalToPay);
            }

            // The EBT payment cap equals the applicable amount, so the payment page and the
            // availability check use the same limit.
            @Override
            public double maxPaymentAmountForOrder(DBOrder order) {
                return getApplicableAmount(order);
            }

            // EBT payments always change the order total, unlike the base rule, which follows
            // shouldApplyAsDiscount.
            @Override
            public boolean affectsOrderTotal(DBPayment payment) {
                return true;
            }
        });

        // Credit loan availability rests on Type.CreditLoan.isEnabled, which checks the current
        // loan program and ignores the company passed in. These payments can never be cancelled.
        addItem(REGISTER_METHODS, new PaymentMethod(CREDIT_LOAN_ID, Type.CreditLoan, CreditLoanPaymentFragment.class, IconType.LevelUp, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order)

                    && type.isEnabled(company);
            }

            @Override
            public boolean isCancelable(DBOrder order, DBPayment originalPayment) {
                return false;
            }
        });

        // The LevelUp entry also supplies a logo drawable, and it is offered only when LevelUp is
        // enabled on the company.
        addItem(REGISTER_METHODS, new PaymentMethod(REWARDPOINTS_LEVELUP_ID, Type.RewardPoints, LevelUpPaymentFragment.class, R.string.level_up, IconType.LevelUp, R.drawable.levelup_logo,false) {

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isAvailable(order)
                    && company != null
                    && company.levelUpEnabled;
            }

            // A payment counts as a discount when its paymentMethodId equals the RewardPoints type
            // id (13). It is not compared with this entry's own id (21).
            @Override
            public boolean shouldApplyAsDiscount(DBPayment payment) {
                return Objects.equals(payment.paymentMethodId, Type.RewardPoints.getId());
            }

            // A LevelUp payment is cancelable and deferred unless the order is a LevelUp return.
            @Override
            public boolean isCancelable(DBOrder order, DBPayment originalPayment) {
                return !order.isLevelUpReturn();
            }

            @Override
            public boolean isDeferred(DBOrder order) {
                return !order.isLevelUpReturn();
            }
        });

        // Self-checkout supported payment methods
        addItem(SELFCHECKOUT_METHODS, new PaymentMethod(SELFCHECKOUT_CREDITCARD_ID, Type.CreditCard, SelfOrderingPinPadFragment.class, IconType.CreditCard, false) {
            // The self-checkout card entry does not call the base isAvailable, so the base refund,
            // rain check and membership rules do not apply. It depends only on pin pad support and
            // the kiosk's credit card switch.
            @Override
            public boolean isAvailable(DBOrder order) {
                DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isPinPadServiceSupported() && selfCheckout != null && selfCheckout.enableCreditCard;
            }
        });

        // The gift card account entry is shown whenever the self-checkout config enables gift
        // cards. The base rules are not applied.
        addItem(SELFCHECKOUT_METHODS, new PaymentMethod(SELFCHECKOUT_GIFTCARD_ACCOUNT_ID, Type.GiftCard, SelfOrderingHouseAccountPaymentFragment.class,
                        R.string.payment_method_GiftCard_HouseAccount, IconType.SelfGiftCard, false) {
            @Override
            public boolean isAvailable(DBOrder order) {
                DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
                return selfCheckout != null && selfCheckout.enableGiftCard;
            }

            // Returns false whenever a discount is applied. Otherwise it defers to the base rule
            // evaluated as if no discount applied.
            @Override
            public boolean isServiceFeeSupported(boolean isDiscountApplied) {
                return !isDiscountApplied && super.isServiceFeeSupported(false);
            }
        });

        addItem(SELFCHECKOUT_METHODS, new IntegratedGiftCardPaymentMethod(SELFCHECKOUT_GIFTCARD_ID, SelfOrderingGiftCardPaymentFragment.class, IconType.GiftCard, false) {
            @Override
            public String getDisplayName() {
                // When physical gift cards are also offered on the terminal with the World gift
                // card provider, this keyed entry is labelled as the digital card.
                if (DBCompany.isSelfOrderingPhysicalGiftCardAllowed() && isTerminalProcessingEnabled() && DBCompany.isWorldGiftCardProvider()) {
                    return LocalizationManager.getString(R.string.gift_card_digital);
                }
                return super.getDisplayName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                // The keyed self-checkout gift card needs digital gift cards allowed, integrated
                // gift card processing, and a setup that is not terminal-driven.
                return super.isAvailable(order) && DBCompany.isSelfOrderingDigitalGiftCardAllowed() && company != null && company.isIntegratedGiftCardProcessingEnabled()
                    && !isTerminalDriven();
            }
        });

        addItem(SELFCHECKOUT_METHODS, new IntegratedGiftCardPaymentMethod(SELFCHECKOUT_GIFTCARD_TERMINAL_ID, SelfOrderingPinPadFragment.class, IconType.GiftCard, false) {
            @Override
            public String getDisplayName() {
                // The terminal entry is labelled as the physical card when the World provider also
                // offers digital cards, so the two self-checkout entries read as a pair.
                if (DBCompany.isWorldGiftCardProvider() && DBCompany.isSelfOrderingDigitalGiftCardAllowed()) {
                    return LocalizationManager.getString(R.string.gift_card_physical);
                }
                return super.getDisplayName();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                // No base check is made. The terminal gift card needs physical cards allowed,
                // terminal processing enabled, and either a terminal-based provider or the World
                // provider.
                return DBCompany.isSelfOrderingPhysicalGiftCardAllowed() && isTerminalProcessingEnabled() && (isTerminalBasedProvider() || DBCompany.isWorldGiftCardProvider());
            }
        });

        // Customer preferred payment methods
        addItem(CUSTOMER_PREFERRED_METHODS, new BuiltInRewardsPaymentMethod(CUSTOMER_PREFERRED_REWARDPOINTS_ID) {
            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order) && order.useRewards();
            }

            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                return true;
            }
        });

        addItem(CUSTOMER_PREFERRED_METHODS, new PaymentMethod(CUSTOMER_PREFERRED_CREDITCARD_TOKEN_ID, Type.CreditCard, PreselectedTokenPaymentFragment.class, R.string.payment_method_CreditCardToken, IconType.Token, true) {
            // Both fields are overwritten by every isAvailable call, so getName reflects the last
            // order checked.
            private DBCreditCardToken mCreditCardToken;
            private DBOrderRequest mOrderRequest;

            // The name is built from the cached token's card type and masked number. If there is
            // no token, it uses the card data in the order request. Otherwise it falls back to the
            // localized token label.
            @Override
            public String getName() {
                if(mCreditCardToken != null) {
                    return mCreditCardToken.cardType + " " + mCreditCardToken.maskedCard;
                }
                DBOrderRequest.OrderData.Payment creditCardPayment = mOrderRequest != null ? mOrderRequest.getPaymentData() : null;
                if(creditCardPayment != null) {
                    return creditCardPayment.creditCardType + " " + creditCardPayment.creditCardMaskedCard;
                }
                return super.getName();
            }

            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isRefundSupported(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return super.isRefundSupported(order)
                        && company != null
                        && company.isTokenCreditCardProcessingForRefundsEnabled();
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                // The preselected card applies when the order request supports cards, or when the
                // order has a stored token and a scanned QR code.
                mCreditCardToken = order.getCreditCardToken();
                mOrderRequest = order.getOrderRequest();
                boolean isRelatedToRequest = mOrderRequest != null && mOrderRequest.isCreditCardSupported();
                boolean isRelatedToToken = mCreditCardToken != null && order.isQrCodeScanned();

                return super.isAvailable(order) && (isRelatedToRequest || isRelatedToToken);
            }

            // Membership renewals use this method whenever token card processing is enabled on the
            // company. The base rules are not consulted here.
            @Override
            public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
                DBCompany company = DBCompany.currentCompany();
                return company != null && company.isTokenCreditCardProcessingEnabled();
            }

            @Override
            public boolean isAvailableForInstallments() {
                return true;
            }
        });

        // The Punchh card entry follows the order's Punchh flag and its chosen payment type id.
        // Refunds are never offered, and its settings are looked up under the Punchh merchant
        // provider id.
        addItem(CUSTOMER_PREFERRED_METHODS, new PaymentMethod(CUSTOMER_PREFERRED_PUNCHH_CREDITCARD_TOKEN_ID, Type.CreditCard,
                PunchhCreditCardPaymentFragment.class,
                R.string.payment_method_PunchhCreditCard, IconType.Token, true) {

            @Override
            public FontCache.TypeFaceName getIconFontName() {
                return FontCache.TypeFaceName.FONT_MATERIAL_EXTENDED;
            }

            @Override
            public boolean isRefundSupported(DBOrder order) {
                return false;
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order)
                        && order.isPunchhPaymentEnabled()
                        && order.getPaymentTypeId() == Type.CreditCard.getId();
            }

            @Nullable
            @Override
            public Integer getMerchantProviderId() {
                return DBCompany.MerchantType.Punchh.getProviderId();
            }
        });

        // Like the Punchh card entry, but it matches the GiftCard type id. New payments are seeded
        // with external gift card transaction data.
        addItem(CUSTOMER_PREFERRED_METHODS, new PaymentMethod(CUSTOMER_PREFERRED_PUNCHH_GIFTCARD_ID, Type.GiftCard,
                PunchhGiftCardPaymentFragment.class,
                R.string.payment_method_PunchhGiftCard, IconType.GiftCard, false) {

            @Override
            public boolean isRefundSupported(DBOrder order) {
                return false;
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                return super.isAvailable(order)
                        && order.isPunchhPaymentEnabled()
                        && order.getPaymentTypeId() == Type.GiftCard.getId();
            }

            @Override
            public String createDefaultTransactionData() {
                DBPayment.GiftCardPaymentInfo cardPaymentInfo = new DBPayment.GiftCardPaymentInfo();
                cardPaymentInfo.type = "external";
                return JsonParser.toJson(cardPaymentInfo);
            }
        });

        // A preselected gift card applies only when the order request supports gift cards. Refunds
        // are not offered.
        addItem(CUSTOMER_PREFERRED_METHODS, new PaymentMethod(CUSTOMER_PREFERRED_GIFTCARD_ID, Type.GiftCard,
                PreselectedGiftCardPaymentFragment.class, IconType.GiftCard, false) {

            @Override
            public boolean isRefundSupported(DBOrder order) {
                return false;
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                DBOrderRequest orderRequest = order.getOrderRequest();
                return super.isAvailable(order)
                        && orderRequest != null
                        && orderRequest.isGiftCardSupported();
            }

            @Override
            public String createDefaultTransactionData() {
                DBPayment.GiftCardPaymentInfo cardPaymentInfo = new DBPayment.GiftCardPaymentInfo();
                cardPaymentInfo.type = "external";
                return JsonParser.toJson(cardPaymentInfo);
            }
        });

        // Suggested payment methods
        addItem(SUGGESTED_METHODS, new SuggestedCashPaymentMethod());
        // The suggested entries are used directly for ordinary orders. For refunds of returns they
        // serve as templates that getLinkedPaymentMethod copies, one copy per original payment.
        addItem(SUGGESTED_METHODS, new SuggestedTokenCreditCardPaymentMethod());
        addItem(SUGGESTED_METHODS, new SuggestedCreditCardPaymentMethod());
        addItem(SUGGESTED_METHODS, new SuggestedStoreCreditPaymentMethod());
        addItem(SUGGESTED_METHODS, new SuggestedRewardsPaymentMethod());
        addItem(SUGGESTED_METHODS, new SuggestedAccountPaymentMethod());
        addItem(SUGGESTED_METHODS, new SuggestedDepositPaymentMethod());

        // Runs after every list is filled, so ALL_METHODS sees the complete set.
        ALL_METHODS.addAll(REGISTER_METHODS);
        ALL_METHODS.addAll(SELFCHECKOUT_METHODS);
        ALL_METHODS.addAll(CUSTOMER_PREFERRED_METHODS);
        ALL_METHODS.addAll(SUGGESTED_METHODS);
    }

    /**
     * The payment type shared by every method of that kind. Settings lookup, service fee rules and
     * the Type.isEnabled gates all dispatch on it.
     */
    public Type type;
    /**
     * When set, this page is always used. When null, getFragmentClass decides at call time between
     * the tip/charity page and no page at all.
     */
    private Class<? extends PaymentMethodPageFragment> fragmentClass = null;
    private final Integer mNameResId;
    public IconType iconType;
    public final Integer imageResourceId;
    private final boolean mIsRefundSupported;
    /**
     * Written by isAvailable and its overrides. getDescription returns it when it is not empty,
     * otherwise the display name.
     */
    protected String mDescription;
    private int mId;
    /**
     * Set only on custom methods, where it holds the DBCustomPaymentMethod id, because they all
     * share CUSTOM_METHOD_ID.
     */
    private Integer customId;
    /**
     * Set only on copies made for refund suggestions. It makes isEnabled and
     * getOriginalPaymentCode refer to one specific earlier payment.
     */
    protected DBPayment mOriginalPayment;
    private double mDepositAmount = 0.0;
    /**
     * Filled from the DBPaymentSettings displayOrder whenever a getter finds the method available.
     * It stays null when no settings row exists.
     */
    private Integer displayOrder;

    public DBPayment getOriginalPayment() {
        return mOriginalPayment;
    }

    public void setOriginalPayment(DBPayment originalPayment) {
        this.mOriginalPayment = originalPayment;
    }
    /**
     * Null clears the deposit. A copy counts as a deposit payment only for amounts above zero.
     */
    public void setDepositAmount(@Nullable Double depositAmount) { mDepositAmount = depositAmount == null ? 0.0 : depositAmount;}

    public double getDepositAmount() { return mDepositAmount; }

    protected boolean isDepositPayment() { return mDepositAmount > 0.0; }

    /**
     * Builds a code as type id, the original payment's mobileId and the approved amount rounded to
     * cents, joined by colons. For example, a cash refund suggestion begins with "1:". Returns
     * null when there is no original payment.
     */
    @Nullable
    @SuppressLint("DefaultLocale")
    public String getOriginalPaymentCode() {
        DBPayment payment = getOriginalPayment();
        if (payment == null) return null;

        return String.format("%s:%s:%s", this.type.getId(), payment.mobileId, Money.roundToCents(payment.approvedAmount));
    }

    /**
     * Methods that are not tied to an earlier payment are always enabled, and so is every method
     * when no order is given. A linked copy is disabled when nothing more can be paid, or when
     * some payment on the order is already linked to its original payment code, so each original
     * payment is used once.
     */
    public boolean isEnabled(DBOrder order){
        if (order == null || getOriginalPayment() == null) return true;

        final double maxPaymentAmount = maxPaymentAmountForOrder(order);
        if (maxPaymentAmount == 0.0) return false;

        return ListHelper.firstOrDefault(order.getPayments(), payment -> payment.isLinkedToPayment(this.getOriginalPaymentCode())) == null;
    }

    /**
     * The base methods use a single entry flow. Only the web form entry opts in to letting the
     * caller choose one.
     */
    public boolean isTransactionEntryPointSupported() { return false; }

    /**
     * Uses the Web entry point, the one that getDefaultEntryPoint returns for orders that are not
     * refunds.
     */
    public Class<? extends PaymentMethodPageFragment> getFragmentClass() {
        return getFragmentClass(TransactionEntryPoint.Web);
    };

    /**
     * A fixed page wins. Otherwise the tip/charity page is used when tips are on and this method's
     * settings require a tip prompt, or when the company has charities enabled. null means that
     * selecting the method needs no extra page.
     */
    public Class<? extends PaymentMethodPageFragment> getFragmentClass(TransactionEntryPoint entryPoint) {
        if (fragmentClass != null) {
            return fragmentClass;
        }

        DBCompany company = DBCompany.currentCompany();
        DBTipSettings tipSettings = DBTipSettings.currentTipSettings();
        boolean useTips = tipSettings.tipsEnabled;
        boolean charitiesEnabled = company != null && company.isCharityEnabled();

        DBPaymentSettings paymentSettings = getPaymentSettings();
        return (useTips && paymentSettings != null && paymentSettings.isTipPromptNeeded()) || charitiesEnabled
                ? TippablePaymentMethodFragment.class
                : null;
    }

    /**
     * Looks up settings by payment type id, restricted to rows for this method's provider or rows
     * with no provider.
     */
    @Nullable
    public DBPaymentSettings getPaymentSettings() {
        return DBPaymentSettings.getPaymentSettingsBySelection(this.type.getId(), getSelectionByProvider());
    }

    /**
     * Returns a filter string. For gift cards it matches providerId against the gift card type
     * ordinal; for credit cards it matches the merchant provider id. Example: the Square entry
     * yields "(providerId = <Square id> OR providerId is null)". Other types, or no current
     * company, use only the provider-is-null part.
     */
    @NotNull
    private String getSelectionByProvider() {
        String selection = "providerId is null";
        DBCompany company = DBCompany.currentCompany();
        if(company == null) return selection;

        switch (type) {
            case GiftCard:
                return String.format("(providerId = %s OR %s)", getGiftCardTypeId(), selection);

            case CreditCard:
                return String.format("(providerId = %s OR %s)", getMerchantProviderId(), selection);
        }
        return selection;
    }

    /**
     * The house account page maps to the HouseAccount ordinal. Every other gift card page,
     * including null, maps to the GiftCard ordinal.
     */
    private int getGiftCardTypeId() {
        if(Objects.equals(fragmentClass, HouseAccountPaymentFragment.class)) {
            return DBGiftCard.Type.HouseAccount.ordinal();
        }
        return DBGiftCard.Type.GiftCard.ordinal();
    }

    @Override
    @NonNull
    public String toString() {
        // Name and method id, for example "Cash@1" with the default English name.
        return String.format("%s@%s", getName(), getId());
    }

    public int getId(){
        return mId;
    }

    /**
     * Creates a method with no page and no icon that supports refunds, named by the given string
     * resource.
     */
    public PaymentMethod(int id, Type type, Integer nameResId) {
        this(id, type, null, nameResId, null, true);
    }

    /**
     * Takes its name from the payment type's string resource.
     */
    public PaymentMethod(int id, Type type, Class<? extends PaymentMethodPageFragment> fragmentClass, IconType iconType, boolean isRefundSupported) {
        this(id, type, fragmentClass, type.getNameResId(), iconType, null, isRefundSupported);
    }

    public PaymentMethod(int id, Type type, Class<? extends PaymentMethodPageFragment> fragmentClass, Integer nameResId, IconType iconType, boolean isRefundSupported) {
        this(id, type, fragmentClass, nameResId, iconType, null, isRefundSupported);
    }


    /**
     * Builds a base PaymentMethod from the constructor fields only. Description, original payment,
     * deposit amount, custom id and display order are not carried over.
     */
    public PaymentMethod copy() {
        return new PaymentMethod(mId, type, fragmentClass, mNameResId, iconType, imageResourceId, mIsRefundSupported);
    }

    public Integer getNameResId() {
        return mNameResId;
    }

    public Integer getIconResId() {
        return iconType != null ? iconType.mResId : null;
    }

    /**
     * Every other constructor ends here. The id and the refund flag are fixed, while type and
     * iconType stay public and mutable.
     */
    public PaymentMethod(int id, Type type, Class<? extends PaymentMethodPageFragment> fragmentClass, Integer nameResId, IconType iconType, Integer imageResourceId, boolean isRefundSupported) {
        this.type = type;
        this.fragmentClass = fragmentClass;
        this.mNameResId = nameResId;
        this.iconType = iconType;
        this.imageResourceId = imageResourceId;
        this.mIsRefundSupported = isRefundSupported;
        this.mId = id;
    }

    public FontCache.TypeFaceName getIconFontName() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }

    public boolean isCancelable(DBOrder order, DBPayment originalPayment) {
        return true;
    }

    public boolean isDeferred(DBOrder order) {
        return false;
    }

    /**
     * An empty or null description falls back to the display name. That is why isAvailable can
     * clear the description by setting it to null.
     */
    public String getDescription() {
        return TextUtils.isEmpty(mDescription) ? getDisplayName() : mDescription;
    }

    /**
     * The string resource wins. Without one, the type's name is used, which for types with no
     * resource is the enum constant name.
     */
    public String getName() {
        return getNameResId() != null ? LocalizationManager.getString(getNameResId()) : type.getName();
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * No cap by default. Membership and EBT override this to limit how much of the order they can
     * cover.
     */
    public double maxPaymentAmountForOrder(DBOrder order) {
        return Double.POSITIVE_INFINITY;
    }

    /**
     * With the SumUp terminal as provider, when the returned order has exactly one payment, only
     * the method with that payment's id supports the refund. For example, a sale paid by method 4
     * can then be refunded only through method 4. In every other case the constructor flag
     * decides.
     */
    public boolean isRefundSupported(DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        boolean isSumUpEnabled =  company != null && company.getCreditCardProvider() == DBCompany.MerchantType.SumUpTerminal;
        DBOrder returnedOrder = order.getReturnedOrder();
        if (isSumUpEnabled && returnedOrder != null && returnedOrder.getPayments().size() == 1) {
            DBPayment returnedPayment = returnedOrder.getPayments().get(0);
            PaymentMethod returnedPaymentMethod = returnedPayment.getPaymentMethod();
            return returnedPaymentMethod != null && returnedPaymentMethod.getId() == getId();
        }
        return mIsRefundSupported;
    }

    /**
     * Setup is needed when there is a page. The tip/charity page counts only when the order is
     * eligible for tips or a charity request is needed. Refunds are checked against the Terminal
     * entry point.
     */
    public boolean isAdditionalSetupNeeded(DBOrder order){
        TransactionEntryPoint entryPoint = TransactionEntryPoint.getDefaultEntryPoint(order);
        Class<? extends PaymentMethodPageFragment> fragmentClass = getFragmentClass(entryPoint);

        return fragmentClass != null && (!fragmentClass.equals(TippablePaymentMethodFragment.class)
                    || order != null && order.isEligibleForTips()
                    || DBCompany.isCharityRequestNeeded(order));
    }

    /**
     * Only integrated card types (CreditCard and Ebt) have a provider. A known company provider is
     * returned first; otherwise Square when it is enabled; otherwise null.
     */
    public Integer getMerchantProviderId() {
        if(type.isIntegratedCard()) {
            DBCompany company = DBCompany.currentCompany();
            if(company == null) {
                return null;
            }

            Integer companyProviderId = company.getCreditCardProvider().getProviderId();

            DBCompany.MerchantType merchantType = DBCompany.MerchantType.fromId(companyProviderId);
            if(merchantType != DBCompany.MerchantType.Unknown) {
                return companyProviderId;
            }
            if(company.isSquarePaymentEnabled()) {
                return DBCompany.MerchantType.Square.getProviderId();
            }
        }

        return null;
    }

    public Integer getCustomId() {
        return customId;
    }

    private void setCustomId(Integer customId) {
        this.customId = customId;
    }

    /**
     * True only for the two suggested card ids defined near the end of the class.
     */
    public boolean isSuggestedPaymentMethod() {
        return mId == SUGGESTED_LINKED_CREDITCARD_ID || mId == SUGGESTED_CREDITCARD_ID;
    }

    /**
     * Uses the company-wide setting that decides whether the card-dependent pricing fee is a
     * discount.
     */
    public boolean isServiceFeeSupported() {
        return isServiceFeeSupported(DBCompany.isCdpDiscount());
    }

    public boolean isServiceFeeSupported(boolean isDiscountApplied) {
        return type.isServiceFeeSupported(isDiscountApplied);
    }

    /**
     * Counts only the generic card entries. Square, manual, web form, token and Punchh card
     * entries share Type.CreditCard but return false here.
     */
    public boolean isCreditCardMethod() {
        if(type != Type.CreditCard) {
            return false;
        }

        return mId == CREDITCARD_ID
                || mId == DEBIT_CARD_ID
                || mId == ONLY_CREDIT_CARD_ID
                || mId == SUGGESTED_CREDITCARD_ID;
    }

    /**
     * Integrated card types, which are CreditCard and Ebt, are hidden in demo mode.
     */
    public boolean isAllowedInDemoMode() {
        return !type.isIntegratedCard();
    }

    /**
     * Holds the base rules that nearly every override combines with super. It also resets
     * mDescription, so overrides must set their own description after calling super. With
     * card-dependent pricing the description shows the total plus the estimated fee. The fee is
     * negated when it is a discount on a sale. Example: a total of 100 and a fee of 3 give 103 as
     * a surcharge and 97 as a discount.
     */
    public boolean isAvailable(DBOrder order){
        double cdpEnabledOrderTotal = 0;
        if (order.isCdpEnabled(this)) {
            double cdpFee = order.getEstimatedServiceFee(this);
            cdpFee *= DBCompany.isCdpDiscount() && !order.isRefund() ? -1 : 1;
            cdpEnabledOrderTotal = Math.abs(Money.add(order.getTotalToPay(), cdpFee));
            mDescription = String.format("%s: %s", getDisplayName(), Money.formatCurrency(cdpEnabledOrderTotal));
        } else {
            mDescription = null;
        }

        // On refunds, methods without refund support are hidden. Rain-check refunds exclude every
        // method that relies on this base rule, which leaves custom methods to handle them.
        boolean availableForRefund = !order.isRefund() || isRefundSupported(order);
        boolean availableForRainCheck = !order.isRainCheckRefund();
        boolean availableForMembershipPurchase = isAvailableForMembershipWithRenewal(order);
        // A split order needs installment support. Items that renew memberships, and subscription
        // items, each need membership renewal support.
        boolean availableForInstallments = !order.isPaymentsSplitted || isAvailableForInstallments();
        boolean availableForMembershipPurchaseRule = !order.anyMembershipWithRenewItems() || availableForMembershipPurchase;
        boolean availableForSubscribePurchase = !order.anySubscriptionEnabledItems() || availableForMembershipPurchase;

        return availableForRefund
                && availableForRainCheck
                && availableForInstallments
                && availableForMembershipPurchaseRule
                && availableForSubscribePurchase;
    }

    /**
     * Off by default. The entries that accept membership renewals override this.
     */
    public boolean isAvailableForMembershipWithRenewal(DBOrder order) {
        return false;
    }

    public boolean isAvailableForInstallments() {
        return false;
    }

    /**
     * Defaults to the whole amount left to pay. EBT narrows it to the qualifying items.
     */
    public double getApplicableAmount(DBOrder order) {
        return order.getTotalToPay();
    }

    public boolean shouldApplyAsDiscount(DBPayment payment) {
        return false;
    }

    /**
     * By default, only payments applied as discounts change the order total.
     */
    public boolean affectsOrderTotal(DBPayment payment) {
        return shouldApplyAsDiscount(payment);
    }

    /**
     * A missing settings row sorts the same as an explicit display order of 0.
     */
    private int getDisplayOrder() {
        return displayOrder != null ? displayOrder : 0;
    }

    /**
     * Null means the new payment starts with no transaction data. The external gift card entries
     * override it.
     */
    public String createDefaultTransactionData() { return null; }

    /**
     * Type ids are separate from method ids, and the sequence skips 7 and 9. Types that do not
     * override isEnabled (PinPadSwipe, PinPadManual, Custom and ECommerce) are never listed by
     * getEnabledPaymentTypes.
     */
    public enum Type {
        Cash(1, R.string.payment_method_Cash){
            @Override
            public boolean isEnabled(DBCompany company) {
                return company != null && company.cashEnabled;
            }
        },
        CheckMoneyOrder(2, R.string.payment_method_CheckMoneyOrder){
            @Override
            public boolean isEnabled(DBCompany company) {
                return company != null && company.checkEnabled;
            }
        },
        StoreCredit(3, R.string.payment_method_StoreCredit){
            @Override
            public boolean isEnabled(DBCompany company) {
                return company != null && company.storeCreditEnabled;
            }
        },
        OutsidePayment(4, R.string.payment_method_OutsidePayment){
            @Override
            public boolean isEnabled(DBCompany company) {
                return company != null && company.outsidePaymentEnabled;
            }
        },
        CreditCard(5, R.string.payment_method_credit_debit_card){
            @Override
            public boolean isEnabled(DBCompany company) {
                // The card type counts as enabled when either regular card processing or Square
                // payments are on.
                return company != null && (company.isCreditCardProcessingEnabled() || company.isSquarePaymentEnabled());
            }
        },
        PayLater(6, R.string.payment_method_PayLater){
            @Override
            public boolean isEnabled(DBCompany company) {
                return company != null && company.payLaterEnabled;
            }
        },
        GiftCard(8, R.string.payment_method_GiftCard){
            @Override
            public boolean isEnabled(DBCompany company) {
                // Gift cards count as enabled when house accounts are on or when any gift card
                // provider other than None is set.
                return company != null && (company.houseAccountEnabled || company.getGiftCardProvider() != DBCompany.GiftCardProvider.None);
            }
        },
        Membership(10, R.string.payment_method_Membership){
            @Override
            public boolean isEnabled(DBCompany company) {
                // Membership also needs an active payment settings row of the Membership type,
                // besides the company flag.
                DBPaymentSettings settings = DBPaymentSettings.getPaymentSettings(Type.Membership);
                boolean isActive = settings != null && settings.isActive;
                return company != null && company.enableMembership && isActive;
            }
        },
        PinPadSwipe(11, null),
        PinPadManual(12, null),
        RewardPoints(13, R.string.payment_method_RewardPoints) {
            @Override
            public boolean isEnabled(DBCompany company) {
                // Reward points can be enabled by the loyalty program alone, even when there is no
                // current company.
                return (company != null && company.levelUpEnabled)
                        || DBLoyaltyProgram.isSynergy()
                        || DBLoyaltyProgram.isBuiltIn()
                        || DBLoyaltyProgram.isThanx()
                        || DBLoyaltyProgram.isPointBasedDiscount();
            }
        },
        ChargeToRoom(14, R.string.payment_method_charge_to_room){
            @Override
            public boolean isEnabled(DBCompany company) {
                return company != null && company.isChargeToRoomEnabled();
            }
        },
        Custom(15, R.string.payment_method_Custom),
        ECommerce(16, null),
        Ebt(17, R.string.payment_method_ebt) {
            @Override
            public boolean isEnabled(DBCompany company) {
                return company != null && company.ebtEnabled;
            }
        },
        CreditLoan(18, R.string.payment_method_credit_loan) {
            @Override
            public boolean isEnabled(DBCompany company) {
                // The credit loan type ignores the company argument and depends only on a current
                // loan program that is not deleted and has a real provider.
                DBCreditLoanProgram program = DBCreditLoanProgram.currentCreditLoanProgram();
                return  program != null
                        && !program.isDeleted
                        && program.getProvider() != DBCreditLoanProgram.Provider.None;
            }
        };

        private final int id;
        private final Integer nameResId;

        Type(int id, Integer nameResId) {
            this.id = id;
            this.nameResId = nameResId;
        }

        public int getId(){
            return id;
        }

        public Integer getNameResId(){
            return nameResId;
        }

        public String getName() {
            // Falls back to the constant's name, for example "ECommerce", when the type has no
            // string resource.
            return getNameResId() != null ? LocalizationManager.getString(getNameResId()) : name();
        }

        /**
         * Scans the constants in order and returns null for an id with no matching type, such as
         * 7.
         */
        public static Type getById(int id){
            for(Type type : Type.values()){
                if(type.id == id){
                    return type;
                }
            }
            return null;
        }

        public boolean isSignatureBased(){
            return this == PinPadSwipe || this == PinPadManual || this == CreditCard;
        }

        /**
         * Builds a new fixed-size list on each call, which the helpers below copy or search.
         */
        public static List<Type> integratedCardTypes() {
            return Arrays.asList(CreditCard, Ebt);
        }

        /**
         * Copies the integrated list first, because the list from Arrays.asList cannot grow, then
         * appends PayLater.
         */
        public static List<Type> tipAdjustableTypes(){
            List<Type> list = new ArrayList<>(integratedCardTypes());
            list.add(PayLater);
            return list;
        }

        public boolean isTipAdjustable(){
            return tipAdjustableTypes().contains(this);
        }

        public boolean isIntegratedCard(){
            return integratedCardTypes().contains(this);
        }

        /**
         * Outside payments count as cards even though they are not integrated.
         */
        public boolean isCard() {
            return isIntegratedCard() || this == OutsidePayment;
        }

        public boolean isEnabled(DBCompany company) {
            return false;
        }

        /**
         * Without a discount, only CreditCard and OutsidePayment get a fee. With a discount, every
         * type except those two and PayLater qualifies. For example, Cash returns true with a
         * discount and false without one.
         */
        public boolean isServiceFeeSupported(boolean isDiscountApplied) {
            boolean isDebitOrCreditCard = this == CreditCard || this == OutsidePayment;
            if (isDiscountApplied) {
                return !isDebitOrCreditCard && this != PayLater;
            }

            return isDebitOrCreditCard;
        }

        public boolean isServiceFeeSupported() {
            return isServiceFeeSupported(DBCompany.isCdpDiscount());
        }
    }

    /**
     * Describes a type for filtering. Equality compares only the type and the custom method id;
     * the display name is ignored.
     */
    public static class PaymentTypeInfo {
        private final Type type;
        private final String name;
        private final Integer customPaymentMethodId;

        public PaymentTypeInfo(@NonNull Type type, @NonNull String name, @Nullable Integer customPaymentMethodId) {
            this.type = type;
            this.name = name;
            this.customPaymentMethodId = customPaymentMethodId;
        }

        /**
         * The name defaults to an empty string.
         */
        public PaymentTypeInfo(@NonNull Type type, @Nullable Integer customPaymentMethodId) {
            this(type, "", customPaymentMethodId);
        }

        public PaymentTypeInfo(@NonNull Type type, @NonNull String name) {
            this(type, name, null);
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        @Nullable
        public Integer getCustomPaymentMethodId() {
            return customPaymentMethodId;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (obj == null) {
                return false;
            }

            if (!(obj instanceof PaymentTypeInfo)) {
                return false;
            }

            PaymentTypeInfo paymentTypeInfo = (PaymentTypeInfo) obj;
            return Objects.equals(this.getCustomPaymentMethodId(), paymentTypeInfo.getCustomPaymentMethodId())
               && this.getType() == paymentTypeInfo.getType();
        }
    }

    /**
     * Each constant pairs a stable icon id with a glyph string from the shared icon font.
     */
    public enum IconType {
        Cash(1, com.velmeren.isskit.R.string.ic_monetization_on),
        CheckMoney(2, com.velmeren.isskit.R.string.ic_checkbook),
        Outside(3, com.velmeren.isskit.R.string.ic_launch),
        CreditCard(4, com.velmeren.isskit.R.string.ic_credit_card),
        Square(5, com.velmeren.isskit.R.string.ic_square_inc),
        GiftCard(6, com.velmeren.isskit.R.string.ic_card_giftcard),
        Token(7, com.velmeren.isskit.R.string.ic_credit_card_clock_outline),
        PayLater(8, com.velmeren.isskit.R.string.ic_event),
        StoreCredit(9, com.velmeren.isskit.R.string.ic_store),
        Reward(10, com.velmeren.isskit.R.string.ic_stars),
        Membership(11, com.velmeren.isskit.R.string.ic_card_membership),
        Room(12, com.velmeren.isskit.R.string.ic_room_service),
        LevelUp(13, com.velmeren.isskit.R.string.ic_account_balance),
        SelfGiftCard(14, com.velmeren.isskit.R.string.icon_gift),
        Account(15, com.velmeren.isskit.R.string.ic_account_box),
        Custom(16, com.velmeren.isskit.R.string.ic_account_balance_wallet),
        ;

        private final int mId;
        private final int mResId;

        IconType(int id, int resId) {
            mId = id;
            mResId = resId;
        }

        public int getId() {
            return mId;
        }

        public int getResId() {
            return mResId;
        }

        /**
         * Returns null both for a null id and for an id with no matching icon.
         */
        public static IconType fromId(Integer id) {
            if (id == null) return null;

            for (IconType type : values()) {
                if (id == type.mId) {
                    return type;
                }
            }

            return null;
        }
    }

    public enum TransactionEntryPoint {
        Terminal,
        Web;

        @NonNull
        public static TransactionEntryPoint getDefaultEntryPoint(DBOrder order) {
            // Refunds use the terminal flow. Sales, and calls without an order, use the web flow.
            return order != null && order.isRefund() ? Terminal : Web;
        }
    }

    /**
     * Ids of the two suggested card methods, checked by isSuggestedPaymentMethod and
     * isCreditCardMethod.
     */
    public static final int SUGGESTED_LINKED_CREDITCARD_ID = 300;
    public static final int SUGGESTED_CREDITCARD_ID = 301;

    /**
     * Lists every type enabled for the current company, followed by every active custom method
     * under its own name and id. The result is sorted with String.compareTo, which is
     * case-sensitive.
     */
    public static List<PaymentMethod.PaymentTypeInfo> getEnabledPaymentTypes() {
        List<PaymentMethod.PaymentTypeInfo> filters = new ArrayList<>();
        DBCompany company = DBCompany.currentCompany();

        for (Type paymentType : Type.values()) {
            if (paymentType.isEnabled(company)) {
                filters.add(new PaymentMethod.PaymentTypeInfo(paymentType, paymentType.getName()));
            }
        }

        for (DBCustomPaymentMethod method: DBCustomPaymentMethod.getCurrentList()) {
            if (method.isActive) {
                filters.add(new PaymentMethod.PaymentTypeInfo(Type.Custom, method.name, method.id));
            }
        }

        Collections.sort(filters, (info1, info2) -> info1.getName().compareTo(info2.getName()));

        return filters;
    }

    /**
     * Available register methods are sorted first. Custom methods are appended after them in
     * record order and are not part of that sort.
     */
    public static List<PaymentMethod> getMethodsAvailableForRegister(DBOrder order) {
        if(order == null) {
            return new ArrayList<>();
        }

        List<PaymentMethod> methods = getPaymentMethods(order, REGISTER_METHODS);
        appendCustomMethodsToList(methods, order);
        return methods;
    }

    public static List<PaymentMethod> getMethodsAvailableForSelfCheckout(DBOrder order) {
        return order == null ? new ArrayList<>() : getPaymentMethods(order, SELFCHECKOUT_METHODS);
    }

    public static List<PaymentMethod> getCustomerPreferredMethods(DBOrder order) {
        return order == null ? new ArrayList<>() : getPaymentMethods(order, CUSTOMER_PREFERRED_METHODS);
    }

    /**
     * For a refund of a return, builds one suggested method per original paid payment, matched by
     * payment type. A house account suggestion also brings the deposit-based methods. The account
     * method itself is added only when deposit redemption is enabled. Ordinary orders simply
     * filter SUGGESTED_METHODS.
     */
    public static List<PaymentMethod> getSuggestedMethods(DBOrder order) {
        if(order == null) {
            return new ArrayList<>();
        }
        if (order.isReturn && order.isRefund()) {
            List<PaymentMethod> availableMethods = new ArrayList<>();

            List<DBPayment> originalPayments = order.getAllPreviousOrderPayments(DBPayment.PaymentStatus.PAID);

            // With no paid payments on the earlier order, nothing can be suggested for the refund.
            if (originalPayments.isEmpty()) {
                return availableMethods;
            }

            for (DBPayment payment : originalPayments) {
                List<PaymentMethod> suggestedPaymentMethods = ListHelper.filter(SUGGESTED_METHODS, method -> method.type == payment.getPaymentType());

                if (suggestedPaymentMethods.isEmpty()) continue;

                PaymentMethod paymentMethod = getLinkedPaymentMethod(payment, order, suggestedPaymentMethods, null);
                if (paymentMethod == null) continue;

                if (paymentMethod.getId() == GIFTCARD_ACCOUNT_ID) {
                    List<PaymentMethod> depositPaymentMethods = getDepositPaymentMethods(order, payment);

                    if (!depositPaymentMethods.isEmpty()) {
                        availableMethods.addAll(depositPaymentMethods);
                    }

                    DBPaymentSettings.DepositSettings settings = DBPaymentSettings.DepositSettings.get();

                    if (settings == null || !settings.isRedeemDepositEnabled) continue;
                }

                availableMethods.add(paymentMethod);
            }
            // Sorted like getPaymentMethods: by display order, then by method id.
            ListExtKt.sortBy(availableMethods, Arrays.asList(
                (method1, method2) -> method1.getDisplayOrder() - method2.getDisplayOrder(),
                (method1, method2) -> method1.getId() - method2.getId()
            ));
            return availableMethods;
        }
        return getPaymentMethods(order, SUGGESTED_METHODS);
    }

    /**
     * Returns the first template whose copy is available for this payment. The original payment
     * and deposit are set before the availability check because the copy's rules may read them.
     * Working on copies leaves the shared template instances untouched. Returns null when no copy
     * is available.
     */
    private static PaymentMethod getLinkedPaymentMethod(DBPayment payment, DBOrder order, List<PaymentMethod> suggestedPaymentMethods, Double depositAmount) {
        for (PaymentMethod originMethod : suggestedPaymentMethods) {
            PaymentMethod paymentMethod = originMethod.copy();
            if (paymentMethod == null) continue;

            paymentMethod.setOriginalPayment(payment);
            paymentMethod.setDepositAmount(depositAmount);
            if (paymentMethod.isAvailable(order)) {
                DBPaymentSettings paymentSettings = paymentMethod.getPaymentSettings();
                paymentMethod.displayOrder = paymentSettings != null ? paymentSettings.displayOrder : null;
                return paymentMethod;
            }
        }

        return null;
    }

    /**
     * Each payment on each deposit order becomes its own suggested copy. Each copy carries the
     * original payment's amount as its deposit amount, which isDepositPayment treats as a deposit
     * when it is above zero.
     */
    private static List<PaymentMethod> getDepositPaymentMethods(DBOrder order, DBPayment originalPayment) {
        List<PaymentMethod> availableMethods = new ArrayList<>();

        List<DBOrder> depositOrders  = order.getDepositOrders();

        if(depositOrders == null || depositOrders.isEmpty()) return availableMethods;;

        for (DBOrder depositOrder : depositOrders) {
            List<DBPayment> payments = depositOrder.getPayments();
            if (payments.isEmpty()) continue;

            for (DBPayment payment : payments) {
                List<PaymentMethod> suggestedPaymentMethods = ListHelper.filter(SUGGESTED_METHODS, method -> method.type == payment.getPaymentType());

                if (suggestedPaymentMethods.isEmpty()) continue;

                PaymentMethod paymentMethod = getLinkedPaymentMethod(payment, order, suggestedPaymentMethods, originalPayment.paymentAmount);

                if (paymentMethod == null) continue;

                availableMethods.add(paymentMethod);
            }
        }

        return availableMethods;
    }

    /**
     * Returns the cash, cheque and debit entries that are available under card-dependent pricing.
     * With terminal-based pricing support, the debit entry is appended even when it failed the
     * availability check. It is then taken directly from REGISTER_METHODS, so its description and
     * display order come from whatever check last ran on it.
     */
    public static List<PaymentMethod> getDiscountedPaymentMethods(DBOrder order) {
        if (order == null || !order.isCdpEnabled()) {
            return new ArrayList<>();
        }
        List<Integer> discountedPaymentMethodIds = Arrays.asList(1, 2, DEBIT_CARD_ID);
        List<PaymentMethod> paymentMethods = getPaymentMethods(order, REGISTER_METHODS);
        List<PaymentMethod> discountedPaymentMethods = ListHelper.filter(paymentMethods, paymentMethod -> discountedPaymentMethodIds.contains(paymentMethod.getId()));

        if (!DBCompany.isTerminalBasedCdpSupported()) {
            return discountedPaymentMethods;
        }

        boolean isDebitCardMethodAdded = ListHelper.contains(discountedPaymentMethods, pm -> pm.getId() == DEBIT_CARD_ID);

        if (isDebitCardMethodAdded) {
            return discountedPaymentMethods;
        }

        PaymentMethod debitCard =  ListHelper.firstOrDefault(REGISTER_METHODS, pm -> pm.getId() == DEBIT_CARD_ID);

        if (debitCard != null) {
            discountedPaymentMethods.add(debitCard);
        }

        return discountedPaymentMethods;
    }

    /**
     * Filters a list through isAvailable, records each method's display order, and sorts by
     * display order and then id. Example: cash with order 2, card with order 1 and cheque with no
     * settings give cheque, card, cash.
     */
    private static List<PaymentMethod> getPaymentMethods(DBOrder order, List<PaymentMethod> methods) {
        List<PaymentMethod> availableMethods = new ArrayList<>();
        for(PaymentMethod paymentMethod : methods) {
            if(paymentMethod.isAvailable(order)) {
                DBPaymentSettings paymentSettings = paymentMethod.getPaymentSettings();
                paymentMethod.displayOrder = paymentSettings != null ? paymentSettings.displayOrder : null;
                availableMethods.add(paymentMethod);
            }
        }
        ListExtKt.sortBy(availableMethods, Arrays.asList(
                (method1, method2) -> method1.getDisplayOrder() - method2.getDisplayOrder(),
                (method1, method2) -> method1.getId() - method2.getId()
        ));
        return availableMethods;
    }

    /**
     * Creates a new anonymous method for each custom record, so it is rebuilt on every call. It is
     * added only when available for the order.
     */
    private static void appendCustomMethodsToList(List<PaymentMethod> methods, DBOrder order) {
        for(DBCustomPaymentMethod paymentMethod : DBCustomPaymentMethod.getCurrentList()) {
            PaymentMethod customMethod = new PaymentMethod(CUSTOM_METHOD_ID, Type.Custom, CustomMethodPaymentFragment.class, IconType.Custom, paymentMethod.allowRefund) {
                @Override
                public String getName() {
                    return paymentMethod.name;
                }

                @Override
                public boolean isAvailable(DBOrder order) {
                    // The base rules and the record's active flag are combined first. A rain-check
                    // refund then replaces that result with whether this record is the company's
                    // active rain-check method.
                    boolean result = super.isAvailable(order);
                    result &= paymentMethod.isActive;
                    if (order.isRainCheckRefund()) {
                        // Exclude all payment methods except RainCheck from rain-checks
                        DBCompany company = DBCompany.currentCompany();
                        result = paymentMethod.isActive && company != null && paymentMethod.id.equals(company.raincheckCustomPaymentMethodId);
                    }
                    // The non-short-circuit & evaluates both sides. The record must allow the
                    // order's direction, refund or sale, and the order must not contain items that
                    // renew memberships.
                    return (result & (order.isRefund() && paymentMethod.allowRefund
                            || !order.isRefund() && paymentMethod.allowSale))
                            && !order.anyMembershipWithRenewItems();
                }

                @Override
                public boolean isAdditionalSetupNeeded(DBOrder order) {
                    // Extra setup is driven by the record's flags instead of by a page, since the
                    // custom page itself is fixed.
                    return paymentMethod.requireSignature
                            || paymentMethod.isGiftCardBased
                            || paymentMethod.requireAuthCode;
                }
            };

            // The custom id is set before the availability check, and getCustomPaymentMethodWithId
            // matches on it.
            customMethod.setCustomId(paymentMethod.id);

            if (customMethod.isAvailable(order)) {
                methods.add(customMethod);
            }
        }
    }

    /**
     * Returns the first register method of the type in registration order. Availability is not
     * checked.
     */
    @Nullable
    public static PaymentMethod getPaymentMethodWithType(Type type) {
        if(type == null) {
            return null;
        }

        return ListHelper.firstOrDefault(REGISTER_METHODS, method -> method.type == type);
    }

    /**
     * Searches every static list, ignoring availability. Custom methods are not in these lists, so
     * CUSTOM_METHOD_ID finds nothing.
     */
    @Nullable
    public static PaymentMethod getPaymentMethodWithId(int id) {
        return ListHelper.firstOrDefault(ALL_METHODS, method -> method.getId() == id);
    }

    /**
     * Rebuilds the custom methods for the order, which keeps only available ones. An inactive
     * custom method, or one not allowed for this order, yields null.
     */
    @Nullable
    public static PaymentMethod getCustomPaymentMethodWithId(int id, DBOrder order) {
        List<PaymentMethod>  allPaymentMethods = new ArrayList<>();
        appendCustomMethodsToList(allPaymentMethods, order);
        return ListHelper.firstOrDefault(allPaymentMethods, method -> method.customId == id);
    }

    /**
     * Matches a custom record by exact name and wraps it as a method that is never available,
     * never cancelable and needs no setup. It has no page and no icon.
     */
    @Nullable
    public static PaymentMethod getSystemPaymentMethodByName(String name) {
        final DBCustomPaymentMethod paymentMethod = ListHelper.firstOrDefault(DBCustomPaymentMethod.getCurrentList(), item -> Objects.equals(item.name, name));
        if (paymentMethod == null) {
            return null;
        }

        PaymentMethod customMethod = new PaymentMethod(CUSTOM_METHOD_ID, Type.Custom, null, null, paymentMethod.allowRefund) {
            @Override
            public String getName() {
                return paymentMethod.name;
            }

            @Override
            public boolean isCancelable(DBOrder order, DBPayment originalPayment) {
                return false;
            }

            @Override
            public boolean isAvailable(DBOrder order) {
                return false;
            }

            @Override
            public boolean isAdditionalSetupNeeded(DBOrder order) {
                return false;
            }
        };

        customMethod.setCustomId(paymentMethod.id);

        return customMethod;
    }
}

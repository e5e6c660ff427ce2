/*
 * Runs the payment screen for one register order. It shows payment methods in three grids, a
 * numpad subpage for the amount paid now, and a list of the payments already applied, and it keeps
 * a running balance-to-pay and rest-to-pay. Choosing a method goes through
 * onPaymentMethodSelected, which works out fee, tip and change. It then either adds the payment at
 * once through addPayment, or pushes a PaymentMethodPageFragment subpage whose callbacks later
 * feed addPayment or deletePayment. Each change to payments or balance ends in invalidateView,
 * which recomputes rest-to-pay, rebuilds the grid adapters, chooses the DEFAULT or BALANCE_COVERED
 * state and pushes totals to the customer display. setBillInfo has to run before setOrder for a
 * split bill to replace the order's payments. The nested EventListener tells the owner about
 * added, deleted, cancelled and completed payments.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.DB.Models.Derivatives.DBLevelUpPayment;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.Syncronization.Specific.Adyen.AdyenManager;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleClickListener;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleItemClickListener;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.FastCashFinancialFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class OrderPaymentsFragment extends FormFragment implements FastCashView.EventListener, FormItem.EventListener, PaymentMethodPageFragment.EventListener, OrderPaymentsListView.EventListener, NumpadFragment.FullBalanceProvider, NumpadFragment.EventListener {
    /**
     * Alpha that enablePaymentsChangeForGridView gives the three grids and the payments list while
     * a subpage is pushed; returnToTopSubpage sets them back to 1.0.
     */
    public static final float DISABLED_ALPHA = 0.4f;

    /**
     * DEFAULT shows the method grids and numpad; BALANCE_COVERED hides them and shows the complete
     * button and status line. pushSubpage writes PROCESSING straight into mState, and that makes
     * setState a no-op until a page callback writes mState back to DEFAULT.
     */
    protected static enum State {
        DEFAULT,
        PROCESSING,
        BALANCE_COVERED
    }

    /**
     * Shows the signed rest-to-pay as formatted currency; invalidateView rewrites it on every
     * refresh.
     */
    protected TextViewFormItem mBalanceItem;
    /**
     * Tip entry read by getTipAmount when a method is chosen. Each invalidateView resets it to 0,
     * and setState shows it only in DEFAULT when tips are supported.
     */
    protected FinancialFormItem mTipItem;

    /**
     * Header and grid pairs for the three method lists; setState hides the suggested and
     * customer-preferred pairs whenever their adapter holds no items.
     */
    protected TextView mSuggestedPaymentMethodsTextView;
    protected GridView mSuggestedPaymentMethodsGridView;
    protected TextView mCustomerPreferredPaymentMethodsTextView;
    protected GridView mCustomerPreferredPaymentMethodsGridView;
    protected TextView mSelectPaymentMethodTextView;
    protected GridView mPaymentMethodsGridView;
    protected OrderPaymentsListView mPaymentsListView;
    protected Button mPaymentCompleteButton;
    protected TextView mStatusTextView;
    protected MaterialGlyphView mCoveredBalanceGlyphView;
    /**
     * Numpad at the root of the subpage navigation. Its value is the amount paid now, and it is
     * the fragment that returnToTopSubpage pops back to.
     */
    protected FastCashFinancialFormItem.FastCashNumpadFragment mTopSubpageFragment;
    /**
     * Hosts mSubpageNavigationFragment; setState hides it outside DEFAULT.
     */
    protected FrameLayout mSubpageNavigationConainer;
    /**
     * Background recoloured by pushSubpage and returnToTopSubpage to mark whether a method page is
     * open.
     */
    protected View mSubpagesConainer;

    /**
     * Changed through setState, except for PROCESSING and the resets to DEFAULT in the page
     * callbacks, which assign the field directly so that setState's guard is bypassed.
     */
    private State mState = State.DEFAULT;

    /**
     * Derived only from the sign of the amount given to setBalanceToPay.
     */
    private boolean mIsRefund = false;
    private String mNotificationText = "";
    /**
     * The last method page shown. It is passed back to the listener in page callbacks and is never
     * cleared when the numpad is shown again.
     */
    private PaymentMethodPageFragment mPaymentMethodPageFragment;
    /**
     * Customer-preferred methods queued for automatic application by onCreateView. Entries are
     * never removed; getNextPaymentMethodToAutoApply skips those that already have a payment.
     */
    private List<PaymentMethod> mPaymentsForAutoApply;
    /**
     * Always a non-negative amount rounded to cents; the direction lives in mIsRefund.
     */
    private double mBalanceToPay;
    /**
     * Specifies the remaining amount that must be paid to cover the order's total balance (order's rest to pay).
     */
    private double mRestToPay;
    /**
     * Stack whose root is mTopSubpageFragment and whose top, while PROCESSING, is the current
     * method page.
     */
    private NavigationFragment mSubpageNavigationFragment;
    /**
     * When set, its payments and chargeTotal replace the order's in setOrder, and its billNumber
     * is stamped on each payment passed to addPayment.
     */
    private DBOrder.BillInfo mBillInfo;
    private DBOrder mOrder;
    /**
     * Newest first, because addPayment inserts at index 0. It is the very list handed to
     * setPayments, so adds and removes here act on whatever list setOrder took.
     */
    private List<DBPayment> mPayments = new ArrayList<>();
    /**
     * Payments whose void or cancel request is still running; isPaymentInProcess reports
     * membership to the list view so those rows can show progress.
     */
    private CopyOnWriteArraySet<DBPayment> mCancelingPayments = new CopyOnWriteArraySet<>();

    /**
     * Implemented by the owner. Every call from this class first checks getListener() for null, so
     * a missing listener just drops events.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onPaymentMethodPageShown(PaymentMethodPageFragment fragment, DBPayment originalPayment);
        void onPaymentError(PaymentMethodPageFragment form, String errorMessage);
        void onPaymentRetry(PaymentMethodPageFragment form);
        void onPaymentMethodPageFinishedPayment(PaymentMethodPageFragment form, DBPayment payment);
        void onPaymentMethodPageCancelledPayment(PaymentMethodPageFragment form, DBPayment payment);
        void onPaymentsPreparingComplete(List<DBPayment> payments, DBPayment.ChangeInfo changeInfo);
        void onPaymentDeleted(DBPayment payment);
        void onPaymentAdded(DBPayment payment);
        void onTipsReceived(double tipAmount);
        void onCharityReceived(double amount);
    }

    /**
     * Created on first use so that callers never see null.
     */
    private List<PaymentMethod> getPaymentsForAutoApply() {
        if (mPaymentsForAutoApply == null) {
            mPaymentsForAutoApply = new ArrayList<>();
        }

        return mPaymentsForAutoApply;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Loads the order's payments. For a return, it appends the returned order's web payments to
     * void and a built void entry; with bill info, the bill's payments replace all of these. It
     * then sets the balance from the charge total, where a negative total means refund. Example: a
     * charge total of -12.50 sets refund mode and a balance of 12.50.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;

        // Later adds go into the list object that order.getPayments() returns.
        List<DBPayment> payments = order.getPayments();

        DBOrder returnedOrder = order.getReturnedOrder();
        if (returnedOrder != null) {
            payments.addAll(returnedOrder.getWebPaymentsToVoidOnRefund());

            DBLevelUpPayment levelUpRefundPayment = getLevelUpPaymentToVoidOnRefund(returnedOrder);
            if (levelUpRefundPayment != null) {
                payments.add(levelUpRefundPayment);
            }
        }
        // Bill info wins over everything gathered above, including the return voids.
        if (mBillInfo != null) {
            payments = mBillInfo.payments;
        }
        setPayments(payments);

        double chargeTotal = order.getChargeTotal();
        // Goes through setBalanceToPay so that the refund flag and the view follow the new total.
        setBalanceToPay(mBillInfo == null ? chargeTotal : mBillInfo.chargeTotal);
    }

    /**
     * Builds an unsaved void payment from the transaction stored on the returned order, or returns
     * null when none is stored. Its amount is the total minus the discount: a total of 20.00 with
     * a 5.00 discount gives 15.00.
     */
    private DBLevelUpPayment getLevelUpPaymentToVoidOnRefund(DBOrder order) {
        LevelUpPaymentProposeTask.LevelUpResponse levelUpTransaction = order.getCustomAttributes().levelUpTransaction;
        if (levelUpTransaction == null) {
            return null;
        }

        DBLevelUpPayment levelUpPaymentToRefund = new DBLevelUpPayment();
        levelUpPaymentToRefund.paymentAmount = levelUpTransaction.getTotalAmount() - levelUpTransaction.getDiscountAmount();
        levelUpPaymentToRefund.paymentMethodId = PaymentMethod.Type.OutsidePayment.getId();
        levelUpPaymentToRefund.creditCardProviderId = 30;
        levelUpPaymentToRefund.externalTransactionData = levelUpTransaction.toString();
        levelUpPaymentToRefund.setIsVoid(true);

        return levelUpPaymentToRefund;
    }

    /**
     * Only takes effect in setOrder if it is called first. The same info is also passed to each
     * method page and used by addPayment.
     */
    public void setBillInfo(DBOrder.BillInfo info) {
        mBillInfo = info;
    }

    public List<DBPayment> getPayments() {
        return mPayments;
    }

    /**
     * Keeps the payments that have a method, are not flagged by
     * DBCompany.AstroConfiguration.isAstroPayment, are not reward points applied before payment,
     * are not void and are not deferred for this order.
     */
    public List<DBPayment> getCompletedPayments() {
        ListHelper.ItemDelegate<DBPayment, Boolean> itemDelegate = payment -> {
            PaymentMethod paymentMethod = payment.getPaymentMethod();

            if (paymentMethod == null) {
                return false;
            } else if (DBCompany.AstroConfiguration.isAstroPayment(payment)) {
                return false;
            } else if (DBLoyaltyProgram.shouldApplyBeforePayment() && payment.getPaymentType() == PaymentMethod.Type.RewardPoints) {
                return false;
            } else {
                return !payment.isVoid() && !paymentMethod.isDeferred(getOrder());
            }
        };
        return ListHelper.filter(getPayments(), itemDelegate);
    }

    private void setPayments(List<DBPayment> payments) {
        mPayments = payments;
    }

    /**
     * Tells OrderPaymentsListView to render in its original mode; this fragment always reports
     * true.
     */
    @Override
    public boolean isOriginalMode() {
        return true;
    }

    /**
     * A row counts as in process only while its void or cancel is pending in mCancelingPayments.
     */
    @Override
    public boolean isPaymentInProcess(DBPayment payment) {
        return isPaymentCanceling(payment);
    }

    /**
     * Row taps and long taps do nothing here; removal goes only through onPaymentDelete.
     */
    @Override
    public void onPaymentClick(DBPayment payment, OrderPaymentsListView paymentsListView) {

    }

    @Override
    public void onPaymentLongClick(DBPayment payment, OrderPaymentsListView paymentsListView) {

    }

    /**
     * A delete from the list view runs the full void flow, with no follow-up action.
     */
    @Override
    public void onPaymentDelete(DBPayment payment, OrderPaymentsListView paymentsListView) {
        voidPayment(payment);
    }

    /**
     * Positive amount still owed in the current direction, stored by invalidateView; for refunds
     * it is the amount still to refund.
     */
    public double getRestToPay() {
        return mRestToPay;
    }

    private void setRestToPay(double restToPay) {
        mRestToPay = restToPay;
    }

    private double getBalanceToPay() {
        return mBalanceToPay;
    }

    /**
     * The sign alone decides refund mode, so callers pass a signed amount. The stored magnitude is
     * rounded to cents, and the view is redrawn at once.
     */
    private void setBalanceToPay(double balanceToPay) {
        LogManager.log("Balance to pay: %s", Money.formatCurrency(balanceToPay));
        setIsRefund(balanceToPay < 0);
        mBalanceToPay = Money.roundToCents(Math.abs(balanceToPay));
        invalidateView();
    }

    public boolean isRefund() {
        return mIsRefund;
    }

    private void setIsRefund(boolean isRefund) {
        mIsRefund = isRefund;
    }

    /**
     * Tablets get this class; other devices get the PhoneOrderPaymentsFragment subclass.
     */
    public static OrderPaymentsFragment getInstance() {
        return ICDevice.isTablet()
                ? new OrderPaymentsFragment()
                : new PhoneOrderPaymentsFragment();
    }

    /**
     * Entry point for grid taps and auto-apply. It drops tip focus, stops if a form item fails
     * validation, and otherwise runs the four-argument overload with the numpad amount, the tip
     * and the refund flag.
     */
    private void onPaymentMethodSelected(PaymentMethod paymentMethod) {
        mTipItem.clearFocus();

        if (!validateItemValues()) {
            return;
        }

        DBOrder order = getOrder();
        // A card refund through the AdyenManager provider on an order with no previous order first
        // needs explicit confirmation.
        if (AdyenManager.isPaymentProvider() && paymentMethod.isCreditCardMethod() && (isRefund() && order != null && order.getPreviousOrder() == null)) {
            Spanned text = Html.fromHtml(LocalizationManager.getString(R.string.standalone_refund_warning_message), Html.FROM_HTML_MODE_LEGACY);

            // On confirm, the lambda reads the numpad and tip values at that moment rather than
            // when the dialog opened; cancel only redraws.
            ICAlertDialog.confirm(
                    LocalizationManager.getString(R.string.standalone_refund_warning_title),
                    text,
                    R.string.yes_proceed_with_refund,
                    R.string.app_general_cancel,
                    (dialog, which) -> onPaymentMethodSelected(paymentMethod, getPayingNowAmount(), getTipAmount(), isRefund()),
                    (dialog, which) -> invalidateView()
            );
            return;
        }

        onPaymentMethodSelected(paymentMethod, getPayingNowAmount(), getTipAmount(), isRefund());
    }

    private void setCurrentPaymentMethodPageFragment(PaymentMethodPageFragment fragment) {
        mPaymentMethodPageFragment = fragment;
    }

    public PaymentMethodPageFragment getCurrentPaymentMethodFragment() {
        return mPaymentMethodPageFragment;
    }

    /**
     * Marks automatic payments as processed so auto-apply stops, saves that flag, and hands every
     * payment plus summed change to the listener. It does not check rest-to-pay itself.
     */
    private void completePayments() {

        DBOrder order = getOrder();
        if (order != null) {
            order.setAutomaticPaymentsProcessed(true);
            order.saveWithoutRelations();
        }
        notifyListenerPaymentPreparingComplete(getPayments(), getChangeInfo());
    }
    /**
     * Sums change and rounding over every payment in the list, void ones included. Example: change
     * of 1.25 and 0.75 on two cash payments gives 2.00.
     */
    private DBPayment.ChangeInfo getChangeInfo() {
        DBPayment.ChangeInfo info = new DBPayment.ChangeInfo();
        for (DBPayment payment : getPayments()) {
            info.change = Money.add(info.change, payment.getChange());
            info.rounding = Money.add(info.rounding, payment.getRoundingAmount());
        }
        return info;
    }

    private boolean isPaymentCanceling(DBPayment payment) {
        return mCancelingPayments.contains(payment);
    }

    /**
     * Binds views, gives each grid its adapter and the shared click listener, builds the numpad
     * subpage and its navigation, then defers auto-selection and auto-apply to the first layout
     * pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_payments, container, false);

        mSubpagesConainer = view.findViewById(R.id.subpagesContainer);
        mSubpageNavigationConainer = (FrameLayout) view.findViewById(R.id.navigation_container);

        mBalanceItem = (TextViewFormItem) view.findViewById(R.id.balanceItem);
        mTipItem = (FinancialFormItem) view.findViewById(R.id.tipItem);

        mSuggestedPaymentMethodsTextView = (TextView) view.findViewById(R.id.suggestedPaymentMethods);
        mSuggestedPaymentMethodsGridView = (GridView) view.findViewById(R.id.suggestedPaymentMethodsGridView);
        mCustomerPreferredPaymentMethodsTextView = (TextView) view.findViewById(R.id.customerPreferredPaymentMethods);
        mCustomerPreferredPaymentMethodsGridView = (GridView) view.findViewById(R.id.customerPreferredPaymentMethodsGridView);
        mSelectPaymentMethodTextView = (TextView) view.findViewById(R.id.selectPaymentMethod);
        mPaymentMethodsGridView = (GridView) view.findViewById(R.id.paymentMethodsGridView);
        mPaymentsListView = (OrderPaymentsListView) view.findViewById(R.id.paymentsListView);
        mPaymentCompleteButton = (Button) view.findViewById(R.id.paymentCompleteButton);
        mStatusTextView = (TextView) view.findViewById(R.id.statusTextView);
        mCoveredBalanceGlyphView = (MaterialGlyphView) view.findViewById(R.id.coveredBalanceGlyphView);

        // The adapters are built from getOrder() as it is now; invalidateView rebuilds all three
        // later.
        mSuggestedPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getSuggestedMethods(getOrder())));
        mSuggestedPaymentMethodsGridView.setOnItemClickListener(mOnPaymentMethodItemClickListener);

        mCustomerPreferredPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getCustomerPreferredMethods(getOrder())));
        mCustomerPreferredPaymentMethodsGridView.setOnItemClickListener(mOnPaymentMethodItemClickListener);

        mPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter());
        mPaymentMethodsGridView.setOnItemClickListener(mOnPaymentMethodItemClickListener);

        mPaymentsListView.setListener(this);
        mPaymentsListView.setOrder(getOrder());

        mPaymentCompleteButton.setOnClickListener(mOnPaymentCompleteButtonClickListener);

        mBalanceItem.setTitleColor(getResources().getColor(R.color.register_expand_button_color));

        mTipItem.setFragmentManager(getChildFragmentManager());

        // Fast-cash buttons appear only when a Cash method exists and is available for this order.
        PaymentMethod paymentMethod = PaymentMethod.getPaymentMethodWithType(PaymentMethod.Type.Cash);
        boolean fastCashEnabled = paymentMethod != null && paymentMethod.isAvailable(getOrder());

        // The numpad clears on the first key press and shows a divide button but no enter button.
        // Its refund flag is copied once here and is not updated by this class later.
        mTopSubpageFragment = new FastCashFinancialFormItem.FastCashNumpadFragment();
        mTopSubpageFragment.setTitle(LocalizationManager.getString(R.string.tender_amount));
        mTopSubpageFragment.setShowDivideButton(true);
        mTopSubpageFragment.setShouldClearOnInput(true);
        mTopSubpageFragment.setFastCashListener(this);
        mTopSubpageFragment.setFastCashViewResource(R.layout.view_fast_cash_franpos);
        mTopSubpageFragment.setIsRefund(isRefund());
        mTopSubpageFragment.setListener(this);
        mTopSubpageFragment.setShowFastCashButtons(fastCashEnabled);
        mTopSubpageFragment.setShowEnterButton(false);

        // The numpad is pushed without animation as the root page before the navigation fragment
        // is attached.
        mSubpageNavigationFragment = new PaymentMethodSubpageNavigationFragment();
        mSubpageNavigationFragment.setResource(R.layout.navbar_left_title);
        mSubpageNavigationFragment.pushFragmentAnimated(mTopSubpageFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, mSubpageNavigationFragment)
                .commit();
        if (view.getViewTreeObserver().isAlive()) {
            // Runs once: it removes itself, then either auto-selects a lone method or queues the
            // customer-preferred methods for automatic application.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View currentView = getView();
                    if (currentView != null && currentView.getViewTreeObserver().isAlive()) {
                        currentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    ListAdapter preferredAdapter = mCustomerPreferredPaymentMethodsGridView.getAdapter();
                    ListAdapter defaultAdapter = mPaymentMethodsGridView.getAdapter();
                    int preferredPaymentMethodsCount = preferredAdapter.getCount();

                    // With exactly one register method and no preferred ones, that method is
                    // chosen automatically, but only if it has a page fragment class. Auto-apply
                    // is skipped either way.
                    if (defaultAdapter.getCount() == 1 && preferredPaymentMethodsCount == 0) {
                        PaymentMethod singlePayment = (PaymentMethod) defaultAdapter.getItem(0);
                        if (singlePayment.getFragmentClass() != null) {
                            onPaymentMethodSelected(singlePayment);
                        }
                        return;
                    }

                    DBCompany company = DBCompany.currentCompany();
                    DBOrder order = getOrder();

                    if (company == null || order == null) {
                        return;
                    }

                    // The order decides whether automatic payments still need processing; once the
                    // flag is set this path never runs again.
                    if (!order.shouldProcessAutomaticPayments()) {
                        return;
                    }

                    boolean autoPaymentsEnabled = company.isAutoApplyCustomerPreferredPaymentTypesEnabled();
                    // Nothing to auto-apply, so the flag is set and saved at once, which also
                    // stops later auto-apply calls.
                    if (!autoPaymentsEnabled || preferredPaymentMethodsCount == 0) {
                        order.setAutomaticPaymentsProcessed(true);
                        order.saveWithoutRelations();
                        return;
                    }

                    // Queues the preferred methods in adapter position order, so a method's index
                    // in the queue matches its grid position at that moment.
                    for (int i = 0; i < preferredPaymentMethodsCount; i++) {
                        getPaymentsForAutoApply().add((PaymentMethod)preferredAdapter.getItem(i));
                    }

                    autoApplyPaymentMethods();
                }
            });
        }
        return view;
    }

    /**
     * Returns the first queued method that has no payment in the list, matched by reference
     * equality on the method; returns null once each queued method has one. Example: with queue
     * [A, B] and a payment for A present, it returns B.
     */
    private PaymentMethod getNextPaymentMethodToAutoApply() {
        final List<DBPayment> appliedPayments = getPayments();
        final List<PaymentMethod> paymentsForAutoApply = getPaymentsForAutoApply();
        for (final PaymentMethod paymentMethod : paymentsForAutoApply) {
            DBPayment appliedPayment = ListHelper.firstOrDefault(appliedPayments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                @Override
                public Boolean getItem(DBPayment payment) {
                    return payment.getPaymentMethod() == paymentMethod;
                }
            });

            if (appliedPayment == null) {
                return paymentMethod;
            }
        }

        return null;
    }

    /**
     * One step of the chain: each addPayment that does not complete calls back here, so queued
     * methods are applied one after another until the queue is used up or the order is marked
     * processed.
     */
    private void autoApplyPaymentMethods() {
        DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        if (order.isAutomaticPaymentsProcessed()) {
            return;
        }

        PaymentMethod nextPaymentMethodToAutoApply = getNextPaymentMethodToAutoApply();
        // Queue exhausted: mark the order processed and save, so later calls return at the check
        // above.
        if (nextPaymentMethodToAutoApply == null) {
            order.setAutomaticPaymentsProcessed(true);
            order.saveWithoutRelations();
            return;
        }

        int selectedPaymentMethodIndex = getPaymentsForAutoApply().indexOf(nextPaymentMethodToAutoApply);
        // Highlights the method's cell in the preferred grid using its queue index before
        // selecting it.
        mCustomerPreferredPaymentMethodsGridView.setItemChecked(selectedPaymentMethodIndex, true);

        onPaymentMethodSelected(nextPaymentMethodToAutoApply);
    }

    /**
     * Backs all three grids. The no-argument form lists every method available for the register on
     * the current order.
     */
    private class PaymentMethodsAdapter extends BaseAdapter {
        private List<PaymentMethod> mPaymentMethods;

        public PaymentMethodsAdapter() {
            this(PaymentMethod.getMethodsAvailableForRegister(getOrder()));
        }

        public PaymentMethodsAdapter(List<PaymentMethod> paymentMethods) {
            mPaymentMethods = paymentMethods;
        }

        @Override
        public int getCount() {
            return mPaymentMethods.size();
        }


        @Override
        public PaymentMethod getItem(int position) {
            return mPaymentMethods.get(position);
        }

        /**
         * Ids come from the method type id, and hasStableIds reports them as stable.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).type.getId();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses convertView and its ViewHolder tag. Disabled methods stay in the grid but get a
         * bordered background and another text colour; their clicks are ignored elsewhere.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflateViews(parent);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            PaymentMethod paymentMethod = getItem(position);

            // An image takes priority: the glyph icon is shown only when no image resource is set.
            boolean isImagePresent = paymentMethod.imageResourceId != null;
            boolean isIconPresent = paymentMethod.iconType != null && !isImagePresent;

            boolean isEnabled = paymentMethod.isEnabled(getOrder());

            viewHolder.backgroundView.setBackgroundResource(isEnabled
                    ? com.velmeren.isskit.R.drawable.drawable_selector_colored_background_light_item
                    : com.velmeren.isskit.R.drawable.shape_rect_border_disabled
            );

            viewHolder.iconView.setVisibility(isIconPresent ? View.VISIBLE : View.GONE);
            viewHolder.imageView.setVisibility(isImagePresent ? View.VISIBLE : View.GONE);

            if (isIconPresent) {
                viewHolder.iconView.setIcon(paymentMethod.getIconResId(), paymentMethod.getIconFontName());
            }

            if (isImagePresent) {
                viewHolder.imageView.setImageResource(paymentMethod.imageResourceId);
            }

            viewHolder.textView.setText(AppearanceManager.stringAdaptedForClumsyAndroidRendering(paymentMethod.getDescription()));
            int textColorResId = isEnabled ? com.velmeren.isskit.R.color.color_text_default : com.velmeren.isskit.R.color.ic_theme_default_text_color;
            ColorStateList textColorList = ContextCompat.getColorStateList(parent.getContext(), textColorResId);
            viewHolder.textView.setTextColor(textColorList);
            viewHolder.iconView.setTextColor(textColorList);

            return convertView;
        }

        /**
         * Inflates one cell and stores its child views in a ViewHolder tag so that getView avoids
         * repeated findViewById.
         */
        private View inflateViews(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.iconView = (MaterialGlyphView) view.findViewById(R.id.iconView);
            viewHolder.textView = (TextView) view.findViewById(R.id.textView);
            viewHolder.backgroundView = (ViewGroup) view.findViewById(R.id.backgroundView);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            view.setTag(viewHolder);

            return view;
        }

        protected class ViewHolder {
            public MaterialGlyphView iconView;
            public ImageView imageView;
            public ViewGroup backgroundView;
            public TextView textView;
        }
    }

    /**
     * Redraws balances, grids and state each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        invalidateView();
    }

    /**
     * Form item events are not acted on; the tip is read only when a method is chosen.
     */
    @Override
    public void onFormItemStartEditing(FormItem item) {

    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
    }

    @Override
    public void onFormItemEndEditing(FormItem item) {

    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean visible) {

    }

    /**
     * Returns 0 before onCreateView has built the numpad.
     */
    public double getPayingNowAmount() {
        if (mTopSubpageFragment == null) {
            return 0;
        }

        return mTopSubpageFragment.getValue().doubleValue();
    }

    /**
     * An empty tip field counts as zero.
     */
    public double getTipAmount() {
        Double value = mTipItem.getValue();
        return value == null ? 0 : value;
    }

    /**
     * Manual completion, reachable once BALANCE_COVERED shows the button.
     */
    private final View.OnClickListener mOnPaymentCompleteButtonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            completePayments();
        }
    };

    /**
     * Reads the method from the tapped grid's own adapter, and ignores methods that are disabled
     * for the order.
     */
    private final AdapterView.OnItemClickListener mOnPaymentMethodItemClickListener = new OnSingleItemClickListener() {
        @Override
        public void onSingleClick(AdapterView<?> adapterView, View view, int position, long id) {
            PaymentMethod paymentMethod = (PaymentMethod) adapterView.getAdapter().getItem(position);
            if (!paymentMethod.isEnabled(getOrder())) {
                return;
            }

            onPaymentMethodSelected(paymentMethod);
        }
    };

    /**
     * Adds the payment's discounted fee to the shared discount entry.
     */
    public void adjustCdpDiscount(DBPayment payment) {
        adjustCdpDiscount(payment, false);
    }

    /**
     * Keeps one system payment named "Cash discount" whose amount is the running sum of other
     * payments' discounted fees; delete subtracts instead. Example: an entry of 1.50 and a deleted
     * payment with fee 0.50 leave 1.00, and reaching 0 removes the entry. It does nothing when the
     * discount program is off, the payment is null or its discounted fee is 0.
     */
    public void adjustCdpDiscount(DBPayment payment, boolean delete) {
        if (!DBCompany.isCdpDiscount() || payment == null || payment.getDiscountedFeeAmount() == 0) {
            return;
        }

        double cdpAmount = payment.getDiscountedFeeAmount() * (delete ? -1 : 1);

        String paymentMethodName = "Cash discount";
        // Looks up the existing entry by method name, not by id.
        DBPayment cdpPayment = ListHelper.firstOrDefault(getPayments(), paymentItem -> paymentItem.getMethodName().equals(paymentMethodName));
        double paymentAmount = cdpPayment != null ? cdpPayment.paymentAmount : 0;

        double cdpTotal = Money.add(paymentAmount, cdpAmount);

        if (cdpPayment != null && cdpTotal == 0) {
            deletePayment(cdpPayment);
            return;
        }

        // No entry exists and there is nothing to add, so nothing is created.
        if (cdpTotal == 0) {
            return;
        }

        boolean hasCdpPayment = cdpPayment != null;
        if (!hasCdpPayment) {
            // Without that system method no entry can be created, and the adjustment is dropped
            // silently.
            PaymentMethod paymentMethod = PaymentMethod.getSystemPaymentMethodByName(paymentMethodName);

            if (paymentMethod == null) {
                return;
            }

            cdpPayment = new DBPayment();
            cdpPayment.setPaymentMethod(paymentMethod);

            if (TextUtils.isEmpty(cdpPayment.externalTransactionData)) {
                cdpPayment.externalTransactionData = paymentMethod.createDefaultTransactionData();
            }
        }

        // The entry stores a magnitude, so a negative running total is flipped.
        if (cdpTotal < 0) {
            cdpTotal *= -1;
        }

        cdpPayment.paymentAmount = cdpTotal;
        cdpPayment.approvedAmount = cdpTotal;
        cdpPayment.requestedAmount = Money.roundToCents(cdpTotal);
        // The entry takes its status from the payment that triggered the adjustment.
        cdpPayment.paymentStatusId = payment.paymentStatusId;

        // A new entry goes through addPayment with all of its side effects; an existing one is
        // updated in place, and only the listener and the balance are told.
        if (!hasCdpPayment) {
            try {
                addPayment(cdpPayment, true);
            } catch (Exception e) {
                ICAlertDialog.error(e.getLocalizedMessage());
            }
        } else {
            DBOrder order = getOrder();
            if (order == null) {
                return;
            }

            double orderChargeTotalBeforePayment = order.getChargeTotal();

            if (getListener() != null) {
                getListener().onPaymentAdded(cdpPayment);
            }

            // The listener may recompute the order; any drop in charge total is taken off the
            // balance to pay, and a rise is ignored.
            double balanceChange = Money.subtract(orderChargeTotalBeforePayment, order.getChargeTotal());
            if (balanceChange > 0) {
                setBalanceToPay(Money.subtract(getBalanceToPay(), balanceChange));
            }

            invalidateView();
        }
    }

    /**
     * Adds a payment and settles balance, store credit and completion. It throws when the amount
     * is negative, or zero without isLevelUp(). When the payment does not complete the order, it
     * continues auto-apply; it then warns about partial or offline payments once auto-apply is
     * done.
     */
    public void addPayment(DBPayment payment, boolean complete) throws Exception {
        if (mBillInfo != null) {
            payment.splitBillNumber = mBillInfo.billNumber;
        }

        if ((payment.paymentAmount < 0) || (payment.paymentAmount == 0 && !payment.isLevelUp())) {
            String errorMessage = LocalizationManager.getString(R.string.payment_amount_cannot_be_negative);
            throw new Exception(errorMessage);
        }

        DBOrder order = getOrder();
        DBCustomer orderCustomer = order.getCustomer();

        List<DBPayment> payments = getPayments();

        // Only the first payment carrying charity raises the balance; later charity amounts count
        // as 0.
        boolean charityAlreadyAssigned = ListHelper.contains(payments, nextPayment -> nextPayment.getCharityAmount() > 0);

        double paymentCharityAmount = charityAlreadyAssigned ? 0 : payment.getCharityAmount();
        // Tip and charity raise both balance and rest. Example: a 2.00 tip with 1.00 first-time
        // charity adds 3.00 to each.
        double additionalPayAmount = Money.roundToCents(payment.getTipAmount() + paymentCharityAmount);

        if (additionalPayAmount > 0) {
            setBalanceToPay(Money.roundToCents(getBalanceToPay() + additionalPayAmount));
            setRestToPay(Money.roundToCents(getRestToPay() + additionalPayAmount));
        }

        // Taken before the listener runs, so the difference below measures what the listener's
        // handling changed.
        double orderChargeTotalBeforePayment = order.getChargeTotal();

        payments.add(0, payment);

        if (getListener() != null) {
            getListener().onPaymentAdded(payment);
        }

        PaymentMethod paymentMethod = payment.getPaymentMethod();
        // Only methods that affect the order total lower the balance, and only by a drop in charge
        // total: 50.00 falling to 45.00 lowers it by 5.00.
        if (paymentMethod != null && paymentMethod.affectsOrderTotal(payment)) {
            double balanceChange = Money.subtract(orderChargeTotalBeforePayment, order.getChargeTotal());
            if (balanceChange > 0) {
                setBalanceToPay(Money.subtract(getBalanceToPay(), balanceChange));
            }
        }

        if (orderCustomer != null) {
            // Store credit is taken from the customer's balance, or given back when refunding: a
            // balance of 30 and a payment of 10 leave 20, or 40 for a refund.
            if (payment.paymentMethodId == PaymentMethod.Type.StoreCredit.getId()) {
                double paymentAmount = payment.paymentAmount * (isRefund() ? -1 : 1);
                orderCustomer.balance = Money.roundToCents(orderCustomer.balance - paymentAmount);
            }
        }

        // The completion checks below compare rounded magnitudes, so refunds and sales are judged
        // the same way.
        double pureOriginalPaymentAmount = Money.roundToCents(Math.abs(payment.paymentAmount));
        double pureOverpaymentAmount = Money.roundToCents(Math.abs(payment.overPaymentAmount));
        double pureChangeAmount = Money.roundToCents(Math.abs(payment.getChange()));
        double pureTipAmount = Money.roundToCents(Math.abs(additionalPayAmount));
        double pureChargeTotal = Money.roundToCents(Math.abs(order.getChargeTotal()));
        double pureRequestedAmount = Money.roundToCents(Math.abs(payment.requestedAmount));

        double pureReceivedOriginalPaymentAmount = Money.add(pureOriginalPaymentAmount, pureOverpaymentAmount);

        double pureReceivedPaymentAmount;
        // When change is due, received counts payment, overpayment, tip and charity, and change;
        // otherwise it is just the payment amount. Example: payment 20, change 5, nothing else
        // gives 25, which covers a 20 charge.
        if (pureChangeAmount > 0) {
            pureReceivedPaymentAmount = Money.roundToCents(pureReceivedOriginalPaymentAmount + pureTipAmount + pureChangeAmount);
        } else {
            pureReceivedPaymentAmount = pureOriginalPaymentAmount;
        }

        boolean isOrderPaidInFull = pureReceivedPaymentAmount >= pureChargeTotal;
        // Partial when more was requested than received: requested 30 with 20 received is partial.
        boolean isLastPaymentPartial = pureRequestedAmount > pureReceivedPaymentAmount;

        // Refunds never complete on their own, except payments with the company's raincheck custom
        // method when rainchecks are enabled.
        boolean isAutoCompleteAllowed = !isRefund();
        boolean isLastPaymentOffline = payment.isOffline;
        // A payment without a method counts as needing additional setup.
        boolean isAdditionalSetupNeeded = paymentMethod == null || paymentMethod.isAdditionalSetupNeeded(order);
        boolean isCustomPaymentMethod = payment.customPaymentMethodId != null;
        DBCompany company = DBCompany.currentCompany();
        if (company != null && company.isRaincheckEnabled && payment.customPaymentMethodId != null && payment.customPaymentMethodId.equals(company.raincheckCustomPaymentMethodId)) {
            isAutoCompleteAllowed = true;
        }
        // True when no payment in the list, the new one included, lacks isLevelUp().
        boolean isAllPaymentsLevelUp = !ListHelper.contains(
                payments,
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return !payment.isLevelUp();
                    }
                }
        );
        // True when every payment in the list, the new one included, is Cash.
        boolean isAllPaymentsCash = !ListHelper.contains(
                payments,
                new ListHelper.ItemDelegate<DBPayment, Boolean>() {
                    @Override
                    public Boolean getItem(DBPayment payment) {
                        return payment.getPaymentType() != PaymentMethod.Type.Cash;
                    }
                }
        );

        //Complete only if order is paid in full with a single non-cash payment or all payments are LevelUp
        boolean shouldComplete = (isOrderPaidInFull && isAutoCompleteAllowed);
        // A list made only of isLevelUp() payments skips the single-payment, partial and cash
        // checks, but still needs full payment and auto-complete to be allowed.
        shouldComplete &= (!isLastPaymentPartial && payments.size() == 1 && !isAllPaymentsCash) || isAllPaymentsLevelUp;
        // An offline payment, or a call with complete false, never completes.
        shouldComplete &= !isLastPaymentOffline && complete;

        // Payments with a custom method complete only when isAdditionalSetupNeeded is true for it.
        if (isCustomPaymentMethod) {
            shouldComplete &= isAdditionalSetupNeeded;
        }

        // Completion runs before the redraw, and it sets the processed flag that the warnings
        // below read.
        if (shouldComplete) {
            completePayments();
        }

        invalidateView();

        if (!shouldComplete) {
            // Attempt to auto-apply next preferred payment method
            autoApplyPaymentMethods();
        }

        // Read after auto-apply, which may have just set the flag, so warnings only appear once
        // the automatic chain has finished.
        boolean automaticPaymentsProcessed = order.isAutomaticPaymentsProcessed();

        // Warns with the amount still owed after a partial payment.
        if (isLastPaymentPartial && automaticPaymentsProcessed && getRestToPay() != 0) {
            String message = LocalizationManager.getString(R.string.partial_payment_warning, Money.formatCurrency(getRestToPay()));
            showAlertWithSound(message);
        }

        if (isLastPaymentOffline && automaticPaymentsProcessed) {
            String message = LocalizationManager.getString(R.string.offline_payment_warning);
            showAlertWithSound(message);
        }

        // The customer display is refreshed after every add, whether or not it completed.
        CustomerDisplayServer
            .getInstance()
            .notifyClientsAboutUpdate(order, true);
    }

    /**
     * Plays the scan error sound and then shows the warning dialog.
     */
    private void showAlertWithSound(String message) {
        AudioManager.scanError();
        ICAlertDialog.warning(message);
    }

    /**
     * Void with no follow-up action.
     */
    public void voidPayment(final DBPayment payment) {
        voidPayment(payment, null);
    }

    /**
     * Voids a payment and its group. A payment with no type runs only the action. Terminal-based
     * payments need confirmation and then go through requestPaymentVoid, where the action is not
     * run. Other payments first get store credit restored and are marked as canceling, then
     * cancel. Success deletes the group; failure undoes the store credit.
     */
    public void voidPayment(final DBPayment payment, final Runnable action) {
        PaymentMethod.Type paymentType = payment.getPaymentType();
        if (paymentType == null) {
            if (action != null) {
                action.run();
            }
            return;
        }

        if (payment.isTerminalBased()) {
            new CustomDialogBuilder(getActivity())
                    .setTitle(R.string.payment_cc_void_transaction)
                    .setMessage(R.string.payment_cc_void_confirmation)
                    .setPositiveButton(R.string.payment_cc_void, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPaymentVoid(payment);
                        }
                    })
                    .setNegativeButton(R.string.app_general_cancel, null)
                    .show();
            return;
        }

        DBOrder order = getOrder();
        DBCustomer orderCustomer = order.getCustomer();

        if (orderCustomer != null) {
            if (paymentType == PaymentMethod.Type.StoreCredit) {
                double paymentAmount = payment.paymentAmount * (isRefund() ? -1 : 1);
                // Gives back what addPayment took: store credit of 10 on a balance of 20 brings it
                // back to 30, or takes it to 10 for a refund.
                orderCustomer.balance = Money.roundToCents(orderCustomer.balance + paymentAmount);
            }
        }

        // Every payment in the group is marked, and then deleted or released, together.
        final List<DBPayment> paymentsGroup = payment.getPaymentsGroup();
        final Callback<Object> cancellingCallback = new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                mCancelingPayments.removeAll(paymentsGroup);
                for (DBPayment groupPayment : paymentsGroup) {
                    adjustCdpDiscount(groupPayment, true);
                    deletePayment(groupPayment);
                }
                if (action != null) {
                    action.run();
                }
            }

            @Override
            public void onError(Exception e) {
                // Failure releases the group and takes the restored store credit away again, so
                // the customer's balance matches the payment that stays.
                mCancelingPayments.removeAll(paymentsGroup);
                if (orderCustomer != null && paymentType == PaymentMethod.Type.StoreCredit) {
                    double paymentAmount = payment.paymentAmount * (isRefund() ? -1 : 1);
                    orderCustomer.balance = Money.roundToCents(orderCustomer.balance - paymentAmount);
                }
                if (e != null) {
                    ICAlertDialog.toastError(e.getMessage());
                }
                invalidateView();
                if (action != null) {
                    action.run();
                }
            }
        };
        // Entries are added before payment.cancel, so a callback that fires during that call still
        // finds and removes them.
        mCancelingPayments.addAll(paymentsGroup);
        payment.cancel(cancellingCallback);
        invalidateView();
    }

    /**
     * Takes a payment off the order and list and reverses its effect on the balance: tip and
     * charity are subtracted, charity is cleared on the order, and any rise in charge total is
     * added back. Example: a balance of 30 with a 2.00 tip payment drops to 28 before the total
     * adjustment.
     */
    public void deletePayment(DBPayment payment) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        // Snapshot taken before removal so adjustBalanceToPay can measure how much the removal
        // raised the charge total.
        double orderChargeTotalBeforeDelete = order.getChargeTotal();

        double receivedTipAmount = payment.getTipAmount();
        if (receivedTipAmount > 0) {
            setBalanceToPay(Money.roundToCents(getBalanceToPay() - receivedTipAmount));
        }

        double charityAmount = payment.getCharityAmount();
        if (charityAmount > 0) {
            setBalanceToPay(Money.subtract(getBalanceToPay(), payment.getCharityAmount()));
            mOrder.setCharityAmount(null);
        }

        order.removePayment(payment);

        adjustBalanceToPay(orderChargeTotalBeforeDelete);

        getPayments().remove(payment);

        if (getListener() != null) {
            getListener().onPaymentDeleted(payment);
        }

        invalidateView();
    }

    /**
     * Only increases count: a total going from 40.00 to 45.00 adds 5.00, and a decrease leaves the
     * balance unchanged.
     */
    public void adjustBalanceToPay(double previousChargeTotal) {
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        double balanceChange = Money.subtract(order.getChargeTotal(), previousChargeTotal);
        if (balanceChange <= 0) {
            return;
        }

        setBalanceToPay(Money.add(getBalanceToPay(), balanceChange));
    }

    /**
     * Recomputes rest-to-pay from balance and paid amount, pushes it to the balance item, numpad
     * and customer display, rebuilds the three grids and sets the state. It returns early until
     * the view, the order and the payments all exist.
     */
    public void invalidateView() {
        DBOrder order = getOrder();
        List<DBPayment> payments = getPayments();

        if (getView() == null || order == null || payments == null) {
            return;
        }

        int balanceDirection = isRefund() ? -1 : 1;

        // Direction should be correctly identified by now since isRefund flag was set in setBalanceToPay()
        double balanceToPay = getBalanceToPay() * balanceDirection;

        // Signed result: a balance of 20 with 5 paid gives 15. For a refund of 20 with a refunded
        // payment of 5, paid is -5, so -20 - (-5) = -15, and the stored rest is 15.
        double restToPay = balanceToPay - getPaidAmount();
        double nextPaymentAmount;
        Double cashTotal = order.getCashTotal();

        setRestToPay(Money.roundToCents(restToPay * balanceDirection));
        nextPaymentAmount = getRestToPay();

        // The balance item shows the signed value, so refunds display negative.
        String balanceToPayString = Money.formatCurrency(restToPay);

        mBalanceItem.setValue(balanceToPayString);
        // Every redraw presets the numpad to the rest owed and resets the tip to 0.
        mTopSubpageFragment.setValue(nextPaymentAmount);
        mTipItem.setValue(0d);
        // Fast cash uses the order's cash total when it has one, and the absolute rest otherwise.
        mTopSubpageFragment.setFastCashValue(Math.abs(cashTotal != null ? cashTotal.doubleValue() : restToPay));

        justifyPaymentListHeight();
        mPaymentsListView.invalidateViews();
        // Moves the list by one pixel and back, leaving its scroll position unchanged.
        mPaymentsListView.scrollBy(0,  1);
        mPaymentsListView.scrollBy(0, -1);

        // New adapters pick up current availability and enabled state; setState reads their
        // counts, so they must be replaced first.
        mSuggestedPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getSuggestedMethods(getOrder())));
        mCustomerPreferredPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter(PaymentMethod.getCustomerPreferredMethods(getOrder())));
        mPaymentMethodsGridView.setAdapter(new PaymentMethodsAdapter());

        // A rest of exactly 0 means covered; while PROCESSING, setState ignores either choice.
        if (getRestToPay() == 0)
        {
            setState(State.BALANCE_COVERED);
        }
        else {
            setState(State.DEFAULT);
        }

        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().displayBalance(getPaidAmount(), restToPay);
        }

        // Sums tips over every payment in the list for the customer display.
        double tips = ListHelper.sumDouble(payments, new ListHelper.ItemDelegate<DBPayment, Double>() {
            @Override
            public Double getItem(DBPayment payment) {
                return payment.getTipAmount();
            }
        });

        // Under the cash discount program the estimated service fee is left out of the amount the
        // customer sees as due.
        double serviceFee = DBCompany.isCdpDiscount() ? 0 : order.getEstimatedServiceFee();

        double customerBalanceDue = Money.add(restToPay, serviceFee);

        CustomerDisplayServer.getInstance()
                .setDiscountedPaymentMethods(
                        PaymentMethod.getDiscountedPaymentMethods(order),
                        restToPay
                );
        CustomerDisplayServer.getInstance()
                .updatePaymentState(tips, customerBalanceDue);
    }

    /**
     * After the next layout, caps the payments list at a third of the fragment height: a 900-pixel
     * view allows 300. The listener removes itself, so it runs once per call.
     */
    private void justifyPaymentListHeight() {
        final View currentView = getView();
        if (currentView == null) {
            return;
        }

        final ViewTreeObserver viewTreeObserver = currentView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (getView() == null) return;
                    ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                    }

                    int maxListHeight = currentView.getMeasuredHeight() / 3;
                    mPaymentsListView.setMaxHeight(maxListHeight);
                    mPaymentsListView.invalidateViews();
                }
            };

            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * Applies visibility for DEFAULT or BALANCE_COVERED, refreshes the covered-status view and
     * pops back to the numpad. It does nothing while PROCESSING.
     */
    protected void setState(State state) {
        if (mState == State.PROCESSING) {
            return;
        }

        mState = state;
        LogManager.log("Setting state: %s", mState.name());

        int visibleInDefaultState = mState == State.DEFAULT ? View.VISIBLE : View.GONE;
        int visibleInBalanceCoveredState = mState == State.BALANCE_COVERED ? View.VISIBLE : View.GONE;

        DBCompany company = DBCompany.currentCompany();
        // Tip entry needs a non-refund, a company with check printing enabled and tips enabled in
        // the tip settings.
        boolean isTipEntrySupported = !isRefund()
                && company != null
                && company.isCheckPrintEnabled()
                && DBTipSettings.currentTipSettings().tipsEnabled;
        int tipItemVisibility = mState == State.DEFAULT && isTipEntrySupported
                ? View.VISIBLE : View.GONE;

        ListAdapter suggestedAdapter = mSuggestedPaymentMethodsGridView.getAdapter();
        int suggestedPaymentMethodsCount = suggestedAdapter.getCount();
        // A grid with no methods stays hidden even in DEFAULT.
        int suggestedPaymentMethodsVisible = suggestedPaymentMethodsCount > 0 ? visibleInDefaultState : View.GONE;

        ListAdapter preferredAdapter = mCustomerPreferredPaymentMethodsGridView.getAdapter();
        int preferredPaymentMethodsCount = preferredAdapter.getCount();
        int preferredPaymentMethodsVisible = preferredPaymentMethodsCount > 0 ? visibleInDefaultState : View.GONE;

        // Apply
        mSuggestedPaymentMethodsTextView.setVisibility(suggestedPaymentMethodsVisible);
        mSuggestedPaymentMethodsGridView.setVisibility(suggestedPaymentMethodsVisible);

        mCustomerPreferredPaymentMethodsTextView.setVisibility(preferredPaymentMethodsVisible);
        mCustomerPreferredPaymentMethodsGridView.setVisibility(preferredPaymentMethodsVisible);

        mSelectPaymentMethodTextView.setVisibility(visibleInDefaultState);
        mPaymentMethodsGridView.setVisibility(visibleInDefaultState);
        mPaymentCompleteButton.setVisibility(visibleInBalanceCoveredState);

        mSubpageNavigationConainer.setVisibility(visibleInDefaultState);
        mTipItem.setVisibility(tipItemVisibility);

        invalidateBalanceCoveredView();

        // Every applied state change also pops any subpage and re-enables the grids.
        returnToTopSubpage();
    }

    /**
     * Shows a warning text, glyph and colour when the order has offline payments, and the
     * completed text, check glyph and OK colour otherwise.
     */
    private void invalidateBalanceCoveredView() {
        DBOrder order = getOrder();

        boolean isOrderWithOfflinePayments = order != null && order.hasOfflinePayments();

        int coveredBalanceStatus = isOrderWithOfflinePayments
                ? R.string.customer_was_not_charged_yet
                : R.string.transaction_completed;
        mStatusTextView.setText(LocalizationManager.getString(coveredBalanceStatus));

        int ic_check_circle = isOrderWithOfflinePayments
                ? com.velmeren.isskit.R.string.ic_warning
                : com.velmeren.isskit.R.string.ic_check_circle;
        mCoveredBalanceGlyphView.setText(ic_check_circle);

        Context context = mStatusTextView.getContext();
        int coveredBalanceTextColor = isOrderWithOfflinePayments
                ? ICAppearanceManager.colorFromCurrentTheme(context, com.velmeren.isskit.R.attr.ic_theme_warning_color)
                : ICAppearanceManager.colorFromCurrentTheme(context, com.velmeren.isskit.R.attr.ic_theme_default_ok_color);
        mStatusTextView.setTextColor(coveredBalanceTextColor);
        mCoveredBalanceGlyphView.setTextColor(coveredBalanceTextColor);
    }

    /**
     * Signed sum over every payment in the list, with refund payments subtracted: payments of 10
     * and a refund of 3 give 7.
     */
    private double getPaidAmount() {
        double paidAmount = 0.0;
        for (DBPayment payment : getPayments()) {
            if (payment.isRefund()) {
                paidAmount -= payment.paymentAmount;
            } else {
                paidAmount += payment.paymentAmount;
            }
        }

        return Money.roundToCents(paidAmount);
    }

    /**
     * Builds a payment from the chosen method and amounts. It returns early with an error for
     * demo-disallowed methods, tips on non-card methods, non-positive amounts, a discount-style
     * payment that would not be first, or a disallowed overpay. Methods that need setup open a
     * page; all others are added at once.
     */
    public void onPaymentMethodSelected(PaymentMethod paymentMethod, double payingAmount, double tipAmount, boolean isRefund) {
        if (DBCompany.isDemoMode() && !paymentMethod.isAllowedInDemoMode()) {
            ICAlertDialog.error(R.string.payment_method_not_allowed_in_demo);
            invalidateView();
            return;
        }

        DBOrder currentOrder = getOrder();

        payingAmount = Money.roundToCents(payingAmount);

        double requestedAmount = payingAmount;

        // Amount charged by the payment itself: the original payment's maximum or the requested amount
        double amountToCharge;
        // With an original payment, both amounts become the method's maximum for the order.
        // Otherwise paying is capped at that maximum while the charge keeps the request: a request
        // of 50 with a maximum of 40 gives paying 40 and a charge of 50.
        double maxAmountForOrder = paymentMethod.maxPaymentAmountForOrder(currentOrder);
        if (paymentMethod.getOriginalPayment() != null) {
            payingAmount = maxAmountForOrder;
            amountToCharge = maxAmountForOrder;
        } else {
            payingAmount = Math.min(payingAmount, maxAmountForOrder);
            amountToCharge = requestedAmount;
        }

        tipAmount = Money.roundToCents(tipAmount);

        LogManager.log("Payment method selected: %s, payment amount: %s, tip amount: %s, refund: %s",
                paymentMethod.getDisplayName(),
                Money.formatCurrency(payingAmount),
                Money.formatCurrency(tipAmount),
                String.valueOf(isRefund));

        // Only card payments may carry a tip.
        if (tipAmount > 0 && paymentMethod.type != PaymentMethod.Type.CreditCard) {
            ICAlertDialog.toastError(R.string.tip_can_only_be_applied_to_cc_payments);
            return;
        }

        boolean isCdpDiscount = DBCompany.isCdpDiscount();

        boolean isCashPayment = paymentMethod.type == PaymentMethod.Type.Cash;

        // Status follows the fragment's refund flag, while the change and discount branches below
        // use the isRefund parameter.
        DBPayment.PaymentStatus paymentStatus = isRefund()
                ? DBPayment.PaymentStatus.REFUNDED
                : DBPayment.PaymentStatus.PAID;

        double feeAmount;
        double estimatedServiceFee;
        double paymentFullAmount;

        double restToPay = getRestToPay();
        double restToPayWithoutServiceFee = restToPay;
        // Cash fees are based on the whole rest owed; other methods use the amount being charged.
        estimatedServiceFee = currentOrder.calculateServiceFee(paymentMethod, isCashPayment ? restToPay : amountToCharge);

        // With cash under the discount program, a refund's charge is capped at rest minus fee, and
        // a cash payment smaller than the fee-free rest gets a prorated fee. Example: rest 103
        // with fee 3 leaves 100; a 50 charge gets a fee of 50 * 3 / 100 = 1.50.
        if (isCdpDiscount && isCashPayment) {
            if (isRefund) {
                amountToCharge = Math.min(amountToCharge, Money.subtract(restToPay, estimatedServiceFee));
            }

            restToPayWithoutServiceFee -= estimatedServiceFee;
            if (restToPayWithoutServiceFee > amountToCharge) {
                estimatedServiceFee = amountToCharge * estimatedServiceFee / restToPayWithoutServiceFee;
            }
        }

        // Under the discount program cash carries no fee and other methods carry the fee negated;
        // without it, the fee is added as is.
        if (isCdpDiscount) {
            feeAmount = isCashPayment ? 0 : -estimatedServiceFee;
        } else {
            feeAmount = estimatedServiceFee;
        }

        // Example without the discount program: charge 20, tip 2 and fee 0.60 give 22.60.
        paymentFullAmount = Money.add(amountToCharge, tipAmount, feeAmount);

        DBPayment payment = PaymentMethodPageFragment.preparePayment(
                null,
                paymentMethod,
                paymentStatus,
                paymentFullAmount,
                tipAmount,
                amountToCharge,
                estimatedServiceFee
        );

        if (payment.paymentAmount <= 0) {
            String errorMessage = LocalizationManager.getString(R.string.payment_amount_cannot_be_negative);
            ICAlertDialog.toastError(errorMessage);
            invalidateView();
            return;
        }

        // A payment applied as a discount must be the first payment on the order.
        if (paymentMethod.shouldApplyAsDiscount(payment) && !getPayments().isEmpty()) {
            ICAlertDialog.toastError(R.string.reward_should_be_first);
            invalidateView();
            return;
        }

        DBOrder order = getOrder();
        DBPayment previousPayment = paymentMethod.getOriginalPayment();

        boolean isChangeAllowed = isCashPayment && !isRefund;
        // Overpay is judged against the rest owed without the service fee.
        boolean isOverpay = payment.paymentAmount > restToPayWithoutServiceFee;

        if (isOverpay) {
            // An overpay is still allowed when an original payment with its own overpayment, under
            // a forced discount, already covers the new amount.
            boolean hasServiceFee = previousPayment != null
                    && order != null
                    && order.forceApplyCdp()
                    && previousPayment.overPaymentAmount > 0
                    && Money.add(previousPayment.paymentAmount, previousPayment.overPaymentAmount) >= payment.paymentAmount;

            if (!isChangeAllowed && !hasServiceFee) {
                String errorMessage = LocalizationManager.getString(R.string.payment_amount_cannot_be_more_that_owed);
                ICAlertDialog.toastError(errorMessage);
                invalidateView();
                return;
            }
        }

        // Methods needing setup go to a page and return before change, grid clearing and
        // addPayment. For a refund of a returned order, the original payment is the method's own,
        // or the returned order's first payment when returnable by id.
        if (paymentMethod.isAdditionalSetupNeeded(currentOrder)) {
            DBPayment originalPayment = null;
            if (isRefund && getOrder() != null && getOrder().getReturnedOrder() != null) {
                DBOrder returnOrder = getOrder().getReturnedOrder();

                if (previousPayment != null) {
                    originalPayment = previousPayment;
                } else if (returnOrder.isReturnableById(paymentMethod)) {
                    originalPayment = returnOrder.getPayments().get(0);
                }
            }

            PaymentMethodPageFragment.BuildSettings buildSettings =
                    new PaymentMethodPageFragment.BuildSettings(
                            paymentMethod,
                            payingAmount,
                            tipAmount,
                            isRefund,
                            originalPayment,
                            restToPay
                    );

            setupPaymentMethodPage(buildSettings);
            return;
        }

        // Change is worked out only for non-refund cash, against the fee-free rest.
        if (isChangeAllowed) {
            payment.calculateChangeAmount(
                payment.paymentAmount,
                restToPayWithoutServiceFee
            );
        }

        mPaymentMethodsGridView.clearChoices();
        mCustomerPreferredPaymentMethodsGridView.clearChoices();
        mSuggestedPaymentMethodsGridView.clearChoices();

        // The discount entry is adjusted before the payment is added; a throw from addPayment is
        // logged and shown as a toast.
        try {
            adjustCdpDiscount(payment);
            addPayment(payment, true);
        } catch (Exception e) {
            LogManager.log(e);

            String errorMessage = !TextUtils.isEmpty(e.getLocalizedMessage())
                    ? e.getLocalizedMessage()
                    : "Unknown error has occurred";

            ICAlertDialog.toastError(errorMessage);
        }
    }

    /**
     * For a non-refund on a method that supports entry points, asks whether to enter the
     * transaction on the pin pad or in a form, and records the choice before showing the page.
     */
    private void setupPaymentMethodPage(PaymentMethodPageFragment.BuildSettings buildSettings) {
        if (buildSettings == null) {
            return;
        }

        if (!buildSettings.isRefund && buildSettings.paymentMethod.isTransactionEntryPointSupported()) {
            ICAlertDialog.confirm(
                    R.string.payment_method_manual_entry_picker,
                    R.string.payment_method_manual_entry_picker_message,
                    R.string.payment_method_manual_entry_picker_on_pin_pad,
                    R.string.payment_method_manual_entry_picker_in_form,
                    (dialog, which) -> {
                        buildSettings.transactionEntryPoint = PaymentMethod.TransactionEntryPoint.Terminal;
                        showPaymentMethodPage(buildSettings);
                    },
                    (dialog, which) -> {
                        buildSettings.transactionEntryPoint = PaymentMethod.TransactionEntryPoint.Web;
                        showPaymentMethodPage(buildSettings);
                    }
            );
        } else {
            showPaymentMethodPage(buildSettings);
        }
    }

    /**
     * Creates the page from the method's fragment class by reflection, which needs a public
     * no-argument constructor. It configures the page from the settings, pushes it (entering
     * PROCESSING), records it and tells the listener.
     */
    private void showPaymentMethodPage(PaymentMethodPageFragment.BuildSettings buildSettings) {
        if (buildSettings == null) {
            return;
        }

        PaymentMethodPageFragment fragment;
        try {
            fragment = (PaymentMethodPageFragment) buildSettings.paymentMethod
                    .getFragmentClass(buildSettings.transactionEntryPoint)
                    .newInstance();
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            ICAlertDialog.toastError("Failed to create payment method subpage");
            return;
        }

        fragment.setOrder(getOrder());
        fragment.setOriginalPayment(buildSettings.originalPayment);
        fragment.setPaymentMethod(buildSettings.paymentMethod);
        fragment.setRequestedPaymentAmount(buildSettings.payingAmount);
        fragment.setRestToPay(buildSettings.restToPay);
        fragment.setTipAmount(buildSettings.tipAmount);
        fragment.setIsRefund(buildSettings.isRefund);
        fragment.setListener(this);
        fragment.setBillInfo(mBillInfo);
        fragment.updateNavigationBarTitle();

        pushSubpage(fragment);
        setCurrentPaymentMethodPageFragment(fragment);

        notifyListenerPaymentMethodPageShown(fragment, buildSettings.originalPayment);
    }

    /**
     * Stamps the creation time, then adds the payment with complete equal to the status, so a
     * failed payment is listed but never completes the order. On success the state is forced to
     * DEFAULT first, so addPayment's redraw can apply a state again.
     */
    @Override
    public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean paymentStatus) {
        if (payment == null) {
            return;
        }

        payment.createdOn = DateUtil.sqlNow();

        if (paymentStatus) {
            mState = State.DEFAULT;
            returnToTopSubpage();

            if (getListener() != null) {
                getListener().onPaymentMethodPageFinishedPayment(getCurrentPaymentMethodFragment(), payment);
            }
        }

        try {
            adjustCdpDiscount(payment);
            addPayment(payment, paymentStatus);
        } catch (Exception e) {
            ICAlertDialog.error(e.getLocalizedMessage());
        }
    }

    /**
     * Returns to the numpad and completes only when nothing is left to pay and this is not a
     * refund.
     */
    @Override
    public void onPaymentMethodPageCompletedPayments() {
        mState = State.DEFAULT;
        returnToTopSubpage();

        if (getRestToPay() == 0 && !isRefund()) {
            completePayments();
        }
    }

    /**
     * Clears every pending cancel and deletes the origin payment's whole group. It marks automatic
     * payments processed so auto-apply stops, and posts a redraw to the main looper so it runs
     * after the current callback returns.
     */
    @Override
    public void onPaymentMethodPageCancelledPayment(DBPayment originPayment) {
        mState = State.DEFAULT;
        mCancelingPayments.clear();
        // Also delete all payments grouped with the origin payment
        if (originPayment != null) {
            List<DBPayment> paymentsGroup = originPayment.getPaymentsGroup();
            for (DBPayment payment: paymentsGroup) {
                adjustCdpDiscount(payment, true);
                deletePayment(payment);
            }
        }
        returnToTopSubpage();

        if (getListener() != null) {
            getListener().onPaymentMethodPageCancelledPayment(getCurrentPaymentMethodFragment(), originPayment);
        }

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        order.setAutomaticPaymentsProcessed(true);
        order.saveWithoutRelations();

        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        OrderPaymentsFragment.this.invalidateView();
                    }
                });
    }

    /**
     * A page error also stops the auto-apply chain, so queued methods are not tried after a
     * failure.
     */
    @Override
    public void onPaymentMethodPagePaymentError(String errorMessage) {
        if (getListener() != null) {
            getListener().onPaymentError(getCurrentPaymentMethodFragment(), errorMessage);
        }

        DBOrder order = getOrder();
        if (order == null) {
            return;
        }

        order.setAutomaticPaymentsProcessed(true);
        order.saveWithoutRelations();
    }

    @Override
    public void onPaymentMethodPagePaymentRetry() {
        if (getListener() != null) {
            getListener().onPaymentRetry(getCurrentPaymentMethodFragment());
        }
    }

    /**
     * Pays the tapped fast-cash amount with the method whose id is 1 and no tip.
     */
    @Override
    public void onFastCashMoneyAmountSelected(double amount) {
        PaymentMethod cash = PaymentMethod.getPaymentMethodWithId(1);
        onPaymentMethodSelected(cash, amount, 0, isRefund());
    }

    @Override
    public void onTipsReceived(double tipAmount) {
        if (getListener() != null) {
            getListener().onTipsReceived(tipAmount);
        }
    }

    @Override
    public void onCharityReceived(double amount) {
        if (getListener() != null) {
            getListener().onCharityReceived(amount);
        }
    }

    /**
     * The numpad's full-balance request is answered with the current rest-to-pay.
     */
    @Override
    public double onNumpadRequestFullUnpaidBalance() {
        return getRestToPay();
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number newValue) {

    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {

    }

    /**
     * Pops to the numpad, hides the bar, clears grid selections and re-enables input. It does not
     * change mState.
     */
    protected void returnToTopSubpage() {
        LogManager.log("Returning to top payment subpage.");

        mSubpagesConainer.setBackgroundColor(ICAppearanceManager.colorFromCurrentTheme(mSubpagesConainer.getContext(), com.velmeren.isskit.R.attr.ic_theme_background_color));
        mSubpageNavigationFragment.popToFragmentAnimated(mTopSubpageFragment, false);
        mSubpageNavigationFragment.setNavigationBarHiddenAnimated(true, false);

        mPaymentMethodsGridView.clearChoices();
        mCustomerPreferredPaymentMethodsGridView.clearChoices();
        mSuggestedPaymentMethodsGridView.clearChoices();

        enablePaymentsChange(true);
        mTopSubpageFragment.setShouldClearOnInput(true);
    }
    /**
     * Enters PROCESSING directly, shows the bar and pushes the page as embedded, and dims and
     * disables the grids and list so that no other method or payment can be touched.
     */
    protected void pushSubpage(PaymentMethodPageFragment fragment) {
        mState = State.PROCESSING;
        mSubpagesConainer.setBackgroundColor(getSubpageBackgroundColor(mSubpagesConainer.getContext()));
        mSuggestedPaymentMethodsGridView.invalidateViews();
        mCustomerPreferredPaymentMethodsGridView.invalidateViews();
        mPaymentMethodsGridView.invalidateViews();
        mSubpageNavigationFragment.setNavigationBarHiddenAnimated(false, false);
        mSubpageNavigationFragment.pushFragmentAnimated(fragment, false);
        mSubpageNavigationFragment.setType(NavigationFragment.NavigationType.EMBEDDED);
        enablePaymentsChange(false);
    }
    /**
     * True when anything sits above the root numpad.
     */
    boolean hasSubpagePushed() {
        return mSubpageNavigationFragment != null && mSubpageNavigationFragment.getFragments().size() > 1;
    }

    /**
     * Without a context, a fixed colour string is used instead of the theme colour.
     */
    private static int getSubpageBackgroundColor(Context context) {
        if (context == null) {
            return Color.parseColor("#f8f8f8");
        }
        return ICAppearanceManager.colorFromCurrentTheme(context, com.velmeren.isskit.R.attr.ic_theme_colored_background_light_color);
    }

    private void enablePaymentsChange(boolean enable) {
        enablePaymentsChangeForGridView(enable, mSuggestedPaymentMethodsGridView);
        enablePaymentsChangeForGridView(enable, mCustomerPreferredPaymentMethodsGridView);
        enablePaymentsChangeForGridView(enable, mPaymentMethodsGridView);
        enablePaymentsChangeForGridView(enable, mPaymentsListView);
    }

    /**
     * Dims a disabled list to DISABLED_ALPHA and redraws its rows.
     */
    private void enablePaymentsChangeForGridView(boolean enabled, AbsListView gridView) {
        gridView.setEnabled(enabled);
        gridView.setAlpha(enabled ? 1.f : DISABLED_ALPHA);
        gridView.invalidateViews();
    }

    /**
     * Whatever colours are passed, the bar always gets the subpage background colour with 0 as its
     * text colour id.
     */
    public static class PaymentMethodSubpageNavigationFragment extends NavigationFragment {
        @Override
        public void setNavigationBarBackgroundColor(int barColorId, int textColorId) {
            super.setNavigationBarBackgroundColor(OrderPaymentsFragment.getSubpageBackgroundColor(getContext()), 0);
        }
    }

    /**
     * Voids a terminal-based payment. It rejects null payments, negative amounts and missing
     * methods; during a refund it allows only payments that AdyenManager reports as from a
     * terminal. The payment is marked void and pending before either branch runs.
     */
    public void requestPaymentVoid(final DBPayment payment) {
        if (payment == null || payment.paymentAmount < 0 || payment.getPaymentMethod() == null) {
            ICAlertDialog.toastError(R.string.payment_cc_cant_be_voided);
            return;
        }

        boolean isAdyenVoidAllowed = AdyenManager.isPaymentProvider() && AdyenManager.isPaymentFromTerminal(payment);

        if (isRefund() && !isAdyenVoidAllowed) {
            ICAlertDialog.toastError(R.string.payment_cc_cant_be_voided);
            return;
        }

        payment.setIsVoid(true);
        mCancelingPayments.add(payment);

        // Outside a refund, the void runs as a refund page with this payment as original, its full
        // amount, no tip and a rest of 0; the web entry point is forced when supported and the
        // payment is not from a terminal.
        if (!isRefund()) {
            PaymentMethod paymentMethod = payment.getPaymentMethod();

            PaymentMethodPageFragment.BuildSettings buildSettings =
                    new PaymentMethodPageFragment.BuildSettings(
                            paymentMethod,
                            payment.paymentAmount,
                            0,
                            true,
                            payment,
                            0
                    );

            if (paymentMethod.isTransactionEntryPointSupported() && !AdyenManager.isPaymentFromTerminal(payment)) {
                buildSettings.transactionEntryPoint = PaymentMethod.TransactionEntryPoint.Web;
            }

            setupPaymentMethodPage(buildSettings);
            return;
        }

        // In refund mode the cancel request runs behind a progress dialog. Success reverses the
        // discount and deletes the payment; failure clears the void flag and releases the payment.
        ICProgressDialog.processing();

        AdyenManager.requestCancelRefundOrder(payment, new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                ICProgressDialog.dismiss();
                mCancelingPayments.removeAll(Collections.singleton(payment));
                adjustCdpDiscount(payment, true);
                deletePayment(payment);
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                payment.setIsVoid(false);
                mCancelingPayments.removeAll(Collections.singleton(payment));
                if (e != null) {
                    ICAlertDialog.toastError(e.getMessage());
                }
                invalidateView();
            }
        });
        invalidateView();
    }

    /**
     * Lets subclasses reach the shared customer display instance.
     */
    protected CustomerDisplayServer getCustomerDisplay() {
        return CustomerDisplayServer.getInstance();
    }

    private void notifyListenerPaymentPreparingComplete(List<DBPayment> payments, DBPayment.ChangeInfo info) {
        if (getListener() != null) {
            getListener().onPaymentsPreparingComplete(payments, info);
        }
    }

    private void notifyListenerPaymentMethodPageShown(PaymentMethodPageFragment fragment, DBPayment originalPayment) {
        if (getListener() != null) {
            getListener().onPaymentMethodPageShown(fragment, originalPayment);
        }
    }

    /**
     * Casts the base listener, so an owner whose listener does not implement this EventListener
     * fails here with a ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }
}

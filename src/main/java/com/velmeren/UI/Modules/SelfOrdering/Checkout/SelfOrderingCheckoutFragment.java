/*
 * Runs the self-ordering checkout as a state machine over one child NavigationFragment: an
 * optional loyalty lookup by phone, then payment method choice, the payment page, an optional
 * order reference prompt, post-processing, and a receipt screen. setState returns the navigation
 * stack to its root and pushes the page for the new state. It also picks the inactivity timeout
 * that resetInactivityTimer schedules. Child pages report back through the listener methods
 * implemented here, and any user touch on the container restarts the timer. setOrder must be
 * called before the view is created, because the timeout runnable and the payment pages read
 * mOrder.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBOrderSmsReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhBalanceTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhComleteOrderProcessing;
import com.velmeren.Syncronization.Specific.Punchh.PunchhManager;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.PostPaymentsProcessing;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.FinishFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.BasePaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelfOrderingCheckoutFragment extends ICFragment implements
        SelfOrderingLoyaltyFragment.EventListener,
        SelfOrderingPaymentMethodsFragment.EventListener,
        BasePaymentFragment.EventListener,
        FinishFragment.EventListener,
        SelfOrderingTableNumberFragment.EventListener,
        UserInterceptFrameLayout.UserActionListener
{
    /**
     * Source-only marker listing the allowed state values; getState and setState themselves take
     * plain ints.
     */
    @IntDef({STATE_LOYALTY, STATE_PAYMENT_METHOD, STATE_TABLE_NUMBER, STATE_FINALIZE, STATE_PAYMENT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}
    public static final int STATE_LOYALTY = 0;
    public static final int STATE_PAYMENT_METHOD = 1;
    public static final int STATE_TABLE_NUMBER = 3;
    public static final int STATE_FINALIZE = 4;
    public static final int STATE_PAYMENT = 5;

    /**
     * Hosts every checkout subpage; it is placed into R.id.container in onCreateView and lives as
     * long as this fragment.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    /**
     * Loaded in onCreateView; while it is null, setState records the state but shows no page and
     * starts no timer.
     */
    private DBSelfCheckout mSelfCheckout;

    private DBOrder mOrder;
    private int mState;

    /**
     * A single payment wrapper is reused for every payment attempt; onPaymentMethodSelected swaps
     * the method page inside it before it is pushed.
     */
    private final BasePaymentFragment<PaymentMethodPageFragment> mPaymentFragment = new SelfOrderingPaymentFragment();

    /**
     * Timeout in seconds for the current screen; null or zero or less disables the inactivity
     * timer.
     */
    private Integer mTimeOut = null;
    /**
     * Chosen per payment method and copied into mTimeOut on entering STATE_PAYMENT.
     */
    private Integer mPaymentTimeOut = null;
    private final Handler mHandler = new Handler();
    /**
     * When the inactivity timer fires on a fully paid order not yet on the receipt screen,
     * finalization starts with an empty reference, so the table number page's value is used if it
     * exists. The checkout is then closed and a new order is requested either way.
     */
    private final Runnable mTimeOutRunnable = () -> {
        if (mOrder.isComplete() && getState() != STATE_FINALIZE) {
            onOrderReferenceEntered("");
        }

        onCloseButtonPressed();
    };

    private void resetInactivityTimer() {
        // Pending callbacks are removed first, so at most one timeout is ever queued; for example,
        // a 30 second timeout posts with a 30000 ms delay.
        stopInactivityTimer();
        if (mSelfCheckout == null) {
            return;
        }

        if (mTimeOut != null && mTimeOut > 0) {
            mHandler.postDelayed(mTimeOutRunnable, mTimeOut * 1000);
        }
    }

    private void stopInactivityTimer() {
        mHandler.removeCallbacks(mTimeOutRunnable);
    }

    @Override
    public void onDestroyView() {
        // The timer is stopped before the view goes away so the runnable cannot close a checkout
        // whose view is already gone.
        stopInactivityTimer();
        super.onDestroyView();
    }

    @Override
    public void onUserAction() {
        resetInactivityTimer();
    }

    /**
     * Non-null only while a generic (non-Punchh) customer search runs; the search callback clears
     * it.
     */
    private CustomerSearchSyncManager mCustomerSearchSyncManager;
    /**
     * Kept in a field because the asynchronous lookup callbacks read the number after
     * onPhoneNumberEntered has returned.
     */
    private String mLastSearchedPhoneNumber;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    /**
     * With no current company this counts as disabled, so checkout starts at payment method
     * selection.
     */
    private boolean isLoyalTyProgramEnabled() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isLoyaltyProgramEnabled();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_checkout, container, false);

        // Read once per view creation; setState and the timeouts depend on it.
        mSelfCheckout = DBSelfCheckout.currentSelfCheckout();

        UserInterceptFrameLayout userInterceptFrameLayout = view.findViewById(R.id.container);
        // Any touch inside the container calls onUserAction, which restarts the inactivity timer.
        userInterceptFrameLayout.setUserActionListener(this);

        resetInactivityTimer();

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);

        // Set here rather than at construction because the wrapper is a field reused across views.
        mPaymentFragment.setListener(this);

        setState(isLoyalTyProgramEnabled() ? STATE_LOYALTY : STATE_PAYMENT_METHOD);

        return view;
    }

    private int getState() {
        return mState;
    }

    /**
     * The state is stored before the null check, so getState reflects the request even when no
     * page is shown. Each state starts from the checkout screen timeout, which the finalize and
     * payment cases override. The stack is returned to its root without animation before the new
     * page is pushed.
     */
    private void setState(int newState) {
        mState = newState;
        hideKeyboard();
        if (mSelfCheckout == null) {
            return;
        }

        mTimeOut = mSelfCheckout.checkoutScreenTimeout;
        mNavigationFragment.popToRootFragmentAnimated(false);

        switch (newState) {
            case STATE_LOYALTY:
                SelfOrderingLoyaltyFragment loyaltyFragment = new SelfOrderingLoyaltyFragment();
                loyaltyFragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(loyaltyFragment, true);
                break;
            case STATE_PAYMENT_METHOD:
                SelfOrderingPaymentMethodsFragment paymentMethodsFragment = new SelfOrderingPaymentMethodsFragment();
                paymentMethodsFragment.setOrder(mOrder);
                paymentMethodsFragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(paymentMethodsFragment, true);
                break;
            case STATE_TABLE_NUMBER:
                mSelfOrderingTableNumberFragment = new SelfOrderingTableNumberFragment();
                mSelfOrderingTableNumberFragment.setListener(this);
                mNavigationFragment.pushFragmentAnimated(mSelfOrderingTableNumberFragment, true);
                break;
            case STATE_FINALIZE:
                // The receipt screen uses its own timeout, for example a longer one so the
                // customer has time to choose a receipt.
                mTimeOut = mSelfCheckout.receiptScreenTimeout;
                SelfOrderingFinalizeFragment finalizeFragment = new SelfOrderingFinalizeFragment();
                finalizeFragment.setListener(this);
                // The self checkout is read again here rather than passing mSelfCheckout.
                finalizeFragment.init(DBSelfCheckout.currentSelfCheckout(), mOrder);
                mNavigationFragment.pushFragmentAnimated(finalizeFragment, true);
                break;
            case STATE_PAYMENT:
                // Uses the value chosen in onPaymentMethodSelected, which always runs before this
                // state is entered.
                mTimeOut = mPaymentTimeOut;
                mNavigationFragment.pushFragmentAnimated(mPaymentFragment, true);
                break;
        }

        resetInactivityTimer();
    }

    @Override
    public void onPhoneNumberEntered(String phoneNumber) {
        // Numbers shorter than 3 characters are ignored, so "55" starts no lookup and the loyalty
        // page stays shown.
        if (phoneNumber.length() < 3) {
            return;
        }

        mLastSearchedPhoneNumber = phoneNumber;

        // Synergy does no lookup; the phone is only recorded on the order as customer info.
        if (DBLoyaltyProgram.isSynergy()) {
            DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo();
            customerInfo.cellPhone = phoneNumber;
            mOrder.setCustomerInfo(customerInfo);
            setState(STATE_PAYMENT_METHOD);
        } else {
            // Any running generic search is aborted first so its callback cannot override the new
            // lookup; the Punchh task is not tracked by this manager.
            cancelCurrentSearch();

            if (DBLoyaltyProgram.isPunchh()) {
                // The completion listener below dismisses this dialog on every outcome.
                ICProgressDialog.show(R.string.please_wait, R.string.app_general_search_customer);

                PunchhBalanceTask balanceTask = new PunchhBalanceTask(null, null, mLastSearchedPhoneNumber, null,
                        new TaskWithResultCompletionListener<PunchhManager.BalanceResponse>() {
                            @Override
                            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, PunchhManager.BalanceResponse data) {
                                ICProgressDialog.dismiss();

                                // A failed lookup shows the error and returns before setState, so
                                // the customer stays on the loyalty page and can try again.
                                if (data == null) {
                                    ICAlertDialog.toastError(errorMessage);
                                    return;
                                } else {
                                    DBCustomer customer = data.receivedCustomer;
                                    if (customer == null) {
                                        ICAlertDialog.toastError(LocalizationManager.getString(R.string.customer_phone_not_found));
                                        return;
                                    }

                                    // The customer is stored locally only if no record with the
                                    // same id exists. The parent customer, or the customer
                                    // itself, is attached.
                                    DBCustomer existingCustomer = SyncableEntity.findById(DBCustomer.class, customer.id);
                                    if (existingCustomer == null) {
                                        customer.saveWithoutRelations();
                                    }

                                    // The order gets the parent customer when one exists,
                                    // otherwise the received customer itself.
                                    customer = customer.getParentOrSelf();

                                    mOrder.setCustomer(customer);
                                    DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo();
                                    customerInfo.cellPhone = mLastSearchedPhoneNumber;
                                    mOrder.setCustomerInfo(customerInfo);
                                }

                                setState(STATE_PAYMENT_METHOD);
                            }
                        });

                balanceTask.execute();
            } else {
                // The generic path searches remotely by phone; results are read from the local
                // database in mCustomersSearchCallback.
                Map<String, Object> apiParams = CustomerSearchTask.prepareParams(phoneNumber, CustomerSearchTask.SearchFilter.Phone);
                mCustomerSearchSyncManager = CustomerSearchSyncManager.performCustomerSearch(apiParams, mCustomersSearchCallback);
            }
        }
    }

    private void cancelCurrentSearch() {
        if (mCustomerSearchSyncManager == null) {
            return;
        }

        mCustomerSearchSyncManager.abort();
    }

    /**
     * The value passed to onSuccess is not used; the local table is queried instead for the first
     * non-deleted customer whose cellPhone or phone starts with the number, ordered by
     * parentCustomerId. For example, "555" matches "5551234". Checkout moves on even if no
     * customer matches, with only the phone recorded.
     */
    private final Callback mCustomersSearchCallback = new Callback() {
        @Override
        public void onSuccess(Object foundCustomerId) {
            DBCustomer firstCustomer = (DBCustomer) new Select().from(DBCustomer.class)
                    .where("isDeleted = 0")
                    .and("(cellPhone LIKE ? OR phone LIKE ?)", mLastSearchedPhoneNumber + "%", mLastSearchedPhoneNumber + "%")
                    .orderBy("parentCustomerId")
                    .executeSingle();

            if (firstCustomer != null) {
                DBCustomer parentCustomer = firstCustomer.getParentOrSelf();
                mOrder.setCustomer(parentCustomer);
            }

            DBOrder.OrderCustomerInfo customerInfo = new DBOrder.OrderCustomerInfo();
            customerInfo.cellPhone = mLastSearchedPhoneNumber;
            mOrder.setCustomerInfo(customerInfo);

            setState(STATE_PAYMENT_METHOD);

            mCustomerSearchSyncManager = null;
        }

        @Override
        public void onError(Exception e) {
            // On error the customer stays on the loyalty page; clearing the manager allows a later
            // search to start fresh.
            ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);
            mCustomerSearchSyncManager = null;
        }
    };

    @Override
    public void onLoyaltyCanceled() {
        // Skipping loyalty aborts any running search so a late result cannot attach a customer
        // after the skip.
        cancelCurrentSearch();
        clearCustomer();
        setState(STATE_PAYMENT_METHOD);
    }

    private void clearCustomer() {
        // Customer info is always removed, but the customer is replaced only when a guest record
        // exists; otherwise the previous customer stays.
        mOrder.setCustomerInfo(null);

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            mOrder.setCustomer(guestCustomer);
        }
    }

    @Override
    public void onBackNavigation() {
        // Going back restores the checkout screen timeout, because the page being left may have
        // had a payment timeout.
        resetTimeOut();

        // Counted before the pop: with a single page on the stack, the back press is also passed
        // to the parent listener so it can leave checkout.
        boolean isRootFragment = mNavigationFragment.getFragments().size() == 1;

        mNavigationFragment.popFragmentAnimated(true);

        if (getListener() != null && isRootFragment) {
            getListener().onBackNavigation();
        }
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethod paymentMethod) {
        PaymentMethodPageFragment pageFragment = null;

        // Credit cards always use the self-ordering pin pad page; other methods are built by
        // reflection from their page class.
        try {
            if (paymentMethod.type == PaymentMethod.Type.CreditCard) {
                pageFragment = new SelfOrderingPinPadFragment();
            } else {
                pageFragment = (PaymentMethodPageFragment) paymentMethod.getFragmentClass().newInstance();
            }
        } catch (Exception ignored) {

        }

        if (pageFragment == null) {
            ICAlertDialog.toastError("Failed to create payment method subpage");
            return;
        }

        // Pin pad payments get 10 seconds more than the stored pin pad timeout, for example 60 +
        // 10 = 70 seconds by default; other methods use the checkout screen timeout.
        mPaymentTimeOut = mSelfCheckout.checkoutScreenTimeout;

        if (pageFragment instanceof SelfOrderingPinPadFragment) {
            mPaymentTimeOut = Settings.getInt("PAX_PINPAD_TIMEOUT_KEY", 60) + 10;
        }

        // The page is installed in the wrapper before setState pushes the wrapper.
        mPaymentFragment.showPaymentPage(mOrder, paymentMethod, pageFragment);
        setState(STATE_PAYMENT);
    }

    private boolean isOrderReferenceEnabled() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isOrderReferencePromptEnabled();
    }

    @Override
    public void onPaymentFinished(DBPayment payment) {
        List<DBPayment> payments = mOrder.getPayments();

        // Each payment is stamped and appended, then the whole list is written back to the order.
        payment.createdOn = DateUtil.sqlNow();
        payments.add(payment);

        mOrder.setPayments(payments);

        // A complete order goes to the order reference prompt when that is enabled, otherwise
        // straight to finalization.
        if (mOrder.isComplete()) {
            if (isOrderReferenceEnabled()) {
                setState(STATE_TABLE_NUMBER);
            } else {
                finalizeOrder();
            }
        } else {
            if (payment.getPaymentType() == PaymentMethod.Type.GiftCard) {
                // Only gift card partial payments show the remainder; for example, a 20.00 charge
                // with 12.50 paid shows 7.50. Every partial payment returns to method selection.
                double restToPay = mOrder.getChargeTotal() - mOrder.getPaidTotal();
                String message = String.format(LocalizationManager.getString(R.string.self_checkout_partial_payment_message), Money.formatCurrency(restToPay));
                ICAlertDialog.success(message);
            }

            setState(STATE_PAYMENT_METHOD);
        }
    }

    //region Post-processing

    private List<PostPaymentsProcessing> mPostProcessingSteps;

    private void createPostProcessingStepsForOrder(DBOrder order) {
        // The list is rebuilt on each finalization; only Punchh adds a step here, so other
        // programs finalize with no steps.
        getPostProcessingSteps().clear();

        if (DBLoyaltyProgram.isPunchh()) {
            addPostProcessing(new PunchhComleteOrderProcessing(order));
        }
    }

    private void addPostProcessing(PostPaymentsProcessing task) {
        // At most one step per class is kept; a second task of the same class is dropped.
        for (PostPaymentsProcessing existingTask : getPostProcessingSteps()) {
            if (existingTask.getClass() == task.getClass()) {
                return;
            }
        }

        getPostProcessingSteps().add(task);
    }

    /**
     * Created lazily so callers never see null.
     */
    public List<PostPaymentsProcessing> getPostProcessingSteps() {
        if (mPostProcessingSteps == null) {
            mPostProcessingSteps = new ArrayList<>();
        }

        return mPostProcessingSteps;
    }

    /**
     * Steps run in insertion order; the first one not yet finished is returned.
     */
    private PostPaymentsProcessing getNextUnfinishedPostProcessing() {
        for (PostPaymentsProcessing task : getPostProcessingSteps()) {
            if (!task.isFinished()) {
                return task;
            }
        }

        return null;
    }

    /**
     * Steps run one at a time: each step's success callback marks it finished and calls this
     * method again, and onComplete runs once none remain. If the view is gone, the remaining steps
     * are skipped and onComplete runs immediately. The chain advances only through onSuccess.
     */
    private void performPostProcessing(@Nullable Runnable onComplete) {
        if (getView() == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        PostPaymentsProcessing processing = getNextUnfinishedPostProcessing();
        if (processing == null) {
            if (onComplete != null) {
                onComplete.run();
            }
            return;
        }

        processing.setOrder(mOrder);

        processing.setCallback(new Callback() {
            @Override
            public void onSuccess(Object data) {
                processing.setFinished(true);
                processing.setKeyInputHandler(null);
                performPostProcessing(onComplete);
            }
        });

        // A step with a page is pushed with its title and buttons and waits for the user; a step
        // without a page runs directly.
        ICFragment fragment = processing.getFragment();
        if (fragment != null) {
            Button rightButton = processing.getRightButton(getActivity());
            Button leftButton = processing.getLeftButton(getActivity());

            fragment.getNavigationItem().setTitle(processing.getTitle());
            fragment.getNavigationItem().setLeftButton(leftButton);
            fragment.getNavigationItem().setRightButton(rightButton);

            mNavigationFragment.pushFragmentAnimated(fragment, false);
            processing.onInit();
        } else {
            processing.execute();
        }
    }
    //endregion

    @Override
    public void onPaymentCancelled(DBPayment payment) {
        // Cancelling restores the checkout screen timeout and pops the payment wrapper, returning
        // to the page beneath it.
        resetTimeOut();
        mNavigationFragment.popFragmentAnimated(false);
    }

    private void resetTimeOut() {
        mTimeOut = mSelfCheckout.checkoutScreenTimeout;
        resetInactivityTimer();
    }

    private void finalizeOrder() {
        // Order: post-processing first, then the order is finalized and saved, kitchen tickets are
        // printed if kitchen devices are connected, and the receipt screen is shown.
        createPostProcessingStepsForOrder(mOrder);

        performPostProcessing(() -> {
            mOrder.finalizeAndSave();

            if(DeviceManager.hasConnectedKitchenDevices()) {
                OrderDetailsDialog.printReceiptForOrder(mOrder,
                        ReceiptSettings.RenderMode.KITCHEN_PRINT,
                        getFragmentManager());
            }

            setState(STATE_FINALIZE);
        });
    }

    @Override
    public void onCloseButtonPressed() {
        // The timer is stopped so it cannot request a second new order after the listener has
        // started one.
        stopInactivityTimer();

        if (getListener() != null) {
            getListener().onStartNewOrder();
        }
    }

    @Override
    public void onEmailButtonPressedWithEmail(String email) {
        DBOrderEmailReceipt.sendReceipt(mOrder, email);
    }

    @Override
    public void onPhoneButtonPressedWithPhone(String phone) {
        // The SMS receipt is only saved as a local record linked to the order by both its id and
        // its mobile id.
        DBOrderSmsReceipt smsReceipt = new DBOrderSmsReceipt();
        smsReceipt.phoneNumber = phone;
        smsReceipt.orderId = mOrder.id;
        smsReceipt.orderMobileId = mOrder.mobileId;
        smsReceipt.saveWithoutRelations();
    }

    @Override
    public void onOrderPrintButtonPressed() {
        // Prints a customer copy, in contrast to the kitchen render mode used during finalization.
        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PRINT, ReceiptSettings.ReceiptType.CUSTOMER_COPY);
        OrderDetailsDialog.printReceiptForOrder(mOrder, settings, getParentFragmentManager());
    }

    //region Order Reference
    private SelfOrderingTableNumberFragment mSelfOrderingTableNumberFragment;

    @Override
    public void onOrderReferenceEntered(String reference) {
        if (isOrderReferenceEnabled()) {
            if (TextUtils.isEmpty(reference) && mSelfOrderingTableNumberFragment != null) {
                reference = mSelfOrderingTableNumberFragment.getOrderReference();
            }

            mOrder.setOrderReference(reference);
            hideKeyboard();
        }

        finalizeOrder();
    }
    //endregion

    //region Events
    public interface EventListener extends ICFragment.EventListener {
        void onBackNavigation();
        void onStartNewOrder();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
    //endregion
}

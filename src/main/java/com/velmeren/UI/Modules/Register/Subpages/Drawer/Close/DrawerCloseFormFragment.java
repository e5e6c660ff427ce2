/*
 * Shows the form for closing a cash drawer, filling in the register's figures and the counted
 * cash, and handing cash error and close actions to the host through EventListener. onCreateView
 * returns an empty placeholder at once and inflates the real layout off the main thread; nothing
 * reloads, validates or converts until onFormContentInflated sets mIsContentInflated. Changes to
 * the drawer count or starting cash go through reloadData, which debounces into performReloadData.
 * That method computes totals on a background thread and writes them to the form items on the UI
 * thread. formToModel then copies the item values into the DBCashRegister.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Close;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.DrawerFormFragment;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleClickListener;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class DrawerCloseFormFragment extends DrawerFormFragment {
    /**
     * Delay for reloadData's debounce: calls closer together than this collapse into a single
     * reload.
     */
    private static final long RELOAD_DEBOUNCE_MS = 250L;

    /**
     * Filled lazily by getCashRegister unless the host supplies one through setCashRegister.
     */
    private DBCashRegister mCashRegister;
    private FinancialFormItem mDrawerCountTotal;
    private TextViewFormItem mOpenDateItem;
    private TextViewFormItem mEmployeeItem;
    private FinancialFormItem mStartingCashItem;
    private FinancialFormItem mTotalCashSalesItem;
    private FinancialFormItem mDrawerEntriesItem;
    private FinancialFormItem mExpectedCashItem;
    private FinancialFormItem mCashErrorItem;
    private FinancialFormItem mToBeLeftInDrawerItem;
    private FinancialFormItem mDepositAmountItem;
    private FinancialFormItem mCreditCardSalesItem;
    private FinancialFormItem mCheckTotalItem;
    private FinancialFormItem mExpectedChecksItem;
    private Button mPrintZReportAndCloseButton;
    private Button mCloseDrawerButton;
    private Button mCloseBatchButton;
    /**
     * Drawer total counted by the user; each reload reads it as the basis for cash error, amount
     * left and deposit.
     */
    private Double mTotalInDrawer = 0.0;
    /**
     * Holds 0 until the first reload or a user edit. While it is 0 or less, each reload falls back
     * to the register's startUpCash, so clearing the field to 0 restores the stored value.
     */
    private Double mStartingCash = 0.0;
    /**
     * Same rule as mStartingCash: while it is 0 or less, reloads take the check total from the
     * register's check sales.
     */
    private Double mTotalChecks = 0.0;
    private Double mLeaveInDrawer = 0.0;
    /**
     * False from onCreateView until the async layout is wired up, and again after onDestroyView.
     * The methods that touch form items return early while it is false.
     */
    private boolean mIsContentInflated;
    /**
     * Set in onDestroyView so an async inflation that finishes late is dropped instead of
     * attached.
     */
    private boolean mViewDestroyed;

    private FrameLayout mPlaceholder;

    /**
     * Views hidden or shown together by the full-drawer permission; cleared on each onCreateView
     * so no views from an earlier layout linger.
     */
    private List<View> mFullCashDrawerViews = new ArrayList<>();
    private final Handler mReloadHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel the pending reload by identity.
     */
    private final Runnable mReloadRunnable = this::performReloadData;

    public interface EventListener extends ICFragment.EventListener {
        void onFormViewReady();
        void onPrintZReportAndCloseDrawer(double cashError);
        void onPrintZReport(Callback<Void> callback);
        void onCloseDrawer(double cashError);
    }

    @Override
    public DrawerCloseFormFragment.EventListener getListener() {
        return (DrawerCloseFormFragment.EventListener) super.getListener();
    }

    /**
     * Asks for the active register only while the cached value is null, so a null result is
     * retried on the next call and leads performReloadData to skip the reload.
     */
    public DBCashRegister getCashRegister() {
        if (mCashRegister == null) {
            mCashRegister = DBCashRegister.getActiveCashRegister();
        }
        return mCashRegister;
    }

    public void setCashRegister(DBCashRegister cashRegister) {
        mCashRegister = cashRegister;
    }

    private View.OnClickListener onPrintZreportAndCloseListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            // Reports a cash error of 0 when the form has not been inflated yet.
            double cashError = mCashErrorItem != null ? mCashErrorItem.getValue() : 0;
            if (getListener() != null) {
                getListener().onPrintZReportAndCloseDrawer(cashError);
            }
        }
    };

    private View.OnClickListener onCloseDrawerButtonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            double cashError = mCashErrorItem != null ? mCashErrorItem.getValue() : 0;
            if (getListener() != null) {
                getListener().onCloseDrawer(cashError);
            }
        }
    };

    private View.OnClickListener onCloseBatchButtonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            closePaxBatch();
        }
    };

    /**
     * Asks for confirmation, then closes the batch on the default payment device and reports the
     * outcome in an alert. The operation listener is set before performOperation so the completion
     * callback is in place when the operation reports back. Without a default device, the progress
     * dialog is dismissed at once and the failure alert is shown.
     */
    private void closePaxBatch() {
        new CustomDialogBuilder(getActivity())
                .setTitle(R.string.pinpad_settings_close_batch)
                .setMessage(R.string.pinpad_close_batch_confirm)
                .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ICProgressDialog.show(R.string.please_wait, R.string.pinpad_closing_batch);
                        PaymentDevice defaultPaymentDevice  = DeviceManager.getDefaultPaymentDevice();

                        if (defaultPaymentDevice != null) {
                            defaultPaymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
                                @Override
                                public void onPinPadOperationCompleted(boolean success, String errorMessage, Object operationResponse) {
                                    ICProgressDialog.dismiss();

                                    if (success) {
                                        // On success, a message from the device takes precedence
                                        // over the generic success text.
                                        ICAlertDialog.success(errorMessage != null
                                                ? errorMessage
                                                : LocalizationManager.getString(R.string.pinpad_batch_closed));
                                    } else {
                                        ICAlertDialog.error(errorMessage != null
                                                ? errorMessage
                                                : LocalizationManager.getString(R.string.pinpad_batch_close_failed));
                                    }
                                }
                            });
                            defaultPaymentDevice.performOperation(PaymentDeviceController.DeviceOperation.BATCH_CLOSE, null);
                        } else {
                            ICProgressDialog.dismiss();
                            ICAlertDialog.error(LocalizationManager.getString(R.string.pinpad_batch_close_failed));
                        }
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets state because the fragment can create its view again after an earlier
        // onDestroyView.
        mIsContentInflated = false;
        mViewDestroyed = false;
        mFullCashDrawerViews.clear();
        mPlaceholder = new FrameLayout(inflater.getContext());
        mPlaceholder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The callback runs on the main thread once inflation finishes. The inflated view is not
        // attached by the inflater itself; onFormContentInflated adds it to the placeholder.
        new AsyncLayoutInflater(inflater.getContext()).inflate(
                R.layout.fragment_drawer_close_form,
                mPlaceholder,
                (inflatedView, resId, parent) -> onFormContentInflated(inflatedView)
        );
        return mPlaceholder;
    }

    private void onFormContentInflated(View view) {
        // Ignores a late result if the view was destroyed or the fragment lost its activity while
        // inflating.
        if (mViewDestroyed || mPlaceholder == null || getActivity() == null) {
            return;
        }
        mPlaceholder.addView(view);
        mDrawerCountTotal = (FinancialFormItem) view.findViewById(R.id.drawerCountTotal);
        mOpenDateItem = (TextViewFormItem) view.findViewById(R.id.openDateItem);
        mEmployeeItem = (TextViewFormItem) view.findViewById(R.id.employeeItem);
        mStartingCashItem = (FinancialFormItem) view.findViewById(R.id.startingCashItem);
        mTotalCashSalesItem = (FinancialFormItem) view.findViewById(R.id.totalCashSalesItem);
        mDrawerEntriesItem = (FinancialFormItem) view.findViewById(R.id.drawerEntriesItem);
        mExpectedCashItem = (FinancialFormItem) view.findViewById(R.id.expectedCashItem);
        mCashErrorItem = (FinancialFormItem) view.findViewById(R.id.cashErrorItem);
        mToBeLeftInDrawerItem = (FinancialFormItem) view.findViewById(R.id.toBeLeftInDrawerItem);
        mDepositAmountItem = (FinancialFormItem) view.findViewById(R.id.depositAmountItem);
        mCreditCardSalesItem = view.findViewById(R.id.creditCardSalesItem);
        mExpectedChecksItem = view.findViewById(R.id.expectedChecksItem);
        mCheckTotalItem = (FinancialFormItem) view.findViewById(R.id.checkTotalItem);
        mPrintZReportAndCloseButton = (Button) view.findViewById(R.id.printZReportAndCloseButton);
        mCloseDrawerButton = (Button) view.findViewById(R.id.closeDrawerButton);
        mCloseBatchButton = (Button) view.findViewById(R.id.closeBatchButton);

        // Only these four items get the fragment manager here: drawer count, starting cash, amount
        // left in drawer and check total.
        mDrawerCountTotal.setFragmentManager(getFragmentManager());
        mStartingCashItem.setFragmentManager(getFragmentManager());
        mToBeLeftInDrawerItem.setFragmentManager(getFragmentManager());
        mCheckTotalItem.setFragmentManager(getFragmentManager());

        mPrintZReportAndCloseButton.setOnClickListener(onPrintZreportAndCloseListener);
        mCloseDrawerButton.setOnClickListener(onCloseDrawerButtonClickListener);
        mCloseBatchButton.setOnClickListener(onCloseBatchButtonClickListener);

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        boolean batchCloseOperationSupported = paymentDevice != null &&
                paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.BATCH_CLOSE);
        // The batch button appears only when a default device exists and reports BATCH_CLOSE as
        // supported.
        mCloseBatchButton.setVisibility(batchCloseOperationSupported ? View.VISIBLE : View.GONE);

        // permission code for modifying the drawer count
        mDrawerCountTotal.setInEditableState(
                DBEmployee.hasPermissionForCurrentUser(1131)
        );

        // Everything in this list shares one visibility, applied in updateViewsVisibility.
        mFullCashDrawerViews.add(view.findViewById(R.id.drawer_balance_label));
        mFullCashDrawerViews.add(mStartingCashItem);
        mFullCashDrawerViews.add(mTotalCashSalesItem);
        mFullCashDrawerViews.add(mDrawerEntriesItem);
        mFullCashDrawerViews.add(mExpectedCashItem);
        mFullCashDrawerViews.add(mCashErrorItem);
        mFullCashDrawerViews.add(mToBeLeftInDrawerItem);
        mFullCashDrawerViews.add(mDepositAmountItem);

        Form form = view.findViewById(R.id.form);
        setForm(form);
        if (form != null && shouldSetFocusOnForm()) {
            form.setFocus(getActivity());
        }

        // Set before updateViewsVisibility and the listener call, because both that method and
        // reloadData return early while the flag is false.
        mIsContentInflated = true;
        updateViewsVisibility();
        DrawerCloseFormFragment.EventListener listener = getListener();
        if (listener != null) {
            // Called last so the host sees a fully wired form, for example when it calls
            // reloadData or validateItemValues.
            listener.onFormViewReady();
        }
    }

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        super.observeBroadcasts(isObserving);
        // Listens for permission-rule changes so the full-drawer section is shown or hidden again
        // without rebuilding the view.
        BroadcastManager.observeBroadcasts(isObserving,
                mAccessPermissionRulesChangeReceiver,
                IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
    }

    private BroadcastReceiver mAccessPermissionRulesChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViewsVisibility();
        }
    };

    /**
     * Does nothing before inflation; onFormContentInflated calls it once the list is filled.
     */
    private void updateViewsVisibility() {
        if (!mIsContentInflated) {
            return;
        }
        // permission code for viewing the full cash drawer details
        int visibility = DBEmployee.hasPermissionForCurrentUser(209) ? View.VISIBLE : View.GONE;

        for (View view : mFullCashDrawerViews) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void reloadData() {
        if (!mIsContentInflated || getView() == null) {
            return;
        }
        // Cancelling before posting makes only the last call in a burst run, 250 ms after it.
        mReloadHandler.removeCallbacks(mReloadRunnable);
        mReloadHandler.postDelayed(mReloadRunnable, RELOAD_DEBOUNCE_MS);
    }

    /**
     * Runs from the debounce. It checks inflation, the register and the view again because any of
     * them may have changed during the delay.
     */
    private void performReloadData() {
        if (!mIsContentInflated) {
            return;
        }
        DBCashRegister cashRegister = getCashRegister();
        if (cashRegister == null || getView() == null) {
            return;
        }
        // Register queries run off the UI thread; the instance fields are read as they stand when
        // this task runs.
        ThreadsHelper.runOnBackground(() -> {
            DBEmployee employeeOpened = cashRegister.getEmployee();
            double startingCash = mStartingCash > 0
                    ? mStartingCash
                    : cashRegister.startUpCash;
            double checkTotal = mTotalChecks > 0
                    ? mTotalChecks
                    : cashRegister.getTotalCheckSales();
            // The amount to leave is the starting cash, capped at the drawer total. With 100
            // starting cash and 450 counted, 100 is left; with 80 counted, only 80 is left. Every
            // reload replaces any edited leave amount with this value.
            double leaveInDrawer = startingCash > mTotalInDrawer ? mTotalInDrawer : startingCash;

            String openDate = cashRegister.getFormattedOpenDate();
            double totalCashSales = cashRegister.getTotalCashSales();
            double creditCardSales = cashRegister.getTotalCreditCardSales();
            double drawerEntries = cashRegister.getTotalDrawerEntries();
            double expectedCash = Money.roundToCents(cashRegister.getExpectedCash() + startingCash);
            double expectedChecks = cashRegister.getTotalCheckSales();
            // Counted cash minus starting cash minus the register's expected cash. With 450
            // counted, 100 starting and 320 expected, the error is 30. The expected-cash item
            // shows 420, that is 320 plus 100.
            double cashError = Money.roundToCents(mTotalInDrawer - startingCash - cashRegister.getExpectedCash());
            // With the numbers above, the deposit is 450 - 100 = 350. With 80 counted, it is 80 -
            // 80 = 0.
            double suggestedDeposit = Money.roundToCents(mTotalInDrawer - leaveInDrawer);

            ThreadsHelper.runOnUiThread(() -> {
                // Drops the results if the view was destroyed while the background work ran.
                if (getView() == null) {
                    return;
                }
                // Stores the resolved values, so a later reload keeps a user-edited starting cash
                // or check total instead of falling back to the register.
                mStartingCash = startingCash;
                mTotalChecks = checkTotal;
                mLeaveInDrawer = leaveInDrawer;

                mOpenDateItem.setValue(openDate);
                mEmployeeItem.setValue(employeeOpened != null
                        ? employeeOpened.fullName
                        : LocalizationManager.getString(R.string.employee_unknown));

                mDrawerCountTotal.setValue(mTotalInDrawer);
                mStartingCashItem.setValue(mStartingCash);
                mCheckTotalItem.setValue(mTotalChecks);
                mToBeLeftInDrawerItem.setValue(mLeaveInDrawer);

                mTotalCashSalesItem.setValue(totalCashSales);
                mCreditCardSalesItem.setValue(creditCardSales);
                mDrawerEntriesItem.setValue(drawerEntries);
                mExpectedCashItem.setValue(expectedCash);
                mExpectedChecksItem.setValue(expectedChecks);
                mCashErrorItem.setValue(cashError);
                // An error above 0 gets the "over" title; 0 and negative values get the "short"
                // title.
                mCashErrorItem.setTitle(LocalizationManager.getString(
                        cashError > 0 ? R.string.cash_error_over : R.string.cash_error_short));

                // do not display negative deposit amount. it can be possible if amount to be left is more than total drawer count
                mDepositAmountItem.setValue(Math.max(0, suggestedDeposit));
            });
        });
    }

    /**
     * Uses the cached or active register; see the overload for what is copied.
     */
    public DBCashRegister formToModel() {
        return formToModel(getCashRegister());
    }

    @Override
    public boolean validateItemValues(boolean showFailedStatus) {
        // Reports invalid before inflation so a host cannot accept a form whose items do not exist
        // yet.
        if (!mIsContentInflated || getForm() == null) {
            return false;
        }
        return super.validateItemValues(showFailedStatus);
    }

    /**
     * Before inflation it logs and returns the register unchanged. Otherwise it removes the
     * register from the cache, then overwrites its totals with the values shown in the form. It
     * stamps the close time and closing user and marks the record updated; saving is left to the
     * caller.
     */
    protected DBCashRegister formToModel(DBCashRegister cashRegister) {
        if (!mIsContentInflated) {
            LogManager.log("Drawer Close > formToModel called before form view ready");
            return cashRegister;
        }
        cashRegister.removeFromCache();
        cashRegister.startUpCash = mStartingCashItem.getValue();
        // Taken from the field rather than the drawer count item, so it holds the last total set
        // through setTotalInDrawer or an edit to the count.
        cashRegister.drawerCount = mTotalInDrawer;
        cashRegister.drawerCountDenominations = getDrawerDenominations();
        cashRegister.cashTotal = mTotalCashSalesItem.getValue();
        cashRegister.creditCardTotal = mCreditCardSalesItem.getValue();
        cashRegister.drawerEntries = mDrawerEntriesItem.getValue();
        cashRegister.expectedCashInDrawer = mExpectedCashItem.getValue();
        cashRegister.cashError = mCashErrorItem.getValue();
        cashRegister.amountLeftInDrawer = mToBeLeftInDrawerItem.getValue();
        cashRegister.amountToDeposit = mDepositAmountItem.getValue();
        cashRegister.expectedCheckTotal = mExpectedChecksItem.getValue();
        cashRegister.checkTotal = mCheckTotalItem.getValue();
        cashRegister.closeDateTime = DateUtil.sqlNow();
        cashRegister.closeEmployeeId = UserSession.getInstance().getCurrentUserId();

        cashRegister.markAsUpdated();
        return cashRegister;
    }

    @Override
    public void setTotalInDrawer(Double totalInDrawer) {
        // The super call runs even when the total is unchanged; only the reload is skipped.
        super.setTotalInDrawer(totalInDrawer);

        if (Double.compare(mTotalInDrawer, totalInDrawer) == 0) {
            // total has not changed, so we do not need to do anything
            return;
        }
        mTotalInDrawer = totalInDrawer;
        reloadData();
    }

    @Override
    public void onDestroyView() {
        // Flags are cleared and the pending reload is cancelled before super, so neither a late
        // inflation nor a queued reload touches the destroyed view.
        mViewDestroyed = true;
        mPlaceholder = null;
        mIsContentInflated = false;
        mReloadHandler.removeCallbacks(mReloadRunnable);
        super.onDestroyView();
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object value) {
        super.onFormItemValueChanged(item, value);

        // A changed drawer count goes through the debounced reload, which recalculates error,
        // leave amount and deposit together.
        if (item == mDrawerCountTotal) {
            Double newTotal = mDrawerCountTotal.getValue();

            // Returning here is harmless for the checks below, because the item can only be the
            // drawer count at this point.
            if (Double.compare(mTotalInDrawer, newTotal) == 0) {
                // total has not changed, so we do not need to do anything
                return;
            }
            mTotalInDrawer = newTotal;
            reloadData();
        }

        if (item == mToBeLeftInDrawerItem) {
            // Recalculates only the deposit, at once and without a reload. With 450 counted and
            // 500 to leave, the deposit is clamped to 0.
            double depositAmount = mTotalInDrawer - mToBeLeftInDrawerItem.getValue();
            // do not display negative deposit amount. it can be possible if amount to be left is more than total drawer count
            mDepositAmountItem.setValue(Math.max(0, depositAmount));
        }
        // A changed starting cash goes through the reload, since expected cash, cash error and the
        // amount left all depend on it.
        if (item == mStartingCashItem) {
            Double newStartingCash = mStartingCashItem.getValue();

            if (Double.compare(mStartingCash, newStartingCash) == 0) {
                // starting cash has not changed, so we do not need to do anything
                return;
            }
            mStartingCash = newStartingCash;
            reloadData();
        }
    }
}

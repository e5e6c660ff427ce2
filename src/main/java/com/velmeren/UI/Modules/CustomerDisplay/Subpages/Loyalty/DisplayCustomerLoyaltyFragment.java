/*
 * Runs the customer-display loyalty lookup: a phone number from the input child fragment starts a
 * search against the configured loyalty program, and the result moves one integer state that
 * invalidateView turns into child-fragment navigation and progress-bar visibility. The default
 * path searches customers through CustomerSearchSyncManager and, for Sumup, then fetches a
 * balance; the Punchh and Thanx paths call their own tasks. Each completion handler sets the
 * state, sends customer data through CustomerDisplayClient and, on most paths, reports the
 * selected customer to the listener. The sign-up child fragment reports presses, declines and
 * dismissals back here, and a delayed runnable posted on the view closes the welcome message.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder.OrderCustomerInfo;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhBalanceTask;
import com.velmeren.Syncronization.Specific.Punchh.PunchhManager;
import com.velmeren.Syncronization.Specific.Sumup.GetSumupBalanceTask;
import com.velmeren.Syncronization.Specific.Thanx.ThanxManager;
import com.velmeren.Syncronization.Specific.Thanx.ThanxUserTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayPhoneNumberInputFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public class DisplayCustomerLoyaltyFragment extends ICFragment implements
        DisplayPhoneNumberInputFragment.EventListener,
        DisplayLoyaltySignUpFragment.EventListener{

    /**
     * invalidateView maps each state except STATE_IN_PROGRESS to a child screen; STATE_IN_PROGRESS
     * has no case there, so it only hides the navigation container and shows the progress bar.
     */
    public static final int STATE_IN_PROGRESS = 0;
    public static final int STATE_PHONE_INPUT = 1;
    public static final int STATE_LOYALTY_SIGN_UP = 2;
    public static final int STATE_LOYALTY_SUCCESS = 3;
    public static final int STATE_LOYALTY_INFO = 4;
    public static final int STATE_LOYALTY_ERROR = 5;

    /**
     * Source-retained marker for ints holding one of the STATE_ constants; it lists no values, so
     * nothing restricts which ints are passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    private View mNavigationContainer;
    private View mProgressBar;

    /**
     * Child fragments are created once per instance and reused, which lets pushFragment compare
     * the top fragment by identity and skip pushing the same instance twice.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final DisplayPhoneNumberInputFragment mPhoneNumberInputFragment = new DisplayPhoneNumberInputFragment();
    private final DisplayLoyaltySignUpFragment mSignUpFragment = new DisplayLoyaltySignUpFragment();

    private @State int mState = STATE_PHONE_INPUT;
    private OrderInfo mOrderInfo;

    /**
     * Non-null only while a default-program search runs; every completion branch of
     * mCustomersSearchCallback sets it back to null, and cancelCurrentSearch aborts it.
     */
    private CustomerSearchSyncManager mCustomerSearchSyncManager;
    /**
     * Read by callbacks that complete later; onPhoneEntered overwrites it, so a late callback uses
     * the most recent number.
     */
    private String mLastSearchedPhoneNumber;

    /**
     * Posted by dismissAfter; it resets to phone input before telling the listener, so the screen
     * is back at input when the welcome message closes.
     */
    private final Runnable mOnCloseWelcomeMessageRunnable = new Runnable() {
        @Override
        public void run() {
            reset();
            if (getListener() != null) {
                getListener().onCloseWelcomeMessage();
            }
        }
    };

    private final Callback<Object> mCustomersSearchCallback = new Callback<Object>() {
        @Override
        public void onSuccess(Object object) {
            // The searched customer is read back from the local database by phone rather than
            // taken from the callback argument, and the parent-or-self record is what gets
            // reported and sent below.
            DBCustomer foundCustomer = DBCustomer.findByCellPhone(String.valueOf(mLastSearchedPhoneNumber));
            final DBCustomer customer = foundCustomer != null ? foundCustomer.getParentOrSelf() : null;

            // For Sumup the balance is fetched even without a local customer, passing a null id
            // and the phone number; a null LoyaltyInfo means no account, so the sign-up prompt is
            // shown.
            if (DBLoyaltyProgram.isSumup()) {
                new GetSumupBalanceTask(customer != null ? customer.id : null, mLastSearchedPhoneNumber, true, new Callback<CustomerInfo.LoyaltyInfo>() {
                    @Override
                    public void onSuccess(CustomerInfo.LoyaltyInfo sumupLoyaltyInfo) {
                        if (sumupLoyaltyInfo == null) {
                            DisplayCustomerLoyaltyFragment.this.setState(STATE_LOYALTY_SIGN_UP);
                            mCustomerSearchSyncManager = null;
                            return;
                        }

                        // The null cast picks the Double constructor for an unknown customer.
                        OrderCustomerInfo customerInfo = customer == null ? new OrderCustomerInfo((Double) null) : new OrderCustomerInfo(new CustomerInfo(customer, null));
                        customerInfo.cellPhone = mLastSearchedPhoneNumber;
                        // setState redraws via invalidateView, which pushes the sign-up fragment
                        // in its existing-user state and schedules the automatic dismissal.
                        DisplayCustomerLoyaltyFragment.this.setState(STATE_LOYALTY_INFO);

                        CustomerInfo orderCustomerInfo = customer == null ? new CustomerInfo(customerInfo) : new CustomerInfo(customer, customerInfo);
                        orderCustomerInfo.setLoyaltyInfo(sumupLoyaltyInfo);

                        if (getListener() != null) {
                            getListener().onCustomerSelected(orderCustomerInfo);
                        }

                        // A known customer is sent as the database record, an unknown one only as
                        // the built info with the phone number.
                        if (customer == null) {
                            CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, customerInfo);
                        } else {
                            CustomerDisplayClient.getInstance().sendCustomer(mOrderInfo, customer);
                        }
                        mSignUpFragment.setCustomerInfo(orderCustomerInfo);
                        mCustomerSearchSyncManager = null;
                    }

                    @Override
                    public void onError(Exception e) {
                        ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);
                        DisplayCustomerLoyaltyFragment.this.setState(STATE_PHONE_INPUT);
                        mCustomerSearchSyncManager = null;
                    }
                }).execute();
            } else {
                // Outside Sumup, a phone with no local customer goes straight to the sign-up
                // prompt.
                if (customer == null) {
                    DisplayCustomerLoyaltyFragment.this.setState(STATE_LOYALTY_SIGN_UP);
                    mCustomerSearchSyncManager = null;
                    return;
                }

                DisplayCustomerLoyaltyFragment.this.setState(STATE_LOYALTY_INFO);

                CustomerInfo info = new CustomerInfo(customer, null);

                if (getListener() != null) {
                    getListener().onCustomerSelected(info);
                }
                CustomerDisplayClient.getInstance().sendCustomer(mOrderInfo, customer);
                mSignUpFragment.setCustomerInfo(info);
                mCustomerSearchSyncManager = null;
            }
        }

        @Override
        public void onError(Exception e) {
            ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);
            DisplayCustomerLoyaltyFragment.this.setState(STATE_PHONE_INPUT);
            mCustomerSearchSyncManager = null;
        }
    };

    private final TaskWithResultCompletionListener<PunchhManager.BalanceResponse> mPunchhCallback = new TaskWithResultCompletionListener<PunchhManager.BalanceResponse>() {
        @Override
        public void onCompleted(ICJsonTask task, boolean success, String error, PunchhManager.BalanceResponse response) {
            // Without a response or a received customer the error screen is shown; past this check
            // a failed call still shows the customer, only without loyalty info and with the error
            // toasted.
            if (response == null || response.receivedCustomer == null) {
                setState(STATE_LOYALTY_ERROR);
                return;
            }

            DBCustomer customer = response.receivedCustomer;
            // The received customer is stored locally only when no record with its id exists yet.
            DBCustomer localCustomer = SyncableEntity.findById(DBCustomer.class, customer.id);
            if (localCustomer == null) {
                customer.saveWithoutRelations();
            }

            OrderCustomerInfo customerInfo = new OrderCustomerInfo(new CustomerInfo(customer, null));
            customerInfo.cellPhone = mLastSearchedPhoneNumber;
            DisplayCustomerLoyaltyFragment.this.setState(STATE_LOYALTY_INFO);

            CustomerInfo orderCustomerInfo = new CustomerInfo(customer, customerInfo);
            if (success) {
                orderCustomerInfo.setLoyaltyInfo(response.loyaltyInfo);
            } else {
                ICAlertDialog.toastError(error);
            }

            if (getListener() != null) {
                getListener().onCustomerSelected(orderCustomerInfo);
            }

            // The info sent to the display is rebuilt from orderCustomerInfo after its loyalty
            // info was set, and tagged with the customer id.
            customerInfo = new OrderCustomerInfo(orderCustomerInfo);
            customerInfo.customerId = customer.id;
            CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, customerInfo);
            mSignUpFragment.setCustomerInfo(orderCustomerInfo);
        }
    };

    private final TaskWithResultCompletionListener<ThanxManager.UserResponse> mThanxCallback = new TaskWithResultCompletionListener<ThanxManager.UserResponse>() {
        @Override
        public void onCompleted(ICJsonTask task, boolean success, String error, ThanxManager.UserResponse response) {
            // On failure the error is only logged and shown as the error screen; on success the
            // display and sign-up fragment get the info, but the listener gets no
            // onCustomerSelected call on this path.
            if (!success) {
                setState(STATE_LOYALTY_ERROR);
                LogManager.log(error);
            } else {
                DisplayCustomerLoyaltyFragment.this.setState(STATE_LOYALTY_INFO);
                OrderCustomerInfo customerInfo = new OrderCustomerInfo(response);
                CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, customerInfo);
                mSignUpFragment.setCustomerInfo(new CustomerInfo(customerInfo));
            }
        }
    };

    /**
     * The order info accompanies every CustomerDisplayClient call made here and is shared with the
     * sign-up fragment.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        mSignUpFragment.setOrderInfo(orderInfo);
    }

    /**
     * The search is cancelled even without a view; with no view the state is left as it was.
     * Removing the runnable keeps a pending dismissal from firing after the reset.
     */
    public void reset() {
        cancelCurrentSearch();
        View view = getView();
        if (view == null) {
            return;
        }
        view.removeCallbacks(mOnCloseWelcomeMessageRunnable);
        setState(STATE_PHONE_INPUT);
    }

    public void setShowCloseButton(boolean showCloseButton) {
        mPhoneNumberInputFragment.setShowCloseButton(showCloseButton);
    }

    private void cancelCurrentSearch() {
        if (mCustomerSearchSyncManager != null) {
            mCustomerSearchSyncManager.abort();
            mCustomerSearchSyncManager = null;
        }
    }

    /**
     * The activity notification goes out only on a change into phone input, so repeated calls do
     * not resend it, while invalidateView runs every time and redraws.
     */
    private void setState(@State int state) {
        if (mState != state && state == STATE_PHONE_INPUT) {
            CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
        }
        mState = state;
        invalidateView();
    }

    public @State int getState() {
        return mState;
    }

    /**
     * Removing before posting keeps at most one dismissal pending; the delay is in milliseconds,
     * and nothing happens without a view.
     */
    private void dismissAfter(int time) {
        View view = getView();
        if (view != null) {
            view.removeCallbacks(mOnCloseWelcomeMessageRunnable);
            view.postDelayed(mOnCloseWelcomeMessageRunnable, time);
        }
    }

    private void showLoyaltySignUp() {
        pushFragment(mSignUpFragment);
        // The sign-up fragment's own state numbers are passed as literals: 0 here for the prompt,
        // 4 for the error, 1 and 3 for the success variants.
        mSignUpFragment.setState(0);
    }

    private void showLoyaltyError() {
        pushFragment(mSignUpFragment);
        mSignUpFragment.setState(4);
    }

    public void showLoyaltySuccess(boolean isNewUser) {
        pushFragment(mSignUpFragment);
        mSignUpFragment.setState(isNewUser ? 1 : 3);
        // New users see the message twice as long: with a duration of 5000, a new user is
        // dismissed after 10000 ms and an existing one after 5000 ms.
        int duration =  DBCustomerDisplay.getLoyaltyDuration();
        dismissAfter(isNewUser ? duration * 2 : duration);
    }

    /**
     * A null info clears the stored phone number, returns to input, and sends an empty info with
     * the sign-up-confirmed flag set.
     */
    public void showLoyaltyInfo(CustomerInfo customerInfo) {
        mSignUpFragment.setCustomerInfo(customerInfo);
        if (customerInfo == null) {
            mLastSearchedPhoneNumber = null;
            reset();
            notifyLoyaltyInfoChanged(null);
        } else {
            setState(STATE_LOYALTY_INFO);
        }
    }

    /**
     * reset runs first to cancel any search and pending dismissal; if there is no view it skips
     * its own state change, and the in-progress state is recorded anyway.
     */
    public void showLoading() {
        reset();
        setState(STATE_IN_PROGRESS);
    }

    /**
     * Relies on onCreateView having set both views; callers reach it only through invalidateView,
     * which checks for a view, and onResume.
     */
    private void showProgressBar(boolean show) {
        mNavigationContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is set on every push so the child reports to this fragment even when it is
     * already on top.
     */
    private void pushFragment(ICFragment fragment) {
        fragment.setListener(this);
        if (mNavigationFragment.getTopFragment() != fragment) {
            mNavigationFragment.pushFragmentAnimated(fragment, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_loyalty, container, false);

        mNavigationContainer = view.findViewById(R.id.loyalty_container);
        mProgressBar = view.findViewById(R.id.loyalty_progress_bar);

        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);
        mNavigationFragment.setBackgroundColor(Color.TRANSPARENT);

        // On first creation the phone input becomes the root; when the view is recreated the
        // existing stack is popped back to that root instead.
        if (mNavigationFragment.getFragments().empty()) {
            pushFragment(mPhoneNumberInputFragment);
        } else {
            mNavigationFragment.popToRootFragmentAnimated(false);
        }

        // replace attaches the navigation fragment to the freshly inflated container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.loyalty_container, mNavigationFragment).commit();
        return view;
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // The phone input is cleared on every redraw, whatever the new state.
        mPhoneNumberInputFragment.clear();

        switch (mState) {
            case STATE_PHONE_INPUT:
                mPhoneNumberInputFragment.invalidate();
                mNavigationFragment.popToRootFragmentAnimated(false);
                break;
            case STATE_LOYALTY_SIGN_UP:
                showLoyaltySignUp();
                break;
            case STATE_LOYALTY_SUCCESS:
                showLoyaltySuccess(true);
                break;
            case STATE_LOYALTY_INFO:
                showLoyaltySuccess(false);
                break;
            case STATE_LOYALTY_ERROR:
                showLoyaltyError();
                break;
        }

        showProgressBar(mState == STATE_IN_PROGRESS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the progress bar with the stored state on resume without a full redraw.
        showProgressBar(mState == STATE_IN_PROGRESS);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible, by either callback, always restarts the flow at phone input.
        if (!hidden) {
            setState(STATE_PHONE_INPUT);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setState(STATE_PHONE_INPUT);
        }
    }

    @Override
    public void onPhoneEntered(String phoneNumber) {
        // Shorter input is ignored with no state change: a nine-digit number such as 555123456
        // does nothing.
        if (phoneNumber.length() < 10) {
            return;
        }

        mLastSearchedPhoneNumber = phoneNumber;
        setState(STATE_IN_PROGRESS);

        // Programs are checked in this order; only the fallback uses the local customer search.
        if (DBLoyaltyProgram.isSynergy()) {
            handleSynergyLogin();
        } else if (DBLoyaltyProgram.isThanx()) {
            handleThanxLogin();
        } else if (DBLoyaltyProgram.isPunchh()) {
            handlePunchhLogin();
        } else {
            handleDefaultLogin();
        }
    }

    private void handleSynergyLogin() {
        // No lookup is made; the state stays in progress until showLoyaltyInfo, showLoading or a
        // reset changes it.
        notifyLoyaltyInfoChanged(null);
    }

    private void handleThanxLogin() {
        ThanxManager.UserRequest request = new ThanxManager.UserRequest();
        request.setCellphone(mLastSearchedPhoneNumber);
        new ThanxUserTask(request, mThanxCallback).execute();
    }

    private void handlePunchhLogin() {
        // Punchh is queried by phone number only; the other arguments are passed as null.
        new PunchhBalanceTask(null, null, mLastSearchedPhoneNumber, null, mPunchhCallback).execute();
    }

    private void handleDefaultLogin() {
        // In the customer-display configuration all local customers are deleted first, so the
        // later lookup by phone can only find records from this search.
        if (Settings.isCustomerDisplayAppConfig()){
            new Delete().from(DBCustomer.class).execute();
        }

        // Any earlier search is aborted so its callback cannot overwrite this one's result.
        cancelCurrentSearch();
        Map<String, Object> searchParams = CustomerSearchTask.prepareParams(mLastSearchedPhoneNumber, CustomerSearchTask.SearchFilter.Phone);
        mCustomerSearchSyncManager = CustomerSearchSyncManager.performCustomerSearch(searchParams, mCustomersSearchCallback);
    }

    /**
     * A null argument becomes an empty info; the phone number and sign-up-confirmed flag are then
     * set, and the sign-up fragment's customer is cleared.
     */
    private void notifyLoyaltyInfoChanged(OrderCustomerInfo customerInfo) {
        if (customerInfo == null) {
            customerInfo = new OrderCustomerInfo();
        }
        customerInfo.cellPhone = mLastSearchedPhoneNumber;
        customerInfo.loyaltySignUpOnCDConfirmed = true;

        if (getListener() != null) {
            getListener().onCustomerSelected(new CustomerInfo(customerInfo));
        }

        CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, customerInfo);
        mSignUpFragment.setCustomerInfo(null);
    }

    @Override
    public void onPhoneEntering() {
        // false while the number is typed, true when the flow returns to or leaves phone input.
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, false);
    }

    @Override
    public void onClosePhoneNumberInput() {
        if (getListener() != null) {
            getListener().onCloseLoyalty();
        }
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
    }

    @Override
    public void onLoyaltySignUpPressed() {
        // The new-user success screen is shown first, which schedules dismissal after twice the
        // loyalty duration.
        setState(STATE_LOYALTY_SUCCESS);

        // Sumup sends a null balance; other programs start a new member at 0.0.
        Double balance = 0.0;
        if (DBLoyaltyProgram.isSumup()) {
            balance = null;
        }

        notifyLoyaltyInfoChanged(new OrderCustomerInfo(balance));
    }

    @Override
    public void onLoyaltySignUpDeclined() {
        setState(STATE_PHONE_INPUT);
        // An empty info clears the customer on the display before activity is reported.
        CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, new OrderCustomerInfo());
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
    }

    @Override
    public void onLoyaltySignUpDismiss() {
        // Zero delay posts the close runnable at once, so the reset and welcome-message close run
        // on the next loop pass.
        dismissAfter(0);
    }

    /***********************************************************************************************
     * Event Listener Interface
     **********************************************************************************************/

    @Override
    public EventListener getListener() {
        // The cast fails if the set listener does not implement this fragment's EventListener.
        return (DisplayCustomerLoyaltyFragment.EventListener)super.getListener();
    }

    /**
     * Implemented by the host to close the welcome message, close loyalty and receive the selected
     * customer.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCloseWelcomeMessage();
        void onCloseLoyalty();
        void onCustomerSelected(CustomerInfo customerInfo);
    }
}

/*
 * Drives a customer-facing display screen from order snapshots that arrive as a sticky broadcast,
 * choosing which child screen to show in the content area and whether to show a loyalty panel on
 * the right. onOrderInfoReceived compares each snapshot with the previous one to reset loyalty,
 * receipt and memorable-moment state, then stores it and calls invalidateView. invalidateView only
 * renders while the view exists and DisplayNetworkingService is bound, so binding in onViewCreated
 * and the service callback are what trigger the first real render. Customer choices made on child
 * screens are sent back through the CustomerDisplayClient singleton, and the screen then waits for
 * the next snapshot. Memorable moments are fetched for a newly attached customer, shown by
 * temporarily overriding the stored register state, and the saved state is restored once they have
 * been shown.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.Update.UpdateHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.MemorableMomentsGetTask;
import com.velmeren.Syncronization.Specific.MemorableMomentsPutTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayMessageFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayOrderCompleteFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayReceiptFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplaySignatureFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayStartFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty.DisplayCustomerLoyaltyFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register.DisplayProductOfferFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register.DisplayRegisterMasterFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Charity.CharityFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.MemorableMoments.MemorableMomentFragment;
import com.velmeren.UI.Shared.Tips.TipsFragment;
import com.velmeren.UI.Shared.Waivers.WaiverFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the event listener for every child screen and as the ServiceConnection for the
 * networking service, so most callbacks below either forward a choice to the client or rerun
 * invalidateView.
 */
public class CustomerDisplayFragment
        extends ModuleDetailFragment
        implements TipsFragment.EventListener, CharityFragment.EventListener,
        WaiverFragment.EventListener, DisplayCustomerLoyaltyFragment.EventListener,
        DisplayNetworkingService.EventListener, DisplayRegisterMasterFragment.EventListener,
        DisplayReceiptFragment.EventListener, DisplaySignatureFragment.EventListener, MemorableMomentFragment.EventListener, ServiceConnection {

    /**
     * Last accepted snapshot; null until the first broadcast. It is compared by order id to detect
     * a new order, and onCustomerSelected and the memorable-moment flow change it in place.
     */
    private OrderInfo mOrderInfo;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; invalidateView does
     * nothing while it is null.
     */
    private DisplayNetworkingService mNetworkingService;
    /**
     * Replaced by showLoyaltyFragment whenever the view is created or a new order arrives, so the
     * instance made here is only used until then.
     */
    private DisplayCustomerLoyaltyFragment mLoyaltyFragment = new DisplayCustomerLoyaltyFragment();
    /**
     * Recreated for every new order so the register screen starts fresh; reusing one instance
     * within an order lets showFragment skip redundant replaces.
     */
    private DisplayRegisterMasterFragment mRegisterMasterFragment = new DisplayRegisterMasterFragment();
    /**
     * Requested visibility of the loyalty panel; the panel is actually shown only if
     * DBCustomerDisplay.showNumberPad() also returns true.
     */
    private boolean mLoyaltyVisible;
    /**
     * Set once a receipt option is chosen; cleared when a new order arrives or the state leaves
     * RECEIPT.
     */
    private boolean mReceiptOptionSelected;
    private View mRightContainerLayout;
    private View mProgressLayout;

    /**
     * Instance identity is used by showFragment to skip repeat transactions and by the instanceof
     * checks in invalidateView.
     */
    private ICFragment mCurrentFragment;

    private UpdateHelper mUpdateHelper;
    /**
     * True while fetched memorable moments are waiting to be shown; it suppresses the signature,
     * receipt, message and register screens.
     */
    private boolean mShouldShowMemorableMoments;
    /**
     * Register state saved when moments take over, restored in memorableMomentsShowed.
     */
    private CustomerDisplayServer.State mLastRegisterState;
    private List<MemorableMomentsGetTask.Moment> mMemorableMoments = new ArrayList<>();

    /**
     * Font scale read when the view was created; the settings receiver compares against it to
     * decide whether to rebuild.
     */
    private int mCurrentFontScaleId;

    /**
     * Static, so loyalty visibility survives a view rebuild: it is written on disconnect and read
     * back on the next connect.
     */
    private static boolean sLoyaltyVisibleCache = false;

    /**
     * Dismissing an update dialog can bring back the system bars, so fullscreen mode is reapplied.
     */
    private DialogInterface.OnDismissListener mOnAlertDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            restoreFullscreenMode();
        }
    };

    /**
     * Normal path for broadcast snapshots: memorable moments are only requested when the customer
     * actually changes.
     */
    private void onOrderInfoReceived(OrderInfo orderInfo) {
        this.onOrderInfoReceived(orderInfo, false);
    }

    /**
     * All change flags are computed against the previous mOrderInfo before it is replaced, so the
     * assignment near the end must stay after them.
     */
    private void onOrderInfoReceived(OrderInfo orderInfo, boolean forceMmShowing) {
        LogManager.logWithPrefix("CD", "Received state: %s for order: %s (finalized: %s)", orderInfo.getRegisterState(), orderInfo.getOrderId(), orderInfo.isIsFinalized());

        // True when there is no previous snapshot or its id differs, e.g. previous id "A" and new
        // id "B".
        boolean orderDidChange = (mOrderInfo == null || mOrderInfo.getOrderId() == null || !mOrderInfo.getOrderId().equals(orderInfo.getOrderId()));

        // Once an order has been shown, a finalized snapshot for a different order is dropped and
        // the current screen stays. The very first snapshot is accepted even when finalized.
        if (orderDidChange && mOrderInfo != null && orderInfo.isIsFinalized()) {
            LogManager.logWithPrefix("CD", "Order is finalized, update ignored.");
            return;
        }

        CustomerInfo customerInfo = orderInfo.getCustomerInfo();

        CustomerDisplayServer.State registerState = orderInfo.getRegisterState();

        // mOrderInfo cannot be null here: orderDidChange is true in that case and short-circuits.
        // Only presence is compared, so adding or removing a customer counts but switching
        // customers does not.
        boolean customerSelectionDidChange = orderDidChange || (mOrderInfo.getCustomerInfo() == null) != (customerInfo == null);

        if (customerSelectionDidChange) {
            mLoyaltyFragment.reset();
        }

        // A new order gets a fresh register screen and a fresh loyalty panel instance.
        if (orderDidChange) {
            mRegisterMasterFragment = new DisplayRegisterMasterFragment();
            showLoyaltyFragment();
        }

        // During SALE the panel opens when no customer is attached and closes when one is; this is
        // skipped while the loyalty fragment reports state 3.
        if (customerSelectionDidChange && registerState == CustomerDisplayServer.State.SALE && mLoyaltyFragment.getState() != 3) {
            setLoyaltyVisibility(customerInfo == null);
        }

        // A receipt choice only persists while the same order stays in RECEIPT.
        if (orderDidChange || registerState != CustomerDisplayServer.State.RECEIPT) {
            mReceiptOptionSelected = false;
        }

        // Removing the customer from the order cancels any pending memorable moments.
        if (mOrderInfo != null && mOrderInfo.getCustomerInfo() != null && customerInfo == null) {
            mShouldShowMemorableMoments = false;
        }

        // && binds tighter than ||: true when a valid customer appears with a selection change, or
        // when both snapshots have customers with different ids, e.g. previous id 5 and new id 7.
        final boolean customerDidChange = customerSelectionDidChange && customerInfo != null && customerInfo.isValidCustomer() || customerInfo != null && mOrderInfo != null && mOrderInfo.getCustomerInfo() != null && !Objects.equals(customerInfo.getCustomerId(), mOrderInfo.getCustomerInfo().getCustomerId());
        // forceMmShowing comes from onCustomerSelected, where the change flags above cannot detect
        // the new customer.
        if ((forceMmShowing || customerDidChange) && orderInfo.hasEnabledMemorableMoments()) {
            Callback<Void> momentRequestCallback = new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    // Runs asynchronously after the request completes, by which time mOrderInfo
                    // holds the stored snapshot. It saves the state captured here and switches the
                    // stored order to MEMORABLE_MOMENT so invalidateView shows the moments.
                    if (!mMemorableMoments.isEmpty()) {
                        mShouldShowMemorableMoments = true;
                        mLastRegisterState = registerState;
                        mOrderInfo.setRegisterState(CustomerDisplayServer.State.MEMORABLE_MOMENT);
                        invalidateView();
                    }
                }
            };
            requestMemorableMomentIfNeeded(customerInfo, momentRequestCallback);
        }

        // Stored only after every comparison against the previous snapshot is done.
        mOrderInfo = orderInfo;
        LogManager.performanceLog("CDF.onOrderInfoReceived before mLoyaltyFragment.setOrderInfo");
        mLoyaltyFragment.setOrderInfo(mOrderInfo);

        LogManager.performanceLog("CDF.onOrderInfoReceived before invalidateView");
        invalidateView();
        LogManager.performanceLog("CDF.onOrderInfoReceived after invalidateView");

        // Hides the spinner shown by the tip, charity and signature actions; a new snapshot is the
        // only thing that clears it.
        showProgressBar(false);
        LogManager.performanceLog("CDF.onOrderInfoReceived END");
    }

    /**
     * The fragment is reset only on an actual toggle. The flag is stored even before the view
     * exists; onViewCreated applies it later.
     */
    private void setLoyaltyVisibility(boolean visible) {
        if (visible != mLoyaltyVisible) {
            mLoyaltyVisible = visible;
            mLoyaltyFragment.reset();
        }

        if(mRightContainerLayout == null) {
            return;
        }

        visible = mLoyaltyVisible && DBCustomerDisplay.showNumberPad();

        mRightContainerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_customer_display_module, container, false);

        mRightContainerLayout = view.findViewById(R.id.right_container_layout);
        // Sizes the right panel's width to half its height, e.g. height 800 gives width 400. The
        // listener stays registered until the height is positive, so it retries on each layout
        // pass until the panel is laid out.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layoutParams = mRightContainerLayout.getLayoutParams();
                layoutParams.width = mRightContainerLayout.getHeight() / 2;
                mRightContainerLayout.setLayoutParams(layoutParams);

                if (getView() != null && mRightContainerLayout.getHeight() > 0) {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mProgressLayout = view.findViewById(R.id.progress_bar_layout);

        // Hides the navigation bar without animation and removes its divider for the full-screen
        // display.
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            navigationFragment.setNavigationBarHiddenAnimated(true, false);
            navigationFragment.showDivider(false);
        }

        showLoyaltyFragment();

        // The static update check runs only in the display app config. mUpdateHelper is
        // dereferenced by observeBroadcasts, so it must exist before broadcasts are observed.
        if(Settings.isDisplayAppConfig()) {
            UpdateHelper.checkForUpdates();
        }
        mUpdateHelper = new UpdateHelper(getActivity(), mOnAlertDialogDismissListener);

        final View hiddenView = view.findViewById(R.id.hiddenView);

        hiddenView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed outside the customer display
                // app config.
                if (!Settings.isCustomerDisplayAppConfig()) {
                    return false;
                }
                final InfoPopUpWindow popUpWindow = showInfoPopUp(hiddenView);

                // Close popup window after 10 seconds
                hiddenView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // showInfoPopUp returns null when the view is gone.
                        if (popUpWindow != null) {
                            popUpWindow.dismiss();
                        }
                    }
                }, 10000);

                return true;
            }
        });

        return view;
    }

    private void showLoyaltyFragment() {
        // Uses a new instance on every call. The listener is set right after commit, which only
        // schedules the transaction, so the fragment is not yet attached at that point.
        mLoyaltyFragment = new DisplayCustomerLoyaltyFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(com.velmeren.isskit.R.animator.fade_in, com.velmeren.isskit.R.animator.fade_out);
        transaction.replace(R.id.right_container, mLoyaltyFragment);
        transaction.addToBackStack(null);
        // Allowing state loss lets this run from broadcast and service callbacks after the state
        // has been saved.
        transaction.commitAllowingStateLoss();
        mLoyaltyFragment.setListener(this);
    }

    private void showFragment(ICFragment fragment) {
        // Only the same instance is skipped. invalidateView creates new instances for most
        // screens, so those always replace; the register fragment is reused within an order.
        if(mCurrentFragment == fragment) {
            return;
        }

        this.mCurrentFragment = fragment;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(com.velmeren.isskit.R.animator.fade_in, com.velmeren.isskit.R.animator.fade_out);
        transaction.replace(R.id.content_container, mCurrentFragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the stored loyalty visibility before the service connects and rendering starts.
        boolean visible = mLoyaltyVisible && DBCustomerDisplay.showNumberPad();
        mRightContainerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        mCurrentFontScaleId = DBCustomerDisplay.getFontScaleId();

        // The first real render happens in onServiceConnected once the binding completes.
        DisplayNetworkingService.bindToService(getActivity(), this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null component name marks a local teardown, so onServiceDisconnected also unbinds; a
        // system-initiated disconnect passes a name and skips unbinding.
        onServiceDisconnected(null);
    }

    private InfoPopUpWindow showInfoPopUp(View anchorView) {
        if (getView() == null) {
            return null;
        }
        InfoPopUpWindow infoPopUpWindow = new DisplayInfoPopUpWindow(getActivity(), getView());
        // The hosting activity must implement InfoPopUpWindow.EventListener, otherwise this cast
        // throws ClassCastException.
        infoPopUpWindow.setListener((InfoPopUpWindow.EventListener) getActivity());
        infoPopUpWindow.showAsDropDown(anchorView);

        return infoPopUpWindow;
    }

    @Override
    protected void observeBroadcasts(boolean observing) {
        // Sticky observation delivers the latest snapshot even if it was sent before observing
        // started.
        BroadcastManager.observeStickyBroadcast(observing, "CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE", mCustomerDisplayOrderInfoDidArriveReceiver);
        BroadcastManager.observeBroadcast(observing, "DOWNLOAD_PERMISSION_GRANTED", mUpdateHelper.mDownloadPermissionGrantedReceiver);
        BroadcastManager.observeBroadcasts(observing, mCustomerDisplaySettingsDidChange, "CUSTOMER_DISPLAY_TEXT_SCALE_DID_CHANGE");
    }

    private BroadcastReceiver mCustomerDisplayOrderInfoDidArriveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared so the same snapshot is not delivered again the next time observation
            // starts, e.g. after a reattach.
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE");

            OrderInfo orderInfo = (OrderInfo)intent.getSerializableExtra("CUSTOMER_DISPLAY_ORDER_INFO_KEY");
            onOrderInfoReceived(orderInfo);
        }
    };

    private final BroadcastReceiver mCustomerDisplaySettingsDidChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newFontScaleId = DBCustomerDisplay.getFontScaleId();

            // Other settings changes on this broadcast are ignored unless the font scale actually
            // changed.
            if (mCurrentFontScaleId == newFontScaleId) {
                return;
            }

            mCurrentFontScaleId = newFontScaleId;

            FragmentManager fm = getParentFragmentManager();
            // Detaching and reattaching, in two transactions, destroys and rebuilds this fragment's
            // view so the layouts inflate again with the new font scale. This also unbinds from the
            // service and binds to it again through onDestroyView and onViewCreated.
            fm.beginTransaction().detach(CustomerDisplayFragment.this).commitNow();
            fm.beginTransaction().attach(CustomerDisplayFragment.this).commitNow();
        }
    };

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LogManager.logWithPrefix("CD", "%s service connected, component name: %s", this, componentName);
        DisplayNetworkingService.DisplayConnectionBinder binder = (DisplayNetworkingService.DisplayConnectionBinder)iBinder;
        mNetworkingService = binder.getConnectionService();
        mNetworkingService.addListener(this);
        invalidateView();
        // Restores the panel visibility cached by the previous disconnect, for instance across the
        // font-scale rebuild.
        setLoyaltyVisibility(sLoyaltyVisibleCache);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        LogManager.logWithPrefix("CD", "%s service disconnected, component name: %s", this, componentName);
        if(componentName == null) {
            DisplayNetworkingService.unbindFromService(getActivity(), this);
        }
        if(mNetworkingService != null) {
            mNetworkingService.removeListener(this);
            mNetworkingService = null;
        }
        // Cached for the next connection, which may belong to a rebuilt view.
        sLoyaltyVisibleCache = mLoyaltyVisible;
    }

    public void invalidateView() {
        // Renders nothing until the activity, the view and the service are all present. The order
        // of precedence is: any non-zero networking state, then IDLE, then a modal screen, then
        // the register screen, then the start screen.
        if(getActivity() == null || getView() == null  || mNetworkingService == null) {
            return;
        }
        LogManager.performanceLog("CDF.invalidateView START");

        boolean networkingFragmentRequired = mNetworkingService.getState() != 0;
        boolean startFragmentRequired = (mOrderInfo != null && mOrderInfo.getRegisterState() == CustomerDisplayServer.State.IDLE);

        // Default for every path; switchToFragment overrides it when a screen is switched.
        mLoyaltyFragment.setShowCloseButton(true);

        // Already on the networking screen, so it is not recreated on every state change.
        if(networkingFragmentRequired && mCurrentFragment instanceof DisplayNetworkingFragment) {
            LogManager.performanceLog("CDF.invalidateView END (networking-no-switch)");
            return;
        }

        // Already idle on the start screen: only the loyalty panel is hidden, avoiding a new start
        // screen.
        if (!networkingFragmentRequired && startFragmentRequired && mCurrentFragment instanceof DisplayStartFragment) {
            setLoyaltyVisibility(false);
            LogManager.performanceLog("CDF.invalidateView END (idle-no-switch)");
            return;
        }

        if(networkingFragmentRequired) {
            switchToFragment(new DisplayNetworkingFragment(), false, true);
        } else if (startFragmentRequired) {
            switchToFragment(new DisplayStartFragment(), false, false);
        } else {

            // For example, TIPS with a tip already set gives no modal, so the register screen is
            // shown if the order has items or a customer. While moments are pending and nothing
            // else applies, the current screen stays.
            if (!showModalFragmentIfNeeded(mOrderInfo) && !showRegisterFragmentIfNeeded(mOrderInfo)) {
                if (!mShouldShowMemorableMoments) {
                    switchToFragment(new DisplayStartFragment(), true, false);
                }
            }
        }
        LogManager.performanceLog("CDF.invalidateView before restoreFullscreenMode");
        restoreFullscreenMode();
        LogManager.performanceLog("CDF.invalidateView END");
    }

    /**
     * Shows the screen, then sets panel visibility and the close button on the current loyalty
     * fragment.
     */
    private void switchToFragment(ICFragment fragment, boolean showLoyaltyFragment, boolean showCloseButton) {
        showFragment(fragment);
        setLoyaltyVisibility(showLoyaltyFragment);
        mLoyaltyFragment.setShowCloseButton(showCloseButton);
    }

    private void showProgressBar(boolean visible) {
        if (mProgressLayout == null) {
            return;
        }

        // The progress overlay is used only in the customer display app config.
        if (!Settings.isCustomerDisplayAppConfig()) {
            return;
        }

        mProgressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /*
    Restores system bars to fullscreen mode
     */
    private void restoreFullscreenMode() {
        if (getView() == null) {
            return;
        }

        // Reapplied after every render and after dialog dismissal, because transactions and
        // dialogs can bring the system bars back.
        ICDevice.showDeviceBars(getView(), ICDevice.fullScreenUiFlags(), true, false, null, null);
        getView().invalidate();
    }

    private boolean showRegisterFragmentIfNeeded(OrderInfo orderInfo) {
        // && binds tighter than ||: declines when there is no order, when the order has no items
        // and no customer, or while moments are pending. Detaching the listener stops the reused
        // register fragment from sending callbacks.
        if (orderInfo == null || orderInfo.getItemsInfo().isEmpty() && orderInfo.getCustomerInfo() == null || mShouldShowMemorableMoments) {
            mRegisterMasterFragment.setListener(null);
            return false;
        }

        // Only PAYMENT_METHODS forces the panel closed; in other states the panel is left as it
        // is.
        if(orderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_METHODS) {
            setLoyaltyVisibility(false);
        }

        mRegisterMasterFragment.setListener(this);
        showFragment(mRegisterMasterFragment);
        // mOrderInfo is the same object invalidateView passed in, because invalidateView always
        // passes mOrderInfo.
        mRegisterMasterFragment.setOrderInfo(mOrderInfo);

        return true;
    }

    private boolean showModalFragmentIfNeeded(OrderInfo orderInfo) {
        if (getView() == null || orderInfo == null) {
            return false;
        }

        // Register states are exclusive, so at most one branch below assigns fragment. A state
        // whose required data is missing returns false, and invalidateView falls back to the
        // register screen.
        ICFragment fragment = null;

        CustomerDisplayServer.State registerState = orderInfo.getRegisterState();
        if(registerState == CustomerDisplayServer.State.TIPS) {
            // A non-zero tip amount means a tip is already recorded, so the tip screen is not
            // shown again.
            if(orderInfo.getTipsInfo() == null || orderInfo.getPaymentTipAmount() != 0) {
                return false;
            }

            TipsFragment tipsFragment = new TipsFragment();
            tipsFragment.setTipsInfo(orderInfo.getTipsInfo());
            tipsFragment.setListener(this);
            fragment = tipsFragment;
        }

        if(registerState == CustomerDisplayServer.State.CHARITY) {
            if(orderInfo.getCharitySettings() == null) {
                return false;
            }

            CharityFragment charityFragment = new CharityFragment();
            charityFragment.setCharitySettings(orderInfo.getCharitySettings());
            charityFragment.setShowBackButton(false);
            charityFragment.setListener(this);
            fragment = charityFragment;
        }

        if(registerState == CustomerDisplayServer.State.WAIVER) {
            if(orderInfo.getWaiverInfo() == null) {
                return false;
            }

            WaiverFragment waiverFragment = new WaiverFragment();
            waiverFragment.setWaiverInfo(orderInfo.getWaiverInfo());
            waiverFragment.setListener(this);
            fragment = waiverFragment;
        }

        if(registerState == CustomerDisplayServer.State.PRODUCT_OFFER) {
            if(!orderInfo.hasProductOffers()) {
                return false;
            }

            DisplayProductOfferFragment productOfferFragment = new DisplayProductOfferFragment();
            productOfferFragment.setOrderInfo(orderInfo);
            fragment = productOfferFragment;
        }

        // This state is only set locally by the moments callback, never by the checks below.
        if (registerState == CustomerDisplayServer.State.MEMORABLE_MOMENT) {
            MemorableMomentFragment memorableMomentFragment = new MemorableMomentFragment();
            memorableMomentFragment.setListener(this);
            memorableMomentFragment.setMemorableMoments(mMemorableMoments);
            fragment = memorableMomentFragment;
        }

        if(registerState == CustomerDisplayServer.State.SIGNATURE && !mShouldShowMemorableMoments) {
            DisplaySignatureFragment signatureFragment = new DisplaySignatureFragment();
            signatureFragment.setOrderInfo(orderInfo);
            signatureFragment.setListener(this);
            fragment = signatureFragment;
        }

        if(registerState == CustomerDisplayServer.State.RECEIPT && !orderInfo.isSkipReceiptEnabled() && !mShouldShowMemorableMoments) {
            // A finalized order, auto-printed receipt or choice already made shows the completion
            // screen instead of the receipt options.
            if(orderInfo.isIsFinalized() || orderInfo.isAutoPrintReceiptEnabled() || mReceiptOptionSelected) {
                showFragment(new DisplayOrderCompleteFragment());
                setLoyaltyVisibility(false);
                return true;
            }

            DisplayReceiptFragment receiptFragment = new DisplayReceiptFragment();
            receiptFragment.setOrderInfo(orderInfo);
            receiptFragment.setListener(this);
            fragment = receiptFragment;
        }

        if ((registerState == CustomerDisplayServer.State.MESSAGE || registerState == CustomerDisplayServer.State.PAYMENT_ERROR) && !mShouldShowMemorableMoments) {
            DisplayMessageFragment messageFragment = new DisplayMessageFragment();
            messageFragment.setOrderInfo(orderInfo);
            fragment = messageFragment;
        }

        if(fragment == null) {
            return false;
        }

        showFragment(fragment);
        setLoyaltyVisibility(false);

        return true;
    }

    @Override
    public void onConnectionStateChanged() {
        invalidateView();
    }

    @Override
    public void onServerListReceived(List<String> ipAddresses) {
        // Not implemented on CustomerDisplay
    }

    @Override
    public void onEnterLoyaltyNumberPressed() {
        setLoyaltyVisibility(true);
        mLoyaltyFragment.reset();
    }

    @Override
    public void onLoyaltyInfoRequestStarted() {
        setLoyaltyVisibility(true);
        mLoyaltyFragment.showLoading();
    }

    @Override
    public void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo) {
        setLoyaltyVisibility(true);
        mLoyaltyFragment.showLoyaltyInfo(customerInfo);
    }

    @Override
    public void onTipAmountSelected(double amount) {
        showProgressBar(true);
        // The spinner stays up until the next snapshot arrives in onOrderInfoReceived.
        CustomerDisplayClient.getInstance().sendTip(mOrderInfo, amount);
    }

    @Override
    public void onCharityAmountSelected(double amount, DBOrder order) {
        showProgressBar(true);
        CustomerDisplayClient.getInstance().sendCharity(mOrderInfo, amount);
    }

    @Override
    public void onCancelButtonClick() {
        // Sends a null waiver for cancel, unlike decline, which sends the waiver marked unsigned.
        CustomerDisplayClient.getInstance().sendWaiverSignature(mOrderInfo, null);
    }

    @Override
    public void onDeclineButtonClick(WaiverInfo waiverInfo) {
        waiverInfo.setSigned(false);
        CustomerDisplayClient.getInstance().sendWaiverSignature(mOrderInfo, waiverInfo);
    }

    @Override
    public void onAgreeButtonClick(WaiverInfo waiverInfo) {
        waiverInfo.setSigned(true);
        CustomerDisplayClient.getInstance().sendWaiverSignature(mOrderInfo, waiverInfo);
    }

    @Override
    public void onBackButtonClick() {
        // Reaching this throws IllegalStateException; the charity screen is created with its back
        // button hidden.
        throw new IllegalStateException("CD Tips screen should not show back button");
    }

    @Override
    public void onSignatureSend() {
        showProgressBar(true);
    }

    @Override
    public void onOrderComplete() {
        // With the state still RECEIPT, the redraw now shows the completion screen instead of the
        // receipt options.
        mReceiptOptionSelected = true;
        invalidateView();
    }

    @Override
    public void onCustomerSelected(CustomerInfo customerInfo) {
        // Clears customer info held by the register screen before the new selection is applied.
        if (mCurrentFragment instanceof DisplayRegisterMasterFragment) {
            ((DisplayRegisterMasterFragment)mCurrentFragment).resetCustomerInfo();
        }

        if (mOrderInfo == null) {
            return;
        }

        // The stored snapshot is changed in place before it is reprocessed, so the change flags
        // compare it with itself and stay false; forceMmShowing is what triggers the moments
        // request.
        mOrderInfo.setCustomerInfo(customerInfo);
        onOrderInfoReceived(mOrderInfo, true);
    }

    @Override
    public void onCloseLoyalty() {
        setLoyaltyVisibility(false);
    }

    @Override
    public void onCloseWelcomeMessage() {
        // Closing the welcome message reopens the panel only when no customer is attached.
        setLoyaltyVisibility(mOrderInfo == null || mOrderInfo.getCustomerInfo() == null);
    }

    private void requestMemorableMomentIfNeeded(CustomerInfo customerInfo, final Callback<Void> callback) {
        // Requests nothing for a missing, invalid or id-less customer; the callback is then never
        // called.
        if (customerInfo == null || !customerInfo.isValidCustomer() || customerInfo.getCustomerId() == null) {
            return;
        }

        ICProgressDialog.loading();

        MemorableMomentsGetTask momentsRequest = new MemorableMomentsGetTask(customerInfo.getCustomerId(), new TaskWithResultCompletionListener<List<MemorableMomentsGetTask.Moment>>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage, List<MemorableMomentsGetTask.Moment> data) {
                // The callback runs on success even when no moments are left after filtering; it
                // checks the list itself. On failure, an error dialog is shown and the callback is
                // skipped.
                ICProgressDialog.dismiss();
                if (success) {
                    mMemorableMoments = MemorableMomentsGetTask.getMomentsToShow(data);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    ICAlertDialog.error(errorMessage);
                }
            }
        });
        momentsRequest.execute();
    }

    @Override
    public void memorableMomentsShowed(List<MemorableMomentsGetTask.Moment> momentsToPut) {
        // Shown moments are saved to the server only when there are any.
        if (!momentsToPut.isEmpty()) {
            MemorableMomentsPutTask momentsPutTask = new MemorableMomentsPutTask(momentsToPut);
            momentsPutTask.execute();
        }

        // Without a snapshot there is no register state to restore, so pending state is left as it
        // is.
        if (mOrderInfo == null) {
            return;
        }
        mShouldShowMemorableMoments = false;
        mMemorableMoments.clear();
        // Restores the state saved when moments took over so invalidateView returns to the screen
        // that was interrupted.
        mOrderInfo.setRegisterState(mLastRegisterState);
        invalidateView();
    }
}

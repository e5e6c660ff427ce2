/*
 * Runs the self-ordering kiosk as a stack of pages inside one navigation fragment: welcome, then a
 * menu chosen by business type, then the checkout. Tapping the welcome screen opens a menu with a
 * new order. Checkout is pushed on top of the menu, and back pops to the menu with the order kept.
 * While the menu is on top, every touch restarts an idle timer taken from the self-checkout
 * settings; when it fires, startOver drops the menu and resets the stack to a fresh welcome page.
 * The timer is stopped while the welcome page or checkout shows and when the view is destroyed.
 */
package com.velmeren.UI.Modules.SelfOrdering;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSelfCheckout;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.RestaurantMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Retail.RetailMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelfOrderingWelcomeFragment;
import com.velmeren.UI.Shared.Components.UserInterceptFrameLayout;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Stack;

/**
 * The self-ordering kiosk: welcome screen, then the menu (restaurant menus or retail categories
 * by business type) with the cart, then the checkout. A shopper who leaves the menu idle for the
 * checkout screen time-out loses the order and the kiosk returns to the welcome screen.
 */
public class SelfOrderingModuleFragment extends ModuleDetailFragment implements
        SelfOrderingWelcomeFragment.EventListener,
        BaseMenuFragment.EventListener,
        SelfOrderingCheckoutFragment.EventListener,
        UserInterceptFrameLayout.UserActionListener {

    /**
     * Created once with the module, so welcome, menu and checkout all share one page stack.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Posts to the main thread, where the time-out changes the page stack.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in stopInactivityTimer cancels exactly what
     * postDelayed queued.
     */
    private final Runnable mTimeOutRunnable = this::startOver;
    /**
     * Non-null only between a welcome tap and startOver; resetInactivityTimer arms the timer only
     * while it is set.
     */
    private BaseMenuFragment mMenuFragment;

    /** The kiosk's dialog: leaving it needs a manager and switches self-ordering off. */
    public static class DialogFragment extends FullscreenDialogModule.ClosableCustomerFacingDialogFragment {
        @Override
        protected int getPinPromptText() {
            return R.string.enter_managers_pincode_to_exit_selfordering_mode;
        }

        @Override
        protected int getPinErrorText() {
            return R.string.user_has_no_permissions_to_exit_selfordering_mode;
        }

        @Override
        protected int getExitAccessPermission() {
            return 386;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_self_ordering_module, container, false);

        UserInterceptFrameLayout interceptLayout = view.findViewById(R.id.container);
        interceptLayout.setUserActionListener(this);

        // The navigation fragment fills the touch-intercepting container, so touches on its pages
        // reach onUserAction.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();
        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);

        showWelcomeScreen();
        return view;
    }

    @Override
    public void onDestroyView() {
        stopInactivityTimer();
        super.onDestroyView();
    }

    private void showWelcomeScreen() {
        stopInactivityTimer();
        SelfOrderingWelcomeFragment welcomeFragment = new SelfOrderingWelcomeFragment();
        welcomeFragment.setListener(this);
        Stack<ICFragment> fragments = new Stack<>();
        fragments.push(welcomeFragment);
        // Replacing the whole stack discards any menu and checkout pages left from the last
        // shopper.
        mNavigationFragment.setFragmentsAnimated(fragments, false);
    }

    /** The kiosk's idle time-out in seconds, or null when none is configured. */
    static Integer getInactivityTimeOut() {
        DBSelfCheckout selfCheckout = DBSelfCheckout.currentSelfCheckout();
        // A missing settings record or a null field means no time-out.
        return selfCheckout == null ? null : selfCheckout.checkoutScreenTimeout;
    }

    private void resetInactivityTimer() {
        stopInactivityTimer();
        Integer timeOut = getInactivityTimeOut();
        // A zero or negative value also disables the timer; 90 seconds becomes a 90000 ms delay,
        // multiplied as a long so large values cannot overflow int.
        if (mMenuFragment != null && timeOut != null && timeOut > 0) {
            mHandler.postDelayed(mTimeOutRunnable, timeOut * 1000L);
        }
    }

    private void stopInactivityTimer() {
        mHandler.removeCallbacks(mTimeOutRunnable);
    }

    //region Welcome
    @Override
    public void onWelcomeScreenClicked() {
        DBCompany company = DBCompany.currentCompany();
        // Without a current company the retail menu is used.
        boolean isFoodBusiness = company != null && company.getBusinessType().isFoodBusiness();
        mMenuFragment = isFoodBusiness ? new RestaurantMenuFragment() : new RetailMenuFragment();
        // Each welcome tap starts a fresh order, so nothing carries over between shoppers.
        mMenuFragment.initWithNewOrder();
        mMenuFragment.setOrderType(null);
        mMenuFragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(mMenuFragment, true);
        // Arms the first idle period once the menu is pushed.
        resetInactivityTimer();
    }
    //endregion

    //region Menu
    @Override
    public void startOver() {
        // Cleared before showing the welcome page so no later touch or back step can rearm the
        // timer for the old menu.
        mMenuFragment = null;
        showWelcomeScreen();
    }

    @Override
    public void onProductSelected(DBProductService productService) {
        // Picking a product counts as activity on the menu.
        resetInactivityTimer();
    }

    @Override
    public void onCheckOut(DBOrder order) {
        // The checkout runs its own time-outs.
        stopInactivityTimer();
        SelfOrderingCheckoutFragment checkoutFragment = new SelfOrderingCheckoutFragment();
        checkoutFragment.setOrder(order);
        checkoutFragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(checkoutFragment, true);
    }

    @Override
    public void onUserAction() {
        // Touches on the welcome or checkout pages leave the timer alone.
        if (mNavigationFragment.getTopFragment() == mMenuFragment) {
            resetInactivityTimer();
        }
    }
    //endregion

    //region Checkout
    @Override
    public void onBackNavigation() {
        // Back from the checkout's first page returns to the menu with the order kept.
        mNavigationFragment.popFragmentAnimated(true);
        // After the pop the menu is back on top, so its idle time-out starts again from zero.
        resetInactivityTimer();
    }

    @Override
    public void onStartNewOrder() {
        startOver();
    }
    //endregion
}

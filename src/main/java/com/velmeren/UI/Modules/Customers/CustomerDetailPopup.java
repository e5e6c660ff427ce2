/*
 * Shows one customer's details in a popup. A show overload creates the popup, passes the customer
 * and starting subpage to the popup's single CustomerDetailFragment, and may store a booking
 * operation. When the view is built, that fragment is wrapped in a NavigationFragment with a close
 * button and, if an operation was stored, a bottom save button that dismisses the popup and runs
 * the operation. The popup also listens to the detail fragment: a created order item closes it and
 * broadcasts a request to open the register module, and navigating to another customer swaps the
 * customer in the same fragment.
 */
package com.velmeren.UI.Modules.Customers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.Settings.BookingInfoHelper;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerDetailPopup extends PopupFragment
        implements CustomerDetailFragment.EventListener {

    /**
     * Created together with the popup, so setters called by show() before onCreateView configure
     * the same instance that onCreateView later pushes onto the navigation stack.
     */
    private final CustomerDetailFragment mCustomerDetailFragment = new CustomerDetailFragment();
    /**
     * Optional; when null, onCreateView adds no save button and leaves the bottom bar as the
     * navigation fragment sets it.
     */
    private BookingInfoHelper.BookingOperation mOperation;

    public static void show(FragmentManager fragmentManager, DBCustomer customer) {
        // Opens on the Info subpage with no operation, so no save button appears.
        show(fragmentManager, customer, CustomerDetailFragment.Subpage.Info);
    }

    public static void show(FragmentManager fragmentManager, DBCustomer customer, CustomerDetailFragment.Subpage initialSubpage) {
        CustomerDetailPopup popup = new CustomerDetailPopup();
        popup.setCustomer(customer);
        popup.setTabToSelectId(initialSubpage);
        popup.show(fragmentManager, CustomerDetailPopup.class.getName());
    }
    public static void show(FragmentManager fragmentManager, DBCustomer customer, CustomerDetailFragment.Subpage initialSubpage, BookingInfoHelper.BookingOperation operation) {
        CustomerDetailPopup popup = new CustomerDetailPopup();
        popup.setCustomer(customer);
        popup.setTabToSelectId(initialSubpage);
        // Must be set before show(), because onCreateView reads it when the view is built.
        popup.setOperation(operation);
        popup.show(fragmentManager, CustomerDetailPopup.class.getName());
    }

    public void setOperation(BookingInfoHelper.BookingOperation operation) {
        mOperation = operation;
    }

    public void setCustomer(DBCustomer customer) {
        this.mCustomerDetailFragment.setCustomer(customer);
    }

    private void setTabToSelectId(CustomerDetailFragment.Subpage tabToSelectId) {
        this.mCustomerDetailFragment.setSubpageToSelect(tabToSelectId);
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        dismiss();

        // The register module type is resolved for the current company, and the order item and
        // customer travel as user info under the two keys shown.
        Module.Type moduleType = Module.getTypeForCompany(Module.Type.REGISTER);
        IntentBuilder.activateModule(moduleType)
                .putUserInfo("houseAccountOrderItem", orderItem)
                .putUserInfo("houseAccountCustomer", customer)
                .broadcast();
    }

    /**
     * Left empty, so deleting a customer does not close the popup.
     */
    @Override
    public void onCustomerDeleted() {

    }

    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        // Reuses the fragment already on screen rather than opening another popup.
        this.setCustomer(customer);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationFragment navigationFragment = new NavigationFragment();

        View view = inflater.inflate(R.layout.popup_container, container, false);

        mCustomerDetailFragment.setListener(this);

        MaterialGlyphButton btnClose = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_closebutton_style);

        btnClose.setOnClickListener(view1 -> {
            // Dismisses only while the popup is attached and its state is not yet saved, which
            // allows the state-loss variant to be used.
            if (isAdded() && !isStateSaved()) {
                dismissAllowingStateLoss();
            }
        });

        if(mOperation!=null) {
            MaterialGlyphButton btnSave = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_bottom_bar_save_button_style);
            btnSave.setText(mOperation.getTitle());
            btnSave.setOnClickListener(view1 -> {
                // The popup is dismissed before the operation's runnable runs.
                dismiss();
                mOperation.getRunnable().run();
            });
            mCustomerDetailFragment.getNavigationItem().setRightBottomButton(btnSave);
            // The bottom bar is shown only when a save button was added.
            navigationFragment.setBottomBarHidden(false);
        }

        mCustomerDetailFragment.getNavigationItem().setLeftButton(btnClose);
        // commitNow runs the transaction at once, so the navigation fragment is attached before
        // the detail fragment is pushed in the next step.
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commitNow();
        navigationFragment.pushFragmentAnimatedIfNotPresent(mCustomerDetailFragment, false);

        return view;
    }
}

/*
 * Hosts the customer form inside a popup through a navigation fragment. The helper shows the form
 * in that navigation fragment and reports back through onCustomerEditDone. The popup dismisses
 * itself when the form is saved, when the navigation stack becomes empty, or when editing is
 * canceled with no fragment left. The listener, if any, is told of the saved customer.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * The customer form in a popup (a new customer on a narrow tablet page, a sub-contact): the
 * form's validation, duplicate check and save run through CustomerEditFormHelper; the popup
 * closes when the form is saved or closed.
 */
public class CustomerEditDialog extends PopupFragment implements CustomerEditFormHelper.EditCustomerDoneListener {

    public interface EventListener {
        void onCustomerEditDone(DBCustomer customer);
    }

    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private DBCustomer mCustomer;
    private Integer mFormType;
    private EventListener mListener;

    public static void show(DBCustomer customer, FragmentManager fragmentManager) {
        // A customer with a parent opens with form type 3, any other with 0, and no listener is
        // notified.
        show(customer, fragmentManager, customer.hasParent() ? 3 : 0, null);
    }

    /** formType: the customer form settings to use (0 customer, 3 sub-contact). */
    public static void show(DBCustomer customer, FragmentManager fragmentManager, int formType, EventListener listener) {
        CustomerEditDialog dialog = new CustomerEditDialog();
        dialog.mCustomer = customer;
        dialog.mFormType = formType;
        dialog.mListener = listener;
        dialog.show(fragmentManager, CustomerEditDialog.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The navigation fragment is attached before the helper is created, since the helper shows
        // the form inside it.
        View view = inflater.inflate(R.layout.popup_container, container, false);
        mNavigationFragment.setListener(new NavigationFragment.NavigationFragmentListener() {
            @Override
            public void navigationFragmentWillShowFragmentAnimated(NavigationFragment navigationFragment, ICFragment fragment, boolean animated) {
            }

            @Override
            public void navigationFragmentDidShowFragmentAnimated(NavigationFragment navigationFragment, ICFragment fragment, boolean animated) {
                // The form was closed: nothing is left to show
                if (fragment == null && isAdded()) {
                    dismiss();
                }
            }
        });
        // commitNow attaches the navigation fragment at once, so the form can be pushed into it a
        // few lines below in this same call.
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commitNow();

        CustomerEditFormHelper helper = new CustomerEditFormHelper(mNavigationFragment, this);
        helper.setFragmentManager(getChildFragmentManager());
        helper.setModelFormType(mFormType);
        // A cancel only closes the popup when nothing is left on the navigation stack; otherwise
        // the popup stays on the remaining fragment.
        helper.setOnEditCanceledAction(() -> {
            if (mNavigationFragment.getTopFragment() == null) {
                dismiss();
            }
        });
        if (mCustomer != null) {
            // The last argument is true for a customer not yet saved; with no customer the form is
            // not shown.
            helper.showEditFormForCustomer(inflater.getContext(), mCustomer, null, !mCustomer.isSaved());
        }
        return view;
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        // The popup is dismissed only while attached, but the listener below is notified either
        // way.
        if (isAdded()) {
            dismiss();
        }
        if (mListener != null) {
            mListener.onCustomerEditDone(customer);
        }
    }
}

/*
 * Runs the customers module as a list pane and a detail pane, each in its own embedded
 * NavigationFragment. The list reports selections here. This fragment then pops the detail stack
 * to its root and gives the customer to that root CustomerDetailFragment. On tablets a first
 * customer is selected at creation. On other devices a selection shows the detail container and
 * sets a back button that hides it again. Finished edits, deletions and navigation requests are
 * passed back to the list, while two broadcast receivers toggle a modal background and re-run the
 * pet tag scan button setup when company data changes.
 */
package com.velmeren.UI.Modules.Customers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Customers.Detail.Subpages.CustomerInfoFragment;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Scanner.Pet.PetTagScannerDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomersFragment extends ModuleDetailFragment
        implements CustomerListFragment.EventListener, CustomerDetailFragment.EventListener,
        CustomerEditFormHelper.EditCustomerDoneListener, CustomerInfoFragment.EventListener {

    private final NavigationFragment mCustomerListNavigation = new NavigationFragment();
    /**
     * The edit helper pushes onto this stack on tablets and onto the list stack on other devices.
     */
    private final NavigationFragment mCustomerDetailNavigation = new NavigationFragment();
    private CustomerListFragment mCustomerListFragment;
    private CustomerEditFormHelper mEditFormHelper;
    private View mCustomerDetailsContainer;
    /**
     * Shown while the customer edit screen is active, and clicking it broadcasts
     * DISABLED_BACKGROUND_PRESSED. The layout may lack it, hence the null checks.
     */
    private FrameLayout mDisabledBackground;

    @Override
    protected void observeBroadcasts(boolean enable) {
        // Both receivers are registered and unregistered together with the base class's receivers.
        super.observeBroadcasts(enable);

        BroadcastManager.observeBroadcasts(enable, mCustomerEditStateChangedReceiver,
                "MODAL_BACKGROUND_STATE_CHANGE_REQUESTED");
        BroadcastManager.observeBroadcasts(enable, mCompanyChangedReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class));
    }

    private final BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-runs the setup on the UI thread, so a company that now counts as pet industry
            // gets the scan button.
            ThreadsHelper.runOnUiThread(()->initializePetTagScanner());
        }
    };

    private final BroadcastReceiver mCustomerEditStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must be present, because the Boolean is unboxed directly.
            boolean isCustomerEditScreenActive = (Boolean) intent.getSerializableExtra("CUSTOMER_EDIT_FRAGMENT_ACTIVE");

            if (mDisabledBackground != null)
                mDisabledBackground.setVisibility(isCustomerEditScreenActive ? View.VISIBLE : View.GONE);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view built on the first call is returned as it is, so the fragments and transaction
        // below are created only once per instance.
        if(view!=null) {
            return view;
        }

        view = inflater.inflate(R.layout.fragment_customers, container, false);

        mEditFormHelper = new CustomerEditFormHelper(ICDevice.isTablet()
                ? mCustomerDetailNavigation
                : mCustomerListNavigation, this);
        mCustomerDetailsContainer = view.findViewById(R.id.customers_detail_container);

        mDisabledBackground = view.findViewById(R.id.disabled_background);

        if (mDisabledBackground != null)
            mDisabledBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("DISABLED_BACKGROUND_PRESSED");
                    BroadcastManager.sendBroadcast(intent);
                }
            });

        mCustomerListFragment = new CustomerListFragment();
        mCustomerListFragment.setListener(this);
        mCustomerListFragment.setShowCustomersPhone(false);

        MaterialGlyphButton btnListAdd = new MaterialGlyphButton(getActivity(), null,
                com.velmeren.isskit.R.attr.ic_theme_addcustomerbutton_style);

        // Starts a new customer and passes the list's getCellPhone value to the edit helper.
        btnListAdd.setOnClickListener(view1 -> mEditFormHelper.createNewCustomer(view1.getContext(), mCustomerListFragment.getCellPhone()));

        // Must run after the list fragment is created, because it sets that fragment's left
        // button.
        initializePetTagScanner();

        mCustomerListFragment.getNavigationItem().setRightButton(btnListAdd);
        mCustomerListFragment.getNavigationItem().setTitle(R.string.app_name_customers);

        // A placeholder root for the detail stack with its navigation item hidden. Every later
        // selection pops back to it and sets its customer.
        CustomerDetailFragment stubDetailFragment = new CustomerDetailFragment();
        stubDetailFragment.getNavigationItem().setVisible(false);
        stubDetailFragment.setListener(this);

        mCustomerListNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        mCustomerDetailNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);

        mCustomerListNavigation.pushFragmentAnimated(mCustomerListFragment, false);
        mCustomerDetailNavigation.pushFragmentAnimated(stubDetailFragment, false);

        // Both containers are filled through getFragmentManager, not the child fragment manager.
        getFragmentManager().beginTransaction()
                .replace(R.id.customers_list_container, mCustomerListNavigation)
                .replace(R.id.customers_detail_container, mCustomerDetailNavigation)
                .commit();

        if (ICDevice.isTablet()) {
            // Tablets select a first customer at once. On other devices the detail container
            // appears only after a selection.
            mCustomerListFragment.selectInitialCustomer();
        }

        return view;
    }

    private void initializePetTagScanner() {
        // Non-pet companies get no scan button, and a button that already exists is not removed
        // here.
        if(!DBCompany.isPetIndustry()) {
            return;
        }

        MaterialGlyphButton btnScanPetTag = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_qrcodebutton_style);

        btnScanPetTag.setOnClickListener(view-> {
            PetTagScannerDialog.show(getChildFragmentManager());
        });

        mCustomerListFragment.getNavigationItem().setLeftButton(btnScanPetTag);
    }

    private void showDetailFragment() {
        mCustomerDetailsContainer.setVisibility(View.VISIBLE);
        final RootActivity rootActivity = ((RootActivity) getActivity());
        final Module.Type customersModuleType = Module.getTypeForCompany(Module.Type.CUSTOMERS);
        // The back button hides the detail container again and clears itself by passing null.
        rootActivity.setUpBackButton(customersModuleType, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootActivity.setUpBackButton(customersModuleType, null);
                mCustomerDetailsContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment fragment, DBCustomer customer) {
        // On non-tablets a null customer is ignored. Otherwise the list's own selection is cleared
        // before the detail container is shown.
        if (!ICDevice.isTablet()) {
            if (customer == null) {
                return;
            } else if (fragment != null) {
                fragment.selectCustomer(null);
            }
            showDetailFragment();
        }

        // Popping to the root drops pages pushed for the previous customer, and the first element
        // is the placeholder root created in onCreateView.
        mCustomerDetailNavigation.popToRootFragmentAnimated(false);
        CustomerDetailFragment customerDetailFragment = (CustomerDetailFragment) mCustomerDetailNavigation.getFragments().firstElement();
        customerDetailFragment.setCustomer(customer);
    }

    @Override
    public void onNavigateToCustomer(DBCustomer customer) {
        if (mCustomerListFragment != null)
            mCustomerListFragment.onNavigateToCustomer(customer);
    }

    @Override
    public void onCustomerDeleted() {
        if (mCustomerListFragment != null) {
            mCustomerListFragment.reloadData();
            // After a deletion the list reloads its data and makes its initial selection again.
            mCustomerListFragment.selectInitialCustomer();
        }
    }

    @Override
    public void onOrderItemCreated(DBCustomer customer, DBOrderItem orderItem) {
        // Same request as the detail popup sends, but this fragment stays in place.
        Module.Type moduleType = Module.getTypeForCompany(Module.Type.REGISTER);
        IntentBuilder.activateModule(moduleType)
                .putUserInfo("houseAccountOrderItem", orderItem)
                .putUserInfo("houseAccountCustomer", customer)
                .broadcast();
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        // The edited customer goes through the normal selection path. Then the search text is
        // cleared and the customer is selected in the list.
        onCustomerListCustomerSelected(mCustomerListFragment, customer);
        mCustomerListFragment.getSearchTextView().setText(null);
        mCustomerListFragment.selectCustomer(customer);
    }
}

/*
 * Hosts the drawer entry form inside an embedded navigation stack and turns its values into a
 * saved drawer entry. The constructor builds the navigation and the form once. onCreateView puts a
 * done button into the form's navigation bar, wires the no-sale button from the layout, and places
 * the navigation in the container. Both buttons end in processDrawerEntryData, which reads the
 * form, stores a signed amount, resets the form and tells the listener the subpage closed. Orders
 * given to setOrder are passed on to the form.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

/**
 * Register subpage that manages the drawer entry process
 */
public class DrawerEntryContainerFragment extends RegisterSubPageFragment {

    /**
     * Created in the constructor and reused by every onCreateView call, so both objects last as
     * long as this fragment instance.
     */
    private final NavigationFragment mDrawerEntryNavigation;
    private final DrawerEntryFragment mDrawerEntryFragment;

    public DrawerEntryContainerFragment() {
        mDrawerEntryNavigation = new NavigationFragment();
        mDrawerEntryFragment = new DrawerEntryFragment();

        setTitleResId(R.string.ic_inbox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.velmeren.R.layout.fragment_drawer_entry_container, container, false);

        // Built in code rather than taken from the layout; it is shown through the form's
        // navigation item further down.
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        Button noSaleButton = view.findViewById(com.velmeren.R.id.noSaleButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved while any form item fails its validators.
                if (!mDrawerEntryFragment.validateItemValues()) {
                    return;
                }

                processDrawerEntryData();
            }
        });

        noSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No sale fills the reason with the no-sale text and sets a zero amount, then
                // saves 700 ms later without running the form validators, which would reject a
                // zero amount.
                mDrawerEntryFragment.setNoSale();
                ICAlertDialog.toastError(com.velmeren.R.string.no_sale_message);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processDrawerEntryData();
                    }
                }, 700);

            }
        });

        mDrawerEntryFragment.getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);
        mDrawerEntryFragment.getNavigationItem().setTitle(com.velmeren.R.string.register_subpage_drawer_entry);
        mDrawerEntryFragment.getNavigationItem().setRightButton(doneButton);

        mDrawerEntryNavigation.setType(NavigationFragment.NavigationType.EMBEDDED);
        // Pushed without animation as the root screen of the embedded stack.
        mDrawerEntryNavigation.pushFragmentAnimated(mDrawerEntryFragment, false);


        getChildFragmentManager().beginTransaction()
                .replace(com.velmeren.R.id.drawer_entry_container, mDrawerEntryNavigation)
                .commit();

        return view;
    }

    private void processDrawerEntryData() {
        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        DBDrawerEntry entry = new DBDrawerEntry();
        boolean isCashOut = false;


        // Returns before anything is saved or reset, so the form keeps what the user entered.
        if (cashRegister == null) {
            ICAlertDialog.error("Cannot save drawer entry: no active cash register");
            return;
        }

        if (mDrawerEntryFragment.getOption() == DBDrawerEntry.EntryOption.CashOut) {
            isCashOut = true;
        }

        // Cash out is stored as a negative amount: CashOut with 25.00 saves -25.00, while CashIn
        // with 25.00 saves 25.00.
        Double amountMultiplier = isCashOut ? -1D : 1D;
        entry.notes = mDrawerEntryFragment.getCloseReason();
        entry.amount = mDrawerEntryFragment.getAmount() * amountMultiplier;

        entry.saveWithoutRelations();
        // The form is cleared only after the save, so the values above are read before they are
        // wiped.
        mDrawerEntryFragment.resetForm();

        notifyListenerOnCloseEvent();
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        mDrawerEntryFragment.setOrder(order);
    }
}

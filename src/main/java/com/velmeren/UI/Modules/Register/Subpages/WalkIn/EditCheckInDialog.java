/*
 * Asks for whatever a walk-in customer still lacks before check-in goes on: a service provider, a
 * service, or both. The static show decides from the customer whether a dialog is needed, and when
 * it is not, runs the success callback at once. When the dialog is shown, its settings are
 * forwarded to an EditCheckInFragment created along with the dialog. onCreateView pushes that
 * fragment onto a navigation stack and adds Cancel and Done buttons to its bar. Done validates the
 * form, copies it into the customer, runs the callback and dismisses.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class EditCheckInDialog extends PopupFragment {

    private Runnable mSuccessRunnable;
    private NavigationFragment mNavigationFragment;
    private EditCheckInFragment mEditCheckInFragment;

    /**
     * Both fragments exist from construction so the setters can forward to the check-in fragment
     * before any view is made. The setters must be called before that fragment builds its view,
     * because it reads the flags then.
     */
    public EditCheckInDialog() {
        mEditCheckInFragment = new EditCheckInFragment();
        mNavigationFragment = new NavigationFragment();
    }

    /*
       Displays EditCheckInDialog if any additional provider / services required for walk in customer
     */
    public static void show(
            FragmentManager fragmentManager,
            DBWalkInCustomer walkInCustomer,
            boolean confirmEmployee,
            boolean askPinOnProviderSelect,
            boolean providerMandatory,
            Runnable successRunnable) {

        // A section is shown only when the customer lacks it: services when the list is empty,
        // providers when employeeId is null. For example, a customer with one service and no
        // employee gets a provider-only dialog.
        boolean isServicesVisible = walkInCustomer.getServices().isEmpty();
        boolean isProvidersVisible = walkInCustomer.employeeId == null;

        // When nothing is missing there is no dialog: the callback runs synchronously on the
        // caller's thread and show returns.
        if (!isServicesVisible && !isProvidersVisible) {
            successRunnable.run();
            return;
        }

        EditCheckInDialog editCheckInDialog = new EditCheckInDialog();
        editCheckInDialog.setWalkInCustomer(walkInCustomer);
        editCheckInDialog.setProviderMandatory(providerMandatory);
        editCheckInDialog.setSuccessRunnable(successRunnable);
        editCheckInDialog.setAskPinOnProviderSelect(askPinOnProviderSelect);
        editCheckInDialog.setServicesVisible(isServicesVisible);
        editCheckInDialog.setProvidersVisible(isProvidersVisible);
        // setStatusVisible is not called here, so the status row keeps the fragment's default.
        editCheckInDialog.show(fragmentManager, EditCheckInDialog.class.getName());
    }

    public void setWalkInCustomer(DBWalkInCustomer walkInCustomer) {
        mEditCheckInFragment.setWalkInCustomer(walkInCustomer);
    }

    public void setSuccessRunnable(Runnable successRunnable) {
        mSuccessRunnable = successRunnable;
    }

    public void setProvidersVisible(boolean visible) {
        mEditCheckInFragment.setProvidersVisible(visible);
    }

    public void setServicesVisible(boolean visible) {
        mEditCheckInFragment.setServicesVisible(visible);
    }

    public void setStatusVisible(boolean visible) {
        mEditCheckInFragment.setStatusVisible(visible);
    }

    public void setAskPinOnProviderSelect(boolean askPinOnProviderSelect) {
        mEditCheckInFragment.setAskPinOnProviderSelect(askPinOnProviderSelect);
    }

    public void setProviderMandatory(boolean providerMandatory) {
        mEditCheckInFragment.setProviderMandatory(providerMandatory);
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // The window takes the size of the check-in form in both directions.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_check_in, container, false);

        mNavigationFragment.pushFragmentAnimated(mEditCheckInFragment, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Cancel dismisses without calling formToModel, so the success callback never runs on this
        // path.
        mEditCheckInFragment.getNavigationItem().setLeftButton(cancelButton);

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If validation fails, the dialog stays open with the failing item marked. If it
                // passes, the form is written into the same customer object given to show before
                // the callback runs, so the callback sees the new values.
                if (mEditCheckInFragment.validate()) {
                    mEditCheckInFragment.formToModel();
                    if (mSuccessRunnable != null) {
                        mSuccessRunnable.run();
                    }
                    dismiss();
                }
            }
        });

        mEditCheckInFragment.getNavigationItem().setRightButton(doneButton);
        mEditCheckInFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.checkInFragmentContainer, mNavigationFragment)
                .commit();

        return view;
    }
}

/*
 * Hosts the cash machine status form inside a popup, wrapped in a navigation container that has a
 * title, a cancel button and a refresh button. The inner form fragment is created in the
 * constructor, so init and displayConfiguration can be forwarded before the popup's view exists,
 * and the form keeps those values until its own view is built. Commands from the form are passed
 * on to this popup's listener. Refresh only calls onConfigurationRequested, so new data shows only
 * when the listener calls displayConfiguration back.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.CashMachine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBKioskDevice;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CashMachineConfigurationPopupFragment extends PopupFragment implements CashMachineConfigurationFragment.EventListener {

    public interface EventListener {
        void onClose();
        void onConfigurationRequested();
        void onTriggerCommand(BillsMachine.MachineCommand command);
    }

    private NavigationFragment mNavigationFragment;
    private CashMachineConfigurationFragment mCashMachineConfigurationFragment;
    private EventListener mListener;

    public CashMachineConfigurationPopupFragment() {
        // Created once here rather than in onCreateView, so calls made before the view exists
        // reach the same instance that is later shown.
        mCashMachineConfigurationFragment = new CashMachineConfigurationFragment();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices_cash_machine_configuration_popup, container, false);

        mNavigationFragment = new NavigationFragment();

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Dismisses before notifying, so onClose runs after the popup has been asked to close.
            dismiss();
            if (mListener != null) {
                mListener.onClose();
            }
            }
        });

        MaterialGlyphButton refreshButton = new MaterialGlyphButton(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_refreshbutton_style);
        refreshButton.setTextColor(getResources().getColor(com.velmeren.isskit.R.color.ic_theme_accent_color));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshButtonPressed();
            }
        });

        mCashMachineConfigurationFragment.getNavigationItem().setTitle("Cash Machine Configuration");
        mCashMachineConfigurationFragment.getNavigationItem().setLeftButton(cancelButton);
        mCashMachineConfigurationFragment.getNavigationItem().setRightButton(refreshButton);
        // Makes this popup the form's listener; its onTriggerCommand passes each command on to
        // mListener.
        mCashMachineConfigurationFragment.setListener(this);
        // Pushed without animation, so the form appears at once as the root of the navigation
        // stack.
        mNavigationFragment.pushFragmentAnimated(mCashMachineConfigurationFragment, false);

        // Placed through the child fragment manager, which ties the navigation fragment's lifetime
        // to this popup.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, mNavigationFragment)
                .commit();

        return view;
    }

    private void refreshButtonPressed() {
        // Only asks for data; the form changes when the listener responds with
        // displayConfiguration.
        if (mListener != null) {
            mListener.onConfigurationRequested();
        }
    }

    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    public void displayConfiguration(BillsMachine.MachineConfiguration configuration) {
        mCashMachineConfigurationFragment.displayConfiguration(configuration);
    }

    public void init(DBKioskDevice device) {
        mCashMachineConfigurationFragment.init(device);
    }

    @Override
    public void onTriggerCommand(BillsMachine.MachineCommand command) {
        // With no listener set, a command from the form is dropped.
        if (mListener != null) {
            mListener.onTriggerCommand(command);
        }
    }

}

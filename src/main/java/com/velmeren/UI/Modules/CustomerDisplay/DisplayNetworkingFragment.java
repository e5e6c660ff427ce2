package com.velmeren.UI.Modules.CustomerDisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Shown on the customer display while it is not connected to the register: the address it is
 * trying to reach.
 */
public class DisplayNetworkingFragment extends ICFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_networking, container, false);
        TextView statusTextView = view.findViewById(R.id.status_text_view);
        statusTextView.setText(LocalizationManager.getString(R.string.customer_display_connecting_to_register,
                DBCustomerDisplay.getServerIPAddress(), DBCustomerDisplay.getServerPort()));
        return view;
    }
}

package com.velmeren.UI.Modules.CustomerDisplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICPresentationFragment;

/**
 * The customer display on the register's second screen: the customer display module, which
 * talks to this register's CustomerDisplayServer over loopback.
 */
public class CustomerDisplayPresentation extends ICPresentationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.presentation_customer_display, container, false);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.presentation_container, new CustomerDisplayFragment())
                    .commit();
        }
        return view;
    }
}

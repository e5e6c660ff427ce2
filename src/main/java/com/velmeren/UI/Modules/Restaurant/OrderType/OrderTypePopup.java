/*
 * Wraps a BaseOrderTypesFragment in a popup. The caller sets the listener and, if wanted, the
 * preselected order type before showing. onCreateView then installs the inner fragment in the
 * popup's container with a listener that closes the popup before passing the chosen type on.
 */
package com.velmeren.UI.Modules.Restaurant.OrderType;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * The order types as a popup: choosing one reports it and closes.
 */
public class OrderTypePopup extends PopupFragment {

    /**
     * Created together with the popup, so setSelectedOrderType can reach it before any view
     * exists.
     */
    private final BaseOrderTypesFragment mOrderTypesFragment = new BaseOrderTypesFragment();
    private BaseOrderTypesFragment.EventListener mListener;

    public void setListener(BaseOrderTypesFragment.EventListener listener) {
        mListener = listener;
    }

    public void setSelectedOrderType(DBOrderType orderType) {
        mOrderTypesFragment.setSelectedOrderType(orderType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);
        // The popup is closed before the caller is told. With no caller listener set, a choice
        // still closes it.
        mOrderTypesFragment.setListener((BaseOrderTypesFragment.EventListener) orderType -> {
            dismiss();
            if (mListener != null) {
                mListener.onOrderTypeSelected(orderType);
            }
        });
        // replace puts this one inner fragment into R.id.container and removes whatever that
        // container already held.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mOrderTypesFragment)
                .commit();
        return view;
    }
}

/*
 * Hosts one drawer operation page in a popup, chosen by type when the view is made. Opening gets
 * the open page. Closing gets an offline or online close page, depending on the network mode at
 * that moment. The page reports back through onDrawerOperationFinished, which closes the popup and
 * runs the success action only on success.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationSetup;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.DrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Close.OfflineDrawerCloseFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.Open.DrawerOpenFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

/**
 * The popup that opens (counts the start-up cash) or closes (counts the drawer, Z report) the
 * cash register. The success action runs after a successful operation.
 */
public class DrawerDialog extends PopupFragment implements DrawerOperationFragment.EventListener {

    /**
     * toString gives the localized title, so a type reads as its title wherever it is turned into
     * text.
     */
    public enum DrawerType {
        Open(R.string.drawer_open),
        Close(R.string.drawer_close);

        private final int mTitleResId;

        DrawerType(int titleResId) {
            mTitleResId = titleResId;
        }

        @Override
        public String toString() {
            return LocalizationManager.getString(mTitleResId);
        }
    }

    /**
     * Stays Open unless setType is called before the view is created; changing it later does not
     * swap the page already shown.
     */
    private DrawerType mType = DrawerType.Open;
    private Runnable mSuccessAction;

    public void setType(DrawerType type) {
        mType = type;
    }

    public DrawerType getType() {
        return mType;
    }

    public void setSuccessAction(Runnable successAction) {
        mSuccessAction = successAction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        DrawerOperationFragment operationFragment;
        if (mType == DrawerType.Open) {
            operationFragment = new DrawerOpenFragment();
        } else if (NetworkCommunicationSetup.isInOfflineMode()) {
            operationFragment = new OfflineDrawerCloseFragment();
        } else {
            operationFragment = new DrawerCloseFragment();
        }
        operationFragment.setListener(this);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, operationFragment)
                .commit();
        return view;
    }

    @Override
    public void onDrawerOperationFinished(DrawerOperationFragment fragment, boolean success) {
        // The popup closes on failure too; only the success action depends on the result.
        dismiss();
        if (success && mSuccessAction != null) {
            mSuccessAction.run();
        }
    }
}

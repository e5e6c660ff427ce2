/*
 * Popup that runs the loyalty bonus processing for an order inside a navigation stack and closes
 * itself once it succeeds. setOrder hands the order to the processing object, whose fragment
 * becomes the popup's screen. onCreateView gives that fragment a title and a close button, sends
 * the popup's key input to the processing, installs a result callback, starts processing with
 * onInit and turns off the fragment's own automatic start. On success the order is reloaded from
 * storage and saved without relations, a toast confirms the points update and the popup closes; on
 * error a toast shows the message and the popup stays open.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyPopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SynergyBonusesPopup extends KeyInputReadyPopupFragment {

    /**
     * Created with the popup so setOrder can run before onCreateView.
     */
    private final SynergyBonusesProcessing mSynergyBonusesProcessing = new SynergyBonusesProcessing();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    public void setOrder(DBOrder order) {
        mSynergyBonusesProcessing.setOrder(order);
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.4f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.9f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        MaterialGlyphButton cancelButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // When the processing has no fragment, nothing is pushed and the navigation fragment is
        // mounted empty.
        SynergyPaymentFragment fragment = (SynergyPaymentFragment) mSynergyBonusesProcessing.getFragment();
        if (fragment != null) {
            fragment.getNavigationItem().setTitle(mSynergyBonusesProcessing.getTitle());
            fragment.getNavigationItem().setLeftButton(cancelButton);

            // Key input goes to the processing while the popup is shown
            mSynergyBonusesProcessing.setKeyInputHandler(getKeyInputHandler());
            mSynergyBonusesProcessing.setCallback(new Callback() {
                @Override
                public void onSuccess(Object result) {
                    // Key input is detached and the processing is marked finished before the order
                    // is saved and the popup closes.
                    mSynergyBonusesProcessing.setKeyInputHandler(null);
                    mSynergyBonusesProcessing.setFinished(true);

                    DBOrder order = mSynergyBonusesProcessing.getOrder();

                    if (order != null) {
                        // Reloaded by id so the latest stored copy of the order is the one saved.
                        order = SyncableEntity.load(DBOrder.class, order.getId());
                        order.saveWithoutRelations();

                        ICAlertDialog.toastMessage(com.velmeren.R.string.loyalty_points_update_success);
                    }

                    dismiss();
                }

                @Override
                public void onError(Exception e) {
                    // Failure only shows a toast; the popup stays open and can be closed with the
                    // button.
                    ICAlertDialog.toastError(e != null ? e.getMessage() : "Unknown error");
                }
            });

            mSynergyBonusesProcessing.onInit();

            // Processing is already started by onInit() above
            fragment.setShouldBeginProcessingAutomatically(false);
            mNavigationFragment.pushFragmentAnimated(fragment, false);
        }

        // The navigation fragment is mounted whether or not a screen was pushed.
        getChildFragmentManager().beginTransaction()
                .replace(com.velmeren.R.id.container, mNavigationFragment)
                .commit();

        return view;
    }
}

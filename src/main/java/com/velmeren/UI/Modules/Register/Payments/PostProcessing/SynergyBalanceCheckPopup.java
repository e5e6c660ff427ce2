/*
 * Popup taking 40% of the display width and 90% of its height that shows a rewards balance check
 * inside a navigation stack with a close button. The inner fragment is created with the popup, so
 * setOrder can hand it the order before any view exists. onCreateView gives that fragment the
 * popup's key input, a title and the button, pushes it without animation and mounts the navigation
 * fragment in the popup's container.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.UI.Shared.Components.KeyInputReadyPopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SynergyBalanceCheckPopup extends KeyInputReadyPopupFragment {

    SynergyBalanceCheckFragment synergyBalanceCheckFragment = new SynergyBalanceCheckFragment();
    private final NavigationFragment navigationFragment = new NavigationFragment();

    public void setOrder(DBOrder order) {
        synergyBalanceCheckFragment.setOrder(order);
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
                dismissAllowingStateLoss();
            }
        });

        // Setting a listener replaces the earlier one, so a press on the button calls dismiss.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Key presses reaching the popup are handled by the balance check screen.
        synergyBalanceCheckFragment.setKeyInputHandler(getKeyInputHandler());
        synergyBalanceCheckFragment.getNavigationItem().setLeftButton(cancelButton);
        synergyBalanceCheckFragment.getNavigationItem().setTitle(com.velmeren.R.string.check_rewards);
        synergyBalanceCheckFragment.setNavigationBarVisible(true);
        navigationFragment.pushFragmentAnimated(synergyBalanceCheckFragment, false);

        // Mounting by replace puts one navigation fragment in the container each time the view is
        // built.
        getChildFragmentManager().beginTransaction()
                .replace(com.velmeren.R.id.container, navigationFragment)
                .commit();

        return view;
    }
}

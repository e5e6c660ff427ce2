/*
 * Shows sync progress in a fixed-width popup that has its own navigation stack. onCreateView
 * builds a NavigationFragment, pushes a SyncScenarioFragment that carries a title, a close button
 * and a stop button, and places the navigation fragment in the container through the child
 * fragment manager. The Stop button only invokes the callback set with setOnStopCallback, so
 * stopping the sync is up to that callback.
 */
package com.velmeren.UI.RootPage.Sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SyncDialog extends PopupFragment implements SyncScenarioFragment.EventListener {
    public static final String TAG = "SYNC_DIALOG_TAG";

    private NavigationFragment navigationFragment;
    private SyncScenarioFragment mSyncScenarioFragment;
    /**
     * Raw Callback that Stop calls with null; while it is unset, pressing Stop does nothing.
     */
    private Callback mOnStopCallback;

    public void setOnStopCallback(Callback onStopCallback) {
        mOnStopCallback = onStopCallback;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // Width is 600 density-independent pixels converted to pixels, so at density 2.0 the
        // dialog is 1200 px wide. Height fills the parent.
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        final int dialogWidth = (int) (600 * scale);
        final int dialogHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setLayout(dialogWidth, dialogHeight);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_with_navigation_container, container, false);

        navigationFragment = new NavigationFragment();

        mSyncScenarioFragment = new SyncScenarioFragment();
        mSyncScenarioFragment.setListener(this);

        // Despite the variable name, this left navigation button closes the dialog.
        final Button settingsButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        settingsButton.setText(com.velmeren.isskit.R.string.action_close);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncDialog.this.dismiss();
            }
        });

        final Button stopButton = new Button(getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_linkbutton_style);
        stopButton.setText(R.string.sync_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnStopCallback != null) {
                    mOnStopCallback.onSuccess(null);
                }
            }
        });

        mSyncScenarioFragment.getNavigationItem().setTitle(LocalizationManager.getString(R.string.root_sync));
        mSyncScenarioFragment.getNavigationItem().setLeftButton(settingsButton);
        mSyncScenarioFragment.getNavigationItem().setRightButton(stopButton);

        // The scenario fragment is pushed without animation, so the list is the first screen shown
        // when the popup opens.
        navigationFragment.pushFragmentAnimated(mSyncScenarioFragment, false);

        // Each onCreateView builds a new navigation fragment, and replace swaps out any fragment
        // already in the container.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        return rootView;
    }
}

/*
 * Shows the booking settings fragment in a popup with a navigation bar and a close button, sized
 * to half the display width and 80% of its height. The settings fragment is created once per
 * dialog and exposed, so callers can configure it before the dialog is shown.
 */
package com.velmeren.UI.Modules.Booking.Settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class BookingSettingsDialog extends PopupFragment {
    private final BookingSettingsFragment mBookingSettingsFragment;

    /**
     * Gives callers the same instance that onCreateView pushes, so settings applied before showing
     * carry over.
     */
    public BookingSettingsFragment getBookingSettingsFragment() {
        return mBookingSettingsFragment;
    }

    public BookingSettingsDialog() {
        mBookingSettingsFragment = new BookingSettingsFragment();
    }

    // lifecycle
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title bar is removed here because requestFeature has to run before the dialog's
        // content is set; with no window the dialog is returned unchanged.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window == null) {
            return dialog;
        }
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_settings_dialog, container, false);

        NavigationFragment settingsNavigation = new NavigationFragment();

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(),
                null, com.velmeren.isskit.R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mBookingSettingsFragment.getNavigationItem().setTitle(R.string.booking_additional_settings);
        mBookingSettingsFragment.getNavigationItem().setLeftButton(closeButton);

        // Unlike the notification popup, the navigation fragment is committed before the push;
        // commit only schedules the transaction, so the push still runs first.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.setting_navigation_container, settingsNavigation)
                .commit();

        settingsNavigation.pushFragmentAnimated(mBookingSettingsFragment, false);

        return view;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.8f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }
}

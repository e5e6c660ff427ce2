/*
 * Shows the notification form inside a sized popup whose navigation bar has a close button and a
 * send button. Callers set the booking, message, phone list, preferred phone and listener before
 * the fragment is created. onCreate copies those values into the inner form, so setters called
 * later never reach it. Pressing send validates the form, passes the selected phone and typed
 * message to the listener, then closes the popup.
 */
package com.velmeren.UI.Modules.Booking.SendNotificationPopup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.List;

public class BookingSendNotificationPopup extends PopupFragment {
    private DBBooking mBooking;

    /**
     * Both child fragments are created once in the constructor and live as long as this popup
     * instance.
     */
    private final NavigationFragment navigationFragment;
    private final BookingSendNotificationFragment mNotificationFragment;

    private EventListener mEventListener;

    /**
     * Holds values only until onCreate hands them to mNotificationFragment; getMessage here does
     * not return the user's edited text.
     */
    private String mMessage = "";
    private List<DBCustomer.PhoneInfo> mPhoneList = new ArrayList<>();

    private DBCustomer.PhoneInfo mPreferredPhone;

    public DBBooking getBooking() {
        return mBooking;
    }

    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public List<DBCustomer.PhoneInfo> getPhoneList() {
        return mPhoneList;
    }

    public void setPhoneList(List<DBCustomer.PhoneInfo> phoneList) {
        mPhoneList = phoneList;
    }

    public DBCustomer.PhoneInfo getPreferredPhone() {
        return mPreferredPhone;
    }

    public void setPreferredPhone(DBCustomer.PhoneInfo preferredPhone) {
        mPreferredPhone = preferredPhone;
    }

    public BookingSendNotificationPopup.EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(BookingSendNotificationPopup.EventListener eventListener) {
        mEventListener = eventListener;
    }

    public BookingSendNotificationPopup() {
        navigationFragment = new NavigationFragment();
        mNotificationFragment = new BookingSendNotificationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copied here, before the child's onCreateView reads them to fill its fields.
        mNotificationFragment.setMessage(this.getMessage());
        mNotificationFragment.setPhoneList(this.getPhoneList());
        mNotificationFragment.setPreferredPhone(this.getPreferredPhone());
        mNotificationFragment.setBooking(this.getBooking());
    }


    // lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View popupView = inflater.inflate(R.layout.fragment_dialog_with_navigation_container, container, false);

        // Buttons are built in code, styled through theme attributes instead of a layout.
        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(),
                null, com.velmeren.isskit.R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton sendButton = new FontRobotoMediumGlyphButton(getActivity(),
                null, com.velmeren.isskit.R.attr.ic_theme_navigationdonebutton_style);

        closeButton.setText(com.velmeren.isskit.R.string.action_close);
        sendButton.setText(R.string.action_send);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid form keeps the popup open so the field errors stay visible.
                if (!mNotificationFragment.validateItemValues()) {
                    return;
                }

                String phone = mNotificationFragment.getSelectedPhone();
                EventListener eventListener = getEventListener();
                // With no selected phone or no listener nothing is sent, yet the popup still
                // closes below.
                if (phone != null && eventListener != null) {
                    eventListener.onSendButtonPressed(phone, mNotificationFragment.getMessage());
                }

                dismiss();
            }
        });

        // The navigation item is configured before the fragment is pushed, so the bar shows the
        // title and buttons from the start.
        mNotificationFragment.getNavigationItem().setTitle(LocalizationManager.getString(R.string.notify_parent));
        mNotificationFragment.getNavigationItem().setLeftButton(closeButton);
        mNotificationFragment.getNavigationItem().setRightButton(sendButton);
        mNotificationFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // The form is pushed without animation into the navigation fragment, which is then placed
        // into the layout's container through the child fragment manager.
        this.navigationFragment.pushFragmentAnimated(this.mNotificationFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, this.navigationFragment)
                .commit();

        return popupView;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.45f;
    }

    // actions
    @Override
    public void dismiss() {
        // The keyboard is hidden first; super.dismiss runs only while attached to an activity, so
        // a late call only hides the keyboard.
        hideKeyboard();
        if (getActivity() != null) {
            super.dismiss();
        }
    }

    /**
     * Receives the selected phone number and the final message text when send passes validation.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSendButtonPressed(String phoneNumber, String message);
    }
}

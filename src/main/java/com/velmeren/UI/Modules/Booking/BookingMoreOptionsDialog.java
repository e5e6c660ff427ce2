/*
 * Popup that lists the actions available for a booking and can open directly on the status choices
 * instead. show stores the booking, actions, listener and start mode, then displays the dialog.
 * onCreateView builds a navigation stack holding a BookingMoreOptionsDialogFragment and passes all
 * of those values to it, with a title made from the customer's name and the service name. onResume
 * resizes the window and caps the list height from the screen height each time the dialog resumes.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.BaseBookingFragment.BookingAction;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class BookingMoreOptionsDialog extends ICDialogFragment implements ICFragment.EventListener {

    /**
     * One inner fragment per dialog. It is configured in onCreateView and is also driven by the
     * back button's handler.
     */
    private final BookingMoreOptionsDialogFragment mBookingMoreOptionsDialogFragment = new BookingMoreOptionsDialogFragment();
    private ICFragment.EventListener listener;
    private DBBooking mBooking;
    List<BookingAction> mBookingActions;
    private FrameLayout mContentView;
    private ConstraintLayout mRootLayout;
    /**
     * Chooses whether the inner list opens on the status choices instead of the action list. It
     * also decides whether a back button is offered.
     */
    private boolean mShowStatusOnStart = false;

    public ICFragment.EventListener getListener() {
        return listener;
    }

    public void setListener(ICFragment.EventListener listener) {
        this.listener = listener;
    }

    public DBBooking getBooking() {
        return mBooking;
    }

    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }

    public List<BookingAction> getBookingActions() {
        return mBookingActions;
    }

    public void setBookingActions(List<BookingAction> bookingActions) {
        mBookingActions = bookingActions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the window title. requestFeature has to run before the dialog's content is set,
        // which is why it happens here rather than in onResume.
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Dialog dialog = getDialog();
        // Each of these guards skips the sizing when the dialog, its window or the window
        // attributes are not available.
        if (dialog == null) {
            return;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams == null) {
            return;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The width is taken from the screen height, not its width. On a 1080x1920 portrait screen
        // the dialog becomes 960 px wide.
        int width = (int) (displayMetrics.heightPixels * 0.5);
        layoutParams.width = width;
        window.setAttributes(layoutParams);

        // Limit the content view height to a share of the screen height
        int maxHeight = (int) (displayMetrics.heightPixels * 0.7);

        // Caps the options container's height through a constraint, for example 1344 px on a 1920
        // px tall screen. mRootLayout and mContentView are set in onCreateView, which runs before
        // onResume.
        ConstraintSet set = new ConstraintSet();
        set.clone(mRootLayout);
        set.constrainMaxHeight(mContentView.getId(), maxHeight);
        set.applyTo(mRootLayout);
    }

    /**
     * Opens on the action list first.
     */
    public void show(FragmentManager fragmentManager, DBBooking booking, List<BookingAction> bookingActions, ICFragment.EventListener listener) {
        this.show(fragmentManager, booking, bookingActions, listener,false);
    }

    /**
     * Stores everything onCreateView will read, then shows the dialog under its current tag. That
     * tag is null for an instance that has never been added.
     */
    public void show(FragmentManager fragmentManager, DBBooking booking, List<BookingAction> bookingActions, ICFragment.EventListener listener, boolean showStatusImmediately) {
        setBooking(booking);
        setBookingActions(bookingActions);
        setListener(listener);
        mShowStatusOnStart = showStatusImmediately;
        this.show(fragmentManager, this.getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_booking_more_options_dialog, container, false);

        mRootLayout = fragmentView.findViewById(R.id.root_layout);
        mContentView = fragmentView.findViewById(R.id.options_container);

        NavigationFragment bookingMoreOptionsNavigation = new NavigationFragment();

        MaterialGlyphButton backButton = new MaterialGlyphButton(this.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_backbutton_style);
        MaterialGlyphButton cancelButton = new MaterialGlyphButton(this.getActivity(), null, com.velmeren.isskit.R.attr.ic_theme_closebutton_style);

        // Back returns the inner list to the booking actions, because setupAdapter with no list
        // shows the action list.
        backButton.setOnClickListener(v -> mBookingMoreOptionsDialogFragment.setupAdapter());

        cancelButton.setOnClickListener(v -> dismiss());

        DBBooking booking = getBooking();
        // The booking must already be set, since it is dereferenced here without a check.
        DBCustomer customer = booking.getCustomer();
        DBProductService productService = booking.getProductService();
        String serviceName = productService != null ? productService.name : "";
        // The title is "Name - Service". With no product service it becomes "Name - ", and with no
        // customer it stays empty even when a service exists.
        String title = "";

        if (customer != null) {
            title = String.format("%s - %s", customer.getFullName(), serviceName);
        }
        // When the dialog opens on the status list, no back button is attached, so that list is
        // the only level the user sees besides closing.
        if (!mShowStatusOnStart) {
            mBookingMoreOptionsDialogFragment.getNavigationItem().setLeftButton(backButton);
        }
        mBookingMoreOptionsDialogFragment.getNavigationItem().setRightButton(cancelButton);
        mBookingMoreOptionsDialogFragment.getNavigationItem().setTitle(title);
        mBookingMoreOptionsDialogFragment.setBooking(booking);
        mBookingMoreOptionsDialogFragment.setBookingActions(getBookingActions());
        mBookingMoreOptionsDialogFragment.setListener(getListener());
        // Read by the inner fragment in its onCreateView, which opens the status level once when
        // this is true.
        mBookingMoreOptionsDialogFragment.setStartWithStatusSelection(mShowStatusOnStart);

        // The navigation stack replaces whatever is in options_container. The push that follows
        // adds the options list as its root, without animation.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.options_container, bookingMoreOptionsNavigation)
                .commit();

        bookingMoreOptionsNavigation.pushFragmentAnimated(mBookingMoreOptionsDialogFragment, false);

        return fragmentView;
    }
}

/*
 * Wraps MembershipEditFragment in a popup with Cancel and Save buttons built in code. The form is
 * set up with its mode and data before the popup is shown. On Save the form is validated; an error
 * is shown as a toast and the popup stays open. Otherwise the popup closes and the listener gets
 * the result that fits the mode.
 */
package com.velmeren.UI.Modules.Customers.Memberships;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * The membership form in a popup: Save hands a new membership, an edit (details null) or a
 * cancel-and-start-new request to the listener.
 */
public class MembershipEditDialog extends PopupFragment {

    public interface EventListener {
        /**
         * Both callbacks default to doing nothing, so a listener only overrides the one its mode
         * uses.
         */
        default void onCreateMembershipDone(DBMembershipInfo membershipInfo) {
        }

        default void onEditMembershipDone(MembershipOperation.RequestDetails requestDetails) {
        }
    }

    /**
     * Created with the dialog so show can call setup on it before any view exists.
     */
    private final MembershipEditFragment mFragment = new MembershipEditFragment();
    private EventListener mListener;

    public static void show(FragmentManager fragmentManager, EventListener listener, MembershipEditFragment.State state, DBMembershipInfo info) {
        show(fragmentManager, listener, state, info, null);
    }

    public static void show(FragmentManager fragmentManager, EventListener listener, MembershipEditFragment.State state, DBCustomer customer) {
        show(fragmentManager, listener, state, null, customer);
    }

    private static void show(FragmentManager fragmentManager, EventListener listener, MembershipEditFragment.State state,
                             DBMembershipInfo info, DBCustomer customer) {
        MembershipEditDialog dialog = new MembershipEditDialog();
        dialog.mListener = listener;
        // Setup only stores the mode, membership and customer; the form builds its views later
        // when it is attached.
        dialog.mFragment.setup(state, info, customer);
        dialog.show(fragmentManager, MembershipEditDialog.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_time_clock, container, false);
        // The title follows the mode: a new membership, an edit, or any other mode (cancel) as
        // cancel-and-start-new.
        int title = mFragment.getState() == MembershipEditFragment.State.CREATE ? R.string.membership_new
                : mFragment.getState() == MembershipEditFragment.State.EDIT ? R.string.app_general_edit : R.string.cancel_and_start_new;
        ((TextView) view.findViewById(R.id.time_clock_popup_title)).setText(title);
        // A shared popup layout is reused; its message area is hidden and its content area hosts
        // the form.
        view.findViewById(R.id.time_clock_popup_message).setVisibility(View.GONE);
        LinearLayout content = view.findViewById(R.id.time_clock_popup_content);
        // The content view gets a newly generated id, and the form fragment is placed into it
        // under that id.
        content.setId(View.generateViewId());
        getChildFragmentManager().beginTransaction().replace(content.getId(), mFragment).commit();

        LinearLayout buttons = view.findViewById(R.id.time_clock_popup_buttons);
        Button cancel = new Button(getActivity());
        cancel.setText(R.string.app_general_cancel);
        cancel.setOnClickListener(v -> dismiss());
        Button save = new Button(getActivity());
        save.setText(R.string.save);
        save.setOnClickListener(v -> save());
        buttons.addView(cancel);
        buttons.addView(save);
        return view;
    }

    /**
     * Validation runs first; nothing is built or changed while the form reports an error.
     */
    private void save() {
        String error = mFragment.validate();
        if (error != null) {
            ICAlertDialog.toastError(error);
            return;
        }
        dismiss();
        if (mListener == null) return;
        switch (mFragment.getState()) {
            case CREATE:
                mListener.onCreateMembershipDone(mFragment.buildNewMembership());
                break;
            case EDIT:
                // An edit changes the membership itself and marks it updated, so the listener gets
                // null instead of request details.
                mFragment.applyEdit();
                mListener.onEditMembershipDone(null);
                break;
            // Reached by the CANCEL mode: the listener gets the cancellation reason and the new
            // membership as request details.
            default:
                mListener.onEditMembershipDone(mFragment.buildCancelAndStartNew());
                break;
        }
    }
}

/*
 * Shows a popup where the user picks the provider that should take an employee's appointments,
 * with two check boxes: whether prices and whether times follow the new provider. The list holds
 * the current user's sales persons, leaving out the source employee. Tapping a name closes the
 * popup and passes both employees and the two choices to the listener. The dialog does not move
 * anything itself.
 */
package com.velmeren.UI.Modules.Booking.Transfer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Moves an employee's shown appointments to another provider: pick the provider, and whether the
 * prices and times follow the new provider's own.
 */
public class BookingTransferDialog extends PopupFragment {

    /**
     * The two flags give the checked state of the price and time boxes at the moment a name is
     * tapped.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onTransferSelected(DBEmployee fromEmployee, DBEmployee toEmployee, boolean isUpdatePrice, boolean isUpdateTime);
    }

    /**
     * Both fields are set only by show(), not through fragment arguments. A dialog built any other
     * way, for example recreated by the system, has a null source employee.
     */
    private DBEmployee mFromEmployee;
    private EventListener mListener;

    public static void show(FragmentManager fragmentManager, DBEmployee fromEmployee, EventListener listener) {
        BookingTransferDialog dialog = new BookingTransferDialog();
        dialog.mFromEmployee = fromEmployee;
        dialog.mListener = listener;
        dialog.show(fragmentManager, BookingTransferDialog.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a source employee, nothing can be transferred, so the popup closes before
        // inflating.
        if (mFromEmployee == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        ((TextView) view.findViewById(R.id.popup_title_text_view)).setText(
                LocalizationManager.getString(R.string.booking_transfer_title, mFromEmployee.getFullName()));
        LinearLayout options = view.findViewById(R.id.popup_options_layout);
        // The check boxes are created in code and start unchecked, so both flags are false unless
        // the user ticks them.
        CheckBox updatePrice = new CheckBox(getActivity());
        updatePrice.setText(R.string.booking_transfer_update_price);
        CheckBox updateTime = new CheckBox(getActivity());
        updateTime.setText(R.string.booking_transfer_update_time);
        options.addView(updatePrice);
        options.addView(updateTime);

        List<DBEmployee> employees = new ArrayList<>();
        // The source employee is left out by comparing ids with Objects.equals, which also handles
        // null ids.
        for (DBEmployee employee : DBEmployee.getSalesPersonsForCurrentUser()) {
            if (!Objects.equals(employee.id, mFromEmployee.id)) employees.add(employee);
        }
        // names is built in the same order as employees, so a tapped list position indexes both
        // lists.
        List<String> names = new ArrayList<>();
        for (DBEmployee employee : employees) names.add(employee.getFullName());
        ListView listView = view.findViewById(R.id.popup_list_view);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        // The popup closes before the listener runs. The boxes are read at tap time, so later
        // changes are not seen.
        listView.setOnItemClickListener((parent, v, position, id) -> {
            dismiss();
            if (mListener != null) {
                mListener.onTransferSelected(mFromEmployee, employees.get(position), updatePrice.isChecked(), updateTime.isChecked());
            }
        });
        view.findViewById(R.id.popup_close_button).setOnClickListener(v -> dismiss());
        return view;
    }
}

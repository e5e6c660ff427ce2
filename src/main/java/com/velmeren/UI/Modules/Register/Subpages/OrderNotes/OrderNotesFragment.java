/*
 * Both setOrder and onCreateView call modelToForm, so the field is filled by whichever of them
 * runs second. formToModel is the only way back to the order and has to be called by the owner. It
 * trims the text, stores blank as null, and then calls onOrderChanged on the order.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderNotes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;

/**
 * The order's notes (printed on the receipt and the kitchen ticket).
 */
public class OrderNotesFragment extends FormFragment {

    private DBOrder mOrder;
    private TextInputFormItem mNotesItem;

    public void setOrder(DBOrder order) {
        mOrder = order;
        modelToForm();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_notes, container, false);
        mNotesItem = view.findViewById(R.id.notes_item);
        modelToForm();
        return view;
    }

    private void modelToForm() {
        if (mNotesItem != null) {
            // A null order clears the field.
            mNotesItem.setValue(mOrder != null ? mOrder.getOrderNotes() : null);
        }
    }

    public void formToModel() {
        // Nothing is saved until both an order and the field exist.
        if (mOrder == null || mNotesItem == null) {
            return;
        }
        String notes = mNotesItem.getValue();
        // Example: "  no onions " is saved as "no onions"; "   " or an empty field clears the
        // notes to null.
        mOrder.setOrderNotes(notes == null || notes.trim().isEmpty() ? null : notes.trim());
        // Called on every save, even when the text did not change.
        mOrder.onOrderChanged();
    }
}

/*
 * Asks for a quantity in a dialog and splits an order item into that quantity and the remainder,
 * handing both to the listener, which does the split itself. splitQuantities holds the rule. The
 * OK button parses the text, checks it with that rule, and then either warns or calls the
 * listener.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

/**
 * Splits an order item's quantity in two: the quantity typed stays on the item, the rest goes to
 * a new item. Each part must be more than zero.
 */
public class SplitItemPopupFragment extends ICDialogFragment {

    public interface SplitItemListener {
        void onSplitConfirmed(DBOrderItem item, double quantity1, double quantity2);
    }

    private DBOrderItem mOrderItem;
    private SplitItemListener mListener;

    /**
     * Item and listener are set directly on the instance before showing, so onCreateDialog finds
     * them when it builds the dialog.
     */
    public static void show(DBOrderItem orderItem, SplitItemListener listener, FragmentManager fragmentManager) {
        SplitItemPopupFragment popup = new SplitItemPopupFragment();
        popup.mOrderItem = orderItem;
        popup.mListener = listener;
        popup.show(fragmentManager, SplitItemPopupFragment.class.getName());
    }

    /** The two quantities, or null when the first is not strictly between zero and the item's. */
    static double[] splitQuantities(double itemQuantity, double firstQuantity) {
        // For an item of 5, entering 2 gives {2, 3}. Entering 0, 5 or 7 gives null, since one side
        // would be empty or negative.
        if (firstQuantity <= 0 || firstQuantity >= itemQuantity) {
            return null;
        }
        return new double[]{firstQuantity, itemQuantity - firstQuantity};
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText quantityText = new EditText(getActivity());
        // Accepts whole and decimal numbers but no sign.
        quantityText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.split_item_title)
                .setMessage(LocalizationManager.getString(R.string.split_item_message, mOrderItem != null ? mOrderItem.quantity : 0))
                .setView(quantityText)
                .setNegativeButton(R.string.app_general_cancel, null)
                .setPositiveButton(R.string.app_general_ok, (dialog, which) -> {
                    double first;
                    try {
                        first = Double.parseDouble(quantityText.getText().toString());
                    } catch (NumberFormatException e) {
                        // Unparseable or empty text becomes zero, which splitQuantities rejects,
                        // so it ends in the same warning as any bad number.
                        first = 0;
                    }
                    // Without an item there is nothing to split, and the warning is shown.
                    double[] quantities = mOrderItem != null ? splitQuantities(mOrderItem.quantity, first) : null;
                    if (quantities == null) {
                        ICAlertDialog.warning(LocalizationManager.getString(R.string.split_item_invalid_quantity));
                        return;
                    }
                    if (mListener != null) {
                        mListener.onSplitConfirmed(mOrderItem, quantities[0], quantities[1]);
                    }
                })
                .create();
    }
}

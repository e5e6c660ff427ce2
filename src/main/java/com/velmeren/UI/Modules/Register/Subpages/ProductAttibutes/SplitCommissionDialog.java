/*
 * show stores the sales persons, the current split, the tips flag and the listener in fields
 * before showing, and onCreateDialog builds its rows from those fields, so show has to run first.
 * Each sales person gets a name and a numeric percent field, followed by one split tips checkbox.
 * On OK, the typed values go through validShares: blank or unparsable text counts as 0, shares of
 * 0 or less are dropped, and the rest must add up to exactly 100. A failed check shows a warning,
 * and a passing one sends the cleaned map and the checkbox state to the listener.
 */
package com.velmeren.UI.Modules.Register.Subpages.ProductAttibutes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits an item's commission between sales persons, by percent (employee id to percent); the
 * shares must add up to 100. Without a split yet, the item's sales person has it all. The tips
 * can be split the same way.
 */
public class SplitCommissionDialog extends ICDialogFragment {

    /**
     * Receives a new map from employee id to percent, holding only positive shares that total 100,
     * and the state of the split tips checkbox.
     */
    public interface CustomAttributesListener {
        void setCustomAttributes(HashMap<Integer, Integer> commissionMap, boolean isSplitTips);
    }

    private List<DBEmployee> mSalesPersons = new ArrayList<>();
    /**
     * Only prefills the percent fields; the map sent on OK is rebuilt from what is typed in.
     */
    private HashMap<Integer, Integer> mCommissionMap = new HashMap<>();
    private boolean mSplitTips;
    private CustomAttributesListener mListener;

    public void show(FragmentManager fragmentManager, DBEmployee salesPerson, List<DBEmployee> salesPersons,
                     HashMap<Integer, Integer> commissionMap, boolean splitTips, CustomAttributesListener listener) {
        if (salesPersons != null) {
            mSalesPersons = salesPersons;
        }
        // Copied, so the dialog never holds the caller's map.
        if (commissionMap != null && !commissionMap.isEmpty()) {
            mCommissionMap = new HashMap<>(commissionMap);
        } else {
            // salesPerson must be non-null on this path. If that person is not in salesPersons, no
            // row shows the 100, so pressing OK without edits totals 0 and gets the warning.
            mCommissionMap.put(salesPerson.id, 100);
        }
        mSplitTips = splitTips;
        mListener = listener;
        show(fragmentManager, SplitCommissionDialog.class.getName());
    }

    /** The shares above zero, or null when they do not add up to 100. */
    static HashMap<Integer, Integer> validShares(Map<Integer, Integer> shares) {
        // For example, {1:60, 2:40, 3:0} gives {1:60, 2:40}, and {1:60, 2:30} totals 90 and gives
        // null. Negative values are left out of the sum too, so {1:110, 2:-10} gives null.
        HashMap<Integer, Integer> result = new HashMap<>();
        int total = 0;
        for (Map.Entry<Integer, Integer> share : shares.entrySet()) {
            if (share.getValue() != null && share.getValue() > 0) {
                result.put(share.getKey(), share.getValue());
                total += share.getValue();
            }
        }
        return total == 100 ? result : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        final Map<Integer, EditText> percentTexts = new HashMap<>();
        for (DBEmployee employee : mSalesPersons) {
            LinearLayout row = new LinearLayout(getActivity());
            TextView name = new TextView(getActivity());
            name.setText(employee.getFullName());
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            EditText percent = new EditText(getActivity());
            percent.setInputType(InputType.TYPE_CLASS_NUMBER);
            // A sales person without a share starts with an empty field, which counts as 0 on OK.
            Integer share = mCommissionMap.get(employee.id);
            percent.setText(share != null ? String.valueOf(share) : "");
            row.addView(percent, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rows.addView(row);
            // Keyed by employee id. If two rows share an id, only the last row's field is read
            // back.
            percentTexts.put(employee.id, percent);
        }
        final CheckBox splitTipsBox = new CheckBox(getActivity());
        splitTipsBox.setText(R.string.split_commission_split_tips);
        splitTipsBox.setChecked(mSplitTips);
        rows.addView(splitTipsBox);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(rows);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.split_commission_title)
                .setView(scrollView)
                .setNegativeButton(R.string.app_general_cancel, null)
                .setPositiveButton(R.string.app_general_ok, (dialog, which) -> {
                    Map<Integer, Integer> shares = new HashMap<>();
                    for (Map.Entry<Integer, EditText> entry : percentTexts.entrySet()) {
                        try {
                            // Empty text, or digits beyond the int range, throw
                            // NumberFormatException and are caught below.
                            shares.put(entry.getKey(), Integer.parseInt(entry.getValue().getText().toString()));
                        } catch (NumberFormatException e) {
                            shares.put(entry.getKey(), 0);
                        }
                    }
                    HashMap<Integer, Integer> commissionMap = validShares(shares);
                    if (commissionMap == null) {
                        // The standard AlertDialog button still closes the dialog after this
                        // handler returns, so the values typed in are not kept.
                        ICAlertDialog.warning(R.string.split_commission_total_error);
                        return;
                    }
                    if (mListener != null) {
                        // The map already holds only positive shares totalling 100.
                        mListener.setCustomAttributes(commissionMap, splitTipsBox.isChecked());
                    }
                })
                .create();
    }
}

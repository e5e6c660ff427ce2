/*
 * show puts the items, a copy of the selections, the delimiter and the listener into fields of a
 * new instance and displays it. onCreateDialog turns the items into display names and builds an
 * AlertDialog whose check callback keeps row 0 and the other rows in step, with OK passing the
 * result on. Nothing is kept in the fragment's arguments, so an instance recreated by the system
 * has no items and closes itself.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.CustomDialogBuilder;

/**
 * The choice list of a MultiSelectionSpinner: row 0 is "all" and checks or clears every row; a
 * row named with the hierarchy delimiter ("Drinks/Hot") shows its last part, indented by its
 * depth. OK hands the checked rows to the listener; cancel keeps the spinner's selection.
 */
public class MultiSelectionPopupFragment extends DialogFragment {

    public interface OnSelectionsAppliedListener {
        void onSelectionsApplied(boolean[] selections);
    }

    private static final String TAG = "MultiSelectionPopupFragment";

    private String[] mItems;
    private boolean[] mSelections;
    private String mHierarchyDelimiter;
    private OnSelectionsAppliedListener mListener;

    /**
     * Does nothing when there is no usable manager, its state is already saved, or either array is
     * null. selections must be at least as long as items, because every row reads and writes its
     * index in it. The clone means the caller's array is untouched until OK delivers a new one.
     */
    public static void show(FragmentManager fragmentManager, String[] items, boolean[] selections,
                            String hierarchyDelimiter, OnSelectionsAppliedListener listener) {
        if (fragmentManager == null || fragmentManager.isStateSaved() || items == null || selections == null) {
            return;
        }
        MultiSelectionPopupFragment popup = new MultiSelectionPopupFragment();
        popup.mItems = items;
        popup.mSelections = selections.clone();
        popup.mHierarchyDelimiter = hierarchyDelimiter;
        popup.mListener = listener;
        popup.show(fragmentManager, TAG);
    }

    /**
     * Example with delimiter "/": "Drinks/Hot/Tea" splits into three parts, giving two four-space
     * indents and then "Tea". Pattern.quote makes delimiters such as "." or "|" match literally. A
     * trailing delimiter adds nothing, because split drops trailing empty parts.
     */
    private String displayName(String item) {
        if (TextUtils.isEmpty(mHierarchyDelimiter) || item == null || !item.contains(mHierarchyDelimiter)) {
            return item;
        }
        String[] parts = item.split(java.util.regex.Pattern.quote(mHierarchyDelimiter));
        StringBuilder name = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            name.append("    ");
        }
        return name.append(parts[parts.length - 1].trim()).toString();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mItems == null) {
            // Recreated by the system without its data: nothing to choose from.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            // onCreateDialog must return a dialog, so an empty one is returned while the fragment
            // dismisses itself.
            return new Dialog(requireContext());
        }
        String[] names = new String[mItems.length];
        for (int i = 0; i < mItems.length; i++) {
            names[i] = displayName(mItems[i]);
        }
        AlertDialog dialog = new CustomDialogBuilder(requireActivity())
                .setMultiChoiceItems(names, mSelections, (dialogInterface, which, isChecked) -> {
                    AlertDialog alertDialog = (AlertDialog) dialogInterface;
                    // setItemChecked updates the visible checks but does not call this callback
                    // again, so the array is also written by hand. Row 0 ends up with the same
                    // state as every other row.
                    if (which == 0) {
                        for (int i = 0; i < mSelections.length; i++) {
                            mSelections[i] = isChecked;
                            alertDialog.getListView().setItemChecked(i, isChecked);
                        }
                    } else {
                        // Row 0 is checked only when rows 1 to the end are all checked. Example:
                        // with rows 0 to 2 all checked, clearing row 2 makes all false and clears
                        // row 0.
                        mSelections[which] = isChecked;
                        boolean all = true;
                        for (int i = 1; i < mSelections.length; i++) {
                            all &= mSelections[i];
                        }
                        mSelections[0] = all;
                        alertDialog.getListView().setItemChecked(0, all);
                    }
                })
                .create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.app_general_ok), (d, w) -> {
            if (mListener != null) {
                // A copy is handed over so the listener's array is independent of the dialog's
                // working array.
                mListener.onSelectionsApplied(mSelections.clone());
            }
        });
        // Cancel only closes the dialog; the edited copy is dropped and the caller's selections
        // stay as they were.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.app_general_cancel), (d, w) -> { });
        return dialog;
    }
}

/*
 * Runs in one of two modes, set by which show is used. Without a customer it is lookup mode; with
 * a customer and a callback it is register mode, and the title changes to match. The Done action,
 * an Enter key-up or the OK button each pass the trimmed text of a single-line field to
 * onTagScanned. Register mode writes the tag into the customer's code and saves it. Lookup mode
 * uses findByTag to get the non-deleted customer with that code and hands it to the parent
 * fragment.
 */
package com.velmeren.UI.Shared.Scanner.Pet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

/**
 * A pet's tag, scanned (a keyboard scanner ends it with Enter) or typed. The tag is the pet's
 * customer code. Without a customer, the pet with that tag is opened through the host's
 * onNavigateToCustomer; with one, the tag is registered on that customer and onRegistered runs.
 */
public class PetTagScannerDialog extends ICDialogFragment {

    /**
     * The full class name serves as the fragment tag.
     */
    private static final String TAG = PetTagScannerDialog.class.getName();

    /**
     * A null customer selects lookup mode. Both fields are set only by show.
     */
    private DBCustomer mCustomer;
    private Runnable mOnRegistered;

    public static void show(FragmentManager fragmentManager) {
        // Lookup mode: no customer and no callback.
        show(fragmentManager, null, null);
    }

    public static void show(FragmentManager fragmentManager, DBCustomer customer, Runnable onRegistered) {
        PetTagScannerDialog dialog = new PetTagScannerDialog();
        dialog.mCustomer = customer;
        dialog.mOnRegistered = onRegistered;
        dialog.show(fragmentManager, TAG);
    }

    /** The customer (not deleted) whose customer code is the tag; null when none. */
    static DBCustomer findByTag(String tag) {
        // executeSingle returns one matching row, or null when no row matches.
        return new Select().from(DBCustomer.class)
                .where("isDeleted = 0")
                .and("customerCode = ?", tag)
                .executeSingle();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText tagText = new EditText(getActivity());
        tagText.setInputType(InputType.TYPE_CLASS_TEXT);
        tagText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        tagText.setSingleLine(true);
        tagText.setOnEditorActionListener((v, actionId, event) -> {
            // A soft keyboard's Done arrives with a null event. For a hardware Enter, only the
            // key-up counts, so one press acts once.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP;
            if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                onTagScanned(tagText.getText().toString().trim());
                // Only this path dismisses explicitly; the OK button is closed by the AlertDialog
                // itself.
                dismiss();
            }
            // Every editor action is consumed, including the Enter key-down that is ignored above.
            return true;
        });
        // The title follows the mode. The OK button passes the same trimmed text as the keyboard
        // path.
        return new AlertDialog.Builder(getActivity())
                .setTitle(mCustomer != null ? R.string.pet_tag_register_title : R.string.pet_tag_scan_title)
                .setMessage(R.string.pet_tag_scan_message)
                .setView(tagText)
                .setNegativeButton(R.string.app_general_cancel, null)
                .setPositiveButton(R.string.app_general_ok, (dialog, which) -> onTagScanned(tagText.getText().toString().trim()))
                .create();
    }

    private void onTagScanned(String tag) {
        // An empty tag is ignored, but the dialog still closes.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        if (mCustomer != null) {
            mCustomer.customerCode = tag;
            // The tag replaces whatever customer code the customer had before.
            mCustomer.saveWithRelations();
            if (mOnRegistered != null) {
                mOnRegistered.run();
            }
            return;
        }
        DBCustomer pet = findByTag(tag);
        // getParentFragment is non-null only when the dialog was shown through a fragment's child
        // manager; otherwise a found pet is not opened.
        Fragment host = getParentFragment();
        // No match shows a warning. A match whose host does not implement the listener does
        // nothing.
        if (pet == null) {
            ICAlertDialog.warning(R.string.pet_tag_not_found);
        } else if (host instanceof CustomerDetailFragment.EventListener) {
            ((CustomerDetailFragment.EventListener) host).onNavigateToCustomer(pet);
        }
    }
}

/*
 * show creates the popup with its modifier and callback and displays it; onCreateView fills the
 * two switches from the modifier. On save, the new values are written into the modifier object,
 * then ModifiersUpdateTask uploads it. Only on success is it saved locally with its relations, the
 * callback told and the popup closed. On error the in-memory fields go back to their earlier
 * values, the save button is enabled again and the error is reported. mModifier must be set,
 * because onCreateView reads it without a null check.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ModifiersUpdateTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.isskit.Helpers.Callback;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Edits one modifier in the modifiers' edit mode: whether it is for sale and whether it is sold
 * online. Saving uploads the modifier, stores it and tells the caller.
 */
public class ModifierUpdatePopupFragment extends PopupFragment {

    private DBMenuModifier mModifier;
    private Callback<DBMenuModifier> mCallback;

    /**
     * Sets mModifier and mCallback as plain fields on the new instance, not as arguments, so
     * onCreateView depends on this call having run.
     */
    public static void show(FragmentManager fragmentManager, DBMenuModifier modifier, Callback<DBMenuModifier> callback) {
        ModifierUpdatePopupFragment popup = new ModifierUpdatePopupFragment();
        popup.mModifier = modifier;
        popup.mCallback = callback;
        popup.show(fragmentManager, ModifierUpdatePopupFragment.class.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_modifier_update, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        final SwitchFormItem forSaleItem = view.findViewById(R.id.for_sale_item);
        final SwitchFormItem availableOnlineItem = view.findViewById(R.id.available_online_item);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        final Button saveButton = view.findViewById(R.id.save_button);

        titleTextView.setText(mModifier.modifierName);
        // The switch shows "for sale", the inverse of isNotForSale.
        forSaleItem.setValue(!mModifier.isNotForSale);
        availableOnlineItem.setValue(mModifier.availableOnline);

        cancelButton.setOnClickListener(v -> dismiss());
        saveButton.setOnClickListener(v -> {
            // The button stays disabled until the task reports back, so repeated taps cannot start
            // a second upload.
            saveButton.setEnabled(false);
            // The old values are kept so a failed upload can restore them.
            final boolean previousNotForSale = mModifier.isNotForSale;
            final boolean previousAvailableOnline = mModifier.availableOnline;
            // Written before the upload because the task is given this same modifier object.
            mModifier.isNotForSale = !Boolean.TRUE.equals(forSaleItem.getValue());
            mModifier.availableOnline = Boolean.TRUE.equals(availableOnlineItem.getValue());

            List<DBMenuModifier> modifiers = new ArrayList<>();
            modifiers.add(mModifier);
            new ModifiersUpdateTask(modifiers, new Callback<Unit>() {
                @Override
                public void onSuccess(Unit data) {
                    // Stored locally only after the upload has succeeded.
                    mModifier.saveWithRelations();
                    if (mCallback != null) {
                        mCallback.onSuccess(mModifier);
                    }
                    dismiss();
                }

                @Override
                public void onError(Exception e) {
                    // Nothing was stored: the modifier keeps its values.
                    mModifier.isNotForSale = previousNotForSale;
                    mModifier.availableOnline = previousAvailableOnline;
                    saveButton.setEnabled(true);
                    ICAlertDialog.reportException(e);
                }
            }).execute();
        });
        return view;
    }
}

/*
 * Holds the note filter state for a customer: an alert-only flag and the set of checked note type
 * ids. Toggling either reports the whole filter to the EventListener. setAvailableNoteTypes may be
 * called before or after the view exists, because invalidateView does nothing until the layout and
 * the view are both present, and onViewCreated rebuilds the toggles.
 */
package com.velmeren.UI.Modules.Customers.Notes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBCustomerNoteType;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The filter above a customer's notes: alert notes only, and one toggle per note type the
 * customer can have. No type checked means every type.
 */
public class CustomerNotesHeaderFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        void onNotesFilterChanged(List<Integer> notesTypeIds, boolean alertNotesOnly);
    }

    /**
     * Holds the caller's list itself; a null argument becomes a new empty list.
     */
    private List<DBCustomerNoteType> mNoteTypes = new ArrayList<>();
    private final Set<Integer> mSelectedTypeIds = new HashSet<>();
    private boolean mAlertNotesOnly;
    private LinearLayout mTypesLayout;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public void setAvailableNoteTypes(List<DBCustomerNoteType> noteTypes) {
        mNoteTypes = noteTypes == null ? new ArrayList<>() : noteTypes;
        // Types no longer available drop out of the filter
        Set<Integer> available = new HashSet<>();
        for (DBCustomerNoteType type : mNoteTypes) available.add(type.id);
        // For example, a selection of {1, 4} with types {1, 2} available leaves {1}. Nothing is
        // sent to the listener here, so it only learns of the pruned selection on the next toggle.
        mSelectedTypeIds.retainAll(available);
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes_header, container, false);
        mTypesLayout = view.findViewById(R.id.note_types_layout);
        CheckBox alertsOnly = view.findViewById(R.id.alert_notes_only_check_box);
        // The state is set before the change listener is attached, so restoring it after view
        // recreation doesn't notify.
        alertsOnly.setChecked(mAlertNotesOnly);
        alertsOnly.setOnCheckedChangeListener((button, checked) -> {
            mAlertNotesOnly = checked;
            notifyFilterChanged();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void invalidateView() {
        // mTypesLayout outlives a destroyed view, so getView is checked too.
        if (mTypesLayout == null || getView() == null) return;
        mTypesLayout.removeAllViews();
        for (DBCustomerNoteType type : mNoteTypes) {
            CheckBox checkBox = new CheckBox(mTypesLayout.getContext());
            checkBox.setText(type.toString());
            // Here too the checked state is applied before the listener is attached, so rebuilding
            // the rows fires no callbacks.
            checkBox.setChecked(mSelectedTypeIds.contains(type.id));
            checkBox.setOnCheckedChangeListener((button, checked) -> {
                if (checked) mSelectedTypeIds.add(type.id); else mSelectedTypeIds.remove(type.id);
                notifyFilterChanged();
            });
            mTypesLayout.addView(checkBox);
        }
    }

    private void notifyFilterChanged() {
        if (getListener() != null) {
            // The list is a copy of a HashSet, so the order of the ids is unspecified.
            getListener().onNotesFilterChanged(new ArrayList<>(mSelectedTypeIds), mAlertNotesOnly);
        }
    }
}

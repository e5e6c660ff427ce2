/*
 * Lists the company tags that fit one profile kind as a multiple-choice list, with the caller's
 * current tags checked. Done returns the checked tags in list order and closes the popup. The
 * listener, the preselection and the kind are stored by show before the view is built, and
 * onCreateView reads them there.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCustomIcon;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Picks a customer's tags among the company's tags for the profile kind (main customer or
 * sub-contact); Done hands back the checked ones.
 */
public class CustomIconsEditDialog extends PopupFragment {

    public interface EventListener {
        void onSaveSelectedCustomIcons(List<DBCustomIcon> selectedCustomIcons);
    }

    private EventListener mListener;
    private List<DBCustomIcon> mSelected = new ArrayList<>();
    /**
     * Profile kind used when show is not called with one.
     */
    private DBCustomIcon.TargetType mTargetType = DBCustomIcon.TargetType.CUSTOMER_PROFILE;

    public void show(FragmentManager fragmentManager, EventListener listener, List<DBCustomIcon> selected, DBCustomIcon.TargetType targetType) {
        mListener = listener;
        // A copy of the given selection is kept, and null means nothing is preselected.
        mSelected = selected == null ? new ArrayList<>() : new ArrayList<>(selected);
        mTargetType = targetType;
        show(fragmentManager, CustomIconsEditDialog.class.getSimpleName());
    }

    /** The company's tags for the profile kind; a tag without a kind fits both. */
    static List<DBCustomIcon> getAvailableIcons(DBCustomIcon.TargetType targetType) {
        List<DBCustomIcon> icons = new ArrayList<>();
        for (DBCustomIcon icon : DBCustomIcon.getAllCustomIcons()) {
            // A tag with no kind set is kept for every kind; others only when their kind id equals
            // the requested one.
            if (icon.targetTypeId == null || icon.targetTypeId == targetType.getId()) icons.add(icon);
        }
        return icons;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_booking_list, container, false);
        ((TextView) view.findViewById(R.id.popup_title_text_view)).setText(R.string.edit_tags);
        // The same list backs the row names, the initial checks and the result, so row i always
        // means icons.get(i).
        List<DBCustomIcon> icons = getAvailableIcons(mTargetType);
        List<String> names = new ArrayList<>();
        for (DBCustomIcon icon : icons) names.add(icon.name);
        ListView listView = view.findViewById(R.id.popup_list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, names));
        // Preselection matches by iconCode rather than by object, so equal tags loaded separately
        // still show as checked; a selected tag not in this kind's list has no row and is left out
        // of the result on Done.
        for (int i = 0; i < icons.size(); i++) {
            for (DBCustomIcon selected : mSelected) {
                if (Objects.equals(selected.iconCode, icons.get(i).iconCode)) listView.setItemChecked(i, true);
            }
        }
        view.findViewById(R.id.popup_close_button).setOnClickListener(v -> dismiss());
        View doneButton = view.findViewById(R.id.popup_done_button);
        // The shared list layout's done button is made visible for this picker.
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(v -> {
            // Built from the checked rows only, so unchecking everything returns an empty list,
            // not null.
            List<DBCustomIcon> result = new ArrayList<>();
            for (int i = 0; i < icons.size(); i++) {
                if (listView.isItemChecked(i)) result.add(icons.get(i));
            }
            dismiss();
            if (mListener != null) {
                mListener.onSaveSelectedCustomIcons(result);
            }
        });
        return view;
    }
}

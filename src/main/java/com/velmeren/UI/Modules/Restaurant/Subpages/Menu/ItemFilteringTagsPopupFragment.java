/*
 * Lets the user untick product tags and reports the unticked ones as the tags to exclude from the
 * menu. show copies the tag list into the popup along with the listener. onCreateView lists the
 * tags as a multiple-choice list with every row ticked. Apply reads each row's tick, closes the
 * popup and passes getExcludedTags' result to the listener.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the menu by product tags: every tag starts checked; the tags left unchecked are
 * excluded from the menu when the filter is applied.
 */
public class ItemFilteringTagsPopupFragment extends PopupFragment {

    public interface Listener {
        void onExcludedTagsSelected(List<String> excludedTags);
    }

    private List<String> mTags = new ArrayList<>();
    private Listener mListener;

    public static void show(FragmentManager fragmentManager, List<String> tags, Listener listener) {
        ItemFilteringTagsPopupFragment popup = new ItemFilteringTagsPopupFragment();
        // Copied so later changes to the caller's list cannot shift the rows against the ticks
        // read on Apply.
        popup.mTags = new ArrayList<>(tags);
        popup.mListener = listener;
        popup.show(fragmentManager, ItemFilteringTagsPopupFragment.class.getName());
    }

    /** The tags whose positions are not checked. */
    static List<String> getExcludedTags(List<String> tags, boolean[] checked) {
        List<String> excluded = new ArrayList<>();
        // checked must hold at least as many entries as tags; with tags A, B, C and ticks true,
        // false, true the result is [B], and an empty tag list gives an empty list.
        for (int i = 0; i < tags.size(); i++) {
            if (!checked[i]) {
                excluded.add(tags.get(i));
            }
        }
        return excluded;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_item_filtering_tags, container, false);
        final ListView listView = view.findViewById(R.id.list_view);
        Button applyButton = view.findViewById(R.id.apply_button);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice, mTags));
        // Ticking every row makes an untouched Apply exclude nothing.
        for (int i = 0; i < mTags.size(); i++) {
            listView.setItemChecked(i, true);
        }

        applyButton.setOnClickListener(v -> {
            boolean[] checked = new boolean[mTags.size()];
            for (int i = 0; i < mTags.size(); i++) {
                checked[i] = listView.isItemChecked(i);
            }
            // The popup closes before the listener runs; with a null listener Apply only closes
            // it.
            dismiss();
            if (mListener != null) {
                mListener.onExcludedTagsSelected(getExcludedTags(mTags, checked));
            }
        });
        return view;
    }
}

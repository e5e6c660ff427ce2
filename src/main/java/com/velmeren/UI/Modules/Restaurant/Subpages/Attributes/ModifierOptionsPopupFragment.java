/*
 * The caller sets the modifier option, the current value and a listener. onCreateView parses the
 * option's stored values into a single-choice list and checks the current value when it is among
 * them. parseOptions reads a JSON array, falling back to a comma or newline list when JSON parsing
 * fails. In both forms addValue trims each value and drops blanks. A tap reports the tapped value,
 * then dismisses.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one value of a modifier's option (e.g. "Rare" of "Cooking"). The current value is
 * checked; a tap reports the value and closes.
 */
public class ModifierOptionsPopupFragment extends PopupFragment {

    public interface EventListener {
        void onOptionSelected(String selectedValue);
    }

    private DBMenuModifierOption mModifierOption;
    private String mSelectedOption;
    private EventListener mEventListener;

    public void setModifierOption(DBMenuModifierOption modifierOption) {
        mModifierOption = modifierOption;
    }

    public void setSelectedOption(String selectedOption) {
        mSelectedOption = selectedOption;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    /**
     * The values of an option as stored: a JSON array of strings, or values separated by commas
     * or new lines. Blank values are dropped and the rest trimmed.
     */
    static List<String> parseOptions(String options) {
        List<String> values = new ArrayList<>();
        // Null or empty input gives an empty list, so the popup shows no rows.
        if (TextUtils.isEmpty(options)) {
            return values;
        }
        String trimmed = options.trim();
        // Only text that starts with '[' is tried as JSON. For example, ["Rare", " ", "Well"]
        // gives Rare and Well.
        if (trimmed.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(trimmed);
                for (int i = 0; i < array.length(); i++) {
                    addValue(values, array.optString(i));
                }
                // Returns as soon as the array is read, so the list form is not also applied.
                return values;
            } catch (Exception ignored) {
                // not JSON: read as a list
            }
        }
        // Splits on commas and new lines: "Rare, Medium\nWell," gives Rare, Medium and Well, and
        // the empty last piece is dropped. A malformed array such as "[Rare, Well" also lands here
        // and keeps the bracket, giving "[Rare" and "Well".
        for (String value : trimmed.split("[,\\n]")) {
            addValue(values, value);
        }
        return values;
    }

    private static void addValue(List<String> values, String value) {
        // A null value counts as blank and is dropped.
        String trimmed = value == null ? "" : value.trim();
        if (!trimmed.isEmpty()) {
            values.add(trimmed);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_modifier_options, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        ListView listView = view.findViewById(R.id.list_view);

        titleTextView.setText(mModifierOption != null ? mModifierOption.toString() : "");
        final List<String> values = parseOptions(mModifierOption != null ? mModifierOption.options : null);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice, values));
        // indexOf returns -1 for a null or unlisted current value, and then nothing is checked.
        int selectedPosition = values.indexOf(mSelectedOption);
        if (selectedPosition >= 0) {
            listView.setItemChecked(selectedPosition, true);
        }
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (mEventListener != null) {
                // values is the same list the adapter shows, so the tapped position indexes it
                // directly.
                mEventListener.onOptionSelected(values.get(position));
            }
            dismiss();
        });
        return view;
    }
}

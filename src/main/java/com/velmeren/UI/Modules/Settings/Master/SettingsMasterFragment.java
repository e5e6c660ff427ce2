/*
 * Lists every SettingsSubPageType in enum order in a single-choice ListView, drawing each row's
 * icon glyph and title from the enum's resource ids. Taps and the tablet auto-selection both go
 * through select, which marks the row checked and reports the matching enum value to the listener.
 * List positions equal enum ordinals, so values()[position] maps a row back to its section.
 */
package com.velmeren.UI.Modules.Settings.Master;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * The settings module's master list: its sections, with icon and title. On a tablet the first
 * section opens at once beside the list.
 */
public class SettingsMasterFragment extends ICFragment {

    /**
     * Hosts implement this to open the page of the chosen section.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onSettingsSelected(SettingsSubPageType subPageType);
    }

    private ListView mListView;

    @Override
    public EventListener getListener() {
        // The cast assumes the host set a listener of this interface; a listener of another type
        // would throw ClassCastException here.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_master, container, false);
        mListView = view.findViewById(R.id.list_view);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setAdapter(new ArrayAdapter<SettingsSubPageType>(inflater.getContext(), R.layout.item_settings_master, SettingsSubPageType.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when one is given, otherwise inflates
                // item_settings_master, the same layout passed to the adapter's constructor.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.item_settings_master, parent, false);
                SettingsSubPageType type = getItem(position);
                TextView iconTextView = row.findViewById(R.id.iconGlyphView);
                TextView titleTextView = row.findViewById(R.id.titleTextView);
                iconTextView.setText(type.icon);
                titleTextView.setText(type.title);
                return row;
            }
        });
        mListView.setOnItemClickListener((parent, itemView, position, id) -> select(position));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only on a fresh start: after a restore savedInstanceState is non-null, so the earlier
        // selection is not replaced by the first section.
        if (ICDevice.isTablet() && savedInstanceState == null) {
            select(0);
        }
    }

    private void select(int position) {
        // The row is checked before the listener test, so it highlights even when no listener is
        // attached.
        mListView.setItemChecked(position, true);
        if (getListener() != null) {
            getListener().onSettingsSelected(SettingsSubPageType.values()[position]);
        }
    }
}

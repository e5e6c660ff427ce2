/*
 * Shows the available peripheral-device sub-pages as a list and hands a tap to the listener, which
 * opens the chosen sub-page's fragment. The adapter and the click handler both use
 * getAvailableSubPages, so a tapped position maps to the row's sub-page only while both calls
 * return the same order. Each row draws the sub-page's icon glyph and title.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.SettingsSubPageType;

import java.util.List;

public class PeripheralDevicesFragment extends SettingsSubPageFragment {

    private ListView mListView;

    /**
     * -1 means nothing is selected yet, so the first tap on any row opens it.
     */
    private int mSelectedItemPosition = -1;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventListener listener = getListener();
            // A tap on the row already opened is ignored. The position is recorded only when a
            // listener is present, so taps made without a listener are not remembered.
            if (listener != null && mSelectedItemPosition != position) {
                mSelectedItemPosition = position;
                PeripheralDevicesSettingsSubPage type = PeripheralDevicesSettingsSubPage.getAvailableSubPages().get(position);
                getListener().onSettingsSubPageSelected(SettingsSubPageType.PeripheralDevices, type.getFragmentClass(), type.title, null);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_peripheral_devices,
                container, false);
        mListView = view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(mOnItemClickListener);

        List<PeripheralDevicesSettingsSubPage> subpages = PeripheralDevicesSettingsSubPage.getAvailableSubPages();
        ArrayAdapter<PeripheralDevicesSettingsSubPage> adapter = new PeripheralDevicesSettingsListAdapter(getActivity(),
                R.layout.item_settings_master, subpages);
        mListView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows on return to the page. mListView is null if the view was never created.
        if (mListView != null) {
            ((ArrayAdapter) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    private class PeripheralDevicesSettingsListAdapter extends ArrayAdapter<PeripheralDevicesSettingsSubPage> {

        PeripheralDevicesSettingsListAdapter(Context context, int textViewResourceId,
                                             List<PeripheralDevicesSettingsSubPage> list) {
            super(context, textViewResourceId, list);
        }

        /**
         * Reuses the recycled row view when given one and inflates item_settings_master otherwise.
         * A null item returns the row without setting its text.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                view = layoutInflater.inflate(R.layout.item_settings_master, parent, false);
            }

            PeripheralDevicesSettingsSubPage subpageType = getItem(position);
            if (null == subpageType) {
                return view;
            }

            TextView iconTextView = view.findViewById(R.id.iconGlyphView);
            TextView titleTextView = view.findViewById(R.id.titleTextView);

            iconTextView.setText(subpageType.icon);
            titleTextView.setText(subpageType.title);

            return view;
        }
    }
}

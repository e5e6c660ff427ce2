/*
 * Shows a list of SumUp discounts and lets the user pick one, then reports the choice through
 * EventListener. Owners set the available discounts and an optional preselected uid and name
 * before the view is created. onCreateView wraps the list in an adapter, checks and scrolls to the
 * preselected row, and wires the buttons. Clicking a row stores its uid and name in fields that
 * the Accept button passes to the listener, while Skip reports no selection.
 */
package com.velmeren.Syncronization.Specific.Sumup;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SumupDiscountConfirmationFragment extends ICFragment {
    /**
     * Both callbacks run only when a listener is set; Accept may deliver a null uid and name if no
     * row was clicked or preselected.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onAcceptButtonPressed(String selectedDiscountUid, String selectedDiscountName);
        void onSkipButtonPressed();
    }

    /**
     * Holder for one row: type starts the row subtitle and pointCost is the accessory text. A
     * non-empty matchedDiscountName appends localized info and shows the icon.
     */
    public static class DiscountInfo {
        String uid;
        String name;
        Integer pointCost;
        String type;
        String matchedDiscountName;

        public DiscountInfo(String uid, String name, String type, Integer pointCost, String matchedDiscountName) {
            this.uid = uid;
            this.name = name;
            this.type = type;
            this.pointCost = pointCost;
            this.matchedDiscountName = matchedDiscountName;
        }
    }

    EventListener mEventListener;
    Button mSkipButton;
    Button mAcceptButton;
    ListView mDiscountListView;

    /**
     * Selection state lives in these fields, not only in the ListView, so it persists across view
     * creation and decides which row starts checked.
     */
    String mSelectedDiscountId;
    String mSelectedDiscountName;
    /**
     * Final and shared with the adapter, which is built over this same list object, so contents
     * must be replaced through setAvailableDiscounts rather than by swapping the reference.
     */
    private final List<DiscountInfo> mAvailableDiscounts = new ArrayList<>();

    public EventListener getEventListener() { return mEventListener; }
    public void setEventListener(EventListener eventListener) {
        this.mEventListener = eventListener;
    }

    public String getSelectedDiscountId() {
        return mSelectedDiscountId;
    }

    public void setSelectedDiscountId(String selectedDiscountId) {
        mSelectedDiscountId = selectedDiscountId;
    }

    public String getSelectedDiscountName() {
        return mSelectedDiscountName;
    }

    public void setSelectedDiscountName(String selectedDiscountName) {
        mSelectedDiscountName = selectedDiscountName;
    }

    public void setAvailableDiscounts(List<DiscountInfo> mAvailableDiscounts) {
        // The argument must be non-null, since addAll throws NullPointerException on null. Entries
        // are copied into the held list, so later changes to the caller's list do not show here.
        this.mAvailableDiscounts.clear();
        this.mAvailableDiscounts.addAll(mAvailableDiscounts);
    }

    public List<DiscountInfo> getAvailableDiscounts() {
        return mAvailableDiscounts;
    }

    public SumupDiscountConfirmationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sumup_discount_confirmation, container, false);

        mSkipButton = view.findViewById(R.id.skipButton);
        mAcceptButton = view.findViewById(R.id.acceptButton);
        mDiscountListView = view.findViewById(R.id.discountListView);

        mSkipButton.setOnClickListener(clickedView -> {
            EventListener listener = getEventListener();
            if (null != listener) {
                listener.onSkipButtonPressed();
            }
        });

        mAcceptButton.setOnClickListener(clickedView -> {
            EventListener listener = getEventListener();
            if (null != listener) {
                listener.onAcceptButtonPressed(mSelectedDiscountId, mSelectedDiscountName);
            }
        });

        final ArrayAdapter<DiscountInfo> adapter = new DiscountInfoAdapter();
        mDiscountListView.setAdapter(adapter);

        // Matches on uid only: the first row whose uid equals the stored id is checked and
        // scrolled to. If none match, nothing is checked, but the stored id and name remain for
        // Accept.
        if (mSelectedDiscountId != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                DiscountInfo info = adapter.getItem(i);
                if (info != null && Objects.equals(mSelectedDiscountId, info.uid)) {
                    mDiscountListView.setItemChecked(i, true);
                    mDiscountListView.smoothScrollToPosition(i);
                    break;
                }
            }
        }

        // Refresh so rows already drawn repaint their backgrounds against the checked state set
        // above.
        adapter.notifyDataSetChanged();

        mDiscountListView.setOnItemClickListener((adapterView, rowView, position, rowId) -> {
            DiscountInfo discount = adapter.getItem(position);
            if (discount != null) {
                // The name is stored alongside the uid so Accept can report both without looking
                // the row up again.
                mSelectedDiscountId = discount.uid;
                mSelectedDiscountName = discount.name;
                LogManager.log("User selected discount: %s, %s", discount.name, mSelectedDiscountId);

                // Notifying a change forces every row to re-run getView and repaint its background
                // from the checked state.
                adapter.notifyDataSetChanged();
            }
        });

        return view;
    }

    private class DiscountInfoAdapter extends ArrayAdapter<DiscountInfo> {
        public DiscountInfoAdapter() {
            // getView below inflates ic_list_item for every row, so rows do not show the built-in
            // layout passed here.
            super(getActivity(),
                    android.R.layout.simple_list_item_1,
                    getAvailableDiscounts());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DiscountInfo item = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.ic_list_item, parent, false);
            }

            TextView titleTextView = convertView.findViewById(R.id.titleTextView);
            TextView subtitleTextView = convertView.findViewById(R.id.subtitleTextView);
            TextView accessoryTextView = convertView.findViewById(R.id.accessoryTextView);
            TextView iconView = convertView.findViewById(R.id.icon);

            // The background is set on every call, including for recycled views, so a view
            // highlighted at its old position is cleared when its new position is not checked.
            boolean checked = mDiscountListView.isItemChecked(position);

            convertView.setBackgroundColor(checked ? ICAppearanceManager.getColor(com.velmeren.isskit.R.color.ic_theme_selected_color) : Color.TRANSPARENT);

            if (item != null) {
                final boolean hasMatchedDiscount = !TextUtils.isEmpty(item.matchedDiscountName);

                final String matchedDiscountName = hasMatchedDiscount ?
                        LocalizationManager.getString(R.string.discount_type_matched_info, item.matchedDiscountName) : "";

                // Example: type "Points" with no matched name gives the subtitle "Points"; with a
                // matched name, the localized discount_type_matched_info text is appended directly
                // after the type.
                final String subTitle = item.type + matchedDiscountName;

                titleTextView.setText(item.name);
                subtitleTextView.setText(subTitle);
                // Formatting with %s prints "null" for a null pointCost rather than throwing.
                accessoryTextView.setText(String.format("%s", item.pointCost));

                iconView.setVisibility(hasMatchedDiscount ? View.VISIBLE : View.GONE);
            }

            return convertView;
        }
    }
}

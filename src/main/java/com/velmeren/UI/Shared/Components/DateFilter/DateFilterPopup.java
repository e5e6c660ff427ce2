/*
 * Shows a popup that hosts a DateFilterFragment inside a navigation container with Cancel and Done
 * buttons, and passes the chosen filter to its listener. Picking a preset commits at once through
 * onSave. Choosing Custom keeps the popup open and reveals Done so the dates can be edited. onSave
 * checks the fragment's date items, and only if they pass does it notify the listener and dismiss.
 * Done is visible while Custom is selected or when setShowDoneButton(true) was set.
 */
package com.velmeren.UI.Shared.Components.DateFilter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.R;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class DateFilterPopup extends PopupFragment {

    public interface EventListener {
        void onOrdersDateFilterSelected(DateFilterFragment.DateFilter dateFilter);
    }

    private Button mDoneButton;

    /**
     * Created together with the popup, so setDateFilter and setDateFilterTypes can forward to it
     * before any view exists.
     */
    private final DateFilterFragment mDateFilterFragment = new DateFilterFragment();

    @Nullable
    private EventListener mListener;

    @Nullable
    public EventListener getListener() {
        return mListener;
    }

    public void setListener(@Nullable EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A generated id lets the child transaction below place the navigation fragment inside
        // this container.
        FrameLayout view = new FrameLayout(getActivity());
        view.setId(View.generateViewId());

        NavigationFragment settingsNavigation = new NavigationFragment();

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        mDoneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener((v) -> dismiss());
        mDoneButton.setOnClickListener((v) -> onSave());

        // The navigation item is configured before the fragment is pushed.
        mDateFilterFragment.getNavigationItem().setRightPaddingDimenRes(com.velmeren.R.dimen.zero);

        mDateFilterFragment.getNavigationItem().setTitle(com.velmeren.R.string.orders_filter_by_date_title);
        mDateFilterFragment.getNavigationItem().setLeftButton(cancelButton);
        mDateFilterFragment.getNavigationItem().setRightButton(mDoneButton);
        // Decides between closing right away for a preset and staying open to show Done for
        // Custom.
        mDateFilterFragment.setListener(() -> {
            if (!mDateFilterFragment.isCustomDateFilterTypeSelected()) {
                onSave();
                return;
            }
            invalidateView();
        });

        settingsNavigation.pushFragmentAnimated(mDateFilterFragment, false);

        getChildFragmentManager().beginTransaction().replace(view.getId(), settingsNavigation).commit();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void onSave() {
        // On failure the popup stays open and no listener is called.
        if (!mDateFilterFragment.validateItemValues()) {
            return;
        }

        notifyListenerDateFilterSelected(mDateFilterFragment.getDateFilter());
        dismiss();
    }

    /**
     * Forces Done to stay visible. The setter does not refresh the button, so it must be set
     * before onViewCreated runs invalidateView.
     */
    private boolean mShowDoneButton = false;
    private void invalidateView() {
        // Until onCreateView creates the button there is nothing to update.
        if (mDoneButton == null) {
            return;
        }

        int visibility = (mShowDoneButton || mDateFilterFragment.isCustomDateFilterTypeSelected()) ? View.VISIBLE : View.GONE;
        mDoneButton.setVisibility(visibility);

    }

    @Override
    protected boolean setSpecificSize(Window window) {
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return true;
    }

    private void notifyListenerDateFilterSelected(DateFilterFragment.DateFilter dateFilter) {
        if (getListener() != null) {
            getListener().onOrdersDateFilterSelected(dateFilter);
        }
    }

    public void setDateFilterTypes(List<DateFilterFragment.DateFilterType> dateFilterTypes) {
        mDateFilterFragment.setDateFilterTypes(dateFilterTypes);
    }

    /**
     * Also updates Done visibility, since the new filter may or may not be Custom.
     */
    public void setDateFilter(DateFilterFragment.DateFilter dateFilter) {
        mDateFilterFragment.setDateFilter(dateFilter);

        invalidateView();
    }

    public void setShowDoneButton(boolean value) {
        mShowDoneButton = value;
    }
}

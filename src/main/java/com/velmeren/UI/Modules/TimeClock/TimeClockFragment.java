/*
 * Shows a time clock in/out page as a child fragment and points it at the signed-in employee. The
 * page gets its listener and employee before it is added, is pointed at the current user again
 * each time the module is activated, and reloads after each clock change it reports back.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;

/**
 * The Time Clock module: the clock in / out page of the signed-in employee. The page itself asks
 * for the PIN before each clock change.
 */
public class TimeClockFragment extends ModuleDetailFragment implements TimeClockInOutFragment.EventListener {
    /**
     * One page instance lives as long as this fragment, so view creation, activation and the
     * callback all act on the same page.
     */
    private final TimeClockInOutFragment mInOutFragment = new TimeClockInOutFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time_clock, container, false);
        getNavigationItem().setTitle(R.string.time_clock);
        mInOutFragment.setListener(this);
        mInOutFragment.setEmployee(DBEmployee.getCurrentUser());
        getChildFragmentManager().beginTransaction()
                .replace(R.id.time_clock_container, mInOutFragment.getFragment())
                .commit();
        return view;
    }

    @Override
    public void onActivated() {
        super.onActivated();
        mInOutFragment.setEmployee(DBEmployee.getCurrentUser());
    }

    @Override
    public void onClockInOutFinished() {
        mInOutFragment.reloadData();
    }
}

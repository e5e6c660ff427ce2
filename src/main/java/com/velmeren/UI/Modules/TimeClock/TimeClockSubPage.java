package com.velmeren.UI.Modules.TimeClock;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A page of the time clock module: shows the time clock of the employee it is given.
 */
public interface TimeClockSubPage {
    void setEmployee(DBEmployee employee);

    void reloadData();

    ICFragment getFragment();
}

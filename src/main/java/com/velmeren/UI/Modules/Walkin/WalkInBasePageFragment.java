/*
 * Base for walk-in pages. onCreateView delegates to the subclass's createView, and getWalkIn reads
 * the current walk-in record on each call.
 */
package com.velmeren.UI.Modules.Walkin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A page of the walk-in kiosk: builds its view through createView and reads the location's
 * walk-in settings.
 */
public abstract class WalkInBasePageFragment extends ICFragment {

    /**
     * Lets a page ask its host to drop it; the walk-in module answers by showing a fresh customer
     * list.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCancelButtonPressed(WalkInBasePageFragment page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Not cached: each call asks DBWalkIn for the current record again.
     */
    public DBWalkIn getWalkIn() {
        return DBWalkIn.currentWalkIn();
    }
}

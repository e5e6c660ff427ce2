/*
 * Lists the pending tee sheet check-ins held by EZLinksSyncManager and passes them all to the
 * register in one step. reload() rebuilds the rows from that cache when the view is created and
 * when the module is activated, and it sets the empty message and the ring-up button to match.
 * ringUp() copies the cache, empties it, activates the register module and broadcasts the copy. It
 * then reloads, so the list shows empty.
 */
package com.velmeren.UI.Modules.EZTeePro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The EZTee Pro desktop tee sheet: lists the check-ins the tee sheet sent and not yet rung up,
 * and hands them to the register ("REMOTE_PRODUCTS_DID_ARRIVE"), which adds them to an order.
 */
public class EZTeeProModuleFragment extends ModuleDetailFragment {
    private ArrayAdapter<String> mAdapter;
    private TextView mEmptyTextView;
    private Button mRingUpButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eztee_pro, container, false);
        getNavigationItem().setTitle(R.string.tee_sheet);
        ListView listView = view.findViewById(R.id.check_ins_list_view);
        mEmptyTextView = view.findViewById(R.id.empty_text_view);
        mRingUpButton = view.findViewById(R.id.ring_up_button);
        mAdapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(mAdapter);
        mRingUpButton.setOnClickListener(v -> ringUp());
        reload();
        return view;
    }

    @Override
    public void onActivated() {
        super.onActivated();
        reload();
    }

    private void reload() {
        // Activation can come before onCreateView has created the adapter; in that case there is
        // nothing to refresh.
        if (mAdapter == null) return;
        mAdapter.clear();
        for (EZLinksSyncManager.EZTeeProCheckIn checkIn : EZLinksSyncManager.getProductInfoCache()) {
            // One display row per check-in, in cache order. The rows are text only; ringUp sends
            // the check-in objects themselves.
            mAdapter.add(String.format("%s %s %s - %s %s", checkIn.teeTime, checkIn.courseName,
                    checkIn.slotName, checkIn.firstName, checkIn.lastName));
        }
        boolean isEmpty = mAdapter.isEmpty();
        mEmptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // With no rows the button is disabled, and ringUp also returns early on an empty cache.
        mRingUpButton.setEnabled(!isEmpty);
    }

    private void ringUp() {
        // The copy is taken before the cache is cleared, so the broadcast still carries the
        // check-ins after clearProductInfoCache runs.
        List<EZLinksSyncManager.EZTeeProCheckIn> checkIns = new ArrayList<>(EZLinksSyncManager.getProductInfoCache());
        if (checkIns.isEmpty()) return;
        EZLinksSyncManager.clearProductInfoCache();
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.REGISTER)).broadcast();
        Intent intent = new Intent("REMOTE_PRODUCTS_DID_ARRIVE");
        // The check-ins are wrapped in an ArrayList, which is Serializable, so the list can travel
        // as an intent extra.
        intent.putExtra("REMOTE_PRODUCTS_INFO_KEY", new ArrayList<>(checkIns));
        BroadcastManager.sendBroadcast(intent);
        reload();
    }
}

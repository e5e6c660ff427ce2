/*
 * onCreateView returns an empty FrameLayout with a generated id, and onViewCreated places a new
 * WaiverFragment into it through the child fragment manager, with this popup as its listener.
 * Cancel only dismisses. Decline and agree dismiss, set the WaiverInfo's signed flag to false or
 * true, call this popup's listener, and then broadcast the WaiverInfo.
 */
package com.velmeren.UI.Shared.Waivers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;

/**
 * The waiver signed on the register itself (no customer display): a WaiverFragment in a popup. A
 * signed or declined waiver closes the popup, goes to the listener and is broadcast as
 * POPUP_WAIVER_INFO_DID_ARRIVE (the register then asks for the next pending waiver); cancel only
 * closes it.
 */
public class WaiverPopupFragment extends PopupFragment implements WaiverFragment.EventListener {

    public interface EventListener {
        void onSignedWaiver(WaiverInfo waiverInfo);

        void onDeclineWaiver(WaiverInfo waiverInfo);
    }

    /**
     * Handed to the inner fragment, which returns the same object in its decline and agree events.
     */
    private WaiverInfo mWaiverInfo;
    private EventListener mListener;

    public static WaiverPopupFragment show(FragmentManager fragmentManager, WaiverInfo waiverInfo, EventListener listener) {
        WaiverPopupFragment popup = new WaiverPopupFragment();
        popup.mWaiverInfo = waiverInfo;
        popup.mListener = listener;
        PopupFragment.show(fragmentManager, popup);
        return popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // replace needs a container id within this view; a generated id will not clash with other
        // ids in the view hierarchy.
        layout.setId(View.generateViewId());
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WaiverFragment waiverFragment = new WaiverFragment();
        waiverFragment.setWaiverInfo(mWaiverInfo);
        waiverFragment.setListener(this);
        // commitNow attaches the waiver fragment synchronously. replace removes any fragment
        // already in the container, such as one left from an earlier view.
        getChildFragmentManager().beginTransaction().replace(view.getId(), waiverFragment).commitNow();
    }

    public void close() {
        dismissAllowingStateLoss();
    }

    private void notifyWaiverDidArrive(WaiverInfo waiverInfo) {
        // The WaiverInfo travels in the intent under CUSTOMER_DISPLAY_WAIVER_INFO_KEY.
        Intent intent = new Intent(WaiverInfo.POPUP_WAIVER_INFO_DID_ARRIVE);
        intent.putExtra(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_KEY, waiverInfo);
        BroadcastManager.sendBroadcast(intent);
    }

    //
    // WaiverFragment.EventListener implementation
    //
    @Override
    public void onCancelButtonClick() {
        // Cancel leaves the signed flag unchanged, calls no listener and sends no broadcast.
        close();
    }

    @Override
    public void onDeclineButtonClick(WaiverInfo waiverInfo) {
        close();
        // The flag is set before the listener and the broadcast, so both see the decision.
        waiverInfo.setSigned(false);
        if (mListener != null) {
            mListener.onDeclineWaiver(waiverInfo);
        }
        // The broadcast is sent after the listener has returned.
        notifyWaiverDidArrive(waiverInfo);
    }

    @Override
    public void onAgreeButtonClick(WaiverInfo waiverInfo) {
        close();
        // Agree marks the waiver signed; the signature was already stored by WaiverFragment.
        waiverInfo.setSigned(true);
        if (mListener != null) {
            mListener.onSignedWaiver(waiverInfo);
        }
        notifyWaiverDidArrive(waiverInfo);
    }
}

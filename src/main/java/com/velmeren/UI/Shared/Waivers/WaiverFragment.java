/*
 * Inflates fragment_waiver and appends a bold title and a terms text for each WaiversData, in list
 * order, to waivers_layout. This fragment listens to the signature view, so a submitted signature
 * is written into the WaiverInfo before onAgreeButtonClick receives that same object. Cancel is
 * reported whenever there is a listener, while decline and agree also need waiver info. The waiver
 * info is read only in onCreateView, so setting it later does not redraw.
 */
package com.velmeren.UI.Shared.Waivers;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Shared.Signature.SignatureView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * Shows the terms of each waiver to sign. A submitted signature agrees to them (the signature is
 * stored in the waiver info); decline and cancel are reported as such.
 */
public class WaiverFragment extends ICFragment implements SignatureView.EventListener {

    /**
     * Decline and agree pass back the same WaiverInfo object that was set, and on agree it already
     * carries the signature.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCancelButtonClick();

        void onDeclineButtonClick(WaiverInfo waiverInfo);

        void onAgreeButtonClick(WaiverInfo waiverInfo);
    }

    /**
     * When null, no terms are shown and both decline and agree do nothing.
     */
    private WaiverInfo mWaiverInfo;
    private EventListener mListener;

    public void setWaiverInfo(WaiverInfo waiverInfo) {
        mWaiverInfo = waiverInfo;
    }

    public WaiverInfo getWaiverInfo() {
        return mWaiverInfo;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_waiver, container, false);

        LinearLayout waiversLayout = view.findViewById(R.id.waivers_layout);
        // With a null list no terms are added, but the signature pad and buttons still appear.
        if (mWaiverInfo != null && mWaiverInfo.getWaiversData() != null) {
            for (WaiverInfo.WaiversData data : mWaiverInfo.getWaiversData()) {
                TextView titleView = new TextView(inflater.getContext());
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setText(data.getTitle());
                waiversLayout.addView(titleView);

                TextView termsView = new TextView(inflater.getContext());
                termsView.setText(data.getTerms());
                waiversLayout.addView(termsView);
            }
        }

        SignatureView signatureView = view.findViewById(R.id.signature_view);
        // A submitted signature is the only way onAgreeButtonClick is reached.
        signatureView.setListener(this);

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCancelButtonClick();
            }
        });
        view.findViewById(R.id.decline_button).setOnClickListener(v -> {
            // Without waiver info the decline tap is dropped.
            if (mListener != null && mWaiverInfo != null) {
                mListener.onDeclineButtonClick(mWaiverInfo);
            }
        });
        return view;
    }

    //
    // SignatureView.EventListener implementation
    //
    @Override
    public void onSignatureSubmitted(String base64Signature) {
        // SignatureView clears its pad after this returns, so a signature dropped here is lost.
        if (mWaiverInfo == null) {
            return;
        }
        // The Base64 PNG is stored first, so the listener receives the waiver already signed.
        mWaiverInfo.setSignature(base64Signature);
        if (mListener != null) {
            mListener.onAgreeButtonClick(mWaiverInfo);
        }
    }
}

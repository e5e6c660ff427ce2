package com.velmeren.UI.Modules.TimeClock.Fingerpint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

/**
 * Asks the employee to put a finger on the reader; a finger the reader matches to an employee is
 * reported through the listener. No reader driver is available here, so no finger is matched and
 * only closing the popup ends it.
 */
public class IdentifyFingerprintPopupFragment extends PopupFragment {

    public interface EventListener {
        void onEmployeeMatched(DBEmployee employee);
    }

    private EventListener mListener;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_time_clock, container, false);
        ((TextView) view.findViewById(R.id.time_clock_popup_title)).setText(R.string.fingerprint_identify_title);
        ((TextView) view.findViewById(R.id.time_clock_popup_message)).setText(
                FingerprintManager.isDeviceCompatibleWithReader() ? R.string.fingerprint_place_finger : R.string.fingerprint_no_reader);
        Button close = new Button(getActivity());
        close.setText(R.string.app_general_cancel);
        close.setOnClickListener(v -> dismiss());
        ((LinearLayout) view.findViewById(R.id.time_clock_popup_buttons)).addView(close);
        return view;
    }
}

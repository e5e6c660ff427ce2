package com.velmeren.UI.Shared.Components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;

/**
 * A popup whose content (R.id.container) sits in a KeyInputReadyFrameLayout, so key input such
 * as a card or code scanned while the popup shows reaches the page inside: the page sets itself
 * as the handler's listener through getKeyInputHandler.
 */
public class KeyInputReadyPopupFragment extends PopupFragment {

    private KeyInputReadyFrameLayout mKeyInputHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_key_input_ready, container, false);
        mKeyInputHandler = view.findViewById(R.id.key_input_handler);
        mKeyInputHandler.setHandleKeyEvents(true);
        mKeyInputHandler.setFocusable(true);
        mKeyInputHandler.setFocusableInTouchMode(true);
        mKeyInputHandler.requestFocus();
        return view;
    }

    public KeyInputReadyFrameLayout getKeyInputHandler() {
        return mKeyInputHandler;
    }
}

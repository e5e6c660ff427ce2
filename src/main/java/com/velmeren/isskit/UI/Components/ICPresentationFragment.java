package com.velmeren.isskit.UI.Components;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment shown on another display (a customer-facing screen) as a Presentation.
 */
public class ICPresentationFragment extends DialogFragment {

    private Display mDisplay;
    private Context mDisplayContext;

    public void setDisplay(Context context, Display display) {
        mDisplay = display;
        mDisplayContext = context.createDisplayContext(display);
    }

    /** The context of the presentation's display once it is set. */
    @Override
    public Context getContext() {
        return mDisplayContext != null ? mDisplayContext : super.getContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDisplay == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new Presentation(requireActivity(), mDisplay);
    }
}

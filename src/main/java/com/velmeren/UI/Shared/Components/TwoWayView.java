package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's horizontal/vertical list view (category and menu strips, kitchen queues): Lucas
 * Rocha's TwoWayView from the twowayview library, under the app's own name. Its ChoiceMode,
 * item margin and selection come from the library.
 */
public class TwoWayView extends org.lucasr.twowayview.TwoWayView {

    public TwoWayView(Context context) {
        super(context);
    }

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

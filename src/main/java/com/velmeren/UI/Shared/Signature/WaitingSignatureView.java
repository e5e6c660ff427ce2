/*
 * Inflates view_waiting_signature into itself and maps the skip button to onSkipSignature and the
 * back glyph to onCancel. The listener is read at click time, so it can be set or replaced at any
 * point, and taps made while it is null are ignored.
 */
package com.velmeren.UI.Shared.Signature;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;

/**
 * Shown on the register while the customer signs on the customer display: the cashier can skip
 * the signature or go back, which cancels the payment.
 */
public class WaitingSignatureView extends LinearLayout {

    public interface EventListener {
        void onSkipSignature();

        void onCancel();
    }

    /**
     * Read on every click rather than captured when the view is built.
     */
    private EventListener mEventListener;

    public WaitingSignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's views its children, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_waiting_signature, this, true);

        Button skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(v -> {
            if (mEventListener != null) {
                mEventListener.onSkipSignature();
            }
        });
        MaterialGlyphView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(v -> {
            if (mEventListener != null) {
                mEventListener.onCancel();
            }
        });
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }
}

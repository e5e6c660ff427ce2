/*
 * Shows a status message with optional retry and skip buttons and forwards their clicks to a
 * listener set through setListener. The text and the retry visibility are kept in fields and
 * copied to the views by invalidateView, which runs on resume and whenever retry visibility
 * changes. The skip button is always hidden because isSkipButtonVisible returns false.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Listeners.OnSingleClickListener;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SimpleStatusPostProcessingFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onRetry();
        void onSkip();
    }

    /**
     * Returns the listener stored in this class rather than the base one; it is null until
     * setListener is called, and clicks are then ignored.
     */
    @Override
    public EventListener getListener() {
        return mListener;
    }

    private EventListener mListener;
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    private TextView mStatusTextView;

    private Button mRetryButton;
    private Button mSkipButton;

    private String mStatusText;
    private boolean mIsRetryButtonVisible = false;

    public boolean isRetryButtonVisible() {
        return mIsRetryButtonVisible;
    }

    public void setRetryButtonVisible(boolean isRetryButtonVisible) {
        mIsRetryButtonVisible = isRetryButtonVisible;
        invalidateView();
    }

    public boolean isSkipButtonVisible() { return false; }

    public String getStatusText() {
        return mStatusText;
    }

    public void setStatusText(String statusText) {
        // This setter does not call invalidateView, so a new text set while the view is showing
        // appears only after the next invalidateView, for example from setRetryButtonVisible or
        // onResume.
        mStatusText = statusText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_post_processing, container, false);

        mStatusTextView = view.findViewById(R.id.statusTextView);

        mRetryButton = view.findViewById(R.id.retryButton);
        mSkipButton = view.findViewById(R.id.skipButton);

        mRetryButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                EventListener listener = getListener();

                if (listener != null) {
                    listener.onRetry();
                }
            }
        });

        mSkipButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                EventListener listener = getListener();

                if (listener != null) {
                    listener.onSkip();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateView();
    }

    public void invalidateView() {
        View baseView = getView();

        // Before onCreateView or after the view is destroyed there are no views, so setters only
        // store their values and the next onResume applies them.
        if (baseView == null) {
            return;
        }

        mStatusTextView.setText(getStatusText());

        mRetryButton.setVisibility(isRetryButtonVisible() ? View.VISIBLE : View.GONE);
        // The skip button is always GONE, since isSkipButtonVisible returns false.
        mSkipButton.setVisibility(isSkipButtonVisible() ? View.VISIBLE : View.GONE);
    }
}

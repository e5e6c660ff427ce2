/*
 * Displays a list of moments one at a time in three text views and moves forward on each tap of
 * the next button. Displaying a moment sets its isShown flag and records it once in mShownMoments.
 * Once the index passes the last moment, the listener receives a copy of the recorded moments;
 * with an empty list this happens on the first display. setMemorableMoments resets the index and
 * the recorded list but does not redraw, so it takes effect through the first display in
 * onCreateView.
 */
package com.velmeren.UI.Shared.MemorableMoments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.R;
import com.velmeren.Syncronization.Specific.MemorableMomentsGetTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the customer's memorable moments one at a time on the customer display. Each one passed
 * is marked shown; after the last one the listener gets the shown moments.
 */
public class MemorableMomentFragment extends ICFragment {

    public interface EventListener extends ICFragment.EventListener {
        /**
         * Receives its own list of the moments actually displayed, in the order they were shown.
         */
        void memorableMomentsShowed(List<MemorableMomentsGetTask.Moment> momentsToPut);
    }

    /**
     * Holds the moments to show, copied in setMemorableMoments. mShownMoments collects those
     * displayed so far, without duplicates.
     */
    private final List<MemorableMomentsGetTask.Moment> mMoments = new ArrayList<>();
    private final List<MemorableMomentsGetTask.Moment> mShownMoments = new ArrayList<>();
    /**
     * Index of the displayed moment. A value equal to mMoments.size() means the end has been
     * reached.
     */
    private int mCurrentIndex;
    private EventListener mListener;

    private TextView mTitleTextView;
    private TextView mMessageTextView;
    private TextView mDateTextView;

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setMemorableMoments(List<MemorableMomentsGetTask.Moment> moments) {
        // A copy, because the caller clears its list once the moments are reported.
        mMoments.clear();
        // A null list is treated as empty, so the first display reports at once with an empty
        // list.
        if (moments != null) {
            mMoments.addAll(moments);
        }
        mShownMoments.clear();
        mCurrentIndex = 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_memorable_moment, container, false);
        mTitleTextView = view.findViewById(R.id.title_text_view);
        mMessageTextView = view.findViewById(R.id.message_text_view);
        mDateTextView = view.findViewById(R.id.date_text_view);
        // The button only moves forward; there is no way back to an earlier moment.
        view.findViewById(R.id.next_button).setOnClickListener(v -> showNextMoment());
        // Shows the moment at the current index, or reports at once if the index is already past
        // the end.
        showCurrentMoment();
        return view;
    }

    private void showCurrentMoment() {
        // With 2 moments, the first tap moves to index 1 and shows the second moment. The next tap
        // moves to index 2, which is past the end, so the listener is notified. Because the check
        // is >=, every further tap notifies again with the same moments.
        if (mCurrentIndex >= mMoments.size()) {
            notifyMomentsShowed();
            return;
        }

        MemorableMomentsGetTask.Moment moment = mMoments.get(mCurrentIndex);
        mTitleTextView.setText(moment.title);
        mMessageTextView.setText(moment.message);
        mDateTextView.setText(moment.date);
        moment.isShown = true;
        // When the view is recreated, onCreateView shows the same index again; this check keeps
        // that moment from being recorded twice.
        if (!mShownMoments.contains(moment)) {
            mShownMoments.add(moment);
        }
    }

    private void showNextMoment() {
        mCurrentIndex++;
        showCurrentMoment();
    }

    private void notifyMomentsShowed() {
        if (mListener != null) {
            // A new list is passed so the listener can keep or change it without touching this
            // fragment's record.
            mListener.memorableMomentsShowed(new ArrayList<>(mShownMoments));
        }
    }
}

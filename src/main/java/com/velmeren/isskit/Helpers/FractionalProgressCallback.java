package com.velmeren.isskit.Helpers;

/**
 * Passes a 0..100 progress of a sub-step on to the outer callback as a value between the start
 * and the end of the sub-step's range. Only the sub-step whose range ends at 100 passes its success
 * or error on; an earlier one's end is progress at the end of its range and its error is logged, so
 * the outer callback hears of the end once.
 */
public class FractionalProgressCallback extends Callback<Object> {

    private final int mStart;
    private final int mEnd;
    private final Callback mCallback;

    public FractionalProgressCallback(int start, int end, Callback callback) {
        mStart = start;
        mEnd = end;
        mCallback = callback;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object data) {
        if (mCallback == null) return;
        if (mEnd == 100) {
            mCallback.onSuccess(data);
        } else {
            mCallback.onProgress(mEnd);
        }
    }

    @Override
    public void onError(Exception e) {
        if (mCallback != null && mEnd == 100) {
            mCallback.onError(e);
        } else {
            LogManager.log(e);
        }
    }

    @Override
    public void onProgress(Object data) {
        if (mCallback != null && data instanceof Number) {
            mCallback.onProgress(mStart + (mEnd - mStart) * ((Number) data).intValue() / 100);
        }
    }
}

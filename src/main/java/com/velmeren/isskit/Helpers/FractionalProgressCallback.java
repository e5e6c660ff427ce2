package com.velmeren.isskit.Helpers;

/**
 * Passes a 0..100 progress of a sub-step on to the outer callback as a value between the start
 * and the end of the sub-step's range; success and errors pass through.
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
        if (mCallback != null) mCallback.onSuccess(data);
    }

    @Override
    public void onError(Exception e) {
        if (mCallback != null) mCallback.onError(e);
    }

    @Override
    public void onProgress(Object data) {
        if (mCallback != null && data instanceof Number) {
            mCallback.onProgress(mStart + (mEnd - mStart) * ((Number) data).intValue() / 100);
        }
    }
}

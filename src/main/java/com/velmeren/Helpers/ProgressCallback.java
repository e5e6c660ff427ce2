package com.velmeren.Helpers;

import android.app.Dialog;
import android.view.View;

import com.velmeren.isskit.Helpers.Callback;

/**
 * Shows a progress view (made visible here) or a progress dialog (already shown) while a request
 * runs; on success or error it hides it and passes the result on to the wrapped callback, if
 * any. Subclasses that override onSuccess or onError call super first.
 */
public class ProgressCallback<T> extends Callback<T> {

    private final Callback<T> mCallback;
    private final View mProgressView;
    private final Dialog mProgressDialog;

    public ProgressCallback(Callback<T> callback, View progressView) {
        mCallback = callback;
        mProgressView = progressView;
        mProgressDialog = null;
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public ProgressCallback(Callback<T> callback, Dialog progressDialog) {
        mCallback = callback;
        mProgressView = null;
        mProgressDialog = progressDialog;
    }

    private void hideProgress() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(T data) {
        hideProgress();
        if (mCallback != null) {
            mCallback.onSuccess(data);
        }
    }

    @Override
    public void onError(Exception e) {
        hideProgress();
        if (mCallback != null) {
            mCallback.onError(e);
        }
    }

    @Override
    public void onProgress(Object data) {
        if (mCallback != null) {
            mCallback.onProgress(data);
        }
    }
}

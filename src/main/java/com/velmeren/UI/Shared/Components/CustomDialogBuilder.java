package com.velmeren.UI.Shared.Components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;

/**
 * AlertDialog.Builder whose setters return this type, so the app's own setters (setSpannedMessage)
 * chain with the platform ones. A null title, message or button title leaves that part out.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    private AlertDialog mDialog;

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    /** Keeps the dialog made last, whose buttons getPositiveButton gives once it is shown. */
    @Override
    public AlertDialog create() {
        mDialog = super.create();
        return mDialog;
    }

    public Button getPositiveButton() {
        return mDialog != null ? mDialog.getButton(DialogInterface.BUTTON_POSITIVE) : null;
    }

    /**
     * Uses the styled text as the message; null keeps the message set before.
     */
    public CustomDialogBuilder setSpannedMessage(Spanned message) {
        if (message != null) {
            super.setMessage(message);
        }
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public CustomDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public CustomDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public CustomDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public CustomDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    @Override
    public CustomDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        super.setOnDismissListener(onDismissListener);
        return this;
    }
}

package com.velmeren.UI.Shared.Components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * AlertDialog.Builder whose setters return this type, so the app's own setters (setSpannedMessage)
 * chain with the platform ones. A null title, message or button title leaves that part out.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    private AlertDialog mDialog;
    private CharSequence mAdaptiveButtonTitle;
    private DialogInterface.OnClickListener mAdaptiveButtonListener;
    private Button mAdaptiveButton;

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    /**
     * Keeps the dialog made last, whose buttons getPositiveButton gives once it is shown. With an
     * adaptive button set, the shown dialog gets it in its button bar.
     */
    @Override
    public AlertDialog create() {
        mDialog = super.create();
        mAdaptiveButton = null;
        if (mAdaptiveButtonTitle != null) {
            final AlertDialog dialog = mDialog;
            dialog.setOnShowListener(shownDialog -> addAdaptiveButton(dialog));
        }
        return mDialog;
    }

    /**
     * A further button beside the dialog's own; a tap calls the listener (which = BUTTON_ADAPTIVE)
     * and, unlike the platform buttons, leaves the dialog open, so the listener may hide or keep it.
     */
    public static final int BUTTON_ADAPTIVE = -4;

    public CustomDialogBuilder setAdaptiveButton(int textId, DialogInterface.OnClickListener listener) {
        mAdaptiveButtonTitle = getContext().getText(textId);
        mAdaptiveButtonListener = listener;
        return this;
    }

    /** The adaptive button once the dialog is shown, else null. */
    public Button getAdaptiveButton() {
        return mAdaptiveButton;
    }

    private void addAdaptiveButton(AlertDialog dialog) {
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveButton == null || !(positiveButton.getParent() instanceof ViewGroup) || mAdaptiveButton != null) {
            return;
        }
        ViewGroup buttonBar = (ViewGroup) positiveButton.getParent();
        Button button = new Button(dialog.getContext(), null, android.R.attr.buttonBarButtonStyle);
        button.setText(mAdaptiveButtonTitle);
        button.setOnClickListener(v -> {
            if (mAdaptiveButtonListener != null) {
                mAdaptiveButtonListener.onClick(dialog, BUTTON_ADAPTIVE);
            }
        });
        buttonBar.addView(button, buttonBar.indexOfChild(positiveButton));
        mAdaptiveButton = button;
    }

    /** The button at the top left of a picker dialog: the dismissing (negative) one. */
    public CustomDialogBuilder setLeftTopButton(int textId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(textId, listener);
    }

    /** The button at the top right of a picker dialog: the confirming (positive) one. */
    public CustomDialogBuilder seRightTopButton(int textId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(textId, listener);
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

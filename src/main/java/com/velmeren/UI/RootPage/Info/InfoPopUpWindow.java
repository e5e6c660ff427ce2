/*
 * Inflates the info menu layout into a focusable popup and wires eleven buttons, one for each
 * EventListener method. Each click goes through bind, which dismisses the popup and then forwards
 * the click. Nothing is forwarded while no listener is set, so setListener must be called before a
 * tap can reach anything.
 */
package com.velmeren.UI.RootPage.Info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.velmeren.R;

/**
 * The drop-down of the header's info button: support, refer, release notes, about, the service
 * pages, app update, remote support, self-ordering, restart and exit. Each item closes the popup
 * and tells the listener.
 */
public class InfoPopUpWindow extends PopupWindow {
    public interface EventListener {
        void onSupportButtonPressed();
        void onVerifySupportCallButtonPressed();
        void onReferButtonPressed();
        void onReleaseNotesButtonPressed();
        void onAboutButtonPressed();
        void onServiceButtonPressed();
        void onUpdateButtonPressed();
        void onAnydeskButtonPressed();
        void onSelfOrderingSelected();
        void onRestartButtonPressed();
        void onExitButtonPressed();
    }

    private EventListener mListener;

    public InfoPopUpWindow(Context context) {
        // The last argument makes the popup focusable, so it takes input while shown. Inflating
        // with no parent means the layout root's own layout params are not applied; the size comes
        // from the two WRAP_CONTENT values.
        super(LayoutInflater.from(context).inflate(R.layout.popup_info, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Lets a touch outside the popup close it.
        setOutsideTouchable(true);

        View view = getContentView();
        // Each lambda reads mListener when clicked, not now, so a listener set after construction
        // is still used.
        bind(view, R.id.supportButton, () -> mListener.onSupportButtonPressed());
        bind(view, R.id.verifySupportCallButton, () -> mListener.onVerifySupportCallButtonPressed());
        bind(view, R.id.referButton, () -> mListener.onReferButtonPressed());
        bind(view, R.id.releaseNotesButton, () -> mListener.onReleaseNotesButtonPressed());
        bind(view, R.id.aboutButton, () -> mListener.onAboutButtonPressed());
        bind(view, R.id.serviceButton, () -> mListener.onServiceButtonPressed());
        bind(view, R.id.updateButton, () -> mListener.onUpdateButtonPressed());
        bind(view, R.id.anydeskButton, () -> mListener.onAnydeskButtonPressed());
        bind(view, R.id.selfOrderingButton, () -> mListener.onSelfOrderingSelected());
        bind(view, R.id.restartButton, () -> mListener.onRestartButtonPressed());
        bind(view, R.id.exitButton, () -> mListener.onExitButtonPressed());
    }

    private void bind(View view, int buttonId, Runnable action) {
        view.findViewById(buttonId).setOnClickListener(v -> {
            // Dismissing comes first, so the menu closes before the action runs, and it closes
            // even when no listener is set.
            dismiss();
            if (mListener != null) {
                action.run();
            }
        });
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }
}

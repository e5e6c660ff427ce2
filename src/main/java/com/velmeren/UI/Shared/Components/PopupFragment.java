/*
 * Base dialog fragment for popups. On phones it fills the screen through a full-screen style. On
 * tablets it sizes the dialog window in onStart to a share of the display, unless a subclass gives
 * a fixed size through setSpecificSize or the value hooks. Resume and pause call
 * ICDevice.showDeviceBars with differing flags. dismiss hides the soft keyboard first, and
 * onDismiss forwards to an optional external listener. The static show helper commits only while
 * the FragmentManager can still take a transaction.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

public class PopupFragment extends ICDialogFragment {

    /**
     * One tag shared by every popup shown through show(), so all of them register under the same
     * name.
     */
    private static final String POPUP_TAG = "POPUP_TAG";

    protected int getActiveFragmentUiVisibility() {
        return ICDevice.hideNavigationUiFlags();
    }

    protected int getCheckUiVisibilityFlag() {
        return ICDevice.hideNavigationUiCheckFlags();
    }


    /**
     * Not cancelable by default, so back presses and outside taps don't close it; it has to be
     * dismissed explicitly.
     */
    public PopupFragment() {
        setCancelable(false);
    }

    private DialogInterface.OnDismissListener mDismissListener;

    // Custom dismiss listener, called from onDismiss
    public void setDismissListener(DialogInterface.OnDismissListener dismissListener){
        this.mDismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // requestFeature has to be called before the window's content is set, which is why it
            // is done here on the freshly created dialog.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            dialogWindow.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets keep the default style so that setupLayout can size them; phones get a
        // full-screen theme.
        if (!ICDevice.isTablet()) {
            setStyle(STYLE_NO_TITLE, R.style.PhoneFullScreenDialog);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_container, container, false);
    }

    /**
     * Shares of the display size used on tablets when no absolute width or height is given.
     */
    protected float getDisplayWidthPercent() {
        return 0.95f;
    }

    protected float getDisplayHeightPercent() {
        return 1.0f;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog and its window exist by onStart, so the size is applied each time the popup
        // starts.
        setupLayout();
    }

    protected void setupLayout(){
        Dialog dialog = getDialog();
        if (dialog == null) return;

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow == null) return;

        if (!ICDevice.isTablet()) {
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return;
        }

        // A subclass that sets its own size returns true here and skips the share-based sizing
        // below.
        if (setSpecificSize(dialogWindow)) return;

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a display 2000 wide gives a width of 1900 with the 0.95 default share.
        int width = calculateDisplayWidth(size.x);
        int height = calculateDisplayHeight(size.y);
        dialogWindow.setLayout(width, height);
    }

    /**
     * Absolute pixel sizes that replace the shares when they are non-null.
     */
    protected Integer getDisplayHeightValue() {
        return null;
    }

    protected Integer getDisplayWidthValue() {
        return null;
    }

    protected boolean setSpecificSize(Window dialogWindow){
        return false;
    }

    private int calculateDisplayWidth(int originalWidth) {
        Integer value = getDisplayWidthValue();
        if (value != null) {
            return value;
        }

        return (int)(originalWidth * getDisplayWidthPercent());
    }

    private int calculateDisplayHeight(int originalHeight) {
        Integer value = getDisplayHeightValue();
        if (value != null) {
            return value;
        }

        int displayHeight = originalHeight;
        View decorView = getActivity().getWindow().getDecorView();
        WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(decorView);
        // Without root insets, which happens when the decor view isn't attached, the raw display
        // height is used.
        if (insetsCompat == null) {
            return (int) (displayHeight * getDisplayHeightPercent());
        }

        // status bar and navigation bar can be hidden in tablet
        Insets navBarInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
        Insets statusBarInsets = insetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());

        // Usable height is the decor view height minus the bottom navigation inset and the top
        // status-bar inset, capped at the display height. For example, a display of 1600, a decor
        // of 1600, a nav inset of 48 and a status inset of 24 give 1528, and 1528 × 1.0 = 1528. A
        // result of zero or less, as before the decor is laid out, falls back to the display
        // height.
        int viewableHeight = decorView.getHeight() - navBarInsets.bottom - statusBarInsets.top;
        if (viewableHeight > 0) {
            displayHeight = Math.min(viewableHeight, originalHeight);
        }

        return (int) (displayHeight * getDisplayHeightPercent());
    }

    public void onPause() {
        super.onPause();

        // Counterpart of onActivated; the two calls differ in the first and third flags passed to
        // ICDevice.showDeviceBars.
        ICDevice.showDeviceBars(getView(), getActiveFragmentUiVisibility(),false, true, false, getCheckUiVisibilityFlag());
    }

    @Override
    public void onResume() {
        super.onResume();
        onActivated();
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden before dismissing, while the view and its window token still
        // exist.
        hideKeyboard();

        // Without an attached activity the base dismiss is skipped and the popup stays.
        if (getActivity() != null) {
            super.dismiss();
        }
    }

    public void onActivated() {
        ICDevice.showDeviceBars(getView(), getActiveFragmentUiVisibility(),true, true, true, getCheckUiVisibilityFlag());
    }

    public void hideKeyboard(){
        View rootView = getView();

        if (rootView == null) {
            return;
        }

        InputMethodManager keyboard = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The external listener runs after the base handling and receives the same dialog.
        super.onDismiss(dialog);

        if (mDismissListener != null){
            mDismissListener.onDismiss(dialog);
        }
    }

    public static void show(FragmentManager fragmentManager, PopupFragment popup) {
        // Committing after state is saved throws IllegalStateException, so in that case, or with
        // no usable manager, the call is logged and nothing is shown.
        if (fragmentManager != null && !fragmentManager.isDestroyed() && !fragmentManager.isStateSaved()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            popup.show(fragmentTransaction, POPUP_TAG);
        } else {
            LogManager.log("PopupFragment: skipped show, FragmentManager is null, destroyed, or state saved.");
        }
    }
}

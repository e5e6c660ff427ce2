/*
 * Shows a NumpadFragment inside a dialog and reports dismiss and cancel events to an optional
 * EventListener. Each constructor creates the numpad fragment, and onCreateView places it into the
 * dialog's container. On tablets, showFromRect turns an anchor rectangle into a screen position
 * before showing. That position puts the numpad below the anchor, or above it when the two would
 * overlap, and keeps it on screen. The position is stored in mPosition and copied into the window
 * attributes whenever a dialog exists. Phones keep the default position and get a full-width
 * window.
 */
package com.velmeren.UI.Shared.Components.Numpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

public class NumpadDialog extends ICDialogFragment {

    /**
     * Starts at (0,0); it is read with TOP|START gravity, so x and y count from the top-left
     * corner.
     */
    private Point mPosition = new Point();
    private NumpadFragment mNumpadFragment;
    private EventListener mListener;

    public interface EventListener {
        void onNumpadDismissed(NumpadDialog dialog);
        void onNumpadCancelled(NumpadDialog dialog);
    }

    public NumpadDialog() {
        mNumpadFragment = new NumpadFragment();
    }

    public NumpadDialog(int layoutId) {
        mNumpadFragment = new NumpadFragment(layoutId);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setPosition(Point position) {
        mPosition = position;
        // Before the dialog exists getDialog() returns null and nothing is applied here;
        // onCreateDialog applies the stored point later.
        invalidatePosition(getDialog());
    }

    public NumpadFragment getNumpadFragment() {
        return mNumpadFragment;
    }

    private void invalidatePosition(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.x = mPosition.x;
        params.y = mPosition.y;
        params.gravity = Gravity.TOP | Gravity.START;
    }

    public void showFromRect(Rect rect, FragmentManager fragmentManager, Context context) {
        // Returns quietly rather than calling show() on a destroyed manager or on a finishing or
        // destroyed activity.
        if (fragmentManager == null || fragmentManager.isDestroyed()) {
            return;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }

        if (ICDevice.isTablet()) {
            Point point = calculatePositionOnScreenFromAnchorRect(rect, context);
            setPosition(point);
        }

        try {
            show(fragmentManager, "numpad");
        } catch (IllegalStateException e) {
            LogManager.log(e);
        }
    }

    /**
     * Example with density 2, status bar top 50, anchor (100,300,300,350) and a 1600x1200 screen.
     * The anchor becomes (100,250,300,300). The numpad starts at (100,300,928,1420) and is shifted
     * up by 220 to (100,80,928,1200). It now overlaps the anchor, so its bottom moves to 250,
     * giving top -870. Clamping gives (100,0). The passed rect is shifted in place.
     */
    private Point calculatePositionOnScreenFromAnchorRect(Rect rect, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;

        final Rect statusBarFrame = new Rect();

        Activity activity = null;

        if (context instanceof Activity) {
            activity = (Activity)context;
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            if (baseContext instanceof Activity) {
                activity = (Activity)baseContext;
            }
        }

        if (activity != null) {
            // Without an activity the frame stays empty, so the status bar height is 0 and the
            // anchor is not shifted.
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(statusBarFrame);
        }

        int statusBarHeight = statusBarFrame.top;
        rect.offset(0, -statusBarHeight);

        Point screenSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        Rect screen = new Rect(0, 0, screenSize.x, screenSize.y);

        // The numpad is taken as 414 by 560 dp, hanging from the anchor's bottom-left corner.
        Rect numpadRect = new Rect(
            rect.left,
            rect.bottom,
            rect.left + (int) (414.f * scale),
            rect.bottom + (int) (560.f * scale));

        // Each offset is negative only when the numpad runs past that screen edge, and it pulls
        // the numpad back inside.
        int offsetY = Math.min(screen.bottom - numpadRect.bottom, 0);
        int offsetX = Math.min(screen.right - numpadRect.right, 0);

        numpadRect.offset(offsetX, offsetY);
        // If the shifted numpad covers the anchor, the numpad moves above it, with its bottom edge
        // on the anchor's top.
        if (Rect.intersects(numpadRect, rect)) {
            int height = numpadRect.height() + (int)(0.f * scale);
            numpadRect.offsetTo(numpadRect.left, rect.top);
            numpadRect.offset(0, -height);
        } else {
            // With no overlap, the numpad is raised by 10 dp so it overlaps the anchor slightly.
            numpadRect.offset(0, -(int) (10.f*scale));
        }

        // The max clamps to the top-left edge, and the min, applied last, clamps to the
        // bottom-right edge.
        numpadRect.offsetTo(
            Math.min(Math.max(numpadRect.left, screen.left), screen.right - numpadRect.width()),
            Math.min(Math.max(numpadRect.top, screen.top), screen.bottom - numpadRect.height()));

        return new Point(numpadRect.left, numpadRect.top);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        // The feature request runs here, before onCreateView supplies the dialog's content.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Applies any position set before the dialog existed, or the default (0,0) otherwise.
        invalidatePosition(dialog);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getListener() != null) {
            getListener().onNumpadDismissed(this);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (getListener() != null) {
            getListener().onNumpadCancelled(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        int width;
        // Tablets size the window to the numpad; phones stretch it to the full width.
        if (ICDevice.isTablet()) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        //noinspection ConstantConditions
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable final ViewGroup container, Bundle savedInstanceState
    ) {
        final View view = inflater.inflate(R.layout.fragment_numpad_dialog, container, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Attaches the numpad fragment created in the constructor as a child of this dialog.
        transaction.replace(R.id.dialog_container, getNumpadFragment()).commit();

        return view;
    }
}

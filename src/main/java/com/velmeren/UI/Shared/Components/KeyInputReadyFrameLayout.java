/*
 * Collects key presses sent to this layout into a text buffer and hands the finished string to a
 * listener when a terminating key arrives, which suits scanner input that comes as a burst of keys
 * ending in Enter. Capture only happens after setHandleKeyEvents(true) and with a listener set;
 * otherwise events pass through normally. On each new key press, dispatchKeyEvent asks the
 * listener first, then either completes the buffer or appends the key through processKeyEvent.
 * Changing the capture flag or the listener empties the buffer.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.velmeren.isskit.Helpers.LogManager;

public class KeyInputReadyFrameLayout extends FrameLayout {
    private boolean mHandleKeyEvents = false;
    protected String mKeyInputBuffer = "";
    /**
     * Enter by default. Null disables the terminating key, so input completes only when the
     * listener's onKeyEvent returns true.
     */
    private Integer mTerminatingKeyCode = KeyEvent.KEYCODE_ENTER;
    protected KeyInputListener mKeyInputListener;

    public interface KeyInputListener {
        boolean onKeyEvent(KeyEvent event, String buffer);
        void onKeyInputCompleted(String buffer);
    }

    public KeyInputReadyFrameLayout(Context context) {
        super(context);
        disableFocusHighlight();
    }

    public KeyInputReadyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableFocusHighlight();
    }

    public KeyInputReadyFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        disableFocusHighlight();
    }

    private void disableFocusHighlight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false);
        }
    }

    private boolean isHandlingKeyEvents() {
        return mHandleKeyEvents;
    }

    public void setHandleKeyEvents(boolean handleKeyEvents) {
        // Setting the same value keeps the buffer; a real change clears it.
        if (mHandleKeyEvents == handleKeyEvents) {
            return;
        }

        mHandleKeyEvents = handleKeyEvents;

        clearBuffer();
    }

    public void setTerminatingKeyCode(Integer terminatingKeyCode) {
        mTerminatingKeyCode = terminatingKeyCode;
    }

    public String getBuffer() {
        return mKeyInputBuffer;
    }

    public void clearBuffer() {
        mKeyInputBuffer = "";
    }

    public void setBuffer(String buffer) {
        mKeyInputBuffer = buffer;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyInputListener keyInputListener = getKeyInputListener();

        if (!isHandlingKeyEvents() || keyInputListener == null) {
            return super.dispatchKeyEvent(event);
        }

        // Only the first key-down of each press is captured. Key-ups and auto-repeats fall through
        // to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            // The listener sees the buffer before this key is added, and a true result ends input
            // at once.
            boolean cancelKeyInput = keyInputListener.onKeyEvent(event, mKeyInputBuffer);

            // The terminating key itself is not appended: for A, B, Enter the listener receives
            // "AB" and the buffer empties. If Enter comes first, completion still fires, with an
            // empty string.
            if ((mTerminatingKeyCode != null && event.getKeyCode() == mTerminatingKeyCode) || cancelKeyInput) {
                LogManager.log("Scanner input received, length: %s", mKeyInputBuffer.length());
                keyInputListener.onKeyInputCompleted(mKeyInputBuffer);
                clearBuffer();
            } else {
                String keyPressBuffer = processKeyEvent(event, mKeyInputBuffer);
                if (keyPressBuffer != null) {
                    mKeyInputBuffer = keyPressBuffer;
                }
            }

            // Captured presses are consumed, so focused children never receive them.
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Try to capture only symbols
     *
     * @param event  {@link KeyEvent}
     * @param buffer Existing buffer
     * @return update buffer
     */
    public static String processKeyEvent(KeyEvent event, String buffer) {
        String finalBuffer = buffer;

        try {
            // Delete drops the last character, and a buffer of one or zero characters becomes
            // empty.
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                finalBuffer = finalBuffer.length() > 1 ? finalBuffer.substring(0, finalBuffer.length() - 1) : "";
            } else {
                // Keys with no character, such as Shift, give code 0. The \p{C} removal strips it
                // along with any other control or unassigned characters in the buffer, so only
                // printable text builds up.
                char pressedKey = (char) event.getUnicodeChar();
                finalBuffer = finalBuffer + pressedKey;
                finalBuffer = finalBuffer.replaceAll("\\p{C}", "");
            }
        } catch (Exception e) {
            // Exceptions are logged rather than thrown, so one bad key press does not break
            // dispatch.
            Log.v("KeyInputError", e.getMessage());
        }

        return finalBuffer;
    }

    protected KeyInputListener getKeyInputListener() {
        return mKeyInputListener;
    }

    public void setKeyInputListener(KeyInputListener keyInputListener) {
        mKeyInputListener = keyInputListener;
        clearBuffer();
    }
}

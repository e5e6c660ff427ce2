/*
 * A vertical LinearLayout built in code, with the SignaturePad filling the leftover height and two
 * equal-width buttons in a row beneath it. The pad adds each touch point to a single Path and
 * redraws it whenever it is invalidated. Reset empties the path. On done, the path is drawn onto a
 * new white bitmap the size of the pad, compressed to PNG and encoded as single-line Base64 for
 * the listener, and then the pad is cleared for the next signature. With no listener, done keeps
 * the strokes and does nothing.
 */
package com.velmeren.UI.Shared.Signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velmeren.R;

import java.io.ByteArrayOutputStream;

/**
 * A pad the customer signs on with a finger, with clear and done buttons. Done hands the
 * signature to the listener as a Base64 PNG (black strokes on white); done with an empty pad does
 * nothing.
 */
public class SignatureView extends LinearLayout {

    public interface EventListener {
        void onSignatureSubmitted(String base64Signature);
    }

    private final SignaturePad mPad;
    private EventListener mListener;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Vertical orientation is what makes the pad's zero height with weight 1 fill the space
        // the buttons leave.
        setOrientation(VERTICAL);

        mPad = new SignaturePad(context);
        // A height of 0 with weight 1 gives the pad all the height left after the button row.
        addView(mPad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        Button clearButton = new Button(context);
        clearButton.setText(R.string.app_general_reset);
        clearButton.setOnClickListener(v -> mPad.clear());
        Button doneButton = new Button(context);
        doneButton.setText(R.string.app_general_done);
        doneButton.setOnClickListener(v -> submit());
        // A width of 0 with weight 1 on each button splits the row into equal halves.
        buttons.addView(clearButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(doneButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    private void submit() {
        // Both checks come before encoding; when either fails, the strokes stay on the pad.
        if (mPad.isEmpty() || mListener == null) {
            return;
        }
        mListener.onSignatureSubmitted(mPad.toBase64Png());
        // The pad is cleared only after the listener has returned.
        mPad.clear();
    }

    /**
     * The drawing surface: each touch stroke becomes part of one path.
     */
    static class SignaturePad extends View {
        /**
         * Holds every stroke in one path. Each stroke starts with moveTo, so separate strokes are
         * not joined by a line.
         */
        private final Path mPath = new Path();
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // 4 dp in pixels; at a density of 2.0 that is 8 px.
            mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
        }

        boolean isEmpty() {
            // Follows the path: false once touches have added to it, and true again after clear.
            return mPath.isEmpty();
        }

        void clear() {
            mPath.reset();
            invalidate();
        }

        String toBase64Png() {
            // createBitmap throws for a zero width or height, such as before layout, so each side
            // is at least 1 px.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A new ARGB_8888 bitmap is transparent, and the view's white background is not part
            // of the path, so white is filled in first.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(mPath, mPaint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP gives one line with no newline characters.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops parents such as a scrolling container from taking the gesture over
                    // while the customer signs.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    mPath.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mPath.lineTo(event.getX(), event.getY());
                    break;
                // Lifting or cancelling adds nothing; the stroke simply ends, and the next down
                // starts a new one.
                default:
                    break;
            }
            invalidate();
            // Returning true keeps the move events for this gesture coming to the pad.
            return true;
        }
    }
}

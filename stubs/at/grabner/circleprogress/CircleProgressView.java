// Stand-in for jakob-grabner's Circle-Progress-View (no registry serves it): a ring drawn in
// proportion to value / max value.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mMaxValue = 100;
    private float mValue;

    /**
     * The attributes reach only View here; the library's own view also reads its styled
     * attributes, such as value, maximum and colours, from them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.GRAY);
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public float getCurrentValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = Math.max(0, Math.min(value, mMaxValue));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
        mPaint.setStrokeWidth(stroke);
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mRect.set(left, top, left + size, top + size);
        float sweep = mMaxValue <= 0 ? 0 : 360f * mValue / mMaxValue;
        canvas.drawArc(mRect, -90, sweep, false, mPaint);
    }
}

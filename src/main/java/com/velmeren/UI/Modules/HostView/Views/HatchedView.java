/*
 * An ImageView that, while its flag is on, paints light grey diagonal hatching and then draws its
 * image over it; the flag starts on and is checked on every draw.
 */
package com.velmeren.UI.Modules.HostView.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velmeren.isskit.Helpers.GraphicsHelper;

public class HatchedView extends ImageView {
    private boolean mDrawHash = true;
    /**
     * Created lazily on the first hatched draw and reused afterwards, so its stroke width is fixed
     * at that moment.
     */
    private Paint mLinePaint;

    public HatchedView(Context context) {
        super(context);
    }

    public HatchedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawHash(boolean drawHash) {
        this.mDrawHash = drawHash;
    }

    public boolean isDrawHash() {
        return this.mDrawHash;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.mDrawHash) {
            int lineWidth = GraphicsHelper.dpToPx(getContext(), 1.0f);
            if (this.mLinePaint == null) {
                this.mLinePaint = new Paint();
                this.mLinePaint.setColor(Color.parseColor("#E7E7E7"));
                this.mLinePaint.setStrokeWidth(lineWidth);
                this.mLinePaint.setAntiAlias(true);
            }
            // The clip is never restored, so it also trims the image drawn by super below.
            canvas.clipRect(lineWidth, lineWidth, getWidth() - lineWidth, getHeight() - lineWidth);
            int spacing = GraphicsHelper.dpToPx(getContext(), 10.0f);
            // Diagonal lines from the top edge down-left, one every spacing pixels
            int offset = spacing;
            // Each line runs down-left by the view height; e.g. width 100, height 50, spacing 10
            // gives offsets 10 to 130, thirteen lines.
            while (offset < (getWidth() + getHeight()) - spacing) {
                float startX = offset;
                canvas.drawLine(startX, lineWidth, startX - getHeight(), getHeight() - lineWidth, this.mLinePaint);
                offset += spacing;
            }
        }
        // Called last so the image lies on top of the hatching.
        super.onDraw(canvas);
    }
}

/*
 * Draws a button as a filled oval whose colour comes from the buttonColor XML attribute,
 * defaulting to blue. setColor recolours that one oval drawable in place. setColorAndShadow
 * instead layers a translucent oval behind it, offset down and right, to look like a drop shadow.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.Button;

import com.velmeren.isskit.R;

public class CircleButton extends Button {
    private GradientDrawable mButtonBackground;
    private int mColor;

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.CircleButton);
        mColor = a.getColor(R.styleable.CircleButton_buttonColor, Color.BLUE);
        a.recycle();

        mButtonBackground = new GradientDrawable();
        // The oval stretches to the view's bounds, so only a square view gives a circle.
        mButtonBackground.setShape(GradientDrawable.OVAL );
        setColor(mColor);
        this.setBackground(mButtonBackground);
    }

    public void setColor(int color){
        mColor = color;
        // Stroke and fill get the same colour, so any outline blends into the fill.
        mButtonBackground.setStroke(0, mColor);
        mButtonBackground.setColor(mColor);
    }

    public void setColorAndShadow(int color){
        this.setColor(color);

        OvalShape os = new OvalShape();
        ShapeDrawable sds = new ShapeDrawable(os);
        // The shader is rebuilt on every resize; all four stops share one grey, so it paints a
        // flat colour, and alpha 150 of 255 makes it about 59% opaque.
        sds.setShaderFactory(new  ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient linearGradient = new LinearGradient(0, 0, 0, height,
                        new int[]{
                                Color.parseColor("#808080"),
                                Color.parseColor("#808080"),
                                Color.parseColor("#808080"),
                                Color.parseColor("#808080")
                        },
                        new float[]{ 0, 0.5f, 0.5f, 1},
                        Shader.TileMode.REPEAT);
                return linearGradient;
            }
        });
        sds.setAlpha(150);


        LayerDrawable ld = new LayerDrawable(new Drawable[] {sds, mButtonBackground });
        // The shadow layer is inset 4 px from top and left and the button layer 4 px from right
        // and bottom, so the shadow shows 4 px below and to the right; insets are raw pixels, not
        // dp.
        ld.setLayerInset(0, 4, 4,  0,   0);
        ld.setLayerInset(1, 0,   0, 4, 4);
        this.setBackground(ld);
    }
}

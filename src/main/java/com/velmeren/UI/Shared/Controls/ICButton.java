/*
 * Draws the button face by hand. Each onDraw fills the canvas clip with the theme background, then
 * paints an optional icon glyph and the button text, both centred horizontally and tinted from a
 * state colour list. All three constructors go through instanceInitialize, which reads density
 * first because every dp conversion depends on it, then reads layout attributes and sets up the
 * two text paints. onSizeChanged records the size that onDraw centres against, and onDraw measures
 * and caches the title glyph height on its first run.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatButton;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.UI.Shared.FontCache;
import com.velmeren.isskit.R;

public class ICButton extends AppCompatButton {

    private Paint mBgPaint = new Paint();
    private TextPaint mIconPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float mDensity;

    private String mMaterialIcon;

    /**
     * onDraw adds this value to the vertical offset before the title baseline. It defaults to 4 dp
     * when layout attributes are read, and stays 0 when the view is built without attributes.
     */
    private float mIconRightMargin;
    private float mIconBottomMargin;
    private float mIconTopMargin;

    private int mWidth, mHeight;

    private ColorStateList mColorStateList;

    public ICButton(Context context) {
        super(context);
        instanceInitialize(context, null);
    }

    /**
     * Called from the constructor, so a subclass override runs before that subclass's own fields
     * are initialised.
     */
    protected FontCache.TypeFaceName getIconFont() {
        return FontCache.TypeFaceName.FONT_MATERIAL;
    }

    public FontCache.TypeFaceName getTypeFaceName() {
        return FontCache.TypeFaceName.FONT_NUNITO_REGULAR;
    }

    public ICButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        instanceInitialize(context, attrs);
    }

    public ICButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        instanceInitialize(context, attrs);
    }

    public void setMaterialIcon(String icon){
        mMaterialIcon = icon;
    }

    private void instanceInitialize(Context context, AttributeSet attrs){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Must be set before any getDpSize call below, because getDpSize multiplies by it.
        mDensity = metrics.density;

        if (attrs != null){
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ICButton);

            mMaterialIcon = a.getString(R.styleable.ICButton_materialIcon);

            mIconRightMargin = a.getDimension(R.styleable.ICButton_iconRightMargin, getDpSize(4));
            mIconBottomMargin = a.getDimension(R.styleable.ICButton_iconBottomMargin, 0);
            mIconTopMargin = a.getDimension(R.styleable.ICButton_iconTopMargin, 0);

            a.recycle();
        }

        mColorStateList = getResources().getColorStateList(R.color.button_selector);

        int backgroundColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_background_color);
        // The layout editor preview gets a white background instead of the themed colour.
        if (isInEditMode()) {
            backgroundColor = Color.WHITE;
        }

        mBgPaint.setColor(backgroundColor);

        mIconPaint.setTextAlign(Paint.Align.CENTER);
        mIconPaint.setTextSize(getDpSize(26));
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(getDpSize(12));

        mIconPaint.setTypeface(FontCache.getInstance().getTypeFace(context, getIconFont()));
        mTitlePaint.setTypeface(FontCache.getInstance().getTypeFace(context, getTypeFaceName()));
    }

    private Rect mRect = new Rect();
    private Rect mBounds = new Rect();
    /**
     * A value of -1 means the height has not been measured yet.
     */
    private int mTitleRefGlyphHeight = -1;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int yOffset = getDpSize(4);

        canvas.getClipBounds(mRect);
        canvas.drawRect(mRect, mBgPaint);

        int[] states = getDrawableState();
        // Picks the colour that matches the view's current drawable state, or black if the list
        // has no matching entry.
        int color = mColorStateList.getColorForState(states, Color.BLACK);

        int xOffset = mWidth >> 1;

        if (mMaterialIcon != null) {
            // Example at density 2 and a height of 100 px: yOffset starts at 8 and becomes 58
            // here, so the icon baseline is 58 plus the bottom margin minus the top margin. The
            // default 8 px gap then puts the title baseline at 66 plus the height of an A glyph.
            yOffset += (mHeight >> 1);

            mIconPaint.setColor(color);
            canvas.drawText(mMaterialIcon, xOffset, yOffset + mIconBottomMargin - mIconTopMargin, mIconPaint);
        }

        String title = getText().toString();
        yOffset += mIconRightMargin;

        // Measuring a fixed capital A instead of the title keeps the title baseline at the same
        // height whatever the text contains.
        if (mTitleRefGlyphHeight < 0) {
            mTitlePaint.getTextBounds("A", 0, 1, mBounds);
            mTitleRefGlyphHeight = mBounds.height();
        }

        yOffset += mTitleRefGlyphHeight;
        mTitlePaint.setColor(color);
        canvas.drawText(title, xOffset, yOffset, mTitlePaint);
    }

    private int getDpSize(int size){
        // The cast truncates toward zero, so 4 dp at density 2.625 gives 10 px, not 10.5.
        return (int)(size * mDensity);
    }
}

/*
 * Base for form items that pair a title with a typed value. instanceInitialize inflates the item's
 * layout into itself, reads title, color and editable-state attributes, and then runs
 * invalidateView once. invalidateView renders the title as HTML, caching the parsed result until
 * the raw title changes, and hides the title when it is empty. Validation failures shake the title
 * and turn it red; validateValue and resetValidationState restore the stored title color.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.R;

public abstract class TitleValueFormItem<T> extends FormItem<T> {

    private int mLayoutResourceId;
    private TextView mTitleTextView;
    private LinearLayout mTitleLayout;
    private String mTitle;
    private int mTitleColor;
    private String mCachedTitleRaw;
    private Spanned mCachedTitleSpanned;

    /**
     * Both subclasses here override this, so the field set by setLayoutResourceId is only used by
     * subclasses that don't.
     */
    protected int getLayoutResourceId() {
        return mLayoutResourceId;
    }
    protected void setLayoutResourceId(int resId) {
        mLayoutResourceId = resId;
    }

    public void showTitle(boolean show) {
        // Hides the whole title layout when there is one, otherwise only the title text view.
        if(getTitleLayout() != null) {
            getTitleLayout().setVisibility(show ? View.VISIBLE : View.GONE);
        } else {
            getTitleTextView().setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    private void setTitleTextView(TextView titleTextView) {
        mTitleTextView = titleTextView;
    }

    public LinearLayout getTitleLayout() {
        return mTitleLayout;
    }

    public void setTitleLayout(LinearLayout titleLayout) {
        mTitleLayout = titleLayout;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
        invalidateView();
    }

    public void setTitle(int stringResId) {
        setTitle(getContext().getString(stringResId));
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int color) {
        this.mTitleColor = color;
        invalidateView();
    }

    public TitleValueFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TitleValueFormItem, 0, 0);

        String title = a.getString(R.styleable.TitleValueFormItem_titleRes);
        boolean inEditableState = a.getBoolean(R.styleable.TitleValueFormItem_isInEditableState, true);
        // A layoutFileName attribute overrides the subclass's layout.
        int sourceLayoutResId = a.getResourceId(R.styleable.TitleValueFormItem_layoutFileName, getLayoutResourceId());

        boolean isInverted = a.getBoolean(R.styleable.TitleValueFormItem_inverted, false);

        int titleColor = ICAppearanceManager.colorFromCurrentTheme(getContext(), R.attr.ic_theme_primary_color);
        int invertedTitleColor = ICAppearanceManager.colorFromCurrentTheme(getContext(), R.attr.ic_theme_highlighted_text_color);

        // Without an explicit color, inverted items use the theme's highlighted text color and
        // others the primary color.
        int color = a.getColor(R.styleable.TitleValueFormItem_itemTitleColor, isInverted ? invertedTitleColor : titleColor);

        layoutInflater.inflate(sourceLayoutResId, this, true);

        setTitleTextView((TextView) findViewById(com.velmeren.R.id.titleTextView));
        setTitleLayout((LinearLayout) findViewById(com.velmeren.R.id.titleLayout));

        // Only an explicit attribute changes the editable state; otherwise whatever FormItem
        // already holds stays.
        if (a.hasValue(R.styleable.TitleValueFormItem_isInEditableState)) {
            setInEditableState(inEditableState);
        }

        // Fields are set directly rather than through the setters so the view is invalidated once,
        // at the end.
        this.mTitle = title;
        this.mTitleColor = color;

        // Subclass overrides run here before their own views are looked up, so they must cope with
        // null views.
        invalidateView();

        a.recycle();
    }

    @Override
    public boolean validateValue() {
        TextView titleTextView = getTitleTextView();
        if (titleTextView != null) {
            titleTextView.setTextColor(getTitleColor());
        }

        return super.validateValue();
    }

    @Override
    protected void invalidateView() {
        TextView titleTextView = getTitleTextView();
        if (titleTextView != null) {
            String rawTitle = getTitle();
            // TextUtils.equals treats two nulls as equal, so Html.fromHtml only runs when the
            // title text actually changes.
            if (!TextUtils.equals(mCachedTitleRaw, rawTitle)) {
                mCachedTitleRaw = rawTitle;
                mCachedTitleSpanned = TextUtils.isEmpty(rawTitle) ? null
                        : Html.fromHtml(AppearanceManager.stringAdaptedForClumsyAndroidRendering(rawTitle));
            }

            // An empty or null title has no spanned form and falls back to the raw string.
            titleTextView.setText(mCachedTitleSpanned != null ? mCachedTitleSpanned : rawTitle);
            titleTextView.setTextColor(getTitleColor());

            showTitle(!TextUtils.isEmpty(rawTitle));
        }
    }

    @Override
    public void showFailedValidationState() {
        if (getTitleTextView()==null) {
            return;
        }

        getTitleTextView().startAnimation(AnimationUtils.loadAnimation(getContext(), com.velmeren.R.anim.default_shake));
        getTitleTextView().setTextColor(Color.RED);
    }

    public void showFailedValidationState(int millisecondsToShow){
        showFailedValidationState();
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resetValidationState();
            }
        },millisecondsToShow);
    }

    public void resetValidationState() {
        if (getTitleTextView() == null) {
            return;
        }

        // Only a title that is still red is reset, so a color changed in the meantime is left
        // alone; subclass views such as the input text are not touched here.
        if (getTitleTextView().getCurrentTextColor() == Color.RED) {
            getTitleTextView().setTextColor(getTitleColor());
        }
    }
}

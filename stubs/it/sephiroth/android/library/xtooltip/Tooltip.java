// Stand-in for the xtooltip library's Tooltip (sephiroth74's android-target-tooltip; no registry serves
// it): a popup with HTML text shown beside an anchor view, closed by its close policy or after its
// show duration.
package it.sephiroth.android.library.xtooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Arrow, fade duration, overlay, the follow flag of anchor and show's fitToScreen are stored or
 * accepted but have no effect, and text is always white on dark grey whatever the style, whereas
 * the library draws an arrow, fades the popup and fits it to the screen.
 */
public class Tooltip {

    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    private final Context mContext;
    private final Builder mBuilder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PopupWindow mPopup;

    private Tooltip(Context context, Builder builder) {
        mContext = context;
        mBuilder = builder;
    }

    public boolean isShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    public void show(View parent, Gravity gravity, boolean fitToScreen) {
        if (isShowing()) {
            return;
        }

        TextView textView = mBuilder.mStyleId != 0
                ? new TextView(new android.view.ContextThemeWrapper(mContext, mBuilder.mStyleId))
                : new TextView(mContext);
        textView.setText(Html.fromHtml(mBuilder.mText == null ? "" : mBuilder.mText.toString()));
        if (mBuilder.mMaxWidth > 0) {
            textView.setMaxWidth(mBuilder.mMaxWidth);
        }
        int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(Color.DKGRAY);

        mPopup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ClosePolicy policy = mBuilder.mClosePolicy;
        mPopup.setOutsideTouchable(policy != null && policy.outside());
        mPopup.setFocusable(policy != null && policy.consume());
        mPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (policy != null && policy.inside()) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }

        View anchor = mBuilder.mAnchor != null ? mBuilder.mAnchor : parent;
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = textView.getMeasuredWidth();
        int h = textView.getMeasuredHeight();
        int x = mBuilder.mOffsetX;
        int y = mBuilder.mOffsetY;
        // For TOP with a 100x40 anchor, a 60x30 tooltip and zero offsets, x = (100-60)/2 = 20 and
        // y = -(40+30) = -70, which lifts the drop-down from below the anchor to just above it.
        switch (gravity) {
            case TOP:
                x += (anchor.getWidth() - w) / 2;
                y -= anchor.getHeight() + h;
                break;
            case LEFT:
                x -= w;
                y -= (anchor.getHeight() + h) / 2;
                break;
            case RIGHT:
                x += anchor.getWidth();
                y -= (anchor.getHeight() + h) / 2;
                break;
            case CENTER:
                x += (anchor.getWidth() - w) / 2;
                y -= (anchor.getHeight() + h) / 2;
                break;
            default:
                x += (anchor.getWidth() - w) / 2;
                break;
        }
        mPopup.showAsDropDown(anchor, x, y);

        if (mBuilder.mShowDuration > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, mBuilder.mShowDuration);
        }
    }

    public void hide() {
        mHandler.removeCallbacksAndMessages(null);
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    public static class Builder {
        private final Context mContext;
        private View mAnchor;
        private int mOffsetX;
        private int mOffsetY;
        private CharSequence mText;
        private int mStyleId;
        private int mMaxWidth;
        private boolean mArrow;
        private ClosePolicy mClosePolicy;
        private long mShowDuration;
        private long mFadeDuration;
        private boolean mOverlay;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder anchor(View view, int xoff, int yoff, boolean follow) {
            mAnchor = view;
            mOffsetX = xoff;
            mOffsetY = yoff;
            return this;
        }

        public Builder text(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder styleId(int styleId) {
            mStyleId = styleId;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            mMaxWidth = maxWidth;
            return this;
        }

        public Builder arrow(boolean arrow) {
            mArrow = arrow;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy) {
            mClosePolicy = policy;
            return this;
        }

        public Builder showDuration(long duration) {
            mShowDuration = duration;
            return this;
        }

        public Builder fadeDuration(long duration) {
            mFadeDuration = duration;
            return this;
        }

        public Builder overlay(boolean overlay) {
            mOverlay = overlay;
            return this;
        }

        public Tooltip create() {
            return new Tooltip(mContext, this);
        }
    }
}

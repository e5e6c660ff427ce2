/*
 * Shows the chosen payment method's image or icon together with a skip button and a back button,
 * and forwards both taps to an EventListener. Skip reports a tip of 0.0 and is visible only when
 * the tip settings allow skipping on the employee side. Setting a payment method redraws the image
 * area.
 */
package com.velmeren.UI.Shared.Components.Tips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;

public class WaitingTipsView extends LinearLayout {

    private PaymentMethod mPaymentMethod;
    private EventListener mEventListener;

    private MaterialGlyphView mPaymentIconView;
    private ImageView mPaymentImageView;
    private FrameLayout mImageContainer;

    public interface EventListener {
        void onTipAmountSelected(double tipAmount);
        void onBackButtonClick();
    }

    public WaitingTipsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true);

        mPaymentIconView = findViewById(R.id.paymentIconView);
        mPaymentImageView = findViewById(R.id.paymentImageView);
        mImageContainer = findViewById(R.id.image_container);

        Button skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(mSkipClickListener);
        // Skip visibility is read from the settings once, at construction, and is not refreshed
        // later.
        skipButton.setVisibility(DBTipSettings.currentTipSettings().allowToSkipTipOnEmployeeSide ? View.VISIBLE : View.GONE);

        MaterialGlyphView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(mBackClickListener);

        // No payment method is set yet, so this call returns at once; setPaymentMethod redraws the
        // view.
        invalidateView();
    }

    protected int getLayoutResId() {
        return R.layout.view_waiting_tips;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.mPaymentMethod = paymentMethod;
        invalidateView();
    }

    public void setEventListener(EventListener eventListener) {
        this.mEventListener = eventListener;
    }

    public EventListener getmEventListener() {
        return mEventListener;
    }

    private final OnClickListener mSkipClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mEventListener != null) {
                mEventListener.onTipAmountSelected(0.0);
            }
        }
    };

    private final OnClickListener mBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mEventListener != null) {
                mEventListener.onBackButtonClick();
            }
        }
    };

    /**
     * An image takes priority over an icon. If the method has neither, the whole image container
     * is hidden.
     */
    private void invalidateView() {
        if (mPaymentMethod == null) return;

        boolean useImage = mPaymentMethod.imageResourceId != null;
        boolean useIcon = mPaymentMethod.iconType != null && !useImage;

        if (useIcon) {
            mPaymentIconView.setIcon(mPaymentMethod.getIconResId(), mPaymentMethod.getIconFontName());
        }

        if (useImage) {
            mPaymentImageView.setImageResource(mPaymentMethod.imageResourceId);
        }

        mPaymentImageView.setVisibility(useImage ? VISIBLE : GONE);
        mPaymentIconView.setVisibility(useIcon ? VISIBLE : GONE);
        mImageContainer.setVisibility(useImage || useIcon ? VISIBLE : GONE);
    }
}

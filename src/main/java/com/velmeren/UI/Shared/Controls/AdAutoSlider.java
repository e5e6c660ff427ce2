/*
 * Extends the image slider with a "buy now" button overlaid at the bottom centre. setAds displays
 * only the first ad's image and reveals the button when that ad has a SKU. A tap broadcasts
 * AD_SLIDER_USER_DID_SELECT_AD with the ad attached, then locks the button for two seconds.
 * Whenever a slide animation starts the button is hidden, and only a later setAds call can show it
 * again.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.AdInfo;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

/**
 * 	Ad auto slider that shows an ad with a buy button.
 */
public class AdAutoSlider extends ImageAutoSlider {

	/**
	 * Action of the local broadcast sent on a buy tap; receivers read the chosen AdInfo under
	 * AD_SLIDER_AD_INFO_KEY.
	 */
	public static final String AD_SLIDER_USER_DID_SELECT_AD = "AD_SLIDER_USER_DID_SELECT_AD";
	public static final String AD_SLIDER_AD_INFO_KEY = "AD_SLIDER_AD_INFO_KEY";
	/**
	 * Keeps the whole list passed to setAds, though only its first element is shown.
	 */
	List<AdInfo> mAds;
	Button mBuyButton;
	
	public AdAutoSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Built from the slider's own inflation attrs, with a theme wrapper supplying the white
		// bold text style.
		mBuyButton = new Button(new ContextThemeWrapper(context, com.velmeren.isskit.R.style.WhiteBoldButtonText),
				attrs, 0);

		mBuyButton.setBackgroundResource(com.velmeren.isskit.R.drawable.button_orange_gradient_selector);
        mBuyButton.setText(LocalizationManager.getString(R.string.customer_display_ads_buy_now));
		mBuyButton.setVisibility(GONE);
		
		// Sizes are in dp and converted with the screen density; at density 2.0 the button gets at
		// least 80 px height and 400 px width, and an 80 px bottom margin.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		mBuyButton.setMinHeight((int)(40 * scale));
		mBuyButton.setMinWidth((int)(200 * scale));
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.bottomMargin = (int)(40 * scale);
		layoutParams.topMargin = (int)(20 * scale);
		mBuyButton.setLayoutParams(layoutParams);
		mBuyButton.setClickable(true);
		addView(mBuyButton);
	}

	public void setAds(List<AdInfo> ads) {
		mAds = ads;
		// An empty list hides the button and leaves the current slides untouched.
		if (ads.isEmpty()) {
			mBuyButton.setVisibility(GONE);
			return;
		}
		AdInfo ad = ads.get(0);
		String sku = ad.getAdSku();
		// Stays null when the first ad has no URL, and that null is what toSlides receives.
		String[] adUrls = null;
		if (!TextUtils.isEmpty(ad.getAdUrl())) {
			adUrls = new String[]{ ad.getAdUrl() };
		}
		setSlides(toSlides(adUrls));
		if (!TextUtils.isEmpty(sku)) {
			mBuyButton.setVisibility(View.VISIBLE);
			mBuyButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Disabling here and re-enabling 2000 ms later stops rapid taps from sending
					// repeated broadcasts; the no-argument Handler is bound to the thread running
					// onClick, so the re-enable runs there too.
					mBuyButton.setEnabled(false);
					Intent customerDidSelectAdIntent = new Intent(AD_SLIDER_USER_DID_SELECT_AD);
					customerDidSelectAdIntent.putExtra(AD_SLIDER_AD_INFO_KEY, ad);
					BroadcastManager.sendBroadcast(customerDidSelectAdIntent);
					(new Handler()).postDelayed(new Runnable() {
						@Override
						public void run() {
							mBuyButton.setEnabled(true);
						}
					}, 2000L);
				}
			});
			
			// Moves the button to the end of the child order so it draws above the slide content
			// set just before.
			mBuyButton.bringToFront();
			mBuyButton.invalidate();
		} else {
			mBuyButton.setVisibility(GONE);
		}
	}

	/**
	 * Hides the button as soon as any slide animation begins; only another setAds call makes it
	 * visible again.
	 */
	@Override
	protected void onSlideAnimationStart() {
		mBuyButton.setVisibility(GONE);
	}
}

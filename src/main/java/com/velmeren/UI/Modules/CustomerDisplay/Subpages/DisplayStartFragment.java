/*
 * Shows the idle start screen of the customer display: a configured background image, a slideshow,
 * or a default layout when neither exists. invalidateView runs once the view is created, and again
 * whenever a data-change broadcast for company, customer display or advertisement data arrives
 * while broadcasts are observed. It calls setupBackgroundImage and then setupSlideShow, and the
 * second call has the final say on the default layout's visibility. Slides are cleared when the
 * view is destroyed.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.ImageAutoSlider;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class DisplayStartFragment extends ICFragment {
    private ViewGroup mDefaultBackgroundLayout;
    private NetworkImageView mBackgroundNetworkImageView;
    private ImageAutoSlider mImageSlider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_start_page, container, false);
        mBackgroundNetworkImageView = (NetworkImageView)view.findViewById(R.id.background_image_view);
        mImageSlider = (ImageAutoSlider) view.findViewById(R.id.imageSlider);
        mDefaultBackgroundLayout = (ViewGroup) view.findViewById(R.id.default_background_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ICAppearanceManager.updateTextSizes(view);
        invalidateView();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Registers or unregisters mDataDidChangeReceiver for the three entity data-change events,
        // depending on observe.
        super.observeBroadcasts(observe);
        BroadcastManager.observeBroadcasts(observe, mDataDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
                SyncableEntity.getDataDidChangeEventName(DBAdvertisements.class));
    }

    /**
     * Any of the three change events rebuilds both the background and the slides.
     */
    private BroadcastReceiver mDataDidChangeReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            invalidateView();
        }
    };

    private void invalidateView() {
        // Order matters: setupSlideShow runs second and sets the default layout visibility again
        // from the slide count and background image, overriding setupBackgroundImage. So with a
        // background image but no slides, the default layout stays hidden.
        setupBackgroundImage();
        setupSlideShow();
    }

    private void setupBackgroundImage() {
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        // With no current display, the views are left unchanged.
        if (customerDisplay == null) {
            return;
        }

        boolean foundImage = false;

        // A null or empty URL leaves foundImage false, so the default layout is shown.
        if (!TextUtils.isEmpty(customerDisplay.backgroundImageUrl)) {
            foundImage = true;

            ImageLoader loader = ImageLoadingManager.getImageLoader();
            mBackgroundNetworkImageView.setImageUrl(customerDisplay.backgroundImageUrl, loader);
        }

        mDefaultBackgroundLayout.setVisibility(foundImage ? View.GONE :
                View.VISIBLE);
    }

    private void setupSlideShow() {
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        if (customerDisplay == null) {
            return;
        }

        // The returned list must be non-null, since isEmpty is called on it.
        List<ImageAutoSlider.Slide> slides = SlideManager.getSlides(customerDisplay);

        mImageSlider.setSlides(slides);

        boolean emptySlides = slides.isEmpty();

        // The default layout is visible only with no slides and no background URL. A URL with no
        // slides hides both the default layout and the slider, leaving the background image.
        mDefaultBackgroundLayout.setVisibility(emptySlides
                && TextUtils.isEmpty(customerDisplay.backgroundImageUrl) ? View.VISIBLE : View.GONE);
        mImageSlider.setVisibility(emptySlides ? View.GONE : View.VISIBLE);

        // When slides exist, the slider resumes and the background bitmap is cleared, so the
        // slides replace the image.
        if (!emptySlides) {
            mImageSlider.resume();
            mBackgroundNetworkImageView.setImageBitmap(null);//remove old bitmap
        }
    }

    @Override
    public void onDestroyView() {
        // The null check covers a view that was never created, because onCreateView is what sets
        // mImageSlider.
        if (mImageSlider != null) {
            mImageSlider.clearSlides();
        }
        super.onDestroyView();
    }
}

/*
 * Shows a list of image URLs one at a time, crossfading between them on a repeating timer.
 * setSlides compares the new URLs with the old ones and rebuilds only on a change: old views are
 * removed, an empty slot array is made, the first active slide is shown and the timer is started.
 * Each handler tick calls nextSlide, which finds the next active slide after the current one,
 * creates its image view on first use, and fades the old view out while the new one fades in and
 * loads through Glide. All these steps share mCurrentSlideIndex and the mSlideViews slot array,
 * where an index of -1 means no slide is showing.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ImageAutoSlider extends RelativeLayout {

    private boolean mBlurred = false;

    /**
     * A subclass can override isActive so that nextSlide skips a slide and drops its view; the
     * base class counts every slide as active.
     */
    public static class Slide {
        public final String imageUrl;

        public Slide(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public boolean isActive() {
            return true;
        }
    }

    /**
     * Hides the outgoing view when its fade ends, so it stops drawing and a later switch back to
     * it takes the crossfade path again.
     */
    private class FadeOutAnimationListener implements Animation.AnimationListener {
        private final ImageView mImageView;

        FadeOutAnimationListener(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mImageView.setVisibility(View.INVISIBLE);
            ImageAutoSlider.this.onSlideAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) {
            ImageAutoSlider.this.onSlideAnimationStart();
        }
    }

    /**
     * Makes the incoming view visible as its fade starts. During a crossfade both listeners call
     * the start and end hooks, so each hook fires twice per switch.
     */
    private class FadeInAnimationListener implements Animation.AnimationListener {
        private final ImageView mImageView;

        FadeInAnimationListener(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ImageAutoSlider.this.onSlideAnimationEnd();
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationStart(Animation animation) {
            ImageAutoSlider.this.onSlideAnimationStart();
            mImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the current slide view is updated now; other slides pick up the flag when
     * nextSlide(int) shows them.
     */
    public void setBlurred(boolean blurred) {
        this.mBlurred = blurred;
        if (mCurrentSlideIndex >= 0
                && mCurrentSlideIndex < mSlideViews.length
                && mSlideViews[mCurrentSlideIndex] != null) {
            BlurredGlideImageView slideView =
                    (BlurredGlideImageView) mSlideViews[mCurrentSlideIndex];
            slideView.setBlurred(blurred);
        }
    }

    private ImageView.ScaleType mScaleType;

    private float mSlideTime;

    private List<Slide> mSlides;
    private ImageView[] mSlideViews;

    private int mCurrentSlideIndex;

    public ImageAutoSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageAutoSlider);

        mSlideTime = a.getFloat(R.styleable.ImageAutoSlider_slideTime, 5);
        // The attribute value is used as an index into ImageView.ScaleType.values(), so it must be
        // a valid ordinal of that enum.
        int scaleTypeIndex = a.getInteger(R.styleable.ImageAutoSlider_imageScaleType, ImageView.ScaleType.CENTER_CROP.ordinal());
        mScaleType = ImageView.ScaleType.values()[scaleTypeIndex];

        mSlideViews = new ImageView[0];

        a.recycle();
    }

    public void setSlides(List<Slide> slides) {
        if (slides == null) {
            clearSlides();
            return;
        }

        // The list counts as unchanged when it has the same size and the same URL at every
        // position, even if other Slide fields differ. In that case only the list reference is
        // swapped, the views and current index are kept, and new isActive results apply from the
        // next tick.
        boolean imagesChanged = (mSlides == null) || (mSlides.size() != slides.size());
        if (!imagesChanged) {
            for (int i = 0; i < mSlides.size(); ++i) {
                if (!Objects.equals(mSlides.get(i).imageUrl, slides.get(i).imageUrl)) {
                    imagesChanged = true;
                    break;
                }
            }
        }

        // The caller's list object itself is kept, so a later clearSlides empties that same list.
        mSlides = slides;

        if (imagesChanged) {
            buildSlides();
        }
    }

    /**
     * The slot array keeps its length with every entry null, and the emptied list has size 0, so
     * the next non-empty setSlides sees a size change and rebuilds.
     */
    public void clearSlides() {
        pause();
        recycleSlides();
        if (mSlides != null) {
            mSlides.clear();
        }
    }

    private void removeSlideView(int index) {
        BlurredGlideImageView imageView = (BlurredGlideImageView) mSlideViews[index];
        if (imageView == null) {
            return;
        }
        removeView(imageView);
        imageView.dispose();
        mSlideViews[index] = null;
    }

    private void createSlideView(int index) {
        ImageView imageView = new BlurredGlideImageView(getContext(), 25.0f);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT) );
        imageView.setScaleType(mScaleType);
        // The view starts hidden, so nextSlide(int) treats it as not yet shown and fades it in.
        imageView.setVisibility(View.INVISIBLE);
        addView(imageView);
        mSlideViews[index] = imageView;
    }

    private void recycleSlides() {
        for (int i = 0; i < mSlideViews.length; ++i) {
            removeSlideView(i);
        }
    }

    private void buildSlides() {
        recycleSlides();

        mSlideViews = new ImageView[(mSlides == null)? 0 : mSlides.size()];

        // With -1, the first nextSlide starts at index 0 and has no outgoing view to fade.
        mCurrentSlideIndex = -1;

        stopTimer();

        if (mSlideViews.length > 0) {
            nextSlide();
            startTimer();
        }
    }

    public void nextSlide() {
        if (mSlideViews.length == 0
                || mSlides == null) {
            throw new InvalidParameterException("Slider has not images");
        }

        // Example with 3 slides and current index 2: the search starts at (2 + 1) % 3 = 0.
        final int startIndex = (mCurrentSlideIndex + 1) % mSlideViews.length;
        int index = startIndex;
        // Inactive slides lose their views. If a whole lap finds no active slide, the method
        // returns without showing anything, and the timer tries again on the next tick.
        while (!mSlides.get(index).isActive()) {
            if (mSlideViews[index] != null) {
                removeSlideView(index);
                if (mCurrentSlideIndex == index) {
                    // mark as invalid - if we won't find new index
                    mCurrentSlideIndex = -1;
                }
            }
            index = (index + 1) % mSlideViews.length;
            if (index == startIndex) {
                return;
            }
        }

        if (mCurrentSlideIndex == index) {
            // we have a signle active slide - do nothing
            return;
        }

        if (mSlideViews[index] == null) {
            createSlideView(index);
        }
        nextSlide(index);
    }

    public void pause(){
        stopTimer();
    }

    public void resume(){
        // Removing the pending tick first means repeated resume calls leave only one tick queued.
        stopTimer();
        startTimer();
    }

    /**
     * A no-argument Handler binds to the looper of the thread that builds the view, so ticks run
     * on that thread.
     */
    Handler mSlideChangeHandler = new Handler();

    Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            nextSlide();
            // The runnable reposts itself after each switch, so the delay is counted from the end
            // of one switch to the start of the next.
            mSlideChangeHandler.postDelayed(this, (int)(mSlideTime * 1000));
        }
    };

    private void stopTimer(){
        mSlideChangeHandler.removeCallbacks(mTimerRunnable);
    }

    private void startTimer(){
        // A single slide never needs switching, so no timer runs for it.
        if (mSlideViews.length > 1) {
            mSlideChangeHandler.postDelayed(mTimerRunnable, (int) (mSlideTime * 1000));
        }
    }

    private void nextSlide(int index) {
        if (mSlideViews.length == 0
                || mSlides == null) {
            throw new InvalidParameterException("Slider has not images");
        }

        if (index < 0
                || index >= mSlideViews.length) {
            throw new InvalidParameterException("Invalid slide index");
        }

        // A single slide, or a target that is still visible (for example one whose fade-out has
        // not yet ended), is shown at once without a crossfade. Its alpha starts at 0 and rises
        // when the image arrives.
        if (mSlideViews.length == 1
                || mSlideViews[index].getVisibility() == View.VISIBLE) {
            final String currentUrl = mSlides.get(index).imageUrl;
            final ImageView imageView = mSlideViews[index];
            ((BlurredGlideImageView) imageView).setBlurred(mBlurred);
            imageView.setAlpha(0.0f);
            imageView.setVisibility(View.VISIBLE);

            loadIntoImageView(imageView, currentUrl);
            mCurrentSlideIndex = index;
            return;
        }

        // Crossfade: the current view fades out and the target fades in over 1000 ms. When the
        // current index is -1, only the fade-in runs.
        for (int i = 0; i < mSlideViews.length; ++i) {
            if (i == mCurrentSlideIndex) {
                final ImageView slideView = mSlideViews[i];
                Animation hideAnimation = new AlphaAnimation(1.0f, 0.0f);
                hideAnimation.setDuration(1000);
                hideAnimation.setAnimationListener(new FadeOutAnimationListener(slideView));
                slideView.startAnimation(hideAnimation);
            }
            if (i == index) {
                final BlurredGlideImageView slideView = (BlurredGlideImageView) mSlideViews[i];
                slideView.setBlurred(mBlurred);
                Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
                showAnimation.setDuration(1000);
                showAnimation.setAnimationListener(new FadeInAnimationListener(slideView));
                slideView.startAnimation(showAnimation);
                final String currentUrl = mSlides.get(index).imageUrl;
                loadIntoImageView(slideView, currentUrl);
            }
        }

        mCurrentSlideIndex = index;
    }

    private void loadIntoImageView(final ImageView imageView, final String url) {
        // The view stays transparent until Glide delivers the image, then onResourceReady raises
        // its alpha to 1 over 300 ms.
        imageView.setAlpha(0.0f);
        final String urlForLog = String.valueOf(url);
        Glide.with(getContext()).load(url)
                .listener(new RequestListener<Drawable>() {
                    // Returning false from both callbacks lets Glide carry on and put the result
                    // or the error into the target view.
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        LogManager.log("ImageAutoSlider: load failed url=%s, error=%s", urlForLog, (e == null)? "unknown" : e.getMessage());
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource instanceof GifDrawable) {
                            ((GifDrawable) resource).setLoopCount(GifDrawable.LOOP_FOREVER);
                        }
                        imageView.animate().alpha(1.0f).setDuration(300);
                        return false;
                    }
                })
                .into(imageView);
    }

    protected void onSlideAnimationStart() {
    }

    protected void onSlideAnimationEnd() {
    }

    /**
     * A null array maps to null, which setSlides treats as a request to clear. Null URLs inside
     * the array are kept as slides.
     */
    public static List<Slide> toSlides(String[] imageUrls) {
        if (imageUrls == null) {
            return null;
        }

        List<Slide> result = new ArrayList<>();
        for (String imageUrl : imageUrls) {
            result.add(new Slide(imageUrl));
        }

        return result;
    }
}

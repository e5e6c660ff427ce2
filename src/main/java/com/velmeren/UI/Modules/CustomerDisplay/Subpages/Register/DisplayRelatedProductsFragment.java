/*
 * Fills the second customer-display pane with one of three views: a rotating list of related
 * products, a rotating list of ads, or the company logo when neither list has entries.
 * setOrderInfo copies the order's lists, invalidateState picks the state with related products
 * first, and invalidateView draws the slide at mVisibleSlidePosition. A Handler reposts a runnable
 * every mAdvertisementInterval milliseconds to advance the slide while the fragment is resumed and
 * has more than one slide. Tapping add-to-cart sends the shown item through CustomerDisplayClient
 * and drops it from the rotation.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.IntDef;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.AdInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.RelatedProductInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DisplayRelatedProductsFragment extends ICFragment {

    /**
     * STATE_LOGO must stay 0, because invalidateState starts from the literal 0 as its fallback.
     */
    public static final int STATE_LOGO = 0;
    public static final int STATE_RELATED_PRODUCTS = 1;
    public static final int STATE_ADS = 2;

    @IntDef({STATE_LOGO, STATE_RELATED_PRODUCTS, STATE_ADS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {}

    private static final int sMaxSlideSize =
            GraphicsHelper.dpToPx(ICDevice.getDisplayMetrics(), R.dimen.customer_display_ad_slide_max_size);

    private TextView mProductNameTextView;
    private TextView mProductPriceTextView;
    private NetworkImageView mProductImageView;
    private View mProductInfoLayout;
    private View mAddToCartButton;

    /**
     * Local copies of the order's lists; the add-to-cart handler removes items from these copies
     * without touching OrderInfo.
     */
    private List<RelatedProductInfo> mRelatedProducts = new ArrayList<>();
    private List<AdInfo> mAds = new ArrayList<>();

    private Handler mSlidingHandler;
    /**
     * Index into whichever list getSlidesModel returns for mState; setVisibleSlidePosition keeps
     * it inside that list and setOrderInfo resets it to 0.
     */
    private int mVisibleSlidePosition;
    /**
     * Delay in milliseconds between slides. It is 0 until onCreateView reads it, and the
     * data-change broadcast refreshes it.
     */
    private int mAdvertisementInterval;
    private @State int mState;
    private OrderInfo mOrderInfo;

    public DisplayRelatedProductsFragment() {
        super();
        mVisibleSlidePosition = 0;
        mAdvertisementInterval = 0;
        // The no-argument Handler binds to the looper of the thread that constructs the fragment,
        // and the slide runnable runs there.
        mSlidingHandler = new Handler();
    }

    private void setState(@State int newState) {
        mState = newState;
        invalidateView();
    }

    /**
     * orderInfo must not be null, since its list getters are called directly; a null list from it
     * is treated as empty.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        mVisibleSlidePosition = 0;
        mRelatedProducts.clear();
        mAds.clear();

        if (orderInfo.getAdsInfo() != null) {
            mAds.addAll(orderInfo.getAdsInfo());
        }

        mRelatedProducts.clear();
        if (orderInfo.getRelatedProductsInfo() != null) {
            mRelatedProducts.addAll(orderInfo.getRelatedProductsInfo());
        }

        invalidateState();
        // The timer restarts for the new slides; while paused, onResume starts it.
        if (isResumed()) {
            // Removing first leaves a single pending runnable; starting without it would add a
            // second chain and advance slides twice per interval.
            stopSlides();
            startSlides();
        }
    }

    private void invalidateState() {
        // Falls back to STATE_LOGO when both lists are empty; related products win over ads when
        // both exist, so 2 products and 5 ads show the products.
        int newState = 0;

        if (!mRelatedProducts.isEmpty()) {
            newState = STATE_RELATED_PRODUCTS;
        } else if (!mAds.isEmpty()) {
            newState = STATE_ADS;
        }

        setState(newState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_customer_display_related_products, container,
                false);

        mProductInfoLayout = view.findViewById(R.id.product_info_layout);

        mProductNameTextView = view.findViewById(R.id.product_name_text_view);
        mProductPriceTextView = view.findViewById(R.id.product_price_text_view);
        mProductImageView = view.findViewById(R.id.product_image_view);

        mAddToCartButton = view.findViewById(R.id.product_add_to_cart_layout);
        mAddToCartButton.setOnClickListener(mAddToCartClickListener);

        mAdvertisementInterval = DBCustomerDisplay.getAdvertisementInterval();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ICAppearanceManager.updateTextSizes(view);

        invalidateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopSlides();
    }

    @Override
    public void onResume() {
        super.onResume();
        startSlides();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // The receiver is registered or unregistered together with the base class's broadcasts,
        // keyed by the data-change event of DBCustomerDisplay.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class), mCustomerDisplayDataDidChangeReceiver);
    }

    private void invalidateView() {
        // setOrderInfo may run before the views exist; the current state is then drawn from
        // onViewCreated.
        if (getView() == null) {
            return;
        }

        switch (mState) {
            case STATE_LOGO:
                showCompanyLogo();
                break;

            case STATE_RELATED_PRODUCTS:
                showCurrentRelatedProduct();
                break;

            case STATE_ADS:
                showCurrentAd();
                break;
            default:
                break;
        }
    }

    private void showCompanyLogo() {
        // The logo reuses the product image view but hides the product text and cart button;
        // nothing is loaded when there is no current company.
        mProductInfoLayout.setVisibility(View.INVISIBLE);
        mAddToCartButton.setVisibility(View.INVISIBLE);

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            loadImage(LocalizationManager.convertToLargeImageUrl(company.imageUrl));
        }
    }

    private void showCurrentRelatedProduct() {
        mProductInfoLayout.setVisibility(View.VISIBLE);
        mAddToCartButton.setVisibility(View.VISIBLE);

        // The index is valid only while the position is below the list size, which
        // setVisibleSlidePosition and the reset in setOrderInfo keep.
        RelatedProductInfo productInfo = mRelatedProducts.get(getVisibleSlidePosition());

        mProductNameTextView.setText(productInfo.getProductTitle());
        mProductPriceTextView.setText(productInfo.getProductPrice());

        loadImage(productInfo.getImageUrl());
    }

    private void showCurrentAd() {
        mProductInfoLayout.setVisibility(View.VISIBLE);

        AdInfo adInfo = mAds.get(getVisibleSlidePosition());

        // Only ads with a SKU show the cart button, since the click handler sends nothing for an
        // ad without one. Ads have no price, so the price text is cleared.
        mAddToCartButton.setVisibility(TextUtils.isEmpty(adInfo.getAdSku()) ? View.INVISIBLE : View.VISIBLE);
        mProductNameTextView.setText(adInfo.getAdTitle());
        mProductPriceTextView.setText(null);

        loadImage(adInfo.getAdUrl());
    }

    private void loadImage(String imageUrl) {
        // The tag holds the last URL requested, so redrawing the same slide does not restart the
        // fade or the request.
        if (TextUtils.isEmpty(imageUrl) || Objects.equals(imageUrl, mProductImageView.getTag())) {
            return;
        }

        ViewTreeObserver viewTreeObserver = mProductImageView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
            });
        }

        // The view goes transparent and fades back in over 300 ms once a bitmap arrives. Volley's
        // ImageLoader first calls onResponse at once, with a null bitmap on a cache miss, and the
        // null check skips that call. On error nothing is done, so the view stays transparent.
        mProductImageView.setAlpha(0f);

        ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap bitmap = response.getBitmap();
                if (bitmap != null) {
                    mProductImageView.animate()
                            .alpha(1f)
                            .setDuration(300);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Volley's NetworkImageView does not give its URL back; the tag keeps it.
        mProductImageView.setTag(imageUrl);
        // setImageUrl puts the bitmap into the view; the separate get above only drives the fade.
        mProductImageView.setImageUrl(imageUrl, imageLoader);
    }

    // region - Slides

    private List<?> getSlidesModel() {
        // The logo state has no slides, so this empty list makes startSlides stop the timer.
        switch (mState) {
            case STATE_RELATED_PRODUCTS:
                return mRelatedProducts;

            case STATE_ADS:
                return mAds;

            default:
                return new ArrayList<>();
        }
    }

    private int getVisibleSlidePosition() {
        return mVisibleSlidePosition;
    }

    private void setVisibleSlidePosition(int position) {
        // Wraps past the end and clamps below zero: with 3 slides, 2+1 becomes 0, and after
        // removing index 0, 0-1 becomes 0. With an empty list, -1 is not above size-1, and
        // Math.max turns it into 0.
        if (position > getSlidesModel().size() - 1) {
            position = 0;
        }

        mVisibleSlidePosition = Math.max(0, position);
    }

    private void startSlides() {
        // A single slide never rotates; stopping here also clears a runnable left from an earlier,
        // longer list.
        if (getSlidesModel().size() > 1) {
            mSlidingHandler.postDelayed(mSlidingTimer, mAdvertisementInterval);
        }
        else {
            stopSlides();
        }
    }

    private void stopSlides() {
        mSlidingHandler.removeCallbacks(mSlidingTimer);
    }

    private Runnable mSlidingTimer = new Runnable() {
        @Override
        public void run() {
            // Advances first, then reposts itself, so the chain runs until stopSlides removes it.
            nextSlide();
            mSlidingHandler.postDelayed(mSlidingTimer, mAdvertisementInterval );
        }
    };

    private void nextSlide() {
        setVisibleSlidePosition(getVisibleSlidePosition() + 1);
        invalidateView();
    }

    // endregion - Slides

    // region - Broadcasts

    private BroadcastReceiver mCustomerDisplayDataDidChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the interval is reread; a post already pending keeps its old delay, and the new
            // value applies from the next repost.
            mAdvertisementInterval = DBCustomerDisplay.getAdvertisementInterval();
        }
    };

    // endregion

    private View.OnClickListener mAddToCartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The timer is stopped so no slide change runs while the lists are edited; startSlides
            // at the end re-arms it with a full interval, and only if more than one slide remains.
            stopSlides();

            boolean itemToBuySent = false;
            int visibleSlidePosition = getVisibleSlidePosition();

            // Related products send only the product id, and ads send their SKU and ad id. The
            // chosen item is removed from the local list so it is not offered again.
            if (mState == STATE_RELATED_PRODUCTS) {
                RelatedProductInfo product = mRelatedProducts.get(visibleSlidePosition);
                mRelatedProducts.remove(visibleSlidePosition);

                CustomerDisplayClient.getInstance()
                        .sendItemToBuy(mOrderInfo, null, product.getProductId(), null);
                itemToBuySent = true;
            } else if (mState == STATE_ADS) {
                AdInfo ad = mAds.get(visibleSlidePosition);
                String adId = ad.getAdId();
                String sku = ad.getAdSku();

                if (!TextUtils.isEmpty(sku)) {
                    mAds.remove(visibleSlidePosition);

                    CustomerDisplayClient.getInstance()
                            .sendItemToBuy(mOrderInfo, sku, null, adId);
                    itemToBuySent = true;
                }
            }

            if (itemToBuySent) {
                ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.customer_display_product_buy_confirmed));
                // Stepping back one makes the next tick land on the item that followed the removed
                // one: removing index 2 of 4 leaves position 1, and the next tick shows the new
                // index 2. This runs before invalidateState, so the size check uses the shortened
                // list of the old state.
                setVisibleSlidePosition(visibleSlidePosition - 1);
                invalidateState();
            }

            startSlides();
        }
    };
}

/*
 * Creates one full-size ImageView per source when the pager asks for a page and removes it again
 * when the page is destroyed. A bitmap is shown directly; otherwise the URL is loaded through
 * Glide. The view itself is returned as the page key.
 */
package com.velmeren.UI.Shared.Images;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The pages of the image viewer: each source fills the page, fitted to it; URLs load through
 * Glide.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context mContext;
    /**
     * The caller's list is kept as given, and getCount reads its current size.
     */
    private final List<PagerImageSource> mSources;

    public ImagePagerAdapter(Context context, List<PagerImageSource> sources) {
        mContext = context;
        mSources = sources;
    }

    @Override
    public int getCount() {
        return mSources.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        PagerImageSource source = mSources.get(position);
        // The bitmap is checked first; sources made with fromUrl have a null bitmap and take the
        // Glide path.
        if (source.bitmap != null) {
            imageView.setImageBitmap(source.bitmap);
        } else {
            Glide.with(mContext).load(source.url).into(imageView);
        }
        // The page must be added to the container before it is returned.
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view as its own key, so identity is enough to match a page
        // to its object.
        return view == object;
    }
}

package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.UI.Shared.Controls.ImageAutoSlider;

import java.util.ArrayList;
import java.util.List;

/**
 * The slide show of the customer display's start page: the display's slide images that are set,
 * in order.
 */
public class SlideManager {

    public static List<ImageAutoSlider.Slide> getSlides(DBCustomerDisplay customerDisplay) {
        List<ImageAutoSlider.Slide> slides = new ArrayList<>();
        if (customerDisplay == null) {
            return slides;
        }
        for (String imageUrl : new String[]{customerDisplay.slideImageUrl1, customerDisplay.slideImageUrl2, customerDisplay.slideImageUrl3}) {
            if (!TextUtils.isEmpty(imageUrl)) {
                slides.add(new ImageAutoSlider.Slide(imageUrl));
            }
        }
        return slides;
    }
}

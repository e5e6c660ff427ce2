/*
 * Popup that wraps ViewImagesFragment in a NavigationFragment, with a close button on the left.
 * Callers set images, start index, title, PDF URL and right button before the dialog is shown,
 * because onCreateView copies them into the child fragment only once, and later setter calls do
 * not reach it.
 */
package com.velmeren.UI.Shared.Images;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Arrays;
import java.util.List;

public class ViewImagesDialog extends PopupFragment {
    private Button rightButton;
    private int imageIndex;
    private List<String> images;
    /**
     * Created once with the dialog, so the same child instance receives the values copied in
     * onCreateView.
     */
    private final ViewImagesFragment viewImagesFragment = new ViewImagesFragment();
    private String title;
    private String pdfUrl;

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Arrays.asList gives a fixed-size view of the array; the child fragment copies its non-empty
     * entries into its own list.
     */
    public void setImages(String[] images) {
        this.images = Arrays.asList(images);
    }

    /**
     * Sets the URL of a PDF file to render (downloaded and rendered in-app via PdfRenderer API).
     * When set, images are ignored.
     */
    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ViewImagesDialog() {
        setCancelable(true);
    }

    public void setRightButton(Button rightButton) {
        this.rightButton = rightButton;
    }

    @Override
    protected float getDisplayWidthPercent() {
        // Seventy percent of the display width on tablets, and the full width elsewhere.
        return ICDevice.isTablet() ? 0.7f : 1f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.95f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        // Close button for the left navigation slot; tapping it dismisses the whole dialog.
        MaterialGlyphButton cancelButton = new MaterialGlyphButton(getActivity(), null,
                com.velmeren.isskit.R.attr.ic_theme_closebutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Passes the caller's button as is; it is null if setRightButton was never called.
        viewImagesFragment.getNavigationItem().setRightButton(rightButton);
        viewImagesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        viewImagesFragment.getNavigationItem().setLeftButton(cancelButton);
        viewImagesFragment.getNavigationItem().setTitle(getTitle());
        viewImagesFragment.setImages(getImages());
        viewImagesFragment.setImageIndex(getImageIndex());
        viewImagesFragment.setPdfUrl(pdfUrl);
        // Lets the child close this dialog after it has shown its error alert.
        viewImagesFragment.setOnErrorListener(this::dismiss);

        // Pushed without animation so the child is already the root screen when the container is
        // attached.
        navigationFragment.pushFragmentAnimated(viewImagesFragment, false);
        // The child fragment manager ties the navigation stack to this dialog's lifecycle;
        // R.id.container comes from the inflated popup_container layout.
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();

        return view;
    }
}

/*
 * Edits one order item's quantity in a product-detail form, keeps a live price total, and reports
 * close or add-to-cart to a host listener. Subclasses supply the layout and saveItemState.
 * setOrderItem takes the order and product from the item. modelToForm fills the form only once
 * both the view and those three models exist, which is why it runs from setOrderItem and again
 * from onViewCreated. Each quantity change flows through onFormItemValueChanged into
 * invalidateTotal, which writes the quantity into the item and adds any meal sides' totals.
 * Closing restores the quantity recorded at the last modelToForm through resetItemState.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseProductDetailsFragment extends FormFragment implements View.OnClickListener {
    /**
     * onAddToCart passes this fragment itself, and its formToModel returns the edited item.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCloseButtonClick();
        void onAddToCart(BaseProductDetailsFragment fragment);
    }

    /**
     * setOrderItem sets all three together from the item, while setOrder replaces only the order.
     */
    protected DBOrder mOrder;
    protected DBOrderItem mOrderItem;
    protected DBProductService mProductService;

    private Button mCloseButton;

    private TextView mProductNameTextView;

    protected QuantityFormItem mProductQuantityItem;
    protected TextView mTotalTextView;
    private Button mAddToCartButton;

    private View mProductImageContainer;
    private NetworkImageView mProductImageView;
    private TextView mImageOverlay;

    private TextView mProductPanelName;
    private TextView mProductPanelDescription;
    private TextView mProductPanelPrice;

    /**
     * Holds the quantity the item had when modelToForm filled the form, and resetItemState writes
     * it back.
     */
    private double mOriginalQuantity;
    /**
     * When true, the form picks a meal side: the quantity control is hidden, the title has no
     * price, the nav bar gets no cancel button and the action button reads as a meal action.
     * onCreateView reads it, so it must be set before the view is created.
     */
    private boolean mIsMealSideSelection;
    /**
     * Matters only while mIsMealSideSelection is true, where it chooses the apply-meal label over
     * add-to-meal.
     */
    private boolean mIsMealSideEditing; //Add Meal Sides to existing Meal

    public void setOrder(DBOrder order) { mOrder = order; }

    /**
     * A null item clears the order and product as well. Before the view exists, modelToForm
     * returns false, so the models are just stored and onViewCreated fills the form later.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
        mOrder = mOrderItem != null ? orderItem.getOrder() : null;
        mProductService = mOrderItem != null ? orderItem.getProductService() : null;
        modelToForm();
    }

    public void setIsMealSideSelection(boolean isMealSideSelection) {
        mIsMealSideSelection = isMealSideSelection;
    }

    public void setIsMealSideEditing(boolean isMealSideEditing) {
        mIsMealSideEditing = isMealSideEditing;
    }

    /**
     * The layout must provide the close button, product name, quantity, total and add-to-cart
     * views, which are used without null checks. The divider and the panel name, description and
     * price views are optional.
     */
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        mCloseButton = view.findViewById(R.id.close_button);

        mProductNameTextView = view.findViewById(R.id.product_name);

        mProductQuantityItem = view.findViewById(R.id.product_quantity);
        mTotalTextView = view.findViewById(R.id.product_total);

        mAddToCartButton = view.findViewById(R.id.add_to_cart_button);

        mProductImageContainer = view.findViewById(R.id.product_image_container);
        mProductImageView = view.findViewById(R.id.product_image_view);
        mImageOverlay = view.findViewById(R.id.image_text_overlay);

        mProductPanelName = view.findViewById(R.id.product_panel_name);
        mProductPanelDescription = view.findViewById(R.id.product_panel_description);
        mProductPanelPrice = view.findViewById(R.id.product_panel_price);

        // Refits the image on every layout pass of the scrolling panel. fitHeroImageToPanel
        // returns once the height already matches, so it stops resetting layout params.
        if (mProductImageContainer instanceof ScrollView) {
            mProductImageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fitHeroImageToPanel();
                }
            });
        }

        // Hide the original product card header & title.
        mCloseButton.setVisibility(View.GONE);
        mProductNameTextView.setVisibility(View.GONE);
        View dividerLine = view.findViewById(R.id.dividerLine);
        if (dividerLine != null) dividerLine.setVisibility(View.GONE);

        mAddToCartButton.setOnClickListener(this);

        // Keeps the quantity control from going below one.
        mProductQuantityItem.setMinValue(1);

        // Full-screen popups get a back button, others a close button
        boolean isFullScreenPopupType =  SelfOrderingItemDetailsPopup.PopupType.Companion.isFullscreenSelected();
        int styleID = (isFullScreenPopupType) ? com.velmeren.isskit.R.attr.ic_theme_backbutton_style : com.velmeren.isskit.R.attr.ic_theme_closebutton_style;
        MaterialGlyphButton cancelButton = new MaterialGlyphButton(getActivity(), null, styleID);
        cancelButton.setTextColor(ContextCompat.getColor(view.getContext(), com.velmeren.isskit.R.color.ic_theme_background_color));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventListener listener = getListener();
                // With no listener the tap does nothing, and the quantity is not reset either.
                if (listener == null) {
                    return;
                }

                listener.onCloseButtonClick();
                // Runs after the listener is told, and puts the item's quantity back to what
                // modelToForm recorded.
                resetItemState();
            }
        });

        // Meal-side selection shows no left button in the nav bar.
        if (!mIsMealSideSelection) {
            getNavigationItem().setLeftButton(cancelButton);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views exist from here on, so this call fills the form if setOrderItem ran before the
        // view was created.
        modelToForm();
    }

    private void fitHeroImageToPanel() {
        if (mProductImageView == null || !(mProductImageContainer instanceof ScrollView)) {
            return;
        }

        // Caps the hero image (at most as tall as it is wide) to the space left
        // after the panel's other content, so the panel does not need to scroll.
        ScrollView container = (ScrollView) mProductImageContainer;
        View content = container.getChildAt(0);
        if (content == null) {
            return;
        }

        // Worked case: image width 600, container 1000 tall with 20 padding at top and bottom
        // gives a viewport of 960. Content 1300 with the image at 600 leaves 700 below the image,
        // so the cap is min(600, 260) = 260.
        int imageWidth = mProductImageView.getWidth();
        int viewportHeight = mProductImageContainer.getHeight()
                - mProductImageContainer.getPaddingTop()
                - mProductImageContainer.getPaddingBottom();
        if (imageWidth <= 0 || viewportHeight <= 0) {
            return;
        }

        // Height of the panel content other than the image.
        int heightBelowHero = content.getHeight() - mProductImageView.getHeight();
        int maxHeroHeight = Math.min(imageWidth, viewportHeight - heightBelowHero);
        // A non-positive cap means the other content alone fills the viewport, so the image is
        // left as is. The equality check stops each layout pass from requesting another layout.
        if (maxHeroHeight <= 0 || mProductImageView.getHeight() == maxHeroHeight) {
            return;
        }

        ViewGroup.LayoutParams lp = mProductImageView.getLayoutParams();
        lp.height = maxHeroHeight;
        mProductImageView.setLayoutParams(lp);
    }

    protected abstract void saveItemState();

    /**
     * Returns false and changes nothing until the view, order, item and product are all set.
     */
    protected boolean modelToForm() {
        if (getView() == null || mOrder == null || mOrderItem == null || mProductService == null) {
            return false;
        }

        // Subclass state is saved on every fill, just before the quantity baseline is taken.
        saveItemState();
        mOriginalQuantity = mOrderItem.quantity;

        // An item already in the order gets the apply label, and a new one the add-to-cart label.
        String buttonTitle = mOrder.getItems().contains(mOrderItem) ?
                LocalizationManager.getString(R.string.app_general_apply) :
                LocalizationManager.getString(R.string.check_in_add_to_cart);

        if (mIsMealSideSelection) { //Override apply button for Meal Sides selection.
            buttonTitle = LocalizationManager.getString((mIsMealSideEditing) ?
                    R.string.self_ordering_apply_meal :
                    R.string.self_ordering_add_to_meal);
        }

        mAddToCartButton.setText(buttonTitle);

        mProductQuantityItem.setValue(mOrderItem.quantity);
        mProductQuantityItem.setVisibility(mIsMealSideSelection ? View.INVISIBLE : View.VISIBLE); //Hide if meal side selection.

        mTotalTextView.setVisibility(View.VISIBLE);
        if (mIsMealSideSelection) { //Update nav bar title with just the name (without the price)
            getNavigationItem().setTitle(mOrderItem.getDisplayName());
        } else {
            // Title is the display name, then " @ ", then the formatted unit price, as in "Latte @
            // 3.50" for a name of Latte and a price shown as 3.50.
            getNavigationItem().setTitle(String.format("%s @ %s", mOrderItem.getDisplayName(), Money.formatCurrency(mOrderItem.getPrice())));
        }
        invalidateTotal();

        return true;
    }

    /**
     * Uses the image container, image view and overlay without null checks, so onCreateView must
     * have run first.
     */
    protected void bindProductInfo(DBProductService productService) {
        mProductImageContainer.setVisibility(View.VISIBLE);
        // Drops the previous product's image before the new URL is set or the view is hidden.
        mProductImageView.setImageUrl(null, null);

        String imageUrl = productService.getImageUrl();
        String displayName = productService.getDisplayName();

        // Without an image URL, the image view is removed and the product name is shown as overlay
        // text instead.
        if (imageUrl != null) {
            ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
            mProductImageView.setImageUrl(imageUrl, imageLoader);
            mProductImageView.setVisibility(View.VISIBLE);
            mImageOverlay.setText(null);
        } else {
            mProductImageView.setVisibility(View.GONE);
            mImageOverlay.setText(displayName);
        }

        if (mProductPanelName != null) {
            mProductPanelName.setText(displayName);
        }

        if (mProductPanelDescription != null) {
            // Prefers the full description and falls back to the short one. The view hides when
            // the result is null or only whitespace.
            String description = productService.productDescription != null ?
                    productService.productDescription :
                    productService.productShortDescription;
            mProductPanelDescription.setText(description);
            mProductPanelDescription.setVisibility(description == null || description.trim().isEmpty() ? View.GONE : View.VISIBLE);
        }

        if (mProductPanelPrice != null && mOrderItem != null) {
            mProductPanelPrice.setText(Money.formatCurrency(mOrderItem.getPrice()));
        }
    }

    /**
     * Copies the form into the item first, then recalculates the item, then adds the sides of a
     * meal. Reordering these would price the old quantity.
     */
    public void invalidateTotal() {
        if (mOrderItem == null) {
            return;
        }

        invalidateItemState();
        mOrderItem.recalculateTotal(true);

        // Only meals have sides, found in the order by the meal's group number, so mOrder must be
        // set whenever the item is a meal.
        List<DBOrderItem> sideItems = mOrderItem.isMeal ? mOrder.getMealSidesItems(mOrderItem.mealGroupNumber) : new ArrayList<>();
        double sidesTotal = ListHelper.sumDouble(sideItems, new ListHelper.ItemDelegate<DBOrderItem, Double>() {
            @Override
            public Double getItem(DBOrderItem item) {
                // Sides whose total is still zero are recalculated before summing.
                if (item.total == 0) {
                    item.recalculateTotal(true);
                }
                return item.total;
            }
        });

        // Worked case: a meal with visible total 8.00 and sides totalling 1.50 and 2.00 shows
        // 11.50.
        mTotalTextView.setText(Money.formatCurrency(mOrderItem.getVisibleTotal() + sidesTotal));
    }

    /**
     * Subclasses can override this to copy more form state into the item. The base copies only the
     * quantity.
     */
    protected void invalidateItemState() {
        mOrderItem.quantity = mProductQuantityItem.getValue();
    }

    protected void resetItemState() {
        mOrderItem.quantity = mOriginalQuantity;
        mOrderItem.recalculateTotal();
    }

    /**
     * Copies only the quantity and returns the same item instance that was passed to setOrderItem.
     */
    public DBOrderItem formToModel() {
        mOrderItem.quantity = mProductQuantityItem.getValue();
        return mOrderItem;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        invalidateTotal();
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public void onClick(View v) {
        EventListener listener = getListener();
        if (listener == null) {
            return;
        }

        // The close button is hidden in onCreateView, so closing normally comes from the nav bar
        // button, which does the same notify-then-reset.
        if (v == mCloseButton) {
            listener.onCloseButtonClick();
            resetItemState();
        }
        // Add-to-cart does not reset, so the edited quantity stays in the item.
        if (v == mAddToCartButton) {
            listener.onAddToCart(this);
        }
    }
}

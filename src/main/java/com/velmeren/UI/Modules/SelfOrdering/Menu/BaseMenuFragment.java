/*
 * Runs a self-ordering menu screen around one DBOrder: it shows the item count and total, a
 * collapsible shopping cart, suggested related products and a scanner search bar. Subclasses
 * supply search handling and the details fragment, and pass product picks to
 * onProductServiceSelected. A pick either goes straight into the order or opens a details popup,
 * and both paths end in addOrderItemToCart. That method updates the order, gathers related
 * suggestions and redraws through invalidateView. Callbacks from the cart, the discount popup and
 * the search bar change the same order and then redraw. An order must be set through setOrder or
 * initWithNewOrder before items are picked, because those paths read mOrder without a null check.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.RelatedProductInfo;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.BaseMenuItemsAdapter;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the cart, discount popup and search bar listener interfaces, so those child
 * components call back into this fragment and all of them work on the same mOrder.
 */
public abstract class BaseMenuFragment extends ICFragment implements SelfOrderingShoppingCartFragment.EventListener, DiscountPopupFragment.EventListener, ScannerSearchBar.ScannerSearchBarListener {
    private TextView mItemsCountTextView;
    private TextView mTotalTextView;
    private View mStartOverButton;
    private View mCartIconView;
    private NetworkImageView mLogoImageView;
    private MaterialGlyphButton mExpandOrderButton;
    private View mExpandCartLayout;
    private View mRelatedProductsContainer;
    private RecyclerView mRelatedProductsRecyclerView;
    private View mShoppingCartContainer;
    protected ScannerSearchBar mScannerSearchView;

    /**
     * Shared with the cart fragment and the discount popup. initWithNewOrder replaces it and
     * points the cart fragment at the new instance.
     */
    private DBOrder mOrder;
    /**
     * Created on the first time the cart opens and reused after that.
     */
    private SelfOrderingShoppingCartFragment mShoppingCartFragment;

    /**
     * Suggestions gathered from products added to the order. Selecting one removes it, and a new
     * order clears the list. invalidateView builds each adapter over this same list.
     */
    private List<RelatedProductInfo> mRelatedProducts = new ArrayList<>();

    /**
     * Only sets the field. Nothing is redrawn, and an existing cart fragment keeps its old order
     * until initWithNewOrder or a redraw updates it.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_so_menu, container, false);

        mItemsCountTextView = view.findViewById(R.id.order_items_count_text_view);
        mCartIconView = view.findViewById(R.id.cart_icon);
        mTotalTextView = view.findViewById(R.id.total_sum_text_view);
        mScannerSearchView = view.findViewById(R.id.scanner_search_view);
        mStartOverButton = view.findViewById(R.id.start_over_button);
        mLogoImageView = (NetworkImageView) view.findViewById(R.id.logo_image_view);
        mExpandOrderButton = (MaterialGlyphButton) view.findViewById(R.id.expand_order_button);
        mExpandCartLayout = view.findViewById(R.id.order_items_count_container);
        mRelatedProductsContainer = view.findViewById(R.id.related_products_container);
        mRelatedProductsRecyclerView = view.findViewById(R.id.related_products_recycler_view);
        mShoppingCartContainer = view.findViewById(R.id.shopping_cart_container);

        mRelatedProductsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mScannerSearchView.setScannerSearchBarListener(this);
        // The camera stays off for the search bar, in line with getBarcodeFromCamera returning
        // false.
        mScannerSearchView.updateCameraState(false);

        mStartOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().startOver();
                }
            }
        });

        mExpandCartLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleShoppingCart();
            }
        });

        // This call must come after the view lookups, because invalidateView returns early while
        // mItemsCountTextView is null. It also draws nothing if no order has been set yet.
        invalidateView();
        loadImageLogo();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restaurants skip the delayed search focus. invalidateView also hides the search bar for
        // them.
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        if (isRestaurant) {
            return;
        }

        mScannerSearchView.focusOnSearchWithDelay();
    }

    /**
     * Provides the fragment that is embedded in the item details popup for the given order item.
     */
    protected abstract BaseProductDetailsFragment createProductDetailsFragment(DBOrderItem orderItem);

    /**
     * The container's visibility is the open or closed state. Opening puts the cached cart
     * fragment into the container and pushes a back stack entry. Closing only hides the container
     * and switches the icon back.
     */
    private void toggleShoppingCart() {
        boolean isCartOpen = mShoppingCartContainer.getVisibility() == View.VISIBLE;
        if (isCartOpen) {
            mShoppingCartContainer.setVisibility(View.GONE);
            mExpandOrderButton.setIcon(com.velmeren.isskit.R.string.ic_expand_more);
        } else {
            mShoppingCartContainer.setVisibility(View.VISIBLE);
            mExpandOrderButton.setIcon(com.velmeren.isskit.R.string.ic_expand_less);

            if (mShoppingCartFragment == null) {
                mShoppingCartFragment = new SelfOrderingShoppingCartFragment();
                mShoppingCartFragment.setOrder(mOrder);
                mShoppingCartFragment.setListener(this);
            }

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.shopping_cart_container, mShoppingCartFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void loadImageLogo() {
        final DBCompany currentCompany = DBCompany.currentCompany();
        // Clears the old bitmap first, so a company with no image URL shows no logo.
        mLogoImageView.setImageBitmap(null);

        ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
        if (currentCompany != null && currentCompany.imageUrl != null) {
            // Resource ids of 0 set no placeholder or error image while the logo loads.
            imageLoader.get(currentCompany.imageUrl, ImageLoader.getImageListener(mLogoImageView, 0, 0));
            mLogoImageView.setImageUrl(currentCompany.imageUrl, imageLoader);
        }
    }

    /**
     * Pulses the view to 120% scale and then back to 100% once the first animation ends.
     */
    private void animateScaleView(final View view) {
        view.animate().
                scaleX(1.2f).
                scaleY(1.2f).
                withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.animate().
                                scaleX(1.0f).
                                scaleY(1.0f);
                    }
                });
    }

    /**
     * Redraws the count, total, suggestions, cart and search bar from mOrder. It does nothing
     * before onCreateView has bound the views or while no order is set.
     */
    private void invalidateView() {
        if (mItemsCountTextView == null || mOrder == null) {
            return;
        }

        int itemsCount = mOrder.getItemsAbsCount();
        String totalValue = Money.formatCurrency(mOrder.getTotal());
        String itemsValue = String.format(Locale.US, "%d %s",
                itemsCount, LocalizationManager.getQuantityString(com.velmeren.isskit.R.plurals.items, itemsCount));

        String oldValue = mItemsCountTextView.getText().toString();
        // The pulse runs only when a value was already shown and has changed. For example, going
        // from "1 item" to "2 items" animates, but the first draw over empty text does not.
        if (!TextUtils.isEmpty(oldValue) && !Objects.equals(oldValue, itemsValue)) {
            animateScaleView(mItemsCountTextView);
            animateScaleView(mCartIconView);
        }

        mItemsCountTextView.setText(itemsValue);
        mTotalTextView.setText(totalValue);

        if (mRelatedProducts.isEmpty()) {
            mRelatedProductsContainer.setVisibility(View.GONE);
        } else {
            mRelatedProductsContainer.setVisibility(View.VISIBLE);
        }

        // A new adapter on every redraw shows the current state of mRelatedProducts without any
        // change notifications.
        mRelatedProductsRecyclerView.setAdapter(new RelatedProductsAdapter(getActivity(), mRelatedProducts));

        if (mShoppingCartFragment != null) {
            mShoppingCartFragment.invalidateView();
        }

        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        // For restaurants the bar is hidden and focus is requested without the keyboard. Other
        // business types get focus with the keyboard.
        mScannerSearchView.setVisibility(isRestaurant ? View.GONE : View.VISIBLE);
        focusOnSearch(!isRestaurant);
    }

    /**
     * Subclasses filter their menu by this text. processScannerInput also routes scanned codes
     * here.
     */
    abstract public void onSearchQueryChanged(String query);

    protected void onProductServiceSelected(DBProductService productService) {
        // Closes an open cart before handling the pick.
        if (mShoppingCartContainer.getVisibility() == View.VISIBLE) {
            onCloseShoppingCart();
        }
        // A kit is not added itself. Each of its component products goes through showProductPopup
        // on its own, so a kit can open several popups.
        if (!productService.isKit) {
            showProductPopup(productService);
        } else {
            List<DBProductService> kitProducts = productService.getKitProducts();
            for (DBProductService kitProduct: kitProducts) {
                showProductPopup(kitProduct);
            }
        }
    }

    protected void showProductPopup(final DBProductService productService) {
        // Builds an order item for the product through the order. Any exception is printed and
        // swallowed, so a failed pick has no visible effect.
        try {
            DBOrderItem orderItem = mOrder.addProductService(productService, false);
            showProductPopup(orderItem);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used for new picks and also for editing items already in the cart through onClickOrderItem.
     * Simple items are added at once. All others open a popup whose add callback leads to the same
     * addOrderItemToCart.
     */
    protected void showProductPopup(final DBOrderItem orderItem) {
        if (canAddDirectlyToCart(orderItem)) {
            addOrderItemToCart(orderItem);
            if (getListener() != null) {
                getListener().onUserAction();
            }
        } else {
            SelfOrderingItemDetailsPopup popup = new SelfOrderingItemDetailsPopup();
            popup.setProductDetailsFragment(createProductDetailsFragment(orderItem));
            popup.setOrderItem(orderItem);
            popup.setListener(new SelfOrderingItemDetailsPopup.EventListener() {
                @Override
                public void onAddItemToCart(DBOrderItem orderItem) {
                    addOrderItemToCart(orderItem);
                }

                @Override
                public void onUserAction() {
                    if (getListener() != null) {
                        getListener().onUserAction();
                    }
                }
            });
            popup.show(getChildFragmentManager(), String.format(Locale.US, "Self ordering popup for product: %s", orderItem.name));
        }
    }

    /**
     * Returns false when there is no product, when the item is a meal, or when the product has
     * attributes, needs special handling, is a gift card, tracks serial numbers or has a zero
     * price. For example, a plain product priced 2.50 goes straight in, while the same product at
     * 0 opens the popup.
     */
    private boolean canAddDirectlyToCart(DBOrderItem orderItem) {
        DBProductService productService = orderItem != null ? orderItem.getProductService() : null;
        if (productService == null || orderItem.isMeal) {
            return false;
        }

        boolean hasAttributes = productService.hasAttributes();
        boolean requiresSpecialHandling = productService.requiresSpecialHandling();
        boolean isGiftCard = productService.isGiftCard;
        boolean enableSerialNumber = productService.enableSerialNumber;
        // Only an exact zero counts as unset. Any other value, including a negative one, passes.
        boolean isPriceSet = Double.compare(productService.price.doubleValue(), 0d) != 0;

        return !hasAttributes && !requiresSpecialHandling && !isGiftCard && !enableSerialNumber && isPriceSet;
    }

    /**
     * Adds a new item, or re-saves an existing one. For an existing meal, the sides saved earlier
     * under its meal group are removed before the cached selections are added again, so editing a
     * meal does not duplicate its sides. Exceptions are printed and swallowed.
     */
    private void addOrderItemToCart(final DBOrderItem orderItem) {
        try {
            if (!mOrder.getItems().contains(orderItem)) {
                mOrder.addItem(orderItem);
            } else if (orderItem.isMeal){
                mOrder.getItems().removeAll(mOrder.getMealSidesItems(orderItem.mealGroupNumber));
            }

            HashMap<Integer, ArrayList<DBOrderItem>> selectedMealItemsCache = orderItem.getSelectedMealItemsCache();
            if (selectedMealItemsCache != null) {
                for (List<DBOrderItem> items : selectedMealItemsCache.values()) {
                    for (DBOrderItem item : items) {
                        // Giving each side the meal's group number lets getMealSidesItems find
                        // these sides on the next edit.
                        item.mealGroupNumber = orderItem.mealGroupNumber;
                        mOrder.addItem(item);
                    }
                }
            }

            invalidateRelatedProducts(orderItem.getProductService());

            // onOrderChanged runs before the redraw, so invalidateView reads the order after that
            // update.
            mOrder.onOrderChanged();
            invalidateView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the cached related entries for the product. It skips entries whose target product
     * is already in the order or can't be found, and fills a missing image URL or price from the
     * target product.
     */
    private void invalidateRelatedProducts(DBProductService productService) {
        if (productService == null) {
            return;
        }

        List<DBRelatedProduct> relatedProducts = DBRelatedProduct.findByIdFromCache(productService.id);
        for (DBRelatedProduct relatedProduct: relatedProducts) {
            if (orderContainsProduct(mOrder, relatedProduct.productId2)) {
                continue;
            }

            DBProductService relatedProductService = SyncableEntity.findById(DBProductService.class, relatedProduct.productId2);
            if (relatedProductService == null) {
                continue;
            }
            if (TextUtils.isEmpty(relatedProduct.imageUrl)) {
                relatedProduct.imageUrl = LocalizationManager.convertToLargeImageUrl(relatedProductService.imageUrl);
            }
            if (relatedProduct.price == null) {
                relatedProduct.price = relatedProductService.price;
            }
            RelatedProductInfo productInfo = new RelatedProductInfo(relatedProduct);
            productInfo.setProductTitle(relatedProductService.name);
            // This check depends on RelatedProductInfo equality. It keeps a suggestion from being
            // listed twice when two added products share it.
            if (!mRelatedProducts.contains(productInfo)) {
                mRelatedProducts.add(productInfo);
            }
        }
    }

    /**
     * Scans the items in order. Items with a null productId never match, and the int argument is
     * boxed for the equals check.
     */
    private boolean orderContainsProduct(DBOrder order, int productId) {
        for (DBOrderItem orderItem: order.getItems()) {
            if (orderItem.productId != null && orderItem.productId.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private void onRelatedProductSelected(RelatedProductInfo relatedProduct) {
        // Removed before the lookup, so the suggestion disappears even if its product can't be
        // found.
        mRelatedProducts.remove(relatedProduct);

        DBProductService productService = SyncableEntity.findById(DBProductService.class, relatedProduct.getProductId());
        if (productService == null) {
            return;
        }
        try {
            // The product goes through the same popup or direct add path as a menu selection.
            showProductPopup(productService);
            // showProductPopup may already redraw when it adds the item directly. This call also
            // covers the popup path, which refreshes the suggestions once this one has been
            // removed.
            invalidateView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region SelfOrderingShoppingCartFragment.EventListener
    @Override
    public void onCloseShoppingCart() {
        toggleShoppingCart();
    }

    @Override
    public void onClearOrder() {
        if (mOrder == null) {
            return;
        }

        DBOrder oldOrder = mOrder;

        initWithNewOrder();

        mOrder.setOrderType(oldOrder.getOrderType());

        invalidateView();
    }

    @Override
    public void onDeleteOrderItem(DBOrderItem orderItem) {
        // Assumes an order is set.
        mOrder.removeItem(orderItem);
        invalidateView();
    }

    @Override
    public void onClickOrderItem(DBOrderItem orderItem) {
        showProductPopup(orderItem);
    }

    @Override
    public void onCheckOut(DBOrder order) {
        if (getListener() != null) {
            getListener().onCheckOut(order);
        }
    }

    @Override
    public void onShowDiscounts() {
        DiscountPopupFragment discountPopupFragment = new DiscountPopupFragment();
        discountPopupFragment.disableDiscountSelection();
        discountPopupFragment.setListener(this);
        discountPopupFragment.setOrder(mOrder);
        discountPopupFragment.setSelectedDiscounts(mOrder.getAppliedDiscounts());
        discountPopupFragment.show(getChildFragmentManager(), DiscountPopupFragment.class.getName());
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }
    //endregion

    public void initWithNewOrder() {
        // Creates an empty order, clears the suggestions, copies the company's tax-inclusive
        // setting, attaches the guest customer when one exists and points the cart fragment at the
        // new order. It does not redraw and does not set an order type.
        mOrder = new DBOrder();
        mRelatedProducts.clear();

        DBCompany company = DBCompany.currentCompany();
        if (company != null) {
            mOrder.setPrinceIncludeTax(company.isPriceIncludeTax);
        }

        // set Guest Customer to order
        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();
        if (guestCustomer != null) {
            mOrder.setCustomer(guestCustomer);
        }

        if (mShoppingCartFragment != null) {
            mShoppingCartFragment.setOrder(mOrder);
        }
    }

    public void setOrderType(DBOrderType orderType) {
        // Ignored when no order exists. A null type falls back to the default order type, then to
        // the company's default, and it may still be null when it is set on the order.
        if (mOrder == null) {
            return;
        }

        if (orderType == null) {
            orderType = DBOrderType.getDefaultOrderType();
        }

        if (orderType == null) {
            orderType = DBOrderType.getDefaultOrderTypeForCompany();
        }

        mOrder.setOrderType(orderType);
    }

    //region DiscountPopupFragment.EventListener
    @Override
    public void onDiscountsSelected(List<DBDiscount> orderDiscounts, Map<DBOrderItem, List<DBDiscount>> itemsDiscountsMap) {
        // Item-level discounts are set on each item before applyDiscounts runs, so the order-level
        // step sees them. Then the screen is redrawn.
        if (mOrder == null) {
            return;
        }

        if (itemsDiscountsMap != null) {
            for (DBOrderItem orderItem: itemsDiscountsMap.keySet()) {
                orderItem.setItemLevelDiscountsToApply(itemsDiscountsMap.get(orderItem));
            }
        }

        mOrder.applyDiscounts(orderDiscounts);

        invalidateView();
    }

    @Override
    public void onDiscountsChanged(boolean analyticsTagNeedsUpdate) {

    }
    //endregion

    public interface EventListener extends ICFragment.EventListener {
        void startOver();
        void onProductSelected(DBProductService productService);
        void onCheckOut(DBOrder order);
        void onUserAction();
    }

    @Override
    public void onUserAction() {
        if (getListener() != null) {
            getListener().onUserAction();
        }
    }

    @Override
    public void reloadData() {

    }

    @Override
    public void processScannerInput(String stringCode, boolean isFromScanner, boolean findSimilarProductIfNotFound) {
        // Scanned or typed codes are passed on as a plain search query, and both flags are
        // ignored.
        onSearchQueryChanged(stringCode);
    }

    @Override
    public boolean getBarcodeFromCamera() {
        return false;
    }

    public void focusOnSearch(boolean showKeyboard) {
        // Skipped before onCreateView has bound the search bar and while the fragment has no
        // activity.
        if (mScannerSearchView != null && getActivity() != null) {
            mScannerSearchView.focusOnSearch(showKeyboard);
        }
    }

    /**
     * Lists the shared mRelatedProducts. Tapping an image hands that suggestion to
     * onRelatedProductSelected.
     */
    class RelatedProductsAdapter extends BaseMenuItemsAdapter<RelatedProductsAdapter.ViewHolder, RelatedProductInfo> {

        RelatedProductsAdapter(Context context, @NonNull List<RelatedProductInfo> items) {
            super(context, items);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_so_related_product, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final RelatedProductInfo relatedProduct = mItems.get(position);

            holder.bindTitleAndImage(relatedProduct.getProductTitle(), relatedProduct.getImageUrl());
            if (holder.priceTextView != null) {
                String price = relatedProduct.getProductPrice();

                holder.priceTextView.setText(price);
                // An empty price string hides the price view.
                holder.priceTextView.setVisibility(TextUtils.isEmpty(price) ? View.GONE : View.VISIBLE);
            }

            // Only the image responds to taps, not the title or price.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRelatedProductSelected(relatedProduct);
                }
            });
        }

        public class ViewHolder extends BaseMenuItemsAdapter.ViewHolder {
            public final TextView priceTextView;

            public ViewHolder(@NonNull View view) {
                super(view);

                // The layout may not contain this view, which is why onBindViewHolder checks it
                // for null.
                priceTextView = (TextView) view.findViewById(R.id.priceTextView);
            }
        }
    }
}

/*
 * Shows the products related to a product service in a grid of sections, one per category name,
 * and reports the products the user selects as this form item's value. Whenever both the product
 * service and the grid exist, invalidateView reloads everything: products are fetched, grouped and
 * sorted by category into mSortedProducts, wrapped in a sectioned adapter, and the grid height is
 * set from that adapter's computed height. getValue, setValue and validateValue all map index
 * paths to positions in mSortedProducts, so they rely on a reload having built that list and the
 * adapter. Validation sums the quantities of the selected items against the service's maximum.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.Helpers.RelatedProductsAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ProductModifiersFragment;
import com.velmeren.isskit.Helpers.List.ListHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RelatedProductsItem extends FormItem<List<DBMenuProduct.RelatedProductItem>>
        implements SectionedGridRecyclerViewAdapter.EventListener {
    /**
     * Side margin in dp; multiplied by density for the left and right item offsets, and added
     * unscaled as the base of calculateHeight.
     */
    public final static int ITEM_SIDE_MARGIN = 20;

    /**
     * Sizes here are in dp. ITEMS_PER_ROW only drives the row count in calculateHeight, not the
     * span count handed to the layout managers.
     */
    static int SECTION_HEADER_HEIGHT = 50;
    static int ITEM_HEIGHT = 145;
    static int ITEM_WIDTH = 165;
    static int ITEMS_PER_ROW = 7;

    private DBProductService mProductService;

    private RecyclerView mRelatedProductsGrid;

    NpaGridLayoutManager mLayoutManager;

    RelatedProductsAdapter mProductsAdapter;
    /**
     * Replaced on every reload with the products fetched for the current service, in their fetched
     * order.
     */
    private List<DBMenuProduct.RelatedProductItem> mRelatedProducts = new ArrayList<>();

    List<String> mCategories = new ArrayList<>();
    /**
     * Products concatenated in sorted category order; its indexes are the itemIndexInItemList
     * values that getValue, setValue and validateValue read.
     */
    private List<DBMenuProduct.RelatedProductItem> mSortedProducts = new ArrayList<>();

    public RelatedProductsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DBProductService getProductService() {
        return mProductService;
    }

    public List<DBMenuProduct.RelatedProductItem> getRelatedProducts() {
        return mRelatedProducts;
    }

    /**
     * Triggers a reload at once if the grid has already been inflated.
     */
    public void setProductService(DBProductService productService) {
        this.mProductService = productService;
        invalidateView();
    }

    /**
     * The cast holds only once reloadProductsGrid has installed its adapter, so the value methods
     * must run after a reload.
     */
    private RelatedProductsSectionedGridRecyclerViewAdapter getAdapter() {
        return (RelatedProductsSectionedGridRecyclerViewAdapter) mRelatedProductsGrid.getAdapter();
    }

    @Override
    public List<DBMenuProduct.RelatedProductItem> getValue() {
        // Builds the value in the order of the adapter's selected index paths, mapping each back
        // through mSortedProducts.
        List<DBMenuProduct.RelatedProductItem> values = new ArrayList<>();
        List<SectionedGridRecyclerViewAdapter.IndexPath> selectedIndexPaths = getAdapter().indexPathsForSelectedItems();

        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : selectedIndexPaths) {
            values.add(this.mSortedProducts.get(indexPath.itemIndexInItemList));
        }

        return values;
    }

    @Override
    public void setValue(List<DBMenuProduct.RelatedProductItem> value) {
        for (DBMenuProduct.RelatedProductItem relatedProduct : value) {
            // indexOf matches by equals; products not in the current sorted list are skipped, and
            // existing selections are never cleared, so calls add to the selection.
            int itemIndex = this.mSortedProducts.indexOf(relatedProduct);
            if (itemIndex == -1) {
                continue;
            }
            // Uses the product's index in mSortedProducts as the position passed to
            // indexPathFromPosition.
            SectionedGridRecyclerViewAdapter.IndexPath indexPath = getAdapter().indexPathFromPosition(itemIndex);
            getAdapter().selectItemAtIndexPath(indexPath);
        }
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            inflater.inflate(R.layout.form_item_related_products, this, true);
        }
        float scale = this.getContext().getResources().getDisplayMetrics().density;
        // Converts the dp margin to pixels, e.g. 20 dp at density 2 gives 40 px on each side of
        // every item.
        int itemMargin = (int) (ITEM_SIDE_MARGIN * scale);

        mRelatedProductsGrid = findViewById(R.id.products_grid);
        mRelatedProductsGrid.setItemAnimator(new AnimationlessAnimator());
        mRelatedProductsGrid.setHasFixedSize(true);
        mRelatedProductsGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                    @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                outRect.right = itemMargin;
                outRect.left = itemMargin;
            }
        });

        // Only reloads if a product service was set before inflation; otherwise setProductService
        // does it later.
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        // Both are needed: the service id drives the query and the grid receives the adapter.
        if (getProductService() != null && mRelatedProductsGrid != null) {
            reloadProductsGrid();
        }
    }

    /**
     * Reloads products' grid with data.
     */
    private void reloadProductsGrid() {
        // Reload related products.
        mRelatedProducts = DBMenuProduct.getRelatedProducts(mProductService.id);
        // Must run before the adapter is built, because it replaces mSortedProducts and the
        // adapter takes that list.
        List<SectionedGridRecyclerViewAdapter.Section> sections = sectionsFromRelatedProducts(mRelatedProducts);

        mProductsAdapter = new RelatedProductsAdapter(getContext(), mSortedProducts);

        float scale = this.getContext().getResources().getDisplayMetrics().density;
        // Passes ITEM_WIDTH in pixels, e.g. 330 at density 2, replacing the layout manager set
        // while building sections.
        mLayoutManager = new NpaGridLayoutManager(
                getContext(), (int) (ITEM_WIDTH * scale));
        mRelatedProductsGrid.setLayoutManager(mLayoutManager);

        // Zero-content array sized to the sections, used only to type the toArray result.
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        RelatedProductsSectionedGridRecyclerViewAdapter adapter =
                new RelatedProductsSectionedGridRecyclerViewAdapter(
                        this.getContext(), R.layout.section_related_products, R.id.section_title, mRelatedProductsGrid, mProductsAdapter
                );
        adapter.setSections(sections.toArray(dummy));
        adapter.setListener(this);
        mRelatedProductsGrid.setAdapter(adapter);

        // Runs after setSections because calculateHeight walks the adapter's sections.
        updateGridHeight();

        // The whole item is hidden when the service has no related products.
        setVisibility(mRelatedProducts.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Sort related items by their categories.
     * Create items sections for items grouped by categories
     *
     * @param relatedProducts list of all related products
     * @return list of item sections for a given list of related products
     */
    private List<SectionedGridRecyclerViewAdapter.Section> sectionsFromRelatedProducts(List<DBMenuProduct.RelatedProductItem> relatedProducts) {
        // Resets both lists so a reload never keeps products from the previous service.
        mCategories = new ArrayList<>();
        mSortedProducts = new ArrayList<>();
        mRelatedProductsGrid.setLayoutManager(new NpaGridLayoutManager(getContext(), ProductModifiersFragment.getNumberOfItemsPerRow()));

        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();

        // Empty input returns no sections before mCategories.get(0) could be reached.
        if (relatedProducts.size() == 0) {
            return sections;
        }

        Map<String, List<DBMenuProduct.RelatedProductItem>> groupedProducts = ListHelper.groupBy(relatedProducts, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, String>() {
            @Override
            public String getItem(DBMenuProduct.RelatedProductItem relatedProductItem) {
                return relatedProductItem.categoryName;
            }
        });

        // Category names are sorted in natural String order, so an empty name sorts first and is
        // titled LocaleHelper.UNKNOWN.
        mCategories = new ArrayList<>(groupedProducts.keySet());
        Collections.sort(mCategories);

        // The first section always starts at position 0; later ones are added inside the loop.
        String sectionName = mCategories.get(0);
        if (TextUtils.isEmpty(sectionName)) {
            sectionName = LocaleHelper.UNKNOWN;
        }
        sections.add(new SectionedGridRecyclerViewAdapter.Section(0, sectionName));

        int totalCount = 0;
        // Each pass fills the count of section i, then opens section i+1 at the running total.
        // Example: A with 3 products and B with 2 give A at 0 with 3 items and B at 3 with 2
        // items, and mSortedProducts holds A's three then B's two.
        for (int i = 0; i < mCategories.size(); i++) {
            String category = mCategories.get(i);
            String nextCategory = null;
            if (i + 1 < mCategories.size()) {
                nextCategory = mCategories.get(i + 1);
            }
            List<DBMenuProduct.RelatedProductItem> categoryProducts = groupedProducts.get(category);
            mSortedProducts.addAll(categoryProducts);

            totalCount += categoryProducts.size();

            sections.get(i).setItemsCount(categoryProducts.size());

            if (nextCategory != null) {
                if (TextUtils.isEmpty(nextCategory)) {
                    nextCategory = LocaleHelper.UNKNOWN;
                }
                sections.add(new SectionedGridRecyclerViewAdapter.Section(totalCount, nextCategory));
            }
        }

        return sections;
    }

    @Override
    public boolean validateValue() {
        boolean valid = true;
        List<SectionedGridRecyclerViewAdapter.IndexPath> selectedItems = getAdapter().indexPathsForSelectedItems();
        // A null or non-positive maximum means no limit and the item is always valid.
        int maximumItemAllowed = this.getProductService().maximumItemAllowed != null ? this.getProductService().maximumItemAllowed : 0;
        if (maximumItemAllowed > 0) {
            // Sums quantities, not selections: with a maximum of 3, two selected items of quantity
            // 2 each total 4 and fail.
            Integer selectedQuantity = ListHelper.sumInt(selectedItems, new ListHelper.ItemDelegate<SectionedGridRecyclerViewAdapter.IndexPath, Integer>() {
                @Override
                public Integer getItem(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
                    DBMenuProduct.RelatedProductItem item = RelatedProductsItem.this.mSortedProducts.get(indexPath.itemIndexInItemList);
                    return item == null ? 0 : item.quantity;
                }
            });
            if (selectedQuantity > maximumItemAllowed) {
                valid = false;

                // The shake always plays on the first section header, whichever section holds the
                // selection.
                View sectionView = getAdapter().getSectionViewForSection(0);
                Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.default_shake);
                sectionView.startAnimation(shake);
            }
        }
        return valid;
    }

    @Override
    public void showFailedValidationState() {

    }

    /**
     * Updates related products grid height depending on number of items displayed
     */
    private void updateGridHeight() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The adapter height is in dp and is scaled by density for the layout params.
        int totalHeight = getAdapter().calculateHeight();
        mRelatedProductsGrid.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (totalHeight * displayMetrics.density)));
    }

    /**
     * Every item may be selected and deselected; limits are only checked in validateValue.
     */
    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return true;
    }

    @Override
    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return true;
    }

    @Override
    public void onSectionVisibilityChanged(boolean visible) {

    }

    @Override
    public void onHoldItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {

    }

    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {

    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {

    }

    /**
     * Sectioned adapter that sizes item cells and estimates the total grid height from its
     * sections.
     */
    public class RelatedProductsSectionedGridRecyclerViewAdapter extends SectionedGridRecyclerViewAdapter {
        RelatedProductsSectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
            super(context, sectionResourceId, textResourceId, recyclerView, baseAdapter);
        }

        @Override
        public void onItemVisibilityChanged(int position, boolean visible, RecyclerView.ViewHolder sectionViewHolder) {
            ViewGroup.LayoutParams layoutParams = sectionViewHolder.itemView.getLayoutParams();

            // Uses the system display density rather than this view's context resources.
            float density = Resources.getSystem().getDisplayMetrics().density;

            if (visible) {
                // Visible cells get the fixed item size in pixels; hidden ones collapse to zero in
                // both dimensions.
                layoutParams.height = (int) (ITEM_HEIGHT * density);
                layoutParams.width = (int) (ITEM_WIDTH * density);
            } else {
                layoutParams.height = 0;
                layoutParams.width = 0;
            }

            sectionViewHolder.itemView.setLayoutParams(layoutParams);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, int position) {
            super.onBindViewHolder(sectionViewHolder, position);
        }

        @Override
        public int calculateHeight() {
            // Each section adds its header, and visible sections add full rows. Example: sections
            // of 10 and 3 items give 20 + 50 + 2×145 + 50 + 1×145 = 555 dp.
            int height = ITEM_SIDE_MARGIN;
            for (int i = 0; i < mSections.size(); i++) {
                SectionedGridRecyclerViewAdapter.Section section = mSections.valueAt(i);
                height += SECTION_HEADER_HEIGHT;
                if (section.isVisible()) {
                    height += (int) Math.ceil((double) section.getItemsCount() / (double) ITEMS_PER_ROW) * ITEM_HEIGHT;
                }
            }
            return height;
        }
    }

}

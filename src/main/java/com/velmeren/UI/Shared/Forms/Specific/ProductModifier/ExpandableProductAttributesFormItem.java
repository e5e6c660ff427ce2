/*
 * Shows a product's attribute groups as grid sections of attribute entries, lets the user pick
 * entries, and checks that every required group has a pick. invalidateView is skipped until a
 * product service is set. Sections come from the product's attribute groups and items from its
 * attribute map, with each section's size counted by a database query. Single-select groups drop
 * the earlier pick when a new one is made, and every select or deselect is passed on to an
 * optional listener.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBProductAttributes;
import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.ProductAttributesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExpandableProductAttributesFormItem extends ExpandableItems<DBProductAttributes, DBProductAttributesMap> {
    /**
     * Called after the base handling of each selection or deselection.
     */
    public interface EventListener {
        void onSelectionChanged();
    }

    private DBProductService mProductService;
    private EventListener mEventListener;

    public DBProductService getProductService() {
        return mProductService;
    }

    /**
     * Setting a service triggers invalidateView, which rebuilds only when the service is non-null.
     */
    public void setProductService(DBProductService productService) {
        mProductService = productService;
        invalidateView();
    }

    public ExpandableProductAttributesFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<DBProductAttributes> loadSections() {
        return DBProductAttributes.getAttributesGroupsForProduct(mProductService);
    }

    @Override
    protected List<DBProductAttributesMap> loadItems() {
        return DBProductAttributesMap.getProductAttributesForProduct(mProductService);
    }

    @Override
    protected ItemsAdapter getItemsAdapter() {
        return new ProductAttributesAdapter(getContext(), mItems);
    }

    @Override
    protected SectionedGridRecyclerViewAdapter getSectionsAdapter() {
        return new ExpandableItems.ExpandableSectionAdapter(getContext(), R.layout.item_expandable_section,
                R.id.section_title, mGrid, mItemsAdapter);
    }

    @Override
    protected boolean isSectionRequired(DBProductAttributes section) {
        return section.isRequired;
    }

    /**
     * Sections start at running totals of per-group counts. For example, counts 2 and 1 give
     * starts 0 and 2. These counts must match the order and number of items that loadItems
     * returns.
     */
    @Override
    protected List<SectionedGridRecyclerViewAdapter.Section> sectionsFromSectionsData(List<DBProductAttributes> attributes) {
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();

        if (attributes.size() == 0) {
            return sections;
        }

        sections.add(new SectionedGridRecyclerViewAdapter.Section(0, attributes.get(0).name));
        int totalCount = 0;

        for (int i = 0; i < attributes.size(); i++) {
            DBProductAttributes currentAttributes = attributes.get(i);
            DBProductAttributes nextAttributes = null;

            if (i + 1 < attributes.size()) {
                nextAttributes = attributes.get(i + 1);
            }

            // Counts the non-deleted map rows for this group and this product, so mProductService
            // must be set before this runs.
            Integer count = new Select().from(DBProductAttributesMap.class)
                    .where("isDeleted == 0")
                    .and("productAttributeId == ?", currentAttributes.id)
                    .and("productId == ?", mProductService.id)
                    .count();
            totalCount += count;
            sections.get(i).setItemsCount(count);

            if (nextAttributes != null) {
                sections.add(new SectionedGridRecyclerViewAdapter.Section(totalCount, nextAttributes.name));
            }
        }

        return sections;
    }

    /**
     * A required group passes with any single selection, and every group is checked rather than
     * stopping at the first failure, so each failing group is shaken.
     */
    @Override
    public boolean validateValue() {
        boolean isValid = true;

        for (int i = 0; i < mSections.size(); i++) {
            DBProductAttributes attributes = mSections.get(i);
            boolean isAttributeRequired = attributes.isRequired;

            SectionedGridRecyclerViewAdapter.IndexPath selectedItemIndexPath = indexPathForFirstSelectedItemInSection(i);

            if (isAttributeRequired && selectedItemIndexPath == null) {
                View sectionView = getAdapter().getSectionViewForSection(i);
                sectionView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                        R.anim.default_shake));

                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * When a group does not allow multiple selection, its first selected item is deselected, and
     * the new selection always goes ahead.
     */
    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        DBProductAttributes attributes = mSections.get(indexPath.section);

        // Deselect other items if the option doesn't support multiple selections
        boolean multiSelectAllowed = attributes.allowMultiSelect;
        SectionedGridRecyclerViewAdapter.IndexPath selectedItemIndexPath = indexPathForFirstSelectedItemInSection(indexPath.section);
        if (selectedItemIndexPath != null && !multiSelectAllowed) {
            getAdapter().deselectItemAtIndexPath(selectedItemIndexPath);
        }

        return true;
    }

    /**
     * The base handling runs first, and the listener is notified afterwards.
     */
    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        super.didSelectItemAtIndexPath(indexPath);
        onSelectionChanged();
    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        super.didDeselectItemAtIndexPath(indexPath);
        onSelectionChanged();
    }

    @Override
    public void onHoldItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {

    }

    /**
     * A missing listener is simply skipped.
     */
    private void onSelectionChanged() {
        EventListener listener = getListener();
        if (listener != null) {
            listener.onSelectionChanged();
        }
    }

    /**
     * With no product there is nothing to query, so the rebuild is skipped.
     */
    @Override
    protected void invalidateView() {
        if (mProductService == null) {
            return;
        }

        super.invalidateView();
    }

    public void setListener(EventListener listener) {
        mEventListener = listener;
    }

    public EventListener getListener() {
        return mEventListener;
    }
}

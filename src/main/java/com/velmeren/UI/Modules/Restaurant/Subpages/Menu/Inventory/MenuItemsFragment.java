/*
 * Shows a restaurant menu as a sectioned grid of products: the current menu's own items come
 * first, then one titled section for each nested sub menu that has items, found by walking the sub
 * menus depth first. reloadGrid rebuilds the flat item list, the section list, the layout manager
 * and the adapters together, so section offsets and adapter positions always index the same list.
 * Broadcasts for product, company and layout-setting changes, the availability filter setter and
 * setMenu all end in reloadGrid. Tapping an item that is for sale passes it to the listener, and
 * holding an item opens the product editor after a pincode check.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.Product.ProductUpdatePopupFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.ItemFilteringTagsPopupFragment;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Components.SmartShelvesGridItemLayout;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements the grid adapter's listener, so the fragment itself decides what a tap or a hold on a
 * cell does.
 */
public class MenuItemsFragment extends ICFragment implements SectionedGridRecyclerViewAdapter.EventListener {
    /**
     * Widths are in dp and are converted to pixels in getColumnWidth.
     */
    public static final int DEFAULT_ITEM_WIDTH = 130;
    public static final int SMALL_ITEM_WIDTH = 90;

    private RecyclerView mRecyclerView;

    private DBMenu mMenu;
    /**
     * The filter and the excluded tags below are passed to every product query, for the current
     * menu and for each sub menu.
     */
    private DBMenuProduct.AvailabilityFilter mProductAvailabilityFilter = DBMenuProduct.AvailabilityFilter.getDefaultFilterType();
    /**
     * Rebuilt on each reload as the current menu's children followed by every deeper descendant,
     * with an unavailable current menu inserted at the front.
     */
    private List<DBMenu> mSections = new ArrayList<>();
    /**
     * Flat list of every displayed item, indexed by itemIndexInItemList in the listener callbacks;
     * section start offsets point into it.
     */
    private List<DBMenuProduct.MenuProductItem> mItems = new ArrayList<>();

    private List<String> mExcludedTagsList = null;

    protected boolean mShowImages;

    private int mNumberOfColumns;

    /**
     * With the tag filter the grid reloads only after the popup returns the excluded tags, and if
     * no tags exist it only shows a toast, though the filter is already stored. Any other filter
     * clears the excluded tags and reloads at once.
     */
    public void setProductAvailabilityFilter(DBMenuProduct.AvailabilityFilter filter) {
        mProductAvailabilityFilter = filter;
        if (filter == DBMenuProduct.AvailabilityFilter.TagsFiler) {
            List<String> tagsList = DBMenuProduct.getAllUniqueTags();
            if (!tagsList.isEmpty()) {
                ItemFilteringTagsPopupFragment.show(getFragmentManager(), tagsList, excludedTagsList -> {
                    mExcludedTagsList = excludedTagsList;
                    reloadGrid();
                });
            } else {
                ICAlertDialog.toastMessage(R.string.no_tags_assigned_in_back_office_to_filter_items);
            }
        } else {
            mExcludedTagsList = null;
            reloadGrid();
        }
    }

    /**
     * Returns true only when the setting changed, so callers reload only then. With no current
     * company, images are off and cells use a fixed width.
     */
    public boolean updateItemImagesVisibility() {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean showImages = currentCompany != null && currentCompany.showCategoryAndProductImagesOnRegister;

        SmartShelvesGridItemLayout.setFixedWidthEnabled(!showImages);

        if (mShowImages != showImages) {
            mShowImages = showImages;
            return true;
        } else {
            return false;
        }
    }

    public DBMenu getMenu() {
        return mMenu;
    }

    public void setMenu(DBMenu menu) {
        // A menu with the same id as the current one causes no reload.
        if (mMenu != null && Objects.equals(mMenu.id, menu.id)) {
            return;
        }
        mMenu = menu;

        reloadGrid();
    }

    private final BroadcastReceiver mMenuProductsDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadGrid();
        }
    };

    private final BroadcastReceiver mMenuLayoutSettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A column count in the broadcast extra wins; otherwise the stored setting is used,
            // and 0 if that is absent too.
            mNumberOfColumns = intent.getIntExtra(
                    "APP_QSR_MENU_NUMBER_OF_COLUMNS",
                    Settings.getInt("APP_QSR_MENU_NUMBER_OF_COLUMNS", 0));
            SmartShelvesGridItemLayout.setCustomNumberOfColumns(mNumberOfColumns);

            reloadGrid();
        }
    };

    private final BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Company changes trigger a reload only when they flip image visibility.
            if (updateItemImagesVisibility()) {
                reloadGrid();
            }
        }
    };

    // region ICFragment overrides

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    protected void observeBroadcasts(boolean isObserving) {
        // The same flag registers or unregisters all three receivers, so they stay paired.
        BroadcastManager.observeBroadcasts(isObserving, mMenuProductsDidChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBMenuProduct.class),
                SyncableEntity.getDataDidChangeEventName(DBProductService.class));

        BroadcastManager.observeBroadcasts(isObserving, mMenuLayoutSettingsChangedReceiver,
                "APP_ITEMS_LAYOUT_CHANGED",
                "PRODUCT_SERVICE_UPDATED");

        BroadcastManager.observeBroadcast(isObserving,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                mCompanyChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_inventory, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        // Animations are turned off because each reload swaps in a whole new adapter.
        mRecyclerView.setItemAnimator(new AnimationlessAnimator());
        mRecyclerView.setHasFixedSize(true);

        // The column count is read when the view is created and updated by layout-settings broadcasts.
        mNumberOfColumns = getNumberOfColumns();

        SmartShelvesGridItemLayout.setCustomNumberOfColumns(mNumberOfColumns);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateItemImagesVisibility();

        // Posting defers the first reload until the view is attached, which reloadGrid requires.
        view.post(this::reloadGrid);
    }

    // endregion


    // region UI helpers

    protected int getNumberOfColumns() {
        return Settings.getInt("APP_QSR_MENU_NUMBER_OF_COLUMNS", 0);
    }

    protected BaseMenuItemsAdapter createAdapter(List<DBMenuProduct.MenuProductItem> items) {
        return new MenuItemsAdapter(getActivity(), items, SmartShelves.getItemSize(), mShowImages);
    }

    protected int getColumnWidth() {
        final float scale = getResources().getDisplayMetrics().density;
        // For example, a Small item at density 2.0 gives 90 × 2.0 = 180 px, and the default gives
        // 130 × 2.0 = 260 px.
        return (int) ((SmartShelves.getItemSize() == SmartShelves.GridItemSize.Small ? SMALL_ITEM_WIDTH : DEFAULT_ITEM_WIDTH) * scale);
    }

    protected List<DBMenuProduct.MenuProductItem> loadMenuItems(DBMenu parentMenu) {
        // A null menu passes a null parent id to the product query.
        return DBMenuProduct.getMenuProductItems(parentMenu == null ? null : parentMenu.id, null, mProductAvailabilityFilter, mExcludedTagsList);
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new NpaGridLayoutManager(getActivity(), getColumnWidth(), mNumberOfColumns);
    }

    /** Rebuilds the grid from the items of the current menu and the sections of all its nested sub menus. */
    protected void reloadGrid() {
        // Reloading is skipped until the view is attached to a window, so broadcasts or setters
        // that arrive earlier or after detaching change no grid; onViewCreated schedules this to
        // run once the view is attached.
        if (mRecyclerView == null || getView() == null || !getView().isAttachedToWindow()) {
            return;
        }

        DBMenu parentMenu = getMenu();
        // The current menu's own items get no header of their own, so they show above the first
        // section unless the unavailable-menu header below is added.
        mItems = loadMenuItems(parentMenu);
        mSections = DBMenu.getChildren(parentMenu);
        // A new layout manager is made on each reload so column width and count follow the latest
        // settings.
        mRecyclerView.setLayoutManager(createLayoutManager());
        String parentMenuName = "";
        // This must run before createAdapter below, because it appends each sub menu's items to
        // mItems and the adapter needs the complete list.
        List<SectionedGridRecyclerViewAdapter.Section> sections = sectionsFromCategories(parentMenuName, mSections);
        if (parentMenu != null && !parentMenu.isMenuAvailable()){
            String menuName = parentMenu.getAvailabilityDescription();
            mSections.add(0, parentMenu);
            // The header sits at offset 0, so it titles the current menu's own items and tells the
            // user the menu is not available.
            sections.add(0, new SectionedGridRecyclerViewAdapter.Section(0, menuName, parentMenu));
        }

        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];

        // The section header data is the DBMenu, which the adapter reads to colour unavailable
        // titles.
        MenuSectionedGridRecyclerViewAdapter sectionedAdapter = new MenuSectionedGridRecyclerViewAdapter(getActivity(), R.layout.item_menu_section, R.id.section_title, mRecyclerView, createAdapter(mItems));
        sectionedAdapter.setSections(sections.toArray(dummy));
        sectionedAdapter.setListener(this);

        mRecyclerView.setAdapter(sectionedAdapter);
    }

    /**
     * Depth-first walk that gives each sub menu with items a section starting at the current end
     * of mItems, then recurses into its children with a longer title prefix. For example, with 3
     * items in the current menu, child A with 2 and child B with 4 make sections at offsets 3 and
     * 5. A grandchild "Hot" under "Drinks" is titled "Drinks >> Hot". A menu with no items adds no
     * section, but its children are still visited.
     */
    private List<SectionedGridRecyclerViewAdapter.Section> sectionsFromCategories(String parentMenuName, List<DBMenu> menus) {
        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        // menus may be mSections itself, which grows inside the loop, so only the initial entries are visited
        int arrayLength = menus.size();
        for (int i = 0; i < arrayLength; i++) {
            DBMenu menu = menus.get(i);
            List<DBMenuProduct.MenuProductItem> menuProductItems = DBMenuProduct.getMenuProductItems(menu.id, null, mProductAvailabilityFilter, mExcludedTagsList);
            if (menuProductItems.size() > 0) {
                String menuName = parentMenuName + menu.menuName;
                if (!menu.isMenuAvailable()){
                    // An unavailable sub menu's title has its availability description appended,
                    // and the adapter also shows it in red.
                    menuName += menu.getAvailabilityDescription();
                }
                sections.add(new SectionedGridRecyclerViewAdapter.Section(mItems.size(), menuName, menu));
                mItems.addAll(menuProductItems);
            }
            List<DBMenu> children = DBMenu.getChildren(menu);
            mSections.addAll(children);
            String nextParentMenuName = parentMenuName + menu.menuName + " >> ";
            sections.addAll(sectionsFromCategories(nextParentMenuName, children));
        }
        return sections;
    }
    // endregion


    // region SectionedGridRecyclerViewAdapter.EventListener implementation

    @Override
    public boolean shouldSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // Returning false keeps the adapter from marking any cell as selected, so taps act like
        // buttons. Items marked not for sale are silently ignored.
        DBMenuProduct.MenuProductItem item = mItems.get(indexPath.itemIndexInItemList);
        if (getListener() != null && !item.getProductService().isNotForSale) {
            getListener().onItemSelected(item);
        }
        return false;
    }

    @Override
    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return false;
    }

    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    @Override
    public void onSectionVisibilityChanged(boolean visible) {
    }

    @Override
    public void onHoldItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        // The item is looked up before approval, so a reload while the dialog is open does not
        // change which item is opened.
        DBMenuProduct.MenuProductItem item = mItems.get(indexPath.itemIndexInItemList);
        // The product editor opens only from the success callback, that is, once the current user
        // or an approving manager passes the pincode check.
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), 42, R.string.enter_managers_pincode_to_update_product, R.string.user_has_no_permissions_to_update_product, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee approvedBy) {
                ProductUpdatePopupFragment.show(getFragmentManager(), item.getProductService());
            }
        }, getFragmentManager());
    }

    // endregion


    public interface EventListener extends ICFragment.EventListener {
        /**
         * Receives each tapped item that is for sale.
         */
        void onItemSelected(DBMenuProduct.MenuProductItem menuProductItem);
    }

    /**
     * Colours the titles of unavailable menus red and the rest with their normal colour.
     */
    public static class MenuSectionedGridRecyclerViewAdapter extends SectionedGridRecyclerViewAdapter {
        /**
         * Captured from the first header bound, so that recycled header views that were turned red
         * can be reset to the original colours.
         */
        private ColorStateList mDefaultTitleColors;

        public MenuSectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId, RecyclerView recyclerView, RecyclerView.Adapter baseAdapter) {
            super(context, sectionResourceId, textResourceId, recyclerView, baseAdapter);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            if (this.isSectionHeaderPosition(position)) {
                // Each header's data is the DBMenu placed in its Section by reloadGrid.
                DBMenu menu = (DBMenu) mSections.get(position).getData();
                SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                if (mDefaultTitleColors == null) {
                    mDefaultTitleColors = sectionViewHolder.title.getTextColors();
                }
                if (!menu.isMenuAvailable()){
                    sectionViewHolder.title.setTextColor(Color.RED);
                } else {
                    sectionViewHolder.title.setTextColor(mDefaultTitleColors);
                }
            }
        }
    }
}

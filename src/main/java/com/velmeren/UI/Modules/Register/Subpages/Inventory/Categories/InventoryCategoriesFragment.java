/*
 * Shows a grid of active, non-deleted categories for one level of a category tree and reports the
 * chosen category to a listener. The rows come from a cursor query filtered by parent id. When the
 * company's "all" setting is on at the root level, the adapter adds an extra first row. Grid
 * positions then run one ahead of cursor rows, and position 0 reports a null category. Tapping a
 * category that has children pushes a new instance of this fragment with that category as parent.
 * The root saves the tapped position in its arguments. Selection is restored after back, resume or
 * data changes through delayed handler posts.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.TwoWayView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InventoryCategoriesFragment extends CursorFragment {
    /**
     * Key in the arguments bundle holding the grid position to re-check at this level; written
     * when subcategories are pushed and reset to 0 by resetToInitialState.
     */
    private static final String SAVED_POSITION = "SAVED_POSITION";
    /**
     * Set as the grid's tag by the adapter's getView just before binding the extra first row, and
     * read in bindView to choose between cursor data and the "all items" string.
     */
    protected static final String ALL_ITEMS_TAG = "ALL_ITEMS_TAG";

    private TwoWayView mGridView;
    private View mBackButton;

    /**
     * Null means root level; it drives the query's parent clause, back button visibility and
     * whether the "all" row exists.
     */
    private Integer mParentCategoryId;
    /**
     * Cursor _id of the last category reported; cleared on every notification, so choosing the
     * "all" row or a failed lookup leaves it null and stops restoreSelectionIfNeeded from
     * re-selecting.
     */
    private Long mSelectedCategoryId;
    private boolean mShowAllCategories;
    private boolean mShowImages;
    /**
     * First load selects the first category once; the reset flag is set only by the company
     * receiver so the next load resets to root.
     */
    private boolean mFirstTimeDataUpdate = true;
    private boolean mResetStateOnDataUpdate = false;

    /**
     * Appended verbatim with AND to the where clause, so it only affects queries built after it is
     * set.
     */
    public void setAdditionalDisplayFilter(String additionalDisplayFilter) {
        mAdditionalDisplayFilter = additionalDisplayFilter;
    }

    private String mAdditionalDisplayFilter;

    /**
     * Settings are re-read before the reload so row count and binding use the new flags, and the
     * flag is set first so the resulting onDataDidChange calls resetToInitialState.
     */
    private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupCompanySettings();
            mResetStateOnDataUpdate = true;
            reloadData();
        }
    };

    /**
     * A non-null arguments bundle is needed because SAVED_POSITION is written into it.
     */
    public InventoryCategoriesFragment() {
        setArguments(new Bundle());
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        // The same flag registers or unregisters both receivers alongside the base class's own.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCategory.class), mCategoriesDidChangeReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyChangedReceiver);
    }

    /**
     * When attached, the query reruns with the new parent and the back button is updated; before
     * attachment the id is only stored for the first query.
     */
    public void setParentCategoryId(Integer categoryId) {
        mParentCategoryId = categoryId;
        if (getActivity() != null) {
            reloadData();
            invalidateView();
        }
    }

    /**
     * Linear scan comparing each item's _id; returns -1 when the id is absent or any lookup
     * throws. The result is a cursor index, shifted by the caller when the "all" row exists.
     */
    private int getItemPositionByObjectId(long id) {
        try {
            for (int i = 0; i < getCursorAdapter().getCount(); i++) {
                Cursor cursor = (Cursor) getCursorAdapter().getItem(i);
                long categoryId = cursor.getLong(cursor.getColumnIndex("_id"));
                if (categoryId == id) {
                    return i;
                }
            }
        } catch (Exception ignored) {
        }

        return -1;
    }

    private int getLastCategoryPosition() {
        if (mSelectedCategoryId == null) {
            return 0;
        }

        int position = getItemPositionByObjectId(mSelectedCategoryId);
        // Example: with the "all" row at root and the category at cursor index 2, this returns 3;
        // a missing category (-1) yields 0 either way.
        return Math.max(0, mShowAllCategories && mParentCategoryId == null ? position + 1 : position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);

        mBackButton = rootView.findViewById(R.id.categoriesBackButton);
        mGridView = (TwoWayView) rootView.findViewById(R.id.twoWayView);

        // 12 dp in pixels; a density of 2.0 gives a 24 px margin.
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        int itemMargin = (int) (12 * scale);
        mGridView.setItemMargin(itemMargin);
        mGridView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps pass true so a category with children opens its subcategory level.
                notifyListenerCategorySelectedAtIndex(position, true);
            }
        });

        if (mBackButton != null) {
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getNavigationFragment() != null) {
                        getNavigationFragment().popFragmentAnimated(false);
                    }
                    // Runs after the pop so the level now shown gets its selection re-checked.
                    restoreSelectionIfNeeded();
                }
            });
        }

        invalidateView();

        return rootView;
    }

    protected int getLayoutResId() {
        return R.layout.fragment_inventory_categories;
    }

    @Override
    public void onResume() {
        super.onResume();

        restoreSelectionIfNeeded();
    }

    /**
     * Pops to the root, clears the saved position, then reports and checks position 0; with the
     * "all" row on, that reports a null category.
     */
    public void resetToInitialState() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popToRootFragmentAnimated(false);
        }

        getArguments().putInt(SAVED_POSITION, 0);
        notifyListenerCategorySelectedAtIndex(0, false);
        updateSelection(0, true);
    }

    /**
     * Acts only when the navigation root is one of these fragments. Checks are cleared at once;
     * 300 ms later the last selected id is looked up at its current position and re-reported
     * without opening subcategories.
     */
    private void restoreSelectionIfNeeded() {
        if (getNavigationFragment() == null || !(getNavigationFragment().getFragments().get(0) instanceof InventoryCategoriesFragment)) {
            return;
        }

        // Clear stale checked states before restoring the selection
        mGridView.clearChoices();
        getCursorAdapter().notifyDataSetChanged();

        // Restore the last selection after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int lastPosition = getLastCategoryPosition();
                // Nothing is re-selected when the last choice was the "all" row or none.
                if (mSelectedCategoryId != null) {
                    notifyListenerCategorySelectedAtIndex(lastPosition, false);
                    updateSelection(lastPosition, true);
                }
            }
        }, 300);
    }

    private void updateSelection(int position, boolean checked) {
        if (getCursor() == null || getCursor().isClosed()) {
            return;
        }

        // The bound is the adapter's count, which includes the "all" row, so grid positions are
        // expected here, not cursor rows.
        if (position >= 0 && position < mGridView.getAdapter().getCount()) {
            mGridView.setItemChecked(position, checked);
            if (checked) {
                mGridView.setSelection(position);
            }
        }
    }

    private void invalidateView() {
        if (mBackButton != null) {
            mBackButton.setVisibility(mParentCategoryId != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onDataDidChange () {
        super.onDataDidChange();
        // Later loads reset state only after a company change; the first-load flag is cleared
        // either way.
        if (mFirstTimeDataUpdate) {
            selectFirstCategoryIfNeeded();
        } else if (mResetStateOnDataUpdate) {
            resetToInitialState();
            mResetStateOnDataUpdate = false;
        }
        mFirstTimeDataUpdate = false;
    }

    private void selectFirstCategoryIfNeeded() {
        // With the "all" row, position 0 is the null entry, so no category is auto-reported.
        if (!mShowAllCategories && mParentCategoryId == null) {
            notifyListenerCategorySelectedAtIndex(0, false);
            updateSelection(0, true);
        }
    }

    /**
     * Maps a grid position to a cursor row: at root with the "all" row, position 0 reports null
     * and returns, others drop by one (position 3 becomes row 2). The row's _id loads the
     * DBCategory. Subcategories may then be pushed, using the grid position, before the listener
     * is told. It returns silently without a listener or cursor, or when the cursor is closed or
     * the row missing.
     */
    private void notifyListenerCategorySelectedAtIndex(int position, boolean showSubcategories) {
        if (getListener() == null || getCursor() == null) {
            return;
        }

        mSelectedCategoryId = null;

        int cursorPosition = position;
        if (mShowAllCategories && mParentCategoryId == null) {
            if (position == 0) {
                getListener().onCategorySelected(null);
                return;
            }
            cursorPosition -= 1;
        }

        if (getCursor().isClosed() || !getCursor().moveToPosition(cursorPosition)) {
            return;
        }

        mSelectedCategoryId = getCursor().getLong(getCursor().getColumnIndex("_id"));
        DBCategory category = DBCategory.load(DBCategory.class, mSelectedCategoryId);

        if (category == null) {
            return;
        }

        showSubcategoriesIfNeeded(category, position, showSubcategories);

        getListener().onCategorySelected(category);
    }

    /**
     * Factory for the fragment pushed as the next level; subclasses may return their own type.
     */
    protected InventoryCategoriesFragment getSubCategoriesFragment() {
        return new InventoryCategoriesFragment();
    }

    /**
     * Pushes only for user taps on categories with children inside a navigation fragment. The new
     * level shares this listener, and the grid position is saved in this fragment's arguments for
     * onActivityCreated to re-check.
     */
    private void showSubcategoriesIfNeeded(DBCategory category, int savedPosition, boolean isUserAction) {
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null || category.getChildCategories().isEmpty() || !isUserAction) {
            return;
        }

        InventoryCategoriesFragment subCategoriesFragment = getSubCategoriesFragment();
        subCategoriesFragment.setListener(getListener());
        // Called before the push, so the new fragment has no activity yet and only stores the id.
        subCategoriesFragment.setParentCategoryId(category.id);

        getArguments().putInt(SAVED_POSITION, savedPosition);

        navigationFragment.pushFragmentAnimated(subCategoriesFragment, false);
    }

    @SuppressWarnings("unused")
    private void backButtonPressed() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popFragmentAnimated(false);
        }
    }

    /**
     * On category data changes, the last selected category is re-checked at its possibly new
     * position.
     */
    private BroadcastReceiver mCategoriesDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreSelectionIfNeeded();
        }
    };

    @Override
    protected CursorRequest getCursorRequest() {
        String selection = getSearchSelection();
        String[] columns = { "_id", "id", "name", "displayOrder", "imageUrl", "buttonColor" };
        return new CursorRequest(DBCategory.class, columns, selection, null, "displayOrder");
    }

    protected String getSearchSelection() {
        // Example: parent 5 and no extra filter give "isDeleted == 0 AND isActive = 1 AND
        // parentCategoryId == 5"; at root, a parent of null or 0 both match.
        String selection = "isDeleted == 0 AND isActive = 1";

        if (!TextUtils.isEmpty(mAdditionalDisplayFilter)) {
            selection += " AND " + mAdditionalDisplayFilter;
        }

        if (mParentCategoryId != null) {
            selection += " AND parentCategoryId == " + mParentCategoryId.toString();
        } else {
            selection += " AND (parentCategoryId IS NULL OR parentCategoryId == 0)";
        }
        return selection;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        int lastPosition = 0;

        if (getArguments() != null) {
            lastPosition = getArguments().getInt(SAVED_POSITION);
        }

        // Only at root with no grid selection is the saved position re-checked, 200 ms later; with
        // no saved value getInt yields 0.
        if (mParentCategoryId == null && mGridView.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {
            final int savedPosition = lastPosition;
            // Restore the saved selection after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSelection(savedPosition, true);
                }
            }, 200);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void setupAdapter() {
        // A grid that already has a selected item keeps its adapter; otherwise company flags are
        // read first because getCount and bindView depend on them.
        if (mGridView.getSelectedItemPosition() >= 0) {
            return;
        }

        setupCompanySettings();
        super.setupAdapter();
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new CategoriesCursorAdapter(this, getActivity(), null);
    }

    private void setupCompanySettings() {
        DBCompany company = DBCompany.currentCompany();

        mShowAllCategories = company != null && company.showCategoryAllOnRegister;
        mShowImages = company != null && company.showCategoryAndProductImagesOnRegister;
    }

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_inventory_category, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.categoryImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView imageOverlayTextView = (TextView) view.findViewById(R.id.imageTextOverlay);
        View topSpaceView = view.findViewById(R.id.topSpace);
        View categoryColorView = view.findViewById(R.id.categoryColorView);

        // Relies on getView setting the shared grid tag just before the base adapter binds this
        // row.
        boolean isFirstRow = getAdapterView().getTag() != null && getAdapterView().getTag().equals(ALL_ITEMS_TAG);
        final String imageUrl = !isFirstRow ? cursor.getString(cursor.getColumnIndex("imageUrl")) : null;
        final String title = !isFirstRow ? cursor.getString(cursor.getColumnIndex("name")) : getResources().getString(R.string.register_inventory_categories_all_items);

        if (mShowImages) {
            titleTextView.setText(title);

            // Clearing first keeps a recycled view from showing the previous row's image when this
            // row has none.
            imageView.setImageUrl(null, null);
            if (imageUrl != null) {
                imageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
            }
        }

        topSpaceView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        imageView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        titleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);

        // The overlay shows the full title when images are off, or a placeholder built from the
        // name when the row has no image.
        boolean showImageOverlay = !mShowImages || imageUrl == null;
        imageOverlayTextView.setText(mShowImages ? DBProductService.placeholderFromName(title) : title);
        imageOverlayTextView.setVisibility(showImageOverlay ? View.VISIBLE : View.GONE);
        imageOverlayTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(mShowImages ? R.dimen.fixed_large_font_size : R.dimen.fixed_medium_font_size));

        final int buttonColorColumnIndex = cursor.getColumnIndex("buttonColor");

        // The tint applies only where the overlay is shown and the stored color is non-null and
        // not white.
        if ((!mShowImages || imageUrl == null) &&
                !cursor.isNull(buttonColorColumnIndex) &&
                cursor.getInt(buttonColorColumnIndex) != Color.WHITE) {

            int color = cursor.getInt(buttonColorColumnIndex);
            // Keeps the low 24 RGB bits and prefixes alpha B3; color 0xFF336699 becomes "#336699",
            // then "#B3336699", about 70% opaque.
            categoryColorView.setBackgroundColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & color).replace("#", "#B3")));
        } else {
            categoryColorView.setBackground(null);
        }
    }

    @Override
    public EventListener getListener() {
        // The listener must implement EventListener or this cast throws.
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        /**
         * A null argument means the "all" row was chosen.
         */
        void onCategorySelected(DBCategory category);
    }

    private class CategoriesCursorAdapter extends CustomCursorAdapter {
        public CategoriesCursorAdapter(CursorFragment fragment, Context context, Cursor c) {
            super(fragment, context, c);
        }

        @Override
        public int getCount() {
            // The extra row appears only at root with the setting on and at least one real
            // category, so an empty result shows no lone "all" row.
            boolean unshiftFirstRow = mShowAllCategories && super.getCount() > 0 && mParentCategoryId == null;
            int itemsCount = super.getCount();
            if (unshiftFirstRow) {
                itemsCount++;
            }
            return itemsCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions 0 and 1 both bind cursor row 0; the grid tag set below tells bindView
            // which one is the "all" row.
            boolean unshiftFirstRow = mShowAllCategories && getCount() > 0 && mParentCategoryId == null;
            boolean isAllItemsRow = unshiftFirstRow && position == 0;

            if (unshiftFirstRow) {
                position = Math.max(0, position - 1);
            }

            getAdapterView().setTag(isAllItemsRow ? ALL_ITEMS_TAG : null);

            return super.getView(position, convertView, parent);
        }
    }
}

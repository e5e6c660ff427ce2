/*
 * Shows one side menu of a meal as a form row: it lists the menu's products as tappable option
 * rows, shows the current picks as text, and hands picks, edits and deselections to a Listener.
 * setMealMenu loads mOptions and builds the rows. A row tap either reports an edit for a product
 * that is already picked or, if the maxItems cap allows, reports a new pick. invalidateView reads
 * selectedMealItems to write the summary and to mark each row, and a picked row's check glyph
 * removes that pick when tapped.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Devices.Printer.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class MealSideItem extends TextViewFormItem {
    /**
     * Callbacks through which the host does the actual picking and editing; this view only reports
     * the tapped option and, for edits, the existing order item.
     */
    public interface Listener {
        void onOptionPicked(MealSideItem sideItem, DBMenuProduct.MenuProductItem menuProductItem);
        void onEditPicked(MealSideItem sideItem, DBMenuProduct.MenuProductItem menuProductItem, DBOrderItem orderItem);
        void onSelectionChanged(MealSideItem mealSideItem);
    }

    DBMealMenu mealMenu;
    /**
     * Order items chosen for this side, matched to option rows by productId; when two entries
     * share a product, findSelected returns the first.
     */
    ArrayList<DBOrderItem> selectedMealItems = new ArrayList<>();
    private Listener mMealListener;
    private LinearLayout mOptionsContainer;
    /**
     * Products of the meal's side menu, one row each in mOptionsContainer, in list order.
     */
    private List<DBMenuProduct.MenuProductItem> mOptions = new ArrayList<>();

    public MealSideItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        // Looked up after the base class has set up the layout; buildOptionRows and
        // refreshRowSelectionStates do nothing if it is absent.
        mOptionsContainer = findViewById(R.id.optionsContainer);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.view_so_meal_side_item;
    }

    public void setMealListener(Listener listener) {
        mMealListener = listener;
    }

    public void setMealMenu(DBMealMenu mealMenu) {
        this.mealMenu = mealMenu;

        // The title changes only when the menu row is found; otherwise the previous title stays.
        DBMenu menu = SyncableEntity.findById(DBMenu.class, mealMenu.menuId);
        if (menu != null) {
            setTitle(menu.menuName);
        }

        // Rows are rebuilt from scratch on each call, and invalidateView then applies the summary
        // and the selection marks to the new rows.
        mOptions = DBMenuProduct.getMenuProductItems(mealMenu.menuId, null);
        buildOptionRows();
        invalidateView();
    }

    private void buildOptionRows() {
        if (mOptionsContainer == null) return;
        mOptionsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final DBMenuProduct.MenuProductItem option : mOptions) {
            View row = inflater.inflate(R.layout.item_so_meal_side_option, mOptionsContainer, false);
            TextView name = row.findViewById(R.id.optionName);
            TextView price = row.findViewById(R.id.optionPrice);
            NetworkImageView image = row.findViewById(R.id.optionImage);
            TextView overlay = row.findViewById(R.id.optionImageOverlay);

            // The online-order name wins when it is non-empty; otherwise the plain product name is
            // used.
            String title = (!TextUtils.isEmpty(option.onlineOrderName)) ? option.onlineOrderName : option.name;
            name.setText(title);
            // A null or zero price hides the surcharge label; a price of 1.5 shows "+" followed by
            // the formatted 1.5.
            if (option.price != null && option.price != 0) {
                price.setText(String.format("+%s", Money.formatCurrency(option.price)));
                price.setVisibility(View.VISIBLE);
            } else {
                price.setVisibility(View.GONE);
            }

            // Only null falls back to imageUrl; an empty ecommerceImageUrl is kept and then
            // treated as no image below.
            String imageUrl = (option.ecommerceImageUrl != null) ? option.ecommerceImageUrl : option.imageUrl;
            // Clearing first drops any URL the view held before a new one is set.
            image.setImageUrl(null, null);
            if (!TextUtils.isEmpty(imageUrl)) {
                image.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
                image.setVisibility(View.VISIBLE);
                overlay.setText(null);
            } else {
                image.setVisibility(View.GONE);
                // Without an image, the title text in the overlay serves as the placeholder.
                overlay.setText(title);
            }

            // The tag lets refreshRowSelectionStates find each row's option later.
            row.setTag(option);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRowClicked(option);
                }
            });
            mOptionsContainer.addView(row);
        }
    }

    /**
     * Returns the first picked item with the option's productId; an option with a null productId
     * never matches.
     */
    private DBOrderItem findSelected(DBMenuProduct.MenuProductItem option) {
        for (DBOrderItem selected : selectedMealItems) {
            if (option.productId != null && option.productId.equals(selected.productId)) {
                return selected;
            }
        }
        return null;
    }

    private void onRowClicked(DBMenuProduct.MenuProductItem option) {
        DBOrderItem existing = findSelected(option);
        if (existing != null) {
            if (mMealListener != null) {
                mMealListener.onEditPicked(MealSideItem.this, option, existing);
            }
            return;
        }
        // With maxItems 3 and 3 picks, a "please choose 3" toast appears and no callback is made.
        // With maxItems 1 or null there is no cap check, so the listener gets the pick anyway.
        Integer max = (mealMenu != null) ? mealMenu.maxItems : null;
        boolean isMultiSelect = max != null && max > 1;
        if (isMultiSelect && selectedMealItems.size() >= max) {
            ICAlertDialog.toastMessage(String.format("%s %s", LocalizationManager.getString(R.string.self_ordering_please_choose), max));
            return;
        }
        if (mMealListener != null) {
            mMealListener.onOptionPicked(MealSideItem.this, option);
        }
    }

    /**
     * True when there is no meal menu, no maxItems, or maxItems of 1 or less, which is the same
     * case where onRowClicked skips the cap.
     */
    public boolean isSingleSelect(){
        return mealMenu == null || mealMenu.maxItems == null || mealMenu.maxItems <= 1;
    }

    /**
     * Removes by equals, tells the listener, then redraws the summary and the row marks.
     */
    public void deselect(DBOrderItem selectedItem) {
        selectedMealItems.remove(selectedItem);
        if (mMealListener != null) {
            mMealListener.onSelectionChanged(MealSideItem.this);
        }
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // If this runs while the base constructor is still executing, field initializers have not
        // run yet and the list is still null.
        if (selectedMealItems == null) return;

        if (getValueTextView() != null) {
            if (selectedMealItems.isEmpty()) {
                Integer hint = null;
                if (mealMenu != null) {
                    // A positive maxItems is preferred, then minItems: max 2 gives "please choose
                    // 2"; max null and min 1 gives "please choose 1"; with both null or zero the
                    // row reads optional.
                    hint = (mealMenu.maxItems != null && mealMenu.maxItems > 0)
                            ? mealMenu.maxItems : mealMenu.minItems;
                }
                if (hint != null && hint > 0) {
                    setValue(String.format("%s %s", LocalizationManager.getString(R.string.self_ordering_please_choose),
                            hint));
                } else {
                    setValue(LocalizationManager.getString(R.string.self_ordering_optional));
                }
            } else {
                // One line per pick: the display name, then any modifiers in parentheses, then " @
                // " and the price when the total is positive.
                setValue(ListHelper.join(selectedMealItems, "\n", new ListHelper.ItemDelegate<DBOrderItem, Object>() {
                    @Override
                    public Object getItem(DBOrderItem item) {
                        String optionText = item.getDisplayName();
                        String modifierDescription = item.getMenuModifiersDescription(new ReceiptSettings(ReceiptSettings.RenderMode.DISPLAY));
                        if (!TextUtils.isEmpty(modifierDescription)) {
                            optionText += String.format(" (%s)", modifierDescription);
                        }
                        // A zero total is recalculated once, which changes the item itself, before
                        // the price is decided; an item whose total stays zero shows no price.
                        if (item.total == 0) item.recalculateTotal(true);
                        if (item.total > 0) {
                            optionText += String.format(" @ %s", Money.formatCurrency(item.getVisibleTotal()));
                        }
                        return optionText;
                    }
                }));
            }
        }
        // Runs even when there is no value text view, so the row marks still follow the picks.
        refreshRowSelectionStates();
    }

    private void refreshRowSelectionStates() {
        if (mOptionsContainer == null) return;
        for (int i = 0; i < mOptionsContainer.getChildCount(); i++) {
            View row = mOptionsContainer.getChildAt(i);
            Object tag = row.getTag();
            if (tag instanceof DBMenuProduct.MenuProductItem) {
                DBMenuProduct.MenuProductItem option = (DBMenuProduct.MenuProductItem) tag;
                DBOrderItem selected = findSelected(option);
                boolean isSelected = selected != null;
                // The activated state lets the row's styling show the pick.
                row.setActivated(isSelected);

                MaterialGlyphView check = row.findViewById(R.id.optionCheck);
                if (check != null) {
                    // Picked rows show the delete glyph in the accent colour and remove their pick
                    // on tap; other rows show an empty radio glyph that is not clickable, so taps
                    // reach the row.
                    check.setText(LocalizationManager.getString(isSelected
                            ? com.velmeren.isskit.R.string.ic_delete
                            : com.velmeren.isskit.R.string.ic_radio_button_unchecked));
                    check.setTextColor(ContextCompat.getColor(getContext(),
                            isSelected ? com.velmeren.isskit.R.color.ic_theme_accent_color
                                    : com.velmeren.isskit.R.color.ic_theme_form_item_title_color));
                    if (isSelected) {
                        final DBOrderItem selectedItem = selected;
                        check.setOnClickListener(v -> deselect(selectedItem));
                    } else {
                        check.setOnClickListener(null);
                    }
                    check.setClickable(isSelected);
                }
            }
        }
    }
}

/*
 * Shows the menu modifiers of one modifier-set section as cards and lets the user either pick them
 * for an order or, in edit mode, switch their availability. onBindViewHolder fills each card with
 * its name, price, image and layout, then attaches the click handlers. In normal mode a tap
 * toggles selection through the inherited selection helpers and then refreshes the pizza-side,
 * selection and availability views of that one card. In edit mode a tap flips the modifier's sale
 * flags and adds it to mChangedItems. onSave sends those changes through ModifiersUpdateTask, and
 * on success handleUpdateResult saves them locally, broadcasts the change and clears the list.
 * Whether images appear is decided over the whole current section, so every card in a section
 * shares one layout.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ModifiersUpdateTask;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.ModifierOptionsPopupFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.ModifierUpdatePopupFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * The item type is DBMenuModifier, the same type as the list given to the constructor. Items are
 * split into sections by getSectionItems.
 */
public class MenuProductModifiersAdapter extends TabSectionsFormItem.ItemsAdapter<DBMenuModifierSet, DBMenuModifier, MenuProductModifiersAdapter.ViewHolder> {

    /**
     * Looks up every view the bind code touches once, when item_new_menu_modifier is inflated, and
     * keeps them for reuse when the holder is recycled.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View buttonColorView;
        public final TextView title;
        public final TextView detail;
        public final NetworkImageView modifierImage;
        public final View infoButton;
        public final TextView quantityTextView;
        public final TextView optionTextView;
        public final ViewGroup contentContainer;
        public final ViewGroup textContainer;
        public final ViewGroup buttonsContainer;
        public final View plusButton;
        public final View minusButton;
        public final TextView unavailableInStoreIcon;
        public final TextView unavailableOnlineIcon;

        /**
         * The three pizza-side radio buttons are made visible only for selected modifiers of a
         * PizzaItem set; see updateItemSelection.
         */
        public final ViewGroup pizzaSidesContainer;
        public final RadioButton pizzaSideLeft;
        public final RadioButton pizzaSideWhole;
        public final RadioButton pizzaSideRight;

        public ViewHolder(View view) {
            super(view);

            this.buttonColorView = view.findViewById(R.id.button_color);
            this.title = view.findViewById(R.id.title_text_view);
            this.detail = view.findViewById(R.id.detail_text_view);
            this.modifierImage = view.findViewById(R.id.modifier_image);
            this.infoButton = view.findViewById(R.id.info_button);
            this.quantityTextView = view.findViewById(R.id.quantityTextView);
            this.optionTextView = view.findViewById(R.id.optionTextView);
            this.contentContainer = view.findViewById(R.id.content_container);
            this.textContainer = view.findViewById(R.id.text_container);
            this.buttonsContainer = view.findViewById(R.id.buttons_container);
            this.plusButton = view.findViewById(R.id.plusButton);
            this.minusButton = view.findViewById(R.id.minusButton);
            this.unavailableInStoreIcon = view.findViewById(R.id.unavailableInStoreIcon);
            this.unavailableOnlineIcon = view.findViewById(R.id.unavailableOnlineIcon);
            this.pizzaSidesContainer = view.findViewById(R.id.pizza_sides_container);
            this.pizzaSideLeft = view.findViewById(R.id.pizza_side_left);
            this.pizzaSideWhole = view.findViewById(R.id.pizza_side_whole);
            this.pizzaSideRight = view.findViewById(R.id.pizza_side_right);
        }
    }

    /**
     * Used to show the option and update popups. showModifierOptions returns early when this is
     * null.
     */
    private FragmentManager mFragmentManager;
    /**
     * When true, cards use the self-ordering dimensions and a single-line title. It is false
     * unless setUniformCardHeight is called.
     */
    private boolean mUniformCardHeight;

    public MenuProductModifiersAdapter(Context context, List<DBMenuModifier> items, FragmentManager fragmentManager) {
        super(context, items);
        mFragmentManager = fragmentManager;
    }

    /**
     * Only changes the flag and refreshes no bound rows, so it takes effect on the next bind.
     */
    public void setUniformCardHeight(boolean uniform) {
        mUniformCardHeight = uniform;
    }

    /**
     * With the flag off, the inflated layout params are left as they are. Each branch removes the
     * other branch's rule before adding its own, because a recycled holder may still carry the
     * rule from an earlier bind.
     */
    private void applyUniformCardHeight(ViewHolder holder) {
        if (!mUniformCardHeight) return;

        boolean hasImages = sectionHasImage();
        ViewGroup.LayoutParams contentParams = holder.contentContainer.getLayoutParams();
        // The cast requires textContainer to sit inside a RelativeLayout; any other parent would
        // throw ClassCastException here.
        android.widget.RelativeLayout.LayoutParams textParams =
                (android.widget.RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();

        if (hasImages) {
            // With images: fixed height, text vertically centered
            contentParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.self_ordering_modifier_card_h);
            textParams.removeRule(RelativeLayout.BELOW);
            textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            // Without images: wrap content, text below color
            contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            textParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            textParams.addRule(RelativeLayout.BELOW, R.id.button_color);
        }
        holder.contentContainer.setLayoutParams(contentParams);
        holder.textContainer.setLayoutParams(textParams);
    }

    /**
     * Returns true when modifier images are enabled in Settings and at least one modifier in the
     * current section has a non-empty imageUrl. A single image in the section is enough to switch
     * every card to the image layout. It loops over the section on each bind.
     */
    private boolean sectionHasImage() {
        if (mSectionItems == null || !Settings.isModifierImagesEnabled()) return false;
        for (DBMenuModifier modifier : mSectionItems) {
            if (!TextUtils.isEmpty(modifier.imageUrl)) return true;
        }
        return false;
    }

    // region TabSectionsFormItem.ItemsAdapter overrides
    @Override
    protected List<DBMenuModifier> getSectionItems(final TabSectionsFormItem.Section section) {
        // A null section gives a null list, not an empty one.
        if (section == null) {
            return null;
        }

        // Keeps the modifiers whose modifierSetId equals the section id; for example, section 7
        // keeps those with modifierSetId 7. intValue() unboxes, so a null modifierSetId would
        // throw NullPointerException.
        return ListHelper.filter(mItems, new ListHelper.ItemDelegate<DBMenuModifier, Boolean>() {
            @Override
            public Boolean getItem(final DBMenuModifier menuModifier) {
                return menuModifier.modifierSetId.intValue() == section.getId();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_new_menu_modifier, parent, false);
        return new ViewHolder(view);
    }

    @Override
    protected void onSave() {
        // With no pending changes, neither the base save nor the network task runs.
        if (mChangedItems.isEmpty()) {
            return;
        }

        super.onSave();

        // Success passes a null task and a null message into handleUpdateResult. The error path
        // only reports the exception, so mChangedItems keeps its entries and no broadcast is sent.
        Callback<Unit> modifiersUpdateTaskCallback = new Callback<Unit>() {
            @Override
            public void onSuccess(Unit data) {
                handleUpdateResult(null, true, null);
            }

            @Override
            public void onError(final Exception e) {
                ICAlertDialog.reportException(e);
            }
        };

        // The task gets its own copy because handleUpdateResult clears mChangedItems, which must
        // not empty the list the task is still using.
        new ModifiersUpdateTask(new ArrayList<>(mChangedItems), modifiersUpdateTaskCallback).execute();
    }

    @Override
    protected void handleUpdateResult(final ICJsonTask task, final boolean success, final String errorMessage) {
        // When the activity is finishing or destroyed, only the UI work is skipped; the local
        // save, clearing of mChangedItems and the MODIFIERS_DID_UPDATE broadcast still run.
        boolean isActivityGone = false;
        // Only an Activity context can be checked; any other context type counts as still alive.
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            isActivityGone = activity.isFinishing() || activity.isDestroyed();
        }

        if (!isActivityGone) {
            super.handleUpdateResult(task, success, errorMessage);
        }

        // On success every changed modifier is saved together with its relations, and then one
        // data-changed broadcast is sent for DBMenuModifierSet.
        if (success && !mChangedItems.isEmpty()) {
            for (DBMenuModifier item : mChangedItems) {
                item.saveWithRelations();
            }

            IntentBuilder.dataDidChange(DBMenuModifierSet.class).broadcast();
        } else if (!isActivityGone) {
            ICAlertDialog.error(errorMessage);
        }

        // The list is cleared on failure too, so edits that failed are not sent again by the next
        // onSave.
        mChangedItems.clear();

        // Sent on every outcome, with the flag set to true.
        BroadcastManager.sendBroadcast(
                new Intent("MODIFIERS_DID_UPDATE")
                .putExtra("SHOULD_SELECT_DEFAULT_MODIFIERS_KEY", true));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The position indexes mSectionItems, the current section's filtered list, not mItems.
        final DBMenuModifier modifier = mSectionItems.get(position);

        Integer buttonColor = modifier.buttonColor;
        // Pure white is treated like no colour, so the strip's background is cleared. The
        // background is set on every bind because a recycled view may still show an earlier
        // colour.
        if (buttonColor != null && buttonColor != Color.WHITE) {
            holder.buttonColorView.setBackgroundColor(buttonColor);
        } else {
            holder.buttonColorView.setBackground(null);
        }

        String detailText = null;
        String title = modifier.getDisplayName();

        // The sign is written first and the absolute value after it. For example, a price of -1.5
        // with priceType 2 gives "-" followed by formatDecimal(1.5) and "%", while a price of 2.5
        // with any other priceType gives "+" followed by formatCurrency(2.5). A null or zero price
        // leaves detailText null.
        if (modifier.price != null && modifier.price != 0) {
            detailText = modifier.price > 0 ? "+" : "-";

            if (modifier.priceType != null && modifier.priceType == 2) {
                detailText += Money.formatDecimal(Math.abs(modifier.price)) + "%";
            } else {
                detailText += Money.formatCurrency(Math.abs(modifier.price));
            }
        }

        holder.quantityTextView.setText(Integer.toString(modifier.quantity));
        holder.title.setText(title);
        holder.detail.setText(detailText);

        // Not-for-sale modifiers are drawn at half opacity with a cross-line foreground. Both are
        // set or cleared on every bind, because holders are reused.
        holder.textContainer.setAlpha(modifier.isNotForSale ? 0.5f : 1.0f);
        holder.textContainer.setBackground(null);
        holder.itemView.setForeground(modifier.isNotForSale ? ICAppearanceManager.getCrossLineDrawable(holder.itemView) : null);

        boolean hasImages = sectionHasImage();

        // In the uniform and image layouts a missing detail is INVISIBLE, so it keeps its space
        // and the cards line up, and the title gets one line. Otherwise the detail is GONE and the
        // title gets 2 lines with a detail or 3 without one.
        if (mUniformCardHeight || hasImages) {
            holder.detail.setVisibility(detailText != null ? View.VISIBLE : View.INVISIBLE);
            holder.title.setMaxLines(1);
        } else {
            holder.detail.setVisibility(detailText != null ? View.VISIBLE : View.GONE);
            holder.title.setMaxLines(detailText != null ? 2 : 3);
        }

        // An empty URL is turned into null so that NetworkImageView falls back to the placeholder
        // set just below.
        String imageUrl = !TextUtils.isEmpty(modifier.imageUrl) ? modifier.imageUrl : null;
        holder.modifierImage.setDefaultImageResId(R.drawable.so_no_image_placeholder);
        holder.modifierImage.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
        // Visibility follows the section, not this modifier, so a card without its own image still
        // shows the placeholder when other cards in the section have images.
        holder.modifierImage.setVisibility(hasImages ? View.VISIBLE : View.GONE);

        // The image height resource depends on the uniform flag. The layout params are written
        // only when the height differs, which avoids a needless layout request.
        int imageHeightRes = mUniformCardHeight
                ? R.dimen.self_ordering_modifier_image_h
                : R.dimen.pos_modifier_image_h;
        int imageHeight = mContext.getResources().getDimensionPixelSize(imageHeightRes);
        ViewGroup.LayoutParams imageParams = holder.modifierImage.getLayoutParams();
        if (imageParams.height != imageHeight) {
            imageParams.height = imageHeight;
            holder.modifierImage.setLayoutParams(imageParams);
        }

        // Runs after the image sizing, on the same holder.
        applyUniformCardHeight(holder);

        boolean hasDescription = !TextUtils.isEmpty(modifier.description);
        holder.infoButton.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // The listener is set to null when there is no description, so a recycled card cannot open
        // an earlier modifier's text.
        holder.infoButton.setOnClickListener(hasDescription
                ? v -> showDescriptionPopup(v, modifier.description)
                : null);

        holder.itemView.setEnabled(mIsEnabled);

        // The quantity has no upper bound. notifyDataSetChanged rebinds every row, not just this
        // card.
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                modifier.quantity += 1;
                notifyDataSetChanged();
                notifyItemSelectionChange();
            }
        });

        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The quantity never goes below 1: a quantity of 1 drops to 0 and is reset to 1.
                modifier.quantity -= 1;
                if (modifier.quantity <= 0) {
                    modifier.quantity = 1;
                }
                notifyDataSetChanged();
                notifyItemSelectionChange();
            }
        });

        // In normal mode, taps on not-for-sale cards are ignored. In edit mode every tap toggles
        // availability and adds the modifier to mChangedItems, including a second tap that toggles
        // it back.
        holder.itemView.setOnClickListener(view -> {
            if (modifier.isNotForSale && !mIsEditMode) return;

            if (mIsEditMode) {
                changeModifierAvailability(holder, modifier);
                mChangedItems.add(modifier);
            } else {
                updateHolderViewNormalMode(holder, modifier);
            }
        });

        // Returning true consumes the long press, so the click listener does not also fire.
        // Outside edit mode, only a selected card opens the options popup.
        holder.itemView.setOnLongClickListener(view -> {
            if (mIsEditMode) {
                Callback<DBMenuModifier> modifierHasChangedCallback = new Callback<DBMenuModifier>() {
                    @Override
                    public void onSuccess(final DBMenuModifier data) {
                        // On a non-null result the modifier is taken out of mChangedItems, and
                        // only the dimming and cross-line are refreshed on this holder.
                        if (data == null) return;

                        mChangedItems.remove(data);

                        holder.textContainer.setAlpha(data.isNotForSale ? 0.5f : 1.0f);
                        holder.textContainer.setBackground(null);
                        holder.itemView.setForeground(data.isNotForSale ? ICAppearanceManager.getCrossLineDrawable(holder.itemView) : null);
                    }
                };
                ModifierUpdatePopupFragment.show(mFragmentManager, modifier, modifierHasChangedCallback);
            } else {
                if (view.isSelected()) {
                    showModifierOptions(modifier);
                }
            }
            return true;
        });

        // The radio buttons write the side id straight onto the modifier without rebinding or
        // notifying.
        holder.pizzaSideLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                modifier.pizzaSide = DBOrderItemMenuModifier.PizzaSide.Left.getId();
            }
        });

        holder.pizzaSideWhole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                modifier.pizzaSide = DBOrderItemMenuModifier.PizzaSide.Whole.getId();
            }
        });

        holder.pizzaSideRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                modifier.pizzaSide = DBOrderItemMenuModifier.PizzaSide.Right.getId();
            }
        });

        // The option line needs both an option id and non-empty option values.
        boolean shouldShowOptionsText = modifier.modifierOptionId != null &&
                !TextUtils.isEmpty(modifier.modifierOptionValues);
        holder.optionTextView.setVisibility(shouldShowOptionsText ? View.VISIBLE : View.GONE);

        // bindPizzaSide runs first because it clears pizzaSide for unselected modifiers before the
        // selection views are updated.
        bindPizzaSide(holder, modifier);
        updateItemSelection(holder, modifier);
        updateAvailabilityIconsVisibility(holder, modifier);
    }
    // endregion

    private void showDescriptionPopup(View anchor, String description) {
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        TextView tv = new TextView(context);
        tv.setText(description);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        int pad = (int) (12 * density);
        tv.setPadding(pad, pad, pad, pad);
        tv.setBackgroundResource(R.drawable.so_tooltip_bg);
        tv.setMaxWidth((int) (240 * density));

        PopupWindow popup = new PopupWindow(tv,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.showAsDropDown(anchor, 0, (int) (4 * density));
    }

    /**
     * Non-pizza modifiers are left untouched. An unselected pizza modifier loses its side. A
     * selected one with a null side, or an id that fromId does not recognise, falls back to Whole,
     * and the resulting id is written back so the model and the radio buttons match.
     */
    private void bindPizzaSide(final ViewHolder holder, final DBMenuModifier modifier) {
        boolean isPizza = DBMenuModifierSet.Type.PizzaItem == modifier.modifierSetType;
        if (!isPizza) {
            return;
        }

        if (!isItemSelected(modifier)) {
            modifier.pizzaSide = null;
            return;
        }

        DBOrderItemMenuModifier.PizzaSide pizzaSide = null;
        if (modifier.pizzaSide == null) {
            pizzaSide = DBOrderItemMenuModifier.PizzaSide.Whole;
        } else {
            pizzaSide = DBOrderItemMenuModifier.PizzaSide.fromId(modifier.pizzaSide);
        }
        if (pizzaSide == null) {
            pizzaSide = DBOrderItemMenuModifier.PizzaSide.Whole;
        }
        modifier.pizzaSide = pizzaSide.getId();
        switch (pizzaSide) {
            case Left:
                holder.pizzaSideLeft.setChecked(true);
                break;

            case Right:
                holder.pizzaSideRight.setChecked(true);
                break;

            case Whole:
                holder.pizzaSideWhole.setChecked(true);
                break;
        }
    }

    /**
     * Does nothing unless a fragment manager is set and the option id, the option values and the
     * option name are all present. The chosen value is stored on the modifier only; the card is
     * not rebound.
     */
    private void showModifierOptions(final DBMenuModifier modifier) {
        if (mFragmentManager == null || modifier.modifierOptionId == null ||
                TextUtils.isEmpty(modifier.modifierOptionValues) ||
                TextUtils.isEmpty(modifier.modifierOptionName)) {
            return;
        }

        final DBMenuModifierOption modifierOption = DBMenuModifier.findById(
                DBMenuModifierOption.class,
                modifier.modifierOptionId);

        ModifierOptionsPopupFragment fragment = new ModifierOptionsPopupFragment();
        fragment.setModifierOption(modifierOption);
        fragment.setSelectedOption(modifier.modifierOptionValue);
        fragment.setEventListener(new ModifierOptionsPopupFragment.EventListener() {
            @Override
            public void onOptionSelected(final String selectedValue) {
                modifier.modifierOptionValue = selectedValue;
            }
        });

        fragment.show(mFragmentManager, ModifierOptionsPopupFragment.class.getName());
    }

    /**
     * The quantity controls need enableQuantitySelection, a selected card and a set that is not
     * PizzaItem. The pizza sides need a selected PizzaItem card. So the two control groups never
     * show at the same time.
     */
    private void updateItemSelection(final ViewHolder holder, final DBMenuModifier modifier) {
        boolean isSelected = isItemSelected(modifier);
        boolean isPizzaModifier = DBMenuModifierSet.Type.PizzaItem == modifier.modifierSetType;
        boolean showQuantitySelection = modifier.enableQuantitySelection && !isPizzaModifier && isSelected;
        boolean showPizzaSideSelection = isPizzaModifier && isSelected;

        holder.itemView.setSelected(isSelected);
        holder.quantityTextView.setVisibility(showQuantitySelection ? View.VISIBLE : View.GONE);
        holder.buttonsContainer.setVisibility(showQuantitySelection ? View.VISIBLE : View.GONE);
        holder.pizzaSidesContainer.setVisibility(showPizzaSideSelection ? View.VISIBLE : View.GONE);
    }

    /**
     * The online icon shows whenever availableOnline is false, whatever isNotForSale is.
     */
    private void updateAvailabilityIconsVisibility(final ViewHolder holder, final DBMenuModifier modifier) {
        holder.unavailableOnlineIcon.setVisibility(modifier.availableOnline ? View.GONE : View.VISIBLE);
        holder.unavailableInStoreIcon.setVisibility(modifier.isNotForSale ? View.VISIBLE : View.GONE);
    }

    /**
     * Both flags move together: isNotForSale false becomes true, and availableOnline then becomes
     * false. A second call reverses both.
     */
    private void changeModifierAvailability(final ViewHolder holder, final DBMenuModifier modifier) {
        modifier.isNotForSale = !modifier.isNotForSale;
        modifier.availableOnline = !modifier.isNotForSale;

        holder.textContainer.setAlpha(modifier.isNotForSale ? 0.5f : 1.0f);
        holder.textContainer.setBackground(null);
        holder.itemView.setForeground(modifier.isNotForSale ? ICAppearanceManager.getCrossLineDrawable(holder.itemView) : null);

        updateAvailabilityIconsVisibility(holder, modifier);
    }

    /**
     * The options popup opens only when a card is being selected, and only if
     * requireModifierOption is set; deselecting never opens it. Only this holder is refreshed,
     * with no adapter notification.
     */
    private void updateHolderViewNormalMode(final ViewHolder holder, final DBMenuModifier modifier) {
        boolean needToShowOptions = true;
        if (isItemSelected(modifier)) {
            unselectItem(modifier);
            needToShowOptions = false;
        } else {
            selectItem(modifier);
        }
        if (needToShowOptions && modifier.requireModifierOption) {
            showModifierOptions(modifier);
        }
        bindPizzaSide(holder, modifier);
        updateItemSelection(holder, modifier);
        updateAvailabilityIconsVisibility(holder, modifier);
    }
}

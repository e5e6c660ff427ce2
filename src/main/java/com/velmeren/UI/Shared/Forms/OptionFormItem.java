/*
 * Form field that lets the user pick one object, or several, from a list of option models, and
 * shows the pick as its value. A sentinel EmptyValue is put ahead of the models at position 0 of
 * each spinner item array. A spinner position p therefore maps to model p − 1, and the sentinel
 * reads back as a null value. The field shows one of three views: a single-choice Spinner backed
 * by OptionArrayAdapter, a MultiSelectionSpinner, or, when there are more than ten options and a
 * FragmentManager is set, a text view that opens OptionForItemSearchDialog. invalidateSpinner
 * rebuilds the items after option or mode changes, invalidateView pushes the stored value back
 * into the visible view, and a touch-driven flag separates user picks from the callbacks a Spinner
 * fires on programmatic selection.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.LongPressDetector;
import com.velmeren.UI.Shared.Controls.MultiSelectionSpinner;
import com.velmeren.UI.Shared.Forms.Specific.Helpers.OptionFormItem.OptionForItemSearchDialog;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OptionFormItem extends TitleValueFormItem<Object> implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnTouchListener,
        MultiSelectionSpinner.OnMultipleItemsSelectedListener,
        OptionForItemSearchDialog.EventListener {

    /**
     * Option count above which isSearchable switches from a spinner to the search dialog; with 10,
     * a list of 11 models is searchable and a list of 10 is not.
     */
    public static final int MAX_SPINNER_ITEMS_COUNT = 10;

    private Spinner mSpinner;
    private MultiSelectionSpinner mMultiSelectionSpinner;
    /**
     * Raw list of option models without the sentinel; getOptionModels creates an empty list on
     * first access, so callers get a non-null list.
     */
    private List mOptionModels;
    /**
     * Turns a model into its display text; used by the adapter, the multi-selection spinner, the
     * search dialog and the value text view.
     */
    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;

    private TextView mValueTextView;
    private TextView mSubtitleTextView;
    private LinearLayout mTitlesLayout;
    private View mActionLayout;
    private View mAccessoryView;
    private View mAddButton;
    private View mStatusView;
    private LinearLayout mCustomIconsLayout;
    /**
     * Held weakly so this view does not keep the manager alive; once it is cleared,
     * getFragmentManager returns null and the search dialog is disabled.
     */
    private WeakReference<FragmentManager> mManagerWeakReference;
    private String mSubTitle;
    /**
     * Sentinel placed at position 0 of every spinner item array; getValue reports it as null.
     */
    private EmptyValue mEmptyValue;
    private OnActionListener mOnActionListener;
    private View.OnTouchListener mOnTouchListener;
    private RelativeLayout mValueContainer;

    public int mSubtitleColor;
    public String emptyValueText;
    public int emptyValueColor;
    public int mValueDefaultColor;
    public boolean isMultiSelection;
    public boolean showAccessoryView = true;
    public boolean showAddButton = false;
    public float accessoryRotation = 0f;
    public boolean alwaysShowEmptyValue;
    private int selectedViewLayout;
    private int dropDownItemLayout;
    /**
     * -1 means no title size was given in XML, and setupUI then leaves the title text size alone.
     */
    private float mTitleTextSize = -1;
    private DropDownItemDrawListener mDropDownItemDrawListener;
    private String selectedEmptyValueText;
    private String multiSelectionHierarchyBreadCrumbDelimiter;

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.mOnTouchListener = onTouchListener;
    }

    /**
     * Set by the long-press callback so that the following ACTION_UP in onTouch does not also fire
     * a click.
     */
    private boolean mLongPressDetected;
    private LongPressDetector mLongPressDetector;

    /**
     * True only between a user touch (or open()) and the handling of the resulting selection.
     * Spinner also calls onItemSelected after setAdapter or setSelection, and those calls must not
     * be taken as user choices.
     */
    private boolean isSelectionActuallyTriggeredByUser = false;

    public LinearLayout getTitlesLayout() {
        return mTitlesLayout;
    }

    public TextView getSubtitleTextView() {
        return mSubtitleTextView;
    }

    public void setSubtitle(String subTitle) {
        this.mSubTitle = subTitle;
    }

    public void setSubtitleColor(int color) {
        this.mSubtitleColor = color;
    }

    public String getSubtitle() {
        return this.mSubTitle;
    }

    public LinearLayout getCustomIconsLayout() {
        return mCustomIconsLayout;
    }

    public void setEmptyValueText(String emptyValueText) {
        this.emptyValueText = emptyValueText;

        // The sentinel exists only after instanceInitialize, so before that the new text is kept
        // in the field and copied into the sentinel during setup.
        if (mEmptyValue != null) {
            this.mEmptyValue.title = emptyValueText;
        }
    }

    public Spinner getSpinner() {
        // Returns whichever spinner matches the current mode; MultiSelectionSpinner is handled as
        // a Spinner here.
        return isMultiSelection() ? mMultiSelectionSpinner : mSpinner;
    }

    protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
        return this.mItemTextConverter;
    }

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mItemTextConverter = itemTextConverter;
    }

    public FragmentManager getFragmentManager() {
        // Null both when no manager was set and when the weakly held manager has been collected.
        return mManagerWeakReference == null ? null : mManagerWeakReference.get();
    }

    public void setFragmentManager(WeakReference<FragmentManager> managerWeakReference) {
        this.mManagerWeakReference = managerWeakReference;
    }

    public void setFragmentManager(FragmentManager manager) {
        setFragmentManager(new WeakReference<>(manager));
    }

    public void setDropDownItemDrawListener(DropDownItemDrawListener dropDownItemDrawListener) {
        this.mDropDownItemDrawListener = dropDownItemDrawListener;
    }

    private SelectionValidator mSelectionValidator;

    public void setSelectionValidator(SelectionValidator selectionValidator) {
        mSelectionValidator = selectionValidator;
    }

    private boolean canUserSelect(Object value) {
        // A null value, meaning clearing the field, is allowed without asking the validator; with
        // no validator set, every value is allowed.
        return value == null || mSelectionValidator == null || mSelectionValidator.canSelect(value, this);
    }

    @Override
    public Object getValue() {
        // Hides the sentinel from callers: when the stored value is mEmptyValue, null is returned
        // instead.
        return super.getValue() == mEmptyValue ? null : super.getValue();
    }

    @Override
    public void setValue(Object value) {

        // In multi-selection mode the spinner's own selection is updated before the value is
        // stored, so the widget and the stored value agree.
        if (isMultiSelection()) {
            if (value == null || value == mEmptyValue) {
                // Index 0 is the sentinel, so clearing selects the "all" entry, and the stored
                // value becomes whatever the spinner reports as selected rather than null.
                mMultiSelectionSpinner.setSelectedIndices(new int[]{0});
                super.setValue(mMultiSelectionSpinner.getSelectedObjects());
                return;
            }
            // A non-list value in multi mode skips the spinner update and is only stored.
            if (value instanceof List) {
                mMultiSelectionSpinner.setSelectedObjects((List) value);
            }
        }

        super.setValue(value);
    }

    public List getOptionModels() {
        if (mOptionModels == null) {
            mOptionModels = new ArrayList<>();
        }
        return mOptionModels;
    }

    public void setOptionsModels(List optionModels) {
        // Clears any pending user-touch state so that the selection callbacks fired while the new
        // adapter is set are treated as programmatic.
        isSelectionActuallyTriggeredByUser = false;
        setOptionsModels(optionModels, getItemTextConverter());
    }

    public void setOptionsModels(List optionModels, ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        int size = (optionModels == null) ? 0 : optionModels.size();
        LogManager.performanceLog("OFI.setOptionsModels START (newSize=%d, multi=%b)", size, isMultiSelection());
        mOptionModels = optionModels;
        setItemTextConverter(itemTextConverter);
        // Resets the stored value before the spinner is rebuilt, so an old model that is not in
        // the new list is not kept as the selection.
        setValue(null, false, false, false);

        LogManager.performanceLog("OFI.setOptionsModels before invalidateSpinner");
        // Rebuilds the spinner items with the sentinel prepended and picks which of the three
        // views is visible.
        invalidateSpinner();
        LogManager.performanceLog("OFI.setOptionsModels END");
    }

    public void setAlwaysShowEmptyValue(boolean alwaysShow) {
        this.alwaysShowEmptyValue = alwaysShow;
        invalidateSpinner();
    }

    public void setAccessoryViewHidden(boolean hidden) {
        showAccessoryView = !hidden;
        invalidateView();
    }

    public void setAccessoryRotation(float rotationDegrees) {
        this.accessoryRotation = rotationDegrees;
        invalidateView();
    }

    public void setAddButtonVisible(boolean isVisible) {
        showAddButton = isVisible;
        invalidateView();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_option;
    }

    public OptionFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundColorValue(int color) {
        // Applies only when both views exist; the multi-selection spinner is not recoloured.
        if (mValueTextView != null && mSpinner != null) {
            mValueTextView.setBackgroundColor(color);
            mSpinner.setBackgroundColor(color);
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.mOnActionListener = onActionListener;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        // Must run before setupUI and the sentinel setup, because it reads the multi-selection
        // flag, the empty texts, the layouts and the title size they use.
        init(attrs);

        mSpinner = findViewById(R.id.spinner);
        mMultiSelectionSpinner = findViewById(R.id.multi_spinner);
        mValueTextView = findViewById(R.id.valueTextView);
        mSubtitleTextView = findViewById(R.id.subtitleTextView);
        mTitlesLayout = findViewById(R.id.titlesLayout);
        mActionLayout = findViewById(R.id.actionLayout);
        mAccessoryView = findViewById(R.id.accessoryView);
        mAddButton = findViewById(R.id.addButton);
        mValueContainer = findViewById(R.id.valueContainer);
        mStatusView = findViewById(R.id.status_view);
        mCustomIconsLayout = findViewById(R.id.custom_icons_layout);

        // The sentinel has to exist before invalidateSpinner, which places it at index 0 of the
        // item array.
        mEmptyValue = new EmptyValue();
        mEmptyValue.title = emptyValueText;
        mEmptyValue.selectedTitle = selectedEmptyValueText;

        if (mAddButton != null) {
            mAddButton.setOnClickListener(this);
        }

        if (mSubtitleTextView != null) {
            mSubtitleColor = mSubtitleTextView.getCurrentTextColor();
        }

        setupUI();
        // Builds the items for the mode read from XML; until setOptionsModels is called the list
        // holds only the sentinel.
        invalidateSpinner();

        // Starts the field on the sentinel, which getValue reports as null; in multi mode this
        // goes through the index-0 branch of setValue.
        setValue(mEmptyValue);
        // Opens a long press after the given threshold; onTouch feeds every spinner touch event
        // into this detector.
        mLongPressDetector = new LongPressDetector(1000, new LongPressDetector.LongPressListener() {
            @Override
            public void onLongPress(MotionEvent event) {
                mLongPressDetected = true;
                performLongClick();
            }
        });
    }

    private void setupUI() {
        if (mValueTextView == null) {
            return;
        }

        // Remembers the XML text color so invalidateView can restore it after showing the empty
        // value in emptyValueColor.
        mValueDefaultColor = mValueTextView.getCurrentTextColor();

        TextView titleTextView = getTitleTextView();
        if (titleTextView != null && this.mTitleTextSize != -1) {
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleTextSize);
        }

        // Only reached in searchable mode, where invalidateSpinner makes this text view visible.
        // The dialog reports the pick back through onOptionSelected.
        mValueTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();

                // Without a live manager the dialog cannot be shown, so the tap does nothing.
                if (manager == null) {
                    return;
                }

                OptionForItemSearchDialog dialog = new OptionForItemSearchDialog();
                dialog.setListener(OptionFormItem.this);
                dialog.setTitle(getTitle());
                dialog.setValue(getValue());
                dialog.setOptionModels(getOptionModels());
                dialog.setSearchItemLayoutRes(dropDownItemLayout);
                dialog.setItemTextConverter(getItemTextConverter());
                dialog.show(manager, "SEARCH_DIALOG");

                notifyListenerOfStartEditing();
            }
        });
    }

    private void init(AttributeSet attrs) {
        // Reads the custom XML attributes; the TypedArray is recycled at the end and must not be
        // used after that.
        TypedArray a = getContext().obtainStyledAttributes(attrs, com.velmeren.isskit.R.styleable.OptionFormItem);

        // Set first because the empty-value texts below depend on the mode.
        setMultiSelection(a.getBoolean(com.velmeren.isskit.R.styleable.OptionFormItem_isMultiSelection, false));
        multiSelectionHierarchyBreadCrumbDelimiter = a.getString(com.velmeren.isskit.R.styleable.OptionFormItem_hierarchyBreadCrumbDelimiter);

        // In multi-selection mode the sentinel stands for "all", so the XML emptyValueText and
        // selectedEmptyValueText are replaced by the localized select-all string.
        emptyValueText = isMultiSelection() ? LocalizationManager.getString(R.string.option_multi_select_all) : a.getString(com.velmeren.isskit.R.styleable.OptionFormItem_emptyValueText);
        selectedEmptyValueText = isMultiSelection() ? LocalizationManager.getString(R.string.option_multi_select_all) : a.getString(com.velmeren.isskit.R.styleable.OptionFormItem_selectedEmptyValueText);
        alwaysShowEmptyValue = a.getBoolean(com.velmeren.isskit.R.styleable.OptionFormItem_alwaysShowEmptyValue, false);
        emptyValueColor = a.getColor(com.velmeren.isskit.R.styleable.OptionFormItem_emptyValueColor, getResources().getColor(com.velmeren.isskit.R.color.ic_empty_value_text_color));
        selectedViewLayout = a.getResourceId(com.velmeren.isskit.R.styleable.OptionFormItem_selectedLayout, R.layout.view_spinner_text);
        dropDownItemLayout = a.getResourceId(com.velmeren.isskit.R.styleable.OptionFormItem_dropDownItemLayout, R.layout.item_spinner_dropdown);
        mTitleTextSize = a.getDimension(com.velmeren.isskit.R.styleable.OptionFormItem_titleTextSize, -1F);

        a.recycle();
    }

    /**
     * Placeholder at position 0 of the spinner items; toString gives the text ArrayAdapter shows
     * when no item text converter overrides it.
     */
    private class EmptyValue {
        public String title;
        public String selectedTitle;

        @Override
        public String toString() {
            // Returns, in order: an explicit title, a fixed word in the layout editor preview
            // (where localized strings are not looked up), or the localized select prompt.
            if (title != null) {
                return title;
            }

            if (isInEditMode()) {
                return "Select";
            }

            return LocalizationManager.getString(R.string.option_select);
        }
    }

    private void invalidateSpinner() {
        // Returns when the view needed by the current mode is absent from the layout.
        if (mSpinner == null && !isMultiSelection() ||
                mMultiSelectionSpinner == null && isMultiSelection()) {
            return;
        }

        LogManager.performanceLog("invalidateSpinner START (multi=%b, size=%d)", isMultiSelection(), getOptionModels().size());

        List options = getOptionModels();
        // One extra slot for the sentinel: models [A, B] become items [EmptyValue, A, B], so a
        // spinner position of 2 is model index 1.
        Object[] opt = new Object[options.size() + 1];
        opt[0] = mEmptyValue;

        for (int i = 0; i < options.size(); i++) {
            opt[i + 1] = options.get(i);
        }

        if (isMultiSelection()) {
            mMultiSelectionSpinner.setItemTextConverter(getItemTextConverter());
            mMultiSelectionSpinner.setItems(opt);
            mMultiSelectionSpinner.enableHierarchy(multiSelectionHierarchyBreadCrumbDelimiter);
            mMultiSelectionSpinner.setListener(this);
        } else {
            // A new adapter is built each time, because it captures alwaysShowEmptyValue and the
            // converter when it is created.
            OptionArrayAdapter<Object> array = new OptionArrayAdapter<>(alwaysShowEmptyValue, getContext(), selectedViewLayout, opt, getItemTextConverter());
            array.setDropDownViewResource(dropDownItemLayout);
            LogManager.performanceLog("invalidateSpinner before setAdapter");
            // Temporarily disable listener to avoid callbacks while adapter is set
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setAdapter(array);
            LogManager.performanceLog("invalidateSpinner after setAdapter, before setSelection");
            // Reapply the current selection to the new adapter without animation.
            mSpinner.setSelection(mSpinner.getSelectedItemPosition(), false);
            LogManager.performanceLog("invalidateSpinner after setSelection");
            // Re-attach listener after selection
            mSpinner.setOnItemSelectedListener(this);
            // Routes spinner touches through onTouch, which marks the next selection as user-made
            // and detects long presses.
            mSpinner.setOnTouchListener(this);
        }
        LogManager.performanceLog("invalidateSpinner END");

        // Searchable mode hides both spinners and shows the value text view instead; otherwise
        // only the spinner for the current mode is visible.
        boolean hasDisplay = isSearchable();
        if (mSpinner != null) {
            mSpinner.setVisibility(isMultiSelection() || hasDisplay ? View.GONE : View.VISIBLE);
        }
        if (mMultiSelectionSpinner != null) {
            mMultiSelectionSpinner.setVisibility(!isMultiSelection() || hasDisplay ? View.GONE : View.VISIBLE);
        }
        if (mValueTextView != null) {
            mValueTextView.setVisibility(hasDisplay ? View.VISIBLE : View.GONE);
        }
    }

    public void open() {
        // The flag is set after the click so that onItemSelected, when the user picks from the
        // opened list, treats the pick as a user choice.
        getSpinner().performClick();
        isSelectionActuallyTriggeredByUser = true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void invalidateView() {
        super.invalidateView();

        int emptyValuePosition = 0;
        Object value = getValue();

        TextView subTitleTextView = getSubtitleTextView();
        if (subTitleTextView != null) {
            String subTitle = getSubtitle();
            subTitleTextView.setText(subTitle);
            subTitleTextView.setTextColor(mSubtitleColor);
            subTitleTextView.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);

            LinearLayout titlesLayout = getTitlesLayout();
            if (titlesLayout != null) {
                titlesLayout.setVisibility(TextUtils.isEmpty(subTitle) && TextUtils.isEmpty(getTitle()) ? View.GONE : View.VISIBLE);
            }
        }

        if (mAccessoryView != null) {
            // The accessory and the add button exclude each other. If both flags are true, neither
            // is shown, but mActionLayout stays visible.
            mAccessoryView.setVisibility(isInEditableState() && showAccessoryView && !showAddButton ? View.VISIBLE : View.GONE);
            mAccessoryView.setRotation(accessoryRotation);
        }

        if (mAddButton != null) {
            mAddButton.setVisibility(isInEditableState() && !showAccessoryView && showAddButton ? View.VISIBLE : View.GONE);
            mAddButton.setEnabled(isInEditableState());
        }

        if (mActionLayout != null) {
            mActionLayout.setVisibility(showAccessoryView || showAddButton ? View.VISIBLE : View.GONE);
        }

        if (mValueContainer != null) {
            // The end padding is removed when the add button is shown, and is the form padding
            // dimension otherwise.
            float spacing = showAddButton ? 0 : getResources().getDimension(R.dimen.ic_forms_form_padding);
            mValueContainer.setPadding(mValueContainer.getPaddingStart(), mValueContainer.getPaddingTop(), (int) spacing, mValueContainer.getPaddingBottom());
        }

        if (isSearchable()) {
            // With no value, the sentinel text is shown in emptyValueColor only when
            // alwaysShowEmptyValue is set; otherwise setValueTextView gets null and leaves the
            // current text unchanged.
            if (value == null && alwaysShowEmptyValue) {
                mValueTextView.setText(String.valueOf(mEmptyValue));
                mValueTextView.setTextColor(emptyValueColor);
            } else {
                setValueTextView(value);
                mValueTextView.setTextColor(mValueDefaultColor);
            }

            // Searchable mode does not touch the spinners, which are hidden.
            return;
        }

        if (mSpinner == null && !isMultiSelection() ||
                mMultiSelectionSpinner == null && isMultiSelection()) {
            return;
        }

        if (isMultiSelection()) {
            List<Object> valueList = null;
            // The multi spinner takes a list: a single value is wrapped, and null becomes an empty
            // list.
            if (value instanceof List<?>) {
                valueList = (List<Object>) value;
            } else if (value != null) {
                valueList = Collections.singletonList(value);
            } else {
                valueList = Collections.emptyList();
            }

            mMultiSelectionSpinner.setSelectedObjects(valueList);
            mMultiSelectionSpinner.setEnabled(isInEditableState());
            mMultiSelectionSpinner.setClickable(isInEditableState());
        } else {
            int position = emptyValuePosition;
            if (value != null) {
                // Adds 1 for the sentinel. A value not in the list gives indexOf −1, so the
                // position is 0 and the sentinel is selected.
                position = getOptionModels().indexOf(value) + 1;
            }

            // The listener is detached so this programmatic setSelection does not call
            // onItemSelected and loop back into invalidateView.
            mSpinner.setOnItemSelectedListener(null);
            mSpinner.setSelection(position);
            mSpinner.setOnItemSelectedListener(this);
        }
        mSpinner.setEnabled(isInEditableState());
        mSpinner.setClickable(isInEditableState());
    }

    private void setValueTextView(Object object) {
        if (object == null) {
            return;
        }

        // Uses the converter text when one is set, otherwise toString; an empty result keeps the
        // previous text.
        String str = mItemTextConverter != null ? mItemTextConverter.getItem(object) : String.valueOf(object);

        if (!TextUtils.isEmpty(str)) {
            mValueTextView.setText(str);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mAddButton && mOnActionListener != null) {
            mOnActionListener.onAddAction();
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
        invalidateView();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the spinner marks the next onItemSelected as user-driven.
        isSelectionActuallyTriggeredByUser = true;
        mLongPressDetector.onTouchEvent(event);

        // A listener set through setOnTouchListener takes over the event handling below; the
        // long-press detector still gets the event first.
        if (mOnTouchListener != null) {
            return mOnTouchListener.onTouch(v, event);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A plain tap is turned into a click, which opens the spinner. After a long press the
            // click is skipped and the flag is cleared for the next gesture.
            if (!mLongPressDetected) {
                return v.performClick();
            }
            mLongPressDetected = false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLongPressDetected = false;
        }

        // Consumes every other event, so the spinner's own touch handling does not run.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A pending user-touch state is not carried over if the view is attached again.
        isSelectionActuallyTriggeredByUser = false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Programmatic selections, such as those that follow setAdapter, only re-sync the view
        // with the stored value and do not change it.
        if (!isSelectionActuallyTriggeredByUser) {
            invalidateView();
            return;
        }

        Object selectedModel = null;
        // Position 0 is the sentinel and gives a null model; position p gives model p − 1.
        if (position > 0) {
            selectedModel = getOptionModels().get(position - 1);
        }

        if (!canUserSelect(selectedModel)) {
            // invalidateView moves the spinner back to the stored value's position, which undoes
            // the rejected pick.
            invalidateView();
            isSelectionActuallyTriggeredByUser = false;
            return;
        }

        setValue(selectedModel);

        OptionArrayAdapter adapter = (OptionArrayAdapter) parent.getAdapter();

        if (adapter != null) {
            // Restores the text color captured in getView, undoing the red set by
            // showFailedValidationState once the user picks again.
            adapter.setTextColor(adapter.defaultTextColor);
        }
        // Reset the flag so that programmatic selection changes
        // do not trigger handling.
        isSelectionActuallyTriggeredByUser = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void showFailedValidationState() {
        super.showFailedValidationState();
        // Only when no title is shown is the failure marked on the spinner itself, with a shake
        // and red text.
        if (getTitleTextView() == null || TextUtils.isEmpty(getTitle())) {
            // if only spinner is displayed
            this.mSpinner.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.default_shake));
            SpinnerAdapter adapter = this.mSpinner.getAdapter();
            if (adapter instanceof OptionArrayAdapter) {
                OptionArrayAdapter array = (OptionArrayAdapter) adapter;
                array.setTextColor(Color.RED);
            }
        }
    }

    public boolean isMultiSelection() {
        return isMultiSelection;
    }

    public void setMultiSelection(boolean multiSelection) {
        this.isMultiSelection = multiSelection;
    }

    /**
     * ArrayAdapter over the sentinel-prefixed item array. It can hide the sentinel in the
     * drop-down, render customers specially, and override the selected-row text color.
     */
    private class OptionArrayAdapter<T> extends ArrayAdapter {
        public boolean alwaysShowEmptyValue;
        public ListHelper.ItemDelegate<Object, String> itemTextConverter;

        private Integer textColor;
        /**
         * Text color of the selected-row view as first drawn; onItemSelected uses it to undo a
         * validation color.
         */
        private Integer defaultTextColor;

        @SuppressWarnings("unused")
        public OptionArrayAdapter() {
            super(null, 0);
        }

        public OptionArrayAdapter(boolean alwaysShowEmptyValue, Context context, int resource, T[] objects, ListHelper.ItemDelegate<Object, String> itemTextConverter) {
            super(context, resource, android.R.id.text1, objects);

            this.itemTextConverter = itemTextConverter;
            this.alwaysShowEmptyValue = alwaysShowEmptyValue;
        }

        public void setTextColor(int color) {
            this.textColor = color;
            notifyDataSetChanged();
        }

        @Override
        public @NonNull View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // The sentinel row is replaced by a bare View unless alwaysShowEmptyValue is set, so
            // the prompt cannot be picked from the list.
            if (position == 0 && !alwaysShowEmptyValue) { //Hide first item - "Select"
                return new View(parent.getContext());
            }

            // Passing null instead of convertView makes a fresh row each time, because a recycled
            // view could be the bare placeholder from position 0, which has no text1 child.
            final View row = super.getDropDownView(position, null, parent);
            final TextView textView = row.findViewById(android.R.id.text1);
            
            configureTextViewForItem(textView, position);
            
            if (mDropDownItemDrawListener != null) {
                // Called after the row text is set, and not for the hidden sentinel placeholder.
                mDropDownItemDrawListener.onDropDownItemDraw(row, position);
            }
            
            return row;
        }

        @Override
        public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final View row = super.getView(position, convertView, parent);
            final TextView textView = row.findViewById(android.R.id.text1);

            // Captured once, from the first view drawn, before any override color is applied.
            if (defaultTextColor == null) {
                defaultTextColor = textView.getCurrentTextColor();
            }

            if (this.textColor != null) {
                textView.setTextColor(this.textColor);
            }

            configureTextViewForItem(textView, position);

            // When the sentinel is allowed as a choice and selected, it is drawn in
            // emptyValueColor and uses selectedTitle when one is set.
            if (position == 0 && alwaysShowEmptyValue) {
                textView.setTextColor(emptyValueColor);
                if (mEmptyValue != null && mEmptyValue.selectedTitle != null)
                    textView.setText(mEmptyValue.selectedTitle);
            }

            return row;
        }
        
        /**
         * Configures a TextView for a specific item, handling both DBCustomer and generic items
         * including archived customer styling
         */
        private void configureTextViewForItem(TextView textView, int position) {
            // Without a DBCustomer and without a converter, the text ArrayAdapter already set from
            // toString is kept. The converter also receives the sentinel at position 0.
            Object item = getItem(position);
            if (item instanceof DBCustomer) {
                DBCustomer customer = (DBCustomer) item;
                textView.setText(customer.fullName);
                applyCustomerStyles(textView, customer);
            } else if (this.itemTextConverter != null) {
                String text = this.itemTextConverter.getItem(item);
                if (!TextUtils.isEmpty(text)) {
                    textView.setText(text);
                }
            }
        }
        
        /**
         * Applies visual styling for customer-specific states like archived
         */
        private void applyCustomerStyles(TextView textView, DBCustomer customer) {
            // The flag is both set and cleared because getView may reuse a row that was last drawn
            // for a different customer.
            if (customer.isArchived) {
                textView.setPaintFlags(textView.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                textView.setPaintFlags(textView.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    @Override
    public void onIndicesSelected(List<Integer> indices) {
    }

    @Override
    public void onObjectsSelected(List selectedObjects) {
        // Calls the parent setValue directly: the objects come from the multi spinner itself, so
        // the override's step that writes them back into the spinner is skipped.
        super.setValue(selectedObjects);
    }

    public void setMultiSelectionHierarchyBreadCrumbDelimiter(String multiSelectionHierarchyBreadCrumbDelimiter) {
        this.multiSelectionHierarchyBreadCrumbDelimiter = multiSelectionHierarchyBreadCrumbDelimiter;
    }

    public void setStatus(boolean showStatus, boolean isError) {
        if (statusIsNull()) {
            return;
        }

        // The status view is enabled for a non-error state and disabled for an error, letting its
        // drawable state show which one applies.
        mStatusView.setEnabled(!isError);
        mStatusView.setVisibility(showStatus ? View.VISIBLE : View.GONE);
    }

    private boolean statusIsNull() {
        return mStatusView == null;
    }

    public boolean isSearchable() {
        // Both conditions are required: for example, 15 options without a FragmentManager still
        // use a spinner.
        return getOptionModels().size() > MAX_SPINNER_ITEMS_COUNT && getFragmentManager() != null;
    }

    @Override
    public void onOptionSelected(Object selectedObject) {
        if (mValueTextView == null) {
            return;
        }

        // A pick rejected by the validator is dropped, and the field keeps its current value and
        // text.
        if (!canUserSelect(selectedObject)) {
            return;
        }

        setValue(selectedObject);
        // Called directly because invalidateView is not run here, so the text view would otherwise
        // keep the previous text.
        setValueTextView(selectedObject);
    }

    public interface OnActionListener {
        void onAddAction();
    }

    public interface SelectionValidator {
        /**
         * Called with the candidate value and this field, for picks from the spinner and from the
         * search dialog; returning false cancels the pick.
         */
        boolean canSelect(Object value, OptionFormItem item);
    }

    public interface DropDownItemDrawListener {
        /**
         * The position counts the sentinel, so model index = position − 1.
         */
        void onDropDownItemDraw(View dropDownView, int position);
    }
}

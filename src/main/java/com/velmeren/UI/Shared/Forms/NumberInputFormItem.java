/*
 * A form row that shows a Number and lets the user edit it through a numpad dialog. Tapping the
 * value text reports the start of editing and opens a dialog created by reflection from
 * getNumpadDialogClass. The dialog is anchored to the value text's on-screen rectangle and set up
 * with the row's title, style, plus/minus flag and fraction length. Every value the numpad reports
 * is written back at once through setValue. Pressing enter dismisses the dialog, and both enter
 * and cancel report the end of editing. A FragmentManager must be supplied first, held only
 * weakly, or the numpad never appears.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.isskit.Helpers.AppearanceManager;
import com.velmeren.isskit.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class NumberInputFormItem extends TitleValueFormItem<Number>
        implements NumpadFragment.EventListener, View.OnClickListener, NumpadDialog.EventListener {

    private TextView mValueTextView;
    private TextView mAccessoryView;

    /**
     * Zero means the dialog class's no-argument constructor is used; any other value is passed to
     * its int constructor when showNumpad builds the dialog.
     */
    private int mNumpadFragmentLayoutId = 0;
    private boolean mNumpadShowPlusMinus;
    private NumpadFragment.Style mNumpadStyle = NumpadFragment.Style.QUANTITY;
    /**
     * Null leaves the numpad's own fraction length untouched; only a non-null value is forwarded
     * in showNumpad.
     */
    private Integer mFractionalPartLength;
    private NumpadDialog mNumpadDialog;
    /**
     * A weak reference does not keep the FragmentManager reachable; once it is cleared,
     * getFragmentManager returns null and showNumpad returns without doing anything.
     */
    private WeakReference<FragmentManager> mManagerWeakReference;

    private boolean mShouldShowNumpad = true;
    /**
     * Public field, read only by invalidateView; the accessory is shown only when this, the
     * editable state and shouldShowNumpad are all true.
     */
    public boolean mShowAccessoryView = true;

    public NumberInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentManager getFragmentManager() {
        return mManagerWeakReference == null ? null : mManagerWeakReference.get();
    }

    public void setFragmentManagerWeakReference(WeakReference<FragmentManager> fragmentManagerWeakReference) {
        mManagerWeakReference = fragmentManagerWeakReference;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.NumberInputFormItem, 0, 0);

        // The plus/minus button is off unless the XML attribute turns it on.
        boolean numpadShowPlusMinus = a.getBoolean(R.styleable.NumberInputFormItem_numpadShowPlusMinus, false);

        mValueTextView = findViewById(com.velmeren.R.id.valueTextView);
        mAccessoryView = findViewById(com.velmeren.R.id.accessoryView);

        mValueTextView.setOnClickListener(this);

        setNumpadShowPlusMinus(numpadShowPlusMinus);

        // Starts the value at 0, so the value text shows a number before any caller sets one.
        setValue(0);

        a.recycle();
    }

    protected NumpadDialog getNumpadDialog() {
        return mNumpadDialog;
    }

    @Override
    protected int getLayoutResourceId() {
        return com.velmeren.R.layout.form_item_number_input;
    }

    public int getNumpadFragmentLayoutId() {
        return mNumpadFragmentLayoutId;
    }

    /**
     * Subclasses may return another NumpadDialog type. It needs a public no-argument constructor,
     * and also a public int constructor if a layout id is set.
     */
    public Class<? extends NumpadDialog> getNumpadDialogClass() {
        return NumpadDialog.class;
    }


    public void setNumpadFragmentLayoutId(int numpadDialog) {
        mNumpadFragmentLayoutId = numpadDialog;
    }

    public TextView getValueTextView() {
        return mValueTextView;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        setFragmentManagerWeakReference(new WeakReference<>(fragmentManager));
    }

    public void setNumpadShowPlusMinus(boolean numpadShowPlusMinus) {
        mNumpadShowPlusMinus = numpadShowPlusMinus;
    }

    public NumpadFragment.Style getNumpadStyle() {
        return mNumpadStyle;
    }

    public void setNumpadStyle(NumpadFragment.Style numpadStyle) {
        this.mNumpadStyle = numpadStyle;
    }

    public void setFractionalPartLength(Integer fractionalPartLength) {
        mFractionalPartLength = fractionalPartLength;
    }

    public boolean shouldShowNumpad() {
        return mShouldShowNumpad;
    }

    public void setShouldShowNumpad(boolean numpadShowsUp) {
        mShouldShowNumpad = numpadShowsUp;
    }

    public void setAccessoryViewHidden(boolean viewHidden) {
        mShowAccessoryView = !viewHidden;
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        String stringValue;

        if (mValueTextView != null) {
            // Integer form is the default, and intValue truncates. A value of 2.75 shows as "2" in
            // QUANTITY style and as "2.75" in DECIMAL style.
            stringValue = String.valueOf(getValue().intValue());
            if (getNumpadStyle() == NumpadFragment.Style.DECIMAL) {
                stringValue = String.valueOf(getValue().doubleValue());
            }
            mValueTextView.setText(stringValue);

            mValueTextView.setEnabled(isInEditableState());
        }

        if (mAccessoryView != null) {
            // GONE rather than INVISIBLE, so a hidden accessory also gives up its space in the
            // layout.
            mAccessoryView.setVisibility(isInEditableState() && shouldShowNumpad() && mShowAccessoryView ? View.VISIBLE : View.GONE);
            mAccessoryView.setEnabled(isInEditableState());
        }
    }

    public void showNumpad() {
        // Any one of these failing turns the tap into a no-op, with no dialog and no error.
        if (!shouldShowNumpad() || !isInEditableState() || getFragmentManager() == null) {
            return;
        }

        // Builds the anchor rectangle in screen coordinates. For example, text at (100, 400) that
        // is 200 wide and 48 high gives Rect(100, 400, 300, 448).
        int[] textEditPos = new int[2];
        mValueTextView.getLocationOnScreen(textEditPos);
        int valueTextEndX = textEditPos[0] + mValueTextView.getWidth();
        int valueTextEndY = textEditPos[1] + mValueTextView.getHeight();
        Rect positionRect = new Rect(textEditPos[0], textEditPos[1], valueTextEndX, valueTextEndY);

        // If the dialog class cannot be constructed, the method returns quietly and nothing is
        // shown.
        try {
            if (getNumpadFragmentLayoutId() == 0) {
                mNumpadDialog = getNumpadDialogClass().newInstance();
            }
            else {
                mNumpadDialog = getNumpadDialogClass()
                        .getConstructor(int.class).newInstance(getNumpadFragmentLayoutId());
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            return;
        }

        // The row listens both to the dialog (cancel and dismiss) and to its numpad fragment
        // (value changes and enter).
        mNumpadDialog.setListener(this);
        mNumpadDialog.getNumpadFragment().setListener(this);
        mNumpadDialog.getNumpadFragment().setTitle(Html.fromHtml(AppearanceManager.stringAdaptedForClumsyAndroidRendering(getTitle())));
        mNumpadDialog.getNumpadFragment().setStyle(getNumpadStyle());
        mNumpadDialog.getNumpadFragment().setShowPlusMinusButton(mNumpadShowPlusMinus);

        if (mFractionalPartLength != null) {
            mNumpadDialog.getNumpadFragment().setFractionalPartLength(mFractionalPartLength);
        }

        mNumpadDialog.showFromRect(positionRect, getFragmentManager(), getContext());
    }

    //
    // View.OnClickListener implementation
    //
    @Override
    public void onClick(View v) {
        // Start of editing is reported before showNumpad runs its own checks on visibility and the
        // fragment manager.
        if (isInEditableState()) {
            notifyListenerOfStartEditing();
            showNumpad();
        }
    }

    //
    // NumpadFragment.EventListener and NumpadDialog.EventListener implementation
    //
    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number newValue) {
        // Each keypress updates the row's value right away, not only when enter is pressed.
        setValue(newValue);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        // Clearing the field makes the next tap build a fresh dialog instead of reusing this one.
        if (mNumpadDialog != null) {
            mNumpadDialog.dismiss();
            mNumpadDialog = null;
        }

        notifyListenerOfEndEditing();
    }

    @Override
    public void onNumpadDismissed(NumpadDialog dialog) {}

    @Override
    public void onNumpadCancelled(NumpadDialog dialog) {
        notifyListenerOfEndEditing();
    }
}

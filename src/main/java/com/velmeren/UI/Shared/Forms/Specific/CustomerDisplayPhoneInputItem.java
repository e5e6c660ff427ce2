/*
 * Shows a phone number as a tappable text field that is edited through a numpad dialog rather than
 * the keyboard. A tap while editable reports that editing has started and opens the dialog
 * anchored over the text view. Each numpad change stores the fragment's string buffer as the
 * value, and Enter dismisses the dialog and reports that editing has ended. setFragmentManager
 * must be called before the first tap, because showNumpad dereferences the weak reference field
 * directly.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.lang.ref.WeakReference;

public class CustomerDisplayPhoneInputItem
        extends TitleValueFormItem<String>
        implements NumpadFragment.EventListener, View.OnClickListener {

    private NumpadDialog mNumpadDialog;
    private TextView mValueTextView;
    /**
     * Held weakly so this view does not keep the fragment manager alive; once that manager is
     * collected, get() hands null to the dialog.
     */
    private WeakReference<FragmentManager> mManagerWeakReference;


    public CustomerDisplayPhoneInputItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        this.mValueTextView = findViewById(R.id.valueTextView);
        this.mValueTextView.setOnClickListener(this);

        // Starts from an empty string value.
        setValue("");
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_phone_input_customer_display;
    }

    public TextView getValueTextView() {
        return mValueTextView;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mManagerWeakReference = new WeakReference<>(fragmentManager);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView != null) {
            mValueTextView.setHint(getTitle());
            // A value of "0" shows as empty text so the title hint appears instead; any other
            // value is formatted by LocalizationManager.
            mValueTextView.setText(getValue().equals("0") ? "" : LocalizationManager.formatPhoneNumber(getValue()));
        }
    }

    public void showNumpad() {
        int[] textEditPos = new int[2];
        mValueTextView.getLocationOnScreen(textEditPos);

        // Screen rectangle of the text view that anchors the dialog: a view at (100, 200) with
        // size 300×40 gives Rect(100, 200, 400, 240).
        Rect valueTextViewRect = new Rect(
                textEditPos[0], textEditPos[1],
                textEditPos[0] + mValueTextView.getWidth(),
                textEditPos[1] + mValueTextView.getHeight());

        // Each call creates a new dialog and replaces the reference to any earlier one.
        mNumpadDialog = new NumpadDialog();
        mNumpadDialog.getNumpadFragment().setListener(this);
        mNumpadDialog.getNumpadFragment().setTitle(getTitle());
        mNumpadDialog.getNumpadFragment().setStyle(NumpadFragment.Style.PHONE_NUMBER);
        mNumpadDialog.showFromRect(valueTextViewRect, mManagerWeakReference.get(), getContext());
    }

    public void dismissNumpad() {
        // Requires a dialog opened by showNumpad and not yet dismissed here, since the field is
        // cleared afterwards.
        mNumpadDialog.dismiss();
        mNumpadDialog = null;
    }

    @Override
    public void onClick(View view) {
        if (isInEditableState()) {
            notifyListenerOfStartEditing();
            showNumpad();
        }
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number value) {
        // The Number argument is not used; the value is taken as a string from the fragment's
        // buffer.
        setValue(fragment.getValueStringBuffer());
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        dismissNumpad();
        notifyListenerOfEndEditing();
    }
}

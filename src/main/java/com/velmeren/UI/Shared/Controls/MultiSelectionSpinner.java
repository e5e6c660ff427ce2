/*
 * Shows a spinner whose single row is a count of checked items, while the choices themselves are
 * made in a multi-choice popup. setItems turns each object into display text and creates a boolean
 * selection array parallel to the item list. Index 0 acts as an "all" entry: it checks or clears
 * every row and is left out of counts and results. The popup callback, the dialog click handler
 * and the setSelected methods all write that array and then rebuild the count text, but only the
 * popup path notifies the listener. setItems must run before any selection call or click, since
 * they read the arrays it creates.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {
    public interface OnMultipleItemsSelectedListener {
        void onIndicesSelected(List<Integer> indices);
        void onObjectsSelected(List objects);
    }

    /**
     * Passed unchanged to the popup fragment on each click; null until enableHierarchy is called.
     */
    private String hierarchyDelimiter;
    public void enableHierarchy(String delimiter) {
        hierarchyDelimiter = delimiter;
    }

    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;
    private OnMultipleItemsSelectedListener listener;
    /**
     * mObjects, mItemValues and mSelections are parallel: source items, their display text and
     * their checked state, all the same length after setItems.
     */
    private List mObjects = null;
    private String[] mItemValues = null;
    private boolean[] mSelections = null;
    /**
     * After the first update it holds exactly one string, the count text, which is what the closed
     * spinner shows.
     */
    ArrayAdapter<String> mSpinnerAdapter;

    public MultiSelectionSpinner(Context context) {
        super(context);
        super.setAdapter(mSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.view_spinner_text));
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setAdapter(mSpinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.view_spinner_text));
    }

    protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
        return mItemTextConverter;
    }

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mItemTextConverter = itemTextConverter;
    }

    public void setListener(OnMultipleItemsSelectedListener listener) {
        this.listener = listener;
    }

    private boolean hasSelection() {
        for (int i = 1; i < mSelections.length; ++i) {
            if (mSelections[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean allItemsSelected() {
        for (int i = 1; i < mSelections.length; ++i) {
            if (!mSelections[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // A null array means setItems has not run yet.
        if (mSelections == null || which >= mSelections.length) {
            throw new IllegalArgumentException("Argument 'which' is out of bounds.");
        }

        if (which == 0) {
            Arrays.fill(mSelections, isChecked);
            for (int i = 1; i < mSelections.length; i++) {
                ((AlertDialog) dialog).getListView().setItemChecked(i, isChecked);
            }
        } else {
            mSelections[which] = isChecked;
            ((AlertDialog) dialog).getListView().setItemChecked(which, isChecked);

            mSelections[0] = allItemsSelected();
            ((AlertDialog) dialog).getListView().setItemChecked(0, allItemsSelected());
        }

        updateSpinnerAdapter(buildSelectedItemString());
    }

    @Override
    public boolean performClick() {
        // The popup needs a support fragment manager, so it opens only when the current activity
        // is an AppCompatActivity; otherwise nothing opens and the click is still reported as
        // handled.
        Activity activity = ActivityManagerBase.getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            MultiSelectionPopupFragment.show(appCompatActivity.getSupportFragmentManager(), mItemValues, mSelections, hierarchyDelimiter, selections -> {
                // Copies the popup result into the existing array so it keeps its identity; a
                // result longer than mSelections would make arraycopy throw.
                System.arraycopy(selections, 0, mSelections, 0, selections.length);
                updateSpinnerAdapter(buildSelectedItemString());
                if (listener != null) {
                    listener.onIndicesSelected(getSelectedIndices());
                    listener.onObjectsSelected(getSelectedObjects());
                }
            });
            return true;
        }
        return true;
    }

    private void resetSelection() {
        // Sizes the selection array to the current item count with nothing checked.
        mSelections = new boolean[mItemValues.length];
        Arrays.fill(mSelections, false);
    }

    private void updateSpinnerAdapter(String value) {
        // Skips the rebuild when the shown text is unchanged, which avoids a needless change
        // notification.
        if (mSpinnerAdapter.getCount() > 0 && value.equals(mSpinnerAdapter.getItem(0))) return;
        mSpinnerAdapter.clear();
        mSpinnerAdapter.add(value);
        mSpinnerAdapter.notifyDataSetChanged();
    }

    public void setItems(Object[] values) {
        setItems(values, getItemTextConverter());
    }

    public void setItems(Object[] values, ListHelper.ItemDelegate<Object, String> valueExtractor) {
        ArrayList<Object> items = new ArrayList<>(Arrays.asList(values));
        setItems(items, valueExtractor);
    }

    public void setItems(List values) {
        setItems(values, getItemTextConverter());
    }

    /**
     * Stores the converter for later setItems calls and converts each item to text. It falls back
     * to toString when the converter is absent or returns null or empty text, so each element must
     * be non-null. Any previous selection is discarded.
     */
    public void setItems(List values, ListHelper.ItemDelegate<Object, String> valueExtractor) {
        setItemTextConverter(valueExtractor);
        mObjects = values;
        mItemValues = new String[values.size()];
        for(int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            String stringValue = null;
            if (getItemTextConverter() != null) {
                stringValue = getItemTextConverter().getItem(value);
            }

            if (TextUtils.isEmpty(stringValue)) {
                stringValue = value.toString();
            }

            mItemValues[i] = stringValue;
        }

        resetSelection();
        updateSpinnerAdapter(buildSelectedItemString());
    }

    /**
     * Items are matched through a HashSet, so their equals and hashCode decide what counts as
     * selected. An empty or null list clears everything and updates the text at once; otherwise
     * the text update is posted to the view's message queue.
     */
    public void setSelectedObjects(List values) {
        resetSelection();

        if (values == null || values.isEmpty()) {
            updateSpinnerAdapter(buildSelectedItemString());
        } else {
            Set set = new HashSet<>(values);
            for (int i = 0; i < mObjects.size(); i++) {
                if (set.contains(mObjects.get(i))) {
                    mSelections[i] = true;
                }
            }

            // If the row 0 object was passed, or every real item matched, all rows are checked.
            if (mSelections[0] || allItemsSelected()) {
                Arrays.fill(mSelections, true);
            }

            post(() -> {
                updateSpinnerAdapter(buildSelectedItemString());
            });
        }
    }

    /**
     * Positions outside 0 to length-1 are ignored. The all-rows check runs after each position, so
     * a list containing 0 checks every row from that point on.
     */
    public void setSelectedIndices(int[] positions) {
        resetSelection();
        for(int i : positions) {
            if (i >= 0 && i < mSelections.length) {
                mSelections[i] = true;
            }

            if (mSelections[0] || allItemsSelected()) {
                Arrays.fill(mSelections, true);
            }
        }

        updateSpinnerAdapter(buildSelectedItemString());
    }

    /**
     * Returns objects in ascending index order and skips row 0; with selections [true,false,true]
     * only the object at index 2 is returned.
     */
    public List getSelectedObjects() {
        List selection = new LinkedList<>();
        for (int i = 1; i < mItemValues.length; ++i) {
            if (mSelections[i]) {
                selection.add(mObjects.get(i));
            }
        }
        return selection;
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> selection = new LinkedList<>();
        for (int i = 1; i < mItemValues.length; ++i) {
            if (mSelections[i]) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * Counts checked rows from index 1 only, so the all entry never adds to the number. With
     * [true,true,true] the text is "2 " followed by the localized label; before setItems it is "0
     * " and the label.
     */
    private String buildSelectedItemString() {
        int selectedCount = 0;

        if (mSelections != null) {
            for (int i = 1; i < mSelections.length; i++) {
                if (mSelections[i]) {
                    selectedCount++;
                }
            }
        }

        return selectedCount + " " + LocalizationManager.getString(R.string.option_multi_select_items_count);
    }
}

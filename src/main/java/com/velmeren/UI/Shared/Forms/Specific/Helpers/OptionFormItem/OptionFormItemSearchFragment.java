/*
 * Lists option objects under a search field and reports the one the user taps. Each keystroke
 * filters the adapter, and a tap returns the item at that position in the filtered list, not in
 * the original list. The list first scrolls to the current value's index. Labels come from
 * ArrayAdapter's default text, replaced by the converter's text when it is not empty.
 */
package com.velmeren.UI.Shared.Forms.Specific.Helpers.OptionFormItem;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class OptionFormItemSearchFragment extends ICFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onOptionSelected(Object model);
    }

    private String mTitle;
    private EventListener mListener;
    /**
     * Must be non-null before onCreateView, since indexOf and the adapter both use it directly.
     */
    private List<Object> mOptionModels;
    private Object mValue;

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * Item layout for the list; ArrayAdapter with this constructor treats each item view as a
     * TextView.
     */
    private int mSearchItemLayoutRes;

    public int getSearchItemLayoutRes() {
        return mSearchItemLayoutRes;
    }

    public void setSearchItemLayoutRes(int searchItemLayoutRes) {
        mSearchItemLayoutRes = searchItemLayoutRes;
    }

    private ListHelper.ItemDelegate<Object, String> mItemTextConverter;

    public void setItemTextConverter(ListHelper.ItemDelegate<Object, String> itemTextConverter) {
        mItemTextConverter = itemTextConverter;
    }

    protected ListHelper.ItemDelegate<Object, String> getItemTextConverter() {
        return mItemTextConverter;
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.option_form_item_search_fragment, container, false);

        final EditText searchEditText = (EditText)rootView.findViewById(R.id.edit_text);
        final ListView optionListView = (ListView)rootView.findViewById(R.id.list_view);

        // The title may carry HTML markup; fromHtml turns it into styled text and valueOf flattens
        // it to plain hint text.
        searchEditText.setHint(String.valueOf(Html.fromHtml(getTitle())));
        // Keeps the field from taking focus when the screen opens.
        searchEditText.clearFocus();

        final CustomArrayAdapter adapter = new CustomArrayAdapter(getActivity(), mSearchItemLayoutRes, getOptionModels(), getItemTextConverter());
        optionListView.setAdapter(adapter);
        // indexOf uses equals, so the value must match one of the option objects; if it matches
        // none, the index is -1.
        optionListView.setSelection(getOptionModels().indexOf(getValue()));

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ArrayAdapter's built-in filter matches on each item's toString(), not on the
                // converter's text, so typed words may not match the visible labels.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
                //do nothing
            }
        });
        optionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // getItem reads the adapter's current, possibly filtered, list, so the
                    // position lines up with what the user sees.
                    mListener.onOptionSelected(adapter.getItem(position));
                }
            }
        });

        return rootView;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public List<Object> getOptionModels() {
        return mOptionModels;
    }

    public void setOptionModels(List<Object> optionModels) {
        mOptionModels = optionModels;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    /**
     * Adds converter-based labels to ArrayAdapter while keeping its filtering.
     */
    private static class CustomArrayAdapter extends ArrayAdapter<Object> {

        private final ListHelper.ItemDelegate<Object, String> itemTextConverter;

        public CustomArrayAdapter(Context context, int layout, List<Object> objects, ListHelper.ItemDelegate<Object, String> textConverter) {
            super(context, layout, objects);

            itemTextConverter = textConverter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // The item layout's TextView must have the id android.R.id.text1, or this lookup
            // returns null.
            TextView textView = (TextView) itemView.findViewById(android.R.id.text1);

            if (itemTextConverter != null) {
                String converted = itemTextConverter.getItem(getItem(position));
                // super.getView already wrote toString() into the view; an empty or null converter
                // result keeps that text.
                if (!TextUtils.isEmpty(converted)) {
                    textView.setText(converted);
                }
            }

            return itemView;
        }
    }
}

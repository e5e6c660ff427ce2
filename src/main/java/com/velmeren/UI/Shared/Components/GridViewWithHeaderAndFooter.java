package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * A GridView that takes header and footer views spanning its width (the tickets grid's load-more
 * footer): in.srain.cube's GridViewWithHeaderAndFooter under the app's own name. Its adapter is
 * then a HeaderViewGridAdapter wrapping the one set.
 */
public class GridViewWithHeaderAndFooter extends in.srain.cube.views.GridViewWithHeaderAndFooter {

    /**
     * The grid's adapter once headers or footers are added: the library wraps the adapter set in a
     * class of its own package, which this one hands on, so callers can unwrap the adapter set.
     */
    public static class HeaderViewGridAdapter implements WrapperListAdapter {
        private final WrapperListAdapter mAdapter;

        HeaderViewGridAdapter(WrapperListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter.getWrappedAdapter();
        }

        @Override public boolean areAllItemsEnabled() { return mAdapter.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return mAdapter.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { mAdapter.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { mAdapter.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return mAdapter.getCount(); }
        @Override public Object getItem(int position) { return mAdapter.getItem(position); }
        @Override public long getItemId(int position) { return mAdapter.getItemId(position); }
        @Override public boolean hasStableIds() { return mAdapter.hasStableIds(); }
        @Override public View getView(int position, View convertView, ViewGroup parent) { return mAdapter.getView(position, convertView, parent); }
        @Override public int getItemViewType(int position) { return mAdapter.getItemViewType(position); }
        @Override public int getViewTypeCount() { return mAdapter.getViewTypeCount(); }
        @Override public boolean isEmpty() { return mAdapter.isEmpty(); }
    }

    /** The library's header wrapper is handed out as a HeaderViewGridAdapter. */
    @Override
    public ListAdapter getAdapter() {
        ListAdapter adapter = super.getAdapter();
        if (adapter instanceof WrapperListAdapter && !(adapter instanceof HeaderViewGridAdapter)) {
            return new HeaderViewGridAdapter((WrapperListAdapter) adapter);
        }
        return adapter;
    }

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

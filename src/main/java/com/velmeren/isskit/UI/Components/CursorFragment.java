package com.velmeren.isskit.UI.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

/**
 * A list of database rows: the rows of getCursorRequest (a table query through the content
 * provider) shown in getAdapterView, one item view a row (createItemView, bindView). The rows are
 * read again when the fragment resumes and whenever the table's entities change; once the adapter
 * holds new rows (a load, a reload, a search's result), onDataDidChange() runs.
 */
public abstract class CursorFragment extends ICFragment {

    /** A query of one entity table. */
    public static class CursorRequest {
        public final Class<? extends Model> entityClass;
        public final Uri uri;
        public final String[] projection;
        public final String selection;
        public final String[] selectionArgs;
        public final String sortOrder;

        public CursorRequest(Class<? extends Model> entityClass, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            this.entityClass = entityClass;
            this.uri = ContentProvider.createUri(entityClass, null);
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
        }

        /** Every column of the entity's table. */
        public CursorRequest(Class<? extends Model> entityClass, String selection, String[] selectionArgs, String sortOrder) {
            this(entityClass, null, selection, selectionArgs, sortOrder);
        }
    }

    /** Makes and binds its item views through the fragment, and tells it when it holds new rows. */
    public static class CustomCursorAdapter extends CursorAdapter {
        protected final CursorFragment mFragment;

        public CustomCursorAdapter(CursorFragment fragment, Context context, Cursor c) {
            super(context, c, 0);
            mFragment = fragment;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mFragment.createItemView(context, cursor, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            mFragment.bindView(view, context, cursor);
        }

        /** Also what a search's result comes through (the adapter's filter). */
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
            if (cursor != null) {
                mFragment.onDataDidChange(false);
            }
        }
    }

    private CursorAdapter mCursorAdapter;

    private final BroadcastReceiver mDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDataDidChange(true);
        }
    };

    protected abstract AdapterView getAdapterView();

    protected abstract View createItemView(Context context, Cursor cursor, ViewGroup parent);

    protected abstract void bindView(View view, Context context, Cursor cursor);

    protected CursorRequest getCursorRequest() {
        return null;
    }

    protected CursorAdapter createCursorAdapter() {
        return new CustomCursorAdapter(this, getActivity(), null);
    }

    protected CursorAdapter getCursorAdapter() {
        return mCursorAdapter;
    }

    @SuppressWarnings("unchecked")
    protected void setupAdapter() {
        mCursorAdapter = createCursorAdapter();
        AdapterView adapterView = getAdapterView();
        if (adapterView != null) {
            adapterView.setAdapter(mCursorAdapter);
        }
    }

    /** The rows of the request, narrowed by the selection (when given); null without a request. */
    protected Cursor getDataCursor(String selection) {
        CursorRequest request = getCursorRequest();
        if (request == null || getActivity() == null) {
            return null;
        }
        String fullSelection = request.selection;
        if (!TextUtils.isEmpty(selection)) {
            fullSelection = fullSelection != null ? fullSelection + " AND (" + selection + ")" : selection;
        }
        return getActivity().getContentResolver().query(request.uri, request.projection, fullSelection,
                request.selectionArgs, request.sortOrder);
    }

    protected void loadDataFromCursor() {
        CursorAdapter adapter = getCursorAdapter();
        if (adapter != null) {
            adapter.changeCursor(getDataCursor(null));
        }
    }

    public void reloadData() {
        loadDataFromCursor();
    }

    /** The rows the adapter shows now; null before the first load. */
    public Cursor getCursor() {
        CursorAdapter adapter = getCursorAdapter();
        return adapter != null ? adapter.getCursor() : null;
    }

    /** The adapter holds new rows (getCursor): subclasses read them here; it reloads nothing. */
    protected void onDataDidChange() {
    }

    /**
     * needsReload (the table changed): the rows are read again, and the adapter, once it holds
     * them, calls this with false; false: runs onDataDidChange().
     */
    protected void onDataDidChange(boolean needsReload) {
        if (needsReload) {
            reloadData();
        } else {
            onDataDidChange();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadDataFromCursor();
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);
        CursorRequest request = getCursorRequest();
        if (request != null) {
            BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(request.entityClass), mDataDidChangeReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        if (mCursorAdapter != null) {
            mCursorAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }
}

/*
 * Lists orders either as a single-column list or as a three-column grid in a grid view that can
 * hold headers and footers. The base fragment supplies the cursor, the filters and the settings
 * handling, and this class supplies its settings keys, layouts and click behaviour. A click looks
 * up the row's DBOrder by mobileId and reports it to the EventListener; on tablets the row stays
 * checked, and clicking the current selection again clears it. Search edits and form filter
 * changes clear the selection and report null. On tablets, each new cursor can reselect the first
 * row. A non-null status filter forces one bordered column with no choice mode and taller item
 * views.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment;
import com.velmeren.UI.Shared.Components.GridViewWithHeaderAndFooter;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class TicketsFragment extends BaseOrdersListFragment implements FormItem.EventListener {

	public static final String SETTINGS_TICKETS_ORDER_STATUS_KEY = "SETTINGS_TICKETS_ORDER_STATUS_KEY";
	public static final String SETTINGS_TICKETS_DATE_FILTER_KEY = "SETTINGS_TICKETS_DATE_FILTER_KEY";
	public static final String SETTINGS_TICKETS_ON_HOLD_DATE_FILTER_KEY = "SETTINGS_TICKETS_ON_HOLD_DATE_FILTER_KEY";
	public static final String SETTINGS_TICKETS_SEARCH_FILTER_KEY = "SETTINGS_TICKETS_SEARCH_FILTER_KEY";
	public static final String SETTINGS_TICKETS_LIST_MODE_KEY = "SETTINGS_TICKETS_LIST_MODE_KEY";
	private static final String SETTINGS_TICKETS_SORT_ORDER_KEY = "SETTINGS_TICKETS_SORT_ORDER_KEY";
	/**
	 * Extra pixels added to a fixed item height when a status filter is set; it is doubled when
	 * the delivery provider is also shown for pickup.
	 */
	private static final int HEIGHT_INCREASE_VALUE = 25;

	public interface EventListener extends ICFragment.EventListener {
		void onOrderSelected(DBOrder orderInfo);
		void onReloadSearchData();
		void onDataDidChange(TicketsFragment fragment);
		void onOrderStatusChanged(DBOrder order, boolean isNextStatus);
		void onShippingProgressRequested(DBOrder orderInfo);
	}

	protected View mSearchView;
	protected GridViewWithHeaderAndFooter mGridView;

	private DBOrder mSelectedOrder;
	/**
	 * Set true each time the view is created and cleared by resetSelection; on tablets it is
	 * checked after every cursor change.
	 */
	private Boolean mNeedsSelectionReset;

	public void setNeedsSelectionReset(boolean needsSelectionReset) {
		this.mNeedsSelectionReset = needsSelectionReset;
	}

	/**
	 * mSelectedOrder must be cleared before the simulated click, because onOrderItemClick toggles
	 * on tablets; if the first order were still selected, the click would deselect it instead.
	 */
	public void resetSelection(){
		this.mNeedsSelectionReset = false;
		this.mSelectedOrder = null;
		this.selectOrderAtPosition(0);
	}

	@Override
	public String getOrderStatusSettingsKey() {
		return SETTINGS_TICKETS_ORDER_STATUS_KEY;
	}

	@Override
	protected String getOrderSearchFilterSettingsKey() {
		return SETTINGS_TICKETS_SEARCH_FILTER_KEY;
	}

	@Override
	protected String getDateFilterSettingsKey() {
		return SETTINGS_TICKETS_DATE_FILTER_KEY;
	}

	@Override
	protected String getOnHoldDateFilterSettingsKey() {
		return SETTINGS_TICKETS_ON_HOLD_DATE_FILTER_KEY;
	}

	@Override
	protected String getOrdersSortSettingsKey() {
		return SETTINGS_TICKETS_SORT_ORDER_KEY;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_tickets;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		mSearchView = view.findViewById(R.id.search_view);
		// The search view is shown only when there is no status filter.
		mSearchView.setVisibility(mStatusFilter == null ? View.VISIBLE : View.GONE);
		mGridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.listView);

		if (mStatusFilter != null) {
			GradientDrawable border = new GradientDrawable();
			border.setStroke(1, Color.LTGRAY);
			mGridView.setBackground(border);
		}

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onOrderItemClick(parent, position);
			}
		});

		// Any text edit clears the checked row and reports a null order, since the visible results
		// are about to change.
		mSearchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				clearListSelection();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Assigned before invalidateListMode because the base class and the position helpers read
		// listView.
		listView = mGridView;
		invalidateListMode();
		mNeedsSelectionReset = true;

		return view;
	}

	@Override
	protected CursorFragment.CustomCursorAdapter getCursorAdapter() {
		// Returns null until the view exists, which invalidateListMode then passes to setAdapter.
		AdapterView adapterView = getAdapterView();
		if (adapterView == null) return null;
		Adapter adapter = adapterView.getAdapter();
		// Once a header or footer is added, the grid wraps the cursor adapter (in the library's
		// package-private HeaderViewGridAdapter, a WrapperListAdapter), so it is unwrapped here.
		return adapter instanceof android.widget.WrapperListAdapter
				? (CursorFragment.CustomCursorAdapter) ((android.widget.WrapperListAdapter)adapter).getWrappedAdapter()
				: (CursorFragment.CustomCursorAdapter)adapter;
	}

	@Override
	protected void createAndSetFooterView() {
		super.createAndSetFooterView();
		// searchFooter is created by the base class; adding it makes the grid wrap its adapter,
		// which is why getCursorAdapter unwraps it.
		mGridView.addFooterView(searchFooter);
	}

	public void invalidateListMode() {
		if( this.mGridView == null ) return;

		// Saved because setAdapter clears the checked states; it is restored at the end of the
		// method.
		int selectedItemPosition = this.mGridView.getCheckedItemPosition();

		// One column in list mode or with a status filter, otherwise three; a tablet with the
		// list-mode setting off and no filter gets three.
		this.mGridView.setNumColumns(this.isListMode() || mStatusFilter != null ? 1 : 3);
		if( this.isListMode() ) {
			this.mGridView.setPadding(0, 0, 0, 0);
		} else {
			int sidePadding =  this.mGridView.getContext().getResources().getDimensionPixelSize(R.dimen.small_content_padding);
			this.mGridView.setPadding(sidePadding, GraphicsHelper.dpToPx(this.mGridView.getContext(), 8), sidePadding, 0);
		}
		
		// Setting the adapter again makes the grid rebuild its rows, so createItemView inflates
		// the layout that matches the current mode.
		this.mGridView.setAdapter(getCursorAdapter());

		if( this.mStatusFilter != null ) {
			this.mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		}

		this.mGridView.setItemChecked(selectedItemPosition, true);
	}

	private DBOrder getOrderAtPosition(int position) {
		if( listView == null ) return null;

		// The cursor adapter returns its shared cursor, so it is moved to the requested row before
		// its mobileId is read.
		Cursor cursor = (Cursor) listView.getItemAtPosition(position);
		if( cursor != null && !cursor.isClosed() && cursor.moveToPosition(position) ) {
			int mobileIdColumnIndex = cursor.getColumnIndex("mobileId");
			// Without a mobileId column no order is found, and a click then reports null.
			if( mobileIdColumnIndex < 0) return null;

			long orderModelId = cursor.getLong(mobileIdColumnIndex);
			return DBOrder.findByMobileId(DBOrder.class, orderModelId);
		}

		return null;
	}

	@Override
	protected void onOrderItemClick(AdapterView<?> parent, int position) {
		DBOrder orderInfo = this.getOrderAtPosition(position);

		// On tablets the selection toggles and the row's checked state follows it; on phones the
		// row is never left checked and every click reports the order.
		if( ICDevice.isTablet() ) {
			this.mSelectedOrder = orderInfo == this.mSelectedOrder ? null : orderInfo;
			this.mGridView.setItemChecked(position, this.mSelectedOrder != null);
		} else {
			this.mSelectedOrder = orderInfo;
			this.mGridView.setItemChecked(position, false);
		}

		if (this.getListener() != null) {
			this.getListener().onOrderSelected(this.mSelectedOrder);
		}
	}

	private void selectOrderAtPosition(final int position) {
		if( this.getActivity() == null ) return;
		// Returns when the position is past the end; an empty list, where position 0 is not less
		// than a count of 0, selects nothing.
		if( this.listView == null || position >= this.listView.getCount() ) return;

		final ListAdapter adapter = this.listView.getAdapter();
		// The row view is built now so the posted task can pass it to performItemClick.
		final View selectedView = adapter.getView(position, null, this.listView);

		this.listView.post(new Runnable() {
			@Override
			public void run() {
				// The click runs after a post, so the cursor is checked again because it may have
				// been closed or emptied in the meantime.
				if( DBManager.isCursorInvalidOrEmpty(getCursor()) ) return;

				listView.setSelection(position);
				listView.performItemClick(selectedView, position, adapter.getItemId(position));
			}
		});
	}

	@Override
	protected CursorAdapter createCursorAdapter() {
		// Starts with no cursor; the base fragment supplies one later through changeCursor.
		return new TicketsCursorAdapter(this, this.getActivity(), null);
	}

	@Override
	public void setSearchButtonTitle(String title) {
		super.setSearchButtonTitle(title);
		if( this.mGridView != null ) {
			// Row and footer views are redrawn so the new title is shown.
			this.mGridView.invalidateViews();
		}
	}

	@Override
	protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
		// The layout is chosen when each row is inflated, which is why invalidateListMode resets
		// the adapter after the mode changes.
		int layoutId = isListMode() ? R.layout.item_order_list : R.layout.item_order_grid;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(layoutId, parent, false);

		if (mStatusFilter != null) {
			LinearLayout orderLayout = (LinearLayout) view.findViewById(R.id.layout_item_order_grid);
			// Both the row root and the inner order layout grow; the inner layout is resized only
			// when the inflated layout contains it.
			increaseHeight(view);
			if (orderLayout != null) {
				increaseHeight(orderLayout);
			}

		}

		OrderViewHolder viewHolder = new OrderViewHolder(view);

		view.setTag(viewHolder);
		return view;
	}

	private void increaseHeight(View view) {
		// With the base value of 25 this adds 50 when the delivery provider is shown and also
		// shown on pickup, and 25 otherwise.
		int heightDelta = showDeliveryProvider() && Shipping.DeliveryProvider.showDeliveryProviderOnPickup()
						? HEIGHT_INCREASE_VALUE * 2
						: HEIGHT_INCREASE_VALUE;
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height += heightDelta;
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void onFormItemValueChanged(FormItem item, Object value) {
		super.onFormItemValueChanged(item, value);
		clearListSelection();
	}
	
	public void clearListSelection() {
		// Clears the checked rows and the stored order, then reports a null selection to the
		// listener if there is one.
		if( this.mGridView != null )
			this.mGridView.clearChoices();
		this.mSelectedOrder = null;
		if (this.getListener() != null)
			this.getListener().onOrderSelected(null);
	}

	@Override
	public TicketsFragment.EventListener getListener() {
		return (TicketsFragment.EventListener)super.getListener();
	}

	public boolean isListMode() {
		// Phones always use list mode; tablets read the saved list-mode setting.
		return !ICDevice.isTablet() || Settings.getBool(SETTINGS_TICKETS_LIST_MODE_KEY);
	}

	@Override
	public void reloadSearchResults() {
		super.reloadSearchResults();

		// Broadcast after the base reload, carrying the main and on-hold date filters currently in
		// use.
		Intent intent = new Intent("ORDERS_RELOADED");
		intent.putExtra("ORDERS_DATE_FILTER_EXTRAS", getMainDateFilter());
		intent.putExtra("ORDERS_ON_HOLD_DATE_FILTER_EXTRAS", getOnHoldDateFilter());
		BroadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onShippingProgressRequested(DBOrder orderInfo, boolean isNextStatus) {
		TicketsFragment.EventListener listener = getListener();
		if (listener != null) {
			listener.onOrderStatusChanged(orderInfo, isNextStatus);
			listener.onReloadSearchData();
		}
	}

	@Override
	protected void onDataDidChange(boolean needsReload) {
		super.onDataDidChange(needsReload);

		TicketsFragment.EventListener listener = this.getListener();
		if( listener != null ) {
			listener.onDataDidChange(this);
			// A reload is requested only when the base class reports that one is needed; the
			// listener is told about the change either way.
			if (needsReload) {
				listener.onReloadSearchData();
			}
		}
	}

	public class TicketsCursorAdapter extends CursorFragment.CustomCursorAdapter {

		public TicketsCursorAdapter(CursorFragment cursorFragment, Context context, Cursor cursor) {
			super(cursorFragment, context, cursor);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);
			// Phones never reselect automatically.
			if( !ICDevice.isTablet() ) return;

			listView.post(new Runnable() {
				@Override
				public void run() {
					// && binds before ||, so this reads as (selected order exists and is deleted)
					// or a reset was requested.
					boolean needResetSelection = mSelectedOrder != null && mSelectedOrder.isDeleted || mNeedsSelectionReset;
					if (needResetSelection) {
						resetSelection();
					}
				}
			});
		}
	}
}

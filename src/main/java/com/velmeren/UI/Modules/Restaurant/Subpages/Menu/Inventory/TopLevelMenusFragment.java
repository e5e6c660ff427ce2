/*
 * Shows the top-level menus that are available right now in a horizontal single-choice list, and
 * reports the picked menu to the listener as a loaded DBMenu. getCursorRequest pairs the WHERE
 * clause built by getSearchSelection with its bound arguments, and the base CursorFragment hands
 * each resulting row to createItemView and bindView. Selection always goes through
 * updateSelection, which checks the item and then notifies the listener. It is re-run after a
 * short delay when the activity is created, and by resetSelection on resume and on menu data
 * changes. A company change recomputes mShowImages and reloads only if that flag flipped, since
 * bindView and getImageSize both read it.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.TwoWayView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TopLevelMenusFragment extends CursorFragment {
    private TwoWayView mMenusView;

    /**
     * Mirrors the current company's showCategoryAndProductImagesOnRegister flag; it starts false
     * and is changed only by updateItemImagesVisibility.
     */
    protected boolean mShowImages;

    /**
     * Sets an empty Bundle so getArguments() is non-null even when the creator passes none.
     */
    public TopLevelMenusFragment() {
        setArguments(new Bundle());
    }

    public interface EventListener extends ICFragment.EventListener {
        void onMenuSelected(DBMenu menu);
    }

    /**
     * Menu rows changed: rebuild the list and reselect the first item through resetSelection.
     */
    private BroadcastReceiver mMenusDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetSelection();
        }
    };

    /**
     * Company data changed: reload only when the images flag actually flipped, because otherwise
     * the bound items would look the same.
     */
    private BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (updateItemImagesVisibility()) {
                reloadData();
            }
        }
    };

    /**
     * Registers both receivers when observe is true and unregisters them when false, keyed by the
     * data-did-change event names of DBMenu and DBCompany.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBMenu.class), mMenusDidChangeReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyChangedReceiver);
    }

    /**
     * Returns true only when the flag changed, so callers reload just on a real change; a missing
     * current company counts as images off. For example, with mShowImages false and a company that
     * shows images, it sets the flag and returns true, and a second call returns false.
     */
    public boolean updateItemImagesVisibility() {
        DBCompany currentCompany = DBCompany.currentCompany();
        boolean showImages = (currentCompany != null && currentCompany.showCategoryAndProductImagesOnRegister);
        if (mShowImages != showImages) {
            mShowImages = showImages;
            return true;
        }
        return false;
    }

    protected int getLayoutResId() {
        return R.layout.fragment_inventory_toplevelmenus;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        // Converts the 12dp item margin to pixels; at density 2.0 this gives 24px.
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        int marginPx = (int) (12 * scale);

        mMenusView = rootView.findViewById(R.id.twoWayView);
        mMenusView.setItemMargin(marginPx);
        mMenusView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        mMenusView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                notifyListenerMenuSelectedAtIndex(position);
            }
        });

        // Reads the images flag before items are bound, so bindView and getImageSize see the
        // company setting; whether it changed is not used here.
        updateItemImagesVisibility();

        invalidateView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reselects the first menu each time the fragment comes back to the foreground.
        resetSelection();
    }

    /**
     * Pops any pushed child fragments without animation so this fragment is on top again, then
     * checks the first menu and notifies the listener.
     */
    public void resetToInitialState() {
        if (getNavigationFragment() != null) {
            getNavigationFragment().popToRootFragmentAnimated(false);
        }

        updateSelection(0, true);
    }

    public void resetSelection() {
        // Acts only when this fragment sits at index 0 of its navigation fragment's stack; without
        // a navigation fragment nothing happens.
        if (getNavigationFragment() == null || getNavigationFragment().getFragments().get(0) != this) {
            return;
        }

        // Clears the checked item before reloading so the old choice does not carry over to the
        // new rows.
        mMenusView.clearChoices();
        reloadData();

        // The 300 ms delay lets the reload land before the first row is checked; if the cursor is
        // still null, closed or has no rows, updateSelection does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSelection(0, true);
            }
        }, 300);
    }

    private void updateSelection(int position, boolean smooth) {
        // Bails out without an open cursor, because notifyListenerMenuSelectedAtIndex reads the
        // row from it.
        if (getCursor() == null || getCursor().isClosed()) {
            return;
        }

        // Rejects out-of-range positions, which also covers an empty list: position 0 with a count
        // of 0 returns here.
        if (position < 0 || position >= mMenusView.getAdapter().getCount()) {
            return;
        }

        mMenusView.setItemChecked(position, smooth);

        notifyListenerMenuSelectedAtIndex(position);
    }

    private void invalidateView() {
    }

    private void notifyListenerMenuSelectedAtIndex(int position) {
        if (getListener() == null || getCursor() == null) {
            return;
        }

        // Moves the shared cursor to the chosen row, reads its local _id and loads the full DBMenu
        // by that key, so the listener gets a model object rather than the row.
        getCursor().moveToPosition(position);
        long menuId = getCursor().getLong(getCursor().getColumnIndex("_id"));
        DBMenu menu = DBMenu.load(DBMenu.class, menuId);
        getListener().onMenuSelected(menu);
    }

    @Override
    protected CursorRequest getCursorRequest() {
        // Arguments must follow the order of the ? placeholders in getSearchSelection: first the
        // weekday bit, then the same current time in milliseconds for the eight time and date
        // checks. If today maps to no DaysOfWeek value, 0 is bound, so only menus with
        // availableByDaysOfWeek = 0 match.
        List<String> args = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        DBMenu.DaysOfWeek today = DBMenu.DaysOfWeek.fromCalendarValue(calendar.get(Calendar.DAY_OF_WEEK));
        args.add(String.valueOf(today != null ? today.getBitValue() : 0));
        String sNow = String.valueOf(now);
        for (int i = 0; i < 8; i++) {
            args.add(sNow);
        }

        String searchSelection = getSearchSelection();
        // Must include _id, menuName and imageUrl, which notifyListenerMenuSelectedAtIndex,
        // getMenuName and bindView read by column name.
        String[] projection = new String[] {
            "_id",
            "id",
            "menuName",
            "onlineOrderName",
            "availableOnPOS",
            "availableByDaysOfWeek",
            "availabilityStartTime",
            "availabilityEndTime",
            "displayOrder",
            "imageUrl",
        };

        // Rows come back sorted by displayOrder, which sets their order in the list.
        return new CursorRequest(
                DBMenu.class,
                projection,
                searchSelection,
                args.toArray(new String[args.size()]),
                "displayOrder");
    }

    /**
     * The default selection keeps only menus flagged for the POS.
     */
    protected String getSearchSelection() {
        return getSearchSelection(true);
    }

    /**
     * Matches undeleted top-level menus (parentId 0 or NULL) for today's weekday bit and the
     * current time and date, using nine placeholders in the order getCursorRequest binds them.
     * Times are compared as local HH:MM, so the stored day is ignored, while the raw stored values
     * pick the same-day or overnight branch. For example, a window from 22:00 to 02:00 passes at
     * 23:30 and at 01:00 but fails at 12:00; a same-day end is exclusive, so 09:00 to 17:00
     * excludes 17:00. Date bounds are inclusive local days.
     */
    protected String getSearchSelection(boolean availableOnPosOnly) {
        return  (availableOnPosOnly ? "availableOnPOS = 1 AND " : "") +
                "isDeleted == 0 AND " +
                "(parentId == 0 OR parentId IS NULL) AND " +
                // day of week availability
                "(availableByDaysOfWeek = 0 OR availableByDaysOfWeek & ? != 0) AND " +
                // time range: no start or end time, a same-day range containing now, or an overnight range containing now
                "(availabilityStartTime is null OR " +
                    "availabilityEndTime is null OR " +
                    "(" +
                    "availabilityEndTime >= availabilityStartTime AND " +
                    "time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime')) <= time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime')) AND " +
                    "time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) > time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))" +
                    ") OR (" +
                    "availabilityEndTime < availabilityStartTime AND " +
                    "(time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime')) <= time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime')) OR " +
                    "time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) > time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))" +
                    ")" +
                    ")" +
                ") AND " +
                // only a start time: it must not be later than now
                "(availabilityStartTime is null OR " +
                    "availabilityEndTime is not null OR " +
                    "time(strftime('%H:%M', availabilityStartTime / 1000, 'unixepoch', 'localtime')) <= time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))" +
                ") AND " +
                // only an end time: it must be later than now
                "(availabilityEndTime is null OR " +
                    "availabilityStartTime is not null OR " +
                    "time(strftime('%H:%M', availabilityEndTime / 1000, 'unixepoch', 'localtime')) > time(strftime('%H:%M', ? / 1000, 'unixepoch', 'localtime'))" +
                ") AND " +
                // start date is not in the future
                "(availabilityStartDate is null OR " +
                "date(strftime('%Y-%m-%d', availabilityStartDate / 1000, 'unixepoch', 'localtime')) <= date(strftime('%Y-%m-%d', ? / 1000, 'unixepoch', 'localtime'))) AND " +
                // end date is not in the past
                "(availabilityEndDate is null OR " +
                "date(strftime('%Y-%m-%d', availabilityEndDate / 1000, 'unixepoch', 'localtime')) >= date(strftime('%Y-%m-%d', ? / 1000, 'unixepoch', 'localtime')))";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Posted with a delay, so it runs 200 ms after super.onActivityCreated below even though
        // it is scheduled first; unlike resetSelection, it does not check the navigation stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSelection(0, true);
            }
        }, 200);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void setupAdapter() {
        // Keeps the current adapter while the list reports a selected position; only with no
        // selection (-1) does the base class set it up.
        if (mMenusView.getSelectedItemPosition() >= 0) {
            return;
        }

        super.setupAdapter();
    }

    @Override
    protected AdapterView getAdapterView() {
        return mMenusView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_inventory_category, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        RelativeLayout itemLayout = (RelativeLayout)view.findViewById(R.id.categoryImageBorder);
        TextView imageOverlayText = (TextView)view.findViewById(R.id.imageTextOverlay);
        NetworkImageView imageView = (NetworkImageView)view.findViewById(R.id.categoryImageView);
        TextView textView = (TextView)view.findViewById(R.id.titleTextView);
        View topSpace = view.findViewById(R.id.topSpace);
        
        String name = getMenuName(cursor);
        String imageURL = cursor.getString(cursor.getColumnIndex("imageUrl"));
        
        // Clears any image left from a recycled view before deciding whether to load a new one.
        imageView.setImageUrl(null, null);
        
        textView.setText(name);
        
        // With images, the overlay shows a placeholder made from the name in the large font;
        // without images, it shows the name itself in the medium font in place of the hidden
        // title.
        int textDimenResId = mShowImages ? R.dimen.fixed_large_font_size : R.dimen.fixed_medium_font_size;

        imageOverlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textDimenResId));
        imageOverlayText.setText(mShowImages ? DBProductService.placeholderFromName(name) : name);
        
        // A real image URL replaces the placeholder text; without a URL the placeholder stays over
        // the empty image.
        if (mShowImages && imageURL != null) {
            imageView.setImageUrl(imageURL, ImageLoadingManager.getImageLoader());
            imageOverlayText.setText(null);
        }
        
        // The spacer, image and title all follow the images flag, so in text-only mode the overlay
        // text is the only one of these left showing.
        topSpace.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        imageView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        textView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);
        
        // Makes the bordered item square, with getImageSize pixels per side.
        int simensions = getImageSize();
        
        ViewGroup.LayoutParams layoutParams = itemLayout.getLayoutParams();
        layoutParams.height = simensions;
        layoutParams.width = simensions;
        itemLayout.setLayoutParams(layoutParams);
    }

    /**
     * Reads menuName from the current row; bindView uses it for both the title and the overlay.
     */
    protected String getMenuName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("menuName"));
    }

    /**
     * Side length in pixels is 86dp with images and 110dp without; at density 1.5 that is 129px or
     * 165px.
     */
    protected int getImageSize() {
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        int baseSize = mShowImages ? 86 : 110;
        return (int) (baseSize * scale);
    }

    /**
     * Narrows the base listener; a listener that does not implement EventListener makes this cast
     * throw ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }
}

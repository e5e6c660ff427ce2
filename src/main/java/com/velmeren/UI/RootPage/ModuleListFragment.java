/*
 * Builds the root page's side list: one row per visible module, then at most one log-out or
 * sign-out row, and keeps it in step with app-wide broadcasts. Rows are built lazily into a cached
 * list. The inner adapter reads that list, and it is dropped and rebuilt when permissions, the
 * company or customer-display data change. Each row holds its own badge count. Receivers add to or
 * replace these counts on the UI thread, and a changed count makes the adapter redraw. Receivers
 * are registered in onResume and removed in onPause, and row clicks are passed to a listener set
 * by the host.
 */
package com.velmeren.UI.RootPage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.IntentActionsGroup;
import com.velmeren.Helpers.Intents.IntentExtras;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.FontCache;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModuleListFragment extends ListFragment {

    /**
     * Intent extra keys read by the badge-count receiver: the module type id, the count, and
     * whether the count is added to the current badge (the default) or replaces it.
     */
    public static final String BADGES_COUNT = "BADGES_COUNT";
    public static final String MODULE_TYPE = "MODULE_TYPE";
    public static final String IS_INCREMENTAL = "IS_INCREMENTAL";

    /**
     * The first action is sent by broadcastNewList with the list under the "modules" extra; the
     * second is the action the badge-count receiver observes.
     */
    public static final String MODULE_LIST_DID_CHANGE = "MODULE_LIST_DID_CHANGE";
    public static final String MODULE_BADGES_COUNT_DID_CHANGE = "MODULE_BADGES_COUNT_DID_CHANGE";

    /**
     * Cap on the number drawn in a badge; a stored count of 150 is shown as 99.
     */
    public static final long MAX_DISPLAYED_BADGES_COUNT = 99;

    /**
     * Bundle key for the activated row, written only when a row is activated.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Row cache filled by getListItems; null means the next read rebuilds it, which
     * invalidateModuleList forces.
     */
    private List<ListItem> mListItems;
    /**
     * Saved in onCreateView and used by the adapter to inflate rows, so rows can only be drawn
     * after the view exists.
     */
    private LayoutInflater mInflater;
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Current registration state, so setObservingBroadcasts registers or unregisters only on a
     * real change.
     */
    private boolean mIsObservingBroadcasts;

    private EventListener mListener;

    /**
     * Rebuilds the rows when permissions, company or customer-display data change. It broadcasts
     * the new module list only when List.equals finds it differs from the list read before the
     * rebuild, element by element and in order.
     */
    private BroadcastReceiver mModulesRelatedDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            // When the fragment is detached there is no activity and so no UI thread to post to,
            // and the broadcast is ignored.
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    List<Module> oldModuleList = getModulesInList();
                    invalidateModuleList();
                    List<Module> newModuleList = getModulesInList();

                    if (!oldModuleList.equals(newModuleList)) {
                        broadcastNewList(newModuleList);
                    }
                }
            });
        }
    };

    private BroadcastReceiver mBadgesCountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            int moduleTypeId = intent.getIntExtra(MODULE_TYPE, 0);
            long badgesCount = intent.getLongExtra(BADGES_COUNT, 0);
            boolean isIncremental = intent.getBooleanExtra(IS_INCREMENTAL, true);

            // A missing module id, or an incremental zero, would change nothing, so the receiver
            // returns early. A non-incremental zero still passes and clears the badge.
            if (moduleTypeId <= 0 || (badgesCount == 0 && isIncremental)) {
                return;
            }

            Module.Type moduleType = Module.Type.fromId(moduleTypeId);
            // The broadcast's type goes through Module.getTypeForCompany so it matches the types
            // stored on the rows.
            final ListItem registerItem = getListItemWithModuleType(Module.getTypeForCompany(moduleType));
            if (registerItem != null) {
                // The sum is computed on the broadcast thread and applied on the UI thread. A
                // badge of 3 with an incremental 2 becomes 5; with a non-incremental 2 it becomes
                // 2.
                final long newValue = isIncremental ?
                        registerItem.getBadgesCount() + badgesCount :
                        badgesCount;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerItem.setBadgesCount(newValue);
                    }
                });
            }
        }
    };

    /**
     * Adds the downloaded walk-in count to the register row's badge. updateBadgeCountForModuleType
     * skips it while the register module is the current one.
     */
    private BroadcastReceiver mWalkInDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer entityCount = IntentExtras.getInt("ENTITY_COUNT", intent);
            updateBadgeCountForModuleType(Module.getTypeForCompany(Module.Type.REGISTER), entityCount);
        }
    };

    /**
     * Splits downloaded bookings between the boarding and booking badges by looking the ids up in
     * the local database.
     */
    private BroadcastReceiver mBookingDownloadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Integer entityCount = IntentExtras.getInt("ENTITY_COUNT", intent);
            ArrayList<Integer> entityIds = intent.getIntegerArrayListExtra("ENTITY_IDS");
            // Without ids no split is possible, so the whole count goes to the booking badge.
            if (entityIds == null || entityIds.isEmpty()) {
                updateBadgeCountForModuleType(Module.getTypeForCompany(Module.Type.BOOKING), entityCount);
                return;
            }

            // One "?" per id, e.g. three ids give "?, ?, ?", so the ids are bound as query
            // arguments.
            String placeholders = TextUtils.join(", ", Collections.nCopies(entityIds.size(), "?"));
            Integer boardingTypeCount = new Select().from(DBBooking.class)
                    .where("id IN (" + placeholders + ")", entityIds.toArray())
                    .and("typeId = ?", DBBooking.Type.Boarding.getId())
                    .count();
            if (boardingTypeCount > 0) {
                updateBadgeCountForModuleType(Module.getTypeForCompany(Module.Type.BOARDING), boardingTypeCount);
            }
            // The remainder goes to booking: ENTITY_COUNT 5 with 2 boarding rows adds 2 to
            // boarding and 3 to booking.
            updateBadgeCountForModuleType(Module.getTypeForCompany(Module.Type.BOOKING), entityCount - boardingTypeCount);
        }
    };

    /**
     * Registered only on tablets (see setObservingBroadcasts). It refreshes the profile row's name
     * on the UI thread.
     */
    private BroadcastReceiver mCurrentUserDidSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    invalidateCurrentUserData();
                }
            });
        }
    };

    /**
     * Adds badgesCount to the matching row on the UI thread. Booking and boarding rows are always
     * updated. Any other row is left unchanged while its module is RootActivity's current module.
     * A null count, no matching row, or a detached fragment does nothing.
     */
    private void updateBadgeCountForModuleType(Module.Type moduleType, final Integer badgesCount) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final ListItem registerItem = getListItemWithModuleType(moduleType);
        if (registerItem != null && badgesCount != null) {
            ListItem selectedListItem = getSelectedListItem();
            if (moduleType == Module.getTypeForCompany(Module.Type.BOOKING) ||
                    moduleType == Module.getTypeForCompany(Module.Type.BOARDING) ||
                    !registerItem.equals(selectedListItem)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        registerItem.setBadgesCount(registerItem.getBadgesCount() + badgesCount);
                    }
                });
            }
        }
    }

    /**
     * Returns the first MODULE row whose module has the given type; callers treat a null result as
     * no such row.
     */
    private ListItem getListItemWithModuleType(final Module.Type moduleType) {
        return ListHelper.firstOrDefault(getListItems(), new ListHelper.ItemDelegate<ListItem, Boolean>() {
            @Override
            public Boolean getItem(ListItem listItem) {
                return (listItem.type == ListItem.Type.MODULE) &&
                        (listItem.module != null) &&
                        (listItem.module.type == moduleType);
            }
        });
    }

    /**
     * Null unless the host is a RootActivity whose current module has a row in this list.
     */
    private ListItem getSelectedListItem() {
        ListItem selectedItem = null;

        Activity activity = getActivity();
        if (activity instanceof RootActivity) {
            Module currentModule = ((RootActivity)activity).getCurrentModule();
            if (currentModule != null) {
                selectedItem = getListItemWithModuleType(currentModule.type);
            }
        }

        return selectedItem;
    }

    /**
     * Static, so any code can announce a new list. The cast throws ClassCastException if the
     * list's class is not Serializable.
     */
    public static void broadcastNewList(List<Module> list) {
        Log.v("new modules", list.toString());
        Intent intent = new Intent(MODULE_LIST_DID_CHANGE);
        intent.putExtra("modules", (Serializable)list);
        BroadcastManager.sendBroadcast(intent);
    }

    private void invalidateCurrentUserData() {
        DBCustomer currentUser = DBEmployee.getCurrentUser();
        if (currentUser != null) {
            // Only the first row is checked. The name is written into descriptionKey, which the
            // adapter shows as the row text.
            ListItem listItem = getListItems().get(0);
            if (listItem.module != null && listItem.module.type == Module.Type.USER_PROFILE) {
                listItem.descriptionKey = currentUser.getFullName();
            }

            getListView().invalidateViews();
        }
    }

    /**
     * Drops the cached rows, reloads enabled modules, redraws, and re-checks the previously
     * checked module by type, so the selection follows the module even if its position moves.
     */
    public void invalidateModuleList() {
        if (getView() == null || getListView() == null) {
            return;
        }

        // The checked position and the module list are read before the reload, so the index refers
        // to the old list.
        int checkedItemPosition = getListView().getCheckedItemPosition();
        List<Module> moduleList = getModulesInList();
        Module selectedModule = null;

        // obtain the module for the selected row, if exists.
        if ((checkedItemPosition != ListView.INVALID_POSITION) &&
                (checkedItemPosition < moduleList.size())) {
            try {
                selectedModule = moduleList.get(checkedItemPosition);
            } catch (Exception ex) {
                // A failed lookup is logged rather than thrown and leaves no module to re-check.
                LogManager.log(ex);
            }
        }

        // reset the module list.
        this.mListItems = null;
        Module.reloadEnabledModules();

        ((IconAdapter) getListAdapter()).notifyDataSetChanged();
        getListView().invalidateViews();
        // If the selected module was at position 2 and an earlier module disappeared, it is
        // re-checked at 1; if it is gone, checkItemForModule gets null.
        checkItemForModule(selectedModule);
    }

    /**
     * May stay null; clicks then only change the checked row.
     */
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up module changes missed while the fragment was paused.
        invalidateModuleList();
        setObservingBroadcasts(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Badge broadcasts sent while paused are not applied.
        setObservingBroadcasts(false);
    }

    /**
     * Implemented by the host to act on clicks on module, profile and exit rows.
     */
    interface EventListener {
        void onModuleSelected(Module module);
        void onUserProfile();
        void onLogOut();
        void onSignOut();
    }

    /**
     * Row i below this list's size belongs to module i; onListItemClick and checkItemForModule
     * depend on that.
     */
    public List<Module> getModulesInList() {
        return Module.getVisibleModulesList();
    }

    public List<ListItem> getListItems() {
        if (mListItems != null) {
            return mListItems;
        }

        List<Module> moduleList = getModulesInList();
        mListItems = new ArrayList<>();

        for (Module module : moduleList) {
            String description = module.getDescriptionKey();
            // The profile row shows the current employee's full name instead of the module's
            // description key when a current user exists.
            if (module.type == Module.getTypeForCompany(Module.Type.USER_PROFILE)) {
                DBEmployee user = DBEmployee.getCurrentUser();
                if (user != null) {
                    description = user.getFullName();
                }
            }
            ListItem item = new ListItem(description, module.iconResourceId, module);
            mListItems.add(item);
        }

        DBCompany company = DBCompany.currentCompany();
        boolean signOutEnabled = (company != null && company.isSignOutEnabled());

        // The exit row is added only when the current user has mapped permissions and either the
        // company enables sign-out or the user holds permission 407.
        if (DBEmployee.hasMappedPermissionsForCurrentUser()
                && (signOutEnabled || DBEmployee.hasPermissionForCurrentUser(407))) {
            mListItems.add(createLogOutItem(signOutEnabled));
        }

        return mListItems;
    }

    /**
     * Builds the exit row: sign-out gives a SIGN_OUT row with the lock glyph, otherwise a LOG_OUT
     * row with the exit glyph. descriptionKey here holds already-localized text.
     */
    public ListItem createLogOutItem(boolean signOutEnabled) {
        ListItem.Type type = signOutEnabled ?
                ListItem.Type.SIGN_OUT :
                ListItem.Type.LOG_OUT;

        int titleResId = signOutEnabled ? R.string.sign_out : R.string.log_out;
        int iconId = signOutEnabled ? com.velmeren.isskit.R.string.ic_lock : com.velmeren.isskit.R.string.ic_exit_to_app;
        return new ModuleListFragment.ListItem(LocalizationManager.getString(titleResId), iconId, type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view exists; the adapter reads rows lazily through getListItems.
        setListAdapter(new IconAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        setActivateOnItemClick(true);
        // Rows are drawn without dividers.
        getListView().setDividerHeight(0);

        // Restoring goes through setActivatedPosition, which also replays a click, so the listener
        // is told about the restored row again.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {

        super.onListItemClick(listView, view, position, id);

        List<Module> moduleList = getModulesInList();
        ListItem itemClicked = getListItems().get(position);

        // With 4 modules, positions 0–3 are module rows and 4 is the exit row.
        if (position >= moduleList.size()) {
            // log out or sign out has been clicked.
            if (mListener != null) {
                if (itemClicked.type == ListItem.Type.LOG_OUT) {
                    mListener.onLogOut();
                }
                if (itemClicked.type == ListItem.Type.SIGN_OUT) {
                    mListener.onSignOut();
                }
            }
            return;
        }

        if (mListener != null) {
            // The profile row calls onUserProfile instead of onModuleSelected.
            if (itemClicked.module.type == Module.getTypeForCompany(Module.Type.USER_PROFILE)) {
                mListener.onUserProfile();
            } else {
                mListener.onModuleSelected(moduleList.get(position));
            }
        }
    }

    /**
     * Checks the row of the first module with the same type and returns its position, or
     * INVALID_POSITION for null or no match. Matching by type lets a reloaded Module instance
     * still match.
     */
    public int checkItemForModule(Module moduleToCheck) {
        if (moduleToCheck == null) {
            getListView().setItemChecked(ListView.INVALID_POSITION, true);
            return ListView.INVALID_POSITION;
        }

        List<Module> moduleList = getModulesInList();
        int selectedPosition = ListView.INVALID_POSITION;

        for (int position = 0; position < moduleList.size(); position++) {
            Module moduleInLoop = moduleList.get(position);
            if (moduleInLoop.type == moduleToCheck.type) {
                selectedPosition = position;
                break;
            }
        }

        getListView().setItemChecked(selectedPosition, true);

        return selectedPosition;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mActivatedPosition changes only through setActivatedPosition; ordinary clicks do not
        // update it.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Registering and unregistering pass the same action sets, which only differ by the flag, so
     * each receiver is removed from exactly what it was added to.
     */
    public void setObservingBroadcasts(boolean observingBroadcasts) {
        if (observingBroadcasts == mIsObservingBroadcasts) {
            return;
        }

        mIsObservingBroadcasts = observingBroadcasts;

        // The module-list receiver hears the permission-change group, company and customer-display
        // data changes, and company switches.
        IntentActionsGroup actionsGroup = new IntentActionsGroup();
        actionsGroup.addActions(IntentActionsGroup.USER_ACCESS_PERMISSION_CHANGE_GROUP);
        actionsGroup.addActions(SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                SyncableEntity.getDataDidChangeEventName(DBCustomerDisplay.class),
                "COMPANY_DID_SWITCH_EVENT");
        BroadcastManager.observeBroadcasts(observingBroadcasts, mModulesRelatedDataDidChangeReceiver, actionsGroup.toArray());
        BroadcastManager.observeBroadcasts(observingBroadcasts, mBadgesCountChangedReceiver, MODULE_BADGES_COUNT_DID_CHANGE);
        BroadcastManager.observeBroadcast(observingBroadcasts,
                SyncableEntity.getDataDidChangeEventName(DBWalkInCustomer.class), mWalkInDownloadedReceiver);
        BroadcastManager.observeBroadcast(observingBroadcasts,
                SyncableEntity.getDataDidChangeEventName(DBBooking.class), mBookingDownloadedReceiver);
        // The user-switch receiver is tied to tablets; on unregister the flag is false, so the
        // result is false either way.
        BroadcastManager.observeBroadcast(observingBroadcasts && ICDevice.isTablet(),
                "USER_DID_SWITCH_ON_DEVICE_EVENT", mCurrentUserDidSwitchReceiver);
    }

    /**
     * Single choice mode lets setItemChecked and getCheckedItemPosition track one row.
     */
    private void setActivateOnItemClick(boolean activateOnItemClick) {
        ListView listView = getListView();

        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        listView.setChoiceMode(
                activateOnItemClick
                        ? AbsListView.CHOICE_MODE_SINGLE
                        : AbsListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row. Any other position is checked and a
     * click with id 0 is replayed, so the listener acts on it.
     */
    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
            onListItemClick(getListView(), getView(), position, 0);
        }

        mActivatedPosition = position;
    }

    /**
     * One row: a module row or an exit row. It holds its badge count and notifies its listener
     * when the count changes.
     */
    public static class ListItem {

        public interface EventListener {
            void onBadgeCountChanged(ModuleListFragment.ListItem item, long newCount);
        }

        public enum Type {
            MODULE,
            SIGN_OUT,
            LOG_OUT
        }

        /**
         * Shown as-is by the adapter; it may hold a key, a user's name or localized text.
         */
        public String descriptionKey;
        public int iconResourceId;
        public Type type;
        public Module module;

        private EventListener mListener;
        /**
         * Zero means the badge is hidden.
         */
        private long mBadgesCount = 0;

        public ListItem(String descriptionKey, int iconResourceId, Type type) {
            this.descriptionKey = descriptionKey;
            this.iconResourceId = iconResourceId;
            this.type = type;
        }

        public ListItem(String descriptionKey, int iconResourceId, Module module) {
            this.descriptionKey = descriptionKey;
            this.iconResourceId = iconResourceId;
            this.type = Type.MODULE;
            this.module = module;
        }

        /**
         * The listener fires only on an actual change; setting 3 over 3 stays silent and causes no
         * redraw.
         */
        public void setBadgesCount(long badgesCount) {
            long previousCount = mBadgesCount;
            mBadgesCount = badgesCount;

            if (previousCount != badgesCount && mListener != null) {
                mListener.onBadgeCountChanged(this, getBadgesCount());
            }
        }

        public long getBadgesCount() {
            return mBadgesCount;
        }

        /**
         * Holds one listener; the adapter replaces it each time the row is drawn.
         */
        public void setListener(EventListener listener) {
            mListener = listener;
        }
    }

    /**
     * Reads the fragment's cached rows directly, so clearing mListItems and notifying is enough to
     * rebuild the list.
     */
    class IconAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getListItems().size();
        }

        @Override
        public Object getItem(int position) {
            return getListItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions and change when rows are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views already hold a ViewHolder in their tag; only new ones are inflated.
            if (convertView == null) {
                convertView = inflateViews();
            }

            ViewHolder mHolder = (ViewHolder) convertView.getTag();
            ListItem item = getListItems().get(position);

            FontCache.TypeFaceName iconTypeface = FontCache.TypeFaceName.FONT_MATERIAL;
            // The boarding glyph comes from a different icon font than the rest.
            if (item.module != null && item.module.type == Module.Type.BOARDING) {
                iconTypeface = FontCache.TypeFaceName.FONT_AWESOME_SOLID;
            }

            mHolder.mIcon.setIcon(item.iconResourceId, iconTypeface);
            mHolder.mName.setText(item.descriptionKey);
            updateBadgesCount(mHolder.mBadge, item.getBadgesCount());

            // Re-registered on every draw, so a count change on any drawn row redraws the whole
            // list.
            item.setListener(new ListItem.EventListener() {
                @Override
                public void onBadgeCountChanged(ModuleListFragment.ListItem item, long newCount) {
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        /**
         * The badge view's tag keeps the count it last showed. It shakes only when a nonzero count
         * differs from that: going from 2 to 5 shakes, drawing 5 again does not. A count of zero
         * hides the badge.
         */
        private void updateBadgesCount(TextView badge, long badgesCount) {
            badge.setVisibility(badgesCount == 0 ? View.GONE : View.VISIBLE);

            Object oldValue = badge.getTag();
            // A fresh view has no tag and counts as 0, so its first nonzero count shakes.
            long previousCount = oldValue != null ? (long)oldValue : 0;

            if (badgesCount != 0 && badgesCount != previousCount) {
                badge.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            }

            // A count of 120 is drawn as "99".
            badge.setText(String.valueOf(Math.min(badgesCount, MAX_DISPLAYED_BADGES_COUNT)));
            badge.setTag(badgesCount);
        }

        /**
         * Inflated without a parent. The holder is stored in the tag so recycled rows skip
         * findViewById.
         */
        private View inflateViews() {
            View convertView = mInflater.inflate(R.layout.list_item_module, null);
            ViewHolder mHolder = new ViewHolder();
            mHolder.mIcon = (MaterialGlyphView) convertView.findViewById(R.id.iconView);
            mHolder.mName = (TextView) convertView.findViewById(R.id.textView);
            mHolder.mBadge = (TextView) convertView.findViewById(R.id.badge1);
            convertView.setTag(mHolder);

            return convertView;
        }

        public class ViewHolder {
            public MaterialGlyphView mIcon;
            public TextView mName;
            public TextView mBadge;
        }
    }
}

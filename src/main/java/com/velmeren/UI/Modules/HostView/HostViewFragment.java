/*
 * Draws a room selector and the selected room's floor plan from the restaurant rows in the
 * database. reload() rebuilds the room tabs and then calls drawTables(), which places each table
 * in a FrameLayout by its margins, so positions are absolute offsets in dp. mRoomId holds the
 * selected room and survives reloads. Reloads run on view creation, on activation, on a tab tap
 * and on any change broadcast for tables or rooms. A tap on a table goes to openTable().
 */
package com.velmeren.UI.Modules.HostView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.DB.Models.Restaurant.DBRestaurantRoom;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.Helpers.Intents.ActivateModuleIntentBuilder;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.HostView.Views.HatchedView;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import java.util.List;

/**
 * Table View for the host of a full-service restaurant: the floor plan of each room with its
 * tables at their positions. A free table is plain; a seated one is coloured and hatched. A tap
 * on a seated table opens its order in the Restaurant module, on a free one a new order.
 */
public class HostViewFragment extends ModuleDetailFragment {
    private LinearLayout mRoomsTabs;
    private FrameLayout mFloorLayout;
    /**
     * Stays null until a room exists. Once set, it is kept across reloads and tab rebuilds.
     */
    private Integer mRoomId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_host_view, container, false);
        getNavigationItem().setTitle(R.string.app_name_table_view);
        mRoomsTabs = view.findViewById(R.id.rooms_tabs_layout);
        mFloorLayout = view.findViewById(R.id.floor_layout);
        reload();
        return view;
    }

    @Override
    public void onActivated() {
        super.onActivated();
        reload();
    }

    @Override
    protected void observeBroadcasts(boolean enable) {
        super.observeBroadcasts(enable);
        // A change to either table objects or rooms triggers a full reload, because the tabs and
        // the tables both come from the database.
        BroadcastManager.observeBroadcasts(enable, mTablesChangedReceiver,
                SyncableEntity.getDataDidChangeEventName(DBRestaurantObject.class),
                SyncableEntity.getDataDidChangeEventName(DBRestaurantRoom.class));
    }

    private final BroadcastReceiver mTablesChangedReceiver = new UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            reload();
        }
    };

    private void reload() {
        // Activation or a change broadcast can arrive before onCreateView has found the views; in
        // that case there is nothing to draw.
        if (mFloorLayout == null) return;
        List<DBRestaurantRoom> rooms = new Select().from(DBRestaurantRoom.class)
                .where("isDeleted = 0").orderBy("displayOrder").execute();
        mRoomsTabs.removeAllViews();
        // Only an unset selection falls back to the first room in display order. With no rooms,
        // mRoomId stays null and drawTables leaves the floor empty.
        if (mRoomId == null && !rooms.isEmpty()) mRoomId = rooms.get(0).id;
        for (DBRestaurantRoom room : rooms) {
            TextView tab = new TextView(mFloorLayout.getContext());
            tab.setText(room.name);
            tab.setPadding(24, 16, 24, 16);
            tab.setSelected(room.id.equals(mRoomId));
            tab.setTextColor(room.id.equals(mRoomId) ? Color.BLACK : Color.GRAY);
            // A tab tap only changes the selection and reloads. The reload rebuilds the tabs,
            // which moves the highlight.
            tab.setOnClickListener(v -> {
                mRoomId = room.id;
                reload();
            });
            mRoomsTabs.addView(tab);
        }
        drawTables();
    }

    private void drawTables() {
        mFloorLayout.removeAllViews();
        if (mRoomId == null) return;
        List<DBRestaurantObject> tables = new Select().from(DBRestaurantObject.class)
                .where("isDeleted = 0")
                .and("roomId = ?", mRoomId)
                .execute();
        Context context = mFloorLayout.getContext();
        for (DBRestaurantObject table : tables) {
            // A missing size defaults to 80 dp and a missing position to 0. A table with no
            // geometry is therefore drawn 80×80 dp in the floor's top-left corner. Every value is
            // converted from dp to pixels.
            int width = GraphicsHelper.dpToPx(context, (float) (table.width == null ? 80 : table.width));
            int height = GraphicsHelper.dpToPx(context, (float) (table.height == null ? 80 : table.height));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = GraphicsHelper.dpToPx(context, (float) (table.positionX == null ? 0 : table.positionX));
            params.topMargin = GraphicsHelper.dpToPx(context, (float) (table.positionY == null ? 0 : table.positionY));

            FrameLayout tableView = new FrameLayout(context);
            // An object with no type counts as a table. Any other type is drawn grey and gets no
            // click listener below.
            boolean isTable = table.tableType == null || table.tableType == DBRestaurantObject.Type.Table.getId();
            // Seated means a table with a known status other than Available; a null status counts
            // as free.
            boolean isSeated = isTable && table.status != null && table.status != DBRestaurantObject.Status.Available;

            HatchedView background = new HatchedView(context);
            background.setDrawHash(isSeated);
            // The colour checks run in this order: non-table, then BillPrinted, then seated, then
            // free. A BillPrinted table is also seated, so it is hatched but takes the BillPrinted
            // colour.
            background.setBackgroundColor(!isTable ? Color.LTGRAY
                    : table.status == DBRestaurantObject.Status.BillPrinted ? Color.rgb(255, 224, 178)
                    : isSeated ? Color.rgb(255, 205, 210) : Color.rgb(200, 230, 201));
            // Both children fill the table view. The name is added second, so it draws over the
            // background.
            tableView.addView(background, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView name = new TextView(context);
            // When the capacity is known it follows the name in brackets, for example "T4 (6)".
            name.setText(table.capacity == null ? table.name : String.format("%s (%d)", table.name, table.capacity));
            name.setTextColor(Color.BLACK);
            name.setGravity(Gravity.CENTER);
            tableView.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (isTable) {
                tableView.setOnClickListener(v -> openTable(table));
            }
            mFloorLayout.addView(tableView, params);
        }
    }

    private void openTable(DBRestaurantObject table) {
        // With no order id, or no local order for that id, order stays null. The table itself is
        // then sent, exactly as for a free table.
        DBOrder order = table.orderMobileId == null ? null : SyncableEntity.findByMobileId(DBOrder.class, table.orderMobileId);
        ActivateModuleIntentBuilder intent = IntentBuilder.activateModule(Module.Type.RESTAURANT);
        if (order != null) {
            intent.putUserInfo("order", order);
        } else {
            intent.putUserInfo("table", table);
        }
        intent.broadcast();
    }
}

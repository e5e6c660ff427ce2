/*
 * Lists message templates from the database through a cursor. The rows are templates not marked
 * deleted whose type id is the messages type, sorted by display order. The CursorFragment base is
 * given the query, the list view, an adapter and the code that creates and binds each row, which
 * shows the template's name. On a tap, the row's _id is read from the cursor and the full template
 * model is loaded by that id. The model is passed to the listener, and the tap is ignored if there
 * is no listener, no usable cursor or no such row.
 */
package com.velmeren.UI.Modules.Customers.Detail.Messages;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class MessageTemplatesFragment extends CursorFragment {

    /**
     * Assigned in onCreateView and returned as the base class's adapter view, so it is null until
     * the view has been created.
     */
    private ListView listView;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onTemplateSelected(DBMessageTemplates template);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_templates_list, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(mOnItemClickListener);
        return view;
    }

    /*
     * CursorFragment
     */

    @Override
    protected CursorRequest getCursorRequest() {
        // The single ? is bound to the Messages type id as a string, and rows come in displayOrder
        // order. Templates with isDeleted nonzero, or of any other type, never appear.
        return new CursorRequest(DBMessageTemplates.class, "isDeleted == 0 and typeId = ?", new String[]{String.valueOf(DBMessageTemplates.Type.Messages.getId())}, "displayOrder");
    }

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new CustomCursorAdapter(this, getActivity(), null);
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // The parent supplies layout parameters only; with attachToRoot false, the row is returned
        // unattached for the adapter to place.
        return LayoutInflater.from(context).inflate(R.layout.item_message_templates_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        TextView templateNameTextView = (TextView) view.findViewById(R.id.item_text_view);
        // Needs the query result to contain a templateName column, which is looked up by name on
        // every bind.
        String mailTemplate = cursor.getString(cursor.getColumnIndex("templateName"));
        templateNameTextView.setText(mailTemplate);
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Checked first so no database load is done when nobody would receive the result.
            if (getListener() == null) {
                return;
            }

            Cursor cursor = getCursor();
            // With no cursor, or a closed one, the list data can no longer be read, so the tap is
            // ignored.
            if (cursor == null || cursor.isClosed()) {
                return;
            }

            // The list position is used directly as the cursor row; for example, tapping the third
            // row moves to row 2 and reads that row's _id.
            cursor.moveToPosition(position);
            long templateId = cursor.getLong(cursor.getColumnIndex("_id"));
            // ActiveAndroid's Model.load gives null when no row has this id, for example if it was
            // removed after the list was queried, and then nothing is reported.
            DBMessageTemplates mailTemplate = Model.load(DBMessageTemplates.class, templateId);
            if (mailTemplate != null) {
                if (getListener() != null) {
                    getListener().onTemplateSelected(mailTemplate);
                }
            }
        }
    };
}

package com.velmeren.Syncronization.Specific;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.Models.DBCustomerNote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the customer notes that bookings refer to (through their note maps) but the database
 * lacks (POST v1/customer/notes {"ids":[...]}). With none missing it does nothing.
 */
public class MissingNotesGetTask extends SpecialGetTask {

    public MissingNotesGetTask() {
        super(Method.POST, "v1/customer/notes", new HashMap<String, Object>(), DBCustomerNote.class);
        addEnabler(() -> {
            Object ids = getParams().get("ids");
            return ids instanceof List && !((List<?>) ids).isEmpty();
        });
    }

    @Override
    protected void prepareEntities() {
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = ActiveAndroid.rawQuery("SELECT DISTINCT customerNoteId FROM DBBookingCustomerNoteMap WHERE customerNoteId IS NOT NULL "
                + "AND customerNoteId NOT IN (SELECT id FROM DBCustomerNote WHERE id IS NOT NULL)", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        getParams().put("ids", ids);
    }
}

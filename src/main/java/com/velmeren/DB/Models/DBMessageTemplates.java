/*
 * Keeps reusable text templates in a synced ActiveAndroid table, each tagged with a numeric type
 * id taken from Type. Lookups return the non-deleted templates of one type ordered by
 * displayOrder, optionally narrowed to one template name. A blank unsaved template with a
 * localised "custom" name can be made for user-written text.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.R;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

@Table(name = "DBMessageTemplates", id = "_id")
public class DBMessageTemplates extends SyncableEntity {

    public enum Type {
        Messages(1),
        CashDrawer(2);

        private final int id;

        public int getId()
        {
            return this.id;
        }

        private Type(int id){
            this.id = id;
        }
    }

    @Column
    public Integer displayOrder;

    @Column
    public String templateName;

    @Column
    public String content;

    @Column
    public int typeId;

    public DBMessageTemplates() {
        super();
    }

    public DBMessageTemplates(String templateName, String content, Integer displayOrder, int typeId) {
        this.templateName = templateName;
        this.content = content;
        this.displayOrder = displayOrder;
        this.typeId = typeId;
    }

    public DBMessageTemplates(String templateName, String content, Integer displayOrder, Type type) {
        this(templateName, content, displayOrder, type.getId());
    }

    /**
     * Never returns null; a null query result becomes an empty list.
     */
    public static List<DBMessageTemplates> getAll(Type type) {
        List<DBMessageTemplates> templates = getAll(type, null);
        return (templates == null) ? new ArrayList<>() : templates;
    }

    /**
     * type must be non-null because its id is bound into the query; a null templateName means no
     * name filter.
     */
    public static List<DBMessageTemplates> getAll(Type type, String templateName) {
        From query = new Select()
                .from(DBMessageTemplates.class)
                .where("isDeleted = 0")
                .and("typeId = ?", type.getId())
                .orderBy("displayOrder");

        if (templateName != null) {
            query = query.and("templateName = ?", templateName);
        }

        return query.execute();
    }

    @Override
    public String toString() {
        // Shows only the template name, or empty text when it is unset, so a list of templates
        // displays their names.
        return templateName == null ? "" : templateName;
    }

    /**
     * The template is not saved and its typeId stays 0, which matches neither Type id.
     */
    public static DBMessageTemplates createEmptyCustomTemplate() {
        DBMessageTemplates template = new DBMessageTemplates();
        template.templateName = LocalizationManager.getString(R.string.custom);
        return template;
    }
}

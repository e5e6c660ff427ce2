package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBQuestionnaireQuestion", id = "_id")
public class DBQuestionnaireQuestion extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String question;

    @Column
    public Integer questionGroup;

    @Column
    public Integer questionTypeId;

    @Column
    public Integer displayOrder;

    @Column
    public boolean showOnReceipt;

    @Column
    public String textOnReceipt;

    /**
     * What a question is asked for: a booking (answers keyed by the booking's oneServiceUId) or a
     * walk-in check-in (keyed by the check-in's id).
     */
    public enum Group {
        Booking(1),
        Walkin(2);

        private final int id;

        Group(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}

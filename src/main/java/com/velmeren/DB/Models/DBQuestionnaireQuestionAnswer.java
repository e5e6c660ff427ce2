/*
 * A selectable option of a questionnaire question, ordered by displayOrder.
 * DBQuestionnaireAnswer.questionAnswerId points here when no free text was given.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBQuestionnaireQuestionAnswer", id = "_id")
public class DBQuestionnaireQuestionAnswer extends SyncableEntity {
    @Column
    public Integer questionId;

    @Column
    public String answer;

    @Column
    public Integer displayOrder;
}

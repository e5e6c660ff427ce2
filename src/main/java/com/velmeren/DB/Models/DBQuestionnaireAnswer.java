/*
 * Holds a customer's answers to questionnaire questions, keyed by question group and the booking
 * or check-in key in groupId. answersExist and getCustomerAnswers both return nothing for an empty
 * key, without querying. getCustomerAnswers orders answers by their question and, for receipts,
 * filters and relabels them by the question's receipt settings. getAnswerText resolves each
 * answer's text, from free text or from the chosen option row.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBQuestionnaireAnswer", id = "_id")
public class DBQuestionnaireAnswer extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public Integer customerId;

    @Column
    public Long customerMobileId;

    @Column
    public Integer questionId;

    @Column
    public Integer questionAnswerId;

    @Column
    public String answer;

    @Column
    public Integer questionGroup;

    /**
     * The booking or check-in key as text, matched against the groupId argument of both lookups.
     */
    @Column
    public String groupId;

    @Column
    public Date createdOn;

    /**
     * A question and the customer's answer, as shown and printed.
     */
    public static class CustomerAnswer {
        // The local row of the answer.
        public final Long id;
        public final String question;
        public final String answer;

        public CustomerAnswer(Long id, String question, String answer) {
            this.id = id;
            this.question = question;
            this.answer = answer;
        }
    }

    /**
     * True only when an undeleted answer exists for this group and key; a null or empty key gives
     * false.
     */
    public static boolean answersExist(DBQuestionnaireQuestion.Group group, String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return false;
        }
        return new Select().from(DBQuestionnaireAnswer.class)
                .where("isDeleted = 0")
                .and("questionGroup = ?", group.getId())
                .and("groupId = ?", groupId)
                .exists();
    }

    /**
     * The answers given for the booking or check-in, in question order. For a receipt, only the
     * questions shown on receipts, under their receipt text when they have one.
     */
    public static List<CustomerAnswer> getCustomerAnswers(DBQuestionnaireQuestion.Group group, String groupId, boolean forReceipt) {
        List<CustomerAnswer> result = new ArrayList<>();
        if (TextUtils.isEmpty(groupId)) {
            return result;
        }
        // The inner join exists only to sort by the question's displayOrder, then its id. An
        // answer whose questionId matches no question row is dropped here.
        List<DBQuestionnaireAnswer> answers = new Select("DBQuestionnaireAnswer.*").from(DBQuestionnaireAnswer.class)
                .innerJoin(DBQuestionnaireQuestion.class).on("DBQuestionnaireQuestion.id = DBQuestionnaireAnswer.questionId")
                .where("DBQuestionnaireAnswer.isDeleted = 0")
                .and("DBQuestionnaireAnswer.questionGroup = ?", group.getId())
                .and("DBQuestionnaireAnswer.groupId = ?", groupId)
                .orderBy("DBQuestionnaireQuestion.displayOrder, DBQuestionnaireQuestion.id")
                .execute();
        for (DBQuestionnaireAnswer answer : answers) {
            // The question is loaded again per answer to read its receipt flags; an answer whose
            // question can't be found is skipped rather than shown without a label.
            DBQuestionnaireQuestion question = findById(DBQuestionnaireQuestion.class, answer.questionId);
            if (question == null || (forReceipt && !question.showOnReceipt)) continue;
            // Example: with forReceipt true and textOnReceipt "Allergies", the line reads
            // "Allergies". An empty textOnReceipt, or forReceipt false, uses the question text.
            String questionText = forReceipt && !TextUtils.isEmpty(question.textOnReceipt) ? question.textOnReceipt : question.question;
            result.add(new CustomerAnswer(answer.getId(), questionText, answer.getAnswerText()));
        }
        return result;
    }

    /**
     * The free-text answer, else the text of the chosen option.
     */
    public String getAnswerText() {
        // Free text wins even when an option id is also set. With no option id the stored answer
        // comes back as is, even if it is empty or null.
        if (!TextUtils.isEmpty(answer) || questionAnswerId == null) {
            return answer;
        }
        // Returns null when the option row can't be found.
        DBQuestionnaireQuestionAnswer option = findById(DBQuestionnaireQuestionAnswer.class, questionAnswerId);
        return option == null ? null : option.answer;
    }
}

package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBQuestionnaireQuestion;
import com.velmeren.DB.Models.DBQuestionnaireAnswer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Downloads the questionnaire answers of booking or walk-in groups (POST
 * customers/questionAnswers/get {"groupType", "groupIds":[...]}, answered with the list). With no
 * group ids it does nothing.
 */
public class CustomerAnswersDownloadTask extends SpecialGetTask {

    public CustomerAnswersDownloadTask(DBQuestionnaireQuestion.Group group, List<String> groupIds) {
        super(Method.POST, "customers/questionAnswers/get", new HashMap<String, Object>(), DBQuestionnaireAnswer.class);
        getParams().put("groupType", group.name());
        setGroupIds(groupIds);
        addEnabler(() -> {
            Object ids = getParams().get("groupIds");
            return ids instanceof List && !((List<?>) ids).isEmpty();
        });
    }

    public void setGroupIds(List<String> groupIds) {
        getParams().put("groupIds", groupIds != null ? new ArrayList<>(groupIds) : null);
    }
}

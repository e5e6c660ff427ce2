package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.isskit.Synchronization.StandardGetTask;

import java.util.Map;

/**
 * Downloads the location's settings of the customer form fields.
 */
public class FormCustomizationSettingsGetTask extends StandardGetTask {

    public FormCustomizationSettingsGetTask(Map<String, Object> params) {
        super("location/formCustomization", params, DBFormFieldSettings.class);
    }
}

/*
 * Builds the form for composing a booking notification, with a phone picker, a template picker and
 * a message field. The host passes in the booking, starting message, phone list and preferred
 * phone through the setters before the view is created. onCreateView then fills the template list,
 * picks a starting template and message, and sets up the phone and message fields. Choosing
 * another template rewrites the message from that template's content filled in with booking data.
 * The getters read the live field values and return "" or null before the view exists.
 */
package com.velmeren.UI.Modules.Booking.SendNotificationPopup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingStatusAttributes;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBMessageTemplates;
import com.velmeren.Helpers.Input.MessageInputHelper;
import com.velmeren.Helpers.TextWatcher.BaseTextWatcher;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

public class BookingSendNotificationFragment extends FormFragment {
    private OptionFormItem mPhonesOptionItem;
    private OptionFormItem mTemplatesOptionItem;
    private TextInputFormItem mMessageTextItem;
    private TextView mMessageInfoTextView;
    private DBBooking mBooking;

    /**
     * Starting text; when empty, onCreateView falls back to a named template. It also keeps the
     * last template-generated text.
     */
    private String mMessage = "";
    private List<DBCustomer.PhoneInfo> mPhoneList = new ArrayList<>();

    private DBCustomer.PhoneInfo mPreferredPhone;


    public void setBooking(DBBooking booking) {
        mBooking = booking;
    }

    /**
     * Reads the live field, not mMessage, so user edits are included; before onCreateView the
     * field is null and "" is returned.
     */
    public String getMessage() {
        if (mMessageTextItem == null) {
            return "";
        }
        return mMessageTextItem.getValue();
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public List<DBCustomer.PhoneInfo> getPhoneList() {
        return mPhoneList;
    }

    public void setPhoneList(List<DBCustomer.PhoneInfo> phoneList) {
        mPhoneList = phoneList;
    }

    /**
     * Returns only the phone string of the selected PhoneInfo, or null when the view is not built
     * or nothing is selected; the popup sends nothing in that case.
     */
    public String getSelectedPhone() {
        if (mPhonesOptionItem == null) {
            return null;
        }

        DBCustomer.PhoneInfo phoneInfo = (DBCustomer.PhoneInfo) mPhonesOptionItem.getValue();
        return phoneInfo != null ? phoneInfo.phone : null;
    }

    public void setPreferredPhone(DBCustomer.PhoneInfo preferredPhone) {
        mPreferredPhone = preferredPhone;
    }

    public DBCustomer.PhoneInfo getPreferredPhone() {
        return mPreferredPhone;
    }

    public BookingSendNotificationFragment() {}

    // lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_booking_send_notification, container, false);

        mPhonesOptionItem = (OptionFormItem) view.findViewById(R.id.phones_option_item);
        mTemplatesOptionItem = (OptionFormItem) view.findViewById(R.id.templates_option_item);
        mMessageTextItem = (TextInputFormItem) view.findViewById(R.id.message_text_item);
        mMessageInfoTextView = (TextView) view.findViewById(R.id.message_info_text_view);

        List<DBMessageTemplates> messageTemplatesList = DBMessageTemplates.getAll(DBMessageTemplates.Type.Messages);
        DBMessageTemplates selectedTemplate;

        // Caller-supplied text wins: it is wrapped in a new template titled with the
        // booking-status string and put first in the list, so the picker can show it as selected.
        if (!TextUtils.isEmpty(mMessage)) {
            selectedTemplate = new DBMessageTemplates(LocalizationManager.getString(R.string.booking_status_template),
                    mMessage, 0, DBMessageTemplates.Type.Messages);
            messageTemplatesList.add(0, selectedTemplate);
        } else {
            // Otherwise the first template named "rabies" (case ignored) is selected and its
            // content is expanded against the booking; if none matches, the message stays empty
            // and no template is selected.
            selectedTemplate = ListHelper.firstOrDefault(messageTemplatesList,
                    dbMessageTemplates -> "rabies".equalsIgnoreCase(dbMessageTemplates.templateName));

            if (selectedTemplate != null) {
                mMessage = DBBookingStatusAttributes.parseNotificationText(mBooking, selectedTemplate.content);
            }
        }

        // Options are set before the value so that the chosen template is one of the listed
        // models.
        mTemplatesOptionItem.setOptionsModels(messageTemplatesList);

        if (selectedTemplate != null) {
            mTemplatesOptionItem.setValue(selectedTemplate);
        }

        // Phones are set up first, then the message field, whose initial value is applied only
        // after its text watcher is attached.
        initializePhoneView();
        initializeMessageView();

        return view;
    }

    private void initializeMessageView() {
        // An empty message fails validation, which stops the popup's send button.
        mMessageTextItem.addValidator(new NonEmptyStringValidator());
        mMessageTextItem.setEnableLengthHint(true);
        // Characters allowed in SMS messages
        mMessageTextItem.setValueFilterPattern("A-Za-z0-9 \\r\\n@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\u00d8\u00f8\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9!\"#$%&'()*+,\\-./:;<=>?\u00a1\u00c4\u00d6\u00d1\u00dc\u00a7\u00bf\u00e4\u00f6\u00f1\u00fc\u00e0^{}\\\\\\[~\\]|\u20ac");
        // On every edit the info label is recomputed from the current text by
        // MessageInputHelper.setSmsMessageInfo.
        mMessageTextItem.getEditText().addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                MessageInputHelper.setSmsMessageInfo(s, new TextView[]{mMessageInfoTextView});
            }
        });

        // Set after the watcher is attached, so the info label already reflects the starting text.
        mMessageTextItem.setValue(mMessage);
    }


    private void initializePhoneView() {
        // With this validator, a null selection fails validation, for example when no preferred
        // phone was given and the user picks none.
        mPhonesOptionItem.addValidator(new NonEmptyObjectValidator());
        mPhonesOptionItem.setOptionsModels(getPhoneList());
        mPhonesOptionItem.setValue(getPreferredPhone());
    }

    // events
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // Only template changes are handled here. The chosen template's content is expanded with
        // booking data and replaces whatever the user had typed.
        if (formItem == mTemplatesOptionItem) {
            DBMessageTemplates messageTemplates = (DBMessageTemplates) mTemplatesOptionItem.getValue();
            if (messageTemplates != null) {
                mMessage = DBBookingStatusAttributes.parseNotificationText(mBooking, messageTemplates.content);
                mMessageTextItem.setValue(mMessage);
            }
        }
    }
}

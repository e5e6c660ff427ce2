/*
 * Produces SMS-related label text: a message-count description with a bold part, and a character
 * counter, both formatted through `LocalizationManager`. Also holds the allowed character class
 * and the forbidden-character pattern that the input filter helpers use.
 */
package com.velmeren.Helpers.Input;

import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.widget.TextView;

import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.regex.Pattern;

public class MessageInputHelper {
    public static final String GSM_CHARACTERS_SET = "A-Za-z0-9 \\r\\n@£$¥èéùìòÇØøÅåΔ_ΦΓΛΩΠΨΣΘΞÆæßÉ!\"#$%&'()*+,\\-./:;<=>?¡ÄÖÑÜ§¿äöñüà^{}\\\\\\[~\\]|€";
    public static final int ONE_SMS_LENGTH = 160;
    public static final int MMS_COST = 3;
    public static final int MAX_ALLOWED_SMS_CHARACTER_LIMIT = 400;
    /**
     * The negated class matches any single character outside the set, so replacing matches with ""
     * deletes every such character.
     */
    public static final Pattern FORBIDDEN_CHARS_PATTERN =  Pattern.compile("[^" + GSM_CHARACTERS_SET + "]");

    public static void setSmsMessageInfo(CharSequence message, TextView... counterViews) {
        setSmsMessageInfo(message, 0, counterViews);
    }

    /**
     * Any image count above zero forces the fixed `MMS_COST` of 3, regardless of the text. Null or
     * empty text gives 0. Otherwise the count is element 0 of `SmsMessage.calculateLength`, the
     * number of SMS parts; for example, 161 GSM characters need 2 parts.
     */
    public static void setSmsMessageInfo(CharSequence message, int imagesCount, TextView... counterViews) {
        // With no views to update, the string and span work is skipped.
        if (counterViews.length == 0) {
            return;
        }
        int smsCount;
        if (imagesCount > 0) {
            smsCount = MMS_COST;
        } else {
            if (message == null || message.length() == 0) {
                smsCount = 0;
            } else {
                int[] segments = SmsMessage.calculateLength(message, false);
                smsCount = segments[0];
            }
        }
        String textToBold = LocalizationManager.getString(R.string.message_content_description, smsCount);
        String boldSpanText = LocalizationManager.getString(R.string.message_content_description_pattern, smsCount);
        SpannableString messageInfo = SpannableKt.createBoldSpanText(textToBold, boldSpanText);
        // The same spannable is shown on every non-null view passed in.
        for (TextView view : counterViews) {
            if (view != null) {
                view.setText(messageInfo);
            }
        }
    }

    /**
     * Each counter type carries the format string resource used to build its text.
     */
    public enum CounterType {
        Counter(R.string.message_counter_pattern), InForm(R.string.message_count_characters_pattern);
        private final int resId;
        CounterType(int resId) {
            this.resId = resId;
        }
    }

    public static void setCounterValue(CharSequence messageText, TextView counterView, CounterType counterType) {
        setCounterValue(messageText, counterView, counterType, MAX_ALLOWED_SMS_CHARACTER_LIMIT);
    }

    /**
     * `charCount` is the raw character length, not the number of SMS parts, and null text counts
     * as 0. `Counter` formats both the count and `maxCharKey` (400 by default), for example 12 and
     * 400. `InForm` formats only the count.
     */
    public static void setCounterValue(CharSequence messageText, TextView counterView, CounterType counterType, int maxCharKey) {
        if (counterView == null || counterType == null) {
            return;
        }
        int charCount = 0;
        if (messageText != null) {
            charCount =  messageText.length();
        }
        String counterValue = "";
        switch (counterType) {
            case Counter:
                counterValue = LocalizationManager.getString(counterType.resId, charCount, maxCharKey);
                break;
            case InForm:
                counterValue = LocalizationManager.getString(counterType.resId, charCount);
                break;
        }
        counterView.setText(counterValue);
    }
}

/*
 * show builds the popup with the required age and the callback. Verify turns the typed text into a
 * date with parseDate and the age on today with ageOn. For an unreadable date or a buyer who is
 * too young, it writes the error into the popup and stays open. Otherwise it dismisses and passes
 * the verification info to onSuccess. Cancel dismisses and calls onError with null. The two static
 * helpers do not touch the view.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Asks the cashier for the buyer's date of birth (from the ID) before an age-restricted item is
 * sold; the buyer must be at least the item's age.
 */
public class AgeVerificationPopupFragment extends PopupFragment {

    /**
     * The minimum age in whole years, set only through show.
     */
    private int mAgeRestriction;
    private Callback<DBOrder.AgeVerificationInfo> mCallback;

    private EditText mDateOfBirthEditText;
    private TextView mErrorTextView;

    /**
     * Callers use this factory, so the age and callback are set before the view is created and
     * read in onCreateView.
     */
    public static AgeVerificationPopupFragment show(FragmentManager fragmentManager, int ageRestriction, Callback<DBOrder.AgeVerificationInfo> callback) {
        AgeVerificationPopupFragment popup = new AgeVerificationPopupFragment();
        popup.mAgeRestriction = ageRestriction;
        popup.mCallback = callback;
        popup.show(fragmentManager, AgeVerificationPopupFragment.class.getName());
        return popup;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.5f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_age_verification, container, false);

        TextView titleTextView = view.findViewById(R.id.title_text_view);
        mDateOfBirthEditText = view.findViewById(R.id.date_of_birth_edit_text);
        mErrorTextView = view.findViewById(R.id.error_text_view);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button verifyButton = view.findViewById(R.id.verify_button);

        titleTextView.setText(LocalizationManager.getString(R.string.register_age_verification_format, mAgeRestriction));
        // A null error tells the callback that the cashier cancelled rather than that verification
        // failed.
        cancelButton.setOnClickListener(v -> {
            dismiss();
            if (mCallback != null) {
                mCallback.onError(null);
            }
        });
        verifyButton.setOnClickListener(v -> verify());
        return view;
    }

    private void verify() {
        // Reads the text as typed; parseDate trims it.
        Date dateOfBirth = parseDate(mDateOfBirthEditText.getText().toString());
        if (dateOfBirth == null) {
            mErrorTextView.setText(R.string.register_age_verification_invalid_date);
            return;
        }

        int age = ageOn(dateOfBirth, new Date());
        // Example: with a restriction of 18, an age of 17 shows the too-young message with 17 and
        // the popup stays open; an age of exactly 18 passes.
        if (age < mAgeRestriction) {
            mErrorTextView.setText(LocalizationManager.getString(R.string.register_age_verification_too_young_format, age));
            return;
        }

        DBOrder.AgeVerificationInfo info = new DBOrder.AgeVerificationInfo();
        info.verifiedAge = age;
        // Records the age, the signed-in user as the verifier, and the parsed date of birth.
        info.verifiedBy = UserSession.getInstance().getCurrentUserId();
        info.dateOfBirth = dateOfBirth;

        dismiss();
        if (mCallback != null) {
            mCallback.onSuccess(info);
        }
    }

    /**
     * "yyyy-MM-dd" or "MM/dd/yyyy"; null when it is neither.
     */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // The patterns are tried in order and the first one that parses wins; non-lenient parsing
        // rejects impossible values such as month 13 or day 30 in February.
        for (String pattern : new String[]{"yyyy-MM-dd", "MM/dd/yyyy"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                Date date = format.parse(text.trim());
                Calendar parsed = Calendar.getInstance();
                parsed.setTime(date);
                // Rejects years below 1000. Example: "01/02/99" parses with the "MM/dd/yyyy"
                // pattern as year 99 and is rejected, so the result is null.
                if (parsed.get(Calendar.YEAR) >= 1000) {
                    return date;
                }
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /**
     * Full years between the date of birth and the day.
     */
    static int ageOn(Date dateOfBirth, Date day) {
        // Both calendars use the default time zone. Only year, month and day are compared, so the
        // time of day does not matter.
        Calendar birth = Calendar.getInstance();
        birth.setTime(dateOfBirth);
        Calendar now = Calendar.getInstance();
        now.setTime(day);

        // Example: born on the 15th of month 6, checked on the 14th of month 6 eighteen years
        // later, gives 18 minus 1, which is 17; a day later it gives 18.
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        boolean birthdayNotYet = now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH);
        if (birthdayNotYet) {
            age--;
        }
        return age;
    }
}

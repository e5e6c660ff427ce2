/*
 * Static helpers that turn raw values into display text and manage the app's time zone. Formatting
 * helpers reduce input to digits or word characters and build phone, card, address, date and
 * duration strings. Masking goes through maskString; for phones it calls redactPhoneNumber, which
 * formats the number again before starring digits. Resource lookups fall back to an empty string.
 * Time zone code lazily loads a supported-zone list from an asset and maps any zone onto that
 * list. It caches the device's mapped zone until resetCache, and reports each device time zone
 * change attempt to the pending callbacks.
 */
package com.velmeren.isskit.Helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.R;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static methods rely on getApplicationContext() and getActivity() from the base class, so
 * they only work once that base has a context or activity to hand out.
 */
public class LocalizationManager extends ActivityManagerBase {
    /**
     * Extra key under which checkDeviceTimeZone puts the new zone ID on the TIME_ZONE_UPDATE
     * broadcast.
     */
    public static final String TIME_ZONE_ID_KEY = "timeZone";
    public static final String TIME_ZONE_UPDATE = "TIME_ZONE_UPDATE";

    /**
     * Matches runs of non-digits, so removing them keeps only digits: "+1 (555) 010-0123" becomes
     * "15550100123" and "555-0100 ext 12" becomes "555010012".
     */
    private static final String NUMERIC_STRING_REGEX = "\\D+";
    /**
     * Matches runs of non-word characters, so letters, digits and underscores survive: "555-0100
     * ext 12" becomes "5550100ext12".
     */
    private static final String REMOVE_FORMATTING_REGEX = "[\\W]+";

    /**
     * Filled once by getTimeZoneInfosCache and never cleared, not even by resetCache.
     */
    private static ArrayList<TimeZoneInfo> sTimeZoneInfosCache = null;
    /**
     * Device zone mapped onto the supported list; set lazily by getCurrentTimeZoneInfo and cleared
     * by resetCache.
     */
    private static TimeZoneInfo sCurrentTimeZoneInfo = null;
    /**
     * Held only so onTimeZoneUpdateError can log which zone was requested; reset to null after
     * every attempt.
     */
    private static TimeZone sLastRequestedTimeZone = null;
    /**
     * Callbacks waiting for the outcome of a time zone change. As a set, the same callback added
     * twice is notified once, and every entry is cleared after each success or error.
     */
    private static HashSet<Callback<TimeZone>> sCallbacks = new HashSet<>();

    /**
     * Returns null after logging when the package lookup fails; the public getters below turn that
     * null into "unknown" or 0.
     */
    private static PackageInfo getPackageInfo() {
        Context context = getApplicationContext();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogManager.log(e);
        }

        return packageInfo;
    }

    private static Resources getResources() {
        return getApplicationContext().getResources();
    }

    public static String getAppVersion() {
        PackageInfo packageInfo = getPackageInfo();
        return (packageInfo != null) ? packageInfo.versionName : "unknown";
    }

    public static int getAppBuild() {
        PackageInfo packageInfo = getPackageInfo();
        return (packageInfo != null) ? packageInfo.versionCode : 0;
    }

    public static long getLastApkUpdateDate() {
        PackageInfo packageInfo = getPackageInfo();
        return (packageInfo != null) ? packageInfo.lastUpdateTime : 0;
    }

    /**
     * Each getString and getQuantityString overload returns "" instead of throwing when resources
     * are unavailable or the ID is missing. Callers cannot tell a missing string from an empty
     * one.
     */
    public static String getString(int resId) {
        try {
            return (getResources() != null) ? getResources().getString(resId) : "";
        }
        catch (Resources.NotFoundException | NullPointerException ex) {
            return "";
        }
    }

    public static String getString(int resId, Object... formatArgs) {
        try {
            return (getResources() != null) ? getResources().getString(resId, formatArgs) : "";
        }
        catch (Resources.NotFoundException | NullPointerException ex) {
            return "";
        }
    }

    public static String getQuantityString(int resId, int quantity) {
        try {
            return (getResources() != null) ? getResources().getQuantityString(resId, quantity) : "";
        }
        catch (Resources.NotFoundException | NullPointerException ex) {
            return "";
        }
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        try {
            return (getResources() != null) ? getResources().getQuantityString(resId, quantity, formatArgs) : "";
        }
        catch (Resources.NotFoundException | NullPointerException ex) {
            return "";
        }
    }

    public static String currentCountryTwoLetterIsoCode = "US";

    /**
     * Null or empty input is returned as is. Otherwise non-digits are dropped before dashes are
     * inserted.
     */
    public static String formatCardNumber(String creditCardNumber) {
        if (TextUtils.isEmpty(creditCardNumber)) {
            return creditCardNumber;
        }

        String numericString = getNumericString(creditCardNumber);

        // Insert a dash after every group of four digits.
        for (int i = 4; i < numericString.length(); i+=4+1) {
            // The step is five because each inserted dash shifts later digits right by one. For 16
            // digits, dashes go in at 4, 9 and 14, giving 1234-5678-1234-5678. The loop stops once
            // i reaches the length, so 8 digits give 1234-5678 with no trailing dash.
            numericString = new StringBuffer(numericString).insert(i, "-").toString();
        }

        return numericString;
    }

    /**
     * Default call is without applying mask, use explicit call if you need to apply mask.
     *
     * @param phone Any phone number.
     * @return Formatted phone number.
     */
    public static String formatPhoneNumber(String phone) {
        return formatPhoneNumber(phone, false);
    }

    public static String formatPhoneNumber(String phone, boolean applyMask) {
        return formatPhoneNumber(phone, applyMask, null);
    }

    /**
     * Formats phone, optionally applying mask.
     *
     * @param phone Any phone number, returns passed phone if it is empty.
     * @param applyMask   Also masking/redacting the phone, example: (***) ***-0123.
     * @param phoneCountryCode Two letters country code used for validating the number, can be null.
     * @return Formatted phone number.
     */
    public static String formatPhoneNumber(String phone, boolean applyMask, String phoneCountryCode) {
        if (TextUtils.isEmpty(phone)) {
            return phone;
        }

        String phoneDigits = getNumericString(phone);
        String result;

        // Fewer than nine digits, such as a local seven-digit number, are formatted from the
        // digits alone. Longer numbers are handed to ICPhoneNumber in their raw form, with the
        // optional country code.
        if (phoneDigits.length() < 9) {
            // Just reformat the digits provided.
            result = PhoneNumberUtils.formatNumber(phoneDigits);
        } else {
            result = new ICPhoneNumber(phone, phoneCountryCode).toDisplayString();
        }

        if (!applyMask) {
            return result;
        }

        // Masking works on the already formatted text, and redactPhoneNumber formats it once more
        // before starring digits.
        return maskString(result, MaskBehavior.Phone);
    }

    public static String formatEmail(String email, boolean applyMask) {
        if (TextUtils.isEmpty(email) || !applyMask) {
            return email;
        }

        return maskString(email, MaskBehavior.Email);
    }

    public static String formatBirthday(Date dateOfBirth, boolean applyMask) {
        // The asterisks in the pattern are not format letters, so they print literally in place of
        // the year. Locale.US fixes the month names whatever the device language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(applyMask ? "MMM dd, ****" : "MMM dd, yyyy", Locale.US);
        String birthday = dateFormat.format(dateOfBirth);

        if (applyMask) {
            return birthday;
        }

        // The unmasked form appends the age from DateUtil, as in "Mar 05, 1990 (age text)". The
        // masked form omits the age because the age would give away the year.
        return String.format("%s (%s)", birthday, DateUtil.getFormattedAge(dateOfBirth));
    }

    public static String formatAddress(String address, String city,
                                       String state, String zip, String country) {

        return formatAddress(false, true,
                address, city, state, zip, country);
    }

    public static String formatAddress(boolean applyMask, boolean useCompactFormat,
                                       String address, String city,
                                       String state, String zip, String country) {
        // Compact mode puts everything on one line joined with ", ". The other mode uses newlines
        // and spaces inside the parts and joins them with an empty separator. With every field
        // present, compact gives "1 Main St, Springfield, IL, 62701, US", and the long form gives
        // "1 Main St", then "Springfield IL 62701" on the next line, then "US". Empty fields are
        // skipped in both modes.
        String separator = useCompactFormat ? "" : "\n";
        List<String> addressParts = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            addressParts.add((applyMask ? "**********" : address) + separator);
        }

        if (!TextUtils.isEmpty(city)) {
            addressParts.add(city);
        }

        if (!TextUtils.isEmpty(state)) {
            addressParts.add(useCompactFormat ? state : " " + state + " ");
        }

        if (!TextUtils.isEmpty(zip)) {
            addressParts.add(useCompactFormat ? zip : zip + "\n");
        }

        if (!TextUtils.isEmpty(country)) {
            addressParts.add(country);
        }

        if (addressParts.isEmpty()) {
            return "";
        }

        return ListHelper.join(addressParts, useCompactFormat ? ", " : "");
    }

    public static String getNumericString(String phone) {
        return removeFormatting(phone, NUMERIC_STRING_REGEX);
    }

    public static String removeFormatting(String phone) {
        return removeFormatting(phone, REMOVE_FORMATTING_REGEX);
    }

    /**
     * Null or empty input yields "" rather than null, so callers can chain string calls on the
     * result.
     */
    private static String removeFormatting(String phone, String regex) {
        return TextUtils.isEmpty(phone)
                ? ""
                : phone.replaceAll(regex, "");
    }

    /**
     * @param phone Phone number to redact.
     * @return String with masked digits except the last four characters
     * Ex. Input: "(555) 010-0123"
     * Output: "(***) ***-0123"
     */
    public static String redactPhoneNumber(String phone) {
        phone = formatPhoneNumber(phone);

        if (TextUtils.isEmpty(phone)) {
            return phone;
        }

        // Stars every digit followed by at least four more characters of any kind, so the last
        // four characters stay visible. In "(555) 010-0123" the 0 before the dash is still starred
        // because "-012" follows it.
        return phone.replaceAll("\\d(?=.{4})", "*");
    }

    /**
     * @param token Token to redact.
     * @param numberOfCharacters Number of leading characters to keep.
     * @return The first n characters followed by "****"
     */
    public static String redactToken(String token, int numberOfCharacters) {
        // A length at or below numberOfCharacters keeps the whole token, so "abc" with 5 still
        // becomes "abc****". Longer tokens are cut: "abcdef12" with 3 becomes "abc****".
        if (TextUtils.isEmpty(token)) return "<empty token>";

        String leadingCharacters = token;

        if (token.length() > numberOfCharacters) {
            leadingCharacters = token.substring(0, numberOfCharacters);
        }

        return String.format("%s****", leadingCharacters);
    }

    /**
     * Gets a string with repeated white space removed (converted to single space) and leading/trailing white space trimmed.
     *
     * @param targetString String to normalize.
     * @return Passed in string without repeated white space and leading/trailing white space.
     */
    private static String normalizeWhiteSpace(String targetString) {
        if (TextUtils.isEmpty(targetString)) {
            return "";
        }

        // Trimming first keeps the collapse from leaving a single space at either end.
        targetString = targetString.trim();
        return targetString.replaceAll("\\s+", " ");
    }

    public static String removeSubstring(String substringToRemove, String targetString) {
        if (TextUtils.isEmpty(targetString)) {
            return "";
        }

        if (TextUtils.isEmpty(substringToRemove)) {
            return targetString;
        }

        // remove ignores the case and then we normalize whitespace.
        targetString = targetString.replaceAll("(?i)" + Pattern.quote(substringToRemove), "");
        return normalizeWhiteSpace(targetString);
    }

    public static String ellipsize(String text, int length) {
        // The ellipsis is appended after the cut, so a truncated result is length + 1 characters
        // long.
        return (text.length() > length) ? text.substring(0, length) + '\u2026' : text;
    }

    public static String formatDate(Date date, int flags) {
        if (date == null) return null;

        // Uses the application context, so the date style follows the device locale and 12/24-hour
        // setting.
        return DateUtils.formatDateTime(getApplicationContext(),
                date.getTime(),
                flags                        // Flags
        );
    }

    public static String getFormattedDate() {
        return getFormattedDate(new Date());
    }

    public static String getFormattedDate(Date date) {
        return formatDate(date,
                DateUtils.FORMAT_SHOW_YEAR   // Year
                        | DateUtils.FORMAT_SHOW_DATE // Date
                        | DateUtils.FORMAT_NUMERIC_DATE // Numeric date
                        | DateUtils.FORMAT_SHOW_TIME
        );                       // Show time
    }

    /**
     * Formats duration in String and classifies it in terms of days, hours and minutes
     *
     * @param durationInMillis Duration in milliseconds.
     * @return Formatted duration
     */
    public static String formatDuration(long durationInMillis) {
        Context context = getApplicationContext();
        final int millisecondsInAnHour = 3600000;
        final int millisecondsInADay = 86400000;
        StringBuilder durationString = new StringBuilder();
        // Whole days are taken first and their milliseconds subtracted, then hours, then minutes;
        // seconds are dropped. 90061000 ms is 1 day, leaving 3661000, which is 1 hour, leaving
        // 61000, which is 1 minute. The result always ends with a space, and the minutes part is
        // written even when it is 0.
        int days = (int) (durationInMillis / millisecondsInADay);
        if (days > 0) {
            durationString.append(days).append(" ");
            durationString.append(context.getResources().getQuantityString(R.plurals.days, days)).append(" ");
            durationInMillis = durationInMillis - ((long) days * millisecondsInADay);
        }

        int hours = (int) (durationInMillis / millisecondsInAnHour);
        if (hours > 0) {
            durationString.append(hours).append(" ");
            durationString.append(context.getResources().getQuantityString(R.plurals.hours, hours)).append(" ");
            durationInMillis = durationInMillis - (hours * millisecondsInAnHour);
        }

        int minutes = (int) (durationInMillis / 60000);
        durationString.append(minutes).append(" ");
        durationString.append(context.getResources().getQuantityString(R.plurals.minutes, minutes)).append(" ");

        return durationString.toString();
    }

    public static boolean validateEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        // The whole string must match, so surrounding text or spaces make it fail.
        return pattern.matcher(email).matches();
    }

    public static boolean validatePhone(String phone) {
        // Formatting is stripped first, so only the digits are tested against the platform phone
        // pattern.
        String numericPhone = getNumericString(phone);
        Matcher matcher = Patterns.PHONE.matcher(numericPhone);
        return matcher.matches();
    }

    public static String convertToLargeImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        } else {
            // Replaces every occurrence of "small" anywhere in the URL, not only in a size
            // segment.
            return url.replace("small", "large");
        }
    }

    public static String getSafeString(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        } else {
            return text.trim();
        }
    }

    public static String convertToInitial(String text) {
        String name = LocalizationManager.getSafeString(text);
        // Leading whitespace is trimmed before the first character is taken, so "  smith" becomes
        // "S.", while empty or blank input gives "".
        return TextUtils.isEmpty(name) ? name : String.format("%s.", name.substring(0, 1).toUpperCase());
    }


    public static double convertMetersToMiles(double distanceInMeters) {
        // 1609.344 meters is one international mile, so 3218.688 meters gives 2.0.
        return distanceInMeters / 1609.344;
    }

    private static String maskString(String originalString, MaskBehavior behavior) {
        if (TextUtils.isEmpty(originalString)) {
            return originalString;
        }

        switch (behavior) {
            case Phone:
                return LocalizationManager.redactPhoneNumber(originalString);
            case Email:
                int atSignLocation = originalString.indexOf('@');

                if (atSignLocation == -1) {
                    return originalString;
                }

                int startMaskLocation = atSignLocation - 4;

                return originalString.substring(0, startMaskLocation > 0 ? startMaskLocation : 0) + "****" + originalString.substring(atSignLocation);
            case LastName:
                return LocalizationManager.convertToInitial(originalString);
        }

        return originalString;
    }

    public enum MaskBehavior {
        LastName, Email, Phone;
    }

    public static boolean isTimeDiffersFromDevice(String companyTimeString) {
        // The device time is formatted and parsed with the same formatter as the company time, so
        // both share its precision and time zone handling. Any parse failure, including null
        // input, counts as a difference.
        SimpleDateFormat formatter = SyncableEntity.getReceiveDateFormatter();
        String deviceTimeString = formatter.format(DateUtil.now());
        try {
            Date companyTime = formatter.parse(companyTimeString);
            Date deviceTime = formatter.parse(deviceTimeString);
            return (deviceTime == null || companyTime == null) || isTimeDiffersFromDevice(deviceTime, companyTime);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isTimeDiffersFromDevice(Date deviceTime, Date companyTime) {
        long deviceTimeInMilliSeconds = deviceTime.getTime();
        long companyTimeInMilliSeconds = companyTime.getTime();

        LogManager.logWithPrefix("TimeDiff", "Device time: %s, company time: %s", deviceTime, companyTime);

        // The absolute value makes the check symmetric. A difference of exactly 15 minutes (900000
        // ms) still returns false.
        long timeDifference = Math.abs(companyTimeInMilliSeconds - deviceTimeInMilliSeconds);
        LogManager.logWithPrefix("TimeDiff", "Time difference: %s sec", timeDifference / 1000);

        return timeDifference > 15 * 60 * 1000; // time differs more than 15 minutes
    }

    public static synchronized List<TimeZoneInfo> getTimeZoneInfosCache() {
        if (sTimeZoneInfosCache != null) return sTimeZoneInfosCache;

        // The list is assigned before loading, so a missing asset leaves an empty list cached that
        // is not retried. TimeZone.getTimeZone returns GMT for an unrecognized ID, so a bad entry
        // adds a GMT item instead of failing.
        sTimeZoneInfosCache = new ArrayList<>();

        JSONObject timeZoneList = AssetManager.loadJSONObject("shortTimeZoneList.json");

        if (timeZoneList == null) return sTimeZoneInfosCache;

        JSONArray result = timeZoneList.optJSONArray("timezones");

        for (int i = 0; i < result.length(); i++) {
            TimeZone nextTimeZone = TimeZone.getTimeZone(result.optString(i));
            sTimeZoneInfosCache.add(new TimeZoneInfo(nextTimeZone));
        }

        return sTimeZoneInfosCache;
    }

    public static synchronized TimeZoneInfo getCurrentTimeZoneInfo() {
        if (sCurrentTimeZoneInfo == null) {
            // cache the time zone info once
            sCurrentTimeZoneInfo = getAvailableTimeZoneEquivalent(Calendar.getInstance().getTimeZone());
        }

        return sCurrentTimeZoneInfo;
    }

    public static boolean isTimeZoneChanged(String timeZoneID) {
        return isTimeZoneChanged(TimeZone.getTimeZone(timeZoneID));
    }

    public static synchronized boolean isTimeZoneChanged(TimeZone timeZone) {
        TimeZoneInfo item = getAvailableTimeZoneEquivalent(timeZone);
        TimeZoneInfo currentDeviceTimeZoneInfo = getCurrentTimeZoneInfo();

        // Both zones go through the same mapping, so two zones that fall back to the same list
        // entry count as unchanged even when their IDs differ.
        return !currentDeviceTimeZoneInfo.equals(item);
    }

    private static TimeZoneInfo getAvailableTimeZoneEquivalent(TimeZone timeZone) {
        // An exact ID match wins. Otherwise the first list entry with the same raw offset and
        // daylight-saving flag is used, and failing both the zone itself is wrapped. The result is
        // never null.
        TimeZoneInfo item = findTimeZoneInfoByID(timeZone);

        if (item == null) {
            item = findTimeZoneInfoByRawOffset(timeZone);
        }

        if (item != null) return item;

        return new TimeZoneInfo(timeZone);
    }

    private static TimeZoneInfo findTimeZoneInfoByID(final TimeZone timeZone) {
        return ListHelper.firstOrDefault(getTimeZoneInfosCache(), new ListHelper.ItemDelegate<TimeZoneInfo, Boolean>() {
            @Override
            public Boolean getItem(TimeZoneInfo nextTimeZoneInfo) {
                TimeZone nextTimeZone = nextTimeZoneInfo.getTimeZone();
                String nextTzId = nextTimeZone.getID();
                return nextTzId.equals(timeZone.getID());
            }
        });
    }

    private static TimeZoneInfo findTimeZoneInfoByRawOffset(final TimeZone timeZone) {
        return ListHelper.firstOrDefault(getTimeZoneInfosCache(), new ListHelper.ItemDelegate<TimeZoneInfo, Boolean>() {
            @Override
            public Boolean getItem(TimeZoneInfo nextTimeZoneInfo) {
                TimeZone nextTimeZone = nextTimeZoneInfo.getTimeZone();
                int nextTimeZoneRawOffset = nextTimeZone.getRawOffset();

                // The raw offset ignores daylight saving, so the DST flag is compared as well. A
                // UTC-5 zone that observes DST is therefore not matched to a UTC-5 zone that does
                // not.
                if (nextTimeZoneRawOffset == timeZone.getRawOffset()
                        && nextTimeZone.useDaylightTime() == timeZone.useDaylightTime()) {
                    return true;
                }

                return false;
            }
        });
    }

    public static void setDeviceTimeZoneWithPermission(final TimeZone timeZone, Callback<TimeZone> callback) {
        final Context context = getApplicationContext();

        // The zone and callback are stored before the null check so the error path can log the
        // request and notify this callback.
        sLastRequestedTimeZone = timeZone;
        sCallbacks.add(callback);

        if (timeZone == null) {
            onTimeZoneUpdateError(new Exception("Invalid time zone!"));
            return;
        }

        try {
              setDeviceTimeZone(context, timeZone);
              onTimeZoneUpdateSuccess(timeZone);
        } catch (Exception ex) {
            onTimeZoneUpdateError(ex);
        }
    }

    private static void setDeviceTimeZone(Context context, TimeZone timeZone) throws Exception {
        if (context == null) {
            throw new Exception("Invalid app state!");
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Any exception from setting the zone, such as a missing permission, reaches the error
            // callbacks. If the alarm service is unavailable, nothing is set and no exception is
            // raised, so the caller reports success.
            am.setTimeZone(timeZone.getID());
        }
    }

    private static void onTimeZoneUpdateSuccess(TimeZone timeZone) {
        LogManager.log("Time zone update successful: %s, \n%s", timeZone.getDisplayName(), timeZone);
        // All pending callbacks are notified, and then the set and the requested zone are cleared
        // for the next request.
        for (Callback<TimeZone> callback : sCallbacks) {
            callback.onSuccess(timeZone);
        }

        sCallbacks.clear();
        sLastRequestedTimeZone = null;
    }

    private static void onTimeZoneUpdateError(Exception e) {
        // Logged before the field is cleared, while it still holds the zone that failed.
        LogManager.log("Time zone update failed: %s", sLastRequestedTimeZone);
        LogManager.log(e);

        for (Callback<TimeZone> callback : sCallbacks) {
            callback.onError(e);
        }

        sCallbacks.clear();
        sLastRequestedTimeZone = null;
    }

    public static void checkDeviceTimeZone(String timeZoneId) {
        // Nothing is sent for an empty ID or for a zone that maps to the current device zone.
        if (!TextUtils.isEmpty(timeZoneId) && isTimeZoneChanged(timeZoneId)) {
            LogManager.log("Time zone changed to: %s, posting notification", timeZoneId);
            Intent intent = new Intent(TIME_ZONE_UPDATE);
            intent.putExtra(TIME_ZONE_ID_KEY, timeZoneId);
            // Sent as sticky so receivers registered later still get the most recent zone ID.
            BroadcastManager.sendStickyBroadcast(intent);
        }
    }

    public static void showSystemTimeSettings() {
        Activity activity = getActivity();

        if (activity == null) return;

        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        // NEW_TASK opens the system date settings in their own task instead of the app's.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static synchronized void resetCache() {
        sCurrentTimeZoneInfo = null;
        // Recomputing from the device's current zone also refills the static cache through
        // getCurrentTimeZoneInfo before DateUtil receives the new zone.
        TimeZoneInfo sCurrentTimeZoneInfo = getCurrentTimeZoneInfo();
        DateUtil.updateTimeZone(sCurrentTimeZoneInfo.getTimeZone());
    }
}

/*
 * Decodes driver-license barcode data into a DriverLicense, either from a sequence of key events
 * or from a simple comma-separated string. For key events, isParsable checks the '@' marker and
 * the "ANSI " file type. It then reads the header into instance fields: separator events, version,
 * entry count and subfile offset. Finally it counts segment terminators to tell whether the whole
 * document has arrived. parse(List) then walks the events from the subfile offset, splitting each
 * element into a three-character code and its value. The decoded version number is shared state
 * that fieldToDate also reads to choose between month-first and year-first dates.
 */
package com.velmeren.Helpers;

import android.text.TextUtils;
import android.view.KeyEvent;

import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.LogManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AamvaDocumentDecoder {
    public static final String AAMVA_FILETYPE = "ANSI ";
    private static final char AAMVA_COMPLIANCE_INDICATOR = '@';
    /**
     * Header decoding needs at least this many events, because the newer layout's subfile length
     * ends at index 30. parse(List) also uses this value as the start index when no subfile offset
     * was decoded.
     */
    private static final int MIN_SUBFILE_OFFSET = 31;

    /**
     * These three are copied from events 1, 2 and 3 of the header and later compared with
     * matchEvents, so delimiters are recognised by key, meta state and source rather than by
     * character.
     */
    private KeyEvent mDataElementSeparatorEvent;
    private KeyEvent mSegmentTerminatorEvent;
    private KeyEvent mRecordSeparatorEvent;
    /**
     * Set to 9 in decodeHeader before parsing, so a header whose version digits fail to parse is
     * read with the newer layout. fieldToDate also treats null like a version above 1.
     */
    private Integer mAamvaVersionNumber;
    private Integer mJurisdictionVersionNumber;
    private Integer mSubfileLength;
    /**
     * After decodeHeader this is the event index just past the subfile type. For example, an
     * offset of 0041 with type "DL" becomes 43.
     */
    private Integer mSubfileOffset;
    private String mSubfileType;
    private Integer mNumberOfEntries;
    private String mJurisdictionId;

    private static final DateFormat sDateFormatUsa = new SimpleDateFormat("MMddyyyy", Locale.US);
    private static final DateFormat sDateFormatCanada = new SimpleDateFormat("yyyyMMdd", Locale.CANADA);
    private static final DateFormat sDateFormatOutput = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    private static final String SIMPLE_FORMAT_DELIMITER = ",";

    public class DriverLicense {
        public String firstName;
        public String lastName;
        public Date dateOfBirth;
        public String issuedOn;
        public Date expDate;
        public String documentId;

        public DriverLicense() { }
        /**
         * parsedData maps three-character element codes to their raw values, as built by
         * parse(List); codes that are absent give null fields.
         */
        public DriverLicense(HashMap<String, String> parsedData) {
            firstName = parsedData.get(AamvaField.FIRST_NAME.getEncodedName());
            lastName = parsedData.get(AamvaField.FAMILY_NAME.getEncodedName());
            documentId = parsedData.get(AamvaField.DOCUMENT_ID.getEncodedName());
            issuedOn = parsedData.get(AamvaField.ISSUE_DATE.getEncodedName());
            dateOfBirth = fieldToDate(parsedData.get(AamvaField.DATE_OF_BIRTH.getEncodedName()));
            expDate = fieldToDate(parsedData.get(AamvaField.EXP_DATE.getEncodedName()));

            // When no family name element is present, the holder name is split on the first comma.
            // For example, "LAST, FIRST" gives lastName "LAST" and firstName "FIRST". Without a
            // comma, the whole trimmed holder name becomes lastName.
            if (TextUtils.isEmpty(lastName)) {
                String holderName = parsedData.get(AamvaField.HOLDER_NAME.getEncodedName());
                lastName = holderName;
                if (!TextUtils.isEmpty(holderName)) {
                    String[] holderNameParts = holderName.split(",");
                    if (holderNameParts.length > 0)
                        lastName = holderNameParts[0].trim();
                    if (holderNameParts.length > 1)
                        firstName = holderNameParts[1].trim();
                }
            }

            if (dateOfBirth != null)
                this.dateOfBirth = DateUtil.beginningOfDay(dateOfBirth);

            if (expDate != null)
                this.expDate = DateUtil.endOfDay(expDate);
        }

        /**
         * Returns "last, first" when both are set, only the last name when the first is empty, and
         * otherwise firstName, which may be null or empty.
         */
        public String getFullName() {
            String fullName = null;
            if (!TextUtils.isEmpty(lastName))
                fullName = lastName;

            if (TextUtils.isEmpty(fullName)) {
                fullName = firstName;
            } else if (!TextUtils.isEmpty(firstName)) {
                fullName = String.format("%s, %s", lastName, firstName);
            }

            return fullName;
        }

        /**
         * Concatenates whichever of documentId, issuedOn and lastName are non-empty, with no
         * separator, and returns the decimal String.hashCode of that text.
         */
        public String getHash() {
            String hashSeed = "";
            if (!TextUtils.isEmpty(documentId)) hashSeed += documentId;
            if (!TextUtils.isEmpty(issuedOn)) hashSeed += issuedOn;
            if (!TextUtils.isEmpty(lastName)) hashSeed += lastName;

            return String.valueOf(hashSeed.hashCode());
        }

        @Override
        public String toString() {
            // In production only the hash and whether each date parsed are printed, which keeps
            // name, ID and dates out of logs. Otherwise dates print as MM/dd/yyyy. A null argument
            // prints as "null".
            if (Settings.isProduction()) {
                return String.format("%s, %s, %s", getHash(),
                        dateOfBirth != null ? "DOB parsed" : null,
                        expDate != null ? "EXP parsed" : null);
            } else {
                return String.format("%s, %s, %s, %s",
                        getFullName(),
                        documentId,
                        dateOfBirth != null ? sDateFormatOutput.format(dateOfBirth) : null,
                        expDate != null ? sDateFormatOutput.format(expDate) : null);
            }
        }
    }

    /**
     * Needs at least two events and an '@' character in the first one.
     */
    public boolean isCompliantEncoding(List<KeyEvent> eventLog){
        return eventLog.size() > 1 && (char) eventLog.get(0).getUnicodeChar() == AAMVA_COMPLIANCE_INDICATOR;
    }

    /**
     * The file type is the five characters at indices 4 to 8. Lists shorter than 9 events give an
     * empty result, which never equals "ANSI ".
     */
    private String decodeFileType(List<KeyEvent> eventLog){
        if (eventLog.size() < 9){
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 4; i < 9; i++){
            builder.append((char) eventLog.get(i).getUnicodeChar());
        }

        return builder.toString();
    }

    public boolean isAamvaFileType(List<KeyEvent> eventLog){
        return isCompliantEncoding(eventLog) && decodeFileType(eventLog).equals(AAMVA_FILETYPE);
    }

    /**
     * Header layout for version above 1: jurisdiction id at indices 9-14, version at 15-16,
     * jurisdiction version at 17-18, entry count at 19-20, subfile type at 21-22, offset at 23-26
     * and length at 27-30. For version 1 or lower there is no jurisdiction version, so the last
     * four fields start two indices earlier. Parse failures are only logged, and the method
     * returns true whenever at least 31 events exist.
     */
    private boolean decodeHeader(List<KeyEvent> eventLog){
        if (eventLog.size() < MIN_SUBFILE_OFFSET) {
            return false;
        }

        mDataElementSeparatorEvent = eventLog.get(1);
        mRecordSeparatorEvent = eventLog.get(2);
        mSegmentTerminatorEvent = eventLog.get(3);
        mNumberOfEntries = 1;
        mSubfileOffset = null;
        mAamvaVersionNumber = 9;

        try {
            StringBuilder builder = new StringBuilder();
            for (int i = 9; i < 15; i++){
                builder.append((char) eventLog.get(i).getUnicodeChar());
            }
            mJurisdictionId = builder.toString();

            builder = new StringBuilder();
            for (int i = 15; i < 17; i++){
                builder.append((char) eventLog.get(i).getUnicodeChar());
            }
            mAamvaVersionNumber = Integer.parseInt(builder.toString());
        } catch (Exception ex){
            LogManager.log(ex);
        }

        try {
            // If the first try block failed after the default was set, the version is still 9 and
            // this branch uses the newer layout.
            if (mAamvaVersionNumber > 1) {
                StringBuilder builder = new StringBuilder();
                for (int i = 17; i < 19; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mJurisdictionVersionNumber = Integer.parseInt(builder.toString());

                builder = new StringBuilder();
                for (int i = 19; i < 21; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mNumberOfEntries = Integer.parseInt(builder.toString());

                builder = new StringBuilder();
                for (int i = 21; i < 23; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mSubfileType = builder.toString();

                builder = new StringBuilder();
                for (int i = 23; i < 27; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mSubfileOffset = Integer.parseInt(builder.toString());

                builder = new StringBuilder();
                for (int i = 27; i < 31; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mSubfileLength = Integer.parseInt(builder.toString());
            } else {
                StringBuilder builder = new StringBuilder();
                for (int i = 17; i < 19; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mNumberOfEntries = Integer.parseInt(builder.toString());

                builder = new StringBuilder();
                for (int i = 19; i < 21; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mSubfileType = builder.toString();

                builder = new StringBuilder();
                for (int i = 21; i < 25; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mSubfileOffset = Integer.parseInt(builder.toString());

                builder = new StringBuilder();
                for (int i = 25; i < 29; i++) {
                    builder.append((char) eventLog.get(i).getUnicodeChar());
                }
                mSubfileLength = Integer.parseInt(builder.toString());
            }

            // Skips past the subfile type characters, so parse(List) begins at the first element
            // code instead of at the type.
            if (mSubfileOffset != null && mSubfileType != null) {
                mSubfileOffset += mSubfileType.length();
            }
        } catch (Exception ex){
            LogManager.log(ex);
        }

        return true;
    }

    /**
     * Needs decodeHeader to have run, since it reads the terminator template and entry count set
     * there. The template event at index 3 matches itself, so one entry needs two matches: that
     * header event plus one more.
     */
    private boolean isFullDocumentReceived(List<KeyEvent> eventLog){
        int terminatorCount = 0;
        for (KeyEvent log : eventLog){
            if (matchEvents(log, mSegmentTerminatorEvent)){
                terminatorCount++;
            }
        }

        return terminatorCount >= mNumberOfEntries + 1;
    }

    /**
     * Compares action, key code, meta state, repeat count and source, but not time or character,
     * so separate presses of the same key match. Returns false when either event is null.
     */
    private boolean matchEvents(KeyEvent test, KeyEvent template){
        if (test == null || template == null){
            return false;
        }

        return test.getAction() == template.getAction()
                && test.getKeyCode() == template.getKeyCode()
                && test.getMetaState() == template.getMetaState()
                && test.getRepeatCount() == template.getRepeatCount()
                && test.getSource() == template.getSource();
    }

    public boolean isParsable(List<KeyEvent> eventLog){
        // The order matters: decodeHeader fills the fields that isFullDocumentReceived reads, and
        // it runs only after the file type check passes.
        return isAamvaFileType(eventLog) && decodeHeader(eventLog) && isFullDocumentReceived(eventLog);
    }

    /**
     * Expects "DOB,EXP,ID,ISSUE,LAST,FIRST". Missing trailing fields stay null, so
     * "01021990,01022030,X1" sets only the two dates and documentId. Dates go through fieldToDate
     * with whatever version number the last header decode left behind.
     */
    public DriverLicense parse(String barcodeData){
        DriverLicense result = new DriverLicense();
        if (barcodeData.isEmpty()) return result;

        String[] fields = barcodeData.split(SIMPLE_FORMAT_DELIMITER);
        if (fields.length > 0)
            result.dateOfBirth = fieldToDate(fields[0].trim());

        if (fields.length > 1)
            result.expDate = fieldToDate(fields[1].trim());

        if (fields.length > 2)
            result.documentId = fields[2].trim();

        if (fields.length > 3)
            result.issuedOn = fields[3].trim();

        if (fields.length > 4)
            result.lastName = fields[4].trim();

        if (fields.length > 5)
            result.firstName = fields[5].trim();

        return result;
    }

    /**
     * Each element's first three characters form its code and the rest its value until a data
     * element separator or segment terminator closes it. For example, "DAQX123" followed by a
     * separator stores "DAQ" mapped to "X123". Empty elements are skipped and a repeated code
     * keeps its last value. Record separator events are not boundaries and are appended as
     * characters. Characters after the final separator or terminator are not stored.
     */
    public DriverLicense parse(List<KeyEvent> eventLog){
        if (!isParsable(eventLog)){
            return new DriverLicense();
        }

        StringBuilder nameBuilder = new StringBuilder();
        StringBuilder resultBuilder = new StringBuilder();
        HashMap<String, String> fields = new HashMap<>();

        int offset = mSubfileOffset != null ? mSubfileOffset : MIN_SUBFILE_OFFSET;
        for (int i = offset; i < eventLog.size(); i++) {
            KeyEvent currentEvent = eventLog.get(i);

            if (matchEvents(currentEvent, mDataElementSeparatorEvent) ||
                    matchEvents(currentEvent, mSegmentTerminatorEvent)) {
                if (nameBuilder.length() > 0)
                    fields.put(nameBuilder.toString(), resultBuilder.toString());
                nameBuilder = new StringBuilder();
                resultBuilder = new StringBuilder();
                continue;
            }

            if (nameBuilder.length() < 3) {
                nameBuilder.append((char) currentEvent.getUnicodeChar());
            } else {
                resultBuilder.append((char) currentEvent.getUnicodeChar());
            }
        }

        return new DriverLicense(fields);
    }

    /**
     * Maps the three-character element codes read by parse(List) to readable descriptions;
     * DriverLicense looks fields up by getEncodedName.
     */
    enum AamvaField
    {
        DATE_OF_BIRTH("DBB", "DateOfBirth"),
        EXP_DATE("DBA", "ExpirationDate"),
        ISSUE_DATE("DBD", "IssueDate"),

        HOLDER_NAME("DAA", "HolderName"),
        FAMILY_NAME("DCS", "FamilyName"),
        FAMILY_NAME_TRUNCATION("DDE", "FamilyNameTruncation"),
        FIRST_NAME("DAC", "FirstName"),
        FIRST_NAME_TRUNCATION("DDF", "FirstNameTruncation"),
        MIDDLE_NAME("DAD", "MiddleName"),
        MIDDLE_NAME_TRUNCATION("DDG", "MiddleNameTruncation"),

        DOCUMENT_ID("DAQ", "DocumentId");

        private String mAamvaCode;
        private String mDescription;

        public String getEncodedName() {
            return mAamvaCode;
        }

        public String getDescription() {
            return mDescription;
        }

        AamvaField(String aamvaCode, String description)
        {
            mAamvaCode = aamvaCode;
            mDescription = description;
        }
    }

    /**
     * Only 8-character values are parsed; anything else is logged and yields null. If any parse
     * throws, yyyyMMdd is tried once more, and null is returned if that also fails.
     */
    private Date fieldToDate(String value) {
        if (TextUtils.isEmpty(value) || value.length() != 8) {
            LogManager.log("Unparsable date: %s", value);
            return null;
        }

        Date result = null;
        try {
            // Example: "19900102" read as MMddyyyy is lenient with month 19 and day 90, and its
            // year digits 0102 put it near year 100. That is more than 100 years before now, so it
            // is re-read as yyyyMMdd and gives the second of January 1990.
            if (mAamvaVersionNumber == null || mAamvaVersionNumber > 1) {
                result = sDateFormatUsa.parse(value);
                // USA format parsing will not throw exception for Canadian dates
                // though they will be parsed incorrectly. Compare parsed date with threshold
                // and if it's too old try Canadian format.
                if (result.getTime() < DateUtil.addYearsToDate(DateUtil.now(), -100).getTime()) {
                    result = sDateFormatCanada.parse(value);
                }
            } else {
                result = sDateFormatCanada.parse(value);
            }
        } catch (Exception ex) {
            LogManager.log(ex);

            try {
                result = sDateFormatCanada.parse(value);
            } catch (Exception ex2) {
                LogManager.log(ex2);
            }
        }
        return result;
    }
}

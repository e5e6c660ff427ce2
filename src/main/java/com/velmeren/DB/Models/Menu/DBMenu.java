/*
 * Stores a hierarchical menu with a POS visibility flag and weekday, time-of-day and date-range
 * limits, and answers which menus can be shown right now. The list queries load non-deleted rows
 * by parent and keep only those for which isMenuAvailable passes against the device clock. The
 * instance isMenuAvailable checks the POS flag and the weekday bit mask, then converts the stored
 * dates and hands off to the static overload that holds the time and date rules. The Long overload
 * also reaches that overload, with 0 meaning no bound. getAvailabilityDescription reuses the same
 * check to explain why a menu is hidden.
 */
package com.velmeren.DB.Models.Menu;

import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;

@Table(name = "DBMenu", id = "_id")
public class DBMenu extends SyncableEntity {
    @Column
    public Integer companyId;

    @Column
    public String menuName;

    @Column
    public String onlineOrderName;

    /**
     * Null or 0 marks a top-level menu; otherwise this holds the id of the parent menu.
     */
    @Column(index = true)
    public Integer parentId;

    @Column
    public String imageUrl;

    @Column
    public String ecommerceImageUrl;

    @Column
    public Integer displayOrder;

    @Column
    public Double surcharge;

    @Column
    public boolean availableOnline;

    /**
     * Only an explicit FALSE hides the menu on POS; null counts as available.
     */
    @Column
    public Boolean availableOnPOS;

    @Column
    public Date availabilityStartDate;

    @Column
    public Date availabilityEndDate;

    /**
     * Bit mask of DaysOfWeek bit values; null or 0 means every day.
     */
    @Column
    public Integer availableByDaysOfWeek;

    /**
     * Its calendar date is overwritten before comparison, so only the time of day counts.
     */
    @Column
    public Date availabilityStartTime;

    @Column
    public Date availabilityEndTime;


    /**
     * Top level means parentId is NULL or 0. Rows come sorted by displayOrder, and those not
     * available at this moment are dropped, so the result changes with the clock.
     */
    public static List<DBMenu> getTopLevelMenus(){
        List<DBMenu> menus =  new Select()
                .from(DBMenu.class)
                .where("isDeleted == 0 and (parentId IS NULL OR parentId == 0)")
                .orderBy("displayOrder")
                .execute();

        List<DBMenu> printableMenus = new ArrayList<>();

        for(DBMenu menu : menus){
            if(menu.isMenuAvailable()){
                printableMenus.add(menu);
            }
        }

        return printableMenus;
    }


    /**
     * A null parent falls back to the top-level list, so the same call walks the tree from the
     * root.
     */
    public static List<DBMenu> getChildren(DBMenu parentMenu){

        if (parentMenu == null){
            return getTopLevelMenus();
        }

        List<DBMenu> menus = new Select()
                .from(DBMenu.class)
                .where("isDeleted = 0")
                .and("parentId = ?", parentMenu.id)
                .orderBy("displayOrder")
                .execute();

        List<DBMenu> printableMenus = new ArrayList<>();

        for(DBMenu menu : menus){
            if(menu.isMenuAvailable()){
                printableMenus.add(menu);
            }
        }

        return printableMenus;
    }


    /**
     * Each day owns one distinct bit (1 to 64), so a set of days fits in one int, and it carries
     * the matching Calendar.DAY_OF_WEEK value for lookups.
     */
    public enum DaysOfWeek{
        Monday(1, Calendar.MONDAY),
        Tuesday(2, Calendar.TUESDAY),
        Wednesday(4, Calendar.WEDNESDAY),
        Thursday(8, Calendar.THURSDAY),
        Friday(16, Calendar.FRIDAY),
        Saturday(32, Calendar.SATURDAY),
        Sunday(64, Calendar.SUNDAY);

        private int bitValue;
        private int calendarValue;

        public int getBitValue() {
            return bitValue;
        }

        DaysOfWeek(int bitValue, int calendarValue) {
            this.bitValue = bitValue;
            this.calendarValue = calendarValue;
        }

        /**
         * Returns null when no day matches; every Calendar.DAY_OF_WEEK value has an entry.
         */
        public static DaysOfWeek fromCalendarValue(int calendarValue){
            for(DaysOfWeek val : values()){
                if (calendarValue == val.calendarValue){
                    return val;
                }
            }

            return null;
        }

        /**
         * Example: 0x85 (133) holds bits 1 and 4, giving Monday and Wednesday; bit 128 remains
         * after those are cleared, so the mask is logged and that bit is ignored.
         */
        public static EnumSet<DaysOfWeek> daysFromBitMask(int bitMask){
            int originalBitMask = bitMask;

            EnumSet<DaysOfWeek> enabledDays = EnumSet.noneOf(DaysOfWeek.class);
            for (DaysOfWeek val : DaysOfWeek.values()) {
                int value = val.getBitValue();
                if ((bitMask & value) == value) {
                    // Clearing each matched bit leaves only unknown bits for the check below.
                    bitMask &= ~value;
                    enabledDays.add(val);
                }
            }

            if (bitMask != 0) {
                LogManager.log("Bit mask value 0x%X(%d) has unsupported bits 0x%X. Extracted values: %s",
                        originalBitMask, originalBitMask, bitMask, enabledDays);
            }

            return enabledDays;
        }
    }

    /**
     * Checks return false as soon as one limit excludes the present moment; the remaining limits
     * are then not evaluated.
     */
    public boolean isMenuAvailable(){

        if(Boolean.FALSE.equals(availableOnPOS)){
            return false;
        }

        DaysOfWeek currentDayOfWeek = DaysOfWeek.fromCalendarValue(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));

        // Null or 0 means no weekday limit.
        if (availableByDaysOfWeek != null && availableByDaysOfWeek != 0 && !DaysOfWeek.daysFromBitMask(availableByDaysOfWeek).contains(currentDayOfWeek)){
            return false;
        }

        // Converts the java.sql.Date columns to java.util.Date so the shared static overload can
        // be used.
        java.util.Date menuStartTime = availabilityStartTime == null ? null : new java.util.Date(availabilityStartTime.getTime());
        java.util.Date menuEndTime = availabilityEndTime == null ? null : new java.util.Date(availabilityEndTime.getTime());
        java.util.Date menuStartDate = availabilityStartDate == null ? null : new java.util.Date(availabilityStartDate.getTime());
        java.util.Date menuEndDate = availabilityEndDate == null ? null : new java.util.Date(availabilityEndDate.getTime());

        return isMenuAvailable(menuStartTime, menuEndTime, menuStartDate, menuEndDate);
    }

    /**
     * Each argument is unboxed to compare with 0, so none may be null; 0 marks a missing bound.
     */
    public static boolean isMenuAvailable(Long menuStartTime, Long menuEndTime, Long menuStartDate, Long menuEndDate) {
        java.util.Date startTime = menuStartTime == 0 ? null : new java.util.Date(menuStartTime);
        java.util.Date endTime = menuEndTime == 0 ? null : new java.util.Date(menuEndTime);
        java.util.Date startDate = menuStartDate == 0 ? null : new java.util.Date(menuStartDate);
        java.util.Date endDate = menuEndDate == 0 ? null : new java.util.Date(menuEndDate);

        return isMenuAvailable(startTime, endTime, startDate, endDate);
    }

    /**
     * Times of day and calendar dates are checked independently; a null argument drops that bound,
     * and every bound that is present must pass.
     */
    public static boolean isMenuAvailable(java.util.Date menuStartTime, java.util.Date menuEndTime, java.util.Date menuStartDate, java.util.Date menuEndDate) {

        /*
         Rules:


         1. Menu can have a start time, an end time, a start date or an end date
         2. Specified dates are inclusive (Example: if menu start date is 2017-07-01 (format is irrelevant), then menu starts on July 1 at 12:00 AM, so July 1 is included. If menu end date is 2017-08-15, then menu ends on August 16 at 12:00 AM, so August 15 is included.
         3. Any combination is allowed

         */
        Calendar currentTime = Calendar.getInstance();
        Calendar currentDateTime = Calendar.getInstance(); // will be used for dates
        // The date fields are forced to the same fixed values on now and on both bounds, so
        // comparing milliseconds compares time of day only.
        currentTime.set(Calendar.YEAR, 1);
        currentTime.set(Calendar.MONTH, 1);
        currentTime.set(Calendar.DAY_OF_MONTH, 1);
        currentTime.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
        currentTime.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));

        Calendar startTime = null;
        Calendar endTime = null;

        Calendar startDate = null;
        Calendar endDate = null;

        if (menuStartTime != null){
            startTime = Calendar.getInstance();

            startTime.setTime(menuStartTime);

            startTime.set(Calendar.YEAR, 1);
            startTime.set(Calendar.MONTH, 1);
            startTime.set(Calendar.DAY_OF_MONTH, 1);
            startTime.set(Calendar.HOUR_OF_DAY, startTime.get(Calendar.HOUR_OF_DAY));
            startTime.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
        }

        if (menuEndTime != null){
            endTime = Calendar.getInstance();

            endTime.setTime(menuEndTime);

            endTime.set(Calendar.YEAR, 1);
            endTime.set(Calendar.MONTH, 1);
            endTime.set(Calendar.DAY_OF_MONTH, 1);
            endTime.set(Calendar.HOUR_OF_DAY, endTime.get(Calendar.HOUR_OF_DAY));
            endTime.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
        }

        if (startTime != null && endTime != null){
            // Example: 09:00 to 17:00 is a normal range; now must be at or after 09:00 and before
            // 17:00, because the end is exclusive.
            if (endTime.getTimeInMillis() > startTime.getTimeInMillis()){
                if (currentTime.getTimeInMillis() < startTime.getTimeInMillis() || currentTime.getTimeInMillis() >= endTime.getTimeInMillis()){
                    return false;
                }
            } else {
                // End time not after start time: the range wraps past midnight
                if (currentTime.getTimeInMillis() < startTime.getTimeInMillis() && currentTime.getTimeInMillis() >= endTime.getTimeInMillis()){
                    // Example: 22:00 to 02:00 hides the menu at 10:00 (before the start and not
                    // before the end) but shows it at 23:00 or 01:00.
                    return false;
                }
            }
        } else if (startTime != null){
            // With only a start time, the menu is open from that time until midnight.
            if (currentTime.getTimeInMillis() < startTime.getTimeInMillis()){
                return false;
            }
        } else if (endTime != null){
            // With only an end time, the menu is open from midnight until that time, end
            // exclusive.
            if (currentTime.getTimeInMillis() >= endTime.getTimeInMillis()){
                return false;
            }
        }

        if (menuStartDate != null){
            startDate = Calendar.getInstance();
            startDate.setTime(menuStartDate);
            // Truncating to midnight makes the start date inclusive from its first minute.
            startDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), 0, 0);

            if (currentDateTime.getTimeInMillis() < startDate.getTimeInMillis()){
                return false;
            }
        }

        if (menuEndDate != null){
            endDate = Calendar.getInstance();
            endDate.setTime(menuEndDate);
            // Moving to the next day's midnight makes the whole end date inclusive: an end date of
            // August 15 closes at August 16 00:00.
            endDate.add(Calendar.DAY_OF_MONTH, 1);
            endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), 0, 0);

            if (currentDateTime.getTimeInMillis() >= endDate.getTimeInMillis()){
                return false;
            }
        }


        return true;
    }

    /**
     * Returns empty while the menu is available, and also when no pair of bounds is complete, so
     * an unavailable menu may get no text.
     */
    public String getAvailabilityDescription(){

        if (isMenuAvailable()){
            return "";
        }

        String result = "";

        // Time and date ranges are described only when both ends are set; a lone bound adds
        // nothing.
        if(availabilityStartTime != null && availabilityEndTime != null){
            result += " (Only available between " + LocalizationManager.formatDate(availabilityStartTime, 1) + " and " + LocalizationManager.formatDate(availabilityEndTime, 1);
        }
        if(availabilityStartDate != null && availabilityEndDate != null){

            // Opens the parenthesis only if the time part did not, so both parts share one clause
            // joined by a comma, e.g. " (Only available between A and B, from C through D)".
            if (TextUtils.isEmpty(result)){
                result += " (Only available";
            } else {
                result += ",";
            }

            result += " from " + LocalizationManager.formatDate(availabilityStartDate, 16) + " through " + LocalizationManager.formatDate(availabilityEndDate, 16);
        }

        // Closes the clause opened above; the text keeps its leading space.
        if (result.startsWith(" (") && !result.endsWith(")")){
            result += ")";
        }

        return result;
    }
}

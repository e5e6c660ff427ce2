/*
 * Models a bookable resource of one booking type, with a capacity and a serviceAvailability string
 * that encodes which pet types and sizes it accepts. getResourceInfos loads the company's
 * resources for a booking's type and rates each one. When a customer is given, a resource counts
 * as available if overlapping and pending bookings stay under capacity, and as suitable if it
 * matches the customer's pet type and size. The parsed availability map is cached per instance and
 * cleared on save. ResourceInfo turns the two flags into an Availability value that supplies the
 * marker, messages and permission check.
 */
package com.velmeren.DB.Models;

import android.text.SpannableString;
import android.text.TextUtils;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Extensions.SpannableKt;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.List.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

@Table(name = "DBBookingResources", id = "_id")
public class DBBookingResources extends SyncableEntity {

    /**
     * Escaped because String.split takes a regular expression, in which a bare pipe would match
     * the empty string.
     */
    private static final String AVAILABILITY_SEGMENT_SEPARATOR = "\\|";
    private static final String AVAILABILITY_KEY_VALUE_SEPARATOR = ":";

    @Column
    public String name;

    @Column
    public Integer type;

    @Column
    public Integer capacity;

    @Column
    public Integer companyId;

    @Column
    public String serviceAvailability;

    /**
     * A null capacity counts as 0, which makes the resource unavailable in getResourceInfos.
     */
    public int getCapacity() {
        return this.capacity == null ? 0 : this.capacity;
    }

    @SuppressWarnings("NonNullFieldIsNull")
    @Override
    public String toString() {
        return !TextUtils.isEmpty(this.name) ? this.name : "";
    }

    /**
     * Parsed serviceAvailability keyed by descriptor id. getServiceAvailabilityMap builds it on
     * first use, and only saveWithoutRelations clears it, so assigning serviceAvailability without
     * saving leaves the old parse in place.
     */
    private Map<Integer, List<Integer>> mAvailabilityCache;
    private void resetAvailabilityCaches() {
        mAvailabilityCache = null;
    }

    @Override
    public boolean saveWithoutRelations() {
        this.resetAvailabilityCaches();

        return super.saveWithoutRelations();
    }

    public static List<DBBookingResources> getResources(DBBooking.Type type) {
        return getResources(type, null);
    }

    /**
     * Returns the non-deleted resources of the type in the current session's company; a non-empty
     * filter adds a substring match on name.
     */
    public static List<DBBookingResources> getResources(DBBooking.Type type, String filter) {
        From sql = new Select()
                .from(DBBookingResources.class)
                .where("isDeleted = 0")
                .and("type = ?", type.getId())
                .and("companyId = ?", UserSession.getInstance().getCurrentCompanyId());

        if (!TextUtils.isEmpty(filter)) {
            sql.and("name LIKE ?", "%" + filter + "%");
        }
        return sql.execute();
    }

    public static List<ResourceInfo> getResourceInfos(DBBooking booking,
                                                      DBCustomer customer,
                                                      Date startDate,
                                                      Date endDate) {
        return getResourceInfos(booking, customer, startDate, endDate, Collections.emptyMap());
    }

    /**
     * pendingBookingMIds maps the mobile ids of bookings not yet stored to the resource each one
     * takes, and it must be non-null when a customer is given. Without a customer no restrictions
     * apply: every resource is suitable, and it is available when its capacity is above 0.
     */
    public static List<ResourceInfo> getResourceInfos(DBBooking booking,
                                                      DBCustomer customer,
                                                      Date startDate,
                                                      Date endDate,
                                                      Map<Long, Integer> pendingBookingMIds) {
        if (booking == null) {
            return Collections.emptyList();
        }
        DBBooking.Type type = booking.getType();
        List<DBBookingResources> resources = DBBookingResources.getResources(type);

        boolean checkRestrictions = customer != null;

        Map<Integer, String> customerCustomFields = checkRestrictions
                ? customer.getCustomFieldsValues()
                : Collections.emptyMap();

        DBCustomer.PetType petType = checkRestrictions
                ? customer.getPetType(customerCustomFields)
                : null;

        DBCustomer.PetSize petSize = checkRestrictions
                ? customer.getPetSize(petType, customerCustomFields)
                : null;

        // The booking itself and the pending bookings are passed as a filter to the overlap query,
        // while the pending ones are counted separately below.
        Set<Long> bookingMIdsFilter = new HashSet<>();
        if (checkRestrictions) {
            bookingMIdsFilter.addAll(pendingBookingMIds.keySet());
            bookingMIdsFilter.add(booking.mobileId);
        }

        Map<Integer, Integer> existingOverlapCounts = checkRestrictions
                ? DBBooking.getResourceOverlapCounts(type, startDate, endDate, bookingMIdsFilter)
                : Collections.emptyMap();

        Map<Integer, Integer> pendingOverlapCounts = checkRestrictions
                ? countPendingOverlapByResourceId(pendingBookingMIds)
                : Collections.emptyMap();

        return ListHelper.map(resources, resource -> {
            boolean isAvailable = resource.getCapacity() > 0;
            boolean isSuitable = !checkRestrictions;

            if (checkRestrictions) {
                int existingOverlapCount = existingOverlapCounts.getOrDefault(resource.id, 0);
                int pendingOverlapCount = pendingOverlapCounts.getOrDefault(resource.id, 0);

                // Example: capacity 2 with 1 stored overlap and 1 pending gives 2, and 2 < 2
                // fails, so the resource is unavailable; with no overlaps it stays available.
                int overlapCount = existingOverlapCount + pendingOverlapCount;

                isAvailable = overlapCount < resource.getCapacity();

                // An empty pet type list accepts any pet. Otherwise the customer's type must be
                // listed, and its size must also be listed unless the resource keeps no sizes for
                // that type. A null customer pet type never matches a non-empty list.
                List<DBCustomer.PetType> petTypes = resource.getPetTypes();
                isSuitable = petTypes.isEmpty();
                if (!isSuitable && petTypes.contains(petType)) {
                    List<DBCustomer.PetSize> petSizes = resource.getPetSizes(petType);
                    isSuitable = petSizes.isEmpty() || petSizes.contains(petSize);
                }
            }

            return new ResourceInfo(resource, isAvailable, isSuitable);
        });
    }

    /**
     * Counts how many pending bookings sit on each resource, skipping those with no resource; for
     * example {10:3, 11:3, 12:null} gives {3:2}.
     */
    private static Map<Integer, Integer> countPendingOverlapByResourceId(Map<Long, Integer> pendingBookingMIds) {
        Map<Integer, Integer> pendingOverlapCounts = new HashMap<>();
        for (Integer resourceId : pendingBookingMIds.values()) {
            if (resourceId == null) {
                continue;
            }
            pendingOverlapCounts.merge(resourceId, 1, Integer::sum);
        }

        return pendingOverlapCounts;
    }

    public List<DBCustomer.PetType> getPetTypes() {
        Map<Integer, List<Integer>> availabilityMap = getServiceAvailabilityMap();
        if (availabilityMap.isEmpty()) {
            return Collections.emptyList();
        }
        // Key 372 holds the ids of the allowed pet types
        List<Integer> ids = availabilityMap.get(DBFormFieldSettings.PET_DESCRIPTOR_PET_TYPE);
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        // Ids that PetType.fromId maps to null are dropped.
        List<DBCustomer.PetType> petTypes = ListHelper.map(ids, DBCustomer.PetType::fromId);
        return ListHelper.filter(petTypes, Objects::nonNull);
    }

    public List<DBCustomer.PetSize> getPetSizes() {
        return getPetSizes(getPetTypes());
    }

    public List<DBCustomer.PetSize> getPetSizes(DBCustomer.PetType petType) {
        return getPetSizes(petType != null ? List.of(petType) : Collections.emptyList());
    }

    /**
     * Uses only pet types that have a size, are allowed by this resource and appear in
     * actualPetTypes. The size ids under each one's size descriptor key are merged in a set, so
     * duplicates vanish and the order follows the set, not the string.
     */
    public List<DBCustomer.PetSize> getPetSizes(List<DBCustomer.PetType> actualPetTypes) {
        if (actualPetTypes.isEmpty()) {
            return Collections.emptyList();
        }
        // Allowed sizes are stored under the size descriptor key of each pet type
        List<DBCustomer.PetType> withSpecificSizePetTypes = getPetTypes().stream()
                .filter(type -> type.hasSize() && actualPetTypes.contains(type))
                .collect(Collectors.toList());

        Map<Integer, List<Integer>> availabilityMap = getServiceAvailabilityMap();
        if (availabilityMap.isEmpty() || withSpecificSizePetTypes.isEmpty()) {
            return Collections.emptyList();
        }

        Set<Integer> ids = new HashSet<>();
        for (DBCustomer.PetType petType : withSpecificSizePetTypes) {
            List<Integer> petSizes = availabilityMap.get(petType.getSizeDescriptor());
            if (petSizes == null) {
                continue;
            }
            ids.addAll(petSizes);
        }
        List<DBCustomer.PetSize> petSizes = ListHelper.map(new ArrayList<>(ids), DBCustomer.PetSize::fromId);
        return ListHelper.filter(petSizes, Objects::nonNull);
    }

    /**
     * Parses serviceAvailability as key:value segments joined by pipes and appends each value to
     * its key's list; for "5:1|5:2|7:4" the map is {5:[1,2], 7:[4]}. Segments that are empty or do
     * not split into exactly two parts are skipped, and segments with non-numeric parts are logged
     * and skipped.
     */
    private Map<Integer, List<Integer>> getServiceAvailabilityMap() {
        if (this.mAvailabilityCache != null) {
            return this.mAvailabilityCache;
        }

        // The map is cached before parsing, so an empty or unparsable string is also parsed only
        // once.
        this.mAvailabilityCache = new HashMap<>();
        if (TextUtils.isEmpty(this.serviceAvailability)) {
            return this.mAvailabilityCache;
        }

        String[] segments = this.serviceAvailability.split(AVAILABILITY_SEGMENT_SEPARATOR);

        for (String segment : segments) {
            if (TextUtils.isEmpty(segment)) {
                continue;
            }
            String[] values = segment.split(AVAILABILITY_KEY_VALUE_SEPARATOR);
            if (values.length != 2) {
                continue;
            }

            try {
                int key = Integer.parseInt(values[0]);
                int value = Integer.parseInt(values[1]);

                this.mAvailabilityCache.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            } catch (NumberFormatException e) {
                LogManager.log(e);
            }
        }

        return this.mAvailabilityCache;
    }

    /**
     * Takes sizes over all of the resource's pet types; when there are none it returns the
     * localized app_general_any string instead of empty text.
     */
    public String getShortPetSizesDescription() {
        List<DBCustomer.PetSize> petSizes = this.getPetSizes();
        if (petSizes.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        List<String> descriptions = ListHelper.map(petSizes, DBCustomer.PetSize::getShortTitle);
        return ListHelper.join(descriptions, ", ");
    }

    /**
     * Same as the short form but uses each size's full toString text.
     */
    public String getPetSizesDescription() {
        List<DBCustomer.PetSize> petSizes = this.getPetSizes();
        if (petSizes.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        List<String> descriptions = ListHelper.map(petSizes, DBCustomer.PetSize::toString);
        return ListHelper.join(descriptions, ", ");
    }

    /**
     * Lists the allowed pet types, or returns the app_general_any string when none are set.
     */
    public String getPetTypeDescription() {
        List<DBCustomer.PetType> petTypes = this.getPetTypes();
        if (petTypes.isEmpty()) {
            return LocalizationManager.getString(R.string.app_general_any);
        }

        List<String> descriptions = ListHelper.map(petTypes, DBCustomer.PetType::toString);
        return ListHelper.join(descriptions, ", ");
    }

    /**
     * Pairs a resource with the Availability derived from its availability and suitability flags.
     */
    public static class ResourceInfo {
        public DBBookingResources resource;
        private final Availability availability;

        /**
         * Read once when the class is initialized and shared by all instances.
         */
        private final static int MARKER_COLOR = ICAppearanceManager.getColor(R.color.boarding_resource_marker);

        public ResourceInfo(DBBookingResources resource, boolean isAvailable, boolean isSuitable) {
            this.resource = resource;
            this.availability = Availability.from(isAvailable, isSuitable);
        }

        /**
         * Colors only the marker part of the "name marker" text; for Default the marker is empty,
         * so the text ends in a space.
         */
        public SpannableString getDescription() {
            String marker = this.getMarker();

            String text = String.format("%s %s", this.resource.toString(), marker);

            return SpannableKt.createColorSpanText(text, marker, MARKER_COLOR);
        }

        /**
         * True only for Default; every other value carries a marker and messages.
         */
        public boolean isSelectable() {
            return this.availability == Availability.Default;
        }

        private String getMarker() {
            return this.availability.getMarker();
        }

        public boolean hasAccess() {
            return this.availability.hasAccess();
        }

        public String getErrorMessage() {
            return this.availability.getErrorMessage();
        }

        public String getConfirmationMessage() {
            return this.availability.getConfirmationMessage();
        }

        @Override
        public String toString() {
            return String.format("%s %s", this.resource.toString(), this.getMarker());
        }

        /**
         * Each value carries string resource ids for its marker, error and confirmation text, plus
         * the permission rule id checked by hasAccess; Default has none of them.
         */
        public enum Availability {
            Default(null, null, null, null),
            Unavailable(
                    R.string.booking_appointment_resource_unavailable,
                    R.string.boarding_resource_unavailable_not_allowed,
                    R.string.boarding_resource_unavailable_confirmation,
                    1141
            ),
            Unsuitable(
                    R.string.booking_appointment_resource_unsuitable,
                    R.string.boarding_resource_unsuitable_not_allowed,
                    R.string.boarding_resource_unsuitable_confirmation,
                    1140
            ),
            /**
             * Shares its marker and error strings with Unsuitable and differs only in its
             * confirmation text and its missing rule id.
             */
            Unusable(
                    R.string.booking_appointment_resource_unsuitable,
                    R.string.boarding_resource_unsuitable_not_allowed,
                    R.string.boarding_resource_unusable_confirmation,
                    null
            );

            private final Integer markerResId;
            private final Integer errorResId;
            private final Integer confirmationResId;
            private final Integer permissionRuleId;

            Availability(Integer markerResId, Integer errorResId, Integer confirmationResId, Integer permissionRuleId) {
                this.markerResId = markerResId;
                this.errorResId = errorResId;
                this.confirmationResId = confirmationResId;
                this.permissionRuleId = permissionRuleId;
            }

            public String getMarker() {
                return this.markerResId != null ? LocalizationManager.getString(this.markerResId) : "";
            }

            /**
             * Default yields null here, while getMarker and getConfirmationMessage give it an
             * empty string.
             */
            public String getErrorMessage() {
                return this.errorResId != null ? LocalizationManager.getString(this.errorResId) : null;
            }

            public String getConfirmationMessage() {
                return this.confirmationResId != null ? LocalizationManager.getString(this.confirmationResId) : "";
            }

            /**
             * Unusable has no rule of its own, so it requires the rules of both Unsuitable and
             * Unavailable.
             */
            public boolean hasAccess() {
                if (this == Default) {
                    return true;
                }
                if (this == Unusable) {
                    return DBEmployee.hasPermissionForCurrentUser(Unsuitable.permissionRuleId)
                            && DBEmployee.hasPermissionForCurrentUser(Unavailable.permissionRuleId);
                }

                return DBEmployee.hasPermissionForCurrentUser(this.permissionRuleId);
            }

            /**
             * Checks Unusable when both flags fail, then Unsuitable, then Unavailable; for
             * example, isAvailable true and isSuitable false gives Unsuitable.
             */
            public static Availability from(boolean isAvailable, boolean isSuitable) {
                if (!isSuitable && !isAvailable) {
                    return Availability.Unusable;
                }
                if (!isSuitable) {
                    return Availability.Unsuitable;
                }
                if (!isAvailable) {
                    return Availability.Unavailable;
                }
                return Availability.Default;
            }
        }
    }
}

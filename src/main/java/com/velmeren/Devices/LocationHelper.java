/*
 * Keeps the device's latest position, with a postal code looked up for it, in static state shared
 * by every caller. start either asks for coarse location permission or, when it is already held,
 * begins updates. The activity passes the permission answer to handlePermissionAccess, which
 * begins updates once it is granted. Every fix, whether last known or from the listener, goes
 * through setLastLocation. That method stores the raw Location at once and then builds the
 * LocationInfo, which getLastLocation returns, on a background thread.
 */
package com.velmeren.Devices;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

/**
 * Where the device is, stamped on orders (postal code and coordinates). The location permission
 * is asked for when the register starts; once granted, the last known position is kept up to
 * date, and a charge waits for the user to turn location back on if it was switched off.
 */
public class LocationHelper {

    /**
     * handlePermissionAccess compares the activity's result against this code to recognise the
     * answer to the request made in start.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 7301;
    /**
     * This is the action broadcast by showLocationAccessAlertIfNeeded.
     */
    private static final String LOCATION_ACCESS_REQUEST_ACTION = "LOCATION_ACCESS_REQUEST_ACTION";
    /**
     * Five minutes, 300000 ms, is the minimum time between updates asked of each provider; the
     * minimum distance passed with it is 0.
     */
    private static final long MIN_UPDATE_INTERVAL_MILLIS = 5 * 60 * 1000;

    public static class LocationInfo {
        private final String mPostalCode;
        private final double mLatitude;
        private final double mLongitude;

        LocationInfo(String postalCode, double latitude, double longitude) {
            mPostalCode = postalCode;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public String getPostalCode() {
            return mPostalCode;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }
    }

    /**
     * sLastLocation is the raw fix, used to compare times. sLastLocationInfo is what callers read,
     * and it can lag behind sLastLocation until its postal-code lookup finishes.
     */
    private static Location sLastLocation;
    private static LocationInfo sLastLocationInfo;

    private static final LocationListener sLocationListener = location -> setLastLocation(location);

    /**
     * A single thread runs the lookups one at a time in the order they were submitted, so the info
     * of a later fix is written after that of an earlier one.
     */
    private static final ExecutorService sGeocoderExecutor = Executors.newSingleThreadExecutor();

    private static Context getContext() {
        return ActivityManagerBase.getApplicationContext();
    }

    private static boolean hasPermission() {
        // Only the coarse location permission is checked and requested anywhere in this class.
        return getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    // True when the app may read the location and the device has it turned on.
    public static boolean isEnabled() {
        LocationManager locationManager = getLocationManager();
        return hasPermission() && locationManager != null && locationManager.isLocationEnabled();
    }

    public static void start(Activity activity) {
        if (!hasPermission()) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }
        startUpdates();
    }

    public static void stop() {
        LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            locationManager.removeUpdates(sLocationListener);
        }
    }

    @SuppressWarnings("MissingPermission")
    private static void startUpdates() {
        LocationManager locationManager = getLocationManager();
        if (locationManager == null) {
            return;
        }
        try {
            // Only enabled providers are used. A provider's last known fix replaces the stored one
            // only if it is newer, so with fixes of 10:00 and 10:05 the 10:05 one is kept whatever
            // the provider order. Each provider is then also subscribed to.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (sLastLocation == null || location.getTime() > sLastLocation.getTime())) {
                    setLastLocation(location);
                }
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MILLIS, 0, sLocationListener);
            }
        } catch (SecurityException e) {
            LogManager.log(e);
        }
    }

    // The postal code comes from the geocoder when it can be looked up.
    private static synchronized void setLastLocation(Location location) {
        sLastLocation = location;
        sGeocoderExecutor.execute(() -> {
            String postalCode = null;
            try {
                java.util.List<android.location.Address> addresses = new android.location.Geocoder(getContext())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // If the geocoder returns nothing or throws, the postal code stays null, but the
                // coordinates are still stored.
                if (addresses != null && !addresses.isEmpty()) {
                    postalCode = addresses.get(0).getPostalCode();
                }
            } catch (Exception e) {
                LogManager.log(e);
            }
            LocationInfo info = new LocationInfo(postalCode, location.getLatitude(), location.getLongitude());
            // This takes the same class lock that the static synchronized methods use, so
            // getLastLocation never reads the field mid-write.
            synchronized (LocationHelper.class) {
                sLastLocationInfo = info;
            }
        });
    }

    /**
     * This returns null until the first lookup task has finished.
     */
    public static synchronized LocationInfo getLastLocation() {
        return sLastLocationInfo;
    }

    // With the permission granted but location switched off, the activity asks the user to turn
    // it on and the caller waits; true means the alert was requested.
    public static boolean showLocationAccessAlertIfNeeded() {
        // Returns false without permission, because start handles that case, and also when
        // location is already on.
        if (!hasPermission() || isEnabled()) {
            return false;
        }
        BroadcastManager.sendBroadcast(new Intent(LOCATION_ACCESS_REQUEST_ACTION));
        return true;
    }

    public static void openGpsSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The intent needs NEW_TASK because it is started from the application context, not from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * True means the request code was this class's and the result was handled, even when
     * permission was denied; a denial only skips starting updates.
     */
    public static boolean handlePermissionAccess(int requestCode, boolean isPermissionGranted) {
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE) {
            return false;
        }
        if (isPermissionGranted) {
            startUpdates();
        }
        return true;
    }
}

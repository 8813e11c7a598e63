/*
 * Finds the phone's location and announces it with a local broadcast that carries no extras, so
 * receivers read the fix back through getUpdatedLocation. start can first ask the user to turn on
 * GPS. It then takes a recent cached fix from an enabled provider, or, if none is fresh, listens
 * for updates from all enabled providers. The listener callbacks store accepted fixes and
 * broadcast again. One instance is shared through sharedGPSHandler, and stop unregisters the
 * listener.
 */
package com.sytabex.breathometerapp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sytabex.breathometerapp.R;

import java.util.List;

public class GPSHandler implements LocationListener{

    /**
     * Built on the first request with that caller's context; contexts passed on later requests are
     * ignored.
     */
    private static GPSHandler sharedGpsInstance;
    public static final String NOTIFICATION_LOCATION_RECEIVED = "LocationReceived";


    private Location currentLocation = null;

    /**
     * Context from construction, used to send the broadcast and by the dialog's cancel button.
     */
    private Context context;
    private boolean isStarted = false;


    LocationManager locationManager;

    public GPSHandler(Context context)
    {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the GPS provider is checked. When it is off, the dialog is shown and false is returned
     * at once. The button pressed later either opens location settings or restarts without the
     * check.
     */
    private boolean checkGpsEnabled(final Context context) {
        boolean enabled = true;
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!gps_enabled) {
            enabled = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            String message = "Your GPS is not enabled. Please go to settings to enable it.";
            builder
                    .setMessage(message)
                    .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            enableLocationSettings(context);
                        }
                    })
                    .setNegativeButton(GPSHandler.this.context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // go on without GPS, with the other providers
                            start(GPSHandler.this.context, false);
                        }

                    })
                    .show();
        }

       return enabled;
    }

    private void enableLocationSettings(Context context) {
        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(settingsIntent);
    }


    public  static GPSHandler sharedGPSHandler(Context context)
    {
        if (sharedGpsInstance == null) {
            sharedGpsInstance = new GPSHandler(context);
        }
        return sharedGpsInstance;
    }

    /**
     * Null until start or onLocationChanged has accepted a fix.
     */
    public Location getUpdatedLocation()
    {
        if(currentLocation == null)
        {
            return null;
        }
        return currentLocation;
    }

    public void start(Context context) {
       //noinspection ConstantConditions
       start(context, true);
    }

    /**
     * Returns early without setting isStarted when the check is on and GPS is off.
     */
    public void start(Context context, Boolean checkGpsEnabled) {
        if (checkGpsEnabled) {
            if (!checkGpsEnabled(context)) {
                return;
            }
        }

        // Start the GPS lookup
        // Get enabled providers
        List<String> providers = locationManager.getProviders(true);
        Location oldlocation = null;
        // Walks the enabled providers from last to first and keeps the first cached fix less than
        // 600000 ms (10 min) from now in either direction. A stale fix is reset to null, so the
        // test below sees no hit.
        for(int i=providers.size()-1; i>=0; i--)
        {
            oldlocation = locationManager.getLastKnownLocation(providers.get(i));
            if(oldlocation != null)
            {
                // If the location is older than 10 min, ignore it
                int expirationTimeMillis = 10 *60000;
                if(Math.abs(System.currentTimeMillis() - oldlocation.getTime()) < expirationTimeMillis){
                    currentLocation = oldlocation;
                    notifyGPSLocation();
                    break;
                }
                else{
                    oldlocation = null;
                }
            }
        }
        // Updates are requested only when no fresh cached fix was found, on every enabled
        // provider, with zero minimum time and distance.
        if(oldlocation == null) {
            for (int i = providers.size() - 1; i >= 0; i--) {
                locationManager.requestLocationUpdates(providers.get(i), 0, 0, this);
            }
        }
        // Set even when only a cached fix was used and no listener was registered.
        isStarted = true;
    }

    /**
     * currentLocation is kept, so getUpdatedLocation still returns the last fix after stopping.
     */
    public void stop()
    {
        locationManager.removeUpdates(this);
        isStarted = false;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Accepts a fix stamped at most 5 min in the past or less than 10 min in the future. For
     * example, a fix 6 min old is dropped and not broadcast.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Store the location
        // If the location is older than 5 min, ignore it
        if (location.getTime() >= System.currentTimeMillis()  - 5 * 60000) {
            if(Math.abs(System.currentTimeMillis() - location.getTime()) < 10 *60000){
                currentLocation = location;
                notifyGPSLocation();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // dont worry about it
    }

    @Override
    public void onProviderEnabled(String provider) {
        // try to but just do nothing for now.
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    /**
     * The intent holds only the action name; listeners must call getUpdatedLocation to get the
     * fix.
     */
    private void notifyGPSLocation() {
        Intent intent = new Intent(NOTIFICATION_LOCATION_RECEIVED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

/*
 * Wraps the Google Play services fused location API behind a GoogleApiClient and forwards each new
 * position to one PositionListener. The constructor builds the client and the location request
 * only when Play services are available; otherwise startUpdates does nothing and GetLastLocation
 * returns null. startUpdates connects the client, onConnected then requests updates, and each
 * onLocationChanged stores the location and calls the listener. stopUpdates removes the updates
 * and disconnects, and a later startUpdates can connect again.
 */
package com.velneza.panicbutton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.velneza.panicbutton.interfaces.PositionListener;

public class PositionProvider implements
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private final Context context;
    private GoogleApiClient mGoogleApiClient;

    private LocationRequest mLocationRequest;

    private PositionListener listener;

    // Location update interval in ms
    private static int UPDATE_INTERVAL = 10000; // 10 sec
    /**
     * Used as the fastest update interval in ms; the service passes gpsTimeout seconds times 1000.
     */
    private final long period;
    /**
     * Smallest displacement in metres before the fused provider reports a new location.
     */
    private final long distance;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private Location mLastLocation;

    public PositionProvider(Context context, final String provider, final long period, final long distance,
                            final PositionListener listener) {
        this.context = context;
        this.period = period;
        this.distance = distance;
        this.listener = listener;

        if (checkPlayServices()) {
            // Building the GoogleApi client
            buildGoogleApiClient();
            createLocationRequest();
        }
    }

    /**
     * Method to verify google play services on the device
     * */
    private boolean checkPlayServices() {
        // On failure, a dialog is shown on the main context from DefaultSettings for the result
        // codes listed below; any other failure code just returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 9) {
                AlertDialog alertDialog = new AlertDialog.Builder(DefaultSettings.getInstance().getMainContext()).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Please udpate your google play service");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
            return false;
        }
        return true;
    }

    /**
     * Asks the client each time and overwrites mLastLocation, so a cached value is never returned
     * when the client is missing, not yet connected, or has no fix.
     */
    public Location GetLastLocation(){
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLastLocation != null) {
                return mLastLocation;
            }
        }

        return null;
    }
        /**
         * Creating google api client object
         * */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Creating location request object
     * */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // The preferred rate stays at UPDATE_INTERVAL while period caps how often updates may
        // arrive, e.g. a gpsTimeout of 1 allows one update per 1000 ms when other apps request
        // faster updates.
        mLocationRequest.setFastestInterval(period);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(distance);
    }

    /**
     * Google api callback methods
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle arg0) {
            // Once connected with google api, start receiving location updates
            startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Reconnecting after a suspension leads to onConnected again, which re-requests the
        // updates.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // The listener is called on each update without a null check, so the constructor must be
        // given a non-null listener.
        listener.onPositionUpdate(location);
    }


    /**
     * Starting the location updates
     * */
    protected void startLocationUpdates() {

        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);

    }

    /**
     * Connecting is asynchronous; updates are requested only later in onConnected, so calling this
     * again on a client that is already connected does not request them a second time.
     */
    public void startUpdates() {
        if(mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /**
     * Removing updates needs a connected client; a client still connecting is disconnected too, so
     * it does not request updates once connected.
     */
    public void stopUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                stopLocationUpdates();
            }
            mGoogleApiClient.disconnect();
        }
    }
}

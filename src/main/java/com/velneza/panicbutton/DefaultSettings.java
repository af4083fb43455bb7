/*
 * Keeps app-wide settings in one lazily created shared instance: static option lists for trackers
 * and pults, default pult connection values, and a persisted device id. setMainActivity must run
 * first, since it binds the activity and preference file that the IMEI lookup, the advertising-id
 * task and the device-id getters all use.
 */
package com.velneza.panicbutton;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DefaultSettings {
    private final String PREFERENCE_FILE_KEY = "panicButtonPref";
    private final String PREFERENCE_DEVICE_ID_KEY = "deviceId";

    /**
     * Static lists shared by every caller; setIsFreeApp clears and refills both.
     */
    public static List<NameValuePair> paymentTraker = new ArrayList<>();
    public static List<NameValuePair> elecorPults = new ArrayList<>();
    public static Boolean IsElenorApp = false;

    public String pultHost = "203.0.113.11";
    public int pultPort = 8092;
    public Boolean isAlarmPhTrackerMode =  null;

    private Activity _context;
    private Boolean _isFreeApp = false;
    private SharedPreferences sharedPref;
    private static DefaultSettings mInstance;

    protected DefaultSettings() {

    }

    public Boolean getIsFreeApp() {
        return false;
    }

    public Activity getMainContext() {
        return _context;
    }

    public void setIsFreeApp(Boolean isFreeApp) {
        _isFreeApp = isFreeApp;

        paymentTraker.clear();
        paymentTraker.add(new BasicNameValuePair("Gpsplanet", "gpsplanet"));

        // Wialon is added only when isFreeApp is false; Gpsplanet is always the first entry.
        if (!isFreeApp) paymentTraker.add(new BasicNameValuePair("Wialon", "wialon"));

        elecorPults.clear();
        // ELECOR is added only if IsElenorApp was set before this call; otherwise the list stays
        // empty.
        if (IsElenorApp) elecorPults.add(new BasicNameValuePair("ELECOR", "elecor"));
    }

    public void setMainActivity(Activity activity) {
        _context = activity;

        // Preferences must be bound here before the saved id is read below; getDeviceId depends on
        // this call having run.
        sharedPref = activity.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        // Device id: IMEI if available, otherwise derived from the advertising id
        if (getSavedDeviceId().equalsIgnoreCase("")) {
            String imei = getImei();

            // An empty IMEI falls back to the background advertising-id lookup, so the saved id
            // can still be empty right after this method returns.
            if (imei.equalsIgnoreCase(""))
                getAdvertisingIdTask.execute();
            else
                saveDeviceId(imei);
        }
    }

    public void updateSettings(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        // The Elenor flags take precedence over the free-app flags; if neither branch applies,
        // commit writes no changes.
        if (IsElenorApp) {
            editor.putBoolean("isUseTracker", false);
            editor.putBoolean("isUsePhTracker", false);
            editor.putBoolean("isUsePult", true);
        }
        else if (DefaultSettings.getInstance().getIsFreeApp()) {
            editor.putBoolean("isUseTracker", true);
            editor.putBoolean("isUsePhTracker", false);
            editor.putBoolean("isUsePult", false);
        }
        editor.commit();
    }

    private String getImei() {
        String IMEI = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) _context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Without READ_PHONE_STATE the IMEI is treated as unavailable instead of requesting
            // the permission.
            if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
            IMEI = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }

        // A null IMEI and any caught exception both become an empty string, which tells the caller
        // to use the advertising id.
        return IMEI == null ? "" : IMEI;
    }

    AsyncTask<Void, Void, String> getAdvertisingIdTask = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            String gaid = null;
            AdvertisingIdClient.Info idInfo = null;
            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If the lookup failed, idInfo is null and the exception from getId is caught, leaving
            // gaid null.
            try {
                gaid = idInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return gaid;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result saves nothing, so the id stays empty until setMainActivity runs again.
            if (result == null) return;
            // Hyphens are removed and the first 15 characters kept. For example, a 36-character id
            // with four hyphens becomes 32 characters, is cut to 15, then upper-cased.
            String deviceId = result.replace("-","").substring(0, 15).toUpperCase();
            saveDeviceId(deviceId);
        }
    };

    public static synchronized DefaultSettings getInstance() {
        if (mInstance == null)
            mInstance = new DefaultSettings();

        return mInstance;
    }

    private String getSavedDeviceId() {
        return sharedPref.getString(PREFERENCE_DEVICE_ID_KEY, "");
    }

    private void saveDeviceId(String deviceId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREFERENCE_DEVICE_ID_KEY, deviceId);
        editor.commit();
    }

    /**
     * Upper-cases the stored value; returns an empty string while no id has been saved.
     */
    public String getDeviceId() {
        return getSavedDeviceId().toUpperCase();
    }
}

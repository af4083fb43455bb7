/*
 * Turns an Android Location, or nothing, into one fixed-format comma-separated record.
 */
package com.velneza.panicbutton.utils;

import android.location.Location;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GpsUtils {
    /**
     * "lat,lon,speed,course,altitude,accuracy,yyyyMMddHHmmss" with the time in UTC; a null location
     * gives zeros and the current time.
     */
    public static String createLocationMessage(Location location) {
        double lat = 0, lon = 0, speed = 0, course = 0, alt = 0, prec = 0;
        // A UTC calendar, so the time digits do not depend on the device's time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        if (location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
            speed = location.getSpeed();
            course = location.getBearing();
            alt = location.getAltitude();
            prec = location.getAccuracy();
            calendar.setTimeInMillis(location.getTime());
        }
        // For 55.05, 37.62, speed 1.5, course 90, altitude 150 and accuracy 5 the fields read
        // 55.050000,37.620000,1.50,90.00,150.00,5.00 followed by 14 time digits; %7$ reuses the
        // calendar for each date part, and Locale.ENGLISH keeps the decimal point a dot.
        return String.format(Locale.ENGLISH, "%.6f,%.6f,%.2f,%.2f,%.2f,%.2f,%7$tY%7$tm%7$td%7$tH%7$tM%7$tS",
                lat, lon, speed, course, alt, prec, calendar);
    }
}

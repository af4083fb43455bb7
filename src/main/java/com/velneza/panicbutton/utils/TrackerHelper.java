/*
 * Holds a process-wide registry of tracker endpoints and the tracker currently in use, all in
 * static fields. The list is filled when getInstance is first called or rebuilt by
 * UpdateTrackerList, and lookups depend on one of these having run first. GetTracker scans by type
 * and falls back to the final entry. GetName and SetActualTracker(TrackerType) both resolve
 * through it.
 */
package com.velneza.panicbutton.utils;

import com.velneza.panicbutton.DefaultSettings;
import com.velneza.panicbutton.aletprotocol.AletProtocol;
import com.velneza.panicbutton.model.Tracker;
import com.velneza.panicbutton.model.TrackerType;
import com.velneza.panicbutton.wialonprotocol.WialonProtocol;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class TrackerHelper {

    private static TrackerHelper mInstance;
    private static List<Tracker> _trackerList = new ArrayList<>();
    private static Tracker _actualTracker;

    protected TrackerHelper() {
    }

    public synchronized static TrackerHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TrackerHelper();
            // The list is filled only when the instance is first created, under the method's lock;
            // later calls return the same instance and leave the list alone.
            AddTrackers();
        }
        return mInstance;
    }

    private static void AddTrackers() {
        _trackerList.add(new Tracker(TrackerType.GPSPLANET,
                "GpsPlanet", "203.0.113.10",
                8083,
                true, new AletProtocol()));

        // This entry is added only when the settings say this is not the free app, so in the free
        // app lookups for its type land on the fallback entry.
        if (!DefaultSettings.getInstance().getIsFreeApp()) {
            _trackerList.add(new Tracker(TrackerType.WIALON,
                    "Wialon", "193.193.165.166",
                    20332,
                    false, new WialonProtocol()));
        }

        // The last entry is the fallback returned for unknown tracker types
        _trackerList.add(new Tracker(TrackerType.UNKNOWN, "NA", "127.0.0.1", 8000, true, new AletProtocol()));
    }

    public static void UpdateTrackerList() {
        // Clearing before refilling prevents duplicate entries, and the refill reads the current
        // free-app setting again.
        _trackerList.clear();
        AddTrackers();
    }

    public static Tracker GetTracker(TrackerType type) {
        for (int i = 0; i < _trackerList.size(); i++) {
            Tracker t = _trackerList.get(i);
            if (t.type() == type)
                return t;
        }
        // On an empty list this index is -1, and get throws IndexOutOfBoundsException.
        return _trackerList.get(_trackerList.size() - 1);
    }

    public static void SetActualTracker(Tracker tracker) {
        _actualTracker = tracker;
    }

    public static Tracker GetActualTracker() {
        return _actualTracker;
    }

    /**
     * Resolving through GetTracker means a type with no entry selects the fallback entry.
     */
    public static void SetActualTracker(TrackerType type) {
        _actualTracker = GetTracker(type);
    }

    public static String GetName(TrackerType type, String defaultname) {
        Tracker t = GetTracker(type);
        // Only the fallback entry has type UNKNOWN, so a type with no entry yields defaultname;
        // for example, the optional type in the free app returns the caller's default.
        return (t.type() != TrackerType.UNKNOWN) ? t.name() : defaultname;
    }
}

/*
 * Keeps a static list of endpoints and a current selection, shared through static methods.
 * getInstance fills the list on its first call and selects the first entry. Lookups by type scan
 * the list and fall back to its last entry, the UNKNOWN one. UpdatePultList rebuilds the list but
 * leaves the current selection untouched.
 */
package com.velneza.panicbutton.utils;

import com.velneza.panicbutton.model.ElecorPult;
import com.velneza.panicbutton.model.ElecorPultType;

import java.util.ArrayList;
import java.util.List;

public class ElecorPultHelper {
    private static ElecorPult _actualElecorPult;
    private static final List<ElecorPult> _pultsList = new ArrayList<>();
    private static ElecorPultHelper mInstance = null;

    protected ElecorPultHelper() {
    }

    private static void AddElecorPults() {
        // The UNKNOWN entry must stay last, because GetPult returns the last entry when no type
        // matches.
        _pultsList.add(new ElecorPult(ElecorPultType.OAELECOR, "ELECOR", "203.0.113.18", 8082, true));
        _pultsList.add(new ElecorPult(ElecorPultType.UNKNOWN, "NA", "127.0.0.1", 8000, true));
    }

    public static ElecorPult GetActualPult() {
        return _actualElecorPult;
    }

    public static String GetName(ElecorPultType type, String defName) {
        ElecorPult pult = GetPult(type);
        // A missing type falls back to the UNKNOWN entry, so defName is returned instead of that
        // entry's name, NA.
        return pult.type() != ElecorPultType.UNKNOWN ? pult.name() : defName;
    }

    public static ElecorPult GetPult(ElecorPultType type) {
        for (int i = 0; i < _pultsList.size(); i++) {
            ElecorPult pult = _pultsList.get(i);
            if (pult.type() == type) {
                return pult;
            }
        }
        return _pultsList.get(_pultsList.size() - 1);
    }

    public static void SetActualPult(ElecorPultType type) {
        _actualElecorPult = GetPult(type);
    }

    public static void SetActualPult(ElecorPult pult) {
        _actualElecorPult = pult;
    }

    public static void UpdatePultList() {
        // Clearing before re-adding keeps one copy of each entry, while the actual pult keeps
        // pointing at the old object.
        _pultsList.clear();
        AddElecorPults();
    }

    /**
     * The list is filled only here or in UpdatePultList; calling GetPult before either throws
     * on an empty list.
     */
    public static synchronized ElecorPultHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ElecorPultHelper();
            AddElecorPults();
            _actualElecorPult = _pultsList.get(0);
        }
        return mInstance;
    }
}

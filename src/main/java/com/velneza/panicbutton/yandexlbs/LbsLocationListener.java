package com.velneza.panicbutton.yandexlbs;

/**
 * Callback interface used to provide location information to
 * application.
 */
public interface LbsLocationListener {

    /**
     * Event is called when new location information is obtained.
     * @param info - location information
     */
    void onLocationChange(LbsInfo info);
}

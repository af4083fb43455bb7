package com.velneza.panicbutton.yandexlbs;

/**
 * Location information handed to LbsLocationListener.
 */
public class LbsInfo {
}

/*
 * Unboxes a list of bytes into a primitive array of the same length and order; an empty list gives
 * an empty array.
 */
package com.velneza.panicbutton.utils;

import java.util.ArrayList;

public class CharUtil {
    public static byte[] ListByteToByte(ArrayList<Byte> list) {
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = list.get(i);
        }
        return bytes;
    }
}

/*
 * Converts between bytes and standard Base64 text using '+', '/' and '=' padding. decode packs
 * each 6-bit value into an int that starts with a marker bit of 1. After four values the marker
 * reaches bit 24, and up to three bytes are written, fewer when '=' was seen. encode reads three
 * bytes at a time and writes four characters per group, padding a short last group with '='.
 */
package com.velneza.panicbutton.yandexlbs;

import java.io.ByteArrayOutputStream;

public final class Base64 {

    /**
     * Index 64 is '=', which encode uses for missing bytes.
     */
    final static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

    private static ByteArrayOutputStream baosFromBase64(String str) {
        // lastw starts as the marker bit alone, and count tallies the '=' characters seen.
        int lastw = 1, count = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);

        for (int i = 0; i < str.length(); i++) {

            char curr = str.charAt(i);
            int code = curr;
            int ccode = -1;

            if (code > 64 && code < 91)
                ccode = code - 65;
            else if (code > 96 && code < 123)
                ccode = (code - 97) + 26;
            else if (code > 47 && code < 58)
                ccode = (code - 48) + 52;
            else if (code == 43)
                ccode = 62;
            else if (code == 47)
                ccode = 63;
            else if (code == 61) {
                // Padding adds a zero group so the word still fills, and count tells the writer
                // how many trailing bytes to drop.
                ccode = 0;
                count++;
            } else if (code == 60)
                break;

            // Characters outside the alphabet leave ccode at -1 and are skipped, so whitespace and
            // line breaks are ignored; '<' ends decoding.
            if (ccode >= 0)
                lastw = (lastw << 6) + ccode;

            // Four 6-bit groups collected behind the leading marker bit
            if (lastw >= 16777216) {

                baos.write((lastw >> 16) & 0xff);

                // One '=' keeps two bytes and two keep one; for example, "QQ==" yields only 0x41.
                if (count < 2)
                    baos.write((lastw >> 8) & 0xff);

                if (count == 0)
                    baos.write(lastw & 0xff);

                // Resetting to the bare marker starts the next four-character group.
                lastw = 1;
            }
        }

        try {
            // Closing a ByteArrayOutputStream has no effect, and its contents stay readable.
            baos.close();
        } catch (Exception e) {
        }

        return baos;
    }

    public static byte[] decode(String str) {
        return baosFromBase64(str).toByteArray();
    }

    public static String encode(byte[] bytes) {
        int length = bytes.length;
        int word = 0, offset = 0;
        // The character count rounds the byte count up to whole groups of three; for example, 4
        // bytes give 8 characters.
        char[] chars = new char[((length + 2) / 3) * 4];

        for (int i = 0; i < length; i += 3) {

            // Up to three bytes are packed big-endian into a 24-bit word.
            word = (bytes[i] & 255) << 8;
            boolean test2 = false, test3 = false;

            if (i + 1 < length) {
                word |= (bytes[i + 1] & 255);
                test3 = true;
            }

            word <<= 8;

            if (i + 2 < length) {
                word |= (bytes[i + 2] & 255);
                test2 = true;
            }

            // A missing third byte makes the last character '=', and a missing second byte also
            // makes the third one '='; for example, the single byte 0x41 encodes as "QQ==".
            chars[offset + 3] = alphabet.charAt(test2 ? word & 63 : 64);
            word >>= 6;
            chars[offset + 2] = alphabet.charAt(test3 ? word & 63 : 64);
            word >>= 6;
            chars[offset + 1] = alphabet.charAt(word & 63);
            word >>= 6;
            chars[offset] = alphabet.charAt(word & 63);
            offset += 4;
        }

        return new String(chars);
    }

}

/*
 * Static null and empty checks plus small conversions between text, numbers, booleans, IP integers
 * and byte arrays; the private constructor keeps the class from being instantiated. The text
 * parsers never throw on bad input and return -1 instead.
 */
package com.bravetra.utils;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Collection;

public final class ObjectUtils {

    /**
     * Overloads are chosen at compile time, so only a value typed as Object comes here; it is then
     * checked at run time as a CharSequence or a Collection, while anything else, arrays and
     * Bundles included, counts as empty only when null.
     */
    public static boolean isEmpty(Object obj) {
        if (obj instanceof CharSequence)
            return isEmpty((CharSequence) obj);
        if (obj instanceof Collection)
            return isEmpty((Collection) obj);
        return null == obj;
    }

    public static boolean isEmpty(Bundle bundle) {
        return null == bundle || bundle.isEmpty();
    }

    public static boolean isEmpty(Collection collection) {
        return null == collection || collection.isEmpty();
    }

    public static <T> boolean isEmpty(T[] params) {
        return null == params || params.length == 0;
    }

    public static boolean isEmpty(CharSequence param) {
        return TextUtils.isEmpty(param);
    }

    /**
     * Only 1 maps to true; 0, 2 and any negative value all give false.
     */
    public static boolean toBoolean(int param) {
        return param == 1;
    }

    public static int toInt(boolean param) {
        return param ? 1 : 0;
    }

    public static int toInt(CharSequence param) {
        // Whitespace is trimmed before parsing, so " 42 " gives 42, while "4x", null or an empty
        // string gives -1.
        if (isEmpty(param))
            return -1;
        try {
            return Integer.parseInt(param.toString().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static long toLong(CharSequence param) {
        if (isEmpty(param))
            return -1L;
        try {
            return Long.parseLong(param.toString().trim());
        } catch (Exception e) {
            return -1L;
        }
    }

    public static double toDouble(CharSequence param) {
        if (isEmpty(param))
            return -1;
        try {
            return Double.parseDouble(param.toString().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean equals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    public static boolean isInt(String param) {
        // A null param throws inside the try and so gives false, the same as any text that is not
        // a decimal int.
        try {
            Integer.parseInt(param.toString().trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private ObjectUtils() {
    }

    public static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /** The 4 bytes of an int, low byte first (an Android WifiInfo address a.b.c.d in dotted order). */
    public static byte[] intToByte(int i) {
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }

    public static byte[] parseAscii(String param) {
        // Characters outside ASCII are replaced by the charset's replacement byte, '?', rather
        // than throwing.
        return param.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** The int of 4 bytes, high byte first. */
    public static int bytesToInt2(byte[] src) {
        // src must hold at least 4 bytes; {0, 0, 1, 2} gives 258, and masking each byte with 0xFF
        // stops a negative byte from sign-extending into the higher bits.
        return ((src[0] & 0xFF) << 24) | ((src[1] & 0xFF) << 16) | ((src[2] & 0xFF) << 8) | (src[3] & 0xFF);
    }
}

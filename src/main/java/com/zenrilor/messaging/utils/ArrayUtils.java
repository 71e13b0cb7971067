/*
 * Joins two arrays into a new one whose runtime element type is given by the class argument.
 */
package com.zenrilor.messaging.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    private static Object[] EMPTY = new Object[0];
    private static Object[] sCache = new Object[73];

    public static <T> T[] concat(Class<T> clazz, T[] first, T[] second) {
        final int firstLen = first.length;
        final int secondLen = second.length;
        @SuppressWarnings({ "unchecked" })
        final T[] result = (T[]) Array.newInstance(clazz, firstLen + secondLen);
        System.arraycopy(first, 0, result, 0, firstLen);
        System.arraycopy(second, 0, result, firstLen, secondLen);
        return result;
    }
}

/*
 * Equality where two nulls match, a null never matches a non-null, and otherwise a.equals(b)
 * decides.
 */
package com.ixtelix.khadiii.androapp2020;

/**
 * Null-safe equality for field-by-field comparisons.
 */
public final class EqualsUtil {
    private EqualsUtil() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

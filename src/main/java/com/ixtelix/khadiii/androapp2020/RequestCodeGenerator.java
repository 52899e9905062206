/*
 * Hands out request codes from one static counter shared by all callers.
 */
package com.ixtelix.khadiii.androapp2020;

public class RequestCodeGenerator {
    private static int counter;

    /** A new request code each call, from 1 up and kept within 16 bits. */
    public static synchronized int next() {
        // Example: with counter at 65535, 65535 % 65535 + 1 = 1, so the counter wraps to 1 and
        // never returns 0.
        counter = counter % 0xFFFF + 1;
        return counter;
    }
}

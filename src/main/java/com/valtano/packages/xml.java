/*
 * Holds the integer identifiers for two XML resources, device_filter and preferences.
 */
package com.valtano.packages;

public final class xml {
    public static final int device_filter=0x7f040000;
    public static final int preferences=0x7f040001;
}

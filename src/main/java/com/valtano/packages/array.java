/*
 * An array resource identifier, stored as a constant that the compiler inlines into callers.
 */
package com.valtano.packages;

public final class array {
    public static final int country_codes=0x7f060000;
}

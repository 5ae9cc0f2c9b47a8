/*
 * Gives the raw resource named beep a compile-time integer identifier.
 */
package com.valtano.packages;

public final class raw {
    public static final int beep=0x7f050000;
}

/*
 * Exposes the identifier of a single style resource as a constant.
 */
package com.valtano.packages;

public final class style {
    public static final int Theme_BD_Dialog=0x7f0b0000;
}

/*
 * Dimension resource identifiers. header_height holds 0x7f0a0002 but is declared last, so the
 * values are not in declaration order.
 */
package com.valtano.packages;

public final class dimen {
    public static final int activity_horizontal_margin=0x7f0a0000;
    public static final int activity_vertical_margin=0x7f0a0001;
    public static final int body_font_size=0x7f0a0003;
    public static final int button_font_size=0x7f0a0004;
    public static final int header_height=0x7f0a0002;
}

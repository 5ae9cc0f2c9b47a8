/*
 * Maps each color resource name to its own integer identifier. Every value shares the 0x7f07 high
 * half and differs only in the low half.
 */
package com.valtano.packages;

public final class color {
    public static final int contents_text=0x7f070000;
    public static final int encode_view=0x7f070001;
    public static final int help_button_view=0x7f070002;
    public static final int help_view=0x7f070003;
    public static final int possible_result_points=0x7f070004;
    public static final int result_image_border=0x7f070005;
    public static final int result_minor_text=0x7f070006;
    public static final int result_points=0x7f070007;
    public static final int result_text=0x7f070008;
    public static final int result_view=0x7f070009;
    public static final int sbc_header_text=0x7f07000a;
    public static final int sbc_header_view=0x7f07000b;
    /**
     * Values do not follow declaration order. sbc_layout_view is 0x7f07000d but is listed before
     * sbc_list_item at 0x7f07000c, so code must not assume that names and values sort together.
     */
    public static final int sbc_layout_view=0x7f07000d;
    public static final int sbc_list_item=0x7f07000c;
    public static final int sbc_page_number_text=0x7f07000e;
    public static final int sbc_snippet_text=0x7f07000f;
    public static final int share_text=0x7f070010;
    public static final int status_text=0x7f070011;
    public static final int transparent=0x7f070012;
    public static final int viewfinder_frame=0x7f070013;
    public static final int viewfinder_laser=0x7f070014;
    public static final int viewfinder_mask=0x7f070015;
}

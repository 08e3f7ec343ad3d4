package com.fenroza.widgettemplates;

public final class R {
    public static final class drawable {
        public static final int appwidget_bg=0x7f02000A;
        public static final int appwidget_bg_clickable=0x7f02000B;
        public static final int appwidget_bg_focused=0x7f02000C;
        public static final int appwidget_bg_pressed=0x7f02000D;
        public static final int appwidget_button_center=0x7f02000E;
        public static final int appwidget_button_left=0x7f02000F;
        public static final int appwidget_button_right=0x7f020010;
        public static final int appwidget_dark_bg=0x7f020011;
        public static final int appwidget_dark_bg_clickable=0x7f020012;
        public static final int appwidget_dark_bg_focused=0x7f020013;
        public static final int appwidget_dark_bg_pressed=0x7f020014;
        public static final int appwidget_inner_focused_c=0x7f020015;
        public static final int appwidget_inner_focused_l=0x7f020016;
        public static final int appwidget_inner_focused_r=0x7f020017;
        public static final int appwidget_inner_pressed_c=0x7f020018;
        public static final int appwidget_inner_pressed_l=0x7f020019;
        public static final int appwidget_inner_pressed_r=0x7f02001A;
        public static final int widget_preview_dark=0x7f020087;
        public static final int widget_preview_light=0x7f020088;
    }
}

package io.github.quaneren;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        public static final int btn_a = 0x7f010000;
        public static final int btn_b = 0x7f010001;
        public static final int btn_digit_0 = 0x7f010002;
        public static final int btn_digit_1 = 0x7f010003;
        public static final int btn_digit_2 = 0x7f010004;
        public static final int btn_digit_3 = 0x7f010005;
        public static final int btn_digit_4 = 0x7f010006;
        public static final int btn_digit_5 = 0x7f010007;
        public static final int btn_digit_6 = 0x7f010008;
        public static final int btn_digit_7 = 0x7f010009;
        public static final int btn_digit_8 = 0x7f01000a;
        public static final int btn_digit_9 = 0x7f01000b;
        public static final int btn_down = 0x7f01000c;
        public static final int btn_l = 0x7f01000d;
        public static final int btn_l3 = 0x7f01000e;
        public static final int btn_left = 0x7f01000f;
        public static final int btn_minus = 0x7f010010;
        public static final int btn_plus = 0x7f010011;
        public static final int btn_r = 0x7f010012;
        public static final int btn_r3 = 0x7f010013;
        public static final int btn_right = 0x7f010014;
        public static final int btn_stick_knob = 0x7f010015;
        public static final int btn_stick_outer = 0x7f010016;
        public static final int btn_up = 0x7f010017;
        public static final int btn_x = 0x7f010018;
        public static final int btn_y = 0x7f010019;
        public static final int btn_zl = 0x7f01001a;
        public static final int btn_zr = 0x7f01001b;
        public static final int ic_play = 0x7f01001c;
        public static final int ic_tab_data = 0x7f01001d;
        public static final int ic_tab_game = 0x7f01001e;
        public static final int ic_tab_setting = 0x7f01001f;
    }

    public static final class style {
        public static final int Fullscreen = 0x7f030000;
    }
}

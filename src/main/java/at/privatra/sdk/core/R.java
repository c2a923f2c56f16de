package at.privatra.sdk.core;

public final class R {
    public static final class color {
        public static int blue_code_black = 2131099690;
        public static int blue_code_blue = 2131099691;
        public static int blue_code_blue_20 = 2131099692;
        public static int blue_code_blue_light = 2131099693;
        public static int blue_code_blue_mid = 2131099694;
        public static int blue_code_blue_mid_select = 2131099695;
        public static int blue_code_green = 2131099696;
        public static int blue_code_grey = 2131099697;
        public static int blue_code_grey_background = 2131099698;
        public static int blue_code_grey_mid = 2131099699;
        public static int blue_code_overlay = 2131099700;
        public static int blue_code_red = 2131099701;
        public static int blue_code_red_light = 2131099702;
        public static int blue_code_tab_unselected = 2131099703;
        public static int blue_code_white = 2131099704;
        public static int blue_code_white_transparent = 2131099705;
        public static int blue_code_white_transparent_50 = 2131099706;
    }
}

package com.ralvinix.qekoanki;

public final class R {
    private R() {}

    public static final class color {
        // aapt resource value: 0x7f060021
        public static int black = 2131099681;
        // aapt resource value: 0x7f060030
        public static int deep_bg = 2131099696;
        // aapt resource value: 0x7f060031
        public static int deep_gray_bg = 2131099697;
        // aapt resource value: 0x7f060301
        public static int purple_200 = 2131100417;
        // aapt resource value: 0x7f060302
        public static int purple_500 = 2131100418;
        // aapt resource value: 0x7f060311
        public static int white = 2131100433;

        private color() {}
    }

    public static final class drawable {
        // aapt resource value: 0x7f08007a
        public static int bg_control_panel = 2131230842;
        // aapt resource value: 0x7f080083
        public static int button_bg = 2131230851;
        // aapt resource value: 0x7f0800e4
        public static int ic_launcher_background = 2131230948;
        // aapt resource value: 0x7f0800e5
        public static int ic_launcher_foreground = 2131230949;

        private drawable() {}
    }

    public static final class id {
        // aapt resource value: 0x7f0a0065
        public static int btnClose = 2131361893;
        // aapt resource value: 0x7f0a0066
        public static int btnExit = 2131361894;
        // aapt resource value: 0x7f0a0067
        public static int btnNext = 2131361895;
        // aapt resource value: 0x7f0a0068
        public static int btnPlayMode = 2131361896;
        // aapt resource value: 0x7f0a0069
        public static int btnPlayScope = 2131361897;
        // aapt resource value: 0x7f0a006a
        public static int btnSetting = 2131361898;
        // aapt resource value: 0x7f0a006b
        public static int btnShort = 2131361899;
        // aapt resource value: 0x7f0a006c
        public static int btnSpeed06 = 2131361900;
        // aapt resource value: 0x7f0a006d
        public static int btnSpeed1 = 2131361901;
        // aapt resource value: 0x7f0a006e
        public static int btnSpeed14 = 2131361902;
        // aapt resource value: 0x7f0a006f
        public static int btnSpeed18 = 2131361903;
        // aapt resource value: 0x7f0a0070
        public static int btnSubtitleFavList = 2131361904;
        // aapt resource value: 0x7f0a0071
        public static int btnSubtitleMode = 2131361905;
        // aapt resource value: 0x7f0a0072
        public static int btnTimesMinus = 2131361906;
        // aapt resource value: 0x7f0a0073
        public static int btnTimesPlus = 2131361907;
        // aapt resource value: 0x7f0a0093
        public static int controlLayout = 2131361939;
        // aapt resource value: 0x7f0a01aa
        public static int playerView = 2131362218;
        // aapt resource value: 0x7f0a01b4
        public static int recyclerView = 2131362228;
        // aapt resource value: 0x7f0a01bb
        public static int rootContainer = 2131362235;
        // aapt resource value: 0x7f0a01be
        public static int rvLeft = 2131362238;
        // aapt resource value: 0x7f0a01bf
        public static int rvRight = 2131362239;
        // aapt resource value: 0x7f0a01d4
        public static int seekBar = 2131362260;
        // aapt resource value: 0x7f0a01fe
        public static int subtitleText = 2131362302;
        // aapt resource value: 0x7f0a0201
        public static int swAuto = 2131362305;
        // aapt resource value: 0x7f0a0202
        public static int swPlayFav = 2131362306;
        // aapt resource value: 0x7f0a0203
        public static int swPlayUnfav = 2131362307;
        // aapt resource value: 0x7f0a0204
        public static int swSubtitle = 2131362308;
        // aapt resource value: 0x7f0a0237
        public static int tvPlayPos = 2131362359;
        // aapt resource value: 0x7f0a0238
        public static int tvSubtitle = 2131362360;
        // aapt resource value: 0x7f0a0239
        public static int tvTimes = 2131362361;
        // aapt resource value: 0x7f0a023a
        public static int tvTitle = 2131362362;
        // aapt resource value: 0x7f0a0242
        public static int videoTitle = 2131362370;

        private id() {}
    }

    public static final class layout {
        // aapt resource value: 0x7f0d001c
        public static int activity_main = 2131558428;
        // aapt resource value: 0x7f0d001d
        public static int activity_player = 2131558429;
        // aapt resource value: 0x7f0d002e
        public static int dialog_subtitle_fav = 2131558446;
        // aapt resource value: 0x7f0d003b
        public static int item_subtitle = 2131558459;
        // aapt resource value: 0x7f0d003c
        public static int item_switch_text_auto = 2131558460;
        // aapt resource value: 0x7f0d003d
        public static int item_switch_text_fav = 2131558461;
        // aapt resource value: 0x7f0d003e
        public static int item_switch_text_subtitle = 2131558462;
        // aapt resource value: 0x7f0d003f
        public static int item_switch_text_unfav = 2131558463;
        // aapt resource value: 0x7f0d0040
        public static int item_video = 2131558464;

        private layout() {}
    }

    public static final class mipmap {
        // aapt resource value: 0x7f0f0000
        public static int ic_launcher = 2131689472;
        // aapt resource value: 0x7f0f0001
        public static int ic_launcher_foreground = 2131689473;
        // aapt resource value: 0x7f0f0002
        public static int ic_launcher_round = 2131689474;

        private mipmap() {}
    }

    public static final class string {
        // aapt resource value: 0x7f11001c
        public static int app_name = 2131820572;

        private string() {}
    }

    public static final class style {
        public static int AppButton = 2131886091;
        public static int AppSwitch = 2131886092;
        public static int Base_Theme_QekoAnki = 2131886202;
        // aapt resource value: 0x7f120297
        public static int Theme_QekoAnki = 2131886743;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {}
    }
}

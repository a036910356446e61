package com.example.driftword;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class raw {
        private raw() {}

        public static int bassdrum = 2131296256;
        public static int hihat1 = 2131296257;
        public static int hihat2 = 2131296258;
        public static int hihat3 = 2131296259;
        public static int hihat4 = 2131296260;
        public static int hihat5 = 2131296261;
        public static int snare = 2131296262;
        public static int test = 2131296263;
        public static int tomtom = 2131296264;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;
    }

    public static final class style {
        private style() {}

        public static int Theme_DriftWord = 2131427337;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131558400;
        public static int data_extraction_rules = 2131558401;
        public static int file_paths = 2131558402;
    }
}

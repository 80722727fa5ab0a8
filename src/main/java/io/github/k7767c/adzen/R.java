package io.github.k7767c.adzen;

public final class R {
    private R() {}

    public static final class array {
        private array() {}
        public static int xposed_scope = 0x7f010000;
    }

    public static final class color {
        private color() {}
        public static int launcher_background = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_hand = 0x7f030000;
        public static int ic_notice = 0x7f030001;
        public static int independent_mark = 0x7f030002;
        public static int launcher_picture = 0x7f030003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
    }

    public static final class string {
        private string() {}
        public static int service_description = 0x7f050000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f060000;
    }

    public static final class xml {
        private xml() {}

        public static int bajie_service = 0x7f070000;
        public static int data_extraction_rules = 0x7f070001;
    }
}

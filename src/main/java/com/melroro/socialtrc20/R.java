package com.melroro.socialtrc20;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 0x7f010000;
        public static int primary = 0x7f010001;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 0x7f020000;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f030000;

        private string() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f050000;
        public static int network_security_config = 0x7f050001;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_SocialTRC20 = 0x7f040000;

        private style() {
        }
    }
}

package com.bralaza.frospay;

public final class R {
    private R() {}

    public static final class id {
        public static int logoutButton = 0x7f0800e4;
        public static int fiscalDrawerButton = 0x7f0800ad;
        public static int ledgerainButton = 0x7f0800da;
        public static int payButton = 0x7f080149;
        public static int pdfBackButton = 0x7f08014a;
        public static int pdfPagesContainer = 0x7f08014b;
        public static int receiveButton = 0x7f080156;
        public static int frosWebButton = 0x7f0800b8;
        public static int frospayWebView = 0x7f0800b9;
        public static int homeView = 0x7f0800c7;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_pdf = 0x7f0b001d;

        private layout() {}
    }

    public static final class drawable {
        public static int ic_frospay_foreground = 0x7f0700a4;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    public static final class color {
        public static int frospay_icon_background = 0x7f05006c;

        private color() {}
    }

    public static final class style {
        public static int Theme_FROSpay = 0x7f100227;

        private style() {}
    }
}

package com.solvovel.app;

public final class R {
    private R(){}

    public static final class color {
        public static int pdd_window_bg = 0x7f03000e;
        private color(){}
    }

    public static final class drawable {
        public static int header_logo = 0x7f050052;
        public static int splash_empty = 0x7f050066;
        public static int ic_stat_notify = 0x7f050067;
        public static int kz_flag = 0x7f050068;
        public static int car_photo = 0x7f050069;
        public static int menu_book = 0x7f05006a;
        private drawable(){}
    }

    public static final class style {
        public static int Theme_PDDTestOnline = 0x7f0d002f;
        private style(){}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        private mipmap(){}
    }

    public static final class string {
        public static int app_name = 0x7f0c0001;
        private string(){}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml(){}
    }
}

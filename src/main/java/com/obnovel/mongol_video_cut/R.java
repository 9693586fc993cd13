package com.obnovel.mongol_video_cut;

public final class R {
    private R() {}

    public static final class drawable {
        public static int background = 0x7f07004f;
        public static int launch_background = 0x7f070075;
        public static int splash = 0x7f070084;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int launcher_icon = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0f00a3;
        public static int NormalTheme = 0x7f0f00a4;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f110001;

        private xml() {}
    }
}

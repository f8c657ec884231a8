package net.soldarix.localnotificationscheduler;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f100022;
        private string() {}
    }

    public static final class style {
        public static int Sparkling_Notification_Description = 0x7f1100c5;
        public static int Sparkling_Notification_Title = 0x7f1100c6;
        private style() {}
    }

    public static final class id {
        public static int app_icon = 0x7f090057;
        public static int background_image = 0x7f090072;
        public static int description_text = 0x7f0900be;
        public static int title_text = 0x7f090198;
        private id() {}
    }

    public static final class layout {
        public static int notification_background = 0x7f0c0042;
        private layout() {}
    }
}

package ru.dradarix.velasmina;

public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int dialog_body = 0x7f030000;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f050000;
        public static int notification_channel = 0x7f050001;
    }

    public static final class xml {

        private xml() {
        }

        public static int data_extraction_rules = 0x7f070000;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f020000;
        public static int ic_launcher_monochrome = 0x7f020001;
        public static int ic_notification = 0x7f020002;
        public static int velasmina_baby = 0x7f020003;
        public static int velasmina_botanical = 0x7f020004;
        public static int velasmina_icon_foreground = 0x7f020005;
        public static int velasmina_icon_master = 0x7f020006;
        public static int velasmina_luxury_beauty_v2 = 0x7f020007;
        public static int velasmina_luxury_diary_v2 = 0x7f020008;
        public static int velasmina_luxury_family_v2 = 0x7f020009;
        public static int velasmina_luxury_finance_v2 = 0x7f02000a;
        public static int velasmina_luxury_habits_v2 = 0x7f02000b;
        public static int velasmina_luxury_home_v2 = 0x7f02000c;
        public static int velasmina_luxury_pregnancy_v2 = 0x7f02000d;

        public static int velasmina_neon_beauty_v3 = 0x7f02000f;
        public static int velasmina_neon_diary_v3 = 0x7f020010;
        public static int velasmina_neon_family_v3 = 0x7f020011;
        public static int velasmina_neon_finance_v3 = 0x7f020012;
        public static int velasmina_neon_goals_v3 = 0x7f020013;
        public static int velasmina_neon_habits_v3 = 0x7f020014;
        public static int velasmina_neon_home_v3 = 0x7f020015;
        public static int velasmina_neon_pregnancy_v3 = 0x7f020016;

        public static int velasmina_moments = 0x7f02000e;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_Velasmina = 0x7f060000;
    }

    public static final class color {

        private color() {
        }

        public static int cream = 0x7f010001;
        public static int rose = 0x7f010006;
        public static int champagne = 0x7f010000;
        public static int ink = 0x7f010003;
        public static int night = 0x7f010004;
        public static int silk = 0x7f010007;
        public static int powder = 0x7f010005;
        public static int icon_navy = 0x7f010002;
    }
}

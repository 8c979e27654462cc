package id.soltarex.diamondra_controller;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034155;
        public static int colorPrimary = 2131034156;
        public static int colorPrimaryDark = 2131034157;
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    public static final class drawable {
        public static int drawbar_black = 2131165291;
        public static int drawbar_brown = 2131165292;
        public static int drawbar_white = 2131165293;
        public static int ic_baseline_fullscreen_24 = 2131165296;
        public static int ic_baseline_import_export_24 = 2131165297;
        public static int ic_baseline_palette_24 = 2131165298;
        public static int ic_baseline_usb_24 = 2131165299;
        public static int ic_launcher_background = 2131165306;
        public static int ic_launcher_foreground = 2131165307;
        public static int pota_rot = 2131165321;

        private drawable() {}
    }

    public static final class id {
        public static int activationCodeInput = 2131230777;
        public static int btnActivate = 2131230789;
        public static int m_transport = 2131230835;
        public static int midiSliderView = 2131230838;
        public static int scaleSeekBar = 2131230855;
        public static int scaleValueText = 2131230856;
        public static int scale_adjust = 2131230857;
        public static int select_device = 2131230872;
        public static int select_port = 2131230874;
        public static int txtDemo = 2131230912;

        private id() {}
    }

    public static final class layout {
        public static int actionbar_demo = 2131427356;
        public static int activity_main = 2131427357;
        public static int dialog_activation = 2131427359;
        public static int dialog_scale_adjust = 2131427360;

        private layout() {}
    }

    public static final class menu {
        public static int mainbar_menu = 2131492864;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int alert_no_midi_device_active = 2131623963;
        public static int app_name = 2131623965;
        public static int camera_permission_required = 2131623973;
        public static int change_color = 2131623974;
        public static int choose_port = 2131623975;
        public static int connection_failed = 2131623994;
        public static int connection_success = 2131623995;
        public static int device_none = 2131623996;
        public static int disconnect = 2131623997;
        public static int invalid_qr_code = 2131623998;
        public static int leslie_speed = 2131623999;
        public static int leslie_start = 2131624000;
        public static int manual_connect = 2131624001;
        public static int midi_device_unknown_manufacturer = 2131624002;
        public static int midi_device_unknown_name = 2131624003;
        public static int perc_decay = 2131624004;
        public static int perc_harm = 2131624005;
        public static int perc_on = 2131624006;
        public static int perc_vol = 2131624007;
        public static int plus = 2131624008;
        public static int qr_scan_instruction = 2131624009;
        public static int qr_scan_title = 2131624010;
        public static int scan_qr_code = 2131624011;
        public static int set_fullscreen = 2131624013;
        public static int title_bar_device_name_field = 2131624015;
        public static int title_set_midi_device = 2131624016;
        public static int title_set_midi_device_port = 2131624017;
        public static int toast_device_change_info = 2131624018;
        public static int toast_device_connected = 2131624019;
        public static int toast_device_disconnected = 2131624020;
        public static int toast_entering_fullscreen = 2131624021;
        public static int toast_midi_device_found_total = 2131624022;
        public static int vib_low = 2131624023;
        public static int vib_upp = 2131624024;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}

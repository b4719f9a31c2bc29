/*
 * Maps each named resource of the app to the int handle it is looked up by, with one nested holder
 * per resource kind: layouts, element ids, strings, drawables, launcher mipmaps, colours, fonts,
 * styles and XML files. Nothing is computed here; every value is a literal assigned when the class
 * is initialised, and callers read a field such as ResourceIds.layout.activity_main wherever a
 * handle is needed. The outer class and each holder have private constructors, so they serve only
 * as namespaces for static fields. Since no field is final, none is a compile-time constant: every
 * read happens at run time, and no field can be a switch case label.
 */
package com.brivatix.ai;

/**
 * Resource identifiers of the app, grouped by resource type.
 */
public final class ResourceIds {
    /**
     * The class is final and its constructor is private, so no instance or subclass of ResourceIds
     * can exist and the nested holders are reached only by static reference.
     */
    private ResourceIds() {}

    /**
     * Layout handles, reached as ResourceIds.layout.<field>; like every holder here it has a
     * private constructor and only static fields, so there is nothing to instantiate.
     */
    public static final class layout {
        private layout() {}

        /**
         * Each field is a mutable public static int: any code can reassign it, and because reads
         * are not inlined, every later reader sees the new value rather than the literal shown
         * here.
         */
        public static int activity_main = 2131558428;
        public static int dialog_exit_confirmation = 2131558445;
        public static int fragment_content = 2131558456;
        public static int fragment_download = 2131558457;
        public static int fragment_imageview = 2131558458;
        public static int fragment_log_viewer = 2131558459;
        public static int fragment_no_content = 2131558460;
        public static int fragment_off_hours = 2131558461;
        public static int fragment_stopped = 2131558462;
        public static int fragment_text = 2131558463;
        public static int fragment_webview = 2131558464;
        public static int fragment_zone = 2131558465;
        public static int item_exit_detail_row = 2131558468;
        /**
         * paring_fragment and splalsh_screen are the only keys for their layouts, so references
         * must use these exact spellings.
         */
        public static int paring_fragment = 2131558535;
        public static int splalsh_screen = 2131558539;
        public static int vlc_player_fragment = 2131558541;
    }

    /**
     * Element identifiers; numeric suffixes mark distinct entries, so guideline through
     * guideline7, imageView and imageView2, and textView, textView2 and textView5 are separate
     * handles with separate values and cannot stand in for one another.
     */
    public static final class id {
        private id() {}

        /**
         * Values rise in the order the names are listed but leave gaps, for example between
         * barCodeScanImage and brandLogo, so no handle can be derived from a neighbour by adding
         * an offset.
         */
        public static int barCodeScanImage = 2131361882;
        public static int brandLogo = 2131361894;
        public static int btnClear = 2131361895;
        public static int btnExitPlayer = 2131361896;
        public static int btnFilterAll = 2131361897;
        public static int btnFilterError = 2131361898;
        public static int btnFilterInfo = 2131361899;
        public static int btnFilterWarning = 2131361900;
        public static int btnKeepPlaying = 2131361901;
        public static int btnRefresh = 2131361902;
        public static int buttonContainer = 2131361903;
        public static int constraintLayout = 2131361932;
        public static int containerOrganizationRows = 2131361934;
        public static int containerPlayerRows = 2131361935;
        public static int dividerExitDetails = 2131361969;
        public static int frameLayout = 2131362064;
        public static int guideline = 2131362076;
        public static int guideline2 = 2131362077;
        public static int guideline3 = 2131362078;
        public static int guideline4 = 2131362079;
        public static int guideline5 = 2131362080;
        public static int guideline6 = 2131362081;
        public static int guideline7 = 2131362082;
        public static int imageView = 2131362097;
        public static int imageView2 = 2131362098;
        public static int imgLogo = 2131362099;
        public static int imgOrganizationLogo = 2131362100;
        public static int kioskApprovalLayer = 2131362112;
        public static int kioskLayer = 2131362113;
        public static int logTextView = 2131362125;
        public static int main = 2131362127;
        public static int mainFrameLayout = 2131362128;
        public static int offHoursImage = 2131362208;
        public static int offHoursLogo = 2131362209;
        public static int offHoursMessage = 2131362210;
        public static int offHoursMessageGroup = 2131362211;
        public static int offHoursOpensAt = 2131362212;
        public static int offHoursRoot = 2131362213;
        public static int offHoursVideo = 2131362214;
        public static int paring_code = 2131362241;
        public static int progressTextView = 2131362252;
        public static int scrollExitDetails = 2131362272;
        public static int scrollView = 2131362275;
        public static int stoppedLogo = 2131362326;
        public static int stoppedMessage = 2131362327;
        public static int stoppedPlayerCode = 2131362328;
        public static int stoppedRoot = 2131362329;
        public static int stoppedTitle = 2131362330;
        public static int surface = 2131362335;
        public static int textView = 2131362358;
        public static int textView2 = 2131362359;
        public static int textView5 = 2131362360;
        public static int text_view_content = 2131362364;
        public static int total_files = 2131362379;
        public static int touchCircleView = 2131362380;
        public static int txtDetailLabel = 2131362390;
        public static int txtDetailValue = 2131362391;
        public static int txtExitCountdown = 2131362392;
        public static int txtExitSubtitle = 2131362393;
        public static int txtExitTitle = 2131362394;
        public static int txtLink = 2131362395;
        public static int txtOrganizationName = 2131362396;
        public static int web_view = 2131362412;
    }

    /**
     * String handles; the holder keeps only the int key, so the text itself is looked up through
     * that key at run time.
     */
    public static final class string {
        private string() {}

        public static int accessibility_message = 2131820571;
        public static int accessibility_service_description = 2131820572;
        public static int app_name = 2131820574;
        public static int check_playlist = 2131820592;
        public static int connecting_text = 2131820612;
        public static int downloading_text = 2131820613;
        public static int dummy_code = 2131820614;
        public static int exit_dialog_countdown = 2131820617;
        public static int exit_dialog_exit = 2131820618;
        public static int exit_dialog_keep_playing = 2131820619;
        public static int exit_dialog_label_paired = 2131820620;
        public static int exit_dialog_label_player_code = 2131820621;
        public static int exit_dialog_label_player_name = 2131820622;
        public static int exit_dialog_logo_description = 2131820623;
        public static int exit_dialog_no_organization = 2131820624;
        public static int exit_dialog_subtitle = 2131820625;
        public static int exit_dialog_title = 2131820626;
        public static int off_hours_opens_on = 2131820785;
        public static int off_hours_opens_today = 2131820786;
        public static int off_hours_opens_tomorrow = 2131820787;
        /**
         * Stop texts come in _title and _message pairs (stop_demo_expired, stop_licence_removed,
         * stop_org_expired, stop_org_inactive, stop_org_suspended, stop_unknown), while
         * stop_player_code has no partner; each pair is two independent handles, so showing one
         * case takes both fields of the same pair.
         */
        public static int stop_demo_expired_message = 2131820800;
        public static int stop_demo_expired_title = 2131820801;
        public static int stop_licence_removed_message = 2131820802;
        public static int stop_licence_removed_title = 2131820803;
        public static int stop_org_expired_message = 2131820804;
        public static int stop_org_expired_title = 2131820805;
        public static int stop_org_inactive_message = 2131820806;
        public static int stop_org_inactive_title = 2131820807;
        public static int stop_org_suspended_message = 2131820808;
        public static int stop_org_suspended_title = 2131820809;
        public static int stop_player_code = 2131820810;
        public static int stop_unknown_message = 2131820811;
        public static int stop_unknown_title = 2131820812;
    }

    /**
     * Drawable handles; the four bg_exit_dialog entries share a prefix, but each is a separate
     * value.
     */
    public static final class drawable {
        private drawable() {}

        public static int bg_exit_dialog = 2131230841;
        public static int bg_exit_dialog_button_danger = 2131230842;
        public static int bg_exit_dialog_button_neutral = 2131230843;
        public static int bg_exit_dialog_details = 2131230844;
        public static int download_icon = 2131230877;
        public static int logo = 2131230979;
        public static int tv_banner = 2131231055;
        public static int website_qr_code = 2131231056;
    }

    /**
     * ic_launcher, ic_launcher_adaptive_back and ic_launcher_adaptive_fore are three separate
     * handles.
     */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131689472;
        public static int ic_launcher_adaptive_back = 2131689473;
        public static int ic_launcher_adaptive_fore = 2131689474;
    }

    /**
     * Colour handles; each int is a resource key, not a colour value itself.
     */
    public static final class color {
        private color() {}

        public static int background_color = 2131099677;
        public static int black = 2131099682;
        public static int blue = 2131099683;
        public static int button_danger = 2131099690;
        public static int button_neutral = 2131099693;
        public static int dialog_divider = 2131099749;
        public static int dialog_scrim = 2131099750;
        public static int dialog_surface = 2131099751;
        public static int dialog_surface_raised = 2131099752;
        public static int exit_dialog_button_neutral_text = 2131099759;
        public static int green = 2131099769;
        public static int text_primary = 2131100446;
        public static int text_secondary = 2131100447;
        public static int white = 2131100450;
    }

    /**
     * Font handles for the inter and montserrat names in several weights, with each weight a
     * separate key.
     */
    public static final class font {
        private font() {}

        public static int inter_bold = 2131296256;
        public static int inter_regular = 2131296257;
        public static int montserrat = 2131296258;
        public static int montserrat_bold = 2131296259;
        public static int montserrat_extrabold = 2131296260;
    }

    /**
     * AppTheme_FullScreen is a separate key from AppTheme, so picking one does not imply the
     * other.
     */
    public static final class style {
        private style() {}

        public static int AppTheme = 2131886091;
        public static int AppTheme_FullScreen = 2131886092;
    }

    /**
     * Handles of XML resources, one per file name, such as network_security_config and
     * backup_rules.
     */
    public static final class xml {
        private xml() {}

        public static int accessibility_service_config = 2132017152;
        public static int authenticator = 2132017153;
        public static int backup_rules = 2132017154;
        public static int data_extraction_rules = 2132017155;
        public static int network_security_config = 2132017156;
    }
}

/*
 * Maps Android resource names to integer identifiers, with one nested holder class per resource
 * kind: colors, drawables, fonts, view ids, layouts, launcher mipmaps, strings, styles and xml
 * files. Within each holder, every value shares one upper 16-bit half, and the lower halves rise
 * in declaration order. No two constants in the file are equal. The fields are public static but
 * not final, so they are not compile-time constants: they cannot serve as switch case labels, and
 * any code may reassign them at runtime.
 */
package com.brivatix.ai;

/**
 * Holds only nested types; the private constructor stops instances, and each nested holder repeats
 * that pattern.
 */
public final class AppResources {
  private AppResources() {
  }

  /**
   * Color ids, all with upper half 0x7f06; for example white is 0x7f060319, whose low half 0x0319
   * is the largest in this group.
   */
  public static final class color {
    public static int background_color = 0x7f06001d;

    public static int black = 0x7f060022;

    public static int blue = 0x7f060023;

    public static int green = 0x7f060072;

    public static int white = 0x7f060319;

    private color() {
    }
  }

  /**
   * Three drawable ids, all under 0x7f08.
   */
  public static final class drawable {
    public static int download_icon = 0x7f080099;

    public static int logo = 0x7f0800ff;

    public static int website_qr_code = 0x7f08014b;

    private drawable() {
    }
  }

  /**
   * Five font ids under 0x7f09, whose low halves run 0x0000 to 0x0004 with no gaps.
   */
  public static final class font {
    public static int inter_bold = 0x7f090000;

    public static int inter_regular = 0x7f090001;

    public static int montserrat = 0x7f090002;

    public static int montserrat_bold = 0x7f090003;

    public static int montserrat_extrabold = 0x7f090004;

    private font() {
    }
  }

  /**
   * View ids under 0x7f0a, 35 in all; the low halves rise but skip ranges, for example
   * buttonContainer 0x006c is followed by constraintLayout 0x0089.
   */
  public static final class id {
    public static int barCodeScanImage = 0x7f0a005a;

    public static int btnClear = 0x7f0a0066;

    public static int btnFilterAll = 0x7f0a0067;

    public static int btnFilterError = 0x7f0a0068;

    public static int btnFilterInfo = 0x7f0a0069;

    public static int btnFilterWarning = 0x7f0a006a;

    public static int btnRefresh = 0x7f0a006b;

    public static int buttonContainer = 0x7f0a006c;

    public static int constraintLayout = 0x7f0a0089;

    public static int frameLayout = 0x7f0a010c;

    public static int guideline = 0x7f0a0118;

    public static int guideline2 = 0x7f0a0119;

    public static int guideline3 = 0x7f0a011a;

    public static int guideline4 = 0x7f0a011b;

    public static int guideline5 = 0x7f0a011c;

    public static int guideline6 = 0x7f0a011d;

    public static int guideline7 = 0x7f0a011e;

    public static int imageView = 0x7f0a012d;

    public static int imageView2 = 0x7f0a012e;

    public static int imgLogo = 0x7f0a012f;

    public static int logTextView = 0x7f0a0146;

    public static int main = 0x7f0a0148;

    public static int mainFrameLayout = 0x7f0a0149;

    public static int paring_code = 0x7f0a01b3;

    public static int progressTextView = 0x7f0a01be;

    public static int scrollView = 0x7f0a01d4;

    public static int surface = 0x7f0a020b;

    public static int textView = 0x7f0a0222;

    public static int textView2 = 0x7f0a0223;

    public static int textView5 = 0x7f0a0224;

    public static int text_view_content = 0x7f0a0228;

    public static int total_files = 0x7f0a0237;

    public static int touchCircleView = 0x7f0a0238;

    public static int txtLink = 0x7f0a0242;

    public static int web_view = 0x7f0a0252;

    private id() {
    }
  }

  /**
   * Twelve layout ids under 0x7f0d, ascending from activity_main at 0x001c to vlc_player_fragment
   * at 0x0089.
   */
  public static final class layout {
    public static int activity_main = 0x7f0d001c;

    public static int fragment_content = 0x7f0d0037;

    public static int fragment_download = 0x7f0d0038;

    public static int fragment_imageview = 0x7f0d0039;

    public static int fragment_log_viewer = 0x7f0d003a;

    public static int fragment_no_content = 0x7f0d003b;

    public static int fragment_text = 0x7f0d003c;

    public static int fragment_webview = 0x7f0d003d;

    public static int fragment_zone = 0x7f0d003e;

    public static int paring_fragment = 0x7f0d0083;

    public static int splalsh_screen = 0x7f0d0087;

    public static int vlc_player_fragment = 0x7f0d0089;

    private layout() {
    }
  }

  /**
   * Three mipmap ids under 0x7f0f, with low halves 0x0000 to 0x0002.
   */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_adaptive_back = 0x7f0f0001;

    public static int ic_launcher_adaptive_fore = 0x7f0f0002;

    private mipmap() {
    }
  }

  /**
   * Seven string ids under 0x7f11; each int only identifies an entry, and the text itself is not
   * held here.
   */
  public static final class string {
    public static int accessibility_message = 0x7f11001b;

    public static int accessibility_service_description = 0x7f11001c;

    public static int app_name = 0x7f11001e;

    public static int check_playlist = 0x7f110030;

    public static int connecting_text = 0x7f110044;

    public static int downloading_text = 0x7f110045;

    public static int dummy_code = 0x7f110046;

    private string() {
    }
  }

  /**
   * Two style ids under 0x7f12, with AppTheme_FullScreen directly after AppTheme.
   */
  public static final class style {
    public static int AppTheme = 0x7f12000b;

    public static int AppTheme_FullScreen = 0x7f12000c;

    private style() {
    }
  }

  /**
   * Five xml resource ids under 0x7f14, numbered 0x0000 to 0x0004.
   */
  public static final class xml {
    public static int accessibility_service_config = 0x7f140000;

    public static int authenticator = 0x7f140001;

    public static int backup_rules = 0x7f140002;

    public static int data_extraction_rules = 0x7f140003;

    public static int network_security_config = 0x7f140004;

    private xml() {
    }
  }
}

package dev.peldator.guard;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int fox_lying_back = 0x7f070099;

    public static int fox_lying_front = 0x7f07009a;

    public static int fox_lying_side = 0x7f07009b;

    public static int fox_stand_back = 0x7f07009c;

    public static int fox_stand_front = 0x7f07009d;

    public static int fox_stand_side = 0x7f07009e;

    public static int fox_tea_back = 0x7f07009f;

    public static int fox_tea_front = 0x7f0700a0;

    public static int fox_tea_side = 0x7f0700a1;

    public static int fox_walk_back = 0x7f0700a2;

    public static int fox_walk_front = 0x7f0700a3;

    public static int fox_walk_side = 0x7f0700a4;

    public static int ic_stat_goodnight_fox = 0x7f0700b9;

    private drawable() {
    }
  }

  public static final class id {
    public static int warning_overlay_accept_button = 0x7f0801e0;

    public static int warning_overlay_countdown = 0x7f0801e1;

    public static int warning_overlay_hint = 0x7f0801e2;

    public static int warning_overlay_skip_button = 0x7f0801e3;

    public static int warning_overlay_snooze_button = 0x7f0801e4;

    public static int warning_overlay_snooze_disabled_hint = 0x7f0801e5;

    public static int warning_overlay_tier_tag = 0x7f0801e6;

    public static int warning_overlay_title = 0x7f0801e7;

    private id() {
    }
  }

  public static final class layout {
    public static int warning_overlay = 0x7f0b006b;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int brand_icon = 0x7f0d0000;

    public static int brand_icon_round = 0x7f0d0001;

    public static int ic_launcher = 0x7f0d0002;

    public static int ic_launcher_round = 0x7f0d0003;

    private mipmap() {
    }
  }

  public static final class string {
    public static int accessibility_service_description = 0x7f0f001b;

    public static int accessibility_service_label = 0x7f0f001c;

    public static int app_name = 0x7f0f0020;

    public static int device_admin_receiver_description = 0x7f0f0049;

    public static int device_admin_receiver_label = 0x7f0f004a;

    public static int device_admin_request_explanation = 0x7f0f004b;

    public static int guard_action_im_awake = 0x7f0f0052;

    public static int guard_action_snooze = 0x7f0f0053;

    public static int guard_notification_channel_description = 0x7f0f0054;

    public static int guard_notification_channel_name = 0x7f0f0055;

    public static int guard_notification_text = 0x7f0f0056;

    public static int guard_notification_title = 0x7f0f0057;

    public static int guard_overlay_accept = 0x7f0f0058;

    public static int guard_overlay_skip = 0x7f0f0059;

    public static int guard_overlay_snooze = 0x7f0f005a;

    public static int guard_overlay_snooze_disabled = 0x7f0f005b;

    public static int guard_overlay_tier_tag = 0x7f0f005c;

    public static int guard_warning_channel_description = 0x7f0f005d;

    public static int guard_warning_channel_name = 0x7f0f005e;

    public static int guard_warning_notification_title = 0x7f0f005f;

    public static int guard_warning_screen_countdown = 0x7f0f0060;

    public static int guard_warning_screen_hint = 0x7f0f0061;

    public static int guard_warning_screen_title = 0x7f0f0062;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_PeldaTorGuard = 0x7f100278;

    public static int Theme_PeldaTorGuard_Warning = 0x7f100279;

    private style() {
    }
  }

  public static final class xml {
    public static int device_admin_receiver = 0x7f120000;

    public static int guard_accessibility_service = 0x7f120001;

    public static int share_paths = 0x7f120002;

    private xml() {
    }
  }
}

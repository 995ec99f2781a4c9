package com.garvaro.appclone;

@SuppressWarnings("all")
public final class R {
    private R() {
    }

    public static final class array {
        public static int xposed_scope = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int accent_tint = 2131099676;
        public static int danger = 2131099697;
        public static int ink = 2131099746;
        public static int line = 2131099747;
        public static int muted = 2131100588;
        public static int on_accent = 2131100591;
        public static int paper = 2131100592;
        public static int ripple = 2131100601;
        public static int surface = 2131100608;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_add = 2131230854;
        public static int ic_back = 2131230856;
        public static int ic_launcher = 2131230868;
        public static int ic_more = 2131230872;
        public static int ic_next = 2131230878;
        public static int ic_open = 2131230879;
        public static int ic_refresh = 2131230880;
        public static int ic_search = 2131230881;
        public static int ic_settings = 2131230883;

        private drawable() {
        }
    }

    public static final class id {
        public static int open_clone = 2131296598;
        public static int row_actions = 2131296650;
        public static int row_metadata = 2131296652;

        private id() {
        }
    }

    public static final class plurals {
        public static int app_count = 2131623936;
        public static int clone_count = 2131623937;
        public static int cloned_app_count = 2131623938;
        public static int create_profiles_failed = 2131623939;
        public static int delete_all_message = 2131623940;
        public static int profile_count = 2131623942;
        public static int profile_setup_failed = 2131623943;
        public static int running_count = 2131623944;

        private plurals() {
        }
    }

    public static final class string {
        public static int about = 2131689499;
        public static int action_failed = 2131689500;
        public static int action_progress = 2131689501;
        public static int actions_for = 2131689502;
        public static int add = 2131689503;
        public static int add_another_clone = 2131689504;
        public static int add_app = 2131689505;
        public static int add_app_to = 2131689506;
        public static int add_app_to_profile = 2131689507;
        public static int add_clone_app = 2131689508;
        public static int add_clone_message = 2131689509;
        public static int add_clone_question = 2131689510;
        public static int adding_clone = 2131689511;
        public static int after_reboot = 2131689512;
        public static int app_action_message = 2131689514;
        public static int app_actions = 2131689515;
        public static int app_actions_in_profile = 2131689516;
        public static int app_details = 2131689517;
        public static int app_icon_unavailable = 2131689518;
        public static int app_language = 2131689519;
        public static int app_language_help = 2131689520;
        public static int app_name = 2131689521;
        public static int app_summary = 2131689522;
        public static int app_version = 2131689523;
        public static int appearance_help = 2131689525;
        public static int append_numbering = 2131689526;
        public static int apps = 2131689527;
        public static int auto_pin = 2131689528;
        public static int auto_pin_help = 2131689529;
        public static int back = 2131689530;
        public static int background_activity = 2131689531;
        public static int background_allowed = 2131689532;
        public static int background_current = 2131689533;
        public static int background_denied = 2131689534;
        public static int background_foreground = 2131689535;
        public static int background_help = 2131689536;
        public static int background_mode_restricted = 2131689537;
        public static int background_no_previous = 2131689538;
        public static int background_none = 2131689539;
        public static int background_previous = 2131689540;
        public static int background_restored = 2131689541;
        public static int background_restricted = 2131689542;
        public static int background_uid_override = 2131689543;
        public static int boot_failed = 2131689544;
        public static int boot_help = 2131689545;
        public static int boot_last_failure = 2131689546;
        public static int boot_not_run = 2131689547;
        public static int boot_queued = 2131689548;
        public static int boot_report = 2131689549;
        public static int boot_save_failed = 2131689550;
        public static int boot_save_retry = 2131689551;
        public static int boot_saved = 2131689552;
        public static int boot_start = 2131689553;
        public static int boot_stop = 2131689554;
        public static int boot_summary = 2131689555;
        public static int boot_system = 2131689556;
        public static int cancel = 2131689575;
        public static int cannot_pin_shortcuts = 2131689576;
        public static int clone_app = 2131689581;
        public static int close = 2131689582;
        public static int collecting_diagnostics = 2131689583;
        public static int confirm_action = 2131689584;
        public static int could_not_open_clone_app = 2131689585;
        public static int could_not_refresh = 2131689586;
        public static int could_not_save_diagnostics = 2131689587;
        public static int create = 2131689588;
        public static int create_profiles_app_help = 2131689589;
        public static int create_profiles_help = 2131689590;
        public static int creating_profiles = 2131689591;
        public static int default_profile_name = 2131689592;
        public static int delete = 2131689593;
        public static int delete_all = 2131689594;
        public static int delete_all_profiles = 2131689595;
        public static int delete_all_question = 2131689596;
        public static int delete_batch_failed = 2131689597;
        public static int delete_confirmation = 2131689598;
        public static int delete_confirmation_error = 2131689599;
        public static int delete_profile = 2131689600;
        public static int delete_profile_message = 2131689601;
        public static int delete_profile_question = 2131689602;
        public static int delete_token = 2131689603;
        public static int deleting_profile = 2131689604;
        public static int deleting_profiles = 2131689605;
        public static int diagnostics_saved = 2131689606;
        public static int disable_app = 2131689607;
        public static int disable_app_freeze = 2131689608;
        public static int disable_app_help = 2131689609;
        public static int disabled_profile_running = 2131689610;
        public static int disabled_profile_stopped = 2131689611;
        public static int enable_app = 2131689612;
        public static int enable_app_help = 2131689613;
        public static int error_details = 2131689615;
        public static int export_diagnostics = 2131689617;
        public static int filtered_summary = 2131689621;
        public static int force_stop_app = 2131689622;
        public static int force_stop_help = 2131689623;
        public static int forget = 2131689624;
        public static int forget_previous_message = 2131689625;
        public static int forget_previous_question = 2131689626;
        public static int forget_saved_setting = 2131689627;
        public static int forgetting_setting = 2131689628;
        public static int format_tokens = 2131689629;
        public static int including_system_apps = 2131689632;
        public static int insert_format_token = 2131689633;
        public static int instance_status = 2131689634;
        public static int invalid_profile_input = 2131689635;
        public static int invalid_profile_name = 2131689636;
        public static int keep_current = 2131689638;
        public static int label_preview = 2131689639;
        public static int language_settings_unavailable = 2131689640;
        public static int manifest_default = 2131689660;
        public static int manifest_default_help = 2131689661;
        public static int manifest_default_state = 2131689662;
        public static int module_description = 2131689690;
        public static int new_profile = 2131689765;
        public static int no_app_clones = 2131689766;
        public static int no_apps_help = 2131689767;
        public static int no_apps_to_show = 2131689768;
        public static int no_available_apps = 2131689769;
        public static int no_cloned_apps = 2131689770;
        public static int no_cloned_apps_help = 2131689771;
        public static int no_clones_to_show = 2131689772;
        public static int no_matches = 2131689773;
        public static int no_profiles = 2131689774;
        public static int no_profiles_help = 2131689775;
        public static int open = 2131689776;
        public static int open_in_profile = 2131689777;
        public static int opening_clone_app = 2131689778;
        public static int pin_shortcut = 2131689784;
        public static int prefix_app_names = 2131689785;
        public static int prefix_help = 2131689786;
        public static int preview_app_name = 2131689787;
        public static int preview_profile_name = 2131689788;
        public static int profile = 2131689789;
        public static int profile_actions = 2131689790;
        public static int profile_location = 2131689791;
        public static int profile_name = 2131689792;
        public static int profile_picker_item = 2131689793;
        public static int profile_quantity = 2131689794;
        public static int profile_replaced = 2131689795;
        public static int profile_status = 2131689796;
        public static int profile_unavailable = 2131689797;
        public static int profiles = 2131689798;
        public static int profiles_summary = 2131689799;
        public static int read_failed_details = 2131689800;
        public static int reading_available_apps = 2131689801;
        public static int reading_background = 2131689802;
        public static int reading_clone_apps = 2131689803;
        public static int refresh = 2131689804;
        public static int refresh_failed_details = 2131689805;
        public static int refresh_failed_kept = 2131689806;
        public static int refresh_profiles_first = 2131689807;
        public static int refreshing_kept = 2131689808;
        public static int remove_clone_app = 2131689809;
        public static int remove_clone_app_help = 2131689810;
        public static int remove_from_profile = 2131689811;
        public static int rename_profile = 2131689812;
        public static int rename_profile_help = 2131689813;
        public static int renaming_profile = 2131689814;
        public static int report_unavailable = 2131689815;
        public static int report_unavailable_help = 2131689816;
        public static int restore_previous = 2131689817;
        public static int restoring_background = 2131689818;
        public static int restrict = 2131689819;
        public static int restricting_background = 2131689820;
        public static int retry = 2131689821;
        public static int return_to_apps = 2131689822;
        public static int return_to_profiles = 2131689823;
        public static int root_command_failed = 2131689824;
        public static int running = 2131689825;
        public static int save = 2131689826;
        public static int search_apps_packages = 2131689827;
        public static int search_apps_profiles = 2131689828;
        public static int search_help = 2131689829;
        public static int search_profiles_ids = 2131689831;
        public static int settings = 2131689835;
        public static int shortcut_format = 2131689836;
        public static int shortcut_labels = 2131689837;
        public static int shortcut_labels_help = 2131689838;
        public static int show_system_apps = 2131689839;
        public static int source_code = 2131689842;
        public static int start_profile = 2131689843;
        public static int start_stop_profile = 2131689844;
        public static int starting_profile = 2131689845;
        public static int stop = 2131689847;
        public static int stop_profile = 2131689848;
        public static int stop_profile_message = 2131689849;
        public static int stop_profile_question = 2131689850;
        public static int stopped = 2131689851;
        public static int stopping_profile = 2131689852;
        public static int system_app_warning = 2131689853;
        public static int system_apps_hidden = 2131689854;
        public static int system_language = 2131689855;
        public static int view_apps = 2131689856;
        public static int view_apps_in_profile = 2131689857;
        public static int view_profile = 2131689858;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeOverlay_AppClone_TextButton = 2131755858;
        public static int Theme_AppClone = 2131755665;
        public static int Theme_AppClone_Launch = 2131755666;

        private style() {
        }
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131886080;

        private xml() {
        }
    }
}

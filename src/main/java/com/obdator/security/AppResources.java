/*
 * Gathers the app's resource ids into nested holder classes grouped by kind: strings, layouts,
 * drawables, one xml id and view ids. Each field is a public static final int taken from the field
 * of the same name under R.string, R.layout, R.drawable, R.xml or R.id, so other code can reach
 * those values through AppResources. The classes hold only these values, with no methods or other
 * state. Inside AppResources the nested String and Integer classes shadow java.lang.String and
 * java.lang.Integer, so any code added here that needs the standard types must name them in full.
 */
package com.obdator.security;

//! The <i>AppResources</i> class contains a list of constants for the android
//! resources used by the app.
public final class AppResources {

    //! The <i>String</i> subclass is a static list of strings used in the app.
    public static final class String {

        /**
         * Each value here is read from the field of the same name under R.string, so adding a
         * string means writing the identical name on both sides; a name that is missing there
         * stops this class from compiling.
         */
        public static final int activity_title_lockdown = R.string.activity_title_lockdown;
        /**
         * The alp_ fields, from alp_app_name through alp_pmsg_connect_x_dots, are kept together by
         * that prefix, covering the cmd_ entries, the lockscreen access pattern entries and the
         * msg_ prompts.
         */
        public static final int alp_app_name = R.string.alp_app_name;
        public static final int alp_cmd_confirm = R.string.alp_cmd_confirm;
        public static final int alp_cmd_continue = R.string.alp_cmd_continue;
        public static final int alp_cmd_retry = R.string.alp_cmd_retry;
        public static final int alp_lockscreen_access_pattern_cell_added = R.string.alp_lockscreen_access_pattern_cell_added;
        public static final int alp_lockscreen_access_pattern_cleared = R.string.alp_lockscreen_access_pattern_cleared;
        public static final int alp_lockscreen_access_pattern_detected = R.string.alp_lockscreen_access_pattern_detected;
        public static final int alp_lockscreen_access_pattern_start = R.string.alp_lockscreen_access_pattern_start;
        public static final int alp_msg_connect_4dots = R.string.alp_msg_connect_4dots;
        public static final int alp_msg_draw_an_unlock_pattern = R.string.alp_msg_draw_an_unlock_pattern;
        public static final int alp_msg_draw_pattern_to_unlock = R.string.alp_msg_draw_pattern_to_unlock;
        public static final int alp_msg_pattern_recorded = R.string.alp_msg_pattern_recorded;
        public static final int alp_msg_redraw_pattern_to_confirm = R.string.alp_msg_redraw_pattern_to_confirm;
        public static final int alp_msg_release_finger_when_done = R.string.alp_msg_release_finger_when_done;
        public static final int alp_msg_try_again = R.string.alp_msg_try_again;
        public static final int alp_msg_your_new_unlock_pattern = R.string.alp_msg_your_new_unlock_pattern;
        /**
         * This one uses a pmsg prefix unlike its alp_msg neighbours such as alp_msg_connect_4dots;
         * both spellings must stay exactly as they are under R.string, since each line reads the
         * same-named field.
         */
        public static final int alp_pmsg_connect_x_dots = R.string.alp_pmsg_connect_x_dots;
        /**
         * auth_cancel, auth_confirm and auth_continue are a separate set from the alp_cmd_ fields
         * above; the two sets read different R.string fields even where the last word matches, as
         * with confirm and continue.
         */
        public static final int auth_cancel = R.string.auth_cancel;
        public static final int auth_confirm = R.string.auth_confirm;
        public static final int auth_continue = R.string.auth_continue;
        /**
         * enter_master_password_desc and enter_master_password_title are a pair read from two
         * distinct R.string fields, so each has to be looked up by its own id.
         */
        public static final int enter_master_password_desc = R.string.enter_master_password_desc;
        public static final int enter_master_password_title = R.string.enter_master_password_title;
        public static final int enter_password_to_continue = R.string.enter_password_to_continue;
        public static final int enter_your_password = R.string.enter_your_password;
        public static final int forgot_password = R.string.forgot_password;
        /**
         * The lockdown_ fields run from lockdown_emergency_call to lockdown_unlock_button;
         * lockdown_line1 and lockdown_line1_alt are two separate ids, and nothing in this class
         * chooses between them.
         */
        public static final int lockdown_emergency_call = R.string.lockdown_emergency_call;
        public static final int lockdown_line1 = R.string.lockdown_line1;
        public static final int lockdown_line1_alt = R.string.lockdown_line1_alt;
        public static final int lockdown_message_header = R.string.lockdown_message_header;
        public static final int lockdown_no_emergency_dialer = R.string.lockdown_no_emergency_dialer;
        public static final int lockdown_status = R.string.lockdown_status;
        public static final int lockdown_unlock_button = R.string.lockdown_unlock_button;
        public static final int login_again_after = R.string.login_again_after;
        public static final int login_failure = R.string.login_failure;
        public static final int login_failure_remdiation_summary = R.string.login_failure_remdiation_summary;
        public static final int login_failure_remediation_choice = R.string.login_failure_remediation_choice;
        public static final int login_failure_remediation_lock_device = R.string.login_failure_remediation_lock_device;
        public static final int login_failure_remediation_master_password = R.string.login_failure_remediation_master_password;
        public static final int login_failure_remediation_wait = R.string.login_failure_remediation_wait;
        /**
         * The wait entries come in singular and plural forms for both minutes and seconds, four
         * ids in all; picking one takes a unit and a suffix, for example minutes with plural gives
         * login_failure_wait_minutes_plural.
         */
        public static final int login_failure_wait_minutes_plural = R.string.login_failure_wait_minutes_plural;
        public static final int login_failure_wait_minutes_singular = R.string.login_failure_wait_minutes_singular;
        public static final int login_failure_wait_seconds_plural = R.string.login_failure_wait_seconds_plural;
        public static final int login_failure_wait_seconds_singular = R.string.login_failure_wait_seconds_singular;
        /**
         * The four wipe countdown fields cover each pairing of two singular-or-plural suffixes,
         * listed plural first, so picking one takes two separate choices; for example singular
         * then plural selects login_failure_wipe_countdown_singular_plural.
         */
        public static final int login_failure_wipe_countdown_plural_plural = R.string.login_failure_wipe_countdown_plural_plural;
        public static final int login_failure_wipe_countdown_plural_singular = R.string.login_failure_wipe_countdown_plural_singular;
        public static final int login_failure_wipe_countdown_singular_plural = R.string.login_failure_wipe_countdown_singular_plural;
        public static final int login_failure_wipe_countdown_singular_singular = R.string.login_failure_wipe_countdown_singular_singular;
        public static final int login_master_password_wrong = R.string.login_master_password_wrong;
        /**
         * The password_ and pin_ fields share the endings choose, confirm, confirm_after_failure,
         * mismatch and not_correct, so the matching id in the other set is found by swapping the
         * prefix.
         */
        public static final int password_choose = R.string.password_choose;
        public static final int password_confirm = R.string.password_confirm;
        public static final int password_confirm_after_failure = R.string.password_confirm_after_failure;
        public static final int password_hint = R.string.password_hint;
        public static final int password_mismatch = R.string.password_mismatch;
        public static final int password_not_correct = R.string.password_not_correct;
        public static final int password_strength_ok = R.string.password_strength_ok;
        public static final int pin_choose = R.string.pin_choose;
        public static final int pin_confirm = R.string.pin_confirm;
        public static final int pin_confirm_after_failure = R.string.pin_confirm_after_failure;
        public static final int pin_instructions = R.string.pin_instructions;
        public static final int pin_length_ok = R.string.pin_length_ok;
        public static final int pin_mismatch = R.string.pin_mismatch;
        public static final int pin_not_correct = R.string.pin_not_correct;
        /**
         * pin_pad_0 through pin_pad_9 and pin_pad_del here are string ids; fields with the same
         * names in AppResources.Id are read from R.id instead, so the enclosing class name decides
         * which value a reference gets.
         */
        public static final int pin_pad_0 = R.string.pin_pad_0;
        public static final int pin_pad_1 = R.string.pin_pad_1;
        public static final int pin_pad_2 = R.string.pin_pad_2;
        public static final int pin_pad_3 = R.string.pin_pad_3;
        public static final int pin_pad_4 = R.string.pin_pad_4;
        public static final int pin_pad_5 = R.string.pin_pad_5;
        public static final int pin_pad_6 = R.string.pin_pad_6;
        public static final int pin_pad_7 = R.string.pin_pad_7;
        public static final int pin_pad_8 = R.string.pin_pad_8;
        public static final int pin_pad_9 = R.string.pin_pad_9;
        public static final int pin_pad_del = R.string.pin_pad_del;
        /**
         * These plural fields and the singular fields below share their endings one to one:
         * MaxLoginAttempts plus seven PasswordMinimum endings (Length, Letters, LowerCase,
         * NonLetter, Numeric, Symbols, UpperCase); swapping the plural or singular prefix reaches
         * the other form.
         */
        public static final int pluralMaxLoginAttempts = R.string.pluralMaxLoginAttempts;
        public static final int pluralPasswordMinimumLength = R.string.pluralPasswordMinimumLength;
        public static final int pluralPasswordMinimumLetters = R.string.pluralPasswordMinimumLetters;
        public static final int pluralPasswordMinimumLowerCase = R.string.pluralPasswordMinimumLowerCase;
        public static final int pluralPasswordMinimumNonLetter = R.string.pluralPasswordMinimumNonLetter;
        public static final int pluralPasswordMinimumNumeric = R.string.pluralPasswordMinimumNumeric;
        public static final int pluralPasswordMinimumSymbols = R.string.pluralPasswordMinimumSymbols;
        public static final int pluralPasswordMinimumUpperCase = R.string.pluralPasswordMinimumUpperCase;
        public static final int prot_method_settings = R.string.prot_method_settings;
        public static final int protection_scheme = R.string.protection_scheme;
        public static final int singularMaxLoginAttempts = R.string.singularMaxLoginAttempts;
        public static final int singularPasswordMinimumLength = R.string.singularPasswordMinimumLength;
        public static final int singularPasswordMinimumLetters = R.string.singularPasswordMinimumLetters;
        public static final int singularPasswordMinimumLowerCase = R.string.singularPasswordMinimumLowerCase;
        public static final int singularPasswordMinimumNonLetter = R.string.singularPasswordMinimumNonLetter;
        public static final int singularPasswordMinimumNumeric = R.string.singularPasswordMinimumNumeric;
        public static final int singularPasswordMinimumSymbols = R.string.singularPasswordMinimumSymbols;
        public static final int singularPasswordMinimumUpperCase = R.string.singularPasswordMinimumUpperCase;
        /**
         * The title_activity_ fields hold five titles in one run, while activity_title_lockdown at
         * the top of this class puts the same words in reverse order and is listed apart from
         * them.
         */
        public static final int title_activity_choose_protection_method = R.string.title_activity_choose_protection_method;
        public static final int title_activity_get_password = R.string.title_activity_get_password;
        public static final int title_activity_login_manager = R.string.title_activity_login_manager;
        public static final int title_activity_login_remediation_choice = R.string.title_activity_login_remediation_choice;
        public static final int title_activity_pin = R.string.title_activity_pin;
        /**
         * unknownPasswordRequirement is camelCase like the plural and singular fields but has
         * neither prefix, so it belongs to neither run.
         */
        public static final int unknownPasswordRequirement = R.string.unknownPasswordRequirement;
        /**
         * The four unlock_set_*_key fields end in _key, unlike the unlock_set_unlock_ fields
         * below. Those come as summary and title pairs for none, password, pattern and pin, and
         * unlock_set_unlock_disabled_summary has no title partner.
         */
        public static final int unlock_set_none_key = R.string.unlock_set_none_key;
        public static final int unlock_set_password_key = R.string.unlock_set_password_key;
        public static final int unlock_set_pattern_key = R.string.unlock_set_pattern_key;
        public static final int unlock_set_pin_key = R.string.unlock_set_pin_key;
        public static final int unlock_set_unlock_disabled_summary = R.string.unlock_set_unlock_disabled_summary;
        public static final int unlock_set_unlock_none_summary = R.string.unlock_set_unlock_none_summary;
        public static final int unlock_set_unlock_none_title = R.string.unlock_set_unlock_none_title;
        public static final int unlock_set_unlock_password_summary = R.string.unlock_set_unlock_password_summary;
        public static final int unlock_set_unlock_password_title = R.string.unlock_set_unlock_password_title;
        public static final int unlock_set_unlock_pattern_summary = R.string.unlock_set_unlock_pattern_summary;
        public static final int unlock_set_unlock_pattern_title = R.string.unlock_set_unlock_pattern_title;
        public static final int unlock_set_unlock_pin_summary = R.string.unlock_set_unlock_pin_summary;
        public static final int unlock_set_unlock_pin_title = R.string.unlock_set_unlock_pin_title;

    }

    //! The <i>Layout</i> subclass is a static list of layouts used in the app.
    public static final class Layout {

        /**
         * Each value here is read from the same-named field under R.layout, with the same
         * one-to-one naming as the string ids.
         */
        public static final int activity_camera = R.layout.activity_camera;
        public static final int activity_get_password = R.layout.activity_get_password;
        public static final int activity_get_pin = R.layout.activity_get_pin;
        public static final int activity_login_remediation_choice = R.layout.activity_login_remediation_choice;
        /**
         * alp_lock_pattern_activity and alp_lock_pattern_activity_land are two separate ids, and
         * this class does nothing to pick between them, so that choice rests with the code that
         * reads them.
         */
        public static final int alp_lock_pattern_activity = R.layout.alp_lock_pattern_activity;
        public static final int alp_lock_pattern_activity_land = R.layout.alp_lock_pattern_activity_land;
        /**
         * This layout id is distinct from AppResources.Id.alp_lock_pattern, which is read from
         * R.id under a shorter name.
         */
        public static final int alp_lock_pattern_view = R.layout.alp_lock_pattern_view;
        public static final int lockdown = R.layout.lockdown;

    }

    //! The <i>Drawable2</i> subclass is a static list of drawables used in the app.
    public static final class Drawable2 {

        /**
         * Each value here is read from the same-named field under R.drawable; the holder class is
         * named Drawable2, so references must be written as AppResources.Drawable2.
         */
        public static final int alp_btn_code_lock_default_holo_dark = R.drawable.alp_btn_code_lock_default_holo_dark;
        public static final int alp_btn_code_lock_default_holo_light = R.drawable.alp_btn_code_lock_default_holo_light;
        public static final int alp_btn_code_lock_touched_holo_dark = R.drawable.alp_btn_code_lock_touched_holo_dark;
        public static final int alp_btn_code_lock_touched_holo_light = R.drawable.alp_btn_code_lock_touched_holo_light;
        public static final int alp_indicator_code_lock_point_area_default_holo_dark = R.drawable.alp_indicator_code_lock_point_area_default_holo_dark;
        public static final int alp_indicator_code_lock_point_area_default_holo_light = R.drawable.alp_indicator_code_lock_point_area_default_holo_light;
        /**
         * Most alp_ and aosp_ drawables come in holo_dark and holo_light pairs. The exceptions are
         * the two drag_direction ids, green_up and red_up, and the three code_lock_point_area
         * colour ids, blue, green and red.
         */
        public static final int aosp_background_holo_dark = R.drawable.aosp_background_holo_dark;
        public static final int aosp_background_holo_light = R.drawable.aosp_background_holo_light;
        public static final int aosp_dialog_full_holo_dark = R.drawable.aosp_dialog_full_holo_dark;
        public static final int aosp_dialog_full_holo_light = R.drawable.aosp_dialog_full_holo_light;
        public static final int aosp_indicator_code_lock_drag_direction_green_up = R.drawable.aosp_indicator_code_lock_drag_direction_green_up;
        public static final int aosp_indicator_code_lock_drag_direction_red_up = R.drawable.aosp_indicator_code_lock_drag_direction_red_up;
        public static final int aosp_indicator_code_lock_point_area_blue_holo = R.drawable.aosp_indicator_code_lock_point_area_blue_holo;
        public static final int aosp_indicator_code_lock_point_area_green_holo = R.drawable.aosp_indicator_code_lock_point_area_green_holo;
        public static final int aosp_indicator_code_lock_point_area_red_holo = R.drawable.aosp_indicator_code_lock_point_area_red_holo;
        public static final int bggradient_red = R.drawable.bggradient_red;
        /**
         * btn_default and its five btn_default_ variants, normal, normal_disable,
         * normal_disable_focused, pressed and selected, are each read from their own field and are
         * not tied together here.
         */
        public static final int btn_default = R.drawable.btn_default;
        public static final int btn_default_normal = R.drawable.btn_default_normal;
        public static final int btn_default_normal_disable = R.drawable.btn_default_normal_disable;
        public static final int btn_default_normal_disable_focused = R.drawable.btn_default_normal_disable_focused;
        public static final int btn_default_pressed = R.drawable.btn_default_pressed;
        public static final int btn_default_selected = R.drawable.btn_default_selected;
        public static final int ic_emergency = R.drawable.ic_emergency;
        public static final int ic_launcher = R.drawable.ic_launcher;
        /**
         * list_selector_background and its five suffixed variants, disabled, focus, longpress,
         * pressed and transition, likewise each have their own R.drawable field.
         */
        public static final int list_selector_background = R.drawable.list_selector_background;
        public static final int list_selector_background_disabled = R.drawable.list_selector_background_disabled;
        public static final int list_selector_background_focus = R.drawable.list_selector_background_focus;
        public static final int list_selector_background_longpress = R.drawable.list_selector_background_longpress;
        public static final int list_selector_background_pressed = R.drawable.list_selector_background_pressed;
        public static final int list_selector_background_transition = R.drawable.list_selector_background_transition;
        public static final int statusgreen = R.drawable.statusgreen;
        public static final int statusred = R.drawable.statusred;

    }

    //! The <i>Integer</i> subclass is a static list of integers used in the app.
    public static final class Integer {

        /**
         * This is the R.xml id of the preference screen that ProtectionMethodSettings inflates.
         */
        public static final int choose_protection_method = R.xml.choose_protection_method;

    }

    //! The <i>Id</i> subclass is a static list of ids used in the app.
    public static final class Id {

        /**
         * Each value here is read from the same-named field under R.id. Names mix lowercase with
         * underscores, camelCase and leading capitals such as BodyFrame and Button1, and each must
         * match its R.id field exactly, case included, since Java names are case sensitive.
         */
        public static final int action_settings = R.id.action_settings;
        public static final int alp_cancel = R.id.alp_cancel;
        public static final int alp_confirm = R.id.alp_confirm;
        public static final int alp_footer = R.id.alp_footer;
        public static final int alp_info = R.id.alp_info;
        public static final int alp_lock_pattern = R.id.alp_lock_pattern;
        public static final int backgroundRect = R.id.backgroundRect;
        public static final int BodyFrame = R.id.BodyFrame;
        public static final int Button1 = R.id.Button1;
        public static final int Button2 = R.id.Button2;
        public static final int Button3 = R.id.Button3;
        public static final int Button4 = R.id.Button4;
        public static final int Checkbox1 = R.id.Checkbox1;
        public static final int camera_preview = R.id.camera_preview;
        public static final int edit_password = R.id.edit_password;
        public static final int gradient = R.id.gradient;
        public static final int LockMessageHeader = R.id.LockMessageHeader;
        public static final int LockMessageLayout = R.id.LockMessageLayout;
        public static final int LockMessageText = R.id.LockMessageText;
        public static final int lockdownContainer = R.id.lockdownContainer;
        public static final int password_cancel = R.id.password_cancel;
        public static final int password_continue = R.id.password_continue;
        public static final int password_instructions = R.id.password_instructions;
        public static final int pin_message = R.id.pin_message;
        /**
         * pin_pad_0 through pin_pad_9 and pin_pad_del repeat names from AppResources.String, while
         * pin_pad_cancel, pin_pad_continue and pin_pad_pin have no string of the same name there.
         */
        public static final int pin_pad_0 = R.id.pin_pad_0;
        public static final int pin_pad_1 = R.id.pin_pad_1;
        public static final int pin_pad_2 = R.id.pin_pad_2;
        public static final int pin_pad_3 = R.id.pin_pad_3;
        public static final int pin_pad_4 = R.id.pin_pad_4;
        public static final int pin_pad_5 = R.id.pin_pad_5;
        public static final int pin_pad_6 = R.id.pin_pad_6;
        public static final int pin_pad_7 = R.id.pin_pad_7;
        public static final int pin_pad_8 = R.id.pin_pad_8;
        public static final int pin_pad_9 = R.id.pin_pad_9;
        public static final int pin_pad_cancel = R.id.pin_pad_cancel;
        public static final int pin_pad_continue = R.id.pin_pad_continue;
        public static final int pin_pad_del = R.id.pin_pad_del;
        public static final int pin_pad_pin = R.id.pin_pad_pin;
        /**
         * StatusLine1Text through StatusLine6Text are six separate fields with no array over them,
         * so code that fills them by index has to map each number to its field itself.
         */
        public static final int StatusImage = R.id.StatusImage;
        public static final int StatusLine1Text = R.id.StatusLine1Text;
        public static final int StatusLine2Text = R.id.StatusLine2Text;
        public static final int StatusLine3Text = R.id.StatusLine3Text;
        public static final int StatusLine4Text = R.id.StatusLine4Text;
        public static final int StatusLine5Text = R.id.StatusLine5Text;
        public static final int StatusLine6Text = R.id.StatusLine6Text;
        public static final int StatusText = R.id.StatusText;
        /**
         * btnEmergency starts in lowercase, unlike the capitalised Status ids above it, and is
         * listed after them rather than among the other b names.
         */
        public static final int btnEmergency = R.id.btnEmergency;

    }

}

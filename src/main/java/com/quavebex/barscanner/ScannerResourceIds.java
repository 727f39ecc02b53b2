/*
 * Declares a fixed table of named int ids and nothing else: there are no methods and no instance
 * state, so callers read the fields directly. Throughout the table the names run in alphabetical
 * order and the values rise with them. Each field is a static final int with a literal
 * initializer, so the compiler copies its value into every class that uses it. A changed value
 * therefore only reaches a caller once that caller is recompiled as well.
 */
package com.quavebex.barscanner;

/**
 * Only static constants live here, so nothing in the class depends on an instance being created.
 */
public final class ScannerResourceIds {
  /**
   * The abc_ group runs from here to abc_toolbar_collapse_description, and each value is exactly
   * one above the previous, from 2131623976 to 2131624002.
   */
  public static final int abc_action_bar_home_description=2131623976;
  public static final int abc_action_bar_up_description=2131623977;
  public static final int abc_action_menu_overflow_description=2131623978;
  public static final int abc_action_mode_done=2131623979;
  public static final int abc_activity_chooser_view_see_all=2131623980;
  public static final int abc_activitychooserview_choose_application=2131623981;
  public static final int abc_capital_off=2131623982;
  public static final int abc_capital_on=2131623983;
  public static final int abc_menu_alt_shortcut_label=2131623984;
  public static final int abc_menu_ctrl_shortcut_label=2131623985;
  public static final int abc_menu_delete_shortcut_label=2131623986;
  public static final int abc_menu_enter_shortcut_label=2131623987;
  public static final int abc_menu_function_shortcut_label=2131623988;
  public static final int abc_menu_meta_shortcut_label=2131623989;
  public static final int abc_menu_shift_shortcut_label=2131623990;
  public static final int abc_menu_space_shortcut_label=2131623991;

  public static final int abc_menu_sym_shortcut_label=2131623992;
  public static final int abc_prepend_shortcut_label=2131623993;
  public static final int abc_search_hint=2131623994;
  public static final int abc_searchview_description_clear=2131623995;
  public static final int abc_searchview_description_query=2131623996;
  public static final int abc_searchview_description_search=2131623997;
  public static final int abc_searchview_description_submit=2131623998;
  public static final int abc_searchview_description_voice=2131623999;
  public static final int abc_shareactionprovider_share_with=2131624000;

  public static final int abc_shareactionprovider_share_with_application=2131624001;
  public static final int abc_toolbar_collapse_description=2131624002;
  /**
   * From accept onward the values keep rising but skip ranges. For example, accept is 2131624003
   * and the next field, all, is 2131624020, a gap of 17. No id can be worked out from a neighbour
   * by adding a fixed offset.
   */
  public static final int accept=2131624003;
  public static final int all=2131624020;
  public static final int app_name=2131624026;
  public static final int appbar_scrolling_view_behavior=2131624027;
  public static final int bar=2131624029;
  public static final int bottom_sheet_behavior=2131624031;
  public static final int character_counter_content_description=2131624038;
  public static final int character_counter_overflowed_content_description=2131624039;
  public static final int character_counter_pattern=2131624040;
  public static final int chip_text=2131624045;
  public static final int clear_text_end_icon_content_description=2131624048;
  public static final int error_icon_content_description=2131624092;
  /**
   * The unprefixed names, such as escanear here, sit in the same alphabetical sequence as the
   * prefixed groups around them, between error_icon_content_description and
   * exposed_dropdown_menu_content_description.
   */
  public static final int escanear=2131624095;
  public static final int exposed_dropdown_menu_content_description=2131624097;
  public static final int fab_transformation_scrim_behavior=2131624098;
  public static final int fab_transformation_sheet_behavior=2131624099;
  public static final int hide_bottom_view_on_scroll_behavior=2131624109;
  public static final int icon_content_description=2131624110;

  /**
   * The mtrl_ group is consecutive again. It holds 34 fields, from 2131624130 here to 2131624163
   * at mtrl_picker_toggle_to_year_selection, each one above the last.
   */
  public static final int mtrl_badge_numberless_content_description=2131624130;
  public static final int mtrl_chip_close_icon_content_description=2131624131;
  public static final int mtrl_exceed_max_badge_number_suffix=2131624132;
  public static final int mtrl_picker_a11y_next_month=2131624133;
  public static final int mtrl_picker_a11y_prev_month=2131624134;
  public static final int mtrl_picker_announce_current_selection=2131624135;
  public static final int mtrl_picker_cancel=2131624136;
  public static final int mtrl_picker_confirm=2131624137;
  public static final int mtrl_picker_date_header_selected=2131624138;
  public static final int mtrl_picker_date_header_title=2131624139;
  public static final int mtrl_picker_date_header_unselected=2131624140;
  public static final int mtrl_picker_day_of_week_column_header=2131624141;
  public static final int mtrl_picker_invalid_format=2131624142;
  public static final int mtrl_picker_invalid_format_example=2131624143;
  public static final int mtrl_picker_invalid_format_use=2131624144;
  public static final int mtrl_picker_invalid_range=2131624145;
  public static final int mtrl_picker_navigate_to_year_description=2131624146;
  public static final int mtrl_picker_out_of_range=2131624147;
  public static final int mtrl_picker_range_header_only_end_selected=2131624148;
  public static final int mtrl_picker_range_header_only_start_selected=2131624149;
  public static final int mtrl_picker_range_header_selected=2131624150;
  public static final int mtrl_picker_range_header_title=2131624151;
  public static final int mtrl_picker_range_header_unselected=2131624152;
  public static final int mtrl_picker_save=2131624153;
  public static final int mtrl_picker_text_input_date_hint=2131624154;
  public static final int mtrl_picker_text_input_date_range_end_hint=2131624155;
  public static final int mtrl_picker_text_input_date_range_start_hint=2131624156;
  public static final int mtrl_picker_text_input_day_abbr=2131624157;
  public static final int mtrl_picker_text_input_month_abbr=2131624158;
  public static final int mtrl_picker_text_input_year_abbr=2131624159;
  public static final int mtrl_picker_toggle_to_calendar_input_mode=2131624160;
  public static final int mtrl_picker_toggle_to_day_selection=2131624161;
  public static final int mtrl_picker_toggle_to_text_input_mode=2131624162;
  public static final int mtrl_picker_toggle_to_year_selection=2131624163;
  /**
   * A second consecutive run of five values starts here, 2131624201 through 2131624205, ending at
   * path_password_strike_through.
   */
  public static final int password_toggle_content_description=2131624201;
  public static final int path_password_eye=2131624202;
  public static final int path_password_eye_mask_strike_through=2131624203;
  public static final int path_password_eye_mask_visible=2131624204;
  public static final int path_password_strike_through=2131624205;
  public static final int qr=2131624255;
  public static final int scan_code=2131624264;
  public static final int search_menu_title=2131624265;
  public static final int status_bar_notification_info_overflow=2131624276;

  /**
   * This is the largest value in the table, 2131624279, three above
   * status_bar_notification_info_overflow.
   */
  public static final int successful_code_scanned_label=2131624279;
}

/*
 * Holds one int constant per drawable name, each a literal whose value rises by exactly one down
 * the list, from 2131165224 to 2131165472, giving 249 ids with no two sharing a value. Nothing is
 * computed at runtime and there is no state, so code just reads the fields. Because each is a
 * static final field with a literal initializer, javac copies the value into every class that uses
 * it, so an edited value only reaches callers once they are recompiled too.
 */
package de.syrero.android.mindleak;

/**
 * Declared final so it cannot be subclassed, and every member is static, so no instance is needed
 * to read an id. An entry's value is 2131165224 plus its zero-based position in the list:
 * action_bar sits at position 79, giving 2131165224 + 79 = 2131165303. Adding a name anywhere but
 * the end means renumbering every entry after it to keep the values unique and consecutive.
 */
public final class DrawableIds {
    /**
     * First entry of the abc_ block, which holds 79 ids running without a gap from 2131165224 up
     * to abc_vector_test at 2131165302.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165224;
    public static final int abc_action_bar_item_background_material = 2131165225;
    public static final int abc_btn_borderless_material = 2131165226;
    public static final int abc_btn_check_material = 2131165227;
    public static final int abc_btn_check_material_anim = 2131165228;
    /**
     * The _000 and _015 suffixes belong to the names only, and the two ids are still adjacent at
     * 2131165229 and 2131165230. Suffix digits say nothing about the values, and the same holds
     * for the _00001 and _00012 pair below.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165229;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165230;
    public static final int abc_btn_colored_material = 2131165231;
    public static final int abc_btn_default_mtrl_shape = 2131165232;
    public static final int abc_btn_radio_material = 2131165233;
    public static final int abc_btn_radio_material_anim = 2131165234;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165235;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165236;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165237;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165238;
    public static final int abc_cab_background_internal_bg = 2131165239;
    public static final int abc_cab_background_top_material = 2131165240;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165241;
    public static final int abc_control_background_material = 2131165242;
    public static final int abc_dialog_material_background = 2131165243;
    public static final int abc_edit_text_material = 2131165244;
    public static final int abc_ic_ab_back_material = 2131165245;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165246;
    public static final int abc_ic_clear_material = 2131165247;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165248;
    public static final int abc_ic_go_search_api_material = 2131165249;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165250;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165251;
    public static final int abc_ic_menu_overflow_material = 2131165252;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165253;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165254;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165255;
    public static final int abc_ic_search_api_material = 2131165256;
    public static final int abc_ic_voice_search_api_material = 2131165257;
    public static final int abc_item_background_holo_dark = 2131165258;
    public static final int abc_item_background_holo_light = 2131165259;
    public static final int abc_list_divider_material = 2131165260;
    public static final int abc_list_divider_mtrl_alpha = 2131165261;
    public static final int abc_list_focused_holo = 2131165262;
    public static final int abc_list_longpressed_holo = 2131165263;
    public static final int abc_list_pressed_holo_dark = 2131165264;
    public static final int abc_list_pressed_holo_light = 2131165265;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165266;
    public static final int abc_list_selector_background_transition_holo_light = 2131165267;
    public static final int abc_list_selector_disabled_holo_dark = 2131165268;
    public static final int abc_list_selector_disabled_holo_light = 2131165269;
    public static final int abc_list_selector_holo_dark = 2131165270;
    public static final int abc_list_selector_holo_light = 2131165271;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165272;
    public static final int abc_popup_background_mtrl_mult = 2131165273;
    public static final int abc_ratingbar_indicator_material = 2131165274;
    public static final int abc_ratingbar_material = 2131165275;
    public static final int abc_ratingbar_small_material = 2131165276;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165277;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165278;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165279;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165280;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165281;
    public static final int abc_seekbar_thumb_material = 2131165282;
    public static final int abc_seekbar_tick_mark_material = 2131165283;
    public static final int abc_seekbar_track_material = 2131165284;
    public static final int abc_spinner_mtrl_am_alpha = 2131165285;
    public static final int abc_spinner_textfield_background_material = 2131165286;
    public static final int abc_star_black_48dp = 2131165287;
    public static final int abc_star_half_black_48dp = 2131165288;
    public static final int abc_switch_thumb_material = 2131165289;
    public static final int abc_switch_track_mtrl_alpha = 2131165290;
    public static final int abc_tab_indicator_material = 2131165291;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165292;
    public static final int abc_text_cursor_material = 2131165293;
    public static final int abc_text_select_handle_left_mtrl = 2131165294;
    public static final int abc_text_select_handle_middle_mtrl = 2131165295;
    public static final int abc_text_select_handle_right_mtrl = 2131165296;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165297;
    public static final int abc_textfield_default_mtrl_alpha = 2131165298;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165299;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165300;
    public static final int abc_textfield_search_material = 2131165301;
    /**
     * Last abc_ entry at 2131165302. The next name carries on at 2131165303, so the prefix blocks
     * share one unbroken sequence rather than separate ranges.
     */
    public static final int abc_vector_test = 2131165302;
    /**
     * action_bar and actionbar_background differ only by the underscore and have separate ids,
     * 2131165303 and 2131165304. The second name is the one SupportFragment names through
     * R.drawable when it sets its action bar background.
     */
    public static final int action_bar = 2131165303;
    public static final int actionbar_background = 2131165304;
    public static final int avd_hide_password = 2131165305;
    public static final int avd_show_password = 2131165306;
    public static final int baseline_verified_36 = 2131165307;
    /**
     * Eight btn_ ids from 2131165308 to 2131165315, where each state name is followed by its
     * matching animation name, so a state and its transition are always adjacent values.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165308;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165309;
    public static final int btn_checkbox_unchecked_mtrl = 2131165310;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165311;
    public static final int btn_radio_off_mtrl = 2131165312;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165313;
    public static final int btn_radio_on_mtrl = 2131165314;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165315;
    /**
     * Five design_ ids, 2131165316 to 2131165320, all kept within the one running sequence.
     */
    public static final int design_fab_background = 2131165316;
    public static final int design_ic_visibility = 2131165317;
    public static final int design_ic_visibility_off = 2131165318;
    public static final int design_password_eye = 2131165319;
    public static final int design_snackbar_background = 2131165320;
    public static final int example = 2131165321;
    public static final int giphy_bgbright = 2131165322;
    public static final int giphy_bgdark = 2131165323;
    /**
     * Start of the ic_ block, which holds 60 ids from 2131165324 up to ic_whatshot_black_48dp at
     * 2131165383, the largest single prefix block after abc_.
     */
    public static final int ic_apps_black_24dp = 2131165324;
    /**
     * ic_arrow_back_black_24 and ic_arrow_back_black_24dp are distinct ids, 2131165325 and
     * 2131165326. SupportFragment names the _24dp one through R.drawable for its up indicator, so
     * swapping the two names would point at a different id.
     */
    public static final int ic_arrow_back_black_24 = 2131165325;
    public static final int ic_arrow_back_black_24dp = 2131165326;
    public static final int ic_arrow_down_24dp = 2131165327;
    public static final int ic_assignment_black_48dp = 2131165328;
    public static final int ic_camera_alt_black_24dp = 2131165329;
    public static final int ic_check_circle_black_24dp = 2131165330;
    public static final int ic_circle_black_24dp = 2131165331;
    public static final int ic_clear_black_24 = 2131165332;
    public static final int ic_clock_black_24dp = 2131165333;
    public static final int ic_data_usage_black_24dp = 2131165334;
    public static final int ic_done_all_black_24dp = 2131165335;
    public static final int ic_email_black_48dp = 2131165336;
    public static final int ic_emoji_people_black_24dp = 2131165337;
    /**
     * Size variants such as the 24dp and 48dp favorite names are separate constants with
     * neighbouring values, 2131165338 and 2131165339, not one id shared between sizes.
     */
    public static final int ic_favorite_black_24dp = 2131165338;
    public static final int ic_favorite_black_48dp = 2131165339;
    public static final int ic_filter_list_black_24dp = 2131165340;
    public static final int ic_groups_black_24dp = 2131165341;
    public static final int ic_head_16dp = 2131165342;
    public static final int ic_head_36dp = 2131165343;
    public static final int ic_help_black_24dp = 2131165344;
    public static final int ic_history_black_24dp = 2131165345;
    public static final int ic_info_black_24dp = 2131165346;
    public static final int ic_info_black_48dp = 2131165347;
    public static final int ic_insights_black_24dp = 2131165348;
    public static final int ic_invert_colors_black_24dp = 2131165349;
    public static final int ic_keyboard_black_24dp = 2131165350;
    public static final int ic_layers_white_24dp = 2131165351;
    public static final int ic_local_cafe_black_24dp = 2131165352;
    public static final int ic_lock_24px = 2131165353;
    public static final int ic_m3_chip_check = 2131165354;
    public static final int ic_m3_chip_checked_circle = 2131165355;
    public static final int ic_m3_chip_close = 2131165356;
    public static final int ic_motion_photos_on_black_24dp = 2131165357;
    public static final int ic_mtrl_checked_circle = 2131165358;
    public static final int ic_mtrl_chip_checked_black = 2131165359;
    public static final int ic_mtrl_chip_checked_circle = 2131165360;
    public static final int ic_mtrl_chip_close_circle = 2131165361;
    public static final int ic_new_releases_black_48dp = 2131165362;
    public static final int ic_notification = 2131165363;
    public static final int ic_notifications_off_black_24dp = 2131165364;
    public static final int ic_palette_black_24dp = 2131165365;
    public static final int ic_portrait_black_24dp = 2131165366;
    public static final int ic_privacy_tip_black_48dp = 2131165367;
    public static final int ic_refresh_black_24dp = 2131165368;
    public static final int ic_search_black_24 = 2131165369;
    public static final int ic_settings_black_24dp = 2131165370;
    public static final int ic_settings_black_36dp = 2131165371;
    public static final int ic_share_black_24dp = 2131165372;
    public static final int ic_shopping_bag_black_24dp = 2131165373;
    public static final int ic_snooze_black_24dp = 2131165374;
    public static final int ic_sort_black_24dp = 2131165375;
    public static final int ic_star_rate_black_24dp = 2131165376;
    public static final int ic_swap_vert_black_24dp = 2131165377;
    public static final int ic_timelapse_white_24dp = 2131165378;
    public static final int ic_video_library_black_24dp = 2131165379;
    public static final int ic_videocam_black_24dp = 2131165380;
    public static final int ic_wb_incandescent_black_24dp = 2131165381;
    public static final int ic_wb_incandescent_black_48dp = 2131165382;
    public static final int ic_whatshot_black_48dp = 2131165383;
    public static final int launcher_splash = 2131165384;
    /**
     * Eleven m3_ ids, 2131165385 to 2131165395. Because the names are sorted, m3 comes before
     * material, as the digit sorts ahead of the letter.
     */
    public static final int m3_appbar_background = 2131165385;
    public static final int m3_avd_hide_password = 2131165386;
    public static final int m3_avd_show_password = 2131165387;
    public static final int m3_password_eye = 2131165388;
    public static final int m3_popupmenu_background_overlay = 2131165389;
    public static final int m3_radiobutton_ripple = 2131165390;
    public static final int m3_selection_control_ripple = 2131165391;
    public static final int m3_tabs_background = 2131165392;
    public static final int m3_tabs_line_indicator = 2131165393;
    public static final int m3_tabs_rounded_line_indicator = 2131165394;
    public static final int m3_tabs_transparent_background = 2131165395;
    /**
     * Ten material_ ids, 2131165396 to 2131165405, ending just before me.
     */
    public static final int material_cursor_drawable = 2131165396;
    public static final int material_ic_calendar_black_24dp = 2131165397;
    public static final int material_ic_clear_black_24dp = 2131165398;
    public static final int material_ic_edit_black_24dp = 2131165399;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165400;
    public static final int material_ic_keyboard_arrow_next_black_24dp = 2131165401;
    public static final int material_ic_keyboard_arrow_previous_black_24dp = 2131165402;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165403;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131165404;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131165405;
    /**
     * me has the value 2131165406. The same name appears as R.drawable.me for the support menu
     * icon in SupportFragment.
     */
    public static final int me = 2131165406;
    /**
     * Start of the mtrl_ block: 37 ids from 2131165407 up to mtrl_tabs_default_indicator at
     * 2131165443.
     */
    public static final int mtrl_bottomsheet_drag_handle = 2131165407;
    public static final int mtrl_checkbox_button = 2131165408;
    public static final int mtrl_checkbox_button_checked_unchecked = 2131165409;
    public static final int mtrl_checkbox_button_icon = 2131165410;
    public static final int mtrl_checkbox_button_icon_checked_indeterminate = 2131165411;
    public static final int mtrl_checkbox_button_icon_checked_unchecked = 2131165412;
    public static final int mtrl_checkbox_button_icon_indeterminate_checked = 2131165413;
    public static final int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131165414;
    public static final int mtrl_checkbox_button_icon_unchecked_checked = 2131165415;
    public static final int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131165416;
    public static final int mtrl_checkbox_button_unchecked_checked = 2131165417;
    public static final int mtrl_dialog_background = 2131165418;
    public static final int mtrl_dropdown_arrow = 2131165419;
    public static final int mtrl_ic_arrow_drop_down = 2131165420;
    public static final int mtrl_ic_arrow_drop_up = 2131165421;
    public static final int mtrl_ic_cancel = 2131165422;
    public static final int mtrl_ic_check_mark = 2131165423;
    public static final int mtrl_ic_checkbox_checked = 2131165424;
    public static final int mtrl_ic_checkbox_unchecked = 2131165425;
    public static final int mtrl_ic_error = 2131165426;
    public static final int mtrl_ic_indeterminate = 2131165427;
    public static final int mtrl_navigation_bar_item_background = 2131165428;
    public static final int mtrl_popupmenu_background = 2131165429;
    public static final int mtrl_popupmenu_background_overlay = 2131165430;
    /**
     * The mtrl_switch_thumb names cover ten ids, 2131165431 to 2131165440, one per single state or
     * state pair in the name.
     */
    public static final int mtrl_switch_thumb = 2131165431;
    public static final int mtrl_switch_thumb_checked = 2131165432;
    public static final int mtrl_switch_thumb_checked_pressed = 2131165433;
    public static final int mtrl_switch_thumb_checked_unchecked = 2131165434;
    public static final int mtrl_switch_thumb_pressed = 2131165435;
    public static final int mtrl_switch_thumb_pressed_checked = 2131165436;
    public static final int mtrl_switch_thumb_pressed_unchecked = 2131165437;
    public static final int mtrl_switch_thumb_unchecked = 2131165438;
    public static final int mtrl_switch_thumb_unchecked_checked = 2131165439;
    public static final int mtrl_switch_thumb_unchecked_pressed = 2131165440;
    public static final int mtrl_switch_track = 2131165441;
    public static final int mtrl_switch_track_decoration = 2131165442;
    public static final int mtrl_tabs_default_indicator = 2131165443;
    public static final int navigation_empty_icon = 2131165444;
    /**
     * Eleven notification_ ids from 2131165445 to 2131165455, followed directly by
     * notify_panel_notification_icon_bg at 2131165456.
     */
    public static final int notification_action_background = 2131165445;
    public static final int notification_bg = 2131165446;
    public static final int notification_bg_low = 2131165447;
    public static final int notification_bg_low_normal = 2131165448;
    public static final int notification_bg_low_pressed = 2131165449;
    public static final int notification_bg_normal = 2131165450;
    public static final int notification_bg_normal_pressed = 2131165451;
    public static final int notification_icon_background = 2131165452;
    public static final int notification_template_icon_bg = 2131165453;
    public static final int notification_template_icon_low_bg = 2131165454;
    public static final int notification_tile_bg = 2131165455;
    public static final int notify_panel_notification_icon_bg = 2131165456;
    public static final int preference_list_divider_material = 2131165457;
    /**
     * Five shape_card ids, 2131165458 to 2131165462, with the plain name first and its state
     * variants after it.
     */
    public static final int shape_card = 2131165458;
    public static final int shape_card_activated = 2131165459;
    public static final int shape_card_normal = 2131165460;
    public static final int shape_card_pressed = 2131165461;
    public static final int shape_card_selected = 2131165462;
    /**
     * The overlay suffix matches the value: shape_overlayN equals 2131165462 + N, so
     * shape_overlay4 is 2131165466.
     */
    public static final int shape_overlay1 = 2131165463;
    public static final int shape_overlay2 = 2131165464;
    public static final int shape_overlay3 = 2131165465;
    public static final int shape_overlay4 = 2131165466;
    public static final int shape_overlay5 = 2131165467;
    public static final int shape_overlay6 = 2131165468;
    public static final int splash = 2131165469;
    public static final int test_level_drawable = 2131165470;
    public static final int tooltip_frame_dark = 2131165471;
    /**
     * Last and largest value, 2131165472. It is 16318175 below Integer.MAX_VALUE (2147483647), so
     * appending more entries on the same +1 pattern stays well within int range.
     */
    public static final int tooltip_frame_light = 2131165472;
}

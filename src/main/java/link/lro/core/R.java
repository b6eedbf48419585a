package link.lro.core;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int ar_back = 2131623965;

    public static int ar_device_name = 2131623966;

    public static int ar_register_this_device = 2131623967;

    public static int ar_register_this_device_body = 2131623968;

    public static int ar_register_this_device_btn = 2131623969;

    public static int ar_registering = 2131623970;

    public static int ar_registration_failed = 2131623971;

    public static int ar_sign_out = 2131623972;

    public static int ar_tab_home = 2131623973;

    public static int ar_tab_settings = 2131623974;

    public static int ar_tab_tunnels = 2131623975;

    public static int cmp_connected = 2131623985;

    public static int cmp_connecting = 2131623986;

    public static int cmp_disconnected = 2131623987;

    public static int diag_admin_disabled_title = 2131623992;

    public static int diag_agent_deleted_title = 2131623993;

    public static int diag_bad_payload_title = 2131623994;

    public static int diag_bind_failed_fix = 2131623995;

    public static int diag_bind_failed_impact = 2131623996;

    public static int diag_bind_failed_title = 2131623997;

    public static int diag_bind_failed_what = 2131623998;

    public static int diag_close = 2131623999;

    public static int diag_code_label = 2131624000;

    public static int diag_credentials_rejected_fix = 2131624001;

    public static int diag_credentials_rejected_impact = 2131624002;

    public static int diag_credentials_rejected_title = 2131624003;

    public static int diag_credentials_rejected_what = 2131624004;

    public static int diag_e2e_failed_title = 2131624005;

    public static int diag_e2e_psk_mismatch_fix = 2131624006;

    public static int diag_e2e_psk_mismatch_impact = 2131624007;

    public static int diag_e2e_psk_mismatch_title = 2131624008;

    public static int diag_e2e_psk_mismatch_what = 2131624009;

    public static int diag_e2e_psk_not_found_fix = 2131624010;

    public static int diag_e2e_psk_not_found_impact = 2131624011;

    public static int diag_e2e_psk_not_found_title = 2131624012;

    public static int diag_e2e_psk_not_found_what = 2131624013;

    public static int diag_fix_h = 2131624014;

    public static int diag_generic_fix = 2131624015;

    public static int diag_generic_impact = 2131624016;

    public static int diag_generic_what = 2131624017;

    public static int diag_impact_h = 2131624018;

    public static int diag_migrate_title = 2131624019;

    public static int diag_more = 2131624020;

    public static int diag_never_subscribed_fix = 2131624021;

    public static int diag_never_subscribed_impact = 2131624022;

    public static int diag_never_subscribed_title = 2131624023;

    public static int diag_never_subscribed_what = 2131624024;

    public static int diag_no_route_title = 2131624025;

    public static int diag_no_tunnel_title = 2131624026;

    public static int diag_normal_title = 2131624027;

    public static int diag_peer_offline_fix = 2131624028;

    public static int diag_peer_offline_impact = 2131624029;

    public static int diag_peer_offline_title = 2131624030;

    public static int diag_peer_offline_what = 2131624031;

    public static int diag_plan_expired_fix = 2131624032;

    public static int diag_plan_expired_impact = 2131624033;

    public static int diag_plan_expired_title = 2131624034;

    public static int diag_plan_expired_what = 2131624035;

    public static int diag_replaced_title = 2131624036;

    public static int diag_resource_limit_fix = 2131624037;

    public static int diag_resource_limit_impact = 2131624038;

    public static int diag_resource_limit_title = 2131624039;

    public static int diag_resource_limit_what = 2131624040;

    public static int diag_traffic_exhausted_fix = 2131624041;

    public static int diag_traffic_exhausted_impact = 2131624042;

    public static int diag_traffic_exhausted_title = 2131624043;

    public static int diag_traffic_exhausted_what = 2131624044;

    public static int diag_tunnel_deleted_fix = 2131624045;

    public static int diag_tunnel_deleted_impact = 2131624046;

    public static int diag_tunnel_deleted_title = 2131624047;

    public static int diag_tunnel_deleted_what = 2131624048;

    public static int diag_tunnel_suspended_fix = 2131624049;

    public static int diag_tunnel_suspended_impact = 2131624050;

    public static int diag_tunnel_suspended_title = 2131624051;

    public static int diag_tunnel_suspended_what = 2131624052;

    public static int diag_unknown_title = 2131624053;

    public static int diag_what_h = 2131624054;

    public static int err_account_restricted = 2131624056;

    public static int err_action_failed = 2131624057;

    public static int err_activate_failed = 2131624058;

    public static int err_agent_offline = 2131624059;

    public static int err_already_exists = 2131624060;

    public static int err_authentication_failed = 2131624061;

    public static int err_client_name_in_use = 2131624062;

    public static int err_client_not_paired = 2131624063;

    public static int err_close_failed = 2131624064;

    public static int err_create_failed = 2131624065;

    public static int err_deactivate_failed = 2131624066;

    public static int err_device_not_agent = 2131624067;

    public static int err_email_not_verified = 2131624068;

    public static int err_endpoint_grant_target_unverified = 2131624069;

    public static int err_endpoint_target_duplicate = 2131624070;

    public static int err_forbidden = 2131624071;

    public static int err_insufficient_balance = 2131624072;

    public static int err_invalid_credentials = 2131624073;

    public static int err_invalid_input = 2131624074;

    public static int err_listen_port_in_use = 2131624075;

    public static int err_load_endpoints = 2131624076;

    public static int err_load_tunnels = 2131624077;

    public static int err_login_failed = 2131624078;

    public static int err_login_failed_code = 2131624079;

    public static int err_mode_locked = 2131624080;

    public static int err_mode_switch_cancelled = 2131624081;

    public static int err_mode_switch_superseded = 2131624082;

    public static int err_mode_switch_timeout = 2131624083;

    public static int err_no_traffic = 2131624084;

    public static int err_not_found = 2131624085;

    public static int err_nothing_to_update = 2131624086;

    public static int err_org_deactivated = 2131624087;

    public static int err_payment_required_endpoint_grant = 2131624088;

    public static int err_payment_required_org_join = 2131624089;

    public static int err_psk_index_pair_mismatch = 2131624090;

    public static int err_session_expired = 2131624091;

    public static int err_too_many_attempts = 2131624092;

    public static int err_tunnel_not_suspended = 2131624093;

    public static int err_unreachable_server = 2131624094;

    public static int err_update_failed = 2131624095;

    public static int err_user_deactivated = 2131624096;

    public static int notif_channel_desc = 2131624168;

    public static int notif_channel_name = 2131624169;

    public static int sc_active_streams = 2131624172;

    public static int sc_add_key = 2131624173;

    public static int sc_add_key_btn = 2131624174;

    public static int sc_agent_mode = 2131624175;

    public static int sc_back_to_terminal = 2131624176;

    public static int sc_back_to_terminal_hint = 2131624177;

    public static int sc_bytes_in = 2131624178;

    public static int sc_bytes_out = 2131624179;

    public static int sc_cancel = 2131624180;

    public static int sc_copy_secret = 2131624181;

    public static int sc_credentials_rejected = 2131624182;

    public static int sc_empty = 2131624183;

    public static int sc_enter_registration_token = 2131624184;

    public static int sc_hide_secret = 2131624185;

    public static int sc_label = 2131624186;

    public static int sc_metrics = 2131624187;

    public static int sc_mode = 2131624188;

    public static int sc_no_active_subscription = 2131624189;

    public static int sc_no_keys_yet = 2131624190;

    public static int sc_obtain_token_hint = 2131624191;

    public static int sc_psk_copied = 2131624192;

    public static int sc_psk_keys = 2131624193;

    public static int sc_re_register = 2131624194;

    public static int sc_re_register_device = 2131624195;

    public static int sc_re_register_hint = 2131624196;

    public static int sc_register = 2131624197;

    public static int sc_register_device = 2131624198;

    public static int sc_registering = 2131624199;

    public static int sc_registration = 2131624200;

    public static int sc_registration_token = 2131624201;

    public static int sc_remove = 2131624202;

    public static int sc_remove_slot_body = 2131624203;

    public static int sc_remove_slot_q = 2131624204;

    public static int sc_reveal_secret = 2131624205;

    public static int sc_secret_psk = 2131624206;

    public static int sc_slot_n = 2131624207;

    public static int sc_slot_number_hint = 2131624208;

    public static int sc_start_agent = 2131624209;

    public static int sc_status = 2131624210;

    public static int sc_stop_agent = 2131624211;

    public static int sc_stop_before_mode_change = 2131624212;

    public static int sc_stopping_agent = 2131624213;

    public static int sc_support_mode_warning = 2131624214;

    public static int sc_unnamed = 2131624215;

    public static int sc_uptime = 2131624216;

    public static int shr_chooser = 2131624219;

    public static int shr_message = 2131624220;

    public static int shr_subtitle = 2131624221;

    public static int shr_title = 2131624222;

    public static int svc_notif_connected = 2131624227;

    public static int svc_notif_connecting = 2131624228;

    public static int svc_notif_disconnected = 2131624229;

    public static int svc_notif_stop = 2131624230;

    public static int svc_notif_timeout_text = 2131624231;

    public static int svc_notif_timeout_title = 2131624232;

    public static int svc_unlock_subtitle = 2131624233;

    public static int svc_unlock_title = 2131624234;

    public static int tun_activate = 2131624240;

    public static int tun_allowed_sources_hint = 2131624241;

    public static int tun_allowed_sources_optional = 2131624242;

    public static int tun_back = 2131624243;

    public static int tun_cancel = 2131624244;

    public static int tun_close_confirm_msg = 2131624245;

    public static int tun_close_tunnel = 2131624246;

    public static int tun_close_tunnel_q = 2131624247;

    public static int tun_create_tunnel = 2131624248;

    public static int tun_dismiss = 2131624249;

    public static int tun_edit_tunnel = 2131624250;

    public static int tun_email_or_username = 2131624251;

    public static int tun_empty_state = 2131624252;

    public static int tun_endpoint = 2131624253;

    public static int tun_hide_password = 2131624254;

    public static int tun_listen_addr = 2131624255;

    public static int tun_listen_port_in_use = 2131624256;

    public static int tun_loading = 2131624257;

    public static int tun_local_listen_port = 2131624258;

    public static int tun_manage_tunnels = 2131624259;

    public static int tun_name_optional = 2131624260;

    public static int tun_new = 2131624261;

    public static int tun_new_tunnel = 2131624262;

    public static int tun_new_tunnel_subtitle = 2131624263;

    public static int tun_no_psk_keys = 2131624264;

    public static int tun_password = 2131624265;

    public static int tun_psk_slot = 2131624266;

    public static int tun_refresh = 2131624267;

    public static int tun_save = 2131624268;

    public static int tun_select_endpoint = 2131624269;

    public static int tun_select_key = 2131624270;

    public static int tun_show_password = 2131624271;

    public static int tun_sign_in = 2131624272;

    public static int tun_sign_out = 2131624273;

    public static int tun_signin_subtitle = 2131624274;

    public static int tun_signing_in = 2131624275;

    public static int tun_support_key_optional = 2131624276;

    public static int tun_support_key_required = 2131624277;

    public static int tun_take_over = 2131624278;

    public static int tun_takeover_addr = 2131624279;

    public static int tun_takeover_by_name = 2131624280;

    public static int tun_takeover_no_addr = 2131624281;

    public static int tun_takeover_suffix = 2131624282;

    public static int tun_this_tunnel = 2131624283;

    public static int tun_tunnel_fallback = 2131624284;

    public static int tun_tunnels_locked = 2131624285;

    public static int tun_tunnels_overline = 2131624286;

    public static int tun_unlock = 2131624287;

    public static int tun_unlock_prompt = 2131624288;
  }
}

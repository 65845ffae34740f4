package com.garvaro.flexibleesimtransfer;

public final class R {
    private R() {
    }

    public static final class plurals {
        public static int diagnostics_minutes = 2130771968;

        private plurals() {
        }
    }

    public static final class string {
        public static int active = 2130837504;
        public static int ambiguous_card = 2130837505;
        public static int app_name = 2130837506;
        public static int built_in = 2130837507;
        public static int card_details = 2130837508;
        public static int card_label = 2130837509;
        public static int card_unavailable = 2130837510;
        public static int cards_found = 2130837511;
        public static int choose_port = 2130837512;
        public static int confirm_off = 2130837513;
        public static int confirm_routing = 2130837514;
        public static int confirm_session_off = 2130837515;
        public static int confirm_session_on = 2130837516;
        public static int diagnostics = 2130837517;
        public static int diagnostics_delete = 2130837518;
        public static int diagnostics_delete_confirm = 2130837519;
        public static int diagnostics_duration = 2130837520;
        public static int diagnostics_expired = 2130837521;
        public static int diagnostics_explanation = 2130837522;
        public static int diagnostics_export = 2130837523;
        public static int diagnostics_export_failed = 2130837524;
        public static int diagnostics_exported = 2130837525;
        public static int diagnostics_full = 2130837526;
        public static int diagnostics_idle = 2130837527;
        public static int diagnostics_permission = 2130837528;
        public static int diagnostics_permission_granted = 2130837529;
        public static int diagnostics_read_failed = 2130837530;
        public static int diagnostics_reader_failed = 2130837531;
        public static int diagnostics_recording = 2130837532;
        public static int diagnostics_replace = 2130837533;
        public static int diagnostics_replace_confirm = 2130837534;
        public static int diagnostics_review = 2130837535;
        public static int diagnostics_saved = 2130837536;
        public static int diagnostics_start = 2130837537;
        public static int diagnostics_start_failed = 2130837538;
        public static int diagnostics_starting = 2130837539;
        public static int diagnostics_stop = 2130837540;
        public static int diagnostics_stopped = 2130837541;
        public static int diagnostics_stopping = 2130837542;
        public static int diagnostics_storage_failed = 2130837543;
        public static int disable_session = 2130837544;
        public static int disconnected = 2130837545;
        public static int eid_hint = 2130837546;
        public static int eid_unavailable = 2130837547;
        public static int enable = 2130837548;
        public static int enable_session = 2130837549;
        public static int esim_risk = 2130837550;
        public static int full_eid = 2130837551;
        public static int inactive = 2130837552;
        public static int instructions = 2130837553;
        public static int invalid_eid = 2130837554;
        public static int invalid_port = 2130837555;
        public static int manual_confirmation = 2130837556;
        public static int manual_entry = 2130837557;
        public static int manual_known = 2130837558;
        public static int manual_unknown = 2130837559;
        public static int manual_unverified = 2130837560;
        public static int masked_eid = 2130837561;
        public static int no_cards = 2130837562;
        public static int no_ports = 2130837563;
        public static int not_mapped = 2130837564;
        public static int off = 2130837565;
        public static int port_explanation = 2130837566;
        public static int port_hint = 2130837567;
        public static int port_label = 2130837568;
        public static int port_unavailable = 2130837569;
        public static int preserve_session = 2130837570;
        public static int read_failed = 2130837571;
        public static int refresh_cards = 2130837572;
        public static int removable = 2130837573;
        public static int route = 2130837574;
        public static int save_failed = 2130837575;
        public static int saving = 2130837576;
        public static int scan_failed = 2130837577;
        public static int scan_invalid = 2130837578;
        public static int scan_timeout = 2130837579;
        public static int scan_unavailable = 2130837580;
        public static int scanning = 2130837581;
        public static int session_off = 2130837582;
        public static int session_on = 2130837583;
        public static int show_eids = 2130837584;
        public static int single_port = 2130837585;
        public static int status_off = 2130837586;
        public static int status_route = 2130837587;
        public static int unknown = 2130837588;
        public static int warning = 2130837589;

        private string() {
        }
    }
}

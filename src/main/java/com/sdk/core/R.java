package com.sdk.core;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int aeye_anim_count = 2130771980;
        public static final int aeye_anim_tip = 2130771981;

        private anim() {
        }
    }

    public static final class color {
        public static final int black = 2131034164;
        public static final int blue = 2131034168;
        public static final int cancle_default = 2131034180;
        public static final int cancle_press = 2131034181;
        public static final int confirm_default = 2131034235;
        public static final int confirm_press = 2131034236;
        public static final int faq_bg = 2131034262;
        public static final int gray = 2131034268;
        public static final int green = 2131034271;
        public static final int help_bg = 2131034285;
        public static final int history_bg = 2131034289;
        public static final int history_list_bg = 2131034290;
        public static final int history_state_text_color = 2131034291;
        public static final int info_bg = 2131034293;
        public static final int info_button_text_color = 2131034294;
        public static final int info_whole_bg = 2131034295;
        public static final int light_blue = 2131034298;
        public static final int login_bg = 2131034305;
        public static final int login_id_desc = 2131034306;
        public static final int login_psd_error = 2131034307;
        public static final int login_title_text_color = 2131034308;
        public static final int main_bg = 2131034311;
        public static final int main_time_color = 2131034316;
        public static final int recog_bg = 2131034384;
        public static final int recog_text_color = 2131034385;
        public static final int recog_title = 2131034386;
        public static final int recog_title_bar_color = 2131034387;
        public static final int red = 2131034388;
        public static final int red_hint = 2131034389;
        public static final int text_color = 2131034411;
        public static final int title_go_back_color = 2131034414;
        public static final int title_text_color = 2131034415;
        public static final int white = 2131034425;

        private color() {
        }
    }

    public static final class dimen {
        public static final int hit_text_size = 2131099804;
        public static final int login = 2131099811;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int aeye_alive_bg = 2131165285;
        public static final int aeye_bg_faceok = 2131165286;
        public static final int aeye_bg_noface = 2131165287;
        public static final int aeye_hint_bg = 2131165288;
        public static final int aeye_icon_clear = 2131165289;
        public static final int aeye_icon_high = 2131165290;
        public static final int aeye_icon_light = 2131165291;
        public static final int aeye_icon_tip = 2131165292;
        public static final int aeye_num1 = 2131165293;
        public static final int aeye_num2 = 2131165294;
        public static final int aeye_num3 = 2131165295;
        public static final int aeye_num4 = 2131165296;
        public static final int aeye_num5 = 2131165297;
        public static final int aeye_num6 = 2131165298;
        public static final int aeye_return = 2131165299;
        public static final int aeye_voice_off = 2131165300;
        public static final int aeye_voice_on = 2131165301;
        public static final int ic_launcher = 2131165333;

        private drawable() {
        }
    }

    public static final class id {
        public static final int faceRect = 2131230832;
        public static final int faceStatus = 2131230833;
        public static final int ivNumber = 2131230873;
        public static final int ivReturn = 2131230874;
        public static final int ivVoice = 2131230875;
        public static final int preview_view = 2131230927;
        public static final int tvCheckHint = 2131231043;
        public static final int tvEnvHint = 2131231044;
        public static final int tvRecogTimeCountdown = 2131231045;
        public static final int tvTop = 2131231047;

        private id() {
        }
    }

    public static final class layout {
        public static final int aeye_dialog_noface = 2131427373;
        public static final int aeye_dialog_timeout = 2131427374;
        public static final int aeye_recognize = 2131427375;

        private layout() {
        }
    }

    public static final class raw {
        public static final int aeye_down = 2131623936;
        public static final int aeye_eye = 2131623937;
        public static final int aeye_face = 2131623938;
        public static final int aeye_left = 2131623939;
        public static final int aeye_mouth = 2131623940;
        public static final int aeye_right = 2131623941;
        public static final int aeye_shake = 2131623942;
        public static final int aeye_up = 2131623943;
        public static final int blinkmouth_model = 2131623946;
        public static final int facepose_model = 2131623956;
        public static final int markmodelp21v7s5 = 2131623960;

        private raw() {
        }
    }

    public static final class string {
        public static final int aeye_alive_fail = 2131689516;
        public static final int aeye_alive_success = 2131689517;
        public static final int aeye_begin_recog = 2131689518;
        public static final int aeye_camera_error = 2131689519;
        public static final int aeye_camera_notice = 2131689520;
        public static final int aeye_capture_fail = 2131689521;
        public static final int aeye_capture_success = 2131689522;
        public static final int aeye_face_blick = 2131689523;
        public static final int aeye_face_down = 2131689524;
        public static final int aeye_face_left = 2131689525;
        public static final int aeye_face_lost = 2131689526;
        public static final int aeye_face_mouth = 2131689527;
        public static final int aeye_face_no_detected = 2131689528;
        public static final int aeye_face_recog = 2131689529;

        private string() {
        }

        public static final int aeye_face_right = 2131689530;
        public static final int aeye_face_shake = 2131689531;
        public static final int aeye_face_up = 2131689532;
        public static final int aeye_msg_cancel = 2131689533;
        public static final int aeye_msg_retry = 2131689534;
        public static final int aeye_pose_success = 2131689535;
        public static final int aeye_quality_bright = 2131689536;
        public static final int aeye_quality_dim = 2131689537;
        public static final int aeye_quality_fail = 2131689538;
        public static final int aeye_quality_failed = 2131689539;
        public static final int aeye_quality_far = 2131689540;
        public static final int aeye_quality_near = 2131689541;
        public static final int aeye_quality_out = 2131689542;
        public static final int aeye_quality_pass = 2131689543;
        public static final int aeye_quality_side = 2131689544;
        public static final int aeye_quality_uneven = 2131689545;
        public static final int aeye_recog_timeout = 2131689546;
        public static final int aeye_user_cancel = 2131689547;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131755014;
        public static final int AppTheme = 2131755015;
        public static final int CustomDialog = 2131755207;
        public static final int CustomProgressDialog = 2131755208;
        public static final int Theme_splash = 2131755378;
        public static final int Translucent_Dialog = 2131755398;
        public static final int selectorDialog = 2131755524;

        private style() {
        }
    }
}

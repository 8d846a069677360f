package com.ai.face.lib;

public final class R {
    private R() {
    }

    public static final class array {
        public static int AndroidMessageSearch = 0x7f030000;
        public static int EncrolBase = 0x7f030001;
        public static int OneTimeVerify = 0x7f030002;

        private array() {
        }
    }

    public static final class attr {
        public static int background_color = 0x7f040056;
        public static int circle_margin = 0x7f0400d9;
        public static int progress_end_color = 0x7f0403c4;
        public static int progress_start_color = 0x7f0403c5;
        public static int show_progress = 0x7f040430;
        public static int tip_text = 0x7f0404f2;
        public static int tip_text_color = 0x7f0404f4;
        public static int tip_text_size = 0x7f0404f5;

        private attr() {
        }
    }

    public static final class color {
        public static int black_overlay = 0x7f060022;
        public static int half_grey = 0x7f060077;
        public static int half_white = 0x7f060078;
        public static int white = 0x7f06032c;

        private color() {
        }
    }

    public static final class id {
        public static int previewView = 0x7f0901fb;

        private id() {
        }
    }

    public static final class layout {
        public static int fragment_verify = 0x7f0c0051;

        private layout() {
        }
    }

    public static final class string {
        public static int compare_time_scope_tips = 0x7f120055;
        public static int context_type_error = 0x7f120059;
        public static int face_detect_failed_after_align = 0x7f1200a2;
        public static int face_image_size_small = 0x7f1200a3;
        public static int face_search_angle_too_large = 0x7f1200a7;
        public static int face_search_camera_type_error = 0x7f1200ac;
        public static int face_too_small_tips = 0x7f1200b1;
        public static int incompatible_version_tips = 0x7f1200cc;
        public static int input_camera_data_error = 0x7f1200cd;
        public static int keep_face_visible = 0x7f1200d5;
        public static int liveness_step_size = 0x7f1200d9;
        public static int liveness_type_size_error = 0x7f1200da;
        public static int no_base_face_bitmap = 0x7f12014c;
        public static int not_debug_mode_powered_tips = 0x7f120158;
        public static int oauth_success = 0x7f12015b;
        public static int release_camera_tips = 0x7f120166;
        public static int search_interval_time_scope_tips = 0x7f12016b;
        public static int search_path_error_tips = 0x7f12016d;
        public static int search_threshold_scope_tips = 0x7f12016e;
        public static int silent_threshold_scope_tips = 0x7f120179;
        public static int threshold_scope_tips = 0x7f12017f;
        public static int timeout_scope_tips = 0x7f120180;
        public static int too_much_faces_tips = 0x7f120182;
        public static int update_sdk_dialog_tips = 0x7f12018c;
        public static int update_sdk_tips_title = 0x7f12018d;
        public static int update_sdk_toast_tips = 0x7f12018e;

        private string() {
        }
    }

    public static final class styleable {
        public static int FaceView_background_color = 0;
        public static int FaceView_circle_margin = 1;
        public static int FaceView_progress_end_color = 2;
        public static int FaceView_progress_start_color = 3;
        public static int FaceView_show_progress = 4;
        public static int FaceView_tip_text = 5;
        public static int FaceView_tip_text_color = 6;
        public static int FaceView_tip_text_size = 7;
        public static int[] FaceView = {
                attr.background_color,
                attr.circle_margin,
                attr.progress_end_color,
                attr.progress_start_color,
                attr.show_progress,
                attr.tip_text,
                attr.tip_text_color,
                attr.tip_text_size
        };

        private styleable() {
        }
    }

    public static final class xml {
        public static int provider_paths = 0x7f150001;
        public static int strings = 0x7f150002;

        private xml() {
        }
    }
}

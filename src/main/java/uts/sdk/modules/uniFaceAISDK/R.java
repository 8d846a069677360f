package uts.sdk.modules.uniFaceAISDK;

public final class R {

    private R() { }
    public static final class color {
        public static int face_lib_main_color = 2131099760;
        private color() { }
    }
}

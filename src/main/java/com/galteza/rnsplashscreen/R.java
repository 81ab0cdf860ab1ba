package com.galteza.rnsplashscreen;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131951645;

        private string() {
        }
    }

    public static final class style {
        public static int SplashScreen_Fullscreen = 2132017643;
        public static int SplashScreen_SplashTheme = 2132017644;

        private style() {
        }
    }
}

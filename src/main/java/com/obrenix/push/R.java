package com.obrenix.push;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ps_push_small = 2131165304; }
    public static final class string {
        private string() {}
        public static int ps_push_firebase_api_key = 2131623990;
        public static int ps_push_firebase_app_id = 2131623991;
        public static int ps_push_firebase_project_id = 2131623992;
        public static int ps_push_firebase_sender_id = 2131623993;
    }
}

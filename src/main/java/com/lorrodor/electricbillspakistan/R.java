package com.lorrodor.electricbillspakistan;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int exampleColor=2130903484;
        public static int exampleDimension=2130903485;
        public static int exampleDrawable=2130903486;
        public static int exampleString=2130903487;

        private attr() {
        }
    }

    public static final class color {
        public static int black=2131034145;
        public static int gray_400=2131034221;
        public static int gray_600=2131034222;
        public static int green_600=2131034223;
        public static int ic_launcher_background=2131034226;
        public static int light_blue_400=2131034227;
        public static int light_blue_600=2131034228;
        public static int purple_200=2131034863;
        public static int purple_500=2131034864;
        public static int purple_700=2131034865;
        public static int teal_200=2131034878;
        public static int teal_700=2131034879;
        public static int white=2131034882;

        private color() {
        }
    }

    public static final class drawable {
        public static int application=2131165307;
        public static int asset1=2131165308;
        public static int back_groung=2131165311;
        public static int background=2131165312;
        public static int button_background=2131165321;
        public static int custom_progress_bar=2131165341;
        public static int download=2131165347;
        public static int gradient_green_button=2131165350;
        public static int gradient_red_button=2131165351;
        public static int ic_back=2131165353;
        public static int ic_forword=2131165362;
        public static int ic_launcher_background=2131165364;
        public static int ic_launcher_foreground=2131165365;
        public static int ic_privacy_policy=2131165373;
        public static int ic_refresh=2131165374;
        public static int ic_share=2131165376;
        public static int icon=2131165377;
        public static int lesco=2131165378;
        public static int logo=2131165379;
        public static int logo_splash=2131165380;
        public static int progress_bar_background=2131165456;
        public static int rating=2131165457;
        public static int rounded_button=2131165458;
        public static int share=2131165459;
        public static int splash=2131165460;

        private drawable() {
        }
    }

    public static final class id {
        public static int Collapsible_container=2131230724;
        public static int adContainer=2131230791;
        public static int adLayout=2131230792;
        public static int best_text=2131230817;
        public static int bottomNavigationBar=2131230820;
        public static int btnBack=2131230830;
        public static int btnDownloadPdf=2131230831;
        public static int btnForward=2131230832;
        public static int btnRefresh=2131230833;
        public static int buttonsLayout=2131230835;
        public static int companyGrid=2131230858;
        public static int continueButton=2131230866;
        public static int loadingOverlay=2131230982;
        public static int logo=2131230983;
        public static int progressBar=2131231100;
        public static int progressPercentage=2131231101;
        public static int progressText=2131231102;
        public static int serverStatusView=2131231139;
        public static int shareButton=2131231140;
        public static int webView=2131231239;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main=2131427356;
        public static int activity_splash=2131427357;
        public static int dialog_confirm=2131427377;
        public static int nav_header=2131427431;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher=2131558400;
        public static int ic_launcher_foreground=2131558401;
        public static int ic_launcher_round=2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name=2131755036;
        public static int gcm_defaultSenderId=2131755083;
        public static int google_api_key=2131755084;
        public static int google_app_id=2131755085;
        public static int google_crash_reporting_api_key=2131755086;
        public static int google_storage_bucket=2131755087;
        public static int navigation_drawer_close=2131755194;
        public static int navigation_drawer_open=2131755195;
        public static int project_id=2131755212;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme=2131820555;
        public static int Theme_GEPCOBillChacker=2131821096;
        public static int Widget_Theme_GEPCOBillChacker_MyView=2131821663;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CustomWebViewClient=new int[]{2130903484,2130903485,2130903486,2130903487};
        public static int CustomWebViewClient_exampleColor=0;
        public static int CustomWebViewClient_exampleDimension=1;
        public static int CustomWebViewClient_exampleDrawable=2;
        public static int CustomWebViewClient_exampleString=3;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules=2131951616;
        public static int data_extraction_rules=2131951617;
        public static int provider_paths=2131951620;

        private xml() {
        }
    }
}

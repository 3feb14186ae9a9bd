package com.privero.edgecontrol;

public final class R {
    private R() {}

    public static final class array {
        public static int edgeOptions=0x7f030000;
        public static int modeOptions=0x7f030001;
        private array() {}
    }

    public static final class color {
        public static int black=0x7f060021;
        public static int purple_200=0x7f06024a;
        public static int purple_500=0x7f06024b;
        public static int purple_700=0x7f06024c;
        public static int teal_200=0x7f06025a;
        public static int teal_700=0x7f06025b;
        public static int white=0x7f060263;
        private color() {}
    }

    public static final class drawable {
        public static int baseline_check_circle_24=0x7f080059;
        public static int baseline_check_circle_outline_24=0x7f08005a;
        public static int baseline_pause_24=0x7f08005b;
        public static int baseline_play_arrow_24=0x7f08005c;
        public static int blue_button=0x7f08005d;
        public static int ic_launcher_background=0x7f080082;
        public static int ic_stat_name=0x7f08008a;
        private drawable() {}
    }

    public static final class layout {
        public static int help_layout=0x7f0c002f;
        public static int main_layout=0x7f0c0033;
        public static int permissions_layout=0x7f0c0065;
        public static int settings=0x7f0c0069;
        public static int slider_layout=0x7f0c006a;
        private layout() {}
    }
    public static final class id {
        public static int switchesLayout=0x7f0901d0;
        public static int backButton=0x7f09005b;
        public static int bootLayout=0x7f090063;
        public static int bootSwitch=0x7f090064;
        public static int bootTextView=0x7f090065;
        public static int brightLayout=0x7f09006f;
        public static int brightSwitch=0x7f090070;
        public static int brightTextView=0x7f090071;
        public static int brightness=0x7f090072;
        public static int adView=0x7f090046;
        public static int edgesButton=0x7f0900c6;
        public static int bottom_half=0x7f09006a;
        public static int bottomLeftLinearLayout=0x7f090067;
        public static int buyButton=0x7f090079;
        public static int edgesLayout=0x7f0900c7;
        public static int edgesTextView=0x7f0900c8;
        public static int emailTextView=0x7f0900cb;
        public static int vibrationTextView=0x7f090212;
        public static int widerLayout=0x7f09021e;
        public static int full=0x7f0900df;
        public static int horizontalBottomBarLayout=0x7f0900f1;
        public static int bottomRightLinearLayout=0x7f090069;
        public static int helpButton=0x7f0900ea;
        public static int helpScrollView=0x7f0900eb;
        public static int horizontalTopBarLayout=0x7f0900f2;
        public static int introText=0x7f0900ff;
        public static int left=0x7f090109;
        public static int leftLower=0x7f09010d;
        public static int leftMiddle=0x7f09010e;
        public static int leftTableLayout=0x7f09010f;
        public static int leftUpper=0x7f090111;
        public static int lockLayout=0x7f090119;
        public static int lockSwitch=0x7f09011a;
        public static int lockTextView=0x7f09011b;
        public static int off=0x7f090166;
        public static int optLayout=0x7f090169;
        public static int optSwitch=0x7f09016a;
        public static int optTextView=0x7f09016b;
        public static int overlayPermissionButton=0x7f09016e;
        public static int overlayPermissionCheck=0x7f09016f;
        public static int systemSettingsButton=0x7f0901d1;
        public static int vibrationLayout=0x7f090210;
        public static int widerSwitch=0x7f09021f;
        public static int widerTextView=0x7f090220;
        public static int right=0x7f090186;
        public static int rightLower=0x7f09018a;
        public static int rightTableLayout=0x7f09018c;
        public static int rightUpper=0x7f09018e;
        public static int top_half=0x7f090200;
        public static int topLeftLinearLayout=0x7f0901fc;
        public static int topRightLinearLayout=0x7f0901ff;
        public static int vibrationSwitch=0x7f090211;
        public static int volume=0x7f09021b;
        public static int backButtonLayout=0x7f09005c;
        public static int rightEdgeTextView=0x7f090189;
        public static int rightMiddle=0x7f09018b;
        public static int leftEdgeTextView=0x7f09010c;
        public static int rightEdgeButton=0x7f090187;
        public static int rightEdgeLayout=0x7f090188;
        public static int leftEdgeLayout=0x7f09010b;
        public static int systemsPermissionCheck=0x7f0901d2;
        public static int leftEdgeButton=0x7f09010a;
        public static int bottomMiddleLinearLayout=0x7f090068;
        public static int toggleLayout=0x7f0901fa;
        public static int topMiddleLinearLayout=0x7f0901fd;
        private id() {}
    }

    public static final class menu {
        public static int edges_popup=0x7f0d0000;
        public static int modes_popup=0x7f0d0001;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_foreground=0x7f0e0001;
        public static int ic_launcher_round=0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name=0x7f10001c;
        public static int selected_item=0x7f1000be;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f110008;
        public static int Theme_EdgeControl=0x7f1101f8;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules=0x7f130000;
        public static int data_extraction_rules=0x7f130001;
        private xml() {}
    }

}

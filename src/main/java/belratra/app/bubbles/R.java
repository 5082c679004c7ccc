package belratra.app.bubbles;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int b1t=0x7f020000;
        public static final int b2t=0x7f020001;
        public static final int b3t=0x7f020002;
        public static final int b4t=0x7f020003;
        public static final int b5t=0x7f020004;
        public static final int b6t=0x7f020005;
        public static final int b7t=0x7f020006;
        public static final int b8t=0x7f020007;
        public static final int b9t=0x7f020008;
        public static final int bg2=0x7f020009;
        public static final int bg2_btm=0x7f02000a;
        public static final int bg_bubbles_dark_png=0x7f02000b;
        public static final int bsplash=0x7f02000c;
        public static final int bubble_aquat=0x7f02000d;
        public static final int bubble_bluet=0x7f02000e;
        public static final int bubble_greent=0x7f02000f;
        public static final int bubble_oranget=0x7f020010;
        public static final int bubble_purplet=0x7f020011;
        public static final int bubble_redt=0x7f020012;
        public static final int bubble_rg=0x7f020013;
        public static final int bubble_springt=0x7f020014;
        public static final int bubble_yellowt=0x7f020015;
        public static final int bubbles_splash=0x7f020016;
        public static final int generic=0x7f020017;
        public static final int icon=0x7f020018;
        public static final int spkr_off=0x7f020019;
        public static final int spkr_on=0x7f02001a;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int bong=0x7f040000;
        public static final int pop=0x7f040001;
        public static final int tap2=0x7f040002;
        public static final int tap3=0x7f040003;
        public static final int tap4=0x7f040004;
        public static final int tap5=0x7f040005;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int hello=0x7f050000;
    }
}

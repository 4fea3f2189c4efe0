package com.evvotix.merlinsignature;

public final class R {
    private R() {}
    public static final class color {
        public static final int HoloLightBlue=0x7f010000;
        public static final int notepad_lines=0x7f010001;
        public static final int notepad_margin=0x7f010002;
        public static final int notepad_paper=0x7f010003;
        public static final int notepad_text=0x7f010004;
        private color() {}
    }
    public static final class drawable {
        public static final int cleardb=0x7f020000;
        public static final int cross=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int ic_launcher_old=0x7f020003;
        public static final int merlin_new=0x7f020004;
        public static final int merlinfull=0x7f020005;
        public static final int merlinsmall=0x7f020006;
        public static final int messageline=0x7f020007;
        public static final int noimage=0x7f020008;
        public static final int separator=0x7f020009;
        public static final int start=0x7f02000a;
        public static final int syncimages=0x7f02000b;
        public static final int syncstock=0x7f02000c;
        public static final int tick=0x7f02000d;
        private drawable() {}
    }
    public static final class id {
        public static final int bg=0x7f030000;
        public static final int button0=0x7f030001;
        public static final int button1=0x7f030002;
        public static final int button2=0x7f030003;
        public static final int button3=0x7f030004;
        public static final int button4=0x7f030005;
        public static final int button5=0x7f030006;
        public static final int button6=0x7f030007;
        public static final int button7=0x7f030008;
        public static final int button8=0x7f030009;
        public static final int button9=0x7f03000a;
        public static final int buttonclear=0x7f03000b;
        public static final int buttonsend=0x7f03000c;
        public static final int icon=0x7f03000d;
        public static final int img_stock=0x7f03000e;
        public static final int item_image=0x7f03000f;
        public static final int order_list=0x7f030010;
        public static final int progressBar1=0x7f030011;
        public static final int so_text=0x7f030012;
        public static final int subtotal_text=0x7f030013;
        public static final int text_desc=0x7f030014;
        public static final int text_part=0x7f030015;
        public static final int text_price=0x7f030016;
        public static final int text_qty=0x7f030017;
        public static final int text_total=0x7f030018;
        public static final int textpin=0x7f030019;
        public static final int total_text=0x7f03001a;
        private id() {}
    }
    public static final class layout {
        public static final int list=0x7f040000;
        public static final int main=0x7f040001;
        public static final int pin=0x7f040002;
        public static final int row=0x7f040003;
        public static final int rownoimage=0x7f040004;
        public static final int rownone=0x7f040005;
        public static final int rownoprices=0x7f040006;
        public static final int stockimage=0x7f040007;
        private layout() {}
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hello=0x7f050001;
        public static final int list_activity=0x7f050002;
        private string() {}
    }
}

package com.jalmeto.android.fru;

public final class R {
    public static final class anim {
        public static final int v_anim_fade_in=0x7f040000;
        public static final int v_anim_fade_out=0x7f040001;
        public static final int v_anim_slide_down_out=0x7f040002;
        public static final int v_anim_slide_left_in=0x7f040003;
        public static final int v_anim_slide_left_out=0x7f040004;
        public static final int v_anim_slide_up_in=0x7f040005;
        public static final int vswitcher_in=0x7f040006;
        public static final int vswitcher_out=0x7f040007;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int btn_min_height=0x7f060004;
        public static final int curFundDetail_width=0x7f060001;
        public static final int curFund_width=0x7f060000;
        public static final int histDetail_width=0x7f060002;
        public static final int intMenuItem_width=0x7f060003;
    }
    public static final class drawable {
        public static final int bkgrnd_about_top_box=0x7f020000;
        public static final int bkgrnd_app01=0x7f020001;
        public static final int bkgrnd_app01a=0x7f020002;
        public static final int bkgrnd_bxrnd_blue=0x7f020003;
        public static final int bkgrnd_list01=0x7f020004;
        public static final int bkgrnd_list02=0x7f020005;
        public static final int bkgrnd_list03=0x7f020006;
        public static final int bkgrnd_list_item01=0x7f020007;
        public static final int bkgrnd_list_item01_highlighted=0x7f020008;
        public static final int bkgrnd_text01=0x7f020009;
        public static final int bkgrnd_text02=0x7f02000a;
        public static final int icon=0x7f02000b;
        public static final int kigra_software_logo=0x7f02000c;
        public static final int kigra_software_logo_about=0x7f02000d;
        public static final int shape_circle_green=0x7f02000e;
    }
    public static final class id {
        public static final int about_view=0x7f09001b;
        public static final int adView=0x7f090023;
        public static final int btn_close_about=0x7f090021;
        public static final int btn_interval_daily=0x7f090008;
        public static final int btn_interval_monthly=0x7f09000a;
        public static final int btn_interval_selector=0x7f090027;
        public static final int btn_interval_weekly=0x7f090009;
        public static final int btn_menu=0x7f090028;
        public static final int btn_options_about=0x7f090030;
        public static final int btn_options_history_switcher=0x7f09002e;
        public static final int btn_options_price_update=0x7f09002f;
        public static final int bx_daily_change=0x7f090010;
        public static final int bx_daily_percent=0x7f090011;
        public static final int bx_fund=0x7f09000c;
        public static final int bx_fund_list_delta=0x7f090001;
        public static final int bx_fund_list_name=0x7f090002;
        public static final int bx_fund_list_row=0x7f090000;
        public static final int bx_hist_percent_change=0x7f090003;
        public static final int bx_hist_price=0x7f090005;
        public static final int bx_hist_price_change=0x7f090004;
        public static final int bx_hist_price_date=0x7f090006;
        public static final int bx_monthly_change=0x7f090016;
        public static final int bx_monthly_percent=0x7f090017;
        public static final int bx_price=0x7f09000e;
        public static final int bx_price_date=0x7f090029;
        public static final int bx_weekly_change=0x7f090013;
        public static final int bx_weekly_percent=0x7f090014;
        public static final int chart_slider=0x7f09002c;
        public static final int chartview=0x7f09002d;
        public static final int data_page_stub=0x7f090019;
        public static final int img_logo=0x7f09001f;
        public static final int lbl_about_subtitle=0x7f09001e;
        public static final int lbl_about_title=0x7f09001d;
        public static final int listview_funds=0x7f090026;
        public static final int listview_history=0x7f09002b;
        public static final int main_data_view=0x7f090022;
        public static final int main_view=0x7f09001a;
        public static final int main_view_animator=0x7f090018;
        public static final int v_interval_menu=0x7f090007;
        public static final int vs_about_programs=0x7f090020;
        public static final int vs_history=0x7f09002a;
        public static final int xml_about_top_group=0x7f09001c;
        public static final int xml_bx_cur_fund=0x7f090025;
        public static final int xml_lbl_daily=0x7f09000f;
        public static final int xml_lbl_fund=0x7f09000b;
        public static final int xml_lbl_monthly=0x7f090015;
        public static final int xml_lbl_price=0x7f09000d;
        public static final int xml_lbl_title=0x7f090024;
        public static final int xml_lbl_weekly=0x7f090012;
    }
    public static final class layout {
        public static final int funds_list_item=0x7f030000;
        public static final int history_list_item=0x7f030001;
        public static final int interval_menu=0x7f030002;
        public static final int lt_cur_fund_data=0x7f030003;
        public static final int main=0x7f030004;
        public static final int main_data_page=0x7f030005;
        public static final int options_menu=0x7f030006;
        public static final int options_menu2=0x7f030007;
    }
    public static final class raw {
        public static final int jalmeto_updates=0x7f050000;
        public static final int tsp_data=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int app_title=0x7f070002;
        public static final int hello=0x7f070000;
        public static final int lbl_daily=0x7f070005;
        public static final int lbl_fund=0x7f070003;
        public static final int lbl_monthly=0x7f070007;
        public static final int lbl_price=0x7f070004;
        public static final int lbl_weekly=0x7f070006;
    }
    public static final class style {
        public static final int CurFundStyle=0x7f080002;
        public static final int FundListStyle=0x7f080005;
        public static final int HistoryListStyle=0x7f080006;
        public static final int IntSelectStyle=0x7f080004;
        public static final int PriceDateStyle=0x7f080003;
        public static final int TitleStyle=0x7f080001;
        public static final int coreText=0x7f080000;
    }
}

package com.instabug.library.wrapper;

public final class R {
    public static final class anim {
        public static final int shake_animation=0x7f04000d;
    }
    public static final class array {
        public static final int report_options=0x7f0a0000;
    }
    public static final class attr {
        public static final int closeOnTapEnabled=0x7f01002d;
        public static final int isShadowDrawable=0x7f01002c;
        public static final int offsetWidth=0x7f01002f;
        public static final int openOnTapEnabled=0x7f01002e;
        public static final int stickTo=0x7f010030;
    }
    public static final class color {
        public static final int ig_blue=0x7f070018;
        public static final int ig_gray=0x7f070019;
        public static final int ig_green=0x7f07001a;
        public static final int ig_orange=0x7f07001b;
        public static final int ig_red=0x7f07001c;
        public static final int ig_yellow=0x7f07001d;
        public static final int initial=0x7f07001e;
        public static final int transparent_color=0x7f07001f;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f0b0000;
        public static final int activity_vertical_margin=0x7f0b0001;
    }
    public static final class drawable {
        public static final int blue_circle=0x7f020061;
        public static final int button_pen=0x7f020064;
        public static final int button_text=0x7f020065;
        public static final int button_trash=0x7f020066;
        public static final int card_background=0x7f02006b;
        public static final int container_dropshadow=0x7f0200b2;
        public static final int gray_circle=0x7f0200ce;
        public static final int green_circle=0x7f0200cf;
        public static final int ic_ab_done=0x7f0200d4;
        public static final int ic_action_bug=0x7f0200d5;
        public static final int ic_action_send_now=0x7f0200d6;
        public static final int ic_launcher=0x7f0200d7;
        public static final int instabug_logo=0x7f0200df;
        public static final int instabug_logo_light=0x7f0200e0;
        public static final int instabug_text_box=0x7f0200e1;
        public static final int orange_circle=0x7f0200fd;
        public static final int red_circle=0x7f020108;
        public static final int shake_2=0x7f020116;
        public static final int tutorial_1=0x7f020129;
        public static final int tutorial_10=0x7f02012a;
        public static final int tutorial_11=0x7f02012b;
        public static final int tutorial_12=0x7f02012c;
        public static final int tutorial_13=0x7f02012d;
        public static final int tutorial_14=0x7f02012e;
        public static final int tutorial_15=0x7f02012f;
        public static final int tutorial_16=0x7f020130;
        public static final int tutorial_17=0x7f020131;
        public static final int tutorial_18=0x7f020132;
        public static final int tutorial_19=0x7f020133;
        public static final int tutorial_2=0x7f020134;
        public static final int tutorial_20=0x7f020135;
        public static final int tutorial_21=0x7f020136;
        public static final int tutorial_22=0x7f020137;
        public static final int tutorial_23=0x7f020138;
        public static final int tutorial_3=0x7f020139;
        public static final int tutorial_4=0x7f02013a;
        public static final int tutorial_5=0x7f02013b;
        public static final int tutorial_6=0x7f02013c;
        public static final int tutorial_7=0x7f02013d;
        public static final int tutorial_8=0x7f02013e;
        public static final int tutorial_9=0x7f02013f;
        public static final int tutorial_animation=0x7f020140;
        public static final int yellow_circle=0x7f020151;
    }
    public static final class id {
        public static final int animation_description=0x7f0d00b0;
        public static final int animation_frame=0x7f0d00af;
        public static final int annotation_view=0x7f0d0080;
        public static final int annotation_view_holder=0x7f0d007f;
        public static final int auto=0x7f0d001a;
        public static final int bottom=0x7f0d001b;
        public static final int brush_icon=0x7f0d0084;
        public static final int brush_icon_container=0x7f0d0083;
        public static final int brush_stroke=0x7f0d0082;
        public static final int button_add_message=0x7f0d0085;
        public static final int button_clear_all=0x7f0d0086;
        public static final int button_pick_color=0x7f0d0081;
        public static final int color_blue_button=0x7f0d00b5;
        public static final int color_gray_button=0x7f0d00ba;
        public static final int color_green_button=0x7f0d00b6;
        public static final int color_orange_button=0x7f0d00b8;
        public static final int color_red_button=0x7f0d00b9;
        public static final int color_selector_container=0x7f0d00b4;
        public static final int color_yellow_button=0x7f0d00b7;
        public static final int colors_sliding_layer=0x7f0d0087;
        public static final int composer_sliding_layer=0x7f0d0088;
        public static final int email_separator=0x7f0d00cb;
        public static final int instabug_logo=0x7f0d00cc;
        public static final int invoke_instabug_menu_item=0x7f0d017c;
        public static final int left=0x7f0d001c;
        public static final int menu_annotation_done=0x7f0d017b;
        public static final int middle=0x7f0d001d;
        public static final int options_holder=0x7f0d007d;
        public static final int progress_spinner=0x7f0d007e;
        public static final int right=0x7f0d001e;
        public static final int send_message=0x7f0d00dd;
        public static final int text_composer=0x7f0d00ca;
        public static final int top=0x7f0d001f;
        public static final int user_email=0x7f0d00c9;
    }
    public static final class layout {
        public static final int activity_instabug=0x7f03001e;
        public static final int animated_dialog=0x7f030029;
        public static final int color_selector_layout=0x7f03002b;
        public static final int composer_dialog=0x7f030033;
        public static final int description_composer=0x7f030034;
        public static final int feedback_composer_dialog=0x7f030039;
    }
    public static final class menu {
        public static final int annotation_activity_menu=0x7f0e0000;
        public static final int instabug_support_activity_menu=0x7f0e0001;
    }
    public static final class raw {
        public static final int create_bugreports_table=0x7f050000;
        public static final int server=0x7f050001;
    }
    public static final class string {
        public static final int app_name=0x7f060027;
        public static final int bottommessage=0x7f060028;
        public static final int cancelbutton=0x7f060029;
        public static final int commentplaceholder=0x7f06002a;
        public static final int edgeswipestartalerttext=0x7f06002b;
        public static final int emailplaceholder=0x7f06002c;
        public static final int feedbackheader=0x7f06002d;
        public static final int feedbacksentalerttext=0x7f06002e;
        public static final int feedbacksentalerttitle=0x7f06002f;
        public static final int invalidcommentalerttext=0x7f060030;
        public static final int invalidcommentalerttitle=0x7f060031;
        public static final int invalidemailalerttext=0x7f060032;
        public static final int invalidemailalerttitle=0x7f060033;
        public static final int pleasewait=0x7f060034;
        public static final int screenshotstartalerttext=0x7f060035;
        public static final int shakestartalerttext=0x7f060036;
        public static final int submitbutton=0x7f060037;
        public static final int tutorialalerttext=0x7f060038;
        public static final int twofingerswipestartalerttext=0x7f060039;
        public static final int bugheader=0x7f06003a;
        public static final int okbutton=0x7f06003b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090006;
        public static final int InstabugBorderlessDialog=0x7f090007;
    }
    public static final class styleable {
        public static final int[] SlidingLayer={
            0x7f01002c, 0x7f01002d, 0x7f01002e, 0x7f01002f,
            0x7f010030
        };
        public static final int SlidingLayer_closeOnTapEnabled=1;
        public static final int SlidingLayer_isShadowDrawable=0;
        public static final int SlidingLayer_offsetWidth=3;
        public static final int SlidingLayer_openOnTapEnabled=2;
        public static final int SlidingLayer_stickTo=4;
    }
}

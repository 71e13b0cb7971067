/*
 * Maps names to fixed int identifiers, one public static final constant per name. The class has no
 * methods and no state beyond these constants.
 */
package com.zenrilor;

public final class R$id {
    /**
     * Every constant here is a compile-time constant, so Java copies its value into each class
     * that reads it. A changed value takes effect in a caller only when that caller is recompiled.
     */
    public final static int accept_poll = 2131296354;
    public final static int accept_test = 2131296355;
    /**
     * Values rise in the same order as the names sort, but with gaps, so neighbours in this list
     * are not always one apart.
     */
    public final static int age_label = 2131296475;
    public final static int age_value = 2131296476;
    public final static int animated_arrow_left = 2131296486;
    public final static int animated_arrow_right = 2131296487;
    public final static int arrow = 2131296497;
    public final static int avatar = 2131296528;
    public final static int btn_details = 2131296567;
    public final static int card_view = 2131296608;
    public final static int copy_tweet = 2131296685;
    public final static int empty_state_action = 2131296782;
    public final static int empty_state_icon = 2131296783;
    public final static int empty_state_text = 2131296784;
    public final static int fab = 2131296800;
    public final static int filter_text_view = 2131296813;
    public final static int follower_count = 2131296821;
    /**
     * For example, gender_label is 2131296838 and gender_value is 2131296840, so no id can be
     * derived from another by adding 1.
     */
    public final static int gender_label = 2131296838;
    public final static int gender_value = 2131296840;
    public final static int ib_filter = 2131296883;
    public final static int icon_view = 2131296890;
    public final static int input_title = 2131296921;
    public final static int iv_back = 2131296938;
    public final static int iv_refresh = 2131296939;
    public final static int iv_tick = 2131296941;
    public final static int ll_demographics = 2131297005;
    public final static int map_privacy_text = 2131297019;
    public final static int map_text_view = 2131297020;
    public final static int mei_logo_header = 2131297055;
    public final static int moderation_panel = 2131297125;
    public final static int poll_tweet = 2131297275;
    public final static int progress_bar = 2131297303;
    public final static int recipient_answer = 2131297334;
    public final static int recipient_answer_label = 2131297335;
    public final static int recycler_view = 2131297345;
    public final static int reject_poll = 2131297362;
    public final static int rl_top = 2131297394;
    public final static int root = 2131297418;
    public final static int rv_filter = 2131297429;
    public final static int scroll_view = 2131297453;
    public final static int send_button = 2131297484;
    public final static int sms_followers = 2131297511;
    public final static int subtitle_map = 2131297551;
    public final static int title_map = 2131297643;
    public final static int view_pager = 2131297737;
    public final static int whatsapp_logo_header = 2131297764;
}

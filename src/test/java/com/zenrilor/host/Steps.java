package com.zenrilor.host;

/** Steps files that several tests start from (the README's examples). */
public final class Steps {

    private Steps() {
    }

    public static final String NUMBER = "2015550123";

    /** From the splash through the welcome pages and the default-SMS request to the main screen. */
    public static final String[] TO_MAIN = {
            "clock 3000", "tap welcome_skip", "tap welcome_skip", "grant android.app.role.SMS", "clock 3000"};

    /**
     * With the assistant switch on (which a test sets behind the disabled setting), the main screen first asks to agree
     * to the privacy policy for the upload of the message history: agreed, the history is uploaded once signed up.
     */
    public static final String[] AI_CONSENT = {"tap consent_checkbox", "tap buttonPositive", "clock 1000"};

    /** From the main screen: logging in with a number and the code typed. */
    public static final String[] SIGN_UP = {
            "tap new_mei_message_gif_view", "tap snackbar_action", "clock 1000", "type input_number " + NUMBER,
            "tap btn_login", "wait 1000", "clock 4000", "type verification_code 123456", "tap btn_login",
            "wait 2000", "clock 2000"};

    /** Two texts from two numbers arrive; the All tab lists their threads. */
    public static final String[] TWO_THREADS = {
            "sms +12015550199 Hello there", "sms +12015550177 Second thread", "wait 1000", "clock 1000", "tap All"};

    /** From the All tab: the first thread's labels dialog makes the label Family for it (a second apart on the phone's own clock). */
    public static final String[] FAMILY_LABEL = {
            "press Hello there", "menu menu_label", "wait 500", "tap add_label_text", "clock 1000",
            "type edit_label_text Family", "wait 1000", "tap confirm_label", "wait 2000"};

    /** Another user signs up and, as a moderator too, gets his poll "Best pizza in town?" approved: it is open at the server. */
    public static final String[] PIZZA_POLL = {
            "server user +12015550111", "server moderator +12015550111", "server poll +12015550111 Best pizza in town?",
            "server approve +12015550111"};

    /** After SIGN_UP: the stream is agreed to and enabled, and the app opened again, now with the app's own database. */
    public static final String[] STREAM_ON = {
            "tap AGREE", "wait 2000", "tap enable_button", "wait 3000", "clock 3000", "back",
            "activity com.zenrilor.messaging.ui.activities.SplashActivity", "clock 3000", "wait 1000", "clock 1000"};

    public static String[] join(String[]... parts) {
        return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }
}

package com.zenrilor.personality;

import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.github.mikephil.charting.charts.LineChart;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.views.ContactDetailsActivity;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.ChartActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.Peek;

import static com.zenrilor.host.Steps.AI_CONSENT;
import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The assistant's jobs, behind its switch: the first commit keeps the AI assistant off and its setting disabled, so
 * each test begins with the preference set, as a person could not. Texts come and go with Bob, the privacy
 * consent is given and the user signs up; the message log goes to the server, and its analysis answers the rest.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AssistantTest {

    private static final String ME = "+1" + NUMBER;
    private static final String BOB = "+12015550111";

    /** Texts with Bob, three in and two out, the privacy consent (shown at the inbox's first start) agreed. */
    private static final String[] TEXTS_WITH_BOB = join(new String[]{
            "sms " + BOB + " Are you coming tonight? I am so happy you called!", "wait 1000", "clock 1000"}, AI_CONSENT, new String[]{
            "tap Bob", "wait 1000", "clock 1000",
            "type messageEditText Yes I love it, see you at the party", "tap sendButton", "wait 1000", "clock 1000",
            "sms " + BOB + " Great! What time works? Thanks", "wait 1000", "clock 1000",
            "type messageEditText Eight is good, thanks", "tap sendButton", "wait 1000", "clock 1000",
            "sms " + BOB + " Perfect, see you then?", "wait 1000", "clock 1000", "back", "clock 1000"});

    @After
    public void stop() {
        BillingClient.setPaid(false);
        Backend.stop();
    }

    @Test
    public void theAssistantAnswersFromTheUploadedTexts() throws Exception {
        Backend.start();
        CAPreferences.setBoolean(CAPreference.CRUSHH_STATS_ANALYTICS_FEATURES, true);
        Start start = Start.run(join(new String[]{"contact Bob " + BOB}, TO_MAIN, TEXTS_WITH_BOB, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000"}));
        // 69: the whole log went up once signed up.
        assertEquals(5, Peek.uploaded(ME).size());

        // 67: the ball's arc menu.
        start.then("tap new_mei_message_gif_view", "clock 3000");
        assertTrue(start.text().contains("My personality\nTell me something\nAsk\nMy overview\nSearch\n"));

        // 73: "My overview" first of all, with the server slow to give the user's details: the history comes before them.
        Backend.server().late.add("get_user_details");
        start.then("tap FloatingActionButton@4", "wait 3000", "clock 1000", "tap add_tag", "clock 1000", "tap Female",
                "back", "wait 1000", "clock 1000");
        Backend.server().late.clear();
        assertEquals(ContactDetailsActivity.class, start.top().getClass());
        assertEquals("female", Peek.flag(ME, "gender"));
        // 74: the user's history, as balance (Bob's 3 texts + 1 to the user's 2 + 1, less 1), on the chart screen.
        start.then("select graph_selection Balance", "tap chart", "clock 1000");
        assertEquals(ChartActivity.class, start.top().getClass());
        assertEquals(1 / 3f, ((LineChart) start.top().findViewById(R.id.chart)).getData().getYMax(), 0.01f);
        start.then("back", "back", "clock 1000");

        // 68: the personality, for the credits a paid purchase brought.
        BillingClient.setPaid(true);
        start.then("tap token_container", "wait 1000", "clock 1000", "tap button_credits", "wait 1000", "clock 1000",
                "tap buy_button", "wait 1000", "clock 1000", "back", "back", "clock 1000",
                "tap new_mei_message_gif_view", "clock 3000", "tap FloatingActionButton@1", "wait 2000", "clock 1000");
        assertEquals(PersonalityActivity.class, start.top().getClass());
        assertEquals(8, Peek.balance(ME), 0);
        // 76: the outer ring's trait, edited on its own page and submitted.
        start.then("touch personality_view 0 -112", "clock 1000", "tap edit_button", "clock 1000", "scroll PD_main_scroll",
                "scroll PD_main_scroll", "touch PD_main_seekbar 40 0");
        String shown = ((TextView) start.top().findViewById(R.id.PD_main_scale)).getText().toString();
        start.then("tap right_button", "wait 2000", "clock 6000");
        assertEquals(Integer.parseInt(shown.replace("%", "")) / 100.0, Peek.edited(ME, "big5_conscientiousness"), 0.001);
        start.then("back", "back", "clock 1000");

        // 72: a question asked.
        start.then("tap new_mei_message_gif_view", "clock 3000", "tap FloatingActionButton@3", "wait 1000", "clock 1000",
                "tap ball_effect", "wait 2000", "clock 5000");
        assertTrue(start.text().contains("mostly positive"));
        assertEquals(7, Peek.balance(ME), 0);
        start.then("back", "clock 1000");

        // 71: alerts asked for; 79: the assistant's messages list (Settings, five taps on Version) holds them.
        start.then("tap new_mei_message_gif_view", "clock 3000", "tap FloatingActionButton@2", "wait 2000", "clock 1000",
                "tap All", "menu menu_settings", "clock 1000", "tap Version", "tap Version", "tap Version", "tap Version",
                "tap Version", "clock 1000");
        assertTrue(start.text().contains("You talked most with Bob this week (5 messages). Are they on your mind?"));
        assertTrue(start.text().contains("Your messages have sounded mostly positive lately. Is that how you feel?"));
        // 71: the alerts, from the ball, answered.
        start.then("back", "back", "clock 1000", "tap new_mei_message_gif_view", "clock 1000", "tap Agree", "wait 1000",
                "clock 1000", "tap Agree", "wait 1000", "clock 1000");
        assertEquals(2, Peek.answered(ME).size());

        // 67: the avatar's menu; 73, 74: Bob's overview from it, a tag, his history's chart.
        start.then("tap avatar_view", "clock 3000");
        assertTrue(start.text().contains("Personality\nTell me something\nOverview\nView contact details\nCall\n"));
        start.then("tap FloatingActionButton@3", "wait 2000", "clock 1000", "tap add_tag", "clock 1000", "tap Male", "back",
                "wait 1000", "clock 1000");
        assertEquals("male", Peek.flag(ME, BOB, "gender"));
        start.then("tap chart", "clock 1000");
        assertEquals(ChartActivity.class, start.top().getClass());
        assertEquals(1 / 3f, ((LineChart) start.top().findViewById(R.id.chart)).getData().getYMax(), 0.01f);
        start.then("back", "clock 1000", "tap similarity", "wait 2000", "clock 2000");
        // 75: the similarity of the two personalities (Bob's fetched for 2 credits).
        assertEquals(CompatibilityActivity.class, start.top().getClass());
        assertTrue(start.text().contains("Similarity with Bob"));
        assertTrue(((MeterView) start.top().findViewById(R.id.meter_view)).getProgress() > 0);
        assertEquals(5, Peek.balance(ME), 0);
        start.then("back", "back", "clock 1000");

        // 78: from the next start of the inbox, the daily mood question comes once a day.
        start.then("back", "activity com.zenrilor.messaging.ui.activities.SplashActivity", "clock 3000",
                "clock 86400000", "wait 1000", "clock 1000", "tap new_mei_message_gif_view", "clock 1000");
        assertTrue(start.text().contains("How are you feeling today?"));
    }
}

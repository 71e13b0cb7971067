package com.zenrilor.poll;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.MessagingApp;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.adapters.ChipTagAdapter;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;
import com.zenrilor.poll.fragments.QuestionFragment;
import com.zenrilor.surveyui.interfaces.ChipUpdatesListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.Field;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The creator's approved poll is listed in the polls tab; its results open, and from them each question's page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollResultTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aQuestionOfMyPollOpensFromItsResults() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON,
                new String[]{"server moderator +12015550111", "server poll +12015550123 Lunch on Friday?", "server approve +12015550111",
                        "push", "wait 1000", "clock 1000", "tap POLLS", "wait 2000", "clock 2000", "tap tv_title", "wait 2000", "clock 2000"}));
        assertTrue(start.text().contains("Q1. Lunch on Friday?\nA1 - Yes\nA2 - No"));
        start.then("tap Q1. Lunch on Friday?", "wait 2000", "clock 2000");
        assertEquals(PollResultQuestionsPagerActivity.class, start.top().getClass());
        assertTrue(start.text().contains("Q 1\nLunch on Friday?"));
    }

    /** A question page opened with a filter set shows the hidden respondents again once that filter's chip is removed. */
    @Test
    public void removingAFilterChipBringsBackItsRespondents() throws Exception {
        MessagingApp.getApplication().getAppPollResultData().put("poll_result", "{\"poll_id\":1,\"status\":\"open\",\"bid_type\":\"general\","
                + "\"result_type\":\"detailed\",\"questions\":[{\"question_id\":1,\"question_text\":\"Lunch on Friday?\",\"question_type\":\"choice\","
                + "\"choices\":[{\"choice_text\":\"Yes\",\"respondents\":[{\"age\":\"70\"}]},{\"choice_text\":\"No\",\"respondents\":[{\"age\":\"30\"}]}],"
                + "\"filterItem\":{\"age\":\"65+\"}}]}");
        PollResultQuestionsPagerActivity pager = Robolectric.buildActivity(PollResultQuestionsPagerActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), PollResultQuestionsPagerActivity.class).putExtra("result_type", "detailed")).setup().get();
        shadowOf(getMainLooper()).idle();
        QuestionFragment question = (QuestionFragment) pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        String info = question.getComplementaryInfo().getText().toString();
        assertTrue(info, info.startsWith("1 respondents"));
        Field listener = ChipTagAdapter.class.getDeclaredField("updatesListener");
        listener.setAccessible(true);
        ((ChipUpdatesListener) listener.get(question.getFilteredChipTagsView().getAdapter())).removeItem("65 and over", "Age");
        info = question.getComplementaryInfo().getText().toString();
        assertTrue(info, info.startsWith("2 respondents"));
    }
}

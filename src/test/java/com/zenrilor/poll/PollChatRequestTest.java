package com.zenrilor.poll;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.adapters.FilterAdapter;
import com.zenrilor.poll.adapters.PollRespondentsAdapter;
import com.zenrilor.poll.fragments.FilterFragment;
import com.zenrilor.poll.models.QuestionsItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The creator asks a respondent of their poll to chat; once it is accepted, the discussions tab lists the chat and opens it, and the respondent's answer in it is charged to the creator. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollChatRequestTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aRespondentIsAskedToChat() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON,
                new String[]{"server moderator +12015550111", "server poll +12015550123 Lunch on Friday?", "server approve +12015550111",
                        "server answer +12015550111 Yes", "push", "wait 1000", "clock 1000", "tap POLLS", "wait 2000", "clock 2000",
                        "tap tv_title", "wait 2000", "clock 2000", "tap Q1. Lunch on Friday?", "wait 2000", "clock 2000",
                        "tap btn_details", "wait 2000", "clock 2000", "tap Chat", "wait 2000", "clock 2000",
                        "type input_title Bob", "tap fab", "wait 2000", "clock 2000"}));
        assertEquals("Chat request sent to Bob", ShadowToast.getTextOfLatestToast());
        start.then("server decide +12015550111 recipient approve", "push", "wait 2000", "clock 2000", "tap OK");
        // The creator is told that Bob accepted (push 214).
        List<String> told = new ArrayList<>();
        for (Notification notification : shadowOf(ApplicationProvider.getApplicationContext().getSystemService(NotificationManager.class))
                .getAllNotifications()) told.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(told.toString(), told.contains("Bob, a respondent of your poll \"Lunch on Friday?\", accepted your chat request."));
        assertTrue(start.text().contains("Bob, about the poll: Lunch on Friday?\nCreator"));
        start.then("tap Bob, about the poll: Lunch on Friday?", "wait 2000", "clock 2000");
        assertEquals(MessageListActivity.class, start.top().getClass());
        // The creator writes; Bob's answer (push 91) is charged to the creator once.
        start.then("type messageEditText Which place?", "tap sendButton", "wait 2000", "clock 2000");
        assertEquals("[active awaiting answer]", Peek.discussions("+12015550123").toString());
        start.then("server chat +12015550111 +12015550123 The usual one", "push", "wait 2000", "clock 2000");
        assertEquals("[active]", Peek.discussions("+12015550123").toString());
    }

    /** On the respondents screen the filter sheet lists the question's choices, and ticking one keeps only its respondents. */
    @Test
    public void theFilterKeepsTheRespondentsOfAChoice() {
        QuestionsItem question = lunch();
        PollRespondentsActivity details = Robolectric.buildActivity(PollRespondentsActivity.class, details(question)).setup().get();
        FilterAdapter filter = new FilterAdapter(details, question, FilterFragment.Companion.getINVOKED_FROM_DETAIL());
        FilterAdapter.ViewHolder row = filter.onCreateViewHolder(new FrameLayout(details), 0);
        filter.onBindViewHolder(row, 9);
        row.itemView.measure(0, 0);
        row.itemView.layout(0, 0, row.itemView.getMeasuredWidth(), row.itemView.getMeasuredHeight());
        SpinnerAdapter choices = row.getSpinner().getAdapter();
        assertEquals(3, choices.getCount());
        ((CompoundButton) choices.getView(2, null, new FrameLayout(details)).findViewById(R.id.checkbox)).setChecked(true);
        assertEquals(1, question.getFilterItem().getChoicePosition());
        assertEquals(1, new PollRespondentsAdapter(details, question, -1).getItemCount());
    }

    /** A filter sheet that the system restores after the app's process was killed closes instead of crashing. */
    @Test
    public void aFilterSheetRestoredInANewProcessCloses() throws Exception {
        ActivityController<PollRespondentsActivity> details = Robolectric.buildActivity(PollRespondentsActivity.class, details(lunch())).setup();
        details.get().onFabClick();
        shadowOf(getMainLooper()).idle();
        assertNotNull(details.get().getSupportFragmentManager().findFragmentByTag("fragment_filter"));
        // A new process starts with the sheet's companion fields unset.
        for (String name : new String[]{"mQuestionsItem", "mFilterListener", "mInvokedFrom"}) {
            Field field = FilterFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        details.recreate();
        shadowOf(getMainLooper()).idle();
        assertNull(details.get().getSupportFragmentManager().findFragmentByTag("fragment_filter"));
    }

    private static QuestionsItem lunch() {
        return new Gson().fromJson("{\"question_id\":1,\"question_text\":\"Lunch on Friday?\",\"question_type\":\"choice\",\"choices\":["
                + "{\"choice_text\":\"Yes\",\"respondents\":[{\"gender\":\"male\"}]},{\"choice_text\":\"No\",\"respondents\":[{\"gender\":\"female\"}]}]}", QuestionsItem.class);
    }

    private static Intent details(QuestionsItem question) {
        return new Intent(ApplicationProvider.getApplicationContext(), PollRespondentsActivity.class).putExtra("question_item", question);
    }
}

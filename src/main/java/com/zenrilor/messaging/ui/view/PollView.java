/*
 * Shows the user's stored polls one question at a time inside a themed card, builds answer
 * controls for each question type, records every response in the poll database and, once a poll
 * ends, uploads its answers as a JSON file. The constructor binds and themes the views, then
 * setPollView loads polls on a background executor and hands off to the UI thread in
 * setNextPollEntry, which picks a poll and calls setNextAlertQuestionEntry to render its next
 * matching question. Click, spinner and swipe handlers all lead to onQuestionAnswered. That method
 * stores an Answers row, then either renders the next follow-up question, asks for free text
 * through takeCustomResponse, or writes the answers file and calls postResponse. The fields
 * previousQuestionOrder and previousChoiceOrder carry the last answer so that only follow-up
 * questions keyed to it are shown. The shared pollIterator and questionIterator hold the current
 * position, so these calls run on the UI thread in that order.
 */
package com.zenrilor.messaging.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messages.improved.StreamService;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.swipedismiss.SwipeDismissTouchListener;
import com.zenrilor.messaging.common.utils.AnimatorUtils;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.constants.APIConstants;
import com.zenrilor.messaging.crushh.constants.CrushhConstants;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.crushh.events.PollReceivedEvent;
import com.zenrilor.messaging.crushh.models.Answers;
import com.zenrilor.messaging.crushh.models.Choices;
import com.zenrilor.messaging.crushh.models.Poll;
import com.zenrilor.messaging.crushh.models.Questions;
import com.zenrilor.messaging.crushh.models.RCSActionType;
import com.zenrilor.messaging.crushh.utillities.CrushhUtils;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.adapter.PollListAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.ui.slidingtab.SlidingTabsFragment;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.Units;

import static com.zenrilor.messaging.utils.TextUtils.capitalize;

/**
 * A plain controller rather than a View subclass: it holds views bound from parentView and the
 * cursor state over polls and questions, and reports progress to an IPollViewListener.
 */
public class PollView {

    /**
     * Log tag for the raw server replies and the error replies logged in postResponse.
     */
    public static final String TAG = "PollView";

    @BindView(R.id.arrow_view)
    CardView arrowView;
    @BindView(R.id.root_view)
    View     mRootView;
    @BindView(R.id.root_background)
    CardView mRootBackground;
    /**
     * Row that receives each question's answer controls; it is cleared only when a matching
     * question is about to be drawn.
     */
    @BindView(R.id.pool_view)
    LinearLayout poolView;

    @BindView(R.id.poll_title)
    CATextView pollTitle;
    @BindView(R.id.tv_question)
    CATextView tvQuestion;

    @BindView(R.id.tv_credits)
    CATextView tvCredits;

    /**
     * Shows the question position as index/total, for example 2/5.
     */
    @BindView(R.id.counter_tv)
    CATextView       counterTV;
    @BindView(R.id.question_iv)
    AppCompatImageView questionIV;
    /**
     * Optional question picture; it is hidden when the question has no picture, and tapping it
     * opens a fullscreen copy.
     */
    @BindView(R.id.picturePollQuestion)
    AppCompatImageView picturePollQuestion;
    /**
     * Logo that switches between the in-house and the user poll icon and is tinted with the
     * primary text colour.
     */
    @BindView(R.id.school_iv)
    AppCompatImageView schoolIV;
    /**
     * Poll currently on screen; the click lambdas read this field when they fire, not when they
     * are created.
     */
    private       Poll           poll;
    /**
     * Replaced wholesale on each database load; its size is the unread count, and entries leave it
     * through pollIterator.remove() after an upload.
     */
    private       ArrayList<Poll> pollArrayList      = new ArrayList<>();
    /**
     * Cursor over pollArrayList; it stays null until a load returns at least one poll.
     */
    private       Iterator<Poll> pollIterator;
    /**
     * Question currently on screen; skip() and the answer lambdas read it at the moment they run.
     */
    private       Questions          question;
    /**
     * The current poll's questions after sorting; counterTV uses indexOf on this list for the
     * position number.
     */
    private       ArrayList<Questions>  questionsArrayList = new ArrayList<>();
    /**
     * Its hasNext() decides whether an answer ends the poll; questions whose parent does not match
     * the last answer are consumed from it and never shown.
     */
    private       Iterator<Questions>   questionIterator;
    /**
     * Choices of the current question, set to an empty list when the question has none so that
     * skip() can test its size.
     */
    private       ArrayList<Choices>    choicesArrayList   = new ArrayList<>();
    private       AppCompatSpinner dropDownList;
    /**
     * Order of the last answered question; -1 before the first answer of each poll, so only root
     * questions (parent -1, -1) match at the start.
     */
    int previousQuestionOrder = -1;
    /**
     * Order of the last chosen choice; -1 after a skip or a custom answer, which lets only
     * follow-ups with parent choice -1 or root questions match next.
     */
    int previousChoiceOrder   = -1;
    /**
     * Becomes null after destroy(), which makes setPollView and setNextPollEntry return early.
     */
    private CACompatActivity     mContext;
    /**
     * Supplies skipView, which the swipe callbacks zoom and fade as the card is dragged away.
     */
    private SlidingTabsFragment  fragment;
    /**
     * Root that the views are bound from; it is also the anchor for every Snackbar in
     * postResponse.
     */
    private View                 parentView;
    private IPollViewListener    iPollViewListener;

    /**
     * The context must be a CACompatActivity or the cast throws ClassCastException. init() binds
     * the views before setPollView starts loading, so the UI-thread step finds them ready.
     */
    public PollView(Context mContext, View parent, IPollViewListener listener, SlidingTabsFragment fragment) {
        this.mContext = (CACompatActivity) mContext;
        this.fragment = fragment;
        this.parentView = parent;
        iPollViewListener = listener;
        init();
        setPollView();
    }

    /**
     * Reloads every poll from the database and starts again at the first one, rather than
     * advancing the existing iterator.
     */
    public void setNextPoll() {
        setPollView();
    }

    /**
     * Showing slides the card in as VISIBLE. Hiding slides it out as GONE, so it stops taking
     * layout space and isVisible() turns false.
     */
    public void showPollView(boolean show) {
        if (show) {
            AnimatorUtils.slideToBottom(mRootView, View.VISIBLE);
        } else {
            AnimatorUtils.slideToTop(mRootView, View.GONE);
        }
    }

    public boolean isVisible() {
        return mRootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Binds the views, makes a swipe on the card count as a skip, applies the theme colours, and
     * keeps the icon and background tint in step with later theme changes.
     */
    private void init() {
        // Without a parent nothing is bound and no listeners or colours are set.
        if(null==parentView){
            return;
        }
        ButterKnife.bind(this, parentView);

        // Swipe-to-dismiss on the whole card, with no token; the drag progress drives the
        // fragment's skip indicator.
        mRootView.setOnTouchListener(new SwipeDismissTouchListener(mRootView,
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {

                    @Override
                    public boolean canDismiss(Object token) {
                        // Every swipe is allowed to dismiss, whatever the current question is.
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        // A completed swipe records the current question as SKIPPED, which may
                        // upload the poll, and then hides the skip indicator over 250 ms.
                        skip();
                        ViewUtil.fadeOut(fragment.skipView, 250);
                    }

                    @Override
                    public void onProgressDismiss(float progress) {
                        // Scales the skip indicator with how far the card has been dragged.
                        ViewUtil.animateZoom(fragment.skipView, progress);
                    }

                    @Override
                    public void onDismissCancelled() {
                        ViewUtil.animateZoomOut(fragment.skipView);
                    }
                }));

        // Initial colours from ThemeManager; the callback below reapplies them when the background
        // preference changes.
        mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
        pollTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tvQuestion.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        tvQuestion.setShadowLayer(4.0f, 0f, 0f, ColorUtils.lighten(ThemeManager.getTextOnBackgroundPrimary()));
        arrowView.setBackground(ThemeManager.getArrowDipBackground());

        //noinspection ConstantConditions
        questionIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        // The callback runs each time the BACKGROUND preference changes, with this view as the
        // registration key. It retints both icons and then adjusts the card and arrow backgrounds
        // per theme.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            //noinspection ConstantConditions
            schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            //noinspection ConstantConditions
            questionIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

            // ENHANCED keeps the darker of each colour channel against the theme colour. BALANCED
            // keeps the lighter against a darkened theme colour. Other themes replace the
            // drawables instead of filtering them.
            if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
                mRootBackground.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);
                arrowView.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.DARKEN);
            } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
                mRootBackground.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);
                arrowView.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getColor()), PorterDuff.Mode.LIGHTEN);
            } else {
                mRootBackground.setBackground(ThemeManager.getRoundBorderedBackground());
                arrowView.setBackground(ThemeManager.getArrowDipBackground());
            }
        });
    }

    /**
     * The database read runs on the app executor. The view work then moves to the UI thread,
     * because setNextPollEntry touches views.
     */
    private void setPollView() {
        MessagingApp.getApplication().mExecutor.execute(() -> {
            // Skips the load once the activity is gone or destroy() has cleared the context.
            if(mContext==null || mContext.isDestroyed()||mContext.isFinishing()
            ){
                return;
            }
            pollArrayList = PollsDBHelper.getInstance(mContext).getAllPollsArrayList();
            // The iterator is replaced only when at least one poll came back.
            if (pollArrayList != null && pollArrayList.size() > 0) {
                pollIterator = pollArrayList.iterator();
            }
            if(mContext != null && !mContext.isFinishing()) {
                // Checked again because the activity may start finishing while the database read
                // runs.
                mContext.runOnUiThread(() -> setNextPollEntry());
            }
        });
    }

    /**
     * Advances to the next stored poll, resets the answer ordering, picks the logo, and hands off
     * to question rendering. When no poll is left it tells the listener and returns.
     */
    private void setNextPollEntry() {

        if(mContext==null || mContext.isDestroyed()||mContext.isFinishing()
        ){
            return;
        }
        // The listener hears about the alert before the poll is taken from the iterator.
        if (pollIterator != null && pollIterator.hasNext()) {
            if (iPollViewListener != null) {
                iPollViewListener.onShowPollAlert();
            }
            poll = pollIterator.next();
            // With both orders back at -1, only questions whose parents are (-1, -1) can match
            // until the first answer of this poll.
            previousQuestionOrder = -1;
            previousChoiceOrder = -1;
        } else {
            // An exhausted cursor reports onPostNextPoll; a null cursor, meaning nothing was ever
            // loaded, reports nothing.
            if(pollIterator!=null && !pollIterator.hasNext()){
                iPollViewListener.onPostNextPoll();
            }
            return;
        }
        if(null!=poll) {
            // A poll without questions stops here, so nothing on the card is redrawn.
            if(null==poll.getQuestions()){
            return;}
            questionsArrayList = poll.getQuestions();

            // Sorted by the natural order of Questions; questionIterator and the counter both
            // follow this order.
            Collections.sort(questionsArrayList);
            if (questionsArrayList != null && questionsArrayList.size() > 0) {
                questionIterator = questionsArrayList.iterator();
            }
            // In-house questionnaires get their own logo. The NullPointerException catch covers a
            // drawable that could not be loaded, so a missing drawable never stops the question
            // from rendering.
            if (poll.isInHouseQuestionnaire()) {
                try {
                    schoolIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_mei_poll_logo_01_01));
                    //noinspection ConstantConditions
                    schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    schoolIV.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_user_poll_logo_01));
                    //noinspection ConstantConditions
                    schoolIV.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            setNextAlertQuestionEntry();
        }

    }

    /**
     * Takes questions from questionIterator until one matches the last answer, then draws it
     * according to its type. For example, after question order 2 is answered with choice order 3,
     * questions with parent (2, 3), (2, -1) or (-1, -1) are shown, while one with parent (2, 1) is
     * consumed and passed over.
     */
    private void setNextAlertQuestionEntry() {
        if(questionIterator!=null && questionIterator.hasNext()) {
            question = questionIterator.next();
        }else{
            // Running out of questions reports onPostNextQuestion only; the poll is uploaded from
            // the answer paths, not from here.
            if(questionIterator!=null && !questionIterator.hasNext()){
                iPollViewListener.onPostNextQuestion();}
            return;
        }
            if (question != null) {

                // Only show a question that follows the previous answer or has no parent at all
                if ((question.getParentQuestionOrder() == previousQuestionOrder && question.getParentChoiceOrder() == previousChoiceOrder) ||
                        (question.getParentQuestionOrder() == previousQuestionOrder && question.getParentChoiceOrder() == -1) ||
                        (question.getParentQuestionOrder() == -1 && question.getParentChoiceOrder() == -1)) {
                    // Clearing happens only once a match is found. If no later question matches,
                    // the recursion ends without clearing, and the previous controls stay in
                    // place.
                    poolView.removeAllViews();
                } else {
                    // Recursion consumes the non-matching question, so the call depth can grow by
                    // one for each question that is passed over.
                    setNextAlertQuestionEntry();
                    return;
                }
                pollTitle.setText(poll.getPollTitle());

                if (question.isQuestionHasPicture()) {
                    picturePollQuestion.setVisibility(View.VISIBLE);
                    String url = question.getQuestionPictureUrl();
                    if (url != null && !url.isEmpty()) {
                        // Loads the question picture center-cropped with rounded corners and
                        // decoded at 500x500, with a refresh icon while loading and a gallery icon
                        // on error.
                        final RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .transform(new RoundedCornersTransformation(mContext, 10, 0))
                                .override(500, 500)
                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                .error(R.drawable.ic_menu_gallery);
                        Glide.with(mContext)
                                .load(url)
                                .apply(options)
                                .into(picturePollQuestion);

                        // Tapping copies the currently shown drawable to a cache file named temp
                        // and opens it in FullscreenViewer. The delete_content extra is passed
                        // along, and a toast appears if no activity can open it.
                        picturePollQuestion.setOnClickListener(view -> {

                            File mImageFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(picturePollQuestion.getDrawable()), "temp");
                            Intent intent = new Intent(picturePollQuestion.getContext(), FullscreenViewer.class);
                            intent.setDataAndType(Uri.fromFile(mImageFile), "image/jpg");
                            intent.putExtra("delete_content", true);
                            try {
                                picturePollQuestion.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException nf) {
                                Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    picturePollQuestion.setVisibility(View.GONE);
                }
                // Question text is HTML; LinkMovementMethod plus clickable links make the anchors
                // in it tappable.
                tvQuestion.setText(Html.fromHtml(question.getQuestionText()));
                tvQuestion.setMovementMethod(LinkMovementMethod.getInstance());
                tvQuestion.setLinksClickable(true);
                // Falls back to 10 when the credits value is null or the literal text "null"; a
                // value of "25" is shown unchanged.
                tvCredits.setText(String.format(mContext.getString(R.string.__credits_), (poll.getCreditsPerResponse() != null && !poll.getCreditsPerResponse().equalsIgnoreCase("null")) ? poll.getCreditsPerResponse() : "10"));
                // Fades the question text in over 600 ms each time a question is drawn.
                AnimatorUtils.animateIn(tvQuestion, AnimatorUtils.getAlphaAnimation(0f, 1f, 600));
                // The info icon opens a cancelable explainer whose title and text depend on
                // whether the poll is in-house.
                questionIV.setOnClickListener(view -> {
                    CADialog alertdialog = new CADialog();
                    alertdialog.setContext(mContext);
                    alertdialog.setTitle(poll.isInHouseQuestionnaire() ? R.string.polling_explainer_title : R.string.default_polling_explainer_title);
                    alertdialog.setMessage(poll.isInHouseQuestionnaire() ? mContext.getText(R.string.polling_explainer_details) : mContext.getText(R.string.default_polling_explainer_details));
                    alertdialog.setCancelable(true);
                    alertdialog.setPositiveButton(R.string.got_it, button -> alertdialog.dismiss());
                    alertdialog.show();
                });
                // indexOf starts at 0, so the third of five sorted questions shows 3/5.
                counterTV.setText(String.format("%d/%d", (questionsArrayList.indexOf(question) + 1), questionsArrayList.size()));

                // A null choice list becomes empty, so the size checks below and skip() treat it
                // as having no choices.
                if (question.getChoices() != null) {
                    choicesArrayList = question.getChoices();
                } else {
                    choicesArrayList = new ArrayList<>();
                }
                if (question.getQuestionType().equals(CrushhConstants.MULTIPLE_CHOICE)) {
                    if (choicesArrayList != null && choicesArrayList.size() > 0) {
                        // Buttons are stored by the choice's position in choicesArrayList, taken
                        // each time through indexOf.
                        final CATextView[] btn;
                        btn = new CATextView[choicesArrayList.size()];
                        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                        LinearLayout.LayoutParams params;
                        // If any one choice has a picture, every choice is laid out as a label row
                        // over an image row.
                        boolean flag = false;
                        for (Choices choice : choicesArrayList) {
                            if (choice.isChoiceHasPicture()) {
                                flag = true;
                                break;
                            }
                        }
                        if (flag) {
                            // Generated ids are needed because the constraints below refer to the
                            // rows by id.
                            ConstraintLayout imageAndTextLayout = new ConstraintLayout(mContext);
                            int linearImageId = ViewGroup.generateViewId();
                            imageAndTextLayout.setId(linearImageId);
                            // Zero width with weight 1 makes the block fill the space poolView
                            // gives it; the same params are reused for the labels further down.
                            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            params.gravity = Gravity.CENTER;

                            poolView.addView(imageAndTextLayout, params);

                            // Choice labels go in the upper row, choice pictures in the row below it
                            LinearLayout linearText = new LinearLayout(mContext);
                            int idText = LinearLayout.generateViewId();
                            linearText.setId(idText);

                            LinearLayout linearImage = new LinearLayout(mContext);
                            int idLinear = LinearLayout.generateViewId();
                            linearImage.setId(idLinear);

                            // The label row is pinned to the top start of the block with an 8 px
                            // margin. The image row is constrained to sit directly below the label
                            // row through idText.
                            ConstraintLayout.LayoutParams parameters = new ConstraintLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );

                            parameters.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                            parameters.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            parameters.topMargin = 8;
                            ConstraintLayout.LayoutParams parametersImage = new ConstraintLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );

                            parametersImage.topToBottom = idText;
                            parametersImage.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                            parametersImage.bottomMargin = 8;

                            imageAndTextLayout.addView(linearText, parameters);
                            imageAndTextLayout.addView(linearImage, parametersImage);

                            // Once set, endPoll stays true for the rest of the loop. With choices
                            // A, B (end poll) and C, A captures false while B and C capture true.
                            // On the last question every choice captures true.
                            boolean endPoll = false;
                            for (final Choices choice : choicesArrayList) {

                                if (choice.isEndPoll() || !questionIterator.hasNext()) {
                                    endPoll = true;
                                }

                                btn[choicesArrayList.indexOf(choice)] = new CATextView(mContext);
                                // extractType sorts the choice text into a plain label (null) or a
                                // link, dial or compose action. Plain labels are shown with their
                                // first letter upper-cased, which assumes the text is not empty.
                                RCSActionType actionType = StreamService.extractType(choice.getChoiceText());
                                if (actionType == null) {
                                    btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                    choice.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                } else switch (actionType) {
                                    // The link found in the text becomes the action data. When the
                                    // text starts with urlto: followed by the link and then " read
                                    // more", the prefix and link are cut out and the label reads
                                    // "Read more".
                                    case urlAction:
                                        String extractedUrl = MessageUtils.extractLink(choice.getChoiceText());
                                        choice.setActionData(MessageUtils.extractLink(choice.getChoiceText()));
                                        choice.setActionType(MultiChoiceAdapter.ActionType.urlAction);
                                        if (choice.getChoiceText().startsWith("urlto:")) {
                                            btn[choicesArrayList.indexOf(choice)].setText(capitalize(choice.getChoiceText().replace("urlto:" + extractedUrl, "").trim()));
                                        } else {
                                            btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                        }
                                        break;
                                    // The number found becomes the action data. When the text
                                    // starts with callto:, that prefix and the number are removed,
                                    // so callto:<number> call us shows as "Call us".
                                    case dialerAction:
                                        String extracted1 = StreamService.extractNumber(choice.getChoiceText());
                                        choice.setActionData(extracted1);
                                        choice.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                                        if (choice.getChoiceText().startsWith("callto:")) {
                                            btn[choicesArrayList.indexOf(choice)].setText(capitalize(choice.getChoiceText().replace("callto:" + extracted1, "").trim()));
                                        } else {
                                            btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                        }
                                        break;
                                    // The compose action is stored as the adapter's
                                    // composerAction, with the number found as data. An smsto:
                                    // prefix and the number are stripped from the label the same
                                    // way.
                                    case composeAction:
                                        String extracted = StreamService.extractNumber(choice.getChoiceText());
                                        choice.setActionData(extracted);
                                        choice.setActionType(MultiChoiceAdapter.ActionType.composerAction);
                                        if (choice.getChoiceText().startsWith("smsto:")) {
                                            btn[choicesArrayList.indexOf(choice)].setText(capitalize(choice.getChoiceText().replace("smsto:" + extracted, "").trim()));
                                        } else {
                                            btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                        }
                                        break;
                                    // Other action types get noneAction, and this branch sets no
                                    // label text.
                                    default:
                                        choice.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                        break;
                                }
                                btn[choicesArrayList.indexOf(choice)].setType(2);
                                btn[choicesArrayList.indexOf(choice)].setGravity(Gravity.CENTER);


                                btn[choicesArrayList.indexOf(choice)].setPadding(padding, padding, padding, padding);
                                btn[choicesArrayList.indexOf(choice)].setFocusable(true);
                                btn[choicesArrayList.indexOf(choice)].setClickable(true);
                                btn[choicesArrayList.indexOf(choice)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                // Copied into an effectively final local so the click lambda can
                                // capture the value reached at this point of the loop.
                                boolean finalEndPoll = endPoll;
                                // A choice tap records ANSWERED with that choice;
                                // onQuestionAnswered may then start its action.
                                btn[choicesArrayList.indexOf(choice)].setOnClickListener(view -> {

                                    onQuestionAnswered(poll, question, choice, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED);
                                });

                                // Every choice gets an image view, which stays empty when the
                                // choice has no picture URL.
                                final AppCompatImageView choiceImageView = new AppCompatImageView(mContext);
                                choiceImageView.setPadding(padding, padding, padding, padding);
                                RequestOptions options = new RequestOptions()
                                        .centerCrop()
                                        .transform(new RoundedCornersTransformation(mContext, 10, 0))
                                        .override(500, 500)
                                        .placeholder(R.drawable.ic_refresh_black_24dp)
                                        .error(R.drawable.ic_menu_gallery);
                                String url = choice.getChoicePictureUrl();

                                if (url != null && !url.isEmpty()) {
                                    Glide.with(mContext)
                                            .load(url)
                                            .apply(options)
                                            .into(choiceImageView);

                                    // Same fullscreen flow as the question picture, except nothing
                                    // opens when the cache file could not be created.
                                    choiceImageView.setOnClickListener(view -> {

                                        File mImageFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(choiceImageView.getDrawable()), "temp");
                                        if (mImageFile != null) {

                                            Intent intent = new Intent(choiceImageView.getContext(), FullscreenViewer.class);
                                            intent.setDataAndType(Uri.fromFile(mImageFile), "image/jpg");
                                            intent.putExtra("delete_content", true);
                                            try {
                                                choiceImageView.getContext().startActivity(intent);
                                            } catch (ActivityNotFoundException nf) {
                                                Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                }

                                linearText.addView(btn[choicesArrayList.indexOf(choice)], params);

                                // Each choice picture slot is 150 px high and shares the row width
                                // by weight 1.
                                LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(0, 150, 1.0f);
                                params.gravity = Gravity.CENTER;
                                linearImage.addView(choiceImageView, imageParam);
                            }
                            // Unless the question allows only its own choices, "none of the above"
                            // (CUSTOM, which asks for free text) and skip (SKIPPED) are added,
                            // each paired with an empty image view.
                            if (!question.isShowChoicesOnly()) {
                                final CATextView btn1 = new CATextView(mContext);
                                btn1.setType(2);
                                btn1.setText(R.string.non_above);
                                btn1.setGravity(4);
                                btn1.setPadding(padding, padding, padding, padding);
                                btn1.setFocusable(true);
                                btn1.setClickable(true);
                                btn1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                linearText.addView(btn1, params);
                                final AppCompatImageView choiceImageView = new AppCompatImageView(mContext);
                                linearImage.addView(choiceImageView, params);
                                boolean finalEndPoll = endPoll;
                                btn1.setOnClickListener(view -> {

                                    // A null choice with CUSTOM makes onQuestionAnswered open the
                                    // free-text dialog.
                                    onQuestionAnswered(poll, question, null, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM);

                                });

                                final CATextView btn2 = new CATextView(mContext);
                                btn2.setType(2);
                                btn2.setText(R.string.skip_mei_message);
                                btn2.setGravity(4);
                                btn2.setPadding(padding, padding, padding, padding);
                                btn2.setFocusable(true);
                                btn2.setClickable(true);
                                btn2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                linearText.addView(btn2, params);
                                final AppCompatImageView choiceImageView2 = new AppCompatImageView(mContext);
                                linearImage.addView(choiceImageView2, params);
                                btn2.setOnClickListener(view -> {

                                    // Skip stores a skipped row and uses the endPoll captured
                                    // after the choice loop, so it ends the poll if any choice was
                                    // an end-poll choice.
                                    onQuestionAnswered(poll, question, null, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED);

                                });
                            }
                        } else {
                            // Without pictures, every button goes straight into poolView with
                            // weight 1. Three choices plus "none of the above" and skip give five
                            // equal-width columns.
                            boolean endPoll = false;
                            for (final Choices choice : choicesArrayList) {

                                if (choice.isEndPoll() || !questionIterator.hasNext()) {
                                    endPoll = true;
                                }

                                btn[choicesArrayList.indexOf(choice)] = new CATextView(mContext);
                                RCSActionType actionType = StreamService.extractType(choice.getChoiceText());
                                if (actionType == null) {
                                    btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                    choice.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                } else switch (actionType) {
                                    case urlAction:
                                        String extractedUrl = MessageUtils.extractLink(choice.getChoiceText());
                                        choice.setActionData(MessageUtils.extractLink(choice.getChoiceText()));
                                        choice.setActionType(MultiChoiceAdapter.ActionType.urlAction);
                                        if (choice.getChoiceText().startsWith("urlto:")) {
                                            btn[choicesArrayList.indexOf(choice)].setText(capitalize(choice.getChoiceText().replace("urlto:" + extractedUrl, "").trim()));
                                        } else {
                                            btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                        }
                                        break;
                                    case dialerAction:
                                        String extracted1 = StreamService.extractNumber(choice.getChoiceText());
                                        choice.setActionData(extracted1);
                                        choice.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                                        if (choice.getChoiceText().startsWith("callto:")) {
                                            btn[choicesArrayList.indexOf(choice)].setText(capitalize(choice.getChoiceText().replace("callto:" + extracted1, "").trim()));
                                        } else {
                                            btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                        }
                                        break;
                                    case composeAction:
                                        String extracted = StreamService.extractNumber(choice.getChoiceText());
                                        choice.setActionData(extracted);
                                        choice.setActionType(MultiChoiceAdapter.ActionType.composerAction);
                                        if (choice.getChoiceText().startsWith("smsto:")) {
                                            btn[choicesArrayList.indexOf(choice)].setText(capitalize(choice.getChoiceText().replace("smsto:" + extracted, "").trim()));
                                        } else {
                                            btn[choicesArrayList.indexOf(choice)].setText(String.format("%s%s", choice.getChoiceText().substring(0, 1).toUpperCase(), choice.getChoiceText().substring(1)));
                                        }
                                        break;
                                    default:
                                        choice.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                        break;
                                }
                                btn[choicesArrayList.indexOf(choice)].setType(2);
                                btn[choicesArrayList.indexOf(choice)].setGravity(Gravity.CENTER);
                                btn[choicesArrayList.indexOf(choice)].setPadding(padding, padding, padding, padding);
                                btn[choicesArrayList.indexOf(choice)].setFocusable(true);
                                btn[choicesArrayList.indexOf(choice)].setClickable(true);
                                btn[choicesArrayList.indexOf(choice)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                boolean finalEndPoll = endPoll;
                                btn[choicesArrayList.indexOf(choice)].setOnClickListener(view -> {

                                    onQuestionAnswered(poll, question, choice, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED);


                                });

                                // Each button gets its own params, so all of them share the row
                                // width by equal weight.
                                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                                params.gravity = Gravity.CENTER;
                                poolView.addView(btn[choicesArrayList.indexOf(choice)], params);
                            }
                            if (!question.isShowChoicesOnly()) {
                                final CATextView btn1 = new CATextView(mContext);
                                btn1.setType(2);
                                btn1.setText(R.string.non_above);
                                btn1.setGravity(4);
                                btn1.setPadding(padding, padding, padding, padding);
                                btn1.setFocusable(true);
                                btn1.setClickable(true);
                                btn1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                                params.gravity = Gravity.CENTER;
                                poolView.addView(btn1, params);
                                boolean finalEndPoll = endPoll;
                                btn1.setOnClickListener(view -> {

                                    onQuestionAnswered(poll, question, null, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM);
                                });
                                final CATextView btn2 = new CATextView(mContext);
                                btn2.setType(2);
                                btn2.setText(R.string.skip_mei_message);
                                btn2.setGravity(4);
                                btn2.setPadding(padding, padding, padding, padding);
                                btn2.setFocusable(true);
                                btn2.setClickable(true);
                                btn2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                poolView.addView(btn2, params);
                                btn2.setOnClickListener(view -> {

                                    onQuestionAnswered(poll, question, null, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED);
                                });
                            }
                        }

                    } else {
                        // No choices: on the last question the listener is told. Otherwise
                        // poolView was already cleared and stays empty until the user skips.
                        if (questionIterator != null && !questionIterator.hasNext()) {
                            iPollViewListener.onPostNextQuestion();
                        }
                    }

                } else if (question.getQuestionType().equals(CrushhConstants.DROP_DOWN_LIST)) {

                    if (choicesArrayList != null && choicesArrayList.size() > 0) {
                        dropDownList = new AppCompatSpinner(mContext);

                        boolean endPoll = false;
                        for (final Choices choice : choicesArrayList) {

                            if (choice.isEndPoll() || !questionIterator.hasNext()) {
                                endPoll = true;
                            }
                            // Unlike the button paths, this rewrites the choice's own text, so the
                            // adapter shows the stripped label.
                            RCSActionType actionType = StreamService.extractType(choice.getChoiceText());
                            if (actionType == null) {
                                choice.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                            } else switch (actionType) {
                                case urlAction:
                                    String extractedUrl = MessageUtils.extractLink(choice.getChoiceText());
                                    choice.setActionData(MessageUtils.extractLink(choice.getChoiceText()));
                                    choice.setActionType(MultiChoiceAdapter.ActionType.urlAction);
                                    if (choice.getChoiceText().startsWith("urlto:")) {
                                        choice.setChoiceText(capitalize(choice.getChoiceText().replace("urlto:" + extractedUrl, "").trim()));
                                    }
                                    break;
                                case dialerAction:
                                    String extracted1 = StreamService.extractNumber(choice.getChoiceText());
                                    choice.setActionData(extracted1);
                                    choice.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                                    if (choice.getChoiceText().startsWith("callto:")) {
                                        choice.setChoiceText(capitalize(choice.getChoiceText().replace("callto:" + extracted1, "").trim()));
                                    }
                                    break;
                                case composeAction:
                                    String extracted = StreamService.extractNumber(choice.getChoiceText());
                                    choice.setActionData(extracted);
                                    choice.setActionType(MultiChoiceAdapter.ActionType.composerAction);
                                    if (choice.getChoiceText().startsWith("smsto:")) {
                                        choice.setChoiceText(capitalize(choice.getChoiceText().replace("smsto:" + extracted, "").trim()));
                                    }
                                    break;
                                default:
                                    choice.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                                    break;
                            }
                        }

                        // The spinner list is a "not selected" placeholder, then the real choices,
                        // then "none of the above". Both extra entries have id -1 and never end
                        // the poll, so three choices give positions 0 to 4.
                        Choices defaultChoice = new Choices();
                        defaultChoice.setChoiceId(-1);
                        defaultChoice.setChoiceText(mContext.getString(R.string.not_selected));
                        defaultChoice.setEndPoll(false);
                        ArrayList<Choices> choices = new ArrayList<>();
                        choices.add(defaultChoice);
                        choices.addAll(choicesArrayList);
                        Choices defaultChoice2 = new Choices();
                        defaultChoice2.setChoiceId(-1);
                        defaultChoice2.setChoiceText(mContext.getString(R.string.non_above));
                        defaultChoice2.setEndPoll(false);
                        choices.add(defaultChoice2);

                        // PollListAdapter renders the Choices entries, including the two extra
                        // ones.
                        ArrayAdapter<Choices> dataAdapter = new PollListAdapter(mContext, choices);
                        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        dropDownList = new AppCompatSpinner(mContext);

                        dropDownList.setAdapter(dataAdapter);
                        // Shows the placeholder without animation. The listener is attached in a
                        // posted runnable, so selection events before it runs reach no listener.
                        dropDownList.setSelection(0, false);
                        dropDownList.setMinimumHeight(50);
                        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                        dropDownList.setPadding(padding, padding, padding, padding);
                        boolean finalEndPoll = endPoll;
                        dropDownList.post(() -> dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Acts 600 ms after a selection. With three choices the count is
                                // 5, so position 4 ("none of the above") records CUSTOM and opens
                                // the text dialog. Any other position fades the question and
                                // records ANSWERED with that entry.
                                new Handler().postDelayed(() -> {
                                    if (position == dropDownList.getCount() - 1) {
                                        Choices value = (Choices) parent.getItemAtPosition(position);
                                        onQuestionAnswered(poll, question, value, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM);
                                    } else {
                                        ViewUtil.fadeOut(tvQuestion, 300);
                                        Choices value = (Choices) parent.getItemAtPosition(position);
                                        onQuestionAnswered(poll, question, value, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.ANSWERED);
                                    }
                                }, 600);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        }));

                        // The spinner takes 0.8 of the row width and the skip button the remaining
                        // 0.2.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
                        params.gravity = Gravity.CENTER;
                        poolView.addView(dropDownList, params);

                        final CATextView btn2 = new CATextView(mContext);
                        btn2.setType(2);
                        btn2.setText(R.string.skip_mei_message);
                        btn2.setGravity(Gravity.CENTER);
                        btn2.setPadding(padding, padding, padding, padding);
                        btn2.setFocusable(true);
                        btn2.setClickable(true);
                        btn2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f);
                        params2.gravity = Gravity.CENTER;
                        poolView.addView(btn2, params2);
                        btn2.setOnClickListener(view -> {

                            onQuestionAnswered(poll, question, null, finalEndPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED);
                        });
                    } else {
                        if (questionIterator != null && !questionIterator.hasNext()) {
                            iPollViewListener.onPostNextQuestion();
                        }
                    }
                } else if (question.getQuestionType().equals(CrushhConstants.FREE_TEXT)) {
                    // Free-text questions show a button that opens the text dialog, plus a skip
                    // button.
                    final CATextView btn = new CATextView(mContext);
                    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                    btn.setText(R.string.will_tell_you);
                    btn.setType(2);
                    // 16 sp is converted to pixels and set as COMPLEX_UNIT_PX, so the size follows
                    // the user's font scale.
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Units.spToPx(mContext, 16.0f));
                    btn.setGravity(4);
                    btn.setPadding(padding, padding, padding, padding);
                    btn.setFocusable(true);
                    btn.setClickable(true);
                    // For free text the poll ends only when this is the last question.
                    boolean endPoll = !questionIterator.hasNext();
                    btn.setOnClickListener(view -> {

                        onQuestionAnswered(poll, question, null, endPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM);
                    });
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.gravity = Gravity.CENTER;
                    poolView.addView(btn, params);

                    final CATextView btn2 = new CATextView(mContext);
                    btn2.setType(2);
                    btn2.setText(R.string.skip_mei_message);
                    btn2.setGravity(Gravity.CENTER);
                    btn2.setPadding(padding, padding, padding, padding);
                    btn2.setFocusable(true);
                    btn2.setClickable(true);
                    btn2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    params2.gravity = Gravity.CENTER;
                    poolView.addView(btn2, params2);
                    btn2.setOnClickListener(view -> {

                        onQuestionAnswered(poll, question, null, endPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED);
                    });
                } else {
                    // Unknown question types draw nothing; only on the last question is the
                    // listener told.
                    if (questionIterator != null && !questionIterator.hasNext()) {
                        iPollViewListener.onPostNextQuestion();
                    }
                }
            }
        }

    /**
     * Stores the response to a question and either moves on to the next question
     * or uploads the poll's answers.
     */
    private void onQuestionAnswered(Poll alert, Questions question, Choices answerId,
                                    boolean endPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE alertTypeStatus) {
        // These parameters are sent only if this answer ends the poll. They carry the poll id and
        // both user ids from preferences, and the answers file is attached later.
        RequestParams requestParams = new RequestParams();
        requestParams.put("poll_id", alert.getPollId());
        requestParams.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID));
        requestParams.put("encrypted_user_id", CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
        Answers mAnswer = new Answers();
        // The listener hears about the answer before anything is stored.
        iPollViewListener.onQuestionAnswered();
        // Updated before any branch moves on, so setNextAlertQuestionEntry matches follow-ups
        // against this answer. The question order is narrowed to int.
        previousQuestionOrder = (int) question.getQuestionOrder();
        // A chosen entry sets its choice order. Skip and custom both reset it to -1, so after them
        // only follow-ups with parent choice -1 or root questions match.
        if (answerId != null) {
            previousChoiceOrder = (int) answerId.getChoiceOrder();
        } else {
            if (alertTypeStatus.equals(CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED)) {
                previousChoiceOrder = -1;
            } else if (alertTypeStatus.equals(CrushhConstants.POLL_RESPONSE_STATUS_TYPE.CUSTOM)) {
                previousChoiceOrder = -1;
            }
        }
        switch (alertTypeStatus) {
            case SKIPPED:

                // A skipped row has choice -1, status "skipped", and the question order as its
                // answer order.
                mAnswer.setChoice_id(-1);
                mAnswer.setQuestionId(question.getQuestionId());
                mAnswer.setAnswerOrder(question.getQuestionOrder());
                mAnswer.setStatus("skipped");
                PollsDBHelper.getInstance(mContext).add(alert.getPollId(), mAnswer);
                // At the end of the poll, all stored answers are sorted, written to the cache file
                // and posted. If no answers are found or the file fails, the method returns and
                // the card is not advanced.
                if (endPoll) {
                    String fileName = constructFileName();
                    ArrayList<Answers> allAnswers = PollsDBHelper.getInstance(mContext).getAnswers(alert.getPollId());
                    if(null==allAnswers){
                        return;
                    }
                    Collections.sort(allAnswers);
                    File output = saveToLocalMemory(mContext, allAnswers, fileName);
                    if (output == null) {
                        return;
                    }
                    try {
                        // If the file cannot be opened the exception is only printed, and the post
                        // still goes out without the file.
                        requestParams.put("json_file", output, String.valueOf(ContentType.APPLICATION_JSON));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    postResponse(requestParams, alert, output);
                } else {
                    setNextAlertQuestionEntry();
                }
                break;
            // The endPoll argument is not read here; the chosen choice's own flag and
            // questionIterator decide whether the poll ends.
            case ANSWERED:

                if (answerId != null) {
                    mAnswer.setChoice_id(answerId.getChoiceId());
                } else {
                    mAnswer.setChoice_id(-1);
                }

                mAnswer.setQuestionId(question.getQuestionId());
                mAnswer.setAnswerOrder(question.getQuestionOrder());
                mAnswer.setStatus("answered");
                PollsDBHelper.getInstance(mContext).add(alert.getPollId(), mAnswer);
                if (answerId != null) {
                    // After the answer is stored, an action choice opens the dialer with its
                    // number, a conversation thread for its number, or a browsable view of its
                    // link.
                    if (!answerId.getActionType().equals(MultiChoiceAdapter.ActionType.noneAction)) {
                        switch (mContext != null && !answerId.getActionType().equals(MultiChoiceAdapter.ActionType.noneAction) ? answerId.getActionType() : MultiChoiceAdapter.ActionType.noneAction) {
                            case dialerAction:

                                String extractedNumber = answerId.getActionData();
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + extractedNumber));
                                try {
                                    mContext.startActivity(callIntent);
                                } catch (ActivityNotFoundException nf) {
                                    Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case composerAction:
                                String extractedNumber2 = answerId.getActionData();
                                long threadID = Utils.getOrCreateThreadId(mContext, extractedNumber2);
                                MessageListActivity.launchLegacy(mContext, threadID, -1, null, true, null, false, false, -1, "");
                                break;
                            case urlAction:
                                String extractedUrl = answerId.getActionData();
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extractedUrl));
                                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                mContext.startActivity(browserIntent);
                                break;
                        }
                    }
                }
                if (answerId != null) {
                    // Continues to the next question unless this choice ends the poll or no
                    // questions are left; in either of those cases it uploads.
                    if (!answerId.isEndPoll() && questionIterator.hasNext()) {
                        setNextAlertQuestionEntry();
                    } else {
                        String fileName = constructFileName();
                        ArrayList<Answers> allAnswers = PollsDBHelper.getInstance(mContext).getAnswers(alert.getPollId());
                        if (allAnswers == null) {
                            return;
                        }
                        Collections.sort(allAnswers);
                        File output = saveToLocalMemory(mContext, allAnswers, fileName);
                        if (output == null) {
                            return;
                        }
                        try {
                            requestParams.put("json_file", output, String.valueOf(ContentType.APPLICATION_JSON));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        postResponse(requestParams, alert, output);
                    }
                } else {
                    setNextAlertQuestionEntry();
                }
                break;

            // The custom row is not stored yet. The dialog adds the status and text and stores it
            // on submit, so cancelling leaves nothing stored while the previous orders are already
            // updated.
            case CUSTOM:

                mAnswer.setChoice_id(-1);
                mAnswer.setQuestionId(question.getQuestionId());
                mAnswer.setAnswerOrder(question.getQuestionOrder());
                takeCustomResponse(requestParams, alert, mAnswer);
                break;
        }
    }

    /**
     * Opens a non-cancelable dialog that asks for the answer text. Submit stores it and then
     * either uploads the poll or moves to the next question.
     */
    private void takeCustomResponse(RequestParams requestParams, Poll alert, Answers mAnswer) {
        CADialog alertDialog = new CADialog();
        alertDialog.setContext(mContext);
        alertDialog.setTitle(mContext.getString(R.string.your_answer));

        View view = LayoutInflater.from(mContext).inflate(R.layout.view_edittext, null);
        MAEmojiEditText inputCustom = view.findViewById(R.id.edit_text);
        alertDialog.setCustomView(view);
        alertDialog.setCancelable(false);
        alertDialog.setNegativeButton(R.string.cancel, view1 -> {
            KeyboardUtils.hide(mContext, inputCustom);
        });
        alertDialog.setPositiveButton(R.string.lbl_submit, view1 -> {
            // Input is trimmed, so text made only of spaces counts as empty and shows an error
            // instead of being stored.
            String ans = inputCustom.getText().toString().trim();
            if (!TextUtils.isEmpty(ans)) {
                // The listener hears onQuestionAnswered a second time for this answer, on submit.
                iPollViewListener.onQuestionAnswered();
                KeyboardUtils.hide(mContext, inputCustom);
                mAnswer.setStatus("answered");
                mAnswer.setAnswer_text(ans);
                PollsDBHelper.getInstance(mContext).add(alert.getPollId(), mAnswer);
                // Here only the remaining questions decide the end of the poll; choice end flags
                // play no part.
                if (!questionIterator.hasNext()) {
                    String fileName = constructFileName();
                    ArrayList<Answers> allAnswers = PollsDBHelper.getInstance(mContext).getAnswers(alert.getPollId());
                    Collections.sort(allAnswers);
                    File output = null;
                    if (allAnswers != null) {
                        output = saveToLocalMemory(mContext, allAnswers, fileName);
                    }
                    if (output == null) {
                        return;
                    }
                    try {
                        requestParams.put("json_file", output, String.valueOf(ContentType.APPLICATION_JSON));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    postResponse(requestParams, alert, output);
                } else {
                    setNextAlertQuestionEntry();
                }

            } else {
                CrushhUtils.showError(mContext, view1, mContext.getString(R.string.eneter_valid_response));
            }
        });
        // The dialog is shown only while the host reports its view alive.
        if(iPollViewListener.isViewAlive()) {
            alertDialog.show();
        }
    }

    /**
     * Removes the poll from the database, posts its answers file, confirms to the user, and moves
     * to the next poll without waiting for the reply.
     */
    private void postResponse(RequestParams requestParams, Poll alert, File myFile) {
        // The callbacks use the application context, because destroy() may set mContext to null
        // before the reply arrives.
        final Context appContext = mContext.getApplicationContext();
        // The poll is removed before the request is sent, so a later reload never shows it again
        // whatever the outcome; its answers are removed only on success.
        PollsDBHelper.getInstance(mContext).removePoll(alert.getPollId());
        CACompatActivity.getAsyncHttpClient().post(APIConstants.POLL_RESPONSE_URL, requestParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject pollResponse) {
                super.onSuccess(statusCode, headers, pollResponse);

                // On success the cache file and the stored answers for this poll are deleted.
                PollView.deleteFile(myFile);
                PollsDBHelper.getInstance(appContext).removePollAnswer(alert.getPollId());
                String response = "";
                if (pollResponse != null) {
                    Log.d(TAG, pollResponse.toString());
                    // An error is detected by looking for the "error" key in the reply's JSON
                    // text, not by the status code.
                    if (pollResponse.toString().contains("\"error\":")) {
                        response = pollResponse.toString();
                        Log.d(TAG, "Poll Response Error -> " + pollResponse.toString());
                    }
                }

                // onPollAnswered fires only when the reply has no error and the request params do
                // not contain response_status=1.
                if (iPollViewListener != null && !requestParams.toString().contains("response_status=1") && !response.contains("\"error\":")) {
                    iPollViewListener.onPollAnswered();
                } else if (response.contains("\"error\":")) {
                    try {
                        String error = pollResponse.getString("error");
                        if(iPollViewListener != null && iPollViewListener.isViewAlive()) {
                            // The server's error text is shown for 5 seconds, but only while the
                            // host view is alive.
                            Snackbar.make(Objects.requireNonNull(parentView), error, (int) TimeUnit.SECONDS.toMillis(5)).show();
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e2);
                    }
                }
            }

            // A failure runs only the base handler, so the cache file and the stored answers
            // remain.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });

        // The confirmation appears as soon as the request is queued, before the server replies.
        Snackbar.make(Objects.requireNonNull(parentView), mContext.getString(R.string.poll_response_recorded), (int) TimeUnit.SECONDS.toMillis(5)).show();
        try {
            // Dropping the poll from the in-memory list lowers getUnreadPollCount before the next
            // poll is shown.
            pollIterator.remove();
            setNextPollEntry();
        } catch (IllegalStateException e) {
            // If remove() is not allowed at this point, the view still advances to the next poll,
            // records the exception, and tries remove() once more.
            e.printStackTrace();
            setNextPollEntry();
            FirebaseCrashlytics.getInstance().recordException(e);
            if (pollIterator != null) {
                try {
                    pollIterator.remove();
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e1);
                }
            }
        }
    }


    /**
     * Any received poll triggers a full reload; the event's content is not read.
     */
    public void onPollReceived(PollReceivedEvent pollReceivedEvent) {
        setPollView();
    }


    /**
     * After this, the context guards stop any further loading or rendering, and the listener is no
     * longer notified where its null checks exist.
     */
    public void destroy() {
        mContext = null;
        iPollViewListener = null;
    }

    /**
     * Records the current question as skipped, the same way a swipe does, and does nothing before
     * a question has been drawn.
     */
    public void skip() {
        if (question == null || questionIterator == null) {
            return;
        }

        // The skip ends the poll on the last question, on a question with no choices that is not
        // free text, or when any choice is an end-poll choice. For example, a drop-down with an
        // empty choice list on question 2 of 5 still ends it.
        boolean endPoll = (choicesArrayList.size() == 0 && !question.getQuestionType().equals(CrushhConstants.FREE_TEXT)) || !questionIterator.hasNext();
        for (Choices choice : choicesArrayList) {

            if (choice.isEndPoll() || !questionIterator.hasNext()) {
                endPoll = true;
                break;
            }
        }
        // pollIterator is checked so that a skip cannot run before any poll has been loaded.
        if (question != null && pollIterator != null) {
            onQuestionAnswered(poll, question, null, endPoll, CrushhConstants.POLL_RESPONSE_STATUS_TYPE.SKIPPED);
        }


    }

    /**
     * Counts the loaded polls, including the one on screen until its upload removes it.
     */
    public int getUnreadPollCount() {
        if (pollArrayList != null) {
            return pollArrayList.size();
        }
        return 0;
    }

    /**
     * Callbacks from the poll flow to the host. isViewAlive gates the text dialog and the error
     * Snackbar.
     */
    public interface IPollViewListener {
        void onShowPollAlert();

        void onQuestionAnswered();

        void onPollAnswered();

        void onPostNextPoll();

        void onPostNextQuestion();

        boolean isViewAlive();
    }

    /**
     * Every poll upload uses the same name, built from the hashed user id, so each new file
     * overwrites the previous one.
     */
    public static String constructFileName() {
        String value = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        return value + "_json_file_poll.json";
    }

    /**
     * Wraps the answers as {"answers": [...]} using Gson, then writes the JSON to a fixed
     * subfolder of the app cache directory. If the JSON step fails, the object is written without
     * the answers key; an IOException returns null.
     */
    public static File saveToLocalMemory(Context context, ArrayList<Answers> detailService, String name) {
        String jsonStr = new Gson().toJson(detailService, ArrayList.class);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("answers", new JSONArray(jsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObj.toString();
        File myFile = null;
        try {
            File dir = new File(context.getCacheDir(), "Mei");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, name);
            FileWriter fw = new FileWriter(file);
            fw.append(json);
            fw.flush();
            fw.close();
            myFile = file;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myFile;
    }

    /**
     * Deletes the file only if it exists; the result of delete() is not checked.
     */
    private static void deleteFile(File myFile) {

        if (myFile.exists()) {
            myFile.delete();
        }
    }
}

/*
 * Drives a survey editor list whose rows are a title field, one editable card per question and a
 * bottom add-question button, and each question card hosts its own choice list, path spinner and
 * picture controls. Question edits write straight into the shared questionList, while a flat
 * pathList mirrors it with one "All" entry plus one entry per choice for every question, so a
 * question can name which earlier question or choice leads to it. Spinner picks mark entries as
 * taken, and savePathToQuestions copies them into each question's parent orders; deleting a
 * question renumbers orders and links so orders keep following row positions. Pictures come from
 * the camera, the gallery or a URL, and the hosting activity has to pass its results to
 * onActivityResult, which uses myViewHolder to find the question row that started the pick.
 */
package com.zenrilor.surveyui.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.MACustomArrayAdapter;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.interfaces.MultichoiceUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.PollPathQuestionChoicesModel;
import com.zenrilor.surveyui.models.QuestionModel;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Question rows sit at adapter positions 1 to questionList.size(), so the question behind a row is
 * at index position - 1; rows 0 and size + 1 are the title and the add button.
 */
public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.MyViewHolder> {

    private static final String TAG = "QuestionAdapter";

    /**
     * Cast to Activity in the constructor and to CACompatActivity for dialogs and UI-thread posts,
     * so it has to be an activity of that type.
     */
    private Context context;
    private ArrayList<QuestionModel> questionList;
    /**
     * Reassigned on every question bind, so it holds the spinner adapter of the row bound last;
     * the path helpers below notify this one.
     */
    private MACustomArrayAdapter<PollPathQuestionChoicesModel> pathAdapter;
    private String pollTitle ;
    /**
     * Also reassigned on every bind; showError and the onActivityResult fallback reach only the
     * choice adapter of the last bound question row.
     */
    private MultiChoiceAdapter adapter;
    /**
     * Set in onAttachedToRecyclerView; the layout checks, delayed refreshes, snackbar and
     * scrolling all need the adapter to be attached first.
     */
    private RecyclerView mRecyclerView ;
    private final Permissions permissions;
    /**
     * Uri of the latest picked or captured picture, also handed to camera apps as their output
     * target.
     */
    private Uri galleryURI ;
    /**
     * Row that last opened the picture menu or started a pick; onContentAdded writes the result
     * into the question at this row.
     */
    private MyViewHolder myViewHolder;
    /**
     * Path of the temp file made for a camera capture, read back when the camera returns no data
     * uri; it becomes null when content can't be resolved to a path.
     */
    private String filePath = "";
    /**
     * Flat list of path entries shared by every question row; each spinner shows a filtered view
     * of it, so flags set through one spinner show up in the others.
     */
    private ArrayList<PollPathQuestionChoicesModel> pathList = new ArrayList<>();

    /**
     * Builds pathList from the given questions before any row binds, and keeps a reference to the
     * caller's list, so edits made here show in the caller's list.
     */
    public QuestionAdapter(Context know, ArrayList<QuestionModel> mList, String title) {
        context = know;
        questionList = mList;
        pollTitle = title;
        // getFullList clears and refills the pathList field and returns it, so this assignment
        // keeps the same instance.
        pathList = getFullList(mList);
        permissions = new Permissions((Activity) context);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView ;
    }

    /**
     * Forwards to the choice adapter of the last bound question and then redraws every row.
     */
    public void showError() {
        adapter.showError();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Two extra rows wrap the questions: 3 questions give 5 rows, with the title at 0,
        // questions at 1 to 3 and the add button at 4.
        return questionList.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Layout ids double as view types, so onCreateViewHolder can inflate the returned value
        // directly.
        if (position == 0) {
            return R.layout.survey_question_top_title;
        }else if (position == questionList.size() + 1) {
            return R.layout.survey_question_bottom_button;
        }else {
            return R.layout.model_question;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int layout = R.layout.model_question;
        // Each case maps a type to the same layout id; an unknown type falls back to the question
        // card.
        switch (viewType) {
            case R.layout.model_question:
                layout = R.layout.model_question;
                break;
            case R.layout.survey_question_top_title:
                layout = R.layout.survey_question_top_title;
                break;
            case R.layout.survey_question_bottom_button:
                layout = R.layout.survey_question_bottom_button;
                break;
        }

        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Binds one of three row kinds by position: the title row, a question card with choices, path
     * spinner, type switch, deletion and pictures, or the add-question row.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The poll type falls back to POLL when the survey data can't be read; the cast expects
        // the stored value to be a PollType.
        Constants.PollType pollType = Constants.PollType.POLL;
        try {
            pollType = (Constants.PollType)
                    MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (position == 0) {
            holder.inputTitle.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
            holder.inputTitle.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGround());
            ThemeManager.setUpperHintColor(holder.titleTextInputLayout, ThemeManager.getTextOnBackgroundPrimary());
            ThemeManager.setEditTextCursorColor(holder.inputTitle, ThemeManager.getTextOnColorPrimary());
            // An empty title leaves the field unset, so its hint shows instead.
            if (!pollTitle.isEmpty()) {
                holder.inputTitle.setText(pollTitle);
            }
            // Each edit replaces pollTitle, which getQuestionTitle later returns.
            holder.inputTitle.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    pollTitle = editable.toString();
                }
            });

        } else if (position != questionList.size() + 1) {
            // Choices are read through the row's current adapter position; the loops below reset
            // fields the poll type doesn't use: actions outside ad campaigns, quiz answers outside
            // quizzes, pictures in chat bots and ad campaigns.
            final ArrayList<ChoiceAnswerModel> multiChoiceList = questionList.get(holder.getAdapterPosition() - 1).getMultichoiceAnswers();
            if (!pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                for (ChoiceAnswerModel choiceAnswerModel : multiChoiceList) {
                    choiceAnswerModel.setActionType(MultiChoiceAdapter.ActionType.noneAction);
                    choiceAnswerModel.setActionData("");
                }
            }
            if (!pollType.equals(Constants.PollType.QUIZ)) {
                for (ChoiceAnswerModel choiceAnswerModel : multiChoiceList) {
                    choiceAnswerModel.setCorrectQuizAnswer(false);
                }
            }
            if (pollType.equals(Constants.PollType.CHAT_BOT) || pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                for (ChoiceAnswerModel choiceAnswerModel : multiChoiceList) {
                    choiceAnswerModel.setHasPictureInChoice(false);
                    choiceAnswerModel.setPictureInChoiceUrl("");
                }
            }

            // Links the choice adapter back to pathList: a removed choice drops its path entry,
            // and an edited one refreshes its entry's text and end-of-poll flag.
            MultichoiceUpdatesListener listener = new MultichoiceUpdatesListener() {
                @Override
                public void removeItem(int position) {
                    // Passes the choice position through unchanged as the choice order to match.
                    QuestionAdapter.this.removeItem(position, holder.getAdapterPosition());
                    notifyDataSetChanged();
                }

                @Override
                public void modifiedItem(int position) {
                    // Choice positions count from 0 and choice orders from 1, so editing the first
                    // choice (position 0) updates the entry with choiceOrder 1.
                    QuestionAdapter.this.modifyPathItem(position + 1, holder.getAdapterPosition());
                }
            };
            // A new choice adapter on every bind, in quiz mode only for quiz polls; the field now
            // points at this row's adapter.
            adapter = new MultiChoiceAdapter(context, pollType.equals(Constants.PollType.QUIZ), multiChoiceList, listener);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setAdapter(adapter);
            holder.questionPath.setMinimumHeight(50);
            holder.questionPath.getBackground().setColorFilter(
                    ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            // The entries offered to this question come only from earlier questions; see
            // getListForPosition.
            ArrayList<PollPathQuestionChoicesModel> pathData = getListForPosition(pathList, holder.getAdapterPosition());

            Log.d(TAG, "Question: "+ holder.getAdapterPosition());
            for (PollPathQuestionChoicesModel item : pathData) {
                Log.d(TAG, "Path: "+item.buildString());
            }
            pathAdapter = new MACustomArrayAdapter<>(context,
                    android.R.layout.simple_spinner_dropdown_item, pathData);
            holder.questionPath.setAdapter(pathAdapter);
            // The first question can't have a parent, so its spinner holds only the placeholder
            // and is disabled; ad campaigns hide the path controls on every question.
            holder.questionPath.setEnabled(position != 1);
            holder.questionPath.setVisibility((position != 1
                    && !pollType.equals(Constants.PollType.AD_CAMPAIGN)) ? View.VISIBLE : View.GONE);
            holder.questionPathLabel.setVisibility((position != 1
                    && !pollType.equals(Constants.PollType.AD_CAMPAIGN)) ? View.VISIBLE : View.GONE);
            // Restores the entry this question picked explicitly; setSelection is called without
            // animation, and onItemSelected returns early for explicitly taken entries, so
            // restoring does not rewrite the path.
            for (PollPathQuestionChoicesModel item : pathData) {
                if (item.isTakenExplicitly && item.isTaken && item.childQuestion == holder.getAdapterPosition()) {
                    holder.questionPath.setSelection(pathData.indexOf(item), false);
                    break;
                }
            }
            holder.questionPath.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The first question has only the placeholder entry, so a selection on it
                    // changes nothing.
                    if (holder.getAdapterPosition() - 1 == 0) return;
                    // Picking the current explicit entry again, including the restore during bind,
                    // is ignored.
                    if (pathData.get(i).isTaken && pathData.get(i).isTakenExplicitly) return;
                    Log.i(TAG, "selected item position = " + i + " from question : " + (holder.getAdapterPosition() - 1));
                    // Releases every entry this spinner lists before marking the new pick; entries
                    // taken by other questions aren't listed here, so they keep their state.
                    for (PollPathQuestionChoicesModel item : pathData) {
                        item.setTaken(false);
                        item.setChildQuestion(-1);
                        item.setTakenExplicitly(false);
                    }
                    PollPathQuestionChoicesModel selectedItem = pathData.get(i);
                    // choiceOrder -1 marks a question's "All" entry; any other value marks one
                    // choice of that question.
                    if (selectedItem.choiceOrder != -1) {
                        // Picking a single choice also marks that question's "All" entry as taken
                        // by this row without the explicit flag, which hides it from the other
                        // questions' spinners.
                        for (PollPathQuestionChoicesModel item : pathData) {
                            if (item.choiceOrder == -1 && item.questionOrder == selectedItem.questionOrder) {
                                item.setTaken(true);
                                item.setChildQuestion(holder.getAdapterPosition());
                                item.setTakenExplicitly(false);
                                break;
                            }
                        }
                        // Only the picked choice carries the explicit flag, so savePathToQuestions
                        // records that choice as the parent.
                        selectedItem.setTaken(true);
                        selectedItem.setChildQuestion(holder.getAdapterPosition());
                        selectedItem.setTakenExplicitly(true);
                    } else {
                        // Picking "All" takes every entry of that question for this row, so none
                        // of its choices stay open to other questions; the explicit flag follows
                        // whether an entry's choiceOrder equals -1.
                        for (PollPathQuestionChoicesModel item : pathData) {
                            if (item.questionOrder == selectedItem.questionOrder) {
                                item.setTaken(true);
                                item.setChildQuestion(holder.getAdapterPosition());
                            }
                            if (item.choiceOrder == selectedItem.choiceOrder) {
                                item.setTakenExplicitly(true);
                            } else {
                                item.setTakenExplicitly(false);
                            }
                        }
                    }
                    // Redraws this spinner and the last bound choice adapter before the whole list
                    // rebinds.
                    pathAdapter.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                    // Copies the new link into the questions' parent fields before the rows
                    // rebind.
                    savePathToQuestions();
                    // notifyDataSetChanged throws IllegalStateException during a layout pass, so
                    // in that case the refresh is posted to run 250 ms later.
                    if (!mRecyclerView.isComputingLayout()) {
                        notifyDataSetChanged();
                    }else {
                        mRecyclerView.postDelayed(QuestionAdapter.this::notifyDataSetChanged, 250L);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // Ad campaigns get no switch between free-form and multiple-choice.
            if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                holder.buttonsLayout.setVisibility(View.GONE);
            } else {
                holder.buttonsLayout.setVisibility(View.VISIBLE);
            }
            holder.freeFormButton.setTypeface(FontManager.getFont(context));
            holder.multiChoiceButton.setTypeface(FontManager.getFont(context));

            // Adds one empty choice; a poll with a picture choice is held at two choices, so a
            // third is refused.
            holder.addMultiChoiceButton.setOnClickListener(view -> {
                boolean hasPictureChoice = false;
                for (ChoiceAnswerModel choiceAnswerModel : multiChoiceList) {
                    if (choiceAnswerModel.isHasPictureInChoice()) {
                        hasPictureChoice = true;
                        break;
                    }
                }
                // For example, two choices where one has a picture give size 2 and
                // hasPictureChoice true, so the toast shows and nothing is added.
                if (multiChoiceList.size() == 2 && hasPictureChoice) {
                    Console.toastThemed(context.getString(R.string.not_supported_for_picture_polls), true, Toast.LENGTH_LONG);
                } else {
                    multiChoiceList.add(new ChoiceAnswerModel());
                    // The new choice's order is the new list size, counting from 1: with three
                    // choices before the add, the new one gets order 4.
                    multiChoiceList.get(multiChoiceList.size() - 1).setChoiceOrder(multiChoiceList.size());
                    // Adds the path entry for the choice appended just above.
                    addPathChoiceItems(holder.getAdapterPosition(), multiChoiceList);
                    holder.recyclerView.getAdapter().notifyItemInserted(multiChoiceList.size() - 1);
                    // Rebinds the whole card so its path spinner and controls reflect the new
                    // choice.
                    notifyItemChanged(holder.getAdapterPosition());
                    Log.d("ramiz", "onClick: addmulti");
                }
            });
            holder.addMultiChoiceButton.setText(R.string.add_response_choice);
            holder.addMultiChoiceButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            holder.addMultiChoiceButton.setTypeface(FontManager.getFont(context));
            // A null text marks a question that hasn't been filled in; from the second question
            // on, that field takes focus.
            if (questionList.get(position - 1).questionText != null) {
                holder.questionText.setText(questionList.get(position - 1).questionText);
            } else {
                holder.questionText.setText("");
                if (position > 1) {
                    holder.questionText.requestFocus();
                }
            }
            holder.questionText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Writes through the current adapter position so the text lands on the right
                    // question after rows shift, then refreshes the question text on every path
                    // entry.
                    questionList.get(holder.getAdapterPosition() - 1).setQuestionText(editable.toString());
                    updatePathQuestionItems();
                }
            });

            // The correct-answer field is only shown on free-form questions in quizzes.
            holder.textCorrectAnswer.setText(questionList.get(position - 1).textCorrectAnswer);
            holder.textCorrectAnswer.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    questionList.get(holder.getAdapterPosition() - 1).setTextCorrectAnswer(editable.toString());
                    updatePathQuestionItems();
                }
            });

            // Focus changes also refresh the path texts, which keeps the spinner labels current.
            holder.questionText.setOnFocusChangeListener((view, b) -> {
                updatePathQuestionItems();

            });


            holder.questionText.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
            holder.questionText.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGround());
            ThemeManager.setUpperHintColor(holder.textInputLayout, ThemeManager.getTextOnBackgroundPrimary());

            holder.textCorrectAnswer.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
            holder.textCorrectAnswer.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGround());
            ThemeManager.setUpperHintColor(holder.textCorrectAnswerLayout, ThemeManager.getTextOnBackgroundPrimary());

            holder.deleteQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // At least one question has to remain.
                    if (questionList.size() > 1) {
                        int removedPosition = holder.getAdapterPosition();
                        // removedPosition is an adapter position, so the list index is one less.
                        questionList.remove(removedPosition - 1);
                        // Path entries are removed while their orders still match the old
                        // positions; renumbering first would shift the next question's entries
                        // onto this order and delete them too.
                        removeAllPathItems(removedPosition);
                        renumberAfterRemoval(removedPosition);
                        notifyItemRemoved(removedPosition);
                        // Later rows are bound again with their new positions.
                        notifyItemRangeChanged(removedPosition, getItemCount() - removedPosition);
                    } else {
                        Console.toastThemed(context.getString(R.string.one_question_present), true, Toast.LENGTH_LONG);
                    }
                }
            });
            // The active type's button gets the accent color unless the theme is black or dark or
            // the accent contrasts poorly with the background, in which case it gets the
            // on-primary text color; the other button gets the secondary text color.
            if (questionList.get(position - 1).getQuestionType().equals(QuestionModel.FREE_FORM)) {
                if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                        || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                        || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(),
                        ThemeManager.getBackgroundColor())) {
                    holder.freeFormButton.setTextColor(ThemeManager.getTextOnColorPrimary());
                } else {
                    holder.freeFormButton.setTextColor(ThemeManager.getColor());
                }
                holder.multiChoiceButton.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                // Free-form questions hide the choice list and its add button.
                ViewUtil.hideViews(holder.recyclerView, holder.addMultiChoiceButton);
                if (pollType.equals(Constants.PollType.QUIZ)) {
                    ViewUtil.showViews(holder.textCorrectAnswerLayout);
                } else {
                    ViewUtil.hideViews(holder.textCorrectAnswerLayout);
                }

            } else {
                if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                        || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                        || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(),
                        ThemeManager.getBackgroundColor())) {
                    holder.multiChoiceButton.setTextColor(ThemeManager.getTextOnColorPrimary());
                } else {
                    holder.multiChoiceButton.setTextColor(ThemeManager.getColor());
                }
                holder.freeFormButton.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                ViewUtil.showViews(holder.recyclerView, holder.addMultiChoiceButton);
                ViewUtil.hideViews(holder.textCorrectAnswerLayout);
                // Multiple-choice questions get at least two choices: an empty list receives
                // orders 1 and 2, and a one-choice list receives order 2, each with its path
                // entry.
                if (multiChoiceList.size() < 2) {
                    int missingChoices = 2 - multiChoiceList.size();
                    for (int a = 0; a < missingChoices; a++) {
                        multiChoiceList.add(new ChoiceAnswerModel());
                        multiChoiceList.get(multiChoiceList.size() - 1).setChoiceOrder(multiChoiceList.size());
                        addPathChoiceItems(holder.getAdapterPosition(), multiChoiceList);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // Copied into a final local so the click lambdas can read it.
            final Constants.PollType selectedPollType = pollType;
            // Switching to free-form discards every choice and rebuilds the question's path
            // entries as a single "All" entry appended to pathList.
            holder.freeFormButton.setOnClickListener(view -> {
                questionList.get(holder.getAdapterPosition() - 1).setQuestionType(QuestionModel.FREE_FORM);
                ViewUtil.hideViews(holder.recyclerView, holder.addMultiChoiceButton);
                if (selectedPollType.equals(Constants.PollType.QUIZ)) {
                    ViewUtil.showViews(holder.textCorrectAnswerLayout);
                } else {
                    ViewUtil.hideViews(holder.textCorrectAnswerLayout);
                }
                if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                        || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                        || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(),
                        ThemeManager.getBackgroundColor())) {
                    holder.freeFormButton.setTextColor(ThemeManager.getTextOnColorPrimary());
                } else {
                    holder.freeFormButton.setTextColor(ThemeManager.getColor());
                }
                holder.multiChoiceButton.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                // Clearing first leaves addPathQuestionItem with no choices to walk, so it adds
                // only the "All" entry.
                multiChoiceList.clear();
                removeAllPathItems(holder.getAdapterPosition());
                addPathQuestionItem(questionList.get(holder.getAdapterPosition() - 1));
                // A full refresh runs only while multiChoiceButton has no tag, and it is posted
                // 250 ms later during a layout pass.
                if (holder.multiChoiceButton.getTag() == null) {
                    if (!mRecyclerView.isComputingLayout()) {
                        notifyDataSetChanged();
                    } else {
                        mRecyclerView.postDelayed(QuestionAdapter.this::notifyDataSetChanged, 250L);
                    }
                }
            });

            // Switching to multiple choice seeds two empty choices with orders 1 and 2 when none
            // exist, each with its path entry; a list that already has choices is kept.
            holder.multiChoiceButton.setOnClickListener(view -> {
                questionList.get(holder.getAdapterPosition() - 1).setQuestionType(QuestionModel.MUTIPLE_CHOICE);
                ViewUtil.showViews(holder.recyclerView, holder.addMultiChoiceButton);
                ViewUtil.hideViews(holder.textCorrectAnswerLayout);
                if (ThemeManager.getTheme() == ThemeManager.Theme.BLACK
                        || ThemeManager.getTheme() == ThemeManager.Theme.DARK
                        || !ColorUtils.isGoodContrastColor(ThemeManager.getColor(),
                        ThemeManager.getBackgroundColor())) {
                    holder.multiChoiceButton.setTextColor(ThemeManager.getTextOnColorPrimary());
                } else {
                    holder.multiChoiceButton.setTextColor(ThemeManager.getColor());
                }
                holder.freeFormButton.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
                if (multiChoiceList.size() < 1) {
                    multiChoiceList.add(new ChoiceAnswerModel());
                    multiChoiceList.get(multiChoiceList.size() - 1).setChoiceOrder(multiChoiceList.size());
                    addPathChoiceItems(holder.getAdapterPosition(), multiChoiceList);

                    multiChoiceList.add(new ChoiceAnswerModel());
                    multiChoiceList.get(multiChoiceList.size() - 1).setChoiceOrder(multiChoiceList.size());
                    addPathChoiceItems(holder.getAdapterPosition(), multiChoiceList);
                    adapter.notifyDataSetChanged();
                }
                Log.d(TAG, "holder.multiChoiceButton.getTag() " + holder.multiChoiceButton.getTag());
                if (holder.multiChoiceButton.getTag() == null) {
                    if (!mRecyclerView.isComputingLayout()) {
                        notifyDataSetChanged();
                    } else {
                        mRecyclerView.postDelayed(QuestionAdapter.this::notifyDataSetChanged, 250L);
                    }
                }
            });

            // Tints the picture button with the accent color.
            holder.pictureButton.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            // Tapping the preview forwards to the picture button, so it toggles the same
            // attachment menu.
            holder.pictureQuestionPoll.setOnClickListener(view -> {
                myViewHolder = holder;
                holder.pictureButton.performClick();
            });
            // Without a picture, the preview is hidden and the picture button is shown.
            if (questionList.get(position - 1).isHasPictureInQuestion()) {
                // The same Glide settings are used here, in the URL dialog and in onContentAdded:
                // centre crop to 150 by 150 with rounded corners, a refresh icon while loading and
                // a gallery icon on error.
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(context, 10, 0))
                        .override(150, 150)
                        .placeholder(R.drawable.ic_refresh_black_24dp)
                        .error(R.drawable.ic_menu_gallery);


                Glide.with(context)
                        .load(questionList.get(position - 1).getPictureInQuestionUrl())
                        .apply(requestOptions)
                        .into(holder.pictureQuestionPoll);
                holder.pictureQuestionPoll.setVisibility(View.VISIBLE);
                holder.pictureButton.setVisibility(View.GONE);
            } else {
                // Recycled rows may still show another question's image, so the request is cleared
                // before the preview is hidden.
                Glide.with(context).clear(holder.pictureQuestionPoll);
                holder.pictureQuestionPoll.setVisibility(View.GONE);
                holder.pictureButton.setVisibility(View.VISIBLE);
            }
            // Opens a dialog that previews any typed URL live and, on Add, accepts the URL only if
            // the server reports an image content type.
            holder.linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { CADialog dialog = new CADialog();
                    dialog.setContext((CACompatActivity) context);
                    dialog.setTitle(R.string.add_picture_to_question_poll);
                    View v = LayoutInflater.from(context).inflate(R.layout.view_edittext, null);
                    final MAEmojiEditText downloadUrlEditText = v.findViewById(R.id.edit_text);
                    downloadUrlEditText.setHint(R.string.add_external_picture_url);
                    View previewLayout = LayoutInflater.from(context).inflate(R.layout.view_imageview, null);
                    final AppCompatImageView previewImageView = previewLayout.findViewById(R.id.preview_imageview);
                    // Each text change starts a new Glide load into the preview.
                    downloadUrlEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            RequestOptions requestOptions = new RequestOptions()
                                    .centerCrop()
                                    .transform(new RoundedCornersTransformation(context, 10, 0))
                                    .override(150, 150)
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery);


                            Glide.with(context)
                                    .load(editable.toString())
                                    .apply(requestOptions)
                                    .into(previewImageView);
                        }
                    });
                    dialog.setCustomView(previewLayout);
                    dialog.setCustom2View(v);
                    // Not cancelable, so the dialog closes through Cancel or after a successful
                    // Add; a rejected URL leaves it open.
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(R.string.cancel, view1 -> KeyboardUtils.hide(context, downloadUrlEditText));
                    dialog.setPositiveButton(R.string.add, (View view1) -> {
                        String url = downloadUrlEditText.getText().toString().trim();

                        // One-element arrays let the background lambda write values that the later
                        // UI callbacks read.
                        final String[] mimeType = {null};
                        if (!TextUtils.isEmpty(url)) {
                            final boolean[] isImage = {false};
                            final URL[] uri = {null};
                            // The network check runs on the app executor, off the UI thread, and
                            // every view change goes back through runOnUiThread.
                            MessagingApp.getApplication().mExecutor.execute(() -> {

                                try {
                                    uri[0] = new URL(url);
                                    // For HTTP, reading the content type makes the connection
                                    // fetch the response headers; the connection is then dropped
                                    // without reading the body.
                                    final URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(uri[0].openConnection());
                                    mimeType[0] = connection.getContentType();
                                    if (connection instanceof HttpURLConnection) {
                                        ((HttpURLConnection) connection).disconnect();
                                    }
                                    // Any content type containing "image/" counts, so "image/png"
                                    // passes and "text/html" does not.
                                    if (mimeType[0] != null && mimeType[0].contains("image/")) {
                                        isImage[0] = true;
                                    }
                                    Log.d(TAG, mimeType[0]+"");
                                    if (isImage[0]) {
                                        RequestOptions requestOptions = new RequestOptions()
                                                .centerCrop()
                                                .transform(new RoundedCornersTransformation(context, 10, 0))
                                                .override(150, 150)
                                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                                .error(R.drawable.ic_menu_gallery);
                                        ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The question index comes from the holder's
                                                // position at the moment the check finishes, and
                                                // this is the only place the dialog is dismissed.
                                                questionList.get(holder.getAdapterPosition() - 1).setHasPictureInQuestion(true);
                                                questionList.get(holder.getAdapterPosition() - 1).setPictureInQuestionUrl(url);
                                                Glide.with(context)
                                                        .load(questionList.get(holder.getAdapterPosition() - 1).getPictureInQuestionUrl())
                                                        .apply(requestOptions)
                                                        .into(holder.pictureQuestionPoll);
                                                holder.pictureQuestionPoll.setVisibility(View.VISIBLE);
                                                holder.pictureButton.setVisibility(View.GONE);
                                                KeyboardUtils.hide(context, downloadUrlEditText);
                                                dialog.dismiss();
                                            }
                                        });
                                    } else {
                                        ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A known non-image type gives the invalid-URL
                                                // message, while no type at all is reported as a
                                                // network failure.
                                                Console.toastThemed((mimeType[0] != null) ? context.getString(R.string.enter_a_valid_url_picture) : context.getString(R.string.network_connection_down), true, Toast.LENGTH_SHORT);

                                            }
                                        });

                                    }
                                } catch (IOException e) {
                                    // Malformed URLs also land here, since MalformedURLException
                                    // is an IOException; mimeType is still null then, so the
                                    // network message shows.
                                    e.printStackTrace();
                                    ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Console.toastThemed((mimeType[0] != null) ? context.getString(R.string.enter_a_valid_url_picture) : context.getString(R.string.network_connection_down), true, Toast.LENGTH_SHORT);
                                        }
                                    });


                                }
                            });
                        } else {
                            // Empty or blank input is rejected without any network call.
                            Console.toastThemed(context.getString(R.string.enter_a_valid_url_picture), true, Toast.LENGTH_SHORT);
                        }

                    });
                    dialog.show();

                }
            });
            holder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the row first so the later result can find its question.
                    myViewHolder = holder;
                    takeThePicture();
                    deactivateAttachmentMenu(holder);
                }
            });
            holder.galleryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myViewHolder = holder;
                    callGallery();
                    deactivateAttachmentMenu(holder);
                }
            });
            // Toggles the camera, gallery and link buttons for this row.
            holder.pictureButton.setOnClickListener(view -> {
                myViewHolder = holder;
                if (holder.attachmentLayout.getVisibility() == View.VISIBLE)
                    deactivateAttachmentMenu(holder);
                else activateAttachmentMenu(holder);
            });
        } else {
            // SMS polls and ad campaigns hide the add-question button; a flag that can't be read
            // counts as not SMS.
            boolean smsPoll = false;
            try {
                smsPoll = MessagingApp.getApplication().getAppSurveyData().getBoolean(Constants.SMS_POLL);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.addQuestionButton.setText(R.string.add_question);
            holder.addQuestionButton.setTextColor(ThemeManager.getTextOnColorPrimary());
            holder.addQuestionButton.setTypeface(FontManager.getFont(context));
            holder.addQuestionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addQuestion();
                }
            });
            if (smsPoll || pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                holder.addQuestionButton.setVisibility(View.GONE);
            } else {
                holder.addQuestionButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Appends one path entry built from the last choice in currentChoices, so it has to be called
     * right after that choice is appended.
     */
    private void addPathChoiceItems(int adapterPosition, ArrayList<ChoiceAnswerModel> currentChoices) {
        QuestionModel currentQuestion = questionList.get(adapterPosition - 1);
        PollPathQuestionChoicesModel choicesModel = new PollPathQuestionChoicesModel();
        choicesModel.questionText = currentQuestion.questionText;
        choicesModel.questionOrder = (int) currentQuestion.getQuestionOrder();
        choicesModel.choiceOrder = (int) currentChoices.get(currentChoices.size() - 1).getChoiceOrder();
        choicesModel.choiceText = currentChoices.get(currentChoices.size() - 1).getAnswerChoiceText();
        choicesModel.endsPolls = currentChoices.get(currentChoices.size() - 1).isAnswerChoiceEndsPoll();
        pathList.add(choicesModel);
        // Notifies only the spinner adapter of the last bound row.
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Appends an "All" entry for the question, then one entry per existing choice, all at the end
     * of pathList.
     */
    private void addPathQuestionItem(QuestionModel updatedQuestion) {
        PollPathQuestionChoicesModel choicesModel = new PollPathQuestionChoicesModel();
        choicesModel.setTaken(false);
        choicesModel.setQuestionOrder((int) updatedQuestion.getQuestionOrder());
        choicesModel.setQuestionText(updatedQuestion.questionText);
        choicesModel.setChoiceOrder(-1);
        choicesModel.setChoiceText("All");
        pathList.add(choicesModel);
        for (ChoiceAnswerModel item : updatedQuestion.getMultichoiceAnswers()) {
            choicesModel = new PollPathQuestionChoicesModel();
            choicesModel.setTaken(false);
            choicesModel.setQuestionOrder((int) updatedQuestion.getQuestionOrder());
            choicesModel.setQuestionText(updatedQuestion.questionText);
            choicesModel.setChoiceOrder((int) item.getChoiceOrder());
            choicesModel.setChoiceText(item.answerChoiceText);
            choicesModel.setEndsPolls(item.isAnswerChoiceEndsPoll());
            pathList.add(choicesModel);
        }
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Copies each question's current text onto every path entry with the same order; this runs on
     * every keystroke and walks entries times questions.
     */
    private void updatePathQuestionItems() {
        for (PollPathQuestionChoicesModel item : pathList) {
            for (QuestionModel question : questionList) {
                if (item.questionOrder == question.getQuestionOrder()) {
                    item.setQuestionText(question.questionText);
                }
            }
        }
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Matches the question by an order equal to the adapter position, which works because orders
     * follow row positions.
     */
    private void modifyPathItem(int choicePosition, int adapterPosition) {
        for (PollPathQuestionChoicesModel item : pathList) {
            if (item.questionOrder == adapterPosition && item.choiceOrder == choicePosition) {
                // Takes the choice with the same order from the question to refresh the entry's
                // text and end-of-poll flag.
                for (ChoiceAnswerModel choiceAnswerModel : questionList.get(adapterPosition - 1).getMultichoiceAnswers()) {
                    if (choiceAnswerModel.getChoiceOrder() == item.choiceOrder) {
                        item.setChoiceText(choiceAnswerModel.answerChoiceText);
                        item.setEndsPolls(choiceAnswerModel.isAnswerChoiceEndsPoll());
                    }
                }
            }
        }
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Matches are collected first and removed afterwards, because removing inside the for-each
     * would throw ConcurrentModificationException.
     */
    private void removeItem(int choicePosition, int adapterPosition) {
        ArrayList<PollPathQuestionChoicesModel> removeList = new ArrayList<>();
        for (PollPathQuestionChoicesModel choicesModel : pathList) {
            if (choicesModel.questionOrder == adapterPosition && choicesModel.choiceOrder == choicePosition) {
                removeList.add(choicesModel);
            }
        }
        pathList.removeAll(removeList);
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Drops every entry of one question, both its "All" entry and its choices.
     */
    private void removeAllPathItems(int adapterPosition) {
        ArrayList<PollPathQuestionChoicesModel> removeList = new ArrayList<>();
        for (PollPathQuestionChoicesModel choicesModel : pathList) {
            if (choicesModel.questionOrder == adapterPosition) {
                removeList.add(choicesModel);
            }
        }
        pathList.removeAll(removeList);
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Shifts question orders, parent orders and path entries after a removed question down by one.
     */
    private void renumberAfterRemoval(int removedOrder) {
        // For example, removing order 2 from orders 1, 2, 3, 4 leaves 1, 3, 4, which become 1, 2,
        // 3; a question whose parent was 2 loses its parent, and one whose parent was 4 now points
        // to 3.
        for (QuestionModel question : questionList) {
            if (question.getQuestionOrder() > removedOrder) {
                question.setQuestionOrder((int) question.getQuestionOrder() - 1);
            }
            // Links to the removed question are dropped, and later parents shift with the orders.
            if (question.getParentQuestionOrder() == removedOrder) {
                question.setParentQuestionOrder(-1);
                question.setParentChoiceOrder(-1);
            } else if (question.getParentQuestionOrder() > removedOrder) {
                question.setParentQuestionOrder(question.getParentQuestionOrder() - 1);
            }
        }
        // Path entries shift the same way, and entries that led to the removed question are
        // released.
        for (PollPathQuestionChoicesModel item : pathList) {
            if (item.questionOrder > removedOrder) {
                item.setQuestionOrder(item.questionOrder - 1);
            }
            if (item.childQuestion == removedOrder) {
                item.setTaken(false);
                item.setChildQuestion(-1);
                item.setTakenExplicitly(false);
            } else if (item.childQuestion > removedOrder) {
                item.setChildQuestion(item.childQuestion - 1);
            }
        }
        // Writes the explicit links again so parents match the shifted child orders.
        savePathToQuestions();
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Each question yields an "All" entry with choiceOrder -1, followed by one entry per choice
     * carrying its order, text and end-of-poll flag.
     */
    private ArrayList<PollPathQuestionChoicesModel> getFullList(ArrayList<QuestionModel> questions) {
        // Clears the field itself, so the returned list is the pathList instance.
        pathList.clear();
        for (QuestionModel currentQuestion : questions) {
            PollPathQuestionChoicesModel choicesModel = new PollPathQuestionChoicesModel();
            choicesModel.setTaken(false);
            choicesModel.setQuestionOrder((int) currentQuestion.getQuestionOrder());
            choicesModel.setQuestionText(currentQuestion.questionText);
            choicesModel.setChoiceOrder(-1);
            choicesModel.setChoiceText("All");
            pathList.add(choicesModel);
            for (ChoiceAnswerModel item : currentQuestion.getMultichoiceAnswers()) {
                choicesModel = new PollPathQuestionChoicesModel();
                choicesModel.setTaken(false);
                choicesModel.setQuestionOrder((int) currentQuestion.getQuestionOrder());
                choicesModel.setQuestionText(currentQuestion.questionText);
                choicesModel.setChoiceOrder((int) item.getChoiceOrder());
                choicesModel.setChoiceText(item.answerChoiceText);
                choicesModel.setEndsPolls(item.isAnswerChoiceEndsPoll());
                pathList.add(choicesModel);
            }
        }
        return pathList;
    }

    /**
     * For each explicitly taken entry, finds the question whose order equals the entry's
     * childQuestion and sets that question's parent question and choice; a choiceOrder of -1
     * records a link to "All".
     */
    private void savePathToQuestions() {
        for (PollPathQuestionChoicesModel item : pathList) {
            if (item.isTakenExplicitly) {
                for (QuestionModel question : questionList) {
                    if (item.childQuestion == question.getQuestionOrder()) {
                        question.setParentQuestionOrder(item.questionOrder);
                        question.setParentChoiceOrder(item.choiceOrder);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Position 1 gets a single "N/A" placeholder; later positions get the entries of earlier
     * questions that are either taken by this position or free and not ending the poll.
     */
    private ArrayList<PollPathQuestionChoicesModel> getListForPosition(
            ArrayList<PollPathQuestionChoicesModel> allPossibilities, int position) {
        ArrayList<PollPathQuestionChoicesModel> currentList = new ArrayList<>();
        if (position == 1) {
            PollPathQuestionChoicesModel model = new PollPathQuestionChoicesModel();
            model.setPathChoice("N/A");
            model.setQuestionText("N/A");
            model.setChoiceText("N/A");
            currentList.add(model);
        } else {
            for (PollPathQuestionChoicesModel item : allPossibilities) {
                if (item.questionOrder < position) {
                    // For example, at position 3 an entry of question 1 taken by question 3 is
                    // listed, one taken by question 2 is not, and a free entry that ends the poll
                    // is not.
                    if (item.isTaken && item.childQuestion == position) {
                        currentList.add(item);
                    } else if (!item.isTaken && !item.endsPolls) {
                        currentList.add(item);
                    }
                }
            }
        }

        return currentList;
    }

    /**
     * Has the camera write the full image into a temp file through a FileProvider uri, and keeps
     * filePath for when the result comes back.
     */
    private void takeThePicture() {
        if (permissions.hasPermissionsForCamera(context)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Does nothing when no app can handle the capture intent.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                File photoFile = null;
                try {
                    Utils.MyEntryClass<File, String> entry = Utils.createTempImageFile(context, null);
                    photoFile = entry.getKey();
                    filePath = entry.getValue();
                } catch (IOException ex) {
                    Log.e(TAG, "Error occurred while creating image file");
                }

                if (photoFile != null) {
                    // The authority is the package name plus ".provider", which has to match the
                    // FileProvider declared for the app.
                    galleryURI = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".provider",
                            photoFile);

                    List<ResolveInfo> resInfoList = context.getPackageManager()
                            .queryIntentActivities(takePictureIntent,
                                    PackageManager.MATCH_DEFAULT_ONLY);
                    // Every app that can take the capture gets read and write access to the uri; a
                    // refusal is logged and the loop goes on.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        try {
                            this.context.grantUriPermission(packageName,
                                    galleryURI,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException e) {
                            Log.w("ComposeView", "SecurityManager denied getting URI permissions." +
                                    " Pressing on anyways");
                            e.printStackTrace();
                        }
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, galleryURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ((Activity) context).startActivityForResult(takePictureIntent,
                            com.zenrilor.messaging.constants.Constants.REQUEST_IMAGE_CAPTURE);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context)
                    .requestPermissions(Permissions.CAMERA_PERMISSIONS, 1138);
        }
    }

    /**
     * Opens the document picker on KitKat and later, and falls back to ACTION_GET_CONTENT when no
     * app handles it.
     */
    private void callGallery() {

        if (permissions.hasPermissionForExternalStorage()) {
            try {
                Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String[] mimeTypes = {"image/*", "video/*"};
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    try {
                        ((Activity) context)
                                .startActivityForResult(
                                        intent,
                                        com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE);
                        // Returns after a successful start, so the fallback below runs only when
                        // no picker was found.
                        return;
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "couldn't complete ACTION_OPEN_DOCUMENT, no activity found. falling back.");
                    }
                }
                intent.setAction(Intent.ACTION_GET_CONTENT);
                ((Activity) context)
                        .startActivityForResult(
                                intent,
                                com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                if (context != null)
                    Console.toastThemed(context.getResources().getString(
                            R.string.attachment_app_not_found), true, Toast.LENGTH_SHORT);
            }
        } else {
            // Without storage permission, this only requests it; no picker opens on this call.
            permissions.requestPermissionForExternalStorage();
        }
    }

    /**
     * Returns true when a picture request is handled and a result was taken; any other request
     * code goes to the choice adapter of the last bound row.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Multi-select pickers return a ClipData instead of one uri; each item is
                // processed, but the method then returns false.
                if (data.getData() == null) {
                    final ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            final ClipData.Item item = clipData.getItemAt(i);
                            onContentAdded(item.getUri());
                        }
                    }
                    return false;
                } else {
                    galleryURI = data.getData();
                    onContentAdded(galleryURI);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, Toast.LENGTH_LONG);
                return false;
            } else {
                Console.toastThemed(context.getString(R.string.failed_capture_image), true, Toast.LENGTH_LONG);
                return false;
            }
            return true;
        } else if (requestCode == com.zenrilor.messaging.constants.Constants.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // Camera apps may return no data when EXTRA_OUTPUT was given, so the temp file
                // path from takeThePicture is the fallback.
                if (data != null && data.getData() != null) {
                    galleryURI = data.getData();
                } else if (filePath != null && !filePath.isEmpty()) {
                    galleryURI = Uri.fromFile(new File(filePath));
                }
                onContentAdded(galleryURI);
                // Broadcasts to the media scanner so the new picture shows up in galleries.
                Intent mediaScanIntent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                mediaScanIntent.setData(galleryURI);
                context.sendBroadcast(mediaScanIntent);
                return true;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, Toast.LENGTH_LONG);
                return false;
            } else {
                Console.toastThemed(context.getString(R.string.failed_capture_image), true, Toast.LENGTH_LONG);
                return false;
            }
        }
        // Both picture request codes return inside their branches, so only other codes reach this
        // line.
        return adapter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Appends a question whose order is the new list size, which equals its row position: with 3
     * questions, the new one gets order 4 and is inserted at row 4, pushing the add button to row
     * 5.
     */
    private void addQuestion() {
        boolean smsPoll = false;
        try {
            smsPoll = MessagingApp.getApplication().getAppSurveyData().getBoolean(Constants.SMS_POLL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // SMS polls keep a single question and show a snackbar instead.
        if (smsPoll) {
            Snackbar.make(mRecyclerView, context.getString(R.string.multiple_questions_not_allowed_for_sms_polls), Snackbar.LENGTH_SHORT).show();
        } else {
            questionList.add(new QuestionModel());
            questionList.get(questionList.size() - 1).setQuestionOrder(questionList.size());
            addPathQuestionItem(questionList.get(questionList.size() - 1));
            notifyItemInserted(questionList.size());
            mRecyclerView.smoothScrollToPosition(questionList.size());
        }
    }

    /**
     * Returns the title as typed, kept current by the title row's watcher.
     */
    public String getQuestionTitle() {
        return pollTitle;
    }

    /**
     * Looks up the views of all three row kinds; a field stays null when its id is missing from
     * the inflated layout.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextInputLayout textInputLayout;
        MAEditText questionText;
        Button freeFormButton;
        Button multiChoiceButton;
        Button addMultiChoiceButton;
        AppCompatImageView deleteQuestionButton;
        RecyclerView recyclerView;
        Button addQuestionButton;
        LinearLayout buttonsLayout;
        TextInputLayout textCorrectAnswerLayout;
        MAEditText textCorrectAnswer;
        ImageButton pictureButton;
        private GridLayout attachmentLayout;
        AppCompatImageView pictureQuestionPoll;
        private ImageButton cameraButton;
        private ImageButton linkButton;
        private ImageButton galleryButton;
        MAEditText inputTitle;
        TextInputLayout titleTextInputLayout;
        AppCompatSpinner questionPath;
        CATextView questionPathLabel;

        MyViewHolder(View itemView) {
            super(itemView);
            textInputLayout = itemView.findViewById(R.id.text_input_layout);
            questionText = itemView.findViewById(R.id.questionText);
            buttonsLayout = itemView.findViewById(R.id.buttonsLayout);
            freeFormButton = itemView.findViewById(R.id.freeformButton);
            multiChoiceButton = itemView.findViewById(R.id.multichoiceButton);
            addMultiChoiceButton = itemView.findViewById(R.id.addMultichoiceButton);
            deleteQuestionButton = itemView.findViewById(R.id.deleteQuestionButton);
            recyclerView = itemView.findViewById(R.id.multichoiceRecylerView);
            textCorrectAnswerLayout = itemView.findViewById(R.id.text_correct_answer_layout);
            textCorrectAnswer = itemView.findViewById(R.id.text_correct_answer);
            addQuestionButton = itemView.findViewById(R.id.addQuestionButton);
            pictureButton = itemView.findViewById(R.id.pictureButton);
            attachmentLayout = itemView.findViewById(R.id.attachmentLayout);
            pictureQuestionPoll = itemView.findViewById(R.id.picturePollQuestion);
            cameraButton = itemView.findViewById(R.id.cameraButton);
            linkButton = itemView.findViewById(R.id.linkButton);
            galleryButton = itemView.findViewById(R.id.galleryButton);
            inputTitle = itemView.findViewById(R.id.input_title);
            titleTextInputLayout = itemView.findViewById(R.id.til_title);
            questionPath = itemView.findViewById(R.id.path_logic);
            questionPathLabel = itemView.findViewById(R.id.parent_path_label);
        }
    }

    /**
     * Shows the camera, gallery and link buttons.
     */
    private void activateAttachmentMenu(MyViewHolder holder) {
        holder.attachmentLayout.setVisibility(View.VISIBLE);

    }

    private void deactivateAttachmentMenu(MyViewHolder holder) {
        holder.attachmentLayout.setVisibility(View.GONE);
    }

    /**
     * galleryURI is set to the uri argument, so the preview, the stored file path and the content
     * all follow it.
     */
    private void onContentAdded(Uri uri) {
        // Each call replaces galleryURI and filePath, so after several picks only the last one's
        // values remain.
        galleryURI = uri;
        try {
            // A uri that can't be resolved to a path leaves filePath null instead of failing.
            filePath = Utils.getPath(context, galleryURI);
        } catch (NumberFormatException | NullPointerException ignore) {
            filePath = null;
        }
        Content content = ContentUtils.getContentFromUri(uri);
        // Empty content is dropped before any preview or question change.
        if (content.getContentSize() == 0) {
            content.close();
            return;
        }


        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .transform(new RoundedCornersTransformation(context, 10, 0))
                .override(150, 150)
                .placeholder(R.drawable.ic_refresh_black_24dp)
                .error(R.drawable.ic_menu_gallery);

        // The preview is posted to the UI thread and starts before the bytes are read below.
        Runnable runnable = () -> {
            Glide.with(context)
                    .load(galleryURI)
                    .apply(requestOptions)
                    .into(myViewHolder.pictureQuestionPoll);
            myViewHolder.pictureQuestionPoll.setVisibility(View.VISIBLE);
            myViewHolder.pictureButton.setVisibility(View.GONE);
        };
        ((CACompatActivity) context).runOnUiThread(runnable);

        try {
            Parts part = new Parts();
            // Starts as an empty array, so an IOException while reading leads to the empty branch
            // below, which clears galleryURI and filePath.
            byte[] messageData = new byte[0];
            try {
                messageData = content.getData();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Console.toastThemed(context.getString(R.string.data_memory_failure), true, Toast.LENGTH_SHORT);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (messageData == null) {
                Console.toastThemed(context.getString(R.string.error_processing_data), true, Toast.LENGTH_SHORT);
                galleryURI = null;
                filePath = null;
            } else if (messageData.length == 0) {
                galleryURI = null;
                filePath = null;
            } else {
                part.setMediaPart(messageData);
                // Without a display name, the name is the part of the type before the slash plus
                // the current time in milliseconds, so "image/jpeg" becomes "image_" followed by
                // the millis.
                if (content.getDisplayName() != null) {
                    part.setPartName(content.getDisplayName());
                } else {
                    String type = content.getType();
                    type = type.split("/")[0];
                    type = type + "_" + System.currentTimeMillis();
                    part.setPartName(type);
                }
                part.setPartType(content.getType());
                // The part goes to the question at myViewHolder's current position, the row that
                // started the pick.
                questionList.get(myViewHolder.getAdapterPosition() - 1).setPart(part);
                questionList.get(myViewHolder.getAdapterPosition() - 1).setHasPictureInQuestion(true);
            }

        } finally {
            // Content is closed on every path past the size check, including the early return.
            content.close();
        }
    }

}

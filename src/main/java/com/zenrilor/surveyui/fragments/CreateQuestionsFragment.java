/*
 * Runs the survey-creator step where the user edits the questions and the questionnaire title. It
 * loads the questions from the app-wide survey JSON into questionList and shows them through one
 * of two adapters: StreamCardAdapter for AD_CAMPAIGN, or QuestionAdapter otherwise. Both adapters
 * share that same list, and pollType, read in onCreate before onCreateView, decides which one
 * exists. On next, fast-forward or quickPost it validates the questions and folds each choice
 * action into the choice text. If any media parts are attached, it uploads them on a background
 * executor and swaps them for CDN URLs. It then writes QUESTION_COUNT, QUESTION and
 * questionnaire_title back to the survey JSON and asks SurveyCreatorActivity to move on. The prev
 * action writes the same data without validating and goes back.
 */
package com.zenrilor.surveyui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.OptPollingResponseListener;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.surveyui.activities.SurveyCreatorActivity;
import com.zenrilor.surveyui.adapters.MultiChoiceAdapter;
import com.zenrilor.surveyui.adapters.QuestionAdapter;
import com.zenrilor.surveyui.adapters.StreamCardAdapter;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.QuestionModel;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateQuestionsFragment extends CAFragment {
    public static String TAG = CreateQuestionsFragment.class.getSimpleName();
    /**
     * Assigned only by newInstance, so getInstance returns null until newInstance has run, and
     * after that it returns the most recently created instance.
     */
    public static CreateQuestionsFragment fragment = null;
    private RecyclerView recyclerView;
    /**
     * This same list object is passed to whichever adapter is created and is read by
     * validateQuestions, saveData and getQuestionJSON. It is rebuilt in onCreateView, so the
     * methods that run after the view exists can rely on it being non-null.
     */
    private ArrayList<QuestionModel> questionList;

    /**
     * Only the adapter that matches pollType is created, and the other can stay null. Every use
     * therefore branches on pollType before touching either field.
     */
    private QuestionAdapter adapter;
    private StreamCardAdapter streamAdapter;

    /**
     * Loaded from questionnaire_title and passed to the adapter constructors. The edited title is
     * read back through the adapter's getQuestionTitle, not from this field.
     */
    String pollTitle = "";
    private Constants.PollType pollType;

    public static CreateQuestionsFragment getInstance() {
        return fragment;
    }

    public static CreateQuestionsFragment newInstance() {
        fragment = new CreateQuestionsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // pollType is read again here, so a type changed in the survey data since onCreate is
            // picked up. JSONObject.get throws JSONException when the key is missing, and that
            // case falls back to AD_CAMPAIGN.
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

        if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            // If the type has switched, the adapter for the new type is created here over the same
            // questionList and swapped into the RecyclerView.
            if (streamAdapter == null) {
                streamAdapter = new StreamCardAdapter(mContext, questionList, pollTitle);
            }
            recyclerView.setAdapter(streamAdapter);
            streamAdapter.notifyDataSetChanged();
            mContext.setTitle(getString(R.string.create_card));
        } else {
            if (adapter == null) {
                adapter = new QuestionAdapter(mContext, questionList, pollTitle);
            }
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            mContext.setTitle(getString(R.string.create_questionnaire));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.content_create_question, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The list is rebuilt from the shared survey data each time the view is created, so edits
        // survive only if saveData or prev has already written them back.
        questionList = new ArrayList<>();

        if (MessagingApp.getApplication().getAppSurveyData().has(Constants.QUESTION)) {
            try {
                for (int i = 0; i < MessagingApp.getApplication().getAppSurveyData().getJSONArray(Constants.QUESTION).length(); i++) {
                    QuestionModel question = new QuestionModel();
                    // Each stored element is parsed into a new model, and the list keeps the
                    // stored order.
                    question.from(MessagingApp.getApplication().getAppSurveyData().getJSONArray(Constants.QUESTION).getJSONObject(i));
                    questionList.add(question);
                }
                // On every path the list ends up with at least one item. Take the case where the
                // questions load but questionnaire_title is missing: getString throws, the catch
                // appends a blank question after the loaded ones, and pollTitle stays empty.
                if (questionList.size() == 0) {
                    questionList.add(new QuestionModel());
                }

                pollTitle = MessagingApp.getApplication().getAppSurveyData().getString("questionnaire_title");
            } catch (JSONException exception) {
                exception.printStackTrace();
                questionList.add(new QuestionModel());
            }
        } else {
            questionList.add(new QuestionModel());
        }

        // Relies on onCreate having set pollType, since onCreate runs before onCreateView.
        if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            streamAdapter = new StreamCardAdapter(mContext, questionList, pollTitle);
            recyclerView.setAdapter(streamAdapter);
            mContext.setTitle(getString(R.string.create_card));
        } else {
            adapter = new QuestionAdapter(mContext, questionList, pollTitle);
            recyclerView.setAdapter(adapter);
            mContext.setTitle(getString(R.string.create_questionnaire));
        }

        // Required so that the menu_prev_next items reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException exception) {
            exception.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_prev_next, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.guidance: {
                CADialog dialog = new CADialog();
                dialog.setContext(mContext);
                // The help title and text are chosen by pollType, the same way the adapter is.
                dialog.setTitle((pollType.equals(Constants.PollType.AD_CAMPAIGN)) ? R.string.stream_card_help_title : R.string.polling_guidance_title);
                dialog.setMessage(getText(pollType.equals(Constants.PollType.AD_CAMPAIGN) ? R.string.stream_card_help_details : R.string.polling_guidance_details));
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.got_it, (view) -> dialog.dismiss());
                dialog.show();
                return true;
            }
            case R.id.next: {
                // Moves forward one step: saveData(false, false) ends in
                // SurveyCreatorActivity.next().
                if (validateQuestions()) {
                    KeyboardUtils.hide(getActivity());
                    saveData(false ,false);
                } else {
                    Snackbar.make(recyclerView, getString(R.string.enter_all_fields),
                            Snackbar.LENGTH_SHORT).show();
                }
                return true;
            }
            case R.id.prev: {
                try {
                    // Saves without validating, so partly filled questions survive going back. If
                    // one of these puts throws, the error is only printed and the back navigation
                    // still happens.
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION_COUNT, questionList.size());
                    MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION, getQuestionJSON());
                    if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                        MessagingApp.getApplication().getAppSurveyData().put("questionnaire_title", streamAdapter.getQuestionTitle().trim());
                    } else {
                        MessagingApp.getApplication().getAppSurveyData().put("questionnaire_title", adapter.getQuestionTitle().trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                requireActivity().onBackPressed();
                return true;
            }
            case R.id.fastforward: {
                // Jumps to the last step without submitting, because submit is false.
                if (validateQuestions()) {
                    KeyboardUtils.hide(getActivity());
                    saveData(true,false);
                } else {
                    Snackbar.make(recyclerView, getString(R.string.enter_all_fields),
                            Snackbar.LENGTH_SHORT).show();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * goLast chooses between SurveyCreatorActivity.goLast(submit) and next(), and submit is only
     * handed on to goLast. The writes and the navigation happen either right away or, when there
     * are media parts, after the upload succeeds.
     */
    private void saveData(boolean goLast, boolean submit) {
        try {
            // Parts are collected in a fixed order: each question's part first, then its choices'
            // parts in list order. onSuccess walks the questions in this same order and pairs each
            // part with serverParts by a running index, so the server must return parts in the
            // order they were sent. For example, if Q1 has a picture, its choice A has a picture
            // and Q2's choice B has a picture, the order is [Q1, A, B], and server entries 0, 1
            // and 2 map back to them in turn.
            final ArrayList<Parts> parts = new ArrayList<>();

            for (QuestionModel question : questionList) {
                if (question != null) {
                    if (question.getPart() != null) {
                        parts.add(question.getPart());
                    }
                    for (ChoiceAnswerModel choiceAnswer : question.getMultichoiceAnswers()) {
                        if (choiceAnswer.getPart() != null) {
                            parts.add(choiceAnswer.getPart());
                        }
                        // The action is encoded into the choice text itself, as
                        // "<prefix><actionData> <text>" with prefix urlto:, smsto: or callto:. The
                        // model is changed in place, so this prefixed text is what getQuestionJSON
                        // serializes. A text that already carries its prefix (from a save whose
                        // upload failed) is left as it is.
                        if (!choiceAnswer.getActionType().equals(MultiChoiceAdapter.ActionType.noneAction)) {
                            if (choiceAnswer.getActionType().equals(MultiChoiceAdapter.ActionType.urlAction) && !choiceAnswer.getAnswerChoiceText().startsWith("urlto:")) {
                                choiceAnswer.setAnswerChoiceText("urlto:" + choiceAnswer.getActionData() + " " + choiceAnswer.getAnswerChoiceText());
                            } else if (choiceAnswer.getActionType().equals(MultiChoiceAdapter.ActionType.composerAction) && !choiceAnswer.getAnswerChoiceText().startsWith("smsto:")) {
                                choiceAnswer.setAnswerChoiceText("smsto:" + choiceAnswer.getActionData() + " " + choiceAnswer.getAnswerChoiceText());
                            } else if (choiceAnswer.getActionType().equals(MultiChoiceAdapter.ActionType.dialerAction) && !choiceAnswer.getAnswerChoiceText().startsWith("callto:")) {
                                choiceAnswer.setAnswerChoiceText("callto:" + choiceAnswer.getActionData() + " " + choiceAnswer.getAnswerChoiceText());
                            }
                        }
                    }
                }
            }

            // With no parts, everything is saved and navigated synchronously on the calling
            // thread. With parts, a progress dialog is shown and the work continues on the
            // executor.
            if (parts.size() > 0) {
                mContext.showProgressDialog();
                mContext.setProgressMessage(getString(R.string.upload_in_progress));
                // uploadPart runs on an executor thread, where it picks the synchronous HTTP
                // client, so the listener callbacks also run off the main thread.
                MessagingApp.getApplication().mExecutor.execute(() -> uploadPart(parts, new OptPollingResponseListener() {
                    @Override
                    public void onSuccess(String response) {
                        Gson gson = new Gson();

                        Type listOfParts = new TypeToken<ArrayList<Parts>>() {
                        }.getType();

                        // The response is the parts JSON text that uploadPart passes on, parsed
                        // into a list read by position.
                        ArrayList<Parts> serverParts = gson.fromJson(response, listOfParts);
                        int index = 0;
                        for (QuestionModel question : questionList) {
                            if (question != null) {
                                if (question.getPart() != null) {
                                    int questionIndex = questionList.indexOf(question);
                                    // The stored URL is the fixed CDN prefix plus the returned
                                    // path. Clearing the part means the next saveData no longer
                                    // collects it, so it is not uploaded twice.
                                    question.setPictureInQuestionUrl("http://cdn.example/" + serverParts.get(index).getMediaPartPath());
                                    question.setPart(null);
                                    questionList.set(questionIndex, question);
                                    index++;
                                }

                                ArrayList<ChoiceAnswerModel> choiceList = question.getMultichoiceAnswers();
                                for (ChoiceAnswerModel choiceAnswer : choiceList) {
                                    if (choiceAnswer.getPart() != null) {
                                        int questionIndex = questionList.indexOf(question);
                                        int choiceAnswerIndex = choiceList.indexOf(choiceAnswer);

                                        // Consumes the next server entry with the same running
                                        // index as the question pictures, which keeps the order
                                        // described above.
                                        choiceAnswer.setPictureInChoiceUrl("http://cdn.example/" + serverParts.get(index).getMediaPartPath());
                                        choiceAnswer.setPart(null);

                                        choiceList.set(choiceAnswerIndex, choiceAnswer);
                                        question.setMultichoiceAnswers(choiceList);
                                        questionList.set(questionIndex, question);
                                        index++;
                                    }
                                }
                            }
                        }

                        // UI and fragment state are touched only on the main thread.
                        // requireActivity throws if the fragment has been detached by the time the
                        // upload returns (the activity made again, as on rotation), so the data is
                        // still saved but nothing navigates then.
                        mContext.runOnUiThread(() -> {
                            mContext.hideProgressDialog();
                            try {
                                MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION_COUNT, questionList.size());
                                MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION, getQuestionJSON());
                                if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                                    MessagingApp.getApplication().getAppSurveyData().put("questionnaire_title", streamAdapter.getQuestionTitle().trim());
                                } else {
                                    MessagingApp.getApplication().getAppSurveyData().put("questionnaire_title", adapter.getQuestionTitle().trim());
                                }
                                if (!isAdded()) {
                                    return;
                                }
                                if (goLast) {
                                    ((SurveyCreatorActivity)requireActivity()).goLast(submit);
                                }
                                else {
                                    // Used only on the one-step path; the goLast path does not
                                    // call it.
                                    showTokenBalance(false, false);
                                    ((SurveyCreatorActivity) requireActivity()).next();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Console.showSnackBar(mContext, getString(R.string.unknown_error), 6, true, null, null);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        // The models keep their parts when the upload fails, so a retry sends all
                        // of them again.
                        mContext.runOnUiThread(() -> {
                            mContext.hideProgressDialog();
                            Console.showSnackBar(mContext, message, 6, true, null, null);
                        });
                    }
                }));
            } else {
                // The same three writes as in the upload path, done directly because there is
                // nothing to wait for.
                MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION_COUNT, questionList.size());
                MessagingApp.getApplication().getAppSurveyData().put(Constants.QUESTION, getQuestionJSON());
                if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                    MessagingApp.getApplication().getAppSurveyData().put("questionnaire_title", streamAdapter.getQuestionTitle().trim());
                } else {
                    MessagingApp.getApplication().getAppSurveyData().put("questionnaire_title", adapter.getQuestionTitle().trim());
                }
                if (goLast) {
                    ((SurveyCreatorActivity)requireActivity()).goLast(submit);
                }
                else {
                    showTokenBalance(false, false);
                    ((SurveyCreatorActivity) requireActivity()).next();
                }
            }
        } catch (JSONException e) {
            // Reached when a put fails before any navigation, so the user stays on this step and
            // sees a generic error.
            e.printStackTrace();
            Console.showSnackBar(mContext, getString(R.string.unknown_error), 6, true, null, null);
        }
    }

    /**
     * Null entries are skipped here, while QUESTION_COUNT is written from questionList.size(),
     * which still counts them.
     */
    private JSONArray getQuestionJSON() {
        JSONArray questionArray = new JSONArray();
        for (QuestionModel question : questionList) {
            if (question != null) {
                questionArray.put(question.toJSON());
            }
        }

        return questionArray;
    }

    /**
     * Writes each part's bytes to a cache file, posts them all as the multipart array mediaParts
     * together with the user identifiers, and passes the server's parts JSON text to
     * listener.onSuccess. Every error path ends in listener.onFailure.
     */
    private void uploadPart(final ArrayList<Parts> parts,
                                  final OptPollingResponseListener listener) {
        AsyncHttpClient httpClient;
        // Off the main thread, the synchronous client makes the request finish and the handler run
        // inside the current executor task. On the main thread, the asynchronous client is used
        // instead.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            httpClient = CACompatActivity.getSyncHttpClient3();
        } else {
            httpClient = CACompatActivity.getAsyncHttpClient3();
        }

        RequestParams params = new RequestParams();

        ContactsDatabase db = new ContactsDatabase(mContext);
        int selfID = db.getMyActiveUserID();
        // A value of -1 means there is no active user. The call fails before any file is written
        // or any request is sent.
        if (selfID == -1) {
            listener.onFailure("Database not available");
            return;
        }

        params.put("userID", selfID);
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        File[] files = new File[parts.size()];
        for (Parts part : parts) {
            // The file name comes from the part's name, so two parts with the same name share one
            // cache file, and the later write replaces the earlier one's bytes.
            final File sendFile = new File(mContext.getCacheDir(), part.getPartName());
            try (FileOutputStream stream = new FileOutputStream(sendFile)) {
                stream.write(part.getMediaPart());
            } catch (IOException ex) {
                // A write error is only logged, and the file is still added, so it may be empty.
                // If the file could not be created at all, the put below throws
                // FileNotFoundException instead.
                Log.d(TAG, "Error writing send file", ex);
            }
            // The file's slot matches the part's position in parts, which keeps the files in the
            // order that onSuccess in saveData depends on.
            files[parts.indexOf(part)] = sendFile;
        }

        try {
            // RequestParams.put with a File array throws FileNotFoundException when any of the
            // files does not exist.
            params.put("mediaParts", files);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            listener.onFailure("File not found");
            return;
        }
        params.setForceMultipartEntityContentType(true);

        httpClient.setConnectTimeout(CACompatActivity.mConnectTimeout);
        httpClient.setResponseTimeout(CACompatActivity.mResponseTimeout);

        httpClient.post(QuickCommonAPIs.UPLOAD_PARTS_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String jsonString = new String(bytes, StandardCharsets.UTF_8);

                    JSONObject obj = new JSONObject(jsonString);
                    // The response must contain state, message, data and an integer errorCode.
                    // errorCode is only read, never used, but a missing or non-integer value still
                    // throws and ends in listener.onFailure.
                    String status = obj.getString("state");
                    String message = obj.getString("message");
                    String data = obj.getString("data");
                    obj.getInt("errorCode");

                    if (status.equals("Success")) {
                        Log.d(TAG, "Upload Parts: " + message);

                        // data holds JSON as a string, so it is parsed a second time to reach
                        // parts.
                        JSONObject dataObj = new JSONObject(data);
                        String serverParts = dataObj.optString("parts");

                        listener.onSuccess(serverParts);
                    } else if (status.equals("Fail")) {
                        listener.onFailure(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    listener.onFailure(e.getMessage());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Network errors and non-2xx responses end up here and pass on the throwable's
                // message.
                listener.onFailure(throwable.getMessage());
            }
        });
    }

    /**
     * Returns false at the first problem it finds. Every question needs non-empty text, and the
     * title must not be blank. Free-form questions skip the choice checks. Every choice needs
     * text, and a URL or phone action must hold a valid URL or number. For QUIZ, every question
     * also needs a correct answer.
     */
    private boolean validateQuestions() {
        int size = questionList.size();
        // One flag per question, indexed by questionList.indexOf. For example, with three quiz
        // questions where only the first and third have a correct answer, flag 1 stays false and
        // the final loop rejects the list.
        boolean[] isQuizQuestionValidList = new boolean[size];
        for (QuestionModel question : questionList) {
            if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
                if (TextUtils.isEmpty(streamAdapter.getQuestionTitle().trim()) || question.getQuestionText() == null || question.getQuestionText().length() < 1) {
                    return false;
                }
            }
            else {
                if (TextUtils.isEmpty(adapter.getQuestionTitle().trim()) || question.getQuestionText() == null || question.getQuestionText().length() < 1) {
                    return false;
                }
            }

            // For a free-form quiz question, a non-blank textCorrectAnswer is what counts as the
            // correct answer.
            if (question.getQuestionType().equals(QuestionModel.FREE_FORM)) {
                if (pollType.equals(Constants.PollType.QUIZ)) {
                    if (question.textCorrectAnswer != null && !TextUtils.isEmpty(question.textCorrectAnswer.trim())) {
                        isQuizQuestionValidList[questionList.indexOf(question)] = true;
                    }
                }
                continue;
            }

            // When multiChoiceAnswers is null, no choice checks run and a quiz flag can only come
            // from the free-form branch.
            if (question.multiChoiceAnswers != null) {
                ArrayList<ChoiceAnswerModel> choiceList = question.getMultichoiceAnswers();
                for (ChoiceAnswerModel answerChoice : choiceList) {
                    if (answerChoice == null || answerChoice.getAnswerChoiceText() == null || answerChoice.getAnswerChoiceText().length() < 1) {
                        return false;
                    }

                    if (!answerChoice.getActionType().equals(MultiChoiceAdapter.ActionType.noneAction)) {
                        if (answerChoice.getActionType().equals(MultiChoiceAdapter.ActionType.urlAction)) {
                            if (!URLUtil.isValidUrl(answerChoice.getActionData())) {
                                Console.toastThemed(getString(R.string.error_not_valid_url), true, Toast.LENGTH_LONG);
                                return false;
                            }
                        }
                        else if (answerChoice.getActionType().equals(MultiChoiceAdapter.ActionType.composerAction) || answerChoice.getActionType().equals(MultiChoiceAdapter.ActionType.dialerAction)) {
                            String userInputPhone = answerChoice.getActionData();

                            try {
                                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                                // The device country code is the default region, so a number
                                // entered without an international prefix is read as a number of
                                // the device's country.
                                Phonenumber.PhoneNumber parsedNumber = phoneUtil.parse(userInputPhone, MessagingApp.getApplication().getDeviceCountryCode());
                                boolean isValidNumber = phoneUtil.isValidNumber(parsedNumber);
                                if (!isValidNumber) {
                                    Console.toastThemed(getString(R.string.error_not_valid_phone_number), true, Toast.LENGTH_LONG);
                                    return false;
                                }
                            } catch (NumberParseException e) {
                                e.printStackTrace();
                                Console.toastThemed(getString(R.string.error_not_valid_phone_number), true, Toast.LENGTH_LONG);
                                return false;
                            }
                        }
                    }

                    // A single choice marked correct is enough to make its question valid.
                    if (pollType.equals(Constants.PollType.QUIZ) && answerChoice.isCorrectQuizAnswer()) {
                        isQuizQuestionValidList[questionList.indexOf(question)] = true;
                    }
                }
            }
        }

        if (pollType.equals(Constants.PollType.QUIZ)) {
            for(int i = 0; i < size; i++) {
                if (!isQuizQuestionValidList[i]) {
                    Console.toastThemed(getString(R.string.error_quiz_without_right_answe), true, Toast.LENGTH_LONG);
                    // QUIZ is never AD_CAMPAIGN, so QuestionAdapter is the adapter that was
                    // created here.
                    adapter.showError();
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are forwarded only to the adapter that matches pollType.
        if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            streamAdapter.onActivityResult(requestCode, resultCode, data);
        }
        else {
            adapter.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates like next and fast-forward, then saves with goLast and submit both true, so
     * SurveyCreatorActivity.goLast is asked to submit.
     */
    public void quickPost() {
        if (validateQuestions()) {
            KeyboardUtils.hide(getActivity());
            saveData(true,true);
        } else {
            Snackbar.make(recyclerView, getString(R.string.enter_all_fields), Snackbar.LENGTH_SHORT).show();
        }
    }
}

package com.zenrilor.surveyui.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.interfaces.MultichoiceUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * The editable choices of one multiple-choice question while a poll is created: a text field per
 * choice, a delete button, the "right answer" box in quizzes and an optional picture per choice
 * picked from the gallery. Edits go straight into the caller's list; the listener hears of every
 * edit and removal. ActionType is what tapping a choice does for the respondent (ad campaigns).
 */
public class MultiChoiceAdapter extends RecyclerView.Adapter<MultiChoiceAdapter.MyViewHolder> {

    /**
     * Stored and sent by name (for example "urlAction"), so the constants keep these names.
     */
    public enum ActionType {
        noneAction,
        urlAction,
        composerAction,
        dialerAction
    }

    /**
     * A multiple-choice question keeps at least this many choices.
     */
    private static final int MINIMUM_CHOICES = 2;

    private final Context context;
    private final boolean isQuiz;
    private final ArrayList<ChoiceAnswerModel> multiChoiceList;
    private final MultichoiceUpdatesListener multichoiceUpdatesListener;
    /**
     * Set by showError: from then on every empty choice is marked until it is filled.
     */
    private boolean showError = false;
    /**
     * The choice whose picture the gallery is picking, or -1.
     */
    private int picturePosition = -1;

    /**
     * The context must be the Activity hosting the list: the gallery is started from it.
     */
    public MultiChoiceAdapter(Context context, boolean isQuiz, ArrayList<ChoiceAnswerModel> multiChoiceList,
                              MultichoiceUpdatesListener multichoiceUpdatesListener) {
        this.context = context;
        this.isQuiz = isQuiz;
        this.multiChoiceList = multiChoiceList;
        this.multichoiceUpdatesListener = multichoiceUpdatesListener;
    }

    @Override
    public int getItemCount() {
        return multiChoiceList.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.model_multiple_choice, parent, false);
        final MyViewHolder holder = new MyViewHolder(itemView);

        // One watcher per holder; it writes to whatever choice the holder shows when the text
        // changes. The tag is set while bind fills the field, so that fill is not an edit.
        holder.choiceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int position = holder.getAdapterPosition();
                if (holder.choiceText.getTag() != null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                multiChoiceList.get(position).setAnswerChoiceText(s.toString());
                if (showError) {
                    holder.choiceText.setError(s.toString().trim().isEmpty()
                            ? context.getString(R.string.enter_all_fields) : null);
                }
                if (multichoiceUpdatesListener != null) {
                    multichoiceUpdatesListener.modifiedItem(position);
                }
            }
        });

        holder.deleteChoice.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (multiChoiceList.size() > MINIMUM_CHOICES) {
                multiChoiceList.remove(position);
                notifyItemRemoved(position);
                if (multichoiceUpdatesListener != null) {
                    multichoiceUpdatesListener.removeItem(position);
                }
            } else {
                Console.toastThemed(context.getString(R.string.at_least_two_choices), true, Toast.LENGTH_LONG);
            }
        });

        // A quiz question has one right answer: ticking a choice unticks the others.
        holder.correctAnswer.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            boolean correct = holder.correctAnswer.isChecked();
            for (int i = 0; i < multiChoiceList.size(); i++) {
                multiChoiceList.get(i).setCorrectQuizAnswer(correct && i == position);
            }
            notifyDataSetChanged();
        });

        View.OnClickListener pickPicture = v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                callGallery(position);
            }
        };
        holder.pictureButton.setOnClickListener(pickPicture);
        holder.pictureChoice.setOnClickListener(pickPicture);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ChoiceAnswerModel choice = multiChoiceList.get(position);

        holder.choiceText.setTag("binding");
        holder.choiceText.setText(choice.getAnswerChoiceText());
        holder.choiceText.setTag(null);
        holder.choiceText.setHint(context.getString(R.string.response_choice_hint, position + 1));
        holder.choiceText.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        holder.choiceText.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGround());
        holder.choiceText.setError(showError && TextUtils.isEmpty(choice.getAnswerChoiceText() == null
                ? null : choice.getAnswerChoiceText().trim())
                ? context.getString(R.string.enter_all_fields) : null);

        holder.deleteChoice.getDrawable()
                .setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        holder.correctAnswer.setVisibility(isQuiz ? View.VISIBLE : View.GONE);
        holder.correctAnswer.setChecked(isQuiz && choice.isCorrectQuizAnswer());

        if (picturesAllowed()) {
            holder.pictureButton.getDrawable()
                    .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            if (choice.isHasPictureInChoice() && !TextUtils.isEmpty(choice.getPictureInChoiceUrl())) {
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(context, 10, 0))
                        .override(150, 150)
                        .placeholder(R.drawable.ic_refresh_black_24dp)
                        .error(R.drawable.ic_menu_gallery);
                Glide.with(context)
                        .load(choice.getPictureInChoiceUrl())
                        .apply(requestOptions)
                        .into(holder.pictureChoice);
                holder.pictureChoice.setVisibility(View.VISIBLE);
                holder.pictureButton.setVisibility(View.GONE);
            } else {
                holder.pictureChoice.setImageDrawable(null);
                holder.pictureChoice.setVisibility(View.GONE);
                holder.pictureButton.setVisibility(View.VISIBLE);
            }
        } else {
            // The question editor drops choice pictures for these poll types.
            holder.pictureChoice.setVisibility(View.GONE);
            holder.pictureButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks every choice that is still empty, now and at later binds, so the user sees what to
     * fill in.
     */
    public void showError() {
        showError = true;
        notifyDataSetChanged();
    }

    /**
     * Takes the gallery result for a choice picture. Returns true when the result was for this
     * adapter and a picture was attached.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE_2) {
            return false;
        }
        int position = picturePosition;
        picturePosition = -1;
        if (resultCode == Activity.RESULT_CANCELED) {
            Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, Toast.LENGTH_LONG);
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null
                || position < 0 || position >= multiChoiceList.size()) {
            Console.toastThemed(context.getString(R.string.failed_capture_image), true, Toast.LENGTH_LONG);
            return false;
        }
        return onContentAdded(position, data.getData());
    }

    /**
     * Choices carry pictures except in chat-bot polls and ad campaigns.
     */
    private boolean picturesAllowed() {
        Constants.PollType pollType;
        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            return true;
        }
        return !Constants.PollType.CHAT_BOT.equals(pollType) && !Constants.PollType.AD_CAMPAIGN.equals(pollType);
    }

    /**
     * Opens the system picker for one image; the result comes back through the activity to
     * onActivityResult.
     */
    private void callGallery(int position) {
        Permissions permissions = new Permissions((Activity) context);
        if (!permissions.hasPermissionForExternalStorage()) {
            permissions.requestPermissionForExternalStorage();
            return;
        }
        picturePosition = position;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            ((Activity) context).startActivityForResult(intent,
                    com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE_2);
        } catch (ActivityNotFoundException e) {
            picturePosition = -1;
            Console.toastThemed(context.getString(R.string.attachment_app_not_found), true, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads the picked picture into a part on the choice (uploaded when the poll is saved) and
     * shows it. An empty or unreadable picture leaves the choice as it was.
     */
    private boolean onContentAdded(int position, Uri uri) {
        Content content = ContentUtils.getContentFromUri(uri);
        try {
            if (content.getContentSize() == 0) {
                return false;
            }
            byte[] messageData;
            try {
                messageData = content.getData();
            } catch (OutOfMemoryError e) {
                Console.toastThemed(context.getString(R.string.data_memory_failure), true, Toast.LENGTH_SHORT);
                return false;
            } catch (IOException e) {
                messageData = null;
            }
            if (messageData == null || messageData.length == 0) {
                Console.toastThemed(context.getString(R.string.error_processing_data), true, Toast.LENGTH_SHORT);
                return false;
            }
            Parts part = new Parts();
            part.setMediaPart(messageData);
            if (content.getDisplayName() != null) {
                part.setPartName(content.getDisplayName());
            } else {
                part.setPartName(content.getType().split("/")[0] + "_" + System.currentTimeMillis());
            }
            part.setPartType(content.getType());

            ChoiceAnswerModel choice = multiChoiceList.get(position);
            choice.setPart(part);
            choice.setHasPictureInChoice(true);
            // Shown from the device until the upload replaces it with the server's address.
            choice.setPictureInChoiceUrl(uri.toString());
            notifyItemChanged(position);
            if (multichoiceUpdatesListener != null) {
                multichoiceUpdatesListener.modifiedItem(position);
            }
            return true;
        } finally {
            content.close();
        }
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        MAEditText choiceText;
        AppCompatImageView deleteChoice;
        AppCompatCheckBox correctAnswer;
        ImageButton pictureButton;
        AppCompatImageView pictureChoice;

        MyViewHolder(View itemView) {
            super(itemView);
            choiceText = itemView.findViewById(R.id.choice_text);
            deleteChoice = itemView.findViewById(R.id.delete_choice);
            correctAnswer = itemView.findViewById(R.id.correct_answer);
            pictureButton = itemView.findViewById(R.id.choice_picture_button);
            pictureChoice = itemView.findViewById(R.id.choice_picture);
        }
    }
}

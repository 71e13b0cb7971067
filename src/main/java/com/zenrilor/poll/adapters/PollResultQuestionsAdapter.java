/*
 * Shows a poll result's questions as a scrolling list, one row per question, and opens a paged
 * detail screen when a row is tapped. The constructor takes the question list, result type and
 * whole PollResult from one object. onBindViewHolder then fills each recycled row with a title, an
 * optional question picture and a fresh set of answer views, all styled from the current theme
 * color. Tapping a picture writes its current drawable to a cached file and opens a full-screen
 * viewer. Tapping a row, unless the poll is moderating, passes the row position, result type and
 * poll result to PollResultQuestionsPagerActivity.
 */
package com.zenrilor.poll.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.crushh.constants.CrushhConstants;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.poll.activities.PollResultQuestionsPagerActivity;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.PollResult;
import com.zenrilor.poll.models.QuestionsItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;

public class PollResultQuestionsAdapter extends RecyclerView.Adapter<PollResultQuestionsAdapter.ViewHolder> {

    /**
     * One row per element; the position passed to onBindViewHolder indexes this list directly.
     */
    private ArrayList<QuestionsItem> mArrayList;
    private String resultType;
    private Context mContext;
    /**
     * Kept whole so a row tap can check getIsModerating and hand the complete result to the pager
     * screen.
     */
    private PollResult mPollResult;


    public PollResultQuestionsAdapter(Context context, PollResult pollResult) {
        this.mContext = context;
        this.mArrayList = pollResult.getQuestions();
        this.resultType = pollResult.getResultType();
        this.mPollResult = pollResult;
    }


    @NonNull
    @Override
    public PollResultQuestionsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_question, parent, false);
        return new PollResultQuestionsAdapter.ViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final PollResultQuestionsAdapter.ViewHolder holder, int position) {
        // Captured for the row click, so the pager receives the position this row had when it was
        // bound.
        final int pos = position;
        QuestionsItem questionItem = mArrayList.get(position);
        // The theme color is darkened by ColorUtils.doubleDarken, turned into a string and parsed
        // back to an int. When isDark is true for that value, the theme_dark_* text colors are
        // used, and theme_light_* otherwise, for the title and the answers alike.
        String themeColor = ThemeManager.getColorString(ColorUtils.doubleDarken(ThemeManager.getColor()));
        //geting the theme color brightness
        boolean themeColorLuminance = ColorUtils.isDark(Color.parseColor(themeColor));
        // Numbers questions from 1: position 2 with the text "Color?" shows "Q3. Color?".
        holder.tvTitle.setText("Q" + (position + 1) + ". " + questionItem.getQuestionText());
        holder.tvTitle.setTextColor(mContext.getResources().getColor(themeColorLuminance ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary));
        String questionType = questionItem.getQuestionType();

//add the picture of the question.
        if (questionItem.isHasQuestionPicture()) {
            holder.pictureQuestion.setVisibility(View.VISIBLE);
            String questionPictureUrl = questionItem.getQuestionPictureUrl();
            // The image is loaded and made clickable only when the URL is non-null and non-empty;
            // otherwise the view is hidden, so a recycled row shows no earlier picture.
            if(questionPictureUrl!= null && !questionPictureUrl.isEmpty()) {
                // Centre-cropped, rounded by RoundedCornersTransformation and resized to 500 by
                // 500, with a refresh icon while loading and a gallery icon if the load fails.
                RequestOptions options = new RequestOptions()
                        .centerCrop().
                                transform(new RoundedCornersTransformation(mContext, 10, 0))
                        .override(500, 500)
                        .placeholder(R.drawable.ic_refresh_black_24dp)
                        .error(R.drawable.ic_menu_gallery);
                Glide.with(mContext)
                        .load(questionPictureUrl)
                        .apply(options)
                        .into(holder.pictureQuestion);

                holder.pictureQuestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Whatever drawable is showing at tap time (the loaded picture, the
                        // placeholder or the error icon) is turned into a bitmap and cached as a
                        // file. When caching returns null, the tap does nothing.
                        File file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(holder.pictureQuestion.getDrawable()), "temp");
                        if (file != null) {
                            Intent intent = new Intent(holder.pictureQuestion.getContext(), FullscreenViewer.class);
                            intent.setDataAndType(Uri.fromFile(file), "image/jpg");
                            intent.putExtra("delete_content", true);
                            // ActivityNotFoundException is caught, so the tap shows a short toast
                            // instead of ending the app.
                            try {
                                holder.pictureQuestion.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            } else {
                holder.pictureQuestion.setVisibility(View.GONE);
            }
        } else {
            holder.pictureQuestion.setVisibility(View.GONE);
        }


        // Recycled rows still hold the answer views of their last question; clearing first keeps
        // answers from piling up across binds.
        holder.llAnswers.removeAllViews();
        // The three choice types list their choices; every other question type gets one free-text
        // line instead.
        if ("choice".equals(questionType) || CrushhConstants.MULTIPLE_CHOICE.equals(questionType) || CrushhConstants.DROP_DOWN_LIST.equals(questionType)) {
            // A null or empty choice list adds no answer views, leaving only the title and any
            // picture.
            if (questionItem.getChoices() != null && questionItem.getChoices().size() > 0) {
                ArrayList<ChoicesItem> choicesList = questionItem.getChoices();
                // Sorts the list returned by getChoices by choiceOrder through
                // ChoicesItem.compareTo, so the labels follow that order. For example, orders 3,
                // 1, 2 come out as A1 for order 1, A2 for order 2 and A3 for order 3.
                Collections.sort(choicesList);
                for (int i = 0; i < choicesList.size(); i++) {
                    ChoicesItem choiceItem = choicesList.get(i);
                    CATextView tvChoice = new CATextView(mContext);
                    tvChoice.setText("A" + (i + 1) + " - " + choiceItem.getChoiceText());
                    tvChoice.setType(2);
                    Resources res = mContext.getResources();
                    tvChoice.setTextColor(themeColorLuminance ? res.getColor(R.color.theme_dark_text_secondary) : res.getColor(R.color.theme_light_text_secondary));
                    int dimension = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
                    tvChoice.setPadding(0, dimension, 0, dimension);
                    holder.llAnswers.addView(tvChoice);

                    // A choice picture is added right under its text, but only when the flag is
                    // set and the URL is non-null and non-empty; otherwise the text stands alone.
                    if (choiceItem.isHasChoicePicture()) {
                        String choicePictureUrl = choiceItem.getChoicePictureUrl();
                        if(choicePictureUrl!= null && !choicePictureUrl.isEmpty()) {
                            final AppCompatImageView imageView = new AppCompatImageView(mContext);
                            RequestOptions options = new RequestOptions()
                                    .centerCrop().override(500, 500)
                                    .transform(new RoundedCornersTransformation(mContext, 10, 0))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery);
                            Glide.with(mContext)
                                    .load(choicePictureUrl)
                                    .apply(options)
                                    .into(imageView);

                            // Same flow as the question picture, but caching this choice's own
                            // drawable; the viewer is started from the question picture view's
                            // context.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    File file = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(imageView.getDrawable()), "temp");
                                    if (file != null) {
                                        Intent intent = new Intent(holder.pictureQuestion.getContext(), FullscreenViewer.class);
                                        intent.setDataAndType(Uri.fromFile(file), "image/jpg");
                                        intent.putExtra("delete_content", true);
                                        try {
                                            holder.pictureQuestion.getContext().startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });

                            // The size is 250 by 250 raw pixels, not dp, centred within the answer
                            // layout.
                            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(250, 250);
                            buttonLayoutParams.gravity = Gravity.CENTER;
                            holder.llAnswers.addView(imageView,buttonLayoutParams);
                        }
                    }
                }
            }
        } else {
            // Non-choice questions get one fixed line, "A  - " followed by the free_text string,
            // styled and padded like a choice line.
            CATextView tvChoice = new CATextView(mContext);
            tvChoice.setText("A " + " - " + mContext.getString(R.string.free_text));
            tvChoice.setType(2);
            tvChoice.setTextColor(themeColorLuminance ? mContext.getResources().getColor(R.color.theme_dark_text_secondary) : mContext.getResources().getColor(R.color.theme_light_text_secondary));
            int dimension = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);
            tvChoice.setPadding(0, dimension, 0, dimension);
            holder.llAnswers.addView(tvChoice);


        }

        // Ripple drawables exist from API 21. Older devices get a shape drawable sized from the
        // row's current width and height, which are zero before the row is first laid out.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            holder.itemView.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        } else {
            holder.itemView.setBackground(ThemeManager.getPressedColorShapeDrawableButton(holder.itemView.getWidth(), holder.itemView.getHeight()));
        }

        // Only polls not under moderation get a row click that opens the pager.
        if (!mPollResult.getIsModerating()) {
            holder.itemView.setOnClickListener((View v) -> {
                Intent intent = new Intent(mContext, PollResultQuestionsPagerActivity.class);
                intent.putExtra("position", pos);
                intent.putExtra("result_type", resultType);
                // The result goes to the pager as JSON under poll_result in the app-wide poll
                // data. Only if that put throws does the object travel in the intent instead, and
                // the activity starts either way.
                String pollResultString = new Gson().toJson(mPollResult, PollResult.class);
                try {
                    MessagingApp.getApplication().getAppPollResultData().put("poll_result", pollResultString);
                } catch (JSONException | JsonSyntaxException e) {
                    e.printStackTrace();
                    intent.putExtra("poll_result", mPollResult);
                }
                mContext.startActivity(intent);
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null question list counts as zero rows, so onBindViewHolder is never reached for it.
        return mArrayList != null ? mArrayList.size() : 0;
    }

    /**
     * Looks up the views of item_question once per inflated row, so later binds reuse them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View root;
        CATextView tvTitle;
        LinearLayout llAnswers;

        AppCompatImageView pictureQuestion;


        ViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.question_root);
            tvTitle = itemView.findViewById(R.id.tv_title);
            pictureQuestion = itemView.findViewById(R.id.picturePollQuestion);
            llAnswers = itemView.findViewById(R.id.ll_answers);
        }
    }
}

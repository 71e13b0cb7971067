/*
 * Shows one poll question's results as a RecyclerView list whose row 0 is a fixed header and whose
 * other rows are either the question's choices, sorted by falling vote count, or its free-text
 * answers, chosen by whether the question type is "choice". Binding maps adapter position p to
 * data index p - 1, themes each row, and gives the ViewHolder the item and listener it forwards
 * taps to. Selection lives both in each item's own selected flag and in two lists of selected
 * choices and text answers. Either list being non-empty means multi-select mode, which changes row
 * backgrounds and turns off the respondent-list shortcut. Selection changes go to an optional
 * MultiSelectListener as added or removed ids, plus a state change when a list gains its first
 * item or loses its last.
 */
package com.zenrilor.poll.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.interfaces.OnVeryLongClickListener;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.QuestionsItem;
import com.zenrilor.poll.models.TextAnswersItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PollChoiceAnswersAdapter extends RecyclerView.Adapter<PollChoiceAnswersAdapter.ViewHolder> {
    private CACompatActivity mContext;
    private QuestionsItem mQuestionsItem;
    protected ItemClickListener<ChoicesItem> mItemClickListener;
    protected TextAnswerClickListener<TextAnswersItem> mTextAnswerClickListener;
    /**
     * Compared case-insensitively with "detailed"; only then are respondent-list shortcuts
     * attached. It must not be null, since equalsIgnoreCase is called on it.
     */
    private String mResultType;
    /**
     * Together with mBidType this decides whether a row tap opens respondents: a "general" bid
     * type always qualifies, any other only once a winner is awarded.
     */
    private final boolean mWinnerAwarded;
    private final String mBidType;
    private int mPollId;
    /**
     * Holds whatever getChoices returned. It is sorted in place and indexed by position - 1 when
     * binding, so sorting and row order must stay in step.
     */
    private ArrayList<ChoicesItem> arrayListChoices;
    /**
     * A non-empty selectedItems or selectedTextItems means multi-select mode. Each list is kept
     * alongside every item's own isSelected flag, which is what binding reads for the background.
     */
    private ArrayList<ChoicesItem> selectedItems = new ArrayList<>();
    private ArrayList<TextAnswersItem> selectedTextItems = new ArrayList<>();

    /**
     * Optional: every call site checks it for null before firing events.
     */
    protected MultiSelectListener mMultiSelectListener;

    /**
     * Sorts choices by descending count, so the most-voted choice is row 1, just below the header;
     * counts 3, 7, 5 become 7, 5, 3. Collections.sort is stable, so tied counts keep their earlier
     * order. A null choice list is skipped and later counts as zero rows.
     */
    public PollChoiceAnswersAdapter(CACompatActivity context, QuestionsItem questionsItem, String resultType, boolean winnerAwarded, String bidType, int pollId) {
        this.mContext = context;
        this.mQuestionsItem = questionsItem;
        this.mResultType = resultType;
        this.mWinnerAwarded = winnerAwarded;
        this.mBidType = bidType;
        this.mPollId = pollId;
        arrayListChoices = questionsItem.getChoices();

        if (arrayListChoices != null) {
            Collections.sort(arrayListChoices, (o1, o2) -> Integer.compare(o2.getChoiceCount(), o1.getChoiceCount()));
        }
    }

    public void setMultiSelectListener(MultiSelectListener multiSelectListener) {
        this.mMultiSelectListener = multiSelectListener;
    }

    /**
     * Listeners are copied into holders only while binding, so one set after rows are bound takes
     * effect when those rows rebind.
     */
    public void setItemClickListener(ItemClickListener<ChoicesItem> listener) {
        this.mItemClickListener = listener;
    }

    public void setTextAnswerClickListener(TextAnswerClickListener<TextAnswersItem> listener) {
        this.mTextAnswerClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row, header included, uses this one layout; there are no separate view types.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choice_answers, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Position 0 is always the header; any other position reads index position - 1 from the sorted
     * choices or from the text answers. The header branch also clears the row-level listeners a
     * data row may have set.
     */
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        if (position == 0) {
            //Header
            setTypeface(holder.tvAnswerNo, 0);
            setTypeface(holder.tvAnswerText, 0);
            setTypeface(holder.tvAnswerCount, 0);
            setTypeface(holder.tvAnswerPercent, 0);
            holder.tvAnswerNo.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            holder.tvAnswerText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            holder.tvAnswerCount.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            holder.tvAnswerPercent.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

            holder.tvAnswerNo.setText("Q");
            holder.tvAnswerText.setText(mContext.getString(R.string.lbl_choices));
            holder.tvAnswerCount.setText(mContext.getString(R.string.lbl_count));
            holder.tvAnswerPercent.setText("%");
            holder.mView.setBackgroundColor(getBackgroundColor());

            // Of the three callbacks, the tap and plain long-press ones do nothing; only the very
            // long press acts, opening PollRespondentsActivity for the whole question without
            // setting a choice position.
            if (mResultType.equalsIgnoreCase("detailed")){
                ViewUtil.setOnVeryLongClickListener(holder.tvAnswerText, new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }, new OnVeryLongClickListener() {
                    @Override
                    public void onVeryLongClick(View v) {
                        Intent intent = new Intent(mContext, PollRespondentsActivity.class);
                        intent.putExtra("question_item", mQuestionsItem);
                        intent.putExtra("poll_id", mPollId);
                        mContext.startActivity(intent);
                    }
                });
            }
            // The header may be bound to a holder recycled from a data row, so the tap and
            // long-press listeners that row set are cleared here.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setOnLongClickListener(null);
            // INVISIBLE keeps the indicator's space in the layout, while GONE drops the picture's
            // space entirely.
            holder.winnerIndicator.setVisibility(View.INVISIBLE);
            holder.picturePollChoice.setVisibility(View.GONE);
        } else {
            // Position 3, for example, reads data index 2.
            final int newPosition = position - 1;
            // The holder itself takes taps and long presses and forwards them to whichever
            // listener and item it currently holds.
            holder.mView.setOnClickListener(holder);
            holder.mView.setOnLongClickListener(holder);
            holder.tvAnswerText.setOnTouchListener(null);
            // SRC_ATOP paints the primary text colour only where the drawable already has pixels,
            // keeping its shape.
            holder.winnerIndicator.getDrawable().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
            setTypeface(holder.tvAnswerNo, 2);
            setTypeface(holder.tvAnswerText, 2);
            setTypeface(holder.tvAnswerCount, 2);
            setTypeface(holder.tvAnswerPercent, 2);
            // Text answers keep this position-based label. Choices overwrite it with their own
            // order, which can differ from row order after sorting: a choice with order 3 and the
            // most votes shows "A3" in row 1.
            holder.tvAnswerNo.setText("A" + (position));

            if ("choice".equals(mQuestionsItem.getQuestionType())) {

                holder.mClickListener = this.mItemClickListener;
                holder.mData = arrayListChoices.get(newPosition);
                // The background set here from the selection flag is set again below, based on
                // multi-select mode.
                holder.mView.setBackgroundColor(holder.mData.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
                holder.winnerIndicator.setVisibility(holder.mData.isWinner() ? View.VISIBLE : View.INVISIBLE);

                holder.tvAnswerNo.setText("A" + arrayListChoices.get(newPosition).getChoiceOrder());


                // The picture shows only when the choice says it has one and the URL is non-empty.
                // Every path sets visibility, so a recycled holder never leaves a previous row's
                // picture showing.
                if (arrayListChoices.get(newPosition).isHasChoicePicture()) {
                    holder.picturePollChoice.setVisibility(View.VISIBLE);
                    String choicePictureUrl = arrayListChoices.get(newPosition).getChoicePictureUrl();
                    if (choicePictureUrl != null && !choicePictureUrl.isEmpty()){
                        // Center-crop, a rounded-corner transformation and a 500 by 500 size cap,
                        // with a refresh icon while loading and a gallery icon on error.
                        RequestOptions options = new RequestOptions()
                                .centerCrop()
                                .transform(new RoundedCornersTransformation(mContext, 10, 0))
                                .override(500, 500)
                                .placeholder(R.drawable.ic_refresh_black_24dp)
                                .error(R.drawable.ic_menu_gallery);
                        Glide.with(mContext)
                                .load(choicePictureUrl)
                                .apply(options)
                                .into(holder.picturePollChoice);

                        // A tap turns whatever drawable the view holds now, which may still be the
                        // placeholder, into a bitmap, caches it to a temp file and opens it full
                        // screen. If no file is made, nothing happens; if no activity is found, a
                        // toast is shown.
                        holder.picturePollChoice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bitmap myBitmap = ImageUtils.drawableToBitmap(holder.picturePollChoice.getDrawable());
                                File tmpFile = ContentUtils.createCachedFileFromBitmap(myBitmap, "temp");

                                if (tmpFile != null) {
                                    Intent intent = new Intent(holder.picturePollChoice.getContext(),
                                            FullscreenViewer.class);
                                    intent.setDataAndType(Uri.fromFile(tmpFile), "image/jpg");
                                    intent.putExtra("delete_content", true);
                                    try {
                                        holder.picturePollChoice.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } else {
                        holder.picturePollChoice.setVisibility(View.GONE);
                    }
                }
                else{
                    holder.picturePollChoice.setVisibility(View.GONE);
                }


                holder.tvAnswerText.setText(arrayListChoices.get(newPosition).getChoiceText());
                holder.tvAnswerCount.setText(arrayListChoices.get(newPosition).getChoiceCount() + "");
                // One decimal in the default locale, so 33.333 becomes "33.3%", with a
                // locale-dependent decimal separator.
                holder.tvAnswerPercent.setText(String.format("%.1f", arrayListChoices.get(newPosition).getChoicePercent()) + "%");


                // In multi-select mode only selected rows get the theme colour; outside it every
                // row gets the plain background, whatever its flag.
                if (isInMultiSelectMode()) {
                    holder.mView.setBackgroundColor(holder.mData.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
                } else {
                    holder.mView.setBackgroundColor(getBackgroundColor());
                }
            } else {
                // Every question type other than "choice", null included, lands here. The
                // text-answer list is non-null whenever a data row exists, since getItemCount
                // counted it.
                holder.mTextAnswerClickListener = this.mTextAnswerClickListener;
                holder.mTextAnswer = mQuestionsItem.getTextAnswers().get(newPosition);
                holder.mView.setBackgroundColor(holder.mTextAnswer.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
                holder.winnerIndicator.setVisibility(holder.mTextAnswer.isWinner() ? View.VISIBLE : View.INVISIBLE);

                // Only the answer text is set; count and percent cells are hidden by
                // handleVisibility.
                holder.tvAnswerText.setText(mQuestionsItem.getTextAnswers().get(newPosition).getText());

                if (isInMultiSelectMode()) {
                    holder.mView.setBackgroundColor(holder.mTextAnswer.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
                } else {
                    holder.mView.setBackgroundColor(getBackgroundColor());
                }
            }

            // Because mView is itemView, the listener set below replaces the holder as tap
            // listener, so in this mode a tap opens respondents instead of reaching
            // mClickListener; long presses still go through the holder.
            if (!isInMultiSelectMode() && mResultType.equalsIgnoreCase("detailed")){

                if (mBidType.equalsIgnoreCase("general") || (mWinnerAwarded && !mBidType.equalsIgnoreCase("general"))) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, PollRespondentsActivity.class);
                            // Stores the row's data index in the question's filter item before the
                            // question goes into the Intent; this change stays on mQuestionsItem
                            // afterwards.
                            mQuestionsItem.getFilterItem().setChoicePosition(position - 1);
                            intent.putExtra("question_item", mQuestionsItem);
                            intent.putExtra("poll_id", mPollId);
                            mContext.startActivity(intent);
                        }
                    });
                }
            }
        }

        // Runs for the header too, so its count and percent labels hide for text questions.
        handleVisibility(holder);
    }

    /**
     * Only the BALANCED theme lightens the base background; ENHANCED and every other theme darken
     * it.
     */
    private int getBackgroundColor() {
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED){
            return ColorUtils.darken(ThemeManager.getBackgroundColor());
        }
        else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED){
            return ColorUtils.lighten(ThemeManager.getBackgroundColor());
        }
        else{
            return ColorUtils.darken(ThemeManager.getBackgroundColor());
        }
    }

    private void handleVisibility(ViewHolder holder) {
        if ("choice".equals(mQuestionsItem.getQuestionType())) {
            holder.tvAnswerCount.setVisibility(View.VISIBLE);
            holder.tvAnswerPercent.setVisibility(View.VISIBLE);
        } else {
            holder.tvAnswerCount.setVisibility(View.GONE);
            holder.tvAnswerPercent.setVisibility(View.GONE);
        }
    }

    private void setTypeface(CATextView textView, int type) {
        textView.setType(type);
    }

    @Override
    public int getItemCount() {
        // Data rows plus one header: 4 choices give 5 rows, and a null or empty list gives the
        // header alone.
        int count = 0;
        count = "choice".equals(mQuestionsItem.getQuestionType())
                ? (arrayListChoices == null ? 0 : arrayListChoices.size())
                : (mQuestionsItem.getTextAnswers() == null ? 0 : mQuestionsItem.getTextAnswers().size());
        return count + 1;
    }

    /**
     * Replaces the question and re-sorts its choices as the constructor does. No notify method is
     * called, so rows change only when the caller or a later notify rebinds them; both selection
     * lists are left as they are.
     */
    public void setData(QuestionsItem questionsItem) {
        mQuestionsItem = questionsItem;
        arrayListChoices = questionsItem.getChoices();

        if (arrayListChoices != null) {
            Collections.sort(arrayListChoices, (o1, o2) -> Integer.compare(o2.getChoiceCount(), o1.getChoiceCount()));
        }
    }

    /**
     * Mode comes only from the list sizes, not from the items' flags.
     */
    public boolean isInMultiSelectMode(){
        return selectedItems.size() > 0 || selectedTextItems.size() > 0;
    }

    /**
     * Returns the adapter's own list, so changing it changes multi-select state directly.
     */
    public ArrayList<ChoicesItem> getSelectedItems(){
        return selectedItems;
    }

    public ArrayList<TextAnswersItem> getSelectedTextItems(){
        return selectedTextItems;
    }

    /**
     * Does nothing outside multi-select mode, so no event fires twice. It clears both lists and
     * every item's flag, fires no per-item removal events, and reports the state change only when
     * triggerEvents is true.
     */
    public void disableMultiSelectMode(boolean triggerEvents){
        if (isInMultiSelectMode()){
            selectedItems.clear();
            selectedTextItems.clear();
            if (arrayListChoices != null) {
                for (int i = 0; i < arrayListChoices.size(); i++) {
                    arrayListChoices.get(i).setSelected(false);
                }
            }
            if (mQuestionsItem.getTextAnswers() != null){
                for (int i = 0; i < mQuestionsItem.getTextAnswers().size(); i++) {
                    mQuestionsItem.getTextAnswers().get(i).setSelected(false);
                }
            }
            notifyDataSetChanged();
            if (triggerEvents && mMultiSelectListener != null){
                mMultiSelectListener.onMultiSelectStateChanged(false);
            }
        }
    }

    /**
     * Choices with id -2 or -1, or with no respondents, cannot be selected, and each case shows
     * its own themed toast: short for -2, long for the others. getRespondents must not return null
     * here.
     */
    public void toggleSelection(ChoicesItem choicesItem){
        if (choicesItem.getChoiceId() == -2) {
            Console.toastThemed(mContext.getString(R.string.option_not_elegible), true, Toast.LENGTH_SHORT);
        }
        else if (choicesItem.getChoiceId() == -1) {
            Console.toastThemed(mContext.getString(R.string.option_not_elegible_go_freeforms), true, Toast.LENGTH_LONG);
        }
        else if (choicesItem.getRespondents().size() <= 0) {
            Console.toastThemed(mContext.getString(R.string.option_not_elegible_no_votes), true, Toast.LENGTH_LONG);
        }
        else {
            if (isSelected(choicesItem)) {
                setUnselected(choicesItem);
            } else {
                setSelected(choicesItem);
            }
        }
    }

    /**
     * Text answers have no eligibility check; any of them can be toggled.
     */
    public void toggleSelection(TextAnswersItem textAnswersItem){
        if (isSelected(textAnswersItem)) {
            setUnselected(textAnswersItem);
        } else {
            setSelected(textAnswersItem);
        }
    }

    /**
     * ArrayList.remove(Object) drops the first element equal to the item. The state change looks
     * only at the text list, even if choices are still selected.
     */
    public void setUnselected(TextAnswersItem textAnswersItem){
        textAnswersItem.setSelected(false);
        selectedTextItems.remove(textAnswersItem);
        notifyDataSetChanged();
        if (mMultiSelectListener != null) {
            mMultiSelectListener.onItemRemoved(textAnswersItem.getAnswerId());
            if (selectedTextItems.size() == 0) {
                mMultiSelectListener.onMultiSelectStateChanged(false);
            }
        }
    }

    /**
     * The state turns on only when this item makes the text list's size exactly one.
     */
    public void setSelected(TextAnswersItem textAnswersItem){
        textAnswersItem.setSelected(true);
        selectedTextItems.add(textAnswersItem);
        notifyDataSetChanged();
        if (mMultiSelectListener != null) {
            mMultiSelectListener.onItemAdded(textAnswersItem.getAnswerId());
            if (selectedTextItems.size() == 1) {
                mMultiSelectListener.onMultiSelectStateChanged(true);
            }
        }
    }

    /**
     * Reads the item's own flag, not the list.
     */
    public boolean isSelected(TextAnswersItem textAnswersItem){
        return  textAnswersItem.isSelected();
    }

    /**
     * Reports the choice id, and turns the state on when this is the first selected choice.
     */
    public void setSelected(ChoicesItem choicesItem){
        choicesItem.setSelected(true);
        selectedItems.add(choicesItem);
        notifyDataSetChanged();
        if (mMultiSelectListener != null) {
            mMultiSelectListener.onItemAdded(choicesItem.getChoiceId());
            if (selectedItems.size() == 1) {
                mMultiSelectListener.onMultiSelectStateChanged(true);
            }
        }
    }

    /**
     * Selects the first eligible choice in sorted order, which is the most-voted eligible one,
     * plus the first text answer, reported with id -1 rather than its answer id. Eligibility
     * matches toggleSelection: for choices with ids -1 (count 9) and 7 (count 4, with
     * respondents), id 7 is picked. Returns true whenever either list is non-empty afterwards,
     * including items selected earlier.
     */
    public boolean setSelected(){
        boolean result = false;
        if (arrayListChoices != null) {
            for (int i = 0; i < arrayListChoices.size(); i++) {
                if (arrayListChoices.get(i).getChoiceId() != -1 && arrayListChoices.get(i).getChoiceId() != -2 && arrayListChoices.get(i).getRespondents().size() > 0) {
                    arrayListChoices.get(i).setSelected(true);
                    selectedItems.add(arrayListChoices.get(i));
                    notifyDataSetChanged();
                    if (mMultiSelectListener != null) {
                        mMultiSelectListener.onItemAdded(arrayListChoices.get(i).getChoiceId());
                        if (selectedItems.size() == 1) {
                            mMultiSelectListener.onMultiSelectStateChanged(true);
                        }
                    }
                    break;
                }
            }
        }
        if (mQuestionsItem.getTextAnswers() != null && mQuestionsItem.getTextAnswers().size() > 0){

            mQuestionsItem.getTextAnswers().get(0).setSelected(true);
            selectedTextItems.add(mQuestionsItem.getTextAnswers().get(0));
            notifyDataSetChanged();
            if (mMultiSelectListener != null) {
                mMultiSelectListener.onItemAdded(-1);
                if (selectedTextItems.size() == 1) {
                    mMultiSelectListener.onMultiSelectStateChanged(true);
                }
            }
        }
        if (selectedItems.size() != 0 || selectedTextItems.size() != 0){
            result = true;
        }
        return result;
    }

    public boolean isSelected(ChoicesItem choicesItem){
        return choicesItem.isSelected();
    }

    /**
     * Mirrors the text-answer version: the state turns off only when the choice list empties.
     */
    public void setUnselected(ChoicesItem choicesItem) {
        choicesItem.setSelected(false);
        selectedItems.remove(choicesItem);
        notifyDataSetChanged();
        if (mMultiSelectListener != null) {
            mMultiSelectListener.onItemRemoved(choicesItem.getChoiceId());
            if (selectedItems.size() == 0) {
                mMultiSelectListener.onMultiSelectStateChanged(false);
            }
        }
    }

    /**
     * Caches the row's views and holds the current item and listener for each kind; both pairs are
     * fields, so one holder can carry both across rebinds.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private View mView;
        CATextView tvAnswerNo;
        CATextView tvAnswerText;
        CATextView tvAnswerCount;
        CATextView tvAnswerPercent;
        AppCompatImageView winnerIndicator;
        AppCompatImageView picturePollChoice;

        public ItemClickListener<ChoicesItem> mClickListener;
        public TextAnswerClickListener<TextAnswersItem> mTextAnswerClickListener;

        public ChoicesItem mData;
        public TextAnswersItem mTextAnswer;

        ViewHolder(View itemView) {
            super(itemView);
            // mView is the same object as itemView, so listeners set on either replace each other.
            mView = itemView;
            winnerIndicator = itemView.findViewById(R.id.winner_indicator);
            picturePollChoice = itemView.findViewById(R.id.picturePollChoice);
            tvAnswerNo = itemView.findViewById(R.id.tv_answer_no);
            tvAnswerText = itemView.findViewById(R.id.tv_answer_text);
            tvAnswerCount = itemView.findViewById(R.id.tv_answer_count);
            tvAnswerPercent = itemView.findViewById(R.id.tv_answer_percent);
        }

        @Override
        public void onClick(View v) {
            // Forwards to every listener-and-item pair that is set, so a holder holding both calls
            // both.
            if (mClickListener != null && mData != null) {
                mClickListener.onItemClick(mData, v);
            }
            if (mTextAnswerClickListener != null && mTextAnswer != null) {
                mTextAnswerClickListener.onItemClick(mTextAnswer, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mClickListener != null && mData != null) {
                mClickListener.onItemLongClick(mData, v);
            }
            if (mTextAnswerClickListener != null && mTextAnswer != null) {
                mTextAnswerClickListener.onItemLongClick(mTextAnswer, v);
            }
            // Returning true consumes the long press, so no tap follows it.
            return true;
        }

    }

    // The type parameter shadows the model class, so the methods name the model type in full.
    public interface ItemClickListener<ChoicesItem> {
        void onItemClick(com.zenrilor.poll.models.ChoicesItem data, View view);
        void onItemLongClick(com.zenrilor.poll.models.ChoicesItem data, View view);
    }

    public interface TextAnswerClickListener<TextAnswersItem> {
        void onItemClick(com.zenrilor.poll.models.TextAnswersItem data, View view);
        void onItemLongClick(com.zenrilor.poll.models.TextAnswersItem data, View view);
    }

    /**
     * Ids passed here are choice ids, text answer ids, or -1 when setSelected() picks the first
     * text answer.
     */
    public interface MultiSelectListener {
        void onMultiSelectStateChanged(boolean isMultiSelect);
        void onItemAdded(long selectedItemId);
        void onItemRemoved(long selectedItemId);
    }
}

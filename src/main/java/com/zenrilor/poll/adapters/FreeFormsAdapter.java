/*
 * Lists poll answers in a RecyclerView, with a header at position 0 and, for "choice" questions,
 * one row per choice after it, labelled B1, B2 and so on. Other question types count only the
 * header. Each row takes its text and winner mark from the choice's first respondent, or, for the
 * "aggregate" result type, from the choice itself. Multi-select mode is tracked by selectedItems
 * together with each choice's selected flag. setSelected and setUnselected update both, redraw,
 * and report to MultiSelectListener. Outside that mode, "detailed" results can open
 * PollRespondentsActivity for the tapped row.
 */
package com.zenrilor.poll.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.poll.activities.PollRespondentsActivity;
import com.zenrilor.poll.models.ChoicesItem;
import com.zenrilor.poll.models.QuestionsItem;

import java.util.ArrayList;

public class FreeFormsAdapter extends RecyclerView.Adapter<FreeFormsAdapter.ViewHolder> {
  /**
   * Set by setItemClickListener. It is handed to a row's holder only when the result type is not
   * "aggregate".
   */
  protected ItemClickListener<ChoicesItem> mItemClickListener;
  protected MultiSelectListener mMultiSelectListener;
  private CACompatActivity mContext;
  private String mResultType;
  /**
   * Rows 1 to n show entries 0 to n-1. The list may be null, and then only the header is counted.
   */
  private ArrayList<ChoicesItem> arrayListFreeForms;
  private QuestionsItem mQuestionsItem;
  private final boolean mWinnerAwarded;
  private final String mBidType;
  private int mPollId;
  /**
   * Choices in the order they were selected. A non-empty list means multi-select mode. It is kept
   * in step with each item's own selected flag.
   */
  private ArrayList<ChoicesItem> selectedItems = new ArrayList<>();

  public FreeFormsAdapter(CACompatActivity context, ArrayList<ChoicesItem> arrayList, String resultType, QuestionsItem questionsItem, boolean winnerAwarded, String bidType, int pollId) {
    mContext = context;
    mResultType = resultType;
    arrayListFreeForms = arrayList;
    mQuestionsItem = questionsItem;
    mWinnerAwarded = winnerAwarded;
    mBidType = bidType;
    mPollId = pollId;
  }

  public void setMultiSelectListener(MultiSelectListener multiSelectListener) {
    mMultiSelectListener = multiSelectListener;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.free_forms_item, parent, false);

    return new ViewHolder(view);
  }

  public void setItemClickListener(ItemClickListener<ChoicesItem> theClickListener) {
    mItemClickListener = theClickListener;
  }

  @SuppressLint({"SetTextI18n", "DefaultLocale"})
  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {

    // The header row resets typeface, colors, click listener and winner mark, because a recycled
    // holder may have shown an item row before.
    if (position == 0) {
      setTypeface(holder.tvAnswerNo, Typeface.NORMAL);
      setTypeface(holder.tvFreeForm, Typeface.NORMAL);
      holder.tvAnswerNo.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
      holder.tvFreeForm.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
      holder.tvAnswerNo.setText("Q");
      holder.tvFreeForm.setText(mContext.getString(R.string.freeform_responses));
      holder.mView.setBackgroundColor(getBackgroundColor());
      holder.itemView.setOnClickListener(null);
      holder.winnerIndicator.setVisibility(View.INVISIBLE);
    } else {
      // Rows are shifted by one for the header. For example, position 3 reads entry 2 and is
      // labelled B3.
      int index = position - 1;

      final ChoicesItem choicesItem = arrayListFreeForms.get(index);
      holder.mData = choicesItem;

      // Non-aggregate results read the first respondent, so each choice needs at least one
      // respondent here. The holder passes taps and long taps to mItemClickListener with this
      // choice.
      if (!mResultType.equalsIgnoreCase("aggregate")) {
        holder.mClickListener = mItemClickListener;
        holder.mView.setOnClickListener(holder);
        holder.mView.setOnLongClickListener(holder);
        holder.mView.setBackgroundColor(choicesItem.isSelected() ? ThemeManager.getColor() : getBackgroundColor());

        holder.winnerIndicator.setVisibility(choicesItem.getRespondents().get(0).isWinner() ? View.VISIBLE : View.INVISIBLE);

        Drawable mDrawable = holder.winnerIndicator.getDrawable();
        mDrawable.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        setTypeface(holder.tvAnswerNo, Typeface.ITALIC);
        setTypeface(holder.tvFreeForm, Typeface.ITALIC);

        holder.tvAnswerNo.setText("B" + position);
        if ("choice".equals(mQuestionsItem.getQuestionType())) {
          holder.tvFreeForm.setText(choicesItem.getRespondents().get(0).getAnswerText());
        } else {
          holder.tvFreeForm.setText(mQuestionsItem.getTextAnswers().get(index).getText());
        }
      } else {
        holder.mView.setBackgroundColor(choicesItem.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
        holder.winnerIndicator.setVisibility(choicesItem.isWinner() ? View.VISIBLE : View.INVISIBLE);
        Drawable mDrawable = holder.winnerIndicator.getDrawable();
        mDrawable.setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
        setTypeface(holder.tvAnswerNo, Typeface.ITALIC);
        setTypeface(holder.tvFreeForm, Typeface.ITALIC);

        holder.tvAnswerNo.setText("B" + position);
        if ("choice".equals(mQuestionsItem.getQuestionType())) {
          holder.tvFreeForm.setText(choicesItem.getChoiceText());
        } else {
          holder.tvFreeForm.setText(mQuestionsItem.getTextAnswers().get(index).getText());
        }
      }

      // This overrides the background set in either branch above. A row is highlighted only when
      // it is selected during multi-select, and plain otherwise.
      if (isInMultiSelectMode()) {
        holder.mView.setBackgroundColor(choicesItem.isSelected() ? ThemeManager.getColor() : getBackgroundColor());
      } else {
        holder.mView.setBackgroundColor(getBackgroundColor());
      }

      // This applies only outside multi-select and only for "detailed" results. The bid-type test
      // passes for "general", and for other bid types only once a winner is awarded. itemView is
      // mView, so this replaces the holder's click listener set above, while long taps still reach
      // the holder.
      if (!isInMultiSelectMode() && mResultType.equalsIgnoreCase("detailed") && (mBidType.equalsIgnoreCase("general") || (mWinnerAwarded && !mBidType.equalsIgnoreCase("general")))) {
        holder.itemView.setOnClickListener(view -> {
          Intent intent = new Intent(mContext, PollRespondentsActivity.class);
          // The full choices list and this choice's index in it are set on the object that cloneIt
          // returns. That object is then sent as the "question_item" extra, along with the poll
          // id.
          QuestionsItem questionsItem = mQuestionsItem.cloneIt();
          questionsItem.setChoices(arrayListFreeForms);
          questionsItem.getFilterItem().setChoicePosition(questionsItem.getChoices().indexOf(choicesItem));

          intent.putExtra("question_item", questionsItem);
          intent.putExtra("poll_id", mPollId);

          mContext.startActivity(intent);
        });
      }
    }

  }

  @Override
  public int getItemCount() {
    // For "choice" questions the count is the header plus one row per choice. Any other question
    // type, or a null list, gives only the header row.
    return "choice".equals(mQuestionsItem.getQuestionType()) ? (arrayListFreeForms == null ? 1 : 1 + arrayListFreeForms.size()) : 1;
  }

  public boolean isInMultiSelectMode() {
    return selectedItems.size() > 0;
  }

  public ArrayList<ChoicesItem> getSelectedItems() {
    return selectedItems;
  }

  /**
   * Does nothing outside multi-select. Otherwise it clears the list and every item's flag,
   * redraws, and notifies the listener only when asked to.
   */
  public void disableMultiSelectMode(boolean notifyListener) {
    if (isInMultiSelectMode()) {
      selectedItems.clear();
      if (arrayListFreeForms != null) {
        for (int i = 0; i < arrayListFreeForms.size(); i++) {
          arrayListFreeForms.get(i).setSelected(false);
        }
      }
      notifyDataSetChanged();
      if (notifyListener && mMultiSelectListener != null) {
        mMultiSelectListener.onMultiSelectStateChanged(false);
      }
    }
  }

 /**
  * Chooses the action by the item's own flag, not by whether it is in selectedItems.
  */
 public void toggleSelection(ChoicesItem item) {
    if (isSelected(item)) {
      setUnselected(item);
    } else {
      setSelected(item);
    }
  }

  /**
   * Does not check for duplicates; toggleSelection avoids them by testing the flag first. The
   * state change fires only on the first selection: selecting A and then B reports true once,
   * after A.
   */
  public void setSelected(ChoicesItem item) {
    item.setSelected(true);
    selectedItems.add(item);
    notifyDataSetChanged();
    if (mMultiSelectListener != null) {
      mMultiSelectListener.onItemAdded(item.getChoiceId());
      if (selectedItems.size() == 1) {
        mMultiSelectListener.onMultiSelectStateChanged(true);
      }
    }
  }

  /**
   *setSelected for free form
   */

  public void setSelected() {
    arrayListFreeForms.get(0).setSelected(true);
    selectedItems.add(arrayListFreeForms.get(0));
    notifyDataSetChanged();
    if (mMultiSelectListener != null) {
      mMultiSelectListener.onItemAdded(arrayListFreeForms.get(0).getChoiceId());
      if (selectedItems.size() == 1) {
        mMultiSelectListener.onMultiSelectStateChanged(true);
      }
    }
  }

  public boolean isSelected(ChoicesItem item) {
    return item.isSelected();
  }

  /**
   * Removes one occurrence. When the list becomes empty, the listener is told that multi-select
   * has ended.
   */
  public void setUnselected(ChoicesItem item) {
    item.setSelected(false);
    selectedItems.remove(item);
    notifyDataSetChanged();
    if (mMultiSelectListener != null) {
      mMultiSelectListener.onItemRemoved(item.getChoiceId());
      if (selectedItems.size() == 0) {
        mMultiSelectListener.onMultiSelectStateChanged(false);
      }
    }
  }

  /**
   * Darkens the theme background for ENHANCED and for any theme other than BALANCED. BALANCED
   * lightens it instead.
   */
  private int getBackgroundColor() {
    if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
      return ColorUtils.darken(ThemeManager.getBackgroundColor());
    } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {

      return ColorUtils.lighten(ThemeManager.getBackgroundColor());

    } else {
      return ColorUtils.darken(ThemeManager.getBackgroundColor());
    }

  }

  private void setTypeface(CATextView textView, int textTypeVal) {
    textView.setType(textTypeVal);
  }

  /**
   * The type parameter is named ChoicesItem and hides the imported class inside this interface, so
   * the methods spell out the model's full name.
   */
  public interface ItemClickListener<ChoicesItem> {
    void onItemClick(com.zenrilor.poll.models.ChoicesItem data, View view);

    void onItemLongClick(com.zenrilor.poll.models.ChoicesItem data, View view);
  }

  public interface MultiSelectListener {
    void onItemAdded(long id);

    void onItemRemoved(long id);

    void onMultiSelectStateChanged(boolean isNowMultiSelecting);
  }

  static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    CATextView tvAnswerNo;
    CATextView tvFreeForm;
    public ChoicesItem mData;
    public ItemClickListener<ChoicesItem> mClickListener;
    AppCompatImageView winnerIndicator;
    private View mView;

    ViewHolder(View itemView) {
      super(itemView);
      mView = itemView;
      winnerIndicator = itemView.findViewById(R.id.winner_indicator);
      tvAnswerNo = itemView.findViewById(R.id.text_no);
      tvFreeForm = itemView.findViewById(R.id.tv_answer_text);
    }

    @Override
    public void onClick(View view) {
      // Taps do nothing until onBindViewHolder attaches a listener, which happens only for
      // non-aggregate rows.
      if (mClickListener != null) {
        mClickListener.onItemClick(mData, view);
      }
    }

    @Override
    public boolean onLongClick(View view) {
      if (mClickListener != null) {
        mClickListener.onItemLongClick(mData, view);
      }
      // Returning true consumes the long press, so no ordinary click follows it.
      return true;
    }
  }

}

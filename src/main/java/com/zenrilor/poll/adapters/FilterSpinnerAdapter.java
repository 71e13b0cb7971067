/*
 * Backs a multi-select filter spinner whose row 0 is a header and whose other rows are checkable
 * items. Checking, unchecking or tapping an item's label edits the shared selected set, and the
 * whole set goes to the listener after each change. Tapping the header clears the selection. In
 * the dropdown, the header is relabelled with the "all" string. The dropdown rows come from
 * getView and are then restyled with theme colors and font.
 */
package com.zenrilor.poll.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.FontManager;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MASpinner;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.poll.interfaces.SpinnerOnItemSelectedListener;
import com.zenrilor.poll.models.SpinnerItem;

import java.util.HashSet;
import java.util.List;

public class FilterSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

  /**
   * Index 0 is never shown as an item because row 0 is the header. getCount still counts it, so a
   * list of size 4 gives the header plus items 1 to 3.
   */
  private List<SpinnerItem> all_items;
  /**
   * Checked items, passed whole to the listener after every change. Header taps replace it with a
   * new empty set rather than clearing the set that was passed in.
   */
  private HashSet<SpinnerItem> selected_items;
  private String headerText;
  private final SpinnerOnItemSelectedListener listener;
  private Context context;

  FilterSpinnerAdapter(Context context, String headerText, List<SpinnerItem> all_items, HashSet<SpinnerItem> selected_items, SpinnerOnItemSelectedListener listener) {

    this.context = context;
    this.headerText = headerText;
    this.all_items = all_items;
    this.selected_items = selected_items;
    this.listener = listener;
  }

  @Override
  public int getCount() {
    return all_items.size();
  }

  @Override
  public Object getItem(int i) {
    if (i < 1) {
      return null; //position 0 for header row
    }
    return all_items.get(i);
  }

  @Override
  public long getItemId(int i) {
    // Every row reports id 0, so ids cannot tell rows apart.
    return 0;
  }

  @SuppressLint("InflateParams")
  @Override
  public View getView(int i, View convertView, ViewGroup viewGroup) {

    ViewHolder viewHolder = null;

    // A newly inflated row stores its ViewHolder as the tag, so a recycled convertView skips
    // findViewById. The text color is set only at inflation.
    if (convertView == null) {
      convertView = LayoutInflater.from(context).inflate(R.layout.spinner_item, null);
      viewHolder = new ViewHolder();
      viewHolder.mTextView = convertView.findViewById(R.id.text);
      viewHolder.mTextView.setTextColor(ThemeManager.getTextOnColorPrimary());
      viewHolder.mCheckBox = convertView.findViewById(R.id.checkbox);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    //row => header
    if (i < 1) {
      viewHolder.mCheckBox.setVisibility(View.GONE);
      viewHolder.mTextView.setText(headerText);
      // Finds the enclosing spinner by id. If none is found, the header gets no click handler.
      final MASpinner spinner = (MASpinner) ViewUtil.findParentRecursively(viewGroup, R.id.spinner);
      if (spinner != null) {
        viewHolder.mTextView.setOnClickListener(v -> {
          // The first tap on a spinner that has not been opened opens it. After it has been
          // opened, a tap clears the selection, tells the listener and redraws, so every checkbox
          // shows unchecked.
          if (spinner.hasBeenOpened()) {
            selected_items = new HashSet<>();
            listener.onItemSelected(selected_items);
            notifyDataSetChanged();
          } else {
            spinner.performClick();
          }
        });
      }
      //row => content
    } else {
      viewHolder.mCheckBox.setVisibility(View.VISIBLE);
      viewHolder.mTextView.setText(all_items.get(i).getTitle());
      final SpinnerItem currentItem = all_items.get(i);
      //init
      boolean isSelected = selected_items.contains(currentItem);
      // The old listener is detached before setChecked. A recycled view still holds the previous
      // row's listener, and without this step it would add or remove that earlier item.
      viewHolder.mCheckBox.setOnCheckedChangeListener(null);
      viewHolder.mCheckBox.setChecked(isSelected);
      //listener
      viewHolder.mCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
        if (isChecked) {
          selected_items.add(currentItem);
          listener.onItemSelected(selected_items);
        } else {
          selected_items.remove(currentItem);
          listener.onItemSelected(selected_items);
        }
      });
      ViewHolder finalViewHolder = viewHolder;
      // Tapping the label toggles the checkbox, and the toggle runs the checked listener above.
      viewHolder.mTextView.setOnClickListener((v -> finalViewHolder.mCheckBox.toggle()));
    }
    return convertView;
  }

  @SuppressLint("SetTextI18n")
  @Override
  public View getDropDownView(int i, View view, final ViewGroup viewGroup) {
    // BaseAdapter.getDropDownView delegates to getView, so this reuses the row built there and
    // then applies the theme colors, font and checkbox tint.
    ConstraintLayout v = (ConstraintLayout) super.getDropDownView(i, view, viewGroup);
    v.setBackgroundColor(ThemeManager.getColor());
    final CATextView tv = v.findViewById(R.id.text);
    tv.setTextColor(ThemeManager.getTextOnColorPrimary());
    AppCompatCheckBox cb = v.findViewById(R.id.checkbox);
    cb.setTextColor(ThemeManager.getTextOnColorPrimary());
    cb.setTypeface(FontManager.getFont(context));
    cb.setSupportButtonTintList(ThemeManager.getPressedColorSelector());

    if (i < 1) {
      cb.setVisibility(View.GONE);
      tv.setText(context.getString(R.string.all));
      // This replaces the header listener set in getView. In the dropdown, a tap always clears the
      // selection, with no check of whether the spinner was opened.
      tv.setOnClickListener(v1 -> {
        selected_items = new HashSet<>();
        listener.onItemSelected(selected_items);
        notifyDataSetChanged();
      });
    }

    return v;
  }

  private static class ViewHolder {
    private CATextView mTextView;
    private AppCompatCheckBox mCheckBox;

  }
}

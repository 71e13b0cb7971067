/*
 * Formats chart values as the number followed by " %", but returns an empty label for any value of
 * 5 or less, so small values show no text.
 */
package com.zenrilor.poll;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CustomPercentFormatter extends PercentFormatter {
  @Override
  public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
    if (value <= 5) {
      return "";
    }
    return mFormat.format(value) + " %";
  }
}

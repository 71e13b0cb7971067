// Stand-in for the robertlevonyan Chip library (not served here): told when a chip is clicked.
package com.robertlevonyan.views.chip;

import android.view.View;

/**
 * Receives clicks on a chip outside its close button.
 */
public interface OnChipClickListener {

    void onChipClick(View v);
}

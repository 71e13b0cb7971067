// Stand-in for the robertlevonyan Chip library (not served here): told when a chip's close button is clicked.
package com.robertlevonyan.views.chip;

import android.view.View;

/**
 * Receives clicks on the close button of a closable chip.
 */
public interface OnCloseClickListener {

    void onCloseClick(View v);
}

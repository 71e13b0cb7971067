/*
 * Long-pressing opens LabelsFragment for thread -1 as a dialog tagged "labels", passing on the
 * interaction listener so label changes reach it. Returning true marks the long click as consumed.
 */
package com.zenrilor.messaging.ui.labels;

import android.view.View;

import com.zenrilor.messaging.ui.base.CACompatActivity;

public class onTabLongClickListener implements View.OnLongClickListener {
    CACompatActivity context;
    LabelsFragment.OnFragmentInteractionListener listener;
    public onTabLongClickListener(CACompatActivity context, LabelsFragment.OnFragmentInteractionListener listener){
        this.context = context;
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        // The labels dialog for no thread: which labels show as tabs, and new labels.
        LabelsFragment labels = LabelsFragment.Companion.newInstance(-1L);
        labels.setListener(listener);
        labels.show(context.getSupportFragmentManager(), "labels");
        return true;
    }
}

package com.zenrilor.messaging.ui.labels;

import android.view.View;

import com.zenrilor.messaging.ui.base.CACompatActivity;

public class onTabLongClickListener implements View.OnLongClickListener {
    LabelsFragment.OnFragmentInteractionListener listener;
    public onTabLongClickListener(CACompatActivity context, LabelsFragment.OnFragmentInteractionListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed by this listener.
        return false;
    }
}

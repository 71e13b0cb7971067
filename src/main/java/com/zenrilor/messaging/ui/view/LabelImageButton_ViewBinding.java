/*
 * Binds LabelImageButton's inner root, image and label by resource ID. unbind clears those three
 * fields. All three lookups are required, so the inflated layout must contain each ID with a
 * matching type, or construction throws.
 */
package com.zenrilor.messaging.ui.view;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;

public class LabelImageButton_ViewBinding implements Unbinder {
  private LabelImageButton target;

  public LabelImageButton_ViewBinding(LabelImageButton target, View source) {
    this.target = target;

    target.btnRoot = Utils.findRequiredViewAsType(source, R.id.btn_root, "field 'btnRoot'", ConstraintLayout.class);
    target.imageView = Utils.findRequiredViewAsType(source, R.id.btn_image, "field 'imageView'", ImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.btn_label, "field 'textView'", CATextView.class);
  }

  @Override
  public void unbind() {
    LabelImageButton target = this.target;
    // Calling unbind a second time throws here instead of nulling fields that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnRoot = null;
    target.imageView = null;
    target.textView = null;
  }
}

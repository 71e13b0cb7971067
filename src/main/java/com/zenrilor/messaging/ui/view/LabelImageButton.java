/*
 * A compound button that inflates an image above a label into itself. The image and label come
 * from android:text and app:srcCompat in the XML attributes. The constructor reads the attributes
 * and inflates the inner layout. onFinishInflate then binds the inner views, applies the image and
 * label, and registers a theme-based tint on the image.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.enums.CAPreference;

public class LabelImageButton extends ConstraintLayout {
    private String buttonLabel = "";
    private int resource = 0;

    Unbinder unbinder;

    @BindView(R.id.btn_image)
    ImageView imageView;
    @BindView(R.id.btn_label)
    CATextView textView;
    @BindView(R.id.btn_root) ConstraintLayout btnRoot;

    public LabelImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            // Prefers a string resource ID. When android:text holds a literal instead, the ID
            // comes back as 0 and the raw value is used. That raw value is null if the attribute
            // is absent.
            int textVal = attrs.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android",
                    "text", 0);


            if (textVal != 0) {
                buttonLabel = getContext().getResources().getString(textVal);
            } else {
                buttonLabel =
                        attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");

            }

             // The image reference is read from the app namespace. When it is absent it stays 0,
             // and setImageResource(0) later leaves the ImageView without an image.
             resource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "srcCompat", 0);
        }

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.labeled_image_button, this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        unbinder = ButterKnife.bind(this);
        // This runs after init() has already inflated the inner layout in the constructor, so the
        // bound views exist by now.
        imageView.setImageResource(resource);

        // The callback recomputes the tint from the current theme color, contrast-adjusted by
        // autoContrast with a factor of 0.0675.
        LiveViewManager.registerView(CAPreference.THEME, this, theme -> imageView.setColorFilter(ColorUtils.autoContrast(ThemeManager.getThemeColor(), 0.0675f)));

        // The label is skipped when it is null, which happens when android:text is absent from the
        // XML. The layout's default text is then kept.
        if(buttonLabel != null) textView.setText(buttonLabel);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Clicks are attached to the inner root instead of to this view. Touches land on the
        // inflated child and would otherwise not reach a listener set on the outer layout.
        btnRoot.setOnClickListener(l);
    }
}

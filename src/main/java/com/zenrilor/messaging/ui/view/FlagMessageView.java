/*
 * A layout holding one child view per reaction: like, love, haha, wow, sad, angry and a "tell us"
 * option. It binds those children with ButterKnife once inflation finishes. A static helper turns
 * a numeric flag into its emoji string.
 */
package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;

public class FlagMessageView extends LinearLayout {
    Unbinder unbinder;

    @BindView(R.id.like_view)
    LinearLayout likeView;
    @BindView(R.id.love_view)
    LinearLayout loveView;
    @BindView(R.id.haha_view)
    LinearLayout hahaView;
    @BindView(R.id.wow_view)
    LinearLayout wowView;
    @BindView(R.id.sad_view)
    LinearLayout sadView;
    @BindView(R.id.angry_view)
    LinearLayout angryView;
    @BindView(R.id.other_view)
    LinearLayout tellUsView;

    public FlagMessageView(Context context) {
        super(context);
    }

    public FlagMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Binding waits until onFinishInflate because the child views from the XML do not exist
        // while the constructor runs.
        unbinder = ButterKnife.bind(this);
    }

    /**
     * Maps 1 to like, 2 to love, 3 to haha, 4 to wow, 5 to sad, 6 to angry and 7 to other. A value
     * of 0 gives an empty string, and any other number gives null, so callers must handle both
     * results.
     */
    public static String getFlaggedEmoji(int num){
        if(num == 1){
            return UploadUtil.FLAG_LIKE_EMOJI;
        }else if(num == 6){
            return UploadUtil.FLAG_ANGRY_EMOJI;
        }else if(num == 3){
            return UploadUtil.FLAG_HAHA_EMOJI;
        }else if(num == 5){
            return UploadUtil.FLAG_SAD_EMOJI;
        }else if(num == 2){
            return UploadUtil.FLAG_LOVE_EMOJI;
        }else if(num == 7){
            return UploadUtil.FLAG_OTHER_EMOJI;
        }else if(num == 4){
            return UploadUtil.FLAG_WOW_EMOJI;
        }else if(num == 0) {
            return "";
        }else{
            return null;
        }
    }
}

/*
 * Shows the people who answered one poll question as RecyclerView cards, each with demographic
 * rows, a gender avatar and a chat button. The constructor flattens the question's per-choice
 * respondents, or its text answers when there are no choices, into one master list, tagging each
 * entry with the index of the choice or answer it came from. applyFilter then copies the matching
 * entries into the list the adapter actually displays, and it is first run with the question's own
 * filter during construction. Binding reads only that filtered list, so later calls to applyFilter
 * change what is shown without rebuilding the master list.
 */
package com.zenrilor.poll.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.poll.activities.RequestFollowConversation;
import com.zenrilor.poll.models.FilterItem;
import com.zenrilor.poll.models.QuestionsItem;
import com.zenrilor.poll.models.RespondentsItem;
import com.zenrilor.poll.models.TextAnswersItem;
import com.zenrilor.surveyui.common.Utils;

import java.util.ArrayList;

public class PollRespondentsAdapter extends RecyclerView.Adapter<PollRespondentsAdapter.ViewHolder> {

    /**
     * Held as the activity rather than a plain Context because it supplies strings, resources, the
     * theme and the launch target for the conversation request.
     */
    protected CACompatActivity mContext;
    private QuestionsItem mQuestionsItem;
    /**
     * The list the RecyclerView shows; getItemCount and onBindViewHolder read only this, and
     * applyFilter replaces it with a new list each time.
     */
    private ArrayList<RespondentsItem> mTempArrayList;
    /**
     * Only forwarded to the conversation request when the chat button is tapped.
     */
    private final int mPollId;

    /**
     * Every respondent of the question before filtering; applyFilter always starts from this list
     * so a looser filter can bring back entries an earlier filter removed.
     */
    private ArrayList<RespondentsItem> mOriginalArrayList;


    /**
     * Set inside addDemographicsField just before the lookup that reads it; it carries no state
     * between calls.
     */
    private int resourcesArrayId;
    /**
     * Reused for each bind and overwritten there, so it only ever holds the icon of the most
     * recently bound gender.
     */
    private Drawable mDefaultDrawable;

    public PollRespondentsAdapter(CACompatActivity context, QuestionsItem questionsItem, int pollId) {
        this.mContext = context;
        this.mQuestionsItem = questionsItem;
        this.mPollId = pollId;
        setArrayList();
    }

    /**
     * Tags each respondent with its source index before filtering, so applyFilter can match on
     * choicePosition. For example, two choices with 2 and 3 respondents give positions 0, 0, 1, 1,
     * 1 and a master list of 5; three text answers with no choices get positions 0, 1, 2.
     */
    private void setArrayList() {
        mOriginalArrayList = new ArrayList<>();
        if (mQuestionsItem.getChoices() != null && mQuestionsItem.getChoices().size() > 0) {
            for (int i = 0; i < mQuestionsItem.getChoices().size(); i++) {
                ArrayList<RespondentsItem> respondents = mQuestionsItem.getChoices().get(i).getRespondents();
                for (RespondentsItem respondentsItem : respondents) {
                    // This writes into the model objects held by the question, so the position
                    // stays on them outside this adapter too.
                    respondentsItem.setChoicePosition(i);
                }
                mOriginalArrayList.addAll(respondents);
            }
        } else {
            ArrayList<TextAnswersItem> textAnswers = mQuestionsItem.getTextAnswers();
            for (int i = 0; i < textAnswers.size(); i++) {
                textAnswers.get(i).setChoicePosition(i);
            }
            // Adding text answers to a list of RespondentsItem compiles only because
            // TextAnswersItem is a RespondentsItem subtype.
            mOriginalArrayList.addAll(textAnswers);
        }
        // Both fields point to the same list for a moment; applyFilter on the next line gives the
        // displayed list its own copy.
        mTempArrayList = mOriginalArrayList;
        applyFilter(mQuestionsItem.getFilterItem());
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final RespondentsItem respondentsItem = mTempArrayList.get(position);

        // Holders are recycled, so the previous item's demographic rows must be cleared or they
        // would pile up under the new ones.
        holder.llUser.removeAllViews();
        // The ENHANCED theme and the fallback branch both darken the theme background; only
        // BALANCED lightens it.
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            holder.cardView.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN);
        } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
            holder.cardView.getBackground().setColorFilter(ColorUtils.lighten(ThemeManager.getBackgroundColor()), PorterDuff.Mode.LIGHTEN);
        } else {
            holder.cardView.getBackground().setColorFilter(ColorUtils.darken(ThemeManager.getBackgroundColor()), PorterDuff.Mode.DARKEN);
        }

        setData(holder.llUser, respondentsItem);

        // The enabled state is set on every bind because a recycled button keeps whatever state
        // the previous item left on it.
        if (respondentsItem.isAllowConversation()) {
            holder.chatButton.setEnabled(true);
        } else {
            holder.chatButton.setEnabled(false);
        }

        // The listener is replaced on every bind so that it captures this position's respondent
        // rather than the one a recycled holder showed before.
        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is repeated here, so a tap that still reaches the listener while
                // conversation is disallowed shows a toast instead of starting a request.
                if (respondentsItem.isAllowConversation()) {
                    new RequestFollowConversation().launch(mContext, respondentsItem, mPollId, false);
                } else {
                    Console.toastThemed(mContext.getString(R.string.chat_not_allowed), true, Toast.LENGTH_LONG);
                }
            }
        });

        // The gender string is compared case-insensitively against four fixed values to pick a
        // tinted icon; any other value, including null, falls to the last branch.
        if ("female".equalsIgnoreCase(respondentsItem.getGender())) {

            // Above API 23 the framework loads the drawable with the activity theme; at or below
            // it VectorDrawableCompat inflates the same vector resource.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.ic_female_icon_01, mContext.getTheme());
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_female_icon_01, mContext.getTheme());
            }

            // VectorDrawableCompat.create can return null, so the tint is applied only when a
            // drawable was produced.
            if (mDefaultDrawable != null)
                mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            holder.avatarView.setImageDrawable(mDefaultDrawable);

        } else if ("male".equalsIgnoreCase(respondentsItem.getGender())) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.ic_contacts, mContext.getTheme());
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_contacts, mContext.getTheme());
            }

            if (mDefaultDrawable != null)
                mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            holder.avatarView.setImageDrawable(mDefaultDrawable);

        } else if ("trans".equalsIgnoreCase(respondentsItem.getGender())) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.ic_trans_icon_01, mContext.getTheme());
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_trans_icon_01, mContext.getTheme());
            }

            if (mDefaultDrawable != null)
                mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
            holder.avatarView.setImageDrawable(mDefaultDrawable);

        } else if ("binary".equalsIgnoreCase(respondentsItem.getGender())) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable = mContext.getResources().getDrawable(R.drawable.ic_nonbinary_gender_symbol_01, mContext.getTheme());
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_nonbinary_gender_symbol_01, mContext.getTheme());
            }

            if (mDefaultDrawable != null)
                mDefaultDrawable.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

            holder.avatarView.setImageDrawable(mDefaultDrawable);
        } else {
            // The image is cleared so that a recycled avatar does not keep the previous
            // respondent's icon.
            holder.avatarView.setImageDrawable(null);
        }
    }

    /**
     * Adds up to two rows, gender then age, each only when that value is non-empty.
     */
    private void setData(LinearLayout llUser, RespondentsItem respondentsItem) {
        if (!TextUtils.isEmpty(respondentsItem.getGender()))
            addDemographicsField(llUser, mContext.getString(R.string.gender), respondentsItem.getGender());
        if (!TextUtils.isEmpty(respondentsItem.getAge()))
            addDemographicsField(llUser, mContext.getString(R.string.age), respondentsItem.getAge());
    }

    /**
     * Inflates one title/value row and translates the raw value into display text based on which
     * label the title matches. For a coded field such as gender, the upper-cased value is looked
     * up in the first-part list of the string array, and the entry at the same index in the
     * second-part list replaces it.
     */
    private void addDemographicsField(LinearLayout demographicLayout, String title, String desc) {
        View demographicView = LayoutInflater.from(mContext).inflate(R.layout.item_result_demographic, null, false);
        TextView tvTitle = demographicView.findViewById(R.id.tv_title);
        tvTitle.setText(title);

        try {
            // Titles are compared with localized label strings, so a caller must pass the exact
            // label from resources for a lookup branch to fire.
            if (title.equalsIgnoreCase(mContext.getString(R.string.age))) {
                // Age is shown as is
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.gender))) {
                resourcesArrayId = R.array.gender_array;
                desc = Utils.getSecondPartAsAList(mContext, R.array.gender_array).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_political_affiliation))) {
                resourcesArrayId = R.array.political_array;
                desc = Utils.getSecondPartAsAList(mContext, R.array.political_array).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_education))) {
                resourcesArrayId = R.array.education_array;
                desc = Utils.getSecondPartAsAList(mContext, R.array.education_array).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_occupation))) {
                resourcesArrayId = R.array.occupation_array;
                desc = Utils.getSecondPartAsAList(mContext, R.array.occupation_array).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_ethnicity))) {
                resourcesArrayId = R.array.ethnicity;
                desc = Utils.getSecondPartAsAList(mContext, R.array.ethnicity).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_marital_status))) {
                resourcesArrayId = R.array.marital_status;
                desc = Utils.getSecondPartAsAList(mContext, R.array.marital_status).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_parental_status))) {
                resourcesArrayId = R.array.parental_status;
                desc = Utils.getSecondPartAsAList(mContext, R.array.parental_status).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_income))) {
                resourcesArrayId = R.array.household_income;
                desc = Utils.getSecondPartAsAList(mContext, R.array.household_income).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_language))) {
                // Language values are converted by a helper rather than through a string-array
                // lookup.
                desc = Utils.getDisplayLanguage(desc);
            } else if (title.equalsIgnoreCase(mContext.getString(R.string.lbl_employment_status))) {
                // Employment status is looked up in the same occupation array that the occupation
                // branch uses.
                resourcesArrayId = R.array.occupation_array;
                desc = Utils.getSecondPartAsAList(mContext, R.array.occupation_array).get(Utils.getFirstPartAsAList(mContext, resourcesArrayId).indexOf(desc.toUpperCase()));
            }

        } catch (ArrayIndexOutOfBoundsException e) {
        }

        TextView tvDesc = demographicView.findViewById(R.id.tv_desc);
        // When no branch changes it, or the lookup throws the caught exception, the raw value
        // passed in is what gets shown here.
        tvDesc.setText(com.zenrilor.messaging.utils.TextUtils.capitalize(desc));
        demographicLayout.addView(demographicView);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with the parent so its layout params apply, but it is not attached;
        // the RecyclerView attaches it itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poll_respondents, parent, false));
    }

    @Override
    public int getItemCount() {
        // Guards against the displayed list not having been set, and reports zero in that case.
        return mTempArrayList != null ? mTempArrayList.size() : 0;
    }


    /**
     * Looks up the row's child views once per holder, so binding does not repeat the findViewById
     * calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llUser;
        View cardView;
        AvatarView avatarView;
        Button chatButton;

        ViewHolder(View itemView) {
            super(itemView);
            llUser = itemView.findViewById(R.id.ll_user);
            cardView = itemView.findViewById(R.id.card_view);
            avatarView = itemView.findViewById(R.id.avatar);
            chatButton = itemView.findViewById(R.id.chatButton);
        }
    }

    /**
     * Keeps a master-list entry only if it passes every criterion: an empty filter string, or a
     * choice position of -1, means that criterion accepts everyone. For example, gender "female"
     * with choice position 1 and all else empty keeps only respondents whose gender equals
     * "female", ignoring case, and whose position is 1. equalsIgnoreCase is called on the filter
     * value, so a respondent with a null field simply fails that criterion.
     */
    public void applyFilter(FilterItem filterItem) {
        ArrayList<RespondentsItem> tempArrayList = new ArrayList<>();

        for (int i = 0; i < mOriginalArrayList.size(); i++) {
            RespondentsItem respondentsItem = mOriginalArrayList.get(i);

            if (TextUtils.isEmpty(filterItem.getGender()) || filterItem.getGender().equalsIgnoreCase(respondentsItem.getGender())) {
                if (TextUtils.isEmpty(filterItem.getPoliticalParty()) || filterItem.getPoliticalParty().equalsIgnoreCase(respondentsItem.getPoliticalParty())) {
                    if (TextUtils.isEmpty(filterItem.getEducation()) || filterItem.getEducation().equalsIgnoreCase(respondentsItem.getEducation())) {
                        if (TextUtils.isEmpty(filterItem.getEmploymentStatus()) || filterItem.getEmploymentStatus().equalsIgnoreCase(respondentsItem.getEmploymentStatus())) {
                            if (TextUtils.isEmpty(filterItem.getRace()) || filterItem.getRace().equalsIgnoreCase(respondentsItem.getRace())) {
                                if (TextUtils.isEmpty(filterItem.getMaritalStatus()) || filterItem.getMaritalStatus().equalsIgnoreCase(respondentsItem.getMaritalStatus())) {
                                    if (TextUtils.isEmpty(filterItem.getParentalStatus()) || filterItem.getParentalStatus().equalsIgnoreCase(respondentsItem.getParentalStatus())) {
                                        if (TextUtils.isEmpty(filterItem.getHouseholdIncome()) || filterItem.getHouseholdIncome().equalsIgnoreCase(respondentsItem.getHouseholdIncome())) {
                                            if (TextUtils.isEmpty(filterItem.getLanguageCode()) || filterItem.getLanguageCode().equalsIgnoreCase(respondentsItem.getLanguageCode())) {
                                                // Choice position is compared as an int, unlike the
                                                // string fields, and -1 is the value that turns this
                                                // criterion off.
                                                if (filterItem.getChoicePosition() == -1 || filterItem.getChoicePosition() == respondentsItem.getChoicePosition()) {
                                                    tempArrayList.add(respondentsItem);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // A new list is assigned rather than mutating the old one, so the master list is never
        // touched by filtering.
        mTempArrayList = tempArrayList;
        // The whole data set is redrawn, because the filtered list can differ from the previous
        // one at any position.
        notifyDataSetChanged();
    }
}

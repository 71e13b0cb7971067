/*
 * Shows a list of ChoiceAnswerModel items as editable action rows, each with a label, a target
 * shown as "to: (...)" and an icon for its action kind. The user picks the kind (link, message or
 * call) from a grid of option buttons; each button opens a dialog where the target is typed in.
 * Binding strips a stored "urlto:", "smsto:" or "callto:" prefix plus its target from the label.
 * Edits and deletions change the caller's list in place and are reported to the
 * MultichoiceUpdatesListener. The static error flag and the poll type read on each bind decide
 * whether a tooltip appears and whether the option grid can open.
 */
package com.zenrilor.surveyui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.dialog.MADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.interfaces.MultichoiceUpdatesListener;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;

public class StreamCardActionAdapter extends RecyclerView.Adapter<StreamCardActionAdapter.MyViewHolder> {
    /**
     * Static, so every adapter instance shares it; while true, each bind builds and shows another
     * tooltip, and dismissing any one of them clears it for all.
     */
    private static boolean showError;
    /**
     * Same list object the caller passed in, so removals and text or action changes made here are
     * visible to the caller at once.
     */
    private ArrayList<ChoiceAnswerModel> multiChoiceList;
    private Context context;
    private MultichoiceUpdatesListener multichoiceUpdatesListener;
    /**
     * Refreshed on every bind and read by activateOptionsMenu, so the grid follows the poll type
     * seen at the most recent bind.
     */
    private Constants.PollType pollType;

    /**
     * The context is cast to Activity here, and dialogs later cast contexts to CACompatActivity,
     * so passing any other kind of context fails with a ClassCastException.
     */
    StreamCardActionAdapter(Context context, ArrayList<ChoiceAnswerModel> multiChoiceList, MultichoiceUpdatesListener multichoiceUpdatesListener) {
        this.context = context;
        this.multiChoiceList = multiChoiceList;
        this.multichoiceUpdatesListener = multichoiceUpdatesListener;
        new Permissions(((Activity) context));
    }

    @Override public int getItemCount() {
        return multiChoiceList.size();
    }

    @Override public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                                       .inflate(R.layout.model_multiple_actions, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Caches the row's views once per inflated item; the holder is reused for different positions
     * as rows scroll.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView deleteAction, iconAction;
        ImageButton editAction;
        MAEditText actionText;
        CATextView actionData;
        private GridLayout actionsLayout;
        private ImageButton dialerButton;
        private ImageButton urlButton;
        private ImageButton composeButton;
        private ImageButton helpActionsButton;
        /**
         * Kept on the holder so the next bind can detach it before attaching a new one; otherwise
         * recycled rows would pile up watchers.
         */
        private TextWatcher textWatcher;

        MyViewHolder(View itemView) {
            super(itemView);
            iconAction = itemView.findViewById(R.id.action_icon);
            actionText = itemView.findViewById(R.id.action_text);
            actionData = itemView.findViewById(R.id.action_data);
            deleteAction = itemView.findViewById(R.id.delete_action);
            editAction = itemView.findViewById(R.id.edit_action);
            actionsLayout = itemView.findViewById(R.id.actionsLayout);
            dialerButton = itemView.findViewById(R.id.callActionButton);
            urlButton = itemView.findViewById(R.id.linkActionButton);
            composeButton = itemView.findViewById(R.id.messageActionButton);
            helpActionsButton = itemView.findViewById(R.id.helpActionsButton);
        }


    }

    @Override public void onBindViewHolder(final MyViewHolder holder, final int position) {
        try {
            // On JSONException the type falls back to AD_CAMPAIGN, which is the only type that
            // lets the option grid open.
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

        if (multiChoiceList.get(position) != null) {
            // A non-null tag tells the text watcher to ignore changes; it is set before setText
            // below, while the watcher from the previous bind is still attached, so loading the
            // label does not write back into the list or notify the listener.
            holder.actionText.setTag("arbitrary value");

            // Indexes 2 and up request focus, so when several such rows bind in one pass the last
            // one bound ends up with focus.
            if (position > 1) {
                holder.actionText.requestFocus();
            }

            String newText = multiChoiceList.get(position).answerChoiceText;
            MultiChoiceAdapter.ActionType actionType = multiChoiceList.get(position).getActionType();

            // Strip the action prefix and its target from the displayed text
            if (actionType.equals(MultiChoiceAdapter.ActionType.noneAction)) {
            } else if (actionType.equals(MultiChoiceAdapter.ActionType.urlAction)) {

                // Example: label "urlto:abc Visit" with action data "abc" becomes "Visit". The
                // result is written back to the model, so later binds no longer see the prefix.
                // replace removes every occurrence of the prefix plus target, not only the leading
                // one.
                if (newText.startsWith("urlto:")) {
                    multiChoiceList.get(position).answerChoiceText = multiChoiceList.get(position).answerChoiceText.replace(
                            "urlto:" + multiChoiceList.get(position).getActionData(), "").trim();
                }
            } else if (actionType.equals(MultiChoiceAdapter.ActionType.composerAction)) {
                // Same stripping as for links, using the "smsto:" prefix and the message target.
                if (newText.startsWith("smsto:")) {
                    multiChoiceList.get(position).answerChoiceText = multiChoiceList.get(position).answerChoiceText.replace(
                            "smsto:" + multiChoiceList.get(position).getActionData(), "").trim();
                }
            } else if (actionType.equals(MultiChoiceAdapter.ActionType.dialerAction)) {
                // Same stripping again, using the "callto:" prefix and the number to call.
                if (newText.startsWith("callto:")) {
                    multiChoiceList.get(position).answerChoiceText = multiChoiceList.get(position).answerChoiceText.replace(
                            "callto:" + multiChoiceList.get(position).getActionData(), "").trim();
                }

            }

            holder.actionText.setText(multiChoiceList.get(position).answerChoiceText);
            holder.actionData.setText("to: (" + multiChoiceList.get(position).getActionData() + ")");

            // Clearing the tag turns the watcher back on for edits typed by the user.
            holder.actionText.setTag(null);
        }

        // Kept for the icon switch near the end of this method.
        final MultiChoiceAdapter.ActionType actionType = multiChoiceList.get(position).getActionType();

        holder.actionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Moves focus to the next field below. The event counts as handled only when that
                // move fails.
                if (actionId == EditorInfo.IME_ACTION_NEXT && v.focusSearch(View.FOCUS_DOWN) != null) {
                    return !v.requestFocus(View.FOCUS_DOWN);
                }
                return false;
            }
        });

        holder.actionText.setHintTextColor(ThemeManager.getTextOnBackgroundPrimary());

        holder.actionText.setSupportBackgroundTintList(ThemeManager.getEditTextThemedOnBackGroundNeutral());

        holder.deleteAction.getDrawable()
                           .setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        // Every bind clears the correct-answer flag on every item in the list, so none of these
        // action rows stays marked as a correct quiz answer.
        for (ChoiceAnswerModel answer : multiChoiceList) {
            if (answer.isCorrectQuizAnswer()) {
                answer.setCorrectQuizAnswer(false);
            }
        }

        // Removing the old watcher must happen before adding the new one, or a recycled row would
        // push its edits through every watcher it ever had.
        if (holder.textWatcher != null) {
            holder.actionText.removeTextChangedListener(holder.textWatcher);
        }
        holder.textWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override public void afterTextChanged(Editable s) {
                // Skips changes made while the tag guard is set during binding.
                if (holder.actionText.getTag() != null) return;
                // Uses the holder's current adapter position at edit time, not the bound position,
                // so the edit lands on the right item after earlier rows were deleted.
                multiChoiceList.get(holder.getAdapterPosition()).setAnswerChoiceText(s.toString());
                if (multichoiceUpdatesListener != null)
                    multichoiceUpdatesListener.modifiedItem(holder.getAdapterPosition());
            }
        };
        holder.actionText.addTextChangedListener(holder.textWatcher);

        // Reports the row as modified both when it gains focus and when it loses it.
        holder.actionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                if (multichoiceUpdatesListener != null)
                    multichoiceUpdatesListener.modifiedItem(holder.getAdapterPosition());
            }
        });

        holder.deleteAction.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // At least one action must remain. With one item left, a themed toast appears
                // instead of deleting.
                if (multiChoiceList.size() > 1) {
                    int removedPosition = holder.getAdapterPosition();
                    // getAdapterPosition returns -1 while the row has no settled position; that
                    // case is skipped so remove is never called with -1. Example: with 3 rows,
                    // deleting index 1 removes it, calls notifyItemRemoved(1) and reports
                    // removeItem(1).
                    if (removedPosition >= 0) {
                        multiChoiceList.remove(removedPosition);
                        notifyItemRemoved(removedPosition);
                        if (multichoiceUpdatesListener != null)
                            multichoiceUpdatesListener.removeItem(removedPosition);
                    }
                } else
                    Console.toastThemed(context.getString(R.string.at_least_one_action),
                            true, Toast.LENGTH_LONG);
            }
        });

        holder.actionData.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Tapping the target text acts like tapping the edit button, toggling the option
                // grid.
                holder.editAction.performClick();
            }
        });

        holder.editAction.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        holder.urlButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The position is captured at click time so the dialog's Done button writes the
                // target to the row that was clicked.
                final int actionPosition = holder.getAdapterPosition();
                // The action kind and default label change right away, before the dialog result;
                // Cancel keeps them and leaves the old target in place.
                multiChoiceList.get(holder.getAdapterPosition()).setActionType(MultiChoiceAdapter.ActionType.urlAction);
                multiChoiceList.get(holder.getAdapterPosition()).setAnswerChoiceText(
                        context.getString(R.string.action_visit));
                holder.iconAction.setImageResource(R.drawable.ic_browser_01);
                holder.iconAction.getDrawable()
                                 .mutate()
                                 .setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

                final MADialog dialog = new MADialog();

                dialog.setContext(((CACompatActivity) holder.itemView.getContext()));
                dialog.setTitle(context.getString(R.string.set_url_to_be_open));
                dialog.setMessage(Html.fromHtml(context.getString(R.string.set_url_description)));
                dialog.setCancelable(true);
                dialog.setThemedIcon(true);
                dialog.setIcon(R.drawable.ic_browser_01);
                dialog.setButtonsWithBackground(true);
                dialog.setEnabledPositive(true);
                dialog.setDialogThemed(true);

                final MAEditText text = new MAEditText(context);
                text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                text.setHint(context.getString(R.string.hint_action_browser));
                // The field starts filled with the protocol string resource, so the user only
                // types the rest of the address.
                text.setText(context.getString(R.string.http_protocol));
                dialog.setCustomView(text);

                dialog.setPositiveButton(R.string.done, new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        // requireNonNull throws if the field returns null text; otherwise the
                        // typed text becomes the target and the row rebinds to show "to: (...)".
                        multiChoiceList.get(actionPosition)
                                       .setActionData(Objects.requireNonNull(text.getText())
                                                             .toString());
                        notifyItemChanged(actionPosition);
                    }
                });

                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                // Rebinds the row at once so the new label and icon show while the dialog is still
                // open.
                notifyItemChanged(holder.getAdapterPosition());

                // Hides the option grid after a choice.
                deactivateOptionsMenu(holder);
            }
        });

        // Works like the link button but sets the message kind and asks for a phone number.
        holder.composeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final int actionPosition = holder.getAdapterPosition();
                multiChoiceList.get(holder.getAdapterPosition()).setActionType(MultiChoiceAdapter.ActionType.composerAction);
                multiChoiceList.get(holder.getAdapterPosition()).setAnswerChoiceText(
                        context.getString(R.string.action_message_prefilled));
                holder.iconAction.setImageResource(R.drawable.ic_chat);
                holder.iconAction.getDrawable()
                                 .mutate()
                                 .setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

                final MADialog dialog = new MADialog();

                dialog.setContext(((CACompatActivity) holder.itemView.getContext()));
                dialog.setTitle(context.getString(R.string.set_number_to_be_message));
                dialog.setMessage(Html.fromHtml(context.getString(R.string.set_number_description)));
                dialog.setCancelable(true);
                dialog.setThemedIcon(true);
                dialog.setIcon(R.drawable.ic_chat);
                dialog.setButtonsWithBackground(true);
                dialog.setEnabledPositive(true);
                dialog.setDialogThemed(true);

                final MAEditText text = new MAEditText(context);
                text.setInputType(InputType.TYPE_CLASS_PHONE);
                text.setHint(context.getString(R.string.hint_action_message));
                // Prefills the field with the phone number stored in preferences.
                text.setText(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
                dialog.setCustomView(text);

                dialog.setPositiveButton(R.string.done, new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        multiChoiceList.get(actionPosition)
                                       .setActionData(Objects.requireNonNull(text.getText())
                                                             .toString());
                        notifyItemChanged(actionPosition);
                    }
                });

                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();

                notifyItemChanged(holder.getAdapterPosition());

                deactivateOptionsMenu(holder);
            }
        });

        // Works like the message button but sets the call kind and uses the call strings.
        holder.dialerButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                final int actionPosition = holder.getAdapterPosition();
                multiChoiceList.get(holder.getAdapterPosition()).setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                multiChoiceList.get(holder.getAdapterPosition()).setAnswerChoiceText(
                        context.getString(R.string.action_dialer_prefilled));
                holder.iconAction.setImageResource(R.drawable.ic_call);
                holder.iconAction.getDrawable()
                                 .mutate()
                                 .setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

                final MADialog dialog = new MADialog();

                dialog.setContext((CACompatActivity) holder.itemView.getContext());
                dialog.setTitle(context.getString(R.string.set_number_to_call));
                dialog.setMessage(Html.fromHtml(
                        context.getString(R.string.set_number_call_description)));
                dialog.setCancelable(true);
                dialog.setThemedIcon(true);
                dialog.setIcon(R.drawable.ic_call);
                dialog.setButtonsWithBackground(true);
                dialog.setEnabledPositive(true);
                dialog.setDialogThemed(true);
                final MAEditText text = new MAEditText(context);
                text.setInputType(InputType.TYPE_CLASS_PHONE);
                text.setHint(context.getString(R.string.hint_action_call));
                text.setText(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
                dialog.setCustomView(text);

                dialog.setPositiveButton(R.string.done, new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        multiChoiceList.get(actionPosition)
                                       .setActionData(Objects.requireNonNull(text.getText())
                                                             .toString());
                        notifyItemChanged(actionPosition);
                    }
                });

                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
                notifyItemChanged(holder.getAdapterPosition());

                deactivateOptionsMenu(holder);


            }
        });

        // Opens a guidance dialog explaining the action kinds. This dialog casts the adapter's
        // context, not the row's, so that context must be a CACompatActivity.
        holder.helpActionsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                final CADialog dialog = new CADialog();

                dialog.setContext((CACompatActivity)context);
                dialog.setTitle(R.string.polling_action_guidance_title);
                dialog.setMessage(context.getText(R.string.polling_action_guidance_details));
                dialog.setCancelable(true);
                dialog.setPositiveButton(R.string.got_it, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The Got It button closes the dialog directly.
                        dialog.dismiss();
                    }
                });
                dialog.show();

                deactivateOptionsMenu(holder);
            }
        });

        holder.editAction.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Toggles the grid: visible hides it; otherwise activateOptionsMenu may show it,
                // depending on the poll type.
                if (holder.actionsLayout.getVisibility() == View.VISIBLE) {
                    deactivateOptionsMenu(holder);
                } else {
                    activateOptionsMenu(holder);
                }
            }
        });

        // mutate gives this view its own drawable state, so the color filter does not spread to
        // other views sharing the same drawable resource.
        holder.editAction.getDrawable().mutate().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.helpActionsButton.getDrawable().mutate()
                            .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.dialerButton.getDrawable().mutate().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.composeButton.getDrawable()
                            .mutate()
                            .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.urlButton.getDrawable()
                        .mutate()
                        .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        // The switch sets the icon from the kind captured at bind time. The default branch covers
        // composerAction and noneAction alike, so both show the chat icon.
        switch (actionType) {
            case dialerAction:
                holder.iconAction.setImageResource(R.drawable.ic_call);
                break;

            case urlAction:
                holder.iconAction.setImageResource(R.drawable.ic_browser_01);
                break;

            default:
                holder.iconAction.setImageResource(R.drawable.ic_chat);

        }

        holder.iconAction.getDrawable()
                         .mutate()
                         .setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);

        // While the shared flag is set, each bound row gets its own tooltip.
        if (showError) {
            showError(holder);
        }

    }

    /**
     * Shows the grid only when the most recently read poll type is AD_CAMPAIGN; for other types
     * the edit button does nothing visible.
     */
    private void activateOptionsMenu(MyViewHolder holder) {
        if (pollType.equals(Constants.PollType.AD_CAMPAIGN)) {
            holder.actionsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the grid through ViewUtil; used after each option choice and when the edit button
     * toggles the grid off.
     */
    private void deactivateOptionsMenu(MyViewHolder holder) {
        ViewUtil.hideViews(holder.actionsLayout);
    }

    /**
     * Builds a modal tooltip next to the row's edit button showing the set_right_answer text, then
     * restyles its custom layout with theme colors before showing it.
     */
    private void showError(final MyViewHolder holder) {
        SimpleTooltip.Builder builder = new SimpleTooltip.Builder(context);
        builder.anchorView(holder.editAction);
        builder.text(R.string.set_right_answer);
        builder.gravity(Gravity.START);
        builder.dismissOnOutsideTouch(true);
        builder.dismissOnInsideTouch(true);
        builder.arrowColor(ThemeManager.getColor());
        builder.backgroundColor(ThemeManager.getColor());
        builder.textColor(ThemeManager.getTextOnColorPrimary());
        builder.modal(true);
        builder.animated(true);
        builder.animationDuration(1500L);
        builder.contentView(R.layout.tooltip_custom_layout, R.id.tv_text);
        builder.focusable(true);
        // Dismissal clears the shared flag, so rows bound after that show no tooltip until the
        // flag is set again.
        builder.onDismissListener(new SimpleTooltip.OnDismissListener() {
            @Override public void onDismiss(SimpleTooltip tooltip) {
                showError = false;
            }
        });

        // The custom content views exist only after build, so lookups by id in
        // tooltip_custom_layout and their restyling must come after this call.
        final SimpleTooltip tooltip = builder.build();
        // Tapping anywhere on the tooltip's root view dismisses it, in addition to the inside and
        // outside touch settings above.
        tooltip.findViewById(R.id.root)
               .setOnClickListener(new View.OnClickListener() {
                   @Override public void onClick(View v) {
                       if (tooltip.isShowing()) tooltip.dismiss();
                   }
               });
        tooltip.findViewById(R.id.root)
               .getBackground()
               .setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        ((CATextView) tooltip.findViewById(R.id.tv_text)).setTextColor(ThemeManager.getTextOnColorPrimary());
        ((AppCompatImageView) tooltip.findViewById(
                R.id.btn_delete_failed_messages)).setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.flag_transparent));
        ((AppCompatImageView) tooltip.findViewById(R.id.btn_delete_failed_messages)).getDrawable()
                                                                                    .setColorFilter(
                                                                                            ThemeManager.getTextOnColorPrimary(),
                                                                                            PorterDuff.Mode.SRC_ATOP);

        // Shows the tooltip last, after all of its views have been restyled.
        tooltip.show();
    }

}

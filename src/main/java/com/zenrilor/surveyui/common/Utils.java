/*
 * Turns survey answer codes into display text, converts between language names and ISO codes,
 * saves and clears the app's survey JSON in a private preferences file, and fills a rich card view
 * from a RichCard. Most of the text helpers read a string-array resource whose items hold
 * pipe-separated parts and take one part by position. generateRichCard fills the views already in
 * cardView, hides the empty ones, and appends one row per action plus a share row. It then
 * registers two LiveViewManager callbacks so the card follows later background and theme changes.
 * All helpers are static; state lives in the application object, resources and SharedPreferences.
 */
package com.zenrilor.surveyui.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.crushh.models.RichCardsActions;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Has no fields, so calls share nothing through this class; every helper reaches state through its
 * Context argument or MessagingApp.getApplication().
 */
public class Utils {

    /**
     * Looks up the display part of the gender_array item at position gender. The index is
     * zero-based, and a value outside the array throws an IndexOutOfBoundsException from List.get.
     */
    public static String getGenderText(int gender) {
        return getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.gender_array).get(gender);
    }

    /**
     * Uses the same zero-based lookup on the ethnicity array, so the index must lie inside that
     * resource's item count.
     */
    public static String getEthnicityText(int ethnicity) {
        return getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.ethnicity).get(ethnicity);
    }

    /**
     * Fills the fixed views of cardView (thumbnail, title, content, footer) and then builds the
     * action area in one of two layouts. The layout depends on whether any action carries a
     * thumbnail link. Optional fields that are null or empty are hidden. Finally it wires the card
     * root to LiveViewManager so later background and theme preference changes restyle it without
     * rebuilding the card.
     */
    public static void generateRichCard(final Context mContext, RichCard richCard, View cardView) {
        // Declared here but assigned only after the action rows are built; it is assigned once, so
        // the two lambdas at the end can capture it.
        View rootView;
        // Every optional field follows one rule: a non-empty value fills the matching view from
        // the card layout, while null or empty hides that view with GONE so it takes no space.
        if (richCard.getLinkThumbnail() != null && !richCard.getLinkThumbnail().isEmpty()) {
            ImageView iv = cardView.findViewById(R.id.link_thumbnail);

            // DATA keeps the downloaded source bytes in the disk cache rather than the transformed
            // bitmap. FitCenter scales the image into the view first, and the rounded-corners
            // transformation then applies to the TOP corner type only.
            RequestOptions requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA).transform(new FitCenter(), new RoundedCornersTransformation(mContext, 20, 0, RoundedCornersTransformation.CornerType.TOP));

            RequestBuilder<Bitmap> requestBuilder = null;
            // If building or starting the load throws IllegalArgumentException, the catch swallows
            // it. The thumbnail view then stays visible but empty and the rest of the card is
            // still built.
            try {
                requestBuilder = Glide.with(mContext).asBitmap()
                        .load(Uri.parse(richCard.getLinkThumbnail()));
                requestBuilder.apply(requestOptions).into(iv);
            } catch (IllegalArgumentException e) {
                //Ignore invalid thumbnail links
            }
        } else {
            // Without a thumbnail link the view is removed from layout, not just left blank, so
            // the title moves up to the top of the card.
            cardView.findViewById(R.id.link_thumbnail).setVisibility(View.GONE);
        }

        if (richCard.getTitle() != null && !richCard.getTitle().isEmpty()) {
            CATextView tvTitle = cardView.findViewById(R.id.link_title);
            tvTitle.setText(richCard.getTitle());
        } else {
            cardView.findViewById(R.id.link_title).setVisibility(View.GONE);
        }

        if (richCard.getContent() != null && !richCard.getContent().isEmpty()) {
            CATextView tvContent = cardView.findViewById(R.id.link_content);
            tvContent.setText(richCard.getContent());
        } else {
            cardView.findViewById(R.id.link_content).setVisibility(View.GONE);
        }

        // The footer is the last fixed field; everything after this point is added to the action
        // container at run time.
        if (richCard.getFooter() != null && !richCard.getFooter().isEmpty()) {
            CATextView tvFooter = cardView.findViewById(R.id.link_footer);
            tvFooter.setText(richCard.getFooter());
        } else {
            cardView.findViewById(R.id.link_footer).setVisibility(View.GONE);
        }

        // The action area is built only when the card has at least one action; a card with none
        // gets neither action rows nor a share row.
        if (richCard.getActions() != null && !richCard.getActions().isEmpty()) {
            // Holds one label per action, placed by the action's position in the list. Each label
            // is also attached to a row or to the container, and that attachment is what shows it.
            CATextView[] actionViews = new CATextView[richCard.getActions().size()];

            //Actions states whether these actions have thumbnails or not.
            boolean actions = false;
            // Kept as a local so that both scans and every indexOf call below work on the same
            // list.
            ArrayList<RichCardsActions> actionsArray = richCard.getActions();
            // Stops at the first action with a non-empty thumbnail link. A single such action
            // switches every row to the thumbnail-capable layout, including rows for actions that
            // have no thumbnail.
            for (RichCardsActions action : actionsArray) {
                if (action.getThumbnailLink() != null && !action.getThumbnailLink().isEmpty()) {
                    actions = true;
                    break;
                }
            }

            // Rows are only ever appended here. Any children already in the container stay ahead
            // of them, and calling this again on the same cardView adds a second set.
            LinearLayout actionContainer = cardView.findViewById(R.id.action_container);

            // One pixel size from the dimension resource pads every label, icon and thumbnail
            // built below on all four sides.
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.parent_padding_half);

            // Thumbnail layout: each typed action can show a loaded image, and an empty spacer row
            // goes before the share row. The else branch never loads images.
            if (actions) {

                // Each action becomes exactly one row in the container, in list order.
                for (RichCardsActions action : actionsArray) {

                    // The branch order sets the priority when an action has several targets: a web
                    // URL wins over a call number, which wins over a message number. Anything else
                    // falls to the final else.
                    if (action.getUrlToWebAction() != null && !action.getUrlToWebAction().isEmpty()) {

                        // Height 0 with weight 1 gives each row an equal share of the container's
                        // spare height when the container stacks vertically. For example, three
                        // action rows plus spacer and share rows split it six ways.
                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;
                        LinearLayout actionLayout = new LinearLayout(mContext);
                        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                        actionLayout.setGravity(Gravity.CENTER);
                        actionLayout.setId(View.generateViewId());

                        // indexOf finds the first element equal to action. Actions that compare
                        // equal therefore write the same slot, and the later label replaces the
                        // earlier one in the array; both stay in their rows.
                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        // Upper-cases only the first character with the default locale and keeps
                        // the rest: "visit site" becomes "Visit site". The text must be non-null
                        // with at least one character, or substring(0, 1) throws.
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        // A thumbnail decides only what this row shows. Which branch ran was
                        // already decided by the web URL check above.
                        String thumbnailLink = action.getThumbnailLink();
                        if (thumbnailLink != null && !thumbnailLink.isEmpty()) {
                            final AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            // override asks Glide to decode at a 300 dp square converted to
                            // pixels, before FitCenter and the rounding run. The placeholder shows
                            // while loading, and the error drawable replaces it if the load fails.
                            RequestOptions requestOptions = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA).override(Units.dpToPx(mContext, 300), Units.dpToPx(mContext, 300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));

                            RequestBuilder<Bitmap> requestBuilder = null;
                            try {
                                // Unlike the card thumbnail, the action link goes to Glide as a
                                // string rather than through Uri.parse; an
                                // IllegalArgumentException is ignored in the same way.
                                requestBuilder = Glide.with(mContext).asBitmap()
                                        .load(thumbnailLink);
                                requestBuilder.apply(requestOptions).into(iv);
                            } catch (IllegalArgumentException e) {
                                //Ignore invalid thumbnail links
                            }

                            // A tap saves whatever drawable the view holds at that moment, which
                            // can still be the placeholder or error image if the load has not
                            // succeeded, and opens it full screen.
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The bitmap is rebuilt from the view's drawable on each tap,
                                    // so the viewer gets the image as currently shown rather than
                                    // the original download.
                                    File targetFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(iv.getDrawable()), "temp");
                                    // An explicit intent naming a class in this app, so only a
                                    // missing activity declaration would raise
                                    // ActivityNotFoundException below.
                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);

                                    //Set the Intent by getting the uri from the generated file
                                    intent.setDataAndType(Uri.fromFile(targetFile), "image/jpg");

                                    //Mark the content for deletion by the viewer
                                    intent.putExtra("delete_content", true);

                                    //Start the activity with the intent
                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        //Toast an error indicating that the phone does not have an app to handle the request.
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // The thumbnail is fixed at a 100 dp square while the label wraps its
                            // text, so rows with and without labels of different lengths keep the
                            // same image size.
                            LinearLayout.LayoutParams iLP = new LinearLayout.LayoutParams(Units.dpToPx(mContext, 100), Units.dpToPx(mContext, 100));
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            // Web rows put the label before the thumbnail; the call, message and
                            // fallback rows put the image first.
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                            actionLayout.addView(iv, iLP);
                        } else {
                            // With no thumbnail, the row shows a fixed browser icon and then the
                            // label, both centred.
                            LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iconLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            iv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_browser_01));
                            // mutate gives this drawable its own state, so tinting it with the
                            // theme's primary text colour does not tint other uses of the same
                            // icon resource.
                            iv.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            actionLayout.addView(iv, iconLP);
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        }

                        // The finished row takes its weighted share in the container, under the
                        // shared priority rule above.
                        actionContainer.addView(actionLayout, actionLayoutLP);
                    } else if (action.getNumberToCallAction() != null && !action.getNumberToCallAction().isEmpty()) {
                        // Call rows are built like web rows; only the icon and the thumbnail
                        // sizing differ.
                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;
                        LinearLayout actionLayout = new LinearLayout(mContext);
                        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                        actionLayout.setGravity(Gravity.CENTER);
                        actionLayout.setId(View.generateViewId());

                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        String thumbnailLink = action.getThumbnailLink();
                        if (thumbnailLink != null && !thumbnailLink.isEmpty()) {
                            final AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            RequestOptions requestOptions = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA).override(Units.dpToPx(mContext, 300), Units.dpToPx(mContext, 300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));

                            RequestBuilder<Bitmap> requestBuilder = null;
                            try {
                                requestBuilder = Glide.with(mContext).asBitmap()
                                        .load(thumbnailLink);
                                requestBuilder.apply(requestOptions).into(iv);
                            } catch (IllegalArgumentException e) {
                                //Ignore invalid thumbnail links
                            }

                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    File targetFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(iv.getDrawable()), "temp");
                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);

                                    //Set the Intent by getting the uri from the generated file
                                    intent.setDataAndType(Uri.fromFile(targetFile), "image/jpg");

                                    //Mark the content for deletion by the viewer
                                    intent.putExtra("delete_content", true);

                                    //Start the activity with the intent
                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        //Toast an error indicating that the phone does not have an app to handle the request.
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // Here the thumbnail wraps its content rather than using the 100 dp
                            // square of the other branches, so its size comes from the decoded
                            // bitmap, which the 300 dp override and FitCenter keep within that
                            // square.
                            LinearLayout.LayoutParams iLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            // The image goes before the label in this row.
                            actionLayout.addView(iv, iLP);
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        } else {
                            LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iconLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            // The phone icon marks a call row when there is no thumbnail; it is
                            // tinted like the browser icon.
                            iv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_call));
                            iv.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            actionLayout.addView(iv, iconLP);
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        }

                        actionContainer.addView(actionLayout, actionLayoutLP);
                    } else if (action.getNumberToMessageAction() != null && !action.getNumberToMessageAction().isEmpty()) {
                        // Message rows match the web rows' 100 dp thumbnail, but with the image
                        // placed before the label.
                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;
                        LinearLayout actionLayout = new LinearLayout(mContext);
                        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                        actionLayout.setGravity(Gravity.CENTER);
                        actionLayout.setId(View.generateViewId());

                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        String thumbnailLink = action.getThumbnailLink();
                        if (thumbnailLink != null && !thumbnailLink.isEmpty()) {
                            final AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            RequestOptions requestOptions = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA).override(Units.dpToPx(mContext, 300), Units.dpToPx(mContext, 300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));

                            RequestBuilder<Bitmap> requestBuilder = null;
                            try {
                                requestBuilder = Glide.with(mContext).asBitmap()
                                        .load(thumbnailLink);
                                requestBuilder.apply(requestOptions).into(iv);
                            } catch (IllegalArgumentException e) {
                                //Ignore invalid thumbnail links
                            }

                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    File targetFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(iv.getDrawable()), "temp");
                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);

                                    //Set the Intent by getting the uri from the generated file
                                    intent.setDataAndType(Uri.fromFile(targetFile), "image/jpg");

                                    //Mark the content for deletion by the viewer
                                    intent.putExtra("delete_content", true);

                                    //Start the activity with the intent
                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        //Toast an error indicating that the phone does not have an app to handle the request.
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            LinearLayout.LayoutParams iLP = new LinearLayout.LayoutParams(Units.dpToPx(mContext, 100), Units.dpToPx(mContext, 100));
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            actionLayout.addView(iv, iLP);
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        } else {
                            LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iconLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            // The chat icon marks a message row when there is no thumbnail.
                            iv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chat));
                            iv.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                            actionLayout.addView(iv, iconLP);
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        }

                        actionContainer.addView(actionLayout, actionLayoutLP);
                    } else {

                        // Actions with no web URL, call number or message number still get a full
                        // weighted row, so they take as much height as typed rows.
                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;
                        LinearLayout actionLayout = new LinearLayout(mContext);
                        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                        actionLayout.setGravity(Gravity.CENTER);
                        actionLayout.setId(View.generateViewId());

                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        String thumbnailLink = action.getThumbnailLink();
                        if (thumbnailLink != null && !thumbnailLink.isEmpty()) {
                            final AppCompatImageView iv = new AppCompatImageView(mContext);
                            iv.setPadding(padding, padding, padding, padding);
                            RequestOptions requestOptions = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA).override(Units.dpToPx(mContext, 300), Units.dpToPx(mContext, 300))
                                    .placeholder(R.drawable.ic_refresh_black_24dp)
                                    .error(R.drawable.ic_menu_gallery)
                                    .transform(new FitCenter(), new RoundedCornersTransformation(mContext, 10, 0));

                            RequestBuilder<Bitmap> requestBuilder = null;
                            try {
                                requestBuilder = Glide.with(mContext).asBitmap()
                                        .load(thumbnailLink);
                                requestBuilder.apply(requestOptions).into(iv);
                            } catch (IllegalArgumentException e) {
                                //Ignore invalid thumbnail links
                            }

                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    File targetFile = ContentUtils.createCachedFileFromBitmap(ImageUtils.drawableToBitmap(iv.getDrawable()), "temp");
                                    Intent intent = new Intent(iv.getContext(), FullscreenViewer.class);

                                    //Set the Intent by getting the uri from the generated file
                                    intent.setDataAndType(Uri.fromFile(targetFile), "image/jpg");

                                    //Mark the content for deletion by the viewer
                                    intent.putExtra("delete_content", true);

                                    //Start the activity with the intent
                                    try {
                                        iv.getContext().startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        //Toast an error indicating that the phone does not have an app to handle the request.
                                        Toast.makeText(mContext, mContext.getString(R.string.unable_find_app_space), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // The fallback thumbnail also uses the fixed 100 dp square.
                            LinearLayout.LayoutParams iLP = new LinearLayout.LayoutParams(Units.dpToPx(mContext, 100), Units.dpToPx(mContext, 100));
                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            actionLayout.addView(iv, iLP);
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        } else {
                            LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            iconLP.gravity = Gravity.CENTER;
                            textLP.gravity = Gravity.CENTER;

                            // An image view with no drawable and no padding measures zero at
                            // wrap_content, so in practice the label stands alone in this row.
                            actionLayout.addView(new AppCompatImageView(mContext), iconLP);
                            actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        }

                        actionContainer.addView(actionLayout, actionLayoutLP);
                    }
                }

                // rowParams is shared by the empty row and the share row. Each gets weight 1, so the
                // empty row takes one row's worth of height above the share row.
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                rowParams.gravity = Gravity.CENTER;

                //Empty row placed before the share row
                LinearLayout emptyLayout = new LinearLayout(mContext);
                // The spacer row never gets children; it only takes one weighted share of height.
                emptyLayout.setOrientation(LinearLayout.HORIZONTAL);
                emptyLayout.setGravity(Gravity.CENTER);
                emptyLayout.setId(View.generateViewId());

                // These wrap-content params belong to the share row's icon and text, not to the
                // spacer row.
                LinearLayout.LayoutParams lpIV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lpTV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                lpIV.gravity = Gravity.CENTER;
                lpTV.gravity = Gravity.CENTER;

                // Added before the share row, so the spacer always sits between the last action
                // and the share row.
                actionContainer.addView(emptyLayout, rowParams);

                // The share row is the last child added, so it always sits at the bottom of the
                // container.
                LinearLayout shareLayout = new LinearLayout(mContext);
                shareLayout.setOrientation(LinearLayout.HORIZONTAL);
                shareLayout.setGravity(Gravity.CENTER);
                shareLayout.setId(View.generateViewId());

                CATextView shareContent = new CATextView(mContext);
                shareContent.setType(2);
                // The card's sharing reward fills the format argument of the share_credits string.
                shareContent.setText(mContext.getString(R.string.share_credits, richCard.getSharingReward()));
                shareContent.setGravity(4);
                shareContent.setPadding(padding, padding, padding, padding);
                shareContent.setFocusable(true);
                shareContent.setClickable(true);
                shareContent.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // The share text gets the primary text colour once, here. The THEME callback below
                // recolours only the title, content and footer, not this text or the action
                // labels.
                shareContent.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

                AppCompatImageView shareIcon = new AppCompatImageView(mContext);
                shareIcon.setPadding(padding, padding, padding, padding);
                shareIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_share));
                // Tinted through a mutated drawable for the same reason as the action icons.
                shareIcon.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                shareLayout.addView(shareIcon, lpIV);
                shareLayout.addView(shareContent, lpTV);

                actionContainer.addView(shareLayout, rowParams);
            } else {

                // No action has a thumbnail, so no image loads start. Typed actions get an icon
                // row and untyped ones go in as bare labels.
                for (RichCardsActions action : actionsArray) {

                    // The same priority order applies: web URL, then call number, then message
                    // number.
                    if (action.getUrlToWebAction() != null && !action.getUrlToWebAction().isEmpty()) {
                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        iconLP.gravity = Gravity.CENTER;
                        textLP.gravity = Gravity.CENTER;

                        LinearLayout actionLayout = new LinearLayout(mContext);
                        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                        actionLayout.setGravity(Gravity.CENTER);
                        actionLayout.setId(View.generateViewId());

                        // The label is built exactly as in the thumbnail layout, so the same
                        // non-empty text rule applies.
                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        // The browser icon is always shown here, since this layout has no
                        // thumbnail case.
                        AppCompatImageView iv = new AppCompatImageView(mContext);
                        iv.setPadding(padding, padding, padding, padding);
                        iv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_browser_01));
                        iv.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                        actionLayout.addView(iv, iconLP);
                        actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        actionContainer.addView(actionLayout, actionLayoutLP);
                    } else if (action.getNumberToCallAction() != null && !action.getNumberToCallAction().isEmpty()) {
                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        iconLP.gravity = Gravity.CENTER;
                        textLP.gravity = Gravity.CENTER;

                        LinearLayout actionLayout = new LinearLayout(mContext);
                        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                        actionLayout.setGravity(Gravity.CENTER);
                        actionLayout.setId(View.generateViewId());

                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        AppCompatImageView iv = new AppCompatImageView(mContext);
                        iv.setPadding(padding, padding, padding, padding);
                        // The phone icon for call actions, tinted to the theme's primary text
                        // colour.
                        iv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_call));
                        iv.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                        actionLayout.addView(iv, iconLP);
                        actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        actionContainer.addView(actionLayout, actionLayoutLP);
                    } else if (action.getNumberToMessageAction() != null && !action.getNumberToMessageAction().isEmpty()) {
                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;

                        LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        iconLP.gravity = Gravity.CENTER;
                        textLP.gravity = Gravity.CENTER;

                        LinearLayout actionLayout = new LinearLayout(mContext);
                        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                        actionLayout.setGravity(Gravity.CENTER);
                        actionLayout.setId(View.generateViewId());

                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        AppCompatImageView iv = new AppCompatImageView(mContext);
                        iv.setPadding(padding, padding, padding, padding);
                        // The chat icon for message actions.
                        iv.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_chat));
                        iv.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                        actionLayout.addView(iv, iconLP);
                        actionLayout.addView(actionViews[actionsArray.indexOf(action)], textLP);
                        actionContainer.addView(actionLayout, actionLayoutLP);
                    } else {
                        // An untyped action is added straight to the container as one label with a
                        // full weighted row, with no wrapping row and no icon.
                        actionViews[actionsArray.indexOf(action)] = new CATextView(mContext);
                        actionViews[actionsArray.indexOf(action)].setText(String.format("%s%s", action.getTextAction().substring(0, 1).toUpperCase(), action.getTextAction().substring(1)));
                        actionViews[actionsArray.indexOf(action)].setType(2);
                        actionViews[actionsArray.indexOf(action)].setGravity(Gravity.CENTER);
                        actionViews[actionsArray.indexOf(action)].setPadding(padding, padding, padding, padding);
                        actionViews[actionsArray.indexOf(action)].setFocusable(true);
                        actionViews[actionsArray.indexOf(action)].setClickable(true);
                        actionViews[actionsArray.indexOf(action)].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                        LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                        actionLayoutLP.gravity = Gravity.CENTER;
                        actionContainer.addView(actionViews[actionsArray.indexOf(action)], actionLayoutLP);
                    }
                }

                // Fresh params for the share row, which takes the same weighted share as each
                // action row.
                LinearLayout.LayoutParams actionLayoutLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                actionLayoutLP.gravity = Gravity.CENTER;

                LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                iconLP.gravity = Gravity.CENTER;
                textLP.gravity = Gravity.CENTER;

                // Unlike the thumbnail layout, no spacer row goes before the share row here, so it
                // follows the last action directly.
                LinearLayout shareLayout = new LinearLayout(mContext);
                shareLayout.setOrientation(LinearLayout.HORIZONTAL);
                shareLayout.setGravity(Gravity.CENTER);
                shareLayout.setId(View.generateViewId());

                CATextView tvShareText = new CATextView(mContext);
                tvShareText.setType(2);
                tvShareText.setText(mContext.getString(R.string.share_credits, richCard.getSharingReward()));
                tvShareText.setGravity(4);
                tvShareText.setPadding(padding, padding, padding, padding);
                tvShareText.setFocusable(true);
                tvShareText.setClickable(true);
                tvShareText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // As in the other layout, the share text is tinted once and later theme changes
                // leave it as it is.
                tvShareText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());

                AppCompatImageView shareIcon = new AppCompatImageView(mContext);
                shareIcon.setPadding(padding, padding, padding, padding);
                shareIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_share));
                shareIcon.getDrawable().mutate().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_ATOP);
                shareLayout.addView(shareIcon, iconLP);
                shareLayout.addView(tvShareText, textLP);

                // This is the final child added in this layout.
                actionContainer.addView(shareLayout, actionLayoutLP);
            }
        }

        //Register LiveViews for refreshing if required
        rootView = cardView.findViewById(R.id.rich_card_root);
        // Keyed on cardView, this callback restyles the card root with the received bubble
        // background whenever the BACKGROUND preference changes. Views must be changed on the main
        // thread, so it checks its thread first and posts the work to the main looper when needed.
        LiveViewManager.registerView(CAPreference.BACKGROUND, cardView, key -> {
            // myLooper is null on a thread without a looper, which also differs from the main
            // looper and so takes the posting path.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Order matters: the colour filter must target the drawable just set, and
                    // setting the resource afterwards would replace the tinted drawable.
                    rootView.setBackgroundResource(ThemeManager.getReceivedBubbleRes());
                    try {
                        // If no background drawable is present, getBackground returns null. The
                        // NullPointerException is caught and logged, and the view is left
                        // untinted.
                        rootView.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // Already on the main thread, so the restyle runs at once with no post.
                rootView.setBackgroundResource(ThemeManager.getReceivedBubbleRes());
                try {
                    // Same null handling as the posted path.
                    rootView.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        });

        // Keyed on rootView, this callback recolours the title with the primary text colour and
        // the content and footer with the secondary one. It finds each view by id under rootView
        // on every call, so all three must sit inside rich_card_root and be CATextViews, or the
        // cast fails. Hidden fields are recoloured too.
        LiveViewManager.registerView(CAPreference.THEME, rootView, key -> {
            ((CATextView) rootView.findViewById(R.id.link_title)).setTextColor(ThemeManager.getTextOnBackgroundPrimary());
            ((CATextView) rootView.findViewById(R.id.link_content)).setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            ((CATextView) rootView.findViewById(R.id.link_footer)).setTextColor(ThemeManager.getTextOnBackgroundSecondary());
        });
    }

    /**
     * min and max are bracket indexes. min 0 with max 7 returns the R.string.all text alone.
     * Otherwise each end is looked up on its own and joined with " - ". An index a switch does not
     * list gives the R.string.all text for that end only: min 9, max 3 gives that text, then " -
     * $74,999".
     */
    public static String getIncomeText(int min, int max) {
        String minimum = "", maximum = "";

        if (min == 0 && max == 7) {
            return MessagingApp.getApplication().getString(R.string.all);
        } else {

            // min i is the lower bound of bracket i, from 0 to 6 in steps of $25,000. A min of 7
            // or more, or any negative, falls to the default.
            switch (min) {
                case 0:
                    minimum = "$0";
                    break;
                case 1:
                    minimum = "$25,000";
                    break;
                case 2:
                    minimum = "$50,000";
                    break;
                case 3:
                    minimum = "$75,000";
                    break;
                case 4:
                    minimum = "$100,000";
                    break;
                case 5:
                    minimum = "$125,000";
                    break;
                case 6:
                    minimum = "$150,000";
                    break;
                default:
                    minimum = MessagingApp.getApplication().getString(R.string.all);
                    break;
            }

            // max k is the upper bound of bracket k - 1, one dollar below the next lower bound. So
            // min 1 with max 2 gives "$25,000 - $49,999". max 7 is open-ended, and max 0 falls to
            // the default.
            switch (max) {
                case 1:
                    maximum = "$24,999";
                    break;
                case 2:
                    maximum = "$49,999";
                    break;
                case 3:
                    maximum = "$74,999";
                    break;
                case 4:
                    maximum = "$99,999";
                    break;
                case 5:
                    maximum = "$124,999";
                    break;
                case 6:
                    maximum = "$149,999";
                    break;
                case 7:
                    maximum = "more than $150,000";
                    break;
                default:
                    maximum = MessagingApp.getApplication().getString(R.string.all);
                    break;
            }

            // Both ends are always filled by this point, because each switch has a default.
            return minimum + " - " + maximum;
        }
    }

    /**
     * The political_array lookup works by the same zero-based pipe-split rule as the gender
     * lookup.
     */
    public static String getPoliticalText(int political) {
        return getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.political_array).get(political);
    }

    /**
     * The education_array lookup throws for an index outside the resource's items.
     */
    public static String getEducationText(int index) {
        return getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.education_array).get(index);
    }

    /**
     * The occupation_array lookup returns the display part of the item at position index.
     */
    public static String getOccupationText(int index) {
        return getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.occupation_array).get(index);
    }

    /**
     * The language_array lookup returns the part after the pipe. getLanguageCode can turn that
     * label into a code if it is an English language name.
     */
    public static String getLanguageText(int index) {
        return getSecondPartAsAList(MessagingApp.getApplication().getApplicationContext(), R.array.language_array).get(index);
    }

    /**
     * Types 1, 2 and 3 return value as given, even null. Every other type, including 0 and
     * negatives, ignores value and returns the R.string.all text.
     */
    public static String getGeolocationValue(int type, String value) {
        switch (type) {
            case 1:
            case 2:
            case 3:
                return value;
            default:
                return MessagingApp.getApplication().getString(R.string.all);
        }
    }

    /**
     * Walks the codes from Locale.getISOLanguages and returns the first whose English display name
     * matches language, ignoring case: "french" or "French" gives "fr". With no match it returns
     * the R.string.unknown text, and a null language throws NullPointerException.
     */
    public static String getLanguageCode(String language) {
        // Names are compared in English whatever the device locale, so the input must be an
        // English language name.
        Locale displayLocale = new Locale("en");
        String[] isoLanguages = Locale.getISOLanguages();
        for (int i = 0; i < isoLanguages.length; i++) {
            // The US country part does not change the language name; only the language code is
            // read back.
            Locale locale = new Locale(isoLanguages[i], "US");
            if (language.equalsIgnoreCase(locale.getDisplayLanguage(displayLocale).toLowerCase())) {
                return locale.getLanguage();
            }
        }
        return MessagingApp.getApplication().getString(R.string.unknown);
    }

    /**
     * Reverse of getLanguageCode, but the name comes in the device's default locale rather than
     * English: with an English default, "FR" or "fr" gives "French". A code not in
     * Locale.getISOLanguages, or null, returns the R.string.unknown text, since
     * equalsIgnoreCase(null) is false.
     */
    public static String getDisplayLanguage(String codeString) {
        String language = "";
        String[] isoLanguages = Locale.getISOLanguages();
        for (int i = 0; i < isoLanguages.length; i++) {
            // The default locale is read on each pass, so a locale change during the loop affects
            // only later matches.
            Locale displayLocale = Locale.getDefault();
            if (isoLanguages[i].equalsIgnoreCase(codeString)) {
                Locale locale = new Locale(isoLanguages[i]);
                language = locale.getDisplayLanguage(displayLocale);
                return language;
            }
        }
        return MessagingApp.getApplication().getString(R.string.unknown);
    }

    /**
     * Serialises the application's survey JSON with toString and stores it under "state" in the
     * private "surveyui" preferences file. commit blocks the caller until the write finishes,
     * unlike the apply used when resetting.
     */
    public static void saveAppState(Context mContext) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("surveyui", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("state", MessagingApp.getApplication().getAppSurveyData().toString()).commit();
    }

    /**
     * Removes the same "state" key with apply, so the disk write happens in the background.
     */
    public static void resetAppState(Context mContext) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("surveyui", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("state").apply();
        // The in-memory data is replaced at once with an empty JSONObject, so readers of the
        // application object see the reset before the disk write completes.
        MessagingApp.getApplication().setAppSurveyData(new JSONObject());
    }

    /**
     * Returns the part after the first pipe of each item, in resource order: "key|Label" gives
     * "Label". An item with no pipe, or with nothing after it such as "key|", throws
     * ArrayIndexOutOfBoundsException, because split drops trailing empty strings. The list is
     * fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static List<String> getSecondPartAsAList(Context mContext, int id) {
        String[] array = mContext.getResources().getStringArray(id);
        String[] value = new String[array.length];
        for (int index = 0; index < array.length; index++) {
            // The pipe is escaped because split takes a regular expression, and a bare "|" would
            // match the empty string and split between every character.
            value[index] = array[index].split("\\|")[1];
        }
        return Arrays.asList(value);
    }

    /**
     * Returns the part before the first pipe of each item: "key|Label" gives "key". An item
     * without a pipe comes back whole, and "|Label" gives an empty string.
     */
    public static List<String> getFirstPartAsAList(Context mContext, int id) {
        String[] array = mContext.getResources().getStringArray(id);
        String[] value = new String[array.length];
        for (int index = 0; index < array.length; index++) {
            value[index] = array[index].split("\\|")[0];
        }
        return Arrays.asList(value);
    }

    /**
     * Reads the whole array afresh on every call and keeps only the first part of item index. An
     * index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public static String getFirstPartAsString(Context mContext, int id, int index) {
        return mContext.getResources().getStringArray(id)[index].split("\\|")[0];
    }

    /**
     * Maps a radio button id to an ethnicity position: Arab 1, Asian 2, Black 3, White 4, Latino
     * 5, Multiracial 6, Other 7. Any other id gives 0. The switch requires the R.id values to be
     * compile-time constants.
     */
    public static int getEthnicityIndex(int ethnicity) {
        switch (ethnicity) {
            case R.id.rbArab:
                return 1;
            case R.id.rbAsian:
                return 2;
            case R.id.rbBlack:
                return 3;
            case R.id.rbLatino:
                return 5;
            case R.id.rbMultiracial:
                return 6;
            case R.id.rbOther:
                return 7;
            case R.id.rbWhite:
                return 4;
            default:
                return 0;
        }
    }
}

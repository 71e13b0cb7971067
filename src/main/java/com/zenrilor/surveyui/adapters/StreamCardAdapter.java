/*
 * Binds each QuestionModel in questionList to a card where the poll title, the question text and a
 * nested list of choice answers can be edited, and where one picture can be attached to the
 * question from the camera, the gallery or a typed URL. TextWatchers write edits straight back
 * into the models and into the pollTitle field, and the three quick-post views all call
 * CreateQuestionsFragment. Camera and gallery picks are started on the hosting Activity with
 * startActivityForResult, so the host must pass its results to onActivityResult, which hands each
 * picked Uri to onContentAdded. onContentAdded reads the bytes into a Parts object, stores it on
 * the first question and rebinds, and bindThumbnail then draws that part. The context is cast to
 * Activity in the constructor and to CACompatActivity in the URL dialog, so it must be both.
 */
package com.zenrilor.surveyui.adapters;

import static com.zenrilor.messaging.constants.Constants.GALLERY_IMAGE_REQUEST_CODE;
import static com.zenrilor.messaging.constants.Constants.REQUEST_IMAGE_CAPTURE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ImageUtils;
import com.zenrilor.messaging.common.utils.KeyboardUtils;
import com.zenrilor.messaging.crushh.models.Parts;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.database.MimeType;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ContentListener;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.Console;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.Permissions;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.messaging.utils.ViewUtil;
import com.zenrilor.surveyui.common.Constants;
import com.zenrilor.surveyui.fragments.CreateQuestionsFragment;
import com.zenrilor.surveyui.models.ChoiceAnswerModel;
import com.zenrilor.surveyui.models.QuestionModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Implements ContentListener so the title and question edit texts can report inserted content to
 * onContentAdded, the same entry point the camera and gallery results use.
 */
public class StreamCardAdapter extends RecyclerView.Adapter<StreamCardAdapter.MyViewHolder> implements ContentListener {
    private static final String TAG = StreamCardAdapter.class.getSimpleName();
    /**
     * Kept by reference from the constructor, so question text, picture flags and attached parts
     * written here are seen by whoever holds the list. Index 0 is where onContentAdded always
     * stores an attachment.
     */
    private ArrayList<QuestionModel> questionList;
    private Context context;
    /**
     * Replaced on every onBindViewHolder call, so it only refers to the nested adapter of the card
     * bound most recently.
     */
    private StreamCardActionAdapter adapter;
    /**
     * Built from the context cast to Activity, and used to check and request the camera and
     * storage permissions before a picker is launched.
     */
    private final Permissions permissions;
    /**
     * Set to the FileProvider target before the camera starts, so a capture result with no data
     * Uri and no saved filePath still finds the photo through it.
     */
    private static Uri galleryURI;
    /**
     * Path of the temp file from takeThePicture, later overwritten by Utils.getPath in
     * onContentAdded; it becomes null when that lookup throws or the content yields no bytes, so
     * readers check for null as well as empty.
     */
    private String filePath = "";
    /**
     * Starts from the constructor's titleText and follows every edit of the title field; it must
     * not be null because onBindViewHolder calls isEmpty on it.
     */
    private String pollTitle;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Looks up each view of the inflated card once, so rebinding a recycled card does not repeat
     * findViewById.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        MAEmojiEditText questionText;
        MAEmojiEditText inputTitle;
        ImageButton addAction, pictureButton;
        ImageView quickPostButton;
        CATextView quickPostText;
        CardView quickPostRoot;
        RecyclerView recyclerView;
        private GridLayout attachmentLayout;
        ImageView pictureQuestionPoll;
        private ImageButton cameraButton, linkButton, galleryButton;

        MyViewHolder(View view) {
            super(view);
            questionText = view.findViewById(R.id.questionText);
            addAction = view.findViewById(R.id.addMultichoiceButton);
            quickPostButton = view.findViewById(R.id.quick_post_button);
            quickPostText = view.findViewById(R.id.quick_post_text);
            quickPostRoot = view.findViewById(R.id.quick_post_container);
            recyclerView = view.findViewById(R.id.multichoiceRecylerView);
            pictureButton = view.findViewById(R.id.pictureButton);
            attachmentLayout = view.findViewById(R.id.attachmentLayout);
            pictureQuestionPoll = view.findViewById(R.id.picturePollQuestion);
            cameraButton = view.findViewById(R.id.cameraButton);
            linkButton = view.findViewById(R.id.linkButton);
            galleryButton = view.findViewById(R.id.galleryButton);
            inputTitle = view.findViewById(R.id.titleText);
        }

        /**
         * Picks how to fill cardImage: a dimmed gallery icon when there is neither a part nor a
         * URL, otherwise a load from the part's bytes chosen by its MIME type, otherwise a load
         * from the URL chosen by its file extension.
         */
        public void bindThumbnail(Parts part, String thumbnailProviderUrl, ImageView cardImage) {
            // The URL is only dereferenced when part is null, so a null URL is allowed with a part
            // but throws without one.
            if (part == null && thumbnailProviderUrl.isEmpty()) {
                cardImage.setImageResource(R.drawable.ic_menu_gallery);
                cardImage.setAlpha(0.5f);
            } else {
                cardImage.setVisibility(View.VISIBLE);
                // Restores full opacity because a recycled view may still carry the 0.5 alpha of
                // an empty or failed bind.
                cardImage.setAlpha(1.0f);

                if (part != null) {
                    if (part.getPartType().startsWith("image/")) {
                        // Glide is given a cache file written from the part's in-memory bytes
                        // under the part's name, not the bytes themselves.
                        File contentFile = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMediaPart()), part.getPartName());
                        // GIF parts are decoded with asGif so they animate; any other image type
                        // loads as a plain Drawable.
                        if (part.getPartType().equals(MimeType.INSTANCE.getIMAGE_GIF())) {
                            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .placeholder(R.drawable.ic_menu_gallery)
                                    .error(R.drawable.ic_broken_image_black_24dp);
                            // CenterCrop runs before the rounded-corner transformation with the
                            // TOP corner type, so the corners are cut on the cropped frame.
                            options = options.transform(new CenterCrop(), new RoundedCornersTransformation(cardImage.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));
                            RequestBuilder<GifDrawable> gifLoader = Glide.with(cardImage.getContext()).asGif();
                            gifLoader.load(contentFile);
                            gifLoader.transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(cardImage);
                        } else {
                            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .placeholder(R.drawable.ic_menu_gallery)
                                    .error(R.drawable.ic_broken_image_black_24dp);
                            options = options.transform(new CenterCrop(), new RoundedCornersTransformation(cardImage.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));
                            RequestBuilder<Drawable> imageLoader = Glide.with(cardImage.getContext()).load(contentFile);
                            imageLoader.transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(cardImage);
                        }
                    } else if (part.getPartType().startsWith("audio/")) {
                        // Audio has no frame to show, so a play icon tinted with the received
                        // bubble color is used instead.
                        cardImage.setImageResource(R.drawable.ic_play_circle_filled);
                        cardImage.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                    } else if (part.getPartType().startsWith("video/")) {
                        // The play icon shows at once and stays until Glide delivers a frame of
                        // the video as a bitmap.
                        cardImage.setImageResource(R.drawable.ic_play_circle_filled);
                        File contentFile = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMediaPart()), part.getPartName());
                        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                                .placeholder(R.drawable.ic_menu_gallery)
                                .error(R.drawable.ic_broken_image_black_24dp);
                        options = options.transform(new CenterCrop(), new RoundedCornersTransformation(cardImage.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));
                        RequestBuilder<Bitmap> bitmapLoader = Glide.with(cardImage.getContext()).asBitmap();
                        bitmapLoader.load(contentFile);
                        // A CustomTarget is used instead of into(cardImage) so success sets the
                        // bitmap and restores full alpha, while failure only dims the play icon
                        // already shown and ignores the error drawable.
                        bitmapLoader.apply(options).into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                cardImage.setAlpha(1.0f);
                                cardImage.setImageBitmap(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                cardImage.setAlpha(0.5f);
                            }
                        });
                        // Only video thumbnails open FullscreenViewer on tap, passing the cache
                        // file with the part's own MIME type and the delete_content extra set to
                        // true.
                        cardImage.setOnClickListener(view -> {
                            Intent intent = new Intent(cardImage.getContext(), FullscreenViewer.class);
                            intent.setDataAndType(Uri.fromFile(contentFile), part.getPartType());
                            intent.putExtra("delete_content", true);
                            cardImage.getContext().startActivity(intent);
                        });
                    } else {
                        // Any other part type shows an attachment icon tinted like the audio case.
                        cardImage.setImageResource(R.drawable.ic_attach_file_black_24dp);
                        cardImage.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
                            .placeholder(R.drawable.ic_menu_gallery)
                            .error(R.drawable.ic_broken_image_black_24dp);
                    // FitCenter is used here rather than CenterCrop, so a picture from a URL keeps
                    // its whole frame inside the view.
                    options = options.transform(new FitCenter(), new RoundedCornersTransformation(cardImage.getContext(), 20, 0, RoundedCornersTransformation.CornerType.TOP));
                    // The decoder is chosen from the URL's extension; a URL such as one ending in
                    // pic.gif gives gif, while a URL without a suffix gives an empty extension and
                    // falls back to a bitmap load.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(thumbnailProviderUrl);
                    if (TextUtils.isEmpty(extension)) {
                        RequestBuilder<Bitmap> bitmapLoader = Glide.with(cardImage.getContext()).asBitmap();
                        bitmapLoader.load(Uri.parse(thumbnailProviderUrl));
                        bitmapLoader.transition(BitmapTransitionOptions.withCrossFade()).apply(options).into(cardImage);
                    } else {
                        // An extension Android cannot map to a MIME type returns null and is
                        // likewise loaded as a bitmap.
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mimeType == null) {
                            RequestBuilder<Bitmap> bitmapLoader = Glide.with(cardImage.getContext()).asBitmap();
                            bitmapLoader.load(Uri.parse(thumbnailProviderUrl));
                            bitmapLoader.transition(BitmapTransitionOptions.withCrossFade()).apply(options).into(cardImage);
                        } else {
                            // Static images and videos load as bitmaps; a known type that is
                            // neither, such as image/gif from a .gif URL, reaches the asGif branch
                            // below.
                            if (MimeType.INSTANCE.isStaticImage(mimeType) || MimeType.INSTANCE.isVideo(mimeType)) {
                                RequestBuilder<Bitmap> bitmapLoader = Glide.with(cardImage.getContext()).asBitmap();
                                bitmapLoader.load(Uri.parse(thumbnailProviderUrl));
                                bitmapLoader.transition(BitmapTransitionOptions.withCrossFade()).apply(options).into(cardImage);
                            } else if (MimeType.INSTANCE.isStaticImage(mimeType)) {
                                RequestBuilder<Bitmap> bitmapLoader = Glide.with(cardImage.getContext()).asBitmap();
                                bitmapLoader.load(Uri.parse(thumbnailProviderUrl));
                                bitmapLoader.transition(BitmapTransitionOptions.withCrossFade()).apply(options).into(cardImage);
                            } else {
                                RequestBuilder<GifDrawable> gifLoader = Glide.with(cardImage.getContext()).asGif();
                                gifLoader.load(Uri.parse(thumbnailProviderUrl));
                                gifLoader.transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(cardImage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The context must be an Activity, since Permissions is built from the cast here and the
     * pickers start activities on it; titleText must be non-null.
     */
    public StreamCardAdapter(Context context, ArrayList<QuestionModel> questionList, String titleText) {
        this.context = context;
        this.questionList = questionList;
        pollTitle = titleText;
        permissions = new Permissions((Activity) context);
    }

    @Override
    public int getItemCount() {
        // One card per question; the nested choice lists are not counted here.
        return questionList.size();
    }

    @Override
    public @NonNull
    MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, as RecyclerView adds the view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stream_card_model_question, parent, false);
        return new MyViewHolder(itemView);
    }

    /**
     * Rebuilds the nested choice list and attaches listeners on every bind, so notifyItemChanged
     * on a card or notifyDataSetChanged reruns all of the steps below for it.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        Constants.PollType pollType;
        // The poll type comes from the app-wide survey data; a JSONException while reading it
        // falls back to AD_CAMPAIGN.
        try {
            pollType = (Constants.PollType) MessagingApp.getApplication().getAppSurveyData().get(Constants.POLL_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
            pollType = Constants.PollType.AD_CAMPAIGN;
        }

        holder.inputTitle.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        ThemeManager.setEditTextCursorColor(holder.inputTitle, ThemeManager.getColor());
        // setBackgroundTintList exists only from API 21, hence the version check here and for the
        // question field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.inputTitle.setBackgroundTintList(ThemeManager
                    .getEditTextThemedOnBackGroundNeutral());
        }

        // An empty title leaves the field's text untouched, so its hint can show.
        if (!pollTitle.isEmpty()) {
            holder.inputTitle.setText(pollTitle);
        }

        holder.inputTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps pollTitle in step with the field, which is how getQuestionTitle returns
                // the title; the title is not stored in any QuestionModel.
                pollTitle = editable.toString();
            }
        });

        // The adapter is the ContentListener of both fields, so content they report goes to
        // onContentAdded and is attached to the first question.
        holder.inputTitle.setListener(this);
        holder.questionText.setListener(this);

        // The choice list is taken by reference from the question, so the nested adapter, the add
        // button and the default-choice step below all change the model's own list.
        final ArrayList<ChoiceAnswerModel> multichoiceAnswers = questionList.get(holder.getAdapterPosition()).getMultichoiceAnswers();
        // Each bind clears the correct-answer flag and any picture from every choice, so quiz
        // marks and picture choices are not kept on this card type.
        for (ChoiceAnswerModel mdl : multichoiceAnswers) {
            mdl.setCorrectQuizAnswer(false);
        }
        for (ChoiceAnswerModel mdl : multichoiceAnswers) {
            mdl.setHasPictureInChoice(false);
            mdl.setPictureInChoiceUrl("");
        }
        // The nested list gets a new adapter and LinearLayoutManager on each bind, with null
        // passed as the third adapter argument.
        adapter = new StreamCardActionAdapter(context, multichoiceAnswers, null);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        holder.recyclerView.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that changes to the choice items do not change its own size, so it
        // can skip a full layout on insert.
        holder.recyclerView.setHasFixedSize(true);
        holder.recyclerView.setAdapter(adapter);
        Log.d(TAG, "Question: " + holder.getAdapterPosition());
        // Adds a dialer-action choice prefilled with the saved phone number. The picture check
        // only blocks at exactly two choices: two with a picture get a toast, while any other
        // count is allowed to grow.
        holder.addAction.setOnClickListener(view -> {
            boolean hasPicturePollChoices = false;
            for (ChoiceAnswerModel mdl : multichoiceAnswers) {
                if (mdl.isHasPictureInChoice()) {
                    hasPicturePollChoices = true;
                    break;
                }
            }
            if (multichoiceAnswers.size() == 2 && hasPicturePollChoices) {
                Console.toastThemed(context.getString(R.string.not_supported_for_picture_polls), true, 1);
            } else {
                ChoiceAnswerModel choiceAnswerModel = new ChoiceAnswerModel();
                choiceAnswerModel.setActionData(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
                choiceAnswerModel.setActionType(MultiChoiceAdapter.ActionType.dialerAction);
                choiceAnswerModel.setAnswerChoiceText(context.getString(R.string.action_dialer_prefilled));
                multichoiceAnswers.add(choiceAnswerModel);
                // Choice order is 1-based, so adding to a list of two choices gives the new one
                // order 3.
                multichoiceAnswers.get(multichoiceAnswers.size() - 1).setChoiceOrder(multichoiceAnswers.size());
                // The nested list is told of a single insert at its end, then the outer card is
                // rebound, which runs this whole bind again.
                holder.recyclerView.getAdapter().notifyItemInserted(multichoiceAnswers.size() - 1);
                notifyItemChanged(holder.getAdapterPosition());
                Log.d("dev", "onClick: addmulti");
            }
        });
        holder.addAction.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);

        // The quick-post text, icon and container all trigger the same quickPost call, so a tap
        // anywhere on that row posts.
        holder.quickPostText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickPost();
            }
        });
        holder.quickPostText.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
        holder.quickPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickPost();
            }
        });
        holder.quickPostButton.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        holder.quickPostRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quickPost();
            }
        });

        // A null question text shows as an empty field rather than keeping a recycled card's old
        // text.
        if (questionList.get(position).getQuestionText() != null) {
            holder.questionText.setText(questionList.get(position).getQuestionText());
        } else {
            holder.questionText.setText("");
            // Focus is only requested for an empty question at index 2 or later, so the first two
            // cards do not take focus when first shown.
            if (position > 1) {
                holder.questionText.requestFocus();
            }
        }
        holder.questionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Looks up the adapter position at edit time rather than using the bound position,
                // so the text goes to the question this card shows now even after items have
                // moved.
                questionList.get(holder.getAdapterPosition()).setQuestionText(editable.toString());
            }
        });
        holder.questionText.setHintTextColor(ThemeManager.getTextOnBackgroundSecondary());
        ThemeManager.setEditTextCursorColor(holder.questionText, ThemeManager.getColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.questionText.setBackgroundTintList(ThemeManager
                    .getEditTextThemedOnBackGroundNeutral());
        }
        ViewUtil.showViews(holder.recyclerView, holder.addAction);
        // A question with no choices gets one composer action with the saved phone number and
        // order 1, so every card shows at least one choice.
        if (multichoiceAnswers.size() < 1) {
            final ChoiceAnswerModel choiceAnswerModel = new ChoiceAnswerModel();
            choiceAnswerModel.setActionType(MultiChoiceAdapter.ActionType.composerAction);
            choiceAnswerModel.setActionData(CAPreferences.getString(CAPreference.MY_PHONE_NUMBER_CRUSHH_ACCOUNT));
            choiceAnswerModel.setAnswerChoiceText(context.getString(R.string.action_message_prefilled));
            multichoiceAnswers.add(choiceAnswerModel);
            multichoiceAnswers.get(multichoiceAnswers.size() - 1).setChoiceOrder(multichoiceAnswers.size());
            adapter.notifyDataSetChanged();
        }

        holder.pictureButton.getDrawable().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
        // Tapping the picture preview acts like tapping the picture button, which toggles the
        // attachment menu.
        holder.pictureQuestionPoll.setOnClickListener(view -> holder.pictureButton.performClick());
        holder.pictureQuestionPoll.setVisibility(View.VISIBLE);
        // bindThumbnail is only called for questions flagged with a picture; for the rest the
        // preview keeps its current image.
        if (questionList.get(position).isHasPictureInQuestion()) {
            holder.bindThumbnail(questionList.get(position).getPart(), questionList.get(position).getPictureInQuestionUrl(), holder.pictureQuestionPoll);
        }
        // Opens a dialog with a URL field and a preview image; the preview reloads when the text
        // changes and when content is inserted into the field.
        holder.linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                CADialog alert = new CADialog();
                alert.setContext((CACompatActivity) context);
                alert.setTitle(R.string.add_picture_to_question_poll);
                @SuppressLint("InflateParams")
                View urlInputView = LayoutInflater.from(context)
                        .inflate(R.layout.view_edittext, null);
                @SuppressLint("InflateParams")
                View previewView = LayoutInflater.from(context)
                        .inflate(R.layout.view_imageview, null);
                AppCompatImageView imageView = previewView.findViewById(R.id.preview_imageview);
                final MAEmojiEditText urlEditText = urlInputView.findViewById(R.id.edit_text);
                urlEditText.setHint(R.string.add_external_picture_url);

                urlEditText.setListener(new ContentListener() {
                    @Override
                    public void onContentAdded(Uri uri) {
                        // The preview is center-cropped, given rounded corners and sized to 150 by
                        // 150 pixels.
                        RequestOptions options = new RequestOptions().centerCrop();
                        options = options.transform(new RoundedCornersTransformation(context, 10, 0)).override(150, 150)
                                .placeholder(R.drawable.ic_menu_gallery)
                                .error(R.drawable.ic_broken_image_black_24dp);
                        Glide.with(context)
                                .load(uri)
                                .apply(options)
                                .into(imageView);
                    }

                    @Override
                    public void onContentProcessed(Content content, Uri contentUri) {

                    }

                    @Override
                    public void onContentFailed() {

                    }
                });

                urlEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        RequestOptions options = new RequestOptions().centerCrop();
                        options = options.transform(new RoundedCornersTransformation(context, 10, 0)).override(150, 150)
                                .placeholder(R.drawable.ic_menu_gallery)
                                .error(R.drawable.ic_broken_image_black_24dp);
                        // Every keystroke starts a new Glide load of the current text into the
                        // same view; Glide drops the earlier request for that target, so the
                        // preview follows the latest text and shows the error drawable while it is
                        // not a loadable address.
                        Glide.with(context)
                                .load(s.toString())
                                .apply(options)
                                .into(imageView);
                    }
                });

                alert.setCustomView(previewView);
                alert.setCustom2View(urlInputView);
                alert.setCancelable(false);
                // Cancelling only hides the keyboard; the question is left unchanged.
                alert.setNegativeButton(R.string.cancel, view -> KeyboardUtils.hide(context, urlEditText));

                // Accepts the URL only if the server reports a Content-Type containing image/; for
                // example image/png is accepted, while text/html brings the invalid-picture toast.
                alert.setPositiveButton(R.string.add, view -> {
                    String url = urlEditText.getText().toString().trim();
                    // Single-element arrays let the background lambda store results that the later
                    // lambdas read, because captured locals must be effectively final.
                    final String[] contentType = {null};
                    if (!TextUtils.isEmpty(url)) {
                        final boolean[] isImage = {false};
                        URL[] urlStr = {null};
                        // Check the content type off the UI thread before accepting the URL
                        MessagingApp.getApplication().mExecutor.execute(() -> {
                            try {
                                urlStr[0] = new URL(url);
                                // Opening the connection goes through Firebase Performance
                                // instrumentation; getContentType then connects and reads the
                                // response headers.
                                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(urlStr[0].openConnection());
                                contentType[0] = connection.getContentType();
                                // The connection is closed right after the header is read, as the
                                // body is never needed.
                                if (connection instanceof HttpURLConnection) {
                                    ((HttpURLConnection) connection).disconnect();
                                }
                                if (contentType[0] != null) {
                                    if (contentType[0].contains("image/")) {
                                        isImage[0] = true;
                                    }
                                }
                                Log.d("QuestionAdapter", "" + contentType[0]);
                                // The model and the views are only changed inside runOnUiThread,
                                // since this code runs on the app executor.
                                if (isImage[0]) {
                                    ((CACompatActivity) context).runOnUiThread(() -> {
                                        // The URL is stored on the question at the card's current
                                        // position, then loaded into the card's preview before the
                                        // dialog is dismissed.
                                        questionList.get(holder.getAdapterPosition()).setHasPictureInQuestion(true);
                                        questionList.get(holder.getAdapterPosition()).setPictureInQuestionUrl(url);
                                        RequestOptions options = new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.DATA);
                                        options = options.transform(new CenterCrop(), new RoundedCornersTransformation(context, 20, 0, RoundedCornersTransformation.CornerType.TOP)).placeholder(R.drawable.ic_menu_gallery)
                                                .error(R.drawable.ic_broken_image_black_24dp);
                                        // An IllegalArgumentException from Glide is ignored so the
                                        // keyboard is still hidden and the dialog still closes.
                                        try {
                                            RequestBuilder<Drawable> imageLoader = Glide.with(context).load(questionList.get(position).getPictureInQuestionUrl());
                                            imageLoader.transition(DrawableTransitionOptions.withCrossFade());
                                            imageLoader.apply(options).into(holder.pictureQuestionPoll);
                                        } catch (IllegalArgumentException ignore) {
                                        }
                                        KeyboardUtils.hide(context, urlEditText);
                                        alert.dismiss();
                                    });
                                } else {
                                    ((CACompatActivity) context).runOnUiThread(() -> {
                                        // A null content type means no header was read and is
                                        // reported as a network problem; a non-image type is
                                        // reported as an invalid picture URL.
                                        Console.toastThemed(contentType[0] != null ? context.getString(R.string.enter_a_valid_url_picture) : context.getString(R.string.network_connection_down), true, 0);
                                    });
                                }
                            } catch (IOException e) {
                                // A malformed URL or a failed connection ends here; contentType is
                                // then usually still null, so the network-down message is shown.
                                e.printStackTrace();
                                ((CACompatActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Console.toastThemed(contentType[0] != null ?
                                                context.getString(R.string.enter_a_valid_url_picture) :
                                                context.getString(R.string.network_connection_down), true, 0);
                                    }
                                });
                            }
                        });
                    } else {
                        // A blank or whitespace-only URL never reaches the network and is rejected
                        // at once.
                        Console.toastThemed(context.getString(R.string.enter_a_valid_url_picture), true, 0);
                    }
                });
                alert.show();
            }
        });
        // The attachment menu closes right after the camera or gallery is launched, whether or not
        // a picker actually opened.
        holder.cameraButton.setOnClickListener(view -> {
            takeThePicture();
            deactivateAttachmentMenu(holder);
        });
        holder.galleryButton.setOnClickListener(view -> {
            callGallery();
            deactivateAttachmentMenu(holder);
        });
        // Toggles the attachment menu between VISIBLE and GONE.
        holder.pictureButton.setOnClickListener(view -> {
            if (holder.attachmentLayout.getVisibility() == View.VISIBLE) {
                deactivateAttachmentMenu(holder);
            } else {
                activateAttachmentMenu(holder);
            }
        });
    }

    /**
     * Delegates to the CreateQuestionsFragment singleton; this adapter keeps no quick-post state
     * of its own.
     */
    private void quickPost() {
        CreateQuestionsFragment.getInstance().quickPost();
    }

    /**
     * Writes the photo to a temp file through a FileProvider Uri with authority package name plus
     * .provider, grants read and write on it to every camera app that matches the intent, and
     * launches with EXTRA_OUTPUT; the result comes back to onActivityResult as
     * REQUEST_IMAGE_CAPTURE.
     */
    private void takeThePicture() {
        if (permissions.hasPermissionsForCamera(context)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app can handle image capture, nothing is launched and no message is shown.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
                // Create the file where the photo should go
                File photoFile = null;
                try {
                    Utils.MyEntryClass<File, String> fileEntry = Utils.createTempImageFile(context, null);
                    photoFile = fileEntry.getKey();
                    // The path is kept because a camera given EXTRA_OUTPUT may return no data Uri;
                    // onActivityResult then builds the Uri from it.
                    filePath = fileEntry.getValue();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Error occurred while creating image file");
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    galleryURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", photoFile);
                    List<ResolveInfo> resInfoList = context.getPackageManager()
                            .queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    // Each matching package gets its own grant, since the chooser may hand the
                    // intent to any of them.
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        try {
                            context.grantUriPermission(packageName, galleryURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (SecurityException e) {
                            // A refused grant is only logged and the launch continues.
                            Log.w("ComposeView", "SecurityManager denied getting URI permissions. Pressing on anyways");
                            e.printStackTrace();
                        }
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, galleryURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ((Activity) context).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else // ask permissions here using below code
        {
            // Runtime permission requests exist only from API 23; on older devices this branch
            // does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((Activity) context).requestPermissions(Permissions.CAMERA_PERMISSIONS, 1138);
            }
        }
    }

    /**
     * Opens a picker for images, and videos where the picker supports several types; results come
     * back to onActivityResult as GALLERY_IMAGE_REQUEST_CODE.
     */
    private void callGallery() {
        if (permissions.hasPermissionForExternalStorage()) {
            try {
                final Intent intent = new Intent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // ACTION_OPEN_DOCUMENT is tried first and returns on success; if no activity
                    // handles it, the same intent is sent again as ACTION_GET_CONTENT.
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    try {
                        ((Activity) context).startActivityForResult(intent, GALLERY_IMAGE_REQUEST_CODE);
                        return;
                    } catch (ActivityNotFoundException anfe) {
                        Log.w(TAG, "couldn't complete ACTION_OPEN_DOCUMENT, no activity found. falling back.");
                    }
                }
                intent.setAction(Intent.ACTION_GET_CONTENT);
                ((Activity) context).startActivityForResult(intent, GALLERY_IMAGE_REQUEST_CODE);
            } catch (ActivityNotFoundException anfe) {
                // Reached when neither picker action has a handling activity, and shown as a
                // toast.
                if (context != null) {
                    Console.toastThemed(context.getResources().getString(R.string.attachment_app_not_found), true, 0);
                }
            }
        } else {
            // Seek Permission
            permissions.requestPermissionForExternalStorage();
        }
    }

    /**
     * Handles the picker results the host Activity forwards. Returns true only when a single Uri
     * was handled for either request code; multi-select, cancel, failure and unknown request codes
     * return false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GALLERY_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery result with RESULT_OK is expected to carry data. A single pick arrives
                // as getData, several picks as ClipData, and the multi-select path returns false
                // even though its items were added.
                if (data.getData() != null) {
                    galleryURI = data.getData();
                    onContentAdded(galleryURI);
                } else {
                    ClipData clip = data.getClipData();
                    if (clip != null) {
                        // Every item goes through onContentAdded, which always writes to index 0,
                        // so with three picked items the third one becomes the question's part.
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            ClipData.Item item = clip.getItemAt(i);
                            onContentAdded(item.getUri());
                        }
                    }
                    return false;
                }
            } else {
                // A cancelled pick and a failed pick get different toasts, and neither changes any
                // state.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, 1);
                } else {
                    Console.toastThemed(context.getString(R.string.failed_capture_image), true, 1);
                }
                return false;
            }
            return true;
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // With no data Uri, the path saved in takeThePicture is used; if that path is
                // empty too, galleryURI keeps the FileProvider Uri set before launch.
                if ((data == null) || (data.getData() == null)) {
                    if ((filePath != null) && (!filePath.isEmpty())) {
                        galleryURI = Uri.fromFile(new File(filePath));
                    }
                } else if (data.getData() != null) {
                    galleryURI = data.getData();
                }
                // Copied first because onContentAdded replaces galleryURI with an internal Uri,
                // and the media scan must point at the captured file.
                Uri capturedUri = galleryURI;
                onContentAdded(galleryURI);
                // Asks the media scanner to index the new photo so it appears in galleries.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(capturedUri);
                context.sendBroadcast(scanIntent);
            } else {
                if (resultCode == Activity.RESULT_CANCELED) {
                    Console.toastThemed(context.getString(R.string.user_cancelled_image_capture), true, 1);
                } else {
                    Console.toastThemed(context.getString(R.string.failed_capture_image), true, 1);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public String getQuestionTitle() {
        return pollTitle;
    }

    private void activateAttachmentMenu(MyViewHolder holder) {
        holder.attachmentLayout.setVisibility(View.VISIBLE);
    }

    private void deactivateAttachmentMenu(MyViewHolder holder) {
        holder.attachmentLayout.setVisibility(View.GONE);
    }

    /**
     * Returns the layout id as the view type, so every card shares one type and one pool of
     * recycled holders.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.stream_card_model_question;
    }

    /**
     * Reads the content at contentUri into memory and attaches it to the first question, whichever
     * card started the pick, then rebinds every card.
     */
    @Override
    public void onContentAdded(Uri contentUri) {
        // galleryURI follows contentUri, also for each item of a multi-selection. The field is
        // static, so every instance of this adapter shares it.
        galleryURI = contentUri;
        try {
            // Utils.getPath can throw for some Uris; filePath is then set to null rather than left
            // with an older path.
            filePath = Utils.getPath(context, galleryURI);
        } catch (NumberFormatException | NullPointerException nfe) {
            // Ignore
            filePath = null;
        }
        Content content = ContentUtils.getContentFromUri(contentUri);
        // galleryURI is replaced by the Uri createInternalContentUri returns for this content and
        // its type, so later reads of the field see that Uri, not the picker's.
        galleryURI = ImageUtils.createInternalContentUri(context, galleryURI, content.getType());
        // Content of size zero is closed and dropped without a rebind, leaving the question
        // unchanged.
        if (content.getContentSize() == 0) {
            content.close();
            return;
        }
        try {
            Parts part = new Parts();
            // Starts as an empty array so an IOException while reading leaves length 0, which
            // takes the empty branch below and clears galleryURI and filePath.
            byte[] bytes = new byte[0];
            try {
                bytes = content.getData();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Console.toastThemed(context.getString(R.string.data_memory_failure), true, 0);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null result from getData is reported as a processing error and clears both
            // galleryURI and filePath.
            if (bytes == null) {
                Console.toastThemed(context.getString(R.string.error_processing_data), true, 0);
                galleryURI = null;
                filePath = null;
                return;
            }
            if (bytes.length == 0) {
                galleryURI = null;
                filePath = null;
            } else {
                part.setMediaPart(bytes);
                if (content.getDisplayName() != null) {
                    part.setPartName(content.getDisplayName());
                } else {
                    // Without a display name, the name is built from the major type and the
                    // current time, such as image/jpeg giving image_ followed by the milliseconds.
                    part.setPartName(content.getType().split("/")[0] + "_" + System.currentTimeMillis());
                }
                part.setPartType(content.getType());
                // The part always goes to question 0, replacing any part it had, and the picture
                // flag makes onBindViewHolder draw it.
                questionList.get(0).setPart(part);
                questionList.get(0).setHasPictureInQuestion(true);
            }
            // Also runs when the bytes were empty, so every card is rebound in either case.
            notifyDataSetChanged();
        } finally {
            // Closes the content on every path after the size check, including the early returns
            // for out of memory and null bytes.
            content.close();
        }
    }

    /**
     * Nothing happens here; the content is already handled in onContentAdded.
     */
    @Override
    public void onContentProcessed(Content content, Uri uri) {

    }

    /**
     * Nothing happens here; a failed read is reported inside onContentAdded instead.
     */
    @Override
    public void onContentFailed() {

    }
}

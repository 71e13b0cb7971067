/*
 * Binds the attachment area of one message row. It keeps a list of preview views shown in the MMS
 * container, each tagged with the media model or url it displays. Each bind call takes the current
 * list aside as a pool of old views. A new list is filled by reusing any old view with a matching
 * key, or by inflating a fresh preview. Old views that were not reused are then removed from the
 * container. Static factory methods build the previews for images, video, audio, vCards,
 * documents, map snapshots and links; Glide loads the pictures, and LiveViewManager registrations
 * recolour them when theme or background preferences change. Link metadata is kept in a
 * process-wide cache and fetched with a TextCrawler when it is absent.
 */
package com.zenrilor.messaging.ui.messagelist;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.mms.ContentType;
import com.google.android.mms.pdu_alt.CharacterSets;
import com.leocardz.link.preview.library.LinkPreviewCallback;
import com.leocardz.link.preview.library.SourceContent;
import com.leocardz.link.preview.library.TextCrawler;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.LiveView;
import com.zenrilor.messaging.interfaces.SlideViewInterface;
import com.zenrilor.messaging.model.MediaModel;
import com.zenrilor.messaging.model.SlideModel;
import com.zenrilor.messaging.model.SlideshowModel;
import com.zenrilor.messaging.model.TextModel;
import com.zenrilor.messaging.model.VCardModel;
import com.zenrilor.messaging.submanagement.SubscriptionView;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ClickyViewHolder;
import com.zenrilor.messaging.ui.map.MapPreview;
import com.zenrilor.messaging.ui.mms.Presenter;
import com.zenrilor.messaging.ui.view.AudioPlayer;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifImageView;

public class MessageListViewHolderLegacy extends ClickyViewHolder<MessageItem> implements SlideViewInterface {
    @BindView(R.id.SMStimeText)
    CATextView SMStimeText;

    //Body text
    @BindView(R.id.SMSBodyText)
    MAEmojiTextView SMSBodyText;

    @BindView(R.id.SMSdeliveryText)
    CATextView SMSdeliveryText;
    @BindView(R.id.SMStypeText)
    CATextView SMStypeText;
    @BindView(R.id.subscription_prefix)
    CATextView subscriptionPrefix;

    @BindView(R.id.subscription_received)
    SubscriptionView subscriptionView;

    //Avatar view is embedded in layout
    @BindView(R.id.avatar)
    AvatarView avatarView;

    //Used to add views from MMS
    @BindView(R.id.mms_view)
    LinearLayout mMmsView;

    @BindView(R.id.details_indicator)
    ImageView mDetailsIndicator;

    //Indicator to show custom flag
    @BindView(R.id.details_flag)
    AppCompatImageView mFlagIndicator;

    //Indicator to show how delivered a message has been
    @BindView(R.id.delivered_indicator)
    ImageView mDeliveredIndicator;

    //View spacer to adjust padding appropriately
    @BindView(R.id.space_indicator)
    View mSpaceIndicator;

    /**
     * Not bound by ButterKnife. It stays null until inflateDownloadControls runs, and that method
     * uses the null value to know the download stub has not been shown yet.
     */
    Button mDownloadButton;
    /**
     * Looked up together with mDownloadButton, and only in inflateDownloadControls.
     */
    CATextView mDownloadingLabel;

    /**
     * Previews currently tracked in mMmsView, in the order they were bound. The bind methods
     * replace this list and use the old one as a pool: matching entries are moved into the new
     * list, and the rest are removed from mMmsView.
     */
    private ArrayList<ViewWrapper> mPreviewViews;
    Presenter mPresenter;
    /**
     * Row root. View lookups start from it, and it is cast to ViewGroup to serve as the inflation
     * parent for every preview.
     */
    protected View mRoot;

    /**
     * ButterKnife.bind runs after mRoot is assigned, so the annotated fields are looked up in this
     * row's view tree. The preview list starts empty, so the first bind has nothing to reuse.
     */
    MessageListViewHolderLegacy(CACompatActivity adapter, View rootView) {
        super(adapter, rootView);
        mRoot = rootView;
        ButterKnife.bind(this, mRoot);
        mPreviewViews = new ArrayList<>();

    }


    /**
     * Shows the download stub once and caches its button and label; later calls do nothing once
     * mDownloadButton is non-null. The two controls are looked up only after the stub is made
     * visible. If the button is not found, the field stays null and the next call runs the whole
     * sequence again.
     */
    void inflateDownloadControls() {
        if (mDownloadButton == null) {
            View v = mRoot.findViewById(R.id.mms_downloading_view_stub);
            v.setVisibility(View.VISIBLE);
            mDownloadButton = mRoot.findViewById(R.id.btn_download_msg);
            mDownloadingLabel = mRoot.findViewById(R.id.label_downloading);
        }
    }

    /**
     * Registers liveView under the THEME preference, with this holder passed as the view it
     * belongs to.
     */
    void setLiveViewCallback(LiveView liveView) {
        LiveViewManager.registerView(CAPreference.THEME, this, liveView);
    }


    /**
     * All SlideViewInterface callbacks in this class have empty bodies, so a presenter driving
     * this holder through that interface changes nothing on screen.
     */
    @Override
    public void reset() {

    }

    @Override
    public void setImage(String name, Bitmap bitmap) {

    }

    @Override
    public void setImageRegionFit(String fit) {

    }

    @Override
    public void setImageVisibility(boolean visible) {

    }

    @Override
    public void setText(String name, String text) {

    }

    @Override
    public void setTextVisibility(boolean visible) {

    }

    @Override
    public void setVideo(String name, Uri video) {

    }

    @Override
    public void setVideoVisibility(boolean visible) {

    }

    @Override
    public void setAudio(Uri audio, String name, Map<String, ?> extras) {

    }

    @Override
    public void pauseAudio() {

    }

    @Override
    public void stopAudio() {

    }

    @Override
    public void startAudio() {

    }

    @Override
    public void pauseVideo() {

    }

    @Override
    public void seekAudio(int seekTo) {

    }

    @Override
    public void startVideo() {

    }

    @Override
    public void stopVideo() {

    }

    @Override
    public void seekVideo(int seekTo) {

    }


    /**
     * Finds the media behind a clicked preview by comparing view references in the current list.
     * It returns null for views that are not tracked, and for previews keyed by url (images from a
     * url, maps and links), because their media field is null.
     */
    public MediaModel getMedia(View v) {

        for (ViewWrapper vw : mPreviewViews) {
            if (v == vw.view) {
                return vw.media;
            }
        }
        return null;
    }


    /**
     * Rebinds every slide of the slideshow. Media in each slide reuse matching old views or
     * inflate new ones, and whatever is left in the pool afterwards is removed. A null slideshow
     * binds nothing, so every old preview is removed.
     */
    void bindAttachments(SlideshowModel slideshow, boolean isSent, View.OnClickListener attachementClickListener, View.OnLongClickListener attachmentLongListener) {
        // The old list is set aside before mPreviewViews is replaced, because the per-slide
        // helpers add to the new list and take matches out of the old one.
        final ArrayList<ViewWrapper> oldViews = mPreviewViews;
        mPreviewViews = new ArrayList<>();

        if (slideshow != null) {
            for (SlideModel slide : slideshow) {
                bindAttachments(slide, isSent, oldViews, attachementClickListener, attachmentLongListener);
            }
        }
        // Remove any views we did not reuse in bindAttachments.
        for (ViewWrapper vw : oldViews) {
            mMmsView.removeView(vw.view);
        }
    }

    /**
     * Shows one image loaded from url, reusing an old preview keyed by the same string. A null or
     * empty url binds nothing and removes every old preview.
     */
    void bindImageAttachments(String url, boolean isSent, View.OnClickListener attachementClickListener, View.OnLongClickListener attachmentLongListener) {
        final ArrayList<ViewWrapper> oldViews = mPreviewViews;
        mPreviewViews = new ArrayList<>();

        if (url != null && !url.isEmpty()) {
                bindImageAttachments(url, oldViews, attachementClickListener, attachmentLongListener);
        }
        // Remove any views we did not reuse in bindAttachments.
        for (ViewWrapper vw : oldViews) {
            mMmsView.removeView(vw.view);
        }

    }

    /**
     * mapData carries both coordinates as "lat,lng": "12.5,-3.25" gives latitude 12.5 and longitude
     * -3.25, and any parts after the second are ignored. url is only passed on as the key a reused
     * map view is matched by. A missing key, or fewer than two parts, binds no map, and all old
     * previews are removed. A part that is not a number makes Float.parseFloat throw before any
     * view is removed.
     */
    void bindMapAttachments(String url, String mapData, boolean isSent, View.OnClickListener attachmentClickListener, View.OnLongClickListener attachmentLongListener) {
        final ArrayList<ViewWrapper> oldViews = mPreviewViews;
        mPreviewViews = new ArrayList<>();

        if (mapData != null && !mapData.isEmpty()) {
            String[] split = mapData.split(",");
            if (split.length >= 2) {
                float latitude = Float.parseFloat(split[0]);
                float longitude = Float.parseFloat(split[1]);
                LatLng mapPrivatizedLocation = new LatLng(latitude, longitude);

                // The coordinates are parsed before url is checked, so a malformed mapData throws
                // even when url is empty.
                if (url != null && !url.isEmpty()) {
                    bindMapAttachments(url, mapPrivatizedLocation, isSent, oldViews, attachmentClickListener, attachmentLongListener);
                }
            }
        }
        // Remove any views we did not reuse in bindAttachments.
        for (ViewWrapper vw : oldViews) {
            mMmsView.removeView(vw.view);
        }

    }

    /**
     * Takes the first old view whose url equals mapGenerationString out of the pool and keeps it
     * as it is, without loading a map for the new location. Otherwise a new map preview is built
     * and added to mMmsView.
     */
    private void bindMapAttachments(String mapGenerationString, LatLng mapPrivatizedLocation, boolean isSent, final ArrayList<ViewWrapper> oldViews, View.OnClickListener attachementClickListener, View.OnLongClickListener attachmentLongListener) {
        ViewWrapper reusedView = null;
        for (int i = 0; i < oldViews.size(); i++) {
            ViewWrapper viewWrapper = oldViews.get(i);
            if (viewWrapper != null && (viewWrapper.url != null && viewWrapper.url.equals(mapGenerationString))) {
                // Reuse this view
                reusedView = viewWrapper;
                // Calling remove(i) and then break keeps the index loop valid. Only the first
                // match is taken, so any duplicate with the same key stays in the pool and is
                // removed by the caller.
                oldViews.remove(i);
                break;
            }
        }
        // While the activity is finishing or destroyed, nothing is inflated and nothing is added
        // to mPreviewViews. The same check guards the attachment, image and link helpers.
        if (!mContext.isFinishing() && !mContext.isDestroyed()) {
            if (reusedView == null) {

                final View child = createMapPreview(
                        LayoutInflater.from(mContext),
                        mapPrivatizedLocation,
                        (ViewGroup) mRoot, attachementClickListener, attachmentLongListener);
                if (child == null) {
                    return;
                }
                mMmsView.addView(child);
                reusedView = new ViewWrapper(child, mapGenerationString);
            }
            mPreviewViews.add(reusedView);
        }
    }

    /**
     * Inflates the image-attachment layout and fills its GIF view with a static map image of the
     * point. Glide loads the image from the string returned by MapPreview.generateMap, parsed as a
     * Uri. If MapPreview.Companion.build returns null, the view is returned without an image.
     * Listeners are attached only when they are non-null.
     */
    public static View createMapPreview(
            LayoutInflater inflater, LatLng slide, ViewGroup parent, View.OnClickListener attachementClickListener, View.OnLongClickListener attachmentLongListener) {

        final View childView = inflater.inflate(R.layout.mms_image_view, parent, false);
        GifImageView mapImageView = childView.findViewById(R.id.mmsGIFView);
        // LatLng holds doubles, and String.valueOf turns them into decimal strings. A latitude
        // parsed from "12.5" reaches build as "12.5".
        MapPreview mapPreview = MapPreview.Companion.build(String.valueOf(slide.latitude),String.valueOf(slide.longitude));
        if (mapPreview != null) {
            // Both override dimensions use getMaxHeight, so the request is a square with the
            // view's maximum height on each side. FitCenter runs before the rounded-corner
            // transform. DATA caching stores the fetched source, not the transformed result. The
            // other Glide requests in this class use the same options.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(mapImageView.getMaxHeight(), mapImageView.getMaxHeight())
                    .transform(new FitCenter(), new RoundedCornersTransformation(parent.getContext(), 30, 0));
            RequestBuilder<Drawable> requestBuilder = Glide.with(parent.getContext()).load(Uri.parse(mapPreview.generateMap()));
            requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
            requestBuilder.apply(options).into(mapImageView);
        }


        if (attachementClickListener != null) {
            childView.setOnClickListener(attachementClickListener);
        }
        if (attachmentLongListener != null) {
            childView.setOnLongClickListener(attachmentLongListener);
        }

        return childView;
    }

    /**
     * Passes its arguments unchanged to bindImageAttachment.
     */
    private void bindImageAttachments(String url, final ArrayList<ViewWrapper> oldViews, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        bindImageAttachment(url, oldViews, onClickListener, onLongClickListener);
    }

    /**
     * Walks one slide's media in order. Text parts become the body text. Image, video, audio and
     * vCard parts get previews through bindAttachment, and every other kind is skipped.
     * SMSBodyText is changed only when the slide has at least one text part, so a slide without
     * text leaves the current body as it was.
     */
    private void bindAttachments(SlideModel slideModel, boolean isSent, final ArrayList<ViewWrapper> oldViews, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {

        boolean hasTextBody = false;
        StringBuilder textString = null;
        String textSubject ="";
        for (MediaModel mediaModel : slideModel) {
            if (mediaModel.isText()) {
                String textPart;
                TextModel textModel = ((TextModel) mediaModel);
                // For a charset code other than 106, the text is encoded in the MIME charset that
                // CharacterSets gives for that code, and the bytes are decoded as UTF-8. If either
                // step throws UnsupportedEncodingException, the stored text is used unchanged.
                if (textModel.getCharset() != 106) {
                    try {
                        textPart = new String(textModel.getText().getBytes(CharacterSets.getMimeName(textModel.getCharset())), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        textPart = textModel.getText();
                    }
                } else {
                    textPart = textModel.getText();
                }
                // The first text part is the subject, later parts are appended to it
                if (!hasTextBody) {
                    hasTextBody = true;
                    textSubject = textPart;
                } else {
                    // The builder is created on the second part and seeded with the first. Parts
                    // are joined with no separator and empty parts are skipped, so the parts "Hi",
                    // "" and "there" produce "Hithere".
                    if (textString == null) {
                        textString = new StringBuilder();
                        if (!TextUtils.isEmpty(textSubject)) {
                            textString.append(textSubject);
                        }
                    }
                    if (!TextUtils.isEmpty(textPart)) {
                        textString.append(textPart);
                    }
                }
            } else if (mediaModel.isImage() || mediaModel.isVideo() || mediaModel.isAudio() || mediaModel.isVcard()) {
                bindAttachment(mediaModel, isSent, oldViews, onClickListener, onLongClickListener);
            }
        }

        if (hasTextBody) {
            // With a single text part the builder is never created, so the first part is used as
            // it is.
            String text = textString != null ? textString.toString() : textSubject;
            // Every " [Data Messaging]" is removed. The text is then cut at the first [Scheduled],
            // [Expire] or [Disappearing], dropping the marker and everything after it, so "Meet at
            // 5[Expire]3600" becomes "Meet at 5". A split with limit -1 returns at least one
            // element, so [0] exists even for empty text. Text that starts with a marker becomes
            // empty.
            text = text.replace(" [Data Messaging]","");
            text = text.split("\\[Scheduled]", -1)[0];
            text = text.split("\\[Expire]", -1)[0];
            text = text.split("\\[Disappearing]", -1)[0];

            this.SMSBodyText.setText(text);
            Linkify.addLinks(this.SMSBodyText, 15);
            // Visibility is decided after the tags are stripped, so a body that becomes empty is
            // hidden.
            this.SMSBodyText.setVisibility(this.SMSBodyText.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);

        }

    }

    /**
     * Shows a link preview only when link contains exactly one URL the pattern matches. With zero
     * matches, or two or more, nothing in mPreviewViews or mMmsView changes, so earlier previews
     * stay. With one match, a preview keyed by the same URL is kept or a new one is built, and
     * every other old preview is removed, attachments included.
     */
    public void bindLinks(String link, boolean isSent) {
        if (link != null && !link.isEmpty()) {
            Pattern pattern = Pattern.compile("\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]");
            Matcher matcher = pattern.matcher(link);
            ArrayList<ViewWrapper> cachedPreviews;
            String url = "";
            int urlCount = 0;
            boolean shouldContinue = false;
            // Only show a preview when the text contains exactly one link
            while (matcher.find()) {
                urlCount++;
                // The loop stops at the second match, so url still holds the first URL, and
                // shouldContinue is reset so that nothing is bound.
                if (urlCount == 2) {
                    shouldContinue = false;
                    break;
                }
                // The link starts at group 1; a closing parenthesis that pairs with a leading one
                // is left out too.
                url = link.substring(matcher.start(1), matcher.end());
                if (matcher.start() < matcher.start(1) && url.endsWith(")")) url = url.substring(0, url.length() - 1);
                shouldContinue = true;
            }
            if (shouldContinue) {
                cachedPreviews = mPreviewViews;
                mPreviewViews = new ArrayList<>();

                if (url != null && !url.isEmpty()) {
                    ViewWrapper reusedView = null;
                    for (int i = 0; i < cachedPreviews.size(); i++) {
                        ViewWrapper viewWrapper = cachedPreviews.get(i);
                        if (viewWrapper != null && (viewWrapper.url != null && viewWrapper.url.equals(url))) {
                            // Reuse this view
                            reusedView = viewWrapper;
                            cachedPreviews.remove(i);
                            break;
                        }
                    }
                    if (!mContext.isFinishing() && !mContext.isDestroyed()) {
                        if (reusedView == null) {

                            // createLinkPreview may return before the crawl finishes. The view
                            // starts hidden and is shown once metadata arrives, so it is tracked
                            // and added right away.
                            final View child = createLinkPreview(
                                    LayoutInflater.from(mContext),
                                    url, (ViewGroup) mRoot, isSent);
                            if (child == null) {
                                return;
                            }
                            mMmsView.addView(child);
                            reusedView = new ViewWrapper(child, url);
                        }
                        mPreviewViews.add(reusedView);
                    }
                }
                // Remove any views we did not reuse in bindAttachments.
                for (ViewWrapper vw : cachedPreviews) {
                    mMmsView.removeView(vw.view);
                }
            }

        }
    }

    /**
     * Removes every tracked preview from mMmsView and starts an empty list. Views in mMmsView that
     * were never tracked stay where they are.
     */
    void clearMMS() {
        for (ViewWrapper vw : mPreviewViews) {
            mMmsView.removeView(vw.view);
        }
        mPreviewViews = new ArrayList<>();
    }

    /**
     * Reuses the first old view whose media equals mediaModel by equals(), keeping its existing
     * content and listeners. The listeners passed in are applied only to newly built previews.
     */
    private void bindAttachment(MediaModel mediaModel, boolean isSent, final ArrayList<ViewWrapper> oldViews, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        ViewWrapper reusedView = null;
        for (int i = 0; i < oldViews.size(); i++) {
            ViewWrapper viewWrapper = oldViews.get(i);
            if (viewWrapper != null && (viewWrapper.media != null && viewWrapper.media.equals(mediaModel))) {
                // Reuse this view
                reusedView = viewWrapper;
                oldViews.remove(i);
                break;
            }
        }
        if (!mContext.isFinishing() && !mContext.isDestroyed()) {
            if (reusedView == null) {

                final View child = createAttachmentPreview(
                        LayoutInflater.from(mContext),
                        mediaModel, (ViewGroup) mRoot, isSent, onClickListener, onLongClickListener);
                if (child == null) {
                    return;
                }
                mMmsView.addView(child);
                reusedView = new ViewWrapper(child, mediaModel);
            }
            mPreviewViews.add(reusedView);
        }
    }

    /**
     * Uses the same reuse rule as bindAttachment, keyed by the url string. The String overload of
     * createImagePreview returns the inflated view on every path, so the result is added without a
     * null check.
     */
    private void bindImageAttachment(String url, final ArrayList<ViewWrapper> oldViews, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        ViewWrapper reusedView = null;
        for (int i = 0; i < oldViews.size(); i++) {
            ViewWrapper viewWrapper = oldViews.get(i);
            if (viewWrapper != null && (viewWrapper.url != null && viewWrapper.url.equals(url))) {
                // Reuse this view
                reusedView = viewWrapper;
                oldViews.remove(i);
                break;
            }
        }
        if (!mContext.isFinishing() && !mContext.isDestroyed()) {
            if (reusedView == null) {

                final View child = createImagePreview(
                        LayoutInflater.from(mContext),
                        url, (ViewGroup) mRoot, onClickListener, onLongClickListener);
                mMmsView.addView(child);
                reusedView = new ViewWrapper(child, url);
            }
            mPreviewViews.add(reusedView);
        }
    }

    /**
     * Picks the preview by content type in a fixed order: image, then audio, then video, then an
     * exact case-insensitive match on "text/x-vCard"; anything else becomes a document. For
     * example, "text/vcard" and "application/pdf" both get the document preview. Listeners are set
     * only on a non-null result, and only when they are given.
     */
    public static View createAttachmentPreview(
            LayoutInflater inflater, MediaModel slide, ViewGroup parent, boolean isSent, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
        View result;

        final String contentType = slide.getContentType();

        if (ContentType.isImageType(contentType)) {
            result = createImagePreview(inflater, slide, parent);
        } else if (ContentType.isAudioType(contentType)) {
            result =createAudioPreview(inflater, slide, parent, isSent);
        } else if (ContentType.isVideoType(contentType)) {
            result = createVideoPreview(inflater, slide, parent);
        } else if ("text/x-vCard".equalsIgnoreCase(contentType)) {
            result = createVCardPreview(inflater, slide, parent, isSent);
        } else {
            result = createDocumentPreview(inflater, slide, parent, isSent);
        }
        if (result != null && onClickListener != null) {
            result.setOnClickListener(onClickListener);
        }
        if (result != null && onLongClickListener != null) {
            result.setOnLongClickListener(onLongClickListener);
        }
        return result;
    }

    /**
     * Shows the file's display name and a rounded-down size. The name falls back to empty text
     * when ContentUtils.getFileDetails or getDisplayName throws.
     */
    private static View createDocumentPreview(
            LayoutInflater inflater, MediaModel slide, ViewGroup parent, boolean isSent) {
        final View childView = inflater.inflate(R.layout.mms_document_view, parent, false);

        ImageView fileIcon = childView.findViewById(R.id.icon_view);
        CATextView contactNameView = childView.findViewById(R.id.file_name);
        CATextView contactDetailView = childView.findViewById(R.id.file_size);

        long fileSize = slide.getMediaSize();
        String size;

        // Sizes use steps of 1000 with integer division. For example, 2,500,000 gives "2MiBs",
        // 1,000,000 gives "1000 KiBs", 1,500 gives "1 KiBs", and exactly 1000 stays "1000 bytes",
        // because both tests are strictly greater-than.
        if (fileSize > 1000000) {
            fileSize /= 1000;
            fileSize /= 1000;
            size = fileSize + "MiBs";
        } else if (fileSize > 1000) {
            fileSize /= 1000;
            size = fileSize + " KiBs";
        } else {
            size = fileSize + " bytes";
        }
        contactDetailView.setText(size);

        try {
            contactNameView.setText(ContentUtils.getFileDetails(slide.getUri(), true).getDisplayName());
        } catch (Exception e) {
            contactNameView.setText("");
            Log.w("TitleView", "Error getting file name");
        }

        // Received and sent files swap colour roles: the icon takes the other side's bubble
        // colour, and the text colour depends on whether it sits on the background or on a
        // coloured bubble. Each branch registers the same block against parent under both
        // BACKGROUND and THEME, so a change to either preference recolours the preview.
        if (!isSent) {
            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                fileIcon.setColorFilter(ThemeManager.getSentBubbleColor());
                contactNameView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                contactDetailView.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });

            LiveViewManager.registerView(CAPreference.THEME, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                fileIcon.setColorFilter(ThemeManager.getSentBubbleColor());
                contactNameView.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                contactDetailView.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });
        } else {

            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                fileIcon.setColorFilter(ThemeManager.getReceivedBubbleColor());
                contactNameView.setTextColor(ThemeManager.getTextOnColorPrimary());
                contactDetailView.setTextColor(ThemeManager.getTextOnColorSecondary());
            });

            LiveViewManager.registerView(CAPreference.THEME, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                fileIcon.setColorFilter(ThemeManager.getReceivedBubbleColor());
                contactNameView.setTextColor(ThemeManager.getTextOnColorPrimary());
                contactDetailView.setTextColor(ThemeManager.getTextOnColorSecondary());
            });
        }

        return childView;
    }

    /**
     * For content types containing "gif", the maximum width is set from max_gif_width before the
     * request is made. The override size still comes from getMaxHeight alone. Listeners are not
     * set here; createAttachmentPreview sets them.
     */
    public static View createImagePreview(
            LayoutInflater inflater, MediaModel slide, ViewGroup parent) {
        final View childView = inflater.inflate(R.layout.mms_image_view, parent, false);
        GifImageView imageView = childView.findViewById(R.id.mmsGIFView);
        if (slide.getContentType().contains("gif")) {
            imageView.setMaxWidth(MessagingApp.getApplication().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.max_gif_width));

        }
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(imageView.getMaxHeight(), imageView.getMaxHeight())

                .transform(new FitCenter(), new RoundedCornersTransformation(parent.getContext(), 30, 0));
        RequestBuilder<Drawable> requestBuilder = Glide.with(parent.getContext()).load(slide.getUri());
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
        requestBuilder.apply(options).into(imageView);
        return childView;
    }

    /**
     * Loads from a url or path string instead of a media model, with the same request options. It
     * attaches listeners itself because bindImageAttachment calls it directly rather than through
     * createAttachmentPreview.
     */
    public static View createImagePreview(
            LayoutInflater inflater, String slide, ViewGroup parent, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        final View childView = inflater.inflate(R.layout.mms_image_view, parent, false);
        GifImageView imageView = childView.findViewById(R.id.mmsGIFView);
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(imageView.getMaxHeight(), imageView.getMaxHeight())
                .transform(new FitCenter(), new RoundedCornersTransformation(parent.getContext(), 30, 0));
        RequestBuilder<Drawable> requestBuilder = Glide.with(parent.getContext()).load(slide);
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
        requestBuilder.apply(options).into(imageView);

        if (clickListener != null) {
            childView.setOnClickListener(clickListener);
        }
        if (longClickListener != null) {
            childView.setOnLongClickListener(longClickListener);
        }
        return childView;
    }

    /**
     * The inflated root is cast to AudioPlayer, so the audio layout's root must be that type. The
     * player receives the media Uri and is themed by isSent.
     */
    public static View createAudioPreview(
            LayoutInflater inflater, MediaModel slide, ViewGroup parent, boolean isSent) {
        final View childView = inflater.inflate(R.layout.mms_audio_view, parent, false);
        AudioPlayer audioPlayer = (AudioPlayer) childView;
        audioPlayer.setContent(slide.getUri());
        audioPlayer.setTheme(isSent);

        return childView;
    }

    /**
     * Glide loads a still from the video Uri into the GIF view. A THEME registration tints the
     * play button with the theme colour.
     */
    public static View createVideoPreview(
            LayoutInflater inflater, MediaModel slide, ViewGroup parent) {
        final View childView = inflater.inflate(R.layout.mms_video_view, parent, false);
        ImageView imageView = (GifImageView) childView.findViewById(R.id.mmsGIFView);
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .override(imageView.getMaxHeight(), imageView.getMaxHeight())
                .fitCenter()
                .transform(new FitCenter(), new RoundedCornersTransformation(parent.getContext(), 30, 0));
        RequestBuilder<Drawable> requestBuilder = Glide.with(parent.getContext()).load(slide.getUri());
        requestBuilder.transition(DrawableTransitionOptions.withCrossFade());
        requestBuilder.apply(options).into(imageView);
        ImageView playImg = childView.findViewById(R.id.play_slideshow_button);
        LiveViewManager.registerView(CAPreference.THEME, parent, unused -> playImg.setColorFilter(ThemeManager.getThemeColor(), PorterDuff.Mode.SRC_ATOP));
        return childView;
    }

    /**
     * Colours follow the same sent and received scheme as document previews, with the avatar
     * background tinted instead of an icon. The name label uses the full name, then the contact
     * detail. If both are empty, the labels are empty and the avatar gets "##".
     */
    public static View createVCardPreview(
            LayoutInflater inflater, MediaModel slide, ViewGroup parent, boolean isSent) {
        final View childView = inflater.inflate(R.layout.mms_vcard_view, parent, false);
        AvatarView avatar = childView.findViewById(R.id.avatar_view);
        CATextView vcardName = childView.findViewById(R.id.contact_name);
        CATextView vcardDetail = childView.findViewById(R.id.contact_detail);
        if (!isSent) {
            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                avatar.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                vcardName.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                vcardDetail.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });

            LiveViewManager.registerView(CAPreference.THEME, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getReceivedBubbleColor());
                avatar.getBackground().setColorFilter(ThemeManager.getSentBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                vcardName.setTextColor(ThemeManager.getTextOnBackgroundPrimary());
                vcardDetail.setTextColor(ThemeManager.getTextOnBackgroundSecondary());
            });
        } else {

            LiveViewManager.registerView(CAPreference.BACKGROUND, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                avatar.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                vcardName.setTextColor(ThemeManager.getTextOnColorPrimary());
                vcardDetail.setTextColor(ThemeManager.getTextOnColorSecondary());
            });

            LiveViewManager.registerView(CAPreference.THEME, parent, unused -> {
                childView.getForeground().setColorFilter(ThemeManager.getBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                childView.setBackgroundColor(ThemeManager.getSentBubbleColor());
                avatar.getBackground().setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                vcardName.setTextColor(ThemeManager.getTextOnColorPrimary());
                vcardDetail.setTextColor(ThemeManager.getTextOnColorSecondary());
            });
        }

        // The cast requires slide to be a VCardModel. Any other model with the vCard content type
        // throws ClassCastException here, after the colour callbacks have already been registered.
        VCardModel vCardModel = (VCardModel) slide;

        String name = vCardModel.getFullName();
        String detail = vCardModel.getContactDetail();

        if (name != null && !name.isEmpty()) {
            avatar.setContactName(name);
            vcardName.setText(name);
        } else {
            vcardName.setText("");
            avatar.setContactName("##");
        }
        if (detail != null && !detail.isEmpty()) {
            // When there is no name, the detail moves into the name label and the avatar, and the
            // detail label is cleared so the text is not shown twice.
            if (name != null && !name.isEmpty()) {
                vcardDetail.setText(detail);
            } else {
                vcardName.setText(detail);
                vcardDetail.setText("");
                avatar.setContactName(detail);
            }
        } else {
            vcardDetail.setText("");
        }
        return childView;
    }

    /**
     * Builds a hidden link-preview view. It is filled either at once from ArticleCache or later
     * when the TextCrawler callback delivers metadata, and then made visible. If the crawl gives
     * nothing usable, the view stays hidden. Colour callbacks are registered in both cases.
     */
    private static View createLinkPreview(LayoutInflater inflater,
            String url, ViewGroup parent, boolean isSent){
        final TextCrawler crawler = new TextCrawler();
        final View previewView = inflater.inflate(
                R.layout.message_link_preview, parent, false);
        previewView.setVisibility(View.GONE);
        // The lookup compares each entry's getUrl with the exact string extracted in bindLinks.
        // onPos sets that same string with setUrl before caching, so the requested URL is the key,
        // not the final one.
        final SourceContent sourceContent = ArticleCache.get(url);
        if (sourceContent != null) {
            if (sourceContent.getImages().size() > 0) {
                ImageView preview = previewView.findViewById(R.id.link_thumbnail);
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .override(preview.getMaxHeight(), preview.getMaxHeight())

                        .transform(new FitCenter(), new RoundedCornersTransformation(parent.getContext(), 30, 0));
                // Only the first image url is loaded, as a Bitmap into the thumbnail, both here
                // and in the crawl callback.
                RequestBuilder<Bitmap> requestBuilder = Glide.with(inflater.getContext()).asBitmap();
                requestBuilder.load( Uri.parse(sourceContent.getImages().get(0)));
                requestBuilder.apply(options).into(preview);

            } else {
                previewView.findViewById(R.id.link_thumbnail).setVisibility(View.GONE);
            }
            // Each text field is hidden when empty rather than left blank. The crawl callback
            // repeats these three checks.
            if (!sourceContent.getTitle().isEmpty()) {
        ((CATextView) previewView.findViewById(R.id.link_title))
            .setText(sourceContent.getTitle());
            } else {
                previewView.findViewById(R.id.link_title).setVisibility(View.GONE);
            }
            if (!sourceContent.getDescription().isEmpty()) {
            ((CATextView) previewView.findViewById(R.id.link_content))
            .setText(sourceContent.getDescription());
            } else {
                previewView.findViewById(R.id.link_content).setVisibility(View.GONE);
            }
            if (!sourceContent.getCannonicalUrl().isEmpty()) {
            ((CATextView) previewView.findViewById(R.id.link_footer))
            .setText(sourceContent.getCannonicalUrl());
            } else {
                previewView.findViewById(R.id.link_footer).setVisibility(View.GONE);
            }
            previewView.setVisibility(View.VISIBLE);

        } else {
            // The crawl result arrives through this callback. previewView is captured, so the
            // callback fills the view that has already been returned and added to the row.
            crawler.makePreview(new LinkPreviewCallback() {
                View attachmentView;

                @Override
                public void onPre() {
                    attachmentView = previewView;
                }

                @Override
                public void onPos(SourceContent sourceContent, boolean isNull) {
                    // update the UI with link meta data

                    if (isNull || sourceContent.getFinalUrl().equals("")) {
                        return;
                    }

                    // All filling below sits inside this check, so an unsuccessful result is
                    // neither cached nor shown.
                    if (sourceContent.isSuccess()) {
                        sourceContent.setUrl(url);

                        try {
                            // put also locks the same instance, and Java monitors are reentrant,
                            // so taking the lock here first does not block. put throws
                            // IllegalStateException when the set already holds an entry equal to
                            // this one by SourceContent's equals and hashCode; replace then stores
                            // the new object in its place.
                            synchronized (ArticleCache.getInstance()) {
                                ArticleCache.put(sourceContent);
                            }
                        } catch (IllegalStateException ex) {
                            Log.e("MessageListViewHolder",
                                    "Tried to add duplicate" + " SourceContent to Cache for"+
                                        " link: " + url +" new"+
                                        " SourceContent: " + sourceContent);
                            if (!ArticleCache.replace(sourceContent)) {
                                Log.e("MessageListViewHolder",
                                        "cacheAllArticles cache.replace failed on " + sourceContent
                                );
                            }
                        }

                    if (sourceContent.getImages().size() > 0) {
                        // A page with images but no title and no description returns before any
                        // field is set or the view is shown, so that preview stays hidden.
                        if (sourceContent.getDescription().isEmpty() && sourceContent.getTitle().isEmpty()) {
                            switchToImageView();
                            return;
                        } else {
                            ImageView preview = previewView.findViewById(R.id.link_thumbnail);

                            RequestOptions options = new RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .override(preview.getMaxHeight(), preview.getMaxHeight())

                                    .transform(new FitCenter(), new RoundedCornersTransformation(parent.getContext(), 30, 0));
                            // Glide.with throws IllegalArgumentException for a destroyed activity.
                            // It is swallowed here, which leaves the thumbnail empty while the
                            // text fields are still filled.
                            try {
                                RequestBuilder<Bitmap> requestBuilder = Glide.with(inflater.getContext()).asBitmap();
                                requestBuilder.load( Uri.parse(sourceContent.getImages().get(0)));

                                requestBuilder.apply(options).into(preview);
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    } else {
                        previewView.findViewById(R.id.link_thumbnail).setVisibility(View.GONE);
                    }
                        if (!sourceContent.getTitle().isEmpty()) {
                        ((CATextView) previewView.findViewById(R.id.link_title))
                        .setText(sourceContent.getTitle());
                        } else {
                            previewView.findViewById(R.id.link_title).setVisibility(View.GONE);
                        }
                        if (!sourceContent.getDescription().isEmpty()) {
                        ((CATextView) previewView.findViewById(R.id.link_content))
                        .setText(sourceContent.getDescription());
                        } else {
                            previewView.findViewById(R.id.link_content).setVisibility(View.GONE);
                        }
                        if (!sourceContent.getCannonicalUrl().isEmpty()) {
                        ((CATextView) previewView.findViewById(R.id.link_footer))
                        .setText(sourceContent.getCannonicalUrl());
                        } else {
                            previewView.findViewById(R.id.link_footer).setVisibility(View.GONE);
                        }
                        previewView.setVisibility(View.VISIBLE);
                }
                }

                private void switchToImageView(){
                }

                }, url, 1);
            }
        // The BACKGROUND block sets the sent or received bubble drawable and tints it with the
        // matching colour. The THEME block recolours the title, content and footer. Both are
        // registered against parent, the row root passed in by bindLinks.
        LiveViewManager.registerView(CAPreference.BACKGROUND, parent, unused -> {
                previewView.setBackgroundResource(isSent ?
                        ThemeManager.getSentBubbleRes() : ThemeManager.getReceivedBubbleRes());
                previewView.getBackground().setColorFilter(isSent ? ThemeManager.getSentBubbleColor() :
                        ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
        });


        LiveViewManager.registerView(CAPreference.THEME, parent, unused -> {

            ((CATextView) previewView.findViewById(R.id.link_title)).setTextColor(isSent ?
                        ThemeManager.getTextOnColorPrimary() :
                        ThemeManager.getTextOnBackgroundPrimary());
            ((CATextView) previewView.findViewById(R.id.link_content)).setTextColor(isSent ?
                    ThemeManager.getTextOnColorSecondary() :
                    ThemeManager.getTextOnBackgroundSecondary());
            ((CATextView) previewView.findViewById(R.id.link_footer)).setTextColor(isSent ?
                    ThemeManager.getTextOnColorSecondary() :
                    ThemeManager.getTextOnBackgroundSecondary());

        });
        return previewView;

        }


    /**
     * A process-wide set of crawled link metadata, shared by every holder and searched by a linear
     * scan on getUrl. Entries are never removed except inside replace; the initial capacity of 10
     * is not a limit. mCache is only touched inside static methods that lock sInstance.
     */
    private static class ArticleCache {
        private static ArticleCache sInstance = new ArticleCache();
        private final HashSet<SourceContent> mCache;
        static ArticleCache getInstance() {
            return sInstance;
        }
        private ArticleCache() {
            mCache = new HashSet<>(10);
        }
        /**
         * Returns the first entry whose stored url equals url, or null when none matches. Each
         * entry's url is set with setUrl before put, so getUrl is non-null for entries added by
         * onPos.
         */
        static SourceContent get(String url) {
            synchronized (sInstance) {
                Log.d("MessageListViewHolder", "SourceContent get with url: "+ url);
                for (SourceContent sc : sInstance.mCache) {
                    Log.d("MessageListViewHolder", "SourceContent get with url: "+ url);
                    if (sc.getUrl().equals(url)) {
                        return sc;
                    }
                }
            }
            return null;
        }
        /**
         * Duplicates are rejected by throwing IllegalStateException rather than being ignored, and
         * onPos relies on that to fall back to replace.
         */
        static void put(SourceContent conversation) {
            synchronized (sInstance) {
                Log.d("MessageListViewHolder", "SourceContent.Cache.put: conv= "+ conversation
                +", hash: "+ conversation.hashCode());
                if (sInstance.mCache.contains(conversation))
                    throw new IllegalStateException("cache already contains "+ conversation
                    +" link: "+ conversation.getUrl());
                sInstance.mCache.add(conversation);
            }
        }
        /**
         * The old entry is removed before the new one is added, because HashSet.add keeps an
         * existing equal element. That way the set ends up holding the new object. Returns false,
         * and stores nothing, when no equal entry is present.
         */
        static boolean replace(SourceContent conversation) {
            synchronized (sInstance) {
                if (sInstance.mCache.contains(conversation)) {
                    // Replace the conversation.
                    sInstance.mCache.remove(conversation);
                    sInstance.mCache.add(conversation);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Associates a preview view in mMmsView with the media or url it shows.
     */
    private static class ViewWrapper {
        final View view;
        /**
         * Each constructor leaves the other key null. media is the key bindAttachment matches and
         * getMedia returns; url is the key for images from a url, maps and links.
         */
        final MediaModel media;
        final String url;

        ViewWrapper(View view, MediaModel media) {
            this.view = view;
            this.media = media;
            this.url = null;
        }

        ViewWrapper(View view, String url) {
            this.view = view;
            this.media = null;
            this.url = url;
        }
    }

}

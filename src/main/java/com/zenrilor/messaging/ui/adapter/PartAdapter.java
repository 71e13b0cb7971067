/*
 * Shows message attachments as a RecyclerView list, one row per Message.Part in the caller's list.
 * onBindViewHolder passes each part to AttachmentHolder.bindThumbnail, which picks the preview by
 * MIME type. Images are decoded from the part's bytes. Videos get a frame loaded by Glide with a
 * tinted play icon drawn over its center. Audio, vCards and other files get tinted icons. The
 * remove button deletes the part from the same list the adapter was built with, so the caller's
 * list changes too, and notifies the RecyclerView.
 */
package com.zenrilor.messaging.ui.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.klinker.android.send_message.Message;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.ui.activities.FullscreenViewer;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation;
import com.zenrilor.messaging.utils.ContentUtils;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PartAdapter extends RecyclerView.Adapter<PartAdapter.AttachmentHolder> {

    /**
     * Same list object that was passed to the constructor, not a copy; removals made from a row's
     * remove button change the caller's list, and getItemCount reads its size directly.
     */
    private List<Message.Part> parts;

    public PartAdapter(List<Message.Part> recyclerViewDataSet) {
        parts = recyclerViewDataSet;
    }

    @Override
    public AttachmentHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.attachment_view, viewGroup, false);
        return new AttachmentHolder(v);
    }

    @Override
    public void onBindViewHolder(final AttachmentHolder viewHolder, final int position) {
        // Every call rebinds the whole row, since a recycled holder may still carry the tint,
        // listener or image of a part it showed earlier.
        viewHolder.bindThumbnail(parts.get(position));

        viewHolder.removeButton.setOnClickListener(v -> {
            // The position is read at click time instead of using the bound position, which goes
            // stale once earlier rows are removed; for example, after row 0 is removed, the row
            // that was bound as 2 now sits at 1.
            int adapterPosition = viewHolder.getAdapterPosition();

            try {
                viewHolder.imageView.setImageDrawable(null);

                // The part leaves the list before the notification, so the RecyclerView sees the
                // new size when it reacts to the removal.
                parts.remove(viewHolder.getAdapterPosition());

                notifyItemRemoved(adapterPosition);
            } catch (ArrayIndexOutOfBoundsException e) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return parts.size();
    }

    /**
     * Holds the views of one attachment row and builds its preview. It has no reference to the
     * adapter's list, so all of its data comes from the part passed to bindThumbnail.
     */
    public static class AttachmentHolder extends RecyclerView.ViewHolder {

        public GifImageView imageView;
        public ImageView removeButton;
        public ProgressBar loading;
        public CATextView details;

        public View parentView;

        public AttachmentHolder(View v) {
            super(v);

            imageView = v.findViewById(R.id.mmsView);
            removeButton = v.findViewById(R.id.deleteImageView);
            loading = v.findViewById(R.id.loadingAttachment);
            details = v.findViewById(R.id.attachment_details);

            parentView = v;

            // The circle_progress resource must inflate to a GradientDrawable or this cast throws;
            // it is recolored with the theme and used for both determinate and indeterminate
            // modes.
            GradientDrawable loadingDrawable = (GradientDrawable) ContextCompat.getDrawable(v.getContext(), R.drawable.circle_progress);
            if (loadingDrawable != null) {
                loadingDrawable.setColor(ThemeManager.getTextOnColorSecondary());
                loading.setProgressDrawable(loadingDrawable);
                loading.setIndeterminateDrawable(loadingDrawable);
            }
        }

        /**
         * Returns a new bitmap with the size and config of bitmap1, with overlayBitmap drawn at
         * its center; neither input is changed. For a 200x100 base and a 48x48 overlay, the
         * offsets are 100-24=76 and 50-24=26. An overlay larger than the base gets negative
         * offsets and is clipped at the edges.
         */
        public Bitmap bitmapOverlayToCenter(Bitmap bitmap1, Bitmap overlayBitmap) {
            int bitmap1Width = bitmap1.getWidth();
            int bitmap1Height = bitmap1.getHeight();
            int bitmap2Width = overlayBitmap.getWidth();
            int bitmap2Height = overlayBitmap.getHeight();

            double marginLeft = (bitmap1Width * 0.5 - bitmap2Width * 0.5);
            double marginTop = (bitmap1Height * 0.5 - bitmap2Height * 0.5);

            Bitmap bmOverlay = Bitmap.createBitmap(bitmap1Width, bitmap1Height, bitmap1.getConfig());
            Canvas canvas = new Canvas(bmOverlay);
            // An identity matrix copies the base at its own size from the top-left corner.
            canvas.drawBitmap(bitmap1, new Matrix(), null);
            canvas.drawBitmap(overlayBitmap, (float) marginLeft, (float) marginTop, null);
            return bmOverlay;
        }

        public void bindThumbnail(Message.Part part) {
            // A null part is shown as a bare progress spinner, with no preview, remove button or
            // details.
            if (part == null) {
                loading.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
                details.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                details.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);

                // The tints are applied again on each bind, so the row follows the current theme
                // colors.
                removeButton.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP);
                removeButton.setColorFilter(ThemeManager.getTextOnColorSecondary());
                // Resets the tint and click handler left by a previous bind; only the image and
                // video branches set a new listener.
                imageView.clearColorFilter();
                imageView.setOnClickListener(null);

                // The MIME type picks the preview; a null content type falls through to the
                // generic file icon.
                if(part.getContentType() != null && part.getContentType().startsWith("image/")) {
                    try {
                        // GifDrawable plays animated GIFs; for bytes it cannot read as a GIF it
                        // throws IOException, and the bytes are then decoded as a still bitmap.
                        imageView.setImageDrawable(new GifDrawable(part.getMedia()));
                    } catch (IOException e) {
                        // If BitmapFactory cannot decode the bytes it returns null, and the view
                        // is left without an image.
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(part.getMedia(), 0, part.getMedia().length));
                    }
                    imageView.setOnClickListener(v -> {
                        // The bytes go to a cache file only when the image is tapped. The viewer
                        // gets a file URI, the part's MIME type and the extra delete_content=true.
                        File f = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMedia()), "temp");
                        if (f == null) {
                            return;
                        }

                        Intent i = new Intent(imageView.getContext(), FullscreenViewer.class);
                        i.setDataAndType(Uri.fromFile(f), part.getContentType());
                        i.putExtra("delete_content", true);

                        imageView.getContext().startActivity(i);
                    });
                } else if(part.getContentType() != null && part.getContentType().startsWith("audio/")) {
                    imageView.setImageResource(R.drawable.ic_play_circle_filled);
                    imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                } else if(part.getContentType() != null && part.getContentType().startsWith("video/")){
                    imageView.setImageResource(R.drawable.ic_play_circle_filled);
                    // Unlike images, the video is written to a cache file at bind time, because
                    // Glide loads the frame from this file and the click handler reuses it; that
                    // handler checks for a null file.
                    File f = ContentUtils.createCachedFileFromStream(new ByteArrayInputStream(part.getMedia()), "temp");

                    // Disk caching is off, so each bind decodes the file again; the frame is
                    // fitted first and then given rounded corners.
                    RequestOptions options  = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_menu_gallery)
                            .error(R.drawable.ic_broken_image_black_24dp)
                            .transform(new FitCenter(), new RoundedCornersTransformation(imageView.getContext(), 15, 0));

                    // asBitmap makes Glide deliver a Bitmap, so the play icon can be drawn onto it
                    // with bitmapOverlayToCenter.
                    RequestBuilder<Bitmap> requestBuilder = Glide
                            .with(imageView.getContext())
                            .asBitmap();

                    requestBuilder
                            .load(f)
                            .apply(options)
                            .into(new CustomTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                           // The play icon is rendered through a throwaway
                                           // ImageView, so it takes the same tint as the audio
                                           // icon before it is flattened into a bitmap.
                                           ImageView overlay = new ImageView(parentView.getContext());
                                           overlay.setImageResource(R.drawable.ic_play_circle_filled);
                                           overlay.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);

                                           Bitmap overlayBitmap = ImageUtils.drawableToBitmap(overlay.getDrawable());
                                           Bitmap combinedBitmap = bitmapOverlayToCenter(resource, overlayBitmap);

                                           imageView.setImageBitmap(combinedBitmap);
                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    ImageView overlay = new ImageView(parentView.getContext());
                                    overlay.setImageResource(R.drawable.ic_play_circle_filled);
                                    overlay.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);

                                    Bitmap overlayBitmap = ImageUtils.drawableToBitmap(overlay.getDrawable());
                                    // On failure the error drawable, which is the broken-image
                                    // resource set in options, becomes the base bitmap, so the
                                    // play icon still appears.
                                    Bitmap combinedBitmap = bitmapOverlayToCenter(ImageUtils.drawableToBitmap(errorDrawable), overlayBitmap);

                                    imageView.setImageBitmap(combinedBitmap);
                                }

                                // Nothing is done when Glide clears the request, so the view keeps
                                // the last bitmap it was given.
                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }
                            });

                    // Opens the same cached file used for the thumbnail; nothing happens if that
                    // file could not be created.
                    imageView.setOnClickListener(v -> {
                        if (f == null) {
                            return;
                        }
                        Intent i = new Intent(imageView.getContext(), FullscreenViewer.class);
                        i.setDataAndType(Uri.fromFile(f), part.getContentType());
                        i.putExtra("delete_content", true);

                        imageView.getContext().startActivity(i);
                    });
                } else if(part.getContentType() != null && part.getContentType().equalsIgnoreCase("text/x-vCard")) {
                    String contactDetails = getContactDetails(part);
                    // The details line appears only when the vCard yields a name, phone number or
                    // e-mail.
                    if(contactDetails.isEmpty()) {
                        details.setVisibility(View.GONE);
                    } else {
                        details.setVisibility(View.VISIBLE);
                        details.setText(contactDetails);
                    }

                    imageView.setImageResource(R.drawable.ic_contacts);
                    imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                } else {
                    imageView.setImageResource(R.drawable.ic_insert_drive_file_white_24dp);
                    imageView.setColorFilter(ThemeManager.getReceivedBubbleColor(), PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        /**
         * Returns a one-line label for a vCard part: the formatted name, else the given and family
         * names, else the first phone number, else the first e-mail, else an empty string. For a
         * card with no FN or N and one TEL, the phone number is returned. Only the first card in
         * the data is read.
         */
        public String getContactDetails(Message.Part part) {
            if(part.getMedia() != null) {
                // The bytes are decoded with the platform default charset.
                String contactData = new String(part.getMedia());
                VCard vcard = Ezvcard.parse(contactData).first();
                if(vcard != null) {
                    String name = "";
                    if(vcard.getFormattedName() != null) {
                        name = vcard.getFormattedName().getValue();
                    } else if(vcard.getStructuredName() != null) {
                        name = vcard.getStructuredName().getGiven() + " " + vcard.getStructuredName().getFamily();
                    }

                    if(!name.isEmpty()) {
                        return name;
                    } else {
                        List<Telephone> telephones = vcard.getTelephoneNumbers();
                        if (telephones.size() > 0) {
                            return telephones.get(0).getText();
                        } else {
                            List<Email> emails = vcard.getEmails();
                            if (emails.size() > 0) {
                                return emails.get(0).getValue();
                            }
                        }
                    }
                }
            }

            return "";

        }
    }
}

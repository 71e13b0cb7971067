/*
 * Downloads a remote image named by the path extra, saves it as a local file, registers it with
 * the gallery, records the local path for the given image id in the contacts database and
 * announces the new file on the EventBus. onHandleIntent only unpacks the extras; downloadImage
 * builds a Glide bitmap request with disk caching off and does all saving inside the target's
 * onResourceReady callback.
 */
package com.zenrilor.messaging.service;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.zenrilor.MessagingApp;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.crushh.events.NewGroupDetailsEvent;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.model.CImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class DownloadImageService extends IntentService {

    public DownloadImageService() {
        super("DownloadImageService");
    }

    /**
     * Only defers to IntentService, which queues the intent for onHandleIntent.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent.getStringExtra("path");
        // A missing id becomes -1 and is passed on unchanged.
        long imageID = intent.getLongExtra("imageID", -1);
        downloadImage(path, imageID);
    }

    private void downloadImage(final String path, final long imageID) {

        // Glide keeps no disk copy of the download; the only kept copy is the file written below.
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        RequestBuilder<Bitmap> reqM = Glide.with(this)
                .asBitmap()
                ;

        // The URL is a fixed base followed by the path extra, so path is expected to be relative
        // to that base.
        reqM.load("http://images.example/" + path);

        // SIZE_ORIGINAL keeps the bitmap at its source dimensions, without scaling.
        reqM.apply(requestOptions)
                .into(new SimpleTarget<Bitmap>(
                                Target.SIZE_ORIGINAL,
                                Target.SIZE_ORIGINAL
                        ) {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                                try {

                                    // The extension taken from the path decides both the new
                                    // file's name and the compression format below.
                                    String extension = ImageUtils.getFileExt(path);

                                    // Whether WRITE_EXTERNAL_STORAGE is granted is passed to
                                    // createImageFile, which picks the file location from it.
                                    File file =
                                            ImageUtils.createImageFile(
                                                    extension,
                                                    ContextCompat.checkSelfPermission(
                                                            getApplicationContext(),
                                                            Manifest
                                                                    .permission
                                                                    .WRITE_EXTERNAL_STORAGE
                                                    ) == PackageManager.PERMISSION_GRANTED
                                            );

                                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                                    // Only a png extension, in any letter case, is kept as PNG;
                                    // every other extension is re-encoded as JPEG at quality 100.
                                    if (extension.equalsIgnoreCase("png")) {
                                        resource.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                                    } else {
                                        resource.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                                    }


                                    byte[] b = bytes.toByteArray();

                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    fileOutputStream.write(b);

                                    fileOutputStream.flush();
                                    fileOutputStream.close();

                                    // This absolute path is what the gallery scan, the database
                                    // and the event all receive.
                                    String filePath = file.getAbsolutePath();

                                    ImageUtils.galleryAddPic(filePath, getApplicationContext());

                                    ContactsDatabase cdb =
                                            new ContactsDatabase(MessagingApp.getApplication().getApplicationContext());

                                    // The path is written for imageID first; the row is then read
                                    // back to check whether it actually carries a local path.
                                    cdb.updateImageLocalPath(imageID, filePath);

                                    CImage image = cdb.getImageFromImageID(imageID);

                                    // If the stored image still has no local path, it is filled
                                    // with the path, the id and the current time in milliseconds
                                    // and added to the database.
                                    if (image.getPathLocal() == null || image.getPathLocal().isEmpty()) {
                                        image.setPathLocal(filePath);
                                        image.setImageID(imageID);
                                        image.setUpdatedAt(String.valueOf(System.currentTimeMillis()));
                                        cdb.addImage(image);
                                    }

                                    // Subscribers receive the new local file path.
                                    EventBus.getDefault().post(new NewGroupDetailsEvent(filePath));

                                } catch (IOException e) {
                                    // Any IO failure stops the remaining steps, so no database
                                    // update or event follows, and is only printed.
                                    e.printStackTrace();
                                }
                            }
                        }
                );
    }

}

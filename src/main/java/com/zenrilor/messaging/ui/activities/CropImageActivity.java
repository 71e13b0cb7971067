/*
 * Lets the user crop an image, passed as the intent's data URI, to a square and hands the result
 * back to the caller. onCreate reads the image size first, then decodes the full bitmap, rotates
 * it by the orientation the Content reports and shows it in the crop view. The accept button
 * compresses the cropped bitmap to JPEG, writes it to the cache or files directory depending on
 * the "cached" extra, and returns its file URI with RESULT_OK. Missing data, undecodable images
 * and IO failures all finish with result code -2.
 */
package com.zenrilor.messaging.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.utils.ContentUtils;
import com.naver.android.helloyako.imagecrop.view.ImageCropView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity
{
	private View			mControlsView;
	private AppCompatImageView mCancelButton;
	private AppCompatImageView mAcceptButton;
	private ImageCropView	mContentView;
	private String type;
	private boolean cached;

	public CropImageActivity()
	{
		new Handler();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		mControlsView = findViewById(R.id.fullscreen_content_controls);
		mContentView = findViewById(R.id.crop_view);

  		String intentType = getIntent().getType();
		// When true, the output goes to the cache directory instead of the app's files directory.
		cached = getIntent().getBooleanExtra("cached", false);

		if(getIntent().getData() == null)
		{
			// -2 is a custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so
			// callers can tell a failure from a user cancel.
			setResult(-2);
			finish();
			return;
		}

		// try-with-resources closes the Content on every path, including the early returns below.
		try (Content contentUri = ContentUtils.getContentFromUri(getIntent().getData())) {
			// An explicit MIME type on the intent takes precedence over the one the Content
			// reports.
			if (intentType == null || intentType.isEmpty())
				type = contentUri.getType();
			else
				type = intentType;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This pass only reads the dimensions without allocating pixels, so an unreadable
			// stream is rejected cheaply before the full decode.
			opts.inJustDecodeBounds = true;
			opts.inDither = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			InputStream in = contentUri.getInputStream();
			BitmapFactory.decodeStream(in, null, opts);

			if(in != null)
				in.close();

			// BitmapFactory sets outWidth and outHeight to -1 when it cannot decode the stream, so
			// this check rejects non-images.
			if (opts.outWidth == -1 || opts.outHeight == -1) {
				setResult(-2);
				finish();
				return;
			}

			in = contentUri.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);

			int orientation = contentUri.getOrientation();
			// An orientation of -1 is treated as 0, so the image is shown without rotation.
			if (orientation == -1)
				orientation = 0;

			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// Creates a rotated copy; with filter true the pixels are smoothed when the angle is
			// not a multiple of 90 degrees.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
					true);
			mContentView.setImageBitmap(bitmap, 1f, 6f);

			if(in != null)
				in.close();

		} catch (FileNotFoundException fnf) {
			fnf.printStackTrace();
			setResult(-2);
			finish();
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
			setResult(-2);
			Toast.makeText(getApplicationContext(), getString(R.string.error_reading_file), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// A 1:1 ratio restricts the crop frame to a square.
		mContentView.setAspectRatio(1, 1);

		mControlsView = findViewById(R.id.fullscreen_content_controls);
		mCancelButton = findViewById(R.id.cancel_button);
		mAcceptButton = findViewById(R.id.check_button);
		mAcceptButton.setColorFilter(Color.GREEN);
		mCancelButton.setColorFilter(Color.RED);

		mControlsView.setVisibility(View.VISIBLE);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		mAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent data = new Intent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				Bitmap bmp = mContentView.getCroppedImage();
				// JPEG quality 85 out of 100; bos now holds the encoded bytes that are written to
				// the file below.
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);

				String ext = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType("image/jpeg");

				File f;
				if (cached) {
					// The name is a random integer from 1000 to 4999 followed by "_userdata" and
					// the extension; for example, a random value of 0.25 gives 2000.
					f = new File(MessagingApp.getApplication().getCacheDir(), (int) (Math.random() * 4000 + 1000) + "_userdata" + ext);
				} else {
					f = new File(MessagingApp.getApplication().getFilesDir(), (int) (Math.random() * 4000 + 1000) + "_userdata" + ext);
					// If the first random name already exists in the files directory, one more
					// random name is drawn.
					if (f.exists())
						f = new File(MessagingApp.getApplication().getFilesDir(), (int) (Math.random() * 4000 + 1000) + "_userdata" + ext);
				}

				try {
					try (FileOutputStream fos = new FileOutputStream(f)) {
						fos.write(bos.toByteArray());
					}

					data.setData(Uri.fromFile(f));

					setResult(Activity.RESULT_OK, data);
					finish();
				} catch (IOException e) {
					e.printStackTrace();
					// A write failure returns -2 without a URI, the same code used for read
					// failures.
					setResult(-2);
					finish();
				}
			}
		});
	}
}

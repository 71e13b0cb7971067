/*
 * Loads attachments from content and file URIs into Content objects and shrinks them for sending.
 * Bytes stay in memory when they fit an estimate of free heap, and otherwise go to files in the
 * cache directory. compressContent sends each oversized item down one path by MIME type: images
 * are re-encoded as JPEG at falling quality, GIFs are rescaled by VideoKit on the app executor,
 * and videos go through a dialog that picks hardware or software encoding. The GIF and video paths
 * return null and report their result through ContentListener. A lazily cached ContentResolver and
 * a fixed set of compressible MIME types are shared by all methods, and ImageScaler supplies
 * downsampled, EXIF-rotated bitmaps to getMediaBytes.
 */
package com.zenrilor.messaging.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Telephony;
import android.text.format.DateFormat;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.google.crypto.tink.subtle.Random;
import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.data.Content;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.base.ContentListener;
import com.zenrilor.messaging.ui.dialog.CADialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import processing.ffmpeg.videokit.CommandBuilder;
import processing.ffmpeg.videokit.VideoKit;

public class ContentUtils {
	public static final String TAG = ContentUtils.class.getCanonicalName();
	/**
	 * Filled by getResolver on first use; being public, it can also be set from outside, and
	 * getResolver then returns that value.
	 */
	public static ContentResolver _contentResolver;
	/**
	 * Filled once by the static initializer; isCompressible matches against it exactly and
	 * case-sensitively.
	 */
	private static final ArrayList<String> compressibles = new ArrayList<>();
	/**
	 * Threshold above which content is spilled to a cache file: free heap minus 1 MiB, so 9 MiB
	 * free gives 8 MiB. With under 1 MiB free the result is negative, and every non-empty stream
	 * then counts as too large.
	 */
	public static long getMaxMemorySize() {
		try {
			return Runtime.getRuntime().freeMemory() - (1024 * 1024);
		} catch (Exception e) {
			return 300 * 1024;
		}
	}

	static {
		compressibles.add("image/gif");
		compressibles.add("image/jpeg");
		compressibles.add("image/jpg");
		compressibles.add("image/png");
		compressibles.add("image/webp");
		compressibles.add("video/3gpp2");
		compressibles.add("video/3gpp");
		compressibles.add("video/h263");
		compressibles.add("video/mp4");
	}

	public static Content getContentFromUri(Uri mUri) {
		if (mUri == null) {
			return new Content();
		}

		// Both schemes share one loader; any other scheme, like a null URI, yields an empty
		// Content.
		if (Objects.equals(mUri.getScheme(), "content")) {
			return getContent(mUri);
		} else if (Objects.equals(mUri.getScheme(), "file")) {
			return getContent(mUri);
		}

		return new Content();
	}

	public static String getMimeTypeFromUri(Uri mUri) {
		ContentResolver cr = getResolver();
		String type;
		// File URIs are typed by their extension through MimeTypeMap, and all others by asking the
		// resolver; the result may be null, and mUri must not be null.
		if (mUri.getScheme() != null && mUri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(mUri.toString());
			type = null;
			if (extension != null && !extension.equals("")) {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
		} else {
			type = cr.getType(mUri);
		}
		return type;
	}

	public static Content compressContentForMms(final Context context, Content in, final Uri uri,
	                                            final ContentListener contentListener,
	                                            long maxSize) throws CannotCompressException {
		// Caps the limit at 600 KiB (614400 bytes); a smaller limit such as 300 KiB passes through
		// unchanged.
		if (maxSize > 600 * 1024) {
			maxSize = 600 * 1024;
		}

		return compressContent(context, in, uri, contentListener, maxSize);
	}

	public static Content compressContent(final Context context, @NonNull Content in, final Uri uri,
	                                      final ContentListener contentListener,
	                                      final long maxSize) throws CannotCompressException {

		// available() serves as the size estimate, so content at or under maxSize comes back as
		// the same object. Images return an updated Content, GIFs and videos return null with the
		// result sent to the listener, and on stream errors the input is returned.
		try (InputStream inputStream = in.getInputStream()) {
			if (inputStream.available() <= maxSize) {
				return in;
			}

			boolean canCompress = ContentUtils.isCompressible(in.getType());
			if (!canCompress) {
				throw new CannotCompressException("Not a compressible type");
			} else {
				if (in.getType() == null) {
					throw new CannotCompressException("Not a compressible type");
				}
				// GIF is tested before the generic image/ prefix because "image/gif" also starts
				// with "image/" but needs the VideoKit path.
				if (in.getType().equalsIgnoreCase("image/gif")) {
					return compressGif(in, uri, contentListener);
				} else if (in.getType().startsWith("image/")) {
					return compressImage(in, maxSize);
				} else if (in.getType().startsWith("video/")) {
					return compressVideo(context, in, uri, contentListener, maxSize);
				} else {
					throw new CannotCompressException("No suitable compression algo found");
				}
			}
		} catch (FileNotFoundException e) {
			// A missing cached file is dropped from the Content before the unchanged input is
			// returned.
			in.clearCachedFile();
		} catch (IOException | NullPointerException e) {
			// A NullPointerException from compressImage, for example when the Content holds no
			// in-memory data, ends up here and the input is returned as is.
			e.printStackTrace();
		}
		return in;
	}

	public static boolean isCompressible(String mime) {
		return compressibles.contains(mime);
	}

	public static Content getFileDetails(Uri uri, boolean isCached) {
		ContentResolver cr = getResolver();

		// Type comes from the URI, name and size from the first row of the OpenableColumns query;
		// a failed or denied query leaves those fields unset.
		Content result = new Content();
		result.setType(getMimeTypeFromUri(uri));
		try {
			Cursor returnCursor = cr.query(uri, null, null, null, null);
			if (CursorUtils.isValid(returnCursor)) {
				try {
					returnCursor.moveToFirst();
					int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
					result.setDisplayName(returnCursor.getString(nameIndex));
					result.setContentSize(returnCursor.getLong(sizeIndex));
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					returnCursor.close();
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		// For cached loads of MMS part URIs with no display name, the part row whose _id is the
		// URI's last segment is read, using NAME unless it is null or empty and FILENAME
		// otherwise.
		if (isCached && result.getDisplayName() == null && uri.toString().contains("mms/part")) {
			Cursor cursor = ContentUtils.getResolver().query(Uri.parse("content://mms/part"),
					new String[]{Telephony.Mms.Part.NAME, Telephony.Mms.Part.FILENAME}, "_id = " + uri.getLastPathSegment(),
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				if (cursor.getString(0) == null || cursor.getString(0).isEmpty()) {
					result.setDisplayName(cursor.getString(1));
				} else {
					result.setDisplayName(cursor.getString(0));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}

		result.setContentUri(uri);
		return result;
	}

	private static Content getContent(Uri uri) {
		ContentResolver cr = getResolver();

		// Details are loaded first; the content size found there is then overwritten with the
		// stream's available() value.
		Content result = getFileDetails(uri, false);
		try (InputStream inputStream = cr.openInputStream(uri)) {
			if (inputStream != null) {
				long size = inputStream.available();
				// Above the free-heap threshold the stream is copied to a cache file with a random
				// numeric suffix; otherwise it is read fully into the Content's data.
				if (size > getMaxMemorySize()) {
					String name = "streamName" + Random.randInt(25565);
					result.setCachedFile(createCachedFileFromStream(inputStream, name));
				} else {
					result.setData(getBytes(inputStream));
				}
				result.setContentSize(size);
			}
		} catch (SecurityException | IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while reading into memory falls back to a second pass that
			// reopens the URI and always writes to a cache file.
			return getContentCached(uri);
		}
		return result;
	}

	private static Content getContentCached(Uri uri) {
		ContentResolver cr = getResolver();

		Content result = getFileDetails(uri, true);
		try (InputStream inputStream = cr.openInputStream(uri)) {
			// fileNameOf keeps only the last path segment, so a display name such as "a/b.jpg"
			// becomes "b.jpg" and the file stays directly in the cache directory.
			String name = fileNameOf(result.getDisplayName());
			if (name == null) {
				name = "streamName" + Random.randInt(25565);
			}
			result.setCachedFile(createCachedFileFromStream(Objects.requireNonNull(inputStream), name));
		} catch (IOException e) {
			e.printStackTrace();
		}

		result.setContentUri(uri);
		return result;
	}

	public static File createUserFileFromContent(Content in, String name) {
		// The output file is named name + "_userdata." + extension, e.g. "abc" with image/png
		// gives "abc_userdata.png".
		String suffix = "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(in.getType());
		final File outFile = new File(MessagingApp.getApplication().getFilesDir(), name + "_userdata" + suffix);
		InputStream inputStream;
		try {
			inputStream = in.getInputStream();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If no input stream can be opened, the Content is closed and null returned; copy
			// errors are only logged, and the possibly partial file is still returned.
			in.close();
			return null;
		}
		try (OutputStream out = new FileOutputStream(outFile)) {
			final byte[] buf = new byte[4096];
			int count;
			while ((count = inputStream.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		in.close();

		return outFile;
	}

	public static Uri bitmapToUriConverter(Context context, Bitmap mBitmap) {
		Uri uri = null;

		try {
			File file = new File(context.getFilesDir(), "Image" +
					(int) (Math.random() * Integer.MAX_VALUE) + ".jpeg");
			FileOutputStream out = context.openFileOutput(file.getName(), Context.MODE_PRIVATE);
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			String imgPath = file.getAbsolutePath();
			uri = Uri.fromFile(new File(imgPath));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return uri;

	}

	public static File createFileFromContent(Content in, String suffix) {
		// A non-empty suffix is used as the whole file name; otherwise the display name's last
		// segment; otherwise "<major type>_<millis>.<extension>", e.g. "image_<millis>.png" for
		// image/png.
		if ((suffix == null) || suffix.isEmpty()) {
			String displayName = fileNameOf(in.getDisplayName());
			if (displayName != null) {
				suffix = displayName;
			} else {
				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(in.getType());
				suffix = (in.getType() != null ? in.getType().split("/")[0] : "file") + "_" + System.currentTimeMillis() + "." + extension;
			}
		}

		final File outFile = new File(MessagingApp.getApplication().getFilesDir(),
				suffix);

		InputStream inputStream;
		try {
			inputStream = in.getInputStream();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			in.close();
			return null;
		}
		try (OutputStream out = new FileOutputStream(outFile)) {
			final byte[] buf = new byte[4096];
			int count;
			while ((count = inputStream.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		in.close();

		return outFile;
	}

	/**
	 * Returns the last path segment of the given name, or null if it does not name a file.
	 */
	private static String fileNameOf(String name) {
		if (name == null) {
			return null;
		}
		// File.getName strips directories: "../x/y.png" gives "y.png", while "", "." and ".." give
		// null.
		String base = new File(name).getName();
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			return null;
		}
		return base;
	}

	/**
	 * Copies in 4 KiB chunks into the cache directory under name. On an IOException the partial
	 * file is deleted and null returned. The caller's stream is left open.
	 */
	public static File createCachedFileFromStream(final InputStream in, String name) {
		final File outFile = new File(MessagingApp.getApplication().getCacheDir(), name);

		try (OutputStream out = new FileOutputStream(outFile)) {
			final byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			outFile.delete();
			return null;
		}

		return outFile;
	}

	/** Creates a file from a bitmap and stores it in the cache directory under the given name.
	 *
	 * @param bmp Bitmap to be stored
	 * @param name Name of the file in which to store bitmap file
	 * @return File stored in disk.
	 */
	public static File createCachedFileFromBitmap(@NonNull Bitmap bmp, String name) {
		// The whole bitmap is encoded to PNG in memory before being copied; a write error is only
		// logged and the file is still returned.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] byteArray = bos.toByteArray();
		InputStream in = new ByteArrayInputStream(byteArray);
		File outFile = new File(MessagingApp.getApplication().getCacheDir(), name);

		try (OutputStream out = new FileOutputStream(outFile)) {
			final byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outFile;
	}

	public static ContentResolver getResolver() {
		if (_contentResolver == null) {
			_contentResolver = MessagingApp.getApplication().getContentResolver();
		}

		return _contentResolver;
	}

	/**
	 * Reads to end of stream in 1 KiB chunks. An OutOfMemoryError is rethrown after closing the
	 * buffer so that getContent can fall back to its cached-file path.
	 */
	public static byte[] getBytes(InputStream inputStream) throws IOException, OutOfMemoryError {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
		} catch (OutOfMemoryError e) {
			byteBuffer.close();
			throw e;
		}
		return byteBuffer.toByteArray();
	}

	private static Content compressImage(Content in, long maxSize) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			// Works only on in-memory data; content that lives only in a cache file leaves data
			// null, and the resulting exception reaches compressContent.
			byte[] data = in.getData();

			if (data.length > maxSize) {
				int degree;
				// The orientation holds either an EXIF constant or a rotation in degrees
				switch (in.getOrientation()) {
					case ExifInterface.ORIENTATION_ROTATE_90:
					case 90:
						degree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
					case 180:
						degree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
					case 270:
						degree = 270;
						break;
					default:
						degree = 0;
						break;
				}

				final byte[] compressedImage = compressImage(data, maxSize, degree);
				// The rotation is now baked into the pixels, so orientation is reset; the JPEG
				// bytes replace any cached file as the source.
				in.setOrientation(0);
				in.setType("image/jpeg");
				in.clearCachedFile();
				in.setData(compressedImage);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.gc();
		}
		return in;
	}

	private static Content compressVideo(final Context context, final Content in, final Uri mmsUri, final ContentListener contentListener, final long maxSize) {
		CADialog dialog = new CADialog();
		// context must be a CACompatActivity or the cast throws. Yes in the dialog starts hardware
		// encoding and No software encoding; both report through the listener, so this returns
		// null immediately.
		dialog.setContext((CACompatActivity) context);
		dialog.setMessage(R.string.hardware_encoding_confirm);
		dialog.setPositiveButton(R.string.yes, v -> VideoUtilKt.compressVideoHWE(context, in, mmsUri, contentListener, maxSize));
		dialog.setNegativeButton(R.string.no, v -> VideoUtilKt.compressVideoSWE(context, in, mmsUri, contentListener, maxSize));
		dialog.show();
		return null;
	}

	private static Content compressGif(final Content in, final Uri mmsUri, final ContentListener contentListener) {
		// Runs on the app executor, so the listener is called from that thread. The GIF is forced
		// to a cache file, rescaled by VideoKit to 320x180 without audio into "<path>.gif", and
		// that file then replaces the cached file and size. A failed command or any exception
		// calls onContentFailed.
		MessagingApp.getApplication().mExecutor.execute(() -> {
			try {
				VideoKit videoKit = new VideoKit();
				String inputPath = in.getForcedCachedFile().getAbsolutePath();
				CommandBuilder command = videoKit.createCommand();
				command.withoutAudio();
				command.inputPath(inputPath);
				command.overwriteOutput();
				command.customCommand("-vf scale=320:180");
				command.outputPath(inputPath + ".gif");
				if (command.build().execute().isSuccessful()) {
					in.clearCachedFile();
					in.setCachedFile(new File(inputPath + ".gif"));
					in.setContentSize(in.getCachedFile().length());
					contentListener.onContentProcessed(in, mmsUri);
				} else {
					contentListener.onContentFailed();
				}
			} catch (Exception e) {
				contentListener.onContentFailed();
			}
		});
		return null; // The result is delivered through the listener
	}

	/**
	 * Compresses image to the target size provided.
	 *
	 * @param source Source to be compressed.
	 * @param target Target size to be compressed to.
	 * @param degree Rotation to apply, in degrees.
	 * @return Compressed image in byte array.
	 */
	private static byte[] compressImage(byte[] source, long target, int degree) {
		// The first decode halves each dimension (inSampleSize 2) and applies the requested
		// rotation before the quality search.
		int options = 2;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = options;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);

		Bitmap img = Bitmap.createBitmap(BitmapFactory.decodeByteArray(source, 0, source.length, opt), 0, 0,
				opt.outWidth, opt.outHeight, matrix, true);
		try {
			byte[] returner = source;
			int hops = 5;
			int ratio = 100;
			int nhops = 0;

			while (true) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.JPEG, ratio, baos);

				// Scale the quality by the square root of the size ratio to get closer to the target.
				returner = baos.toByteArray();
				if (ratio == 45) {
					break;
				}

				// Worked example with a 600 KiB target: quality 100 gives 2400 KiB, so n = 100 *
				// sqrt(0.25) = 50 and the next pass uses 50. If that gives 700 KiB, n = 50 * 0.926
				// = 46, which is less than 5 below 50, so the next value is 45. That pass runs
				// once and then stops at the ratio == 45 check.
				double n = (ratio * Math.sqrt(target / (double) returner.length));

				int floored = (int) Math.floor(n);

				// Lower the quality by at least 'hops' percentage points
				if (ratio - floored < hops) {
					floored = ratio - hops;
				}

				// Don't let ratio fall below 45%
				ratio = Math.max(floored, 45);

				// The size test comes after the next quality has been computed, but it checks the
				// bytes just encoded, which are the ones returned.
				if (returner.length <= target) {
					break;
				}

				// Together with the 45% floor this caps the search at eight encodes, and the last
				// encode is returned even if it is still over the target.
				if (nhops >= 7) {
					break;
				}

				nhops++;
			}

			return returner;
		} catch (OutOfMemoryError e) {
			// Retry below with a smaller sample size
		} finally {
			if (img != null) {
				img.recycle();
			}
		}

		// Reached only after an OutOfMemoryError: quarter-sampled at quality 95, and if that is
		// still over the target, sampled at 6 and encoded at quality 90.
		opt.inSampleSize = 4;
		img = Bitmap.createBitmap(BitmapFactory.decodeByteArray(source, 0, source.length, opt), 0, 0,
				opt.outWidth, opt.outHeight, matrix, true);
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			img.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);
			byte[] byteArray = byteArrayOutputStream.toByteArray();

			if (byteArray.length > target) {
				opt.inSampleSize = 6;
				img = Bitmap.createBitmap(BitmapFactory.decodeByteArray(source, 0, source.length, opt), 0, 0,
						opt.outWidth, opt.outHeight, matrix, true);
				byteArrayOutputStream = new ByteArrayOutputStream();
				img.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
			}
			return byteArrayOutputStream.toByteArray();
		} catch (OutOfMemoryError er) {
			opt.inSampleSize = 6;
			img = Bitmap.createBitmap(BitmapFactory.decodeByteArray(source, 0, source.length, opt), 0, 0,
					opt.outWidth, opt.outHeight, matrix, true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			img.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
			return byteArrayOutputStream.toByteArray();
		} finally {
			if (img != null) {
				img.recycle();
			}
		}
	}

	/**
	 * The JPEG encode at quality 100 decides memory versus cache file by its length, and that
	 * length replaces the allocation-size estimate set by getBitmapDetails.
	 */
	public static Content getContentFromBitmap(Bitmap bitmap) {
		Content content = getBitmapDetails(bitmap);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			byte[] buf = out.toByteArray();
			long size = buf.length;
			if (size > getMaxMemorySize()) {
				String name = "streamName" + Random.randInt(25565);
				InputStream stream = new ByteArrayInputStream(buf);
				content.setCachedFile(createCachedFileFromStream(stream, name));
			} else {
				content.setData(buf);
			}
			content.setContentSize((long) buf.length);
			return content;

		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError falls back to the cached path, which encodes again and always
			// writes a file.
			return getContentCached(bitmap);
		}

	}

	private static Content getContentCached(Bitmap bitmap) {
		getResolver();

		Content result = getBitmapDetails(bitmap);
		ByteArrayOutputStream out;
		out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		byte[] buf = out.toByteArray();

		InputStream inputStream = new ByteArrayInputStream(buf);
		// The cache file is named by the generated display name "map_<timestamp>.jpg".
		result.setCachedFile(createCachedFileFromStream(inputStream, result.getDisplayName()));
		return result;
	}

	private static Content getBitmapDetails(Bitmap bitmap) {
		Content result = new Content();
		// The size set here is the bitmap's pixel allocation, used until an encoded length
		// replaces it. The timestamp uses the 12-hour "hh" hour field.
		result.setType("image/jpg");
		Date date = new Date();
		CharSequence formattedDate = DateFormat.format("yyyy-MM-dd_hh:mm:ss", date);
		result.setDisplayName("map_" + formattedDate + ".jpg");
		result.setContentSize((long) bitmap.getAllocationByteCount());
		return result;
	}

	public static byte[] getMediaBytes(Context context, String fileUri, String mimeType, boolean isSms) {
		byte[] bytes;

		// Non-GIF images are decoded and re-encoded at quality 60, as PNG for image/png and JPEG
		// otherwise; GIFs and all other types are copied byte for byte.
		if (mimeType.startsWith("image/") && !mimeType.equals("image/gif")) {

			Bitmap bitmap = null;
			try {
				if (isSms) {
					// SMS sends use the downsampled, EXIF-rotated bitmap from ImageScaler; other
					// sends decode the full image through MediaStore.
					bitmap = ImageScaler.scaleToSend(context, Uri.parse(fileUri));
				} else {
					bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(fileUri));
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				bitmap.compress((mimeType.equals("image/png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG), 60, baos);
				bytes = baos.toByteArray();
				bitmap.recycle();
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
				// Any failure, including a null bitmap from scaleToSend, yields an empty array
				// rather than an exception, so callers must check for length 0.
				bytes = new byte[0];
			}
		} else {
			try {
				InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(fileUri));
				bytes = readBytes(inputStream);
				inputStream.close();
			} catch (Exception | OutOfMemoryError e) {
				e.printStackTrace();
				bytes = new byte[0];
			}

		}
		return bytes;
	}

	/**
	 * Same loop as getBytes but without OutOfMemoryError handling; the caller closes the stream.
	 */
	private static byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the byteBuffer
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	/**
	 * Reads a URI fully, measures it, decodes a downsampled RGB_565 bitmap and applies the EXIF
	 * orientation; the URI is opened twice, once for pixels and once for EXIF.
	 */
	public static class ImageScaler {

		/**
		 * Loads a bitmap from a uri, scaled and properly rotated,
		 * ready to be sent or displayed in the UI.
		 *
		 * @return null if there was an error loading/scaling the image
		 */
		public static Bitmap scaleToSend(@NonNull Context context,
		                                 @NonNull Uri uri) throws IOException {
			try {
				InputStream is = context.getContentResolver().openInputStream(uri);
				byte[] data = new byte[0];
				byte[] buffer = new byte[1024];
				int nRead;
				int readSize = 0;
				while ((nRead = is.read(buffer)) > -1) {
					if (nRead == 0) continue;

					readSize += nRead;
					// The buffer doubles past the bytes read so far: after 1024 bytes capacity
					// becomes 2048, a second 1024 fits, and a third makes readSize 3072 > 2048, so
					// capacity becomes 6144. Only the readSize - nRead valid bytes are copied.
					// Zero-length reads are skipped.
					if (readSize > data.length) {
						byte[] tmp = new byte[readSize * 2];
						System.arraycopy(data, 0, tmp, 0, readSize - nRead);
						data = tmp;
					}

					System.arraycopy(buffer, 0, data, readSize - nRead, nRead);
				}
				try {
					is.close();
				} catch (Exception e) {
					// Ignore failure to close
				}
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Bounds-only decode fills outWidth and outHeight without allocating pixels; only
				// the first readSize bytes are valid.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, readSize, opts);

				return rotateBasedOnExifData(
						context,
						uri,
						generateBitmap(
								data, readSize,
								opts.outWidth, opts.outHeight
						)
				);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Generates a bitmap with a scale factor
		 *
		 * @param imgData encoded image bytes
		 * @param len number of valid bytes in imgData
		 * @param width image width
		 * @param height image height
		 * @return Bitmap
		 */
		private static Bitmap generateBitmap(byte[] imgData, int len, int width, int height) {
			BitmapFactory.Options opts = new BitmapFactory.Options();

			// Sample size 2 halves each dimension, and RGB_565 uses 2 bytes per pixel. The density
			// pair is the longest side and half of it, e.g. 4000x3000 gives inDensity 4000 and
			// inTargetDensity 2000.
			opts.inSampleSize = 2;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inDither = true;

			int imgSize = Math.max(height, width);

			opts.inDensity = imgSize;
			opts.inTargetDensity = imgSize / opts.inSampleSize;

			return BitmapFactory.decodeByteArray(imgData, 0, len, opts);
		}

		/**
		 * Retrieves an image with proper rotation based on its EXIF data.
		 * This is helpful for images taken by a device's camera with rotation.
		 *
		 * @param context context used to open the uri
		 * @param uri source of the EXIF data
		 * @param decodedImage already decoded image
		 * @return Bitmap, either original or reoriented
		 */
		public static Bitmap rotateBasedOnExifData(@NonNull Context context,
		                                           @NonNull Uri uri,
		                                           Bitmap decodedImage) {
			try {
				int orientation;
				// A fresh stream is opened because the pixel stream was already consumed; a
				// missing tag counts as ORIENTATION_NORMAL.
				try (InputStream exifReader = context.getContentResolver().openInputStream(uri)) {
					ExifInterface exif = new ExifInterface(exifReader);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				}

				Matrix matrix = new Matrix();
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.setRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.setRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.setRotate(270);
						break;
					case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
						matrix.setScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_FLIP_VERTICAL:
						// Vertical flip is a 180 degree rotation followed by a horizontal mirror;
						// transpose and transverse likewise combine 90 or 270 degrees with the
						// mirror.
						matrix.setRotate(180);
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSPOSE:
						matrix.setRotate(90);
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_TRANSVERSE:
						matrix.setRotate(270);
						matrix.postScale(-1, 1);
						break;
					case ExifInterface.ORIENTATION_NORMAL:
					default:
						// Normal and unrecognised orientations return the input bitmap itself, not
						// a copy.
						return decodedImage;
				}

				Bitmap rotated = Bitmap.createBitmap(
						decodedImage, 0, 0,
						decodedImage.getWidth(), decodedImage.getHeight(),
						matrix, true
				);
				// After a successful transform the input is recycled and must not be used again;
				// on any exception the input is returned instead.
				decodedImage.recycle();
				return rotated;
			} catch (Exception e) {
				e.printStackTrace();
				return decodedImage;
			}
		}
	}
}

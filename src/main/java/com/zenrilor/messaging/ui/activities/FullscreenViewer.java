/*
 * Shows one piece of media full screen: an image, an animated GIF or a video, taken from the
 * intent's data URI. The MIME type comes from the intent, or from the URI when the intent has
 * none, and selects which of the three views stays visible. A video finishes the activity when
 * playback completes. When a message id is supplied, an options menu offers save and share. Both
 * actions branch on the IS_DATABASE_SYNCED preference, and the menu icons are tinted to the
 * theme's text-on-primary color.
 */
package com.zenrilor.messaging.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.ImageUtils;
import com.zenrilor.messaging.common.MediaSaver;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.utils.ContentUtils;
import com.zenrilor.messaging.utils.MessageUtils;
import com.zenrilor.messaging.utils.TouchImageView;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

public class FullscreenViewer extends AppCompatActivity implements MediaPlayer.OnCompletionListener
{
	TouchImageView fullImageView;
	GifImageView gifImageView;
	VideoView fullVideoView;
	View videoPlayerView;
	/**
	 * Set from the "delete_content" extra; when true the content file is scheduled for deletion.
	 */
	boolean deleteContent;
	/**
	 * -1 means no message id was supplied, which suppresses the options menu.
	 */
	long mMsgId;
	Uri contentUri;
	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_image);
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		setTitle("");

		fullImageView = findViewById(R.id.fullImageView);
		gifImageView = findViewById(R.id.gifImageView);
		fullVideoView = findViewById(R.id.fullVideoView);
		videoPlayerView = findViewById(R.id.videoPlayer);
		deleteContent = getIntent().getBooleanExtra("delete_content", false);
		mMsgId = getIntent().getLongExtra("msgId", -1);
		contentUri = getIntent().getData();

		String type = getIntent().getType();

		// Only the URI-derived type is lowercased; an intent-supplied type is used as given.
		if(type == null || type.isEmpty())
			type = ContentUtils.getMimeTypeFromUri(contentUri).toLowerCase();

		// contains matches the prefix anywhere in the string, so "image/png" and "image/gif" both
		// take this branch.
		if(type.contains("image/"))
		{
			videoPlayerView.setVisibility(View.GONE);

			// GIFs go to GifImageView so they animate; other images go to the zoomable
			// TouchImageView.
			if(type.equalsIgnoreCase("image/gif"))
			{
				fullImageView.setVisibility(View.GONE);
				gifImageView.setImageURI(contentUri);
			}
			else
			{
				gifImageView.setVisibility(View.GONE);
				fullImageView.setImageURI(contentUri);
			}
		}
		else if(type.contains("video/"))
		{
			fullImageView.setVisibility(View.GONE);
			gifImageView.setVisibility(View.GONE);
			fullVideoView.setVideoURI(contentUri);
			fullVideoView.start();
			// Registering this activity as the completion listener means finish runs as soon as
			// the video ends.
			fullVideoView.setOnCompletionListener(this);
		}

		if(deleteContent)
		{
			File contentFile = new File(contentUri.getPath());
			// The file is treated as a local path and is only marked for deletion when the VM
			// exits normally, not deleted here.
			contentFile.deleteOnExit();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Without a message id nothing is inflated, so save and share have no id to act on.
		if(mMsgId != -1)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.full_screen_menu, menu);

			MenuItem shareItem = menu.findItem(R.id.menu_share);

			// Sharing is shown only when the database is synced; otherwise the item stays hidden.
			if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED))
				shareItem.setVisible(true);
			else
				shareItem.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;

			case R.id.menu_save:
				// The synced case delegates to MediaSaver; the unsynced case copies the media
				// directly and reports the outcome in a toast.
				if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
					MediaSaver mediaSaver = new MediaSaver(this);
					mediaSaver.saveMedia(mMsgId);
				} else {
					boolean success = MessageUtils.copyMedia(this, mMsgId);
					Toast.makeText(this, success ? R.string.copy_to_sdcard_success : R.string.copy_to_sdcard_fail, Toast.LENGTH_SHORT)
							.show();
				}
				return true;

			case R.id.menu_share:
				if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
					Message message = DataSource.INSTANCE.getMessage(this, mMsgId);
					if (message != null)
						shareMessage(message);
				} else {
					// Unsynced share copies the media exactly as save does.
					boolean success = MessageUtils.copyMedia(this, mMsgId);
					Toast.makeText(this, success ? R.string.copy_to_sdcard_success : R.string.copy_to_sdcard_fail, Toast.LENGTH_SHORT)
							.show();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void shareMessage(Message message) {
		// The message data string is parsed as a URI and converted to a content URI, which
		// together with the read-grant flag lets the receiving app open the file.
		Uri fileUri = ImageUtils.createContentUri(this, Uri.parse(message.getData()));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		intent.setType(message.getMimeType());
		startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_content)));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// onPrepareOptionsMenu runs before the menu is shown, so the icons are tinted again each
		// time the menu is displayed.
		colorMenuIcons(menu, ThemeManager.getTextOnColorPrimary());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * SRC_ATOP keeps each icon's alpha shape but replaces its colors with the given color; the
	 * icons are set back so the items and toolbar use the filtered drawables.
	 */
	public void colorMenuIcons(Menu menu, int color)
	{
		Drawable homeDrawable = mToolbar.getNavigationIcon();
		if (homeDrawable != null)
		{
			homeDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			mToolbar.setNavigationIcon(homeDrawable);
		}

		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			Drawable drawable = item.getIcon();
			if (drawable != null)
			{
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				item.setIcon(drawable);
			}
		}
	}
}

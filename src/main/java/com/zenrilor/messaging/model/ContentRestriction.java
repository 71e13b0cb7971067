/*
 * Sets out checks on audio, image and video content types and on message size, where an
 * implementation rejects input by throwing ContentRestrictionException.
 */
package com.zenrilor.messaging.model;

import android.content.ContentResolver;

import com.zenrilor.ContentRestrictionException;

public interface ContentRestriction {
  public void checkAudioContentType(final String contentType) throws ContentRestrictionException;
  public void checkImageContentType(final String contentType) throws ContentRestrictionException;
  public void checkVideoContentType(final String contentType) throws ContentRestrictionException;
  public void checkMessageSize(final int length, final int messageSize,
                               final ContentResolver resolver) throws ContentRestrictionException;
}

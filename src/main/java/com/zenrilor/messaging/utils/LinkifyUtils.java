package com.zenrilor.messaging.utils;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Turns the web addresses, email addresses and phone numbers in a message text into links.
 */
public class LinkifyUtils {

    /**
     * Street addresses are left out: finding them goes through the WebView, which may be missing.
     */
    private static final int LINK_MASK = Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS;

    /**
     * Adds links to the text already set on the view. Spans other than links, such as the smart
     * link spans of the message list, are kept. A null view is left alone.
     */
    public static void addLinks(TextView view) {
        if (view == null) {
            return;
        }
        if (Linkify.addLinks(view, LINK_MASK)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}

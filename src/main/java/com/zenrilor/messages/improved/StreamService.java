package com.zenrilor.messages.improved;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.crushh.models.RCSActionType;
import com.zenrilor.messaging.crushh.models.RichCard;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CMessage;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.ui.stream.RichCardListTypeToken;
import com.zenrilor.messaging.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream helpers: the feed calls that turn a message's text into stream cards, the parsing of the
 * action prefixes ("urlto:", "smsto:", "callto:") that poll and stream card choices carry in
 * their text, and the page that shows an Amazon product in a WebView.
 */
public class StreamService {

    private static final String TAG = StreamService.class.getSimpleName();

    /**
     * The feed services asked for each message, one call each: news articles and poll results
     * about the message's text. Their cards are rendered by the stream as "google_news" and
     * "poll_result_type" cards.
     */
    private static final String[] FEED_SERVICES = {"news", "polls"};

    private static final String PREFIX_URL = "urlto:";
    private static final String PREFIX_COMPOSE = "smsto:";
    private static final String PREFIX_DIALER = "callto:";

    /**
     * Asks every feed service for cards about the message's content and stores the successful
     * ones, as a JSON list of RichCard, as the stream cards of the local message with the
     * message's localMessageId; the message is then marked processed. When no service answers
     * (no network, server error) nothing is stored, so the message stays unprocessed and is tried
     * again by the stream. The calls block, so this runs off the main thread (it is called from
     * FeedDownloadJob).
     */
    public static void makeFeedCalls(Context context, CMessage message) {
        final long localMessageId = message.getLocalMessageId();
        final String query = message.getContent() == null ? "" : message.getContent().trim();
        // Without a local message there is nowhere to put the cards, and an empty text has
        // nothing to look up.
        if (localMessageId == -1L || query.isEmpty()) {
            return;
        }

        final ArrayList<RichCard> cards = new ArrayList<>();
        final boolean[] answered = {false};
        final String location = getFeedLocation(context);
        final String language = Locale.getDefault().getLanguage();

        for (String service : FEED_SERVICES) {
            RequestParams params = new RequestParams();
            params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            params.put(QuickCommonAPIs.FEED_SERVICE, service);
            params.put(QuickCommonAPIs.FEED_QUERY, query);
            params.put(QuickCommonAPIs.FEED_LOCATION, location);
            params.put(QuickCommonAPIs.FEED_LANGUAGE, language);

            // The synchronous client runs the handler on this thread before post returns.
            CACompatActivity.getSyncHttpClient2().post(QuickCommonAPIs.FEED_SERVICES_URL, params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject mainObject) {
                            if (mainObject == null) {
                                return;
                            }
                            try {
                                String state = mainObject.getString("state");
                                if (!state.equals("Success")) {
                                    Log.d(TAG, "Feed service " + service + " failed: " + mainObject.optString("message"));
                                    return;
                                }
                                answered[0] = true;
                                JSONObject dataObject = new JSONObject(mainObject.getString("data"));
                                JSONArray cardsArray = dataObject.optJSONArray("cards");
                                if (cardsArray == null) {
                                    return;
                                }
                                ArrayList<RichCard> serviceCards = new Gson().fromJson(cardsArray.toString(),
                                        new RichCardListTypeToken().getType());
                                if (serviceCards == null) {
                                    return;
                                }
                                for (RichCard card : serviceCards) {
                                    if (card != null && card.isSuccess()) {
                                        card.setQuery(query);
                                        cards.add(card);
                                    }
                                }
                            } catch (JSONException | JsonParseException e) {
                                Log.e(TAG, "Bad answer from feed service " + service, e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Log.d(TAG, "Feed service " + service + " call failed (" + statusCode + ")");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            Log.d(TAG, "Feed service " + service + " call failed (" + statusCode + ")");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Log.d(TAG, "Feed service " + service + " call failed (" + statusCode + ")");
                        }
                    });
        }

        if (!answered[0]) {
            return;
        }
        // An answered message with no cards is stored with an empty list text, so it is not asked
        // again and the stream does not show it.
        String streamCards = cards.isEmpty() ? "" : new Gson().toJson(cards);
        DataSource.INSTANCE.updateStreamCards(context, localMessageId, streamCards);
    }

    /**
     * The place the feeds are asked about: the user's last known city and country as
     * "City, Country" (either part alone when the other is unknown), or else the device's ISO
     * country code.
     */
    private static String getFeedLocation(Context context) {
        String city = CAPreferences.getString(CAPreference.USER_LAST_LOCATION_CITY);
        String country = CAPreferences.getString(CAPreference.USER_LAST_LOCATION_COUNTRY);
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(country)) {
            return city + ", " + country;
        } else if (!TextUtils.isEmpty(city)) {
            return city;
        } else if (!TextUtils.isEmpty(country)) {
            return country;
        }
        String isoCountry = Utils.getDeviceISOCountryCode(context);
        return isoCountry == null ? "" : isoCountry;
    }

    /**
     * The action a choice text carries in its prefix, ignoring leading spaces and letter case:
     * "urlto:" opens a link, "smsto:" composes a message to a number and "callto:" dials it.
     * Null for plain text, which is only a label.
     */
    public static RCSActionType extractType(String text) {
        if (text == null) {
            return null;
        }
        String lower = text.trim().toLowerCase(Locale.ROOT);
        if (lower.startsWith(PREFIX_URL)) {
            return RCSActionType.urlAction;
        } else if (lower.startsWith(PREFIX_COMPOSE)) {
            return RCSActionType.composeAction;
        } else if (lower.startsWith(PREFIX_DIALER)) {
            return RCSActionType.dialerAction;
        }
        return null;
    }

    /**
     * The number of a "smsto:" or "callto:" choice: the characters after the prefix up to the
     * first white space, exactly as written, so callers can strip prefix plus number from the
     * text. For example "smsto:12345 text us" gives "12345". Empty when the text has no such
     * prefix.
     */
    public static String extractNumber(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        String lower = trimmed.toLowerCase(Locale.ROOT);
        String rest;
        if (lower.startsWith(PREFIX_COMPOSE)) {
            rest = trimmed.substring(PREFIX_COMPOSE.length());
        } else if (lower.startsWith(PREFIX_DIALER)) {
            rest = trimmed.substring(PREFIX_DIALER.length());
        } else {
            return "";
        }
        int end = 0;
        while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))) {
            end++;
        }
        return rest.substring(0, end);
    }

    /**
     * A small HTML page showing the Amazon product with this ASIN: its picture from Amazon's
     * product image service, linking to the product's page. It is loaded with
     * WebView.loadData(page, null, null), so the page holds no '#' or '%' characters.
     */
    public static String getAmazonAdsScript(String asin) {
        String encodedAsin;
        try {
            encodedAsin = URLEncoder.encode(asin == null ? "" : asin, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedAsin = "";
        }
        String productUrl = "https://www.amazon.com/dp/" + encodedAsin;
        String imageUrl = "https://ws-na.amazon-adsystem.com/widgets/q?_encoding=UTF8&amp;ASIN="
                + encodedAsin + "&amp;Format=_SL250_&amp;ID=AsinImage&amp;MarketPlace=US"
                + "&amp;ServiceVersion=20070822&amp;WS=1";
        return "<html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body style=\"margin:0;text-align:center\">"
                + "<a href=\"" + productUrl + "\" target=\"_blank\">"
                + "<img src=\"" + imageUrl + "\" style=\"max-width:250px;border:0\" alt=\"Amazon product\">"
                + "</a></body></html>";
    }
}

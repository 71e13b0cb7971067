/*
 * Reads an RSS-style XML file from the app's private files and turns each item element into an
 * ArticlesModel marked as a blog article. The method streams the file through a pull parser, keeps
 * the text of the most recent text event, and on each closing tag copies that text into the
 * matching field of the item being built. Parsing runs in one pass with no lookahead, and any
 * exception ends it early, returning whatever items were completed before the failure.
 */
package com.zenrilor.messaging.ui.articles;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SitesXmlPullParser {

    public static List<ArticlesModel> getNewsModelFromFile(Context context, String filename) {

        List<ArticlesModel> articlesModelList = new ArrayList<ArticlesModel>();
        // temp holder for current News item
        ArticlesModel articlesModel = null;
        // temp holder for current text value
        String text = "";
        FileInputStream fis = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            fis = context.openFileInput(filename);
            // BOMInputStream with false drops a leading UTF-8 byte order mark so the parser does
            // not see stray bytes before the XML declaration; the reader then decodes with the
            // platform default charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BOMInputStream(fis, false, ByteOrderMark.UTF_8)));
            xpp.setInput(bufferedReader);
            int eventType = xpp.getEventType();
            String tagname = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for text events, but the name is only compared inside the
                // start and end tag branches where it is set.
                tagname = xpp.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Clearing text here means an empty element such as an empty title ends
                        // with an empty string, so the length checks below skip it instead of
                        // reusing an earlier value.
                        text = "";
                        if (tagname.equalsIgnoreCase("item")) {
                            articlesModel = new ArticlesModel();
                            articlesModel.setArticleType("blog");
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = xpp.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        if (tagname.equalsIgnoreCase("item")) {
                            // Items are added only on their closing tag, so an item cut off by a
                            // parse error is never returned.
                            articlesModelList.add(articlesModel);// add the news item object to list upon reaching the closing tag
                        } else if (tagname.equalsIgnoreCase("title")) {
                            // The null check skips channel-level title, link and description
                            // elements that come before the first item.
                            if(articlesModel != null && text.length() != 0) {
                                articlesModel.setTitle(text);
                            }
                        } else if (tagname.equalsIgnoreCase("link")) {
                            if(articlesModel != null && text.length() != 0) {
                                articlesModel.setLink(text);
                            }
                        } else if (tagname.equalsIgnoreCase("pubDate")) {
                            if(articlesModel != null && text.length() != 0) {
                                DateFormat originalFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
                                // A pubDate that does not match the pattern throws ParseException,
                                // which the outer catch handles, stopping the whole parse.
                                Date date = originalFormat.parse(text);
                                // Reformats to day, short month name, year and a 12-hour time with
                                // AM/PM marker, using the default locale and time zone.
                                String formattedDate = new SimpleDateFormat("dd MMM yyyy h:mm a").format(date);
                                articlesModel.setPubdate(formattedDate);
                            }
                        } else if (tagname.equalsIgnoreCase("dc:creator")) {
                            if(articlesModel != null && text.length() != 0) {
                                articlesModel.setDccreator(text);
                            }
                        } else if (tagname.equalsIgnoreCase("category")) {
                            if(articlesModel != null && text.length() != 0) {
                                articlesModel.setCategory(text);
                            }
                        } else if (tagname.equalsIgnoreCase("guid")) {
                            if(articlesModel != null && text.length() != 0) {
                                articlesModel.setGuid(text);
                            }
                        } else if (tagname.equalsIgnoreCase("description")) {
                            if(articlesModel != null && text.length() != 0 && !text.contains("Google Noticias")) {
                                articlesModel.setDescription(text);
                            }
                        } else if (tagname.equalsIgnoreCase("content:encoded")) {
                            if(articlesModel != null && text.length() != 0) {
                                articlesModel.setContent(text);
                            }
                        }
                        break;
                    default:
                        break;
                }

                // next() reports CDATA sections as text events, so content held in CDATA is
                // captured as well.
                eventType = xpp.next(); // move to next element

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // fis is still null when openFileInput threw, so there is nothing to close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return articlesModelList;

    }
}

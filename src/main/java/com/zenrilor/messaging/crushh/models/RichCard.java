/*
 * Carries the content of a rich card message: type, two extra-data strings, title, body content,
 * footer with an optional URL action, thumbnail link, a list of RichCardsActions, a success flag
 * and a query. Gson maps it through SerializedName keys, which mix snake_case such as
 * rich_card_type with camelCase such as linkThumbnail and isSuccess. Renaming a field is safe, but
 * changing a key string alters what JSON it reads and writes. The class is Serializable, so it and
 * its RichCardsActions list can be passed inside Java serialization. toString gives a readable
 * dump for logs, not a wire format.
 */
package com.zenrilor.messaging.crushh.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class RichCard implements Serializable {

    @SerializedName("rich_card_type")
    private String richCardType;
    /**
     * The two extra-data fields are opaque strings whose meaning depends on the card type; nothing
     * here parses them.
     */
    @SerializedName("rich_card_extra_data")
    private String richCardExtraData;
    @SerializedName("rich_card_extra_data_2")
    private String richCardExtraData2;
    /**
     * Keeps 1.0 when the JSON omits sharing_reward, because Gson builds this class through its
     * no-argument constructor, which runs the field initialiser. Any primitive field without an
     * initialiser would default to 0 instead.
     */
    @SerializedName("sharing_reward")
    private double sharingReward = 1.0;
    @SerializedName("footer_url_action")
    private String footerUrlAction;
    /**
     * Defaults to false when the key is absent.
     */
    @SerializedName("show_choices_only")
    private boolean showChoicesOnly;
    @SerializedName("linkThumbnail")
    private String linkThumbnail;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("footer")
    private String footer;
    /**
     * The only snake_case field name; it appears in toString but has no accessor here.
     */
    @SerializedName("answer_text")
    private String answer_text;
    /**
     * Null when the JSON has no actions array, so callers should handle null.
     */
    @SerializedName("actions")
    private ArrayList<RichCardsActions> actions;
    @SerializedName("isSuccess")
    private boolean isSuccess;
    /**
     * Written through setQuery and shown in toString.
     */
    @SerializedName("query")
    private String query;

    public String getRichCardType() {
        return richCardType;
    }

    public void setRichCardType(String richCardType) {
        this.richCardType = richCardType;
    }

    public String getRichCardExtraData() {
        return richCardExtraData;
    }

    public void setRichCardExtraData(String richCardExtraData) {
        this.richCardExtraData = richCardExtraData;
    }

    public String getRichCardExtraData2() {
        return richCardExtraData2;
    }

    public void setRichCardExtraData2(String richCardExtraData2) {
        this.richCardExtraData2 = richCardExtraData2;
    }

    public double getSharingReward() {
        return sharingReward;
    }

    public void setSharingReward(double sharingReward) {
        this.sharingReward = sharingReward;
    }

    public String getFooterUrlAction() {
        return footerUrlAction;
    }

    public void setFooterUrlAction(String footerUrlAction) {
        this.footerUrlAction = footerUrlAction;
    }

    public boolean isShowChoicesOnly() {
        return showChoicesOnly;
    }


    public void setQuery(String query) {
        this.query = query;
    }

    public String getLinkThumbnail() {
        return linkThumbnail;
    }

    public void setLinkThumbnail(String linkThumbnail) {
        this.linkThumbnail = linkThumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public ArrayList<RichCardsActions> getActions() {
        return actions;
    }

    public void setActions(ArrayList<RichCardsActions> actions) {
        this.actions = actions;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    /**
     * Prints the card under the label RichCards, and renders actions through ArrayList.toString.
     * It leaves out the type, both extra-data fields, the reward and the footer URL.
     */
    @Override
    public String toString() {
        return "RichCards{" +
                "linkThumbnail='" + linkThumbnail + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", footer='" + footer + '\'' +
                ", answer_text='" + answer_text + '\'' +
                ", actions=" + actions +
                ", isSuccess=" + isSuccess +
                ", query='" + query + '\'' +
                '}';
    }
}

package com.leocardz.link.preview.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for the leocardz link preview library (not served here): what TextCrawler read from a
 * page. Text fields are "" when the page gave none; two results are equal when all their fields
 * are.
 */
public class SourceContent {

    private boolean success = false;
    private String url = "";
    private String finalUrl = "";
    private String cannonicalUrl = "";
    private String title = "";
    private String description = "";
    private final List<String> images = new ArrayList<>();

    /**
     * True when the page was fetched and read.
     */
    public boolean isSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * The address that was asked for.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url == null ? "" : url;
    }

    /**
     * The address the page was read from, after redirects; "" when nothing was fetched.
     */
    public String getFinalUrl() {
        return finalUrl;
    }

    void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }

    /**
     * The host of the final address, e.g. "www.example.com".
     */
    public String getCannonicalUrl() {
        return cannonicalUrl;
    }

    void setCannonicalUrl(String cannonicalUrl) {
        this.cannonicalUrl = cannonicalUrl;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * Absolute image addresses, the page's preferred image first.
     */
    public List<String> getImages() {
        return images;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceContent)) {
            return false;
        }
        SourceContent other = (SourceContent) o;
        return success == other.success
                && url.equals(other.url)
                && finalUrl.equals(other.finalUrl)
                && cannonicalUrl.equals(other.cannonicalUrl)
                && title.equals(other.title)
                && description.equals(other.description)
                && images.equals(other.images);
    }

    @Override
    public int hashCode() {
        return Objects.hash(success, url, finalUrl, cannonicalUrl, title, description, images);
    }

    @Override
    public String toString() {
        return "SourceContent{url='" + url + "', finalUrl='" + finalUrl + "', title='" + title
                + "', images=" + images.size() + ", success=" + success + "}";
    }
}

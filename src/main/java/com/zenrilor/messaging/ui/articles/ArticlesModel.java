package com.zenrilor.messaging.ui.articles;

/**
 * One entry of the About list: either a fixed guide shipped with the app ("fixed", with a
 * drawable) or a post read from the blog feed ("blog", with its link, HTML content and the picture
 * found in it).
 */
public class ArticlesModel {

    private String articleType;
    private String category;
    private String title;
    private int imageResource;
    private String link;
    private String pubdate;
    private String dccreator;
    private String guid;
    private String description;
    private String content;
    private String imgsrc;

    public String getArticleType() {
        return articleType;
    }

    public void setArticleType(String articleType) {
        this.articleType = articleType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /**
     * Already formatted for display, such as "14 Mar 2021 2:30 PM".
     */
    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public void setDccreator(String dccreator) {
        this.dccreator = dccreator;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgsrc() {
        return imgsrc;
    }

    public void setImgsrc(String imgsrc) {
        this.imgsrc = imgsrc;
    }
}

package com.zenrilor.messaging.model;

/**
 * A product found on an Amazon search page, shown in the stream's ad card. Fields start null and
 * are filled from the page.
 */
public class AmazonProduct {
    private String asin;
    private String title;
    private String price;
    private String image;

    public String getAsin() {
        return asin;
    }

    public void setAsin(String asin) {
        this.asin = asin;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * URL of the product image.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}

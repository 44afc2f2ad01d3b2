package com.gallebex.gallebex;

/**
 * One uploaded image as the list shows it: thumbnail link, upload time in unix seconds, image
 * link, and whether it is the freshest upload.
 */
public class State {
    private String image;
    private String date;
    private String urlimage;
    private boolean fresh;

    public State(String image, String date, String urlimage, boolean fresh) {
        this.image = image;
        this.date = date;
        this.urlimage = urlimage;
        this.fresh = fresh;
    }

    /**
     * Returns the thumbnail link; the image link is a separate field, getUrlimage.
     */
    public String getImage() {
        return image;
    }

    public String getDate() {
        return date;
    }

    public String getUrlimage() {
        return urlimage;
    }

    /**
     * True only for the newest upload; in the list, only that row's fresh view gets a tag.
     */
    public boolean getFresh() {
        return fresh;
    }
}

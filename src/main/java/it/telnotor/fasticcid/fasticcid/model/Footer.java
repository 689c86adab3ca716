package it.telnotor.fasticcid.fasticcid.model;

/**
 * The footer banner: the image to show and the link a tap opens. Filled by Gson.
 */
public class Footer
{
    private String imageUrl;
    private String linkUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
